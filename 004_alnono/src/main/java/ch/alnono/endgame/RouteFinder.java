/*
 * Decides whether two ends of a linked chain of Candidate nodes can be joined, returning a new
 * Route, one of two shared sentinel routes, or null. The public finders first filter on a pair of
 * piece classes read from SymbolInfo, then the builders grow a head-side path mask and a tail-side
 * path mask one step at a time, each step being a live SquarePair move found in a SapTable.
 * compareMasks on the two masks chooses which side grows next, while an int band mask is narrowed
 * and finally compared with allowedMask. Some steps also report to DetourRecorder, and one end
 * case marks a cell through ConstraintSet.
 */
package ch.alnono.endgame;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.LookupTable;
import ch.alnono.search.model.ModeTable;
import ch.alnono.search.core.model.base.SearchNode;
import ch.alnono.search.memo.SapFactory;
import ch.alnono.search.memo.SapTable;
import ch.alnono.search.ConstraintSet;
import ch.alnono.search.Position;
import ch.alnono.search.core.solver.moves.MoveNode;

public final class RouteFinder {

    /**
     * Shared sentinels built with the empty constructor: fullResult means the walk reached a chain
     * end with every allowed bit kept, partialResult that a cell was marked forced; callers tell
     * them apart by identity.
     */
    public static final Route fullResult = new Route();
    public static final Route partialResult = new Route();

    /**
     * Indexed by block, then each factory's tables by piece class (the ps and ns values), giving
     * the SapTable used for that side's moves.
     */
    private final SapFactory[] boards;
    private final Position tables;
    /**
     * Reference band mask that the narrowed mask must equal for a full result; it is not set by
     * the constructor, so it holds 0 until assigned.
     */
    int allowedMask;
    private final ModeTable zoneMasks;
    private ConstraintSet tracker;
    private DetourRecorder updater;

    public RouteFinder(SapFactory[] boards, Position model, ModeTable board, ConstraintSet wall, DetourRecorder field) {
        this.boards = boards;
        tables = model;
        zoneMasks = board;
        tracker = wall;
        updater = field;
    }

