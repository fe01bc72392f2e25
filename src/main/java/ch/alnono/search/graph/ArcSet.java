package ch.alnono.search.graph;

import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.solver.core.model.graph.arcs.InArc;

/**
 * The arcs of an engine's SPP graph by number: size is the number of the last arc (-1 when
 * empty), arcs[n] the arc numbered n as the vertex it enters keeps it (with the path it was drawn
 * along), backwardEdges[n] as the vertex it leaves keeps it. Both arrays have a fixed size of
 * CAPACITY; size is not checked against that bound here.
 */
public final class ArcSet {

  /** Arc numbers must fit ArcMask. */
  public static final int CAPACITY = 320;

  public int size = -1;
  public final InArc[] arcs=new InArc[CAPACITY];
  public final Arc2.Arc[] backwardEdges=new Arc2.Arc[CAPACITY];

  /**
   * Numbers a new arc leaving from (arc and its twin) and records its path on the twin: from
   * alone, or, with a head vertex, from, the head and onward along next until it returns to from.
   */
  public final int add(Arc2.Arc arc, Arc2 from, Arc2 head) {
    // size starts at -1, so the first arc gets number 0. size always holds the last number given.
    int number = ++size;
    final InArc twin = arc.twin;
    arc.value = number;
    twin.value = number;
    // Both the arc and its twin carry the number, so either end can find its slot in arcs and
    // backwardEdges.
    arcs[number] = twin;
    backwardEdges[number] = arc;
    // Without a head, or when from links straight to the head, the path is just from.
    twin.entries[0] = from;
    int i = 1;
    // The walk stops at a null next or on coming back to from. Example: head H, H.next=K,
    // K.next=from gives entries [from, H, K, null].
    if (head != null && from.next != head) {
      for (Arc2 v = head; v != null && v != from; v = v.next) {
        twin.entries[i++] = v;
      }
    }
    // The null ends the path, so readers stop here rather than at the array's end.
    twin.entries[i] = null;
    return number;
  }
}
