package ch.alnono.baseline.collision.segment;

import ch.alnono.movegen.PathSegment;

/**
 * Records two path segments that collide, with the side index they belong to.
 */
public final class BaselineSegmentCollision {

    public PathSegment first;
    public PathSegment second;
    public int color;

    public BaselineSegmentCollision(PathSegment first, PathSegment second, int color) {
        this.first = first;
        this.second = second;
        this.color = color;
    }

    @Override
    public String toString() {
        return "BaselineSegmentCollision{" +
            "first=" + first +
            ", second=" + second +
            '}';
    }
}
