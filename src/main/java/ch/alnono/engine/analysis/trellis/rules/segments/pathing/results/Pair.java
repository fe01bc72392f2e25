package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

import ch.alnono.pss.state.PssState;

/**
 * The two chains of a collision that Bundle.addPair records, each with its layer (side).
 */
public final class Pair {
    public final int square;
    public final PssState spp;
    public final int target;
    public final PssState otherSpp;

    public Pair(int square, PssState spp, int target, PssState otherSpp) {
        this.square = square;
        this.spp = spp;
        this.target = target;
        this.otherSpp = otherSpp;
    }
}
