/*
 * Holds a table of 256 vertices and a bit set, weights, marking the indexes in use. toString lists
 * the set indexes, then for each one prints the target indexes of its vertex's edges.
 */
package ch.alnono.tables;

import ch.alnono.commons.util.ListNode;
import ch.alnono.commons.util.bits.BitSet;
import ch.alnono.commons.util.bits.BitSetIterator;
import ch.alnono.engine.core.graph.nodes.NodeList;
import ch.alnono.engine.core.graph.nodes.edges.BackwardEdge;
import ch.alnono.engine.core.graph.nodes.edges.Vertex;

public final class ConflictGraph {
	private NodeList source;
	private NodeList target;
	private Vertex[] nodes;
	private BitSet weights;

	public ConflictGraph(final NodeList source, final NodeList target) {
		this.source = source;
		this.target = target;
		this.nodes = new Vertex[256];
		this.weights = BitSet.withCapacity(256L);
	}

	@Override
	public final String toString() {
		final StringBuilder buf = new StringBuilder("G: [");
		final BitSetIterator iter = new BitSetIterator(weights);
		boolean first = true;
		// the iterator returns -1 once all set bits were visited
		for (int index = iter.next(); index != -1; index = iter.next()) {
			if (!first) {
				buf.append(",");
			}
			first = false;
			buf.append(index);
		}

		buf.append("]");

		for (int i = 0; i < 256; i++) {
			if (weights.contains(i)) {
				buf.append("\n" + i + "-> {");

				// Only indexes set in weights are visited, so nodes[i] must be filled for each of
				// them.
				final NodeList neighbours = nodes[i].getEdges();
				for (ListNode node = neighbours.head;;) {
					if (node == null) {
						break;
					}

					// Comparing with head puts a comma before every entry but the first.
					if (node != neighbours.head) {
						buf.append(",");
					}
					BackwardEdge e;
					buf.append((e = (BackwardEdge) node.value).target.index);

					node = node.next();
				}

				buf.append("}");
			}
		}
		return buf.toString();
	}

}
