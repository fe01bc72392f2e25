package ch.alnono.commons.util;

/**
 * Three values kept together.
 */
public final class Triple<L, M, R> {
	/**
	 * The references are final, but nothing stops null in any of the three.
	 */
	private final L left;
	private final M middle;
	private final R right;

	public Triple(L left, M middle, R right) {
		this.left = left;
		this.middle = middle;
		this.right = right;
	}

	public L getLeft() {
		return left;
	}

	public M getMiddle() {
		return middle;
	}

	public R getRight() {
		return right;
	}
}
