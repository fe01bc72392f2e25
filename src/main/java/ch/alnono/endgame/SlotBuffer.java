/*
 * Keeps two stacks of fifty preallocated entries, and push overwrites the next write entry in
 * place instead of allocating a new one.
 */
package ch.alnono.endgame;

import ch.alnono.commons.collections.Node;

public final class SlotBuffer {
    /**
     * The value -1 means empty, and each index names the last filled slot.
     */
    public int readIndex = -1;
    public SlotEntry[] readSlots;
    public int writeIndex = -1;
    public SlotEntry[] writeSlots;

    public SlotBuffer() {
        this.readSlots  = new SlotEntry[50];
        this.writeSlots = new SlotEntry[50];
        int i = 0;
        while (i < 50) {
            this.readSlots[i]  = new SlotEntry();
            this.writeSlots[i] = new SlotEntry();
            i++;
        }
    }

    public final void push(Node source, Node target, Node parent, int level) {
        // The index is incremented first, so the first push fills slot 0, and a 51st push without
        // resetting writeIndex throws ArrayIndexOutOfBoundsException.
        SlotEntry slot = this.writeSlots[++this.writeIndex];
        slot.source = source;
        slot.target = target;
        slot.parent = parent;
        slot.level  = level;
    }
}
