/*
 * Runs a fixed cascade of hand-coded rule passes over one Position and reports the first rule that
 * fires, using the return codes documented on check(). The passes run in this order: first-rank
 * nodes of route 0, MoveSearch.findBestMove, the occupancy path masks, route 0 of each side, each
 * opponent route, pawnCoverHolds and checkBlockedKingSquares. A pass runs only when every earlier
 * pass returned 0, and within a pass side 0 is scanned before side 1. Grant steps subtract from
 * board.counts[side] and call grant on a PssCounters. Request steps leave board.counts unchanged
 * and post to moveSink.frame instead. Per-square static entries for side 1 sit on the
 * file-mirrored squares of side 0, for example 16 and 23 or 25 and 30.
 */
package ch.alnono.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.analysis.frame.AnalysisFrameHolder;
import ch.alnono.baseline.collision.search.RegisterUsage;
import ch.alnono.baseline.collision.search.RouteNode;

/**
 * Each instance is bound to one Position, sink and RegisterUsage. The static tables below are
 * filled once by the class initializer and shared by all instances.
 */
public final class TacticsRuleChecker {
    /**
     * Read throughout. Its counts array is the budget that grant steps reduce, so each check()
     * call can change it.
     */
    private final Position board;
    /**
     * Built in the constructor over the same board and sink. check() consults it exactly once,
     * between the first-rank pass and the path pass.
     */
    private final MoveSearch moveGenerator;
    /**
     * Target of every request. check() writes switchbackRequest1, acquire() and
     * kingInaccessibleSquaresByColor on its frame.
     */
    private final AnalysisFrameHolder moveSink;
    /**
     * Its bankMask, hasCall, hasBarrier and usedRegs are read only right after computeMasks has
     * been called for the same side index.
     */
    private final RegisterUsage pieceInfo;
    /**
     * One square per side, or -1, fixed at construction by findWingSquares. Later changes to the
     * source position are not seen by check().
     */
    private final int[] sideSquares;
    /**
     * Indexed [side][square]. Only the squares set in the initializer are nonzero, and a zero
     * entry makes checkPawnReach and checkPawnReachPromoted return 0 at once.
     */
    private static final long[][] attackMasks;
    /**
     * Paired entry by entry with attackMasks. This is the amount passed to grant when a scanned
     * node reaches distance 62 or more.
     */
    private static int[][] attackCosts;
    /**
     * Per side. When every bit is occupied, the pawn-file branch of the route-0 pass grants 2
     * without scanning routes 8 to 15.
     */
    private static final long[] doubleGrantMask;
    /**
     * The lower and upper path masks are tested with (mask & occupied) == mask, so every bit must
     * be occupied. Each applies only to the rowSquare entry of the same side that it is paired
     * with in check().
     */
    private static final long[] lowerPathMask;
    /**
     * Per-side square indices, {left, right} mirrored. rowSquare2, rowSquare3 and rowSquare4 are
     * shared by the lower and upper halves of the path pass, each time with a different mask.
     */
    private static final int[] rowSquare0;
    private static final long[] lowerPathMask1;
    private static final int[] rowSquare1;
    private static final long[] lowerPathMask2;
    private static final int[] rowSquare2;
    private static final long[] lowerPathMask3;
    private static final int[] rowSquare3;
    private static final long[] lowerPathMask4;
    private static final long[] lowerPathMask5;
    private static final long[] upperPathMask;
    private static final int[] rowSquare7;
    private static final long[] upperPathMask6;
    private static final int[] rowSquare6;
    private static final long[] upperPathMask5;
    private static final int[] rowSquare5;
    private static final long[] upperPathMask4;
    private static final int[] rowSquare4;
    private static final long[] upperPathMask3;
    private static final long[] upperPathMask2;
    /**
     * When bank bit 8 is set and every bit here is occupied, the empty-route switchback in the
     * route-0 pass costs 4 instead of 2.
     */
    private static final long[] doubleBlockMask;
    /**
     * Indexed by square. Only 16 squares are set. checkBlockedKingSquares looks up the squares of
     * the opponent's block rank and requires all of the entry's bits to be present in that
     * opponent's bitboard 6.
     */
    private static final long[] blockPatterns;
    /**
     * One bitmask per side over square indices. A node whose square bit is set enters the second
     * rule block of the first-rank pass.
     */
    private static long[] guardedSquares;
    /**
     * Maps a square to a route index of the opponent. Squares not assigned keep the default 0.
     */
    private static int[] pieceBySquare;
    /**
     * Four candidate route indices per square, set only for squares 25, 30, 33 and 38. They are
     * tried in order, and the first empty route without a destination is chosen.
     */
    private static int[][] pieceListBySquare;
    /**
     * Must be fully occupied for the case-5 rook-lift grant in the opponent-route pass.
     */
    private static long[] bishopLaneMask;
    /**
     * The wing masks and squares are read only by findWingSquares. The primary pair is tried
     * before the secondary pair.
     */
    private static long[] primaryWingMask;
    private static int[] primaryWingSquare;
    private static long[] secondaryWingMask;
    private static int[] secondaryWingSquare;

    static {
        // Side 1 entries below use the file-mirrored squares of side 0 (16 with 23, 25 with 30, 49
        // with 54, and so on).
        attackMasks = new long[2][64];
        attackMasks[0][16] = 50331648L;
        attackMasks[0][17] = 50331648L;
        attackMasks[0][24] = 12935233536L;
        attackMasks[0][25] = 12935233536L;
        attackMasks[0][26] = 8623489024L;
        attackMasks[0][33] = 3311470116864L;
        attackMasks[0][34] = 8589934592L;
        attackMasks[0][40] = 3311419785216L;
        attackMasks[0][41] = 3311419785216L;
        attackMasks[0][42] = 2207613190144L;
        attackMasks[0][48] = 3298534883328L;
        attackMasks[0][49] = 3298534883328L;
        attackMasks[1][23] = 3221225472L;
        attackMasks[1][22] = 3221225472L;
        attackMasks[1][31] = 827854946304L;
        attackMasks[1][30] = 827854946304L;
        attackMasks[1][29] = 275951648768L;
        attackMasks[1][38] = 211934087479296L;
        attackMasks[1][37] = 274877906944L;
        attackMasks[1][47] = 211930866253824L;
        attackMasks[1][46] = 211930866253824L;
        attackMasks[1][45] = 70643622084608L;
        attackMasks[1][55] = 211106232532992L;
        attackMasks[1][54] = 211106232532992L;
        // Every cost set here is 1 or 2. An unset square costs 0, but such a square also has a
        // zero attack mask, so it returns before this table is read.
        attackCosts = new int[2][64];
        attackCosts[0][16] = 2;
        attackCosts[0][17] = 1;
        attackCosts[0][24] = 2;
        attackCosts[0][25] = 2;
        attackCosts[0][26] = 1;
        attackCosts[0][33] = 1;
        attackCosts[0][34] = 2;
        attackCosts[0][40] = 2;
        attackCosts[0][41] = 2;
        attackCosts[0][42] = 1;
        attackCosts[0][49] = 1;
        attackCosts[0][48] = 2;
        attackCosts[1][23] = 2;
        attackCosts[1][22] = 1;
        attackCosts[1][31] = 2;
        attackCosts[1][30] = 2;
        attackCosts[1][29] = 1;
        attackCosts[1][38] = 1;
        attackCosts[1][37] = 2;
        attackCosts[1][47] = 2;
        attackCosts[1][46] = 2;
        attackCosts[1][45] = 1;
        attackCosts[1][54] = 1;
        attackCosts[1][55] = 2;
        doubleGrantMask = new long[]{2199056809984L, 70369817919488L};
        lowerPathMask = new long[]{514L, 16448L};
        rowSquare0 = new int[]{0, 7};
        lowerPathMask1 = new long[]{131586L, 4210752L};
        rowSquare1 = new int[]{8, 15};
        lowerPathMask2 = new long[]{33686018L, 1077952576L};
        rowSquare2 = new int[]{16, 23};
        lowerPathMask3 = new long[]{8623620610L, 275955859520L};
        rowSquare3 = new int[]{24, 31};
        lowerPathMask4 = new long[]{2207646876162L, 70644700037184L};
        lowerPathMask5 = new long[]{565157600297474L, 18085043209519168L};
        upperPathMask = new long[]{144678138029277184L, 4629700416936869888L};
        rowSquare7 = new int[]{56, 63};
        upperPathMask6 = new long[]{144680337052532736L, 4629770785681047552L};
        rowSquare6 = new int[]{48, 55};
        upperPathMask5 = new long[]{144680345642467328L, 4629771060558954496L};
        rowSquare5 = new int[]{40, 47};
        upperPathMask4 = new long[]{144680345676021760L, 4629771061632696320L};
        rowSquare4 = new int[]{32, 39};
        upperPathMask3 = new long[]{144680345676152832L, 4629771061636890624L};
        upperPathMask2 = new long[]{144680345676153344L, 4629771061636907008L};
        doubleBlockMask = new long[]{3307124817920L, 211381110439936L};
        // Entries for squares 2, 10, ..., 58 and 5, 13, ..., 61. All other squares keep 0.
        blockPatterns = new long[64];
        blockPatterns[2] = 132100L;
        blockPatterns[10] = 33817604L;
        blockPatterns[18] = 8657306626L;
        blockPatterns[26] = 2216270496256L;
        blockPatterns[34] = 567365247041536L;
        blockPatterns[42] = 145245503242633216L;
        blockPatterns[50] = 289360682695000064L;
        blockPatterns[58] = 289358475081809920L;
        blockPatterns[5] = 4202528L;
        blockPatterns[13] = 1075847200L;
        blockPatterns[21] = 275416883264L;
        blockPatterns[29] = 70506722115584L;
        blockPatterns[37] = 18049720861589504L;
        blockPatterns[45] = 4620728540566913024L;
        blockPatterns[53] = 2314885667718430720L;
        blockPatterns[61] = 2314920577212612608L;
        guardedSquares = new long[]{6971819341643825248L, 433197698674787078L};
        // Only the 36 squares listed receive a route index. All other squares map to route 0.
        pieceBySquare = new int[64];
        pieceBySquare[1] = 2;
        pieceBySquare[2] = 6;
        pieceBySquare[8] = 2;
        pieceBySquare[9] = 4;
        pieceBySquare[16] = 1;
        pieceBySquare[17] = 1;
        pieceBySquare[18] = 6;
        pieceBySquare[24] = 0;
        pieceBySquare[25] = 0;
        pieceBySquare[32] = 1;
        pieceBySquare[33] = 1;
        pieceBySquare[40] = 0;
        pieceBySquare[41] = 0;
        pieceBySquare[42] = 7;
        pieceBySquare[48] = 3;
        pieceBySquare[49] = 5;
        pieceBySquare[57] = 3;
        pieceBySquare[58] = 7;
        pieceBySquare[6] = 2;
        pieceBySquare[5] = 6;
        pieceBySquare[15] = 2;
        pieceBySquare[14] = 4;
        pieceBySquare[23] = 1;
        pieceBySquare[22] = 1;
        pieceBySquare[21] = 6;
        pieceBySquare[31] = 0;
        pieceBySquare[30] = 0;
        pieceBySquare[39] = 1;
        pieceBySquare[38] = 1;
        pieceBySquare[47] = 0;
        pieceBySquare[46] = 0;
        pieceBySquare[45] = 7;
        pieceBySquare[55] = 3;
        pieceBySquare[54] = 5;
        pieceBySquare[62] = 3;
        pieceBySquare[61] = 7;
        // Rows not listed stay null.
        pieceListBySquare = new int[64][];
        pieceListBySquare[25] = new int[]{0, 1, 6, 4};
        pieceListBySquare[30] = new int[]{0, 1, 6, 4};
        pieceListBySquare[33] = new int[]{0, 1, 7, 5};
        pieceListBySquare[38] = new int[]{0, 1, 7, 5};
        bishopLaneMask = new long[]{1108101693952L, 141012370472960L};
        primaryWingMask = new long[]{567356623421440L, 18049858833219584L};
        primaryWingSquare = new int[]{41, 46};
        secondaryWingMask = new long[]{2207680430080L, 70644163149824L};
        secondaryWingSquare = new int[]{25, 30};
    }

