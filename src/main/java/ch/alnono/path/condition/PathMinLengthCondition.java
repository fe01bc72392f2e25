/*
 * Parses an "ml:" condition into a square, operator and count, and compares the length of the cell
 * at that side and square against the count. The square is read only from the text before the
 * operator symbol.
 */
package ch.alnono.path.condition;

import java.util.Arrays;

import org.eclipse.scout.rt.platform.util.Assertions;

import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.pss.query.filter.MatchContext;

public final class PathMinLengthCondition implements Condition
{
  private final String text;
  private final int side;
  private final int square;
  private final int count;
  private final ComparisonOperator operator;

  public PathMinLengthCondition(String text)
  {
    Assertions.assertTrue(text.startsWith(ConditionKind.pathMinLengthCondition.prefix));

    this.text = text.substring(ConditionKind.pathMinLengthCondition.prefix.length()).trim();

    // The operator is found first, so its position can bound the square text. Two-character
    // symbols take precedence by enum order.
    operator = Arrays.stream(ComparisonOperator.all()).filter(op -> this.text.contains(op.symbol)).findFirst().orElseThrow(() -> new RuntimeException("Operator not found"));

    int signIndex = this.text.indexOf(operator.symbol);
    // For "<sq> >= 4", squareText is "<sq>" trimmed, and the count becomes 4.
    String squareText = this.text.substring(0, signIndex).trim();

    // Side comes from the third character of the full text, not from squareText.
    side = this.text.charAt(2) == '1' || this.text.charAt(2) == '2' ? 0 : 1;
    square = Assertions.assertGreater(BoardHelper.squareIndex(side, squareText), -1);
    count = Integer.parseInt(this.text.substring(signIndex + operator.symbol.length()).trim());
  }

  @Override
  public final boolean matches(MatchContext condition)
  {
    // Path length is the left operand of the comparison.
    int count = condition.getCell(side, square).getLength();

    return operator.test(count, this.count);
  }

  @Override
  public final String toString()
  {
    return text;
  }
}
