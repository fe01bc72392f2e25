/*
 * Merges child maps into one for distance queries. The query methods ask each child at the child's
 * own position and return the smallest answer. The distances table is the elementwise minimum of
 * the children's tables, and captures is made the same array as distances.
 */
package ch.alnono.board.distance;

import ch.alnono.chess.tables.BoardTables;
import ch.alnono.commons.code.SymbolInfo;
import java.util.Arrays;

public final class MinDistanceMap extends DistanceMap {

  private final DistanceMap[] children;

  public MinDistanceMap(SymbolInfo position,
      DistanceMap npcs[]) {
    super(position);
    children = npcs;
    distances = new int[64][64];
    // Both minimum tables point to one shared board table and are not derived from the children.
    minCaptures = BoardTables.squareTable;
    minDistances = BoardTables.squareTable;
    for (int d = 0; d <= 63; d++) {
      Arrays.fill(distances[d], 2222);
    }
    computeMinimums();
  }

  @Override
  public final int attackDistance(int d) {
    // With no children the result stays at 2222.
    int minDistance = 2222;
    for (DistanceMap c : children) {
      int cmd;
      if ((cmd = c.attackDistance(d)) < minDistance) {
        minDistance = cmd;
      }
    }
    return minDistance;
  }

  @Override
  public final int moveDistance(int d) {
    int minDistance = 2222;
    for (DistanceMap c : children) {
      int cmd;
      if ((cmd = c.moveDistance(d)) < minDistance) {
        minDistance = cmd;
      }
    }
    return minDistance;
  }

  public final void computeMinimums() {
    for (int dst = 0; dst <= 63; dst++) {
      for (DistanceMap c : children) {
        for (int src = 0; src <= 63; src++) {
          if (c.distances[src][dst] < distances[src][dst]) {
            distances[src][dst] = c.distances[src][dst];
          }
        }
      }
    }
    // After this line captures and distances are the same array, so a write to one shows up in the
    // other.
    captures = distances;
  }
}
