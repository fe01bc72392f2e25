package ch.alnono.commons.pieces;

/**
 * The piece kinds a pawn can promote to (queen, rook, bishop, knight).
 */
public final class Groups {

    /**
     * Kinds as Piece.symbols numbers them: 2 Q, 3 R, 4 B, 5 S.
     */
    public static final int[] all = {2, 3, 4, 5};

    private Groups() {
    }
}
