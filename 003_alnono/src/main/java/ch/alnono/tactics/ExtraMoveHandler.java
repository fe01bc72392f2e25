/*
 * Castling listener that calls back into its tactic: apply runs applyMove with flags 8 and piece
 * slot 3, raising the square's move limit to 100 under a condition.
 */
package ch.alnono.tactics;

import ch.alnono.chess.castling.CastlingListener;
import ch.alnono.commons.moves.Symbol;

public final class ExtraMoveHandler implements CastlingListener {
    private BaseTactic owner;

    protected ExtraMoveHandler(final BaseTactic owner) {
        this.owner = owner;
    }

    @Override
    public final void apply() {
        final int step = Symbol.stepB[this.owner.startCell.rank];
        final int saved = this.owner.square.moveLimit;
        // The limit is raised only when the start cell's step entry is not 1 and the piece count
        // for that step is nonzero; it is restored afterwards.
        if (step != 1 && this.owner.tables.pieceCounts[step] != 0) {
            this.owner.square.moveLimit = 100;
        }
        this.owner.applyMove(8, 3);
        this.owner.square.moveLimit = saved;
    }
}
