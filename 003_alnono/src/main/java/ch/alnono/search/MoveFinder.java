/*
 * Decides, for each of the two sides, whether a fixed end-of-route pattern exists and a target
 * route can be covered by a per-side bit mask. findWinningMove checks side 0 and then side 1. A
 * side qualifies when its slot-0 route passes level, type, tail and flag tests and its path state
 * passes further tests. For such a side it probes routes of both sides with isThreatened. The
 * first hit hands that side to reserveSlot, which changes the shared grid counts and the path
 * status, so one call may consume one unit of allowance.
 */
package ch.alnono.search;

import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.SppNode;

public final class MoveFinder {

    private final Position grid;
    private final AttackLookup context;

    public MoveFinder(Position grid, AttackLookup context) {
        this.grid = grid;
        this.context = context;
    }

    /**
     * Each table is indexed by side, 0 or 1. The primary and secondary tables feed the first
     * branch and the tertiary and quaternary tables feed the second: the first of each pair is
     * compared with the tail variant, and the second names a bit that must be set in
     * grid.config.flags.
     */
    private static final int[] primaryBitIndex = new int[] {
        16, 23
    };
    private static final int[] secondaryBitIndex = new int[] {
        25, 30
    };
    private static final int[] tertiaryBitIndex = new int[] {
        48, 55
    };
    private static final int[] quaternaryBitIndex = new int[] {
        41, 46
    };
    /**
     * Also indexed by side; primaryMask serves the first branch of findWinningMove and
     * secondaryMask the second.
     */
    private static final long[] primaryMask = new long[] {
        4311810048L, 551911686144L
    };
    private static final long[] secondaryMask = new long[] {
        282578783305728L, 36170084263133184L
    };

    // True when an entry of the node's chain touches the mask and, together
    // with its successor, covers every bit of it.
    private boolean isThreatened(RouteNode node, long mask) {
        Node slot = node.head();
        // The level comes from the head node once and is reused to index the state entries of
        // every node in the chain.
        int level = ((SppNode) node.head().value).level;
        while (slot != null) {
            // The last node is only ever read as a successor, never tested itself, so a chain of
            // one node always yields false.
            if (slot.getNext() == null) {
                break;
            }
            // Nodes whose iffMax is below this threshold add nothing, either as the current node
            // or as its successor.
            if (((SppNode) slot.value).iffMax >= 2147483547) {
                SppNode n = (SppNode) slot.value;
                long state = n.stateC.entries[context.index(level, n.iffMax)].bits;
                // The shift binds tighter than the OR, so this is the variant's own bit plus the
                // looked-up state bits, and Java uses only the low six bits of variant.
                if ((mask & (1L << n.variant | state)) != 0) {
                    SppNode nextNode = (SppNode) slot.getNext().value;
                    if (nextNode.iffMax >= 2147483547) {
                        // For example, with a mask of bits 3 and 5, n.variant 3, empty state and a
                        // qualifying successor with variant 5, the complement leaves no mask bit
                        // and the method returns true.
                        if ((mask & ~(1L << n.variant | state |
                            1L << nextNode.variant)) == 0) {
                            return true;
                        }
                    } else {
                        // When the successor falls below the threshold, the current node's bits
                        // alone must cover the mask.
                        if ((mask & ~(1L << n.variant | state)) == 0) {
                            return true;
                        }
                    }
                }
            }
            slot = slot.getNext();
        }
        return false;
    }

    // Uses up one unit of the side's allowance; -1 when none is left.
    private int reserveSlot(int i, PathState information) {
        if (grid.counts[i] == 0) {
            return -1;
        } else {
            // The decrement stays in the shared grid, so repeated successful calls drain the
            // side's count until it reaches zero.
            grid.counts[i]--;
            ((PssNode) information.getFirst().value).status.adjust(1);
        }
        // Success is reported as -2, so findWinningMove yields 0 for no match, -1 for an exhausted
        // side and -2 for a consumed unit.
        return -2;
    }

    public final int findWinningMove() {
        for (int i = 0; i <= 1; i++) {
            RouteNode facade = grid.squares[i][0];
            // Only a slot-0 route at level 2 with type 0 is examined; any other side is skipped.
            if (facade.level != 2 || facade.type() != 0) {
                continue;
            }
            SppNode terminated = (SppNode) facade.tail().value;
            if (terminated.variant == primaryBitIndex[i] &&
                (grid.config.flags & 1L << secondaryBitIndex[i]) != 0) {
                PathState chain = grid.info.pathFor(i, 0);
                PssNode tail = (PssNode) chain.getFirst().value;
                // The path must have its first entry's successor as its last entry, and the first
                // entry needs status kind 2 with none of the bits in 0x27 set.
                if (chain.getFirst().getNext() == chain.getLast() && tail.status.kind == 2 &&
                    (tail.status.flags & 0x27) == 0) {
                    long mask = primaryMask[i];
                    // Routes of both sides are probed, but the allowance charged is always that of
                    // side i.
                    for (int w = 0; w <= 1; w++) {
                        RouteNode target = grid.squares[w][2];
                        if (isThreatened(target, mask)) {
                            return reserveSlot(i, chain);
                        }
                        target = grid.squares[w][3];
                        if (isThreatened(target, mask)) {
                            return reserveSlot(i, chain);
                        }
                        // Slots 8 to 15 are probed only when Symbol.lengthsB maps their type to 3,
                        // while slots 2 and 3 are probed without that check.
                        for (int u = 8; u <= 15; u++) {
                            target = grid.squares[w][u];
                            if (Symbol.lengthsB[target.type()] == 3 &&
                                isThreatened(target, mask)) {
                                return reserveSlot(i, chain);
                            }
                        }
                    }
                }
            } else if (terminated.variant == tertiaryBitIndex[i] && (grid.config.flags &
                1L << quaternaryBitIndex[i]) != 0) {
                // This branch repeats the first one's path tests and probes with secondaryMask
                // instead.
                PathState information = grid.info.pathFor(i, 0);
                if (information.getFirst().getNext() == information.getLast() &&
                    ((PssNode) information.getFirst().value).status.kind == 2 &&
                    (((PssNode) information.getFirst().value).status.flags & 0x27) == 0) {
                    long mask = secondaryMask[i];
                    for (int w = 0; w <= 1; w++) {
                        RouteNode target = grid.squares[w][2];
                        if (isThreatened(target, mask)) {
                            return reserveSlot(i, information);
                        }
                        target = grid.squares[w][3];
                        if (isThreatened(target, mask)) {
                            return reserveSlot(i, information);
                        }
                        for (int u = 8; u <= 15; u++) {
                            target = grid.squares[w][u];
                            if (Symbol.lengthsB[target.type()] == 3 &&
                                isThreatened(target, mask)) {
                                return reserveSlot(i, information);
                            }
                        }
                    }
                }
            }
        }
        // Reached when neither side matched or no probed route was covered.
        return 0;
    }

}
