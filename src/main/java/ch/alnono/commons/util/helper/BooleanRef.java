package ch.alnono.commons.util.helper;

/**
 * A mutable boolean that a callee can set for its caller.
 */
public final class BooleanRef {
	/**
	 * The field is not volatile, so a write made on another thread may not be seen.
	 */
	public boolean value;

	public BooleanRef(boolean value) {
		this.value = value;
	}
}
