/*
 * Chooses which pool task to return for one side from bits in that side's context flags, after
 * checking search nodes of that side and of a target side. createMove takes the first set bit from
 * a fixed priority list and passes a slot and a target side to one of two builders. Each builder
 * first checks a run of node conditions, then the target side's plan, then the own node's tag and
 * plan, and returns a task from the matching side's PssPool. The returned task is configured
 * through set, setSlot or setPage before it is handed back.
 */
package ch.alnono.engine.state;

import ch.alnono.b.c.b.a.position.MoveExecutor;
import ch.alnono.engine.core.search.context.Context;
import ch.alnono.engine.core.search.table.PathTable;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.tables.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.engine.core.search.tasks.slots.SlotStage;
import ch.alnono.engine.phases.PageStage;
import ch.alnono.game.state.Searcher;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.tasks.AbstractPssTask;
import ch.alnono.pss.tasks.PssPool;
import ch.alnono.search.state.PathPlan;

/**
 * Selects the move-generation task for a side whose context carries flags,
 * based on the state of the flagged search nodes of both sides.
 */
public final class MoveFactory {

	/** Board reference for move generation. */
    private Searcher board;

    /** Path table holding the search nodes of both sides. */
    private PathTable state;

    /** Array of context objects for white and black pieces. */
    private final Context[] pieces;

    /** Move generator pools for both sides. */
    private PssPool[] generators;

    /** Working memory structures for both sides. */
    private Workspace[] sides;

    /**
     * Constructs a MoveFactory with required dependencies.
     */
    protected MoveFactory(Searcher board, PathTable state, Context[] pieces,
                          PssPool[] generators, Workspace[] sides) {
        this.board = board;
        this.state = state;
        this.pieces = pieces;
        this.generators = generators;
        this.sides = sides;
    }

    /**
     * Creates a task for the given side based on the flags of its context.
     *
     * @param paneIndex the side whose flags are inspected
     * @return the selected task, or null if no handled flag is set
     */
    public final AbstractPssTask createMove(int paneIndex) {
        // Bits are checked in the order 4, 0x40000, 8, 0x80000, 2, 0x20000, and the first set bit
        // wins. For flags 0x40008, bit 4 is clear, so 0x40000 is taken and bit 8 is ignored for
        // this call. The low bits target the side itself; the high bits target the side found in
        // RowMap.rows.
        if ((pieces[paneIndex].flags & 4) != 0)
            return createPieceMove(paneIndex, 2, paneIndex);
        if ((pieces[paneIndex].flags & 0x40000) != 0)
            return createPieceMove(paneIndex, 2, RowMap.rows[paneIndex]);
        if ((pieces[paneIndex].flags & 8) != 0)
            return createPieceMove(paneIndex, 3, paneIndex);
        if ((pieces[paneIndex].flags & 0x80000) != 0)
            return createPieceMove(paneIndex, 3, RowMap.rows[paneIndex]);
        if ((pieces[paneIndex].flags & 2) != 0)
            return createCastlingMove(paneIndex, paneIndex);
        if ((pieces[paneIndex].flags & 0x20000) != 0)
            return createCastlingMove(paneIndex, RowMap.rows[paneIndex]);
        // Null also results when flags is nonzero but holds none of these six bits.
        return null;
    }

