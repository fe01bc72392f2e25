package ch.alnono.flow.solver;

import ch.alnono.solver.cache.Strategy;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.RecyclingList;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.search.Position;
import ch.alnono.baseline.collision.search.RouteNode;

/**
 * Sorts the vertices of a {@link Position} into buckets by level and links the vertices of one bucket
 * to the vertices of later (or earlier) levels.
 * <p>All fields of the class are final except the limit, which is set by {@link #reset(int)}.</p>
 */
public final class SiftReorderer
{
	/** Contains the squares whose vertices are sifted. */
	private final Position diagram;
	/** Adds the edges found while sifting. */
	private final EdgePropagator swapper;
	/** one bucket per level; */
	private final NodeBucket[] buckets;
	/** per level, one bit for each square index that has a vertex in that bucket; */
	private final int[] counts;
	/** limit handed on to the propagator; set by reset; */
	private int limit;
	/** per side, flags all buckets that already have been sifted up; */
	private final long[] upDone;
	/** per side, flags all buckets that already have been sifted down; */
	private final long[] downDone;
	/** last vertex seen per side and square index; */
	private final Vertex[][] levelNodes;
	/** Contains the settings, among them the number of levels. */
	private final Strategy manager;

	/**
	 * Configures the buckets which are used to sift the vertices, one per level.
	 *
	 * @param manager  settings holding the number of levels
	 * @param diagram  the squares whose vertices are sifted
	 * @param swapper  adds the edges found while sifting
	 */
	public SiftReorderer(final Strategy manager, final Position diagram, final EdgePropagator swapper)
	{
		this.manager        = manager;
		this.diagram        = diagram;
		this.swapper        = swapper;
		// The number of levels fixes the bucket count; a level outside [0, padding) in a sorted
		// vertex throws ArrayIndexOutOfBoundsException.
		this.buckets        = new NodeBucket[manager.settings.padding];
		this.counts         = new int[manager.settings.padding];
		for (int a = 0; a < buckets.length; a++) {
			this.buckets[a] = new NodeBucket(256);
		}
		// Two sides by sixteen square indices, matching the 0..15 loops and the 16 bits used in
		// counts and levels.
		this.levelNodes = new Vertex[2][16];
		this.upDone     = new long[2];
		this.downDone   = new long[2];
	}

	/**
	 * Sets the limit and resets the flags of the sifted buckets.
	 */
	public final void reset(final int limit)
	{
		this.limit    = limit;
		// The done flags hold one bit per pair of levels (level >> 1), so a long covers levels 0
		// to 127; higher levels wrap onto the same bits because Java masks the shift count.
		this.upDone[0]     = this.upDone[1] = this.downDone[0] = this.downDone[1] = 0;
	}

	/**
	 * Empties all buckets and forgets the last vertices seen.
	 */
	private void clearBuckets()
	{
		for (int a = 0; a < manager.settings.padding; a++) {
			this.buckets[a].clear();
			this.counts[a]  = 0;
		}
		// Only levelNodes is cleared here; the done flags survive until reset, so a bucket already
		// exchanged stays skipped across calls.
		for (int a = 0; a <= 15; a++) {
			this.levelNodes[0][a] = this.levelNodes[1][a] = null;
		}
	}

