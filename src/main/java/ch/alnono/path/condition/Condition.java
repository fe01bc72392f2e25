/*
 * A test that a parsed condition applies to a match context.
 */
package ch.alnono.path.condition;

import ch.alnono.pss.query.filter.MatchContext;

public interface Condition
{
  boolean matches(MatchContext condition);
}
