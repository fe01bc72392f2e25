/*
 * Keeps the move and distance tables of one piece on a 64-square board. filterMoves builds, for
 * each from-square, the edges allowed by the static direct and indirect reach tables, minus those
 * blocked by occupied squares or locked patterns. prune and addAttacks then null single edges or
 * empty whole rows, and generateMoves rebuilds the footprint board and recomputes the tables:
 * distances for most levels, costs and distances for level 6. search and propagate are step-wise
 * breadth-first walks over the edges that track attack and defense masks per square in an
 * MmrhState, and findMove and distanceTo query through them. moves stays null until filterMoves
 * runs or the copy constructor shares it, so it must be set before any other method reads it.
 */
package ch.alnono.analysis.cache;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.chess.pattern.BoardPattern;
import ch.alnono.analysis.tables.BoardTables;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.chesstables.MoveFlags;
import ch.alnono.commons.chesstables.MoveTable;
import ch.alnono.commons.chesstables.StepRelations;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.pieces.Piece;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieceAttacks implements Serializable {

    /**
     * Its kind (the side) and level select the rows of StepRelations, MoveFlags and the other
     * static tables used throughout, and gate which branches run.
     */
    public final Piece piece;
    /**
     * Footprint set that populateBoard clears and refills in generateMoves; computeDistances and
     * computeCosts read its masks, and computeReach reuses it without refilling.
     */
    public final ForbiddenPawnSet board;
    /**
     * Readers skip null entries, because prune, addAttacks and clearAttacksThrough null single
     * edges in place and addAttacks may also replace a whole row with Edge.EMPTY.
     */
    public Edge[][] moves;                // basic move square pairs by from-square
    /**
     * Shared by reference with every copy made by the second constructor.
     */
    public final Edge[][] slots;
    /**
     * computeDistances and the second pass of computeCosts write each row directly, by aliasing
     * the row as the state's bitsB.
     */
    public final byte[][] distance;             // step distance by from- and to-square, 62 if unreachable
    /**
     * For level 6 this is a private table that computeCosts fills, with 16 where no path was found
     * within the step limit. For other levels it refers to the shared BoardTables.squareTable.
     */
    public byte[][] pathCost;
    /**
     * For level 6 this is filled by the last pass of computeCosts from the costs of neighbouring
     * squares; for other levels it refers to the same shared table as pathCost.
     */
    public byte[][] pathCostAlt;
    public final byte[][] buffer;
    /**
     * For level 6 this is a separate table filled by computeCosts; for other levels
     * computeDistances makes it refer to distance itself.
     */
    public byte[][] pawnDistance;

    /**
     * computeCosts, the only method here that writes the cost tables, runs only for level 6, so
     * only that level gets its own cost tables. moves stays null until filterMoves is called.
     */
    public PieceAttacks(Piece p) {
        distance = new byte[64][64];
        buffer = new byte[64][64];
        piece = p;
        if (p.level != 6) {
            pathCost = BoardTables.squareTable;
            pathCostAlt = BoardTables.squareTable;
        }
        else {
            pathCost = new byte[64][64];
            pathCostAlt = new byte[64][64];
            pawnDistance = new byte[64][64];
        }
        slots = new Edge[64][64];
        board = new ForbiddenPawnSet();
    }

    /**
     * Shares moves, slots and both cost tables with pap by reference, so an edge nulled through
     * one instance is also gone from the other. The distance tables are fresh and the board is the
     * given one.
     */
    public PieceAttacks(PieceAttacks pap, ForbiddenPawnSet board) {
        this.piece = pap.piece;
        this.moves = pap.moves;
        this.slots = pap.slots;
        this.pathCost = pap.pathCost;
        this.pathCostAlt = pap.pathCostAlt;
        distance = new byte[64][64];
        buffer = new byte[64][64];
        this.board = board;
        if (piece.level == 6) {
            pawnDistance = new byte[64][64];
        }
    }

    /**
     * Sets up the basic moves of this piece that are not blocked on the given occupancy.
     */
    public final void filterMoves(int[][] occupancy, BoardPattern patternWO, BoardPattern patternBO) {
        // A new row array replaces any earlier edges. Level 0 returns at once and leaves all 64
        // rows null.
        moves = new Edge[64][];
        if (piece.level == 0) {
            return;
        }
        // One list is reused for every from-square and cleared after its row is built.
        List<Edge> cs = new ArrayList<Edge>(32);
        // nextId counts across all from-squares while id restarts at 0 for each from-square; both
        // are handed to each Edge.
        int nextId = 0;
        boolean[][] direct = StepRelations.directReach[piece.kind][piece.level];
        boolean[][] indirect = StepRelations.indirectReach[piece.kind][piece.level];
        for (int fromSq = 0; fromSq <= 63; fromSq++) {
            int id = 0;
            for (int toSq = 0; toSq <= 63; toSq++) {
                boolean directReach = direct[fromSq][toSq];
                boolean indirectReach = indirect[fromSq][toSq];
                // Only pairs that StepRelations marks as reachable, directly or indirectly, become
                // candidates.
                if (!(directReach || indirectReach)) continue;
                boolean ok = true;
                // The pattern tests below do not depend on the blocking square. They run at the
                // first occupied square found, so on a board with no occupied square no pair is
                // rejected.
                for (int blocking = 0; blocking <= 63; ++blocking) {
                    // A square counts as occupied when either side's entry in occupancy is
                    // nonzero.
                    boolean empty = occupancy[0][blocking] == 0 && occupancy[1][blocking] == 0;
                    if (!empty) {
                        // A positive MoveFlags entry means that a piece on the blocking square
                        // obstructs this from/to pair for this kind and level.
                        if (MoveFlags.flags[blocking][piece.kind][piece.level][fromSq][toSq] > 0) {
                            ok = false;
                            break;
                        }
                        // Level 1 pieces are also rejected when an opposing piece on the blocking
                        // square could reach toSq, or when either end of the move lies on its
                        // side's lock row in a file whose bit is set in lockedMask. For example,
                        // with bit 3 set and fromSq on that row in file 3, the pair is dropped.
                        if (piece.level == 1) {
                            int op = BoardConstants.otherSide[piece.kind];
                            int kind;
                            // The value stored in occupancy for the opposing side serves as the
                            // piece-kind index into MoveTable.reachable.
                            if ((kind = occupancy[op][blocking]) != 0
                                    && MoveTable.reachable[toSq][op][kind][blocking]) {
                                ok = false;
                                break;
                            }
                            // Kind 0 is tested against patternBO and lockRow[1], and kind 1
                            // against patternWO and lockRow[0].
                            if (piece.kind == 0) {
                                if (patternBO.lockedMask != 0) {
                                    if (Squares.rowOf[fromSq] == Layout.lockRow[1]
                                            && (patternBO.lockedMask & (1 << Squares.fileOf[fromSq])) != 0
                                            || Squares.rowOf[toSq] == Layout.lockRow[1]
                                            && (patternBO.lockedMask & (1 << Squares.fileOf[toSq])) != 0) {
                                        ok = false;
                                        break;
                                    }
                                }
                            }
                            else if (piece.kind == 1) {
                                if (patternWO.lockedMask != 0
                                        && (Squares.rowOf[fromSq] == Layout.lockRow[0]
                                            && (patternWO.lockedMask & (1 << Squares.fileOf[fromSq])) != 0
                                            || Squares.rowOf[toSq] == Layout.lockRow[0]
                                            && (patternWO.lockedMask & (1 << Squares.fileOf[toSq])) != 0)) {
                                    ok = false;
                                    break;
                                }
                            }

                        }
                        // Level 5 skips the coverage tests. Level 6 checks only the pattern of its
                        // own kind (BO for kind 0, WO for kind 1), and every other level checks
                        // both.
                        if (piece.level != 5) {
                            if ((piece.level != 6 || piece.kind == 0) && patternBO.isCovered(fromSq, toSq)) {
                                ok = false;
                                break;
                            }
                            if ((piece.level != 6 || piece.kind == 1) && patternWO.isCovered(fromSq, toSq)) {
                                ok = false;
                                break;
                            }
                        }
                    }
                }
                // otherwise basic move is valid
                if (ok) {
                    // Bit 1 marks a direct reach and bit 2 an indirect one, so a pair reachable
                    // both ways gets type 3.
                    int type = 0;
                    if (directReach) type = type | 1;
                    if (indirectReach) type = type | 2;
                    cs.add(new Edge(nextId++, id++, fromSq, toSq, type));
                }
            }
            // A from-square with no valid pair still gets an array rather than null, so later
            // loops over moves[fromSq] work for every square.
            moves[fromSq] = cs.toArray(Edge.EMPTY);
            cs.clear();
        }
    }

    /**
     * Removes the moves blocked by any of the given squares.
     *
     * @return true if no move was removed
     */
    public final boolean prune(int[] mustBoots) {
        // The flag starts true and turns false at the first nulled edge, matching the documented
        // return.
        boolean changed = true;
        for (int fromSq = 0; fromSq <= 63; fromSq++) {
            SquarePair[] cs = moves[fromSq];
            for (int i = 0; i < cs.length; i++) {
                SquarePair sp;
                // Already nulled edges are skipped, so calling prune repeatedly only tests the
                // edges still present.
                if ((sp = cs[i]) == null) continue;
                boolean ok = true;
                // Each square in mustBoots is tested with the same MoveFlags check as in
                // filterMoves. For level 1 pieces, an opposing piece standing on it in the start
                // position, with a nonzero Symbol.lengthsA kind, that can reach sp.to also removes
                // the edge.
                for (int from : mustBoots) {
                    if (MoveFlags.flags[from][piece.kind][piece.level][fromSq][sp.to] > 0) {
                        ok = false;
                        break;
                    }
                    if (piece.level == 1) {
                        int op = BoardConstants.otherSide[piece.kind];
                        int kind;
                        if ((kind = Symbol.lengthsA[StartPosition.START.kindAt[from]]) != 0
                                && StartPosition.START.sideAt[from] != piece.kind
                                && MoveTable.reachable[sp.to][op][kind][from]) {
                            ok = false;
                            break ;
                        }
                    }
                }
                if (!ok) {
                    // The edge is nulled in place, so the row keeps its length and readers skip
                    // the gap.
                    cs[i] = null;
                    changed = false;
                }
            }
        }
        return changed;
    }

    /**
     * Clears the moves invalidated by the given attacks and regenerates the distances if anything changed.
     */
    public final void addAttacks(List<? extends FeaturePoint> attacks, boolean forceRebuild, int square, long fromSqMask, int toSqMask) {
        // Collects the attacks that pass the filter below. This list is handed to generateMoves as
        // the must-move list. Level 5 pieces collect none.
        List<FeaturePoint> valid = new ArrayList<FeaturePoint>();
        if (piece.level != 5) {
            for (FeaturePoint attack : attacks) {
                // An attack without flag 8 whose piece index maps to this level and whose side is
                // this piece's kind is this piece's own move, so it clears nothing.
                if ((attack.flags & 8) == 0
                        && piece.level == Symbol.lengthsA[attack.pieceIndex]
                        && attack.piece == piece.kind) {
                    continue; // self-move dropped
                }
                int pl = attack.getKind();
                // The same level and kind exclusions as in populateBoard: level 4 ignores kinds 0
                // and 1, level 3 ignores kinds 2 and 3, and level 6 ignores kind 0.
                if (piece.level == 4 && (pl == 0 || pl == 1)
                        || piece.level == 3 && (pl == 3 || pl == 2)
                        || piece.level == 6 && pl == 0) {
                    continue;
                }
                valid.add(attack);
                // clear moves crossing the attack line
                int w = attack.getWeight();
                int d;
                // Walks the attack line outward in steps of its weight, from both ends, until it
                // leaves the 0..63 range. Every move that crosses the attack is cleared. An attack
                // on no line (kind 5, weight 0) clears nothing, as AttackPosition skips it.
                for (d = attack.fromSquare; w != 0 && d >=0 && d <= 63; d -= w) {
                    clearAttacksThrough(attack, d);
                }
                for (d = attack.toSquare; w != 0 && d >= 0 && d <= 63; d += w) {
                    clearAttacksThrough(attack, d);
                }

                int[] path;
                // For a level 1 piece facing an opposing attack with piece index below 8 and flag
                // 8 clear, every square on that piece's path to the target loses all its outgoing
                // moves. A null path leaves the table as it is.
                if (piece.level == 1 && attack.piece != piece.kind
                        && attack.pieceIndex < 8
                        && (attack.flags & 8) == 0
                        && (path = Squares.pathSquares[attack.piece][attack.pieceIndex][attack.toSquare]) != null) {
                    for (int i = 0; i < path.length; i++) {
                        d = path[i];
                        moves[d] = Edge.EMPTY;
                    }
                }
            }
        }
        // clear entries on moved pieces
        if (fromSqMask != 0L) {
            for (int fromSq = 0; fromSq <= 63; fromSq++) {
                if ((fromSqMask & (1L << fromSq)) != 0L) {
                    moves[fromSq] = Edge.EMPTY;
                }
            }
        }
        // Only level 6 uses toSqMask. Bits 3 to 5 pick columns of Squares.castleSquare on row 6
        // for kind 0 or row 1 for kind 1, and from each picked square only the edges whose
        // occupancy is exactly 1 are nulled. For example, 0b101000 picks columns 3 and 5.
        if (toSqMask != 0 && piece.level == 6) {
            int row = piece.kind == 0 ? 6 : 1;
            for (int col = 3; col <= 5; col++) {
                if ((toSqMask & (1 << col)) != 0) {
                    int toSq = Squares.castleSquare[row][col];
                    SquarePair[] cs = moves[toSq];
                    for (int i = 0; i < cs.length; i++) {
                        SquarePair  sp;
                        if ((sp = cs[i]) != null && sp.occupancy == 1) {
                            cs[i] = null;
                        }
                    }
                }
            }
        }
        // don't bother regen if nothing got invalidated
        if (forceRebuild || valid.size() > 0 || fromSqMask != 0L || (toSqMask != 0 && piece.level == 6)) {
            generateMoves(square, valid);
        }
    }

    /**
     * Nulls each edge leaving squareTo whose from/to pair ThreatPatterns.quads marks as crossing
     * the attack's from/to pair. A null row is left as it is.
     */
    private void clearAttacksThrough(FeaturePoint f, int squareTo) {
        SquarePair[] cs;
        if ((cs = moves[squareTo]) != null) {
            for (int i = 0; i < cs.length; i++) {
                SquarePair sp;
                if ((sp = cs[i]) != null && ThreatPatterns.quads[sp.from][sp.to][f.fromSquare][f.toSquare]) {
                    cs[i] = null;
                }
            }
        }
    }

    /**
     * populateBoard clears and refills board before any table is computed, so the tables reflect
     * only mustMoves. For level 6, maxPathSearch caps the cost search in computeCosts; other
     * levels ignore it.
     */
    public final void generateMoves(int maxPathSearch, List mustMoves) {
        populateBoard(mustMoves, piece.kind, piece.level, board);
        if (piece.level == 6) {
            computeCosts(maxPathSearch, board);
        }
        else {
            computeDistances(board);
        }
    }

    public final void computeReach() {
        // Level 6 is excluded because its distances come from computeCosts. Unlike generateMoves,
        // this reuses the current board without refilling it.
        if (piece.level == 6) {
            throw new IllegalStateException("Not allowed for pawns");
        }
        computeDistances(board);
    }

    public final FeaturePoint  findMove(int srcSq, int dstSq) {
        // Levels 2 and 3 only. A first move that lands on this kind's home row is a candidate; the
        // other first moves only tighten the bound.
        assert piece.level == 3 || piece.level == 2;
        // An unreachable target gives null without trying any edge.
        if (distance[srcSq][dstSq] == 62) return null;
        // Level 2 always uses option 1. Level 3 uses 2 when the source file is 3 or lower and 3
        // otherwise.
        int option = piece.level == 2
                ? 1
                : (Squares.fileOf[srcSq] <= 3
                ? 2
                : 3);
        // A single zeroed array serves as all three mask tables, so the state starts with no
        // footprint masks.
        long[] waste = new long[64];
        MmrhState state = new MmrhState(IndexedSet.empty(), waste, waste, waste, true);
        int bestDist = 62;
        FeaturePoint simplest = null;
        int farthest;
        // Each first step is scored by search from its landing square, so the score counts the
        // steps after that first move. A route that lands off the home row and is at least as
        // short lowers bestDist to one below its score and clears simplest, so a later home-row
        // route must be strictly shorter to count. For example, home-row score 5 gives bestDist 5;
        // an off-row score of 3 then sets bestDist to 2 with no candidate.
        for (SquarePair sp : moves[srcSq]) {
            if (sp == null) {
                continue ;
            }
            boolean head = Layout.homeRow[piece.kind] == Squares.rowOf[sp.to];
            // Hitting dstSq in one step ends the search, with a result only if the landing square
            // is on the home row.
            if (sp.to == dstSq) {
                if (head) {
                    return FeaturePoint.create(piece.kind, option, sp.from, sp.to);
                }
                return null;
            }
            // Marking srcSq as settled keeps search from stepping back into it. A total of all
            // ones lets any edge that hits dstSq end the search.
            state.reset();
            state.countTotal |= 1L << srcSq;
            state.total = -1L;
            if ((farthest = search(state, 1L << sp.to, sp.to, dstSq, 1)) == bestDist) {
                if (head) {
                    FeaturePoint next = FeaturePoint.create(piece.kind, option, sp.from, sp.to);
                    // When the merge gives null, bestDist drops by one, so an equal later route no
                    // longer counts.
                    if ((simplest = FeaturePoint.merge(simplest, next)) == null) {
                        --bestDist;
                    }
                }
                else {
                    --bestDist;
                    simplest = null;
                }
            }
            else if (farthest < bestDist) {
                if (head) {
                    bestDist = farthest;
                    simplest = FeaturePoint.create(piece.kind, option, sp.from, sp.to);
                }
                else {
                    bestDist = farthest - 1;
                    simplest = null;
                }
            }
        }
        return simplest;
    }

    /**
     * Returns the step at which dst is reached from src, or 62 if it cannot be reached.
     */
    public final int distanceTo(int src, int dst, ArrayList<FeaturePoint> fps, long fixed) {
        // Builds a throwaway footprint set from fps and seeds the source's saved masks from
        // maskBlack and maskAll, as computeDistances does.
        ForbiddenPawnSet footprints = new ForbiddenPawnSet((List) fps);
        MmrhState s = new MmrhState(fps, footprints.getAttackMasks(), footprints.getFileMasks(), footprints.getDiagonalMasks(), true);
        s.savedAttack[src] = s.maskBlack[src];
        s.savedDefense[src] = s.maskAll[src];
        // -1L means that every square counts as already reached and the source is settled at once.
        // Any other value is taken as the reached set, and dst is found only through an edge that
        // starts or ends in it.
        if (fixed == -1L) {
            s.total = -1L;
            s.countTotal |= 1L << src;
        }
        else {
            s.total = fixed;
        }
        return search(s, 1L << src, src, dst, 1);
    }

    /**
     * Step-wise breadth-first search from the squares in src.
     *
     * @return the step at which dst is reached, or 62 if it cannot be reached
     */
    private int search(MmrhState s, long src, int needs, int dst, int distance) {
        // Each pass is one step. Squares updated in this step become the sources of the next, and
        // 62 is returned when a step updates nothing.
        while (true) {
            long dstMask = 0;     // squares updated in this step
            long reachMask = 0;   // squares reached from a square in s.total
            long initMask = 0;    // squares whose masks were set in this step
            int start, stop;
            // On the first step only the square needs is expanded, and it must also be set in src.
            // The caller has seeded its saved masks, so saveState is skipped here; afterwards
            // needs is -1 and every square is scanned.
            if (distance == 1) {
                start = stop = needs;
            }
            else {
                start = 0;
                stop = 63;
                s.saveState();
            }
            for (int fromSq = start; fromSq <= stop; fromSq++) {
                if ((src & (1L << fromSq)) == 0) {
                    continue;
                }
                for (SquarePair sp : moves[fromSq]) {
                    if (sp == null) continue;
                    // Settled squares are never expanded again. Because this check comes first, a
                    // dst that is already settled cannot end the search.
                    if ((s.countTotal & (1L << sp.to)) != 0) continue;
                    if (!s.isSafeFrom(sp)) continue ;
                    long attackFrom = FeaturePoint.attackMask(s.pieces, sp);
                    long defendFrom = FeaturePoint.defenseMask(s.pieces, sp);
                    // An edge is rejected when a mask it introduces conflicts with the masks
                    // already held at its from-square.
                    long changed = (s.savedAttack[fromSq] & defendFrom) | (s.savedDefense[fromSq] & attackFrom);
                    if (changed != 0) continue;    // blockers not allowed
                    // A hit on dst counts only if the edge starts or ends in total, the set of
                    // squares reached from the seed.
                    if (sp.to == dst && (((s.total & (1L << sp.from)) != 0 || (s.total & (1L << sp.to)) != 0) )) {
                        return distance;
                    }
                    // reachMask is merged into total only at the end of the step, so squares
                    // reached now can only end the search in a later step.
                    if ((s.total & (1L << sp.from)) != 0) {
                        reachMask |= (1L << sp.to);
                    }
                    long wb = s.maskWhite[sp.to] & s.savedAttack[fromSq];
                    long bb = s.maskWhite[sp.to] & s.savedDefense[fromSq];
                    // A square touched for the first time takes the masks of its first incoming
                    // edge, and further edges in the same step intersect them. A square is settled
                    // once its masks lie within maskBlack and maskAll and it is reachable from
                    // total.
                    if ((s.flagTotal & (1L << sp.to)) == 0) {
                        // not yet touched, set baseline mask
                        if ((initMask & (1L << sp.to)) == 0) {
                            s.attack[sp.to] = attackFrom | wb;
                            s.defense[sp.to] = defendFrom | bb;
                            initMask |= (1L << sp.to);
                        }
                        else {
                            s.attack[sp.to] &= attackFrom | wb;
                            s.defense[sp.to] &= defendFrom | bb;
                        }
                        dstMask |= 1L << sp.to;
                        if ((s.attack[sp.to] & ~s.maskBlack[sp.to]) == 0
                                && (s.defense[sp.to] & ~s.maskAll[sp.to]) == 0
                                && ((reachMask | s.total) & (1L << sp.to)) != 0) {
                            s.countTotal |= 1L << sp.to;
                        }
                    }
                    else {
                        // For a square flagged in an earlier step, the new masks are intersected
                        // with the saved ones. The square is only re-expanded if its masks shrank
                        // or it just became reachable from total, which keeps the loop from
                        // revisiting unchanged squares.
                        if ((initMask & (1L << sp.to)) == 0) {
                            s.attack[sp.to] = s.savedAttack[sp.to] & (attackFrom | wb);
                            s.defense[sp.to] = s.savedDefense[sp.to] & (defendFrom | bb);
                            initMask |= 1L << sp.to;
                        }
                        else {
                            s.attack[sp.to] &= s.savedAttack[sp.to] & (attackFrom | wb);
                            s.defense[sp.to] &= s.savedDefense[sp.to] & (defendFrom | bb);
                        }
                        if (s.savedAttack[sp.to] != s.attack[sp.to] || s.savedDefense[sp.to] != s.defense[sp.to]
                                || ((reachMask & (1L << sp.to)) != 0 && (s.total & (1L << sp.to)) == 0)) {
                            dstMask |= (1L << sp.to);
                            if ((s.attack[sp.to] & ~s.maskBlack[sp.to]) == 0
                                    && (s.defense[sp.to] & ~s.maskAll[sp.to]) == 0
                                    && ((reachMask | s.total) & (1L << sp.to)) != 0) {
                                s.countTotal |= 1L << sp.to;
                            }
                        }
                    }
                }
            }
            if (dstMask == 0) return 62;
            s.flagTotal |= dstMask;
            s.total |= reachMask;
            distance++;
            needs = -1;
            src = dstMask;
        }
    }

    /**
     * Computes the step distances between all square pairs.
     */
    private void computeDistances(ForbiddenPawnSet footprints) {
        // Each of the 64 origins runs its own propagation with a reset state, writing its
        // distances straight into distance[i].
        IndexedSet footprintsSet = footprints.getFootprints();
        MmrhState s = new MmrhState(footprintsSet, footprints.getAttackMasks(), footprints.getFileMasks(), footprints.getDiagonalMasks(), true);
        for (int i = 0; i <= 63; i++) {
            s.reset();
            s.countTotal |= 1L << i;
            // bitsB refers to distance[i] itself, so propagate fills the row in place.
            s.bitsB = distance[i];
            Arrays.fill(s.bitsB, (byte)62);
            // The origin's entry is 2 if at least one non-null edge leaves it and stays 62
            // otherwise.
            if (moves[i].length > 0) {
                for (SquarePair sp : moves[i]) {
                    if (sp != null) {
                        distance[i][i] = 2;
                        break;
                    }
                }
            }
            // The origin's saved masks are seeded from its own masks, because propagate skips
            // saveState on its first step.
            s.savedAttack[i] = s.maskBlack[i];
            s.savedDefense[i] = s.maskAll[i];
            propagate(s, 1L << i, 1, false);
        }
        // For these levels the pawn-distance table is the same array as distance.
        pawnDistance = distance;
    }

    /**
     * Breadth-first propagation from the squares in mask, recording the step of each
     * newly reached square in bitsB.
     */
    private void propagate(MmrhState s, long mask, int distance, boolean check) {
        // Unlike search there is no target and no reach gating: propagation runs until a step
        // updates nothing, and only the first step at which a square is touched is written to
        // bitsB.
        long updateMask = 0;
        long initMask = 0;
        while (true) {
            updateMask = 0L;
            initMask = 0L;
            // check is false only on the first step, when the caller has already seeded the
            // origin's saved masks; every later step saves the state first.
            if (check) s.saveState();
            for (int fromSq = 0; fromSq <= 63; fromSq++) {
                if ((mask & (1L << fromSq)) == 0) {
                    continue;
                }
                for (SquarePair sp : moves[fromSq]) {
                    // Settled targets are skipped. When checkOnly is false, only edges with
                    // occupancy bit 1 are followed.
                    if (sp == null || (s.countTotal & (1L << sp.to)) != 0
                            || (!s.checkOnly && (sp.occupancy & 1) == 0)) {
                        continue ;
                    }
                    // When bitsA is set (in the second pass of computeCosts), the target's cost
                    // must be below 16. Also, lastIndex must be -1, or the edge must have
                    // occupancy bit 1, or it must start in file lastIndex.
                    if (s.bitsA != null) {
                        if (s.bitsA[sp.to] < 16
                                && (s.lastIndex == -1 || (sp.occupancy & 1) != 0
                                    || s.lastIndex == Squares.fileOf[sp.from])) {
                            // yes - still valuable: move on
                        }
                        else {
                            continue ;
                        }
                    }
                    long attackFrom = FeaturePoint.attackMask(s.pieces, sp);
                    long defendFrom = FeaturePoint.defenseMask(s.pieces, sp);
                    long changed = (s.savedAttack[fromSq]  & defendFrom) | (s.savedDefense[fromSq] & attackFrom);
                    if (changed != 0) continue;  // blockers not allowed
                    long wb = s.maskWhite[sp.to] & s.savedAttack[fromSq];
                    long bb = s.maskWhite[sp.to] & s.savedDefense[fromSq];
                    if ((s.flagTotal & (1L << sp.to)) == 0) {
                        if ((initMask & (1L << sp.to)) == 0) {
                            s.attack[sp.to] = attackFrom | wb;
                            s.defense[sp.to] = defendFrom | bb;
                            initMask |= 1L << sp.to;
                        }
                        else {
                            // refine based on other possible routes
                            s.attack[sp.to] &= (attackFrom | wb);
                            s.defense[sp.to] &= (defendFrom | bb);
                        }
                        updateMask |= 1L << sp.to;
                        // A square's step is written only the first time it is touched; later
                        // narrowing of its masks does not change it.
                        s.bitsB[sp.to] = (byte)distance;
                        if ((s.attack[sp.to] & ~s.maskBlack[sp.to]) == 0
                                && (s.defense[sp.to] & ~s.maskAll[sp.to]) == 0) {
                            s.countTotal |= 1L << sp.to;
                        }
                    }
                    else {
                        if ((initMask & (1L << sp.to)) == 0) {
                            s.attack[sp.to] = s.savedAttack[sp.to] & (attackFrom | wb);
                            s.defense[sp.to] = s.savedDefense[sp.to] & (defendFrom | bb);
                            initMask |= 1L << sp.to;
                        }
                        else {
                            // refine based on other possible routes
                            s.attack[sp.to] &= s.savedAttack[sp.to] & (attackFrom | wb);
                            s.defense[sp.to] &= s.savedDefense[sp.to] & (defendFrom | bb);
                        }
                        // A previously flagged square counts as updated only if its masks shrank,
                        // so it is re-expanded in the next step only then.
                        if (s.savedAttack[sp.to] != s.attack[sp.to]
                                || s.savedDefense[sp.to] != s.defense[sp.to]) {
                            updateMask |= 1L << sp.to;
                            if ((s.attack[sp.to] & ~s.maskBlack[sp.to]) == 0
                                    && (s.defense[sp.to] & ~s.maskAll[sp.to]) == 0) {
                                s.countTotal |= 1L << sp.to;
                            }
                        }
                    }
                }
            }
            if (updateMask == 0L) {
                break;
            }
            s.flagTotal |= updateMask;
            mask = updateMask;
            ++distance;
            check = true;
        }
    }

    /**
     * Three passes. The first computes, for each origin off rows 0 and 7, the least number of
     * occupancy-bit-2 steps needed, with bit-1 steps free and a cap of max. The second fills
     * distance, following only squares whose cost is below 16. The third derives pawnDistance and
     * pathCostAlt from the two neighbouring squares of each target.
     */
    private void computeCosts(int max, ForbiddenPawnSet footprints) {
        IndexedSet pieces = footprints.getFootprints();
        MmrhState s1 = new MmrhState(pieces, footprints.getAttackMasks(), footprints.getFileMasks(), footprints.getDiagonalMasks(), false);
        s1.bitsB = new byte[64];
        for (int fromSq = 0; fromSq <= 63; fromSq++) {
            // Every entry starts at 16. Origins on rows 0 and 7 keep that for the whole row.
            byte[] cost = pathCost[fromSq];
            Arrays.fill(cost, (byte) 16);
            if (Squares.rowOf[fromSq] == 0 || Squares.rowOf[fromSq] == 7) {
                continue;
            }
            cost[fromSq] = 0;
            Arrays.fill(s1.bitsB, (byte) 62);
            s1.reset();
            s1.bitsB[fromSq] = 0;
            int distance = 0;
            long src = 1L << fromSq;
            while (true) {
                // Propagation here follows bit-1 edges only, so each square it reaches is
                // relabelled with the current round number below rather than with its step count.
                propagate(s1, src, distance, false);
                src = 0;
                long nextMask = 0;
                for (int toSq = 0; toSq <= 63; toSq++) {
                    if ((s1.flagTotal & (1L << toSq)) != 0
                            && (distance <= s1.bitsB[toSq] && s1.bitsB[toSq] < 62)) {
                            s1.bitsB[toSq] = (byte)distance;
                            cost[toSq] = (byte)distance;
                    }
                }
                // The cap is checked after labelling, so costs go up to max. For example, with max
                // 2, rounds 0, 1 and 2 are labelled and no bit-2 step is taken after round 2.
                if (distance >= max) {
                    break;
                }
                for (int toSq = 0; toSq <= 63; toSq++) {
                    // extend the squares reached at this step by their indirect moves
                    if (s1.bitsB[toSq] == distance) {
                        // Only unflagged targets of bit-2 edges get cost distance + 1 and seed the
                        // next round; flagged ones only have their masks narrowed.
                        for (SquarePair sp : moves[toSq]) {
                            if (sp == null
                                    || (sp.occupancy & 2) == 0) {
                                continue ;
                            }
                            long attackFrom = FeaturePoint.attackMask(s1.pieces, sp);
                            long defenseFrom = FeaturePoint.defenseMask(s1.pieces, sp);
                            long changed = (s1.savedAttack[sp.from] & defenseFrom) | (s1.savedDefense[sp.from] & attackFrom);
                            if (changed != 0) continue;  // blockers not allowed
                            long wb = s1.maskWhite[sp.to] & s1.savedAttack[sp.from];
                            long bb = s1.maskWhite[sp.to] & s1.savedDefense[sp.from];
                            if ((s1.flagTotal & (1L << sp.to)) == 0) {
                                if ((nextMask & (1L << sp.to)) == 0) {
                                    s1.attack[sp.to] = attackFrom | wb;
                                    s1.defense[sp.to] = defenseFrom | bb;
                                    nextMask |= 1L << sp.to;
                                }
                                else {
                                    s1.attack[sp.to] &= attackFrom | wb;
                                    s1.defense[sp.to] &= defenseFrom | bb;
                                }
                                s1.flagTotal |= 1L << sp.to;
                                if ((s1.attack[sp.to] & ~s1.maskBlack[sp.to]) == 0
                                        && (s1.defense[sp.to] & ~s1.maskAll[sp.to]) == 0) {
                                    s1.countTotal |= 1L << sp.to;
                                }
                                s1.bitsB[sp.to] = (byte)(distance + 1);
                                cost[sp.to] = (byte)(distance + 1);
                                src |= (1L << sp.to);
                            }
                            else {
                                if ((nextMask & (1L << sp.to)) == 0) {
                                    s1.attack[sp.to] = s1.savedAttack[sp.to] & (attackFrom | wb);
                                    s1.defense[sp.to] = s1.savedDefense[sp.to] & (defenseFrom | bb);
                                    nextMask |= 1L << sp.to;
                                }
                                else {
                                    s1.attack[sp.to] &= s1.savedAttack[sp.to] & (attackFrom | wb);
                                    s1.defense[sp.to] &= s1.savedDefense[sp.to] & (defenseFrom | bb);
                                }
                                if ((s1.attack[sp.to] & ~s1.maskBlack[sp.to]) == 0
                                        && (s1.defense[sp.to] & ~s1.maskAll[sp.to]) == 0) {
                                    s1.countTotal |= 1L << sp.to;
                                }
                            }
                        }
                    }
                }
                // No new square was reached through a bit-2 edge, so further rounds would change
                // nothing.
                if (src == 0) {
                    break;
                }
                ++distance;
            }
        }
        MmrhState s2 = new MmrhState(pieces, footprints.getAttackMasks(), footprints.getFileMasks(), footprints.getDiagonalMasks(), true);
        for (int src = 0; src <= 63; src++) {
            s2.reset();
            // With a cap of 1, edges without occupancy bit 1 are followed only from the origin's
            // file.
            if (max == 1) {
                s2.lastIndex = Squares.fileOf[src];
            }
            s2.countTotal |= 1L << src;
            // bitsA points to the cost row filled in the first pass, so squares with no path
            // within the cap are not entered.
            s2.bitsA = pathCost[src];
            s2.bitsB = distance[src];
            Arrays.fill(s2.bitsB, (byte)62);
            s2.savedAttack[src] = s2.maskBlack[src];
            s2.savedDefense[src] = s2.maskAll[src];
            propagate(s2, 1L << src, 1, false);
        }
        // pawnDistance and pathCostAlt as minimum over the two neighbouring source squares
        int stepRow, stepCol;
        // For target toSq, leap is toSq - stepRow and col is toSq - stepCol: for kind 0 these are
        // toSq - 9 and toSq + 7, and for kind 1 toSq - 7 and toSq + 9.
        if (piece.kind == 0) {
            stepRow = 9;
            stepCol = -7;
        }
        else {
            stepRow = 7;
            stepCol = -9;
        }
        for (int fromSq = 0; fromSq <= 63; fromSq++) {
            byte[] dist = distance[fromSq];
            byte[] cost = pathCost[fromSq];
            byte[] disPawnAttack = pawnDistance[fromSq];
            byte[] costPawnAttack = pathCostAlt[fromSq];
            if (Squares.rowOf[fromSq] == 0 || Squares.rowOf[fromSq] == 7) {
                continue;
            }
            for (int toSq = 0; toSq <= 63; toSq++) {
                int row;
                // Targets on the home row are marked unreachable and those on the pawn row copy
                // the plain tables. Any other target takes its value from a neighbour.
                if ((row = Squares.rowOf[toSq]) == Layout.homeRow[piece.kind]) {
                    disPawnAttack[toSq] = (byte)62;
                    costPawnAttack[toSq] = (byte)16;
                }
                else if (row == Layout.pawnRow[piece.kind]) {
                    disPawnAttack[toSq] = dist[toSq];
                    costPawnAttack[toSq] = cost[toSq];
                }
                else {
                    int col = toSq - stepCol;
                    int leap = toSq - stepRow;
                    // If the origin is itself one of the neighbours, that neighbour's own row is
                    // copied.
                    if (fromSq == leap) {
                        costPawnAttack[toSq] = pathCost[leap][toSq];
                        disPawnAttack[toSq] = distance[leap][toSq];
                    }
                    else if (fromSq == col) {
                        costPawnAttack[toSq] = pathCost[col][toSq];
                        disPawnAttack[toSq] = distance[col][toSq];
                    }
                    else {
                        // File 0 uses only col and file 7 uses only leap. Otherwise the smaller
                        // sum is taken: for kind 0 and toSq 27, the cost is min(cost[18] +
                        // pathCost[18][27], cost[34] + pathCost[34][27]). Sums of two 62s give
                        // 124, which still fits in a byte.
                        int file;
                        if ((file = Squares.fileOf[toSq]) == 0) {
                            costPawnAttack[toSq] = (byte)(cost[col] + pathCost[col][toSq]);
                            disPawnAttack[toSq] = (byte)(dist[col] + distance[col][toSq]);
                        }
                        else if (file == 7) {
                            costPawnAttack[toSq] = (byte)(cost[leap] + pathCost[leap][toSq]);
                            disPawnAttack[toSq] = (byte)(dist[leap] + distance[leap][toSq]);
                        }
                        else {
                            int sca = cost[leap] + pathCost[leap][toSq];
                            int scb = cost[col] + pathCost[col][toSq];
                            int sda = dist[leap] + distance[leap][toSq];
                            int sdb = dist[col] + distance[col][toSq];
                            costPawnAttack[toSq] = (byte)Math.min(sca, scb);
                            disPawnAttack[toSq] = (byte)Math.min(sda, sdb);
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists, for each from-square, the targets of its remaining edges. Nulled entries are left
        // out, and nothing is listed before filterMoves has run.
        if (moves != null) {
            sb.append("M: \n");
            for (int fromSq = 0; fromSq <= 63; fromSq++) {
                sb.append("  ").append(Squares.name(fromSq)).append(": ");
                SquarePair[] cs = moves[fromSq];
                boolean sep = false;
                for (int j = 0; j < cs.length; j++) {
                    if (cs[j] == null) continue ;
                    if (sep) sb.append(", ");
                    sb.append(Squares.name(cs[j].to));
                    sep = true;
                }
                sb.append("\n");
            }
        }
        return "PAP [" + piece + "]\n" + sb.toString();
    }

    /**
     * Clears board, then adds every assignment except this side's own moves at this level when
     * flag 8 is clear, and the same level and kind exclusions as in addAttacks.
     */
    public static void populateBoard(List<Assignment> points, int side, int level, ForbiddenPawnSet board) {
        board.clear();
        for (Assignment p : points) {
            if ((p.flags & 8) == 0
                    && (level == Symbol.lengthsA[p.pieceIndex]
                    && p.piece == side)) {
                continue;
            }
            int pl = p.getKind();
            if (level == 4 && (pl == 0 || pl == 1)
                    || level == 3 && (pl == 3 || pl == 2)
                    || level == 6 && pl == 0) {
                continue;
            }
            board.addPawn(p);
        }
    }

}
