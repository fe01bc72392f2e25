/*
 * Combines a set of child distance maps into one by taking, for every source and destination
 * square, the smallest value any child holds in each of the four tables. The tables start at
 * sentinel values (2222 for distances and captures, 3333 for the two minimum tables), so a map
 * built with no children keeps only sentinels.
 */
package ch.alnono.board.distance;

import ch.alnono.commons.code.SymbolInfo;
import java.util.Arrays;

public final class DistanceCaptureMap extends DistanceMap {

  /**
   * Children are read only during construction; later changes to them are not reflected unless
   * computeMinimums runs again.
   */
  private final DistanceMap[] children;

  public DistanceCaptureMap(SymbolInfo position,
      DistanceMap npcs[]) {
    super(position);

    children = npcs;

    // Each map gets its own fresh tables here, unlike the parent class, which can share tables
    // with other objects.
    distances = new int[64][64];
    captures = new int[64][64];
    minCaptures = new int[64][64];
    minDistances = new int[64][64];

    for (int dst = 0; dst <= 63; dst++) {
      Arrays.fill(distances[dst], 2222);
      Arrays.fill(captures[dst], 2222);
      Arrays.fill(minCaptures[dst], 3333);
      Arrays.fill(minDistances[dst], 3333);
    }
    computeMinimums();
  }

  /**
   * The loop only ever lowers entries, so calling it again after the constructor changes nothing
   * unless a child's tables have changed since.
   */
  public final void computeMinimums() {
    for (int dst = 0; dst <= 63; dst++) {
      for (DistanceMap c : children) {
        for (int src = 0; src <= 63; src++) {
          if (c.minCaptures[src][dst] < minCaptures[src][dst]) {
            minCaptures[src][dst] = c.minCaptures[src][dst];
          }
          if (c.distances[src][dst] < distances[src][dst]) {
            distances[src][dst] = c.distances[src][dst];
          }
          if (c.captures[src][dst] < captures[src][dst]) {
            captures[src][dst] = c.captures[src][dst];
          }
          if (c.minDistances[src][dst] < minDistances[src][dst]) {
            minDistances[src][dst] = c.minDistances[src][dst];
          }
        }
      }
    }
  }
}
