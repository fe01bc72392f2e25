/*
 * For each of the two sides, walks the node route of every eligible piece type in board.squares.
 * It writes bit masks into the stateA, stateB and stateC holders of the SppNode items, and
 * counters from switchbackCost. A first pass reads holder 0 and writes holder 1 using
 * layout.searchInWindow. A second pass, run only when the side's count exceeds 1, reads holder 1
 * and writes holder 2 using layout.searchAt, so the passes must keep this order. leftMask,
 * rightMask and bottomMask are instance state shared across routes and used only by the first
 * pass.
 */
package ch.alnono.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.pieces.MoveDescriptor;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.LongHolder2;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.engine.core.model.graph.SolverConfig;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.baseline.collision.search.RouteNode;

/** Computes the switchback masks and counters along the routes of a position. */
public final class SwitchbackSolver {

    /**
     * Cost calculator
     */
    private final SolverConfig costTable;
    /**
     * Position
     */
    private final Position board;

    /**
     * Window masks for searchInWindow: reloaded per route, cleared at flagged nodes and after
     * multi-step segments, updated after one-step segments.
     */
    private final LongHolder2 leftMask = new LongHolder2(0L);
    private final LongHolder2 rightMask = new LongHolder2(0L);
    private final LongHolder2 bottomMask = new LongHolder2(0L);

    public SwitchbackSolver(final Position position, final SolverConfig costTable) {
        this.board = position;
        this.costTable = costTable;
    }

