/*
 * Stores a game line as two parallel lists, white moves and black moves, where white's n-th move
 * comes before black's n-th. The constructor copies both lists and the getters hand out those
 * copies for changing. subList trims the line by ply, append extends it in place, and toString
 * prints it as numbered move pairs.
 */
package ch.alnono.a.b.moves;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MoveList {

    /**
     * A single shared instance; its lists are the same modifiable ArrayLists the getters return,
     * so callers must leave it unchanged.
     */
    public static final MoveList EMPTY = new MoveList(Collections.emptyList(), Collections.emptyList());
    
    private final List whiteMoves, blackMoves;
    
    public MoveList(final List whiteMoves, final List blackMoves) {
        this.whiteMoves = new ArrayList<MoveNotation>(whiteMoves);
        this.blackMoves = new ArrayList<MoveNotation>(blackMoves);
    }

    public final int size() {
        return whiteMoves.size() + blackMoves.size();
    }
    
    /**
     * @return a modifiable list
     */
    public final List getWhiteMoves() {
        return whiteMoves;
    }

    /**
     * @return a modifiable list
     */
    public final List getBlackMoves() {
        return blackMoves;
    }
    
    public final MoveList subList(final int fromPly) {
        // Skips the first fromPly half-moves, with white moving on even plies: fromPly 3 drops
        // white moves 0 and 1 and black move 0, so white starts at index 2 and black at index 1.
        int white = (fromPly + 1)/2;
        int black = fromPly / 2;
        return new MoveList(whiteMoves.subList(white, whiteMoves.size()), 
                blackMoves.subList(black, blackMoves.size()));
    }
    
    public final void append(final MoveList moves) {
        this.whiteMoves.addAll(moves.whiteMoves);
        this.blackMoves.addAll(moves.blackMoves);
    }
    
    @Override
    public final String toString() {
        final var moves = this;
        final var str = new StringBuilder();
        // Pairs are written as '1.w b ' with a line break after every fourth pair. A trailing
        // unpaired white move gets its own number, so three white and two black moves end with
        // '3.' and the third white move.
        for (int i = 0; i < moves.blackMoves.size(); i++) {
            str.append(i + 1 + ".");
            str.append(moves.whiteMoves.get(i));
            str.append(" " + moves.blackMoves.get(i) + " ");
            if ((i + 1) % 4 == 0)
                str.append("\n");
        }
        if (moves.whiteMoves.size() > moves.blackMoves.size()) {
            int i = moves.whiteMoves.size();
            str.append(i + ".");
            str.append(moves.whiteMoves.get(i - 1));
        }
        return str.toString().trim();
    }
    
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + 
                ((blackMoves == null) ? 0 : blackMoves.hashCode());
        result = prime * result + 
                ((whiteMoves == null) ? 0 : whiteMoves.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final var other = (MoveList) obj;
        if (blackMoves == null) {
            if (other.blackMoves != null)
                return false;
        } else if (!blackMoves.equals(other.blackMoves))
            return false;
        if (whiteMoves == null) {
            if (other.whiteMoves != null)
                return false;
        } else if (!whiteMoves.equals(other.whiteMoves))
            return false;
        return true;
    }
}
