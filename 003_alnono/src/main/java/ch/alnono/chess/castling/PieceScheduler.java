/*
 * Runs a two-sided piece-assignment search one step at a time, over per-side pending state,
 * per-side pools of search steps and a shared board. refresh seeds the frame caches, applies
 * capture path patterns when either side has them, clears both pools and calls drain. drain takes
 * the highest-priority pending step from selectNext and runs it, or hands the board to the
 * listener when nothing is pending. submitPiece runs an assignment step directly. Every step run
 * from either place is stored on pieceStack at depth + 1, raises depth while it generates, feeds
 * the shared cycle counter that triggers periodic reports, and has its pool slot released
 * afterwards. requestPiece writes one side's class assignment for rows 8 to 15 onto the board and
 * seekers, returning 2 on a conflict.
 */
package ch.alnono.chess.castling;

import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.VolatileBooleanHolder;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.setup.PieceSetup;
import ch.alnono.chess.moves.PlacementRef;
import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.analysis.cache.PieceFrameCache;
import ch.alnono.core.listener.DefaultSeekingListener;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.solver.io.SeekingListener;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.engine.search.SearchPools;
import ch.alnono.engine.search.seek.action.availability.AvailableCells;
import ch.alnono.chess.engine.search.cage.BishopRookCage;
import ch.alnono.game.finalsquare.FinalSquareAction;
import ch.alnono.game.officers.OfficerFateAction;
import ch.alnono.game.officers.PawnCollisionAction;
import ch.alnono.chess.tactics.pawncapture.PcpAssignFixed;
import ch.alnono.chess.tactics.pawncapture.PcpAssignVSP;
import ch.alnono.engine.search.seek.action.pawnrank.PawnRankAction;
import ch.alnono.board.Board;
import ch.alnono.engine.search.seek.classes.PieceClassSearch;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.pending.PendingState;
import ch.alnono.seek.choice.SeekPartChoices;
import ch.alnono.seek.choice.Seeker;
import ch.alnono.seek.api.SeekMarker;
import ch.alnono.pattern.condition.PathEnforcer;
import ch.alnono.pattern.condition.PpmPattern;

import java.util.ArrayList;

public final class PieceScheduler {
    public final AlnonoParameters params;
    public final StrategyAnalysis analysis;
    public final Board layout;
    /**
     * Per-side search nodes built from the same copied square list; each node's parent is set to
     * the other side's node.
     */
    public final SearchNode[] seekers;
    /**
     * Index of the top entry on pieceStack; -1 when no step is running, so the next step is always
     * stored at depth + 1.
     */
    private int depth;
    /**
     * Steps being generated, indexed by nesting level; the public constructor sizes it to 80, so a
     * store at index 80 or above throws ArrayIndexOutOfBoundsException.
     */
    private AbstractPieceSearch[] pieceStack;
    private PositionHistory reporter;
    /**
     * Pools by side, indexed by a step's colour when its slot is released; handlerZero and
     * handlerOne are the same two objects.
     */
    private SearchPools[] handlers;
    private SearchPools handlerZero;
    private SearchPools handlerOne;
    public final PendingState[] sides;
    public final PendingState firstSide;
    public final PendingState secondSide;
    public final CastlingMove[] sideStates;
    public final ProtectionPattern[] frames;
    /**
     * Piece class per side and row: rows 0 to 7 are copied from PieceSetup.OFFICER_CLASSES, and
     * rows 8 to 15 are written by requestPiece, with 5 used for rows that are unassigned or
     * removed.
     */
    public final int[][] indexMap;
    /**
     * Per-side patterns, with the white one at index 0 and the black one at 1; requestPiece reads
     * thresholds[side].squares without a null check, and the public constructor covers this by
     * substituting created patterns for nulls.
     */
    private PpmPattern[] thresholds;
    /**
     * Steps run, added only in whole blocks of 20000, so the live count is totalCycles plus
     * counter.
     */
    private long totalCycles;
    private int counter;
    /**
     * Completed 20000-step blocks since the last report.
     */
    private int cycleGroups;
    private SeekMarker auxiliary;
    private SeekingListener listener;
    /**
     * Steps returned by selectNext when a side is ready; each is built once here and reused rather
     * than taken from a pool.
     */
    private final PawnCollisionAction timerZero;
    private final PawnCollisionAction timerOne;
    /**
     * Steps returned by selectNext when a side's startIndex is non-zero.
     */
    private BishopRookCage recoveryZero;
    private BishopRookCage recoveryOne;
    public final AvailableCells availability;
    public final Seeker rateModel;
    public final SeekPartChoices scoreModel;
    private ChessUtils coder;
    /**
     * Checked at the start of drain; while its value is true, drain does nothing.
     */
    private VolatileBooleanHolder config;
    public final PieceFrameCache[] caches;

