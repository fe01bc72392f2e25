/*
 * Tracks which candidate passes of one path plan are still possible during search, as one bit per
 * pass in aliveSet. The constructor indexes every pass into bitsets by man type (slotSets), by
 * type and value (valueSets) and by corner square (limitSets), so each search event can prune
 * aliveSet with a few set operations. Mutating calls first call prepare, which saves the free
 * costs and the alive words into a MoveContext workspace slot so restoreState can undo the step.
 * After a change, finalizeCheck or costWithLimit pushes the consequences onto the board nodes: a
 * type no alive pass uses is closed, and a type forced to one value is assigned through the
 * evaluator. Return codes are 0 for no effect, 0x10 or'd in when the set shrank, and 2 for a
 * contradiction, which includes an empty alive set.
 */
package ch.alnono.search.state;

import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.a.a.plan.pass.PassSet;
import ch.alnono.engine.pss.search.propagation.PropagationLog;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.commons.bitset.BitSet;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.lookup.ManTypeLookup;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.engine.state.PositionState;
import ch.alnono.game.state.Searcher;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.engine.pss.search.tasks.variation.PawnVariation;
import ch.alnono.ppm.condition.PpmConditionSet;
import ch.alnono.solver.strategy.StrategyKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Bit pi in every set here refers to passes[pi], so all sets share the pass order fixed by the
 * constructor and must be sized to passes.length.
 */
public class ColoringState extends PathPlan {

    // Feasible subset of passes per kind of man
    private BitSet[] slotSets;
    // Feasible subset of passes per mantype and value
    private BitSet[][] valueSets;

    // Feasible subset of passes per corner code
    private BitSet[] limitSets;

    // Set of currently compatible passes.
    private BitSet aliveSet;

    /**
     * The per-type bitsets must exist before the indexing loop, because that loop dereferences
     * slotSets[type] and valueSets[type][vi] for every group it meets.
     */
    public ColoringState(PassSet ps, Searcher searcher, PositionState position) {
        super(ps.tableIndex, ps.variant, ps.slots, Candidate.fromArray(ps.passes), ps.table, ps.settings, true, ps.minMoves, ps.minCount, position, searcher);

        int size = ps.passes.length;
        // Only the rows filled below are allocated, so a pass value index must lie in 0..63 and
        // its type must be one prepared here.
        valueSets = new BitSet[16][64];
        aliveSet = BitSet.filled(size);
        slotSets = new BitSet[16];
        slotSets[8] = BitSet.empty(size);
        slotSets[9] = BitSet.empty(size);
        slotSets[10] = BitSet.empty(size);
        slotSets[11] = BitSet.empty(size);
        slotSets[12] = BitSet.empty(size);
        slotSets[13] = BitSet.empty(size);
        slotSets[14] = BitSet.empty(size);
        slotSets[15] = BitSet.empty(size);
        // Types 8 to 15 get sets in every variant; which of the lower types get sets depends on
        // variant.
        for (int ci = 8; ci <= 15; ++ci)
            fillValueSets(size, ci);
        // Variants 2 and 3 pick the mirror type by side: with side 0, variant 2 uses type 5 and
        // variant 3 uses type 4, and side 1 swaps them.
        switch (variant) {
            case 1:
                slotSets[1] = BitSet.empty(size);
                fillValueSets(size, 1);
                break;
            case 0:
                slotSets[2] = BitSet.empty(size);
                slotSets[3] = BitSet.empty(size);
                // slotSets[0] starts filled, so in variant 0 it covers every pass whether or not
                // the pass has a type-0 position.
                slotSets[0] = BitSet.filled(size);
                fillValueSets(size, 2);
                fillValueSets(size, 3);
                fillValueSets(size, 0);
                break;
            case 2: {
                int type = side == 0 ? 5 : 4;
                slotSets[type] = BitSet.empty(size);
                fillValueSets(size, type);
                break;
            }
            case 3: {
                int type = side == 0 ? 4 : 5;
                slotSets[type] = BitSet.empty(size);
                fillValueSets(size, type);
                break;
            }
            case 4:
                slotSets[6] = BitSet.empty(size);
                slotSets[7] = BitSet.empty(size);
                fillValueSets(size, 6);
                fillValueSets(size, 7);
                break;
        }
        // Indexed by square code; only 0, 24 and 25 are allocated, matching the only squares the
        // loop below records.
        limitSets = new BitSet[26];
        limitSets[0] = BitSet.empty(size);
        limitSets[25] = BitSet.empty(size);
        limitSets[24] = BitSet.empty(size);

        // Collects the distinct value indices seen per type; every group type met in the loop must
        // be a typeMasks entry, or get returns null.
        Map<Integer, IntStack> idmap = new HashMap<Integer, IntStack>();
        for (int type : typeMasks)
            idmap.put(type, new IntStack(slots.length));

        for (int pi = 0; pi < passes.length; ++pi) {
            Pass p = passes[pi];
            for (int ssq : p.positions) {
                int type = SymbolInfo.groupTable[ssq];
                int vi = p.valueIndex[type];
                // addIfAbsent keeps each value once, so a rowCache row lists distinct values in
                // first-seen order.
                idmap.get(type).addIfAbsent(vi);
                valueSets[type][vi].set(pi);
                slotSets[type].set(pi);
                // Only type-0 positions on squares 0, 24 and 25 are recorded; findFreeSlot reads
                // these three sets.
                if (type == 0 && (ssq == 24 || ssq == 25 || ssq == 0))
                    limitSets[ssq].set(pi);
            }
        }
        // A typeMasks type no pass used still gets a row, an empty array, for which countOf
        // returns -1.
        for (Map.Entry<Integer, IntStack> e : idmap.entrySet())
            rowCache[e.getKey()] = e.getValue().toArray();
    }

