package ch.alnono.b.a.b.search2;

import ch.alnono.engine.core.model.nodes.arcs.ArcSet;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.SppPool;
import ch.alnono.solver.search.graph.spp.arcs.LabelMask;
import ch.alnono.trellis.Position;

/**
 * The arcs of the whole position, gathered once per pass (prepare) for the conflict and
 * check-protection stages: sideA / sideB join the node numbers every leaving / arrival vertex
 * has arcs with, forwardMask / backwardMask the vertex keys of all leaving / arrival vertices.
 */
public final class Rules {

    private final Position position;
    public final ArcSet sideA = new ArcSet();
    public final ArcSet sideB = new ArcSet();
    public final LabelMask forwardMask = new LabelMask();
    public final LabelMask backwardMask = new LabelMask();

    public Rules(Position position) {
        this.position = position;
    }

    public final void prepare() {
        sideA.clear();
        sideB.clear();
        forwardMask.clear();
        backwardMask.clear();
        if (position.moves == null) {
            return;
        }
        for (SppPool pool : position.moves) {
            for (int i = 0; i <= pool.index && i < pool.sppArray.length; i++) {
                Spp spp = pool.sppArray[i];
                if (spp == null) {
                    continue;
                }
                join(sideA, spp.forwardArcs.outSet);
                join(sideB, spp.backwardArcs.inSet);
                if (spp.forwardArcs.node != -1) {
                    forwardMask.set(spp.forwardArcs.node);
                }
                if (spp.backwardArcs.node != -1) {
                    backwardMask.set(spp.backwardArcs.node);
                }
            }
        }
    }

    private static void join(ArcSet to, ArcSet from) {
        to.bitsOne.bits |= from.bitsOne.bits;
        to.bitsTwo.bits |= from.bitsTwo.bits;
        to.bitsThree.bits |= from.bitsThree.bits;
        to.bitsFour.bits |= from.bitsFour.bits;
    }
}
