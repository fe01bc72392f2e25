package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

import ch.alnono.pss.state.PssState;

/**
 * A switchback of the man target of side square, at the start (flag) or at the end of its path,
 * optionally with a detour of side amount from the state spp on (003's
 * SegmentDetourWithSwitchback); amount -1 and a null spp mean no detour.
 */
public final class Step {
    public final int square;
    public final int target;
    public final boolean flag;
    public final int amount;
    public final PssState spp;

    public Step(int square, int target, boolean flag, int amount, PssState spp) {
        this.square = square;
        this.target = target;
        this.flag = flag;
        this.amount = amount;
        this.spp = spp;
    }

    @Override
    public String toString() {
        return "Step{side=" + square + ", man=" + target + ", atStart=" + flag + ", detourSide=" + amount + ", detour=" + spp + '}';
    }
}
