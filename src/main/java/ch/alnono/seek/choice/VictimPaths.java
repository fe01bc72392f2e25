/*
 * Holds, for each entry of a PositionKey array, an int array as long as that key's pieceSquares,
 * all starting at 0; slots is the same array object as paths. copy duplicates every inner array,
 * so the result shares no arrays with the source. equals and hashCode compare contents deeply, and
 * toString names each value's piece through PieceNames.
 */
package ch.alnono.seek.choice;

import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.commons.moves.PieceNames;

import java.util.Arrays;

public final class VictimPaths {

    public final int[][] paths;
    /** Other name of paths, as 002's victim search reads it. */
    public final int[][] slots;

    /**
     * Every element of pieces must be non-null, since its pieceSquares length is read.
     */
    public VictimPaths(PositionKey[] pieces) {
        paths = new int[pieces.length][];
        slots = paths;
        for (int i = 0; i < pieces.length; i++) {
            PositionKey piece = pieces[i];
            paths[i] = new int[piece.pieceSquares.length];
        }
    }

    /**
     * Keeps the given array as it is; copy, its only caller, passes a fresh one.
     */
    private VictimPaths(int[][] paths) {
        this.paths = paths;
        this.slots = paths;
    }

    public final VictimPaths copy() {
        int[][] copy = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            copy[i] = Arrays.copyOf(paths[i], paths[i].length);
        }
        return new VictimPaths(copy);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VictimPaths that = (VictimPaths) o;
        return Arrays.deepEquals(paths, that.paths);
    }

    @Override
    public final int hashCode() {
        return Arrays.deepHashCode(paths);
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("{victims: ");
        for (int i = 0; i < paths.length; i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append("Path ").append(i).append(": ");
            int[] path = paths[i];
            for (int j = 0; j < path.length; j++) {
                // the lower four bits hold the piece index
                int piece = path[j] & 0xf;
                if (j > 0) {
                    b.append(", ");
                }
                b.append(PieceNames.names[piece]);
            }
        }
        b.append("}");
        return b.toString();
    }
}
