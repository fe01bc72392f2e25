/*
 * Holds one pass of a path plan together with its current move and capture costs, which start from
 * the pass's minimums and are updated in place. The PathPlan constructor calls setOwner on each
 * candidate, and recompute then reads that owner's assignments, tables and settings. When
 * recompute changes a cost, it first writes the old value into the owner's PassBackup slot in the
 * MoveContext, so PathPlan.restoreState can roll it back.
 */
package ch.alnono.search.state;

import ch.alnono.board.distance.DistanceMap;
import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.search.proof.moves.graph.PathStep;

import java.util.Arrays;

public class Candidate extends Pass {
	/**
	 * Read and overwritten by PathPlan.saveState, restoreState and forceState, besides recompute.
	 */
	public int moveCost;
	public int captureCost;

	/**
	 * Must be set before recompute is called, or that method fails on the null owner.
	 */
	private transient PathPlan owner;
	/**
	 * Position of this candidate in the array built by fromArray, used as its slot in the backup's
	 * per-pass value arrays.
	 */
	private final int index;

	private Candidate(int tableIndex, int[] positions, int[] valueIndex,
			int moveCost, int captureCost, int[] extra, int index) {
		super(tableIndex, positions, valueIndex, moveCost,
				captureCost, extra);
		this.moveCost = moveCost;
		this.captureCost = captureCost;
		this.index = index;
	}

	/**
	 * Copies positions, valueIndex and extra so the candidates share no arrays with the source
	 * passes; an empty input gives an empty result.
	 */
	public static Candidate[] fromArray(Pass[] passes) {
		Candidate[] result = new Candidate[passes.length];
		for (int idx = 0; idx < passes.length; idx++) {
			Pass p = passes[idx];
			result[idx] = new Candidate(p.tableIndex,
					Arrays.copyOf(p.positions, p.positions.length),
					Arrays.copyOf(p.valueIndex, p.valueIndex.length),
					p.minMoves, p.minCount,
					Arrays.copyOf(p.extra, p.extra.length), idx);
		}
		return result;
	}

	public final void setOwner(PathPlan def) {
		owner = def;
	}

	/**
	 * Recomputes the move and capture cost from the nodes of the owner's assignments.
	 * If the cost changed, the old values are recorded in the context's backup
	 * (when not yet recorded) and the new values are stored.
	 *
	 * @return true if the cost is unchanged
	 */
	public final boolean recompute(SearchNode[] nodes, MoveContext ctx) {
		int newm = 0;
		int newc = 0;

		// Each assignment indexes both nodes and this pass's valueIndex and extra arrays; the
		// costs of all assignments are summed.
		for (int x = 0; x < owner.assignments.length; x++) {
			final int matPasS = owner.assignments[x];
			final SearchNode n = nodes[matPasS];
			assert (n.countA == n.computeCost());
			assert (n.countB == n.countPlaced());
			final int pathItem = valueIndex[matPasS];
			int sq = ((PathStep) n.graph.tail.item).sq;
			if (n.index >= 290
					&& n.index <= 329) {
				// Nodes in this range sum the distances along their whole recorded path.
				assert (pathItem != -1);
				assert (!n.closed || ((PathStep) n.graph.tail.item).sq == pathItem);
				final PieceMoveGraph mS =
						owner.settings.nodes[6];
				int pt = 0;
				int pc = 0;
				// Walks consecutive step pairs; for a closed node the last pair is skipped.
				// Example: closed path head, a, tail sums only head to a.
				for (Node j = n.graph.head; j.getNext() != null && (
						!n.closed || j.getNext().getNext() != null); j = j.getNext()) {
					if (((PathStep) j.getNext().item).vmt == -3
							|| ((PathStep) j.getNext().item).vmt == -1) {
						pt += mS.distances[((PathStep) j.item).sq][((PathStep) j.getNext()
								.item).sq];
						pc += mS.lowerBounds[((PathStep) j.item).sq][((PathStep) j.getNext()
								.item).sq];
					} else {
						pt += mS.pathDistances[((PathStep) j.item).sq][((PathStep) j.getNext()
								.item).sq];
						pc += mS.upperBounds[((PathStep) j.item).sq][((PathStep) j.getNext()
								.item).sq];
					}
				}
				int m = extra[matPasS];
				final DistanceMap dmLast =
						owner.table.distanceMaps[m];
				// In that example sq becomes a, so the final leg runs from a to pathItem through
				// dmLast.
				sq = n.closed && n.graph.tail.getPrev() != null
						? ((PathStep) n.graph.tail.getPrev().item).sq
						: ((PathStep) n.graph.tail.item).sq;
				final int maxC = dmLast.minCaptures[sq][pathItem];
				newm += pt + dmLast.distances[sq][pathItem];
				newc += pc + maxC;
			} else {
				if (pathItem != -1) {
					int m = extra[matPasS];

					// Assignments below 8 only adjust the move cost here; their capture cost comes
					// from countB alone.
					if (matPasS < 8){
						if (n.index != m){
							newm += n.costAt(m) - n.countA;
						}

						if (sq != pathItem){
							final DistanceMap dmLast = owner.table.distanceMaps[m];
							// A path of one step has no square pair, so the attack distance to the
							// target is used instead.
							newm +=
									n.graph.head == n.graph.tail ?
											dmLast.attackDistance(pathItem) :
												dmLast.distances[sq][pathItem];
						}
					} else {
						if (n.index != m){
							newm += n.costAt(m) - n.countA;
							newc +=
									n.countPlacedAt(m) - n.countB;
						}

						if (m == matPasS) {
							if (sq != pathItem) {
								final DistanceMap dmL =
										owner.table.distanceMaps[matPasS];
								newm += dmL.distances[sq][pathItem];
								newc += dmL.minCaptures[sq][pathItem];
							}
						} else {
							if (sq != pathItem) {
								newm +=
										owner.settings.nodes[SymbolInfo.blockSize
										                                             [m]].distances[sq][pathItem];
							}
						}
					}
				}
				newm += n.countA;
				newc += n.countB;
			}
		}

		// An unchanged cost returns at once and leaves the backup untouched.
		if (newm == moveCost && newc == captureCost) {
			return true;
		}

		// Old values are kept only while the slot still holds -1, so the value from before the
		// first change survives later changes; a null context skips the backup.
		if (ctx != null) {
			PassBackup back =
					ctx.getSlot(owner.variant);
			int[] mm = back.getMoveValues();
			if (mm[index] == -1) {
				mm[index] = moveCost;
			}
			int[] mc = back.getCaptureValues();
			if (mc[index] == -1) {
				mc[index] = captureCost;
			}
		}
		moveCost = newm;
		captureCost = newc;
		return false;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = super.hashCode();
		result = prime * result + captureCost;
		result = prime * result + moveCost;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (!super.equalsPass((Pass) obj))
			return false;
		Candidate other = (Candidate) obj;
		if (captureCost != other.captureCost)
			return false;
		if (moveCost != other.moveCost)
			return false;
		return true;
	}
}
