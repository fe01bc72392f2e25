package ch.alnono.cache.impl;

/**
 * Table holding four long words and one count per entry.
 */
public final class EntryTable {

	final long[] words;

	final int[] counts;

	public EntryTable(int size) {
		// Each entry takes four consecutive words, so entry i begins at words[i * 4].
		words = new long[size << 2];
		counts = new int[size];
	}

	/**
	 * Resets the first word and the count of every entry.
	 */
	public final void clear() {
		for (int index = 0; index < counts.length; index++) {
			// Only the first word of each entry is reset; the other three keep their values.
			words[index << 2] = 0;
			counts[index] = 0;
		}
	}

}
