/*
 * Turns condition text into a Condition, and separately builds 8-bit masks from one row of a
 * boolean board. parse picks the first ConditionKind whose prefix starts the text and passes the
 * whole text, prefix included, to the matching constructor.
 */
package ch.alnono.path.condition;

import java.util.Arrays;

import ch.alnono.commons.board.BoardTables;

public class PositionMask
{
  private int side;

  public final int occupied;
  public final int flanked;
  public final int free;
  /** Other names: fileMask = free, directMask = flanked, markedMask = occupied. */
  public final int fileMask;
  public final int directMask;
  public final int markedMask;

  // Public interface

  public static Condition parse(String text)
  {
    // Because pathCondition is the fallback, text with no known prefix is parsed as a path
    // pattern.
    ConditionKind kind = Arrays.stream(ConditionKind.all()).filter(k -> text.startsWith(k.prefix)).findFirst()
        .orElse(ConditionKind.pathCondition);

    Condition c = null;
    switch (kind)
    {
      case pathCondition:
        c = new PathPatternCondition(text);
        break;
      case pathMinLengthCondition:
        c = new PathMinLengthCondition(text);
        break;
      case captureCountCondition:
        c = new CaptureCountCondition(text);
        break;
      case freeMoveCondition:
        c = new FreeMoveCondition(text);
    }
    return c;
  }

  public PositionMask(int side, boolean[] positions)
  {
    this.side = side;

    int hm1 = 0;
    int hm0 = 0;
    // Row 6 is read for side 0 and row 1 otherwise. The positions array must cover every index
    // that BoardTables.adjacent gives for that row.
    int rowIndex = this.side == 0 ? 6 : 1;
    for (int i = 0; i <= 7; i++)
    {
      if (positions[BoardTables.adjacent[rowIndex][i]])
      {
        hm1 = hm1 | (1 << i);
      }
      // set where both neighbouring files are occupied or lie beyond the board edge
      if ((i == 0 || positions[BoardTables.adjacent[rowIndex][i - 1]]) && (i == 7 || positions[BoardTables.adjacent[rowIndex][i + 1]]))
      {
        hm0 = hm0 | (1 << i);
      }
    }

    occupied = hm1;
    flanked = hm0;

    // Masking with 255 keeps only the eight row bits after the complement. With positions 0, 1 and
    // 2 set, occupied is 7, flanked is 3, and free is ~3 & 255 = 252.
    free = ~(flanked & occupied) & 255;
    fileMask = free;
    directMask = flanked;
    markedMask = occupied;
  }
}
