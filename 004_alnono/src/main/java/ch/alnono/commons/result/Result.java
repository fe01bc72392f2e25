package ch.alnono.commons.result;

import ch.alnono.commons.board.Position;

import java.io.Serializable;

import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * A deal together with its trick count, split into halves and scores.
 */
public final class Result implements Serializable {

	/**
	 * halves[0] holds the larger half: for 7 tricks, halves are {4, 3}.
	 */
	public final int halves[];
	public final int scores[];
	public final Position deal;
	public final boolean exact;

	public final int tricks;

	/**
	 * Create a result from a deal string.
	 * 
	 * @param ndealstr
	 *            deal string, parsed by {@link Position#parse(String)}
	 * @param tricks
	 *            number of tricks
	 */
	public Result(final String ndealstr, final int tricks) {
		this(Position.parse(ndealstr), tricks);
	}

	private Result(Position ndeal, int tricks) {
		this(ndeal, tricks, false);
	}

	private Result(Position ndeal, int tricks, boolean exact) {
		super();
		this.tricks = tricks;
		// exact is always stored as false, whatever the argument, so toString never prints the "ex
		// " prefix.
		this.exact = false;

		halves = new int[2];
		halves[1] = tricks / 2;
		halves[0] = tricks - halves[1];

		scores = new int[2];
		// Shift binds looser than minus, so this is (halves[0] - 1) * 2: for 7 tricks, scores[0] =
		// 6 and scores[1] = 5.
		scores[0] = halves[0] - 1 << 1;
		scores[1] = (halves[1] - 1 << 1) + 1;

		deal = ndeal;
	}

	@Override
	public final String toString() {
		String sscore;

		// Prints the smaller half plus ".5" for an odd count: 7 tricks gives "3.5".
		sscore = halves[1] + (tricks % 2 > 0 ? ".5" : ".0");
		if (exact) {
			sscore = "ex " + sscore;
		} else {
			sscore = "   " + sscore;
		}

		// Fills the first run of 17 spaces in the deal text with the score padded to 17
		// characters.
		return deal.toString()
				.replace("                 ",
						StringUtility.rpad(sscore, " ", 17));
	}
}
