/*
 * Precomputes, for each pattern of one side and each of the six kinds, a node narrowed to the
 * placements that fit the pattern's pawn moves; adjustCosts later swaps these nodes into the
 * seekers. A pattern whose narrowing leaves a kind with no placements but a non-empty squareMap
 * gets a null row and is skipped from then on. The widest surviving entry count per kind is
 * written to the state's buffer.
 */
package ch.alnono.chess.castling;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.solver.model.AbstractPattern;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.cache.pass.PassValiditySet;
import ch.alnono.cache.pass.Placement;
import ch.alnono.cache.pass.SearchNode;
import ch.alnono.cache.pass.ValidPassSet;

import java.util.List;

public final class StrategyTable {
	public final SearchNode[][] strategies;
	
	public StrategyTable(PositionAnalyzer data, int side, PositionState state) {
		SearchNode[] slices = state.slices;
		List<StrategyPattern> patterns = data.sides[side].patterns;

		int[] maxLengths = new int[6];
		strategies = new SearchNode[data.sides[side].patterns.size()][6];

		for(int kind = 0; kind <= 5; kind++) {
			int maxLength = Integer.MIN_VALUE;

			for(int index = 0; index < patterns.size(); index++) {
				// Rows start non-null; once a kind nulls a row, later kinds skip that pattern.
				if(strategies[index] != null) {
					StrategyPattern pattern = patterns.get(index);
					AbstractPattern checked = slices[kind];
					SearchNode selected;

					// With no placements there is nothing to filter, so the slice is copied with
					// an all-ones mask.
					if(((Placement[]) checked.entries).length == 0) {
						selected = new PassValiditySet((PassValiditySet) checked, data, state, -1L);
					} else {
						int mask = 0;

						// Sets bit pos for each pawn slot 8 to 15 whose move equals the slice's
						// variant; for example, matches at 9 and 12 give 0x1200. A placement is
						// kept only if its castleMaskC bits 8 to 15 equal this mask exactly and it
						// is valid.
						for(int pos = 8; pos <= 15; pos++) {
							if(pattern.moves[pos] == checked.variant) {
								mask |= (1 << pos);
							}
						}

						// Up to 64 placements fit in one long mask, read from the slice as a
						// PassValiditySet.
						if(((Placement[]) checked.entries).length <= 64) {
							long tmp = 0L;

							for(int pos = 0; pos < ((Placement[]) checked.entries).length; pos++) {
								if(mask == (((Placement[]) checked.entries)[pos].castleMaskC & 0xff00) && ((((PassValiditySet) checked).validMask.bits & (1L << pos)) != 0L)) {
									tmp |= (1L << pos);
								}
							}

							PassValiditySet adjusted = new PassValiditySet((PassValiditySet) checked, data, state, tmp);

							if((((Placement[]) adjusted.entries).length == 0) && (adjusted.squareMap.length > 0)) {
								selected = null;
							} else {
								selected = adjusted;
							}
						} else {
							LongBitSet mutable = LongBitSet.empty(((Placement[]) checked.entries).length);
							int count = 0;

							for(int pos = 0; pos < ((Placement[]) checked.entries).length; pos++) {
								if(mask == (((Placement[]) checked.entries)[pos].castleMaskC & 0xff00) && ((ValidPassSet) checked).validMask.get(pos)) {
									mutable.set(pos);
									count++;
								}
							}

							// A wider set whose kept count falls to 64 or fewer is rebuilt as a
							// PassValiditySet; otherwise it stays a ValidPassSet.
							if(count <= 64) {
								PassValiditySet adjusted = new PassValiditySet((ValidPassSet) checked, data, state, mutable);

								if((((Placement[]) adjusted.entries).length == 0) && (adjusted.squareMap.length > 0)) {
									selected = null;
								} else {
									selected = adjusted;
								}
							} else {
								selected = new ValidPassSet((ValidPassSet) checked, data, state, mutable);
							}
						}
					}

					if(selected == null) {
						strategies[index] = null;
					} else {
						maxLength = Math.max(((Placement[]) selected.entries).length, maxLength);
						strategies[index][kind] = selected;
					}
				}
			}

			// Stays Integer.MIN_VALUE when no pattern survives this kind.
			maxLengths[kind] = maxLength;
		}

		state.buffer.attackTableA = maxLengths;
	}
}
