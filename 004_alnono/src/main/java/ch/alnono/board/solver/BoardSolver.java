/*
 * Finds the pieces that are still fixed on their starting squares and records them as a bit mask
 * per color. Kind-6 pieces on unchanged squares are fixed first. A loop then also fixes unchanged
 * pieces whose move list holds no move, and it repeats until no new piece is found or both attack
 * tables accept the newly fixed squares. The result is left in solved, values and bits.
 */
package ch.alnono.board.solver;

import ch.alnono.chess.attacks.AttackGroups;
import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.board.Position;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.result.Result;

public final class BoardSolver {

	public final PieceAttacks[] tables;

	public final int[] bits;
	public final boolean[] solved;

	private int[][] values;
	private Result board;

	public BoardSolver(Result board, AttackGroups whiteFigures, AttackGroups blackFigures) {
		this.board = board;
		solved = new boolean[64];
		values = new int[2][64];

		bits = new int[2];

		tables = new PieceAttacks[2];
		tables[0] = new PieceAttacks(0);
		tables[1] = new PieceAttacks(1);

		Position start = StartPosition.START;
		Position now = board.deal;

		for (int s = 0; s <= 63; s++) {
			// A square counts only if both its piece type and its color match the start position.
			if ( start.pieceTypes[s] == now.pieceTypes[s] && start.colors[s] == now.colors[s]) {
				if (start.pieceTypes[s] == 6) {
					solved[s] = true;
					values[start.colors[s]][s] = 6;
				}
			}
		}

		// Both tables are updated with the kind-6 pieces before any move lists are checked.
		tables[0].update(values, whiteFigures, blackFigures);
		tables[1].update(values, whiteFigures, blackFigures);

		// repeatedly fix unmoved pieces that have no moves left, until both tables accept them
		int[] solvedPieces;
		do {
			start = StartPosition.START;
			now = board.deal;
			IntStack newPieces = new IntStack(32);
			boolean piecesSolved;
			do {
				piecesSolved = false;
				for (int s = 0; s <= 63; s++) {
					int piece;
					boolean notWhite = start.pieceTypes[s] == now.pieceTypes[s] && start.colors[s] == now.colors[s];
					if (!solved[s] && notWhite
							&& (piece = start.pieceTypes[s]) != 0) {
						
						int color = start.colors[s];
						PieceAttacks attacks = tables[color];
						PieceMoveGraph node = attacks.nodes[piece];
						boolean blocked = false;
						// Despite its name, blocked becomes true as soon as any non-null move
						// exists. Only pieces with no move at all are fixed.
						for (SquarePair move : node.moves[s]) {
							if (move != null) {
								// has moves
								blocked = true;
								break;
							}
						}

						if (!blocked) {
							// this piece is blocked.
							solved[s] = true;
							values[start.colors[s]][s] = piece;
							newPieces.push(s);
							piecesSolved = true;
						}
					}
				}
			} while (piecesSolved);
			// Holds only the squares fixed during this pass of the outer loop; if there are none,
			// the loop ends.
			solvedPieces = newPieces.toArray();
			if (solvedPieces.length == 0) {
				break;
			}
		} while (!(tables[0].matches(solvedPieces) & tables[1].matches(solvedPieces)));

		start = StartPosition.START;

		for (int s = 0; s <= 63; s++) {
			if (solved[s]) {
				int x = start.adjacency[s];
				int y = start.colors[s];
				// Each fixed square sets its adjacency bit in its color's mask, so adjacency
				// values must stay below 32.
				bits[y] |= (1 << x);
			}
		}
	}

}
