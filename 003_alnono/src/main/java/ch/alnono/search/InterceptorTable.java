/*
 * Finds, for each colour, the path indices that can serve as interceptors. collectIndices lists
 * the indices whose path has non-negative depth. buildInterceptors, which reads those lists and so
 * must run after it, stores a FeaturePoint and sets a bit for each qualifying index.
 * findInterceptor returns a stored point only while the model still matches it.
 */
package ch.alnono.search;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;

public final class InterceptorTable {
	public final int[][] indices;
	private final Position model;
	private final FeaturePoint[][] interceptors;
	public final int[] counts;

	public InterceptorTable(Position model) {
		this.model = model;
		this.interceptors = new FeaturePoint[2][16];
		this.indices = new int[2][];
		// collectIndices writes one slot per path with non-negative depth, so that number must not
		// exceed 16 minus the configured flags.
		this.indices[0] = new int[16 - model.config.game.rightMasks.flags[0]];
		this.indices[1] = new int[16 - model.config.game.rightMasks.flags[1]];
		// Bit masks rather than counts: bit i is set when index i has an interceptor.
		this.counts = new int[2];
	}

	public final void collectIndices() {
		for (int c = 0; c <= 1; c++) {
			int ix = 0;
			for (int i = 0; i <= 15; i++) {
				PathState path = model.info.pathOf(c, i);
				if (path.getDepth() >= 0) {
					indices[c][ix++] = i;
				}
			}
		}
	}

	public final void buildInterceptors() {
		for (int attColor = 0; attColor <= 1; attColor++) {
			counts[attColor] = 0;
			int defColor = BoardConstants.opponent[attColor];
			int[] indexArray = indices[attColor];
			for (int inx = 0; inx < indexArray.length; inx++) {
				int cage = indexArray[inx];
				PathState att = model.info.pathOf(attColor, cage);
				int landingSquare = att.getDepth();
				// Skipped when depth is 8 or more and the opposing path at that index reports
				// getVMt equal to it.
				if (landingSquare >= 8 && model.info.pathOf(defColor, landingSquare).getVMt() == landingSquare) {
					continue;
				}
				if (cage < 8) {
					// Indices below 8 qualify only with exactly two nodes and no moves left for
					// the colour.
					if (att.getFirst().next() == att.getLast() && model.counts[attColor] == 0) {
						interceptors[attColor][cage] = new FeaturePoint(attColor, cage,
							((PssNode)att.getFirst().value).square, ((PssNode)att.getLast().value).square,
							132,
							0, Symbol.lengthsA[cage]);

						counts[attColor] |= 1 << cage;
					}
				} else {
					if (att.getVMt() == cage) {
						int att1 = ((PssNode)att.getFirst().value).square;
						int att2 = ((PssNode)att.getLast().value).square;
						if (att.getLength() != 0) {
							if ((RayAttacks.diagonalLines[att1] & 1L << att2) == 0) {
								continue;
							}
						}
						// Adjacent ranks give distance 1, any other gap gives 4, so ends one rank
						// apart store 0x81.
						int distance = Math.abs(Squares.rank[att1] - Squares.rank[att2]) == 1 ? 1 : 4;
						interceptors[attColor][cage] = new FeaturePoint(attColor, cage,
							att1, att2,
							0x80 | distance, 0, 6);
						counts[attColor] |= 1 << cage;
					}
				}
			}
		}
	}

	public final FeaturePoint findInterceptor(int color, int cage) {
		FeaturePoint interceptor = interceptors[color][cage];
		// Returned while an index from 8 up still carries its own code, or while the colour has no
		// moves left and the first node's flags clear mask 0x27.
		if (interceptor != null
			&& (cage >= 8 && model.squares[color][cage].code() == cage
				|| model.counts[color] == 0
				&& (((PssNode)model.info.pathOf(color, cage).getFirst().value).state.flags & 0x27) == 0)) {
			return interceptor;
		}
		return null;
	}
}
