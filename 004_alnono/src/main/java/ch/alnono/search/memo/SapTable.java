/*
 * Precomputes and answers layered reachability for one piece's move graph on a 64-square board.
 * Square sets are long bitsets, and move sets are longs whose bit i stands for the i-th entry of
 * generator.getMoves(). The constructor first clears liveMasks bits for graph moves that the
 * generator's moves block or attack, then floods outward from each square with propagate to fill
 * distances and bounds. evaluate and evaluateCached run a similar layered flood with search from
 * one square toward a destination, using the reusable MoveContext and an optional MemoTable.
 * computeMasks fills the four per-piece move masks on first use.
 */
package ch.alnono.search.memo;

import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.chess.moves.Move;
import ch.alnono.chess.moves.Position;
import ch.alnono.commons.bitmask.FlagSymbols;
import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.geometry.BitBoards;
import ch.alnono.commons.geometry.ReachTables;
import ch.alnono.commons.lookup.SquareInfo;
import ch.alnono.commons.notation.Tables;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public final class SapTable implements Serializable {
    public final SquareInfo board;
    public SquarePair[][] moves;
    public SquarePair[][] reverseMoves;
    /**
     * Per square, bit p set means moves out of that square whose SquarePair.piece is p are still
     * usable. Each entry starts with all bits set and only loses bits, so a piece index needs to
     * lie in 0 to 31 to get a bit of its own.
     */
    public int[] liveMasks;
    /**
     * distances[j][k] and bounds[j][k] hold the flood layer at which k was first reached from
     * start j, or 2222 when it never was; the constructor rewrites every row.
     */
    public final int[][] distances;
    public final int[][] bounds;
    private final MemoTable cache;
    public final Position generator;
    /**
     * Indexed by SquarePair.piece, each entry is a bitset over generator moves. attackMask starts
     * at -1, which marks a piece whose four masks computeMasks has not filled yet; the other three
     * start at 0 and mean something only once attackMask is filled.
     */
    public final long[] attackMask;
    public final long[] pinMask;
    public final long[] guardMask;
    public final long[] checkMask;
    /**
     * Reused by every evaluateCached call, so calls on one SapTable must not overlap.
     */
    private final MoveContext context;
    /**
     * Scratch state for the constructor's flood from each square; its lists are loaded once, right
     * after it is created.
     */
    private final MinimalContext minimalContext;
    
    public SapTable(PieceMoveGraph g, Position moveGenerator) {
        // The piece-indexed arrays are sized from FlagSymbols.masks for this piece's file, so
        // every SquarePair.piece used later must be below that size.
        int bits = FlagSymbols.masks[g.piece.file];
        this.attackMask = new long[bits];
        this.pinMask = new long[bits];
        this.guardMask = new long[bits];
        this.checkMask = new long[bits];
        Arrays.fill(attackMask, -1);
        this.board = g.piece;
        this.generator = moveGenerator;
        this.moves = g.moves;
        this.reverseMoves = g.movesAt;
        this.liveMasks = new int[64];
        for (int i = 0; i < 64; i++) this.liveMasks[i] = -1;
        // For file 6 the rows are the graph's own arrays, so the per-square fill below overwrites
        // g.distances and g.hops in place. Other files get private 64 by 64 copies, whose contents
        // are then overwritten as well.
        if (board.file != 6) {
            this.distances = new int[64][64];
            this.bounds = new int[64][64];
            for (int i = 0; i <= 63; i++)
                for (int j = 0; j <= 63; j++) {
                    distances[i][j] = g.distances[i][j];
                    bounds[i][j] = g.hops[i][j];
                }
        }
        else {
            this.distances = g.distances;
            this.bounds = g.hops;
        }
        // Only piece types 2 to 4 memoise search results.
        this.cache = (board.file != 2 && board.file != 3 && board.file != 4) ? null : new MemoTable();
        // Both contexts read this.generator while this object is still being built, so generator
        // must be assigned before these lines.
        this.context = new MoveContext(this);
        this.minimalContext = new MinimalContext(this);
        this.minimalContext.loadLists();
        List regola = generator.getMoves();
        // Prunes liveMasks: each generator move clears, at the squares it concerns, the piece bits
        // of graph moves that it blocks or, for kind 4, whose path attacks its from-square.
        for (int i = 0; i < regola.size(); i++) {
            Move prop = (Move)regola.get(i);
            if (prop.kind == 4) {
                int k = prop.from;
                for (int j2 = 0; j2 <= 63; j2++) {
                    // A kind 4 move affects every square j2 that ReachTables marks as reachable
                    // from the move's from-square for this board's rank and file. At each such
                    // square, a graph move loses its piece bit when its BitBoards.attacks entry
                    // for that from-square is set.
                    if (ReachTables.reachable[board.rank][board.file][k][j2]) {
                        int square = j2;
                        int origin = k;
                        SquarePair[] elements;
                        if ((elements = this.moves[square]) != null) {
                            for (int e = 0; e < elements.length; e++) {
                                SquarePair unit;
                                if ((unit = elements[e]) != null) {
                                    if (BitBoards.attacks[unit.from][unit.to][origin]) {
                                        this.liveMasks[square] &= ~(1 << unit.piece);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Other moves act along a line: the walk goes from prop.from backward by prop.step
                // and from prop.to forward by prop.step, stopping only when the index leaves 0 to
                // 63, so prop.step must be nonzero. Example: from 10, to 26 and step 8 visit 10
                // and 2, then 26, 34, 42, 50 and 58.
                int start = prop.from;
                while (start >= 0 && start <= 63) {
                    removeBlockedMoves(prop, start);
                    start -= prop.step;
                }
                int end = prop.to;
                while (end >= 0 && end <= 63) {
                    removeBlockedMoves(prop, end);
                    end += prop.step;
                }
            }
        }
        // Floods from each start square j in turn; the shared MinimalContext is cleared first so
        // nothing carries over from the previous start.
        for (int j = 0; j <= 63; j++) {
            this.minimalContext.clear();
            this.minimalContext.activeMask |= 1L << j;
            // depthA and depthB alias the rows of distances and bounds, so propagate writes its
            // layers straight into the tables.
            this.minimalContext.depthA = this.distances[j];
            this.minimalContext.depthB = this.bounds[j];
            // 2222 marks an unreached square; search returns the same value when it fails.
            Arrays.fill(this.minimalContext.depthA, 2222);
            Arrays.fill(this.minimalContext.depthB, 2222);
            // The start square is at layer 0 in bounds. In distances it gets 2 only if at least
            // one move out of j still has its piece bit live, and otherwise stays 2222. moves[j]
            // is read here without a null check, so every square needs an array, which may be
            // empty.
            this.minimalContext.depthB[j] = 0;
            if (this.moves[j].length > 0) {
                int target = liveMasks[j];
                SquarePair[] lecture;
                for (int length = (lecture = this.moves[j]).length, i = 0; i < length; i++) {
                    if ((target & 1 << lecture[i].piece) != 0x0) {
                        this.minimalContext.depthA[j] = 2;
                        break;
                    }
                }
            }
            // Layer 1 of propagate reads maskC, maskD and maskE without calling copyMasks, so the
            // start square's masks are seeded here from the generator's rank, anti-diagonal and
            // diagonal masks.
            this.minimalContext.maskC[j] = generator.getRankMasks()[j];
            this.minimalContext.maskD[j] = generator.getAntiDiagonalMasks()[j];
            this.minimalContext.maskE[j] = generator.getDiagonalMasks()[j];
            this.propagate(this.minimalContext, 1L << j, 1);
        }
    }
    
    /**
     * At square target, clears the piece bit of each graph move whose path the given generator
     * move blocks according to BitBoards.blocked; a null move array and null entries are skipped.
     */
    private void removeBlockedMoves(Move origin, int target) {
        SquarePair[] elements;
        if ((elements = this.moves[target]) != null) {
            for (int i = 0; i < elements.length; i++) {
                SquarePair unit;
                if ((unit = elements[i]) != null) {
                    if (BitBoards.blocked[unit.from][unit.to][origin.from][origin.to]) {
                        this.liveMasks[target] &= ~(1 << unit.piece);
                    }
                }
            }
        }
    }
    
    // Expands layer by layer from the given squares until no square changes.
    private void propagate(MinimalContext ctx, long maskIndex, int layer) {
        long nextLevel;
        long trackMask;
        do {
            nextLevel = 0;
            trackMask = 0;
            // From layer 2 on, the next-layer masks written by the previous pass become the
            // current ones; at layer 1 the constructor has already seeded maskC, maskD and maskE.
            if (layer > 1) {
                ctx.copyMasks();
            }
            for (int i = 0; i <= 63; i++) {
                if ((maskIndex & 1L << i) != 0x0) {
                    SquarePair[] current = this.moves[i];
                    int activeCache = liveMasks[i];
                    SquarePair[] elements;
                    for (int length = (elements = current).length, j = 0; j < length; j++) {
                        SquarePair s = elements[j];
                        
                        // A move is followed only while its piece bit is live at i and its
                        // destination is not yet settled in activeMask.
                        if ((activeCache & 1 << s.piece) != 0x0) {
                            if ((ctx.activeMask & 1L << s.to) == 0x0) {
                                if (attackMask[s.piece] == -1) {
                                    this.computeMasks(s);
                                }
                                long influence = attackMask[s.piece];
                                long constraintA;
                                // The move is dropped if the current masks at i share a bit with
                                // the piece's masks: maskD is checked against attackMask, maskC
                                // against pinMask and maskE against checkMask.
                                if ((constraintA = (ctx.maskD[i] & influence)) == 0) {
                                    long constraintB;
                                    long limits = pinMask[s.piece];
                                    if ((constraintB = (ctx.maskC[i] & limits)) == 0) {
                                        long conditions = checkMask[s.piece];
                                        long constraintC;
                                        if ((constraintC = (ctx.maskE[i] & conditions)) == 0) {
                                            // The masks carried to s.to are the piece's own masks
                                            // plus those bits of the current masks at i that are
                                            // also in moveLists[s.to]; guardMask bits are added to
                                            // the maskE part.
                                            long existing1 = ctx.moveLists[s.to] & ctx.maskC[i];
                                            long existing2 = ctx.moveLists[s.to] & ctx.maskD[i];
                                            long constraints = ctx.maskE[i] | guardMask[s.piece];
                                            // changedMask holds every square reached in an earlier
                                            // layer. A square reached for the first time takes
                                            // these masks, intersected across all moves that reach
                                            // it in this layer, and its depth becomes this layer;
                                            // trackMask marks the first write within the layer.
                                            if ((ctx.changedMask & 1L << s.to) == 0x0) {                         
                                                if ((trackMask & 1L << s.to) == 0x0) {
                                                    ctx.maskF[s.to] = (influence | existing1);
                                                    ctx.maskG[s.to] = (limits | existing2);
                                                    ctx.maskH[s.to] = constraints;
                                                    trackMask |= 1L << s.to;
                                                }    
                                                else {
                                                    ctx.maskF[s.to] &= (influence | existing1);
                                                    ctx.maskG[s.to] &= (limits | existing2);
                                                    ctx.maskH[s.to] &= constraints;
                                                }
                                                nextLevel |= 1L << s.to;
                                                ctx.depthA[s.to] = layer;
                                                ctx.depthB[s.to] = layer;
                                                // A square settles in activeMask once maskF and
                                                // maskH lie within blockMasks and maskG lies within
                                                // guardMasks. For example, maskF 0b0101 with
                                                // blockMasks 0b0111 gives 0b0101 & ~0b0111 = 0, so
                                                // maskF passes. Settled squares are never entered
                                                // again.
                                                if ((ctx.maskF[s.to] & ~ctx.blockMasks[s.to]) == 0x0 && (ctx.maskG[s.to] & ~ctx.guardMasks[s.to]) == 0x0 && (ctx.maskH[s.to] & ~ctx.blockMasks[s.to]) == 0x0) {
                                                    ctx.activeMask |= 1L << s.to;
                                                }
                                            }
                                            else {
                                                // A square reached in an earlier layer is
                                                // intersected with its previous masks, so its masks
                                                // can only lose bits, and its depth keeps the layer
                                                // of its first reach.
                                                if ((trackMask & 1L << s.to) == 0x0) {                            
                                                    ctx.maskF[s.to] = ctx.maskC[s.to] & (influence | existing1);
                                                    ctx.maskG[s.to] = ctx.maskD[s.to] & (limits | existing2);
                                                    ctx.maskH[s.to] = ctx.maskE[s.to] & constraints;
                                                    trackMask |= 1L << s.to;
                                                }
                                                else {
                                                    ctx.maskF[s.to] &= ctx.maskC[s.to] & (influence | existing1);
                                                    ctx.maskG[s.to] &= ctx.maskD[s.to] & (limits | existing2);
                                                    ctx.maskH[s.to] &= ctx.maskE[s.to] & constraints;
                                                }
                                                // The square is queued again only if a mask actually
                                                // shrank; because masks never grow, this guarantees
                                                // the loop ends.
                                                if (ctx.maskC[s.to] != ctx.maskF[s.to] || ctx.maskD[s.to] != ctx.maskG[s.to] || ctx.maskE[s.to] != ctx.maskH[s.to]) {
                                                    nextLevel |= 1L << s.to;
                                                    if ((ctx.maskF[s.to] & ~ctx.blockMasks[s.to]) == 0x0 && (ctx.maskG[s.to] & ~ctx.guardMasks[s.to]) == 0x0 && (ctx.maskH[s.to] & ~ctx.blockMasks[s.to]) == 0x0) {
                                                        ctx.activeMask |= 1L << s.to;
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
            }
            // An empty next layer means nothing changed, so the flood for this start square is
            // complete.
            if (nextLevel == 0) {
                break;
            }
            ctx.changedMask |= nextLevel;
            maskIndex = nextLevel;
            ++layer;
        }
        while (true);
    }

    /**
     * Seeds the start square with the generator's rank, anti-diagonal and diagonal masks for
     * square, then delegates to evaluateCached.
     */
    public final int evaluate(int square, int dest, long nodeExclusions, boolean hints, long globalExclusions, int cap) {
        return this.evaluateCached(square, dest, nodeExclusions, hints, globalExclusions, generator.getRankMasks()[square], generator.getAntiDiagonalMasks()[square], generator.getDiagonalMasks()[square], cap);
    }

    /**
     * Returns the layer at which search reaches dest from square, raised to at least cap.
     * nodeExclusions and globalExclusions are square bitsets that a move may not land on;
     * nodeExclusions also rules out moves whose pathMask touches it. hints switches on the
     * stricter target test in search.
     */
    public final int evaluateCached(int square, int dest, long nodeExclusions, boolean hints, long globalExclusions, long nodeSafety, long activeMoves, long pinnedSquares, int cap) {
        int val;
        // A stored value counts as a hit only when it is positive, because lookup returns 0 for a
        // missing entry; search never returns less than 1, so every stored result can hit. lookup
        // and store take their arguments in the same order, which keeps the keys matching.
        // Example: a stored 1 with cap 3 returns 3.
        if (this.cache != null && (val = cache.lookup(square, dest, globalExclusions, nodeExclusions, nodeSafety, activeMoves, pinnedSquares)) > 0) {
            return val < cap ? cap : val;
        }
        // Resets the shared context and seeds only the start square; every other square begins
        // with zero masks.
        this.context.reset(hints);
        this.context.attackedA[square] = nodeSafety;
        this.context.attackedB[square] = activeMoves;
        this.context.pinnedC[square] = pinnedSquares;
        int n;
        // The result is cached before it is raised to at least cap, so the cache stores the
        // uncapped value.
        n = search(1L << square, square, dest, 1, nodeExclusions, globalExclusions);
        if (this.cache != null) {
            this.cache.store(square, dest, globalExclusions, nodeExclusions, nodeSafety, activeMoves, pinnedSquares, n);
        }
        // Example: with cap 3, a search result of 5 is returned as 5, 1 is returned as 3, and 2222
        // is returned as 2222.
        if (n < cap) {
            n = cap;
        }
        return n;
    }

    // Returns the layer at which the target square is reached, or 2222 if it is not.
    private int search(long frontier, int start, int target, int layer, long nodeExclusions, long globalExclusions) {
        long nextLevel;
        long trackMask;
        do {
            nextLevel = (trackMask = 0);
            int last;
            int first;
            // At layer 1 the frontier is just start, so only that square is scanned, using the
            // masks evaluateCached seeded. Later layers copy the previous layer's results into
            // attackedA, attackedB and pinnedC and scan all 64 squares.
            if (layer == 1) {
                last = (first = start);
            }
            else {
                first = 0;
                last = 63;
                this.context.copyMasks();
            }
            for (int i = first; i <= last; ++i) {
                if ((frontier & 1L << i) != 0x0) {
                    SquarePair[] current = this.moves[i];
                    int activeCache = liveMasks[i];
                    SquarePair[] elements;
                    for (int length = (elements = current).length, j = 0; j < length; ++j) {
                        SquarePair pair = elements[j];
                        if (pair != null) {
                            if ((activeCache & 1 << pair.piece) != 0x0) {
                                if ((this.context.activeMask & 1L << pair.to) == 0x0) {
                                    // Destinations in either exclusion set are never entered, but
                                    // only nodeExclusions is also checked against the squares on
                                    // the move's pathMask.
                                    if (((nodeExclusions | globalExclusions) & 1L << pair.to) == 0x0) {
                                        if ((nodeExclusions & pair.pathMask) == 0x0) {
                                            if (this.attackMask[pair.piece] == -1) {
                                                this.computeMasks(pair);
                                            }
                                            long influence = this.attackMask[pair.piece];
                                            long limits   = this.pinMask[pair.piece];
                                            long conditions = this.checkMask[pair.piece];
                                            // These are the same checks as in propagate, with
                                            // attackedB, attackedA and pinnedC in the roles of
                                            // maskD, maskC and maskE. This matches how
                                            // evaluateCached seeds them from the anti-diagonal,
                                            // rank and diagonal masks.
                                            if ((this.context.attackedB[i] & influence) != 0) { 
                                                continue;
                                            }
                                            if ((this.context.attackedA[i] & limits) != 0) { 
                                                continue;
                                            }
                                            if ((this.context.pinnedC[i] & conditions) != 0) { 
                                                continue;
                                            }
                                            // Reaching target ends the search with the current
                                            // layer, before the destination's masks are built. In
                                            // strict mode it also requires moveLists[target] to
                                            // share no bit with pinMask or attackedB[i]; otherwise
                                            // target is handled as an ordinary square and the
                                            // search goes on.
                                            if (pair.to == target && (!this.context.strict || (this.context.moveLists[pair.to] & (limits | this.context.attackedB[i])) == 0x0)) {
                                                return layer;
                                            }

                                            // Masks are carried and squares settle by the same
                                            // rules as in propagate, except that no depths are
                                            // recorded.
                                            long existing1 = this.context.moveLists[pair.to] & this.context.attackedA[i];
                                            long existing2 = this.context.moveLists[pair.to] & this.context.attackedB[i];
                                            long constraints = context.pinnedC[i] | guardMask[pair.piece];
                                            if ((this.context.changedMask & 1L << pair.to) == 0x0) {                            
                                                if ((trackMask & 1L << pair.to) == 0x0) {
                                                    this.context.checksD[pair.to] = (influence | existing1);
                                                    this.context.checksE[pair.to] = (limits | existing2);
                                                    this.context.pinsF[pair.to] = constraints;
                                                    trackMask |= 1L << pair.to;
                                                }    
                                                else {
                                                    this.context.checksD[pair.to] &= (influence | existing1);
                                                    this.context.checksE[pair.to] &= (limits | existing2);
                                                    this.context.pinsF[pair.to] &= constraints;
                                                }
                                                nextLevel |= 1L << pair.to;
                                                if ((this.context.checksD[pair.to] & ~this.context.blockMasks[pair.to]) == 0x0 && (this.context.checksE[pair.to] & ~this.context.guardMasks[pair.to]) == 0x0 && (this.context.pinsF[pair.to] & ~this.context.blockMasks[pair.to]) == 0x0) {
                                                    this.context.activeMask |= 1L << pair.to;
                                                }
                                            }
                                            else {
                                                if ((trackMask & 1L << pair.to) == 0x0) {                            
                                                    this.context.checksD[pair.to] = this.context.attackedA[pair.to] & (influence | existing1);
                                                    this.context.checksE[pair.to] = this.context.attackedB[pair.to] & (limits | existing2);
                                                    this.context.pinsF[pair.to] = this.context.pinnedC[pair.to] & constraints;
                                                    trackMask |= 1L << pair.to;
                                                }
                                                else {
                                                    this.context.checksD[pair.to] &= this.context.attackedA[pair.to] & (influence | existing1);
                                                    this.context.checksE[pair.to] &= this.context.attackedB[pair.to] & (limits | existing2);
                                                    this.context.pinsF[pair.to] &= this.context.pinnedC[pair.to] & constraints;
                                                }
                                                if (this.context.attackedA[pair.to] != this.context.checksD[pair.to] || this.context.attackedB[pair.to] != this.context.checksE[pair.to] || this.context.pinnedC[pair.to] != this.context.pinsF[pair.to]) {
                                                    nextLevel |= 1L << pair.to;
                                                    if ((this.context.checksD[pair.to] & ~this.context.blockMasks[pair.to]) == 0x0 && (this.context.checksE[pair.to] & ~this.context.guardMasks[pair.to]) == 0x0 && (this.context.pinsF[pair.to] & ~this.context.blockMasks[pair.to]) == 0x0) {
                                                        this.context.activeMask |= 1L << pair.to;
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
            }
            // 2222 signals that dest cannot be reached under these exclusions.
            if (nextLevel == 0) {
                return 2222;
            }
            this.context.changedMask |= nextLevel;
            ++layer;
            frontier = nextLevel;
        }
        while (true);
    }
    
    /**
     * Builds the four move bitsets for s's piece by testing s against every generator move i and
     * setting bit i. The results are stored per piece index, so every SquarePair with that piece
     * reuses them. Only the first 64 moves get distinct bits, since a long shift uses the index
     * modulo 64.
     */
    public final void computeMasks(SquarePair s) {
        List regola = generator.getMoves();
        long newConstraint = 0;
        long newLimit = 0;
        long newCondition = 0;
        long newProhibition = 0;
        for (int i = 0; i < regola.size(); ++i) {
            Move prop = (Move)regola.get(i);
            // A move without directFlag goes into attackMask when s ends on the move's from-square
            // or the BitBoards.between table relates the two paths. The same tests, with the
            // move's from and to swapped, decide pinMask.
            if ((prop.flags & Move.directFlag) == 0x0) {  
                if (s.to == prop.from || 
                          ((s.from != prop.from) && 
                          (BitBoards.between[s.from][prop.from][s.to][prop.to])) || 
                          (BitBoards.between[prop.to][s.from][prop.from][s.to])) {
                    newConstraint |= 1L << i; 
                }
            }
            if ((prop.flags & Move.directFlag) == 0x0) {
                if (s.to == prop.to || 
                          ((s.from != prop.to) && 
                          (BitBoards.between[s.from][prop.to][s.to][prop.from])) || 
                          (BitBoards.between[prop.from][s.from][prop.to][s.to])) {
                    newLimit |= 1L << i;
                }
            }   
            // A move with immediateFlag goes into guardMask when s's path attacks its from-square,
            // and into checkMask when s's path attacks its to-square.
            if ((prop.flags & Move.immediateFlag) != 0x0) {
                if (BitBoards.attacks[s.from][s.to][prop.from]) {
                    newCondition |= 1L << i;
                }
            }
            if ((prop.flags & Move.immediateFlag) != 0x0) {
                if (BitBoards.attacks[s.from][s.to][prop.to]) {
                    newProhibition |= 1L << i;
                }
            }
        }
        // Writing attackMask replaces the -1 marker, so later callers stop recomputing for this
        // piece.
        this.attackMask[s.piece] = newConstraint;
        this.pinMask[s.piece] = newLimit;
        this.guardMask[s.piece] = newCondition;
        this.checkMask[s.piece] = newProhibition;
    }
    
    @Override
    public final String toString() {
        SquareInfo ki = this.board;
        SapTable matrix = this;
        StringBuilder su = new StringBuilder();
        // Lists each square with the destinations of its live moves only; every moves[i] must be
        // non-null here.
        if (matrix.moves != null) {
            su.append("Moves: \n");
            for (int i = 0; i <= 63; ++i) {
                su.append("  " + Tables.squareName(i) + ": ");
                SquarePair[] units = matrix.moves[i];
                int result = matrix.liveMasks[i];
                for (int j = 0; j < units.length; ++j) {
                    if ((result & 1 << units[j].piece) != 0x0) {
                        if (j > 0) {
                            su.append(", ");
                        }
                        su.append(Tables.squareName(units[j].to));
                    }
                }
                su.append("\n");
            }
        }
        return "SAP [" + ki + "]\n" + su.toString();
    }
}