    private AbstractPssTask createPieceMove(int paneIndex, int slotIndex, int targetPieceIndex) {
        // Slot 2 looks for square class 0, and any other slot looks for 7. SymbolInfo.highBits
        // maps that class to the slot of the target side's node to inspect.
        int targetPiecePane = slotIndex == 2 ? 0 : 7;
        int searchInterval = SymbolInfo.highBits[targetPiecePane];
        SearchNode targetPieceNode = state.nodes[targetPieceIndex][searchInterval];
        SearchNode piecePathNode = state.nodes[paneIndex][slotIndex];

        // Any failed condition falls back to a value task marked false. The target node must have
        // countB 0, be at its own slot index and carry tag -1. The own node must carry tag -3 or
        // -1 and countA 1, and its next square must be in the expected class. Its graph.next must
        // equal graph.prev or follow it directly, and its index must not be 30 or 31, the indices
        // Castling.performCastle gives the slot-2 and slot-3 nodes.
        if (targetPieceNode.countB != 0
                || targetPieceNode.index != searchInterval
                || targetPieceNode.tag != -1
                || (piecePathNode.tag != -3 && piecePathNode.tag != -1)
                || Tables.squareInfo[((PssData)
                	piecePathNode.graph.next.item).sq] != targetPiecePane
                || (piecePathNode.graph.prev != piecePathNode.graph.next
                	&& piecePathNode.graph.prev.getNext() != piecePathNode.graph.next)
                || piecePathNode.countA != 1
                || piecePathNode.index == 30
                || piecePathNode.index == 31) {

            MoveExecutor executor = generators[paneIndex].nextValueTask();
            executor.set(slotIndex, targetPieceIndex, false);
            return executor;
        }

        // The target side's plan is consulted before the own side's, so a missing entry there
        // yields a copy task from the target side's pool even when the own side would need one
        // too.
        PathPlan targetPiecePlan = sides[targetPieceIndex].slots[5];
        int plannedSearchInterval = targetPiecePlan.countOf(searchInterval);

        if (plannedSearchInterval == -1) {
            SlotStage slotCopy = generators[targetPieceIndex].nextCopyTask();
            slotCopy.setSlot(searchInterval);
            return slotCopy;
        }

        // The mask has bits 26 to 29, 32 and 33 set, so a node at one of those indices gets the
        // pool's footer task before any mark or copy task.
        if ((0x33c000000L & 1L << piecePathNode.index) != 0L)
            return generators[paneIndex].getFooter();

        PathPlan activePiecePlan = sides[paneIndex].slots[0];
        // Looked up here, but only read once the tag -3 case has been ruled out.
        int activePiecePlannedSearchInterval = activePiecePlan.countOf(slotIndex);

        // A -3 tag takes priority over a missing own plan entry and yields a mark task for the
        // slot.
        if (piecePathNode.tag == -3) {
            PageStage pageSetup = generators[paneIndex].nextMarkTask();
            pageSetup.setPage(slotIndex);
            return pageSetup;
        }

        if (activePiecePlannedSearchInterval == -1) {
            SlotStage slotCopy = generators[paneIndex].nextCopyTask();
            slotCopy.setSlot(slotIndex);
            return slotCopy;
        }

        // Only when every check has passed is the value task marked true.
        MoveExecutor executor = generators[paneIndex].nextValueTask();
        executor.set(slotIndex, targetPieceIndex, true);
        return executor;
    }

    private AbstractPssTask createCastlingMove(int paneIndex, int targetPieceIndex) {
        // Same decision sequence as createPieceMove with fixed slots: node 11 on the target side,
        // node 1 on the own side, square class 3, and plan slots 5 and 1. There is no index 30/31
        // or mask check here.
        SearchNode targetRookNode = state.nodes[targetPieceIndex][11];
        SearchNode kingSideCastlingNode = state.nodes[paneIndex][1];

        if (targetRookNode.countB != 0
                || targetRookNode.index != 11
                || targetRookNode.tag != -1
                || (kingSideCastlingNode.tag != -3 && kingSideCastlingNode.tag != -1)
                || Tables.squareInfo[((PssData)
                	kingSideCastlingNode.graph.next.item).sq] != 3
                || (kingSideCastlingNode.graph.prev != kingSideCastlingNode.graph.next
                	&& kingSideCastlingNode.graph.prev.getNext() != kingSideCastlingNode.graph.next)
                || kingSideCastlingNode.countA != 1) {

            MoveExecutor executor = generators[paneIndex].nextValueTask();
            executor.set(1, targetPieceIndex, false);
            return executor;
        }

        // A missing entry for slot 11 in the target side's plan yields a copy task from the target
        // side's pool.
        PathPlan targetRookPlan = sides[targetPieceIndex].slots[5];
        int targetRookNextSearchInterval = targetRookPlan.countOf(11);

        if (targetRookNextSearchInterval == -1) {
            SlotStage slotCopy = generators[targetPieceIndex].nextCopyTask();
            slotCopy.setSlot(11);
            return slotCopy;
        }

        PathPlan activePiecePlan = sides[paneIndex].slots[1];
        int activePiecePlannedSearchInterval = activePiecePlan.countOf(1);

        if (kingSideCastlingNode.tag == -3) {
            PageStage pageSetup = generators[paneIndex].nextMarkTask();
            pageSetup.setPage(1);
            return pageSetup;
        }

        if (activePiecePlannedSearchInterval == -1) {
            SlotStage slotCopy = generators[paneIndex].nextCopyTask();
            slotCopy.setSlot(1);
            return slotCopy;
        }

        // Reached only when the target and own plans both hold entries and the own node's tag is
        // -1.
        MoveExecutor executor = generators[paneIndex].nextValueTask();
        executor.set(1, targetPieceIndex, true);
        return executor;
    }
}