    /**
     * A null pattern is replaced by PpmPattern.create with the side index and null, so thresholds
     * holds no null when built through here; the plan capacity is fixed at 80.
     */
    public PieceScheduler(StrategyAnalysis strategyAnalysis, PpmPattern patternWhite, PpmPattern patternBlack, Seeker seeker, AvailableCells available, PositionHistory positionHistory, VolatileBooleanHolder running, AlnonoParameters alnonoParameters) {
        this(strategyAnalysis, new PpmPattern[]{patternWhite != null ? patternWhite : PpmPattern.create(0, null), patternBlack != null ? patternBlack : PpmPattern.create(1, null)}, 80, seeker, available, positionHistory, running, alnonoParameters);
    }

    /**
     * Builds both sides in dependency order: the pending states first, then the board from them,
     * then the castling moves and seekers from the board, and finally the pools and actions, each
     * of which is given this scheduler and a side index.
     */
    private PieceScheduler(StrategyAnalysis strategyAnalysis, PpmPattern[] searchPatterns, int planCapacity, Seeker seeker, AvailableCells availableCells, PositionHistory reporter, VolatileBooleanHolder running, AlnonoParameters params) {
        this.caches = new PieceFrameCache[2];
        this.config = running;
        this.params = params;
        this.analysis = strategyAnalysis;
        this.thresholds = searchPatterns;
        this.reporter = reporter;
        this.coder = new ChessUtils(params);
        this.rateModel = seeker != null ? seeker : new Seeker(params, strategyAnalysis);
        this.availability = availableCells != null ? availableCells : new AvailableCells(strategyAnalysis);
        this.sides = new PendingState[2];
        this.sides[0] = new PendingState(0, strategyAnalysis);
        this.sides[1] = new PendingState(1, strategyAnalysis);
        this.firstSide = this.sides[0];
        this.secondSide = this.sides[1];
        // The board is created from both pending states, so it has to follow them and precede
        // every object that takes layout.
        this.layout = Board.create(strategyAnalysis, this.sides);
        this.pieceStack = new AbstractPieceSearch[planCapacity];
        this.depth = -1;
        this.sideStates = new CastlingMove[2];
        this.sideStates[0] = new CastlingMove(0, this.layout, this.firstSide);
        this.sideStates[1] = new CastlingMove(1, this.layout, this.secondSide);
        // Only the first 8 entries of each row come from setup; entries 8 to 15 stay 0 until
        // requestPiece assigns them.
        this.indexMap = new int[2][16];
        for (int side = 0; side <= 1; side++) {
            System.arraycopy(PieceSetup.OFFICER_CLASSES[side], 0, this.indexMap[side], 0, 8);
        }
        // Each cache gets pieceFrameCacheSize / numStrategySeekers entries by integer division, so
        // a numStrategySeekers of 0 throws ArithmeticException here.
        this.caches[0] = new PieceFrameCache(0, params.pieceFrameCacheSize / params.numStrategySeekers);
        this.caches[1] = new PieceFrameCache(1, params.pieceFrameCacheSize / params.numStrategySeekers);
        this.seekers = new SearchNode[2];
        // Both seekers receive this same list object, which is a copy of combinedCells.
        ArrayList assignableSquares = new ArrayList<>(strategyAnalysis.combinedCells);
        this.seekers[0] = createSeeker(0, assignableSquares);
        this.seekers[1] = createSeeker(1, assignableSquares);
        this.seekers[0].parent = this.seekers[1];
        this.seekers[1].parent = this.seekers[0];
        this.frames = new ProtectionPattern[2];
        this.handlers = new SearchPools[2];
        this.handlerZero = new SearchPools(0, this);
        this.handlers[0] = this.handlerZero;
        this.handlerOne = new SearchPools(1, this);
        this.handlers[1] = this.handlerOne;
        this.timerZero = new PawnCollisionAction(this, 0);
        this.timerOne = new PawnCollisionAction(this, 1);
        this.recoveryZero = new BishopRookCage(this, 0);
        this.recoveryOne = new BishopRookCage(this, 1);
        this.scoreModel = new SeekPartChoices(this.sides);
    }

