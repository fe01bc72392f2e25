package ch.alnono.b.c.b.b.castling;

import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.castling.CastlingMove;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.search.cache.AbstractPath;

/**
 * Castling search for one colour; each step reported by the handler is played on the board,
 * searched below, then undone.
 */
public class Castling extends AbstractPieceSearch {

    private final CastlingMove castlingMove;
    private final CastlingStep stepper;
    final AbstractPath kingSquare;
    private int total;
    int step;

    public Castling(PieceScheduler owner, int colour) {
        super(11, owner, colour);
        castlingMove = owner.handlers[colour];
        stepper = new CastlingStep(this);
        kingSquare = pieceList.params[colour][0];
    }

    @Override
    public final void generate() {
        assert copyBoard();
        // Starts at -1 so the first onStep increment makes it 0 and progress reads (1/total).
        step = -1;
        total = Symbol.weightB[kingSquare.rank];
        // The handler calls back stepper.onStep once per candidate, so step counts the candidates
        // tried.
        castlingMove.apply(stepper, kingSquare.rank);
        assert isUnchanged();
    }

    @Override
    public final String getName() {
        return "Castling";
    }

    @Override
    public final String getChoiceType() {
        final int stepB = Symbol.stepB[kingSquare.rank];
        return (colour == 0 ? "w " : "b ") + MoveTables.castleNames[stepB];
    }

    @Override
    public final String getProgressType() {
        return "(" + (step + 1) + "/" + total + ")";
    }

}
