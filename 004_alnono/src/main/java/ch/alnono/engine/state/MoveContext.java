/*
 * Holds the undo data for one move on one side: six backup slots, a log of touched node indices, a
 * history list, and the first saved cost for each of 16 node indices. Each slot is bound on first
 * use to a backup built ahead of time, so no backups are allocated during search. The cost value
 * -1000 marks "nothing saved", and reset returns the context to the empty state before a new move.
 * The constructor reads the first six pass sets, so passSets needs at least six entries.
 */
package ch.alnono.engine.state;

import ch.alnono.a.a.plan.pass.PassSet;
import ch.alnono.engine.search.core.propagation.Context;
import ch.alnono.engine.search.core.propagation.LogEntry;
import ch.alnono.engine.search.core.propagation.PropagationLog;
import ch.alnono.commons.collections.NodeList;
import ch.alnono.search.state.PassBackup;

import java.util.Arrays;

public final class MoveContext {
    private int capacity;
    /**
     * A null entry means no backup has been taken for that turn since the last reset.
     */
    private final PassBackup[] slots;
    /**
     * Sized from the pass count of each pass set and reused for every move.
     */
    private final PassBackup[] defaultSlots;

    public final PropagationLog moveList;
    public NodeList history;

    public final int[] savedCosts;
    /**
     * Set to -1 by reset; Workspace.restoreState restores the pending count only when this is zero
     * or more.
     */
    public int lastCount;

    public MoveContext(int freeSlots, PassSet[] passSets, Context context) {
        capacity = freeSlots;
        slots = new PassBackup[6];
        defaultSlots = new PassBackup[6];

        moveList = new PropagationLog(context);
        for (int i = 0; i <= 5; i++) {
            PassBackup pb = new PassBackup(passSets[i].passes.length);
            defaultSlots[i] = pb;
        }

        savedCosts = new int[16];
        Arrays.fill(savedCosts, -1000);
        history = new NodeList(16, LogEntry::new);
    }

    public final void reset() {
        lastCount = -1;
        // Each bound slot is reset before it is unbound, so takeSlot later gets back a clean
        // default backup.
        if (slots[0] != null) {
            slots[0].reset();
            slots[0] = null;
        }
        if (slots[1] != null) {
            slots[1].reset();
            slots[1] = null;
        }
        if (slots[2] != null) {
            slots[2].reset();
            slots[2] = null;
        }
        if (slots[3] != null) {
            slots[3].reset();
            slots[3] = null;
        }
        if (slots[4] != null) {
            slots[4].reset();
            slots[4] = null;
        }
        if (slots[5] != null) {
            slots[5].reset();
            slots[5] = null;
        }

        clearHistory();

        moveList.reset();
    }

    public final void clearHistory() {
        for (int i = 0; i < 16; i++) {
            savedCosts[i] = -1000;
        }
        history.clear();
    }

    /**
     * Returns null when the slot already holds data for this move; callers must treat that as
     * "already backed up".
     */
    public final PassBackup takeSlot(int turn) {
        PassBackup root = slots[turn];
        if (root == null) {
            root = defaultSlots[turn];
            slots[turn] = root;
            return root;
        } else if (root.allocatedMoves == -1) {        // clean slot
            return root;
        } else {                        // dirty slot
            return null;
        }
    }

    public final PassBackup getSlot(int turn) {
        PassBackup root = slots[turn];
        if (root == null) {
            root = defaultSlots[turn];
            slots[turn] = root;
        }
        return root;
    }

    public final PassBackup[] getSlots() {
        return slots;
    }

    /**
     * Only the first value per index is kept, so a later restore gets the value from before the
     * move; for example, record(3, 7) then record(3, 9) leaves savedCosts[3] at 7.
     */
    public final void record(int index, int save) {
        moveList.record(index);
        if (savedCosts[index] == -1000) {
            savedCosts[index] = save;
        }
    }

    public final void recordIfAbsent(int index, int save) {
        if (savedCosts[index] == -1000) {
            savedCosts[index] = save;
        }
    }

    @Override
    public final String toString() {
        return "SSSB [numUnaBAtHC=" + lastCount + Arrays.toString(slots) + "]";
    }

}