    /**
     * Passes the side's own indexMap row array rather than a copy, so requestPiece's later writes
     * to indexMap[side] land in that same array.
     */
    private SearchNode createSeeker(int side, ArrayList assignableSquares) {
        return new SearchNode(this.analysis, this.layout, side, this.sides[side], this.indexMap[side], assignableSquares);
    }

    /**
     * Starts a search: loads both sides' initial frames into the caches, applies capture patterns
     * if there are any, clears both pools, runs drain, and signals the listener when drain
     * returns.
     */
    public final void refresh() {
        this.caches[0].put(this.analysis.combinedCells, this.analysis.sides[0].initialFrame);
        this.caches[1].put(this.analysis.combinedCells, this.analysis.sides[1].initialFrame);
        PpmPattern patternWhite = this.thresholds[0];
        PpmPattern patternBlack = this.thresholds[1];
        // Path enforcement runs only if at least one side's pattern has captures.
        if (patternWhite != null && patternWhite.hasCaptures()
                || patternBlack != null && patternBlack.hasCaptures()) {
            PathEnforcer enforcer = new PathEnforcer(this.thresholds, this.analysis, this.layout);
            int pinnedWhite = enforcer.enforce(0, this.sides[0]);
            int pinnedBlack = enforcer.enforce(1, this.sides[1]);
            // Each seeker is evaluated with the pinned count of the opposite side and the two
            // results are OR-ed; only a combined value of exactly 2 ends refresh before the pools
            // are cleared. For example, 2 and 0 give 2 and return, while 2 and 1 give 3 and carry
            // on.
            long status = this.seekers[0].evaluate(patternWhite, pinnedBlack) | this.seekers[1].evaluate(patternBlack, pinnedWhite);
            if (status == 2) {
                return;
            }
        }
        this.handlerZero.clearAll();
        this.handlerOne.clearAll();
        this.drain();
        if (this.auxiliary != null) {
            SeekMarker markerView = this.auxiliary;
            long cycles = this.totalCycles;
            int counterSnapshot = this.counter;
        }
        // searchDone is reached even when drain returned at once because of the flag.
        if (this.listener != null) {
            SeekingListener listenerRef = this.listener;
            long cycles = this.totalCycles;
            int counterSnapshot = this.counter;
            listenerRef.searchDone();
        }
    }

