/*
 * Holds a position, a dist and a reusable path of steps, and renders the path as text. init resets
 * every field and clears the same StepList instead of replacing it, so one node can be reused
 * across searches. equals and hashCode use dist, pos and the path but not kind or flagged, so both
 * change whenever init runs or the path is edited.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.Sides;
import ch.alnono.commons.list.ListNode;
import ch.alnono.commons.piece.Piece;
import ch.alnono.commons.piece.Pieces;
import ch.alnono.commons.square.Squares;
import ch.alnono.commons.symbol.Glyph;
import ch.alnono.commons.symbol.Letters;
import ch.alnono.engine.analysis.model.path.PathNode;
import ch.alnono.engine.analysis.model.path.PathStep;
import ch.alnono.engine.analysis.model.path.StepList;

public final class SearchNode implements PathNode {

    private int pos;
    private int dist;
    private final StepList path = new StepList(30);
    private boolean flagged;
    public int kind;

    @Override
    public final void init(int pos, int dist, boolean flagged) {
        this.pos = pos;
        this.dist = dist;
        kind = 0;
        this.flagged = flagged;
        path.clear();
    }

    @Override
    public final boolean isFlagged() {
        return flagged;
    }

    @Override
    public final int getKind() {
        return kind;
    }

    @Override
    public final void setKind(int kind) {
        this.kind = kind;
    }

    @Override
    public final int getPos() {
        return pos;
    }

    @Override
    public final int getDist() {
        return dist;
    }

    @Override
    public final ListNode getHead() {
        return path.head;
    }

    @Override
    public final ListNode getTail() {
        return path.tail;
    }

    @Override
    public final StepList getPath() {
        return path;
    }

    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + dist;
        result = prime * result + (path == null ? 0 : path.hashCode());
        result = prime * result + pos;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        if(this.getClass() != obj.getClass()) return false;
        SearchNode other = (SearchNode)obj;
        if(dist != other.dist) return false;
        if(path == null) {
            if(other.path != null) return false;
        } else if(!path.equals(other.path)) return false;
        if(pos != other.pos) return false;
        return true;
    }

    @Override
    public final void appendTo(StringBuilder builder) {
        // The side comes from the first step, so the path must hold at least one step. Names of
        // captured pieces, and the name picked by dist, come from the opposite side's table.
        int ownSide = ((PathStep)path.head.value).side;
        Piece dictionary = Pieces.table[ownSide][this.pos];
        builder.append(this.kind).append(" ");
        builder.append(dictionary.name());
        ListNode node = path.head.next();
        ListNode end = path.tail;
        // lastSquare starts at the piece's table square, except for positions 24, 25, 30 and 31,
        // which start at -1.
        int lastSquare = this.pos != 24 && this.pos != 25 && this.pos != 30 && this.pos != 31 ? dictionary.square : -1;
        while(node != null) {
            PathStep item = (PathStep)node.value;
            if(item.captured >= 0) {
                builder.append('x');
                int side = Sides.opponent[ownSide];
                dictionary = Pieces.table[side][item.captured];
                builder.append(dictionary.name());
                builder.append('|');
            } else if(lastSquare == item.square) {
                builder.append("-??-");
            } else {
                // Plain intermediate steps are skipped without updating lastSquare. The last step
                // and steps of type 2 are always written. For positions 16 to 33, the first step
                // after the head is also written, because its previous().previous() is null.
                if(node != end && item.type != 2 &&
                        (this.pos <= 15 || this.pos >= 34 || node.previous().previous() != null)) {
                    node = node.next();
                    continue;
                }
                builder.append('-');
            }
            builder.append(Squares.name(item.square));
            if(item.type == 2) {
                int pieceType = Piece.types[this.pos];
                builder.append('=').append(Letters.letters[0][pieceType]);
            }
            if(node == end) break;
            lastSquare = item.square;
            node = node.next();
        }
        // A dist of -1 means no piece name in parentheses. Any other value indexes the opposite
        // side's piece table.
        if(dist != -1) {
            builder.append(" (");
            int side = Sides.opponent[ownSide];
            dictionary = Pieces.table[side][dist];
            builder.append(dictionary.name());
            builder.append(")");
        }
    }

    @Override
    public final String toString() {
        Glyph temp = Glyph.table[0][Piece.glyphs[this.pos]];
        StringBuilder builder = new StringBuilder(temp.label);
        // Lists every step's square, separated by x when the following step recorded a capture and
        // by - otherwise.
        ListNode node = path.head;
        while(true) {
            builder.append(Squares.name(((PathStep)node.value).square));
            node = node.next();
            if(node == null) break;
            builder.append(((PathStep)node.value).captured >= 0 ? "x" : "-");
        }
        return builder.toString();
    }
}
