/*
 * Keeps an ordered set of up to 64 pawn assignments and derives per-square 64-bit masks from them.
 * The masks are built lazily: any change to the set clears masksValid, and each mask getter first
 * rebuilds every mask through Assignment.computeMasks, then returns the shared array. One
 * temporary assignment at a time can be pushed with setTempPawn and taken off with removeTempPawn.
 * These two calls also set and clear that assignment's bits directly, and must be used in matched
 * pairs.
 */
package ch.alnono.pawns.forbidden;

import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.bitboards.BetweenMasks;

import java.io.Serializable;
import java.util.List;

public final class ForbiddenPawnSet implements Serializable {

	// bit n of every mask stands for the n-th pawn in pawns
	private final long[] occupancy = new long[64], rowBlocks = new long[64], fileBlocks = new long[64], flagSquares = new long[64];
	/**
	 * Indexed by side 0/1, then by slot; recomputeMasks writes only slots 2 and 4, and the other
	 * slots stay zero.
	 */
	private final long[][] castle4masks = new long[2][5];
	private final long[] edges = new long[2];
	/**
	 * Value returned by Assignment.computeMasks on the last rebuild.
	 */
	private long total;
	private IndexedSet pawns;
	/**
	 * masksValid false means the cached masks no longer match pawns; tempPawnAdded is true only
	 * after setTempPawn has stored its assignment.
	 */
	private boolean masksValid, tempPawnAdded;
	public final Bitboard forbiddenSquares;

	/**
	 * Adds in list order, so each accepted assignment takes the next bit index; adding a 65th
	 * accepted entry throws.
	 */
	public ForbiddenPawnSet(final List<Assignment> list) {
		this();

		for (int i = 0; i < list.size(); ++i)
			addPawn(list.get(i));
	}

	public ForbiddenPawnSet() {
		pawns = new IndexedSet();
		forbiddenSquares = new Bitboard(0L);
	}

	/**
	 * copies the forbidden squares, the pawns and the temp flag; the masks are recomputed on first use
	 */
	private ForbiddenPawnSet(final ForbiddenPawnSet o) {
		// A separate Bitboard that receives only the long value, so later changes to either set's
		// forbidden squares stay independent.
		forbiddenSquares = new Bitboard(0L);
		forbiddenSquares.bits = o.forbiddenSquares.bits;

		pawns = new IndexedSet(o.pawns);
		tempPawnAdded = o.tempPawnAdded;
	}

	public ForbiddenPawnSet copy() {
		return new ForbiddenPawnSet(this);
	}

	public IndexedSet getPawns() {
		return pawns;
	}

	public boolean addPawn(final Assignment np) {
		// The limit is 64 because each assignment owns one bit of a long mask.
		if (pawns.size() >= 64)
			throw new IllegalStateException("Max fp reached");

		// Only a newly accepted assignment invalidates the masks; a duplicate returns false and
		// leaves them as they are.
		if (pawns.add(np)) {
			masksValid = false;
			return true;
		}

		return false;
	}

	public Assignment addNewPawn(final int fromS, final int toS, final int type, final int capturedType, final int promotionType,
			final int flags, final int secondSquare, final long squaresClearedByCastle, final int strategyNodeNr) {
		if (pawns.size() >= 64)
			throw new IllegalStateException("Max fp reached");

		final Assignment np = new Assignment(fromS, toS, type, capturedType, promotionType, flags, secondSquare, squaresClearedByCastle,
				strategyNodeNr);
		// Returns the new assignment whether or not addPawn stored it.
		addPawn(np);
		return np;
	}

	/**
	 * Adds the move as temporary pawn (flag 0x80), see setTempPawn.
	 */
	public void addPawnFromSquares(final int sF, final int sT, final int type, final int capturedType, final int flags) {
		if (pawns.size() >= 64)
			throw new IllegalStateException("Max fp reached");

		setTempPawn(new Assignment(sF, sT, type, capturedType, 0x80 | flags, 0L, Encoding.squareCodes[sT]));
	}

	/**
	 * A setTempPawn should be matched by a removeTempPawn
	 */
	public void setTempPawn(final Assignment np) {
		// Only one temporary assignment is allowed at a time; a second call before removeTempPawn
		// throws.
		if (pawns.size() >= 64 || tempPawnAdded)
			throw new IllegalStateException(tempPawnAdded ? "Already added temp FP!" : "Max fp reached");

		if (addPawn(np)) {
			// The new assignment is last, so its bit index is size-1: e.g. with 3 assignments
			// already held, the temp one gets bit 3 (mask 0x8).
			final int fpIdx = pawns.size() - 1;
			final int[] rowsBetween;

			// Flag bit 1 of the assignment marks its from-square in flagSquares.
			if ((np.flags & 1) != 0)
				flagSquares[np.fromSquare] |= (1L << fpIdx);

			// The squares that BetweenMasks lists for this from/to pair, if it lists any, count as
			// occupied too.
			if ((rowsBetween = BetweenMasks.betweenSquares[np.fromSquare][np.toSquare]) != null)
				for (int i = 0; i < rowsBetween.length; ++i)
					occupancy[rowsBetween[i]] |= (1L << fpIdx);

			occupancy[np.fromSquare] |= (1L << fpIdx);
			occupancy[np.toSquare] |= (1L << fpIdx);

			// rowBlocks is keyed by the from-square, fileBlocks by the to-square.
			rowBlocks[np.fromSquare] |= (1L << fpIdx);
			fileBlocks[np.toSquare] |= (1L << fpIdx);

			// Set only when addPawn accepted the assignment; after a rejected duplicate there is
			// no temp state, and removeTempPawn then does nothing.
			tempPawnAdded = true;
		}
	}

