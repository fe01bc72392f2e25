package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

import ch.alnono.pathing.PathSegmentInfo;

/**
 * Two segments that collide, with the collision type bit (003's BaselineSegmentCollision).
 */
public final class Pattern2 {
    public final PathSegmentInfo first;
    public final PathSegmentInfo second;
    public final int type;

    public Pattern2(PathSegmentInfo first, PathSegmentInfo second, int type) {
        this.first = first;
        this.second = second;
        this.type = type;
    }

    @Override
    public String toString() {
        return "Pattern2{first=" + first + ", second=" + second + ", type=" + type + '}';
    }
}
