/*
 * Per-move callback: raises pendingCs to 100 when the colour's side mask at index savedState is
 * nonzero, then drains.
 */
package ch.alnono.b.c.b.b.castling;

import ch.alnono.chess.castling.MoveListener;

final class PerformCastlingStep implements MoveListener {

    private PerformCastling owner;

    PerformCastlingStep(PerformCastling owner) {
        this.owner = owner;
    }

    @Override
    public final void onMove() {
        if (owner.settings.sides[owner.colour].masks[owner.savedState] != 0) {
            owner.stats.pendingCs = 100;
        }
        owner.position.drain();
    }

}