	/**
	 * Sorts the outgoing vertices of all squares into the buckets and sifts them up.
	 * <p>
	 * return:<br>
	 * -1: sifting up not possible<br>
	 * 0: nothing added<br>
	 * 1: sifting up applied;<br>
	 * </p>
	 *
	 */
	public final int sift()
	{
		this.clearBuckets(); // update buckets;
		final RouteNode position[][]  = diagram.squares;
		// B. sort
		{
			SppNode node; Vertex edges; RouteNode section; RecyclingList bucket; Node cell;
			for (int b = 0; b < 2; b++) { // for each side
				for (int a = 0; a <= 15; a++) {
					for (edges = (node = ((SppNode)
							(section = position[b][a]).getOutEdgePool().value)).backwardEdges;
							edges != null && edges.index != -1;
							edges = edges.next) {
						// Only the last vertex of a run of equal levels in the chain is bucketed,
						// and only when iffMax is at least 2147483547, within 100 of
						// Integer.MAX_VALUE.
						if (edges.node.iffMax >= 2147483547 && (edges.next == null || edges.next.level != edges.level)) {
							// aggregation !!!
							bucket               = this.buckets[edges.level];
							// Marks square a as present at this level; exchangeLevelUp later
							// reaches only the squares whose bit is clear.
							this.counts[edges.level] |= 1 << a;
							((NodeHolder) (cell                 = bucket.acquire()).data).setValue(edges);
						}
					}
				}
			}
		}
		int update = 0;
		// C. sift
		{
			NodeBucket bucket;
			Vertex vertex, pVertex;
			Node cell;
			int move, edges[] = new int[] {0, 0}, nTime[] = new int[]  {0, 0},  pTime = -1, uTime = -1;
			// alternates between side 0 and side 1 from one level to the next
			int deposit = 1;
			// The last level is never visited as a bucket, so it is never a source or destiny of
			// exchangeUp.
			for (int a = 0; a < this.manager.settings.padding - 1; a++) {
				// go through all
				for (cell = (bucket = this.buckets[a]).head;
						cell != null;
						cell = cell.getNext()) {
					vertex = (Vertex) ((NodeHolder) cell.data).getValue();
					// The vertex's node level selects the side here and the edges slot below, so
					// it must be 0 or 1.
					pVertex = this.levelNodes[vertex.node.level][vertex.node.typeIndex];
					this.levelNodes[vertex.node.level][vertex.node.typeIndex] = vertex;
					// Adds only the growth of upCount since the previous vertex of the same side
					// and square; for example 3 then 5 adds 3 and then 2.
					edges[move = vertex.node.level] += pVertex != null ? vertex.upCount - pVertex.upCount : vertex.upCount;
				}
				if (deposit != 0) {
					// nTime counts the levels visited for the side; when the summed counts run
					// ahead of it, sifting up fails with -1 and earlier added edges stay.
					if (edges[0] > ++nTime[0]) return -1;
					// When the counts equal the levels seen, the level is a new pivot, and the
					// span from the previous pivot is exchanged.
					if (edges[0] == nTime[0]) {
						// potential exchanging
						if (pTime >= 0) {
							if ((move = this.exchangeUp(pTime, a, 0)) == -1) return -1;
							update += move;
						}
						pTime = a;
					}
				} else {
					if (edges[1] > ++nTime[1]) return -1;
					if (edges[1] == nTime[1]) {
						// potential exchanging
						if (uTime >= 0) {
							if ((move = this.exchangeUp(uTime, a, 1)) == -1) return -1;
							update += move;
						}
						uTime = a;
					}
				}
				// Side 0 is checked first, then the sides alternate one level at a time, so each
				// side sees every second level.
				deposit = deposit == 0 ? 1 : 0;
			}
			// exchange shit that not already exchanged.
			if (pTime > 0) {
				if ((move = this.exchangeLevelUp(pTime, 0)) == -1) return -1;
				update += move;
			}
			if (uTime > 0) {
				if ((move = this.exchangeLevelUp(uTime, 1)) == -1) return -1;
				update += move;
			}
		}
		// D. zero-gate case
		return update == 0 ? 0 : 1;
	}

