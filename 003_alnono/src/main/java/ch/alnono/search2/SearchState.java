/*
 * Holds mutable per-side search data, with each table indexed by side 0 or 1 and a slot 0 to 15,
 * plus a dirty flag that SearchSolver.reset clears. bestScores[0] starts at Integer.MIN_VALUE,
 * bestScores[1] at 0, and every entry gets its own new Chain(20).
 */
package ch.alnono.search2;

import ch.alnono.engine.strategy.state.path.Chain;

public final class SearchState {

  public final int[] bestScores = new int[2];
  public final int[][] lowerBounds = new int[2][16];
  public final int[][] upperBounds = new int[2][16];
  public final int[][] depths = new int[2][16];
  public final Chain[][] entries = new Chain[2][16];
  public boolean dirty = false;

  public SearchState() {
    bestScores[0] = Integer.MIN_VALUE;
    for (int i = 0; i <= 15; i++) {
      for (int j = 0; j <= 1; j++) {
        entries[j][i] = new Chain(20);
      }
    }
  }
}
