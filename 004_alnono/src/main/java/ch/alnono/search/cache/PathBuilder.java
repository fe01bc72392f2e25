/*
 * Allocates working storage for path building, all sized for 256 indices. It builds a GroupSet
 * from the same two NodeBuilders, a cursor BitSet plus one BitSet per index, a pending list, two
 * IntStacks, heights and indices arrays, and a scratch BitSet. It also creates a nodes list.
 */
package ch.alnono.search.cache;

import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.bitset.BitSet;
import ch.alnono.search.model.NodeBuilder;

import java.util.ArrayList;
import java.util.List;

public final class PathBuilder {

	//	=========================================================================
	//	== FIELDS
	//	==
	//	=========================================================================

	private GroupSet									head;

	private List										nodes;
	private BitSet										cursor;
	private BitSet[]									cursors;
	private List										pending;

	private IntStack	buffer			= null;
	private int											size			= 0;
	private int[]										heights;
	private int[]										indices;
	private IntStack						cache;
	private BitSet										scratch;

	//	=========================================================================
	//	== METHODS
	//	==
	//	=========================================================================

	public PathBuilder(final NodeBuilder first, final NodeBuilder second) {
		head = new GroupSet(first, second);

		cursor = new BitSet(256L, 0L);
		// Each index 0 to 255 gets its own BitSet up front, so cursors[i] is never null after
		// construction.
		cursors = new BitSet[256];
		for (int i = 0; i < 256; i++) {
			cursors[i] = new BitSet(256L, 0L);
		}

		pending = new ArrayList(256);
		buffer = new IntStack(256);

		heights = new int[256];
		indices = new int[256];

		cache = new IntStack(256);
		scratch = new BitSet(256L, 0L);

		// 1000 is only the initial capacity; the ArrayList grows past it.
		nodes = new ArrayList(1000);		
	}
}
