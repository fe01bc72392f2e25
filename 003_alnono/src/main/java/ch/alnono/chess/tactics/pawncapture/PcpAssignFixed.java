/*
 * Runs the parent's capture search on a route taken from pool.pendingFpcp at index pendingFpcpi,
 * not from a pooled node. It also returns a real slot from getSquareIndex, so each step's result
 * lands in the score table. On a fresh route, generate claims pendingFpcpi as the slot and bumps
 * the counter, which is restored after searchPath.
 */
package ch.alnono.chess.tactics.pawncapture;

import ch.alnono.chess.moves.PlacementRef;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.commons.indexed.Node;

public class PcpAssignFixed extends PcpAssignVSP {

	/**
	 * Score-table row used by getSquareIndex, from setPath's square argument or from the claimed
	 * pending index.
	 */
	private int slot;

	@Override
	public final void reset() {

		route = pool.pendingFpcp[pool.pendingFpcpi];

		state = pieceList.params[colorIndex][route.pieceType];

		chain = state.chain.head.getNext();

		routeIndex = 0;

		state = pieceList.params[colorIndex][route.pieceType];

	}

	@Override
	public final void setPath(PlacementRef route, Node chain,
			int square, int routeIndex) {

		// In this class the third argument is the slot row, not a side.
		slot = square;

		pending = null;

		this.route = route;

		this.routeIndex = routeIndex;

		this.chain = chain;

		state = pieceList.params[colorIndex][this.route.pieceType];

	}

	@Override
	public final void generate() {

		assert copyBoard();

		final int positionOffset = pool.pendingFpcpi;

		// A fresh route claims the next pending slot for the duration of the search.
		if (routeIndex == 0) {

			slot = positionOffset;

			pool.pendingFpcpi++;

		}

		searchPath();

		// Runs on every return from searchPath, so the slot claimed above is freed again.
		pool.pendingFpcpi = positionOffset;

		assert isUnchanged();

	}

	public PcpAssignFixed(PieceScheduler position, int square) {

		// Kind 2, where the parent's two-argument constructor passes 5.
		super(2, position, square);

	}

	@Override
	protected final int getSquareIndex() {

		return slot;

	}

}