    /**
     * Allocates all 64 value rows of one type, each sized to the pass count.
     */
    private void fillValueSets(int size, int type) {
        for (int i = 0; i <= 63; ++i)
            valueSets[type][i] = BitSet.empty(size);
    }

    @Override
    public final void saveState(Workspace backup) {
        super.saveState(backup);

        // The copy length is the buffer's length, so the buffer must not be longer than aliveSet's
        // word array.
        long[] buffer = backup.buffer();
        System.arraycopy(aliveSet.words, 0, buffer, 0, buffer.length);
    }

    @Override
    public final void restoreState(Workspace backup) {
        super.restoreState(backup);
        // A null buffer leaves aliveSet as it was; only the superclass state is restored then.
        long[] buffer = backup.words();
        if (buffer != null)
            for (int i = 0; i < aliveSet.words.length; i++)
                aliveSet.words[i] = buffer[i];
    }

    @Override
    public final void forceState(Workspace backup) {
        // Unlike restoreState there is no null check, so the backup must carry saved words.
        super.forceState(backup);
        long[] buffer = backup.words();
        for (int i = 0; i < aliveSet.words.length; i++)
            aliveSet.words[i] = buffer[i];
    }

    @Override
    public final long costWithLimit(PpmConditionSet condition, long capFlags) {
        // No prepare call is made, so changes here are not recorded in a context slot; the
        // follow-up below records through tables.changedTypes and a PropagationLog instead.
        BitSet old = new BitSet(aliveSet);
        for (int type : typeMasks) {
            // Without condition squares for this type only the capture flag matters: a captured
            // type removes every pass that uses it.
            if (condition == null || condition.squares[type] == null) {
                if ((capFlags & 1 << type) != 0)
                    aliveSet.removeAll(slotSets[type]);
                continue;
            }
            SearchNode s = budget.board.nodes[side][type];
            BitSet set = slotSets[type];
            // A node tagged -2 or with a non-negative tag, or a captured type whose node is not
            // -1, cannot be used by any pass.
            if (s.tag == -2 || s.tag >= 0 || ((capFlags & 1 << type) != 0 && s.tag != -1)) {
                aliveSet.removeAll(set);
                continue;
            }
            if (s.tag == -1) {
                if ((capFlags & 1 << type) != 0)
                    throw new IllegalStateException("ManType both captured and alive: " + type + ". color: " + side);
                if (type >= 8) {
                    // For types 8 and up the node index is mapped to an owning type; passes of
                    // this type survive only if that owner is this plan's variant.
                    int ownType = ManTypeLookup.typeTable[side][s.index];
                    if (ownType == variant)
                        aliveSet.retainAll(set);
                    else if (ownType == -1) {
                        // Scans the six plans for one whose flagMask has this type bit; e.g. if
                        // only budget.moves[3] has it, leaf becomes 3 and passes are kept only
                        // when variant is 3.
                        int leaf = -1;
                        for (int t2 = 0; t2 <= 5; ++t2) {
                            PathPlan other = budget.moves[t2];
                            if ((other.flagMask & (1 << type)) != 0) {
                                if (leaf != -1) {
                                    // occurs twice
                                    leaf = -1000;
                                    break;
                                }
                                leaf = t2;
                            }
                        }
                        // No plan can hold the type, so the state is contradictory.
                        if (leaf == -1)
                            return 2L;
                        else {
                            // With leaf -1000 the type is claimed twice and nothing is pruned.
                            if (leaf == variant)
                                aliveSet.retainAll(set);
                        }
                    }
                    else
                        aliveSet.removeAll(set);
                }
                else {
                    aliveSet.retainAll(set);
                    // For types 0, 2 and 3 a pass is also dropped when adjacency from the node's
                    // index to the pass's extra square is -3.
                    if (type == 0 || type == 2 || type == 3) {
                        for (int pi = 0; pi < passes.length; ++pi) {
                            if (aliveSet.get(pi) && SymbolInfo.adjacency[s.index][passes[pi].extra[type]] == -3)
                                aliveSet.clear(pi);
                        }
                    }
                }
            } else  {
                // Other negative tags keep the type open but drop passes whose extra square has
                // adjacency -3 to the node; note the argument order is reversed from the branch
                // above.
                for (int pi = 0; pi < passes.length; ++pi) {
                    if (set.get(pi)) {
                        int dst = passes[pi].extra[type];
                        if (SymbolInfo.adjacency[dst][s.index] == -3)
                            aliveSet.clear(pi);
                    }
                }
            }
            // closed node: drop passes of this type that disagree with its square
            if (s.closed) {
                BitSet vs = valueSets[type][((PssData)s.graph.state.data).sq];
                BitSet clearSet = new BitSet(slotSets[type]);
                clearSet.removeAll(vs);
                aliveSet.removeAll(clearSet);
            }
        }
        if (aliveSet.isEmpty())
            return 2L;
        // Only a shrunken set can force or close node types, so the unchanged case returns 0 at
        // once.
        if (!old.equals(aliveSet)) {
            for (int type : typeMasks) {
                if (type == 0) {
                    // Type 0 reports a corner code to tally instead of touching a node.
                    int sq = findFreeSlot(old);
                    if (sq != -1)
                        tally.add(sq);
                    continue;
                }
                BitSet set = slotSets[type];
                // The type was used by some pass before and by none now: an open node (-3) becomes
                // -2 and is queued, while a node already marked alive (-1) makes the state
                // contradictory.
                if (type < 8 && set.intersects(old) && !set.intersects(aliveSet)) {
                    SearchNode s = budget.board.nodes[side][type];
                    if (s.tag == -3) {
                        s.tag = -2;
                        tables.changedTypes.push(type);
                    }
                    else if (s.tag == -1)
                        return 2L;
                    continue;
                }
                // Every alive pass uses this type, so its node must be open or alive; the value of
                // the first alive pass is the candidate to assign.
                if (aliveSet.isSubsetOf(set)) {
                    SearchNode s = budget.board.nodes[side][type];
                    if (s.tag != -3 && s.tag != -1)
                        return 2L;
                    int index = aliveSet.firstSetBit();
                    index = passes[index].valueIndex[type];
                    BitSet vset = valueSets[type][index];
                    // If the type was already forced before, only a newly single value triggers an
                    // assignment.
                    if (old.isSubsetOf(set)) {
                        if (aliveSet.isSubsetOf(vset) && !old.isSubsetOf(vset))
                            evaluator.assign(s, index, variant, new PropagationLog(tables));
                        continue;
                    }
                    // For variants other than 5, a node index in 16..23 is replaced by the subcode
                    // for this type and variant.
                    if (variant != 5 && s.index >= 16 && s.index <= 23)
                        s.index = SymbolInfo.subcodeMap[type][variant];
                    if (aliveSet.isSubsetOf(vset)) {
                        PropagationLog log = new PropagationLog(tables);
                        evaluator.assign(s, index, variant, log);
                    }
                    else
                        s.tag = -1;
                }
            }
            return 0;
        }
        return 0;
    }

