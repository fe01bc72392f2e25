package ch.alnono.cache.impl;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.scoring.Score;
import ch.alnono.nep.paths.Trellis;
import ch.alnono.path.BranchLists;

/**
 * The board a pair of SlaveSearches plays on: the squares of the 16 men of each side in a
 * BitBoard (64 for a captured man, bit 7 of a pawn's byte for a promoted one), the occupied
 * squares, and the number of half-moves played. Every move method plays the move and answers
 * <ul>
 * <li>1: the move is played, search on;</li>
 * <li>3: the move is played and reaches a position of the last strategy found at the same
 * half-move, so the two join;</li>
 * <li>4: the move is played and is the last half-move, reaching the problem's position;</li>
 * <li>0 or 2: the move was taken back already: it leaves the own king attacked or is the last
 * half-move without reaching the position (0), or the position cache has the position at this or
 * an earlier half-move (2).</li>
 * </ul>
 * A move answered 1, 3 or 4 is taken back by the undo method of the same name.
 */
public final class CacheFactory {

	private final AbstractHashCache cache;

	private BitBoard board;
	private long occupancy;
	private int ply;
	private int total;
	/** The kind of each man, [side][slot]; for a pawn the kind it promotes to. */
	private final int[][] types = new int[2][16];
	private Position target;
	private Trellis last;

	public CacheFactory(AbstractHashCache cache) {
		this.cache = cache;
		this.board = BitBoard.initialBoard();
	}

	public final PositionCache getCache() {
		return cache;
	}

	/**
	 * Sets up the start position for the strategy of condition. The moves of branches, when there
	 * are any, are the last strategy found, which a new one may join.
	 */
	public final void init(Condition condition, BranchLists branches) {
		board = BitBoard.initialBoard();
		occupancy = 0L;
		for (int side = 0; side <= 1; side++) {
			for (int slot = 0; slot <= 15; slot++) {
				occupancy |= 1L << square(side, slot);
				types[side][slot] = Encoding.pieceTypes[condition.getCells()[side][slot].getLow()];
			}
		}
		ply = 0;
		Score problem = condition.getMetadata();
		target = problem.board;
		total = problem.halves;
		last = branches == null || branches.size() == 0 ? null : Trellis.fromEdges(branches);
	}

	/** Keeps strategy as the last one found. */
	public final void record(Trellis strategy) {
		last = strategy;
	}

	public final Trellis lastStrategy() {
		return last;
	}

	// ---- queries

	private int square(int side, int slot) {
		return side == 0 ? board.getPieceA(slot) : board.getPieceB(slot);
	}

	public final int pieceSquare(int side, int slot) {
		return square(side, slot);
	}

	public final int pawnSquare(int side, int slot) {
		return square(side, slot);
	}

	public final boolean isPromoted(int side, int slot) {
		return side == 0 ? board.hasFlagA(slot) : board.hasFlagB(slot);
	}

	public final boolean isEmpty(int square) {
		return (occupancy & 1L << square) == 0L;
	}

	public final boolean areEmpty(long squares) {
		return (occupancy & squares) == 0L;
	}

	/** The man on square as side << 9 | slot, -1 if the square is empty. */
	public final int pieceAt(int square) {
		for (int side = 0; side <= 1; side++) {
			for (int slot = 0; slot <= 15; slot++) {
				if (square(side, slot) == square) {
					return side << 9 | slot;
				}
			}
		}
		return -1;
	}

	/** Whether a man of side attacks square, with the squares of vacated taken as empty. */
	public final boolean attacks(int side, int square, long vacated) {
		return board.hasThreat(side, square, types[side], occupancy & ~vacated);
	}

	public final boolean isAttacked(int side, int square) {
		return attacks(side, square, 0L);
	}

	// ---- moves

	private void place(int side, int slot, int square) {
		if (side == 0) {
			board.setPieceA(slot, square);
		} else {
			board.setPieceB(slot, square);
		}
	}

	private void remove(int side, int slot) {
		if (side == 0) {
			board.clearSquareA(slot);
		} else {
			board.clearSquareB(slot);
		}
	}

	private void shift(int side, int slot, int start, int end) {
		place(side, slot, end);
		occupancy &= ~(1L << start);
		occupancy |= 1L << end;
	}

	/** The answer for the move just played; a move answered 0 or 2 is taken back by undo. */
	private int settle(int side, Runnable undo) {
		ply++;
		if (isAttacked(1 - side, square(side, 0))) {
			undo.run();
			return 0;
		}
		Integer index;
		if (last != null && (index = last.indexOf(board)) != null && index.intValue() == ply) {
			return 3;
		}
		if (ply == total) {
			if (reachesTarget()) {
				return 4;
			}
			undo.run();
			return 0;
		}
		if (!cache.probe(ply, board)) {
			undo.run();
			return 2;
		}
		return 1;
	}

