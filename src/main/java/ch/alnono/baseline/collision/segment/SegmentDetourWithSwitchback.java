/*
 * Immutable record of a switchback, given by color, man type and whether it happens at the start,
 * optionally combined with a detour. DetourSolutionSet builds one with detourColor -1 and a null
 * detourStartPss when there is no detour.
 */
package ch.alnono.baseline.collision.segment;

import ch.alnono.pss.state.PssState;

public final class SegmentDetourWithSwitchback {

    public final int detourColor;
    public final PssState detourStartPss;
    public final int switchbackColor;
    public final int switchbackManType;
    public final boolean switchbackAtStart;

    public SegmentDetourWithSwitchback(
        int switchbackColor,
        int switchbackManType,
        boolean switchbackAtStart,
        int detourColor,
        PssState detourStartPss
    ) {
        this.detourColor = detourColor;
        this.detourStartPss = detourStartPss;
        this.switchbackColor = switchbackColor;
        this.switchbackManType = switchbackManType;
        this.switchbackAtStart = switchbackAtStart;
    }

    @Override
    public String toString() {
        return "SegmentDetourWithSwitchback{" +
            "detourColor=" + detourColor +
            ", detourStartPss=" + detourStartPss +
            ", switchbackColor=" + switchbackColor +
            ", switchbackManType=" + switchbackManType +
            ", switchbackAtStart=" + switchbackAtStart +
            '}';
    }
}
