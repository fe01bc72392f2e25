/*
 * Listener whose path-table change and reset callbacks both do nothing.
 */
package ch.alnono.pss.events;

import ch.alnono.solver.pss.engine.paths.PathTable;

public class EmptyListener implements Listener {

  @Override
  public void onChange(PathTable t) {
    // do nothing
  }

  @Override
  public void onReset() {
    // do nothing
  }
}
