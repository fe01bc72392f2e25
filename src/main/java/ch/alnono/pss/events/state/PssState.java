/*
 * Serializable view of one state entry: square, vmt, polarity, extra, promotion flag, two counters
 * and two timer nodes, with advance, reset and finish operations.
 */
package ch.alnono.pss.events.state;

import ch.alnono.commons.collections.Node;

import java.io.Serializable;

public interface PssState extends Serializable {

  int getSq();

  int getVmt();

  int getPolarity();

  int getExtra();

  boolean isPromoting();

  int getFirstCounter();

  int getSecondCounter();

  Node getFirstTimer();

  Node getSecondTimer();

  void setSq(int q);

  void advance();

  void reset();

  void finish();
}
