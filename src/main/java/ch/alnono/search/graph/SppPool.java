package ch.alnono.search.graph;

import ch.alnono.commons.lists.Link;
import ch.alnono.pss.state.PssState;
import ch.alnono.solver.core.model.graph.arcs.Arc2;

/**
 * Makes the SPP nodes of one side and numbers them: index is the number of the last node
 * (cost), sppArray the nodes by number, arcArray the vertices by key, mask0/mask1 the numbers
 * that have an arrival/leaving vertex.
 */
public final class SppPool {

    public final int color;
    public final HurdlePool chainCache;
    /** The shared pool under the name ChannelRouter queues its moves by. */
    public final HurdlePool queue;
    public int index;
    public int sppCount;
    public long mask0;
    public long mask1;
    public final Spp[] sppArray = new Spp[128];
    public final Arc2[] arcArray = new Arc2[256];

    public SppPool(int color, HurdlePool pool) {
        this.color = color;
        this.chainCache = pool;
        this.queue = pool;
        pool.pools[color] = this;
        reset();
    }

    public final void reset() {
        index = -1;
        sppCount = 0;
        mask0 = 0L;
        mask1 = 0L;
        java.util.Arrays.fill(sppArray, null);
        java.util.Arrays.fill(arcArray, null);
        chainCache.queued.clear();
    }

    /** A new node at the end of the list. */
    public final Link newSpp(int slot, int square, int captured, int kind, SppList list) {
        Link l = list.acquire();
        ((Spp) l.item).init(color, slot, square, captured, kind);
        sppCount++;
        return l;
    }

    /** A new node at the end of the list for the square of a path state. */
    public final Link newSppFromChain(int slot, Link state, SppList list) {
        PssState s = (PssState) state.item;
        Link l = newSpp(slot, s.sequence, s.vMt, s.sign == 2 ? 2 : 0, list);
        ((Spp) l.item).chain = s;
        return l;
    }

    /** A new node after the given one. */
    public final Link insertSpp(int slot, int square, int captured, int kind, Link after) {
        Link l = after.getOwner().insertAfter(after);
        ((Spp) l.item).init(color, slot, square, captured, kind);
        sppCount++;
        return l;
    }
}
