/*
 * Creates and links Candidates for one block. Each create method takes a Node whose item is a
 * Candidate, either acquired from a NodeQueue or inserted after an existing node. It stores block,
 * level, column, kind and rowNext, marks the threshold unset, and clears the vertices, flagsV, two
 * free-move counters and the ATS tables. link then walks a whole queue, numbering candidates from
 * the running count, chaining their vertices and recording bit masks. count starts at -1 and is
 * never reset here, so each later link call continues the numbering.
 */
package ch.alnono.search.model;

import ch.alnono.commons.code.Squares;
import ch.alnono.commons.collections.Node;
import ch.alnono.flow.network.Vertex;
import ch.alnono.pss.events.state.PssData;

public final class NodeBuilder {
    /**
     * Copied into the block field of every created candidate. link shifts that block left by 7 to
     * form vertex indices.
     */
    private final int boardSize;

    /**
     * maskD gets a bit for each linked candidate that is not its queue's head. maskE gets the
     * head's bit only when the queue has more than one node.
     */
    private long maskD;
    private long maskE;
    /**
     * Indexed by the number link assigns. The array has 64 slots, so the running count must stay
     * below 64 across all calls, which also keeps each 1L << index shift distinct.
     */
    public Candidate[] nodes;

    public int count;

    public NodeBuilder(int boardSize) {
        this.boardSize = boardSize;
        this.nodes = new Candidate[64];
        this.count = -1;
    }

    /**
     * Связывает узлы очереди в цепочку вершин и заполняет битовые маски.
     *
     * @see Candidate#distanceTo(Candidate)
     */
    public final void link(NodeQueue list) {
        // next holds the previous candidate's backward vertex. bitsBefore accumulates only within
        // this call, while the index keeps counting across calls.
        Vertex next = null;
        Node node = list.head;
        long bitsBefore = 0;
        int factor = 0;
        while (node != null) {
            Candidate item = (Candidate) node.item;
            // Increments the shared counter before using it, so the first candidate linked after
            // construction gets index 0.
            factor = this.count = this.count + 1;
            boolean tail = node == list.tail;
            Vertex head = next;
            item.index = factor;
            // The queue's first candidate has no incoming link, so its forward vertex gets index
            // -1 and no source.
            if (head == null) {
                item.forward.index = -1;
                item.forward.source = null;
                item.backward.source = null;
            } else {
                // Example: block 1 and index 3 give forward index 128 + 3 = 131 and backward index
                // 128 + 64 + 3 = 195. Each block spans 128 slots, with forward vertices in the low
                // 64 and backward vertices in the high 64.
                item.forward.index = (item.block << 7) + item.index;
                head.target = item.forward;
                item.forward.source = head;
            }
            // Only non-tail candidates connect forward to backward. The tail's backward vertex
            // gets index -1, and its forward vertex has no target.
            if (!tail) {
                item.backward.index = (item.block << 7) + 64 + item.index;
                item.forward.target = item.backward;
                item.backward.source = item.forward;
            } else {
                item.backward.index = -1;
                item.forward.target = null;
                item.backward.target = null;
            }
            // Three candidates linked from count -1 get indices 0, 1 and 2, bitsBefore 0, 1 and 3,
            // and bitsUpTo 1, 3 and 7.
            item.bitsBefore = bitsBefore;
            if (node != list.head) {
                this.maskD |= 1L << factor;
            } else if (node != list.tail) {
                this.maskE |= 1L << factor;
            }
            bitsBefore |= 1L << factor;
            item.bitsUpTo = bitsBefore;
            this.nodes[factor] = item;
            next = item.backward;
            node = node.next();
        }
    }

    /**
     * A pooled candidate keeps every field not set here, such as flagsU, freeMovesA, freeMovesD
     * and link, until something overwrites it.
     */
    public final Node createNode(int level, int column, int rowNext, int kind, NodeQueue queue) {
        Node node = queue.acquire();
        Candidate that = (Candidate) node.item;
        that.block = this.boardSize;
        that.level = Squares.INDEX[level];
        that.column = column;
        that.kind = kind;
        // A rowNext of -3 is stored as -1, the value that describeKey and toString print as no
        // capture square.
        that.rowNext = (rowNext == -3) ? -1 : rowNext;
        that.threshold = Integer.MAX_VALUE;
        that.reset();
        that.flagsV = 0;
        that.freeMovesB = 0;
        that.freeMovesC = 0;
        that.ats0.reset();
        that.ats1.reset();
        that.ats2.reset();
        return node;
    }

    /**
     * Inserts the new node directly after towerNode in towerNode's own list, and always stores
     * rowNext as -1.
     */
    public final Node createNodeFromCell(int level, int column, int rowNext, int kind, Node towerNode) {
        Node node = towerNode.list().insertAfter(towerNode);
        Candidate that = (Candidate) node.item;
        that.block = this.boardSize;
        that.level = Squares.INDEX[level];
        that.column = column;
        that.kind = kind;
        that.rowNext = -1;
        that.threshold = Integer.MAX_VALUE;
        that.reset();
        that.freeMovesB = 0;
        that.freeMovesC = 0;
        that.flagsV = 0;
        that.ats0.reset();
        that.ats1.reset();
        that.ats2.reset();
        return node;
    }

    /**
     * Takes column, kind and rowNext from the PssData in vertexNode, mapping promotion -3 to -1.
     * The item in vertexNode must be a PssData, or the cast fails.
     */
    public final Node createNodeFrom(int level, Node vertexNode, NodeQueue queue) {
        Node node = queue.acquire();
        Candidate that = (Candidate) node.item;
        that.block = this.boardSize;
        that.level = Squares.INDEX[level];
        that.column = ((PssData) vertexNode.item).squareIndex;
        that.kind = ((PssData) vertexNode.item).kind;
        that.rowNext = (((PssData) vertexNode.item).promotion == -3) ? -1 : ((PssData) vertexNode.item).promotion;
        that.threshold = Integer.MAX_VALUE;
        that.reset();
        that.freeMovesB = 0;
        that.freeMovesC = 0;
        that.flagsV = 0;
        that.ats0.reset();
        that.ats1.reset();
        that.ats2.reset();
        return node;
    }

}
