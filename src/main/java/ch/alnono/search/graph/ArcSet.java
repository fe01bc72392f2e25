package ch.alnono.search.graph;

import ch.alnono.solver.core.model.graph.arcs.Arc2;

/**
 * The arcs of an engine's SPP graph by number: size is the number of the last arc (-1 when
 * empty), arcs[n] the arc numbered n. An arc gets its number when it is drawn (Arc2.addSuccessor),
 * with the path of vertices it was drawn along.
 */
public final class ArcSet {

    /** Arc numbers must fit ArcMask. */
    public static final int CAPACITY = 320;

    public int size = -1;
    public final Arc2.Arc[] arcs = new Arc2.Arc[CAPACITY];

    /**
     * Numbers a new arc leaving from. Its path is from alone, or, with a head vertex, from, the
     * head and the vertices after the head up to from.
     */
    public final int add(Arc2.Arc arc, Arc2 from, Arc2 head) {
        int number = ++size;
        arcs[number] = arc;
        arc.value = number;
        int i = 0;
        arc.entries[i++] = from;
        if (head != null && from.next != head) {
            for (Arc2 v = head; v != null && v != from && i < arc.entries.length - 1; v = v.next) {
                arc.entries[i++] = v;
            }
        }
        arc.entries[i] = null;
        return number;
    }
}
