/*
 * Combines several Line sources into one table: for each of the 64 rows it keeps the lowest cost
 * per column across all sources and the union of their square arrays.
 */
package ch.alnono.a.a.merge;

import ch.alnono.commons.figure.Piece;
import ch.alnono.commons.square.Square;
import ch.alnono.engine.core.state.LineState;

import java.util.Arrays;
import java.util.HashSet;

public final class TableMerger extends Line {

    private final Line[] sources;

    public TableMerger(final Piece tabiya,
            final Line... sources) {
        super(tabiya);
        pieces = new Square[64][];
        start = LineState.DEFAULT;
        end = LineState.DEFAULT;
        // start high so that merge() keeps the lowest cost of all sources
        for (int i = 0; i <= 63; i += 1)
            Arrays.fill(costs[i], 2222);
        this.sources = sources;
    }

    /**
     * Example: if two sources hold 5 and 3 at costs[i][j], the merged cell becomes 3; a cell that
     * no source goes below stays at 2222.
     */
    public final void merge() {
        final var pieces = new HashSet<Square>(64);
        for (int i = 0; i <= 63; i++) {
            pieces.clear();
            for (final var leaf : sources) {
                for (int j = 0; j <= 63; j++) {
                    if (leaf.costs[i][j] < this.costs[i][j])
                        this.costs[i][j] = leaf.costs[i][j];
                }
                // Each leaf.pieces[i] must be non-null. Duplicates collapse in the set, and the
                // order of the resulting array follows the HashSet, not the sources.
                pieces.addAll(Arrays.asList(leaf.pieces[i]));
            }
            this.pieces[i] = pieces.toArray(new Square[0]);
        }
        result = costs;
    }

}
