/*
 * Node payload; NodeList.copy calls accept on each source item, passing the target.
 */
package ch.alnono.commons.collections;

import java.io.Serializable;

public interface Item extends Serializable {
  public void accept(Item o);
}
