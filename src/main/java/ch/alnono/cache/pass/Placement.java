package ch.alnono.cache.pass;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.pss.state.PssState;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.node.Node;

public final class Placement extends Pass {
	public int cost = moveCount;
	public int weight = captureCount;
	private final int index;

	private Placement(final Pass u, final int index) {
		super(u);
		this.index = index;
	}

	private static Placement create(final Pass u, final int index) {
		return new Placement(u, index);
	}

	public static Placement[] createAll(final Pass[] units) {
		final Placement[] p = new Placement[units.length];
		for (int i = 0; i < units.length; i++)
			p[i] = Placement.create(units[i], i);
		return p;
	}

	public static Placement[] createFromMask(final Pass[] units, final long mask) {
		// Array length counts only bits below units.length, so bits at or above units.length are ignored; a
		// bit set at 64 or more cannot be seen because 1L << i wraps the shift at 64.
		final Placement[] p = new Placement[Long.bitCount(units.length >= 64 ? mask : mask & ((1L << units.length) - 1))];
		for (int i = 0, j = 0; i < units.length; i++)
			if ((mask & (1L << i)) != 0) {
				// Indexes are packed from 0 in ascending bit order, so a Placement's index is its
				// slot in the returned array, not its position in units.
				p[j] = Placement.create(units[i], j);
				j++;
			}
		return p;
	}
	
	public static Placement[] createFromBits(final Pass[] units, final LongBitSet mask) {
		final Placement[] p = new Placement[Math.min(mask.cardinality(), units.length)];
		for (int i = 0, j = 0; i < units.length; i++)
			if (mask.get(i)) {
				p[j] = Placement.create(units[i], j);
				j++;
			}
		return p;
	}
	
	public static Placement[] createFromBitsUnion(final Pass[] units, final LongBitSet m1, final LongBitSet m2) {
		// The intersection is built on a copy so that neither m1 nor m2 is changed.
		final LongBitSet mask = new LongBitSet(m1);
		mask.and(m2);
		final Placement[] p = new Placement[Math.min(mask.cardinality(), units.length)];
		for (int i = 0, j = 0; i < units.length; i++)
			if (mask.get(i)) {
				p[j] = Placement.create(units[i], j);
				j++;
			}
		return p;
	}

