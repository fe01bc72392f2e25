/*
 * Searches each side's piece paths for a switchback pattern, walking back from a path's end while
 * consecutive steps keep to one rank, file or diagonal. A candidate needs a change of line type at
 * the second step and a chain-free node passed on the way; the furthest such node is stored per
 * side and piece in found. If any are stored, every other piece's path is tested against the
 * segment from each candidate to the square before its path's end. Only when some leg interferes
 * does the finder add a landmark request to the frame for each candidate. A side is handled once
 * until reset, and only while its count in the position is zero.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.Blockers;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.pss.state.PssState;

public final class SwitchbackFinder {
    private final Position state;
    private final Frame board;
    /**
     * One bit per side, set once findSwitchbacks has handled that side, so later calls skip it
     * until reset clears the bit.
     */
    private int processedSides;
    /**
     * Candidate node per side and piece index 0 to 15; null means none, and only non-null entries
     * are tested for interference and turned into requests.
     */
    private final Spp[][] found;

    public SwitchbackFinder(Position state, Frame board) {
        this.state = state;
        this.board = board;
        this.found = new Spp[2][16];
    }

    /**
     * Must run before the finder is reused, since both the processed-side bits and the stored
     * candidates persist between calls.
     */
    public final void reset() {
        this.processedSides = 0;

        for (int piece = 0; piece <= 15; piece++) {
            this.found[0][piece] = null;
            this.found[1][piece] = null;
        }
    }

    /**
     * Returns true when at least one side added requests; a side whose count is nonzero is not
     * marked, so it is tried again on the next call.
     */
    public final boolean findSwitchbacks() {
        boolean result = false;

        for (int side = 0; side <= 1; side++) {
            if ((this.processedSides & 1 << side) == 0) {
                boolean anyFound = false;
                if (this.state.counts[side] == 0) {
                    int opponent = Indexes.opposite[side];
                    int opponentCount = this.state.counts[opponent];
                    this.processedSides |= 1 << side;

                    for (int piece = 0; piece <= 15; ++piece) {
                        Line line = this.state.slots[side][piece];
                        Link first = line.getFirst();
                        // Skips a path with only one node, where first equals last, and a path
                        // whose last node has kind 2.
                        if (first == line.getSecond() || ((Spp) line.getSecond().value).kind == 2) {
                            continue;
                        }

                        // Pieces 2 and 3 on low codes 30 and 31, and piece 0 on any low code other
                        // than 0, are skipped when their path has exactly two nodes.
                        if (piece == 2 && line.getLow() == 30 && first.next().next() == null) {
                            continue;
                        }

                        if (piece == 3 && line.getLow() == 31 && first.next().next() == null) {
                            continue;
                        }

                        if (piece == 0 && line.getLow() != 0 && first.next().next() == null) {
                            continue;
                        }

                        int type = Encoding.pieceType[line.getLow()];
                        // Pieces of type 5 or 6 are never candidates.
                        if (type == 6 || type == 5) {
                            continue;
                        }

                        int partner = line.getHigh();
                        // A partnered piece is kept only if the opponent's partner line has no
                        // partner of its own and its last node points back at this piece; that
                        // line must also be of type 6 unless the opponent's count is at most 1.
                        if (partner >= 0) {
                            Line other = this.state.slots[opponent][partner];
                            if (other.getHigh() >= 0 || ((Spp) other.getSecond().value).partnerPiece != piece
                                    || Encoding.pieceType[other.getLow()] != 6 && opponentCount > 1) {
                                continue;
                            }
                        }

                        // walk the path backwards from its last square while the steps keep to one line
                        int from = ((Spp) line.getSecond().value).square;
                        // previousDelta is the square difference of the step before, and
                        // stepNumber counts steps from the end starting at 1. sawFree records
                        // whether any chain-free node has been seen, bent records a change of line
                        // type at step 2, and firstStraight records whether step 1 lay on a rank
                        // or file.
                        int previousDelta = 0;
                        int stepNumber = 1;
                        Link link = line.getSecond().previous();
                        boolean sawFree = false;
                        boolean bent = false;
                        boolean firstStraight = false;
                        Spp spp;

                        // The walk stops at the front of the path, at a node whose sppCount is
                        // above 1, or at a node with flag bit 2 set.
                        for (; link != null && (spp = (Spp) link.value).sppCount <= 1 && (spp.flags & 2) == 0;
                                link = link.previous()) {
                            sawFree |= ((Spp) link.value).chain == null;
                            int to = spp.square;
                            int delta = from - to;
                            int step;
                            // A diagonal step gets divisor 7 and a rank or file step gets 8; a
                            // step on neither line throws, so consecutive path nodes must share a
                            // line.
                            if ((LineMasks.diagonalMasks[to] & 1L << from) != 0L) {
                                step = 7;
                            } else {
                                if ((LineMasks.rankAndFileMasks[to] & 1L << from) == 0L) {
                                    throw new IllegalStateException();
                                }

                                step = 8;
                            }

                            // The first step only fixes the line type and stores no candidate;
                            // checks start from the second step.
                            if (stepNumber == 1) {
                                firstStraight = step == 8;
                            } else {
                                // A step continues the line when its delta agrees with the
                                // previous delta on divisibility by the step divisor, and at step
                                // 2 the line type also matches step 1. Such a step then ends the
                                // walk if the direction reverses, e.g. previous delta 16 and delta
                                // -8 with divisor 8 are both divisible but differ in sign. Any
                                // other step is a bend, which is allowed only at step 2 on a node
                                // with sppCount 1.
                                if ((previousDelta % step == 0) == (delta % step == 0)
                                        && (stepNumber > 2 || firstStraight == (step == 8))) {
                                    if ((previousDelta > 0) != (delta > 0)) {
                                        break;
                                    }
                                } else {
                                    if (spp.sppCount != 1 || stepNumber != 2) {
                                        break;
                                    }

                                    bent = true;
                                }

                                // Every node except the path's first needs an opponent partner
                                // whose line is a single node and, when the opponent's count is
                                // above 1, is of type 6; the first node always counts as
                                // reachable.
                                boolean reachable = true;
                                if (link.previous() != null) {
                                    if (spp.partnerPiece >= 0) {
                                        Line blocker = this.state.slots[opponent][spp.partnerPiece];
                                        if (blocker.getFirst() != blocker.getSecond()
                                                || opponentCount > 1 && Encoding.pieceType[blocker.getLow()] != 6) {
                                            reachable = false;
                                        }
                                    } else {
                                        reachable = false;
                                    }
                                }

                                // Later iterations lie nearer the path's start, so a later
                                // qualifying node overwrites an earlier one and the stored
                                // candidate is the furthest back.
                                if (reachable && sawFree && bent) {
                                    this.found[side][piece] = spp;
                                    anyFound = true;
                                }

                                // After a chain-free node has been seen, a node with a chain ends
                                // the walk; the candidate check runs first, so that node can still
                                // be stored.
                                if (sawFree && ((Spp) link.value).chain != null) {
                                    break;
                                }
                            }

                            // A node of kind 2 is the last one examined.
                            if (spp.kind == 2) {
                                break;
                            }

                            // The current square becomes the start of the next step, and its delta
                            // is kept for the divisibility and sign comparison.
                            stepNumber++;
                            from = to;
                            previousDelta = delta;
                        }
                    }

                    // The first interfering leg found ends the labelled search; without any, this
                    // side's candidates produce no requests and the side stays marked as
                    // processed.
                    if (anyFound) {
                        boolean interferes = false;

                        search:
                        for (int piece = 0; piece <= 15; ++piece) {
                            Spp target = this.found[side][piece];
                            if (target != null) {
                                Line line = this.state.slots[side][piece];
                                int start = target.square;
                                // The segment runs from the candidate's square to the square of
                                // the node before the path's last, with both ends included in the
                                // path bitboard.
                                int end = ((Spp) line.getSecond().previous().value).square;
                                long path = 1L << start | BetweenMasks.betweenMasks[start][end] |
                                        1L << end;
                                // Decides which piece types are tested: type 4 is ignored on a
                                // rank or file segment, and type 3 on a diagonal one.
                                boolean straight = (LineMasks.rankAndFileMasks[start] & 1L << end) != 0L;

                                for (int otherSide = 0; otherSide <= 1; ++otherSide) {
                                    for (int other = 0; other <= 15; ++other) {
                                        // Skips the candidate piece itself and indexes 6 and 7 on
                                        // both sides.
                                        if (otherSide == side && other == piece || other == 6 || other == 7) {
                                            continue;
                                        }

                                        // Index 0 is considered only when the segment's two ends
                                        // are adjacent.
                                        if (other == 0 && (BoardTables.adjacencyMasks[start] & 1L << end) == 0L) {
                                            continue;
                                        }

                                        int type = Encoding.pieceType[this.state.slots[otherSide][other].getLow()];
                                        if (type == 6 || type == 5) {
                                            continue;
                                        }

                                        if (type == 4 && straight) {
                                            continue;
                                        }

                                        if (type == 3 && !straight) {
                                            continue;
                                        }

                                        AttackPosition cache = this.state.generators[otherSide].boards[type];
                                        Line otherLine = this.state.slots[otherSide][other];
                                        // Paths for indexes 8 and up are scanned from the line's
                                        // marker node instead of its first node.
                                        Link current = other >= 8 ? otherLine.marker : otherLine.getFirst();

                                        while (current.next() != null) {
                                            Link node = current;
                                            current = current.next();
                                            int legFrom = ((Spp) node.value).square;
                                            int legTo = ((Spp) current.value).square;
                                            // A count-1 leg that is not the path's last interferes
                                            // when the cached edge between its squares covers
                                            // every bit of the segment; e.g. a segment of bits 3,
                                            // 4 and 5 needs all three set in the edge mask.
                                            if (((Spp) node.value).sppCount == 1) {
                                                if (current.next() != null) {
                                                    Edge edge = cache.edges[legFrom][legTo];
                                                    if (edge != null && (edge.mask & path) == path) {
                                                        interferes = true;
                                                        break search;
                                                    }
                                                }
                                            } else {
                                                boolean touches = legFrom == start || legFrom == end || legTo == start || legTo == end;
                                                // For count-2 legs, type 1 interferes only by
                                                // touching a segment end. Type 3 is tested through
                                                // two corner squares, each checked on both halves
                                                // against the cache. Types 2 and 4 interfere by
                                                // touching, or when either leg square blocks the
                                                // segment in either direction.
                                                if (((Spp) node.value).sppCount == 2) {
                                                    if (type == 1) {
                                                        if (touches) {
                                                            interferes = true;
                                                            break search;
                                                        }
                                                    } else if (type != 2 && type != 4) {
                                                        if (type == 3) {
                                                            // The first corner takes legFrom's file and legTo's
                                                            // rank; the second corner below swaps them, so both
                                                            // L-shaped routes are checked.
                                                            int corner = BoardTables.squareOf[BoardTables.fileOf[legFrom]][BoardTables.rankOf[legTo]];
                                                            Edge edge = cache.edges[legFrom][corner];
                                                            if (edge != null && (edge.mask & path) == path) {
                                                                interferes = true;
                                                                break search;
                                                            }

                                                            edge = cache.edges[corner][legTo];
                                                            if (edge != null && (edge.mask & path) == path) {
                                                                interferes = true;
                                                                break search;
                                                            }

                                                            corner = BoardTables.squareOf[BoardTables.fileOf[legTo]][BoardTables.rankOf[legFrom]];
                                                            edge = cache.edges[legFrom][corner];
                                                            if (edge != null && (edge.mask & path) == path) {
                                                                interferes = true;
                                                                break search;
                                                            }

                                                            edge = cache.edges[corner][legTo];
                                                            if (edge != null && (edge.mask & path) == path) {
                                                                interferes = true;
                                                                break search;
                                                            }
                                                        }
                                                    } else if (touches || Blockers.blocked[legFrom][start][end] ||
                                                            Blockers.blocked[legFrom][end][start] || Blockers.blocked[legTo][start][end] || Blockers.blocked[legTo][end][start]) {
                                                        interferes = true;
                                                        break search;
                                                    }
                                                } else {
                                                    // For counts other than 1 and 2, type 2 always
                                                    // interferes and type 3 interferes when a leg square
                                                    // shares a rank or file with a segment end. Type 4
                                                    // interferes when a leg square touches a segment end
                                                    // or shares a diagonal with one.
                                                    if (type == 1) {
                                                        // ends the whole search without interference
                                                        break search;
                                                    }

                                                    if (type == 2) {
                                                        interferes = true;
                                                        break search;
                                                    }

                                                    if (type == 3) {
                                                        int fromLine = BoardTables.rankOf[legFrom];
                                                        int toLine = BoardTables.rankOf[legTo];
                                                        if (fromLine == BoardTables.rankOf[start] || fromLine == BoardTables.rankOf[end] || toLine == BoardTables.rankOf[start] || toLine == BoardTables.rankOf[end]) {
                                                            interferes = true;
                                                            break search;
                                                        }

                                                        fromLine = BoardTables.fileOf[legFrom];
                                                        toLine = BoardTables.fileOf[legTo];
                                                        if (fromLine == BoardTables.fileOf[start] || fromLine == BoardTables.fileOf[end] || toLine == BoardTables.fileOf[start] || toLine == BoardTables.fileOf[end]) {
                                                            interferes = true;
                                                            break search;
                                                        }
                                                    } else if (type == 4 && (touches ||
                                                            (LineMasks.diagonalMasks[legFrom] & 1L << start) != 0L || (LineMasks.diagonalMasks[legFrom] & 1L << end) != 0L ||
                                                            (LineMasks.diagonalMasks[legTo] & 1L << start) != 0L ||
                                                            (LineMasks.diagonalMasks[legTo] & 1L << end) != 0L)) {
                                                        interferes = true;
                                                        break search;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Each stored candidate is anchored to its own chain, or to a state built
                        // from the line and candidate when it has no chain.
                        if (interferes) {
                            for (int piece = 0; piece <= 15; ++piece) {
                                if (this.found[side][piece] != null) {
                                    Line line = this.state.slots[side][piece];
                                    Spp target = this.found[side][piece];
                                    PssState pss = target.chain != null ? target.chain :
                                            Move.createPssState(line, target, this.state.state.board);
                                    // The request records the side, the piece index and the
                                    // anchor, then collects squares from the path.
                                    AdditionalLandmarkSquareRequest sink = this.board.frame.newSink();
                                    sink.color = side;
                                    sink.cellIndex = piece;
                                    sink.anchor = pss;
                                    Link link = line.getFirst();

                                    // skip to the node that carries the chosen chain
                                    for (; ((Spp) link.value).chain == null || ((Spp) link.value).chain != pss; link = link.next()) {
                                    }

                                    // The anchor's node has a chain and so is not listed; only
                                    // chain-free nodes after it add their squares, in path order.
                                    while (link != null) {
                                        if (((Spp) link.value).chain == null) {
                                            sink.squares.add(((Spp) link.value).square);
                                        }

                                        link = link.next();
                                    }
                                }
                            }

                            // The result becomes true once any side adds requests; both sides
                            // write to the same frame.
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }
}
