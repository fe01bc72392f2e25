package ch.alnono.solver.graph;

import ch.alnono.flow.graph.InEdge;
import ch.alnono.flow.graph.OutEdge;

/**
 * Both arrays have a fixed size of 192; count is not checked against that bound here.
 */
public final class LevelTable {

  public int count;
  public final InEdge[] forwardEdges=new InEdge[192];
  public final OutEdge[] backwardEdges=new OutEdge[192];

  }
