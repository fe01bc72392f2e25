/*
 * Holds three bitboards, all starting empty. It can print them as labelled levels and clear them.
 */
package ch.alnono.solver.graph;

import ch.alnono.commons.indexed.bits.Bitboard;

public final class StateTriple {

  public final Bitboard[] nodes;

  public StateTriple() {
    this.nodes=new Bitboard[3];
    this.nodes[0]=new Bitboard(0l);
    this.nodes[1]=new Bitboard(0l);
    this.nodes[2]=new Bitboard(0l);
    }

  @Override public final String toString() {

    return(
      "ATS:\n"+
      "l0:\n"+this.nodes[0]+"\n\n"+
      "l1:\n"+this.nodes[1]+"\n\n"+
      "l2:\n"+this.nodes[2]+"\n\n");
    }

  /**
   * Clears the bits in place, so the same three Bitboard objects stay in the array.
   */
  public final void resetNodes() {
    this.nodes[0].bits=0l;
    this.nodes[1].bits=0l;
    this.nodes[2].bits=0l;
    }
  }
