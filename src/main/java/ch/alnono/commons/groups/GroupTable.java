package ch.alnono.commons.groups;

/**
 * The piece kind of a promoted man by the partition it was given (PieceTypes: 0 king and rooks, 1
 * queen, 2 and 3 bishops, 4 knights, 5 pawns).
 */
public final class GroupTable {

    public static final int[] pieceOf = {3, 2, 4, 4, 5, 6};

    /**
     * pieceOf takes partitions 0 to 5; any other index throws ArrayIndexOutOfBoundsException.
     */
    private GroupTable() {
    }
}
