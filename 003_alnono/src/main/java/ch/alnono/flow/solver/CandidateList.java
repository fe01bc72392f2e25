/*
 * Collects candidates into a pool of 50 preallocated CandidateEntry objects: addCandidate runs
 * rejection tests on the SppNode values of its nodes and, if none of them fires, fills the next
 * slot of entries.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Node;
import ch.alnono.solver.graph.SppNode;

public final class CandidateList
{
  public int spareIndex = -1;
  public CandidateEntry[] spare;
  /**
   * Index of the last filled entry, so -1 means empty and the first accepted candidate lands in
   * slot 0.
   */
  public int count = -1;
  public CandidateEntry[] entries;

  public CandidateList()
  {
    spare = new CandidateEntry[50];
    entries = new CandidateEntry[50];
    for (int i = 0; i < 50; i++)
    {
      spare[i] = new CandidateEntry();
      entries[i] = new CandidateEntry();
    }
  }

  public final void addCandidate(Node fromEdge, Node toEdge, Node next, int offset, int ftFlags, int state)
  {
    if (fromEdge == null || ((SppNode) fromEdge.value).extra != 0)
    {
      return;
    }
    if (((SppNode) fromEdge.value).cookingState != null && (((SppNode) fromEdge.value).cookingState.entry.flags & 39) != 0)
    {
      return;
    }
    if (((SppNode) toEdge.value).level == ((SppNode) next.value).level && ((SppNode) toEdge.value).typeIndex == ((SppNode) next.value).typeIndex)
    {
      return;
    }
    // With equal levels, fromEdge first in its list and toEdge of typeIndex 0, the candidate is
    // kept only for ftFlags 24 with next not of typeIndex 2, or ftFlags 25 with next not of
    // typeIndex 3.
    if (((SppNode) toEdge.value).level == ((SppNode) next.value).level && fromEdge.getPrev() == null && ((SppNode) toEdge.value).typeIndex == 0)
    {
      if (!(ftFlags == 24 && ((SppNode) next.value).typeIndex != 2) && !(ftFlags == 25 && ((SppNode) next.value).typeIndex != 3))
      {
        return;
      }
    }
    ++count;
    entries[count].fromEdge = fromEdge;
    entries[count].toEdge = toEdge;
    entries[count].next = next;
    entries[count].offset = offset;
    // The state argument is stored as the entry's cost.
    entries[count].cost = state;
  }
}
