/*
 * Immutable record of a detour's color, its start and end states, and its move delta.
 */
package ch.alnono.baseline.collision.segment;

import ch.alnono.pss.state.PssState;

public final class DetourEndpoints {

    public final int color;
    public final PssState startPss;
    public final int moveDelta;
    public final PssState endPss;

    public DetourEndpoints(int color, PssState startPss, int moveDelta, PssState endPss) {
        this.color = color;
        this.startPss = startPss;
        this.moveDelta = moveDelta;
        this.endPss = endPss;
    }
}
