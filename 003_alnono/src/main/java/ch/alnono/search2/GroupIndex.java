/*
 * Holds a mutable index whose text form is "G_" followed by an EdgeFlags built from
 * PatternTables.blockSizes at that index.
 */
package ch.alnono.search2;

import ch.alnono.solver.graph.EdgeFlags;
import ch.alnono.solver.graph.PatternTables;

public final class GroupIndex {

  public int index;

  @Override
  public final String toString() {
    return "G_" + new EdgeFlags(PatternTables.blockSizes[index]);
  }
}
