/*
 * Holds one mutable entry: a square, a vmt value, a polarity, an extra value and its timers, and
 * can overwrite another entry in place.
 */
package ch.alnono.pss.events.state;

import ch.alnono.commons.board.Tables;
import ch.alnono.commons.collections.Item;

public final class PssData implements Item {
  public int sq;
  public int vmt;
  public int polarity, extra;
  public final PssTimers timers = new PssTimers();

  @Override
  public String toString() {
    // Polarity 0 prints as -, 1 as ?, and any other value as +.
    return "PSS [sq = " + Tables.squareName(sq) + ", vMt = " + vmt + ", p: "
        + (polarity == 0 ? "-" : polarity == 1 ? "?" : "+") + "]";
  }

  /**
   * Hash and equality use only polarity, sq and vmt, so entries differing only in extra or timers
   * are equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + polarity;
    result = prime * result + sq;
    result = prime * result + vmt;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    PssData other = (PssData) obj;
    if (polarity != other.polarity) {
      return false;
    }
    if (sq != other.sq) {
      return false;
    }
    if (vmt != other.vmt) {
      return false;
    }
    return true;
  }

  /**
   * Copies this entry into t, not t into this; t must be a PssData or the cast throws
   * ClassCastException.
   */
  @Override
  public void accept(Item t) {
    final PssData l = ((PssData) t);
    l.sq = this.sq;
    l.vmt = this.vmt;

    l.polarity = this.polarity;
    l.extra = this.extra;
    l.timers.first = this.timers.first;
    l.timers.second = this.timers.second;
    l.timers.clock.bits = this.timers.clock.bits;
    l.timers.flags = this.timers.flags;
  }
}
