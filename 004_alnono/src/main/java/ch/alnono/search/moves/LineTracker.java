/*
 * Tracks at most one recorded move span for each side, 0 or 1. reset reads boardView and collects
 * up to eight squares per side. tryAddLine creates moves through a MoveFactory and remembers the
 * first one in moves[side] and the last one in lists[side]. removeLine later deletes that span
 * from a caller's list. boardView must be set before reset is called. tryAddLine has to run before
 * removeLine, because removeLine only acts on what tryAddLine recorded. maxCost[side] stores the
 * last changedSquare and limits which later calls have any effect.
 */
package ch.alnono.search.moves;

import ch.alnono.chess.moves.Move;
import ch.alnono.chess.core.moves.MoveFactory;
import ch.alnono.solver.SolutionFormatter;
import ch.alnono.pss.events.source.PssProvider;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssState;

import java.util.List;

public final class LineTracker {

	//	=========================================================================
	//	== FIELDS
	//	==
	//	=========================================================================

	private int						squares[][]			= new int[2][8];
	/**
	 * The slots are visited in this fixed order; it is a permutation of 0 to 7, so each slot is
	 * checked once per side.
	 */
	private static int[]	order				= { 2, 6, 4, 1, 0, 5, 7, 3 };
	private int				counts[]			= new int[2];
	private Move				moves[]	= new Move[2];
	private Move				lists[]	= new Move[2];
	private SolutionFormatter	context;
	private int				maxCost[]			= new int[2];

	public PssProvider	boardView;

	//	=========================================================================
	//	== METHODS
	//	==
	//	=========================================================================

	public LineTracker(final SolutionFormatter context) {
		this.context = context;

		maxCost[0] = Integer.MAX_VALUE;
		maxCost[1] = Integer.MAX_VALUE;
	}

	public final void reset() {

		maxCost[0] = Integer.MAX_VALUE;
		maxCost[1] = Integer.MAX_VALUE;
		
		moves[0] = null;
		moves[1] = null;
		lists[0] = null;
		lists[1] = null;

		// -1 means no square has been collected; the pre-increment below stores the first one at
		// index 0. counts[side] therefore ends as the last valid index, so it holds count+1
		// squares, at most eight.
		counts[0] = counts[1] = -1;

		for (int side = 0; side <= 1; side++) {
			for (int i = 0; i < 8; i++) {
				final int sq = order[i];
					final PssState to;
				
				// Slots whose timerC and timerD are different objects are skipped; this is a
				// reference comparison.
				if ((to = boardView.getState(side, sq)).getTimerC() != to.getTimerD()) {
					
					continue;
				}

				if (to.getExtra() == -1) {
					squares[side][++counts[side]] = ((PssData) to.getTimerC().item).sq;
				}

			}
		}
	}

	public final boolean tryAddLine(final int side, final int changedSquare, final MoveFactory board) {

		// Once maxCost is set, a call goes ahead only if changedSquare/2 is below maxCost/2. For
		// example, with maxCost 5 (5/2 = 2), changedSquare 4 (also 2) is rejected and
		// changedSquare 3 (1) goes ahead.
		if (maxCost[side] != Integer.MAX_VALUE && maxCost[side] / 2 <= changedSquare / 2) {
			return false;
		}

		boolean found = false;

		// Both fields are cleared first, so moves from an earlier call never survive a call that
		// finds nothing.
		moves[side] = null;
		lists[side] = null;

		if (changedSquare <= 1) {

			for (int sq = 0; sq <= 7; sq++) {
				final PssState to;

				// Slots whose bit is set in context.moves[side] are skipped.
				if ((context.moves[side] & 1 << sq) != 0) {

					continue;
				}

				if (	 (to = boardView.getState(side, sq)).getExtra() == -1 &&
						 to.getTimerC() == to.getTimerD()) {
					final int square = ((PssData) to.getTimerC().item).sq;
					// The slot is passed as the from argument, and the state's square is passed
					// twice as the target.
					final Move move = board.createMove(side, sq, square, square, Move.immediateFlag);
					if (moves[side] == null) {
						moves[side] = move;
					} else {
						// When more than one slot matches, lists[side] ends up holding the last
						// match; the matches in between are not kept in these fields.
						lists[side] = move;
					}
					found = true;
				}
			}
		} else {
			final int count = counts[side];
			// Pairs exist only when changedSquare < 2*(count+1). With four collected squares
			// (count 3), changedSquare 4 gives n = 2, and the loop pairs indices (0,2) and (1,3).
			// An empty collection (count -1) gives a bound of 0, so this branch adds nothing.
			if (changedSquare < (count + 1) << 1) {
				// pair each collected square with the one changedSquare / 2 places further on
				final int n = changedSquare / 2;
				for (int zi = 0; zi < 8 && zi + n <= count; zi++) {
					final int m = squares[side][zi];
					final int m2 = squares[side][zi + n];

					// Each pair produces a move in both directions, with -1 as the slot.
					final Move m1 = board.createMove(side, -1, m, m2, Move.immediateFlag | Move.directFlag);
					final Move m3 = board.createMove(side, -1, m2, m, Move.immediateFlag | Move.directFlag);

					if (moves[side] == null) {
						moves[side] = m1;
					}
					// moves[side] keeps the first pair's forward move, and lists[side] keeps the
					// last pair's reverse move.
					lists[side] = m3;
					found = true;
				}

			}
		}

		// This is stored even when found is false, so a failed attempt still tightens the gate for
		// later calls.
		maxCost[side] = changedSquare;
		return found;
	}

	public final void removeLine(final int side, final int changedSquare, final List nullList) {

		// Nothing is removed before tryAddLine has recorded a cost for this side.
		if (maxCost[side] == Integer.MAX_VALUE) {

			return;
		}

		if (moves[side] == null) {

			return;
		}

		// Removal happens only when changedSquare/2 is below the recorded cost's half. For
		// example, with maxCost 6, changedSquare 4 (2 < 3) removes and changedSquare 6 does not.
		if (changedSquare / 2 >= maxCost[side] / 2) {

			return;
		}

		int pos1 = -1;
		int pos2 = -1;
		// Moves are matched by identity, not by equals.
		for (int i = 0; i < nullList.size(); i++) {
			final Move m;

			if ((m = (Move) nullList.get(i)) == moves[side]) {
				pos1 = i;
			} else if (m == lists[side]) {
				pos2 = i;
			}
		}
		// The range removal relies on moves[side] being in nullList at or before lists[side]. When
		// only the first move is found, just that entry is removed.
		if (pos2 == -1) {
			nullList.remove(pos1);
		} else {
			nullList.subList(pos1, pos2 + 1).clear();
		}

		// Clearing the moves makes a repeated call return early, while maxCost stays as it was.
		moves[side] = null;
		lists[side] = null;
	}
}
