/*
 * Keeps earliest and latest bounds on graph vertices consistent as precedence edges are added.
 * addEdge records an edge through the source's addSuccessor. If the edge carries every graph in
 * config.col, it raises the target's earliest and lowers the source's latest, and pushes each
 * change on with propagateEarliest over out-arcs or propagateLatest over in-arcs. Both propagators
 * use openList and nextList as breadth-first frontiers, so calls on one instance must not overlap.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.commons.indexed.bits.LogLevel;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.model.FlagSet;
import ch.alnono.solver.core.model.graph.arcs.Arc2.Arc;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.solver.core.model.graph.arcs.InArc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.scout.rt.platform.util.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdgeConstraintPropagator {

	private static final Logger logger = LoggerFactory.getLogger(EdgeConstraintPropagator.class);

	private final ArcSet arcs;

	/**
	 * Current and next breadth-first frontiers; each propagator clears them before use and swaps
	 * them after each layer, so propagation allocates no lists.
	 */
	private List openList = new ArrayList(50), nextList = new ArrayList(50);

	/**
	 * True when assertions are off for this class; with them on, addEdge prints every edge it adds
	 * to standard output.
	 */
	private static boolean assertionsDisabled = !EdgeConstraintPropagator.class.desiredAssertionStatus();

	/**
	 * Upper limits for earliest, taken from the score's pairs and indexed by a vertex owner's
	 * level.
	 */
	private final int[] limits;

	/**
	 * col selects the graphs whose bounds move; row is passed on to addSuccessor.
	 */
	private final Position config;

	public EdgeConstraintPropagator(final ArcSet aArcSet, final Score aRouteCalc,
			final Position aSolverConfig) {
		super();
		this.arcs = aArcSet;
		this.limits = aRouteCalc.pairs;
		this.config = aSolverConfig;
	}

	/**
	 * Returns -1 when a bound interval becomes empty, 1 when the edge or a bound changed, else 0;
	 * an unplaced end (node -1) is refused with a warning and 0.
	 */
	public final int addEdge(final Arc2 aFromVertex, final Arc2 aToVertex, final int aCost,
			final int aGraphIds, final int aCauseCode, final Arc2 aEdgeToAvoid) {
		boolean vChange;
		if (aFromVertex.node == -1 || aToVertex.node == -1) {
			// un-placed
			BoardHelper.log(logger, LogLevel.WARN,
					"Tried to add edge to invalid vertices. denied. FromVertex: " + aFromVertex + " toVertex: "
							+ aToVertex + " (" + describeFlags(aCauseCode) + "). graphIds: " + new FlagSet(aGraphIds));

			return 0;
		}
		vChange = aFromVertex.addSuccessor(aToVertex, aCost, aGraphIds, this.config.row, aCauseCode,
				this.arcs, aEdgeToAvoid);
		if (!assertionsDisabled) {
			// log
			final String vString = "Edge: " + aFromVertex + " happens before " + aToVertex
					+ " (" + describeFlags(aCauseCode) + "). graphIds: " + new FlagSet(aGraphIds);
			System.out.println(vString);
		}
		// Bounds move only when the edge carries every bit of col: with col 0b0101, graphIds
		// 0b0111 passes (5 & 7 == 5) but 0b0100 does not.
		if ((this.config.col & aGraphIds) == this.config.col) {
			// Example: from.earliest 3, cost 2 and to.earliest 4 raise to.earliest to 5; if
			// to.latest is 4 the call fails with -1.
			if (aFromVertex.earliest + aCost > aToVertex.earliest) {
				aToVertex.earliest = aFromVertex.earliest + aCost;
				if (aToVertex.earliest > aToVertex.latest) {
					// No solution found, prune the search
					return -1;
				}
				// A failure deeper in the graph is also reported as -1; bounds already changed are
				// not restored here.
				if (!propagateEarliest(aToVertex)) {
					return -1;
				}
				vChange = true;
			}
			if (aFromVertex.latest + aCost > aToVertex.latest) {
				aFromVertex.latest = aToVertex.latest - aCost;
				if (aFromVertex.earliest > aFromVertex.latest) {
					return -1;
				}
				if (!propagateLatest(aFromVertex)) {
					return -1;
				}
				vChange = true;
			}
		}
		return (vChange ? 1 : 0);
	}

	/**
	 * Breadth-first pushes a reduced latest bound back along in-arcs (to predecessors); returns false on any empty
	 * interval or positive cycle back to the start.
	 */
	public final boolean propagateLatest(final Arc2 aFromVertex) {
		// A latest below the owner's level cannot be met, so propagation stops at once.
		if (aFromVertex.latest < aFromVertex.owner.level) {
			return false;
		}
		// Only operate on dirty vertices directly connected. Given outEdges are
		// explored, only the once reachable from those are possible.
		this.openList.clear();
		this.nextList.clear();
		for (Link vOL = aFromVertex.inArcs().head; vOL != null; vOL = vOL.next()) {
			final InArc vVAE = (InArc) vOL.value;
			// Any shared bit with col is enough here, a looser test than the all-bits test in
			// addEdge.
			if ((this.config.col & vVAE.graphIds) == 0) {
				continue;
			}
			final Arc2 vDestVertex = vVAE.source;
			// Vertices whose latest is 1000 are skipped and never lowered.
			if (vDestVertex.latest == 1000) {
				continue;
			}
			// Example: start latest 10, in-arc cost 3 and source latest 12 give 7; a source
			// earliest of 8 would then fail.
			if (vDestVertex.latest > aFromVertex.latest - vVAE.cost) {
				vDestVertex.latest = aFromVertex.latest - vVAE.cost;
				if (vDestVertex.earliest > vDestVertex.latest) {
					return false;
				}
				this.openList.clear();
				this.openList.add(vDestVertex);
				this.nextList.clear();
				// Each vertex in openList lowers its predecessors from its own latest, and only
				// vertices actually lowered enter nextList, so the loop ends once a round changes
				// nothing.
				do {
					for (int vCurrVertexInd = 0; vCurrVertexInd < this.openList.size(); vCurrVertexInd++) {
						final Arc2 vCurrVertex = (Arc2) this.openList.get(vCurrVertexInd);
						final int vBase = vCurrVertex.latest;
						for (Link vOL2 = vCurrVertex.inArcs().head; vOL2 != null; vOL2 = vOL2
								.next()) {
							final InArc vVAE2 = (InArc) vOL2.value;
							if ((this.config.col & vVAE2.graphIds) == 0) {
								continue;
							}
							final Arc2 vDestVertex2 = vVAE2.source;
							// An arc back to the start fails when the first arc's cost plus this
							// arc's cost is positive.
							if (vDestVertex2 == aFromVertex && vVAE.cost + vVAE2.cost > 0) {
								// detected cycle with positive weight
								return false;
							}
							if (vDestVertex2.latest == 1000) {
								continue;
							}
							if (vDestVertex2.latest > vBase - vVAE2.cost) {
								vDestVertex2.latest = vBase
										- vVAE2.cost;
								if (vDestVertex2.earliest > vDestVertex2.latest) {
									return false;
								}
								this.nextList.add(vDestVertex2);
							}
						}
					}
					// Clear the spent frontier, then swap so nextList becomes openList and the
					// cleared list takes the next layer.
					this.openList.clear();
					final List temp = this.openList;
					this.openList = this.nextList;
					this.nextList = temp;
				} while (!this.openList.isEmpty());
			}
		}
		return true;
	}

	/**
	 * Mirror of propagateLatest over out-arcs (to successors), raising earliest bounds; -1000 marks an unbounded
	 * vertex.
	 */
	public final boolean propagateEarliest(final Arc2 aFromVertex) {
		// An earliest above the limit for the owner's level has no schedule, so propagation stops.
		if (aFromVertex.earliest > this.limits[aFromVertex.owner.level]) {
			return false;
		}
		// Only operate on dirty vertices directly connected. Given inEdges are
		// explored, only the once resolving from those are possible.
		this.openList.clear();
		this.nextList.clear();
		for (Link vIL = aFromVertex.outArcs().head; vIL != null; vIL = vIL.next()) {
			final Arc vVAE = (Arc) vIL.value;
			if ((this.config.col & vVAE.graphIds) == 0) {
				continue;
			}
			final Arc2 vSourceVertex = vVAE.target;
			// Targets whose earliest is -1000 are skipped and never raised.
			if (vSourceVertex.earliest == -1000) {
				continue;
			}
			// Example: start earliest 4, out-arc cost 2 and target earliest 5 give 6; a target
			// latest of 5 then fails.
			if (vSourceVertex.earliest < aFromVertex.earliest + vVAE.cost) {
				vSourceVertex.earliest = aFromVertex.earliest + vVAE.cost;
				if (vSourceVertex.earliest > vSourceVertex.latest) {
					return false;
				}
				this.openList.clear();
				this.openList.add(vSourceVertex);
				this.nextList.clear();
				do {
					for (int vCurrVertexInd = 0; vCurrVertexInd < this.openList.size(); vCurrVertexInd++) {
						final Arc2 vCurrVertex = (Arc2) this.openList.get(vCurrVertexInd);
						final int vBase = vCurrVertex.earliest;
						for (Link vIL2 = vCurrVertex.outArcs().head; vIL2 != null; vIL2 = vIL2.next()) {
							final Arc vVAE2 = (Arc) vIL2.value;
							if ((this.config.col & vVAE2.graphIds) == 0) {
								continue;
							}
							final Arc2 vSourceVertex2 = vVAE2.target;
							if (vSourceVertex2 == aFromVertex && vVAE.cost + vVAE2.cost > 0) {
								// detected cycle with positive weight
								return false;
							}
							if (vSourceVertex2.earliest == -1000) {
								continue;
							}
							if (vSourceVertex2.earliest < vBase + vVAE2.cost) {
								vSourceVertex2.earliest = vBase
										+ vVAE2.cost;
								if (vSourceVertex2.earliest > vSourceVertex2.latest) {
									return false;
								}
								this.nextList.add(vSourceVertex2);
							}
						}
					}
					// swap
					this.openList.clear();
					final List temp = this.openList;
					this.openList = this.nextList;
					this.nextList = temp;
				} while (!this.openList.isEmpty());
			}
		}
		return true;
	}

	/**
	 * @param aCauseCode code.
	 * @return mapped string.
	 */
	private static String describeFlags(final int aCauseCode) {
		// Names each set cause bit and joins them with '|', e.g. 5 gives
		// byPath|byRoadBlockOnDestinationSquare; bits with no name here, such as 16, are left out.
		final List vS = new ArrayList();
		if ((aCauseCode & 1) != 0) {
			vS.add("byPath");
		}
		if ((aCauseCode & 2) != 0) {
			vS.add("byCapture");
		}
		if ((aCauseCode & 4) != 0) {
			vS.add("byRoadBlockOnDestinationSquare");
		}
		if ((aCauseCode & 8) != 0) {
			vS.add("byRoadBlockOnStartSquare");
		}
		if ((aCauseCode & 32) != 0) {
			vS.add("byCheck");
		}
		if ((aCauseCode & 64) != 0) {
			vS.add("byFrontPressure");
		}
		if ((aCauseCode & 128) != 0) {
			vS.add("byBackPressure");
		}
		return StringUtility.join("|", vS);
	}
}
