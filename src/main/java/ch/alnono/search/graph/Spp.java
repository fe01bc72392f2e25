package ch.alnono.search.graph;

import ch.alnono.commons.bits.mutable.MutableLong;
import ch.alnono.commons.lists.Link;
import ch.alnono.pss.state.PssState;
import ch.alnono.solver.core.model.graph.arcs.Arc2;

/**
 * A node of a line (SPP): a square a piece stands on in a strategy, with its arrival vertex
 * (forwardArcs, also reach) and its leaving vertex (backwardArcs, also leave), as 003 SppNode's
 * forwardEdges / backwardEdges (see CONVENTIONS.md). The identity
 * fields are set by SppPool when the node is made; square and gIndex, side and level, hIndex,
 * piece and layer are the same values under the names the callers use.
 */
public final class Spp {

    /** Square of the node. */
    public int gIndex;
    public int square;
    /** Slot of the piece (0 to 15). */
    public int fIndex;
    public int pieceIndex;
    public int originIndex;
    public int slot;
    /** Side of the piece. */
    public int level;
    public int side;
    /** Piece captured on this square, -1 if none. */
    public int hIndex;
    public int piece;
    public int layer;
    /** 0 a plain move, 2 a promotion. */
    public int kind;
    /** Upper bound of moves before this node; 2147483547 or more: none. */
    public int iffMax;
    public int sppCount;
    public int flags;
    public int cost;
    /** The path state the node was made from. */
    public PssState chain;
    public Link nextSpp;

    public int nCount;
    public int oCount;
    public int pCount;
    public int rCount;
    public int vCount;
    public int linkedIndex;
    public int blockerIndex;
    public int nodeIndex;
    public int targetSlot;
    public int partnerPiece;
    public int pendingCount;
    public int skipCount;
    public int stepCount;
    public int distance;
    public int status;
    public int phase;
    public int minBucket;
    public int captureState;
    public int bound;
    public int slack;
    public int span;
    public int spare;
    public long mask0;
    public long mask1;
    public long blockedMask;
    public long blockingMask;

    /** Square sets of the node (values, entries, levels and bySide are one array). */
    public final SquareSets ats0 = new SquareSets();
    public final SquareSets ats1 = new SquareSets();
    public final SquareSets ats2 = new SquareSets();

    /** Leaving and arrival vertices. */
    public final Arc2 backwardArcs;
    public final Arc2 forwardArcs;
    public final Arc2 reach;
    public final Arc2 leave;

    public Spp() {
        this.backwardArcs = new Arc2(this, true);
        this.forwardArcs = new Arc2(this, false);
        this.reach = forwardArcs;
        this.leave = backwardArcs;
    }

    /** Sets the identity of the node and clears the rest. */
    public final void init(int side, int slot, int square, int captured, int kind) {
        this.level = side;
        this.side = side;
        this.fIndex = slot;
        this.pieceIndex = slot;
        this.originIndex = slot;
        this.slot = slot;
        this.gIndex = square;
        this.square = square;
        this.hIndex = captured;
        this.piece = captured;
        this.layer = captured;
        this.kind = kind;
        this.iffMax = Integer.MAX_VALUE;
        this.sppCount = 0;
        this.flags = 0;
        this.cost = 0;
        this.chain = null;
        this.nextSpp = null;
        this.nCount = this.oCount = this.pCount = this.rCount = this.vCount = 0;
        this.linkedIndex = this.blockerIndex = this.nodeIndex = this.targetSlot = this.partnerPiece = -1;
        this.pendingCount = this.skipCount = this.stepCount = this.distance = this.status = this.phase = 0;
        this.minBucket = this.captureState = this.bound = this.slack = this.span = 0;
        // no detour known: the node cannot be bypassed (TrellisSearch sets it where one is found)
        this.spare = 63;
        this.mask0 = this.mask1 = this.blockedMask = this.blockingMask = 0L;
        ats0.clear();
        ats1.clear();
        ats2.clear();
        backwardArcs.reset();
        forwardArcs.reset();
    }

    /** No bound on the moves before this node (flag 4 forces one). */
    public final boolean isUnbounded() {
        return iffMax >= 2147483547 && (flags & 4) == 0;
    }

    /** A node where the path was extended (flag 2). */
    public final boolean isJunction() {
        return (flags & 2) != 0;
    }

    /** Moves from the target node's arrival to this node's leaving (003 SppNode.levelDistance); equal times give 1. */
    public final int distanceTo(Spp target) {
        return backwardArcs.earliest - target.forwardArcs.earliest + 1;
    }

    @Override
    public final String toString() {
        return "SPP[" + fIndex + "@" + gIndex + (hIndex >= 0 ? "x" + hIndex : "") + (kind == 2 ? "=" : "") + "]";
    }

    /** Square sets of a node. */
    public static final class SquareSets {
        public final MutableLong[] values = new MutableLong[8];
        public final MutableLong[] entries = values;
        public final MutableLong[] levels = values;
        public final MutableLong[] bySide = values;

        SquareSets() {
            for (int i = 0; i < values.length; i++) {
                values[i] = new MutableLong(0L);
            }
        }

        final void clear() {
            for (MutableLong v : values) {
                v.value = 0L;
            }
        }
    }
}