    @Override
    public final long costFor(StrategyKey sk, MoveContext context) {
        if (passes.length == 0)
            return 0;
        // Bit t is set for each type 8..15 that the key moves with this variant; e.g. if only
        // sk.moves[9] equals variant, capFlags is 1 << 9.
        int capFlags = 0;
        for (int type = 8; type <= 15; ++type)
            if (sk.moves[type] == variant)
                capFlags |= (1 << type);
        BitSet ones = BitSet.empty(passes.length);
        BitSet zeros = BitSet.filled(passes.length);
        // ones unites the passes of types not flagged, zeros intersects the passes of flagged
        // types; with the example above a pass survives only if it has type 9 and none of 8 or
        // 10..15.
        for (int type = 8; type <= 15; ++type) {
            if ((capFlags & (1 << type)) != 0)
                zeros.retainAll(slotSets[type]);
            else
                ones.or(slotSets[type]);
        }
        // nothing to remove or retain
        if (!aliveSet.intersects(ones) && zeros.containsAll(aliveSet))
            return 0;
        // No prepare call precedes these changes, and no propagation follows them.
        aliveSet.removeAll(ones);
        aliveSet.retainAll(zeros);
        return aliveSet.isEmpty() ? 2L : 0;
    }

    @Override
    public final long deltaOf(SearchNode[] nodes, MoveContext context) {
        // Only the variant-0 plan handles this event; it keeps passes whose type-0 extra square
        // equals the node's index.
        assert (variant == 0);

        int index = nodes[0].index;
        BitSet old = new BitSet(aliveSet);
        for (int pi = 0; pi < passes.length; ++pi)
            if (aliveSet.get(pi) && index != passes[pi].extra[0]) {
                // prepare runs before each cleared pass, not once for the loop.
                prepare(context);
                aliveSet.clear(pi);
            }

        return finalizeCheck(old, context);
    }

