package ch.alnono.nep.paths;

import ch.alnono.cache.impl.BitBoard;

/**
 * A trellis diagram of all possible moves and states. The trellis allows to identify if a state and move is a subsequence
 * of the given NEPP concatenated with all possible continuations of the given depth.
 */
public final class NeppPaths {

	private final Trellis trellis;
	private final int freeMTrunc;

	public NeppPaths(Trellis trellis, int depth) {
		this.trellis = trellis;
		// Free plies are rounded down to an even count, so depth 10 with 3 branch moves gives 2 *
		// (7 / 2) = 6.
		this.freeMTrunc = 2 * ((depth - trellis.getBranches().size()) / 2);
	}

	/**
	 * A state is reachable only if it is in the trellis, the move has the same parity as its
	 * index, and the move lies at most freeMTrunc plies past that index.
	 */
	public final boolean isReachable(BitBoard board, int move) {
		Integer i;

		if ((i = this.trellis.indexOf(board)) != null
				&& ((i - move) & 1) == 0
				&& move <= i + this.freeMTrunc) {

			return true;
		} else {
			return false;
		}
	}

	public final Trellis getTrellis() {
		return this.trellis;
	}

	@Override
	public final String toString() {
		return "NEPPaths(freeMTrunc: " + this.freeMTrunc + "): " + "\n" + this.trellis;
	}

}
