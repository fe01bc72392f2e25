/*
 * Per-move callback for Castling: advances step, applies a move for the king node with value 8,
 * drains on success, and always rolls back and commits.
 */
package ch.alnono.b.c.b.b.castling;

import ch.alnono.chess.castling.MoveListener;
import ch.alnono.commons.moves.Symbol;

final class CastlingStep implements MoveListener {

    private Castling owner;

    CastlingStep(Castling owner) {
        this.owner = owner;
    }

    @Override
    public final void onMove() {
        owner.step++;
        if (owner.board.applyMove(owner.history, owner.kingSquare,
                8, true) == true) {
            final int stepB = Symbol.stepB[owner.kingSquare.ruleIndex];
            // pendingCs is forced to 100 only when stepB is not 1 and has piece bits, and restored
            // after the drain.
            final int depthLimit = owner.stats.pendingCs;
            if (stepB != 1 && owner.tables.pieceMasks[stepB] != 0) {
                owner.stats.pendingCs = 100;
            }
            owner.position.drain();
            owner.stats.pendingCs = depthLimit;
        }
        owner.board.rollback(owner.history);
        owner.board.commit(owner.history);
    }

}