    @Override
    public final long deltaOfIndex(int index, MoveContext context) {
        BitSet old = new BitSet(aliveSet);
        // index is used as a type here; the value removed is the side's neighbour entry for that
        // type.
        BitSet vals = valueSets[index][StartPosition.neighbours[side][index]];
        if (aliveSet.intersects(vals)) {
            prepare(context);
            aliveSet.removeAll(vals);
        }
        return finalizeCheck(old, context);
    }

    /**
     * Shared tail of the delta and cost events: 2 on an empty set, otherwise 0x10 plus whatever
     * propagate reports when the set changed.
     */
    private long finalizeCheck(BitSet old, MoveContext context) {
        if (aliveSet.isEmpty())
            return 2L;
        if (!old.equals(aliveSet)) {
            return 0x10L | propagate(assignments, old, context);
        }
        return 0;
    }

    @Override
    public final long costOfItem(SearchNode r, MoveContext context) {
        // Tag -2 means the kind is gone, so passes using it are removed; tag -1 means it is alive,
        // so only passes using it are kept.
        BitSet vs = slotSets[r.kind];
        BitSet old = new BitSet(aliveSet);
        if (r.tag == -2) {
            if (aliveSet.intersects(vs)) {
                prepare(context);
                aliveSet.removeAll(vs);
            }
        }
        else {
            assert (r.tag == -1);
            if (!aliveSet.isSubsetOf(vs)) {
                prepare(context);
                aliveSet.retainAll(vs);
            }
        }
        return finalizeCheck(old, context);
    }