	/**
	 * Recomputes cost and weight by summing over every target square of the parent; the fields
	 * change only when a total differs.
	 */
	public final void update(final Node[] nodes, final SearchNode parent, final SearchBuffer buffer) {
		int cost = 0, weight = 0;
		// loop over target squares
		for (int eIndex = 0; eIndex < parent.targetSquares.length; eIndex++) {
			// fetch status of target
			final int targetPosition = parent.targetSquares[eIndex];
			final Node target = nodes[targetPosition];
			// get guard square
			final byte guardSquare = slots[targetPosition];
			// A negative guard square means there is no guard, which is marked by guardEntry -1;
			// otherwise it is used as an index into the parent's piece slots.
			final int guardEntry = (guardSquare < 0) ? -1 : parent.squareMap[guardSquare];
			// sequence at the tail of the chain
			final int tSeq = ((PssState) target.chain.tail.state).sequence;
			// toggle between different rules
			if (target.ruleIndex >= 290 && target.ruleIndex <= 329) {
				int min_c = 0;
				int min_w = 0;
				final Matrix imatrix = parent.ruleSet.matrices[6];
				// A flagged target stops one link early, so its last link is left out of the sum.
				for (Link link = target.chain.head; link.next() != null && !(target.flagged && link.next().next() == null); link = link
								.next()) {
					// Links whose next state has vMt -3 or -1 use the free tables; all others use
					// the bound tables.
					if (((PssState) link.next().state).vMt != -3 && ((PssState) link.next().state).vMt != -1) {
						min_c += imatrix.pawnDistance[((PssState) link.state).sequence][((PssState) link
										.next().state).sequence];
						min_w += imatrix.pathCostAlt[((PssState) link.state).sequence][((PssState) link
										.next().state).sequence];
					} else {
						// add link cost from state c and target state t
						min_c += imatrix.distance[((PssState) link.state).sequence][((PssState) link
										.next().state).sequence];
						min_w += imatrix.pathCost[((PssState) link.state).sequence][((PssState) link
										.next().state).sequence];
					}
				}
				final short targetGroup = pieceCodes[slots[targetPosition]];
				final Entry ctable = parent.ruleSet.entries[targetGroup];
				// A flagged target uses the sequence before the tail for the final entry cost, to
				// match the shortened walk above.
				final int lastSeq = target.flagged && target.chain.tail.previous() != null
								? ((PssState) target.chain.tail.previous().state).sequence : tSeq;
				final byte weight2 = ctable.levels[lastSeq][guardEntry];
				cost += min_c + ctable.distances[lastSeq][guardEntry];
				weight += min_w + weight2;
			} else if (guardEntry == -1) {
				// no guard so just add current cost
				cost += target.cost;
				weight += target.extraCost;
			} else {
				// calculate group idx of guard square
				final short targetGroup = pieceCodes[slots[targetPosition]];
				// Positions below 8 adjust cost only and never weight.
				if (targetPosition < 8) {
					if (target.ruleIndex != targetGroup) {
						// add new cost
						cost += target.costOf(targetGroup) - target.cost;
					}
					// check for change in entry
					if (tSeq != guardEntry) {
						// replace edge
						final Entry ctable = parent.ruleSet.entries[targetGroup];
						// A single-link chain has no previous sequence, so the entry cost is used
						// instead of a transition cost.
						cost += target.chain.head == target.chain.tail ? ctable.distanceFrom(guardEntry)
										: ctable.distances[tSeq][guardEntry];
					}
				} else {
					if (target.ruleIndex != targetGroup) {
						// add new cost
						cost += target.costOf(targetGroup) - target.cost;
						// add new weight
						weight += target.countMarkedFor(targetGroup) - target.extraCost;
					}
					// check for guard square
					if (targetGroup == targetPosition) {
						if (tSeq != guardEntry) {
							// replace edge
							final Entry ctable = parent.ruleSet.entries[targetPosition];
							cost += ctable.distances[tSeq][guardEntry];
							weight += ctable.levels[tSeq][guardEntry];
						}
					} else {
						// replace edge
						if (tSeq != guardEntry) {
							cost += parent.ruleSet.matrices[Encoding.categories[targetGroup]].distance[tSeq][guardEntry];
						}
					}
				}
				// add plain target cost
				cost += target.cost;
				weight += target.extraCost;
			}
		}
		// log placed if changed
		if (cost != this.cost || weight != this.weight) {
			// The first old value for this index is saved for backtracking; later changes in the
			// same pass do not overwrite it, since a slot is written only while it still holds -1.
			if (buffer != null) {
				final BackTracker back = buffer.fetch(parent.variant);
				int[] temp;
				if (cost != this.cost && (temp = back.cwpArray(((Placement[]) parent.placements).length))[index] == -1) {
					temp[index] = this.cost;
				}
				if (weight != this.weight && (temp = back.mwpArray(((Placement[]) parent.placements).length))[index] == -1) {
					temp[index] = this.weight;
				}
			}
			// The fields are assigned only after the old values are logged, because the log reads
			// this.cost and this.weight.
			this.cost = cost;
			this.weight = weight;
		}
	}

	/** update, under the name ValidPassSet calls it. */
	public final void evaluate(final Node[] nodes, final SearchNode parent, final SearchBuffer buffer) {
		update(nodes, parent, buffer);
	}

	@Override
	public final int hashCode() {
		int result = super.hashCode();
		// Hash and equality include the mutable cost and weight, so an update changes the hash
		// while the object sits in a hash collection.
		result = 31 * result + weight;
		result = 31 * result + cost;
		return result;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		final Placement other = (Placement) o;
		if (!super.equals(other))
			return false;
		if (weight != other.weight)
			return false;
		if (cost != other.cost)
			return false;
		return true;
	}
}
