package ch.alnono.pattern;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.chess.pattern.BoardPattern;
import ch.alnono.pawns.combined.ChessStateSet;

import java.util.List;

/**
 * Finds pieces that still stand on their start squares and have no move
 * left, seeded with the pieces of kind 6, and feeds them to both frames.
 */
public class SquareAnalyzer {
	private Board r;
	/** Solved squares. */
	public final boolean[] solved;
	/** Kind of each solved piece, by side and square. */
	private int[][] solvedKinds;
	/** Bit per solved piece index, by side. */
	public final int[] occupiedBits;
	/**
	 * Frames for side 0 and side 1.
	 */
	public final AnalysisFrame[] sideMasks;

	/**
	 * @param region
	 *            Analysis area.
	 * @param m0
	 *            First pattern.
	 * @param m1
	 *            Second pattern.
	 */
	public SquareAnalyzer(final Board region, final BoardPattern m0,
			final BoardPattern m1) {
		this.r = region;
		this.solved = new boolean[64];
		this.solvedKinds = new int[2][64];
		this.occupiedBits = new int[2];
		this.sideMasks = new ChessStateSet[2];
		this.sideMasks[0] = new ChessStateSet(0, true, List.of());
		this.sideMasks[1] = new ChessStateSet(1, true, List.of());
		int changes;
		// Assign statically occupied squares
		Position start = StartPosition.START, r = this.r.position;
		for (int square = 0; square <= 63; square++)
			if (start.kindAt[square] == r.kindAt[square]
					&& start.sideAt[square] == r.sideAt[square])
				if (start.kindAt[square] == 6) {
					this.solved[square] = true;
					this.solvedKinds[start.sideAt[square]][square] = 6;
				}
		// Both frames must see the seed before the first pass, because the pass reads their move
		// tables.
		this.sideMasks[0].applyMoves(this.solvedKinds, m0, m1);
		this.sideMasks[1].applyMoves(this.solvedKinds, m0, m1);
		int pieceType;
		Position b = StartPosition.START, through = this.r.position;
		int[] newSolved;
		/*
		 * Squares solved in this pass.
		 */
		IntList assumption = new IntList(32);
		do {
			b = StartPosition.START;
			through = this.r.position;
			assumption = new IntList(32);
			do { // s.changes
				changes = 0;
				int kSquare;
				scanSquares: for (kSquare = 0; kSquare <= 63; kSquare++) {
					if (this.solved[kSquare])
						continue;
					if (b.kindAt[kSquare] != through.kindAt[kSquare]
							|| b.sideAt[kSquare] != through.sideAt[kSquare])
						continue;
					pieceType = b.kindAt[kSquare];
					if (pieceType == 0)
						continue;
					{
						PieceAttacks tm = this.sideMasks[b.sideAt[kSquare]].analyzers[pieceType];
						// A piece with any recorded move is not stuck; a null entry means no move.
						for (SquarePair entry : tm.moves[kSquare]) {
							if (entry != null)
								continue scanSquares;
						}
					}
					this.solved[kSquare] = true;
					this.solvedKinds[b.sideAt[kSquare]][kSquare] = pieceType;
					assumption.push(kSquare);
					// Each newly solved piece may block others, so the inner loop repeats until a
					// pass solves nothing.
					changes = 1;
				} // for
			} while (changes != 0);
			newSolved = assumption.toArray();
		} while (newSolved.length != 0
				&& !(this.sideMasks[0].allMatch(newSolved) & this.sideMasks[1]
						.allMatch(newSolved)));
		for (int kIndex = 0; kIndex <= 63; kIndex++)
			if (this.solved[kIndex]) {
				int num = StartPosition.START.knightTable[kIndex];
				pieceType = b.sideAt[kIndex];
				// Sets the bit of each solved piece's start index in the mask of its side.
				this.occupiedBits[pieceType] |= 1 << num;
			}
	} // SquareAnalyzer()
}