    /**
     * Works out the piece class of head's cell and of enter, using blockSize when the candidate's
     * kind is 3 and stateCount otherwise, and only builds a route for compatible pairs.
     */
    public final Route findRoute(Node head, Node tail, SearchNode enter, int bands) {
        SearchNode n = tables.cells[((Candidate) head.item).block][((Candidate) head.item).level];
        int x = ((Candidate) head.item).kind == 3 ? SymbolInfo.blockSize[n.getIndex()] : SymbolInfo.stateCount[n.getIndex()];
        int y = ((Candidate) tail.item).kind == 3 ? SymbolInfo.blockSize[enter.getIndex()] : SymbolInfo.stateCount[enter.getIndex()];
        // Class 5 pairs only with class 5, 3 and 4 exclude each other, and 1, 2 and 6 accept
        // anything but 5; for example y=3, x=4 returns null, y=3, x=6 builds. Any other y returns
        // null.
        switch (y) {
            case 1:
            case 2:
                if (x != 5) {
                    return buildRoute(head, tail, enter, bands);
                }
                break;
            case 3:
                if (x != 4 && x != 5) {
                    return buildRoute(head, tail, enter, bands);
                }
                break;
            case 4:
                if (x != 3 && x != 5) {
                    return buildRoute(head, tail, enter, bands);
                }
                break;
            case 5:
                if (x == 5) {
                    return buildRoute(head, tail, enter, bands);
                }
                break;
            case 6:
                if (x != 5) {
                    return buildRoute(head, tail, enter, bands);
                }
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Walks outward from the join: the tail side moves forward via getNext in nt, the head side
     * backward via getPrev in pt, each step adding a move path to headMask or neighborMask.
     */
    private Route buildRoute(Node head, Node tail, SearchNode enter, int bands) {
        int block = ((Candidate) head.item).block;
        Node pred = head.getPrev();
        // Any precedes check that holds between adjacent nodes aborts the whole search with null.
        if (precedes(pred, head)) return null;
        int n = tables.cells[block][((Candidate) pred.item).level].getIndex();
        // Kinds 2 and 3 use blockSize here, unlike the kind-3-only test in findRoute.
        int ps = ((Candidate) pred.item).kind == 3 || ((Candidate) pred.item).kind == 2 ? SymbolInfo.blockSize[n] : SymbolInfo.stateCount[n];
        SapTable pt = boards[block].tables[ps];
        int block2 = ((Candidate) tail.item).block;
        Node tailEnd = tail;
        int enterIndex = enter.getIndex();
        int ns = ((Candidate) tailEnd.item).kind == 3 || ((Candidate) tailEnd.item).kind == 2 ? SymbolInfo.blockSize[enterIndex] : SymbolInfo.stateCount[enterIndex];
        SapTable nt = boards[block2].tables[ns];
        // leftAnchor is tail's column; its bit is excluded from overlap tests because both sides
        // legitimately touch it.
        int leftAnchor = ((Candidate) tail.item).column;

        SquarePair headMeta;
        // A step counts only when the move exists and bit piece of liveMasks[from] is set.
        if ((headMeta = pt.reverseMoves[((Candidate) pred.item).column][((Candidate) head.item).column]) == null || (pt.liveMasks[headMeta.from] & 1 << headMeta.piece) == 0) {
            return null;
        }
        // When head and tail sit in different columns, tail must have a successor, and the tail's
        // first move must share a square besides the anchor with the head move.
        if (((Candidate) head.item).column != leftAnchor) {
            int sideCell = ((Candidate) tail.getNext().item).column;
            SquarePair neighborMeta;
            if ((neighborMeta = nt.reverseMoves[leftAnchor][sideCell]) == null || (nt.liveMasks[neighborMeta.from] & 1 << neighborMeta.piece) == 0 || precedes(tail, tail.getNext()))
                return null;
            long nMask = neighborMeta.path;
            // Example: headMeta.path 0b1011, nMask 0b0011, leftAnchor 0 gives 0b0011 with bit 0
            // cleared, 0b0010, so the walk continues; if the anchor were the only common square it
            // would return null.
            if ((headMeta.path & nMask & ~(1L << leftAnchor)) == 0L) {
                return null;
            }
            SquarePair doorPrev;
            if ((doorPrev = pt.reverseMoves[leftAnchor][((Candidate) head.item).column]) == null || (pt.liveMasks[doorPrev.from] & 1 << doorPrev.piece) == 0) {
                return null;
            }
            // If the route from leftAnchor to head shares nothing with the tail move beyond the
            // anchor, the head move is switched to pred to leftAnchor, which must itself be live.
            boolean blocked = (doorPrev.path & nMask & ~(1L << leftAnchor)) == 0L;
            if (blocked && ((headMeta = pt.reverseMoves[((Candidate) pred.item).column][leftAnchor]) == null || (pt.liveMasks[headMeta.from] & 1 << headMeta.piece) == 0)) {
                return null;
            }
        }
        long headMask = headMeta.path;
        boolean pastReachedBit = false;
        long neighborMask = 1L << leftAnchor;
        // The band mask starts as bands intersected with head's zone entry, allowedMask and the
        // piece-class mask, and only ever loses bits afterwards.
        int mask = bands & LookupTable.TABLE_A[block][zoneMasks.computeFor(block, ((Candidate) head.item).threshold)] & allowedMask & pieceMask(block, ps, block2, ns);
        // status uses compareMasks codes: bit 2 lets the tail grow, bit 1 the head, 3 both; the
        // tail grows first.
        int status = 2;
        Node prevHead = null;
        while (true) {
            // Extend the tail side
            if ((status & 2) == 2) {
                Node next = tailEnd.getNext();
                if (next != null) {
                    if (precedes(tailEnd, next)) return null;
                    // Reaching a node whose rowNext points back at pred's level across two blocks
                    // ends the walk immediately.
                    if (((Candidate) next.item).rowNext == ((Candidate) pred.item).level && block != block2) {
                        if (mask == allowedMask) return fullResult;
                        else return null;
                    }
                    int mask2 = allowedMask;
                    // A second kind 2 node on the tail side stops the walk; before any tail step
                    // it instead switches ns to blockSize and rebuilds the piece mask used for
                    // this step.
                    if (((Candidate) next.item).kind == 2) {
                        if (pastReachedBit) {
                            // A full result here also needs head level at least 8 and pred as the
                            // chain's first node.
                            if (mask == allowedMask && ((Candidate) head.item).level >= 8 && pred.getPrev() == null) {
                                return fullResult;
                            }
                            return resolveRoute(pred, tailEnd, pastReachedBit, mask, status);
                        }
                        ns = SymbolInfo.blockSize[enterIndex];
                        mask2 = pieceMask(block, ps, block2, ns);
                    }
                    SquarePair sp;
                    if ((sp = nt.reverseMoves[((Candidate) tailEnd.item).column][((Candidate) next.item).column]) == null || (nt.liveMasks[sp.from] & 1 << sp.piece) == 0) {
                        return resolveRoute(pred, tailEnd, pastReachedBit, mask, status);
                    } else {
                        // neighborMask accumulates every tail move path, starting from the
                        // leftAnchor bit.
                        neighborMask |= sp.path;

                        int cmp;
                        // Incomparable masks (code 0) end the walk with whatever has been built so
                        // far.
                        if ((cmp = compareMasks(headMask, neighborMask)) == 0) {
                            return resolveRoute(pred, tailEnd, pastReachedBit, mask, status);
                        }
                        // Marks that at least one tail step succeeded; resolveRoute returns null
                        // until this is set.
                        pastReachedBit = true;
                        mask &= mask2 & LookupTable.TABLE_A[block2][zoneMasks.computeFor(block2, ((Candidate) next.item).threshold)];
                        tailEnd = next;
                        status = cmp;
                        continue;
                    }
                }
                // With the tail exhausted, only status 3 may go on to grow the head; 1 never
                // reaches here since bit 2 is clear.
                if (status != 3) return null;
            }
            // Extend the head side
            if ((status & 1) == 1) {
                // Records a detour once per pred via prevHead, using the secondary node of the
                // partner block's cell at pred's rowNext.
                if (((Candidate) pred.item).rowNext != -1 && pred != prevHead) {
                    Node altHead = tables.cells[RowMap.partner[block]][((Candidate) pred.item).rowNext].getSecondary();
                    // If the node before tailEnd already shares altHead's column, the recorded
                    // pair is shifted one node back.
                    if (((Candidate) tailEnd.getPrev().item).column == ((Candidate) altHead.item).column)
                        updater.record(tailEnd.getPrev().getPrev(), tailEnd.getPrev(), altHead, mask);
                    else updater.record(tailEnd.getPrev(), tailEnd, altHead, mask);
                    prevHead = pred;
                }
                Node next = pred.getPrev();
                // Running out of head nodes is a success only when no band bit was lost.
                if (next == null) {
                    if (mask == allowedMask) return fullResult;
                    else return null;
                }
                if (precedes(next, pred)) return null;
                // Crossing a kind 2 node switches the head side to class 6, looked up in the
                // tables of block.
                if (((Candidate) pred.item).kind == 2) {
                    ps = 6;
                    pt = boards[block].tables[6];
                    mask &= pieceMask(block, 6, block2, ns);
                }
                SquarePair sp;
                if ((sp = pt.reverseMoves[((Candidate) next.item).column][((Candidate) pred.item).column]) == null || (pt.liveMasks[sp.from] & 1 << sp.piece) == 0) {
                    return resolveRoute(pred, tailEnd, pastReachedBit, mask, status);
                }
                // Extending headMask can change which side is larger, so the comparison is redone
                // each step.
                headMask |= sp.path;
                int cmp;
                if ((cmp = compareMasks(headMask, neighborMask)) == 0) {
                    return resolveRoute(pred, tailEnd, pastReachedBit, mask, status);
                }
                // The next head node's zone entry and allowedMask further narrow the band mask.
                mask &= LookupTable.TABLE_A[block][zoneMasks.computeFor(block, ((Candidate) next.item).threshold)] & allowedMask;
                if (((Candidate) next.item).kind == 2) {
                    pt = boards[block].tables[6];
                }
                pred = next;
                status = cmp;
            }
        }
    }

    /**
     * Builds a route from the nodes where the walk stopped, but only if a tail step succeeded.
     */
    private Route resolveRoute(Node head, Node tail, boolean pastZero, int mask, int allowedFlags) {
        return pastZero ? createRoute(head, tail, mask, allowedFlags) : null;
    }

    /**
     * True when node's backward vertex level is below the front node's forward level; the builders
     * treat this as an ordering the chain cannot pass.
     */
    private static boolean precedes(Node node, Node neighborFront) {
        return ((Candidate) node.item).backward.level < ((Candidate) neighborFront.item).forward.level;
    }

    /**
     * StartPass is the status at the stop: 3 yields no route, 2 joins tail's backward vertex to
     * the forward vertex after head, others join both forward vertices; an index of -1 on either
     * end also gives null.
     */
    private static Route createRoute(Node head, Node tail, int mask, int StartPass) {
        Route route = null;
        if (StartPass == 3) {
        } else if (StartPass == 2) {
            if (((Candidate) tail.item).backward.index != -1 && ((Candidate) head.getNext().item).forward.index != -1) {
                route = new Route(((Candidate) tail.item).backward, ((Candidate) head.getNext().item).forward, mask);
            }
        } else {
            if (((Candidate) tail.item).forward.index != -1 && ((Candidate) head.item).forward.index != -1) {
                route = new Route(((Candidate) tail.item).forward, ((Candidate) head.item).forward, mask);
            }
        }
        return route;
    }

    /**
     * Same class filter as findRoute, but the tail candidate is enter's secondary node.
     */
    public final Route findRouteFrom(Node head, SearchNode enter, int bands) {
        SearchNode start = tables.cells[((Candidate) head.item).block][((Candidate) head.item).level];
        int x = ((Candidate) head.item).kind == 3 ? SymbolInfo.blockSize[start.getIndex()] : SymbolInfo.stateCount[start.getIndex()];
        int y = ((Candidate) enter.getSecondary().item).kind == 3 ? SymbolInfo.blockSize[enter.getIndex()] : SymbolInfo.stateCount[enter.getIndex()];
        switch (y) {
            case 1:
            case 2:
                if (x != 5) {
                    return buildRouteFrom(head, enter, bands);
                }
                break;
            case 3:
                if (x != 4 && x != 5) {
                    return buildRouteFrom(head, enter, bands);
                }
                break;
            case 4:
                if (x != 3 && x != 5) {
                    return buildRouteFrom(head, enter, bands);
                }
                break;
            case 5:
                if (x == 5) {
                    return buildRouteFrom(head, enter, bands);
                }
                break;
            case 6:
                if (x != 5) {
                    return buildRouteFrom(head, enter, bands);
                }
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Mirror of buildRoute: the tail walks backward from enter's secondary node via getPrev in nt,
     * the head walks forward via getNext in pt.
     */
    private Route buildRouteFrom(Node head, SearchNode enter, int bands) {
        int block = ((Candidate) head.item).block;
        MoveNode n = tables.cells[block][((Candidate) head.item).level];
        int headIndex = n.getIndex();
        int ps = ((Candidate) head.item).kind == 3 || ((Candidate) head.item).kind == 2 ? SymbolInfo.blockSize[headIndex] : SymbolInfo.stateCount[headIndex];
        SapTable pt = boards[block].tables[ps];
        int block2 = ((Candidate) enter.getPrimary().item).block;
        Node tailEnd = enter.getSecondary();
        Node pred = tailEnd.getPrev();
        // A tail end with no predecessor is decided at once by head's zone entry, allowedMask and
        // bands.
        if (pred == null) {
            if ((LookupTable.TABLE_A[block][zoneMasks.computeFor(block, ((Candidate) head.item).threshold)] & allowedMask & bands) == allowedMask)
                return fullResult;
            return null;
        }
        int tailIndex = tables.cells[block2][((Candidate) tailEnd.item).level].getIndex();
        int ns = ((Candidate) tailEnd.item).kind == 3 ? SymbolInfo.blockSize[tailIndex] : SymbolInfo.stateCount[tailIndex];
        SapTable nt = boards[block2].tables[ns];
        int leftAnchor = ((Candidate) tailEnd.item).column;
        long neighborMask = 1L << leftAnchor;
        SquarePair sp = null;
        Node next = null;
        if (precedes(pred, tailEnd)) return null;
        // In the anchor column the first head move is head to its successor, and a kind 2
        // successor switches pt to the blockSize table.
        if (((Candidate) head.item).column == leftAnchor) {
            if (head.getNext() != null) {
                if (precedes(head, head.getNext())) return null;
                sp = pt.reverseMoves[((Candidate) head.item).column][((Candidate) head.getNext().item).column];
                if (((Candidate) head.getNext().item).kind == 2) {
                    ps = SymbolInfo.blockSize[headIndex];
                    pt = boards[block].tables[ps];
                }
                next = head.getNext();
            }
        } else {
            // Otherwise the tail's first move pred to leftAnchor, and headPrev to head, must
            // overlap outside the anchor bit; head must have a predecessor here.
            SquarePair sp0;
            if ((sp0 = nt.reverseMoves[((Candidate) pred.item).column][leftAnchor]) == null || (nt.liveMasks[sp0.from] & 1 << sp0.piece) == 0)
                return null;
            Node headPrev = head.getPrev();
            if ((sp = pt.reverseMoves[((Candidate) headPrev.item).column][((Candidate) head.item).column]) == null || (sp.path & sp0.path & ~(1L << leftAnchor)) == 0L || precedes(headPrev, head))
                return null;
            SquarePair doorPrev;
            if ((doorPrev = pt.reverseMoves[((Candidate) headPrev.item).column][leftAnchor]) == null || (pt.liveMasks[doorPrev.from] & 1 << doorPrev.piece) == 0)
                return null;
            // blocked is true when the headPrev to leftAnchor route overlaps the tail move outside
            // the anchor, the opposite sense to the similar flag in buildRoute.
            boolean blocked = (doorPrev.path & sp0.path & ~(1L << leftAnchor)) != 0L;
            if (!blocked) {
                // Without that overlap the head move becomes leftAnchor to head, allowed only if
                // head has a successor or its cell is unpaired.
                if (head.getNext() != null || n.getPairedIndex() == -1) {
                    sp = pt.reverseMoves[leftAnchor][((Candidate) head.item).column];
                } else {
                    return null;
                }
            }
            next = head;
        }
        // Also covers an anchor-column head with no successor, where sp stays null, so next is
        // non-null below.
        if (sp == null || (pt.liveMasks[sp.from] & 1 << sp.piece) == 0) return null;
        boolean pastZero = false;
        long headMask = sp.path;
        int tailPieces = ((Candidate) tailEnd.item).kind == 3 || ((Candidate) tailEnd.item).kind == 2 ? SymbolInfo.blockSize[tailIndex] : SymbolInfo.stateCount[tailIndex];
        // The piece mask here uses the tail class with kinds 2 and 3 mapped to blockSize.
        int mask = LookupTable.TABLE_A[block][zoneMasks.computeFor(block, ((Candidate) next.item).threshold)] & allowedMask & pieceMask(block, ps, block2, tailPieces);
        int flags = 2;
        Node prevTail = null;
        while (true) {
            if ((flags & 2) == 2) {
                // Advance the tail end
                if (((Candidate) tailEnd.item).rowNext != -1 && tailEnd != prevTail) {
                    Node altHead = tables.cells[RowMap.partner[block2]][((Candidate) tailEnd.item).rowNext].getSecondary();
                    updater.record(next.getPrev(), next, altHead, mask);
                    prevTail = tailEnd;
                }

                pred = tailEnd.getPrev();
                if (pred != null) {
                    // Unlike buildRoute, an ordering conflict here returns what has been built
                    // rather than null.
                    if (precedes(pred, tailEnd)) return buildRouteTail(tailEnd, next, pastZero, mask, flags);
                    if (((Candidate) pred.item).rowNext == ((Candidate) next.item).level && block != block2)
                        return null;
                    if (((Candidate) tailEnd.item).kind == 2) {
                        ns = 6;
                        nt = boards[block2].tables[6];
                        mask &= pieceMask(block, ps, block2, 6);
                    }
                    if ((sp = nt.reverseMoves[((Candidate) pred.item).column][((Candidate) tailEnd.item).column]) != null && (nt.liveMasks[sp.from] & 1 << sp.piece) != 0) {
                        int lastFlags;
                        // A move whose fromMask already meets neighborMask counts as incomparable
                        // and stops the walk.
                        if ((neighborMask & sp.fromMask) != 0L) {
                            lastFlags = 0;
                        } else {
                            neighborMask |= sp.path;
                            lastFlags = compareMasks(headMask, neighborMask);
                        }
                        if (lastFlags == 0)
                            return buildRouteTail(tailEnd, next, pastZero, mask, flags);
                        pastZero = true;
                        mask &= LookupTable.TABLE_A[block2][zoneMasks.computeFor(block2, ((Candidate) pred.item).threshold)] & allowedMask;
                        tailEnd = pred;
                        flags = lastFlags;
                        continue;
                    }
                    return buildRouteTail(tailEnd, next, pastZero, mask, flags);
                }
                // With no tail predecessor and the head not also due to grow, endRoute decides the
                // result.
                if (flags != 3) {
                    return endRoute(n, head, next, ps, enter, mask);
                }
            }
            if ((flags & 1) == 1) {
                // Advance the head end
                Node front = next.getNext();
                if (front == null) {
                    return endRoute(n, head, next, ps, enter, mask);
                }
                if (precedes(next, front)) return null;
                sp = pt.reverseMoves[((Candidate) next.item).column][((Candidate) front.item).column];
                if (sp == null || (pt.liveMasks[sp.from] & 1 << sp.piece) == 0)
                    return buildRouteTail(tailEnd, next, pastZero, mask, flags);
                int lastFlags;
                // Symmetric to the tail side: a move whose toMask already meets headMask stops the
                // walk.
                if ((headMask & sp.toMask) != 0L) {
                    lastFlags = 0;
                } else {
                    headMask |= sp.path;
                    lastFlags = compareMasks(headMask, neighborMask);
                }
                if (lastFlags == 0) return buildRouteTail(tailEnd, next, pastZero, mask, flags);
                mask &= LookupTable.TABLE_A[block][zoneMasks.computeFor(block, ((Candidate) front.item).threshold)] & allowedMask;
                // A kind 2 head node switches pt to the blockSize table and narrows the mask with
                // the new piece class.
                if (((Candidate) front.item).kind == 2) {
                    ps = SymbolInfo.blockSize[headIndex];
                    pt = boards[block].tables[ps];
                    mask &= pieceMask(block, ps, block2, ns);
                }
                next = front;
                flags = lastFlags;
            }
        }
    }

    /**
     * Returns fullResult when nothing was lost and the cell is unpaired; otherwise a kind 2 tail
     * end may mark enter's cell forced and return partialResult, else null.
     */
    private Route endRoute(MoveNode n, Node head, Node next, int ps, SearchNode enter, int mask) {
        if (mask == allowedMask && n.getPairedIndex() == -1) {
            return fullResult;
        } else {
            if (((Candidate) enter.getSecondary().item).kind == 2) {
                int block = ((Candidate) n.getPrimary().item).block;
                // fresh holds when the block's limit is 0, or when ps is 3 or 4 and the limit is
                // at most 1.
                boolean fresh = tables.limits[block] == 0;
                if (fresh) {
                } else if (ps == 3 || ps == 4) {
                    if (tables.limits[block] <= 1) {
                        for (Node p = head; p != next; p = p.getNext()) {
                            if (((Candidate) p.item).threshold == 0) break;
                        }
                        fresh = true;
                    }
                }
                if (fresh) {
                    tracker.markForced(((Candidate) enter.getPrimary().item).block, ((Candidate) enter.getPrimary().item).level, 2);
                    return partialResult;
                }
            }
        }
        return null;
    }

    /**
     * Parameter order differs from createRouteTail: the head-side node is passed first there.
     */
    private Route buildRouteTail(Node tail, Node head, boolean pastZero, int mask, int StartSplit) {
        return pastZero ? createRouteTail(head, tail, mask, StartSplit) : null;
    }

    /**
     * StartPass 3 joins head's backward vertex to tail's forward, 2 joins both forward vertices,
     * others join head's backward to the forward vertex after tail; index -1 on either end yields
     * null.
     */
    private static Route createRouteTail(Node head, Node tail, int mask, int StartPass) {
        Route route = null;
        if (StartPass == 3) {
            if (((Candidate) head.item).backward.index != -1 && ((Candidate) tail.item).forward.index != -1) {
                route = new Route(((Candidate) head.item).backward, ((Candidate) tail.item).forward, mask);
            }
        } else if (StartPass == 2) {
            if (((Candidate) head.item).forward.index != -1 && ((Candidate) tail.item).forward.index != -1) {
                route = new Route(((Candidate) head.item).forward, ((Candidate) tail.item).forward, mask);
            }
        } else {
            if (((Candidate) head.item).backward.index != -1 && ((Candidate) tail.getNext().item).forward.index != -1) {
                route = new Route(((Candidate) head.item).backward, ((Candidate) tail.getNext().item).forward, mask);
            }
        }
        return route;
    }

    /**
     * Chooses band bits from TABLE_A by target class: classes 1 to 4 use column 0 of both blocks,
     * 5 uses column 1, 6 uses only the source block's column 0.
     */
    private static int pieceMask(int from, int fromPieces, int to, int toPieces) {
        switch (toPieces) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (fromPieces == 6) return LookupTable.TABLE_A[to][0];
                return LookupTable.TABLE_A[from][0] & LookupTable.TABLE_A[to][0];
            case 5:
                return LookupTable.TABLE_A[from][1] & LookupTable.TABLE_A[to][1];
            case 6:
                // With both classes 6 a fixed mask is returned without consulting the table.
                if (fromPieces == 6) return 1911;
                return LookupTable.TABLE_A[from][0];
            default:
        }
        // Any class outside 1 to 6, such as 0, throws here.
        throw new IllegalStateException("Unknown pieceType: " + toPieces);
    }

    /**
     * Returns 3 for equal masks, 2 when a contains b, 1 when b contains a, 0 otherwise; for
     * example a 0b0110 and b 0b0010 give 2, a 0b0101 and b 0b0110 give 0.
     */
    private static int compareMasks(long a, long b) {
        if (a == b) return 3;
        if ((b & a) == b) return 2;
        if ((a & b) == a) return 1;
        return 0;
    }

}