    @Override
    public final long deltaOfItem(SearchNode m, MoveContext context) {
        BitSet old = new BitSet(aliveSet);
        PssData d = (PssData)m.graph.state.data;
        // Keeps only passes whose value for the node's kind equals the square stored in the node's
        // state data.
        BitSet mset = valueSets[m.kind][d.sq];
        if (!aliveSet.isSubsetOf(mset)) {
            prepare(context);
            aliveSet.retainAll(mset);
        }
        return finalizeCheck(old, context);
    }

    @Override
    public final long penaltyOf(SearchNode[] nodes, MoveContext context) {
        if (passes.length == 0)
            return 0;
        BitSet old = new BitSet(aliveSet);
        // prepare runs unconditionally here, even if no pass is cleared.
        prepare(context);
        for (int pi = 0; pi < passes.length; ++pi)
            if (aliveSet.get(pi)) {
                Pass p = passes[pi];
                for (SearchNode r : nodes) {
                    if (r.index != p.extra[r.kind]) {
                        // An extra entry of -1 places no demand on that kind, so a mismatching
                        // node index only clears passes that name a square.
                        if (p.extra[r.kind] != -1)
                            aliveSet.clear(pi);
                    }
                }
            }
        return finalizeCheck(old, context);
    }

	/**
	 * Resets the free costs to the minimum over alive passes after recomputing each one; 2222 and
	 * 3333 stay when none is alive.
	 */
	@Override
	public final void applyAssignment(SearchNode[] nodes) {
		// Recompute stored cost values, but spare workspace use.
		freeMoves = 2222;
		freeCaptures = 3333;
		for (int i = 0; i < passes.length; ++i)
			if (aliveSet.get(i)) {
				Candidate p = passes[i];
				p.recompute(nodes, null);
				if (p.moveCost < freeMoves)
					freeMoves = p.moveCost;
				if (p.captureCost < freeCaptures)
					freeCaptures = p.captureCost;
			}
	}

    @Override
    public final long costOfAll(MoveContext context) {
        if (passes.length == 0)
            return 0;
        // Takes the cheapest stored costs among alive passes without recomputing them; e.g.
        // freeMoves 3 and bestMoves 5 reports an excess of 2 moves.
        int bestMoves = 2222;
        int bestCaptures = 3333;
        for (int pi = 0; pi < passes.length; ++pi) {
            if (!aliveSet.get(pi))
                continue;
            Candidate p = passes[pi];
            if (p.moveCost < bestMoves)
                bestMoves = p.moveCost;
            if (p.captureCost < bestCaptures)
                bestCaptures = p.captureCost;
        }

        if (bestMoves <= freeMoves && bestCaptures <= freeCaptures)
            return 0;
        long rc = costWithFlag(bestMoves - freeMoves, bestCaptures - freeCaptures, context, 0);
        return rc;
    }

