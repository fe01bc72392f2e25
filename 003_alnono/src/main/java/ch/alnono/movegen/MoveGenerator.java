/*
 * Scans the routes stored in a Position for both layers (0 and 1) and records path segments that
 * touch file 0 or file 7, plus single end squares, into preallocated per-layer buffers.
 * generateCandidates must run first on each board state: it resets the counters and refills
 * candidates, squares, occupiedSquares and the two flag arrays, which findCheck and
 * findCombination then read. findDiscoveredCheck and findBackRankMate instead use masks fixed once
 * by the constructor, live route state, and RegisterUsage.computeMasks. Every counter starts at -1
 * and is pre-incremented, so it holds the index of the last filled slot rather than a size.
 */
package ch.alnono.movegen;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.engine.solver.search.Position;
import ch.alnono.baseline.collision.segment.BaselineSegmentCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollision;
import ch.alnono.baseline.collision.search.RegisterUsage;
import ch.alnono.baseline.collision.search.RouteNode;

public final class MoveGenerator {
    /**
     * Indexed by layer and by the Symbol.stepB value of that layer's piece 0 (see kingPieceIndex);
     * the static block fills only columns 2 and 4, so all other entries stay 0.
     */
    private static final long[][] kingSideMasks = new long[2][5];
    /**
     * Same indexing as kingSideMasks; findCheck reads it when kingDefendFlags is set for the
     * layer.
     */
    private static final long[][] queenSideMasks = new long[2][5];
    private final Position board;
    private final RegisterUsage info;
    /**
     * Per layer, the index of the last used PathSegment in candidates, or -1 when the layer has
     * none; there are 48 preallocated slots per layer.
     */
    private final int[] candidateCount;
    private final PathSegment[][] candidates;
    /**
     * Per layer, the index of the last end square written to squares by addCandidate, or -1;
     * squares has 8 slots per layer.
     */
    private final int[] squareCount;
    private final int[][] squares;
    /**
     * One bit per square, set only when a piece's route ends there and its counterpart points back
     * to it; findCheck uses it to choose the flag it reports.
     */
    private long occupiedSquares;
    /**
     * Set when piece 0 of a layer carries a symbol other than 0 and has one node left after
     * skipping its first; kingDefendFlags is the same for pieces 2 or 3 that also have no target.
     */
    private final boolean[] kingAttackFlags;
    private final boolean[] kingDefendFlags;
    /**
     * Corner bits (squares 0, 7, 56, 63) set by the constructor and never changed afterwards;
     * findDiscoveredCheck returns -1 at once when it is 0.
     */
    private long discoveredCheckMask;
    /**
     * Bit 0 for side 0 and bit 1 for side 1, set by the constructor only; findBackRankMate returns
     * the first bit that passes its tests.
     */
    private int backRankMask;
    /**
     * Symbol.stepB of each layer's piece 0 symbol, refreshed on every generateCandidates call and
     * used as the column index into both mask tables.
     */
    private final int[] kingPieceIndex;

    static {
        // masks indexed by side and king piece index
        kingSideMasks[0][4] = 4311810048L;
        kingSideMasks[1][4] = 551911686144L;
        kingSideMasks[0][2] = 282578783305728L;
        kingSideMasks[1][2] = 36170084263133184L;
        queenSideMasks[0][4] = 4311744512L;
        queenSideMasks[1][4] = 551903297536L;
        queenSideMasks[0][2] = 1103806595072L;
        queenSideMasks[1][2] = 141287244169216L;
    }

