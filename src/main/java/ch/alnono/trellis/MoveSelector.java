/*
 * Runs a fixed sequence of rule checks over a Position's per-side slot lines (linked lists of Spp
 * arcs), its spare-move counts and its occupancy bits, and records each requirement it derives in
 * the Frame's sink. findBestMove chains scanTrappedOrCastleMoves, the MoveSearch planner,
 * checkKingAdvanced, handleActiveSideDevelopment, scanAttackLines, isConsistent and
 * checkCornerTraps, and stops at the first non-zero result. findForcedMove combines
 * getForcedMoveFromRules with sumWeightedAdjacent. Most rules end in a small recorder (pathKing,
 * pathKing2, pathKing3, pathSpecial, tryPlay or a castle helper), which returns -1 when
 * board.counts is below the needed count, or else writes to the sink and returns -2. The
 * ConflictMasks arrays are shared mutable state: fillMasks(sideIndex) must run before activeMasks,
 * usesKind3, usesKind5 or slotMasks are read.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.chesstables.MoveTable;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.encoder.search.EdgeConstraintPropagator;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Tables;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.solver.core.model.graph.arcs.Arc2.Arc;
import ch.alnono.search.MoveSearch;

/**
 * Applies a fixed set of rules to the current position and records the resulting requirements
 * in the frame's sink. Results are 0 when no rule applies, -1 when the required spare moves are
 * not available and -2 when a requirement was recorded.
 */
public final class MoveSelector {
    /** Arcs whose {@code iffMax} reaches this value are treated as real moves. */
    private static final int IFF_THRESHOLD = 2147483547;

    /**
     * Five squares per side, read in getForcedMoveFromRules. The position i of a square in its row
     * picks which capture test applies (i == 2, i == 1 or 3, or i == 0 or 4). It also picks which
     * ring square is left out of the route check.
     */
    private static final int[][] guardSquares = {{17, 25, 33, 41, 49}, {22, 30, 38, 46, 54}};
    /**
     * Per-side square set that isConsistent tests against the square of the king's second-to-last
     * arc. Like several tables here it is a non-final static array, so every instance shares it.
     */
    private static long[] castleMaskD2 = {9113166300577792L, 1132522847338496L};
    /**
     * Per side and king square, the mask passed to AttackPosition.distance by scanPawnCapture and
     * scanPromotedCapture. Only the entries set in the static block are non-zero, and a zero entry
     * makes both scanners return 0 for that square.
     */
    private static final long[][] attackMasks = new long[2][64];
    /**
     * Spare-move count that scanPawnCapture and scanPromotedCapture pass to pathKing3. It is
     * filled for exactly the same side and square keys as attackMasks, so any square that passes
     * the non-zero mask test also has a count of 1 or 2 here.
     */
    private static int[][] requiredMoves = new int[2][64];
    /**
     * When every bit of the side's entry is occupied, tryLongRelease asks for two spare moves at
     * once, without looking at slots 8 to 15.
     */
    private static final long[] queenPathMask = {2199056809984L, 70369817919488L};
    /**
     * Gate for the first block of checkKingAdvanced: that block runs for a side only when all bits
     * of its entry are occupied.
     */
    private static final long[] lineFlagCheck = {514L, 16448L};
    /**
     * Per-side square on which a qualifying king capture in the first block of checkKingAdvanced
     * fails at once, with no mask test.
     */
    private static final int[] squareShifts = {0, 7};
    /**
     * Paired with pawnFileIndexB in checkKingAdvanced. A capture on that square fails only when
     * these bits are all occupied and the captured slot's final arc captured nothing. The mask
     * arrays below pair with square arrays in the same way, though the names do not always match.
     */
    private static final long[] pawnMasksC = {131586L, 4210752L};
    private static final int[] pawnFileIndexB = {8, 15};
    /**
     * Paired with kingFileIndexA, the one square in the first block where a final arc that
     * captured slot 4 also counts as a failure.
     */
    private static final long[] kingMasksA = {33686018L, 1077952576L};
    private static final int[] kingFileIndexA = {16, 23};
    /**
     * Paired with kingFileIndexB in the four-way test of the first checkKingAdvanced block.
     */
    private static final long[] kingMasksB = {8623620610L, 275955859520L};
    private static final int[] kingFileIndexB = {24, 31};
    /**
     * Paired with knightFileIndexB in the first block of checkKingAdvanced, while rookMasksB pairs
     * with knightFileIndexA.
     */
    private static final long[] rookMasksA = {2207646876162L, 70644700037184L};
    private static final long[] rookMasksB = {565157600297474L, 18085043209519168L};
    /**
     * Gate for the second block of checkKingAdvanced, which repeats the first block's tests with
     * the upper masks. knightFileIndexA, knightFileIndexB, kingFileIndexA and kingFileIndexB are
     * reused there, each with a different mask.
     */
    private static final long[] upperLineMask = {144678138029277184L, 4629700416936869888L};
    /**
     * Square on which a qualifying capture in the second block fails with no mask test, matching
     * squareShifts in the first block.
     */
    private static final int[] upperCorners = {56, 63};
    private static final long[] upperMasksA = {144680337052532736L, 4629770785681047552L};
    private static final int[] upperSquaresA = {48, 55};
    /**
     * Paired with knightFileIndexA in the second block, where a final arc that captured slot 5
     * also counts as a failure.
     */
    private static final long[] upperMasksE = {144680345642467328L, 4629771060558954496L};
    private static final int[] knightFileIndexA = {40, 47};
    private static final long[] upperMasksB = {144680345676021760L, 4629771061632696320L};
    private static final int[] knightFileIndexB = {32, 39};
    private static final long[] upperMasksC = {144680345676152832L, 4629771061636890624L};
    private static final long[] upperMasksD = {144680345676153344L, 4629771061636907008L};
    /**
     * In handleActiveSideDevelopment, an unmoved king with activeMasks bit 3 set needs four spare
     * moves instead of two, but only when all of these bits are occupied.
     */
    private static final long[] castleMaskE = {3307124817920L, 211381110439936L};
    /**
     * Indexed by square and filled for sixteen squares in the static block. checkCornerTraps
     * requires every bit of the entry to be present in bitboards[sideIndex][6]. A square with no
     * entry has mask 0, and for it that containment test holds.
     */
    private static final long[] lineMasks = new long[64];
    /**
     * Squares of real king moves that enter the castle part of scanTrappedOrCastleMoves. Squares
     * inside the 0x4242000000L mask read targetTable, and the rest read distanceTable.
     */
    private static long[] castleMaskB = {6971819341643825248L, 433197698674787078L};
    /**
     * Maps a king square to the slot whose line scanTrappedOrCastleMoves checks. The values range
     * from 0 to 7, and any square with no entry reads 0.
     */
    private static int[] distanceTable = new int[64];
    /**
     * Four slot indexes per square, which scanTrappedOrCastleMoves checks in order. Rows exist
     * only for squares 25, 30, 33 and 38; every other entry is null.
     */
    private static int[][] targetTable = new int[64][];
    /**
     * scanAttackLines runs its kind-5 check, for a king that returned to its start square, only
     * when all bits of the side's entry are occupied.
     */
    private static long[] knightLineMasks = {1108101693952L, 141012370472960L};
    /**
     * Tested first in selectKingsideRookIndices against bitboards[side][6]; the square in
     * rookSquares is examined only when this mask is fully covered.
     */
    private static long[] rookFlagMasks = {567356623421440L, 18049858833219584L};
    private static int[] rookSquares = {41, 46};
    /**
     * Fallback test in selectKingsideRookIndices, used with kingSquares only when rookFlagMasks is
     * not fully covered.
     */
    private static long[] kingSquareMasks = {2207680430080L, 70644163149824L};
    private static int[] kingSquares = {25, 30};

    static {
        // Side 0 keys run from 16 to 49. Side 1 keys mirror them within each group of eight (16
        // with 23, 17 with 22, 24 with 31 and so on), and each key also gets a requiredMoves count
        // below.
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

        // Counts of 1 or 2 for the same keys as attackMasks. Each mirrored side 1 square has the
        // same count as its side 0 partner; for example 16 and 23 both get 2, and 17 and 22 both
        // get 1.
        requiredMoves[0][16] = 2;
        requiredMoves[0][17] = 1;
        requiredMoves[0][24] = 2;
        requiredMoves[0][25] = 2;
        requiredMoves[0][26] = 1;
        requiredMoves[0][33] = 1;
        requiredMoves[0][34] = 2;
        requiredMoves[0][40] = 2;
        requiredMoves[0][41] = 2;
        requiredMoves[0][42] = 1;
        requiredMoves[0][49] = 1;
        requiredMoves[0][48] = 2;
        requiredMoves[1][23] = 2;
        requiredMoves[1][22] = 1;
        requiredMoves[1][31] = 2;
        requiredMoves[1][30] = 2;
        requiredMoves[1][29] = 1;
        requiredMoves[1][38] = 1;
        requiredMoves[1][37] = 2;
        requiredMoves[1][47] = 2;
        requiredMoves[1][46] = 2;
        requiredMoves[1][45] = 1;
        requiredMoves[1][54] = 1;
        requiredMoves[1][55] = 2;

        // Entries for squares 2 to 58 and 5 to 61, in steps of 8. Every other square keeps a zero
        // mask.
        lineMasks[2] = 132100L;
        lineMasks[10] = 33817604L;
        lineMasks[18] = 8657306626L;
        lineMasks[26] = 2216270496256L;
        lineMasks[34] = 567365247041536L;
        lineMasks[42] = 145245503242633216L;
        lineMasks[50] = 289360682695000064L;
        lineMasks[58] = 289358475081809920L;
        lineMasks[5] = 4202528L;
        lineMasks[13] = 1075847200L;
        lineMasks[21] = 275416883264L;
        lineMasks[29] = 70506722115584L;
        lineMasks[37] = 18049720861589504L;
        lineMasks[45] = 4620728540566913024L;
        lineMasks[53] = 2314885667718430720L;
        lineMasks[61] = 2314920577212612608L;

        // Side 1 keys mirror side 0 keys within each group of eight and carry the same slot; for
        // example squares 1 and 6 both give slot 2, and 42 and 45 both give slot 7.
        distanceTable[1] = 2;
        distanceTable[2] = 6;
        distanceTable[8] = 2;
        distanceTable[9] = 4;
        distanceTable[16] = 1;
        distanceTable[17] = 1;
        distanceTable[18] = 6;
        distanceTable[24] = 0;
        distanceTable[25] = 0;
        distanceTable[32] = 1;
        distanceTable[33] = 1;
        distanceTable[40] = 0;
        distanceTable[41] = 0;
        distanceTable[42] = 7;
        distanceTable[48] = 3;
        distanceTable[49] = 5;
        distanceTable[57] = 3;
        distanceTable[58] = 7;
        distanceTable[6] = 2;
        distanceTable[5] = 6;
        distanceTable[15] = 2;
        distanceTable[14] = 4;
        distanceTable[23] = 1;
        distanceTable[22] = 1;
        distanceTable[21] = 6;
        distanceTable[31] = 0;
        distanceTable[30] = 0;
        distanceTable[39] = 1;
        distanceTable[38] = 1;
        distanceTable[47] = 0;
        distanceTable[46] = 0;
        distanceTable[45] = 7;
        distanceTable[55] = 3;
        distanceTable[54] = 5;
        distanceTable[62] = 3;
        distanceTable[61] = 7;

        // Rows for 25 and 30 list slots 0, 1, 6, 4, and rows for 33 and 38 list 0, 1, 7, 5.
        // scanTrappedOrCastleMoves tests them in this order and stops at the first blocking slot.
        targetTable[25] = new int[]{0, 1, 6, 4};
        targetTable[30] = new int[]{0, 1, 6, 4};
        targetTable[33] = new int[]{0, 1, 7, 5};
        targetTable[38] = new int[]{0, 1, 7, 5};
    }

    /**
     * Source of the slot lines (slots[side][slot]), spare-move counts (counts[side]), occupancy
     * bits (context.occupancy), condition cells and attack calculators that every rule reads.
     */
    private final Position board;
    /**
     * Built in the constructor from the same board and frame. Its findBestMove is the second rule
     * in this class's chain, and a non-zero result from it ends that chain.
     */
    private final MoveSearch planner;
    /**
     * Its sink collects each recorded requirement through changes(), switchback(), routes() and
     * reserved. A -2 result from any rule means one of these was written just before returning.
     */
    private final Frame context;
    /**
     * fillMasks(sideIndex) recomputes the arrays read afterwards. castleFallback,
     * checkDoubleBlock, tryFlankCastle and tryCenterCastle read them without filling, so they
     * depend on an earlier fillMasks call by their callers.
     */
    private final ConflictMasks evaluator;
    /**
     * Used only by pathCost, where each addEdge result is either folded into a cost or, when it is
     * -1, turned into a -1 for the whole forced-move check.
     */
    private final EdgeConstraintPropagator weights;
    /**
     * Holds one square or -1 per side, computed once in the constructor. scanAttackLines compares
     * it with the final square of kind-3 routes.
     */
    private final int[] selectedIndices;

