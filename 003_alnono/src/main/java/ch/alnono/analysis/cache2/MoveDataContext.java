/*
 * Scratch state for one pass over a FootprintSet: three saved and three work arrays of 64 longs,
 * two masks, the set's attack, file and diagonal mask arrays, and its temporary footprint. reset
 * clears every array and both masks, rebinds the three mask-array references and records the
 * footprint; saveState then copies each work array over its saved counterpart, so the saved arrays
 * hold the latest snapshot.
 */
package ch.alnono.analysis.cache2;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.chess.feature.FootprintSet;

public final class MoveDataContext {
	public final long[] savedA = new long[64];
	public final long[] savedB = new long[64];
	public final long[] savedC = new long[64];
	public final long[] workA = new long[64];
	public final long[] workB = new long[64];
	public final long[] workC = new long[64];
	public long pinnedMask;
	public long stateMask;
	public long[] attackMasksA;
	public long[] attackMasksB;
	public long[] attackMasksC;
	public boolean flipped;
	public FeaturePoint currentMove;
	public int moveIndex;

	public final void saveState() {
		System.arraycopy(workA, 0, savedA, 0, 64);
		System.arraycopy(workB, 0, savedB, 0, 64);
		System.arraycopy(workC, 0, savedC, 0, 64);
	}

	public final void reset(FootprintSet footprintSet, boolean flip) {
		this.attackMasksA = footprintSet.getAttackMasks();
		this.attackMasksB = footprintSet.getFileMasks();
		this.attackMasksC = footprintSet.getDiagonalMasks();
		this.flipped = flip;
		this.stateMask = 0;
		this.pinnedMask = 0;
		for (int i = 0; i < 64; i++) {
			this.savedA[i] = 0;
			this.savedB[i] = 0;
			this.workA[i] = 0;
			this.workB[i] = 0;
			this.workC[i] = 0;
			this.savedC[i] = 0;
		}
		FeaturePoint tempMove;
		// With no temporary footprint the index is -1; otherwise it is the last position of the
		// footprint list, e.g. 4 for a list of five.
		if ((tempMove = footprintSet.getTempFootprint()) == null) {
			this.currentMove = null;
			this.moveIndex = -1;
		} else {
			this.currentMove = tempMove;
			this.moveIndex = footprintSet.getFootprints().size() - 1;
		}
	}

	public final String toString() {
		return "MDRC";
	}
}
