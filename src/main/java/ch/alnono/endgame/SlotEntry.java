/*
 * A mutable record of three nodes and a level, reused by SlotBuffer.
 */
package ch.alnono.endgame;

import ch.alnono.commons.collections.Node;

public final class SlotEntry {
    public Node source;
    public Node target;
    public Node parent;
    public int level;
}
