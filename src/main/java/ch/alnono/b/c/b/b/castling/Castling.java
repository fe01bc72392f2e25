/*
 * Enumerates castling for one colour's king node: run resets step, reads the expected count from
 * Symbol.weightB, and hands a CastlingStep to that colour's CastlingMover, whose onMove does the
 * per-move work. step and kingSquare are package-visible so the stepper can advance and read them.
 */
package ch.alnono.b.c.b.b.castling;

import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.castling.CastlingMover;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.search.node.Node;

public class Castling extends BaseEncoder {

    private final CastlingMover castlingMove;
    private final CastlingStep stepper;
    final Node kingSquare;
    private int total;
    int step;

    public Castling(SeekController owner, int colour) {
        super(11, owner, colour);
        castlingMove = owner.handlers[colour];
        stepper = new CastlingStep(this);
        kingSquare = pieceList.params[colour][0];
    }

    @Override
    public final void run() {
        assert copyBoard();
        // Starts at -1 because each onMove increments it before working, so progress reads
        // (1/total) on the first move.
        step = -1;
        total = Symbol.weightB[kingSquare.ruleIndex];
        castlingMove.apply(stepper, kingSquare.ruleIndex);
        assert isUnchanged();
    }

    @Override
    public final String getName() {
        return "Castling";
    }

    @Override
    public final String getChoiceType() {
        final int stepB = Symbol.stepB[kingSquare.ruleIndex];
        return (colour == 0 ? "w " : "b ") + MoveTables.castleNames[stepB];
    }

    @Override
    public final String getProgressType() {
        return "(" + (step + 1) + "/" + total + ")";
    }

}
