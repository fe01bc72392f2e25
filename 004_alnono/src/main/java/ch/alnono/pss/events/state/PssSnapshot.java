/*
 * NodeList of PssData nodes; checkInvariants and copy both return super.copy cast to PssSnapshot,
 * and newEmpty keeps the capacity.
 */
package ch.alnono.pss.events.state;

import ch.alnono.commons.collections.NodeList;

import java.io.Serializable;
import java.util.function.Supplier;

public final class PssSnapshot extends NodeList {
  public PssSnapshot(int capacity) {
    // The intersection cast makes the supplier lambda serializable.
    super(capacity, (Supplier<PssData> & Serializable) PssData::new);
  }

  public PssSnapshot checkInvariants() {
    return (PssSnapshot) super.copy();
  }

  @Override
  protected NodeList newEmpty() {
    return new PssSnapshot(this.capacity);
  }

  @Override
  public NodeList copy() {
    return (PssSnapshot) super.copy();
  }

}
