package ch.alnono.baseline.collision.segment;

import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * Immutable detour for one side, starting at startPss and shifted by moveDelta moves.
 */
public final class SegmentDetour {

    public final int color;
    public final PssNode startPss;
    public final int moveDelta;

    public SegmentDetour(int color, PssNode startPss, int moveDelta) {
        this.color = color;
        this.startPss = startPss;
        this.moveDelta = moveDelta;
    }

    @Override
    public String toString() {
        return "SegmentDetour{" +
            "color=" + color +
            ", startPss=" + startPss +
            ", moveDelta=" + moveDelta +
            '}';
    }
}
