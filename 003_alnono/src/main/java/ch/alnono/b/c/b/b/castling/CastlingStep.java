package ch.alnono.b.c.b.b.castling;

import ch.alnono.chess.castling.CastlingListener;
import ch.alnono.commons.moves.Symbol;

final class CastlingStep implements CastlingListener {

    private Castling owner;

    CastlingStep(Castling owner) {
        this.owner = owner;
    }

    @Override
    public final void onStep() {
        // Counted before the move is tried, so failed candidates still advance the progress
        // counter.
        owner.step++;
        if (owner.board.applyMove(owner.history, owner.kingSquare,
                8, true) == true) {
            final int stepB = Symbol.stepB[owner.kingSquare.rank];
            final int depthLimit = owner.square.depthLimit;
            // Raising depthLimit to 100 for the drain is the marker CastlingObstruction reads to
            // run its own search rather than a plain drain.
            if (stepB != 1 && owner.tables.pieceMasks[stepB] != 0) {
                owner.square.depthLimit = 100;
            }
            owner.position.drain();
            // Restored even when not raised, so the limit seen by later steps is unchanged.
            owner.square.depthLimit = depthLimit;
        }
        // Rollback then restore run whether or not applyMove succeeded, leaving the board as
        // before the step.
        owner.board.rollback(owner.history);
        owner.board.restore(owner.history);
    }

}
