package ch.alnono.chess.moves;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of moves, each owning the bit of its list index, with per-square masks built by
 * Move.fillMasks: the squares each move covers, its from squares, its to squares and the from
 * squares of its immediate moves.
 */
public final class Position {
    private final List<Move> moves;
    public final int[] occupied = new int[2];
    private final long[] fileMasks = new long[64];
    private final long[] rankMasks = new long[64];
    private final long[] antiDiagonalMasks = new long[64];
    private final long[] diagonalMasks = new long[64];
    private boolean valid;

    public Position() {
        this.moves = new ArrayList<Move>();
    }

    public Position(List moves) {
        this.moves = new ArrayList<Move>(moves);
    }

    public final Position copy() {
        Position copy = new Position(moves);
        copy.occupied[0] = occupied[0];
        copy.occupied[1] = occupied[1];
        return copy;
    }

    /**
     * The moves may be changed through the returned list, so the masks are rebuilt on next read.
     */
    public final List getMoves() {
        valid = false;
        return moves;
    }

    public final void addMove(Move move) {
        moves.add(move);
        valid = false;
    }

    public final Move createMove(int side, int piece, int from, int to, int flags) {
        Move move = new Move();
        move.set(side, piece, from, to);
        move.flags = flags;
        addMove(move);
        return move;
    }

    public final void clear() {
        moves.clear();
        occupied[0] = 0;
        occupied[1] = 0;
        valid = false;
    }

    public final long[] getFileMasks() {
        update();
        return fileMasks;
    }

    public final long[] getRankMasks() {
        update();
        return rankMasks;
    }

    public final long[] getAntiDiagonalMasks() {
        update();
        return antiDiagonalMasks;
    }

    public final long[] getDiagonalMasks() {
        update();
        return diagonalMasks;
    }

    private void update() {
        if (valid) {
            return;
        }
        for (int square = 0; square < 64; square++) {
            fileMasks[square] = 0L;
            rankMasks[square] = 0L;
            antiDiagonalMasks[square] = 0L;
            diagonalMasks[square] = 0L;
        }
        Move.fillMasks(moves, fileMasks, rankMasks, antiDiagonalMasks, diagonalMasks);
        valid = true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return moves.equals(((Position) obj).moves);
    }

    @Override
    public final int hashCode() {
        return moves.hashCode();
    }

    @Override
    public final String toString() {
        return "Moves " + moves;
    }
}
