package ch.alnono.trellis;

import ch.alnono.commons.board.BoardTables;

/**
 * A path a piece can take between two nodes (TrellisSearch; 003 search/Candidate): the squares,
 * ended by the first -1, the mask of the squares visited and the mask of the squares visited more
 * than once (the target is always in it).
 */
final class PathRecord {

    final int[] squares = new int[30];
    long mask;
    long skipMask;

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < squares.length && squares[i] != -1; i++) {
            b.append(i > 0 ? "-" : "").append(BoardTables.squareName(squares[i]));
        }
        return b.toString();
    }
}
