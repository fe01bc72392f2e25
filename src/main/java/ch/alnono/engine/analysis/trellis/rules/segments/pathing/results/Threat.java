package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

import ch.alnono.pathing.PathSegmentInfo;

/**
 * A segment that crosses the square of a man of side index (003's BaselineSwitchbackCollision):
 * hasSecond lets the other side's man switch back too; useBitTable marks the king's squares.
 */
public final class Threat {
    public final int index;
    public final PathSegmentInfo segment;
    public final int square;
    public final boolean hasSecond;
    public final boolean useBitTable;

    public Threat(int index, PathSegmentInfo segment, int square, boolean hasSecond) {
        this.index = index;
        this.segment = segment;
        this.square = square;
        this.hasSecond = hasSecond;
        this.useBitTable = false;
    }

    public Threat(int index, PathSegmentInfo segment, int square, boolean hasSecond, boolean useBitTable) {
        this.index = index;
        this.segment = segment;
        this.square = square;
        this.hasSecond = hasSecond;
        this.useBitTable = useBitTable;
    }

    @Override
    public String toString() {
        return "Threat{segment=" + segment + ", side=" + index + ", square=" + square + '}';
    }
}
