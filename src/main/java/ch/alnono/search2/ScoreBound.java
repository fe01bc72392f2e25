/*
 * Wraps a single mutable score limit. The static table fills only indexes 2 and 4 of each side,
 * with 65526 and 65530, leaving the other entries null, and UNBOUNDED holds 65535.
 */
package ch.alnono.search2;

public final class ScoreBound {

  public static final ScoreBound[][] BOUNDS = new ScoreBound[2][5];
  public static final ScoreBound UNBOUNDED;

  static {
    BOUNDS[0][2] = new ScoreBound(65526);
    BOUNDS[0][4] = new ScoreBound(65530);
    BOUNDS[1][2] = new ScoreBound(65526);
    BOUNDS[1][4] = new ScoreBound(65530);


    UNBOUNDED = new ScoreBound(65535);
  }

  public int value;

  private ScoreBound(int score) {
    this.value = score;
  }
}