	public void removeTempPawn() {
		if (tempPawnAdded) {
			// Relies on the temp assignment still being the last one, as setTempPawn left it.
			final int fpIdx = pawns.size() - 1;
			final Assignment np = (Assignment) pawns.remove(fpIdx);
			final int[] rowsBetween;

			// Clears each bit set by setTempPawn; clearing the flag bit when it was never set
			// changes nothing.
			flagSquares[np.fromSquare] &= ~(1L << fpIdx);

			if ((rowsBetween = BetweenMasks.betweenSquares[np.fromSquare][np.toSquare]) != null)
				for (int i = 0; i < rowsBetween.length; ++i)
					occupancy[rowsBetween[i]] &= ~(1L << fpIdx);

			occupancy[np.fromSquare] &= ~(1L << fpIdx);
			occupancy[np.toSquare] &= ~(1L << fpIdx);

			rowBlocks[np.fromSquare] &= ~(1L << fpIdx);
			fileBlocks[np.toSquare] &= ~(1L << fpIdx);

			tempPawnAdded = false;
			// Marks the masks stale, so the next getter rebuilds them from the remaining
			// assignments.
			masksValid = false;
		}
	}

	public Assignment getTempPawn() {
		// Tests the 0x80 flag on the last assignment, not tempPawnAdded, and returns null when
		// that flag is absent.
		if (pawns.size() > 0) {
			final Assignment lastAdded = (Assignment) pawns.get(pawns.size() - 1);
			if ((lastAdded.flags & 0x80) != 0)
				return lastAdded;
		}

		return null;
	}

	public void clear() {
		pawns.clear();
		masksValid = false;
		// Unlike removePawnAt, this also drops the forbidden squares and the temp state.
		forbiddenSquares.bits = 0L;
		tempPawnAdded = false;
	}

	public long[] getOccupancy() {
		if (!masksValid)
			recomputeMasks();
		return occupancy;
	}

	/**
	 * Returns rowBlocks, the masks keyed by from-square.
	 */
	public long[] getFileMasks() {
		if (!masksValid)
			recomputeMasks();
		return rowBlocks;
	}

	/**
	 * Returns fileBlocks, the masks keyed by to-square.
	 */
	public long[] getEdgeMasks() {
		if (!masksValid)
			recomputeMasks();
		return fileBlocks;
	}

	public long[] getFlagMasks() {
		if (!masksValid)
			recomputeMasks();
		return flagSquares;
	}

	public long[][] getExtendedMasks() {
		if (!masksValid)
			recomputeMasks();
		return castle4masks;
	}

	public long getTotal() {
		if (!masksValid)
			recomputeMasks();
		return total;
	}

	// the names trellis/TrellisSearch reads the masks by (003 AttackPosition.board: used, full, prefix,
	// suffix masks, cost tables, cost mask), and pushes and pops its blocker pawn by
	public long[] getMaskA() { return getOccupancy(); }
	public long[] getMaskB() { return getFileMasks(); }
	public long[] getMaskC() { return getEdgeMasks(); }
	public long[] getMaskD() { return getFlagMasks(); }
	public long[][] getMaskE() { return getExtendedMasks(); }
	public long getMaskF() { return getTotal(); }
	public void push(final Assignment np) { setTempPawn(np); }
	public void pop() { removeTempPawn(); }
	public IndexedSet getAssignments() { return getPawns(); }
	// the names 003 analysis/cache/PieceAttacks (the Matrix) reads them by (003 FootprintSet)
	public IndexedSet getFootprints() { return getPawns(); }
	public long[] getAttackMasks() { return getOccupancy(); }
	public long[] getDiagonalMasks() { return getEdgeMasks(); }

	/**
	 * Two-element array that Assignment.computeMasks fills on each rebuild.
	 */
	public long[] getSideMasks() {
		if (!masksValid)
			recomputeMasks();
		return edges;
	}

	private void recomputeMasks() {
		// Every per-square mask and both edges entries are zeroed before computeMasks refills
		// them, so a rebuild depends only on pawns.
		masksValid = true;

		for (int sqId = 0; sqId <= 63; ++sqId) {
			occupancy[sqId] = 0;
			rowBlocks[sqId] = 0;
			fileBlocks[sqId] = 0;
			flagSquares[sqId] = 0;
		}
		edges[0] = 0;
		edges[1] = 0;

		total = Assignment.computeMasks(pawns, occupancy, rowBlocks, fileBlocks, flagSquares, edges);
		// flagged squares between king and rook: b1-d1 / b8-d8 and f1-g1 / f8-g8
		castle4masks[0][4] = flagSquares[8] | flagSquares[16] | flagSquares[24];
		castle4masks[1][4] = flagSquares[15] | flagSquares[23] | flagSquares[31];
		// Each slot ORs per-square flag masks, so bit n set means assignment n flags at least one
		// of those squares.
		castle4masks[0][2] = flagSquares[40] | flagSquares[48];
		castle4masks[1][2] = flagSquares[47] | flagSquares[55];
	}

	public void removePawnAt(int pawnIndex) {
		// Clears masksValid, so mask getters rebuild the masks without the truncated pawns.
		pawns.truncate(pawnIndex);
		masksValid = false;
	}

	@Override
	public String toString() {
		return "FPS: " + pawns + ", forbiddenSquares: " + forbiddenSquares;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		final ForbiddenPawnSet that = (ForbiddenPawnSet) obj;

		// Equality and the hash use only the forbidden squares and the assignments; the masks and
		// the temp flag play no part.
		if (!forbiddenSquares.equals(that.forbiddenSquares)) return false;
		return pawns.equals(that.pawns);
	}

	@Override
	public int hashCode() {
		int result = pawns.hashCode();
		result = 31 * result + forbiddenSquares.hashCode();
		return result;
	}
}
