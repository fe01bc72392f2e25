/*
 * Parses an "fm:" condition into a side, operator and count, and compares the context's count for
 * that side against it. The parsing mirrors CaptureCountCondition, but no square is read.
 */
package ch.alnono.path.condition;

import java.util.Arrays;

import org.eclipse.scout.rt.platform.util.Assertions;

import ch.alnono.pss.query.filter.MatchContext;

public final class FreeMoveCondition implements Condition
{
  private final String text;
  private final int side;
  private final int count;
  private final ComparisonOperator operator;

  public FreeMoveCondition(String text)
  {
    Assertions.assertTrue(text.startsWith(ConditionKind.freeMoveCondition.prefix));

    this.text = text.substring(ConditionKind.freeMoveCondition.prefix.length()).trim();

    // Side is 0 only when the text after the prefix starts with 'w'. Any other first character
    // gives side 1.
    side = this.text.charAt(0) == 'w' ? 0 : 1;
    operator = Arrays.stream(ComparisonOperator.all()).filter(op -> this.text.contains(op.symbol)).findFirst().orElseThrow(() -> new RuntimeException("Operator not found"));
    int signIndex = this.text.indexOf(operator.symbol);
    // For the text "w>=3", greaterOrEqual is found, signIndex is 1, and count is parsed from "3".
    count = Integer.parseInt(this.text.substring(signIndex + operator.symbol.length()).trim());
  }

  @Override
  public final boolean matches(MatchContext condition)
  {
    int count = condition.getCount(side);

    return operator.test(count, this.count);
  }

  @Override
  public final String toString()
  {
    return text;
  }
}
