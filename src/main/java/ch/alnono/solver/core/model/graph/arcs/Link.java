package ch.alnono.solver.core.model.graph.arcs;

/**
 * An arc between two vertices of the SPP graph: from happens at least cost moves before to
 * (target). Arc2 keeps them as Arc2.Arc (leaving) and Arc2.InArc (entering).
 */
public class Link {
    public Arc2 from;
    public Arc2 to;
    public Arc2 target;
    /** The twin arc kept in the inArcs of to. */
    public Arc2.InArc twin;
    public int cost;
    /** Cause bits (1 by path, 2 by capture, 4/8 road blocks, 32 check, 64/128 pressure). */
    public int mask;
    /** Graphs (Tables.SIZES bits) in which the arc holds. */
    public int graphIds;
}