    /**
     * The order matters: findWingSquares reads board.config.source.position, so board must already
     * carry its source position when this constructor runs.
     */
    public TacticsRuleChecker(Position board, AnalysisFrameHolder moveSink, RegisterUsage pieceInfo) {
        this.board = board;
        this.moveSink = moveSink;
        this.pieceInfo = pieceInfo;
        this.sideSquares = findWingSquares();
        moveGenerator = new MoveSearch(board, moveSink);
    }

    /**
     * For each side i, selects a wing square from the first mask pair whose bits are all present
     * in bitboard 6 of side i. The square is accepted only if the source position has type 3
     * there, owned by BoardConstants.opponent[i]. Otherwise the result is -1.
     */
    private int[] findWingSquares() {
        int baseSquare;
        int square;
        // Stays -1 for a side when neither mask is fully present.
        int[] kingSquares = {-1, -1};
        ch.alnono.commons.chess.Position ip = board.config.source.position;
        for (int i = 0; i <= 1; i++) {
            baseSquare = BoardConstants.opponent[i];
            // If the primary mask matches but its square fails the type/owner test, the result is
            // -1 and the secondary pair is not tried. For example, side 0 with the primary mask
            // present and types[41] == 3 owned by the opponent yields 41.
            if ((ip.bitboards[i][6] & primaryWingMask[i]) == primaryWingMask[i]) {
                square = primaryWingSquare[i];
                kingSquares[i] = ip.types[square] == 3 && ip.owners[square] == baseSquare ? square : -1;
            } else if ((ip.bitboards[i][6] & secondaryWingMask[i]) == secondaryWingMask[i]) {
                square = secondaryWingSquare[i];
                kingSquares[i] = ip.types[square] == 3 && ip.owners[square] == baseSquare ? square : -1;
            }
        }
        return kingSquares;
    }

