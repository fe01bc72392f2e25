/*
 * Keeps an earliest value (arcCount) and a latest value (limit) on each vertex, and tightens them
 * along weighted precedence edges much like a shortest-path relaxation. addEdge stores the edge
 * through Vertex.updateEdge. If the edge's graph flags cover the whole graphMask, it raises the
 * target's earliest value or lowers the source's latest value, then spreads the change with
 * propagateEarliest or propagateLatest. Both do level-by-level passes over the edges that
 * graphMask selects, reusing the two instance-wide frontier lists, so one propagation must finish
 * before another starts. Any vertex whose earliest value passes its latest marks the constraints
 * as inconsistent.
 */
package ch.alnono.endgame;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.alnono.commons.collections.Node;
import ch.alnono.commons.bitset.logging.LogLevel;
import ch.alnono.commons.bitset.SearchUtils;
import ch.alnono.search.model.EntryList;
import ch.alnono.search.model.FlagList;
import ch.alnono.search.model.FlagSet;
import ch.alnono.search.model.LevelTable;
import ch.alnono.flow.network.ArcConditions;
import ch.alnono.flow.network.InEdge;
import ch.alnono.flow.network.OutEdge;
import ch.alnono.flow.network.Vertex;

/**
 * Temporale Constraints modelliert als <code>Shortest Path Problem</code>.
 */
public class TemporalConstraintPropagator {

	private static final Logger logger = LoggerFactory.getLogger(TemporalConstraintPropagator.class);

	/**
	 * Selects the active graphs: propagation follows an edge whose flags share at least one bit
	 * with this mask, but addEdge updates bounds only when graphId holds every bit of it.
	 */
	public int graphMask;

	/**
	 * Current and next breadth-first levels; the two lists are swapped rather than reallocated on
	 * each level.
	 */
	private List frontier = new ArrayList(50);
	private List nextFrontier = new ArrayList(50);

	private final LevelTable graph;

	// edge tracing is only printed when assertions are enabled
	private static boolean assertionsDisabled = !TemporalConstraintPropagator.class.desiredAssertionStatus();

	public TemporalConstraintPropagator(LevelTable graph) {
		this.graph = graph;
	}

	/*
	 * returns 1, if has changed edge, 0 if nothing changed, -1 if the
	 * constraints became inconsistent
	 */
	public final int addEdge(Vertex fromVertex, Vertex toVertex, int gVal, int graphId, int condition, Vertex vtx) {
		// A vertex whose index is -1 is refused; the attempt is logged and reported as 0, meaning
		// no change.
		if (fromVertex.index != -1 && toVertex.index != -1) {
			boolean hasChanged = fromVertex.updateEdge(toVertex, gVal, graphId, graphMask, condition, graph, vtx);
			if (!assertionsDisabled) {
				System.out.println("Edge: "
						+ fromVertex
						+ " happens before "
						+ toVertex
						+ " ("
						+ ArcConditions.CONDITION_NAMES[condition]
						+ "). graphIds: " + new FlagSet(graphId));
			}

			if ((graphMask & graphId) == graphMask) // update early, late values of
			// connected vertices
			{
				// Example: from.arcCount 5, gVal 3, to.arcCount 6 gives 8 > 6, so to.arcCount
				// becomes 8; with to.limit 7 this returns -1.
				if (fromVertex.arcCount + gVal > toVertex.arcCount) {
					toVertex.arcCount = fromVertex.arcCount + gVal;
					if (toVertex.arcCount > toVertex.limit)
						return -1;
					if (!propagateEarliest(toVertex))
						return -1;
					hasChanged = true;
				}
				// Example: to.limit 10, gVal 3, from.limit 9 gives 12 > 10, so from.limit drops to
				// 7.
				if (fromVertex.limit + gVal > toVertex.limit) {
					fromVertex.limit = toVertex.limit - gVal;
					if (fromVertex.arcCount > fromVertex.limit)
						return -1;
					if (!propagateLatest(fromVertex))
						return -1;
					hasChanged = true;
				}
			}
			return hasChanged ? 1 : 0;
		}
		SearchUtils.log(logger, LogLevel.ERROR, "Tried to add edge to invalid vertices. denied. FromVertex: "
				+ fromVertex
				+ " toVertex: "
				+ toVertex
				+ " ("
				+ ArcConditions.CONDITION_NAMES[condition]
				+ "). " + "graphIds: " + new FlagSet(graphId));
		return 0;
	}

