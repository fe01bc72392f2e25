/*
 * Keeps, for one level, up to 16 enforced search nodes indexed by slot plus an optional
 * SimplePpmCondition built from a spec string, and decides whether a strategy key agrees with
 * them. create is the only constructor path; PathEnforcer reads the public squares array, while
 * matches checks slots 8 to 15 against the key.
 */
package ch.alnono.ppm.condition;

import ch.alnono.commons.board.Tables;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.bitset.SearchUtils;
import ch.alnono.commons.mantype.ManTypeLookup;
import ch.alnono.solver.strategy.StrategyKey;
import ch.alnono.cache.paging.SearchNode;

/**
 * Holds the paths enforced on the squares of one level and an optional simple
 * condition that is used to check end-result strategies.
 */
public final class PpmConditionSet {
	/**
	 * Selects the DirectionTable row for the partner lookup in matches.
	 */
	private final int level;
	public final SearchNode[] squares;
	private final Condition condition;

	private PpmConditionSet (int level, Condition condition) {
		this.level = level;
		this.condition = condition;
		this.squares = new SearchNode[16];
	}

	public static PpmConditionSet create (int level, String simpleCondition) {
		return new PpmConditionSet (level,
				simpleCondition != null ? new SimplePpmCondition (simpleCondition) : null
		);
	}

	public final boolean hasSquares () {
		return SearchUtils.countNonNull(squares) > 0;
	}

	public final boolean matches (StrategyKey strategyKey) {
		if (condition != null && !condition.matches(strategyKey)) {
			return false;
		}
		// For each set slot, the key's moves entry must be -1 exactly when the enforced node is
		// captured (tag -2 or a manType).
		for (int vmt = 8; vmt <= 15; vmt++) {
			SearchNode s;
			if ((s = squares[vmt]) != null) {
				int mm = strategyKey.moves[vmt];
				//tag -1: not captured; -2 or a capturing manType: captured
				if ((s.tag == -2 || s.tag >= 0) && mm != -1) {
					return false;
				}
				if ((s.tag == -1) && (mm == -1)) {
					return false;
				}
				// For kinds 8 to 15 with index 34 or more, the index's block size must equal that
				// of the key's manType; for size 4, the partner corner's side rules out manType 2
				// on side 1 and manType 3 on side 0.
				if (s.kind >= 8 && s.kind <= 15 &&
						s.index >= 34) {
					int index = s.index;
					int nbs = SymbolInfo.blockSize[index];
					if (mm >= 0 && ManTypeLookup.blockSizes[mm] != nbs) {
						return false;
					}
					if (nbs == 4) {
						SymbolInfo pi = DirectionTable.entries[level][index];
						if (pi.partner != -1) {
							int side = Tables.cornerSides[pi.partner];
							if (mm == 2 && side == 1 || mm == 3 && side == 0) {
								return false;
							}
						}
					}
				}

			}
		}
		// Reached only when the simple condition and every set slot agree.
		return true;
	}
}
