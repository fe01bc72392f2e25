/*
 * Branches an officer's path two ways, first as captured and then as alive, sending each branch to
 * drain when the board accepts it. setSquare must run first and expects a column below 8 with tag
 * -3. The dead branch records the path's depth and old tag in history before setting tag -2; the
 * alive branch sets tag -1 and scores only when the path is complete. Tag -3 is restored at the
 * end.
 */
package ch.alnono.game.officers;

import ch.alnono.commons.pieces.Pieces;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.chess.castling.PieceScheduler;

/**
 * Tries an officer both as captured and as alive.
 */
public class OfficerFateAction extends AbstractPieceSearch
{
	private AbstractPath square4;

	public OfficerFateAction(PieceScheduler owner, int colour)
	{
		super(12, owner, colour);
	}

	public final void setSquare(int square)
	{
		square4 = position.layout.params[colour][square];
		assert square < 8 & square4.tag == -3;
	}

	@Override
	public final void generate()
	{
		assert copyBoard();
		// dead
		history.reset();
		history.push(square4.depth, square4.tag);
		square4.tag = -2;
		if (board.tryEnter(history,
				square4, 32, false)) {
			position.drain();
		}
		board.beginStep(history);
		board.endStep(history);
		// alive
		history.reset();
		square4.tag = -1;
		if (square4.complete) {
			evaluator.score(square4.depth,
					history, pieceList,
					board.freeMoves,
					board.budget.remaining);
		}
		if (board.tryEnter(history,
				square4, 32, false)) {
			position.drain();
		}
		board.beginStep(history);
		board.endStep(history);
		square4.tag = -3;
		assert isUnchanged();
	}

	@Override
	public String toString()
	{
		return "OFSP [p=" + square4 + "]";
	}

	@Override
	public final String getName()
	{
		return "Officer fate";
	}

	@Override
	public final String getChoiceType()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(Pieces.pieces[colour][square4.depth].plain());
		builder.append(" -> ");
		builder.append(square4.tag == -2 ? "dead" : "alive");
		return builder.toString();
	}

	@Override
	public final String getProgressType()
	{
		int count;
		// The tag shows which branch is running: -2 during the dead branch gives (1/2), any other
		// tag gives (2/2).
		count = square4.tag == -2 ? 1 : 2;
		return "(" + count + "/2)";
	}
}
