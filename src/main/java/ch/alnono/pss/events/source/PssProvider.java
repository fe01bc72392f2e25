/*
 * Serializable source of PssState objects looked up by two int keys, singly or as a list.
 */
package ch.alnono.pss.events.source;

import ch.alnono.pss.events.state.PssState;

import java.io.Serializable;
import java.util.List;

public interface PssProvider extends Serializable {

  PssState getState(int q, int p);

  PssProvider getSelf();
  
  List getStates(int q, int p);
}
