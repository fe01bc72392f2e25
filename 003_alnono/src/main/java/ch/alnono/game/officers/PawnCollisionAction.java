package ch.alnono.game.officers;

import ch.alnono.commons.Colours;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.chess.castling.PieceScheduler;

/**
 * Charges two moves to each opposing piece that collides with one of this
 * colour's pawns and checks what remains of the budget.
 */
public final class PawnCollisionAction extends AbstractPieceSearch
{
	public PawnCollisionAction(PieceScheduler owner, int colour)
	{
		super(17, owner, colour);
	}

	@Override
	public final void generate() {
		// Move history is turned off while the temporary steps are entered and turned back on at
		// the end.
		square.moveHistory = false;
		boolean cnt = true;
		int extra = 0;
		int check = 0;
		final int offset = Colours.colourOffsets[colour];

		// For each pawn, enter a two-move step for the unmoved opposing
		// piece that starts on the pawn's target square.
		for (int column = 8; column <= 15; ++column) {
			final AbstractPath pawn =
					pieceList.params[colour][column];
			int rank;
			// Ranks below 34 are skipped and give no collision.
			if ((rank = pawn.rank) >= 34) {
				final int file = Squares.files[Symbol.pairTable[colour][rank]];
				final int target = Squares.grid[Layout.homeRank[offset]][file];
				final int index = StartPosition.START.knightTable[target];
				if (pieceList.params[offset][index].chain.prev ==
						pieceList.params[offset][index].chain.next &&
						pieceList.params[offset][index].tag == -1) {
					// The search stops as soon as the remaining budget minus the moves already
					// charged cannot pay two more; the drain is then skipped.
					if (board.budget.remaining - extra < 2) {
						cnt = false;
						break;
					}
					pieceList.params[offset][index].enterPlain(target,
							-1, 2, 0);
					// Each blocked piece is recorded as a bit so the undo loop can pop exactly
					// those steps.
					check |= 1 << index;
					extra += 2;
				}
			}
		}
		// The evaluator check is applied for both colours; it takes white's budget first.
		if (evaluator.rejects(
				pieceList, colour == 0 ? board.freeMoves : board.budget.remaining - extra,
				colour == 0 ? board.budget.remaining - extra : board.freeMoves)) {
			cnt = false;
		}
		if (cnt) {
			position.drain();
		}
		// Undo any blocks that were set.
		if (check != 0) {
			for (int column = 0; column <= 7; ++column) {
				if ((check & 1 << column) != 0) {
					pieceList.params[offset][column].
							pop(pieceList.params[offset][column].chain.next,
									2, 0);
				}
			}
		}
		square.moveHistory = true;
	}

	@Override
	public final String toString()
	{
		return "PPRCSP";
	}

	@Override
	public final String getName()
	{
		return "Pawn collision";
	}

	@Override
	public final String getProgressType() { return "UNUSED"; }
}
