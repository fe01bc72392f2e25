/*
 * Keeps the search state of one side: six PathPlan slots plus free-move and free-capture counters
 * that must stay equal to fixed limits minus the slot totals (see checkCounts). makeMove and
 * validateMoves hand work to the slots, which write undo data into a MoveContext and return a bit
 * mask where 2 means illegal, 0xc asks for settling and 0x10 asks for a local update. settle runs
 * all slots until none reports a change, then may store the result in the pass cache. restoreState
 * and applyState use that MoveContext to roll the slots, counters and side nodes back.
 */
package ch.alnono.engine.state;

import ch.alnono.game.state.Searcher;
import ch.alnono.search.state.ColoringState;
import ch.alnono.search.state.PassBackup;
import ch.alnono.search.state.PassPropagator;
import ch.alnono.search.state.PathPlan;
import ch.alnono.a.a.plan.pass.PassSet;
import ch.alnono.engine.search.core.propagation.Context;
import ch.alnono.engine.search.core.propagation.LogEntry;
import ch.alnono.engine.search.core.table.PathTable;
import ch.alnono.cache.paging.PassCache;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.util.logging.Level;
import ch.alnono.commons.bitset.SearchUtils;
import ch.alnono.commons.collections.Node;
import ch.alnono.ppm.condition.PpmConditionSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Workspace implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(Workspace.class);

    // counter transitions are only logged when assertions are enabled
    private static final boolean ASSERTS_ON = Workspace.class.desiredAssertionStatus();

    /**
     * Index of the side within Searcher.sides and PathTable.nodes.
     */
    private int side;
    /**
     * Total of freeMoves plus the freeMoves of every slot, held by the invariant in checkCounts.
     */
    private int pieceLimit;
    /**
     * Total of freeCaptures, pendingCount and the freeCaptures of every slot.
     */
    private int capacity;
    /**
     * Lowered by one on each capture move; restoreState can put back the value saved in
     * MoveContext.lastCount.
     */
    private int pendingCount;

    public PathPlan[] slots;

    //free move and capture counters of this side
    public int freeMoves;
    public int freeCaptures;

    public final PathTable context;
    public Context tableEntry;

    /**
     * Maps a node kind to one of the six slot indices.
     */
    private final int[] pieceIndex;

    /**
     * Its freeMoves is passed to the cache in settle, so it must be set before a settle can reach
     * that store.
     */
    public Workspace next;
    private transient PassCache cache;

    public Workspace(Searcher parts, PathTable ctx, int side, Context tctx, int[] pieceToPass) {
        context = ctx;
        this.side = side;
        pieceLimit = parts.board.limits[side];
        // Starts from 16 minus a per-row count taken from the board.
        capacity = 16 - parts.board.counts.values[RowMap.rowOf[side]];
        pendingCount = parts.sides[RowMap.rowOf[side]].info.count;
        tableEntry = tctx;

        pieceIndex = pieceToPass;
        slots = new PathPlan[6];

        PassSet[] passSets = parts.sides[side].passSets;
        for (int i = 0; i <= 5; i++) {
            PassSet pc = passSets[i];
            // Every slot gets this Workspace as a back-reference; pass sets of at most 64 passes
            // use PassPropagator and larger ones use ColoringState.
            slots[i] = pc.passes.length <= 64 ? new PassPropagator(pc, parts, this) : new ColoringState(pc, parts, this);
        }

        freeMoves = parts.sides[side].initialFreeMoves;
        freeCaptures = parts.sides[side].initialFreeCaptures;

        cache = new PassCache(side, parts);

        assert checkCounts();
    }

    /**
     * Stops at the first slot that returns exactly 2 and reports 2; any other result from any slot
     * is ignored and gives 0.
     */
    public final long propagate(PpmConditionSet assigned, long limit) {
        long res;
        for (int i = 0; i <= 5; i++)
            if ((res = slots[i].costWithLimit(assigned, limit)) == 2L) {
                return 2L;
            }
        return 0;
    }

    /**
     * Uses applyMoveFlags for nothing; mCost keeps freeMoves from before any slot work so settle
     * can see whether it fell across the cache threshold.
     */
    public final boolean validateMoves(MoveContext ssssb, SearchNode[] hues, int applyMoveFlags) {
        long res = 0;
        int check = 0;
        List<PathPlan> cargo = new ArrayList<>(hues.length);

        //collect each slot touched by the given nodes once
        for (SearchNode hue : hues) {
            // A bit per slot removes duplicates; for example, kinds mapping to slots 1, 3, 1 give
            // check 0b1010 and two slots in cargo.
            if ((check & 1 << pieceIndex[hue.kind]) == 0) {
                check |= 1 << pieceIndex[hue.kind];
                cargo.add(slots[pieceIndex[hue.kind]]);
            }
        }

        // Taken before the slots run, because penaltyOf and costOfAll may change the counters.
        int mCost = freeMoves;
        for (PathPlan slot : cargo) {
            res |= slot.penaltyOf(hues, ssssb);
            res |= slot.costOfAll(context.nodes[side], ssssb);
        }

        //if any of the moves has a problem then define group as illegal
        if ((res & 2L) != 0) {
            assert checkCounts();
            return false;
        }

        //settle the slots when further propagation is required
        if ((res & 0xcL) != 0) {
            if (!settle(ssssb, mCost)) {
                assert checkCounts();
                return false;
            }
        }

        assert checkCounts();

        return true;
    }

    /**
     * When complete is true, the context is emptied first, so the undo data covers only this move.
     */
    public final boolean makeMove(MoveContext moveControl, SearchNode idx, int deltaFlags, boolean complete) {
        assert idx.side == side && deltaFlags != 0;
        int mCost = freeMoves;

        int turn = idx.kind;
        if (complete) {
            moveControl.reset();
        }

        long res = 0;
        PathPlan cargo = slots[pieceIndex[turn]];

        // The saved count lets restoreState undo the decrement; raising freeCaptures as
        // pendingCount falls keeps their sum, and so the capacity invariant, the same (pending 3
        // and free 1 become 2 and 2).
        if ((deltaFlags & 4) != 0) {
            moveControl.lastCount = pendingCount--;
            freeCaptures++;
        }
        if ((deltaFlags & 8) != 0) {
            res |= cargo.deltaOf(context.nodes[side], moveControl);
        }
        if ((deltaFlags & 0x20) != 0) {
            res |= cargo.costOfItem(idx, moveControl);
        }
        if ((deltaFlags & 1) != 0) {
            assert idx.tag != -1 && idx.tag != -3;
            res |= cargo.costOfIndex(turn, moveControl);
        }
        if ((deltaFlags & 0x40) != 0) {
            res |= cargo.deltaOfItem(idx, moveControl);
        }
        if ((deltaFlags & 0x800) != 0) {
            res |= cargo.deltaOfIndex(idx.kind, moveControl);
        }

        //if the move is illegal there is no point propagating, or applying any further
        if ((res & 2L) != 0) {
            assert checkCounts();
            return false;
        }

        //propagate over all nodes of the side, or only within the slot when a partial update was reported
        if ((deltaFlags & 0x7df) != 0) {
            res |= cargo.costOfAll(context.nodes[side], moveControl);
        } else if ((res & 0x10L) != 0) {
            res |= cargo.costFor(moveControl);
        }

        //if the propagation has a problem then define group as illegal
        if ((res & 2L) != 0) {
            assert checkCounts();
            return false;
        }
        if ((res & 0xcL) != 0) {
            if (!settle(moveControl, mCost)) {
                assert checkCounts();
                return false;
            }
        }
        assert checkCounts();

        return true;
    }

    /**
     * Runs whole passes over all six slots until one pass returns 0, and leaves at once on an
     * illegal result; mCost is freeMoves from before the move.
     */
    private boolean settle(MoveContext moveControl, int mCost) {
        long res;
        //loop while additional updates come in
        do {
            res = 0;
            for (PathPlan slot : slots) {
                res |= slot.costWithFlag(moveControl, true);
                if ((res & 2L) != 0)
                    return false;
            }
        } while (res != 0);

        //store the settled state when the free moves fell from at least two to below two
        if (mCost >= 2 && freeMoves < 2) {
            cache.store(moveControl, context, freeMoves, next.freeMoves);
        }
        assert checkCounts();
        return true;
    }

    /**
     * Writes each saved tag back into the side's node and clears the entry to -1000, so the same
     * context can record again; then, for each history entry, it undoes the node change and
     * reopens the node.
     */
    public final void applyState(MoveContext cargo) {
        for (int i = 0; i < cargo.savedCosts.length; i++) {
            int v = cargo.savedCosts[i];
            if (v != -1000) {
                context.nodes[side][i].tag = v;
            }
            cargo.savedCosts[i] = -1000;
        }

        for (Node t = cargo.history.head; t != null; t = t.getNext()) {
            LogEntry state = (LogEntry) t.item;
            SearchNode node = context.nodes[side][state.nodeIndex];

            if (state.node != null) {
                // Passes the counts from before the logged change, found by taking the logged
                // deltas off the current counts.
                node.discardNode(state.node.getNode(), node.countA - state.deltaA, node.countB - state.deltaB);
            }
            node.index = state.index;
            node.closed = false;

            assert node.countPlaced() == node.countB;
            assert node.computeCost() == node.countA;
        }
    }

    public final void restoreState(MoveContext moveControl) {
        // A value of -1 means no capture was made since reset, so pendingCount stays as it is.
        if (moveControl.lastCount >= 0) {
            pendingCount = moveControl.lastCount;
        }

        //restore the values of the main counters for the side
        int mB = 0;
        int cB = 0;
        PassBackup[] snapshot = moveControl.getSlots();
        // Counters are worked out again from the restored slot totals rather than undone step by
        // step; for example, pieceLimit 10 with slot totals of 7 gives freeMoves 3.
        for (int i = 0; i <= 5; i++) {
            PassBackup bp = snapshot[i];
            PathPlan node = slots[i];
            if (bp != null) {
                node.restoreState(bp);
            }

            //add to counters
            mB += node.freeMoves;
            cB += node.freeCaptures;
        }

        if (ASSERTS_ON) {
            SearchUtils.logAt(LOG, Level.DEBUG, "Restore freeM: {}->{}. " +
                    "freeC: {}->{}", freeMoves, (pieceLimit - mB), freeCaptures, (capacity - pendingCount - cB));
        }
        freeMoves = pieceLimit - mB;
        freeCaptures = capacity - pendingCount - cB;
        // Only the log is cleared; savedCosts and history stay for applyState.
        moveControl.moveList.clear();

        assert freeMoves >= 0;
        assert freeCaptures >= 0;
    }

    /**
     * Sets both counters from the slot totals and returns the same illegal code 2 as the slots
     * when either one is negative.
     */
    public final long initCounts() {
        int mB = 0;
        int cB = 0;
        for (PathPlan bite : slots) {
            mB += bite.freeMoves;
            cB += bite.freeCaptures;
        }
        freeMoves = pieceLimit - mB;
        freeCaptures = capacity - pendingCount - cB;
        if (ASSERTS_ON) {
            SearchUtils.logAt(LOG, Level.DEBUG, "Init freeM: {}. freeC: {}", freeMoves, freeCaptures);
        }
        if (freeMoves < 0 || freeCaptures < 0) {
            return 2L;
        }
        return 0;
    }

    /**
     * Only called inside assert statements, so it runs only when assertions are enabled.
     */
    private boolean checkCounts() {
        int mB = 0;
        int cB = 0;
        for (PathPlan bite : slots) {
            mB += bite.freeMoves;
            cB += bite.freeCaptures;
        }
        return mB + freeMoves == pieceLimit && cB + freeCaptures + pendingCount == capacity;
    }

    @Override
    public String toString() {
        return "SSS [freeMoves=" + freeMoves + ", freeCaptures=" + freeCaptures
                + ", numUnaBAtHC=" + pendingCount + "]";
    }

    @Override
    public int hashCode() {
        // Depends on the counters and slots, which makeMove and restoreState change, so the hash
        // of a Workspace changes along with its state; next and cache are not included.
        final int prime = 31;
        int result = 1;
        result = prime * result + side;
        result = prime * result + freeCaptures;
        result = prime * result + freeMoves;
        result = prime * result + capacity;
        result = prime * result + pieceLimit;
        result = prime * result + pendingCount;
        result = prime * result + Arrays.hashCode(pieceIndex);
        result = prime * result + Arrays.hashCode(slots);
        result = prime * result + (tableEntry == null ? 0 : tableEntry.hashCode());
        result = prime * result + (context == null ? 0 : context.hashCode());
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
        Workspace other = (Workspace) obj;
        if (side != other.side)
            return false;
        if (freeCaptures != other.freeCaptures)
            return false;
        if (freeMoves != other.freeMoves)
            return false;
        if (capacity != other.capacity)
            return false;
        if (pieceLimit != other.pieceLimit)
            return false;
        if (pendingCount != other.pendingCount)
            return false;
        if (!Arrays.equals(pieceIndex, other.pieceIndex))
            return false;
        if (!Arrays.equals(slots, other.slots))
            return false;
        if (tableEntry == null) {
            if (other.tableEntry != null)
                return false;
        } else if (!tableEntry.equals(other.tableEntry))
            return false;
        if (context == null) {
            if (other.context != null)
                return false;
        } else if (!context.equals(other.context))
            return false;
        return true;
    }
}