	/**
	 * links the vertices of the source bucket to the vertices of every second bucket above it, up to
	 * the destiny bucket. each source bucket is handled once per side until the next reset.
	 *
	 */
	private int exchangeUp(final int source, final int destiny, final int move)
	{
		// I. BACKUP
		final long bitkey = 1L << (source >> 1);
		// A source already sifted up for this side since the last reset adds nothing and counts as
		// 0.
		if ((this.upDone[move] & bitkey) != 0) return 0;
		int update = 0;
		this.upDone[move] |= bitkey;
		// II. LOOP
		Vertex destinyNode, sourceNode;
		NodeBucket destinyBucket, sourceBucket;
		Node destinyCell, sourceCell;
		int added;

		sourceBucket = this.buckets[source];
		// maximum destiny is destiny
		for (int a = source + 2; a <= destiny; a += 2) {
			destinyBucket = this.buckets[a];
			// check if we swap a dejavu-node that is on the same level.
			for (sourceCell = sourceBucket.head;
					sourceCell != null;
					sourceCell = sourceCell.getNext()) {
				for (destinyCell = destinyBucket.head;
						destinyCell != null;
						destinyCell = destinyCell.getNext()) {
					sourceNode = (Vertex) ((NodeHolder) sourceCell.data).getValue();
					destinyNode = (Vertex) ((NodeHolder) destinyCell.data).getValue();
					if (sourceNode.node.typeIndex == destinyNode.node.typeIndex) continue;
					// an arrival whose predecessor's node has a lower bound of 1 is replaced by that predecessor
					if (destinyNode.arrival && destinyNode.predecessor.node.lowerBound == 1) {
						destinyNode = destinyNode.predecessor;
					}
					// skip removed vertices and the 1000 level
					if (destinyNode.index == -1 || destinyNode.level == 1000) continue;
					// if we have a destinyNode object.
					if (destinyNode.level > source) {
						// 2, the limit and 64 are passed through unchanged; -1 from the propagator
						// aborts the whole sift.
						if ((added = this.swapper.addEdge(sourceNode, destinyNode,
								2, this.limit, 64, null)) == -1) {
							return -1;
						}
						update += added;
					}
				}
			}
		}
		// Collapses the number of added edges to 0 or 1.
		return update == 0 ? 0 : 1;
	}

	/**
	 * links the vertices of the source bucket to the first vertex above the source level of every square
	 * that has no vertex in that bucket and is not flagged in the levels of the given side.
	 *
	 */
	private int exchangeLevelUp(final int source, final int move)
	{
		// I. BACKUP
		final long bitkey = 1L << (source >> 1);
		if ((this.upDone[move] & bitkey) != 0) return 0;
		int update = 0;
		this.upDone[move] |= bitkey;
		// II. LOOP
		Vertex destinyNode, sourceNode;
		NodeBucket destinyBucket;
		Node destinyCell;
		int added;
		NodeBucket bucket = this.buckets[source];
		final int bitmask = this.counts[source];
		for (int a = 0; a <= 15; a++) {
			// Squares already in the source bucket, and squares flagged in the side's levels mask,
			// are left out.
			if ((bitmask & 1 << a) == 0 && (this.manager.levels[move] & 1 << a) == 0) {
				destinyNode = ((SppNode) this.diagram.squares[move][a].getOutEdgePool().value).backwardEdges;
				// Walks the chain to the first live vertex above the source level, skipping level
				// 1000; it stops at a vertex with index -1 or at the end.
				while ((destinyNode.level <= source || destinyNode.level == 1000) && destinyNode.index != -1 &&
						(destinyNode = destinyNode.next) != null) {
				}
				if (destinyNode == null || destinyNode.index == -1) continue;
				// an arrival whose predecessor's node has a lower bound of 1 is replaced by that predecessor
				if (destinyNode.arrival && destinyNode.predecessor.node.lowerBound == 1) {
					destinyNode = destinyNode.predecessor;
				}
				// skip vertices at or below the source level and the 1000 level
				if (destinyNode.level <= source || destinyNode.level == 1000) continue;
				// if we have a destinyNode object.
				for (destinyBucket = bucket, destinyCell = destinyBucket.head;
						destinyCell != null;
						destinyCell = destinyCell.getNext()) {
					sourceNode = (Vertex) ((NodeHolder) destinyCell.data).getValue();
					// check if we swap a dejavu-node that is on the same level.
					if (a == sourceNode.node.typeIndex) continue;
					if ((added = this.swapper.addEdge(sourceNode, destinyNode,
							2, this.limit, 64, null)) == -1) {
						return -1;
					}
					update += added;
				}
			}
		}
		return update == 0 ? 0 : 1;
	}