    /**
     * Mutates the SppNode items reachable from board.squares in place; nothing is returned.
     */
    public final void solve() {

        for (int currentSide = 0; currentSide <= 1; currentSide++) {
            // A side with a zero or negative count contributes nothing.
            int count = board.counts[currentSide];
            if (count <= 0) {
                continue;
            }
            // Type indices 1 to 15 are visited except 6 and 7; a route whose start node is also
            // its end node has no move to analyse.
            for (int pieceTypeIndex = 1; pieceTypeIndex <= 15; pieceTypeIndex++) {

                if (pieceTypeIndex == 6 || pieceTypeIndex == 7) {
                    continue;
                }

                RouteNode pathStart = board.squares[currentSide][pieceTypeIndex];
                if (pathStart.getStart() == pathStart.getEnd()) {
                    continue;
                }
                // The kind's capacity selects the AttackPosition below; capacity 5 is skipped.
                int pieceCapacity = Symbol.pieceCapacities[pathStart.getKind()];

                if (pieceCapacity == 5) {
                    continue;
                }

                Node<SppNode> firstNode = pathStart.getStart();

                // For type indices 8 and up, when the second node's square side matches this side,
                // the first two nodes are seeded with the single bit nodeIndex (the first square
                // plus the side offset): stateA and stateC of the first node and stateB of the
                // second, in holders 0 and 1, and in holder 2 only when count exceeds 1. Both
                // nodes get the same counter.
                if (pieceTypeIndex >= 8) {

                    if (Layout.sideCodes[currentSide] == Squares.squareSides[pathStart.getStart().getNext().item.index]) {
                        int lvl2 = costTable.cost(currentSide, board.counts[currentSide]);
                        int nodeIndex = firstNode.item.index + Layout.indexOffsets[currentSide];

                        firstNode.item.stateA.holders[0].value = 1L << nodeIndex;
                        firstNode.item.stateC.holders[0].value = 1L << nodeIndex;

                        firstNode.item.counter = lvl2;

                        firstNode.getNext().item.stateB.holders[0].value = 1L << nodeIndex;

                        firstNode.item.stateA.holders[1].value = 1L << nodeIndex;
                        firstNode.item.stateC.holders[1].value = 1L << nodeIndex;
                        firstNode.getNext().item.stateB.holders[1].value = 1L << nodeIndex;

                        firstNode.getNext().item.counter = lvl2;

                        if (count > 1) {
                            firstNode.item.stateA.holders[2].value = 1L << nodeIndex;
                            firstNode.item.stateC.holders[2].value = 1L << nodeIndex;
                            firstNode.getNext().item.stateB.holders[2].value = 1L << nodeIndex;

                        }
                    }

                    // Capacity 6 stops after seeding; otherwise the walk starts from
                    // pathStart.head instead of getStart().
                    if (pieceCapacity == 6) {
                        continue;
                    }

                    firstNode = pathStart.head;
                }

                // The masks are reassigned from the layout tables at the first node's square, so
                // nothing carries over from the previous route.
                AttackPosition layout = board.generators[currentSide].positions[pieceCapacity];
                leftMask.bits = layout.board.getLowMasks()[firstNode.item.index];
                rightMask.bits = layout.board.getPrefixMasks()[firstNode.item.index];
                bottomMask.bits = layout.board.getHighMasks()[firstNode.item.index];

                Node<SppNode> prevNode = firstNode;
                Node<SppNode> currNode = firstNode;

                Node<SppNode> nextNode = currNode.getNext();

                SppNode nextFreeNode = null;
                // First pass: each segment runs from prevNode (the segment start) to the next node
                // that is neither flagged nor free (the segment end).
                while (nextNode != null) {
                    SppNode prevSpp = nextNode.item;
                    // A node with flag value 2 or 4 set breaks the route: it and its successor are
                    // stepped over, the segment restarts at the successor, and the masks and
                    // pending free node are dropped. getNext() is dereferenced twice, so such a
                    // node needs a successor.
                    if ((prevSpp.flags & 6) != 0) {
                        prevNode = nextNode.getNext();
                        nextNode = nextNode.getNext().getNext();

                        leftMask.bits = 0L;
                        rightMask.bits = 0L;
                        bottomMask.bits = 0L;

                        nextFreeNode = null;
                        continue;
                    }

                    // Nodes with iffMax 0 are passed over as free; only the first since the
                    // segment start is kept as the forward fallback square.
                    if (nextNode.item.iffMax == 0) {

                        if (nextFreeNode == null) {
                            nextFreeNode = nextNode.item;
                        }
                        nextNode = nextNode.getNext();
                        continue;
                    }

                    // atStart is true only on routes with direction -1 whose segment ends at the
                    // route's end item.
                    boolean atStart = pathStart.getDirection() == -1 && prevSpp == pathStart.getEnd().item;
                    SppNode freeBackNode = nextNode.getPrev().item.iffMax == 0 ? nextNode.getPrev().item : null;
                    boolean isCycle = pathStart.getDirection() == -1;
                    SppNode freeForwardNode = nextFreeNode;

                    // length sums lowerBound from the segment start up to, not including, the
                    // segment end; a bit is kept only when blocking it makes a search exceed
                    // length + 1.
                    int length = pathLength(prevNode, nextNode.item);
                    SppNode prevNodeApp = prevNode.item;
                    SppNode currNodeApp = nextNode.item;

                    // A start node without cookingState contributes 0 to both generator values.
                    long prevNodeAppFlags1 = prevNodeApp.cookingState == null ? 0 : prevNodeApp.cookingState.generators.first.value;
                    long prevNodeAppFlags2 = prevNodeApp.cookingState == null ? 0 : prevNodeApp.cookingState.generators.second.value;

                    // Forward candidates are stateA holder 0 of the segment start, plus the free
                    // forward square when it lies on ray 1 from the start.
                    long mask = prevNode.item.stateA.holders[0].value;
                    if (freeForwardNode != null) {
                        mask |= Squares.rayMasks[prevNode.item.index][1] & 1L << freeForwardNode.index;
                    }

                    long maskHolder = 0L;

                    if (mask != 0) {
                        boolean isAlreadyIn = false;

                        // Rays 1 to 7 are tried in order, testing only the highest candidate bit m
                        // on each. The first ray whose bit does not push the search past length +
                        // 1 ends the loop, so later rays are never tried. When a ray after the
                        // first is empty and a free forward node exists, its square is tested
                        // instead and f becomes 100 to end the loop; e.g. f = 3, empty ray, free
                        // node at 20 gives filtered = 1L << 20.
                        for (int f = 1; f <= 7; f++) {
                            long filtered = Squares.rayMasks[prevNode.item.index][f] & mask;

                            if (filtered == 0 && f > 1 && freeForwardNode != null) {
                                filtered = 1L << freeForwardNode.index;
                                f = 100;
                            }
                            if (filtered != 0) {

                                int m = Squares.highestBit(filtered);
                                int t = layout.searchInWindow(prevNode.item.index, currNodeApp.index, prevNodeAppFlags1 | 1L << m, atStart, prevNodeAppFlags2, leftMask.bits, rightMask.bits, bottomMask.bits, length + 1);
                                if (t <= length + 1) {
                                    break;
                                }
                                maskHolder |= 1L << m;
                                // On ray 1, m2 is the offset from m to the start, so sq is m
                                // mirrored across the start: start 20 and m 12 give m2 8 and sq
                                // 28. If the filterFor(m2) mask holds the start square and both
                                // moves start→sq and sq→end exist with their side bit in
                                // blockedBits, a detour exists.
                                if (f == 1) {
                                    int m2 = prevNode.item.index - m;
                                    long maskAffix = MoveDescriptor.filterFor(m2).squareDelta;

                                    if ((1L << prevNode.item.index & maskAffix) != 0) {

                                        int sq = prevNode.item.index + m2;
                                        SquarePair firstC = layout.pieceMoves[prevNode.item.index][sq];
                                        if (firstC != null && (layout.blockedBits[prevNode.item.index] & 1L << firstC.side) != 0) {
                                            SquarePair secondC = layout.pieceMoves[sq][currNodeApp.index];
                                            if (secondC != null && (layout.blockedBits[sq] & 1L << secondC.side) != 0) {
                                                isAlreadyIn = true;
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        // stateA holder 1 is written only when no detour was found; with an empty
                        // mask it keeps its old value.
                        if (!isAlreadyIn) {
                            prevNode.item.stateA.holders[1].value = maskHolder;
                        }
                    }
                    // Backward candidates are stateB holder 0 of the segment end with freeBackNode
                    // as fallback, under the same ray loop and break rule.
                    long forwardMask = maskHolder;
                    mask = currNodeApp.stateB.holders[0].value;
                    if (freeBackNode != null) {
                        mask |= Squares.rayMasks[currNodeApp.index][1] & 1L << freeBackNode.index;
                    }
                    maskHolder = 0L;
                    if (mask != 0) {
                        for (int f = 1; f <= 7; f++) {
                            long filtered = Squares.rayMasks[currNodeApp.index][f] & mask;
                            if (filtered == 0 && f > 1 && freeBackNode != null) {
                                filtered = 1L << freeBackNode.index;
                                f = 100;
                            }
                            if (filtered != 0) {
                                int m = Squares.highestBit(filtered);
                                int t = layout.searchInWindow(prevNode.item.index, currNodeApp.index, prevNodeAppFlags1 | 1L << m, atStart, prevNodeAppFlags2, leftMask.bits, rightMask.bits, bottomMask.bits, length + 1);
                                if (t <= length + 1) {
                                    break;
                                }
                                maskHolder |= 1L << m;

                            }
                        }

                        currNodeApp.stateB.holders[1].value = maskHolder;
                        // Here the counter is recomputed only when the count for the end node's
                        // level is exactly 1.
                        if (board.counts[currNodeApp.level] == 1) {
                            currNodeApp.counter = switchbackCost(prevNode, currNodeApp, layout, length);
                        }
                    }

                    // In-between candidates are stateC holder 0 of each node from the start up to,
                    // not including, the end, minus bits already kept forward or backward.
                    mask = 0L;
                    Node<SppNode> cursorNode = prevNode;
                    while (cursorNode.item != currNodeApp) {
                        mask |= cursorNode.item.stateC.holders[0].value;
                        cursorNode = cursorNode.getNext();
                    }
                    mask &= ~(maskHolder | forwardMask);
                    long backMask = maskHolder;
                    maskHolder = 0L;

                    if (mask != 0) {
                        SppNode onlyMove = null;

                        // onlyMove is chosen only when the end has iffMax of at least 2147483547,
                        // flag value 2 clear and no cookingState, and its successor exists, is
                        // unbounded and has cookingState.
                        if (currNodeApp.iffMax >= 2147483547 && (currNodeApp.flags & 2) == 0 && currNodeApp.cookingState == null && nextNode.getNext() != null && nextNode.getNext().item.isUnbounded() && nextNode.getNext().item.cookingState != null) {
                            onlyMove = nextNode.getNext().item;
                        }

                        int end = Squares.highestBit(mask);
                        int msk0 = currNodeApp.lowerBound;

                        // Each set bit w is tested alone. With onlyMove, the search from the start
                        // to onlyMove (its own square not blocked) must exceed length + msk0 + 1,
                        // msk0 being the end's lowerBound, and the search from the end to onlyMove
                        // must equal msk0; e.g. length 2, msk0 1 need a result above 4, then
                        // exactly 1. isCycle applies only when onlyMove is the route's last node.
                        for (int w = Squares.lowestBit(mask); w <= end; w++) {
                            if ((mask & 1L << w) != 0) {
                                int tmp;
                                if (onlyMove != null) {
                                    tmp = layout.searchAt(prevNode.item.index, onlyMove.index, (1L << w) & ~(1L << onlyMove.index), atStart, 0, length + msk0 + 1);
                                    if (tmp > length + msk0 + 1) {
                                        tmp = layout.searchAt(currNodeApp.index, onlyMove.index, 1L << w, nextNode.getNext().getNext() == null && isCycle, 0, msk0);
                                        if (tmp == msk0) {
                                            maskHolder |= 1L << w;
                                        }
                                        continue;
                                    }

                                    continue;
                                }

                                // Without onlyMove, w is kept when blocking it makes the
                                // start-to-end search exceed length + 1.
                                tmp = layout.searchAt(prevNode.item.index, currNodeApp.index, prevNodeAppFlags1 | 1L << w, atStart, prevNodeAppFlags2, length + 1);
                                if (tmp > length + 1) {
                                    maskHolder |= 1L << w;
                                }
                            }
                        }
                    }

                    // stateC holder 1 is always overwritten with the union of the three results,
                    // even when that is 0.
                    prevNode.item.stateC.holders[1].value = forwardMask | backMask | maskHolder;

                    // After a one-step segment, bottomMask accumulates lineC of the move kind, and
                    // for piece kinds 3 and 4 leftMask and rightMask become lineA and lineB plus
                    // their old bits within the destination's bound. lineA of -1 means attacks are
                    // not yet computed. Longer segments or other kinds clear leftMask and
                    // rightMask, while bottomMask keeps its bits until a flagged node or the next
                    // route.
                    if (length == 1) {
                        SquarePair cmd = layout.pieceMoves[prevNode.item.index][currNodeApp.index];
                        if (layout.lineA[cmd.kind] == -1L) {
                            layout.computeAttacks(cmd);
                        }
                        bottomMask.bits |= layout.lineC[cmd.kind];
                        if (layout.piece.kind == 3 || layout.piece.kind == 4) {
                            leftMask.bits = (layout.lineA[cmd.kind] | (layout.board.getBound()[cmd.to] & leftMask.bits));
                            rightMask.bits = (layout.lineB[cmd.kind] | (layout.board.getBound()[cmd.to] & rightMask.bits));
                        } else {
                            leftMask.bits = 0L;
                            rightMask.bits = 0L;
                        }
                    } else {
                        leftMask.bits = 0L;
                        rightMask.bits = 0L;
                    }
                    nextFreeNode = null;
                    prevNode = nextNode;
                    nextNode = nextNode.getNext();

                }

                // The second pass needs a count above 1 and re-walks the route from firstNode.
                if (count <= 1) {
                    continue;
                }

                prevNode = firstNode;
                currNode = firstNode;

                nextNode = currNode.getNext();

                nextFreeNode = null;
                // Second pass: same walk, reading holder 1 and writing holder 2 with searchAt,
                // which takes no window masks.
                while (nextNode != null) {
                    SppNode prevSpp = nextNode.item;

                    if ((prevSpp.flags & 6) != 0) {
                        prevNode = nextNode.getNext();
                        nextNode = nextNode.getNext().getNext();

                        nextFreeNode = null;
                        continue;
                    }

                    // Free here means the cost for this side at the node's iffMax is at most 1.
                    if (costTable.cost(currentSide, nextNode.item.iffMax) <= 1) {
                        if (nextFreeNode == null) {
                            nextFreeNode = nextNode.item;
                        }
                        nextNode = nextNode.getNext();
                        continue;
                    }

                    boolean atStart = pathStart.getDirection() == -1 && prevSpp == pathStart.getEnd().item;
                    SppNode freeBackNode = costTable.cost(currentSide, nextNode.getPrev().item.iffMax) <= 1 ? nextNode.getPrev().item : null;
                    SppNode freeForwardNode = nextFreeNode;

                    int length = pathLength(prevNode, nextNode.item);
                    SppNode prevNodeApp = prevNode.item;
                    SppNode currNodeApp = nextNode.item;

                    long prevNodeAppFlags1 = prevNodeApp.cookingState == null ? 0 : prevNodeApp.cookingState.generators.first.value;
                    long prevNodeAppFlags2 = prevNodeApp.cookingState == null ? 0 : prevNodeApp.cookingState.generators.second.value;

                    long mask = prevNode.item.stateA.holders[1].value;
                    if (freeForwardNode != null) {
                        mask |= Squares.rayMasks[prevNode.item.index][1] & 1L << freeForwardNode.index;
                    }
                    // A bit survives only when its search exceeds end; length 3 with count 2 gives
                    // end 5, so a result of 6 or more.
                    int end = length + board.counts[prevNode.item.level];
                    long msk2 = 0;
                    long maskHolder = 0L;
                    if (mask != 0) {

                        long method0Xor = 0L;

                        // Four fixed start squares get one extra square added to the search mask
                        if ((prevNode.item.index == 2 && prevNode.item.typeIndex == 2 && prevNode.item.level == 0) ||
                                (prevNode.item.index == 58 && prevNode.item.typeIndex == 3 && prevNode.item.level == 0) ||
                                (prevNode.item.index == 5 && prevNode.item.typeIndex == 2 && prevNode.item.level == 1) ||
                                (prevNode.item.index == 61 && prevNode.item.typeIndex == 3 && prevNode.item.level == 1)) {

                            // Applies only when the start is the route's second node. The first
                            // node's stateC holder 2 must hold a given bit, and the route at
                            // board.squares[side][8] or [15] must have its start followed directly
                            // by its end, end on the given square and have negative direction;
                            // e.g. start 2, typeIndex 2, level 0 with route end 3 gives method0Xor
                            // = 1L << 3.
                            Node<SppNode> ind = prevNode;

                            if (ind.getPrev() != null && ind.getPrev().getPrev() == null) {
                                SppNode prev = ind.item;

                                int prevMove = -1;

                                if (prev.index == 2 && prev.typeIndex == 2 && prev.level == 0) {
                                    if ((ind.getPrev().item.stateC.holders[2].value & (1L << 1)) != 0) {

                                        RouteNode in = board.squares[0][8];

                                        if (in.getStart().getNext() == in.getEnd() && in.getEnd().item.index == 3) {
                                            if (in.getDirection() < 0) {
                                                prevMove = 3;
                                            }
                                        }
                                    }
                                } else if (prev.index == 58 && prev.typeIndex == 3 && prev.level == 0) {

                                    if ((ind.getPrev().item.stateC.holders[2].value & (1L << 57)) != 0) {

                                        RouteNode in = board.squares[0][15];

                                        if (in.getStart().getNext() == in.getEnd() && in.getEnd().item.index == 59) {

                                            if (in.getDirection() < 0) {
                                                prevMove = 59;
                                            }
                                        }
                                    }
                                } else if (prev.index == 5 && prev.typeIndex == 2 && prev.level == 1) {
                                    if ((ind.getPrev().item.stateC.holders[2].value & (1L << 6)) != 0) {

                                        RouteNode in = board.squares[1][8];
                                        if (in.getStart().getNext() == in.getEnd() && in.getEnd().item.index == 4) {
                                            if (in.getDirection() < 0) {
                                                prevMove = 4;
                                            }
                                        }
                                    }
                                } else if (prev.index == 61 && prev.typeIndex == 3 && prev.level == 1) {
                                    if ((ind.getPrev().item.stateC.holders[2].value & (1L << 62)) != 0) {

                                        RouteNode in = board.squares[1][15];
                                        if (in.getStart().getNext() == in.getEnd() && in.getEnd().item.index == 60) {

                                            if (in.getDirection() < 0) {
                                                prevMove = 60;
                                            }
                                        }
                                    }
                                }
                                if (prevMove != -1) {
                                    method0Xor = 1L << prevMove;
                                }
                            }
                        }
                        for (int f = 1; f <= 7; f++) {
                            long filtered = Squares.rayMasks[prevNode.item.index][f] & mask;
                            if (filtered == 0 && f > 1 && freeForwardNode != null) {
                                filtered = 1L << freeForwardNode.index;
                                f = 100;
                            }
                            if (filtered != 0) {
                                int m = Squares.highestBit(filtered);
                                int t = layout.searchAt(prevNode.item.index, currNodeApp.index, prevNodeAppFlags1 | method0Xor | 1L << m, atStart, prevNodeAppFlags2, length + 1);
                                if (t <= end) {
                                    break;
                                }
                                maskHolder |= 1L << m;

                                // At the route's first node on ray 1, each move descriptor except
                                // the one stepping onto m is followed outward up to seven steps,
                                // while sideFilter holds the current square and the move from the
                                // start square to the next one exists with its side bit in
                                // blockedBits. A search from any reached square to the end
                                // finishing below end sets isAlreadyIn and stops both loops.
                                if (f == 1 && prevNode.getPrev() == null) {
                                    boolean isAlreadyIn = false;
                                    for (int j = 0; j < layout.piece.moveDescriptors.length; j++) {
                                        MoveDescriptor descriptor = layout.piece.moveDescriptors[j];
                                        if (prevNode.item.index + descriptor.squareDelta == m) {
                                            continue;
                                        }
                                        int shift = prevNode.item.index;

                                        for (int l = 1; ; shift += descriptor.squareDelta, l++) {
                                            if (l > 7 || (descriptor.sideFilter.value & 1L << shift) == 0) {
                                                break;
                                            }
                                            if (layout.pieceMoves[prevNode.item.index][shift + descriptor.squareDelta] == null || (layout.blockedBits[prevNode.item.index] & 1L << layout.pieceMoves[prevNode.item.index][shift + descriptor.squareDelta].side) == 0L) {
                                                break;
                                            }
                                            int t1 = layout.searchAt(shift + descriptor.squareDelta, currNodeApp.index, prevNodeAppFlags1 | method0Xor, false, prevNodeAppFlags2, length + 1);
                                            if (t1 < end) {
                                                isAlreadyIn = true;
                                                break;
                                            }
                                        }
                                        if (isAlreadyIn) {
                                            break;
                                        }
                                    }
                                    // Since f is 1 here, stateA holder 2 receives only ray 1's
                                    // bit.
                                    if (!isAlreadyIn) {
                                        prevNode.item.stateA.holders[2].value = maskHolder;
                                    }
                                }
                            }
                        }
                    }
                    long forwardMask = maskHolder;
                    // The result goes to stateB holder 2, which switchbackCost reads, so the
                    // counter is recomputed right after that write whenever the mask is non-empty.
                    mask = currNodeApp.stateB.holders[1].value;
                    if (freeBackNode != null) {
                        mask |= Squares.rayMasks[currNodeApp.index][1] & 1L << freeBackNode.index;
                    }
                    maskHolder = 0L;
                    if (mask != 0) {
                        for (int f = 1; f <= 7; f++) {
                            long filtered = Squares.rayMasks[currNodeApp.index][f] & mask;
                            if (filtered == 0 && f > 1 && freeBackNode != null) {
                                filtered = 1L << freeBackNode.index;
                                f = 100;
                            }
                            if (filtered != 0) {
                                int m = Squares.highestBit(filtered);
                                int t = layout.searchAt(prevNode.item.index, currNodeApp.index, prevNodeAppFlags1 | 1L << m, atStart, prevNodeAppFlags2, length + 1);
                                if (t <= end) {
                                    break;
                                }
                                maskHolder |= 1L << m;
                            }
                        }
                        currNodeApp.stateB.holders[2].value = maskHolder;

                        currNodeApp.counter = switchbackCost(prevNode, currNodeApp, layout, length);
                    }
                    Node<SppNode> mrkNode = prevNode;
                    mask = 0L;

                    while (mrkNode != nextNode) {
                        // Each node's stateC holder index is the cost for its level and iffMax, so
                        // that cost must be a valid holder index.
                        mask |= mrkNode.item.stateC.holders[costTable.cost(mrkNode.item.level, mrkNode.item.iffMax)].value;
                        mrkNode = mrkNode.getNext();
                    }
                    mask &= ~(maskHolder | forwardMask);
                    msk2 = 0L;
                    if (mask != 0) {
                        int end0 = Squares.highestBit(mask);
                        for (int w = Squares.lowestBit(mask); w <= end0; w++) {
                            if ((mask & 1L << w) == 0) {
                                continue;
                            }
                            int t = layout.searchAt(prevNode.item.index, currNodeApp.index, prevNodeAppFlags1 | 1L << w, atStart, prevNodeAppFlags2, length + 1);
                            if (t > end) {
                                msk2 |= 1L << w;
                            }
                        }
                    }
                    // stateC holder 2 is always overwritten with the union, even when that is 0.
                    prevNode.item.stateC.holders[2].value = maskHolder | forwardMask | msk2;


                    prevNode = nextNode;
                    nextFreeNode = null;
                    nextNode = nextNode.getNext();
                }
            }
        }
    }

    /**
     * Returns 0, 1 or 2 for the segment ending at currNode, from the highest bit of stateB holder
     * 1 that is also adjacent to currNode's square. An empty holder, a bit index of 0, or a detour
     * found by canSwitchback gives 0.
     */
    private int switchbackCost(Node<SppNode> prevNode, SppNode currNode, AttackPosition layout, int length) {
        int lvl;
        if ((currNode.stateB.holders[1].value) == 0) {
            lvl = 0;
        } else {
            int msk0 = Squares.highestBit(Squares.adjacentMasks[currNode.index] & currNode.stateB.holders[1].value);
            if (msk0 == 0) {
                lvl = 0;
            } else {
                int mb2 = (currNode.stateB.holders[2].value & 1L << msk0) != 0 ? 2 : 1;

                // With the bit also in holder 2 and a negative xIndex, a search blocking it ranks
                // the result: length 3 and level count 2 give 2 for 6, 1 for 5, 0 for 4.
                if (mb2 == 2 && currNode.xIndex < 0) {
                    int s = canSwitchback(prevNode.item.index, currNode, layout, msk0);

                    if (s == 1) {
                        lvl = 0;
                    } else {
                        long cacheX = prevNode.item.cookingState == null ? 0 : prevNode.item.cookingState.generators.first.value;
                        long cacheY = prevNode.item.cookingState == null ? 0 : prevNode.item.cookingState.generators.second.value;

                        int result = layout.searchAt(prevNode.item.index,
                                currNode.index, cacheX | (1L << msk0),
                                false, cacheY,
                                length + 1);

                        if (result > length + board.counts[currNode.level]) {
                            lvl = 2;
                        } else {
                            lvl = (result > length + 1) ? 1 : 0;
                        }

                    }
                } else {
                    // Reached when the bit is absent from holder 2 or xIndex is non-negative; only
                    // piece kind 2 searches, every other kind gets 1.
                    int s = canSwitchback(prevNode.item.index, currNode, layout, msk0);
                    if (s == 1) {
                        lvl = 0;
                    } else {
                        AttackPosition pt = layout;

                        if (pt.piece.kind == 2) {

                            long cacheX = prevNode.item.cookingState == null ? 0 : prevNode.item.cookingState.generators.first.value;
                            long cacheY = prevNode.item.cookingState == null ? 0 : prevNode.item.cookingState.generators.second.value;

                            int t = layout.searchAt(prevNode.item.index,
                                    currNode.index, cacheX | (1L << msk0),
                                    false, cacheY,
                                    length + 1);

                            lvl = (t > length + 1) ? 1 : 0;
                        } else {
                            lvl = 1;
                        }

                    }
                }

            }
        }
        return lvl;
    }

    /**
     * Returns 1 when currNode is reachable from fr through the square mirrored from msk0 across
     * currNode, else 0. A non-negative xIndex first gives 0 when its bit is set in occupancyMasks
     * for the level's side, or when that side has at most one count and the xIndex route has no
     * move.
     */
    private int canSwitchback(int fr, SppNode currNode, AttackPosition layout, int msk0) {

        if (currNode.xIndex >= 0) {
            int zid2 = BoardConstants.levelSide[currNode.level];

            if ((board.config.occupancyMasks[zid2] & 1 << currNode.xIndex) != 0) {
                return 0;
            } else {

                if (board.counts[zid2] <= 1) {
                    RouteNode pathStart = board.squares[zid2][currNode.xIndex];
                    if (pathStart.getStart() == pathStart.getEnd()) {
                        return 0;
                    }
                }
            }
        }

        // msk0 is reused as an offset: currNode 20 and msk0 12 give 8, so sq is 28.
        msk0 = currNode.index - msk0;

        long maskAffix = MoveDescriptor.filterFor(msk0).squareDelta;

        // The squareDelta of filterFor(offset) serves as a square mask that must contain
        // currNode's square.
        if ((1L << currNode.index & maskAffix) == 0) {
            return 0;
        }
        int sq = currNode.index + msk0;
        // Both moves fr→sq and sq→currNode must exist with their side bit set in the origin's
        // blockedBits.
        SquarePair firstC = layout.pieceMoves[fr][sq];
        if (firstC == null || (layout.blockedBits[fr] & 1L << firstC.side) == 0) {
            return 0;
        }
        SquarePair secondC = layout.pieceMoves[sq][currNode.index];
        if (secondC == null || (layout.blockedBits[sq] & 1L << secondC.side) == 0) {
            return 0;
        }

        return 1;
    }

    /**
     * Calculates the number of moves between two nodes
     *
     * @param prevNode    The node to start counting from
     * @param currNodeApp The node to search for
     * @return The number of steps or '0' if nodes are the same
     */
    private static int pathLength(Node<SppNode> prevNode, SppNode currNodeApp) {
        // A directly following target yields prevNode's lowerBound; otherwise bounds are summed
        // until the target, e.g. 2, 1 and 3 give 6. The target must lie ahead, since the loop only
        // follows getNext().
        if (prevNode.getNext().item == currNodeApp) {
            return prevNode.item.lowerBound;
        }
        int length = 0;
        Node<SppNode> spp = prevNode;
        while (spp.item != currNodeApp) {
            length += spp.item.lowerBound;
            spp = spp.getNext();
        }
        return length;
    }
}
