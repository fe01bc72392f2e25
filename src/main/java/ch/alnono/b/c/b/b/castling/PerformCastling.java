/*
 * Runs one colour's castling handler with pendingCs at -1, giving it a PerformCastlingStep and the
 * entering pendingCs. That value is kept in savedState for the step to read and written back when
 * run ends.
 */
package ch.alnono.b.c.b.b.castling;

import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.search.node.Node;

public class PerformCastling extends BaseEncoder {

    private final PerformCastlingStep stepper = new PerformCastlingStep(this);
    private final Node king;
    int savedState;

    public PerformCastling(SeekController owner, int colour) {
        super(9, owner, colour);
        king = pieceList.params[colour][0];
    }

    @Override
    public final void run() {
        assert copyBoard();
        savedState = stats.pendingCs;
        // -1 is the value set during the run, so the entering value must differ from it.
        assert savedState != -1;
        stats.pendingCs = -1;
        final long bit = 1L << king.ruleIndex;
        // ids in this set are not passed to the castling handler
        if ((bit & 0x03000001L) == 0) {
            position.handlers[colour].process(stepper, savedState);
        } else {
            position.drain();
        }
        stats.pendingCs = savedState;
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
