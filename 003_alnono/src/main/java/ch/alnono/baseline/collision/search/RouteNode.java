/*
 * Holds one piece's route as a list of SppNode-valued nodes, together with an index, a track, a
 * level, a current-node cursor and a locked flag. reset reinitialises every field for reuse, and
 * the CoefficientCoder accessors expose them. equals and hashCode use only track, links and index,
 * so level, current and locked never affect equality. appendTo and toString render the route as
 * text, selecting which nodes to print.
 */
package ch.alnono.baseline.collision.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.solver.graph.ProbabilityState;
import ch.alnono.solver.graph.SppNode;

/// The route of one piece as a linked list of nodes.
public final class RouteNode implements CoefficientCoder {
    private int index;
    /**
     * When non-negative, the track indexes a route of the opposite side; appendTo prints it as
     * that side's piece unless it is -1.
     */
    private int track;
    public int level;
    public Node current;
    private boolean locked;
    /**
     * The list object is final; reset clears it rather than replacing it.
     */
    private final ProbabilityState links = new ProbabilityState(30);

    @Override
    public void reset(int index, int track, boolean locked) {
        // level, current and the list all return to their initial state, so the values left by the
        // previous use are gone.
        this.index = index;
        this.track = track;
        this.level = 0;
        this.locked = locked;
        links.clear();
        current = null;
    }

    /// Position of the current node, counting only capturing nodes before it.
    public int indexInList() {
        // The count covers only capturing nodes before current; the head is never visited. It
        // returns 0 when current is null, is the head, or is not found. Example: head, a
        // (capture), b, c (capture), current d gives 2.
        if (current != null) {
            int i = 0;

            for (Node n = links.head.getNext(); n != null; n = n.getNext()) {
                if (n == current) {
                    return i;
                }

                if (((SppNode) n.value).xIndex >= 0) {
                    i++;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int value) {
        level = value;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getTrack() {
        return track;
    }

    @Override
    public Node getFirst() {
        return links.head;
    }

    @Override
    public Node getLast() {
        return links.tail;
    }

    @Override
    public ProbabilityState getLinks() {
        return links;
    }

    @Override
    public int hashCode() {
        // hashCode uses the same three fields as equals, so equal routes hash alike.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + track;
        result = PRIME * result + ((links == null) ? 0 : links.hashCode());
        result = PRIME * result + index;
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (getClass() != object.getClass()) {
            return false;
        }
        RouteNode other = (RouteNode) object;

        if (track != other.track) {
            return false;
        }

        if (links == null) {
            if (other.links != null) {
                return false;
            }
        } else if (!links.equals(other.links)) {
            return false;
        }

        if (index != other.index) {
            return false;
        }
        return true;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        // The head node's level picks the piece table row; the opposite row names captured pieces
        // and the track.
        int theType = ((SppNode) links.head.value).level;
        Symbol p = PieceTable.pieces[theType][index];

        // Pads the level to two columns: level 7 prints " 7 ".
        if (level < 10) {
            sb.append(" ");
        }
        sb.append(level).append(" ");
        sb.append(p.key());

        Node n = links.head.getNext();
        Node nt = links.tail;
        int qs = -1;

        // qs holds the last printed square; it starts at the piece's text value, except for these
        // four indices where it stays -1.
        if (index != 24 && index != 25 && index != 30 && index != 31) {
            qs = p.text;
        }

        for (; n != null; n = n.getNext()) {

            // A capture prints "x", the captured piece and "|"; a repeat of the last printed
            // square prints "-??-". The tail, a promotion node, or the second node for indices 16
            // to 33 prints "-". Any other node is skipped without updating qs.
            if (((SppNode) n.value).xIndex >= 0) {
                sb.append('x');
                sb.append(PieceTable.pieces[BoardConstants.oppositeSide[theType]][((SppNode) n.value).xIndex].key());
                sb.append('|');
            } else if (qs == ((SppNode) n.value).variant) {
                sb.append("-??-");
            } else if (n == nt || ((SppNode) n.value).promotion == 2 || (index > 15 && index < 34 && n.getPrevious().getPrevious() == null)) {
                sb.append('-');
            } else {
                continue;
            }
            sb.append(Squares.name(((SppNode) n.value).variant));

            // The promoted piece symbol always comes from row 0 of the symbol table.
            if (((SppNode) n.value).promotion == 2) {
                int c = Symbol.promotionTypes[index];
                sb.append('=').append(Piece.symbolTable[0][c]);
            }

            // The tail ends the loop before qs is updated.
            if (n == nt) {
                break;
            }
            qs = ((SppNode) n.value).variant;
        }

        if (track != -1) {
            sb.append(" (").append(PieceTable.pieces[BoardConstants.oppositeSide[theType]][track].key()).append(")");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Starts with a suffix for the base type, then prints every node's square, joined by "x"
        // when the next node captures and "-" otherwise.
        sb.append(PieceTables.pieces[0][Symbol.baseTypes[index]].suffix);
        Node n = links.head;

        for (;;) {
            sb.append(Squares.name(((SppNode) n.value).variant));
            n = n.getNext();

            if (n == null) {
                break;
            }
            sb.append(((SppNode) n.value).xIndex >= 0 ? "x" : "-");
        }

        return sb.toString();
    }
}