	/**
	 * Sorts the incoming vertices of all squares into the buckets and sifts them down.
	 * <b> <i>this will not recur</i></b>.
	 * <p>
	 * return:<br>
	 * -1: sifting down not possible<br>
	 * 0: nothing added<br>
	 * 1: sifting down applied;<br>
	 * </p>
	 *
	 */
	public final int siftBackward()
	{
		this.clearBuckets(); // update buckets;
		final RouteNode position[][]  = diagram.squares;
		// B. sort
		{
			SppNode node; Vertex edges; RouteNode section; RecyclingList bucket; Node cell;
			for (int b = 0; b < 2; b++) { // for each side
				for (int a = 0; a <= 15; a++) {
					for (edges = (node = ((SppNode)
							(section = position[b][a]).getInEdgePool().value)).forwardEdges;
							edges != null && edges.index != -1;
							edges = edges.predecessor) {
						if (edges.node.iffMax >= 2147483547 && (edges.predecessor == null ||
								edges.predecessor.edgeCount != edges.edgeCount)) {
							// aggregation !!!
							bucket               = this.buckets[edges.edgeCount];
							this.counts[edges.edgeCount] |= 1 << a;
							((NodeHolder) (cell                 = bucket.acquire()).data).setValue(edges);
						}
					}
				}
			}
		}
		int update = 0;
		// C. sift
		{
			NodeBucket bucket;
			Vertex vertex, pVertex;
			Node cell;
			// nTime starts at -1, so the first level checked needs a count of 0 instead of 1 as in
			// sift.
			int move, edges[] = new int[] {0, 0}, nTime[] = new int[]  { -1, -1},  pTime = -1, uTime = -1;
			// alternates between side 0 and side 1 from one level to the next
			int deposit = this.manager.settings.layers[0] != this.manager.settings.layers[1] ? 1 : 0;
			// Walks from the top level down to 2; levels 0 and 1 are never visited.
			for (int a = this.manager.settings.padding - 1; a >= 2; a--) {
				// go through all
				for (cell = (bucket = this.buckets[a]).head;
						cell != null;
						cell = cell.getNext()) {
					vertex = (Vertex) ((NodeHolder) cell.data).getValue();
					pVertex = this.levelNodes[vertex.node.level][vertex.node.typeIndex];
					this.levelNodes[vertex.node.level][vertex.node.typeIndex] = vertex;
					// Same growth sum as in sift, taken from downCount.
					edges[move = vertex.node.level] += pVertex != null ? vertex.downCount - pVertex.downCount :
							vertex.downCount;
				}
				if (deposit != 0) {
					if (edges[0] > ++nTime[0]) return -1;
					if (edges[0] == nTime[0]) {
						// potential exchanging
						if (pTime >= 0) {
							if ((move = this.siftDown(a, pTime, 0)) == -1) return -1;
							update += move;
						}
						pTime = a;
					}
				} else {
					if (edges[1] > ++nTime[1]) return -1;
					if (edges[1] == nTime[1]) {
						// potential exchanging
						if (uTime >= 0) {
							if ((move = this.siftDown(a, uTime, 1)) == -1) return -1;
							update += move;
						}
						uTime = a;
					}
				}
				deposit = deposit == 0 ? 1 : 0;
			}
			// exchange shit that not already exchanged.
			if (pTime > 0) {
				if ((move = this.exchangeLevelDown(pTime, 0)) == -1) return -1;
				update += move;
			}
			if (uTime > 0) {
				if ((move = this.exchangeLevelDown(uTime, 1)) == -1) return -1;
				update += move;
			}
		}
		// D. zero-gate case
		return update == 0 ? 0 : 1;
	}

