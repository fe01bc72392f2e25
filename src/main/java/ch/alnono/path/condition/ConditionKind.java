/*
 * Holds the prefixes PositionMask.parse uses to choose a Condition class. Text that matches none
 * becomes a PathPatternCondition.
 */
package ch.alnono.path.condition;

public enum ConditionKind
{
  pathCondition("aslkdjfaslkfdj"),
  captureCountCondition("cc:"),
  pathMinLengthCondition("ml:"),
  freeMoveCondition("fm:");

  public final String prefix;

  public static ConditionKind[] all()
  {
    return values().clone();
  }

  ConditionKind(String prefix)
  {
    this.prefix = prefix;
  }
}
