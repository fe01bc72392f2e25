/*
 * A raw HashMap with initial capacity 8; MemoTable keeps one per square.
 */
package ch.alnono.search.memo;

import java.util.HashMap;

final class EntryMap extends HashMap {
	public EntryMap() {super(8);}
}