    /**
     * Constructs a new {@code MoveSelector}.
     *
     * @param board     the current board position
     * @param context   the current frame context
     * @param evaluator the conflict masks of the position
     * @param weights   the constraint propagator for edge weights
     */
    public MoveSelector(
            Position board,
            Frame context,
            ConflictMasks evaluator,
            EdgeConstraintPropagator weights
    ) {
        this.board = board;
        this.context = context;
        this.evaluator = evaluator;
        this.weights = weights;
        // Must run after board is assigned, because it reads board.context.context.board. The
        // result reflects the position at construction and is not recomputed later.
        this.selectedIndices = selectKingsideRookIndices();
        this.planner = new MoveSearch(board, context);
    }

    /**
     * Runs the rules in order of priority and returns the first non-zero result.
     *
     * @return 0, -1 or -2
     */
    public int findBestMove() {
        // Each rule runs only when all earlier ones returned 0. A rule further down can therefore
        // rely on no earlier rule having recorded anything in this call.
        int move = scanTrappedOrCastleMoves();
        if (move == 0) {
            move = this.planner.findBestMove();
            if (move == 0) {
                move = checkKingAdvanced();
                if (move == 0) {
                    move = handleActiveSideDevelopment();
                    if (move == 0) {
                        move = scanAttackLines();
                        if (move == 0) {
                            // isConsistent runs only after every recording rule returned 0. A
                            // contradiction gives -1 without touching the sink; otherwise
                            // checkCornerTraps supplies the final result.
                            if (!isConsistent()) {
                                return -1;
                            }
                            return checkCornerTraps();
                        }
                    }
                }
            }
        }
        return move;
    }

    /**
     * Applies the march rule and then the interference rule.
     *
     * @return -1 or -2 from either rule, otherwise 1 if something was found and 0 if not
     */
    public int findForcedMove() {
        // getForcedMoveFromRules yields 0, -1 or -2, so past this check selectedMove is 0.
        int selectedMove = getForcedMoveFromRules();
        if (selectedMove == -1 || selectedMove == -2) {
            return selectedMove;
        }
        // Runs only when the first rule returned 0. It yields -1 when a constraint fails,
        // otherwise 1 when any interference cost was non-zero and 0 when none was.
        int adjacent = sumWeightedAdjacent();
        if (adjacent == -1 || adjacent == -2) {
            return adjacent;
        }
        // With selectedMove 0, the result follows sumWeightedAdjacent: 0 when no interference was
        // counted, and 1 otherwise (for example adjacent 1 gives 1).
        if (selectedMove + adjacent == 0) {
            return 0;
        }
        return 1;
    }

    // --- Private Helpers ---

    /**
     * For each side, returns the square of an opposing type-3 piece standing on one of two fixed
     * squares whose mask is covered by the side's attack map, or -1.
     *
     * @return array of two square indices
     */
    private int[] selectKingsideRookIndices() {
        // Both entries start at -1, and a side keeps -1 when neither of its masks is fully
        // covered.
        int[] kingsideRookIndices = { -1, -1 };
        ch.alnono.commons.chess.Position boardPosition = this.board.context.context.board;
        for (int side = 0; side <= 1; side++) {
            int sideIndex = Indexes.sideIndexes[side];
            // The rookSquares test has priority. Once rookFlagMasks is covered, a wrong piece on
            // rookSquares gives -1 even if the kingSquares test would have matched.
            if ((boardPosition.bitboards[side][6] & rookFlagMasks[side]) == rookFlagMasks[side]) {
                int rookIndex = rookSquares[side];
                kingsideRookIndices[side] = (boardPosition.pieceTypes[rookIndex] == 3 && boardPosition.colors[rookIndex] == sideIndex)
                                            ? rookIndex
                                            : -1;
            }
            else if ((boardPosition.bitboards[side][6] & kingSquareMasks[side]) == kingSquareMasks[side]) {
                int kingIndex = kingSquares[side];
                kingsideRookIndices[side] = (boardPosition.pieceTypes[kingIndex] == 3 && boardPosition.colors[kingIndex] == sideIndex)
                                            ? kingIndex
                                            : -1;
            }
        }
        return kingsideRookIndices;
    }

    /**
     * Scans the king's route for trapped pieces and castling requirements.
     *
     * @return 0, -1 or -2
     */
    private int scanTrappedOrCastleMoves() {
        // Reused by both rule groups below; each assignment made inside a condition is read later
        // in the same expression.
        Line line;
        for (int side = 0; side <= 1; side++) {
            int sideIndex = Indexes.sideIndexes[side];
            // Reset for each side, so capture bits from one side's king never affect the other
            // side's test.
            int occupiedMask = 0;
            // Starts after the first link, so the king's starting arc is never treated as a move.
            for (Link u = this.board.slots[side][0].getFirst().next(); u != null; u = u.next()) {
                Spp arc = (Spp) u.item;
                if (arc.iffMax < IFF_THRESHOLD)
                    continue;
                final int gIndex = arc.gIndex;
                if (arc.hIndex != -1) {
                    // Each capture target of a real king move sets one bit. The bit is tested
                    // later when deciding whether a piece the king captures (capturer 0) is still free. This int
                    // mask only covers hIndex values below 32.
                    occupiedMask |= 1 << arc.hIndex;
                }
                // Only king moves landing on the opposing side's back rank (offset07) can trap a piece
                // that has not left its slot.
                if (BoardTables.ranks[gIndex] == Geometry.offset07[sideIndex]) {
                    // Maps the landing square to the slot whose line may be trapped there.
                    final int kindIndex = RuleSet.table.slotIndex[gIndex];
                    if ((line = this.board.slots[sideIndex][kindIndex]).getHigh() < 0) {
                        // The trapped line must have exactly two links, and its first arc's
                        // history must have lastMove 1. Longer lines, or another lastMove, fall
                        // through to the castle checks.
                        if (line.getFirst().next() == line.getSecond() && ((Spp) line.getFirst().item).chain.history.lastMove == 1) {
                            // Kinds 6 and 7 always need two spare moves. Kind 0 needs two only
                            // when its code is 0.
                            if (kindIndex == 6 || kindIndex == 7 || (kindIndex == 0 && line.getLow() == 0)) {
                                // With fewer than two spare moves for sideIndex the requirement
                                // cannot be met, so the whole selector returns -1 without
                                // recording anything.
                                if (this.board.counts[sideIndex] < 2)
                                    return -1;
                                context.sink.changes().setRemove(((Spp) line.getFirst().item).chain.history, sideIndex, 2);
                                return -2;
                            }
                            // For the other kinds, the line's final arc must stand within one file
                            // and one rank of the king's landing square. For example, files 3 and
                            // 4 with ranks 7 and 6 give dx 1 and dy 1, which demands one spare
                            // move. Kind 0 with a non-zero code reaches neither test.
                            if (kindIndex != 0) {
                                int otherGIndex = ((Spp) line.getSecond().item).gIndex;
                                int dx = Math.abs(BoardTables.files[gIndex] - BoardTables.files[otherGIndex]);
                                int dy = Math.abs(BoardTables.ranks[gIndex] - BoardTables.ranks[otherGIndex]);
                                if (dx <= 1 && dy <= 1) {
                                    if (this.board.counts[sideIndex] == 0)
                                        return -1;
                                    context.sink.changes().setRemove(((Spp) line.getFirst().item).chain.history, sideIndex, 1);
                                    return -2;
                                }
                            }
                        }
                    }
                }
                // Reached for every real arc that did not return above, including arcs that failed
                // the back-rank test.
                if ((castleMaskB[side] & (1L << gIndex)) != 0) {
                    // targetTable is indexed here, and it has rows only for squares 25, 30, 33 and
                    // 38.
                    if (((1L << gIndex) & 0x4242000000L) != 0) {
                        for (int i = 0; i < 4; i++) {
                            final int targetIndex = targetTable[gIndex][i];
                            // A line whose first and second links are the same never moved. It
                            // blocks when it was not captured (capturer < 0), or when its capturer is the king (0) and no
                            // real king move captured that slot.
                            if ((line = this.board.slots[sideIndex][targetIndex]).getFirst() == line.getSecond()) {
                                if (line.getHigh() < 0 || (line.getHigh() == 0 && (occupiedMask & (1 << targetIndex)) == 0)) {
                                    if (this.board.counts[sideIndex] < 2)
                                        return -1;
                                    context.sink.switchback().set(sideIndex, targetIndex, false, 2);
                                    return -2;
                                }
                            }
                        }
                        // Squares handled through targetTable never fall through to the
                        // distanceTable rule, even when none of their listed slots blocks.
                        continue;
                    }
                    // Slot taken from distanceTable. A square of castleMaskB that has no entry
                    // maps to slot 0.
                    int pieceIndex = distanceTable[gIndex];
                    if ((line = this.board.slots[sideIndex][pieceIndex]).getHigh() < 0) {
                        // Two spare moves by default. It becomes four when side, slot, square and
                        // one specific occupancy bit all match one of the four listed
                        // combinations.
                        int internalState = 2;
                        if ((side == 0 && pieceIndex == 4 && gIndex == 14 && (this.board.context.occupancy & 0x40000000L) != 0L)
                                || (side == 0 && pieceIndex == 5 && gIndex == 54 && (this.board.context.occupancy & 0x4000000000L) != 0L)
                                || (side == 1 && pieceIndex == 4 && gIndex == 9 && (this.board.context.occupancy & 0x2000000L) != 0L)
                                || (side == 1 && pieceIndex == 5 && gIndex == 49 && (this.board.context.occupancy & 0x200000000L) != 0L)) {
                            internalState = 4;
                        }
                        // A line that never moved demands internalState spare moves, recorded as a
                        // switchback on that slot.
                        if (line.getFirst() == line.getSecond()) {
                            if (this.board.counts[sideIndex] < internalState)
                                return -1;
                            context.sink.switchback().set(sideIndex, pieceIndex, false, internalState);
                            return -2;
                        }
                        else if (internalState == 4 && line.getFirst().next() == line.getSecond() && ((Spp) line.getFirst().item).chain.history.lastMove == 1) {
                            if (this.board.counts[sideIndex] < 2)
                                return -1;
                            context.sink.changes().setRemove(((Spp) line.getFirst().item).chain.history, sideIndex, 2);
                            return -2;
                        }
                    }
                }
            }
        }
        // Reached only when no rule fired for either side. Any earlier match returns at once, so
        // side 1 is never examined after a side 0 match.
        return 0;
    }

