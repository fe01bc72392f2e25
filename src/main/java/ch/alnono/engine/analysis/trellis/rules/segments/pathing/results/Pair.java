package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

import ch.alnono.engine.tracking.chains.nodes.ChainNode;

/**
 * The two chains of a collision that Bundle.addPair records, each with its layer (side).
 */
public final class Pair {
    public final int square;
    public final ChainNode spp;
    public final int target;
    public final ChainNode otherSpp;

    public Pair(int square, ChainNode spp, int target, ChainNode otherSpp) {
        this.square = square;
        this.spp = spp;
        this.target = target;
        this.otherSpp = otherSpp;
    }
}
