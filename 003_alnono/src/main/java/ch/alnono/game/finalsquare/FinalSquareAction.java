/*
 * Tries each valid reachable square as the final square of one piece's path, entering the choice
 * into the board and draining whenever the board accepts it. setColumn must run first: it picks
 * the path that generate, the choice text and the progress text all read. generate picks the
 * distance table by column: columns below 8 use the path's limit, node order 5 goes to the king
 * variant with the board's own table and a path-cost check, and the rest use Symbol.lengthsB at
 * the path's rank. Each trial marks the path complete with tag -1 and undoes this afterwards.
 */
package ch.alnono.game.finalsquare;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.commons.Colours;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.pieces.Pieces;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.search.state.SearchNode;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * Searches for each piece's final square.
 */
public class FinalSquareAction extends AbstractPieceSearch
{
	private AbstractPath square3; // path of the piece in process
	private int column;           // index of the piece in process
	/**
	 * Kept as a field so getProgressType can report the loop position during a trial; with five
	 * scratch squares at index 2 it shows (3/5).
	 */
	private int index;            // index within list of reachable squares

	public FinalSquareAction(PieceScheduler owner, int colour)
	{
		super(13, owner, colour);
	}

	public final void setColumn(int column)
	{
		this.column = column;
		square3 = position.layout.params[colour][column];
	}

	@Override
	public final void generate()
	{
		assert copyBoard();
		assert !square3.complete &
				(square3.tag == -1 | square3.tag == -3);
		final int order = position.indexMap[colour][column];
		SearchNode node = board.nodes[order];
		// The first eight pieces use the limit stored on their path.
		if (column < 8) {
			applyToSquares(node, square3.limit);
		} else {
			// Node 5 also checks the path cost against the board's own table.
			if (order == 5) {
				applyToKing(node);
			} else {
				assert square3.rank >= 330
						& square3.rank <= 393
						| square3.rank >= 34
						& square3.rank <= 289;
				applyToSquares(node, Symbol.lengthsB[square3.rank]);
			}
		}
		assert isUnchanged();
	}

	// Tries each valid reachable square of the node as the final square.
	private void applyToSquares(SearchNode node, int limit)
	{
		// The limit selects an analyzer slot of the board's current frame rather than bounding a
		// distance.
		final PieceAttacks attacks = board.frame.analyzers[limit];
		for (index = 0; index < node.scratch[column].length; index++) {
			final int square = node.scratch[column][index];
			if (node.isValidPair(column, square)) {
				byte cost_a;
				// The square at chain.next is where the path stands now; when the candidate equals
				// it no step is entered and only the tag and complete flag change.
				if (((PssNode) square3.chain.next.value).square !=
						square) {
					if ((cost_a = attacks.distance[
							((PssNode) square3.chain.next.value).
									square][square]) < 62) {
						// Only distances below 62 are tried; the returned node goes back to unlink
						// with the same cost after the trial.
						Node sentry = square3.enterPlain(square,
								-3, cost_a, 0);
						int tag = square3.tag;
						square3.tag = -1;
						square3.complete = true;
						if (board.tryEnter(history,
								square3,
								64,
								true)) {
							position.drain();
						}
						// The undo runs between beginStep and endStep whether or not tryEnter
						// succeeded, then the saved tag and complete flag are put back, leaving
						// the path as generate found it.
						board.beginStep(history);
						square3.unlink(sentry, cost_a);
						board.endStep(history);
						square3.complete = false;
						square3.tag = tag;
					}
				} else {
					int tag = square3.tag;
					square3.tag = -1;
					square3.complete = true;
					if (board.tryEnter(history,
							square3,
							64,
							true)) {
						position.drain();
					}
					board.beginStep(history);
					board.endStep(history);
					square3.complete = false;
					square3.tag = tag;
				}
			}
		}
	}

	private void applyToKing(SearchNode node)
	{
		final AbstractPath king = square3;
		final PieceAttacks table = getBoardTable();
		for (index = 0; index < node.scratch[column].length; index++) {
			final int square = node.scratch[column][index];
			if (node.isValidPair(column, square)) {
				byte cost_a;
				byte cost_b;
				if (((PssNode) king.chain.next.value).square != square) {
					cost_a = table.distance[
							((PssNode) king.chain.next.value).square][square];
					cost_b = table.pathCost[
							((PssNode) king.chain.next.value).
									square][square];
					// Both the distance and the table's path cost must be under their bounds, 62
					// and 16; both costs are passed to pop again to remove the step.
					if (cost_a < 62 && cost_b < 16) {
						Node sentry = king.enter(square,
								-3, cost_a, cost_b, 0);
						int tag = king.tag;
						king.tag = -1;
						king.complete = true;
						// Unlike applyToSquares, the king trial clears history and runs the
						// evaluator before tryEnter, and calls tryEnter with false.
						history.reset();
						evaluator.evaluate(king.depth, colour, history, pieceList,
								board.freeMoves,
								board.budget.remaining);
						if (board.tryEnter(history,
								king, 64, false)) {
							position.drain();
						}
						board.beginStep(history);
						king.pop(sentry, cost_a, cost_b);
						board.endStep(history);
						king.complete = false;
						king.tag = tag;
					}
				} else {
					int tag = king.tag;
					king.tag = -1;
					king.complete = true;
					history.reset();
					evaluator.evaluate(king.depth, colour, history, pieceList,
							board.freeMoves,
							board.budget.remaining);
					if (board.tryEnter(history,
							king, 64, false)) {
						position.drain();
					}
					board.beginStep(history);
					board.endStep(history);
					king.complete = false;
					king.tag = tag;
				}
			}
		}
	}

	@Override
	public final String getName()
	{
		return "Final square";
	}

	@Override
	public final String getChoiceType()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(Pieces.pieces[Colours.colourOffsets[colour]][square3.depth].plain());
		builder.append(" -> ");
		builder.append(Squares.nameOf(((PssNode) square3.chain.next.value).square));
		return builder.toString();
	}

	@Override
	public final String getProgressType()
	{
		final int order = position.indexMap[colour][column];
		final SearchNode node = board.nodes[order];
		final int limit = node.scratch[column].length;
		return "(" + (index + 1) + "/" + limit + ")";
	}
}
