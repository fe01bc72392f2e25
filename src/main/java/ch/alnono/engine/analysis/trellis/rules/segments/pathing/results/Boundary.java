package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

import ch.alnono.pss.state.PssState;

/**
 * A detour of a segment: the path of side square, from the state source on, takes depth more
 * moves (003's SegmentDetour).
 */
public final class Boundary {
    public final int square;
    public final PssState source;
    public final int depth;

    public Boundary(int square, PssState source, int depth) {
        this.square = square;
        this.source = source;
        this.depth = depth;
    }

    @Override
    public String toString() {
        return "Boundary{side=" + square + ", source=" + source + ", depth=" + depth + '}';
    }
}
