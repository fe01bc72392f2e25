/*
 * Cross-checks slot lines of the two sides and returns false as soon as matcher rejects an edge
 * for a matched pair of links. For each high slot that passes the filters, the opposite side's
 * line at that slot (lineJ) is walked in step with the opposite side's line at the partner slot
 * (lineI). Links are matched either by ordering BoardTables square values by level, or by growing
 * masks of squares crossed. Each matched pair goes to checkCandidate, which passes arcs to the
 * EdgeConstraintPropagator.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.Tables;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.pss.state.Cell;

public final class PathValidator {

    private final ch.alnono.encoder.search.Position options;
    private final Position checkPaths;
    private final Classifier costModel;
    private final EdgeConstraintPropagator matcher;

    public PathValidator(
            Position checkPaths,
            Classifier costModel,
            EdgeConstraintPropagator matcher,
            ch.alnono.encoder.search.Position options
    ) {
        this.checkPaths = checkPaths;
        this.costModel = costModel;
        this.matcher = matcher;
        this.options = options;
    }

    public final boolean validate() {
        for (int sideX = 0; sideX <= 1; sideX++) {
            slots:
            for (int slot = 8; slot <= 15; slot++) {
                Line path = checkPaths.slots[sideX][slot];
                if (path.getHigh() < 8 || path.getLow() != slot) continue;
                Cell cell = checkPaths.state.cells.get(sideX, slot);
                if (cell.count() != 0) continue;
                int high = path.getHigh();
                if (slot == high) continue;
                int sideY = Indexes.opposite(sideX);
                Line pathJ = checkPaths.slots[sideY][slot];
                Link link = pathJ.getFirst().next();
                boolean engProb = false;
                // engProb is set by a link before the first one with a target slot whose square
                // value is at least offset16[sideX] when sideY is 0, or at most that value when
                // sideY is 1. Without such a link the slot is skipped.
                while (link != null) {
                    if (((Spp) link.value).targetSlot >= 0) break;
                    if (sideY == 0 && BoardTables.sideAPieces[((Spp) link.value).square] >= Geometry.offset16[sideX] || sideY == 1 && BoardTables.sideAPieces[((Spp) link.value).square] <= Geometry.offset16[sideX]) {
                        engProb = true;
                        break;
                    }
                    link = link.next();
                }
                if (!engProb) {
                    continue;
                }
                Line pathJh = checkPaths.slots[sideY][high];
                if (pathJh.getLow() != high) {
                    // The slot is skipped when the marker comes before any link targeting it.
                    // Running off the end without finding either keeps the slot.
                    Link l = pathJh.getFirst().next();
                    for (; l != null; l = l.next()) {
                        if (l == pathJh.marker) {
                            continue slots;
                        }
                        if (((Spp) l.value).targetSlot == slot) {
                            break;
                        }
                    }
                }
                Line lineI = pathJh;
                Line lineJ = pathJ;

                // Matching starts at lineI's link for lineJ's first slot. That link's level is the
                // side given to isOrdered, and lineJ is read from its second link.
                Link linkK = lineI.findLinkByIndex(((Spp) lineJ.getFirst().value).slot);
                int matchLev = ((Spp) linkK.value).level;
                int KifState = ((Spp) linkK.value).square;
                int KlevState = BoardTables.sideAPieces[KifState];
                Link JifLink = lineJ.getFirst().next();
                stepJK: do {
                    int JlevState = BoardTables.sideAPieces[((Spp) JifLink.value).square];
                    if (isNotOrdered(matchLev, JlevState, KlevState) && !checkCandidate(matchLev, lineI, linkK, JifLink, options.col)) {
                        return false;
                    }
                    // Outside kind 2, K advances until J's value is ordered before K's or K
                    // reaches kind 2. J then advances while it stays ordered. The step repeats
                    // unless J ran out, or both now sit on kind 2 links on different squares.
                    if (((Spp) linkK.value).kind != 2) {
                        // For example, with matchLev 0 a J value of 3 and K value of 5 are
                        // ordered, so K stops; with matchLev 1 K keeps moving.
                        while (isNotOrdered(matchLev, JlevState, KlevState)) {
                            linkK = linkK.next();
                            // Reaching the end of lineI, or a link with a target slot, ends this
                            // slot's check without failing.
                            if (linkK == null || ((Spp) linkK.value).targetSlot >= 0) {
                                break stepJK;
                            }
                            KlevState = BoardTables.sideAPieces[((Spp) linkK.value).square];
                            if (((Spp) linkK.value).kind == 2) {
                                break;
                            }
                        }
                        while (isOrdered(matchLev, JlevState, KlevState)) {
                            JifLink = JifLink.next();
                            if (JifLink == null) {
                                break;
                            }
                            JlevState = BoardTables.sideAPieces[((Spp) JifLink.value).square];
                        }
                        if (JifLink != null && (((Spp) linkK.value).kind != 2 || ((Spp) JifLink.value).kind != 2
                                || ((Spp) JifLink.value).square == ((Spp) linkK.value).square)) {
                            continue stepJK;
                        }
                    } else if (((Spp) linkK.value).kind == 2 && ((Spp) JifLink.value).kind == 2 && JifLink.next() != null && linkK.next() != null && ((Spp) linkK.value).sppCount == 1 && ((Spp) JifLink.value).sppCount == 1) {

                        int qi = Encoding.kinds[lineI.getLow()];
                        int qj = Encoding.kinds[lineJ.getLow()];
                        boolean pi = qi == qj || qi == 2 && (qj == 3 || qj == 4) || qj == 2 && (qi == 3 || qi == 4);
                        if (!pi) {
                            break;
                        }

                        // The allowed set starts as matchLev's bucket, chosen by whether lineI's
                        // low kind is 5, masked by options.col. Each step then narrows it with the
                        // bucket for the reached link's iffMax.
                        long bmJ = 0;
                        boolean corner = Encoding.kinds[lineI.getLow()] == 5;
                        int iffLowJ = costModel.pickBucket(matchLev, corner ? 1 : 0);
                        int fpellI = Tables.TABLE_LOW[matchLev][iffLowJ];
                        fpellI &= options.col;
                        // A step's mask is the squares between two links plus the arrival square,
                        // so bmI starts as lineI's first step after linkK.
                        long bmI = BetweenMasks.betweenMasks[((Spp) linkK.value).square][((Spp) linkK.next().value).square] | 1L << ((Spp) linkK.next().value).square;
                        Link backoffK = linkK.next();
                        pairs:
                        while (JifLink.next() != null && ((Spp) JifLink.value).sppCount <= 1) {
                            long bmj = BetweenMasks.betweenMasks[((Spp) JifLink.value).square][((Spp) JifLink.next().value).square] | 1L << ((Spp) JifLink.next().value).square;
                            // A step that reuses a square already in its own line's mask, or masks
                            // that are no longer nested, ends the slot's check without failing it.
                            if ((bmJ & bmj) != 0) {
                                break stepJK;
                            }
                            bmJ |= bmj;
                            JifLink = JifLink.next();
                            int iffLowi = costModel.pickBucket(matchLev, ((Spp) JifLink.value).iffMax);
                            fpellI &= Tables.TABLE_LOW[matchLev][iffLowi];
                            int lap = compareMasks(bmI, bmJ);
                            if (lap == -1) {
                                break stepJK;
                            }
                            if (lap != 1 && lap != 0) {
                                continue;
                            }
                            if (!checkCandidate(matchLev, lineI, backoffK, JifLink, fpellI)) {
                                return false;
                            }
                            while (backoffK.next() != null && ((Spp) backoffK.value).sppCount <= 1) {
                                long bmk = BetweenMasks.betweenMasks[((Spp) backoffK.value).square][((Spp) backoffK.next().value).square] | 1L << ((Spp) backoffK.next().value).square;
                                if ((bmI & bmk) != 0) {
                                    break stepJK;
                                }
                                bmI |= bmk;
                                backoffK = backoffK.next();
                                int iffLow = costModel.pickBucket(matchLev, ((Spp) backoffK.value).iffMax);
                                fpellI &= Tables.TABLE_LOW[matchLev][iffLow];
                                lap = compareMasks(bmI, bmJ);
                                if (lap == -1) {
                                    break stepJK;
                                }
                                if ((lap == 1 || lap == 0) && !checkCandidate(matchLev, lineI, backoffK, JifLink, fpellI)) {
                                    return false;
                                }
                                if (lap == 2) {
                                    continue pairs;
                                }
                            }
                            break stepJK;
                        }
                    }
                    break;
                } while (true);

            }
        }
        return true;
    }

    // 0: equal, 1: first is a subset of second, 2: second is a subset of first, -1: neither
    private static int compareMasks(long bmI, long bmJ) {
        if (bmI == bmJ) return 0;
        // For example, 0b011 against 0b111 leaves no bits outside the second, giving 1; equality
        // is tested first, so it wins.
        if ((bmI & ~bmJ) == 0) return 1;
        if ((bmJ & ~bmI) == 0) return 2;
        return -1;
    }

    /**
     * When stateK has a successor, passes stateK's backward arcs to matcher.addEdge with 2. At the
     * end of lineI it instead uses the link for lineI's first slot in the opposite line at lineI's
     * high, passing 1. It accepts at once when that line's second link already targets the slot,
     * and rejects on a negative high. A -1 from addEdge means rejection.
     */
    private boolean checkCandidate(int side, Line pathI, Link stateK, Link arcSrc, int fpellJK) {
        if (stateK.next() == null) {
            if (pathI.getHigh() < 0) {
                return false;
            }
            Line pathJ = checkPaths.slots[Indexes.opposite(side)][pathI.getHigh()];
            if (((Spp) pathJ.getSecond().value).targetSlot == ((Spp) pathI.getFirst().value).slot)
                return true;
            Link stateKOpp = pathJ.findLinkByIndex(((Spp) pathI.getFirst().value).slot);
            int fineFpi = fpellJK;
            // A kind 2 link on either side narrows the mask to the bucket-1 entry for stateK's
            // level.
            if (((Spp) stateK.value).kind == 2 || ((Spp) arcSrc.value).kind == 2) {
                fineFpi &= Tables.TABLE_LOW[((Spp) stateK.value).level][1];
            }
            if (matcher.addEdge(((Spp) stateKOpp.value).backwardArcs, ((Spp) arcSrc.value).forwardArcs, 1, fineFpi, 1 << 8, null) == -1) {
                return false;
            }
        } else {
            if (matcher.addEdge(((Spp) stateK.value).backwardArcs, ((Spp) arcSrc.value).forwardArcs, 2, fpellJK, 1 << 8, null) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only sides 0 (ascending) and 1 (descending) can be ordered; any other side gives false, so
     * isNotOrdered gives true.
     */
    private static boolean isOrdered(int side, int a, int b) {
        return side == 0 && a < b || side == 1 && a > b;
    }

    private boolean isNotOrdered(int side, int a, int b) {
        return !isOrdered(side, a, b);
    }
}