	/** Whether every man stands where the problem's position has a man of its kind and side. */
	private boolean reachesTarget() {
		if (occupancy != target.occupancy) {
			return false;
		}
		for (int side = 0; side <= 1; side++) {
			for (int slot = 0; slot <= 15; slot++) {
				int sq = square(side, slot);
				if (sq == 64) {
					continue;
				}
				int kind = slot < 8 ? Encoding.pieceTypes[slot] : isPromoted(side, slot) ? types[side][slot] : 6;
				if (target.sideAt[sq] != side || target.kindAt[sq] != kind) {
					return false;
				}
			}
		}
		return true;
	}

	public final int move(int side, int slot, int start, int end) {
		shift(side, slot, start, end);
		return settle(side, () -> undoMove(side, slot, start, end));
	}

	public final void undoMove(int side, int slot, int start, int end) {
		shift(side, slot, end, start);
		ply--;
	}

	public final int moveTyped(int side, int slot, int start, int end) {
		return move(side, slot, start, end);
	}

	public final void undoMoveTyped(int side, int slot, int start, int end) {
		undoMove(side, slot, start, end);
	}

	/** A capture of the opponent's man captured standing on end. */
	public final int capture(int side, int slot, int start, int end, int captured) {
		remove(1 - side, captured);
		shift(side, slot, start, end);
		return settle(side, () -> undoCapture(side, slot, start, end, captured));
	}

	public final void undoCapture(int side, int slot, int start, int end, int captured) {
		shift(side, slot, end, start);
		place(1 - side, captured, end);
		occupancy |= 1L << end;
		ply--;
	}

	public final int captureTyped(int side, int slot, int start, int end, int captured) {
		return capture(side, slot, start, end, captured);
	}

	public final void undoCaptureTyped(int side, int slot, int start, int end, int captured) {
		undoCapture(side, slot, start, end, captured);
	}

	/** The square of the pawn taken en passant by a pawn of side moving to end (one rank back). */
	private static int passedSquare(int side, int end) {
		return side == 0 ? end - 1 : end + 1;
	}

	public final int captureEnPassant(int side, int slot, int start, int end, int captured) {
		remove(1 - side, captured);
		occupancy &= ~(1L << passedSquare(side, end));
		shift(side, slot, start, end);
		return settle(side, () -> undoCaptureEnPassant(side, slot, start, end, captured));
	}

	public final void undoCaptureEnPassant(int side, int slot, int start, int end, int captured) {
		shift(side, slot, end, start);
		int passed = passedSquare(side, end);
		place(1 - side, captured, passed);
		occupancy |= 1L << passed;
		ply--;
	}

	/** A pawn's move to the last rank: it keeps its slot and is flagged as promoted. */
	public final int promote(int side, int slot, int start, int end) {
		setPromoted(side, slot, end);
		occupancy &= ~(1L << start);
		occupancy |= 1L << end;
		return settle(side, () -> undoPromote(side, slot, start, end));
	}

	public final void undoPromote(int side, int slot, int start, int end) {
		clearPromoted(side, slot, start);
		occupancy &= ~(1L << end);
		occupancy |= 1L << start;
		ply--;
	}

	public final int promoteCapturing(int side, int slot, int start, int end, int captured) {
		remove(1 - side, captured);
		setPromoted(side, slot, end);
		occupancy &= ~(1L << start);
		occupancy |= 1L << end;
		return settle(side, () -> undoPromoteCapturing(side, slot, start, end, captured));
	}

	public final void undoPromoteCapturing(int side, int slot, int start, int end, int captured) {
		clearPromoted(side, slot, start);
		place(1 - side, captured, end);
		occupancy |= 1L << start | 1L << end;
		ply--;
	}

	private void setPromoted(int side, int slot, int square) {
		if (side == 0) {
			board.setTaggedA(slot, square);
		} else {
			board.setTaggedB(slot, square);
		}
	}

	private void clearPromoted(int side, int slot, int square) {
		if (side == 0) {
			board.setHighValueA(slot, square);
		} else {
			board.setHighValueB(slot, square);
		}
	}

	/**
	 * Castling of side, kind 2 on the king's side (king to the g-file, rook h to the f-file), 4 on
	 * the queen's side (king to the c-file, rook a to the d-file).
	 */
	public final int castle(int side, int kind) {
		int rank = side == 0 ? 0 : 7;
		if (side == 0) {
			board.setCastleFlagsA(kind);
		} else {
			board.setCastleFlagsB(kind);
		}
		occupancy ^= castlingSquares(rank, kind);
		return settle(side, () -> undoCastle(side, kind));
	}

	public final void undoCastle(int side, int kind) {
		int rank = side == 0 ? 0 : 7;
		if (side == 0) {
			board.setEnPassantFlagsA(kind);
		} else {
			board.setEnPassantFlagsB(kind);
		}
		occupancy ^= castlingSquares(rank, kind);
		ply--;
	}

	/** The squares king and rook leave and reach (square = file * 8 + rank). */
	private static long castlingSquares(int rank, int kind) {
		int king = 4 * 8 + rank;
		if (kind == 2) {
			return 1L << king | 1L << 6 * 8 + rank | 1L << 7 * 8 + rank | 1L << 5 * 8 + rank;
		}
		return 1L << king | 1L << 2 * 8 + rank | 1L << rank | 1L << 3 * 8 + rank;
	}

	@Override
	public final String toString() {
		return board + "\nply " + ply + " of " + total;
	}
}
