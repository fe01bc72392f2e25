/*
 * Immutable record of a switchback's color and man type, where it happens, and the color, move
 * delta and placement of an accompanying detour; DetourSolutionSet creates one per
 * setSwitchbackSolution call.
 */
package ch.alnono.baseline.collision.segment;

public final class SwitchbackSolution {

    public final int color;
    public final int manType;
    public final boolean switchbackAtStart;
    public final int detourColor;
    public final int moveDelta;
    public final boolean detourAtStart;

    public SwitchbackSolution(
        int color,
        int manType,
        boolean switchbackAtStart,
        int detourColor,
        int moveDelta,
        boolean detourAtStart
    ) {
        this.color = color;
        this.manType = manType;
        this.switchbackAtStart = switchbackAtStart;
        this.detourColor = detourColor;
        this.moveDelta = moveDelta;
        this.detourAtStart = detourAtStart;
    }
}
