/*
 * Builds, for one piece described by a SquareInfo, a table of candidate square-to-square pairs and
 * distance tables derived from it. buildMoves fills moves from MoveTable data and drops pairs
 * crossed by occupied squares or covered by attack groups. pruneMoves and applyMoves later null
 * pairs out in place, and applyMoves then rebuilds the distances through updateTargets. The
 * distance passes are ply-by-ply breadth-first expansions over 64-bit square masks, driven by a
 * PatternChecker whose per-square masks are intersected across every way a square is reached in a
 * ply. When piece.file is 6, computeDistances also fills lower bounds and combined path bounds;
 * otherwise computeAllDistances fills distances and pathDistances aliases it. buildMoves must run
 * before the methods that read moves.
 */
package ch.alnono.app.pathing;

import ch.alnono.chess.attacks.AttackGroups;
import ch.alnono.chess.moves.Move;
import ch.alnono.app.engine.moves.Position;
import ch.alnono.chess.tables.BoardTables;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.board.BoardRanks;
import ch.alnono.commons.board.BoardSquares;
import ch.alnono.commons.geometry.AlignmentTable;
import ch.alnono.commons.geometry.BlockTable;
import ch.alnono.commons.geometry.DistanceTable;
import ch.alnono.commons.geometry.MoveTable;
import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.pieces.PieceTable;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.lookup.SquareInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PieceMoveGraph implements Serializable {

    /**
     * Its file and rank values select behaviour throughout: file 0 leaves moves without pair
     * arrays, 5 turns off attack checks and move clearing, and 6 switches to the bounded distance
     * pass.
     */
    public final SquareInfo piece;
    public final SquarePair[][] movesAt;
    /**
     * distances[start][end] holds the ply at which end was first reached from start; 2222 marks an
     * end that was never reached.
     */
    public final int[][] distances = new int[64][64];
    public final int[][] hops = new int[64][64];
    
    /**
     * One array of pairs per start square, built by buildMoves; pairs are removed by setting
     * entries to null, so every reader skips nulls.
     */
    public SquarePair[][] moves;
    public int[][] pathDistances;
    public int[][] lowerBounds;
    public int[][] upperBounds;
    
    public PieceMoveGraph(SquareInfo piece) {
        this.piece = piece;
        if (piece.file != 6) {
            // Both bound fields alias the shared BoardTables.squareTable here; computeDistances,
            // the only code that writes bounds, runs only when piece.file is 6, which has its own
            // arrays.
            lowerBounds = BoardTables.squareTable;
            upperBounds = lowerBounds; 
        } else {
            lowerBounds = new int[64][64];
            upperBounds = new int[64][64];
            pathDistances = new int[64][64];
        }
        
        movesAt = new SquarePair[64][64];
    }
    
    public final void buildMoves(
            int[][] occupied, 
            AttackGroups blackAttacks, 
            AttackGroups whiteAttacks) {

        // A fresh outer array on every call; when piece.file is 0 the method returns here and
        // every row stays null.
        this.moves = new SquarePair[64][];

        if (piece.file == 0) {
            return;
        }

        List<SquarePair> list = new ArrayList<>(32);
        // idx keeps counting across all start squares, so each kept pair gets an index unique in
        // the whole table, numbered in start-then-end order.
        int idx = 0;
        // Both tables are indexed [start][end] and chosen by the piece's rank and file; a pair is
        // considered when either entry is true.
        boolean[][] reachable = MoveTable.reachable[piece.rank][piece.file];
        boolean[][] attackable = MoveTable.attackable[piece.rank][piece.file];

        for (int  start = 0; start <= 63; start++) {
            for (int end = 0; end <= 63; end++) {
                
                boolean move = reachable[start][end];
                boolean attack = attackable[start][end];

                if (!move && !attack) {
                    continue;
                }

                // check if the path is blocked
                boolean blocked = false;
                boolean attacked = false;
                for (int b = 0; b <= 63; b++) {
                    // A square counts as occupied when either of the two rows of occupied is
                    // non-zero there.
                    boolean isOccupied = (occupied[0][b] != 0 || occupied[1][b] != 0);
                    if (isOccupied) {
                        // path between start and end is blocked by another piece
                        int dist = DistanceTable.distances[b][piece.rank][piece.file][start][end];
                        if (dist > 0) {
                            blocked = true;
                            break;
                        }                          
                        else if (piece.file == 1) { // test for blocker
                            // RowMap picks which row of occupied to read; the value found on b,
                            // together with end, row and b, indexes BlockTable.
                            int r = RowMap.rows[piece.rank];
                            int blocker = occupied[r][b];
                            if (blocker != 0 && BlockTable.blocked[end][r][blocker][b]) {
                                blocked = true;
                                break;
                            }
                        }

                        // attack coverage is only checked while some square is occupied
                        if (piece.file != 5) {
                            // For piece.file 6 only one group is consulted: white when rank is 0,
                            // black when rank is 1; other files try white and then black.
                            // isCovered(start, end) does not depend on b, so the first occupied
                            // square that does not block decides the attack result.
                            if ((piece.file != 6 || piece.rank == 0) && whiteAttacks.isCovered(start, end)) {
                                attacked = true;
                                break;
                            }
                            else if ((piece.file != 6 || piece.rank == 1) && blackAttacks.isCovered(start, end)) {
                                attacked = true;
                                break;
                            }
                        }
                    }
                }

                if (!blocked && !attacked) {
                    
                    // Type is a bit set: 1 when reachable, 2 when attackable; both true gives 1 |
                    // 2 = 3.
                    int type = 0;
                    if (move) { type = 1; }
                    if (attack) { type |= 2; }
                    list.add(new SquarePair(idx++, start, end, type));
                }
            }

            // Each row gets an array of exactly the kept pairs; clearing the list lets the next
            // start begin empty while idx continues.
            moves[start] = list.toArray(new SquarePair[0]);
            list.clear();
        }
    }
    
    /**
     * Nulls in place every pair whose path from its start to its target is crossed by one of
     * squares, and for piece.file 1 every pair blocked by an enemy piece standing on one of
     * squares in the start position. Returns true only when no pair was removed. Array lengths
     * never change.
     */
    public final boolean pruneMoves(int[] squares) {
        boolean wasPruned = true;
        
        for (int s = 0; s <= 63; s++) {
            SquarePair[] move = moves[s];
            
            for (int i = 0; i < move.length; i++) {
                SquarePair p = move[i];
                if (p == null) {
                    continue;
                }
                
                boolean valid = true;
                for (int other : squares) {
                    if (DistanceTable.distances[other][piece.rank][piece.file][s][p.to] > 0) {
                        valid = false;
                        break;
                    }
                    
                    if (piece.file == 1) {
                        int r = RowMap.rows[piece.rank];
                        // For file 1 the blocker value is taken from the start position's data for
                        // square other, and enemy compares that square's colour with piece.rank.
                        int f = StartPosition.START.adjacency[other];
                        int blocker = PieceTable.stateCount[f];
                        boolean enemy = StartPosition.START.colors[other] != piece.rank;
                        if (blocker != 0 && enemy && BlockTable.blocked[p.to][r][blocker][other]) {
                            valid = false;
                            break;
                        }
                    }
                }
                
                if (!valid) {
                    move[i] = null;
                    wasPruned = false;
                }
            }
        }
               
        return wasPruned;
    }

    /**
     * Prunes moves crossed by the added moves and recomputes the
     * distance tables when anything has changed.
     */
    public final void applyMoves(
            List<Move> add, long[] attacks,
            boolean recompute, int safePly,
            long newForward, int castleFiles) {

        // Collects the added moves that survive the skip chain below; these are cleared from the
        // pair table and later passed on to updateTargets.
        List<Move> ranged = new ArrayList<>();
                
        if (piece.file != 5) {
            for (Move m : add) {
                // A move is skipped when it lacks directFlag, its variant maps through
                // PieceTable.stateCount to this piece's file and its piece equals this piece's
                // rank, or when its kind is excluded for this file (file 4: kinds 0 and 1, file 3:
                // kinds 2 and 3, file 6: kind 0).
                if ((m.flags & Move.directFlag) == 0 && piece.file == PieceTable.stateCount[m.variant] && m.piece == piece.rank) {
                    continue;
                }
                else if (piece.file == 4 && (m.kind == 0 || m.kind == 1)) {
                    continue;
                }
                else if (piece.file == 3 && (m.kind == 3 || m.kind == 2)) {
                    continue;
                }
                else if (piece.file == 6 && m.kind == 0) {
                    continue;
                }

                ranged.add(m);

                // Walks backward from m.from and forward from m.to by m.step, bounded only by the
                // index range; for example from 10 with step 8 visits 10 and 2, and to 26 visits
                // 26, 34, 42, 50 and 58.
                for (int s = m.from; s >= 0 && s <= 63; s -= m.step) {
                    clearAttacked(m, s);
                }
                
                for (int s = m.to; s >= 0 && s <= 63; s += m.step) {
                   clearAttacked(m, s);
                }
            }
        }
        
        // Each set bit of newForward empties that square's row; for example 0x100 replaces
        // moves[8] with SquarePair.EMPTY.
        if (newForward != 0) {
            for (int s = 0; s <= 63; s++) {
                if ((newForward & (1L << s)) != 0) {
                    moves[s] = SquarePair.EMPTY;
                }
            }
        }

        if ((castleFiles != 0) && (piece.file == 6)) {
            // rook is 6 for rank 0 and 1 otherwise; only bits 3 to 5 of castleFiles are read, so
            // 0x28 selects files 3 and 5.
            int rook = piece.rank == 0 ? 6 : 1;
            
            for (int file = 3; file <= 5; file++) {

                if ((castleFiles & (1 << file)) != 0) {
                    int start = BoardSquares.rookSquares[rook][file];
                    SquarePair[] pairs = moves[start];
                    
                    for (int i = 0; i < pairs.length; i++) {
                        SquarePair sp = pairs[i];
                        // only plain moves are removed
                        if (sp == null || sp.type != 1) {
                            continue;
                        }
                        
                        pairs[i] = null;
                    }
                }
            }
        }
        
        // Distances are rebuilt when asked, or when pairs may have changed through ranged moves,
        // emptied rows or castling removals.
        if (recompute || ranged.size() > 0 || (newForward != 0) || (castleFiles != 0 && piece.file == 6)) {
            // The index is rebuilt only when the skip chain dropped at least one move, so ranged
            // no longer matches add.
            if (ranged.size() < add.size()) {
                Move.buildIndex(ranged);
            }
            
            updateTargets(safePly, ranged);
        }
    }
    
    /**
     * Nulls every pair in moves[s] that AlignmentTable marks as aligned with the move's from and
     * to squares; a square with no row is left alone.
     */
    private void clearAttacked(Move m, int s) {
        SquarePair[] pairs = moves[s];
        if (pairs == null) return;
        
        for (int i = 0; i < pairs.length; i++) {
            SquarePair sp = pairs[i];
            if (sp == null) {
                continue;
            }
            
            if (AlignmentTable.aligned[sp.from][sp.to][m.from][m.to]) {
                pairs[i] = null;
            }
        }
    }

    /**
     * Applies the same skip chain as applyMoves, since this method can also be called directly,
     * feeds the remaining moves into a new Position, and then rebuilds distances with the bounded
     * pass for file 6 or the plain pass otherwise.
     */
    public final void updateTargets(int safePly, List<Move> ranged) {
        Position pos = new Position();
        for (Move m : ranged) {
            if ((m.flags & Move.directFlag) == 0 && piece.file == PieceTable.stateCount[m.variant] && m.piece == piece.rank) {
                continue;
            }
            else if (piece.file == 4 && (m.kind == 0 || m.kind == 1)) {
                continue;
            }
            else if (piece.file == 3 && (m.kind == 3 || m.kind == 2)) {
                continue;
            }
            else if (piece.file == 6 && m.kind == 0) {
                continue;
            }

            pos.addMove(m);
        }
        
        if (piece.file == 6) {
            computeDistances(safePly, pos);
        } 
        else {
            computeAllDistances(pos);
        }
    }
    
    /**
     * Picks the first step from start toward end: a pair landing on end returns a move at once
     * when its target is on the home rank and null otherwise. Other pairs are scored by
     * expandFrontier. Only pairs whose target lies on the home rank can become the result. Ties
     * between home-rank pairs are merged with Move.intersect.
     */
    public final Move findPath(int start, int end) {
        assert piece.file == 3 || piece.file == 2;

        // 2222 is both the unreached marker in distances and the value expandFrontier returns when
        // it runs out of squares.
        int bestDist = 2222;
        Move bestMove = null;

        // An end that the distance pass never reached has no path, so no search is run.
        if (distances[start][end] == bestDist) {
            return null;
        }

        // File 2 always uses variant 1; otherwise the start square's file splits the board into
        // files 0 to 3 (variant 2) and 4 to 7 (variant 3).
        int variant;
        if (piece.file == 2) {
            variant = 1;
        } else {
            int file = BoardSquares.fileOf[start];
            
            if (file <= 3) { 
                variant = 2;
            } else {
                variant = 3;
            }
        }
        
        // The checker gets no moves, and one shared all-zero array serves as its file, rank and
        // anti-diagonal masks.
        long[] dummy = new long[64];
        PatternChecker checker = new PatternChecker(
                Collections.emptyList(), 
                dummy, dummy, dummy, true);

        for (SquarePair sp: moves[start]) {
            if (sp == null) {
                continue;
            }

            boolean toHome = BoardSquares.rankOf[sp.to] == BoardRanks.homeRank[piece.rank];

            if (sp.to == end) {
                if (toHome) {
                    return Move.of(piece.rank, variant, sp.from, sp.to);
                } 
                
                return null;
            }

            // exclude the start square
            checker.reset();
            checker.hashLow |= (1L << start);
            // An all-ones signature makes every square signed, so the first time end is met
            // expandFrontier returns.
            checker.signature = -1L;
            // The search starts at sp.to with depth 1, so the returned value counts plies after
            // the first step.
            int newDist = expandFrontier(checker, (1L << sp.to), sp.to, end, 1);

            // An unreachable candidate returns 2222, equal to the starting bestDist, so it also
            // takes this tie branch. A non-home tie lowers bestDist by one and clears bestMove, so
            // a later candidate must be strictly shorter to win.
            if (newDist == bestDist) {
                if (toHome) {
                    Move extnd = Move.of(piece.rank, variant, sp.from, sp.to);
                    bestMove = Move.intersect(bestMove, extnd);
                    if (bestMove == null) {
                        bestDist--;
                    }
                } else {
                    bestDist--;
                    bestMove = null;
                }
            }
            else {
                // A shorter non-home candidate sets bestDist one below its own depth; for example
                // a depth of 4 leaves 3, so a home-rank candidate at 4 is ignored, at 3 is merged
                // with null, and at 2 is adopted.
                if (newDist < bestDist) {
                    if (toHome) {
                        bestDist = newDist;
                        bestMove = Move.of(piece.rank, variant, sp.from, sp.to);
                    }
                    else {
                        bestDist = newDist - 1;
                        bestMove = null;
                    }
                }
            }
        }

        return bestMove;
    }

    /**
     * Returns the ply at which end is first reached from start over the given moves, or 2222 when
     * the frontier empties.
     */
    public final int searchDepth(
            int start, int end, ArrayList<Move> moves, long filter) {
        
        Position pos = new Position(moves);
        PatternChecker checker = new PatternChecker(
                moves, 
                pos.getFileMasks(),
                pos.getRankMasks(),
                pos.getAntiDiagonalMasks(),
                true);
        
        // The start square's saved masks are seeded from its own rank and diagonal masks before
        // the first ply.
        checker.savedFiles[start] = checker.rankMasks[start];
        checker.savedRanks[start] = checker.diagonalMasks[start];

        // A filter of -1 signs every square and excludes start from revisiting; any other value
        // becomes the signature and start is not excluded.
        if (filter == -1L) {
            checker.signature = -1L;
            checker.hashLow |= (1L << start);
        } else {
            checker.signature = filter;
        }

        return expandFrontier(checker, (1L << start), start, end, 1);
    }

    /**
     * Runs one ply per loop iteration over the frontier mask and returns the ply at which end is
     * reached through a signed square, or 2222 when no new square is reached. It reads the
     * checker's masks and updates hashLow, hashHigh, signature, files and ranks as it goes.
     */
    private int expandFrontier(
            PatternChecker checker,
            long frontier, int start, int end, int depth) {

        long fromMask = 0;
        long toMask = 0;

        // expand all moves from `start`, followed by all moves
        // from all frontier positions
        while (true) {
            long next = 0; // squares reached in this ply
            long signature = 0; // squares reached from a signed square
            long visited = 0; // squares whose masks were set in this ply
            int lowPos;
            int highPos;
            // At depth 1 only start is scanned and state is not saved; later plies scan all 64
            // squares and save the checker's state first.
            if (depth == 1) {
                lowPos = start;
                highPos = start;
            } else {
                lowPos = 0;
                highPos = 63;
                checker.saveState();
            }
            
            for (int f = lowPos; f <= highPos; f++) {
                if ((frontier & (1L << f)) == 0) {
                    continue;
                }

                for (SquarePair p: moves[f]) {
                    if (p == null) {
                        continue;
                    }
                    int t = p.to;
                    
                    // Squares in hashLow are settled and are never targets again.
                    if ((checker.hashLow & (1L << t)) != 0) {
                        continue; // only check new positions
                    }

                    if (!checker.isCompatible(p)) {
                        continue;
                    }
                      
                    fromMask = Move.fromMaskOf(checker.fingerprint, p);
                    toMask = Move.toMaskOf(checker.fingerprint, p);

                    // A pair is dropped when the source square's saved masks overlap the pair's
                    // masks.
                    long alignedFrom = checker.savedFiles[f] & toMask;
                    long alignedTo = checker.savedRanks[f] & fromMask;
                    if (alignedFrom != 0 || alignedTo != 0) {
                        continue;
                    }
                    
                    // Reaching end only counts when the pair starts or lands on a square already
                    // signed in earlier plies; otherwise the search goes on.
                    if (p.to == end) {
                        // one possible solution
                        if ((checker.signature & (1L << p.from)) != 0  || (checker.signature & (1L << p.to)) != 0 ) {
                            return depth;
                        }
                    }
                    // A target reached from a signed square becomes signed, but only after this
                    // ply, when the local signature is merged into the checker.
                    if ((checker.signature & (1L << p.from)) != 0 ) {
                        signature |= (1L << p.to);
                    }
                    
                    // The target's fileMasks select which of the source's saved masks carry over
                    // to the target.
                    long shiftedFrom = checker.fileMasks[t] & checker.savedFiles[f];
                    long shiftedTo = checker.fileMasks[t] & checker.savedRanks[f];

                    // A square not yet reached in this search: the first pair in the ply sets its
                    // masks and later pairs intersect them, so only bits common to every way of
                    // reaching it in this ply remain.
                    if ((checker.hashHigh &  (1L << t)) == 0) { 
                        if ((visited & (1L << t)) == 0) {
                            checker.files[t] = fromMask | shiftedFrom;
                            checker.ranks[t] = toMask | shiftedTo;
                            visited |= (1L << t);
                        }
                        else {
                            checker.files[t] &= fromMask | shiftedFrom;
                            checker.ranks[t] &= toMask | shiftedTo;
                        }

                        next |= (1L << t);

                        // A square whose masks hold no bits outside its rankMasks and
                        // diagonalMasks, and which is signed, is settled in hashLow.
                        if ((checker.files[t] & (~checker.rankMasks[t])) == 0 && 
                            (checker.ranks[t]  & (~checker.diagonalMasks[t])) == 0) {
                            if (((signature | checker.signature) & (1L << t)) != 0 ) {
                                checker.hashLow |= (1L << t);
                            }
                        }
                    }
                    else {
                        // A square reached in an earlier ply: its new masks are intersected with
                        // the saved ones, so they can only lose bits.
                        if ((visited & (1L << t)) == 0) {
                            checker.files[t] = checker.savedFiles[t] & (fromMask | shiftedFrom);
                            checker.ranks[t] =  checker.savedRanks[t] & (toMask | shiftedTo);
                            visited |= (1L << t);
                        }
                        else {
                            checker.files[t] &= checker.savedFiles[t] & (fromMask | shiftedFrom);
                            checker.ranks[t] &= checker.savedRanks[t] & (toMask | shiftedTo);
                        }

                        // revisit only if the masks changed or the square became signed
                        if (checker.savedFiles[t] != checker.files[t] || checker.savedRanks[t] != checker.ranks[t]
                                || (signature & (1L << t)) != 0 && (checker.signature & (1L << t)) == 0) {
                            next |= (1L << t);

                            if ((checker.files[t] & (~checker.rankMasks[t])) == 0 && 
                            (checker.ranks[t]  & (~checker.diagonalMasks[t])) == 0) {
                                if (((signature | checker.signature) & (1L << t)) != 0 ) {
                                    checker.hashLow |= (1L << t);
                                }
                            }
                        }
                    }
                } 
            }
            
            // No new or changed square in this ply means end cannot be reached.
            if (next == 0L) {
                return 2222;
            }

            // Reached squares and new signatures are published only now, so every pair in a ply
            // sees the same state.
            checker.hashHigh |= next;
            checker.signature |= signature;

            // next level
            depth++;
            // start is no longer read once depth exceeds 1, since later plies scan all squares.
            start = -1;
            frontier = next;
        }
    }
        

    /**
     * Fills distances row by row with propagate, one breadth-first expansion per start square, and
     * makes pathDistances share the same array.
     */
    private void computeAllDistances(Position pos) {

        List<Move> moves2 = pos.getMoves();
        PatternChecker checker = new PatternChecker(
                moves2, 
                pos.getFileMasks(),
                pos.getRankMasks(),
                pos.getAntiDiagonalMasks(),
                true);
        
        for (int start = 0; start <= 63; start++) {
            checker.reset();
            checker.hashLow |= (1L << start);
            // indices aliases the distances row, so propagate writes ply numbers straight into
            // distances.
            checker.indices = distances[start];
            Arrays.fill(checker.indices, 2222);

            // The start's own entry becomes 2 when its row has at least one non-null pair and
            // stays 2222 otherwise; start is in hashLow, so propagate never overwrites it.
            if (moves[start].length > 0) {
                for (SquarePair sp: moves[start]) {
                    if (sp == null) {
                        continue;
                    }
                    
                    checker.indices[start] = 2;
                    break;
                }
            }
            
            checker.savedFiles[start] = checker.rankMasks[start];
            checker.savedRanks[start] = checker.diagonalMasks[start];

            propagate(checker, (1L << start), 1, false);
        }
        
        // pathDistances and distances are the same array from here on.
        pathDistances = distances;
    }

    /**
     * Writes into checker.indices the ply at which each square is first reached, starting at depth
     * and growing by one per ply, until no square is new or changed. Only the first reach sets a
     * square's ply.
     */
    private void propagate(
        PatternChecker checker, 
        long frontier, int depth, boolean cleanup) {

        long fromMask = 0;
        long toMask = 0;

        // expand all moves from all frontier positions, ply by ply
        while (true) {
            long next = 0; // squares reached in this ply
            long visited = 0; // squares whose masks were set in this ply
            // The first call skips saveState as its callers pass false; every later ply saves.
            if (cleanup) {
                checker.saveState();
            }
            for (int f = 0; f <= 63; f++) {
                if ((frontier & (1L << f)) == 0) {
                    continue;
                }
                
                for (SquarePair p: moves[f]) {
                    if (p == null) {
                        continue;
                    }
                    int t = p.to;
                    
                    if ((checker.hashLow & (1L << t)) != 0) {
                        continue; // only check new positions
                    }
                    
                    // A non-strict checker only follows pairs with the move bit, so attack-only
                    // pairs (type 2) are skipped.
                    if (!checker.strict && (p.type & 1) == 0) {
                        continue;
                    }
                    
                    // With counts set, targets whose count is 3333 or more are skipped; with
                    // lastIndex set, attack-only pairs are followed only from squares on that
                    // file.
                    if (checker.counts != null && (checker.counts[t] >= 3333 ||
                            ( (checker.lastIndex != -1) &&  
                            (p.type & 1) == 0 && 
                            (checker.lastIndex != BoardSquares.fileOf[p.from])))) {
                        continue;
                    }
                    
                    fromMask = Move.fromMaskOf(checker.fingerprint, p);
                    toMask = Move.toMaskOf(checker.fingerprint, p);

                    long alignedFrom = checker.savedFiles[f] & toMask;
                    long alignedTo = checker.savedRanks[f] & fromMask;
                    if (alignedFrom != 0 || alignedTo != 0) {
                        continue;
                    }
                    
                    long shiftedFrom = checker.fileMasks[t] & checker.savedFiles[f];
                    long shiftedTo = checker.fileMasks[t] & checker.savedRanks[f];

                    if ((checker.hashHigh &  (1L << t)) == 0) { 
                        if ((visited & (1L << t)) == 0) {
                            checker.files[t] = fromMask | shiftedFrom;
                            checker.ranks[t] = toMask | shiftedTo;
                            visited |= (1L << t);
                        }
                        else {
                            checker.files[t] &= fromMask | shiftedFrom;
                            checker.ranks[t] &= toMask | shiftedTo;
                        }

                        next |= (1L << t);
                        // Every pair that first reaches t in this ply writes the same depth, so
                        // the recorded value is the first ply.
                        checker.indices[t] = depth;
                        if ((checker.files[t] & (~checker.rankMasks[t])) == 0 && 
                            (checker.ranks[t]  & (~checker.diagonalMasks[t])) == 0) {
                            checker.hashLow |= (1L << t);
                        }
                    }
                    else {
                        if ((visited & (1L << t)) == 0) {
                            checker.files[t] = checker.savedFiles[t] & (fromMask | shiftedFrom);
                            checker.ranks[t] =  checker.savedRanks[t] & (toMask | shiftedTo);
                            visited |= (1L << t);
                        }
                        else {
                            checker.files[t] &= checker.savedFiles[t] & (fromMask | shiftedFrom);
                            checker.ranks[t] &= checker.savedRanks[t] & (toMask | shiftedTo);
                        }

                        // revisit only if the masks changed
                        if (checker.savedFiles[t] != checker.files[t] || checker.savedRanks[t] != checker.ranks[t]) {
                            next |= (1L << t);

                            // A square whose masks hold no bits outside its rankMasks and
                            // diagonalMasks is settled in hashLow and is not a target again.
                            if ((checker.files[t] & (~checker.rankMasks[t])) == 0 && 
                            (checker.ranks[t]  & (~checker.diagonalMasks[t])) == 0) {
                                    checker.hashLow |= (1L << t);
                            }
                        }
                    }
                } 
            }
            
            // The loop ends only when a ply reaches no new square and changes no known square's
            // masks.
            if (next == 0L) {
                return;
            }

            checker.hashHigh |= next;

            // next level
            cleanup = true;
            depth++;
            frontier = next;
        }
    }
    
    /**
     * Runs in three passes for piece.file 6: lower bounds counting attack-type steps, true ply
     * distances limited by those bounds, and bounds combined through two predecessor squares into
     * upperBounds and pathDistances. Squares on ranks 0 and 7 are skipped as starts in the first
     * and last pass.
     */
    private void computeDistances(int safePly, Position pos) {
        List<Move> moves2 = pos.getMoves();

        // Non-strict, so propagate inside the lower pass follows plain moves only; attack pairs
        // are expanded by hand below.
        PatternChecker lowerChecker = new PatternChecker(
                moves2, 
                pos.getFileMasks(),
                pos.getRankMasks(),
                pos.getAntiDiagonalMasks(),
                false);
        
        // A private indices array, reused for every start, keeps distances untouched by this pass.
        lowerChecker.indices = new int[64];

        for (int start = 0; start <= 63; start++) {
            int[] lb = lowerBounds[start];
            // 3333 marks a square not reached by the lower pass; outer-rank starts keep a row full
            // of it.
            Arrays.fill(lb, 3333);

            // squares on the outer ranks keep no lower bounds
            if (BoardSquares.rankOf[start] == 0 || BoardSquares.rankOf[start] == 7) {
                continue;
            }

            lb[start] = 0;
            Arrays.fill(lowerChecker.indices, 2222);
            lowerChecker.reset();
            // The start begins at lower depth 0, while every other square is reset to 2222.
            lowerChecker.indices[start] = 0;

            int lowerDepth = 0; 
            long frontier = (1L << start);

            do {
                // Plain moves from the frontier are expanded at the current lower depth.
                propagate(lowerChecker, frontier, lowerDepth, false);
                
                frontier = 0;
                long visited = 0;
                for (int t = 0; t <= 63; t++) {
                    // Every square reached in this round with a ply at or above lowerDepth is
                    // pulled down to lowerDepth, so plain moves add nothing to the bound; squares
                    // from earlier rounds keep their smaller value.
                    if ((lowerChecker.hashHigh & (1L << t)) != 0 && 
                            lowerDepth <= lowerChecker.indices[t] && 
                            lowerChecker.indices[t] < 2222) {
                        
                        lowerChecker.indices[t] = lowerDepth;
                        lb[t] = lowerDepth;
                    }
                }
                
                // With safePly 0 only plain-move reachability at depth 0 is recorded.
                if (lowerDepth >= safePly) {
                    break;
                }
                
                // expand the attacks from the squares reached at this depth
                for (int f = 0; f <= 63; f++) {
                    // Only squares exactly at this depth expand their attack pairs.
                    if (lowerChecker.indices[f] != lowerDepth) {
                        continue;
                    }

                    for (SquarePair sp: moves[f]) {
                        if (sp == null) {
                            continue;
                        }
                        
                        // must be an attack type pair
                        if ((sp.type & 2) == 0) {
                            continue;
                        }
                        
                        long fromMask = Move.fromMaskOf(lowerChecker.fingerprint, sp);
                        long toMask = Move.toMaskOf(lowerChecker.fingerprint, sp);

                        // Attack pairs whose masks overlap the source's saved masks are skipped,
                        // as in the other passes.
                        long alignedFrom = lowerChecker.savedFiles[sp.from] & toMask;
                        long alignedTo = lowerChecker.savedRanks[sp.from] & fromMask;
                        if (alignedFrom != 0 || alignedTo != 0) {
                            continue;
                        }

                        long shiftedFrom = lowerChecker.fileMasks[sp.to] & lowerChecker.savedFiles[sp.from];
                        long shiftedTo = lowerChecker.fileMasks[sp.to] & lowerChecker.savedRanks[sp.from];   

                        // A new square is marked reached at once, gets bound lowerDepth + 1 and
                        // joins the next frontier.
                        if ((lowerChecker.hashHigh &  (1L << sp.to)) == 0) { 
                            if ((visited & (1L << sp.to)) == 0) {
                                lowerChecker.files[sp.to] = fromMask | shiftedFrom;
                                lowerChecker.ranks[sp.to] = toMask | shiftedTo;
                                visited |= (1L << sp.to);
                            }
                            else {
                                lowerChecker.files[sp.to] &= fromMask | shiftedFrom;
                                lowerChecker.ranks[sp.to] &= toMask | shiftedTo;
                            }
                        
                            // Setting hashHigh here, not after the loop, keeps later pairs in this
                            // round from treating the square as new again.
                            lowerChecker.hashHigh |= (1L << sp.to);
                            if ((lowerChecker.files[sp.to] & (~lowerChecker.rankMasks[sp.to])) == 0 && 
                                (lowerChecker.ranks[sp.to]  & (~lowerChecker.diagonalMasks[sp.to])) == 0) {
                                    lowerChecker.hashLow |= (1L << sp.to);
                            }
                            lowerChecker.indices[sp.to] = lowerDepth + 1;
                            lb[sp.to] = lowerDepth + 1;
                            frontier |= (1L << sp.to);
                        }
                        else {
                            // An already reached square only has its masks narrowed and may become
                            // settled; it does not rejoin the frontier.
                            if ((visited & (1L << sp.to)) == 0) {
                                lowerChecker.files[sp.to] = lowerChecker.savedFiles[sp.to] & (fromMask | shiftedFrom);
                                lowerChecker.ranks[sp.to] = lowerChecker.savedRanks[sp.to] & (toMask | shiftedTo);
                            }
                            else {
                                lowerChecker.files[sp.to] &= lowerChecker.savedFiles[sp.to] & (fromMask | shiftedFrom);
                                lowerChecker.ranks[sp.to] &= lowerChecker.savedRanks[sp.to] & (toMask | shiftedTo);
                            }

                            if ((lowerChecker.files[sp.to] & (~lowerChecker.rankMasks[sp.to])) == 0 && 
                                (lowerChecker.ranks[sp.to]  & (~lowerChecker.diagonalMasks[sp.to])) == 0) {
                                lowerChecker.hashLow |= (1L << sp.to);
                            }
                        }
                    }
                }

                // For example, a square needing two attack steps and any number of plain moves
                // ends with lower bound 2.
                lowerDepth++;
            } while (frontier != 0);
                
        }
        
        // use real checker for upper bound
        PatternChecker checker = new PatternChecker(
                moves2, 
                pos.getFileMasks(),
                pos.getRankMasks(),
                pos.getAntiDiagonalMasks(),
                true);
        
        // A strict checker follows both plain and attack pairs, writing true plies into distances.
        for (int start = 0; start <= 63; start++) {
            checker.reset();
            // if max ply is 1, restrict moves
            if (safePly == 1) {
                // With safePly 1, attack-only pairs are followed only from squares on the start
                // square's file.
                checker.lastIndex = BoardSquares.fileOf[start];
            }
            checker.hashLow |= (1L << start);
            // Targets with lower bound 3333 are skipped; an outer-rank start has every bound at
            // 3333, so its distances row stays 2222.
            checker.counts = lowerBounds[start];
            checker.indices = distances[start];
            Arrays.fill(checker.indices, 2222);
            checker.savedFiles[start] = checker.rankMasks[start];
            checker.savedRanks[start] = checker.diagonalMasks[start];
            
            propagate(checker, (1L << start), 1, false);
        }
        
        // combine the bounds through the two diagonal predecessor squares
        int p1;
        int p2;
        // For rank 0 the predecessors of end are s1 = end + 7 and s2 = end - 9; otherwise s1 = end
        // + 9 and s2 = end - 7. For example end 27 with rank 0 gives 34 and 18.
        if (piece.rank == 0) {
            p1 = 9;
            p2 = -7;
        } else {
            p1 = 7;
            p2 = -9;
        }

        for (int start = 0; start <= 63; start++) {
            // only compute paths for non-home positions
            if (BoardSquares.rankOf[start] == 0 || BoardSquares.rankOf[start] == 7) {
                continue; 
            }
            int[] ld = distances[start];
            int[] low = lowerBounds[start];
            int[] path = pathDistances[start];
            int[] up = upperBounds[start];
            
            for (int end = 0; end <= 63; end++) {
                int r = BoardSquares.rankOf[end];

                // Ends on this piece's home rank get both sentinels, 2222 for the path and 3333
                // for the bound.
                if (r == BoardRanks.homeRank[piece.rank]) {
                    // cannot be hit
                    path[end] = 2222;
                    up[end] = 3333;
                    continue;
                }
                else if (r == BoardRanks.pawnRank[piece.rank]) {
                    // Ends on this piece's pawn rank copy the start row's own distance and lower
                    // bound.
                    path[end] =  ld[end];
                    up[end] = low[end];    
                    continue;
                }
                
                int s1 = end - p2; 
                int s2 = end - p1;
                
                // take the bounds directly if start is exactly s1/s2
                if (start == s2) {
                       up[end] = lowerBounds[s2][end];      
                       path[end] = distances[s2][end];    
                        continue;
                }
                if (start == s1) {
                       up[end] = lowerBounds[s1][end]; 
                       path[end] =  distances[s1][end];    
                        continue;
                }

                
                // On file 0 only s1 is used, and on file 7 only s2; sentinels add, so an unreached
                // leg keeps the sum at or above 3333 or 2222.
                if (BoardSquares.fileOf[end] == 0) {
                    up[end] = low[s1] + lowerBounds[s1][end];
                    path[end] = ld[s1] + distances[s1][end];
                    continue;
                }
                if (BoardSquares.fileOf[end] == 7) {
                    up[end] = low[s2] + lowerBounds[s2][end];
                    path[end] = ld[s2] + distances[s2][end];
                    continue;
                }
                
                // Elsewhere each bound is the cheaper of the two routes, start to predecessor plus
                // predecessor to end; for example bounds 1 + 2 and 2 + 2 give 3.
                int b1 = low[s1] + lowerBounds[s1][end];
                int b2 = low[s2] + lowerBounds[s2][end];
                
                int p3 = ld[s1] + distances[s1][end];
                int p4 = ld[s2] + distances[s2][end];
                up[end] = Math.min(b1, b2);
                path[end] = Math.min(p3, p4);
                
            }
        }
    }
    
    @Override
    public String toString() {
        // Lists, when moves exists, each square by name followed by the names of its remaining
        // targets, skipping null pairs.
        StringBuilder sb = new StringBuilder();
        
        if (moves != null) {
            sb.append("M: \n");
            for (int s = 0; s <= 63; s++) {
                sb.append("  " + BoardSquares.squareName(s) + ": ");

                SquarePair[] p = moves[s];
                for (int j = 0; j < p.length; j++) {
                    if (p[j] == null) {
                        continue;
                    }

                    if (j > 0) {
                        sb.append(", ");
                    }
                    sb.append(BoardSquares.squareName(p[j].to));
                }

                sb.append("\n");
            }
        }

        // The piece is printed in brackets before the list.
        return "PAP [" + piece + "" + "]\n" + sb.toString();
    }
}
