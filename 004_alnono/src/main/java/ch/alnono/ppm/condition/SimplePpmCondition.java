package ch.alnono.ppm.condition;

import ch.alnono.commons.mantype.ManTypeLookup;
import ch.alnono.solver.strategy.StrategyKey;

/**
 * A condition that compares the manTypes of a strategy on squares 8 to 15 with a spec
 * of eight comma-separated abbreviations between a leading and a trailing bracket.
 */
public class SimplePpmCondition extends Condition {

	private final String spec;
	// the spec, encoded as an int-array with values -1000 (?, any manType may stand there),
	// -1 (-), or the index of a manType
	private final int[] expected;

	public SimplePpmCondition (String spec) {
		this.spec = spec;
		expected = new int[16];
		// The spec is taken to be one bracket character, eight comma-separated entries and one
		// closing bracket, e.g. "[-,?,...]"; only indices 8 to 15 of the array are ever filled or
		// read.
		String [] parts = spec.substring(1,spec.length()-1).split(","); //exclude leading and trailing parentheses
		assert parts.length == 8;
		int j = 0;
		int counter = 8;
		while (counter <= 15) {
			String abbreviation;
			if ((abbreviation = parts[j++]).equals("-")) { //nonenotation
				expected[counter] = -1;
			} else if (abbreviation.equals("?")) { //don't care
				expected[counter] = -1000;
			} else {
				// Only the first six abbreviations of the lookup are accepted; anything else
				// throws.
				for (int i = 0; i <= 5; i++) {
					if (ManTypeLookup.abbreviations[i].equals(abbreviation)) {
						expected[counter] = i;
						abbreviation  = null; // indicate that we found a match
						break;
					}
				}
				if (abbreviation != null) {
					throw new IllegalStateException ("Could not match abbreviation: " + abbreviation);
				}
			}
			counter++;
		}
	}

	@Override
	public final boolean matches(StrategyKey strategyKey) {
		for (int m=8; m <= 15; m++) {
			// The -1000 sentinel lets "?" accept any value, including -1.
			if (expected[m] != -1000 && strategyKey.moves[m] != expected[m]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString () {
		return "SimplePpmCondition: " + spec;
	}
}
