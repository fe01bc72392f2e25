package ch.alnono.game.officers;

import ch.alnono.bidding.rule.Restriction;
import ch.alnono.commons.indexed.Node;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * Tries extra steps for the pieces that an officer's restrictions may trap.
 */
public class OfficerTrappedAction extends AbstractPieceSearch
{
	private AbstractPath square5;
	private int index;
	private final SearchBuffer[] handlers = new SearchBuffer[6];
	private Restriction[] candidates;

	public OfficerTrappedAction(PieceScheduler owner, int colour)
	{
		super(15, owner, colour);
		handlers[0] = history;
		handlers[1] = new SearchBuffer(colour, tables.pool, square);
		handlers[2] = new SearchBuffer(colour, tables.pool, square);
		handlers[3] = new SearchBuffer(colour, tables.pool, square);
		handlers[4] = new SearchBuffer(colour, tables.pool, square);
		handlers[5] = new SearchBuffer(colour, tables.pool, square);
	}

	@Override
	public final void generate()
	{
		assert copyBoard();
		// The lowest set bit of strategy picks the officer; the bit is cleared during the search
		// and set again at the end.
		for (int i = 0; i < 8; ++i) {
			if ((square.strategy & (1 << i)) != 0) {
				index = i;
				break;
			}
		}
		square5 = pieceList.params[colour][index];
		candidates = tables.restrictions.table[index];
		square.strategy &= ~(1 << index);
		int count = 0;
		long squares = 0;
		// The squares the officer's path visits are collected as a 64-bit mask.
		Node link = square5.chain.prev.getNext();
		while (link != null) {
			squares |= 1L << ((PssNode) link.value).square;
			link = link.getNext();
		}
		// Up to 6 pieces match the handlers array; the last slot stays null so trapFrom stops there.
		AbstractPath list[] = new AbstractPath[7];
		// Collect the restricted pieces that are still on a single node,
		// for restrictions whose mask leaves some square of this path open.
		for (final Restriction entry: candidates) {
			AbstractPath piece;
			// A piece qualifies only when its chain has one node (prev equals next) and its tag is
			// -1.
			if ((squares & ~entry.mask) != 0 && (piece = pieceList.params[colour][entry.level])
					.chain.prev ==
					piece.chain.next &&
					piece.tag == -1) {
				// Skip the piece if any of the flagged pieces still has a
				// positive cost.
				if (entry.needsFcSmaller) {
					boolean found = false;
					for (int i = 8; i <= 15; ++i) {
						if ((entry.bits & 1 << i) != 0 &&
								pieceList.params[colour][i].costB > 0) {
							found = true;
							break;
						}
					}
					if (!found && count < 6) {
						list[count++] = piece;
					}
				} else if (count < 6) {
					list[count++] = piece;
				}
			}
		}
		if (count > 0) {
			trapFrom(list, 0);
		} else {
			position.drain();
		}
		square.strategy |= 1 << index;
		assert isUnchanged();
	}

	// Enters a step for each collected piece in turn, recursing into the
	// next piece before undoing it.
	private void trapFrom(AbstractPath[] list, int level)
	{
		// Each recursion level uses its own buffer, so undoing one level does not disturb the
		// steps of outer levels.
		AbstractPath prey = list[level];
		final SearchBuffer resources;
		assert prey.tag != -2 &
				prey.tag != -3 & prey.complete;
		resources = handlers[level];
		// A step is entered only on an unfinished path that already has cost or when at least two
		// free moves remain.
		if (!prey.finished &
				(prey.costA > 0 ||
				board.freeMoves >= 2)) {
			Node link = prey.enter(((PssNode) prey.chain.prev.value).
					square, -1, 2, 0, 0);
			if (board.tryEnter(resources, prey,
					512, true)) {
				if (list[level + 1] == null) {
					position.drain();
				} else {
					trapFrom(list, level + 1);
				}
			}
			board.beginStep(resources);
			// Popping with the same costs of 2 and 0 restores the path's totals.
			prey.pop(link, 2, 0);
			board.endStep(resources);
		}
	}

	@Override
	public final String getName()
	{
		return "Officer trapped";
	}
}
