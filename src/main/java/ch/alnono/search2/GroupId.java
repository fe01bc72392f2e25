/*
 * Stores a group index. toString prints "G_" followed by a FlagSet built from
 * LookupTable.SIZES[groupIndex], so groupIndex must be a valid index into SIZES.
 */
package ch.alnono.search2;

import ch.alnono.search.model.FlagSet;
import ch.alnono.search.model.LookupTable;

public final class GroupId {

  public int groupIndex;

  @Override
  public final String toString() {
    String repr;
    repr = "G_" + new FlagSet(LookupTable.SIZES[this.groupIndex]).toString();
    return repr;
  }
}
