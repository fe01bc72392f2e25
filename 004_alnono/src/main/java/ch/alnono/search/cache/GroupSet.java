/*
 * Keeps a 256-slot table of SquareVertex entries, with a 256-bit BitSet recording which slots are
 * in use, next to the two NodeBuilder objects it is built with. toString is the only behaviour. It
 * first prints the indices of the set bits as "G: [i,j,...]". Then, for each set index, it prints
 * the outVertex index of every OutEdge in that square's describeKey list.
 */
package ch.alnono.search.cache;

import ch.alnono.commons.collections.Node;
import ch.alnono.commons.bitset.BitSet;
import ch.alnono.commons.collections.bitset.FastBitSetIterator;
import ch.alnono.search.model.NodeBuilder;
import ch.alnono.flow.network.OutEdge;
import ch.alnono.search.core.api.model.network.SquareVertex;

public final class GroupSet {

	//	=========================================================================
	//	== FIELDS
	//	==
	//	=========================================================================

	private NodeBuilder					first;
	private NodeBuilder					second;

	private BitSet		group;
	private SquareVertex[]	squares;

	//	=========================================================================
	//	== METHODS
	//	==
	//	=========================================================================

	public GroupSet(final NodeBuilder first, final NodeBuilder second) {
		this.first = first;
		this.second = second;

		// Both are sized 256, so bit i of group refers to squares[i].
		squares = new SquareVertex[256];
		group = BitSet.emptyDefault(256L);
	}

	@Override
	public final String toString() {
		final StringBuilder out = new StringBuilder("G: [");
		final FastBitSetIterator f_it;

		// This local flag hides the field of the same name; it only marks the first index so no
		// comma is written before it.
		boolean first = true;
		// FastBitSetIterator yields set indices in turn and -1 once none are left, which ends the
		// loop.
		for (int i = (f_it = new FastBitSetIterator(group)).next(); i != -1; i = f_it.next()) {
			if (!first) {
				out.append(",");
			}
			first = false;
			out.append(i);
		}
		out.append("]");

		// Each set bit i must have a matching squares[i] entry, because it is dereferenced below.
		for (int i = 0; i < 256; i++) {
			if (group.get(i)) {
				out.append("\n" + i + "-> {");
				Node l_it;
				for (l_it = squares[i].describeKey().head; l_it != null; l_it = l_it.getNext()) {
					// The head is fetched again here to decide whether a comma is needed, so every
					// node after the head is preceded by one.
					if (l_it != squares[i].describeKey().head) {
						out.append(",");
					}
					out.append(((OutEdge) l_it.item).outVertex.index);
				}
				out.append("}");
			}
		}

		return out.toString();
	}

}