    @Override
    public final long costOfAll(SearchNode[] all, MoveContext context) {
        int bestMoves;
        int bestCaptures;
        int addFlags = 0;
        long base = 0;
        // With no passes the cost is the sum of the stored counters of the assigned nodes.
        if (passes.length == 0) {
            bestMoves = bestCaptures = 0;
            for (int i = 0; i < assignments.length; ++i) {
                SearchNode r = all[assignments[i]];
                assert (r.countA == r.computeCountA());
                assert (r.countB == r.computeCountB());
                bestMoves += r.countA;
                bestCaptures += r.countB;
            }
        }
        else {
            bestMoves = 2222;
            bestCaptures = 3333;
            // old is a copy of aliveSet, so propagate can compare it with the pruned set.
            BitSet old = new BitSet(aliveSet);
            for (int i = 0; i < passes.length; ++i) {
                if (!aliveSet.get(i))
                    continue;
                Candidate p = passes[i];
                p.recompute(all, context);
                // A pass over the free cost plus the budget is dropped; the minimum below still
                // reads its recomputed costs because it runs after the clear.
                if (p.moveCost > freeMoves + budget.mmBudget || p.captureCost > freeCaptures + budget.mcBudget) {
                    prepare(context);
                    aliveSet.clear(i);
                }
                if (p.moveCost < bestMoves)
                    bestMoves = p.moveCost;
                if (p.captureCost < bestCaptures)
                    bestCaptures = p.captureCost;
            }
            if (aliveSet.isEmpty())
                return 2L;
            if (!old.equals(aliveSet)) {
                base = 0x10L;
                addFlags |= base | propagate(assignments, old, context);
            }
        }
        // Zero is returned whenever neither best value exceeds its free value, even if the set
        // shrank and addFlags was set.
        if (bestMoves <= freeMoves && bestCaptures <= freeCaptures)
            return 0;
        return costWithFlag(bestMoves - freeMoves, bestCaptures - freeCaptures, context, addFlags);
    }

	@Override
	public final long costOfIndex(int ci, MoveContext context) {
		// oldSet is a copy of aliveSet, so propagate can compare old and new.
		BitSet oldSet = new BitSet(aliveSet);
		BitSet vs = slotSets[ci];
		if (aliveSet.intersects(vs)) {
			// Removing every pass using this type would leave none alive.
			if(vs.containsAll(aliveSet))
				return 2L;
			prepare(context);
			aliveSet.removeAll(vs);
			return 0x10L | propagate(assignments, oldSet, context);
		}
		return 0;
	}

    @Override
    protected final void prepare(MoveContext context) {
        // Prepare for change: backup old cost values and state.
        Workspace backup = context.takeSlot(variant);
        // takeSlot may return null, and then nothing is saved and the change cannot be undone from
        // this slot.
        if (backup != null) {
            backup.moves = freeMoves;
            backup.captures = freeCaptures;

            long[] buffer = backup.buffer();
            System.arraycopy(aliveSet.words, 0, backup.buffer(), 0, aliveSet.words.length);
        }
    }

    /*
     * Drops alive passes whose costs exceed the budget. Returns 0 if none was dropped
     * and 2 if no pass is left within the budget.
     */
    @Override
    public final long costWithFlag(MoveContext context, boolean ordered) {
        // E.g. freeMoves 4 and mmBudget 2 allow up to 6 moves, so a pass with moveCost 7 is
        // dropped.
        int maxAllowedMM = freeMoves + budget.mmBudget;
        int maxAllowedMC = freeCaptures + budget.mcBudget;
        // Remove invalid passes
        BitSet junk = null;
        boolean anyLeft = false;
        // Starting from the free costs, the best values never exceed them.
        int bestMoves = freeMoves;
        int bestCaptures = freeCaptures;
        for (int pi = 0; pi < passes.length; ++pi) {
            Candidate p = passes[pi];
            if (aliveSet.get(pi)) {
                if (p.moveCost > maxAllowedMM || p.captureCost > maxAllowedMC) {
                    // junk is copied only on the first drop, so a call that drops nothing
                    // allocates nothing.
                    if (junk == null)
                        junk = new BitSet(aliveSet);
                    junk.clear(pi);
                }
                else {
                    if (!anyLeft)
                        anyLeft = true;
                    if (p.moveCost < bestMoves)
                        bestMoves = p.moveCost;
                    if (p.captureCost < bestCaptures)
                        bestCaptures = p.captureCost;
                }
            }
        }
        if (junk == null)
            return 0;

        // At least one pass stayed within budget, so the set is replaced by junk and the shrink is
        // propagated.
        if (anyLeft) {
            if (context != null)
                prepare(context);
            BitSet old = new BitSet(aliveSet);
            for (int i = 0; i < aliveSet.words.length; i++)
                aliveSet.words[i] = junk.words[i];
            return propagate(assignments, old, context) | costWithFlag(true, bestMoves, bestCaptures);
        }
        // Every alive pass is over budget; aliveSet is left unchanged.
        return 2L;
    }

