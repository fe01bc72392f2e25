/*
 * Parses a "cc:" condition into a side, square, comparison operator and count, then tests the
 * value of the cell at that side and square against the count. All parsing happens once in the
 * constructor, and matches only reads the cell.
 */
package ch.alnono.path.condition;

import java.util.Arrays;

import org.eclipse.scout.rt.platform.util.Assertions;

import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.pss.query.filter.MatchContext;

public final class CaptureCountCondition implements Condition
{
  private final String text;
  private final int side;
  private final int square;
  private final int count;
  private final ComparisonOperator operator;

  public CaptureCountCondition(String text)
  {
    Assertions.assertTrue(text.startsWith(ConditionKind.captureCountCondition.prefix));

    this.text = text.substring(ConditionKind.captureCountCondition.prefix.length()).trim();

    // Side is 0 when the third character after the prefix is '1' or '2', and 1 otherwise.
    side = this.text.charAt(2) == '1' || this.text.charAt(2) == '2' ? 0 : 1;
    square = Assertions.assertGreater(BoardHelper.squareIndex(side, this.text), -1);
    // The first operator in enum order whose symbol occurs in the text wins. This is why ">=" is
    // found before ">" or "=" can claim it.
    operator = Arrays.stream(ComparisonOperator.all()).filter(op -> this.text.contains(op.symbol)).findFirst().orElseThrow(() -> new RuntimeException("Operator not found"));
    int signIndex = this.text.indexOf(operator.symbol);
    count = Integer.parseInt(this.text.substring(signIndex + operator.symbol.length()).trim());
  }

  @Override
  public final boolean matches(MatchContext condition)
  {
    // The cell value is the left operand, so "> 2" tests value > 2.
    int count = condition.getInput().getCell(side, square).getValue();

    return operator.test(count, this.count);
  }

  @Override
  public final String toString()
  {
    return text;
  }
}
