package ch.alnono.pawns.combined;

import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.analysis.tables.BoardTables;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class CombinedForbiddenSet extends Matrix {

  /**
   * Only sources 2 to 5 are merged; the sources array must hold at least six entries.
   */
  private static int[] sourceIndices = { 2, 3, 4, 5 };

  private final Matrix[] sources;

  public CombinedForbiddenSet(final Piece base, final Matrix[] sources) {
    super(base);

    this.moves = new Edge[64][];
    this.tables = BoardTables.squareTable;
    this.state = BoardTables.squareTable;
    // the same tables under PieceAttacks' names
    this.pathCostAlt = this.tables;
    this.pathCost = this.state;

    // 62 is the starting value that any smaller source entry replaces in copy.
    for (int i = 0; i <= 63; ++i)
      Arrays.fill(castleMaskE[i], (byte) 62);

    this.sources = sources;
  }

  /**
   * Merges the selected sources: the smallest entry per square pair and the union of their edges.
   */
  public void copy() {
    final Set<Edge> t = new HashSet<>(64);

    for (int i = 0; i <= 63; ++i) {
      t.clear();

      for (final int index : sourceIndices) {
        final Matrix source = sources[index];

        for (int c = 0; c <= 63; ++c) {
          // Keeps the minimum, so repeated calls only ever lower entries.
          if (source.castleMaskE[i][c] < castleMaskE[i][c])
            castleMaskE[i][c] = source.castleMaskE[i][c];
        }

        // The HashSet removes edges shared by several sources; output order is unspecified.
        t.addAll(Arrays.asList(source.moves[i]));
      }

      moves[i] = t.toArray(Edge.EMPTY_ARRAY);
    }

    pawnDistance = castleMaskE;
  }

  /** Merges the sources once they are built (copy). */
  public void seal() {
    copy();
  }
}