    /**
     * Allocates every per-layer buffer once and creates all 96 PathSegment objects up front, so
     * generateCandidates overwrites existing objects instead of allocating. It then reads the
     * configured board's kinds and sides at fixed indexes to set discoveredCheckMask and
     * backRankMask.
     */
    public MoveGenerator(Position board, RegisterUsage info) {
        this.board = board;
        this.info = info;
        this.squares = new int[2][8];
        this.squareCount = new int[2];
        this.candidateCount = new int[2];
        this.candidates = new PathSegment[2][48];
        this.kingAttackFlags = new boolean[2];
        this.kingDefendFlags = new boolean[2];
        this.kingPieceIndex = new int[2];

        for (int color = 0; color <= 1; color++) {
            for (int i = 0; i < 48; i++) {
                this.candidates[color][i] = new PathSegment();
            }
        }

        // Each of the four tests pairs a corner square with the square eight indexes away (0 with
        // 8, 7 with 15, 56 with 48, 63 with 55), requiring kind 3 on the corner and kind 5 on the
        // other square, both of the side named in the test.
        if (this.board.config.board.info.kinds[0] == 3 && this.board.config.board.info.sides[0] == 0 &&
                this.board.config.board.info.kinds[8] == 5 && this.board.config.board.info.sides[8] == 0) {
            discoveredCheckMask |= 1L;
        }

        if (this.board.config.board.info.kinds[7] == 3 && this.board.config.board.info.sides[7] == 1 &&
                this.board.config.board.info.kinds[15] == 5 && this.board.config.board.info.sides[15] == 1) {
            discoveredCheckMask |= 0x80L;
        }

        if (this.board.config.board.info.kinds[56] == 3 && this.board.config.board.info.sides[56] == 0 &&
                this.board.config.board.info.kinds[48] == 5 && this.board.config.board.info.sides[48] == 0) {
            discoveredCheckMask |= 0x100000000000000L;
        }

        if (this.board.config.board.info.kinds[63] == 3 && this.board.config.board.info.sides[63] == 1 &&
                this.board.config.board.info.kinds[55] == 5 && this.board.config.board.info.sides[55] == 1) {
            discoveredCheckMask |= 0x8000000000000000L;
        }

        // Bit 0 requires kinds 1, 4 and 6 of side 0 on squares 32, 40 and 41; bit 1 below mirrors
        // this on 39, 47 and 46 for side 1.
        if (this.board.config.board.info.kinds[32] == 1 && this.board.config.board.info.sides[32] == 0 &&
                this.board.config.board.info.kinds[40] == 4 && this.board.config.board.info.sides[40] == 0 &&
                this.board.config.board.info.kinds[41] == 6 && this.board.config.board.info.sides[41] == 0) {
            backRankMask |= 1;
        }

        if (this.board.config.board.info.kinds[39] == 1 && this.board.config.board.info.sides[39] == 1 &&
                this.board.config.board.info.kinds[47] == 4 && this.board.config.board.info.sides[47] == 1 &&
                this.board.config.board.info.kinds[46] == 6 && this.board.config.board.info.sides[46] == 1) {
            backRankMask |= 2;
        }
    }

