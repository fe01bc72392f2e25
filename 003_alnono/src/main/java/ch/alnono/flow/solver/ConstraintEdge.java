/*
 * Holds one ordered pair of vertices with a bit field of graph ids, and copyTo copies all three
 * fields into another instance.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.solver.graph.EdgeFlags;
import ch.alnono.flow.graph.Vertex;

/**
 * A "happens before"-relation between two vertices, valid for the given graph ids.
 */
public final class ConstraintEdge implements Copyable
{
  public Vertex from;
  public Vertex to;
  public int graphIds;

  protected ConstraintEdge() {}

  protected ConstraintEdge(Vertex from, Vertex to, int graphIds)
  {
    this.from = from;
    this.to = to;
    this.graphIds = graphIds;
  }

  @Override
  public final String toString()
  {
    return "CES [" + from + " hb " + to + ", vGraphIds=" + new EdgeFlags(graphIds) + "]";
  }

  @Override
  public final void copyTo(Copyable dest)
  {
    // dest must itself be a ConstraintEdge or the cast throws; the vertex references are shared
    // with it, not duplicated.
    ConstraintEdge result = (ConstraintEdge) dest;
    result.from = from;
    result.to = to;
    result.graphIds = graphIds;
  }
}
