package ch.alnono.state;

/**
 * Holds one long per side, index 0 and 1, next to its own BitState.
 */
public final class Snapshot {
	/**
	 * The bit state.
	 */
	public final BitState state;
	/**
	 * One bit word per side.
	 */
	public long[] bits;

	public Snapshot() {
		state = new BitState();
		bits = new long[2];
	}
}