    // Returns -1 when the available budget does not cover a required request,
    // -2 once a request has been made, and 0 when no rule applies.
    public final int check() {
        // Shared scratch variables. Each labeled pass below reuses them, so a value left by one
        // pass must not be relied on in the next.
        Node node;
        int baseSquare;
        int i, j, m;
        int pieceHandle;
        RouteNode rn;
        // Each labeled loop ends at the first rule that sets this to a nonzero value, and the
        // method then returns it before the next pass runs.
        int result = 0;

        // First pass. Walks route 0 of each side, skipping the head node, and tests nodes that lie
        // on the opponent's first rank and nodes whose square is in guardedSquares.
        loop:
        for (i = 0; i <= 1; i++) {
            baseSquare = BoardConstants.opponent[i];
            node = board.squares[i][0].head().next();
            while (node != null) {
                // Nodes with iffMax below 2147483547 take part in no rule of this pass.
                if (((SppNode) node.value).iffMax < 2147483547) {
                    node = node.next();
                    continue;
                }
                // The node's square index. It is used to look up all the per-square tables below.
                pieceHandle = ((SppNode) node.value).variant;
                // Layout.firstRank of the opponent. Both the rank test and the route lookup refer
                // to the opponent's routes.
                if (Squares.rank[pieceHandle] == Layout.firstRank[baseSquare]) {
                    // knightTable selects which opponent route j to examine for this square.
                    j = StartPosition.standard.knightTable[pieceHandle];
                    rn = board.squares[baseSquare][j];
                    // The route must have no destination, exactly two nodes (head.next is the
                    // tail) and a head state at level 1.
                    if (rn.destination() < 0 && rn.head().next() == rn.tail()
                            && ((SppNode) rn.head().value).cookingState.state.level == 1) {
                        // Operator precedence groups this as j == 6 || j == 7 || (j == 0 &&
                        // pieceId == 0). If j is 0 with a nonzero pieceId, this branch and the j
                        // != 0 branch below are both skipped.
                        if (j == 6 || j == 7 || j == 0 && rn.pieceId() == 0) {
                            // On a shortfall, returns -1 without touching counts or the state.
                            if (board.counts[baseSquare] < 2) {
                                result = -1;
                                break loop;
                            }
                            // Grant step: the opponent's budget drops by 2 and the route head's
                            // state receives the same 2.
                            board.counts[baseSquare] -= 2;
                            ((SppNode) rn.head().value).cookingState.state.grant(2);
                            result = -2;
                            break loop;
                        }
                        if (j != 0) {
                            // m is the tail square. Both the rank distance and the file distance
                            // to the current node's square must be at most 1. For example, ranks 0
                            // and 1 with files 2 and 3 give 1 and 1, which qualifies.
                            m = ((SppNode) rn.tail().value).variant;
                            int mhd = Math.abs(Squares.rank[pieceHandle] - Squares.rank[m]);
                            int mvd = Math.abs(Squares.file[pieceHandle] - Squares.file[m]);
                            if (mhd <= 1 && mvd <= 1) {
                                // Needs a budget of only 1 here, because the grant is 1.
                                if (board.counts[baseSquare] == 0) {
                                    result = -1;
                                    break loop;
                                }
                                board.counts[baseSquare]--;
                                ((SppNode) rn.head().value).cookingState.state.grant(1);
                                result = -2;
                                break loop;
                            }
                        }
                    }
                }
                // This block runs even when the first-rank block above matched no rule, because
                // only a nonzero result leaves the loop.
                if ((guardedSquares[i] & (1L << pieceHandle)) != 0) {
                    // Squares in this fixed mask use the four-candidate list in pieceListBySquare.
                    // Every other guarded square uses the single route from pieceBySquare.
                    if ((0x4242000000L & (1L << pieceHandle)) != 0) {
                        j = 0;
                        // If none of the four routes qualifies, the loop ends with j == 4 and the
                        // scan moves on to the next node.
                        while (j < 4) {
                            m = pieceListBySquare[pieceHandle][j];
                            rn = board.squares[baseSquare][m];
                            // A candidate must be empty (head equals tail) and have no
                            // destination.
                            if (rn.head() != rn.tail() || rn.destination() >= 0) {
                                j++;
                                continue;
                            }
                            // Request step: a budget of 2 is required, but counts are not reduced,
                            // unlike the grant steps in this pass.
                            if (board.counts[baseSquare] < 2) {
                                result = -1;
                                break loop;
                            }
                            moveSink.frame.switchbackRequest1.set(baseSquare, m, false, 2);
                            result = -2;
                            break loop;
                        }
                    } else {
                        // Single-route variant. The square maps through pieceBySquare to one
                        // opponent route.
                        j = pieceBySquare[pieceHandle];
                        rn = board.squares[baseSquare][j];
                        if (rn.destination() < 0) {
                            // The cost rises from 2 to 4 only in four exact combinations of side,
                            // route index, square and one occupied bit.
                            int costPieces = 2;
                            if (i == 0 && j == 4 && pieceHandle == 14 && (board.config.occupied & 0x40000000L) != 0
                                    || i == 0 && j == 5 && pieceHandle == 54 && (board.config.occupied & 0x4000000000L) != 0
                                    || i == 1 && j == 4 && pieceHandle == 9 && (board.config.occupied & 0x2000000L) != 0
                                    || i == 1 && j == 5 && pieceHandle == 49 && (board.config.occupied & 0x200000000L) != 0) {
                                costPieces = 4;
                            }
                            // An empty route receives a switchback request priced at costPieces.
                            if (rn.head() == rn.tail()) {
                                if (board.counts[baseSquare] < costPieces) {
                                    result = -1;
                                    break loop;
                                }
                                moveSink.frame.switchbackRequest1.set(baseSquare, j, false, costPieces);
                                result = -2;
                                break loop;
                            } else if (costPieces == 4 && rn.head().next() == rn.tail()
                                    && ((SppNode) rn.head().value).cookingState.state.level == 1) {
                                // Reached only when the cost was raised to 4 and the route has
                                // exactly two nodes with a level-1 head. It then charges 2
                                // directly instead of posting a request.
                                if (board.counts[baseSquare] < 2) {
                                    result = -1;
                                    break loop;
                                }
                                ((SppNode) rn.head().value).cookingState.state.grant(2);
                                // The state is granted before counts is reduced. Both happen
                                // together, as in the other grant steps.
                                board.counts[baseSquare] -= 2;
                                result = -2;
                                break loop;
                            }
                        }
                    }
                }
                node = node.next();
            }
        }

        if (result != 0) {
            return result;
        }

        // Consulted only when the first pass found nothing. Any nonzero value it returns is passed
        // through unchanged.
        result = moveGenerator.findBestMove();

        if (result != 0) {
            return result;
        }

        int sideId;

        // Path pass. It can only return -1 or 0: it never spends budget and never posts requests.
        pathLoop:
        for (sideId = 0; sideId <= 1; sideId++) {
            // Lower half: runs only when every bit of lowerPathMask for this side is occupied.
            if ((lowerPathMask[sideId] & board.config.occupied) == lowerPathMask[sideId]) {
                node = board.squares[sideId][0].head().next();
                // pieceHandle is reused here as the opponent's index to address that side's
                // routes.
                pieceHandle = BoardConstants.opponent[sideId];
                while (node != null) {
                    int pieceSq = ((SppNode) node.value).variant;
                    int pieceHeight;
                    // The node must have xIndex >= 0 (assigned within the test) and lie on this
                    // side's first rank. xIndex must also be 1, 2 or 3, or the opponent route at
                    // that index must have a lengthsB of 2 or 3. The lengthsB lookups run only
                    // when xIndex is not 1 to 3.
                    if ((pieceHeight = ((SppNode) node.value).xIndex) >= 0
                            && Squares.rank[pieceSq] == Layout.firstRank[sideId]
                            && (pieceHeight == 2 || pieceHeight == 3 || pieceHeight == 1
                            || Symbol.lengthsB[board.squares[pieceHandle][pieceHeight].pieceId()] == 2
                            || Symbol.lengthsB[board.squares[pieceHandle][pieceHeight].pieceId()] == 3)) {
                        // The outermost row square fails at once, with no further mask test.
                        if (pieceSq == rowSquare0[sideId]) {
                            result = -1;
                            break pathLoop;
                        }
                        // Each row square fails only together with its own fully occupied mask,
                        // and only when the tail of the opponent route at xIndex has a negative
                        // xIndex.
                        if ((pieceSq == rowSquare1[sideId]
                                && (lowerPathMask1[sideId] & board.config.occupied) == lowerPathMask1[sideId]
                                || pieceSq == rowSquare3[sideId]
                                && (lowerPathMask3[sideId] & board.config.occupied) == lowerPathMask3[sideId]
                                || pieceSq == rowSquare4[sideId]
                                && (lowerPathMask4[sideId] & board.config.occupied) == lowerPathMask4[sideId]
                                || pieceSq == rowSquare5[sideId]
                                && (lowerPathMask5[sideId] & board.config.occupied) == lowerPathMask5[sideId])
                                && ((SppNode) board.squares[pieceHandle][pieceHeight].tail().value).xIndex < 0) {
                            result = -1;
                            break pathLoop;
                        }
                        // For the rowSquare2 case, a tail xIndex of exactly 4 also fails, in
                        // addition to a negative one.
                        if (pieceSq == rowSquare2[sideId]
                                && (lowerPathMask2[sideId] & board.config.occupied) == lowerPathMask2[sideId]) {
                            rn = board.squares[pieceHandle][pieceHeight];
                            if (((SppNode) rn.tail().value).xIndex < 0 || ((SppNode) rn.tail().value).xIndex == 4) {
                                result = -1;
                                break pathLoop;
                            }
                        }
                    }
                    node = node.next();
                }
            }
            // Upper half: the same checks with upperPathMask. It also runs when the lower half
            // tested this side without finding a failure.
            if ((upperPathMask[sideId] & board.config.occupied) == upperPathMask[sideId]) {
                node = board.squares[sideId][0].head().next();
                pieceHandle = BoardConstants.opponent[sideId];
                while (node != null) {
                    int pieceSq = ((SppNode) node.value).variant;
                    int pieceHeight;
                    if ((pieceHeight = ((SppNode) node.value).xIndex) >= 0
                            && Squares.rank[pieceSq] == Layout.firstRank[sideId]
                            && (pieceHeight == 2 || pieceHeight == 3 || pieceHeight == 1
                            || Symbol.lengthsB[board.squares[pieceHandle][pieceHeight].pieceId()] == 2
                            || Symbol.lengthsB[board.squares[pieceHandle][pieceHeight].pieceId()] == 3)) {
                        // rowSquare7 fails unconditionally, mirroring rowSquare0 in the lower
                        // half.
                        if (pieceSq == rowSquare7[sideId]) {
                            result = -1;
                            break pathLoop;
                        }
                        // In this half the pairings differ: rowSquare4 uses upperPathMask4,
                        // rowSquare3 uses upperPathMask3 and rowSquare2 uses upperPathMask2.
                        if ((pieceSq == rowSquare6[sideId]
                                && (upperPathMask6[sideId] & board.config.occupied) == upperPathMask6[sideId]
                                || pieceSq == rowSquare4[sideId]
                                && (upperPathMask4[sideId] & board.config.occupied) == upperPathMask4[sideId]
                                || pieceSq == rowSquare3[sideId]
                                && (upperPathMask3[sideId] & board.config.occupied) == upperPathMask3[sideId]
                                || pieceSq == rowSquare2[sideId]
                                && (upperPathMask2[sideId] & board.config.occupied) == upperPathMask2[sideId])
                                && ((SppNode) board.squares[pieceHandle][pieceHeight].tail().value).xIndex < 0) {
                            result = -1;
                            break pathLoop;
                        }
                        // In this half the special row is rowSquare5, and the tail xIndex of 5
                        // (not 4) also fails.
                        if (pieceSq == rowSquare5[sideId]
                                && (upperPathMask5[sideId] & board.config.occupied) == upperPathMask5[sideId]) {
                            rn = board.squares[pieceHandle][pieceHeight];
                            if (((SppNode) rn.tail().value).xIndex < 0 || ((SppNode) rn.tail().value).xIndex == 5) {
                                result = -1;
                                break pathLoop;
                            }
                        }
                    }
                    node = node.next();
                }
            }
        }

        if (result != 0) {
            return result;
        }

        // Route-0 pass. Branch A handles a two-node route 0 whose head has lowerBound 1. The else
        // branch handles an empty route 0, a route 0 with a nonzero pieceId, or a route 0 with
        // pieceId 0.
        kingLoop:
        for (sideId = 0; sideId <= 1; sideId++) {
            // rn is this side's route 0 and sc is its route 1. Both are reused by the rook-lane
            // rule at the end of the else branch.
            rn = board.squares[sideId][0];
            RouteNode sc = board.squares[sideId][1];
            // m is the tail square of route 0. It is compared against squareTable entries to pick
            // the rule.
            m = ((SppNode) rn.tail().value).variant;
            // Branch A: exactly two nodes, and the head has lowerBound 1.
            if (rn.head().next() == rn.tail() && ((SppNode) rn.head().value).lowerBound == 1) {
                // rCook is the state of the first PssNode of the path for (side, 0). Grants in
                // this branch go to it rather than to the route head.
                PssCounters rCook = ((PssNode) board.info.squareAt(sideId, 0).getFirst().value).state;
                if (rCook.level == 1) {
                    if (rn.pieceId() == 0) {
                        // squareTable index 1 case. If the route-1 test below fails,
                        // checkBishopExit with index 3 is tried.
                        if (m == StartPosition.standard.squareTable[sideId][1]) {
                            boolean kingLane;
                            // Route 1 must have two nodes ending on squareTable index 0 and no
                            // destination. Either lane mask must also be fully occupied. kingLane
                            // records whether the king lane matched, and it is true whenever both
                            // lanes match because that operand is evaluated first.
                            if (sc.head().next() == sc.tail()
                                    && ((SppNode) sc.tail().value).variant == StartPosition.standard.squareTable[sideId][0]
                                    && sc.destination() < 0
                                    && ((kingLane = (board.config.occupied & Squares.kingLaneMask[sideId])
                                    == Squares.kingLaneMask[sideId])
                                    || (board.config.occupied & Squares.rookLaneMask[sideId]) == Squares.rookLaneMask[sideId])) {
                                // Both request forms need at least 2. The king-lane form may need
                                // 4, which is checked again below.
                                if (board.counts[sideId] < 2) {
                                    result = -1;
                                    break kingLoop;
                                }
                                if (kingLane) {
                                    // Cost 4 when the wide lane mask is fully occupied, otherwise
                                    // 2. For example, counts 3 with the wide lane occupied gives 3
                                    // < 4, so the result is -1.
                                    pieceHandle = (board.config.occupied & Squares.wideLaneMask[sideId])
                                            == Squares.wideLaneMask[sideId] ? 4 : 2;
                                    if (board.counts[sideId] < pieceHandle) {
                                        result = -1;
                                        break kingLoop;
                                    }
                                    moveSink.frame.switchbackRequest1.set(sideId, 0, false, pieceHandle);
                                } else {
                                    // Rook lane only: the request is posted with its boolean
                                    // argument set to true and cost 2.
                                    moveSink.frame.switchbackRequest1.set(sideId, 0, true, 2);
                                }
                                // If route 1 also has two nodes with a head lowerBound of 1, its
                                // first path state is granted 1 and the budget drops by 1. This
                                // needs at least 3 in the budget.
                                if (sc.head().next() == sc.tail() && ((SppNode) sc.head().value).lowerBound == 1) {
                                    if (board.counts[sideId] < 3) {
                                        result = -1;
                                        break kingLoop;
                                    }
                                    PssCounters sCook = ((PssNode) board.info.squareAt(sideId, 1).getFirst().value).state;
                                    sCook.grant(1);
                                    board.counts[sideId]--;
                                }
                                result = -2;
                                break kingLoop;
                            }
                            // A nonzero result from checkBishopExit ends the pass. On 0 the tests
                            // below still run against the same m.
                            if ((result = checkBishopExit(sideId, rCook, 3, false)) != 0) {
                                break kingLoop;
                            }
                        }
                        // Other target squares of route 0: index 5 goes to checkBishopExit, 11 and
                        // 13 to checkBishopCall, and 12 to the bank-bit grant.
                        if (m == StartPosition.standard.squareTable[sideId][5]) {
                            result = checkBishopExit(sideId, rCook, 5, false);
                        } else if (m == StartPosition.standard.squareTable[sideId][11]) {
                            result = checkBishopCall(sideId, 3, rCook);
                        } else if (m == StartPosition.standard.squareTable[sideId][13]) {
                            result = checkBishopCall(sideId, 5, rCook);
                        } else if (m == StartPosition.standard.squareTable[sideId][12]) {
                            baseSquare = BoardConstants.opponent[sideId];
                            pieceInfo.computeMasks(baseSquare);
                            // Bank bit 0x10 of the opponent gates a grant of 1 to rCook. With an
                            // empty budget the result is -1 instead.
                            if ((pieceInfo.bankMask[baseSquare] & 0x10) != 0) {
                                if (board.counts[sideId] == 0) {
                                    result = -1;
                                } else {
                                    rCook.grant(1);
                                    board.counts[sideId]--;
                                    result = -2;
                                }
                            } else {
                                result = 0;
                            }
                        }
                        // Any nonzero result from the chain above ends the pass.
                        if (result != 0) {
                            break kingLoop;
                        }
                    } else {
                        baseSquare = BoardConstants.opponent[sideId];
                        pieceInfo.computeMasks(baseSquare);
                        // Nonzero pieceId: pieceId 24 needs hasCall, and pieceId 25 needs
                        // hasBarrier or bank bit 0x80. Either way a cost-2 switchback request
                        // follows.
                        if (rn.pieceId() == 24 && pieceInfo.hasCall[baseSquare]
                                || rn.pieceId() == 25 && (pieceInfo.hasBarrier[baseSquare]
                                || (pieceInfo.bankMask[baseSquare] & 0x80) != 0)) {
                            if (board.counts[sideId] < 2) {
                                result = -1;
                                break kingLoop;
                            }
                            moveSink.frame.switchbackRequest1.set(sideId, 0, false, 2);
                            result = -2;
                            break kingLoop;
                        }
                    }
                }
            } else {
                // Empty route 0: bank bits 0x28 decide whether a switchback is requested at all.
                if (rn.head() == rn.tail()) {
                    baseSquare = BoardConstants.opponent[sideId];
                    pieceInfo.computeMasks(baseSquare);
                    if ((pieceInfo.bankMask[baseSquare] & 0x28) != 0) {
                        // Cost 4 when bank bit 8 is set and doubleBlockMask is fully occupied,
                        // otherwise 2. For example, a bank value of 0x20 alone gives cost 2.
                        pieceHandle = (pieceInfo.bankMask[baseSquare] & 8) != 0
                                && (board.config.occupied & doubleBlockMask[sideId]) == doubleBlockMask[sideId] ? 4 : 2;
                        if (board.counts[sideId] < pieceHandle) {
                            result = -1;
                            break kingLoop;
                        }
                        moveSink.frame.switchbackRequest1.set(sideId, 0, false, pieceHandle);
                        result = -2;
                        break kingLoop;
                    }
                } else if (rn.pieceId() != 0) {
                    // Nonzero pieceId: requires exactly three nodes with the middle node at
                    // lowerBound 1. Grants here go to the second PssNode of the path.
                    if (rn.head().next().next() == rn.tail() && ((SppNode) rn.head().next().value).lowerBound == 1) {
                        // pieceHandle now holds stepB of the pieceId. A value of 4 selects the
                        // index 11 and 1 checks, and any other value selects 13, 5 or file 7.
                        pieceHandle = Symbol.stepB[rn.pieceId()];
                        PssCounters rCook = ((PssNode) board.info.squareAt(sideId, 0).getFirst().next().value).state;
                        if (rCook.level == 1) {
                            result = 0;
                            if (pieceHandle == 4) {
                                if (m == StartPosition.standard.squareTable[sideId][11]) {
                                    result = checkBishopCall(sideId, 3, rCook);
                                } else if (m == StartPosition.standard.squareTable[sideId][1]) {
                                    // The true flag makes checkBishopExit read the second PssNode
                                    // of the path when it builds a request.
                                    result = checkBishopExit(sideId, rCook, 3, true);
                                }
                            } else if (m == StartPosition.standard.squareTable[sideId][13]) {
                                result = checkBishopCall(sideId, 5, rCook);
                            } else if (m == StartPosition.standard.squareTable[sideId][5]) {
                                result = checkBishopExit(sideId, rCook, 5, true);
                            } else if (Squares.file[m] == 7) {
                                baseSquare = BoardConstants.opponent[sideId];
                                pieceInfo.computeMasks(baseSquare);
                                // File 7 with bank bit 0x80 grants 2 when square 49 (side 0) or 54
                                // (side 1) is occupied, otherwise 1. Without that bank bit the
                                // result is 0.
                                result = (0x80L & pieceInfo.bankMask[baseSquare]) != 0L
                                        ? grant(sideId, rCook, (board.config.occupied & (1L << (sideId == 0 ? 49 : 54))) != 0L ? 2 : 1)
                                        : 0;
                            }
                            if (result != 0) {
                                break kingLoop;
                            }
                        }
                    } else if (rn.distance() == 3
                            && m == ((SppNode) rn.head().value).variant
                            && (((SppNode) rn.head().next().value).flags & 2) == 0) {
                        // Reached for a distance-3 route that ends on its own head square with
                        // flags bit 2 of the middle node clear.
                        baseSquare = BoardConstants.opponent[sideId];
                        pieceInfo.computeMasks(baseSquare);
                        // 3 or 5 is used both as a file number and as a bit of usedRegs.
                        pieceHandle = rn.pieceId() == 24 ? 3 : 5;
                        if ((pieceInfo.usedRegs[baseSquare] & (1 << pieceHandle)) != 0) {
                            j = 0;
                            // Scans opponent routes 8 to 15 that have a start node on that file.
                            // lengthsB 2 sets j to 2 and stops the scan. xIndex -1 or lengthsB 3
                            // sets j to 1 and keeps scanning, so a later 2 still wins.
                            for (int k = 8; k <= 15; k++) {
                                RouteNode sk = board.squares[baseSquare][k];
                                if (sk.start == null) {
                                    continue;
                                }
                                if (Squares.file[((SppNode) sk.start.value).variant] != pieceHandle) {
                                    continue;
                                }
                                if (Symbol.lengthsB[sk.pieceId()] == 2) {
                                    j = 2;
                                    break;
                                }
                                if (((SppNode) sk.start.value).xIndex == -1 || Symbol.lengthsB[sk.pieceId()] == 3) {
                                    j = 1;
                                }
                            }
                            // Grants j, 1 or 2, on the middle node's state. If j stays 0, nothing
                            // happens and the pass continues.
                            if (j > 0) {
                                result = grant(sideId, ((SppNode) rn.head().next().value).cookingState.state, j);
                                break kingLoop;
                            }
                        }
                    }
                } else if (rn.pieceId() == 0) {
                    // pieceId 0 with two nodes on the same square and a head lowerBound of 2.
                    if (rn.head().next() == rn.tail()
                            && ((SppNode) rn.head().value).variant == ((SppNode) rn.tail().value).variant
                            && ((SppNode) rn.head().value).lowerBound == 2) {
                        baseSquare = BoardConstants.opponent[sideId];
                        pieceInfo.computeMasks(baseSquare);
                        if ((pieceInfo.usedRegs[baseSquare] & (1 << 4)) != 0) {
                            result = 0;
                            // A fully occupied doubleGrantMask grants 2 directly, without
                            // scanning.
                            if ((board.config.occupied & doubleGrantMask[sideId]) == doubleGrantMask[sideId]) {
                                result = grant(sideId, ((SppNode) rn.head().value).cookingState.state, 2);
                            } else {
                                j = 0;
                                // Skips opponent routes whose paired square is off file 4, and the
                                // route whose index equals the tail's xIndex. lengthsB 2 grants 2
                                // at once, and lengthsB 4 with a negative start xIndex marks a
                                // possible single grant.
                                for (int k = 8; k <= 15; k++) {
                                    RouteNode sk = board.squares[baseSquare][k];
                                    int id = sk.pieceId();
                                    if (Squares.file[Symbol.pairTable[baseSquare][id]] != 4
                                            || ((SppNode) rn.tail().value).xIndex == k) {
                                        continue;
                                    }
                                    if (Symbol.lengthsB[id] == 2) {
                                        result = grant(sideId, ((SppNode) rn.head().value).cookingState.state, 2);
                                        break;
                                    } else if (Symbol.lengthsB[id] == 4
                                            && ((SppNode) sk.start.value).xIndex < 0) {
                                        j = 1;
                                    }
                                }
                                // a double grant from the loop takes precedence over the single grant
                                if (result == 0 && j != 0) {
                                    // A -1 from the double grant also blocks this, because result
                                    // is then nonzero.
                                    result = grant(sideId, ((SppNode) rn.head().value).cookingState.state, 1);
                                }
                            }
                            if (result != 0) {
                                break kingLoop;
                            }
                        }
                    } else {
                        // Otherwise, route 0 qualifies when it runs diagonally from file 4 with
                        // distance equal to the rank gap, or when it has distance 2 off file 4 and
                        // ends one step past the second rank. For example, a rank gap of 2, file 6
                        // and distance 2 is diagonal.
                        int hD = Math.abs(Squares.rank[m] - Layout.firstRank[sideId]);
                        // hD is the rank distance from this side's first rank. The file distance
                        // is measured from file 4.
                        boolean diagonal = hD == Math.abs(Squares.file[m] - 4) && rn.distance() == hD;
                        // Flags bit 4 of the head state must also be clear.
                        if ((diagonal
                                || rn.distance() == 2 && Squares.file[m] != 4
                                && Squares.rank[m] == Layout.secondRank[sideId] + Layout.forward[sideId])
                                && (((SppNode) rn.head().value).cookingState.state.flags & 4) == 0) {
                            // Files below 4 select index 3 and the rest select 5. Symbol.homeIndex
                            // maps that to the side's own route to inspect.
                            pieceHandle = Squares.file[m] < 4 ? 3 : 5;
                            RouteNode sk = board.squares[sideId][Symbol.homeIndex[pieceHandle]];
                            // That route must be empty with destination 12.
                            if (sk.head() == sk.tail() && sk.destination() == 12) {
                                baseSquare = BoardConstants.opponent[sideId];
                                RouteNode opponentRoute = board.squares[baseSquare][12];
                                RouteNode sx;
                                // The opponent's route 12 must be in state 1. This side's route 12
                                // must either have destination -1 and zero moves in its path info,
                                // or have a start node and state 0.
                                if (opponentRoute.state() == 1
                                        && ((sx = board.squares[sideId][12]).destination() == -1
                                        && board.info.squareAt(sideId, 12).moveCount() == 0
                                        || sx.start != null && sx.state() == 0)) {
                                    result = grant(sideId, ((SppNode) rn.head().value).cookingState.state, 1);
                                    break kingLoop;
                                }
                            }
                        }
                    }
                }

                // Rook-lane rule: runs when none of the sub-branches above returned a result. It
                // grants 1 to route 1's first path state when route 0 ends on squareTable index 1
                // and route 1 is a level-1, two-node route ending on index 0.
                if ((board.config.occupied & Squares.rookLaneMask[sideId]) == Squares.rookLaneMask[sideId]
                        && ((SppNode) sc.tail().value).variant == StartPosition.standard.squareTable[sideId][0]
                        && m == StartPosition.standard.squareTable[sideId][1]
                        && sc.destination() < 0
                        && sc.head().next() == sc.tail() && ((SppNode) sc.head().value).lowerBound == 1
                        && ((PssNode) board.info.squareAt(sideId, 1).getFirst().value).state.level == 1) {
                    if (board.counts[sideId] == 0) {
                        result = -1;
                        break kingLoop;
                    }
                    PssCounters rCook = ((PssNode) board.info.squareAt(sideId, 1).getFirst().value).state;
                    rCook.grant(1);
                    board.counts[sideId]--;
                    result = -2;
                    break kingLoop;
                }
            }
        }

        if (result != 0) {
            return result;
        }

        // Opponent-route pass. For each side whose route-0 path depth is at most 2, scans all 16
        // opponent routes and dispatches on the lengthsB of each route's pieceId.
        routeLoop:
        for (sideId = 0; sideId <= 1; sideId++) {
            rn = board.squares[sideId][0];
            if (board.info.squareAt(sideId, 0).depth() > 2) {
                continue;
            }
            baseSquare = BoardConstants.opponent[sideId];
            for (j = 0; j <= 15; j++) {
                RouteNode sk = board.squares[baseSquare][j];
                // Opponent route 0 is considered only when its distance exceeds 6.
                if (j == 0 && sk.distance() <= 6) {
                    continue;
                }
                // pieceHandle now holds the lengthsB value that selects the case. A value of 6
                // takes part in no rule.
                pieceHandle = Symbol.lengthsB[sk.pieceId()];
                if (pieceHandle == 6) {
                    continue;
                }
                // Routes 0 to 7 are scanned from the node after the head. Routes 8 to 15 are
                // scanned from their start node, which may be null.
                node = sk.head().next();
                if (j >= 8) {
                    node = sk.start;
                }
                // kingSq is the tail node when the opponent route has a destination, and null
                // otherwise. The scans skip it, except that square 32 (side 0) or 39 (side 1)
                // still matches on it.
                Node kingSq = sk.destination() >= 0 ? sk.tail() : null;

                // This side's route 0 is empty. Opponent nodes on fixed squares lead to a
                // switchback or landmark request.
                if (rn.head() == rn.tail()) {
                    result = 0;
                    switch (pieceHandle) {
                        case 1:
                            // The label is on an if statement, so break pawnCase leaves only that
                            // if. The first node must be on a square not owned by this side.
                            pawnCase:
                            if (node != null && Squares.owners[((SppNode) node.value).variant] != sideId) {
                                // A fixed occupancy mask per side, passed to
                                // AttackPosition.distance together with the opponent's level-1
                                // generator.
                                long fs_8x8 = sideId == 0 ? 3307175149568L : 211384331665408L;
                                AttackPosition atx = board.generators[baseSquare].levels[1];
                                // Like every node scan in this class, it stops before the last
                                // node, because it requires next() to be non-null.
                                for (Node rnx = node; rnx != null && rnx.next() != null; rnx = rnx.next()) {
                                    if (((SppNode) rnx.value).iffMax < 2147483547) {
                                        continue;
                                    }
                                    int distance;
                                    // The distance is measured from square 32 when the opponent
                                    // index is 0 and from 39 otherwise. A value of 62 or more
                                    // triggers a cost-2 switchback.
                                    if (baseSquare == 0) {
                                        distance = atx.distance(32, ((SppNode) rnx.value).variant, fs_8x8, false, 0L,
                                                atx.paths[32][((SppNode) rnx.value).variant]);
                                    } else {
                                        distance = atx.distance(39, ((SppNode) rnx.value).variant, fs_8x8, false, 0L,
                                                atx.paths[39][((SppNode) rnx.value).variant]);
                                    }
                                    if (distance >= 62) {
                                        result = requestSwitchback(sideId, 2);
                                        break pawnCase;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // Squares 32/33 (side 0) or 39/38 (side 1) cost 4, and 24/25 or 31/30
                            // cost 2. Squares 40/41 or 47/46 choose between a landmark and a
                            // cost-2 switchback.
                            queenCase:
                            for (Node kn = node; kn != null && kn.next() != null; kn = kn.next()) {
                                if (((SppNode) kn.value).iffMax < 2147483547) {
                                    continue;
                                }
                                if (kn != kingSq || ((SppNode) kn.value).variant == 32 && sideId == 0
                                        || ((SppNode) kn.value).variant == 39 && sideId == 1) {
                                    if (sideId == 0) {
                                        if (((SppNode) kn.value).variant == 32 || ((SppNode) kn.value).variant == 33) {
                                            result = requestSwitchback(sideId, 4);
                                            break queenCase;
                                        } else if (((SppNode) kn.value).variant == 24 || ((SppNode) kn.value).variant == 25) {
                                            result = requestSwitchback(sideId, 2);
                                            break queenCase;
                                        } else if (((SppNode) kn.value).variant == 40) {
                                            // Landmark only when xIndex is 5, every bit of the
                                            // occupancy mask is set, and either bit 49 is occupied
                                            // or isFirstSideLift accepts the node. The landmark
                                            // square is 24.
                                            if (((SppNode) kn.value).xIndex == 5
                                                    && (board.config.occupied & 0x20202000000L) == 2207646744576L
                                                    && ((board.config.occupied & 0x2000000000000L) != 0L || isFirstSideLift(kn))) {
                                                result = requestLandmark(sideId, 24);
                                            } else {
                                                result = requestSwitchback(sideId, 2);
                                            }
                                            break queenCase;
                                        } else if (((SppNode) kn.value).variant == 41) {
                                            // Square 41 variant: xIndex 13, the mask fully
                                            // occupied, and route 13 of side 0 with zero steps.
                                            if (((SppNode) kn.value).xIndex == 13
                                                    && (board.config.occupied & 0x2000202000000L) == 562958576910336L
                                                    && board.squares[0][13].stepCount == 0) {
                                                result = requestLandmark(sideId, 24);
                                            } else {
                                                result = requestSwitchback(sideId, 2);
                                            }
                                            break queenCase;
                                        }
                                    } else {
                                        if (((SppNode) kn.value).variant == 39 || ((SppNode) kn.value).variant == 38) {
                                            result = requestSwitchback(sideId, 4);
                                            break queenCase;
                                        } else if (((SppNode) kn.value).variant == 31 || ((SppNode) kn.value).variant == 30) {
                                            result = requestSwitchback(sideId, 2);
                                            break queenCase;
                                        } else if (((SppNode) kn.value).variant == 47) {
                                            // Side 1 mirror of the square-40 rule: square 47,
                                            // landmark square 31, and bit 54 or isSecondSideLift.
                                            if (((SppNode) kn.value).xIndex == 5
                                                    && (board.config.occupied & 0x404040000000L) == 70644695826432L
                                                    && ((board.config.occupied & 0x40000000000000L) != 0L || isSecondSideLift(kn))) {
                                                result = requestLandmark(sideId, 31);
                                            } else {
                                                result = requestSwitchback(sideId, 2);
                                            }
                                            break queenCase;
                                        } else if (((SppNode) kn.value).variant == 46) {
                                            // Side 1 mirror of the square-41 rule, checking route
                                            // 13 of side 1.
                                            if (((SppNode) kn.value).xIndex == 13
                                                    && (board.config.occupied & 0x40004040000000L) == 18014674461130752L
                                                    && board.squares[1][13].stepCount == 0) {
                                                result = requestLandmark(sideId, 31);
                                            } else {
                                                result = requestSwitchback(sideId, 2);
                                            }
                                            break queenCase;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                            // Same as the case above, but every plain match costs 2 and only
                            // squares 40/47 can yield a landmark.
                            rookCase:
                            for (Node a3sn = node; a3sn != null && a3sn.next() != null; a3sn = a3sn.next()) {
                                if (((SppNode) a3sn.value).iffMax < 2147483547) {
                                    continue;
                                }
                                if (a3sn != kingSq || ((SppNode) a3sn.value).variant == 32 && sideId == 0
                                        || ((SppNode) a3sn.value).variant == 39 && sideId == 1) {
                                    if (sideId == 0) {
                                        if (((SppNode) a3sn.value).variant == 24
                                                || ((SppNode) a3sn.value).variant == 32
                                                || ((SppNode) a3sn.value).variant == 33) {
                                            result = requestSwitchback(sideId, 2);
                                            break rookCase;
                                        } else if (((SppNode) a3sn.value).variant == 40) {
                                            if (((SppNode) a3sn.value).xIndex == 5
                                                    && (board.config.occupied & 0x20202000000L) == 2207646744576L
                                                    && ((board.config.occupied & 0x2000000000000L) != 0L || isFirstSideLift(a3sn))) {
                                                result = requestLandmark(sideId, 24);
                                            } else {
                                                result = requestSwitchback(sideId, 2);
                                            }
                                            break rookCase;
                                        }
                                    } else {
                                        if (((SppNode) a3sn.value).variant == 31
                                                || ((SppNode) a3sn.value).variant == 39
                                                || ((SppNode) a3sn.value).variant == 38) {
                                            result = requestSwitchback(sideId, 2);
                                            break rookCase;
                                        } else if (((SppNode) a3sn.value).variant == 47) {
                                            if (((SppNode) a3sn.value).xIndex == 5
                                                    && (board.config.occupied & 0x404040000000L) == 70644695826432L
                                                    && ((board.config.occupied & 0x40000000000000L) != 0L || isSecondSideLift(a3sn))) {
                                                result = requestLandmark(sideId, 31);
                                            } else {
                                                result = requestSwitchback(sideId, 2);
                                            }
                                            break rookCase;
                                        }
                                    }
                                }
                            }
                            break;
                        case 4:
                            // Like case 1, the first node must be on a square not owned by this
                            // side. Squares 25/32 or 30/39 cost 2, and 41/46 may give a landmark.
                            bishopCase:
                            if (node != null && Squares.owners[((SppNode) node.value).variant] != sideId) {
                                for (Node dq = node; dq != null && dq.next() != null; dq = dq.next()) {
                                    if (((SppNode) dq.value).iffMax < 2147483547) {
                                        continue;
                                    }
                                    if (dq != kingSq || ((SppNode) dq.value).variant == 32 && sideId == 0
                                            || ((SppNode) dq.value).variant == 39 && sideId == 1) {
                                        if (sideId == 0) {
                                            if (((SppNode) dq.value).variant == 25 || ((SppNode) dq.value).variant == 32) {
                                                result = requestSwitchback(sideId, 2);
                                                break bishopCase;
                                            } else if (((SppNode) dq.value).variant == 41) {
                                                if (((SppNode) dq.value).xIndex == 13
                                                        && (board.config.occupied & 0x2000202000000L) == 562958576910336L
                                                        && board.squares[0][13].stepCount == 0) {
                                                    result = requestLandmark(sideId, 24);
                                                } else {
                                                    result = requestSwitchback(sideId, 2);
                                                }
                                                break bishopCase;
                                            }
                                        } else {
                                            if (((SppNode) dq.value).variant == 30 || ((SppNode) dq.value).variant == 39) {
                                                result = requestSwitchback(sideId, 2);
                                                break bishopCase;
                                            } else if (((SppNode) dq.value).variant == 46) {
                                                if (((SppNode) dq.value).xIndex == 13
                                                        && (board.config.occupied & 0x40004040000000L) == 18014674461130752L
                                                        && board.squares[1][13].stepCount == 0) {
                                                    result = requestLandmark(sideId, 31);
                                                } else {
                                                    result = requestSwitchback(sideId, 2);
                                                }
                                                break bishopCase;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 5:
                            // Case 5 is delegated to checkKnightNearHome, which never posts a
                            // landmark.
                            result = checkKnightNearHome(sideId, node, kingSq);
                            break;
                        default:
                            break;
                    }
                    // The switch yields only 0, -1 or -2, so any nonzero value ends the pass.
                    if (result == -2 || result == -1) {
                        break routeLoop;
                    }
                } else if (rn.head().next() == rn.tail()) {
                    // Route 0 has two nodes at level 1: the reach checks grant directly on its
                    // head.
                    if (((SppNode) rn.head().value).cookingState.state.level == 1) {
                        result = 0;
                        switch (pieceHandle) {
                            case 1:
                                result = checkPawnReach(rn, node);
                                break;
                            case 2:
                                result = checkQueenReach(rn, node, kingSq);
                                break;
                            case 3:
                                result = checkRookReach(rn, node, kingSq);
                                break;
                            case 4:
                                result = checkBishopReach(rn, node, kingSq);
                                break;
                            case 5:
                                result = checkKnightReach(rn, node, kingSq);
                                break;
                            default:
                                break;
                        }
                        if (result == -2 || result == -1) {
                            break routeLoop;
                        }
                    } else if (pieceHandle == 1
                            && ((SppNode) rn.head().value).cookingState.state.level == 2
                            && (((SppNode) rn.head().value).flags & 2) == 0) {
                        // A level-2 head with flags bit 2 clear still gets the pawn reach check,
                        // but only for lengthsB 1.
                        result = checkPawnReach(rn, node);
                        if (result == -2 || result == -1) {
                            break routeLoop;
                        }
                    } else if (((SppNode) rn.head().value).variant == ((SppNode) rn.tail().value).variant
                            && ((SppNode) rn.head().value).cookingState.state.level == 2
                            && kingSq == null) {
                        // Two-node route 0 on one square at level 2, and an opponent route without
                        // a destination. Case 5 needs bishopLaneMask fully occupied and a lift
                        // found by hasRookLift.
                        if (pieceHandle == 5 && (board.config.occupied & bishopLaneMask[sideId]) == bishopLaneMask[sideId]) {
                            if (hasRookLift(rn, node)) {
                                // The base cost is 2. It rises to 4 only when the opponent's
                                // budget is below 2, the opponent route ends on kingFileSq then
                                // rookFileSq with a lowerBound of 1, and passSq holds a type-6
                                // piece of this side.
                                int cost = 2;
                                int kingFileSq = sideId == 0 ? 26 : 29;
                                int rookFileSq = sideId == 0 ? 41 : 46;
                                int passSq = sideId == 0 ? 34 : 37;
                                if (board.counts[BoardConstants.opponent[sideId]] < 2 && sk.destination() < 0
                                        && ((SppNode) sk.tail().previous().value).variant == kingFileSq
                                        && ((SppNode) sk.tail().previous().value).lowerBound == 1
                                        && ((SppNode) sk.tail().value).variant == rookFileSq
                                        && board.config.source.position.types[passSq] == 6
                                        && board.config.source.position.owners[passSq] == sideId) {
                                    cost = 4;
                                }
                                // The cost is charged to the side stored on this side's route
                                // head. Both outcomes of grantOnNode end the pass.
                                result = grantOnNode(rn.head(), cost);
                                break routeLoop;
                            }
                        } else if (pieceHandle == 3 && sideSquares[sideId] == ((SppNode) sk.tail().value).variant) {
                            // Case 3 applies when this side's wing square is the opponent route's
                            // tail. A square on file 5 prefers route 1, then route 4 when square
                            // 17/22 is occupied. Any other file uses route 5.
                            if (Squares.file[sideSquares[sideId]] == 5) {
                                RouteNode sc = board.squares[sideId][1];
                                if (sc.head() == sc.tail() && sc.destination() < 0) {
                                    // These requests name route 1, 4 or 5 rather than route 0, and
                                    // pass true with cost 2.
                                    moveSink.frame.switchbackRequest1.set(sideId, 1, true, 2);
                                    result = -2;
                                    break routeLoop;
                                }
                                sc = board.squares[sideId][4];
                                m = sideId == 0 ? 17 : 22;
                                if (sc.head() == sc.tail() && sc.destination() < 0
                                        && (board.config.occupied & (1L << m)) != 0) {
                                    moveSink.frame.switchbackRequest1.set(sideId, 4, true, 2);
                                    result = -2;
                                    break routeLoop;
                                }
                            } else {
                                RouteNode sc = board.squares[sideId][5];
                                if (sc.head() == sc.tail() && sc.destination() < 0) {
                                    moveSink.frame.switchbackRequest1.set(sideId, 5, true, 2);
                                    result = -2;
                                    break routeLoop;
                                }
                            }
                        }
                    }
                } else if (rn.pieceId() != 0 && rn.head().next().next() == rn.tail()
                        && ((SppNode) rn.head().next().value).cookingState.state.level == 1) {
                    // A three-node route 0 with a nonzero pieceId and a level-1 middle node uses
                    // the promoted variants, which grant on the middle node.
                    result = 0;
                    switch (pieceHandle) {
                        case 1:
                            result = checkPawnReachPromoted(rn, node);
                            break;
                        case 2:
                            result = checkQueenReachPromoted(rn, node, kingSq);
                            break;
                        case 3:
                            result = checkRookReachPromoted(rn, node, kingSq);
                            break;
                        case 4:
                            result = checkBishopReachPromoted(rn, node, kingSq);
                            break;
                        case 5:
                            result = checkKnightReachPromoted(rn, node, kingSq);
                            break;
                        default:
                            break;
                    }
                    if (result == -2 || result == -1) {
                        break routeLoop;
                    }
                }
            }
        }

        // The two final checks run only when every earlier pass returned 0.
        if (result == 0) {
            if (!pawnCoverHolds()) {
                return -1;
            }
            if (result == 0) {
                // Returns -2 when a square is marked inaccessible, -1 when route 0 already uses
                // it, and 0 otherwise.
                result = checkBlockedKingSquares();
            }
        }

        return result;
    }

    /**
     * Returns false when a route 0 with at least six steps passes an opponent second-rank node
     * that breaks one of three cover rules. Otherwise returns true.
     */
    private boolean pawnCoverHolds() {
        for (int sideId = 0; sideId <= 1; sideId++) {
            RouteNode rn = board.squares[sideId][0];
            if (rn.stepCount < 6) {
                continue;
            }
            Node node = rn.head().next();
            int baseSquare = BoardConstants.opponent[sideId];
            // These record whether a node with xIndex 4 or 5 has been seen so far, so the rules
            // below see only the nodes before or at the current one.
            boolean hasDBishop = false;
            boolean hasKBishop = false;

            while (node != null) {
                if (((SppNode) node.value).xIndex == 4) {
                    hasDBishop = true;
                } else if (((SppNode) node.value).xIndex == 5) {
                    hasKBishop = true;
                }

                // Only nodes on the opponent's second rank are tested by the rules below.
                if (Squares.rank[((SppNode) node.value).variant] != Layout.secondRank[baseSquare]) {
                    node = node.next();
                    continue;
                }

                int dp;

                // xIndex 9 with the home square of piece 11 occupied, or 11 with that of 9. The
                // opponent route at that xIndex must still carry its own pieceId.
                if ((((SppNode) node.value).xIndex == 9
                        && (board.config.occupied & (1L << PieceTable.pieces[baseSquare][11].homeSquare)) != 0
                        || ((SppNode) node.value).xIndex == 11
                        && (board.config.occupied & (1L << PieceTable.pieces[baseSquare][9].homeSquare)) != 0)
                        && board.squares[baseSquare][((SppNode) node.value).xIndex].pieceId() == ((SppNode) node.value).xIndex) {
                    // rn is reused here for the opponent's route 4. This side's route 0 is not
                    // read again after the loop starts.
                    rn = board.squares[baseSquare][4];
                    dp = rn.destination();
                    // Fails when route 4 has no destination, or when its destination is 0 and no
                    // xIndex-4 node came earlier.
                    if (dp < 0 || !hasDBishop && dp == 0) {
                        return false;
                    }
                }

                // Same rule for xIndex 12 and 14, checking route 5 and the xIndex-5 flag.
                if ((((SppNode) node.value).xIndex == 12
                        && (board.config.occupied & (1L << PieceTable.pieces[baseSquare][14].homeSquare)) != 0
                        || ((SppNode) node.value).xIndex == 14
                        && (board.config.occupied & (1L << PieceTable.pieces[baseSquare][12].homeSquare)) != 0)
                        && board.squares[baseSquare][((SppNode) node.value).xIndex].pieceId() == ((SppNode) node.value).xIndex) {
                    rn = board.squares[baseSquare][5];
                    dp = rn.destination();
                    if (dp < 0 || !hasKBishop && dp == 0) {
                        return false;
                    }
                }

                // A still-home piece (route pieceId equals xIndex, for xIndex 8 or more) reached
                // by a step from a full-iffMax node with lowerBound 1.
                if (((SppNode) node.value).xIndex >= 8
                        && board.squares[baseSquare][((SppNode) node.value).xIndex].pieceId() == ((SppNode) node.value).xIndex) {
                    SppNode ls = (SppNode) node.value;
                    SppNode ln;
                    // The head node counts as the predecessor of the first node, so its fields
                    // take part in this test.
                    if ((ln = (SppNode) node.previous().value).iffMax >= 2147483547 && ln.lowerBound == 1) {
                        if (sideId == 0) {
                            // Side 0 fails on a square difference of 9 or -7, and side 1 on -9 or
                            // 7. For example, node 27 after node 18 gives 9, so the result is
                            // false for side 0.
                            if (ls.variant - ln.variant == 9 || ls.variant - ln.variant == -7) {
                                return false;
                            }
                        } else if (ls.variant - ln.variant == -9 || ls.variant - ln.variant == 7) {
                            return false;
                        }
                    }
                }

                node = node.next();
            }
        }

        return true;
    }

    /**
     * For each side whose route 0 has at least six steps and whose board flag is 0, marks the
     * first opponent block-rank square whose pattern is present and whose approach squares hold
     * one of this side's pieces.
     */
    private int checkBlockedKingSquares() {
        for (int sideId = 0; sideId <= 1; sideId++) {
            RouteNode rn = board.squares[sideId][0];
            if (rn.stepCount >= 6) {
                if (board.flags[sideId] == 0L) {
                    int baseSquare = BoardConstants.opponent[sideId];
                    for (int j = 0; j <= 7; j++) {
                        int pieceSq, sk, ls2x8;

                        // va takes each of the 8 squares on the opponent's block rank in turn.
                        int va = Squares.rankSquares[Layout.blockRank[baseSquare]][j];

                        if ((blockPatterns[va] & board.config.source.position.bitboards[baseSquare][6]) == blockPatterns[va]) {
                            // ls2x8 is two forward steps back from va. For example, with a forward
                            // step of 8 and va 42, the tested squares are 18, 34 and 34.
                            ls2x8 = va - 2 * Layout.forward[baseSquare];

                            // Route 4 and then route 5 of this side are tested by tail square. A
                            // match blocks va without further checks.
                            pieceSq = ((SppNode) board.squares[sideId][4].tail().value).variant;
                            if (pieceSq == ls2x8 - 8 || pieceSq == ls2x8 + 8
                                    || pieceSq == va - Layout.forward[baseSquare]) {
                                return blockKingSquare(sideId, va);
                            }

                            sk = ((SppNode) board.squares[sideId][5].tail().value).variant;
                            if (sk == ls2x8 - 8 || sk == ls2x8 + 8
                                    || sk == va - Layout.forward[baseSquare]) {
                                return blockKingSquare(sideId, va);
                            }

                            // Routes 8 to 15 qualify only when their pieceId differs from their
                            // index and has lengthsB 4.
                            for (int i = 8; i <= 15; i++) {
                                RouteNode sc = board.squares[sideId][i];

                                if (!(sc.pieceId() != i && Symbol.lengthsB[sc.pieceId()] == 4)) {
                                    continue;
                                }

                                int paHandle;
                                if (!((paHandle = ((SppNode) sc.tail().value).variant) == ls2x8 - 8 || paHandle == ls2x8 + 8
                                        || paHandle == va - Layout.forward[baseSquare])) {
                                    continue;
                                }

                                // Walks back from the tail to the stage-2 node. If that node
                                // already sits on ls2x8 ± 8, this route does not block.
                                Node ls = sc.tail();
                                while (((SppNode) ls.value).stage != 2) {
                                    ls = ls.previous();
                                }

                                if (((SppNode) ls.value).variant == ls2x8 - 8 || ((SppNode) ls.value).variant == ls2x8 + 8) {
                                    continue;
                                }

                                return blockKingSquare(sideId, va);
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * If this side's route 0 already passes through bp on a node with xIndex >= 0, returns -1.
     * Otherwise sets bit bp in the side's inaccessible mask and returns -2 without spending
     * budget.
     */
    private int blockKingSquare(int sideId, int bp) {
        Node sn;
        SppNode ls;
        RouteNode rn;
        rn = board.squares[sideId][0];
        sn = rn.head().next();

        while (sn != null) {
            if ((ls = (SppNode) sn.value).variant == bp
                    && ls.xIndex >= 0) {
                return -1;
            }
            sn = sn.next();
        }

        // For example, bp 42 sets bit 1L << 42. Bits from earlier calls are kept because of the
        // OR.
        moveSink.frame.kingInaccessibleSquaresByColor[sideId] |= 1L << bp;
        return -2;
    }

    /**
     * Decides from the opponent's bankMask: bit handleIndex is followed by its +8 or +16
     * companion, while bits 4 and 20 are used when that bit is clear. handle receives any grant.
     * use8x8 selects the second PssNode when building a request and disables the bit-4 fallback.
     */
    private int checkBishopExit(int sideId, PssCounters handle, int handleIndex, boolean use8x8) {
        int baseSquare;

        baseSquare = BoardConstants.opponent[sideId];
        pieceInfo.computeMasks(baseSquare);

        if (((1L << handleIndex) & pieceInfo.bankMask[baseSquare]) != 0) {
            // Shift binds more loosely than +, so this tests bits handleIndex+16 and
            // handleIndex+8. For index 3 these are bits 19 and 11.
            if ((((1L << handleIndex + 16)
                    | (1L << handleIndex + 8)) & pieceInfo.bankMask[baseSquare]) != 0) {
                return grant(sideId, handle, 2);
            }

            if (board.counts[sideId] == 0) {
                return -1;
            }

            // With exactly 1 left in the budget, posts a request for the square one forward step
            // past the chosen path node instead of granting. It returns -1 if that square is
            // occupied.
            if (board.counts[sideId] == 1) {
                int targetSq;
                PssNode sh;
                PathState ic = board.info.squareAt(sideId, 0);
                targetSq = (sh = use8x8 ? ((PssNode) ic.getFirst().next().value) : ((PssNode) ic.getFirst().value))
                        .square
                        + Layout.forward[sideId];

                if ((board.config.occupied & (1L << targetSq)) != 0) {
                    return -1;
                }
                // The budget is not charged for this request.
                moveSink.frame.acquire().set(sideId, 0, sh, targetSq);
                return -2;
            }
            // With 2 or more in the budget, grants 1 instead of requesting.
            return grant(sideId, handle, 1);
        }

        // Without bit handleIndex, only the non-8x8 call continues, and only when bit 4 is set.
        if (use8x8 || ((1L << 4) & pieceInfo.bankMask[baseSquare]) == 0) {
            return 0;
        }

        // Bit 20 doubles the grant to 2.
        if (((1L << 20) & pieceInfo.bankMask[baseSquare]) != 0) {
            return grant(sideId, handle, 2);
        }

        return grant(sideId, handle, 1);
    }

    /**
     * handleIndex is the amount here. A shortfall returns -1 with the state and the budget both
     * unchanged.
     */
    private int grant(int sideId, PssCounters handle, int handleIndex) {
        if (board.counts[sideId] < handleIndex) {
            return -1;
        }
        handle.grant(handleIndex);
        board.counts[sideId] -= handleIndex;
        return -2;
    }

    /**
     * Index 3 needs hasCall and index 5 needs hasBarrier. Any other index returns 0. On success it
     * grants 1 and charges 1.
     */
    private int checkBishopCall(int sideId, int handleIndex, PssCounters handle) {
        int baseSquare;

        baseSquare = BoardConstants.opponent[sideId];
        pieceInfo.computeMasks(baseSquare);

        if (!((handleIndex == 3 && pieceInfo.hasCall[baseSquare])
                || (handleIndex == 5 && pieceInfo.hasBarrier[baseSquare]))) {
            return 0;
        }

        if (board.counts[sideId] == 0) {
            return -1;
        }
        handle.grant(1);
        board.counts[sideId]--;
        return -2;
    }

    /**
     * True when some scanned node (not the last) is on square 26 (side 0) or 29 (side 1) and the
     * side's route 11 ends there in exactly two nodes without a destination. Routes 4 and 1 must
     * also lack destinations.
     */
    private boolean hasRookLift(RouteNode rn, Node sk) {
        // The side comes from the route head, not from a parameter.
        int sideId = ((SppNode) rn.head().value).side;
        int dp = (sideId == 0 ? 26 : 29);
        RouteNode sx;

        for (Node sn = sk; sn != null && sn.next() != null; sn = sn.next()) {
            if (!(((SppNode) sn.value).variant == dp
                    && (sx = board.squares[sideId][11]).destination() < 0
                    && ((SppNode) sx.tail().value).variant == dp && sx.head().next() == sx.tail())) {
                continue;
            }

            // These route tests do not depend on the node, so once one node on dp fails them,
            // every later node on dp fails too.
            if (!(board.squares[sideId][4].destination() < 0
                    && board.squares[sideId][1].destination() < 0)) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * True only when the previous node is on square 49 with xIndex 14 and stage 0, this node has
     * moveNumber 8 or more, and route 14 of side 0 has zero steps. Side 0 is fixed here.
     */
    private boolean isFirstSideLift(Node sta) {
        if (!(((SppNode) sta.previous().value).variant == 49
                && ((SppNode) sta.previous().value).xIndex == 14
                && ((SppNode) sta.value).moveNumber >= 8
                && ((SppNode) sta.previous().value).stage == 0
                && board.squares[0][14].stepCount == 0)) {
            return false;
        }

        return true;
    }

    /**
     * Side 1 counterpart of isFirstSideLift: square 54 and route 14 of side 1.
     */
    private boolean isSecondSideLift(Node sta) {
        if (!(((SppNode) sta.previous().value).variant == 54
                && ((SppNode) sta.previous().value).xIndex == 14
                && ((SppNode) sta.value).moveNumber >= 8
                && ((SppNode) sta.previous().value).stage == 0
                && board.squares[1][14].stepCount == 0)) {
            return false;
        }

        return true;
    }

    /**
     * Returns a cost-2 switchback for the first full-iffMax node on one of five fixed squares per
     * side, and 0 otherwise. kn is skipped, except on square 32 or 39.
     */
    private int checkKnightNearHome(int sideId, Node sk, Node kn) {
        Node sn;

        for (sn = sk; sn != null && sn.next() != null; sn = sn.next()) {
            if (((SppNode) sn.value).iffMax < 2147483547) {
                continue;
            }
            if (sn != kn || ((SppNode) sn.value).variant == 32 && sideId == 0
                    || ((SppNode) sn.value).variant == 39 && sideId == 1) {
                if (sideId == 0) {
                    if (((SppNode) sn.value).variant == 17 || ((SppNode) sn.value).variant == 26
                            || ((SppNode) sn.value).variant == 32 || ((SppNode) sn.value).variant == 42
                            || ((SppNode) sn.value).variant == 49) {
                        return requestSwitchback(sideId, 2);
                    }
                } else if (((SppNode) sn.value).variant == 22 || ((SppNode) sn.value).variant == 29
                        || ((SppNode) sn.value).variant == 39 || ((SppNode) sn.value).variant == 45
                        || ((SppNode) sn.value).variant == 54) {
                    return requestSwitchback(sideId, 2);
                }
            }
        }

        return 0;
    }

    /**
     * Pawn-style reach check for a two-node route 0. The route's tail square picks an attack mask.
     * The first full-iffMax opponent node at distance 62 or more triggers a switchback (nonzero
     * pieceId) or a grant of attackCosts.
     */
    private int checkPawnReach(RouteNode rk, Node kn) {
        Node node;
        int pieceSq;
        int sideId;
        int baseSquare;
        int j;
        long fs_8x8;
        // pieceSq is the tail square of this side's route 0, and kn is the start node of the
        // opponent route.
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        node = kn;
        j = 0;
        // Tail squares outside the attack tables return 0 before anything is scanned.
        if ((fs_8x8 = attackMasks[sideId][pieceSq]) == 0) {
            return 0;
        }

        baseSquare = BoardConstants.opponent[sideId];
        AttackPosition atx = board.generators[baseSquare].levels[1];

        while (node != null && node.next() != null) {
            if (((SppNode) node.value).iffMax >= 2147483547) {
                // The distance origin depends on the opponent index: 32 for 0, 39 for 1.
                if (baseSquare == 0) {
                    j = atx.distance(32, ((SppNode) node.value).variant, fs_8x8, false, 0L,
                            atx.paths[32][((SppNode) node.value).variant]);
                } else {
                    j = atx.distance(39, ((SppNode) node.value).variant, fs_8x8, false, 0L,
                            atx.paths[39][((SppNode) node.value).variant]);
                }
                if (j >= 62) {
                    if (rk.pieceId() != 0) {
                        return requestSwitchback(sideId, 2);
                    }

                    // For example, side 0 ending on square 17 grants cost 1, and ending on 16
                    // grants cost 2, on the head state through grant.
                    return grant(sideId, ((SppNode) rk.head().value).cookingState.state, attackCosts[sideId][pieceSq]);
                }
            }

            node = node.next();
        }

        return 0;
    }

    /**
     * The tail square of this side's route 0 picks a row of fixed opponent-node squares. The first
     * matching node grants 1 to 3 on the route head, or posts a cost-2 switchback for tails 16/48
     * (side 1: 23/55). Other tails return 0.
     */
    private int checkQueenReach(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            // The opponent route's destination node, kn, never matches here, unlike in the
            // empty-route cases of check().
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 24 || (pieceSq == 25)) {
                    if (sq == 24 || (sq == 25)
                            || (sq == 32) || (sq == 33)) {
                        return grantOnNode(rk.head(), 2);
                    }
                    continue;
                } else if (pieceSq == 33) {
                    // Tail 33 grants 3 when the node is on 33 itself, 2 on 32, and 1 on 24, 25, 40
                    // or 41. Which node comes first therefore decides the amount.
                    if (sq == 33) {
                        return grantOnNode(rk.head(), 3);
                    } else if (sq == 32) {
                        return grantOnNode(rk.head(), 2);
                    } else if (sq == 24 || (sq == 25)
                            || (sq == 40) || (sq == 41)) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 40
                        || (pieceSq == 41)) {
                    if (sq == 40 || (sq == 41)
                            || (sq == 32) || (sq == 33)) {
                        return grantOnNode(rk.head(), 2);
                    }
                    continue;
                } else if (pieceSq == 16) {
                    if (sq == 24 || (sq == 25)) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 48) {
                    if (sq == 40 || (sq == 41)) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            } else {
                if (pieceSq == 31 || (pieceSq == 30)) {
                    if (sq == 31 || (sq == 30)
                            || (sq == 39) || (sq == 38)) {
                        return grantOnNode(rk.head(), 2);
                    }
                    continue;
                } else if (pieceSq == 38) {
                    if (sq == 38) {
                        return grantOnNode(rk.head(), 3);
                    } else if (sq == 39) {
                        return grantOnNode(rk.head(), 2);
                    } else if (sq == 31 || (sq == 30)
                            || (sq == 47) || (sq == 46)) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 47
                        || (pieceSq == 46)) {
                    if (sq == 47 || (sq == 46)
                            || (sq == 39) || (sq == 38)) {
                        return grantOnNode(rk.head(), 2);
                    }
                    continue;
                } else if (pieceSq == 23) {
                    if (sq == 31 || (sq == 30)) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 55) {
                    if (sq == 47 || (sq == 46)) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            }
        }

        return 0;
    }

    /**
     * Same shape as checkQueenReach with smaller rows. Each match grants exactly 1, except tails
     * 16/48 (side 1: 23/55), which request a cost-2 switchback.
     */
    private int checkRookReach(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 24) {
                    if (sq == 24) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 32) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 25) {
                    if (sq == 24) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 33) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 33) {
                    if (sq == 32) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 33) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 40) {
                    if (sq == 40) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 32) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 41) {
                    if (sq == 40) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 33) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 16) {
                    if (sq == 24) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 48) {
                    if (sq == 40) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            } else {
                if (pieceSq == 31) {
                    if (sq == 31) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 39) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 30) {
                    if (sq == 31) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 38) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 38) {
                    if (sq == 39) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 38) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 47) {
                    if (sq == 47) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 39) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 46) {
                    if (sq == 47) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 38) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 23) {
                    if (sq == 31) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 55) {
                    if (sq == 47) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            }
        }

        return 0;
    }

    /**
     * Runs only when the opponent route's first node is on a square owned by this side, which is
     * the reverse of the ownership test in case 4 of check().
     */
    private int checkBishopReach(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;

        if (sk == null || Squares.owners[((SppNode) sk.value).variant] != ((SppNode) rk.head().value).side) {
            return 0;
        }
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 25) {
                    if (sq == 25) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 32) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 41) {
                    if (sq == 41) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 32) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 16) {
                    if (sq == 25) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 48) {
                    if (sq == 41) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            } else {
                if (pieceSq == 30) {
                    if (sq == 30) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 39) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 46) {
                    if (sq == 46) {
                        return grantOnNode(rk.head(), 1);
                    } else if (sq == 39) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 23) {
                    if (sq == 30) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 55) {
                    if (sq == 46) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            }
        }

        return 0;
    }

    /**
     * Knight-style pairs: tail 25 with node 42 and tail 41 with node 26 grant 1, while tails 16/48
     * request switchbacks. Side 1 uses the mirrored squares.
     */
    private int checkKnightReach(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 25) {
                    if (sq == 42) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 41) {
                    if (sq == 26) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 16) {
                    if (sq == 26) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 48) {
                    if (sq == 42) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            } else {
                if (pieceSq == 30) {
                    if (sq == 45) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 46) {
                    if (sq == 29) {
                        return grantOnNode(rk.head(), 1);
                    }
                    continue;
                } else if (pieceSq == 23) {
                    if (sq == 29) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                } else if (pieceSq == 55) {
                    if (sq == 45) {
                        return requestSwitchback(sideId, 2);
                    }
                    continue;
                }
            }
        }

        return 0;
    }

    /**
     * Applies only to four combinations of side, pieceId and tail square. Like checkPawnReach it
     * measures distance, but it always grants attackCosts on the middle node, with no switchback
     * branch.
     */
    private int checkPawnReachPromoted(RouteNode rk, Node kn) {
        long fs_8x8;
        Node node;
        int baseSquare;
        int pieceSq;
        int sideId;
        int j = 0;
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        if (((sideId == 0)
                && ((rk.pieceId()) == 24)
                && (pieceSq == 24 || (pieceSq == 25)))
                || ((sideId == 0)
                && (rk.pieceId()) == 25
                && (pieceSq == 40
                || (pieceSq == 41)))
                || ((sideId == 1)
                && ((rk.pieceId()) == 24)
                && (pieceSq == 31
                || (pieceSq == 30)))
                || (((sideId == 1)
                && (rk.pieceId()) == 25)
                && (pieceSq == 47
                || (pieceSq == 46)))) {
            if ((fs_8x8 = attackMasks[sideId][pieceSq]) == 0) {
                return 0;
            }
        } else {
            return 0;
        }

        baseSquare = BoardConstants.opponent[sideId];
        AttackPosition atx = board.generators[baseSquare].levels[1];

        for (node = kn; node != null
                && node.next() != null; node = node.next()) {
            if (((SppNode) node.value).iffMax >= 2147483547) {
                if (baseSquare == 0) {
                    j = atx.distance(32, ((SppNode) node.value).variant, fs_8x8, false, 0L,
                            atx.paths[32][((SppNode) node.value).variant]);
                } else {
                    j = atx.distance(39, ((SppNode) node.value).variant, fs_8x8, false, 0L,
                            atx.paths[39][((SppNode) node.value).variant]);
                }
                // The grant goes to the state of the node after the head, the level-1 middle node
                // that check() tested.
                if (j >= 62) {
                    return (grant(sideId,
                            ((SppNode) rk.head().next().value).cookingState.state,
                            attackCosts[sideId][pieceSq]));
                }
            }
        }

        return 0;
    }

    /**
     * Promoted form of checkQueenReach: grants 2 when the tail and the node share a row pair, and
     * 1 from tails 17/49 (side 1: 22/54), always on the middle node.
     */
    private int checkQueenReachPromoted(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 24 || (pieceSq == 25)) {
                    if (sq == 24 || (sq == 25)) {
                        return grantOnNode(rk.head().next(), 2);
                    }
                    continue;
                } else if (pieceSq == 17) {
                    if (sq == 24 || (sq == 25)) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                    continue;
                } else if (pieceSq == 40
                        || (pieceSq == 41)) {
                    if (sq == 40 || (sq == 41)) {
                        return grantOnNode(rk.head().next(), 2);
                    }
                    continue;
                } else if (pieceSq == 49) {
                    if (sq == 40 || (sq == 41)) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                    continue;
                }
            } else {
                if (pieceSq == 31 || (pieceSq == 30)) {
                    if (sq == 31 || (sq == 30)) {
                        return grantOnNode(rk.head().next(), 2);
                    }
                    continue;
                } else if (pieceSq == 22) {
                    if (sq == 31 || (sq == 30)) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                    continue;
                } else if (pieceSq == 47
                        || (pieceSq == 46)) {
                    if (sq == 47 || (sq == 46)) {
                        return grantOnNode(rk.head().next(), 2);
                    }
                    continue;
                } else if (pieceSq == 54) {
                    if (sq == 47 || (sq == 46)) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                    continue;
                }
            }
        }

        return 0;
    }

