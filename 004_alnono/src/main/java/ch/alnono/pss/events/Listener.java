package ch.alnono.pss.events;

import ch.alnono.solver.pss.engine.paths.PathTable;

/**
 * Callback notified when the path table changes or is reset.
 */
public interface Listener {

  /**
   * @param t
   *          the path table
   */
  void onChange(PathTable t);

  void onReset();
}