	/**
	 * propagates later dates from vertex
	 */
	public final boolean propagateLatest(Vertex fromVertex) {

		frontier.clear();
		nextFrontier.clear();
		EntryList inEdges = fromVertex.getInEdges();
		Node node = inEdges.head;
		while (node != null) {
			InEdge inEdge = (InEdge) node.item;
			// Edges belonging to no active graph are ignored.
			if ((graphMask & inEdge.flags) == 0) {
				node = node.getNext();
				continue;
			}
			Vertex inVertex = inEdge.inVertex;
			// Example: fromVertex.limit 10 and heightMark 4 give a bound of 6, so an inVertex
			// limit of 8 becomes 6. A limit of 8 is already tighter and is skipped, as is a limit
			// equal to 1000.
			if (inVertex.limit == 1000 || inVertex.limit <= fromVertex.limit - inEdge.heightMark) {
				node = node.getNext();
				continue;
			}
			inVertex.limit = fromVertex.limit - inEdge.heightMark;
			if (inVertex.arcCount > inVertex.limit)
				return false;
			frontier.clear();
			frontier.add(inVertex);
			nextFrontier.clear();
			// Each vertex whose limit was lowered joins the next level, so changes keep spreading
			// backwards until a level lowers nothing.
			do {
				for (int i = 0; i < frontier.size(); i++) {
					Vertex vertex = (Vertex) frontier.get(i);
					int limit = vertex.limit;
					inEdges = vertex.getInEdges();
					Node node2 = inEdges.head;
					while (node2 != null) {
						InEdge nextEdge = (InEdge) node2.item;
						if ((graphMask & nextEdge.flags) == 0) {
							node2 = node2.getNext();
							continue;
						}
						if (nextEdge.inVertex == fromVertex && (inEdge.heightMark + nextEdge.heightMark) > 0)
							return false; // negative cycle;
						if (nextEdge.inVertex.limit == 1000 || nextEdge.inVertex.limit <= limit - nextEdge.heightMark) {
							node2 = node2.getNext();
							continue;
						}
						nextEdge.inVertex.limit = limit - nextEdge.heightMark;
						if (nextEdge.inVertex.arcCount > nextEdge.inVertex.limit)
							return false;
						nextFrontier.add(nextEdge.inVertex);
						node2 = node2.getNext();
					}
				}
				// swap current and next frontier
				frontier.clear();
				// The old frontier is cleared before the swap so that it becomes the empty next
				// level.
				List backup = frontier;
				frontier = nextFrontier;
				nextFrontier = backup;
			} while (!frontier.isEmpty());
			node = node.getNext();
		}
		return true;
	}

	/**
	 * propagates earlier dates from vertex
	 */
	public final boolean propagateEarliest(Vertex fromVertex) {
		frontier.clear();
		nextFrontier.clear();
		FlagList outEdges = fromVertex.getOutEdges();
		Node node = outEdges.head;
		while (node != null) {
			OutEdge outEdge = (OutEdge) node.item;
			if ((graphMask & outEdge.flags) == 0) {
				node = node.getNext();
				continue;
			}
			Vertex outVertex = outEdge.outVertex;
			// Mirror of the backward case: fromVertex.arcCount 5 and heightMark 2 raise an
			// outVertex arcCount of 4 to 7. Values already at least 7, or equal to -1000, stay
			// unchanged.
			if (outVertex.arcCount == -1000 || outVertex.arcCount >= fromVertex.arcCount + outEdge.heightMark) {
				node = node.getNext();
				continue;
			}
			outVertex.arcCount = fromVertex.arcCount + outEdge.heightMark;
			if (outVertex.arcCount > outVertex.limit)
				return false; // negative cycle
			frontier.clear();
			frontier.add(outVertex);
			nextFrontier.clear();
			// Raised vertices are pushed to the next level until one pass raises nothing; each
			// seed out-edge starts a fresh traversal.
			do {
				for (int i = 0; i < frontier.size(); i++) {
					Vertex vertex = (Vertex) frontier.get(i);
					int arcCount = vertex.arcCount;
					outEdges = vertex.getOutEdges();
					Node node2 = outEdges.head;
					while (node2 != null) {
						OutEdge nextEdge = (OutEdge) node2.item;
						if ((graphMask & nextEdge.flags) == 0) {
							node2 = node2.getNext();
							continue;
						}
						if (nextEdge.outVertex == fromVertex && (outEdge.heightMark + nextEdge.heightMark) > 0)
							return false; // negative cycle;
						if (nextEdge.outVertex.arcCount == -1000 || nextEdge.outVertex.arcCount >= arcCount + nextEdge.heightMark) {
							node2 = node2.getNext();
							continue;
						}
						nextEdge.outVertex.arcCount = arcCount + nextEdge.heightMark;
						// Earliest above latest means the new bound cannot be met, so propagation
						// stops at once with false.
						if (nextEdge.outVertex.arcCount > nextEdge.outVertex.limit)
							return false;
						nextFrontier.add(nextEdge.outVertex);
						node2 = node2.getNext();
					}
				}
				// swap current and next frontier
				frontier.clear();
				List backup = frontier;
				frontier = nextFrontier;
				nextFrontier = backup;
			} while (!frontier.isEmpty());
			node = node.getNext();
		}
		return true;
	}

}
