package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

/**
 * The changes that may resolve a threat to a segment (003's BaselineSwitchbackCollisionSolutions):
 * a detour of the segment, and switchbacks of the man primary of side square and of the man
 * secondary of the other side; -1 or null where there is none.
 */
public final class Outcome {
    public Boundary boundary;
    public int square;
    public int primary;
    public int secondary;

    @Override
    public String toString() {
        return "Outcome{side=" + square + ", primary=" + primary + ", secondary=" + secondary + ", boundary=" + boundary + '}';
    }
}
