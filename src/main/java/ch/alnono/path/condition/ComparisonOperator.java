/*
 * Comparison operators that conditions read from their text and apply as lhs op rhs.
 */
package ch.alnono.path.condition;

public enum ComparisonOperator
{
  /**
   * Two-character symbols come first, because condition parsers take the first symbol contained in
   * the text, and "=" is contained in ">=".
   */
  greaterOrEqual(">="),
  lessOrEqual("<="),
  greater(">"),
  equal("="),
  less("<");

  public final String symbol;

  public static ComparisonOperator[] all()
  {
    return ComparisonOperator.values().clone();
  }

  ComparisonOperator(String symbol)
  {
    this.symbol = symbol;
  }

  public final boolean test(int lhs, int rhs)
  {
    if (this == ComparisonOperator.greater)
    {
      return lhs > rhs;
    }
    else if (this == ComparisonOperator.greaterOrEqual)
    {
      return lhs >= rhs;
    }
    else if (this == ComparisonOperator.equal)
    {
      return lhs == rhs;
    }
    else if (this == ComparisonOperator.lessOrEqual)
    {
      return lhs <= rhs;
    }
    else if (this == ComparisonOperator.less)
    {
      return lhs < rhs;
    }

    // This is reached only if a constant is added without a matching branch above.
    throw new IllegalStateException();
  }
}
