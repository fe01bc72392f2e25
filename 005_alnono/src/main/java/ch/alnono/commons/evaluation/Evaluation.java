/*
 * Stores a half-move count for a parsed position, splits it into two move counts and two derived
 * indices, and prints the count as a move number inside the position's text.
 */
package ch.alnono.commons.evaluation;

import ch.alnono.commons.position.Position;

import java.io.Serializable;

import org.eclipse.scout.rt.platform.util.StringUtility;

public final class Evaluation implements Serializable {

  public final int[] ranges;
  public final int[] parts;
  public final int halfMoves;
  public final boolean extended;
  public final Position position;

  public Evaluation(String position, final int eval) {
    this(Position.parse(position), eval);
  }

  private Evaluation(final Position position, final int eval) {
    this(position, eval, false);
  }

  private Evaluation(final Position position, final int eval, boolean extended) {
    this.halfMoves = eval;
    this.extended = false;
    this.parts = new int[2];
    parts[1] = eval / 2;
    // parts[0] takes the odd half move: eval 5 gives parts[1] = 2 and parts[0] = 3.
    parts[0] = eval - parts[1];
    this.ranges = new int[2];
    // With eval 5, ranges[0] = (3-1)*2 = 4 (even) and ranges[1] = (2-1)*2+1 = 3 (odd).
    ranges[0] = (((parts[0] - 1) << 1));
    ranges[1] = (((parts[1] - 1) << 1) + 1);
    this.position = position;
  }

  @Override
  public final String toString() {
    String t = (extended ? "ex " : "   ") + parts[1];
    // A negative odd count gives a negative remainder, so it shows ".0".
    t += halfMoves % 2 > 0 ? ".5" : ".0";
    // The label, "   2.5" for 5 half moves, is padded to 17 characters and replaces every run of
    // 17 spaces in the position text.
    t = position.toString().replace("                 ", StringUtility.rpad(t, " ", 17));
    return t;
  }
}