    /**
     * Promoted rook reach grants 1 only when the node sits on the first square of the tail's pair:
     * 24, 40, 31 or 47.
     */
    private int checkRookReachPromoted(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 24 || (pieceSq == 25)) {
                    if (sq == 24) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                    continue;
                } else if (pieceSq == 40
                        || (pieceSq == 41)) {
                    if (sq == 40) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                }
            } else {
                if (pieceSq == 31 || (pieceSq == 30)) {
                    if (sq == 31) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                    continue;
                } else if (pieceSq == 47
                        || (pieceSq == 46)) {
                    if (sq == 47) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Promoted bishop reach grants 1 only when the node is on the tail square itself. It has the
     * same ownership guard as checkBishopReach.
     */
    private int checkBishopReachPromoted(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;

        if (sk == null || Squares.owners[((SppNode) sk.value).variant] != ((SppNode) rk.head().value).side) {
            return 0;
        }
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 25) {
                    if (sq == 25) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                } else if (pieceSq == 41) {
                    if (sq == 41) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                }
            } else {
                if (pieceSq == 30) {
                    if (sq == 30) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                } else if (pieceSq == 46) {
                    if (sq == 46) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Promoted knight reach keys on tails 9, 57, 14 and 62, and grants 1 for the matching node
     * square 26, 42, 29 or 45.
     */
    private int checkKnightReachPromoted(RouteNode rk, Node sk, Node kn) {
        int pieceSq;
        int sideId;
        int sq;
        pieceSq = ((SppNode) rk.tail().value).variant;
        sideId = ((SppNode) rk.head().value).side;

        for (Node node = sk; node != null
                && node.next() != null; node = node.next()) {
            if ((((SppNode) node.value).iffMax < 2147483547)
                    || node == kn) {
                continue;
            }
            sq = ((SppNode) node.value).variant;

            if (sideId == 0) {
                if (pieceSq == 9) {
                    if (sq == 26) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                } else if (pieceSq == 57) {
                    if (sq == 42) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                }
            } else {
                if (pieceSq == 14) {
                    if (sq == 29) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                } else if (pieceSq == 62) {
                    if (sq == 45) {
                        return grantOnNode(rk.head().next(), 1);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Requires a budget of 2 but does not charge it. It acquires a frame request for route 0 of
     * side n, carrying the head's cookingState, and adds the square to its list.
     */
    private int requestLandmark(int n, int square) {
        AdditionalLandmarkSquareRequest sew;
        // Callers reach this only with an empty route 0, so the head is the route's only node.
        SppNode ls = (SppNode) board.squares[n][0].head().value;
        if (board.counts[n] < 2) {
            return -1;
        }
        (sew = moveSink.frame.acquire()).set(n, 0, ls.cookingState, square);
        sew.squares.add(square);
        return -2;
    }

    /**
     * Needs cost in the budget of side n, posts the request for route 0 with false, and leaves the
     * budget to whoever consumes the request.
     */
    private int requestSwitchback(int n, int cost) {
        if (board.counts[n] < cost) {
            return -1;
        }
        moveSink.frame.switchbackRequest1.set(n, 0, false, cost);
        return -2;
    }

    /**
     * Charges the side recorded on the node itself, so a caller cannot choose the side. Unlike
     * grant, it reduces counts before granting, but both always happen together.
     */
    private int grantOnNode(Node bc, int cost) {
        // The local kingSq holds the node's side index, not a square.
        int kingSq = ((SppNode) bc.value).side;
        if (board.counts[kingSq] < cost) {
            return -1;
        }
        board.counts[kingSq] -= cost;
        ((SppNode) bc.value).cookingState.state.grant(cost);
        return -2;
    }
}