	/**
	 * links the vertices of every second bucket from the source up to below the destiny bucket to the
	 * vertices of the destiny bucket. each destiny bucket is handled once per side until the next reset.
	 *
	 */
	private int siftDown(final int source, final int destiny, final int move)
	{
		// I. BACKUP
		final long bitkey = 1L << (destiny >> 1);
		// Keyed on the destiny bucket, unlike exchangeUp, which is keyed on the source.
		if ((this.downDone[move] & bitkey) != 0) return 0;
		int update = 0;
		this.downDone[move] |= bitkey;
		// II. LOOP
		Vertex destinyNode, sourceNode;
		NodeBucket sourceBucket, destinyBucket;
		Node destinyCell, sourceCell;
		int added;

		destinyBucket = this.buckets[destiny];
		// Source buckets run from source up to below destiny in steps of two, all on the destiny's
		// side.
		for (int a = source; a < destiny; a += 2) {
			sourceBucket = this.buckets[a];
			// check if we swap a dejavu-node that is on the same level.
			for (sourceCell = sourceBucket.head;
					sourceCell != null;
					sourceCell = sourceCell.getNext()) {
				for (destinyCell = destinyBucket.head;
						destinyCell != null;
						destinyCell = destinyCell.getNext()) {
					sourceNode = (Vertex) ((NodeHolder) sourceCell.data).getValue();
					destinyNode = (Vertex) ((NodeHolder) destinyCell.data).getValue();
					if (sourceNode.node.typeIndex == destinyNode.node.typeIndex) continue;
					// an arrival whose predecessor's node has a lower bound of 1 is replaced by that predecessor
					if (sourceNode.arrival && sourceNode.predecessor.node.lowerBound == 1) {
						sourceNode = sourceNode.predecessor;
					}
					// skip removed vertices and the -1000 level
					if (sourceNode.index == -1 || sourceNode.edgeCount == -1000) continue;
					// Only sources strictly below the destiny level are linked; 128 replaces the
					// 64 used when sifting up.
					if (sourceNode.edgeCount < destiny) {
						if ((added = this.swapper.addEdge(sourceNode, destinyNode,
								2, this.limit, 128, null)) == -1) return -1;
						update += added;
					}
				}
			}
		}
		return update == 0 ? 0 : 1;
	}

	/**
	 * links the first vertex below the destiny level of every square that has no vertex in the destiny
	 * bucket and is not flagged in the levels of the given side to the vertices of the destiny bucket.
	 *
	 */
	private int exchangeLevelDown(final int destiny, final int move)
	{
		// I. BACKUP
		final long bitkey = 1L << (destiny >> 1);
		if ((this.downDone[move] & bitkey) != 0) return 0;
		this.downDone[move] |= bitkey;
		// II. LOOP
		int update = 0;
		int added;
		Vertex sourceNode, destinyNode;
		NodeBucket sourceBucket, bucket;
		Node sourceCell;
		bucket = this.buckets[destiny];
		final int bitmask = this.counts[destiny];
		for (int a = 0; a <= 15; a++) {
			if ((bitmask & 1 << a) == 0 && (this.manager.levels[move] & 1 << a) == 0) {
				sourceNode = ((SppNode) this.diagram.squares[move][a].getInEdgePool().value).forwardEdges;
				// Walks back through predecessors to the first live vertex below destiny, skipping
				// level -1000.
				while ((sourceNode.edgeCount >= destiny || sourceNode.edgeCount == -1000) && sourceNode.index != -1 &&
						(sourceNode = sourceNode.predecessor) != null) {
				}
				if (sourceNode == null || sourceNode.index == -1) continue;
				// an arrival whose predecessor's node has a lower bound of 1 is replaced by that predecessor
				if (sourceNode.arrival && sourceNode.predecessor.node.lowerBound == 1) {
					sourceNode = sourceNode.predecessor;
				}
				// skip vertices at or above the destiny level and the -1000 level
				if (sourceNode.edgeCount >= destiny || sourceNode.edgeCount == -1000) continue;
				// if we have a sourceNode object.
				for (sourceBucket = bucket, sourceCell = sourceBucket.head;
						sourceCell != null;
						sourceCell = sourceCell.getNext()) {
					destinyNode = (Vertex) ((NodeHolder) sourceCell.data).getValue();
					// check if we swap a dejavu-node that is on the same level.
					if (a == destinyNode.node.typeIndex) continue;
					if ((added = this.swapper.addEdge(sourceNode, destinyNode,
							2, this.limit, 128, null)) == -1) return -1;
					update += added;
				}
			}
		}
		return update == 0 ? 0 : 1;
	}
}