    /*
     * Updates the nodes of the given types after the alive set changed from oldSet.
     */
    private long propagate(int[] assign, BitSet oldSet, MoveContext context) {
        // Callers return 2 on an empty set before calling this.
        assert (! aliveSet.isEmpty());
        int flagUpdate = 0;
        for (int ci : assign) {
            if (ci == 0)
                releaseAt(oldSet, context);
            else {
                BitSet vs = slotSets[ci];
                // Mirrors the follow-up in costWithLimit, but records prior tags in the context so
                // the step can be undone.
                if (ci < 8 && vs.intersects(oldSet) && !vs.intersects(aliveSet)) {
                    SearchNode s = budget.board.nodes[side][ci];
                    if (s.tag == -3) {
                        context.recordTag(ci, s.tag);
                        s.tag = -2;
                    }
                    else if (s.tag == -1)
                        return 2L;
                    continue;
                }
                // Types not used by every alive pass are left open.
                if (!aliveSet.isSubsetOf(vs))
                    continue; // no further verification
                SearchNode n = budget.board.nodes[side][ci];
                if (n.tag != -3 && n.tag != -1)
                    return 2L;
                int index = aliveSet.firstSetBit();
                index = passes[index].valueIndex[ci];
                BitSet vset = valueSets[ci][index];
                // The type just became forced: it is assigned if its value is also single,
                // otherwise the node is marked alive.
                if (!oldSet.isSubsetOf(vs)) {
                    int tag = n.tag;
                    if(aliveSet.isSubsetOf(vset)) {
                        if(!n.closed) {
                            evaluator.assign(n, index, variant, context, budget.board, budget.mmBudget, budget.settings.bound);
                            if(ci >= 8)
                                flagUpdate |= 1 << ci;
                        }
                    }
                    else {
                        context.recordIfAbsent(n.kind, tag);
                        n.tag = -1;
                    }
                }
                else if(aliveSet.isSubsetOf(vset) && !oldSet.isSubsetOf(vset)) {
                    // The flag bit is set even when the node is closed and not reassigned.
                    if(!n.closed)
                        evaluator.assign(n, index, variant, context, budget.board, budget.mmBudget, budget.settings.bound);
                    if(ci >= 8)
                        flagUpdate |= 1 << ci;
                }
            }
        }
        // All collected type bits are passed to the evaluator in one call after the loop.
        if(flagUpdate != 0)
            evaluator.assignFlags(flagUpdate, side, context, budget.board, budget.mmBudget, budget.settings.bound);
        return 0;
    }

    // Pushes the corner code found for oldSet onto the context's move list.
    private void releaseAt(BitSet oldSet, MoveContext context) {
        // Pushes nothing when no corner set became binding.
        int sq = findFreeSlot(oldSet);
        if (sq != -1)
            context.moveList.push(sq);
    }

    // Returns the code of the first corner set that contains all alive passes but not all of oldSet, or -1.
    private int findFreeSlot(BitSet oldSet) {
        // Checked in order 24, 25, 0, so the first match wins; e.g. old {1,3}, alive {1} and
        // limitSets[24] {1,2} give code 4.
        int sq = -1;
        if (!limitSets[24].containsAll(oldSet) && limitSets[24].containsAll(aliveSet))
            sq = 4;
        else if (!limitSets[25].containsAll(oldSet) && limitSets[25].containsAll(aliveSet))
                sq = 2;
        else if (!limitSets[0].containsAll(oldSet) && limitSets[0].containsAll(aliveSet))
            sq = 1;
        return sq;
    }

