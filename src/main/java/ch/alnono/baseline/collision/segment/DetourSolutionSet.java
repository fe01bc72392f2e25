/*
 * Collects the solutions found for one segment collision: up to two plain detours, up to four
 * switchback entries, one detour pair and one switchback solution. Each add method wraps its
 * arguments in one of the package's holder classes.
 */
package ch.alnono.baseline.collision.segment;

import ch.alnono.pss.state.PssState;

public final class DetourSolutionSet {

    /**
     * Index of the last filled switchbacks entry, -1 when empty. The add methods pre-increment it,
     * so a fifth add overruns the four-element array and throws ArrayIndexOutOfBoundsException.
     */
    public int count = -1;
    public SegmentDetour firstDetour;
    public SegmentDetour secondDetour;
    public DetourEndpoints detourPair;
    public SwitchbackSolution switchbackSolution;
    public SegmentDetourWithSwitchback[] switchbacks = new SegmentDetourWithSwitchback[4];

    /**
     * Fills firstDetour, then secondDetour; a third call throws IllegalStateException and leaves
     * both unchanged.
     */
    public void addDetour(int color, PssState startPss, int moveDelta) {
        if (firstDetour == null) {
            firstDetour = new SegmentDetour(color, startPss, moveDelta);
        } else if (secondDetour == null) {
            secondDetour = new SegmentDetour(color, startPss, moveDelta);
        } else {
            throw new IllegalStateException("Only 2 detour solutions supported");
        }
    }

    /**
     * The start variants set switchbackAtStart to true and the end variants to false; the variants
     * without a detour store detourColor -1 and a null start state.
     */
    public void addStartSwitchback(int color, int manType) {
        switchbacks[++count] = new SegmentDetourWithSwitchback(color, manType, true, -1, null);
    }

    public void addStartSwitchbackWithDetour(int color, int manType, int detourColor, PssState detourStartPss) {
        switchbacks[++count] = new SegmentDetourWithSwitchback(color, manType, true, detourColor, detourStartPss);
    }

    public void addEndSwitchback(int color, int manType) {
        switchbacks[++count] = new SegmentDetourWithSwitchback(color, manType, false, -1, null);
    }

    public void addEndSwitchbackWithDetour(int color, int manType, int detourColor, PssState detourStartPss) {
        switchbacks[++count] = new SegmentDetourWithSwitchback(color, manType, false, detourColor, detourStartPss);
    }

    /**
     * Replaces any earlier pair.
     */
    public void setDetourPair(
        int color,
        PssState startPss,
        int moveDelta,
        PssState endPss
    ) {
        detourPair = new DetourEndpoints(color, startPss, moveDelta, endPss);
    }

    public void setSwitchbackSolution(
        int color,
        int manType,
        boolean switchbackAtStart,
        int detourColor,
        int moveDelta,
        boolean detourAtStart
    ) {
        switchbackSolution = new SwitchbackSolution(
            color,
            manType,
            false,
            detourColor,
            moveDelta,
            true
        );
    }
}
