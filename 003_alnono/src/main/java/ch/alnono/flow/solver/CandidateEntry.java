package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Node;

/**
 * Plain mutable holder reused across calls by CandidateList.
 */
public final class CandidateEntry
{
  public Node fromEdge;
  public Node toEdge;
  public Node next;
  public int offset;
  public int cost;
}
