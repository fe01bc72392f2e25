/*
 * Holds two path segments found to collide and the color they belong to; toString prints only the
 * two segments.
 */
package ch.alnono.baseline.collision.segment;

import ch.alnono.pathing.PathSegmentInfo;

public final class BaselineSegmentCollision {

    public PathSegmentInfo first;
    public PathSegmentInfo second;
    public int color;

    public BaselineSegmentCollision(PathSegmentInfo first, PathSegmentInfo second, int color) {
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
