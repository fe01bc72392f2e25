package ch.alnono.chess.movegen.sides.state;

import ch.alnono.chess.pattern.BoardPattern;
import ch.alnono.commons.board.Board;

import java.util.List;

/**
 * The pawns of one side under 002's name: 003 chess/pattern/BoardPattern (the assignments of pawn
 * men to the pawns that fit into the free captures, the squares on which a man is known and the
 * footprints of the pawns whose way is known), with the other names 002's callers use.
 */
public final class SideStates extends BoardPattern {

    /** Other name of variants. */
    public final List<short[]> permutations;

    public SideStates(final Board board, final int pieceType, final int collidingPieces) {
        super(board, pieceType, collidingPieces);
        // The same list object as variants at construction, not a copy.
        this.permutations = this.variants;
    }

    /** Other names: pawnSquares = getSquares, moveCount = getFreeSlots, lines and partitions = getFeatures. */
    public final int[] pawnSquares() {
        return getSquares();
    }

    public final int moveCount() {
        return getFreeSlots();
    }

    public final List lines() {
        return getFeatures();
    }

    /**
     * Returns exactly what lines returns.
     */
    public final List partitions() {
        return getFeatures();
    }
}
