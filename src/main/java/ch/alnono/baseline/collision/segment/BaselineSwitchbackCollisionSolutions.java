/*
 * Plain mutable holder pairing a segment detour with the color and man type of a switchback; its
 * fields start at zero and null until assigned.
 */
package ch.alnono.baseline.collision.segment;

public final class BaselineSwitchbackCollisionSolutions {

    public int segmentColor;
    public int switchbackColor;
    public int switchbackManType;
    public SegmentDetour segmentDetour;

    @Override
    public String toString() {
        return "BaselineSwitchbackCollisionSolutions{" +
            "switchbackColor=" + switchbackColor +
            ", switchbackManType=" + switchbackManType +
            ", segmentDetour=" + segmentDetour +
            '}';
    }
}
