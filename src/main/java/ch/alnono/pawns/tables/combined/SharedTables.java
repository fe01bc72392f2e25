package ch.alnono.pawns.tables.combined;

import ch.alnono.pawns.combined.Matrix;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.pawns.tables.maps.DistanceMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The tables of one side for the kinds 1 to 4, by the footprints they were built for.
 */
public final class SharedTables {

    private final int color;
    private final Map<ForbiddenPawnSet, SharedEntry>[] byKind;

    @SuppressWarnings("unchecked")
    public SharedTables(int color) {
        this.color = color;
        byKind = new Map[5];
        for (int kind = 1; kind <= 4; kind++) {
            byKind[kind] = new HashMap<>();
        }
    }

    /** The tables of the kind built for the key, null if there are none. */
    public SharedEntry find(ForbiddenPawnSet key, int kind) {
        return byKind[kind].get(key);
    }

    /** Stores the matrix (under its key) with its promotion maps. */
    public void add(Matrix matrix, DistanceMap[] maps) {
        byKind[matrix.piece.level].put(matrix.board, new SharedEntry(matrix, maps));
    }

    @Override
    public String toString() {
        return "SharedTables{color=" + color + ", sizes=" + byKind[1].size() + "/" + byKind[2].size() + "/"
                + byKind[3].size() + "/" + byKind[4].size() + "}";
    }
}
