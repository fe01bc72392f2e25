/*
 * Parses a bracketed, comma-separated list of eight tokens into codes for indexes 8 to 15. matches
 * then compares a pattern's moves there. "-" stores -1, "?" stores -1000 as a wildcard, and any
 * other token must equal one of the first six abbreviations. Otherwise construction throws, and
 * fewer than eight tokens fail on the array index.
 */
package ch.alnono.search.state.condition;

import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.commons.pieces.Abbreviations;

public final class SimplePpmCondition extends Condition {

	private final int[] codes;
	private final String pattern;

	public SimplePpmCondition(String pattern) {
		this.pattern = pattern;
		this.codes = new int[16];
		// Only the first and last characters are dropped, whatever they are, before splitting on
		// commas.
		String i = pattern.substring(1, pattern.length()-1);
		String[] y = i.split(",");
		for(int x = 8,k=0; x <= 15; ++x) {
			String h = y[k++];
			if(h.equals("-")) this.codes[x] = -1;
			else {
				if(h.equals("?")) this.codes[x] = -1000;
				else {
					boolean out = false;
					for(int m = 0; m <= 5; ++m) {
						if(Abbreviations.names[m].equals(h)) {
							this.codes[x] = m;
							out = true;
							break;
						}
					}
					if(!out) throw new IllegalStateException(
							"Could not match abbreviation: " + h);
				}
			}
		}
	}

	@Override
	public final boolean matches(StrategyPattern pattern) {
		for(int a = 8; a <= 15; ++a) {
			// Wildcard positions are skipped; every other position must equal the move exactly, -1
			// included.
			if(this.codes[a] == -1000) continue;
			if(!(pattern.moves[a] == this.codes[a])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final String toString() {
		return "SimplePpmCondition: " + pattern;
	}
}
