/*
 * Immutable record of a detour's color, start state and move delta; toString prints all three.
 */
package ch.alnono.baseline.collision.segment;

import ch.alnono.pss.state.PssState;

public final class SegmentDetour {

    public final int color;
    public final PssState startPss;
    public final int moveDelta;

    public SegmentDetour(int color, PssState startPss, int moveDelta) {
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