    /**
     * Runs one assignment step at once, without going through selectNext: a non-negative targetIdx
     * takes a fixed assignment and a negative one a VSP assignment, each from the given side's
     * pool and injected with the same four arguments.
     */
    public final void submitPiece(int side, PlacementRef currentPosition, Node linkage, int targetIdx, int pathIdx) {
        AbstractPieceSearch node;
        if (targetIdx >= 0) {
            if (side == 0) {
                PcpAssignFixed assign = this.handlerZero.fixedPcpAssign();
                node = assign;
                assign.inject(currentPosition, linkage, targetIdx, pathIdx);
            } else {
                PcpAssignFixed assign = this.handlerOne.fixedPcpAssign();
                node = assign;
                assign.inject(currentPosition, linkage, targetIdx, pathIdx);
            }
        } else if (side == 0) {
            PcpAssignVSP entry = this.handlerZero.vspPcpAssign();
            node = entry;
            entry.inject(currentPosition, linkage, targetIdx, pathIdx);
        } else {
            PcpAssignVSP entry = this.handlerOne.vspPcpAssign();
            node = entry;
            entry.inject(currentPosition, linkage, targetIdx, pathIdx);
        }
        // Stored before depth is raised, so the step sits one level above its caller while it
        // generates.
        this.pieceStack[this.depth + 1] = node;
        // cycles are totalled in blocks of 20000; metrics are reported after the configured number of blocks
        if (++this.counter == 20000) {
            this.totalCycles += (long) this.counter;
            this.counter = 0;
            // With collectSeekPartMetricsAfterXCycles set to 5, report runs once every 100000
            // steps; steps from drain count as well, since both methods share these counters.
            if (++this.cycleGroups == this.params.collectSeekPartMetricsAfterXCycles) {
                this.cycleGroups = 0;
                this.report();
            }
        }
        // depth is raised only around generate, so a report made inside it sees this step as the
        // top entry; an exception from generate leaves depth raised and the slot unreleased.
        ++this.depth;
        node.generate();
        --this.depth;
        // The slot goes back to the pool picked by the step's own colour, keyed by its move type.
        SearchPools pool = this.handlers[node.colour];
        PcpAssignVSP entry = (PcpAssignVSP) node;
        pool.releaseSlot(node.moveType);
    }

    /**
     * Runs the highest-priority pending step once, or, if no step is pending, passes the board to
     * the listener as a solution.
     */
    public final void drain() {
        // While the flag is set nothing runs, not even the solution callback.
        if (config.value) {
            return;
        }
        AbstractPieceSearch node = this.selectNext();
        if (node != null) {
            // Same stack, counter and depth handling as in submitPiece.
            this.pieceStack[this.depth + 1] = node;
            if (++this.counter == 20000) {
                this.totalCycles += (long) this.counter;
                this.counter = 0;
                if (++this.cycleGroups == this.params.collectSeekPartMetricsAfterXCycles) {
                    this.cycleGroups = 0;
                    this.report();
                }
            }
            ++this.depth;
            node.generate();
            --this.depth;
            // Only one step is run per call; drain itself does not loop.
            this.handlers[node.colour].releaseSlot(node.moveType);
            return;
        }
        try {
            if (this.thresholds[0] != null) {
                PpmPattern pattern = this.thresholds[0];
            }
            if (this.thresholds[1] != null) {
                PpmPattern pattern = this.thresholds[1];
            }
            if (this.auxiliary != null) {
                SeekMarker markerView = this.auxiliary;
            }
            if (this.listener != null) {
                // selectNext returned null, which means every pending check failed, so the current
                // board is handed over.
                this.listener.solutionFound(this.layout);
            }
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped in a
            // RuntimeException with an empty message.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("", e);
        }
    }

