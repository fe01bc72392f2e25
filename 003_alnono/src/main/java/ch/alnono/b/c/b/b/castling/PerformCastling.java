package ch.alnono.b.c.b.b.castling;

import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.search.cache.AbstractPath;

/**
 * Plays castling through the handler, or drains directly for king ids excluded by the mask below.
 */
public class PerformCastling extends AbstractPieceSearch {

    private final PerformCastlingStep stepper = new PerformCastlingStep(this);
    private final AbstractPath king;
    int savedState;

    public PerformCastling(PieceScheduler owner, int colour) {
        super(9, owner, colour);
        king = pieceList.params[colour][0];
    }

    @Override
    public final void generate() {
        assert copyBoard();
        // The incoming depthLimit is kept both to index the settings mask in the step and to be
        // restored afterwards.
        savedState = square.depthLimit;
        assert savedState != -1;
        // Set to -1 so the drain is a plain search unless the step raises it to 100.
        square.depthLimit = -1;
        final long bit = 1L << king.rank;
        // ids in this set are not passed to the castling handler
        if ((bit & 0x03000001L) == 0) {
            // savedState is passed on as the handler's argument.
            position.handlers[colour].process(stepper, savedState);
        } else {
            position.drain();
        }
        square.depthLimit = savedState;
        assert isUnchanged();
    }

    @Override
    public final String getName() {
        return "Perform castling";
    }

    @Override
    public final String getProgressType() {
        return "UNUSED";
    }

}
