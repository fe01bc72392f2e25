package ch.alnono.cache2;

/**
 * Precomputed weights in a two-dimensional lookup table, plus a default weight.
 *
 */
public final class Weight {

	public final int value;

	public static final Weight[][] table = new Weight[2][5];
	static 	{
		// Only columns 2 and 4 are filled; every other cell of the table stays null.
		table[0][2] = new Weight(0xFFF6);
		table[0][4] = new Weight(0xFFFA);
		table[1][2] = new Weight(0xFFF6);
		table[1][4] = new Weight(0xFFFA);
	}

	public static final Weight DEFAULT = new Weight(0xFFFF);

	private Weight(int value) {
		this.value = value;
	}

}