    /**
     * Returns the first pending step in a fixed priority order, trying side 0 before side 1 at
     * each level, or null when nothing is pending. Fixed and VSP assignments and vmtl searches
     * come from the opposite side's pool: handlerOne serves the first side's pending work and
     * handlerZero serves the second side's.
     */
    private AbstractPieceSearch selectNext() {
        if (this.firstSide.pendingPpm) {
            return this.handlerZero.ppmSearch();
        }
        if (this.secondSide.pendingPpm) {
            return this.handlerOne.ppmSearch();
        }
        int i = 0;
        // A fixed assignment is pending while pendingFpcpi is a valid index into pendingFpcp; for
        // a length of 4, values 0 to 3 qualify and -1 or 4 do not. The pooled step is reset before
        // it is returned.
        if ((i = this.firstSide.pendingFpcpi) >= 0 && i < this.firstSide.pendingFpcp.length) {
            PcpAssignFixed fixed = this.handlerOne.fixedPcpAssign();
            fixed.reset();
            return fixed;
        }
        if ((i = this.secondSide.pendingFpcpi) >= 0 && i < this.secondSide.pendingFpcp.length) {
            PcpAssignFixed fixed = this.handlerZero.fixedPcpAssign();
            fixed.reset();
            return fixed;
        }
        if (this.firstSide.pendingApsmtPs) {
            return this.handlerZero.apsmtPsSearch();
        }
        if (this.secondSide.pendingApsmtPs) {
            return this.handlerOne.apsmtPsSearch();
        }
        // Any pending eb or cah flag takes precedence over every later check; the nested ifs send
        // side 0's flags to handlerZero.ebSearch at the bottom, and side 1's to
        // handlerOne.ebSearch, with side 0 checked first.
        if (!this.firstSide.ebFlags.pendingEb && !this.firstSide.ebFlags.pendingCah) {
            if (!this.secondSide.ebFlags.pendingEb && !this.secondSide.ebFlags.pendingCah) {
                if (this.firstSide.pendingFlag) {
                    return this.handlerZero.flagSearch();
                }
                if (this.secondSide.pendingFlag) {
                    return this.handlerOne.flagSearch();
                }
                if (this.firstSide.pendingBits != 0) {
                    return this.handlerZero.bitsSearch();
                }
                if (this.secondSide.pendingBits != 0) {
                    return this.handlerOne.bitsSearch();
                }
                if (this.firstSide.startIndex != 0) {
                    return this.recoveryZero;
                }
                if (this.secondSide.startIndex != 0) {
                    return this.recoveryOne;
                }
                if (!this.firstSide.pendingVmtl.isEmpty()) {
                    return this.handlerOne.vmtlSearch();
                }
                if (!this.secondSide.pendingVmtl.isEmpty()) {
                    return this.handlerZero.vmtlSearch();
                }
                if (!this.firstSide.pendingPcpl.isEmpty()) {
                    PcpAssignVSP entry = this.handlerOne.vspPcpAssign();
                    entry.reset();
                    return entry;
                }
                if (!this.secondSide.pendingPcpl.isEmpty()) {
                    PcpAssignVSP entry = this.handlerZero.vspPcpAssign();
                    entry.reset();
                    return entry;
                }
                if (!this.firstSide.pendingPol.isEmpty()) {
                    return this.handlerZero.polSearch();
                }
                if (!this.secondSide.pendingPol.isEmpty()) {
                    return this.handlerOne.polSearch();
                }
                if (!this.firstSide.pendingPmtWicpl.isEmpty()) {
                    return this.handlerZero.pmtWicplSearch();
                }
                if (!this.secondSide.pendingPmtWicpl.isEmpty()) {
                    return this.handlerOne.pmtWicplSearch();
                }
                if (!this.firstSide.pendingVmtUsl.isClear()) {
                    return this.handlerZero.vmtUslSearch();
                }
                if (!this.secondSide.pendingVmtUsl.isClear()) {
                    return this.handlerOne.vmtUslSearch();
                }
                // A pendingCs of 100 is handled apart: values from 0 to 99 and above 100 give a cs
                // search, 100 gives a cs complete search, and negative values give neither.
                if (this.firstSide.pendingCs >= 0 && this.firstSide.pendingCs != 100) {
                    return this.handlerZero.csSearch();
                }
                if (this.secondSide.pendingCs >= 0 && this.secondSide.pendingCs != 100) {
                    return this.handlerOne.csSearch();
                }
                if (this.firstSide.pendingCs == 100) {
                    return this.handlerZero.csCompleteSearch();
                }
                if (this.secondSide.pendingCs == 100) {
                    return this.handlerOne.csCompleteSearch();
                }
                // Column 0 of each side triggers a king rank search when its rank is from 26 to 29
                // inclusive.
                AbstractPath square = this.layout.squares[0][0];
                if (26 <= square.rank && square.rank <= 29) {
                    return this.handlerZero.kingRankSearch();
                }
                square = this.layout.squares[1][0];
                if (26 <= square.rank && square.rank <= 29) {
                    return this.handlerOne.kingRankSearch();
                }
                // The first column from 1 to 7 whose tag is -3 is handed to an officer fate step.
                for (int col = 1; col < 8; ++col) {
                    square = this.layout.squares[0][col];
                    if (square.tag == -3) {
                        OfficerFateAction action = this.handlerZero.officerFateAction();
                        action.setSquare(col);
                        return action;
                    }
                }
                for (int col = 1; col < 8; ++col) {
                    square = this.layout.squares[1][col];
                    if (square.tag == -3) {
                        OfficerFateAction action = this.handlerOne.officerFateAction();
                        action.setSquare(col);
                        return action;
                    }
                }
                // Columns 1 to 15 are checked side 0 then side 1 within each column, so an
                // incomplete column 1 of side 1 is chosen ahead of an incomplete column 2 of side
                // 0.
                for (int col = 1; col <= 15; ++col) {
                    if (!(square = this.layout.squares[0][col]).complete) {
                        FinalSquareAction action = this.handlerZero.finalSquareAction();
                        action.setColumn(col);
                        return action;
                    }
                    if ((square = this.layout.squares[1][col]).complete) continue;
                    FinalSquareAction action = this.handlerOne.finalSquareAction();
                    action.setColumn(col);
                    return action;
                }
                if (this.firstSide.pendingMask != 0) {
                    return this.handlerZero.maskSearch();
                }
                if (this.secondSide.pendingMask != 0) {
                    return this.handlerOne.maskSearch();
                }
                for (int col = 8; col <= 15; ++col) {
                    square = this.layout.squares[0][col];
                    // A column is skipped unless its rank is at least 290 or lies from 16 to 23;
                    // for example, 20 and 300 select it, while 10 and 100 do not.
                    if (square.rank < 290 && (square.rank < 16 || square.rank > 23)) continue;
                    PawnRankAction rankAction = this.handlerZero.pawnRankAction();
                    rankAction.selectPiece(col);
                    return rankAction;
                }
                for (int col = 8; col <= 15; ++col) {
                    square = this.layout.squares[1][col];
                    if (square.rank < 290 && (square.rank < 16 || square.rank > 23)) continue;
                    PawnRankAction rankAction = this.handlerOne.pawnRankAction();
                    rankAction.selectPiece(col);
                    return rankAction;
                }
                // Timer steps are tried last and are the shared instances, not pool entries.
                if (this.firstSide.ready) {
                    return this.timerZero;
                }
                if (this.secondSide.ready) {
                    return this.timerOne;
                }
                return null;
            }
            return this.handlerOne.ebSearch();
        }
        return this.handlerZero.ebSearch();
    }

