/*
 * Pairs one solution's move list with the position it was found in; PlayingListener stores these
 * in the SearchStats slots.
 */
package ch.alnono.a.search;

import ch.alnono.a.b.moves.MoveList;
import ch.alnono.game.seek.listen.position.PositionSnapshot;

public final class Solution {
    public final MoveList move;
    public final PositionSnapshot position;
    public Solution(final MoveList move, final PositionSnapshot position) {
        this.move = move;
        this.position = position;
    }
    @Override
    public final String toString() {
        return "Solution [" + move + "]";
    }
}