    protected final void generateCandidates() {
        // -1 makes the first pre-increment in addCandidate, addPairMove or the inline builders
        // write slot 0.
        this.candidateCount[0] = -1;
        this.candidateCount[1] = -1;
        this.squareCount[0] = -1;
        this.squareCount[1] = -1;
        this.occupiedSquares = 0;
        this.kingAttackFlags[0] = false;
        this.kingAttackFlags[1] = false;
        this.kingDefendFlags[0] = false;
        this.kingDefendFlags[1] = false;
        this.kingPieceIndex[0] = Symbol.stepB[this.board.squares[0][0].getSymbol()];
        this.kingPieceIndex[1] = Symbol.stepB[this.board.squares[1][0].getSymbol()];

        // find movement candidates
        for (int color = 0; color <= 1; color++) {

            for (int pieceIdx = 0; pieceIdx <= 15; pieceIdx++) {
                RouteNode piece = this.board.squares[color][pieceIdx];

                // Pieces whose Symbol.lengthsB entry is 6 contribute nothing to either list.
                if (Symbol.lengthsB[piece.getSymbol()] == 6) {
                    continue;
                }

                Node currentNode = piece.getFirstNode();
                boolean kingPromotionFlag = false;

                // When piece 0, 2 or 3 carries a symbol different from its own index, its first
                // node is skipped and the piece is marked; for example piece 2 with symbol 5 is
                // scanned from its second node.
                if ((pieceIdx == 0 && piece.getSymbol() != 0) || (pieceIdx == 2 && piece.getSymbol() != 2) || (pieceIdx == 3 && piece.getSymbol() != 3)) {
                    currentNode = currentNode.getNext();
                    kingPromotionFlag = true;
                }

                Node nextNode;
                // Only one node remains, so no segment can be built; the piece sets a flag or
                // records an end square, then the loop moves on to the next piece.
                if ((nextNode = currentNode.getNext()) == null) {
                    if (kingPromotionFlag) {
                        if (pieceIdx == 0) {
                            this.kingAttackFlags[color] = true;
                        } else if (piece.getTarget() == -1) {
                            this.kingDefendFlags[color] = true;
                        }
                    } else if (piece.getTarget() == -1) {
                        // An unmarked piece with no target (-1) simply records its last square as
                        // an end square of its own color.
                        addCandidate(color, ((SppNode) currentNode.value).variant);
                    } else {
                        // With a target, the counterpart is taken from layer homeRanks[color] at
                        // the target index; the square is recorded and marked occupied only if the
                        // counterpart's second node has xIndex equal to this piece and the
                        // counterpart has no target itself.
                        RouteNode counterPiece = this.board.squares[BoardConstants.homeRanks[color]][piece.getTarget()];
                        if (((SppNode) counterPiece.getSecondNode().value).xIndex == pieceIdx && counterPiece.getTarget() == -1) {
                            addCandidate(color, ((SppNode) currentNode.value).variant);
                            this.occupiedSquares |= (1L << ((SppNode) currentNode.value).variant);
                        }
                    }
                    continue;
                }

                // find available movement paths
                while (nextNode != null) {
                    // Nodes with flag bit 2 set produce no segment.
                    if ((((SppNode) currentNode.value).flags & 2) == 0) {
                        if (((SppNode) currentNode.value).lowerBound == 1) {
                            int col = ((SppNode) currentNode.value).variant;
                            int colB = ((SppNode) nextNode.value).variant;

                            // A pair move is added only when the step changes square and both
                            // squares lie on file 0 or both lie on file 7; the layer is picked by
                            // that file (0 gives layer 0, 7 gives layer 1), not by the piece's
                            // color.
                            if (col != colB) {
                                if (Squares.file[col] == 0 && Squares.file[colB] == 0) {
                                    addPairMove(0, piece, currentNode);
                                } else if (Squares.file[col] == 7 && Squares.file[colB] == 7) {
                                    addPairMove(1, piece, currentNode);
                                }
                            }
                        } else {
                            int col = ((SppNode) currentNode.value).variant;

                            // 1st direction
                            if ((Squares.file[col] == 0 || Squares.file[col] == 7)) {
                                // Kind 2 looks for a blocking square around the current square
                                // using mask 0, then compares mask 1: bound is 1 only when both
                                // give the same square, capped by iffMax. For example, results 24
                                // and 24 give min(1, iffMax), while 24 and -1 give 0.
                                int variant2 = findBlockingSquare((SppNode) currentNode.value, 0);

                                if (variant2 != -1) {
                                    int variant2B = findBlockingSquare((SppNode) currentNode.value, 1);
                                    int layer = Squares.file[col] == 0 ? 0 : 1;
                                    int tempInt = variant2B == variant2 ? 1 : 0;

                                    PathSegment candStruct = this.candidates[layer][++this.candidateCount[layer]];
                                    candStruct.span = piece;
                                    candStruct.node = currentNode;
                                    candStruct.kind = 2;
                                    candStruct.bound = Math.min(tempInt, ((SppNode) currentNode.value).iffMax);
                                    candStruct.other = variant2;
                                    // Kind 2 always carries bit 64 plus pieceFlags of the current
                                    // node, while kind 3 below always carries bit 4 plus
                                    // squareFlags.
                                    candStruct.flags = 64 | pieceFlags(currentNode, piece);
                                }
                            }

                            // 2nd direction
                            int variant3 = ((SppNode) currentNode.getNext().value).variant;

                            if ((Squares.file[variant3] == 0 || Squares.file[variant3] == 7)) {
                                int variant2 = findBlockingSquareFrom((SppNode) currentNode.value, (SppNode) currentNode.getNext().value, 0);

                                if (variant2 != -1) {
                                    int variant2B = findBlockingSquareFrom((SppNode) currentNode.value, (SppNode) currentNode.getNext().value, 1);
                                    int layer = Squares.file[variant3] == 0 ? 0 : 1;
                                    int tempInt = variant2B == variant2 ? 1 : 0;

                                    PathSegment candStruct = this.candidates[layer][++this.candidateCount[layer]];
                                    candStruct.span = piece;
                                    candStruct.node = currentNode.getNext().getPrev();
                                    candStruct.kind = 3;
                                    candStruct.bound = Math.min(tempInt, ((SppNode) currentNode.getNext().value).iffMax);
                                    candStruct.other = variant2;
                                    candStruct.flags = 4 | squareFlags(currentNode.getNext().getPrev(), piece);
                                }
                            }
                        }
                    }

                    currentNode = nextNode;
                    nextNode = nextNode.getNext();
                }
            }
        }
    }