    /**
     * Passes the live stack, the current depth and the block-rounded total; at both call sites
     * counter has just been reset to 0, so the total is exact when reported.
     */
    private void report() {
        this.reporter.update(this.pieceStack, this.depth, this.totalCycles);
    }

    public final void setListener(DefaultSeekingListener seekingListener) {
        this.listener = seekingListener;
    }

    /**
     * Applies a class assignment for one side. It stores target as the side's frame, sorts
     * surviving rows into six class buckets, and updates the rank and tag of rows 8 to 15 on the
     * board. It then hands each bucket to its class search and returns the seeker's init result,
     * or returns 2 as soon as a conflict is found. Tag changes made before an early 2 stay applied
     * and have been passed to accumulator; rank resets are not passed.
     */
    public final long requestPiece(int side, ProtectionPattern target, UndoLog accumulator) {
        PieceClassSearch[] slots = this.seekers[side].slots;
        this.frames[side] = target;
        // Buckets are indexed by class 0 to 5, each created with an argument of 11.
        IntList[] classBuckets = new IntList[6];
        for (int itr = 0; itr < classBuckets.length; ++itr) {
            classBuckets[itr] = new IntList(11);
        }
        for (int row = 0; row < 8; ++row) {
            // A set bit at the row's position in removedMask excludes that row; for example,
            // removedMask 5 drops rows 0 and 2.
            if ((this.analysis.sides[side].removedMask & 1 << row) != 0) continue;
            classBuckets[PieceSetup.OFFICER_CLASSES[side][row]].push(row);
        }
        for (int row = 8; row <= 15; ++row) {
            int code;
            if ((this.analysis.sides[side].removedMask & 1 << row) == 0) {
                // A code of -1 means no class, which maps to class 5.
                if ((code = target.codes[row]) == -1) {
                    this.indexMap[side][row] = 5;
                    classBuckets[5].push(row);
                    continue;
                }
                this.indexMap[side][row] = code;
                classBuckets[code].push(row);
                continue;
            }
            // Removed pawn rows still get class 5 in indexMap but are kept out of every bucket.
            this.indexMap[side][row] = 5;
        }
        // This loop also covers removed rows.
        for (int row = 8; row <= 15; ++row) {
            AbstractPath departure = this.layout.squares[side][row];
            int code = target.codes[row];
            AbstractPath limit = this.thresholds[side].squares[row];
            // Ranks from 34 to 289 are kept; any other rank is recomputed from the row and code,
            // merged with the pattern square's rank when the pattern has a square for this row.
            if (departure.rank < 34 || departure.rank > 289) {
                int score = 0;
                if (limit == null) {
                    if (code == -1) {
                        score = Symbol.DEFAULT_RANK[row];
                    } else {
                        score = Symbol.CLASS_RANK[row][code];
                    }
                } else if (code == -1) {
                    score = Symbol.MERGED_RANK[limit.rank][Symbol.DEFAULT_RANK[row]];
                } else {
                    score = Symbol.MERGED_RANK[limit.rank][Symbol.CLASS_RANK[row][code]];
                }
                departure.resetRank(score);
            }
            // 2 marks an assignment that contradicts the current tags
            if (code == -1) {
                // An unassigned row needs a tag other than -1: tags of 0 and above are left alone,
                // and any other negative tag, such as -3, becomes -2, with the row and old tag
                // recorded as a release.
                if (departure.tag == -1) {
                    return 2;
                }
                if (departure.tag >= 0) continue;
                int detected = departure.tag;
                departure.tag = -2;
                accumulator.recordRelease(row, detected);
                continue;
            }
            // An assigned row conflicts with tag -2 or any non-negative tag; otherwise the
            // square's depth and old tag are recorded and the tag becomes -1, even when it was
            // already -1.
            if (departure.tag == -2 || departure.tag >= 0) {
                return 2;
            }
            accumulator.recordAssign(departure.depth, departure.tag);
            departure.tag = -1;
        }
        AbstractPath[] grid = this.layout.squares[side];
        // Class searches run in order from 0 to 5; a 2 from evaluateFor stops the loop before that
        // class receives its bucket, so later classes are left untouched.
        for (int cls = 0; cls < 6; ++cls) {
            PieceClassSearch seekNode = slots[cls];
            if (seekNode.evaluateFor(target, accumulator) == 2) {
                return 2;
            }
            seekNode.costA = classBuckets[cls].toArray();
            seekNode.applyMoves(grid);
        }
        // Reached only when no row and no class reported a conflict.
        return this.seekers[side].init();
    }

    /**
     * Accepts any layout when the side has no pattern, and otherwise only a layout that the
     * pattern matches.
     */
    public final boolean canAccept(int side, ProtectionPattern layout) {
        if (this.thresholds[side] != null && !this.thresholds[side].matches(layout)) {
            return false;
        }
        return true;
    }
}
