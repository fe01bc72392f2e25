package ch.alnono.pawns.tables.combined;

import ch.alnono.pawns.combined.Matrix;
import ch.alnono.pawns.tables.maps.DistanceMap;

/**
 * A table of one kind with the promotion maps computed from it.
 */
public final class SharedEntry {

    public final Matrix matrix;
    public final DistanceMap[] maps;

    public SharedEntry(Matrix matrix, DistanceMap[] maps) {
        this.matrix = matrix;
        this.maps = maps;
    }
}