    /**
     * Returns -1 when board.counts for the node's level does not exceed pieceIndex, or when the
     * mask has no bit inside the side mask chosen by the square's file (file 0 uses sideMasks[0],
     * any other file uses sideMasks[1]). Otherwise it scans the square's column in steps of 8:
     * first downward, returning the farthest consecutively set square; only if the square just
     * below is unset does it scan upward the same way. For example, square 20 with bits 12 and 4
     * set walks 12, 4, -4 and returns 4. The square itself is never tested, and if neither
     * neighbour is set the result is -1.
     */
    private int findBlockingSquare(SppNode node, int pieceIndex) {
        int square = node.variant;

        if (this.board.counts[node.level] <= pieceIndex) {
            return -1;
        }

        if ((Squares.sideMasks[Squares.file[square] == 0 ? 0 : 1] & node.stateC.masks[pieceIndex].bits) != 0) {
            long mask = node.stateC.masks[pieceIndex].bits;

            // walk downwards while the squares are set
            boolean toUpButForward = false;
            int i1 = square - 8;

            // The i1 >= 0 test comes first because Java masks shift counts to six bits, so a
            // negative index would silently test some other square.
            while (i1 >= 0 && (mask & (1L << i1)) != 0) {
                toUpButForward = true;
                i1 -= 8;
            }

            if (toUpButForward) {
                return i1 + 8;
            }

            // walk upwards while the squares are set
            boolean toDownButHome = false;
            i1 = square + 8;

            if (i1 <= 63) {
                while (i1 <= 63 && (mask & (1L << i1)) != 0) {
                    toDownButHome = true;
                    i1 += 8;
                }
            }
            if (toDownButHome) {
                return i1 - 8;
            }
        }

        return -1;
    }

    /**
     * Same column scan as findBlockingSquare, but the count check and the start square come from
     * node while the mask comes from refNode, so the current node's mask is probed around the next
     * node's square.
     */
    private int findBlockingSquareFrom(SppNode refNode, SppNode node, int pieceIndex) {
        int square = node.variant;

        if (this.board.counts[node.level] <= pieceIndex) {
            return -1;
        }

        if ((Squares.sideMasks[Squares.file[square] == 0 ? 0 : 1] & refNode.stateC.masks[pieceIndex].bits) != 0) {
            long mask = refNode.stateC.masks[pieceIndex].bits;

            // walk downwards while the squares are set
            boolean toUpButForward = false;
            int i1 = square - 8;

            while (i1 >= 0 && (mask & (1L << i1)) != 0) {
                toUpButForward = true;
                i1 -= 8;
            }

            if (toUpButForward) {
                return i1 + 8;
            }

            // walk upwards while the squares are set
            boolean toDownButHome = false;
            i1 = square + 8;

            if (i1 <= 63) {
                while (i1 <= 63 && (mask & (1L << i1)) != 0) {
                    toDownButHome = true;
                    i1 += 8;
                }
            }
            if (toDownButHome) {
                return i1 - 8;
            }
        }

        return -1;
    }