    @Override
    public final boolean isFeasible(int type) {
        // Returns false only when every alive pass uses this type.
        BitSet vs = slotSets[type];
        if (!aliveSet.isSubsetOf(vs))
            return true;
        return false;
    }

    // Tests whether any alive pass has this value for the type.
    @Override
    public final boolean isCompatible(int type, int index) {
        return aliveSet.intersects(valueSets[type][index]);
    }

    // Returns the value shared by all alive passes for the type, or -1.
    @Override
    public final int countOf(int type) {
        // An empty alive set is contained in every row, so the first cached value would be
        // returned then.
        int[] raw = rowCache[type];

        for (int index : raw)
            if (valueSets[type][index].containsAll(aliveSet))
                return index;
        return -1;
    }

    @Override
    public final Collection collectRange(SearchNode[] all, int plus, int minus) {
        Map<PawnVariation, PassBackup> squares = new HashMap<PawnVariation, PassBackup>();
        // Only alive passes within the free costs plus the given slack are collected.
        int maxAllowedMM = freeMoves + plus;
        int maxAllowedMC = freeCaptures + minus;
        for (int pi = 0; pi < passes.length; ++pi) {
            Candidate p = passes[pi];
            if (!aliveSet.get(pi) || p.moveCost > maxAllowedMM || p.captureCost > maxAllowedMC)
                continue;
            PawnVariation sqlist = new PawnVariation(side);
            for (int ssq : p.positions) {
                // Only positions coded 34 or higher enter the pattern; a node index in 34..289
                // replaces the pass's own square.
                if (ssq >= 34) {
                    int color = SymbolInfo.groupTable[ssq];
                    if(all[color].index >= 34 && all[color].index <= 289)
                        sqlist.squares[color] = all[color].index;
                    else
                        sqlist.squares[color] = ssq;
                }
            }
            // Each pass starts from a new sqlist, a fresh PawnVariation copy of which is stored as
            // the key, and the map keeps one entry per square pattern with the lowest costs.
            PassBackup b = squares.get(sqlist);
            // A pattern seen again keeps the lower of each cost separately, which may come from
            // different passes.
            if (b == null)
                squares.put(new PawnVariation(side, sqlist.squares), new PassBackup(side, sqlist.squares, p.moveCost, p.captureCost));
            else {
                if (p.moveCost < b.allocatedMoves)
                    b.allocatedMoves = p.moveCost;
                if (p.captureCost < b.allocatedCaptures)
                    b.allocatedCaptures = p.captureCost;
            }
        }
        return squares.values();
    }

    // ------------------------------------------- Object support

    @Override
    public int hashCode() {
        // The hash follows the current aliveSet, so it changes whenever passes are pruned;
        // valueSets and limitSets are not included.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(slotSets);
        result = prime * result + ((aliveSet == null) ? 0 : aliveSet.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares superclass state, slotSets element by element and aliveSet, the same
        // fields hashCode uses.
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ColoringState other = (ColoringState)obj;
        if (!Arrays.equals(slotSets, other.slotSets))
            return false;
        if (aliveSet == null) {
            if (other.aliveSet != null)
                return false;
        }
        else if (!aliveSet.equals(other.aliveSet))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Lists only the alive passes, after a count of alive against total passes.
        if (passes.length == 0)
            return super.toString();
        StringBuilder b = new StringBuilder(super.toString());
        int ac = 0;
        for (int pi = 0; pi < passes.length; ++pi)
            if (aliveSet.get(pi))
                ++ac;
        b.append("Still valid PASS: " + ac + "/" + passes.length + ":\n");
        for (int pi = 0; pi < passes.length; ++pi)
            if (aliveSet.get(pi))
                b.append("  " + pi + ": " + passes[pi]);
        return b.toString();
    }
}
