/*
 * Keeps a 64-bit set of the passes from a PassSet that are still possible, and narrows it as
 * constraints arrive: conditions, strategy assignments, node tags, closed or occupied nodes, start
 * squares and cost budgets. The constructor precomputes, for each man type, which passes use it,
 * which use it in each slot, and which put type 0 on index 0, 24 or 25. Every narrowing method
 * first calls prepare to back up the state into the move context, then clears bits, then reports
 * through checkRemaining or onAccept. Those return 2 once no pass remains; otherwise they push the
 * consequences onto the board's search nodes: nodes no pass uses are released, nodes every pass
 * uses are fixed or expanded, and a branch is queued for type 0. The cost methods compare the
 * lowest move and capture costs of the valid passes with the free costs and the searcher's
 * budgets.
 */
package ch.alnono.search.state;

import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.types.ManTypeLookup;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.bitset.LongBits;
import ch.alnono.engine.solver.graph.data.SquareData;
import ch.alnono.engine.solver.search.log.PropagationLog;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.engine.solver.search.result.variation.PawnVariation;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.engine.state.PositionState;
import ch.alnono.ppm.condition.PpmConditionSet;
import ch.alnono.game.state.Searcher;
import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.a.a.plan.pass.PassSet;
import ch.alnono.solver.strategy.StrategyKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PassPropagator extends PathPlan<Candidate> {

    /**
     * Indexed by man type: bit i is set when pass i has a position of that type. Entries 8 to 15
     * are always created; which of 0 to 7 exist depends on the variant switch in the constructor.
     */
    private LongBits[] masks;
    // per man type and slot: the passes that use that slot.
    private long[][] colorMasks;
    /**
     * Only indices 0, 24 and 25 are filled; bit i is set when pass i puts type 0 on that index.
     * selectBranch reads them.
     */
    private long[] specialMasks;
    /**
     * Bit i set means pass i is still valid. Java keeps only the low six bits of a long shift
     * count, so one bit per pass holds only while there are at most 64 passes.
     */
    private LongBits validPasses;

    public PassPropagator(PassSet passSet, Searcher searcher, PositionState ps) {
        super(passSet.tableIndex, passSet.variant, passSet.slots,
                Candidate.fromArray(passSet.passes), passSet.table, passSet.settings,
                false, passSet.minMoves, passSet.minCount, ps, searcher);

        // Sets the low n bits, so every pass starts out valid; for example, n = 3 gives 0b111 = 7.
        final int n = passSet.passes.length;
        long b = 0;
        for (int i = 0; i < n; i++) {
            b = b | (1L << i);
        }
        this.validPasses = new LongBits(b);

        // Sixteen man types. Entries 8 to 15 are always present and start empty; the bits are
        // filled in by the loop over passes below.
        this.masks = new LongBits[16];
        this.masks[8] = LongBits.ofZero();
        this.masks[9] = LongBits.ofZero();
        this.masks[10] = LongBits.ofZero();
        this.masks[11] = LongBits.ofZero();
        this.masks[12] = LongBits.ofZero();
        this.masks[13] = LongBits.ofZero();
        this.masks[14] = LongBits.ofZero();
        this.masks[15] = LongBits.ofZero();

        // The variant decides which of the types 0 to 7 get a mask. For variants 2 and 3,
        // tableIndex picks between entries 4 and 5, and the two variants make opposite choices.
        // Variant 0 seeds entry 0 with all ones, so pass bits OR-ed into it change nothing.
        switch (this.variant) {
        case 0:
            this.masks[2] = LongBits.ofZero();
            this.masks[3] = LongBits.ofZero();
            this.masks[0] = LongBits.ofAllOnes();
            break;
        case 1:
            this.masks[1] = LongBits.ofZero();
            break;
        case 2:
            this.masks[tableIndex == 0 ? 5 : 4] = LongBits.ofZero();
            break;
        case 3:
            this.masks[tableIndex == 0 ? 4 : 5] = LongBits.ofZero();
            break;
        case 4:
            this.masks[6] = LongBits.ofZero();
            this.masks[7] = LongBits.ofZero();
            break;
        default:
            break;
        }

        // 64 slots per type, matching the range of slot values that valueIndex and the node
        // squares index into.
        this.colorMasks = new long[16][64];
        this.specialMasks = new long[26];

        // collect the slots used for each man type.
        Map<Integer, IntStack> typeDraws = new HashMap<Integer, IntStack>();
        // One stack per type in typeMasks. Each stack is sized to the number of slots, since a
        // type cannot use more distinct slots than exist.
        for (int type : this.typeMasks) {
            typeDraws.put(type, new IntStack(slots.length));
        }

        // compute bitmap of passes against man type. one bit in the filter per PASS
        for (int i = 0; i < this.passes.length; i++) {
            Pass p = this.passes[i];
            for (int index : p.positions) {
                // groupTable maps a position index of a pass to the man type at that position.
                int type = SymbolInfo.groupTable[index];
                this.masks[type].bits = this.masks[type].bits | (1L << i);

                // add to the type's available slots
                int slot = p.valueIndex[type];
                // addIfAbsent keeps each slot once, so the list holds the distinct slots of this
                // type in first-seen order.
                typeDraws.get(type).addIfAbsent(slot);

                // A bit is set here only together with the same bit in masks[type], so each slot
                // mask is a subset of its type mask. applyConditions depends on this when it
                // subtracts one from the other.
                this.colorMasks[type][slot] = this.colorMasks[type][slot] | (1L << i);

                // special masks for type 0 on the positions 0, 24 and 25
                if (type == 0) {
                    if (index == 24 || index == 25 || index == 0) {
                        this.specialMasks[index] = this.specialMasks[index] | (1L << i);
                    }
                }
            }
        }

        // store the slots for each man type
        for (Map.Entry<Integer, IntStack> m : typeDraws.entrySet()) {
            // rowCache[type] lists the slots this type takes over all passes; countOf walks it in
            // this order.
            this.rowCache[m.getKey().intValue()] = m.getValue().toArray();
        }
    }

    /**
     * Besides the superclass state, stores the valid-pass bits in slot 0 of the backup's filter
     * array.
     */
    @Override
    public final void saveState(final PassBackup sp) {
        super.saveState(sp);
        sp.getPassFilters()[0] = this.validPasses.bits;
    }

    /**
     * Same as restoreState, except that a backup without a filter array leaves the valid passes as
     * they are.
     */
    @Override
    public final void restoreSnapshot(PassBackup p) {
        super.restoreSnapshot(p);
        long[] sb = p.rawPassFilters();
        // sb may be null.
        if (sb != null) {
            this.validPasses.bits = sb[0];
        }
    }

    @Override
    public final void restoreState(PassBackup ts) {
        super.restoreState(ts);
        // Unlike restoreSnapshot, this assumes the backup holds a filter array.
        this.validPasses.bits = ts.rawPassFilters()[0];
    }

    /**
     * Returns 0 when the conditions leave the set unchanged and 2 when they leave no pass, or when
     * an unassigned type of 8 or more matches none of plans 0 to 5. Otherwise it returns the
     * result of propagate, which receives the set from before the call.
     */
    @Override
    public final long applyConditions(PpmConditionSet ppm, long captured) {
        if (this.passes.length == 0) {
            return 0;
        }
        // store the current bit mask to later test if something changed.
        long existing = this.validPasses.bits;

        // Each type is handled by tag: -2, 0 or more, or captured without -1 drops all passes of
        // the type; -1 keeps or filters the passes of the type; any other tag filters them by
        // reachability.
        for (int type : this.typeMasks) {
            if (ppm == null || ppm.squares[type] == null) {
                // a captured type without PPM square removes all passes that use it.
                if ((captured & (1 << type)) != 0L) {
                    this.validPasses.bits = this.validPasses.bits & ~this.masks[type].bits;
                }
                continue;
            }

            // The search node of this color (tableIndex) and this man type.
            final SearchNode sn = this.searcher.board.nodes[this.tableIndex][type];
            final long typeMask = this.masks[type].bits;

            // For example, a node with tag 3, or a captured type whose node is not tagged -1,
            // clears every pass that uses the type.
            if (sn.tag == -2
                    || sn.tag >= 0 || (((captured & (1 << type)) != 0L) && sn.tag != -1)) {
                // PPM forbids any PASSes.
                this.validPasses.bits = this.validPasses.bits & ~(typeMask);
                continue;
            }

            // Tag -1 marks the type's node as present, so the same type being captured contradicts
            // it.
            if (sn.tag == -1) {
                if ((captured & (1 << type)) != 0L) {
                    throw new IllegalStateException("ManType both captured and alive: " + type
                            + ". color: " + this.tableIndex);
                }
                if (type >= 8) {
                    // slotType tells which variant the node's square belongs to: this variant
                    // keeps only the passes using the type, -1 means undecided, and any other
                    // value drops them.
                    int slotType = ManTypeLookup.slotTypes[this.tableIndex][sn.index];
                    if (slotType == this.variant) {
                        this.validPasses.bits = this.validPasses.bits & typeMask;
                    } else if (slotType == -1) {
                        // look for a unique plan among the plans 0 to 5 whose moves contain this type.
                        int pos = -1;
                        // pos stays -1 when no plan claims the type, becomes the plan index for
                        // exactly one match, and becomes -1000 for two or more. The value -1000
                        // matches no variant, so the passes are then left alone.
                        for (int i = 0; i <= 5; i++) {
                            PathPlan p = this.searcher.items[i];
                            if ((p.moves & (1 << type)) != 0) {
                                if (pos == -1) {
                                    pos = i;
                                } else {
                                    // found two different matches.
                                    pos = -1000;
                                    break;
                                }
                            }
                        }
                        if (pos == -1) {
                            return 2;
                        }
                        if (pos == this.variant) {
                            this.validPasses.bits = this.validPasses.bits & typeMask;
                        }
                    } else {
                        this.validPasses.bits = this.validPasses.bits & (~typeMask);
                    }
                } else {
                    // A present node of a low type requires a pass that uses it. For types 0, 2
                    // and 3, each remaining pass is also checked against the node's current
                    // square.
                    this.validPasses.bits = this.validPasses.bits & typeMask;
                    if (type == 0 || type == 2 || type == 3) {
                        for (int i = 0; i < this.passes.length; i++) {
                            if ((this.validPasses.bits & (1L << i)) == 0) {
                                continue;
                            }
                            int slot = sn.index;
                            // remove the pass if its square cannot be reached from the node's square.
                            if (SymbolInfo.adjacency[slot][this.passes[i].extra[type]]
                                    == -3) {
                                this.validPasses.bits = this.validPasses.bits & ~(1L << i);
                            }
                        }
                    }
                }
            } else {
                // The remaining tags are below -2 on a type that is not captured. Every pass of
                // the type is tested, including ones already cleared, and this time the lookup
                // goes from the pass's square to the node's square.
                for (int i = 0; i < this.passes.length; i++) {
                    if ((typeMask & (1L << i)) == 0) {
                        continue;
                    }
                    // remove the pass if the node's square cannot be reached from its square.
                    final int slot = this.passes[i].extra[type];
                    if (SymbolInfo.adjacency[slot][sn.index] == -3) {
                        this.validPasses.bits = this.validPasses.bits & ~(1L << i);
                    }
                }
            }

            // closed nodes keep only the passes that use the node's square.
            if (sn.closed) {
                // Because the slot mask is a subset of the type mask, the subtraction gives the
                // passes that use this type in another slot. For example, masks = 0b1110 and
                // colorMask = 0b0110 give 0b1000, so only pass 3 is cleared, and passes that do
                // not use the type stay.
                long mask = this.colorMasks[type][((SquareData) sn.graph.state.data).sq];
                mask = this.masks[type].bits - mask;
                this.validPasses.bits = this.validPasses.bits & (~mask);
            }
        }

        if (this.validPasses.bits == 0) {
            return 2;
        }
        // Propagation runs only on a real change and gets the old set, so it can tell which types
        // lost or gained full coverage.
        return (existing == this.validPasses.bits) ? 0 : this.propagate(existing);
    }

    // propagates a change of the valid passes to the nodes, recording it in the position state.
    private long propagate(final long existingFilter) {
        for (int type : this.typeMasks) {
            if (type == 0) {
                int branch = this.selectBranch(existingFilter);
                if (branch != -1) {
                    this.pendingBranches.add(branch);
                }
            } else {
                long mask = this.masks[type].bits;
                // Only types below 8 are released. The first test shows the type was used before
                // and the second shows that no valid pass uses it now.
                if ((type < 8) && ((mask & existingFilter) != 0) && ((mask & this.validPasses.bits) == 0)) {
                    SearchNode n = this.searcher.board.nodes[this.tableIndex][type];
                    if (n.tag == -3) {
                        n.tag = -2;
                        this.positionState.releasedTypes.add(type);
                    } else if (n.tag == -1) {
                        return 2;
                    }
                } else if ((this.validPasses.bits & mask) == this.validPasses.bits) {
                    SearchNode n = this.searcher.board.nodes[this.tableIndex][type];
                    if ((n.tag != -3) && (n.tag != -1)) {
                        return 2;
                    }
                    // The slot is read from one valid pass. The next test checks every valid pass
                    // against that slot's mask, so the choice matters only when they all agree.
                    Candidate p = this.passes[IntArrays.trailingZeroIndex(this.validPasses.bits)];
                    int slot = p.valueIndex[type];
                    long slotMask = this.colorMasks[type][slot];
                    // Coverage of the type is new, since before the change some pass did not use
                    // it.
                    if ((existingFilter & mask) != existingFilter) {
                        // A node on an index from 16 to 23 is moved to the type's home square for
                        // this variant, except in variant 5.
                        if (this.variant != 5 && n.index >= 16 && n.index <= 23) {
                            n.index = SymbolInfo.homeSquares[type][this.variant];
                        }
                        if ((this.validPasses.bits & slotMask) == this.validPasses.bits) {
                            this.evaluator.expandLogged(n, slot, this.variant, new PropagationLog(this.positionState));
                        } else {
                            // The passes disagree on the slot, so the node is only marked present.
                            n.tag = -1;
                        }
                    } else if (((this.validPasses.bits & slotMask) == this.validPasses.bits)
                            && ((existingFilter & slotMask) != existingFilter)) {
                        this.evaluator.expandLogged(n, slot, this.variant, new PropagationLog(this.positionState));
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Types 8 to 15 that the strategy assigns to this variant must be used by every valid pass,
     * and types assigned elsewhere must be used by none. onAccept runs afterwards even when
     * nothing changed.
     */
    @Override
    public final long applyStrategy(final StrategyKey sk, MoveContext mc) {
        if (this.passes.length == 0) {
            return 0;
        }
        // the man types 8 to 15 that the strategy assigns to this variant.
        long mask = 0;
        for (int type = 8; type <= 15; type++) {
            if (sk.moves[type] == this.variant) {
                mask |= 1L << type;
            }
        }

        // emask: passes using a type assigned elsewhere. cmask: passes using all assigned types.
        long emask = 0;
        // cmask starts as all ones, so when the strategy assigns no type to this variant, it keeps
        // every pass. For example, with types 9 and 11 assigned, only passes that use both and
        // none of 8, 10 and 12 to 15 survive.
        long cmask = -1;
        for (int i = 8; i <= 15; i++) {
            if ((mask & (1 << i)) != 0) {
                cmask = cmask & this.masks[i].bits;
            } else {
                emask = emask | this.masks[i].bits;
            }
        }

        long existing = this.validPasses.bits;

        // The backup and the changes are made only when some valid pass is in emask or outside
        // cmask.
        if ((((this.validPasses.bits & emask) != 0)) || ((this.validPasses.bits & cmask) != this.validPasses.bits)) {
            // make a backup if there is a tx.
            this.prepare(mc);
            // clear the applicable entries from the valid passes
            this.validPasses.bits = this.validPasses.bits & (~emask);
            this.validPasses.bits = this.validPasses.bits & (cmask);

            if (this.validPasses.bits == 0) {
                return 2;
            }
        }

        return this.onAccept(this.typeMasks, existing, mc);
    }

    /**
     * Only for variant 0. Keeps the passes whose type 0 square, extra[0], equals the square of the
     * first node.
     */
    @Override
    public final long applyFirstNodeSquare(SearchNode[] ps, MoveContext mc) {
        assert (this.variant == 0);
        long existing = this.validPasses.bits;
        // remove the passes whose type 0 square differs from the first node's square.
        int si = ps[0].index;
        for (int i = 0; i < this.passes.length; i++) {
            // skip PASSes that are already removed.
            if ((this.validPasses.bits & (1L << i)) == 0) {
                continue;
            }
            if (si != this.passes[i].extra[0]) {
                // make a backup if there is a tx.
                this.prepare(mc);
                this.validPasses.bits = this.validPasses.bits & (~(1L << i));
            }
        }
        return this.checkRemaining(existing, mc);
    }

    /**
     * Removes the passes that put this type on its start square for this color. colorMasks is
     * indexed here by that square.
     */
    @Override
    public final long excludeStartSquare(int type, MoveContext mc) {
        long orig = this.validPasses.bits;
        int p = StartPosition.squares[this.tableIndex][type];
        long nmask = this.colorMasks[type][p];
        if ((this.validPasses.bits & ~nmask) != this.validPasses.bits) {
            this.prepare(mc);
            this.validPasses.bits = this.validPasses.bits & (~nmask);
        }
        return this.checkRemaining(orig, mc);
    }

    /**
     * Returns 2 when the set is empty and 0 when it equals orig. Otherwise it returns onAccept
     * over all assignments, with 0x10 OR-ed in to flag the change.
     */
    private long checkRemaining(long orig, MoveContext mc) {
        // if no passes are still allowed, then the other plans are not
        // satisfiable anyway!
        if (this.validPasses.bits == 0) {
            return 2;
        }
        if (orig == this.validPasses.bits) {
            return 0;
        } else {
            return this.onAccept(this.assignments, orig, mc) | 0x10L;
        }
    }

    /**
     * The node's kind selects the type mask. Tag -2 drops the passes that use the node, and any
     * other tag is asserted to be -1 and keeps only those passes.
     */
    @Override
    public final long applyNodeTag(SearchNode sn, MoveContext mc) {
        LongBits mask = this.masks[sn.kind];
        long existing = this.validPasses.bits;
        if (sn.tag == -2) {
            // remove the passes that use this node.
            if ((this.validPasses.bits & ~mask.bits) != this.validPasses.bits) {
                this.prepare(mc);
                this.validPasses.bits = this.validPasses.bits & ~mask.bits;
            }
        } else {
            assert (sn.tag == -1);
            // keep only the passes that use this node.
            if ((this.validPasses.bits & mask.bits) != this.validPasses.bits) {
                this.prepare(mc);
                this.validPasses.bits = this.validPasses.bits & mask.bits;
            }
        }
        return this.checkRemaining(existing, mc);
    }

    /**
     * Unlike the closed-node step in applyConditions, this also drops the valid passes that do not
     * use the node's type at all.
     */
    @Override
    public final long applyClosedNode(SearchNode sn, MoveContext mc) {
        // keep only the passes that use the node's square.
        long w = this.colorMasks[sn.kind][((SquareData) sn.graph.state.data).sq];
        long existing = this.validPasses.bits;
        if ((this.validPasses.bits & w) != this.validPasses.bits) {
            // make a backup copy if there is a tx.
            this.prepare(mc);
            this.validPasses.bits = this.validPasses.bits & w;
        }
        return this.checkRemaining(existing, mc);
    }

    @Override
    public final long applyOccupiedNodes(SearchNode[] n, MoveContext mc) {
        // With no passes, any node placement is accepted. Otherwise the backup is taken before the
        // loop, whether or not a pass is then removed.
        if (this.passes.length == 0) {
            return 0;
        }
        long existing = this.validPasses.bits;
        this.prepare(mc);
        for (int i = 0; i < this.passes.length; i++) {
            // don't consider the entries that have been removed
            if ((this.validPasses.bits & (1L << i)) == 0) {
                continue;
            }
            // a node on a different square than the pass requires (-1: any)
            // invalidates the pass.
            Pass p = this.passes[i];
            for (SearchNode sn : n) {
                // For example, a node of kind 2 on square 40 removes a pass whose extra[2] is 41
                // and keeps one whose extra[2] is 40 or -1.
                if ((sn.index != p.extra[sn.kind]) && (p.extra[sn.kind] != -1)) {
                    // invalidate the pass.
                    this.validPasses.bits = this.validPasses.bits & ~(1L << i);
                }
            }
        }
        return this.checkRemaining(existing, mc);
    }

    /**
     * Without passes, the free costs are the sums of countA and countB over the assigned nodes,
     * which are asserted to be up to date. With passes, each valid pass is recomputed against the
     * nodes, and the lowest move cost and the lowest capture cost are kept; they may come from
     * different passes.
     */
    @Override
    public final void computeFreeCosts(SearchNode[] nodes) {
        if (this.passes.length == 0) {
            int moveCount = 0;
            int captureCount = 0;
            for (int i : this.assignments) {
                SearchNode n = nodes[i];
                assert (n.countA == n.countPlaced());
                assert (n.countB == n.computeCost());
                moveCount += n.countA;
                captureCount += n.countB;
            }
            this.freeMoves = moveCount;
            this.freeCaptures = captureCount;
        } else {
            // Sentinel starting values. They remain when no valid pass exists.
            this.freeMoves = 2222;
            this.freeCaptures = 3333;
            // recompute the valid passes and keep the lowest costs.
            for (int i = 0; i < this.passes.length; i++) {
                if ((this.validPasses.bits & (1L << i)) == 0) {
                    continue;
                }
                Candidate p = this.passes[i];
                p.recompute(nodes, null);
                if (p.moveCost < this.freeMoves) {
                    this.freeMoves = p.moveCost;
                }
                if (p.captureCost < this.freeCaptures) {
                    this.freeCaptures = p.captureCost;
                }
            }
        }
    }

    /**
     * Uses the pass costs already computed, without recomputing them. When the cheapest valid pass
     * needs more than the free costs, commitAllocation gets the excess. For example, freeMoves 5
     * and minMoves 7 give a move delta of 2.
     */
    @Override
    public final long checkCosts(MoveContext mc) {
        if (this.passes.length > 0) {
            int minMoves = 2222;
            int minCaptures = 3333;
            for (int i = 0; i < this.passes.length; i++) {
                if ((this.validPasses.bits & (1L << i)) == 0) {
                    continue;
                }
                Candidate p = this.passes[i];
                if (p.moveCost < minMoves) {
                    minMoves = p.moveCost;
                }
                if (p.captureCost < minCaptures) {
                    minCaptures = p.captureCost;
                }
            }
            if (minMoves > this.freeMoves || minCaptures > this.freeCaptures) {
                return this.commitAllocation(minMoves - this.freeMoves, minCaptures - this.freeCaptures, mc, 0);
            }
        }
        return 0;
    }

    /**
     * Like computeFreeCosts, but it also removes the passes whose recomputed cost exceeds the free
     * cost plus the searcher's budget, and reports any removal through onAccept. The minimum costs
     * found are then checked against the free costs as in checkCosts.
     */
    @Override
    public final long recomputeCosts(final SearchNode[] nodes, MoveContext mc) {
        long existing;
        int minMoves = 0;
        int minCaptures = 0;
        // Holds the onAccept result, with 0x10, after passes are removed, and is passed to
        // commitAllocation as its last argument.
        int mmBudgetExhaustedFlag = 0;
        if (this.passes.length == 0) {
            // without passes, the costs are the sums over the assigned nodes.
            for (int i = 0; i < this.assignments.length; i++) {
                SearchNode n = nodes[this.assignments[i]];
                assert (n.countA == n.countPlaced());
                assert (n.countB == n.computeCost());
                minMoves += n.countA;
                minCaptures += n.countB;
            }
        } else {
            minMoves = 2222;
            minCaptures = 3333;
            existing = this.validPasses.bits;
            for (int i = 0; i < this.passes.length; i++) {
                if ((this.validPasses.bits & (1L << i)) == 0) {
                    continue;
                }
                Candidate p = this.passes[i];
                p.recompute(nodes, mc);
                // remove the pass if it exceeds the budget on top of the free costs.
                if ((p.moveCost > (this.freeMoves + this.searcher.mmBudget) || (p.captureCost > (this.freeCaptures + this.searcher.mcBudget)))) {
                    this.prepare(mc);
                    this.validPasses.bits = this.validPasses.bits & (~(1L << i));
                }
                if (p.moveCost < minMoves) {
                    minMoves = p.moveCost;
                }
                if (p.captureCost < minCaptures) {
                    minCaptures = p.captureCost;
                }
            }
            if (this.validPasses.bits == 0) {
                return 2;
            }
            if (existing != this.validPasses.bits) {
                // The long result of onAccept is narrowed to int here.
                mmBudgetExhaustedFlag = (int) (this.onAccept(this.assignments, existing, mc) | 0x10L);
            }
        }
        if ((minMoves > this.freeMoves) || (minCaptures > this.freeCaptures)) {
            return this.commitAllocation(minMoves - this.freeMoves, minCaptures - this.freeCaptures, mc, mmBudgetExhaustedFlag);
        }
        return 0;
    }

    /**
     * Returns 2 instead of changing anything when every valid pass uses type t. When only some do,
     * they are removed and onAccept runs with 0x10 set. When none do, it returns 0.
     */
    @Override
    public final long excludeType(int t, MoveContext mc) {
        if (this.passes.length == 0) {
            return 0;
        }
        // remove all passes that use the given man type.
        final long mask = this.masks[t].bits;
        final long existing = this.validPasses.bits;
        if ((this.validPasses.bits & mask) > 0) {
            if ((this.validPasses.bits & (~mask)) == 0) {
                return 2;
            }
            // make the change locally before further use.
            this.prepare(mc);
            this.validPasses.bits = this.validPasses.bits & (~mask);
            // do a change notification.
            return this.onAccept(this.assignments, existing, mc) | 0x10L;
        }
        return 0;
    }

    @Override
    // saves the current state into the backup slot of the move context, if there is one.
    protected final void prepare(MoveContext mc) {
        // takeSlot returns null when the move context has no backup slot for this variant; nothing
        // is saved then.
        PassBackup bs = mc.takeSlot(this.variant);
        if (bs != null) {
            bs.allocatedMoves = this.freeMoves;
            bs.allocatedCaptures = this.freeCaptures;
            bs.getPassFilters()[0] = this.validPasses.bits;
        }
    }

    @Override
    public final long pruneToBudget(MoveContext notifications, final boolean prune) {
        int thresholdMoves = this.searcher.mmBudget + this.freeMoves;
        int thresholdCaptures = this.searcher.mcBudget + this.freeCaptures;

        long mask = this.validPasses.bits;
        // The minimums start at the free costs, so the costs reserved below never exceed them.
        int minMoves = this.freeMoves;
        int minCaptures = this.freeCaptures;

        for (int i = 0; i < this.passes.length; i++) {
            // skip if the PASS no longer matches.
            if ((this.validPasses.bits & (1L << i)) == 0) {
                continue;
            }
            Candidate p = this.passes[i];
            // remove the PASS if it is above the budget allowance.
            if ((p.moveCost > thresholdMoves) || (p.captureCost > thresholdCaptures)) {
                mask = mask & ~(1L << i);
                continue;
            }
            if (p.moveCost < minMoves) {
                minMoves = p.moveCost;
            }
            if (p.captureCost < minCaptures) {
                minCaptures = p.captureCost;
            }
        }
        if (mask == this.validPasses.bits) {
            return 0;
        }
        // no PASS remains.
        if (mask <= 0) {
            return 2;
        }
        if (prune) {
            this.prepare(notifications);
        }
        long existing = this.validPasses.bits;
        this.validPasses.bits = mask;
        // The old set is kept so onAccept can compare coverage. Its result is combined with the
        // costs that reserveFree reserves for the cheapest survivors.
        long re = this.onAccept(this.assignments, existing, notifications);
        return re | this.reserveFree(true, minMoves, minCaptures);
    }

    /**
     * Does the same per-type work as propagate, but records each tag change in the move context so
     * it can be undone, and expands through expandNode with the searcher's budget and limit.
     * Closed nodes are not expanded. The types of 8 or more that were handled are expanded
     * together once the loop ends. Returns 2 when a node's tag contradicts the new set, and 0
     * otherwise.
     */
    private long onAccept(final int[] assignments, final long existingFilter, final MoveContext notifications) {
        assert (this.validPasses.bits > 0);

        // man types from 8 up whose nodes were expanded.
        int receiptFlags = 0;
        for (int type : assignments) {
            if (type == 0) {
                this.releaseRemaining(existingFilter, notifications);
            } else {
                long mask = this.masks[type].bits;
                if ((type < 8) && ((mask & existingFilter) != 0) && ((mask & this.validPasses.bits) == 0)) {
                    // no remaining pass uses this node any more.
                    SearchNode n = this.searcher.board.nodes[this.tableIndex][type];
                    if (n.tag == -3) {
                        // The old tag is recorded before the change so that it can be undone.
                        notifications.record(type, n.tag);
                        n.tag = -2;
                    } else if (n.tag == -1) {
                        return 2;
                    }
                } else if ((this.validPasses.bits & mask) == this.validPasses.bits) {
                    // every remaining pass uses this node.
                    SearchNode n = this.searcher.board.nodes[this.tableIndex][type];
                    if ((n.tag != -3) && (n.tag != -1)) {
                        return 2;
                    }
                    int pi = IntArrays.trailingZeroIndex(this.validPasses.bits);
                    Candidate p = this.passes[pi];
                    int slot = p.valueIndex[type];
                    long slotMask = this.colorMasks[type][slot];
                    if ((existingFilter & mask) != existingFilter) {
                        int tag = n.tag;
                        if ((this.validPasses.bits & slotMask) == this.validPasses.bits) {
                            if (!n.closed) {
                                this.evaluator.expandNode(n, slot, this.variant, notifications, this.searcher.board, this.searcher.mmBudget, this.searcher.config.limit);
                                if (type >= 8) {
                                    receiptFlags = receiptFlags | (1 << type);
                                }
                            }
                        } else {
                            notifications.recordTag(n.kind, tag);
                            n.tag = -1;
                        }
                    } else if (((this.validPasses.bits & slotMask) == this.validPasses.bits)
                            && ((existingFilter & slotMask) != existingFilter)) {
                        if (!n.closed) {
                            this.evaluator.expandNode(n, slot, this.variant, notifications, this.searcher.board, this.searcher.mmBudget, this.searcher.config.limit);
                        }
                        if (type >= 8) {
                            receiptFlags = receiptFlags | (1 << type);
                        }
                    }
                }
            }
        }
        // The deferred batch expansion for the collected high types.
        if (receiptFlags != 0) {
            this.evaluator.expandNodes(receiptFlags, this.tableIndex, notifications, this.searcher.board, this.searcher.mmBudget, this.searcher.config.limit);
        }
        return 0;
    }

    /**
     * Pushes onto the move list the branch that selectBranch finds for type 0, but only while the
     * type 0 node of this color is off the indices 0, 24 and 25.
     */
    private void releaseRemaining(final long existingFilter, MoveContext notifications) {
        // nothing to do while the type 0 node is on the square 0, 24 or 25.
        if ((this.searcher.board.nodes[this.tableIndex][0].index != 0) && (this.searcher.board.nodes[this.tableIndex][0].index != 24) && (this.searcher.board.nodes[this.tableIndex][0].index != 25)) {
            int branch = this.selectBranch(existingFilter);
            if (branch != -1) {
                notifications.moveList.push(branch);
            }
        }
    }

    /**
     * Checks the indices 24, 25 and 0 in that order and picks the first where, before the change,
     * not all passes put type 0 there but now all valid ones do; the results are 4, 2 and 1. For
     * example, existing 0b111, specialMasks[24] 0b011 and valid 0b011 give 4. With no match, it
     * returns -1.
     */
    private int selectBranch(long existingFilter) {
        int branch = -1;
        if ((existingFilter & this.specialMasks[24]) != existingFilter && (this.validPasses.bits & this.specialMasks[24]) == this.validPasses.bits) {
            branch = 4;
        } else if ((existingFilter & this.specialMasks[25]) != existingFilter && (this.validPasses.bits & this.specialMasks[25]) == this.validPasses.bits) {
            branch = 2;
        } else if ((existingFilter & this.specialMasks[0]) != existingFilter && (this.validPasses.bits & this.specialMasks[0]) == this.validPasses.bits) {
            branch = 1;
        }
        return branch;
    }

    @Override
    public final boolean isFeasible(int pawnType) {
        // true if some valid pass does not use this man type.
        return (this.validPasses.bits & ~this.masks[pawnType].bits) != 0;
    }

    @Override
    public final boolean isCompatible(int type, int slot) {
        // True when at least one valid pass puts this type in this slot.
        return (this.validPasses.bits & this.colorMasks[type][slot]) != 0;
    }

    @Override
    public final int countOf(int type) {
        // the first slot of the type that all valid passes use, or -1.
        int[] e = this.rowCache[type];
        int result = -1;
        for (int i = 0; i < e.length; i++) {
            int slot = e[i];
            if ((this.validPasses.bits & ~this.colorMasks[type][slot]) == 0) {
                result = slot;
                break;
            }
        }
        return result;
    }

    /**
     * Passes over either extended limit are skipped. Positions below 34 are ignored, and each
     * other position's type is placed on its node's current index when that index lies from 34 to
     * 289, or else on the pass's position. The grouping relies on the equals and hashCode of
     * PawnVariation.
     */
    @Override
    public final Collection collectRange(final SearchNode[] sn, final int dm, final int dc) {
        // groups the valid passes within the extended budget by the squares they lead to,
        // keeping the lowest costs per group.
        Map<PawnVariation, EquivalenceClass> ps = new HashMap<PawnVariation, EquivalenceClass>();
        int mlimit = this.freeMoves + dm;
        int climit = this.freeCaptures + dc;
        for (int i = 0; i < this.passes.length; i++) {
            if ((this.validPasses.bits & (1L << i)) == 0) {
                continue;
            }
            Candidate p = this.passes[i];
            if ((p.moveCost > mlimit) || (p.captureCost > climit)) {
                continue;
            }
            PawnVariation pos = new PawnVariation(this.tableIndex);
            for (int j : p.positions) {
                if (j < 34) {
                    continue;
                }
                int type = SymbolInfo.groupTable[j];
                if ((sn[type].index >= 34) && (sn[type].index <= 289)) {
                    pos.squares[type] = sn[type].index;
                } else {
                    pos.squares[type] = j;
                }
            }
            EquivalenceClass osp = ps.get(pos);
            if (osp == null) {
                // The key is copied; each pass starts from a new pos.
                ps.put(new PawnVariation(this.tableIndex, pos.squares),
                        new EquivalenceClass(this.tableIndex, pos.squares, p.moveCost, p.captureCost));
            } else {
                // mmBudget and mcBudget of each group hold the lowest move and capture costs among
                // its passes.
                if (p.moveCost < osp.mmBudget) {
                    osp.mmBudget = p.moveCost;
                }
                if (p.captureCost < osp.mcBudget) {
                    osp.mcBudget = p.captureCost;
                }
            }
        }
        return ps.values();
    }

    /**
     * Combines the superclass hash with the per-type masks and the valid set. colorMasks and
     * specialMasks take no part, and equals below compares the same fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = result * prime + Arrays.hashCode(this.masks);
        return result * prime + ((this.validPasses == null) ? 0 : this.validPasses.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        PassPropagator other = (PassPropagator) obj;
        if (!Arrays.equals(this.masks, other.masks)) return false;
        if (this.validPasses == null) {
            if (other.validPasses != null) return false;
        } else if (!this.validPasses.equals(other.validPasses)) return false;
        return true;
    }

    @Override
    public String toString() {
        if (this.passes.length == 0) {
            return super.toString();
        }

        StringBuilder b = new StringBuilder(super.toString());
        int n = 0;
        for (int i = 0; i < this.passes.length; i++) {
            if ((this.validPasses.bits & (1L << i)) != 0) {
                n++;
            }
        }
        b.append("Still valid PASS: " + n + "/" + this.passes.length + ":\n");

        for (int i = 0; i < this.passes.length; i++) {
            if ((this.validPasses.bits & (1L << i)) != 0) {
                b.append("  " + i + ": " + this.passes[i]);
            }
        }
        return b.toString();
    }
}