    /**
     * Within each layer, tests every unordered pair of candidate segments that belong to different
     * pieces and returns the first collision found, or null. Mixed pairs (one primary, one not)
     * are tested only when isPreferred accepts them with the primary segment first; pairs that are
     * both primary or both non-primary are always tested. The returned int keeps only bits
     * selected by 0xc7c38, which include every tag bit set here (0x8 through 0x80000).
     */
    public final BaselineSegmentCollision findCombination() {
        for (int color = 0; color <= 1; color++) {
            final PathSegment[] colorStructs = this.candidates[color];

            // The outer index stops one short of the last slot because the inner index starts at
            // movePos1 + 1 and runs up to the last filled slot inclusive.
            for (int movePos1 = 0; movePos1 < this.candidateCount[color]; movePos1++) {

                PathSegment segmentA = colorStructs[movePos1];
                for (int movePos2 = movePos1 + 1; movePos2 <= this.candidateCount[color]; movePos2++) {

                    PathSegment segmentB = colorStructs[movePos2];
                    if (segmentA.span == segmentB.span) continue;

                    boolean btx = true;
                    if (segmentA.isPrimary()) {
                        if (segmentB.isPrimary()) btx = true;
                        else btx = isPreferred(segmentA, segmentB);
                    } else {
                        if (segmentB.isPrimary()) btx = isPreferred(segmentB, segmentA);
                    }

                    if (btx) {
                        long coll, tempLong;
                        PathSegment C = segmentA, D = segmentB;
                        int sa = C.getStartIndex();
                        int ea = C.getEndIndex();
                        int sb = D.getStartIndex();
                        int eb = D.getEndIndex();

                        // Shared start squares or shared end squares rule a pair out here. With no
                        // shared endpoint at all, it tries a crossing of anchored ends and then of
                        // fixed starts. When the two segments swap squares, the tag depends on
                        // which segment is anchored and which is fixed. Any other shared endpoint
                        // yields -1 and falls through to combinationMask.
                        if ((sa != sb) && (ea != eb)) {
                            if ((ea != sb) && (sa != eb)) {
                                if (C.hasAnchor() && D.hasAnchor() && ThreatPatterns.crossings[ea][sb][sa][eb]) {
                                    // The mask is the ray between the two end squares plus both
                                    // ends and a tag; for example ea = 10 and eb = 12 give bit 10,
                                    // rayMasks[10][12], bit 12 and 0x10.
                                    coll = 1L << ea;
                                    coll |= SlidingPaths.rayMasks[ea][eb];
                                    coll |= 1L << eb;
                                    coll |= 0x10; // 10000
                                } else if (C.isFixed() && D.isFixed() && ThreatPatterns.crossings[sb][ea][eb][sa]) {
                                    coll = 1L << sa;
                                    coll |= SlidingPaths.rayMasks[sa][sb];
                                    coll |= 1L << sb;
                                    coll |= 0x20; // 100000
                                } else {
                                    coll = -1;
                                }
                            } else if (sa == eb && ea == sb) {
                                // A single segment that is both anchored and fixed takes tag 0x400
                                // before the pairwise anchored and fixed tests are tried.
                                if ((C.hasAnchor() && C.isFixed()) ||
                                        (D.hasAnchor() && D.isFixed())) {
                                    coll = 1L << sa;
                                    coll |= SlidingPaths.rayMasks[sa][ea];
                                    coll |= 1L << ea;
                                    coll |= 0x400; // 10000000000
                                } else if (C.hasAnchor() && D.hasAnchor()) {
                                    coll = 1L << sa;
                                    coll |= SlidingPaths.rayMasks[sa][ea];
                                    coll |= 1L << ea;
                                    coll |= 0x800;
                                } else if (C.isFixed() && D.isFixed()) {
                                    coll = 1L << sa;
                                    coll |= SlidingPaths.rayMasks[sa][ea];
                                    coll |= 1L << ea;
                                    coll |= 0x1000;
                                } else {
                                    coll = -1;
                                }
                            } else coll = -1;
                        } else {
                            coll = -1;
                        }

                        // The int cast drops bits 32 to 63 before the 0xc7c38 filter is applied.
                        if (coll != -1) return new BaselineSegmentCollision(C, D, (int) coll & 0xc7c38);

                        // combinationMask is not symmetric, so both orders are tried, and the
                        // collision keeps the segment order that matched.
                        tempLong = combinationMask(segmentA, segmentB);
                        if (tempLong != -1) return new BaselineSegmentCollision(segmentA, segmentB, (int) tempLong & 0xc7c38);

                        tempLong = combinationMask(segmentB, segmentA);
                        if (tempLong != -1) return new BaselineSegmentCollision(segmentB, segmentA, (int) tempLong & 0xc7c38);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses column 4 of MoveTables.rankMasks when piece 0 of a's start layer has symbol 25 and
     * column 2 otherwise, and reports whether b's mask overlaps that entry for a's start layer.
     */
    private boolean isPreferred(PathSegment a, PathSegment b) {
        int place = (this.board.squares[a.getStartLayer()][0].getSymbol() == 25) ? 4 : 2;
        return (b.getMask() & MoveTables.rankMasks[a.getStartLayer()][place]) != 0;
    }

    /**
     * For each layer and each of its candidate segments in slot order, returns the first hit among
     * three tests: the segment covers one of the layer's recorded end squares, the kingAttackFlags
     * test, or the kingDefendFlags test. Returns null when nothing matches.
     */
    public final BaselineSwitchbackCollision findCheck() {
        for (int color = 0; color <= 1; color++) {
            final PathSegment[] currentArr = this.candidates[color];

            for (int structID = 0; structID <= this.candidateCount[color]; structID++) {

                PathSegment seg = currentArr[structID];
                long mask = seg.getMask();

                for (int i = 0; i <= this.squareCount[color]; i++) {
                    int idx = this.squares[color][i];

                    if ((mask & (1L << idx)) != 0) {
                        // A covered square that is not occupied is reported with false; an
                        // occupied one is reported with true only if the segment starts in this
                        // layer or avoids the knightTable square of idx, otherwise the scan
                        // continues.
                        if ((this.occupiedSquares & (1L << idx)) == 0) {
                            return new BaselineSwitchbackCollision(color, seg, idx, false);
                        } else {
                            int idy = StartPosition.knightTable[idx];
                            if ((color == seg.getStartLayer()) || (!seg.touches(idy))) {
                                return new BaselineSwitchbackCollision(color, seg, idx, true);
                            }
                        }
                    }
                }

                if (this.kingAttackFlags[color]) {
                    int pB = this.kingPieceIndex[color];
                    long tempLong = kingSideMasks[color][pB];
                    int idxM = Symbol.bitsTable[color][0][pB];

                    // Every bit of the table mask must lie inside the segment's mask; failing
                    // that, a segment that starts in this layer and whose piece level equals
                    // Symbol.deltaA[pB] may match on the single square idxM alone.
                    if ((mask & tempLong) == tempLong) {
                        return new BaselineSwitchbackCollision(color, seg, idxM, false, true);
                    } else {
                        if ((seg.getStartLayer() == color) &&
                                (Symbol.levels[seg.span.getSymbol()] == Symbol.deltaA[pB])) {
                            if ((mask & (1L << idxM)) != 0) {
                                return new BaselineSwitchbackCollision(color, seg, idxM, false, true);
                            }
                        }
                    }
                }

                if (this.kingDefendFlags[color]) {
                    int pB = this.kingPieceIndex[color];
                    // The same sat value serves both as the middle bitsTable index and as the
                    // square passed to touches below.
                    int sat = Symbol.deltaA[pB];
                    long tempLong = queenSideMasks[color][pB];
                    int idxM = Symbol.bitsTable[color][sat][pB];

                    if ((mask & tempLong) == tempLong && ((color == seg.getStartLayer()) || (!seg.touches(sat)))) {
                        return new BaselineSwitchbackCollision(color, seg, idxM, false, true);
                    }
                    if ((seg.getStartLayer() == color) &&
                            (Symbol.levels[seg.span.getSymbol()] == 0)) {
                        if ((mask & (1L << idxM)) != 0) {
                            return new BaselineSwitchbackCollision(color, seg, idxM, false, true);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * For each layer and for files 0 and 7 only, the start square from Squares.discoverSquares
     * must carry a constructor bit. The layer's piece 6 (file 0) or 7 (file 7) must be unmoved
     * with no target, and piece 2 or 3 must have no target and be either unmoved or exactly one
     * step past its first node, ending on startFile from a node with lowerBound 2. Then each
     * register bit 8 to 15 for that file is tried, and startFile is returned on the first match;
     * -1 otherwise.
     */
    public final int findDiscoveredCheck() {
        if (this.discoveredCheckMask == 0) {
            return -1;
        }

        for (int color = 0; color <= 1; color++) {

            int variant = Layout.rowIndexes[color];

            // only indices 0 and 7 are considered
            for (int fileAlt = 0; fileAlt <= 7; fileAlt += 7) {
                int startFile = Squares.discoverSquares[variant][fileAlt];

                if ((this.discoveredCheckMask & (1L << startFile)) != 0) {

                    RouteNode keyF = this.board.squares[color][fileAlt == 0 ? 6 : 7];

                    // A route counts as unmoved here when its first and second nodes are the same
                    // node.
                    if ((keyF.getFirstNode() == keyF.getSecondNode()) && (keyF.getTarget() == -1)) {

                        RouteNode piece = this.board.squares[color][fileAlt == 0 ? 2 : 3];
                        boolean validStatus;

                        if (piece.getTarget() == -1) {
                            if (piece.getFirstNode() == piece.getSecondNode()) {
                                validStatus = true;
                            } else if (piece.getFirstNode().getNext() == piece.getSecondNode()) {
                                validStatus = ((SppNode) piece.getSecondNode().value).variant == startFile &&
                                        ((SppNode) piece.getFirstNode().value).lowerBound == 2;
                            } else {
                                validStatus = false;
                            }
                        } else {
                            validStatus = false;
                        }

                        if (validStatus) {
                            int ct = BoardConstants.homeRanks[color];
                            // computeMasks is called for layer homeRanks[color] right before
                            // regBits for that layer is read.
                            this.info.computeMasks(ct);
                            int registerMask = this.info.regBits[ct][fileAlt];
                            if (registerMask != 0) {

                                int idx = Symbol.group8[fileAlt];
                                final RouteNode dummyNode = this.board.squares[color][idx];

                                for (int j = 8; j <= 15; j++) {
                                    if ((registerMask & (1 << j)) != 0) {

                                        PathState pStructStart = this.board.info.squareAt(ct, j);
                                        // A register whose path has length 0 matches at once.
                                        if (pStructStart.getLength() == 0) {
                                            return startFile;
                                        }

                                        // Otherwise the register's path is checked only if the
                                        // group8 piece still carries symbol idx, targets register
                                        // j, and has an empty path in its own layer.
                                        if ((dummyNode.getSymbol() == idx) && (dummyNode.getTarget() == j) && (this.board.info.squareAt(color, idx).getLength() == 0)) {

                                            Node node = pStructStart.getFirst().getNext();
                                            boolean isPath = false;

                                            // Walks from the second entry up to the entry with
                                            // sign 2; isPath turns true at the entry whose vMt
                                            // equals idx, and any later entry with vMt >= 0 clears
                                            // it. For example, vMt -1, idx, -1 then sign 2 gives
                                            // true, while idx followed by 3 gives false.
                                            while (((PssNode) node.value).sign != 2) {

                                                if (isPath && ((PssNode) node.value).vMt >= 0) {
                                                    // another move after the matching one - invalid
                                                    isPath = false;
                                                    break;
                                                }

                                                if (((PssNode) node.value).vMt == idx) {
                                                    isPath = true;
                                                }

                                                node = node.getNext();
                                            }

                                            if (isPath) {
                                                return startFile;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * For each side bit set by the constructor, piece 5 must be unmoved with no target, bit 8 of
     * usedRegs must be set for layer homeRanks[k], and piece 0 must be unmoved or one step past a
     * node with lowerBound 2. Then any piece 8 to 15 of that layer whose symbol length is 2 and
     * whose head node lies on rank 3 makes it return 1 << k. Because it returns on the first hit,
     * at most one bit is ever set, and 0 means none.
     */
    public final int findBackRankMate() {
        if (this.backRankMask == 0) {
            return 0;
        }

        for (int k = 0; k <= 1; k++) {

            if ((backRankMask & (1 << k)) != 0) {

                RouteNode queenRow = this.board.squares[k][5];

                if ((queenRow.getFirstNode() == queenRow.getSecondNode()) && (queenRow.getTarget() == -1)) {

                    int y = BoardConstants.homeRanks[k];

                    this.info.computeMasks(y);

                    if ((this.info.usedRegs[y] & 8) != 0) {

                        RouteNode rook = this.board.squares[k][0];
                        if ((rook.getFirstNode() == rook.getSecondNode()) || ((rook.getFirstNode().getNext() == rook.getSecondNode()) && (((SppNode) rook.getFirstNode().value).lowerBound == 2))) {

                            for (int z = 8; z <= 15; z++) {

                                RouteNode knight = this.board.squares[y][z];
                                if (Symbol.lengthsB[knight.getSymbol()] == 2) {
                                    if (Squares.rank[((SppNode) knight.head.value).variant] == 3) {
                                        return (1 << k);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Ordered test of segmentA followed by segmentB; it needs distinct starts and distinct ends.
     * When A starts where B ends, B must be anchored, giving 0x2000 if A is anchored, else 0x4000
     * if B is fixed. When A ends where B starts, B must be fixed, giving 0x40000 if A is fixed,
     * else 0x80000 if B is anchored. With no shared endpoint, B both anchored and fixed plus a
     * quads match gives 0x8. Every mask spans only A's squares sa to ea; anything else returns -1.
     */
    private static long combinationMask(PathSegment segmentA, PathSegment segmentB) {
        long tempLong;
        int sa = segmentA.getStartIndex();
        int ea = segmentA.getEndIndex();
        int sb = segmentB.getStartIndex();
        int eb = segmentB.getEndIndex();

        if ((sa != sb) && (ea != eb)) {

            if (sa == eb) {

                if ((ea != sb) && ThreatPatterns.triples[sa][ea][sb] && segmentB.hasAnchor()) {

                    if (segmentA.hasAnchor()) {
                        tempLong = 1L << sa;
                        tempLong |= SlidingPaths.rayMasks[sa][ea];
                        tempLong |= 1L << ea;
                        tempLong |= 0x2000;
                        return tempLong;
                    }
                    if (segmentB.isFixed()) {
                        tempLong = 1L << sa;
                        tempLong |= SlidingPaths.rayMasks[sa][ea];
                        tempLong |= 1L << ea;
                        tempLong |= 0x4000;
                        return tempLong;
                    }
                }
            } else if ((ea == sb) && ThreatPatterns.triples[sa][ea][eb] && segmentB.isFixed()) {

                if (segmentA.isFixed()) {
                    tempLong = 1L << sa;
                    tempLong |= SlidingPaths.rayMasks[sa][ea];
                    tempLong |= 1L << ea;
                    tempLong |= 0x40000; // 1000000000000000000
                    return tempLong;
                }
                if (segmentB.hasAnchor()) {
                    tempLong = 1L << sa;
                    tempLong |= SlidingPaths.rayMasks[sa][ea];
                    tempLong |= 1L << ea;
                    tempLong |= 0x80000; // 10000000000000000000
                    return tempLong;
                }
            }

            // A shared endpoint that failed the checks above also fails this test, because it
            // requires both ea != sb and sa != eb.
            if ((ea != sb) && (sa != eb) && segmentB.hasAnchor() && (segmentB.isFixed())
                    && ThreatPatterns.quads[sa][ea][sb][eb]) {
                tempLong = 1L << sa;
                tempLong |= SlidingPaths.rayMasks[sa][ea];
                tempLong |= 1L << ea;
                tempLong |= 0x8;  //  1000
                return tempLong;
            }
        }

        return -1;
    }

    /**
     * Records a single end square for the layer; there are 8 slots per layer.
     */
    private void addCandidate(int layer, int variant) {
        this.squares[layer][++this.squareCount[layer]] = variant;
    }

    /**
     * Kind 1 spans one step: bound is the smaller iffMax of the two nodes, and flags combine both
     * helpers, so bit 4 and bit 64 each depend on the pawn checks.
     */
    private void addPairMove(int layer, RouteNode span, Node node) {
        PathSegment candStruct = this.candidates[layer][++this.candidateCount[layer]];
        candStruct.span = span;
        candStruct.node = node;
        candStruct.bound = Math.min(((SppNode) node.value).iffMax, ((SppNode) node.getNext().value).iffMax);
        candStruct.kind = 1;
        candStruct.flags = pieceFlags(node, span) | squareFlags(node, span);
    }

    /**
     * Starts at 4, becomes 5 for a route's first node, and 13 for its second node when the piece's
     * symbol differs from the typeIndex 0, 2 or 3 (the substitution generateCandidates skips).
     * Otherwise it becomes 6 when xIndex equals the knightTable entry of the square, that square's
     * squareRank is the node level's home rank, and that piece is unmoved. Bit 4 is then cleared,
     * so 13 becomes 9, 6 becomes 2 and 5 becomes 1.
     */
    private int pieceFlags(Node node, RouteNode fromNode) {
        RouteNode dest;
        SppNode currentNode = (SppNode) node.value;
        int flag = 4;

        if (node.getPrev() == null) {
            flag = 5;
        } else if (node.getPrev().getPrev() == null &&
                ((((SppNode) node.value).typeIndex == 2 && fromNode.getSymbol() != 2) ||
                        (((SppNode) node.value).typeIndex == 3 && fromNode.getSymbol() != 3) ||
                        (((SppNode) node.value).typeIndex == 0 && fromNode.getSymbol() != 0))) {
            flag = 13;
        } else {
            if (currentNode.xIndex == StartPosition.knightTable[currentNode.variant] &&
                    (StartPosition.squareRank[currentNode.variant] == BoardConstants.homeRanks[currentNode.level])) {
                dest = this.board.squares[BoardConstants.homeRanks[currentNode.level]][currentNode.xIndex];
                if (dest.getFirstNode() == dest.getSecondNode()) {
                    flag = 6;
                }
            }
        }

        // Ranks 0 and 7 clear the bit outright, which also keeps the ±8 shift below within 0 to
        // 63. Otherwise pawnMask is tested on the square behind the move: variant - 8 when moving
        // to a higher index, and variant + 8 otherwise.
        if ((Squares.rank[currentNode.variant] == 0) || (Squares.rank[currentNode.variant] == 7)) {
            flag &= ~4;
        } else {
            if (currentNode.variant < ((SppNode) node.getNext().value).variant) {
                if ((this.board.config.pawnMask & (1L << (currentNode.variant - 8))) != 0) {
                    flag &= ~4;
                }
            } else {
                if ((this.board.config.pawnMask & (1L << (currentNode.variant + 8))) != 0) {
                    flag &= ~4;
                }
            }
        }

        return flag;
    }

    /**
     * Starts at 64. When the next node ends the route, it becomes 80 if the piece has no target,
     * or 96 if the targeted counterpart in the level's home layer has no target and its second
     * node's xIndex equals this node's typeIndex. Bit 64 is then cleared when the destination is
     * on rank 0 or 7 or pawnMask holds the square beyond it in the direction of travel, so 80
     * becomes 16 and 96 becomes 32.
     */
    private int squareFlags(Node node, RouteNode fromNode) {
        RouteNode dest;
        int flag = 64;

        if (node.getNext().getNext() == null) {
            if (fromNode.getTarget() < 0) {
                // 64, 16
                flag = 80;
            } else {
                int row = BoardConstants.homeRanks[((SppNode) node.value).level];
                dest = this.board.squares[row][fromNode.getTarget()];

                if ((dest.getTarget() < 0) && (((SppNode) dest.getSecondNode().value).xIndex == ((SppNode) node.value).typeIndex)) {
                    // 64, 32
                    flag = 96;
                }
            }
        }

        int variant2 = ((SppNode) node.getNext().value).variant;

        if ((Squares.rank[variant2] == 0) || (Squares.rank[variant2] == 7)) {
            flag &= ~64;
        } else {
            if (((SppNode) node.value).variant < variant2) {
                if ((this.board.config.pawnMask & (1L << (variant2 + 8))) != 0) {
                    flag &= ~64;
                }
            } else {
                if ((this.board.config.pawnMask & (1L << (variant2 - 8))) != 0) {
                    flag &= ~64;
                }
            }
        }

        return flag;
    }
}