    /**
     * Checks captures on the king's route against the lines fixed by the occupancy masks.
     *
     * @return 0 or -1
     */
    private int checkKingAdvanced() {
        // Both blocks below can run for the same side, and either returns -1 on the first failing
        // capture. Nothing is recorded, so the result is only 0 or -1.
        for (int side = 0; side <= 1; side++) {
            if ((lineFlagCheck[side] & this.board.context.occupancy) == lineFlagCheck[side]) {
                Link u = this.board.slots[side][0].getFirst().next();
                int sideIndex = Indexes.sideIndexes[side];
                for (; u != null; u = u.next()) {
                    final int gIndex = ((Spp) u.item).gIndex;
                    final int hIndex = ((Spp) u.item).hIndex;
                    // Captures that are not real captures (hIndex < 0), or that are off the home
                    // rank, are skipped.
                    if (hIndex < 0 || BoardTables.ranks[gIndex] != Geometry.offset07[side])
                        continue;
                    // Captured slots 1, 2 and 3 are always checked. Other slots are checked only
                    // when their code decodes to kind 2 or 3.
                    if (hIndex != 2 && hIndex != 3 && hIndex != 1
                            && Encoding.kinds[this.board.slots[sideIndex][hIndex].getLow()] != 2
                            && Encoding.kinds[this.board.slots[sideIndex][hIndex].getLow()] != 3)
                        continue;
                    // A qualifying capture on this square fails with no mask test.
                    if (gIndex == squareShifts[side]) {
                        return -1;
                    }
                    // Each square is paired with its own mask. The capture fails when that mask is
                    // fully occupied and the captured slot's final arc captured nothing (hIndex <
                    // 0).
                    if (((gIndex == pawnFileIndexB[side]) && ((pawnMasksC[side] & this.board.context.occupancy) == pawnMasksC[side]))
                            || ((gIndex == kingFileIndexB[side]) && ((kingMasksB[side] & this.board.context.occupancy) == kingMasksB[side]))
                            || ((gIndex == knightFileIndexB[side]) && ((rookMasksA[side] & this.board.context.occupancy) == rookMasksA[side]))
                            || ((gIndex == knightFileIndexA[side]) && ((rookMasksB[side] & this.board.context.occupancy) == rookMasksB[side]))) {
                        if (((Spp) this.board.slots[sideIndex][hIndex].getSecond().item).hIndex < 0) {
                            return -1;
                        }
                    }
                    // Checked on its own, apart from the four-way test above, so a capture on this
                    // square can fail through either test.
                    if (gIndex == kingFileIndexA[side]) {
                        if (((kingMasksA[side] & this.board.context.occupancy) == kingMasksA[side])
                                && ((((Spp) this.board.slots[sideIndex][hIndex].getSecond().item).hIndex < 0)
                                || (((Spp) this.board.slots[sideIndex][hIndex].getSecond().item).hIndex == 4))) {
                            return -1;
                        }
                    }
                }
            }
            // Same walk as the first block with the upper masks. It runs whether the first block
            // passed or was skipped.
            if ((upperLineMask[side] & this.board.context.occupancy) == upperLineMask[side]) {
                Link u = this.board.slots[side][0].getFirst().next();
                int sideIndex = Indexes.sideIndexes[side];
                for (; u != null; u = u.next()) {
                    final int gIndex = ((Spp) u.item).gIndex;
                    final int hIndex = ((Spp) u.item).hIndex;
                    if (hIndex < 0 || BoardTables.ranks[gIndex] != Geometry.offset07[side])
                        continue;
                    if (hIndex != 2 && hIndex != 3 && hIndex != 1
                            && Encoding.kinds[this.board.slots[sideIndex][hIndex].getLow()] != 2
                            && Encoding.kinds[this.board.slots[sideIndex][hIndex].getLow()] != 3)
                        continue;
                    // Corner counterpart of squareShifts: a qualifying capture here fails at once.
                    if (gIndex == upperCorners[side]) {
                        return -1;
                    }
                    if (((gIndex == upperSquaresA[side]) && ((upperMasksA[side] & this.board.context.occupancy) == upperMasksA[side]))
                            || ((gIndex == knightFileIndexB[side]) && ((upperMasksB[side] & this.board.context.occupancy) == upperMasksB[side]))
                            || ((gIndex == kingFileIndexB[side]) && ((upperMasksC[side] & this.board.context.occupancy) == upperMasksC[side]))
                            || ((gIndex == kingFileIndexA[side]) && ((upperMasksD[side] & this.board.context.occupancy) == upperMasksD[side]))) {
                        if (((Spp) this.board.slots[sideIndex][hIndex].getSecond().item).hIndex < 0) {
                            return -1;
                        }
                    }
                    // Counterpart of the kingFileIndexA test, rejecting a final arc with no
                    // capture or with a capture of slot 5 instead of slot 4.
                    if (gIndex == knightFileIndexA[side]) {
                        if (((upperMasksE[side] & this.board.context.occupancy) == upperMasksE[side])
                                && ((((Spp) this.board.slots[sideIndex][hIndex].getSecond().item).hIndex < 0)
                                || (((Spp) this.board.slots[sideIndex][hIndex].getSecond().item).hIndex == 5))) {
                            return -1;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Applies the rules for the king's and the second piece's first moves.
     *
     * @return 0, -1 or -2
     */
    private int handleActiveSideDevelopment() {
        // Side 0 is handled completely before side 1, and the first non-zero result from any
        // branch is returned.
        for (int side = 0; side <= 1; side++) {
            Line king = this.board.slots[side][0], other = this.board.slots[side][1];
            // The king's current square, taken from the final link of its line.
            int gIndex = ((Spp) king.getSecond().item).gIndex;
            // The castle resolution runs only with zero spare moves. It needs either a two-link
            // king line whose first arc has sppCount 2 and flag bit 2, or a coded three-link line
            // whose middle arc has them. The outer parentheses make the zero-count test apply to
            // both shapes.
            if (this.board.counts[side] == 0
                    && (king.getFirst().next() == king.getSecond()
                    && ((Spp) king.getFirst().item).sppCount == 2
                    && (((Spp) king.getFirst().item).flags & 2) != 0
                    || king.getLow() != 0 && king.getFirst().next() == king.getSecond().previous()
                    && ((Spp) king.getFirst().next().item).sppCount == 2
                    && (((Spp) king.getFirst().next().item).flags & 2) != 0)) {
                // A 0 result lets the rules below still run for the same side.
                int result = tryCastleResolution(king);
                if (result != 0)
                    return result;
            }
            // A king with a single move whose arc has sppCount 1. The head state of the king's
            // condition cell supplies the history handed to the recorders.
            if (king.getFirst().next() == king.getSecond() && ((Spp) king.getFirst().item).sppCount == 1) {
                PssHistory h = ((PssState) this.board.state.condition.getCell(side, 0).head().item).history;
                if (h.lastMove == 1) {
                    if (king.getLow() == 0) {
                        if (gIndex == RuleSet.table.castleSquaresA[side][1]) {
                            boolean kingside;
                            // The second piece must have made one move ending on castle square 0
                            // and not been captured (capturer < 0), with either castling path fully
                            // occupied. Java assigns kingside in the left operand, so it stays
                            // false when only the queenside path matches.
                            if (other.getFirst().next() == other.getSecond()
                                    && ((Spp) other.getSecond().item).gIndex == RuleSet.table.castleSquaresA[side][0]
                                    && other.getHigh() < 0
                                    && ((kingside = (this.board.context.occupancy & BoardTables.castleKingside[side]) == BoardTables.castleKingside[side])
                                    || (this.board.context.occupancy & BoardTables.castleQueenside[side]) == BoardTables.castleQueenside[side])) {
                                // Two spare moves are the minimum whichever path matched. A second
                                // piece whose single arc has sppCount 1 raises the minimum to
                                // three.
                                if (this.board.counts[side] < 2)
                                    return -1;
                                if (other.getFirst().next() == other.getSecond() && ((Spp) other.getFirst().item).sppCount == 1
                                        && this.board.counts[side] < 3)
                                    return -1;
                                if (kingside) {
                                    // With the long path also fully occupied the count is 4,
                                    // otherwise 2. For example, counts of 3 with the long path
                                    // occupied returns -1 here.
                                    int count = (this.board.context.occupancy & BoardTables.castleLongPath[side]) == BoardTables.castleLongPath[side] ? 4 : 2;
                                    if (this.board.counts[side] < count)
                                        return -1;
                                    // The switchback flag differs by path: kingside records false
                                    // with the computed count, and queenside records true with 2.
                                    context.sink.switchback().set(side, 0, false, count);
                                } else {
                                    context.sink.switchback().set(side, 0, true, 2);
                                }
                                // Besides the king's switchback, a second piece whose single arc
                                // has sppCount 1 also gets a removal of one move on its own cell's
                                // history.
                                if (other.getFirst().next() == other.getSecond() && ((Spp) other.getFirst().item).sppCount == 1) {
                                    if (this.board.counts[side] < 3)
                                        return -1;
                                    PssHistory otherHistory = ((PssState) this.board.state.condition.getCell(side, 1).head().item).history;
                                    context.sink.changes().setRemove(otherHistory, side, 1);
                                }
                                return -2;
                            }
                            // Reached when the second-piece pattern does not match. The castle
                            // rule for rank 3 runs on the king's history, and a 0 result lets the
                            // square tests below run.
                            int result = castleTry(side, h, 3, false);
                            if (result != 0)
                                return result;
                        }
                        int result = 0;
                        // The king's landing square picks the helper. Castle square 5 is the rank
                        // 5 castle, squares 11 and 13 use pawnTry on ranks 3 and 5, and square 12
                        // uses the center release.
                        if (gIndex == RuleSet.table.castleSquaresA[side][5]) {
                            result = castleTry(side, h, 5, false);
                        }
                        else if (gIndex == RuleSet.table.castleSquaresA[side][11]) {
                            result = pawnTry(side, 3, h);
                        }
                        else if (gIndex == RuleSet.table.castleSquaresA[side][13]) {
                            result = pawnTry(side, 5, h);
                        }
                        else if (gIndex == RuleSet.table.castleSquaresA[side][12]) {
                            result = tryCenterRelease(side, h);
                        }
                        if (result != 0)
                            return result;
                    }
                    else {
                        // A coded king (getLow() != 0) that moved once. Code 24 needs two spare
                        // moves when usesKind3 is set. Code 25 needs them when usesKind5 or
                        // activeMasks bit 7 (0x80) is set. The masks are filled just before the
                        // test.
                        int sideIndex = Indexes.sideIndexes[side];
                        this.evaluator.fillMasks(sideIndex);
                        if (king.getLow() == 24 && this.evaluator.usesKind3[sideIndex]
                                || king.getLow() == 25 && (this.evaluator.usesKind5[sideIndex] || (this.evaluator.activeMasks[sideIndex] & 0x80) != 0)) {
                            if (this.board.counts[side] < 2)
                                return -1;
                            context.sink.switchback().set(side, 0, false, 2);
                            return -2;
                        }
                    }
                }
            }
            else {
                // A king that never moved needs spare moves when activeMasks has bit 3 or bit 5
                // set (0x28).
                if (king.getFirst() == king.getSecond()) {
                    int sideIndex = Indexes.sideIndexes[side];
                    this.evaluator.fillMasks(sideIndex);
                    if ((this.evaluator.activeMasks[sideIndex] & 0x28) != 0) {
                        // The count is four only when bit 3 (8) is set and castleMaskE is fully
                        // occupied. Bit 5 alone always gives 2.
                        int requiredCount = ((this.evaluator.activeMasks[sideIndex] & 8) != 0) && ((this.board.context.occupancy & castleMaskE[side]) == castleMaskE[side]) ? 4 : 2;
                        if (this.board.counts[side] < requiredCount)
                            return -1;
                        context.sink.switchback().set(side, 0, false, requiredCount);
                        return -2;
                    }
                }
                else if (king.getLow() != 0) {
                    // A coded king line of exactly three links whose middle arc has sppCount 1.
                    // Its history comes from the cell's second state, which matches that middle
                    // arc.
                    if (king.getFirst().next().next() == king.getSecond() && ((Spp) king.getFirst().next().item).sppCount == 1) {
                        // Base type 4 considers only castle squares 11 and 1. Any other type tries
                        // square 13, then square 5, then file 7.
                        int targetType = Encoding.baseKinds[king.getLow()];
                        PssHistory h = ((PssState) this.board.state.condition.getCell(side, 0).head().next().item).history;
                        if (h.lastMove == 1) {
                            int result = 0;
                            if (targetType == 4) {
                                if (gIndex == RuleSet.table.castleSquaresA[side][11]) {
                                    result = pawnTry(side, 3, h);
                                }
                                else if (gIndex == RuleSet.table.castleSquaresA[side][1]) {
                                    result = castleTry(side, h, 3, true);
                                }
                            }
                            else if (gIndex == RuleSet.table.castleSquaresA[side][13]) {
                                result = pawnTry(side, 5, h);
                            }
                            else if (gIndex == RuleSet.table.castleSquaresA[side][5]) {
                                result = castleTry(side, h, 5, true);
                            }
                            else if (BoardTables.files[gIndex] == 7) {
                                result = tryPromotionRelease(side, h);
                            }
                            if (result != 0)
                                return result;
                        }
                    }
                    else if (king.getLength() == 3
                            && ((Spp) king.getSecond().item).gIndex == ((Spp) king.getFirst().item).gIndex
                            && (((Spp) king.getFirst().next().item).flags & 2) == 0) {
                        int sideIndex = Indexes.sideIndexes[side];
                        this.evaluator.fillMasks(sideIndex);
                        // Code 24 maps to rank 3, and any other code maps to rank 5.
                        int rank = king.getLow() == 24 ? 3 : 5;
                        if ((this.evaluator.activeMasks[sideIndex] & 1 << rank) != 0) {
                            int count = 0;
                            // Scans slots 8 to 15 of sideIndex whose marker arc lies on file rank.
                            // Kind 2 gives 2 and stops the scan. Kind 3, or a marker arc that
                            // captured nothing, gives 1.
                            for (int piece = 8; piece <= 15; piece++) {
                                Line line = this.board.slots[sideIndex][piece];
                                if (line.marker != null && BoardTables.files[((Spp) line.marker.item).gIndex] == rank) {
                                    if (Encoding.kinds[line.getLow()] == 2) {
                                        count = 2;
                                        break;
                                    }
                                    if (((Spp) line.marker.item).hIndex == -1 || Encoding.kinds[line.getLow()] == 3) {
                                        count = 1;
                                    }
                                }
                            }
                            if (count > 0) {
                                return pathKing3(side, ((Spp) king.getFirst().next().item).chain.history, count);
                            }
                        }
                    }
                }
                else if (king.getLow() == 0) {
                    // Two links that start and end on the same square, with sppCount 2 on the
                    // first arc, go to tryLongRelease. Every other moved uncoded king takes the
                    // shape test below.
                    if (king.getFirst().next() == king.getSecond()
                            && ((Spp) king.getFirst().item).gIndex == ((Spp) king.getSecond().item).gIndex
                            && ((Spp) king.getFirst().item).sppCount == 2) {
                        int result = tryLongRelease(king, side);
                        if (result != 0)
                            return result;
                    }
                    else {
                        // Rank distance between the king's square and the side's offset07 rank.
                        int distance = Math.abs(BoardTables.ranks[gIndex] - Geometry.offset07[side]);
                        // There are two accepted shapes. One is a diagonal run whose length equals
                        // the rank distance. The other is a two-arc route that ends off file 4 on
                        // the adjacent rank. History flag bit 4 must be clear.
                        if ((distance == Math.abs(BoardTables.files[gIndex] - 4) && king.getLength() == distance
                                || king.getLength() == 2 && BoardTables.files[gIndex] != 4
                                && BoardTables.ranks[gIndex] == Geometry.offset16[side] + Geometry.offset1m1[side])
                                && (((Spp) king.getFirst().item).chain.history.flags & 4) == 0) {
                            // Kings left of file 4 use rank 3 and the others rank 5; slotForRank
                            // turns that into the slot to inspect.
                            int rank = BoardTables.files[gIndex] < 4 ? 3 : 5;
                            int slot = Encoding.slotForRank[rank];
                            Line blocker = this.board.slots[side][slot];
                            // That slot's line must be unmoved and captured by slot 12 (getHigh()
                            // == 12).
                            if (blocker.getFirst() == blocker.getSecond() && blocker.getHigh() == 12) {
                                int sideIndex = Indexes.sideIndexes[side];
                                Line opposing = this.board.slots[sideIndex][12];
                                Line own;
                                // Requires state 1 on slot 12 of sideIndex. The side's own slot 12
                                // must then have no capture and an empty condition cell, or a
                                // marker with state 0. own is assigned in the first alternative,
                                // which always runs first, so the second can read it.
                                if (opposing.getState() == 1 && ((own = this.board.slots[side][12]).getHigh() == -1
                                        && this.board.state.condition.getCell(side, 12).count() == 0
                                        || own.marker != null && own.getState() == 0)) {
                                    return pathKing3(side, ((Spp) king.getFirst().item).chain.history, 1);
                                }
                            }
                        }
                    }
                }
                // Runs for every king outside the single-move branch once the branches above
                // returned 0 or did not apply. It needs the queenside path occupied and the king
                // on castle square 1. The second piece must be on castle square 0 after one
                // uncaptured sppCount-1 move with lastMove 1. It then asks for one spare move.
                if ((this.board.context.occupancy & BoardTables.castleQueenside[side]) == BoardTables.castleQueenside[side]
                        && ((Spp) other.getSecond().item).gIndex == RuleSet.table.castleSquaresA[side][0]
                        && gIndex == RuleSet.table.castleSquaresA[side][1]
                        && other.getHigh() < 0
                        && other.getFirst().next() == other.getSecond()
                        && ((Spp) other.getFirst().item).sppCount == 1
                        && ((PssState) this.board.state.condition.getCell(side, 1).head().item).history.lastMove == 1) {
                    if (this.board.counts[side] == 0)
                        return -1;
                    PssHistory h = ((PssState) this.board.state.condition.getCell(side, 1).head().item).history;
                    context.sink.changes().setRemove(h, side, 1);
                    return -2;
                }
            }
        }
        return 0;
    }

    /**
     * Picks the castle rule from the king's final square: castle square 1 means rank 3, and square
     * 5 means rank 5. The side comes from the first arc's level, and a non-zero code switches to
     * the middle arc. fillMasks runs here because the two helpers read activeMasks without
     * filling. The center variant is tried only after a 0 from the flank rule, for uncoded lines
     * with bit 4 (0x10) set.
     */
    private int tryCastleResolution(Line king) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        int sideIndex = Indexes.indexFor(level);
        boolean viaSecond = king.getLow() != 0;
        this.evaluator.fillMasks(sideIndex);
        int result;
        if (gIndex == RuleSet.table.castleSquaresA[level][1]) {
            result = tryFlankCastle(king, 3, viaSecond);
            if (result == 0 && !viaSecond && (0x10L & this.evaluator.activeMasks[sideIndex]) != 0L) {
                result = tryCenterCastle(king, 3);
            }
        }
        else if (gIndex == RuleSet.table.castleSquaresA[level][5]) {
            result = tryFlankCastle(king, 5, viaSecond);
            if (result == 0 && !viaSecond && (0x10L & this.evaluator.activeMasks[sideIndex]) != 0L) {
                result = tryCenterCastle(king, 5);
            }
        }
        else {
            result = 0;
        }
        return result;
    }

    /**
     * With activeMasks bit 4 (0x10) set, records one spare move removed from the given history, or
     * returns -1 when the side has none.
     */
    private int tryCenterRelease(int side, PssHistory history) {
        int sideIndex = Indexes.sideIndexes[side];
        this.evaluator.fillMasks(sideIndex);
        if ((this.evaluator.activeMasks[sideIndex] & 0x10) != 0) {
            if (this.board.counts[side] == 0) {
                return -1;
            }
            context.sink.changes().setRemove(history, side, 1);
            return -2;
        }
        return 0;
    }

    /**
     * When bit 7 (0x80) is set, asks pathKing3 for two moves if square 49 (side 0) or 54 (side 1)
     * is occupied, else one; without the bit it returns 0.
     */
    private int tryPromotionRelease(int side, PssHistory history) {
        int sideIndex = Indexes.sideIndexes[side];
        this.evaluator.fillMasks(sideIndex);
        return (0x80L & this.evaluator.activeMasks[sideIndex]) != 0L
                ? pathKing3(side, history, (this.board.context.occupancy & 1L << (side == 0 ? 49 : 54)) != 0L ? 2 : 1)
                : 0;
    }

    /**
     * Requires bit 4 (0x10). A fully occupied queenPathMask gives 2 at once. Otherwise slots 8 to
     * 15 of sideIndex decide, counting only codes whose origin is on file 4 and skipping the piece
     * the king captured last. The first kind-2 piece gives 2, and a kind-4 piece whose marker arc
     * captured nothing gives 1 once no kind 2 was found. Counts go through pathKing3 on the first
     * arc's history.
     */
    private int tryLongRelease(Line king, int side) {
        int sideIndex = Indexes.sideIndexes[side];
        this.evaluator.fillMasks(sideIndex);
        if ((this.evaluator.activeMasks[sideIndex] & 0x10) != 0) {
            if ((this.board.context.occupancy & queenPathMask[side]) == queenPathMask[side]) {
                return pathKing3(side, ((Spp) king.getFirst().item).chain.history, 2);
            }
            boolean found = false;
            for (int piece = 8; piece <= 15; piece++) {
                Line line = this.board.slots[sideIndex][piece];
                int high = line.getLow();
                // Only pieces whose origin for their code lies on file 4 count, and not the
                // piece the king captured last. Kind 2 forces 2; a kind-4 piece that captured
                // nothing forces 1.
                if (BoardTables.files[Encoding.originSquares[sideIndex][high]] == 4
                        && ((Spp) king.getSecond().item).hIndex != piece) {
                    if (Encoding.kinds[high] == 2) {
                        return pathKing3(side, ((Spp) king.getFirst().item).chain.history, 2);
                    }
                    if (Encoding.kinds[high] == 4 && ((Spp) line.marker.item).hIndex < 0) {
                        found = true;
                    }
                }
            }
            if (found) {
                return pathKing3(side, ((Spp) king.getFirst().item).chain.history, 1);
            }
            return 0;
        }
        return 0;
    }

    /**
     * Checks the routes of the opposing pieces against the king's first moves.
     *
     * @return 0, -1 or -2
     */
    private int scanAttackLines() {
        // For each side, checks the routes of sideIndex against that side's king while the king's
        // condition cell holds at most two states. The king line's shape picks the scanner family:
        // unmoved, one move, or a coded line with two moves. Each scanner returns 0, -1 or -2, and
        // the first -1 or -2 ends the whole method.
        for (int side = 0; side <= 1; side++) {
            Line king = this.board.slots[side][0];
            if (this.board.state.condition.getCell(side, 0).count() <= 2) {
                int sideIndex = Indexes.sideIndexes[side];
                for (int piece = 0; piece <= 15; piece++) {
                    Line line = this.board.slots[sideIndex][piece];
                    int kind;
                    // Piece 0 counts only when its line has more than 6 links, and kind 6 is never
                    // scanned. kind is assigned only when the first test passes, and it is read
                    // only inside this branch.
                    if ((piece != 0 || line.getLength() > 6) && (kind = Encoding.kinds[line.getLow()]) != 6) {
                        Link start = line.getFirst().next();
                        // Slots 8 and above start from their marker link instead of the link after
                        // the first.
                        if (piece >= 8) {
                            start = line.marker;
                        }
                        // A line not captured (capturer < 0) has no end link, so every arc is eligible.
                        // Otherwise the final arc is excluded by most scanners.
                        Link end = line.getHigh() >= 0 ? line.getSecond() : null;
                        // An unmoved king uses the side-based scanners, which key their squares on
                        // side rather than on the king's own square.
                        if (king.getFirst() == king.getSecond()) {
                            int result = 0;
                            switch (kind) {
                                case 1 -> result = scanPawnAttack(side, start);
                                case 2 -> result = scanKnightLines(side, start, end);
                                case 3 -> result = scanRookLines(side, start, end);
                                case 4 -> result = scanQueenLines(side, start, end);
                                case 5 -> result = scanBishopLines(side, start, end);
                                default -> {
                                }
                            }
                            if (result == -2 || result == -1) {
                                return result;
                            }
                        }
                        else if (king.getFirst().next() == king.getSecond()) {
                            Spp first = (Spp) king.getFirst().item;
                            // A one-move king with lastMove 1 uses the scanners keyed on the
                            // king's current square.
                            if (first.chain.history.lastMove == 1) {
                                int result = 0;
                                switch (kind) {
                                    case 1 -> result = scanPawnCapture(king, start);
                                    case 2 -> result = scanPawnAdvance(king, start, end);
                                    case 3 -> result = scanRookFile(king, start, end);
                                    case 4 -> result = scanBishopFile(king, start, end);
                                    case 5 -> result = scanKingFile(king, start, end);
                                    default -> {
                                    }
                                }
                                if (result == -2 || result == -1) {
                                    return result;
                                }
                            }
                            else if (kind == 1 && first.chain.history.lastMove == 2 && (first.flags & 2) == 0) {
                                int result;
                                if ((result = scanPawnCapture(king, start)) == -2 || result == -1) {
                                    return result;
                                }
                            }
                            else if (first.gIndex == ((Spp) king.getSecond().item).gIndex
                                    && first.chain.history.lastMove == 2 && end == null) {
                                if (kind == 5 && (this.board.context.occupancy & knightLineMasks[side]) == knightLineMasks[side]) {
                                    if (blocksKnightPath(king, start)) {
                                        // Two spare moves by default. The count becomes four when
                                        // counts for sideIndex is below 2, the route is
                                        // uncaptured, its last two arcs go from fromSquare
                                        // (sppCount 1) to toSquare, and a type-6 piece of color
                                        // side stands on guardSquare. pathKing2 then checks the
                                        // count against the level of the king's first arc.
                                        int count = 2;
                                        int fromSquare = side == 0 ? 26 : 29;
                                        int toSquare = side == 0 ? 41 : 46;
                                        int guardSquare = side == 0 ? 34 : 37;
                                        if (this.board.counts[Indexes.sideIndexes[side]] < 2 && line.getHigh() < 0
                                                && ((Spp) line.getSecond().previous().item).gIndex == fromSquare
                                                && ((Spp) line.getSecond().previous().item).sppCount == 1
                                                && ((Spp) line.getSecond().item).gIndex == toSquare
                                                && this.board.context.context.board.pieceTypes[guardSquare] == 6
                                                && this.board.context.context.board.colors[guardSquare] == side) {
                                            count = 4;
                                        }
                                        return pathKing2(king.getFirst(), count);
                                    }
                                }
                                else if (kind == 3 && this.selectedIndices[side] == ((Spp) line.getSecond().item).gIndex) {
                                    if (BoardTables.files[this.selectedIndices[side]] == 5) {
                                        Line second = this.board.slots[side][1];
                                        if (second.getFirst() == second.getSecond() && second.getHigh() < 0) {
                                            context.sink.switchback().set(side, 1, true, 2);
                                            return -2;
                                        }
                                        Line fourth = this.board.slots[side][4];
                                        int square = side == 0 ? 17 : 22;
                                        if (fourth.getFirst() == fourth.getSecond() && fourth.getHigh() < 0
                                                && (this.board.context.occupancy & 1L << square) != 0L) {
                                            context.sink.switchback().set(side, 4, true, 2);
                                            return -2;
                                        }
                                    }
                                    else {
                                        Line fifth = this.board.slots[side][5];
                                        if (fifth.getFirst() == fifth.getSecond() && fifth.getHigh() < 0) {
                                            context.sink.switchback().set(side, 5, true, 2);
                                            return -2;
                                        }
                                    }
                                }
                            }
                        }
                        else if (king.getLow() != 0 && king.getFirst().next().next() == king.getSecond()
                                && ((Spp) king.getFirst().next().item).chain.history.lastMove == 1) {
                            int result = 0;
                            switch (kind) {
                                case 1 -> result = scanPromotedCapture(king, start);
                                case 2 -> result = scanRookFileKing(king, start, end);
                                case 3 -> result = scanKnightFileKing(king, start, end);
                                case 4 -> result = scanBishopFileKing(king, start, end);
                                case 5 -> result = scanKingFileKing(king, start, end);
                                default -> {
                                }
                            }
                            if (result == -2 || result == -1) {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Runs only when the route's start square is not on side's half according to
     * BoardTables.sideOf. For each real arc except the final link, it measures with calculator 1
     * and a per-side mask from square 32 (sideIndex 0) or 39 to the arc's square. A distance of 62
     * or more asks for two spare moves through pathSpecial.
     */
    private int scanPawnAttack(int side, Link start) {
        if (start != null && BoardTables.sideOf[((Spp) start.item).gIndex] != side) {
            long mask = side == 0 ? 3307175149568L : 211384331665408L;
            int sideIndex = Indexes.sideIndexes[side];
            AttackPosition calculator = this.board.attackers[sideIndex].calculators[1];
            for (Link u = start; u != null && u.next() != null; u = u.next()) {
                if (((Spp) u.item).iffMax >= IFF_THRESHOLD) {
                    int distance;
                    if (sideIndex == 0) {
                        distance = calculator.distance(32, ((Spp) u.item).gIndex, mask, false, false, 0L,
                                calculator.paths[32][((Spp) u.item).gIndex]);
                    } else {
                        distance = calculator.distance(39, ((Spp) u.item).gIndex, mask, false, false, 0L,
                                calculator.paths[39][((Spp) u.item).gIndex]);
                    }
                    if (distance >= 62) {
                        return pathSpecial(side, 2);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Walks the route's real arcs, skipping end unless it is square 32 (side 0) or 39 (side 1).
     * The first arc on a listed square decides the result. Squares 32/33 (or 39/38) need four
     * spare moves, and 24/25 (or 31/30) need two.
     */
    private int scanKnightLines(int side, Link start, Link end) {
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            Spp arc = (Spp) u.item;
            if (arc.iffMax >= IFF_THRESHOLD
                    && (u != end || (arc.gIndex == 32 && side == 0) || (arc.gIndex == 39 && side == 1))) {
                if (side == 0) {
                    if (arc.gIndex == 32 || arc.gIndex == 33) {
                        return pathSpecial(side, 4);
                    }
                    if (arc.gIndex == 24 || arc.gIndex == 25) {
                        return pathSpecial(side, 2);
                    }
                    // Square 40 becomes a king route to 24 only in one case. The arc must have
                    // captured slot 5 and the masked occupancy must match the fixed pattern. A
                    // single extra bit must also be occupied, or hasPinnedKnight must hold.
                    // Otherwise it needs two spare moves.
                    if (arc.gIndex == 40) {
                        return arc.hIndex == 5 && (this.board.context.occupancy & 0x20202000000L) == 2207646744576L
                                && ((this.board.context.occupancy & 0x2000000000000L) != 0L || hasPinnedKnight(u))
                                ? pathKing(side, 24) : pathSpecial(side, 2);
                    }
                    // Square 41 becomes a king route only when the arc captured slot 13 and slot
                    // 13's line of side 0 has depth 0.
                    if (arc.gIndex == 41) {
                        return arc.hIndex == 13 && (this.board.context.occupancy & 0x2000202000000L) == 562958576910336L
                                && this.board.slots[0][13].depth == 0
                                ? pathKing(side, 24) : pathSpecial(side, 2);
                    }
                }
                else {
                    if (arc.gIndex == 39 || arc.gIndex == 38) {
                        return pathSpecial(side, 4);
                    }
                    if (arc.gIndex == 31 || arc.gIndex == 30) {
                        return pathSpecial(side, 2);
                    }
                    // Mirror of the side 0 rules for squares 47 and 46, using hasPinnedBishop and
                    // a king route to square 31.
                    if (arc.gIndex == 47) {
                        return arc.hIndex == 5 && (this.board.context.occupancy & 0x404040000000L) == 70644695826432L
                                && ((this.board.context.occupancy & 0x40000000000000L) != 0L || hasPinnedBishop(u))
                                ? pathKing(side, 31) : pathSpecial(side, 2);
                    }
                    if (arc.gIndex == 46) {
                        return arc.hIndex == 13 && (this.board.context.occupancy & 0x40004040000000L) == 18014674461130752L
                                && this.board.slots[1][13].depth == 0
                                ? pathKing(side, 31) : pathSpecial(side, 2);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Same walk as scanKnightLines, but only when the route starts outside side's half. Squares
     * 25/32 (or 30/39) need two spare moves, and 41 (or 46) can become a king route. No square
     * asks for four.
     */
    private int scanQueenLines(int side, Link start, Link end) {
        if (start != null && BoardTables.sideOf[((Spp) start.item).gIndex] != side) {
            for (Link u = start; u != null && u.next() != null; u = u.next()) {
                Spp arc = (Spp) u.item;
                if (arc.iffMax >= IFF_THRESHOLD
                        && (u != end || (arc.gIndex == 32 && side == 0) || (arc.gIndex == 39 && side == 1))) {
                    if (side == 0) {
                        if (arc.gIndex == 25 || arc.gIndex == 32) {
                            return pathSpecial(side, 2);
                        }
                        if (arc.gIndex == 41) {
                            return arc.hIndex == 13 && (this.board.context.occupancy & 0x2000202000000L) == 562958576910336L
                                    && this.board.slots[0][13].depth == 0
                                    ? pathKing(side, 24) : pathSpecial(side, 2);
                        }
                    }
                    else {
                        if (arc.gIndex == 30 || arc.gIndex == 39) {
                            return pathSpecial(side, 2);
                        }
                        if (arc.gIndex == 46) {
                            return arc.hIndex == 13 && (this.board.context.occupancy & 0x40004040000000L) == 18014674461130752L
                                    && this.board.slots[1][13].depth == 0
                                    ? pathKing(side, 31) : pathSpecial(side, 2);
                        }
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Checks, for each side whose king has not moved, whether an opposing piece marches straight to
     * the king's rank while the squares it must cross stay out of the other routes.
     *
     * @return 0, -1 or -2
     */
    private int getForcedMoveFromRules() {
        // Considers only uncoded kings that moved and whose first history has none of the flag
        // bits in 0x27. The first guard that passes every test records one spare move and ends the
        // method.
        for (int side = 0; side <= 1; side++) {
            Line king = this.board.slots[side][0];
            if (king.getLow() == 0 && (((Spp) king.getFirst().item).chain.history.flags & 0x27) == 0
                    && king.getFirst() != king.getSecond()) {
                Link u = king.getFirst();
                int steps = 0;
                // Adds the sppCount of the first link and of each following non-real arc, and
                // stops at the first real arc, whose count is not added. For example, a first link
                // with 2 followed by a real arc gives steps 2, with gIndex read from that real
                // arc.
                do {
                    steps += ((Spp) u.item).sppCount;
                } while (((Spp) (u = u.next()).item).iffMax < IFF_THRESHOLD);
                int gIndex = ((Spp) u.item).gIndex;
                int distance = Math.abs(Geometry.offset07[side] - BoardTables.ranks[gIndex]);
                // The accumulated steps must equal the rank distance, so the march was straight
                // along the files with no waste.
                if (steps == distance && distance > 0) {
                    // offset is positive left of file 4 and negative right of it.
                    int offset = 4 - BoardTables.files[gIndex];
                    int ring = Geometry.offset16[side];
                    int left = BoardTables.ringSquares[ring][3];
                    int middle = BoardTables.ringSquares[ring][4];
                    int right = BoardTables.ringSquares[ring][5];
                    long reachable;
                    // The file offset from 4 limits which of the three ring squares (indexes 3, 4,
                    // 5) can be reached. For example, offset 2 at distance 2 reaches only the left
                    // square, and offset 1 at distance 2 reaches the left and middle squares.
                    if (offset == distance) {
                        reachable = 1L << left;
                    } else if (-offset == distance) {
                        reachable = 1L << right;
                    } else if (offset == distance - 1) {
                        reachable = 1L << left | 1L << middle;
                    } else if (-offset == distance - 1) {
                        reachable = 1L << right | 1L << middle;
                    } else {
                        // All three ring squares stay reachable when the absolute offset is at
                        // most distance - 2.
                        reachable = 1L << left | 1L << middle | 1L << right;
                    }
                    int sideIndex = Indexes.sideIndexes[side];
                    for (int i = 0; i < 5; i++) {
                        int square = guardSquares[side][i];
                        // The square's file picks, through slotForRank, the slot of side whose
                        // line is examined.
                        int slot = Encoding.slotForRank[BoardTables.files[square]];
                        Line guard = this.board.slots[side][slot];
                        Line captor;
                        // The guard must be unmoved but captured. Its captor must either have a
                        // final arc that did not capture this slot, or never have been captured
                        // itself. captor is assigned in the first alternative, so the second
                        // alternative and the tests below can read it.
                        if (guard.getFirst() == guard.getSecond() && guard.getHigh() != -1
                                && (((Spp) (captor = this.board.slots[sideIndex][guard.getHigh()]).getSecond().item).hIndex != slot
                                || captor.getHigh() == -1)) {
                            boolean hit = false;
                            // For i == 2, a captor of class 3 or code 1 always counts. A kind 2 or
                            // 3 captor from slot 8 or above counts only if an arc after its marker
                            // captured this slot.
                            if (i == 2) {
                                if (Encoding.classes[captor.getLow()] != 3 && captor.getLow() != 1) {
                                    if (guard.getHigh() >= 8 && (Encoding.kinds[captor.getLow()] == 3 || Encoding.kinds[captor.getLow()] == 2)) {
                                        for (Link v = captor.marker.next(); v != null; v = v.next()) {
                                            if (((Spp) v.item).hIndex == slot) {
                                                hit = true;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    hit = true;
                                }
                            } else if (i != 1 && i != 3) {
                                if (Encoding.classes[captor.getLow()] == 5) {
                                    hit = true;
                                } else if (guard.getHigh() >= 8 && Encoding.kinds[captor.getLow()] == 5) {
                                    for (Link v = captor.marker.next(); v != null; v = v.next()) {
                                        if (((Spp) v.item).hIndex == slot) {
                                            hit = true;
                                            break;
                                        }
                                    }
                                }
                            } else if (Encoding.kinds[captor.getLow()] != 6 && Encoding.kinds[captor.getLow()] != 4
                                    && Encoding.kinds[captor.getLow()] != 1) {
                                if (guard.getHigh() >= 8) {
                                    Link v = captor.marker.next();
                                    hit = true;
                                    for (; v != null; v = v.next()) {
                                        if (((Spp) v.item).hIndex == slot) {
                                            hit = false;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                hit = true;
                            }
                            if (hit) {
                                // The captor's node for this slot, whose forward set every
                                // reachable ring route is tested against.
                                Spp capture = captor.findNodeByIndex(slot);
                                boolean missed = false;
                                // Slots 11, 12 and 13 are checked only when their ring square is
                                // reachable. The one aligned with i is skipped: left for 1, middle
                                // for 2, right for 3. The first missed route ends the checks for
                                // this guard.
                                if (i != 1 && (reachable & 1L << left) != 0L) {
                                    missed = missesRoute(side, 11, capture);
                                }
                                if (!missed && i != 2 && (reachable & 1L << middle) != 0L) {
                                    missed = missesRoute(side, 12, capture);
                                }
                                if (!missed && i != 3 && (reachable & 1L << right) != 0L) {
                                    missed = missesRoute(side, 13, capture);
                                }
                                // Only when every checked route lies in the capture's set does the
                                // rule record one spare move on the king's first history.
                                if (!missed) {
                                    return pathKing3(side, ((Spp) king.getFirst().item).chain.history, 1);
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
     * Counts interferences between the king's moves and the unfinished opposing routes.
     *
     * @return -1 if a constraint cannot be met, otherwise 1 if any interference was found and 0 if not
     */
    private int sumWeightedAdjacent() {
        // Both spare counts are clamped and combined into the graph bucket that pathCost accepts.
        // The same bucket serves both sides.
        int firstBucket = Classifier.clampTwo(this.board.counts[0]);
        int secondBucket = Classifier.clampTwo(this.board.counts[1]);
        int bucket = Tables.TABLE_HIGH[firstBucket][secondBucket];
        int total = 0;
        for (int side = 0; side <= 1; side++) {
            // sideIndex here comes from Indexes.indexFor, not from sideIndexes as in the other
            // rules.
            int sideIndex = Indexes.indexFor(side);
            // Walks every real king arc, including the first link but not the final one.
            for (Link u = this.board.slots[side][0].getFirst(); u != null && u.next() != null; u = u.next()) {
                if (((Spp) u.item).iffMax >= IFF_THRESHOLD) {
                    Spp mover = (Spp) u.item;
                    // With two or more spare moves, only uncaptured, moved routes of kind 6 in
                    // slots 8 to 15 count. With fewer, every uncaptured, moved route in slots 1 to
                    // 15 counts, whatever its kind.
                    boolean spare = this.board.counts[sideIndex] >= 2;
                    for (int piece = spare ? 8 : 1; piece <= 15; piece++) {
                        Line line = this.board.slots[sideIndex][piece];
                        int kind;
                        if (line.getHigh() == -1 && line.getFirst() != line.getSecond()
                                && ((kind = Encoding.kinds[line.getLow()]) == 6 || !spare)) {
                            Spp blocker = (Spp) line.getSecond().item;
                            // The route's final arc must be in contact with the king arc's square
                            // according to MoveTable.contactAttacks, for that route's kind.
                            if (MoveTable.contactAttacks[mover.gIndex][sideIndex][kind][blocker.gIndex]) {
                                int cost = interferenceCost(mover, blocker, bucket);
                                // A -1 from any pair ends the whole method at once, without
                                // checking the remaining arcs or sides.
                                if (cost == -1) {
                                    return -1;
                                }
                                total += cost;
                            }
                        }
                    }
                }
            }
        }
        // Only whether some cost was non-zero is reported, not the sum.
        return total == 0 ? 0 : 1;
    }

    /**
     * Adds the path cost of the blocker's forward arcs and, when present, of their twin, then
     * reduces the sum to 0 or 1; for example 3 and 0 give 1. A -1 from either path is passed on
     * unchanged.
     */
    private int interferenceCost(Spp mover, Spp blocker, int bucket) {
        int cost;
        if ((cost = pathCost(blocker.forwardArcs, mover, bucket)) == -1) {
            return -1;
        }
        if (blocker.forwardArcs.twin != null) {
            int alternateCost;
            if ((alternateCost = pathCost(blocker.forwardArcs.twin, mover, bucket)) == -1) {
                return -1;
            }
            cost += alternateCost;
            return cost == 0 ? 0 : 1;
        }
        return cost == 0 ? 0 : 1;
    }

    /**
     * Walks the segment's out arcs. It uses each arc with positive cost in this bucket whose
     * target is not the king node of the mover's level (fIndex 0 at the same level). For each one
     * it adds an edge from the mover's backward arcs, and from their twin when present, to the
     * arc's target. A -1 from addEdge aborts with -1.
     */
    private int pathCost(Arc2 segment, Spp mover, int bucket) {
        int total = 0;
        for (Link u = segment.outArcs().head; u != null; u = u.next()) {
            Arc constraint;
            if ((constraint = (Arc) u.item).cost > 0 && constraint.graphIds == bucket
                    && (constraint.to.owner.fIndex != 0 || constraint.to.owner.level != mover.level)) {
                // Cost 1 maps to depth 2 and any higher cost to cost - 1; for example cost 4 gives
                // depth 3, and cost 2 gives depth 1.
                int depth = constraint.cost == 1 ? 2 : constraint.cost - 1;
                int cost;
                if ((cost = this.weights.addEdge(mover.backwardArcs, constraint.to, depth, constraint.graphIds, constraint.mask, null)) == -1) {
                    return -1;
                }
                int sum = total + cost;
                if (mover.backwardArcs.twin != null
                        && (cost = this.weights.addEdge(mover.backwardArcs.twin, constraint.to, depth, constraint.graphIds, constraint.mask, null)) == -1) {
                    return -1;
                }
                total = sum + cost;
            }
        }
        return total;
    }

    /**
     * Tells whether capture's forward set lacks the route of side's piece in the given slot. For
     * an unmoved, captured line it tests the node its captor holds for that slot. An unmoved line
     * that was never captured never counts as missed. For a moved line it tests the first arc's
     * backward node.
     */
    private boolean missesRoute(int side, int piece, Spp capture) {
        Line line;
        if ((line = this.board.slots[side][piece]).getFirst() == line.getSecond()) {
            if (line.getHigh() != -1) {
                Spp other = this.board.slots[Indexes.sideIndexes[side]][line.getHigh()].findNodeByIndex(piece);
                if (!capture.forwardArcs.inSet.get(other.forwardArcs.node)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (!capture.forwardArcs.inSet.get(((Spp) line.getFirst().item).backwardArcs.node)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the king routes of long games against the opposing pieces left at home.
     *
     * @return false if a contradiction was found
     */
    private boolean isConsistent() {
        // Looks only at king lines of depth 6 or more, returns false on the first contradiction,
        // and records nothing.
        for (int side = 0; side <= 1; side++) {
            Line line = this.board.slots[side][0];
            if (line.depth >= 6) {
                Link u = line.getFirst().next();
                int sideIndex = Indexes.sideIndexes[side];
                // f3 and f2 turn true at the first arc capturing slot 4 or slot 5 and stay true.
                // Each test below therefore sees only the captures up to and including the current
                // arc.
                boolean f3 = false, f2 = false;
                for (; u != null; u = u.next()) {
                    Spp arc = (Spp) u.item;
                    if (arc.hIndex == 4) {
                        f3 = true;
                    }
                    else if (arc.hIndex == 5) {
                        f2 = true;
                    }
                    // Only arcs landing on the offset16 rank of sideIndex are tested.
                    if (BoardTables.ranks[arc.gIndex] == Geometry.offset16[sideIndex]) {
                        int low;
                        // Applies to a capture of slot 9 while slot 11's start square is occupied,
                        // or the reverse, where the captured slot still holds its own code. It is
                        // a contradiction when slot 4 is uncaptured, or when slot 4 was captured
                        // by slot 0 before any king arc captured slot 4.
                        if (((arc.hIndex == 9 && (this.board.context.occupancy & 1L << NameTable.entries[sideIndex][11].startSquare) != 0L)
                                || (arc.hIndex == 11 && (this.board.context.occupancy & 1L << NameTable.entries[sideIndex][9].startSquare) != 0L))
                                && this.board.slots[sideIndex][arc.hIndex].getLow() == arc.hIndex
                                && ((low = this.board.slots[sideIndex][4].getHigh()) < 0 || !f3 && low == 0)) {
                            return false;
                        }
                        // Same test for slots 12 and 14, checked against slot 5 and f2.
                        if (((arc.hIndex == 12 && (this.board.context.occupancy & 1L << NameTable.entries[sideIndex][14].startSquare) != 0L)
                                || (arc.hIndex == 14 && (this.board.context.occupancy & 1L << NameTable.entries[sideIndex][12].startSquare) != 0L))
                                && this.board.slots[sideIndex][arc.hIndex].getLow() == arc.hIndex
                                && ((low = this.board.slots[sideIndex][5].getHigh()) < 0 || !f2 && low == 0)) {
                            return false;
                        }
                        // A capture of slot 8 or above that still holds its own code, right after
                        // a real arc with sppCount 1, contradicts when the square difference is 9
                        // or -7 for side 0, or -9 or 7 for side 1.
                        if (arc.hIndex >= 8 && this.board.slots[sideIndex][arc.hIndex].getLow() == arc.hIndex) {
                            Spp previous;
                            if ((previous = (Spp) u.previous().item).iffMax >= IFF_THRESHOLD && previous.sppCount == 1) {
                                if (side == 0) {
                                    if (arc.gIndex - previous.gIndex == 9 || arc.gIndex - previous.gIndex == -7) {
                                        return false;
                                    }
                                }
                                else if (arc.gIndex - previous.gIndex == -9 || arc.gIndex - previous.gIndex == 7) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // Applies when the king ended on the square where the opposing king line starts.
                // It is a contradiction when that line has depth 2 and ends on 34 or 37, neither
                // side has spare moves, and the king's previous arc lies in castleMaskD2 with flag
                // bit 2 clear.
                Line opposing = this.board.slots[sideIndex][0];
                if (((Spp) line.getSecond().item).gIndex == ((Spp) opposing.getFirst().item).gIndex) {
                    if (opposing.depth == 2 && this.board.counts[0] == 0 && this.board.counts[1] == 0
                            && ((Spp) opposing.getSecond().item).gIndex == (sideIndex == 0 ? 34 : 37)
                            && (castleMaskD2[side] & 1L << ((Spp) line.getSecond().previous().item).gIndex) != 0L
                            && (((Spp) line.getSecond().previous().item).flags & 2) == 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks long king routes for opposing corner squares that must be left free.
     *
     * @return 0, -1 or -2
     */
    private int checkCornerTraps() {
        // Handles king lines of depth 6 or more whose sideMasks entry is 0. The first match in
        // either the corner scan or the deeper route test returns.
        for (int side = 0; side <= 1; side++) {
            Line line = this.board.slots[side][0];
            if (line.depth >= 6 && this.board.state.sideMasks[side] == 0L) {
                int sideIndex = Indexes.sideIndexes[side];
                for (int i = 0; i <= 7; i++) {
                    // Walks the eight squares of the offset25 ring of sideIndex.
                    int uArc = BoardTables.ringSquares[Geometry.offset25[sideIndex]][i];
                    if ((lineMasks[uArc] & this.board.context.context.board.bitboards[sideIndex][6]) == lineMasks[uArc]) {
                        // Three squares derived from uArc and offset1m1; for example with uArc 26
                        // and offset1m1 equal to 1 they are 16, 32 and 25.
                        int lArc = uArc - 2 * Geometry.offset1m1[sideIndex] - 8;
                        int vArc = uArc - 2 * Geometry.offset1m1[sideIndex] + 8;
                        int hArc = uArc - Geometry.offset1m1[sideIndex];
                        int wArc;
                        // A final square of slot 4 or slot 5 of side on one of the three squares
                        // makes tryPlay reserve uArc.
                        if ((wArc = ((Spp) this.board.slots[side][4].getSecond().item).gIndex) == lArc || wArc == vArc || wArc == hArc) {
                            return tryPlay(side, uArc);
                        }
                        if ((wArc = ((Spp) this.board.slots[side][5].getSecond().item).gIndex) == lArc || wArc == vArc || wArc == hArc) {
                            return tryPlay(side, uArc);
                        }
                        // A promoted piece (code differing from its slot) of kind 4 ending on one
                        // of them also triggers. It does so only when its last kind-2 arc, found
                        // by walking back from the end, is on neither lArc nor vArc.
                        for (int z = 8; z <= 15; z++) {
                            Line piece;
                            if ((piece = this.board.slots[side][z]).getLow() != z && Encoding.kinds[piece.getLow()] == 4
                                    && ((wArc = ((Spp) piece.getSecond().item).gIndex) == lArc || wArc == vArc || wArc == hArc)) {
                                Link xArc;
                                for (xArc = piece.getSecond(); ((Spp) xArc.item).kind != 2; xArc = xArc.previous()) {
                                }
                                if (((Spp) xArc.item).gIndex != lArc && ((Spp) xArc.item).gIndex != vArc) {
                                    return tryPlay(side, uArc);
                                }
                            }
                        }
                    }
                }
                // Deeper check for king lines of depth 8 or more, when the side has at most one
                // spare move.
                if (line.depth >= 8 && this.board.counts[side] <= 1) {
                    Line opposing = this.board.slots[sideIndex][0];
                    int kingSquare = ((Spp) opposing.getSecond().item).gIndex;
                    if ((0x81810081810000L & 1L << kingSquare) != 0L
                            && (opposing.depth <= 2 || opposing.depth == 3 && opposing.getLow() != 0)) {
                        int r1, r2, r3;
                        // Kings on files below 4 use ring indexes 3 and 2 with step +8, and the
                        // others use 5 and 6 with step -8.
                        if (BoardTables.files[kingSquare] < 4) {
                            r1 = 3;
                            r2 = 2;
                            r3 = 8;
                        }
                        else {
                            r1 = 5;
                            r2 = 6;
                            r3 = -8;
                        }
                        int xArc = BoardTables.ringSquares[Geometry.offset07[sideIndex]][r2];
                        int hArc = BoardTables.ringSquares[Geometry.offset16[sideIndex]][r1];
                        if ((this.board.context.occupancy & 1L << hArc) != 0L) {
                            // Looks for two consecutive real arcs, one on xArc and the next on
                            // xArc + r3.
                            for (Link cArc = line.getFirst().next(); cArc != null; cArc = cArc.next()) {
                                if (((Spp) cArc.item).gIndex == xArc
                                        && ((Spp) cArc.item).iffMax >= IFF_THRESHOLD && cArc.next() != null
                                        && ((Spp) cArc.next().item).iffMax >= IFF_THRESHOLD
                                        && ((Spp) cArc.next().item).gIndex == xArc + r3) {
                                    // An uncoded opposing king needs three spare moves when its
                                    // depth is 1 or bArc is occupied, else two. A coded one of
                                    // depth 1 uses pathSpecial with 4. Depth 2 uses pathKing3 with
                                    // 3 on the middle arc. Depth 3 ending on the middle square
                                    // uses 2. Any other case keeps searching.
                                    if (opposing.getLow() == 0) {
                                        if (opposing.depth == 1) {
                                            return pathKing3(sideIndex, ((Spp) opposing.getFirst().item).chain.history, 3);
                                        }
                                        int bArc = BoardTables.ringSquares[Geometry.offset16[sideIndex]][r2];
                                        if ((this.board.context.occupancy & 1L << bArc) != 0L) {
                                            return pathKing3(sideIndex, ((Spp) opposing.getFirst().item).chain.history, 3);
                                        }
                                        return pathKing3(sideIndex, ((Spp) opposing.getFirst().item).chain.history, 2);
                                    }
                                    if (opposing.depth == 1) {
                                        return pathSpecial(sideIndex, 4);
                                    }
                                    if (opposing.depth == 2) {
                                        return pathKing3(sideIndex, ((Spp) opposing.getFirst().next().item).chain.history, 3);
                                    }
                                    if (opposing.depth == 3 && ((Spp) opposing.getSecond().item).gIndex
                                            == ((Spp) opposing.getFirst().next().item).gIndex) {
                                        return pathKing3(sideIndex, ((Spp) opposing.getFirst().next().item).chain.history, 2);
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
     * Fails with -1 if any king arc after the first captured something on square. Otherwise it
     * reserves that square bit for side in the sink and returns -2, with no spare-count check.
     */
    private int tryPlay(int side, int square) {
        for (Link u = this.board.slots[side][0].getFirst().next(); u != null; u = u.next()) {
            if (((Spp) u.item).gIndex == square && ((Spp) u.item).hIndex >= 0) {
                return -1;
            }
        }
        context.sink.reserved[side] |= 1L << square;
        return -2;
    }

    /**
     * Bit rank of activeMasks selects castleCommit. Without it, an uncoded route with bit 4 (0x10)
     * falls back to castleFallback, and with neither bit the result is 0.
     */
    private int castleTry(int side, PssHistory history, int rank, boolean viaSecond) {
        int sideIndex = Indexes.sideIndexes[side];
        this.evaluator.fillMasks(sideIndex);
        if ((1L << rank & this.evaluator.activeMasks[sideIndex]) != 0L) {
            return castleCommit(side, history, rank, viaSecond);
        }
        if (!viaSecond && (0x10L & this.evaluator.activeMasks[sideIndex]) != 0L) {
            return castleFallback(side, history, rank);
        }
        return 0;
    }

    /**
     * Reads the masks castleTry just filled. Bit 20 (0x100000) asks for two moves, and otherwise
     * checkDoubleBlock at rank 4 may decide. With exactly one spare move it adds a route to the
     * square at sequence plus offset1m1, minus 8 for rank 3 or plus 8 otherwise; it fails with -1
     * when that square is occupied. Other counts reach pathKing3 with 1, which gives -1 at zero.
     */
    private int castleFallback(int side, PssHistory history, int rank) {
        int sideIndex = Indexes.indexFor(side);
        if ((0x100000L & this.evaluator.activeMasks[sideIndex]) != 0L) {
            return pathKing3(side, history, 2);
        }
        int result;
        if ((result = checkDoubleBlock(side, 4, history)) != 0) {
            return result;
        }
        if (this.board.counts[side] == 1) {
            PssState state = (PssState) this.board.state.condition.getCell(side, 0).head().item;
            int square = state.sequence + Geometry.offset1m1[side] + (rank == 3 ? -8 : 8);
            if ((this.board.context.occupancy & 1L << square) != 0L) {
                return -1;
            }
            context.sink.routes().add(side, 0, state, square);
            return -2;
        }
        return pathKing3(side, history, 1);
    }

    /**
     * Applies when slotMasks for the rank has more than one bit, side's slot for that rank is
     * unmoved, and both its captor's bit and the slot's own bit are set. Java masks the shift
     * distance, so an uncaptured slot (getHigh() of -1) tests bit 31.
     */
    private int checkDoubleBlock(int side, int rank, PssHistory history) {
        int sideIndex = Indexes.indexFor(side);
        int slot = Encoding.slotForRank[rank];
        int lastMove = history.lastMove;
        Line own;
        if (Integer.bitCount(this.evaluator.slotMasks[sideIndex][rank]) > 1
                && (own = this.board.slots[side][slot]).getFirst() == own.getSecond()
                && (this.evaluator.slotMasks[sideIndex][rank] & 1 << own.getHigh()) != 0
                && (this.evaluator.slotMasks[sideIndex][rank] & 1 << slot) != 0) {
            Line opposing = this.board.slots[sideIndex][slot];
            // The next Spp of sideIndex's same slot after its marker must lie on file rank, at
            // least two ranks from offsetBase.
            Spp arc = Move.findNextSpp(opposing, (Spp) opposing.marker.item, this.board.state.condition);
            if (BoardTables.files[arc.gIndex] == rank && Math.abs(BoardTables.ranks[arc.gIndex] - Geometry.offsetBase[sideIndex]) >= 2) {
                // Needs 3 - lastMove spare moves: lastMove 1 gives 2 and lastMove 2 gives 1. Three
                // or more gives 0 or less, which makes the method return 0.
                int count = 3 - lastMove;
                if (this.board.counts[side] < count) {
                    return -1;
                }
                if (count > 0) {
                    return pathKing3(side, history, count);
                }
            }
        }
        return 0;
    }

    /**
     * Bits rank + 16 or rank + 8 (19 or 11 for rank 3) ask for two moves at once. With no spare
     * moves it fails, and checkDoubleBlock may then decide. With exactly one spare move it adds a
     * route from the head state, or the next state when viaSecond, to the square offset1m1 past
     * it; an occupied square fails. Larger counts record one move.
     */
    private int castleCommit(int side, PssHistory history, int rank, boolean viaSecond) {
        int sideIndex = Indexes.sideIndexes[side];
        if (((1L << rank + 16 | 1L << rank + 8) & this.evaluator.activeMasks[sideIndex]) != 0L) {
            return pathKing3(side, history, 2);
        }
        if (this.board.counts[side] == 0) {
            return -1;
        }
        int result;
        if ((result = checkDoubleBlock(side, rank, history)) != 0) {
            return result;
        }
        if (this.board.counts[side] == 1) {
            Cell cell = this.board.state.condition.getCell(side, 0);
            PssState state = viaSecond ? (PssState) cell.head().next().item : (PssState) cell.head().item;
            int square = state.sequence + Geometry.offset1m1[side];
            if ((this.board.context.occupancy & 1L << square) != 0L) {
                return -1;
            }
            context.sink.routes().add(side, 0, state, square);
            return -2;
        }
        return pathKing3(side, history, 1);
    }

    /**
     * Needs bit rank in activeMasks, already filled by tryCastleResolution. It uses the first arc,
     * or the middle arc when viaSecond, and checkDoubleBlock decides first. Otherwise it records
     * an add-remove of one move and a route to the square offset1m1 past the arc's sequence,
     * failing if that square is occupied. Unlike castleCommit it checks no spare counts.
     */
    private int tryFlankCastle(Line king, int rank, boolean viaSecond) {
        int level = ((Spp) king.getFirst().item).level;
        if ((1 << rank & this.evaluator.activeMasks[Indexes.indexFor(level)]) != 0) {
            Spp arc = viaSecond ? (Spp) king.getFirst().next().item : (Spp) king.getFirst().item;
            PssHistory history = arc.chain.history;
            int result;
            if ((result = checkDoubleBlock(level, rank, history)) != 0) {
                return result;
            }
            PssState state = arc.chain;
            int square = state.sequence + Geometry.offset1m1[level];
            if ((this.board.context.occupancy & 1L << square) != 0L) {
                return -1;
            }
            context.sink.changes().setAddRemove(history, level, 1);
            context.sink.routes().add(level, 0, state, square);
            return -2;
        }
        return 0;
    }

    /**
     * Only uncoded kings with bit 4 set. checkDoubleBlock runs at rank 4. Then the target square
     * is the head state's sequence plus offset1m1, minus 8 for rank 3 or plus 8 otherwise. A free
     * square gets an add-remove of one move and a route.
     */
    private int tryCenterCastle(Line king, int rank) {
        int level = ((Spp) king.getFirst().item).level;
        int sideIndex = Indexes.indexFor(level);
        if (king.getLow() == 0 && (0x10L & this.evaluator.activeMasks[sideIndex]) != 0L) {
            PssHistory history = ((Spp) king.getFirst().item).chain.history;
            int result;
            if ((result = checkDoubleBlock(level, 4, history)) != 0) {
                return result;
            }
            PssState state = (PssState) this.board.state.condition.getCell(level, 0).head().item;
            int square = state.sequence + Geometry.offset1m1[level] + (rank == 3 ? -8 : 8);
            if ((this.board.context.occupancy & 1L << square) != 0L) {
                return -1;
            }
            context.sink.changes().setAddRemove(history, level, 1);
            context.sink.routes().add(level, 0, state, square);
            return -2;
        }
        return 0;
    }

    /**
     * Basic recorder: -1 when side has fewer than count spare moves, otherwise a removal of count
     * moves on the given history and -2.
     */
    private int pathKing3(int side, PssHistory history, int count) {
        if (this.board.counts[side] < count) {
            return -1;
        }
        context.sink.changes().setRemove(history, side, count);
        return -2;
    }

    /**
     * Rank 3 checks usesKind3 and rank 5 checks usesKind5; any other rank returns 0. A match needs
     * one spare move.
     */
    private int pawnTry(int side, int rank, PssHistory history) {
        int sideIndex = Indexes.sideIndexes[side];
        this.evaluator.fillMasks(sideIndex);
        if (rank == 3 && this.evaluator.usesKind3[sideIndex] || rank == 5 && this.evaluator.usesKind5[sideIndex]) {
            if (this.board.counts[side] == 0) {
                return -1;
            }
            context.sink.changes().setRemove(history, side, 1);
            return -2;
        }
        return 0;
    }

    /**
     * True when the route passes square 26 (level 0) or 29 (level 1) and slot 11 of level is
     * uncaptured and ended there after one move. Slots 4 and 1 must also be uncaptured.
     */
    private boolean blocksKnightPath(Line king, Link start) {
        int level;
        int square = (level = ((Spp) king.getFirst().item).level) == 0 ? 26 : 29;
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            Line line;
            if (((Spp) u.item).gIndex == square && (line = this.board.slots[level][11]).getHigh() < 0
                    && ((Spp) line.getSecond().item).gIndex == square && line.getFirst().next() == line.getSecond()
                    && this.board.slots[level][4].getHigh() < 0 && this.board.slots[level][1].getHigh() < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like scanKnightLines, but squares 24, 32 and 33 (or 31, 39 and 38) need two spare moves.
     * Only square 40 (or 47) can become a king route.
     */
    private int scanRookLines(int side, Link start, Link end) {
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            Spp arc = (Spp) u.item;
            if (arc.iffMax >= IFF_THRESHOLD
                    && (u != end || (arc.gIndex == 32 && side == 0) || (arc.gIndex == 39 && side == 1))) {
                if (side == 0) {
                    if (arc.gIndex == 24 || arc.gIndex == 32 || arc.gIndex == 33) {
                        return pathSpecial(side, 2);
                    }
                    if (arc.gIndex == 40) {
                        if (arc.hIndex == 5 && (this.board.context.occupancy & 0x20202000000L) == 2207646744576L
                                && ((this.board.context.occupancy & 0x2000000000000L) != 0L || hasPinnedKnight(u))) {
                            return pathKing(side, 24);
                        }
                        return pathSpecial(side, 2);
                    }
                }
                else {
                    if (arc.gIndex == 31 || arc.gIndex == 39 || arc.gIndex == 38) {
                        return pathSpecial(side, 2);
                    }
                    if (arc.gIndex == 47) {
                        if (arc.hIndex == 5 && (this.board.context.occupancy & 0x404040000000L) == 70644695826432L
                                && ((this.board.context.occupancy & 0x40000000000000L) != 0L || hasPinnedBishop(u))) {
                            return pathKing(side, 31);
                        }
                        return pathSpecial(side, 2);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Only side 0 tables: the arc before u ended on 49 with kind 0 after capturing slot 14. u's
     * fIndex must be 8 or more, and slot 14 of side 0 must have depth 0.
     */
    private boolean hasPinnedKnight(Link u) {
        if (((Spp) u.previous().item).gIndex == 49 && ((Spp) u.previous().item).hIndex == 14
                && ((Spp) u.item).fIndex >= 8 && ((Spp) u.previous().item).kind == 0
                && this.board.slots[0][14].depth == 0) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of hasPinnedKnight for side 1: square 54, slot 14 of side 1.
     */
    private boolean hasPinnedBishop(Link u) {
        if (((Spp) u.previous().item).gIndex == 54 && ((Spp) u.previous().item).hIndex == 14
                && ((Spp) u.item).fIndex >= 8 && ((Spp) u.previous().item).kind == 0
                && this.board.slots[1][14].depth == 0) {
            return true;
        }
        return false;
    }

    /**
     * Five fixed squares per side; the first real arc on one of them asks for two spare moves.
     */
    private int scanBishopLines(int side, Link start, Link end) {
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            Spp arc = (Spp) u.item;
            if (arc.iffMax >= IFF_THRESHOLD
                    && (u != end || (arc.gIndex == 32 && side == 0) || (arc.gIndex == 39 && side == 1))) {
                if (side == 0) {
                    if (arc.gIndex == 17 || arc.gIndex == 26 || arc.gIndex == 32 || arc.gIndex == 42 || arc.gIndex == 49) {
                        return pathSpecial(side, 2);
                    }
                }
                else if (arc.gIndex == 22 || arc.gIndex == 29 || arc.gIndex == 39 || arc.gIndex == 45 || arc.gIndex == 54) {
                    return pathSpecial(side, 2);
                }
            }
        }
        return 0;
    }

    /**
     * Keyed by the king's final square, and a zero attackMasks entry returns 0. Otherwise each
     * real arc except the last is measured as in scanPawnAttack, with that square's mask. At 62 or
     * more, a coded king asks for two moves through pathSpecial, and an uncoded one asks for
     * requiredMoves on the first arc's history.
     */
    private int scanPawnCapture(Line king, Link start) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        long mask;
        if ((mask = attackMasks[level][gIndex]) != 0L) {
            int sideIndex = Indexes.sideIndexes[level];
            AttackPosition calculator = this.board.attackers[sideIndex].calculators[1];
            for (Link u = start; u != null && u.next() != null; u = u.next()) {
                if (((Spp) u.item).iffMax >= IFF_THRESHOLD) {
                    int distance;
                    if (sideIndex == 0) {
                        distance = calculator.distance(32, ((Spp) u.item).gIndex, mask, false, false, 0L,
                                calculator.paths[32][((Spp) u.item).gIndex]);
                    } else {
                        distance = calculator.distance(39, ((Spp) u.item).gIndex, mask, false, false, 0L,
                                calculator.paths[39][((Spp) u.item).gIndex]);
                    }
                    if (distance >= 62) {
                        if (king.getLow() != 0) {
                            return pathSpecial(level, 2);
                        }
                        return pathKing3(level, ((Spp) king.getFirst().item).chain.history, requiredMoves[level][gIndex]);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Pairs each king square with route squares, and pathKing2 on the king's first link takes the
     * count. For example, a side 0 king on 33 needs 3 when the route is on 33, 2 on 32, and 1 on
     * 24, 25, 40 or 41. King squares 16 and 48 (23 and 55) use pathSpecial with 2.
     */
    private int scanPawnAdvance(Line king, Link start, Link end) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                int other = ((Spp) u.item).gIndex;
                if (level == 0) {
                    if (gIndex == 24 || gIndex == 25) {
                        if (other == 24 || other == 25 || other == 32 || other == 33) {
                            return pathKing2(king.getFirst(), 2);
                        }
                    } else if (gIndex == 33) {
                        if (other == 33) {
                            return pathKing2(king.getFirst(), 3);
                        }
                        if (other == 32) {
                            return pathKing2(king.getFirst(), 2);
                        }
                        if (other == 24 || other == 25 || other == 40 || other == 41) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 40 || gIndex == 41) {
                        if (other == 40 || other == 41 || other == 32 || other == 33) {
                            return pathKing2(king.getFirst(), 2);
                        }
                    } else if (gIndex == 16) {
                        if (other == 24 || other == 25) {
                            return pathSpecial(level, 2);
                        }
                    } else if (gIndex == 48 && (other == 40 || other == 41)) {
                        return pathSpecial(level, 2);
                    }
                } else if (gIndex == 31 || gIndex == 30) {
                    if (other == 31 || other == 30 || other == 39 || other == 38) {
                        return pathKing2(king.getFirst(), 2);
                    }
                } else if (gIndex == 38) {
                    if (other == 38) {
                        return pathKing2(king.getFirst(), 3);
                    }
                    if (other == 39) {
                        return pathKing2(king.getFirst(), 2);
                    }
                    if (other == 31 || other == 30 || other == 47 || other == 46) {
                        return pathKing2(king.getFirst(), 1);
                    }
                } else if (gIndex == 47 || gIndex == 46) {
                    if (other == 47 || other == 46 || other == 39 || other == 38) {
                        return pathKing2(king.getFirst(), 2);
                    }
                } else if (gIndex == 23) {
                    if (other == 31 || other == 30) {
                        return pathSpecial(level, 2);
                    }
                } else if (gIndex == 55 && (other == 47 || other == 46)) {
                    return pathSpecial(level, 2);
                }
            }
        }
        return 0;
    }

    /**
     * Each listed match asks for one move on the first link. The exceptions are king squares 16
     * and 48 (23 and 55), which ask for two through pathSpecial.
     */
    private int scanRookFile(Line king, Link start, Link end) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                int other = ((Spp) u.item).gIndex;
                if (level == 0) {
                    if (gIndex == 24) {
                        if (other == 24 || other == 32) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 25) {
                        if (other == 24 || other == 33) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 33) {
                        if (other == 32 || other == 33) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 40) {
                        if (other == 40 || other == 32) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 41) {
                        if (other == 40 || other == 33) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 16) {
                        if (other == 24) {
                            return pathSpecial(level, 2);
                        }
                    } else if (gIndex == 48 && other == 40) {
                        return pathSpecial(level, 2);
                    }
                } else if (gIndex == 31) {
                    if (other == 31 || other == 39) {
                        return pathKing2(king.getFirst(), 1);
                    }
                } else if (gIndex == 30) {
                    if (other == 31 || other == 38) {
                        return pathKing2(king.getFirst(), 1);
                    }
                } else if (gIndex == 38) {
                    if (other == 39 || other == 38) {
                        return pathKing2(king.getFirst(), 1);
                    }
                } else if (gIndex == 47) {
                    if (other == 47 || other == 39) {
                        return pathKing2(king.getFirst(), 1);
                    }
                } else if (gIndex == 46) {
                    if (other == 47 || other == 38) {
                        return pathKing2(king.getFirst(), 1);
                    }
                } else if (gIndex == 23) {
                    if (other == 31) {
                        return pathSpecial(level, 2);
                    }
                } else if (gIndex == 55 && other == 47) {
                    return pathSpecial(level, 2);
                }
            }
        }
        return 0;
    }

    /**
     * Runs only when the route starts on the king's own half, the reverse of scanPawnAttack's
     * test. King squares 25 and 41 (30 and 46) then pair with their own square or with 32 (39).
     */
    private int scanBishopFile(Line king, Link start, Link end) {
        if (start != null
                && BoardTables.sideOf[((Spp) start.item).gIndex] == ((Spp) king.getFirst().item).level) {
            int gIndex = ((Spp) king.getSecond().item).gIndex;
            int level = ((Spp) king.getFirst().item).level;
            for (Link u = start; u != null && u.next() != null; u = u.next()) {
                if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                    int other = ((Spp) u.item).gIndex;
                    if (level == 0) {
                        if (gIndex == 25) {
                            if (other == 25 || other == 32) {
                                return pathKing2(king.getFirst(), 1);
                            }
                        } else if (gIndex == 41) {
                            if (other == 41 || other == 32) {
                                return pathKing2(king.getFirst(), 1);
                            }
                        } else if (gIndex == 16) {
                            if (other == 25) {
                                return pathSpecial(level, 2);
                            }
                        } else if (gIndex == 48 && other == 41) {
                            return pathSpecial(level, 2);
                        }
                    } else if (gIndex == 30) {
                        if (other == 30 || other == 39) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 46) {
                        if (other == 46 || other == 39) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else if (gIndex == 23) {
                        if (other == 30) {
                            return pathSpecial(level, 2);
                        }
                    } else if (gIndex == 55 && other == 46) {
                        return pathSpecial(level, 2);
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Matches only fixed square pairs, such as a king on 25 with the route on 42, or on 41 with
     * 26. King squares 16 and 48 (23 and 55) need two through pathSpecial.
     */
    private int scanKingFile(Line king, Link start, Link end) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                int other = ((Spp) u.item).gIndex;
                if (level == 0) {
                    if (gIndex == 25) {
                        if (other == 42) {
                            return pathKing2(king.getFirst(), 1);
                        }
                    } else {
                        if (gIndex == 41 && other == 26) {
                            return pathKing2(king.getFirst(), 1);
                        }
                        if (gIndex == 16) {
                            if (other == 26) {
                                return pathSpecial(level, 2);
                            }
                        } else if (gIndex == 48 && other == 42) {
                            return pathSpecial(level, 2);
                        }
                    }
                } else if (gIndex == 30) {
                    if (other == 45) {
                        return pathKing2(king.getFirst(), 1);
                    }
                } else {
                    if (gIndex == 46 && other == 29) {
                        return pathKing2(king.getFirst(), 1);
                    }
                    if (gIndex == 23) {
                        if (other == 29) {
                            return pathSpecial(level, 2);
                        }
                    } else if (gIndex == 55 && other == 45) {
                        return pathSpecial(level, 2);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Only for code 24 with the king on 24 or 25, or code 25 on 40 or 41, mirrored for level 1.
     * The attack mask is narrowed by a region chosen by the code. A distance of 62 or more asks
     * for requiredMoves on the middle arc's history.
     */
    private int scanPromotedCapture(Line king, Link start) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        long mask;
        if ((level == 0 && king.getLow() == 24 && (gIndex == 24 || gIndex == 25)
                || level == 0 && king.getLow() == 25 && (gIndex == 40 || gIndex == 41)
                || level == 1 && king.getLow() == 24 && (gIndex == 31 || gIndex == 30)
                || level == 1 && king.getLow() == 25 && (gIndex == 47 || gIndex == 46))
                && (mask = attackMasks[level][gIndex]) != 0L) {
            int sideIndex = Indexes.sideIndexes[level];
            AttackPosition calculator = this.board.attackers[sideIndex].calculators[1];
            long region = king.getLow() == 24 ? 4278190080L : 280375465082880L;
            for (Link u = start; u != null && u.next() != null; u = u.next()) {
                if (((Spp) u.item).iffMax >= IFF_THRESHOLD) {
                    int distance;
                    if (sideIndex == 0) {
                        distance = calculator.distance(32, ((Spp) u.item).gIndex, mask & region, false, false, 0L,
                                calculator.paths[32][((Spp) u.item).gIndex]);
                    } else {
                        distance = calculator.distance(39, ((Spp) u.item).gIndex, mask & region, false, false, 0L,
                                calculator.paths[39][((Spp) u.item).gIndex]);
                    }
                    if (distance >= 62) {
                        return pathKing3(level, ((Spp) king.getFirst().next().item).chain.history, requiredMoves[level][gIndex]);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Counts go to the middle link, which holds the coded king's move. Squares of the same pair
     * need 2, and king squares 17 and 49 (22 and 54) need 1.
     */
    private int scanRookFileKing(Line king, Link start, Link end) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                int other = ((Spp) u.item).gIndex;
                if (level == 0) {
                    if (gIndex == 24 || gIndex == 25) {
                        if (other == 24 || other == 25) {
                            return pathKing2(king.getFirst().next(), 2);
                        }
                    } else if (gIndex == 17) {
                        if (other == 24 || other == 25) {
                            return pathKing2(king.getFirst().next(), 1);
                        }
                    } else if (gIndex == 40 || gIndex == 41) {
                        if (other == 40 || other == 41) {
                            return pathKing2(king.getFirst().next(), 2);
                        }
                    } else if (gIndex == 49 && (other == 40 || other == 41)) {
                        return pathKing2(king.getFirst().next(), 1);
                    }
                } else if (gIndex == 31 || gIndex == 30) {
                    if (other == 31 || other == 30) {
                        return pathKing2(king.getFirst().next(), 2);
                    }
                } else if (gIndex == 22) {
                    if (other == 31 || other == 30) {
                        return pathKing2(king.getFirst().next(), 1);
                    }
                } else if (gIndex == 47 || gIndex == 46) {
                    if (other == 47 || other == 46) {
                        return pathKing2(king.getFirst().next(), 2);
                    }
                } else if (gIndex == 54 && (other == 47 || other == 46)) {
                    return pathKing2(king.getFirst().next(), 1);
                }
            }
        }
        return 0;
    }

    /**
     * Only one route square per king-square pair matches, each asking for one move on the middle
     * link.
     */
    private int scanKnightFileKing(Line king, Link start, Link end) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                int other = ((Spp) u.item).gIndex;
                if (level == 0) {
                    if (gIndex == 24 || gIndex == 25) {
                        if (other == 24) {
                            return pathKing2(king.getFirst().next(), 1);
                        }
                    } else if ((gIndex == 40 || gIndex == 41) && other == 40) {
                        return pathKing2(king.getFirst().next(), 1);
                    }
                } else if (gIndex == 31 || gIndex == 30) {
                    if (other == 31) {
                        return pathKing2(king.getFirst().next(), 1);
                    }
                } else if ((gIndex == 47 || gIndex == 46) && other == 47) {
                    return pathKing2(king.getFirst().next(), 1);
                }
            }
        }
        return 0;
    }

    /**
     * Same own-half start test as scanBishopFile; the route must cross the king's own square,
     * which costs one move on the middle link.
     */
    private int scanBishopFileKing(Line king, Link start, Link end) {
        if (start != null
                && BoardTables.sideOf[((Spp) start.item).gIndex] == ((Spp) king.getFirst().item).level) {
            int gIndex = ((Spp) king.getSecond().item).gIndex;
            int level = ((Spp) king.getFirst().item).level;
            for (Link u = start; u != null && u.next() != null; u = u.next()) {
                if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                    int other = ((Spp) u.item).gIndex;
                    if (level == 0) {
                        if (gIndex == 25) {
                            if (other == 25) {
                                return pathKing2(king.getFirst().next(), 1);
                            }
                        } else if (gIndex == 41 && other == 41) {
                            return pathKing2(king.getFirst().next(), 1);
                        }
                    } else if (gIndex == 30) {
                        if (other == 30) {
                            return pathKing2(king.getFirst().next(), 1);
                        }
                    } else if (gIndex == 46 && other == 46) {
                        return pathKing2(king.getFirst().next(), 1);
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * King squares 9 and 57 (14 and 62) pair with one diagonal route square each, costing one move
     * on the middle link.
     */
    private int scanKingFileKing(Line king, Link start, Link end) {
        int gIndex = ((Spp) king.getSecond().item).gIndex;
        int level = ((Spp) king.getFirst().item).level;
        for (Link u = start; u != null && u.next() != null; u = u.next()) {
            if (((Spp) u.item).iffMax >= IFF_THRESHOLD && u != end) {
                int other = ((Spp) u.item).gIndex;
                if (level == 0) {
                    if (gIndex == 9) {
                        if (other == 26) {
                            return pathKing2(king.getFirst().next(), 1);
                        }
                    } else if (gIndex == 57 && other == 42) {
                        return pathKing2(king.getFirst().next(), 1);
                    }
                } else if (gIndex == 14) {
                    if (other == 29) {
                        return pathKing2(king.getFirst().next(), 1);
                    }
                } else if (gIndex == 62 && other == 45) {
                    return pathKing2(king.getFirst().next(), 1);
                }
            }
        }
        return 0;
    }

    /**
     * Needs two spare moves whatever the square. It then adds a route from the king's first chain
     * to square and marks square as a target.
     */
    private int pathKing(int side, int square) {
        Spp first = (Spp) this.board.slots[side][0].getFirst().item;
        if (this.board.counts[side] < 2) {
            return -1;
        }
        AdditionalLandmarkSquareRequest request = context.sink.routes();
        request.add(side, 0, first.chain, square);
        request.targets.mark(square);
        return -2;
    }

    /**
     * Records a switchback of count on slot 0 with the flag false, or returns -1 when side lacks
     * count spare moves.
     */
    private int pathSpecial(int side, int count) {
        if (this.board.counts[side] < count) {
            return -1;
        }
        context.sink.switchback().set(side, 0, false, count);
        return -2;
    }

    /**
     * Side and history both come from the link's own arc, so the count check uses counts of that
     * arc's level.
     */
    private int pathKing2(Link link, int count) {
        if (this.board.counts[((Spp) link.item).level] < count) {
            return -1;
        }
        context.sink.changes().setRemove(((Spp) link.item).chain.history, ((Spp) link.item).level, count);
        return -2;
    }
}
