/*
 * Wraps a condition parsed by PositionMask.parse as a query Node of kind 4, with an optional
 * negation. The flag changes both the match result and the rendered text.
 */
package ch.alnono.path.condition;

import ch.alnono.pss.query.filter.MatchContext;
import ch.alnono.chess.analysis.query.condition.Node;

public final class NegatedCondition implements Node
{
  private String text;
  private boolean negated;
  private Condition condition;

  public NegatedCondition(String text)
  {
    this.text = text;
    condition = PositionMask.parse(text);
  }

  @Override
  public final int getKind()
  {
    return 4;
  }

  @Override
  public final boolean isNegated()
  {
    return negated;
  }

  @Override
  public final void negate()
  {
    // Setting rather than toggling means that repeated calls leave the node negated.
    negated = true;
  }

  @Override
  public final String toString()
  {
    return (negated ? "NOT " : "") + text;
  }

  @Override
  public final boolean matches(ch.alnono.chess.analysis.query.Condition condition)
  {
    // XOR with the flag inverts the wrapped result only when the node is negated.
    return this.condition.matches(condition) ^ negated;
  }

}
