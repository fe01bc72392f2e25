/*
 * Pairs a position snapshot with the move lists found for it; SearchStats.addCook creates one per
 * recorded cook, and toString prints only the move lists.
 */
package ch.alnono.a.search;

import ch.alnono.a.b.moves.MoveList;
import ch.alnono.game.seek.listen.position.PositionSnapshot;

import java.util.Arrays;

public final class Cook {

    public final MoveList[] moves;
    public final PositionSnapshot position;

    public Cook(final PositionSnapshot position, final MoveList[] moves) {
        this.moves = moves;
        this.position = position;
    }
    
    @Override
    public final String toString() {
        return "Cook [" + Arrays.toString(moves) + "]";
    }
}
