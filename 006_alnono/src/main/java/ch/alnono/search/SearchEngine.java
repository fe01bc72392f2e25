/*
 * Runs a proof search over one PieceGraph. prepare installs the graph and resets shared state;
 * computeCounts writes each path step's move cost and block mask and derives each side's spare
 * moves; search runs an initial phase and a path finder and, when both succeed, resolveCycles.
 * resolveCycles runs a fixed chain of checks, where a -1 code leads to reject through
 * resultHandler and -2 to a signal through outcome, then repeats propagation steps until none
 * reports a change, and finally probes and emits. Almost every component is built on the same
 * SearchState, which is how they share data. prepare must come before computeCounts or search,
 * since they read the graph it sets.
 */
package ch.alnono.search;

import ch.alnono.commons.list.Link;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.pieces.PieceIndex;
import ch.alnono.model.chess.distance.DistanceTable;
import ch.alnono.model.problem.context.ProblemContext;
import ch.alnono.solver.graph.model.path.PathNode;
import ch.alnono.solver.graph.model.path.PiecePath;
import ch.alnono.solver.graph.model.set.PieceGraph;
import ch.alnono.solver.proof.search.checks.BlockRule;
import ch.alnono.solver.proof.search.checks.CycleData;
import ch.alnono.solver.proof.search.checks.EdgeChecker;
import ch.alnono.solver.proof.search.checks.LaneRule;
import ch.alnono.solver.proof.search.checks.Probe;
import ch.alnono.solver.proof.search.checks.VertexIndex;
import ch.alnono.solver.proof.search.outcome.Outcome;
import ch.alnono.b.a.b.edge.PathInspector;
import ch.alnono.solver.proof.search.paths.ReachedPaths;
import ch.alnono.solver.proof.search.result.ResultSink;
import ch.alnono.solver.proof.search.rules.CollisionResolver;
import ch.alnono.solver.proof.search.rules.MoveCounter;
import ch.alnono.solver.proof.search.rules.MoveGenerator;
import ch.alnono.solver.proof.search.rules.PathFinder;
import ch.alnono.solver.proof.search.rules.PathLimits;
import ch.alnono.solver.proof.search.rules.TempoCheck;
import ch.alnono.solver.proof.search.rules.ZoneMap;
import ch.alnono.solver.proof.search.rules.cycles.CycleEnumerator;
import ch.alnono.solver.proof.search.rules.cycles.routes.RouteFinder;
import ch.alnono.solver.proof.shared.SolverListener;
import ch.alnono.solver.proof.shared.cache.PieceCache;
import ch.alnono.solver.proof.shared.moves.MoveSequence;
import ch.alnono.solver.proof.shared.moves.PieceQueue;
import ch.alnono.solver.proof.shared.moves.ScoreTable;
import ch.alnono.solver.proof.shared.moves.SharedQueueData;

public final class SearchEngine {
    private final ProblemContext context;
    private final AlnonoParameters parameters;
    /**
     * Fixed at construction from the parameters and the solution length; when false, resolveCycles
     * never calls the cycle enumerator and ignores its hasCycle result.
     */
    private final boolean advancedCycleDetection;
    /**
     * Null until prepare runs; computeCounts and resolveCycles dereference it, so prepare must be
     * called first.
     */
    private PieceGraph graph;
    private final SearchState board;
    private final PathFinder pathFinder;
    private final InitialPhase phaseOne;
    private final PieceOrder pieceOrder;
    private final BlockerAnalysis blockers;
    private final CycleFinder cycleFinder;
    private final RouteScanner scanner;
    private final CollisionResolver collisionResolver;
    private final MoveGenerator moveGenerator;
    private final MoveCounter counter;
    private final PathLimits pathLimits;
    private final ZoneMap zoneMap;
    private final ScoreTable scoreTable;
    private final MoveSequence workStack;
    private final SafetyCheck safeCheck;
    private final CycleEnumerator cycleEnumerator;
    private final CycleData cycleSource;
    private final EdgeChecker edgeChecker;
    private final StepCounter stepCounter;
    private final CheckTracker checkBoard;
    private final Ledger ledger;
    private final TempoCheck timer;
    private final Probe probe;
    private final Bucket bucket;
    private final ResultSink resultSink;
    private final RouteFinder routeFinder;
    private final BlockRule blockRule;
    private final LaneRule laneRule;
    private final LinkFinder linkFinder;
    private final PathInspector pairRule;
    private final VertexIndex vertexIndex;
    /**
     * Gives each search call its own MoveStack; search acquires one on entry and releases it on
     * exit.
     */
    private final FramePool frames;
    private final ForceSolver forceSolver;
    private final PieceQueue[] pieceQueues;
    private final ReachedPaths[] reached;
    private final ResultHandler resultHandler;
    private final Outcome outcome;

    /**
     * Builds one PieceCache per side, with indices 0 and 1, both sized by
     * parameters.pieceCacheSize.
     */
    public SearchEngine(ProblemContext context, SolverListener listener, AlnonoParameters parameters) {
        this(
            context,
            listener,
            parameters,
            new PieceCache[] { new PieceCache(0, parameters.pieceCacheSize), new PieceCache(1, parameters.pieceCacheSize) }
        );
    }

    private SearchEngine(ProblemContext context, SolverListener listener, AlnonoParameters parameters, PieceCache[] cache) {
        this.context = context;
        this.parameters = parameters;
        board = new SearchState(this.context, cache[0], cache[1]);
        resultHandler = new ResultHandler(board, listener);
        this.pairRule = new PathInspector(board);
        reached = new ReachedPaths[2];
        reached[0] = new ReachedPaths(0, pairRule.getFixedPaths(0));
        reached[1] = new ReachedPaths(1, pairRule.getFixedPaths(1));
        // The inspector's fixed paths were needed to build both ReachedPaths, so the array can
        // only be handed back to it once both entries exist.
        pairRule.reachedPaths = reached;
        this.outcome = new Outcome(this, board);
        this.bucket = new Bucket(board);
        this.vertexIndex = new VertexIndex(board);
        this.probe = new Probe(parameters, board, outcome, vertexIndex);
        this.timer = new TempoCheck(board);
        // The path finder receives resolveCycles as a callback, so that method is reachable from
        // inside the path finder as well as from search.
        this.pathFinder = new PathFinder(board, outcome, this::resolveCycles);
        this.workStack = new MoveSequence();
        this.phaseOne = new InitialPhase(this.context, board, reached, parameters);
        this.pieceQueues = new PieceQueue[2];
        // A single SharedQueueData instance backs the queues of both sides.
        SharedQueueData shared = new SharedQueueData();
        pieceQueues[0] = new PieceQueue(0, shared);
        pieceQueues[1] = new PieceQueue(1, shared);
        // board holds references to the same queue array and work stack, so the resets done in
        // prepare and search are seen through board as well.
        board.pieceQueues = pieceQueues;
        board.moveSequence = workStack;
        checkBoard = new CheckTracker(board, outcome.status);
        this.laneRule = new LaneRule(board, outcome.status);
        scoreTable = new ScoreTable();
        this.cycleEnumerator = new CycleEnumerator(board, outcome);
        PieceTracker tracker = new PieceTracker(board, bucket, outcome.status);
        pieceOrder = new PieceOrder(board, tracker, pieceQueues, outcome.status);
        this.zoneMap = new ZoneMap(workStack, board.context.problem);
        cycleSource = new CycleData(board);
        this.cycleFinder = new CycleFinder(board, scoreTable, cycleSource, outcome.status);
        this.scanner = new RouteScanner(board, scoreTable, outcome.status);
        this.resultSink = new ResultSink(board, resultHandler, outcome, vertexIndex);
        this.collisionResolver = new CollisionResolver(this.context, board, zoneMap, scoreTable, parameters, workStack, outcome.status, cycleSource, resultSink);
        this.pathLimits = new PathLimits(this.context, board, zoneMap);
        this.moveGenerator = new MoveGenerator(board, zoneMap);
        this.counter = new MoveCounter(this.context, board, zoneMap);
        this.blockers = new BlockerAnalysis(board, scoreTable);
        this.safeCheck = new SafetyCheck(board, outcome.status, cycleSource);
        this.edgeChecker = new EdgeChecker(board, outcome.status);
        this.stepCounter = new StepCounter(board, outcome.status, cycleSource);
        this.ledger = new Ledger(board);
        this.blockRule = new BlockRule(board, outcome.status);
        this.routeFinder = new RouteFinder(board, outcome, cycleSource);
        this.linkFinder = new LinkFinder(board, outcome.status, cycleSource);
        this.frames = new FramePool();
        forceSolver = new ForceSolver(board, outcome);
        // Mode off disables the feature, on enables it, and any other value enables it only for
        // solutions of 28 plies or more; for example default with 30 plies gives true, and default
        // with 20 plies gives false.
        boolean enableAdvanced = !parameters.advancedCycleDetectionMode.equals("off")
            && (parameters.advancedCycleDetectionMode.equals("on") || board.context.problem.solutionLength.plies() >= 28);
        this.advancedCycleDetection = enableAdvanced;
    }

    /**
     * Installs the graph on the engine, the board and every component that keeps its own
     * reference, then clears the queues, cycle data and result state so that a new graph starts
     * from empty state.
     */
    public final SearchEngine prepare(PieceGraph graph) {
        this.graph = graph;
        this.board.graph = graph;
        pieceQueues[0].clear();
        pieceQueues[1].clear();
        bucket.clear();
        pieceOrder.prepare(graph);
        collisionResolver.graph = graph;
        moveGenerator.graph = graph;
        phaseOne.prepare(graph);
        // -1 marks the work stack as empty, the same convention MoveStack.clear uses.
        workStack.top = -1;

        // Reset the per-side cycle data
        CycleData data = cycleSource;
        // Targets go back to -1, while counts, flags and totals go back to zero or false for both
        // sides.
        data.targets[0] = -1;
        data.targets[1] = -1;
        data.firstCounts[0] = 0;
        data.firstCounts[1] = 0;
        data.secondCounts[0] = 0;
        data.secondCounts[1] = 0;
        data.firstFlags[0] = false;
        data.firstFlags[1] = false;
        data.secondFlags[0] = false;
        data.secondFlags[1] = false;
        data.totals[0] = 0;
        data.totals[1] = 0;
        // Eight piece-count entries per side, indices 0 through 7, are cleared.
        for (int i = 0; i <= 7; i++) {
            data.pieceCounts[0][i] = 0;
            data.pieceCounts[1][i] = 0;
        }

        // Result, check, outcome and reached-path state are reset and finished is cleared, so
        // state from an earlier search on this engine does not carry over.
        resultSink.reset();
        checkBoard.reset();
        resultHandler.reset();
        outcome.reset();
        board.finished = false;
        pairRule.reachedPaths[0].reset();
        pairRule.reachedPaths[1].reset();

        // Returning this allows chaining, for example prepare(graph).computeCounts().
        return this;
    }

    /**
     * For each side, starts from movesPerSide, writes each path leg's move count into the step of
     * the leg's start node, and subtracts the sum over all 16 pieces; it then builds block masks.
     * Example: movesPerSide 20 with legs totalling 23 leaves spareMoves at -3, which fails the
     * spare-move test in resolveCycles.
     */
    public final void computeCounts() {
        for (int i = 0; i <= 1; i++) {
            board.spareMoves[i] = context.problem.movesPerSide[i];

            for (int j = 0; j < 8; j++) {
                // Pieces 0 to 7 use the distance table of their own type for the whole path.
                DistanceTable t = context.sideTables[i].byType[PieceIndex.pieceTypes[j]];
                PiecePath p = graph.getPath(i, j);
                int v = p.getPieceCode();
                Link l = p.first();
                Link r = p.first().next();
                ((PathNode) l.value).step.markChanged();
                int diff = 0;

                // Codes 24 and 25 start with a fixed cost of one move, 30 and 31 with none
                if (v == 24 || v == 25) {
                    diff++;
                    ((PathNode) l.value).step.moves = 1;
                    // Both special cases skip the first leg, so table distances are used only from
                    // the second node on.
                    l = r;
                    r = r.next();
                } else if (v == 31 || v == 30) {
                    ((PathNode) l.value).step.moves = 0;
                    l = r;
                    r = r.next();
                }

                // Each leg costs the table distance between the squares of consecutive nodes,
                // stored on the start node; legs of distance 2 and then 3 add 5 to diff.
                while (r != null) {
                    ((PathNode) l.value).step.markChanged();
                    ((PathNode) l.value).step.moves = t.distances[((PathNode) l.value).square][((PathNode) r.value).square];
                    diff += ((PathNode) l.value).step.moves;

                    l = r;
                    r = r.next();
                }

                ((PathNode) l.value).step.markChanged();
                board.spareMoves[i] -= diff;
            }

            // Pieces 8 to 15 have no fixed-cost first leg and start with the table of their own
            // type.
            for (int j = 8; j <= 15; j++) {
                DistanceTable t = context.sideTables[i].byType[PieceIndex.pieceTypes[j]];
                PiecePath p = graph.getPath(i, j);
                Link l = p.first();
                Link r = l.next();
                int diff = 0;

                while (r != null) {
                    // From a node of kind 2 on, the piece moves with the table of its new type
                    if (((PathNode) l.value).kind == 2) {
                        // The test is on the leg's start node, so the leg leaving a kind-2 node
                        // and every later leg use the promotion table; t is reset only for the
                        // next piece.
                        t = context.sideTables[i].byType[PieceIndex.promotionTypes[p.getPieceCode()]];
                    }

                    ((PathNode) l.value).step.markChanged();
                    ((PathNode) l.value).step.moves = t.distances[((PathNode) l.value).square][((PathNode) r.value).square];
                    diff += ((PathNode) l.value).step.moves;

                    l = r;
                    r = r.next();
                }

                ((PathNode) l.value).step.markChanged();
                board.spareMoves[i] -= diff;
            }
        }

        // Second pass: each node's blockMask becomes the OR of the slot bits of the nodes after it
        // on the path, walking backwards from the last node.
        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 15; j++) {
                int bits = 0;
                PiecePath p = graph.getPath(i, j);
                Link l = p.last();

                while (l != null) {
                    ((PathNode) l.value).step.blockMask = bits;

                    // A negative slot contributes no bit.
                    if (((PathNode) l.value).slot >= 0) {
                        bits |= 1 << ((PathNode) l.value).slot;
                    }

                    // Example: nodes A, B (kind 2), C (slot 3) and D (slot 5) get masks 0, 0, 32
                    // and 0. D gets 0, C gets 32, and reaching B clears B's mask and A's mask.
                    if (((PathNode) l.value).kind != 2) {
                        l = l.previous();
                        continue;
                    }

                    while (l != null) {
                        ((PathNode) l.value).step.blockMask = 0;
                        l = l.previous();
                    }
                    break;
                }
            }
        }

        // Called with null once all moves values, spare moves and masks are set.
        outcome.signal(null);
    }

    /**
     * Runs one search level on the current graph with a fresh frame from the pool; the initial
     * phase receives the frame, and restore at the end puts back any step moves values saved into
     * it during the call.
     */
    public final void search() {
        MoveStack frame = frames.acquire();
        workStack.top = -1;
        cycleEnumerator.reset();
        pieceQueues[0].clear();
        pieceQueues[1].clear();
        phaseOne.reset();
        boolean canContinue = phaseOne.run(frame);

        // When the initial phase fails, the result is rejected and the path finder is skipped by
        // the canContinue test below.
        if (!canContinue) {
            resultHandler.reject(null);
        } else {
            // The array is shared rather than copied, so later changes to board.spareMoves are
            // visible to scoreTable.
            scoreTable.spareMoves = board.spareMoves;
            // The combined spare-move value becomes the common limit of the counter, zone map,
            // path limits, tempo check and cycle finder, so all of them use one bound for this
            // search.
            int d = ScoreTable.combine(board.spareMoves[0], board.spareMoves[1]);
            counter.setLimit(d);
            zoneMap.limit = d;
            pathLimits.limit = d;
            timer.limit = d;
            cycleFinder.setLimit(d);
        }

        if (canContinue && pathFinder.run(board.spareMoves)) {
            resolveCycles();
        }

        // Restore must come before release, because once released, the next acquire at this depth
        // clears the frame.
        frame.restore();
        frames.release();
    }

    /**
     * Decides the current path set: it marks pieces that never leave their square, orders the
     * pieces, and runs a chain of checks where the first deciding code ends the chain. It then
     * runs the propagation loop and, on convergence, the final probes.
     */
    private void resolveCycles() {
        // Rebuilt from zero on every call, so squares from an earlier path set do not remain.
        board.stayingPieces[0].squares = 0L;
        board.stayingPieces[1].squares = 0L;

        // Mark the squares of pieces whose path has a single node
        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j < 8; j++) {
                PiecePath p = graph.getPath(i, j);
                Link l = p.first();

                // A single-node path that is not captured (getCapturedAt below 0) means the piece
                // stays on its square; only pieces 0 to 7 are checked. A path whose one node is
                // square 4 sets bit 1L << 4, which is 16.
                if (l == p.last() && p.getCapturedAt() < 0) {
                    board.stayingPieces[i].squares |= 1L << ((PathNode) l.value).square;
                }
            }
        }

        bucket.fill();

        // order returns -1 to reject and -2 to signal; any other value lets the checks run.
        int code = pieceOrder.order();
        boolean canContinue = true;

        if (code == -1) {
            resultHandler.reject(null);
            canContinue = false;
        } else if (code == -2) {
            outcome.signal(null);
            canContinue = false;
        } else {
            // The collision check applies when the mode is on, or when it is default with 28 plies
            // or more, and only while some side has zero spare moves; because && binds tighter
            // than ||, off and other values skip it.
            if ((parameters.expensiveCollisionDetectionMode.equals("on")
                    || parameters.expensiveCollisionDetectionMode.equals("default")
                    && context.problem.solutionLength.plies() >= 28)
                && (board.spareMoves[0] == 0 || board.spareMoves[1] == 0)
                && checkBoard.hasCollision()) {
                outcome.signal(null);
                canContinue = false;
            } else if ((code = edgeChecker.check()) == -2) {
                outcome.signal(null);
                canContinue = false;
            } else if (code == -1) {
                resultHandler.reject(null);
                canContinue = false;
            } else if ((code = safeCheck.check()) == -2) {
                outcome.signal(null);
                canContinue = false;
            } else if (code == -1) {
                resultHandler.reject(null);
                canContinue = false;
            } else if (!(board.spareMoves[0] >= 0 && (board.spareMoves[0] != 0 || hasThreat(0)))) {
                resultHandler.reject(null);
                canContinue = false;
            } else if (!(board.spareMoves[1] >= 0 && (board.spareMoves[1] != 0 || hasThreat(1)))) {
                resultHandler.reject(null);
                canContinue = false;
            } else if ((code = stepCounter.countSteps()) == -2) {
                outcome.signal(null);
                canContinue = false;
            } else if (code == -1) {
                resultHandler.reject(null);
                canContinue = false;
            } else if ((code = stepCounter.countCaptures()) == -2) {
                outcome.signal(null);
                canContinue = false;
            } else if (code == -1) {
                resultHandler.reject(null);
                canContinue = false;
            } else {
                // analyze returns no code, so it cannot end the chain.
                blockers.analyze();

                if ((code = cycleFinder.checkStarts()) == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if (code == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if ((code = cycleFinder.checkEnds()) == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if (code == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if ((code = cycleFinder.checkLinks()) == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if (code == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if ((code = scanner.scan()) == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if (code == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if ((code = collisionResolver.resolve()) == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if (code == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if ((code = blockRule.apply()) == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if (code == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if ((code = linkFinder.find()) == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if (code == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if (timer.check() == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if ((code = safeCheck.recheck()) == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                } else if (code == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if ((code = pairRule.inspect()) == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if ((code = laneRule.apply()) == -2) {
                    outcome.signal(null);
                    canContinue = false;
                } else if (code == -1) {
                    resultHandler.reject(null);
                    canContinue = false;
                }
            }
        }

        // The five flags hold each propagation step's latest result, where 1 means changed; all
        // start at 1 so the first pass runs every step.
        if (canContinue) {
            boolean canTerminate;
            int q0Changed = 1;
            int q1Changed = 1;
            int bvChanged = 1;
            int p0Changed = 1;
            int p1Changed = 1;
            int firstPass = 1;

            // Repeat the propagation steps until none of them reports a change
            while (true) {
                int[] expansions;

                // The generator runs whenever any flag is 1; when it is skipped, expansions stays
                // null, and a null returned by the generator is treated the same way below.
                if (q0Changed != 1 && q1Changed != 1 && bvChanged != 1 && p0Changed != 1 && p1Changed != 1) {
                    expansions = null;
                } else if ((expansions = moveGenerator.generate()) == MoveGenerator.FAILED) {
                    resultHandler.reject(null);
                    canTerminate = false;
                    break;
                }

                // Each step below is skipped, and its flag set to 0, when no other step reported a
                // change and there are no expansions; its own earlier change alone does not rerun
                // it.
                if (q1Changed != 1 && bvChanged != 1 && p0Changed != 1 && p1Changed != 1 && expansions == null) {
                    q0Changed = 0;
                } else if ((q0Changed = pathLimits.update()) == -1) {
                    resultHandler.reject(null);
                    canTerminate = false;
                    break;
                }

                if (q0Changed != 1 && bvChanged != 1 && p0Changed != 1 && p1Changed != 1 && expansions == null) {
                    q1Changed = 0;
                } else if ((q1Changed = counter.updateMoves()) == -1) {
                    resultHandler.reject(null);
                    canTerminate = false;
                    break;
                }

                if (q0Changed != 1 && q1Changed != 1 && p0Changed != 1 && p1Changed != 1 && expansions == null) {
                    bvChanged = 0;
                } else if ((bvChanged = counter.updateCaptures()) == -1) {
                    resultHandler.reject(null);
                    canTerminate = false;
                    break;
                }

                // Side 0's resolver also reruns when the generator reported a nonzero expansion
                // count for side 0.
                if (q0Changed != 1 && q1Changed != 1 && bvChanged != 1 && p1Changed != 1 && (expansions == null || expansions[0] == 0)) {
                    p0Changed = 0;
                } else {
                    // If only side 0's expansions triggered this run, that count is passed;
                    // otherwise 0xFFFF is passed. Reaching the else branch with limited true
                    // guarantees that expansions is non-null and expansions[0] is nonzero.
                    boolean limited = q0Changed != 1 && q1Changed != 1 && bvChanged != 1 && p1Changed != 1;
                    if ((p0Changed = collisionResolver.resolve(0, limited ? expansions[0] : 0xFFFF)) == -1) {
                        resultHandler.reject(null);
                        canTerminate = false;
                        break;
                    }
                    if (p0Changed == -2) {
                        outcome.signal(null);
                        canTerminate = false;
                        break;
                    }
                }

                // On the first pass side 1 always runs with 0xFFFF, because firstPass is still 1;
                // it sees side 0's result from the same pass.
                if (firstPass == 0 && q0Changed != 1 && q1Changed != 1 && bvChanged != 1 && p0Changed != 1
                    && (expansions == null || expansions[1] == 0)) {
                    p1Changed = 0;
                } else {
                    boolean limited = q0Changed != 1 && q1Changed != 1 && bvChanged != 1 && p0Changed != 1 && firstPass == 0;
                    if ((p1Changed = collisionResolver.resolve(1, limited ? expansions[1] : 0xFFFF)) == -1) {
                        resultHandler.reject(null);
                        canTerminate = false;
                        break;
                    }
                    if (p1Changed == -2) {
                        outcome.signal(null);
                        canTerminate = false;
                        break;
                    }
                }

                // The tempo recheck runs only after a resolver or a count step changed something;
                // -1 rejects.
                if ((p0Changed != 0 || p1Changed != 0 || q1Changed == 1 || bvChanged == 1) && timer.recheck() == -1) {
                    resultHandler.reject(null);
                    canTerminate = false;
                    break;
                }

                // The cycle finder rechecks on the first pass and after either resolver reports a
                // nonzero value.
                if (firstPass != 0 || p0Changed != 0 || p1Changed != 0) {
                    if ((code = cycleFinder.recheck()) == -1) {
                        resultHandler.reject(null);
                        canTerminate = false;
                        break;
                    }
                    if (code == -2) {
                        outcome.signal(null);
                        canTerminate = false;
                        break;
                    }
                }

                firstPass = 0;
                // The loop ends only after a pass where the generator was skipped or returned null
                // and every step reported no change. For example, a pass where only updateMoves
                // returned 1 forces another pass that reruns the other steps.
                if (expansions == null && q0Changed != 1 && q1Changed != 1 && bvChanged != 1 && p0Changed != 1 && p1Changed != 1) {
                    canTerminate = true;
                    break;
                }
            }

            // After convergence, the work stack and spare moves are recorded into the piece order,
            // history and summary before the ledger decides.
            if (canTerminate) {
                pieceOrder.finish();
                pieceOrder.record(workStack);
                board.history.record(workStack, board.spareMoves);
                board.summary.update(board.pieceQueues[0].moves, board.spareMoves);

                if (ledger.isRejected()) {
                    resultHandler.reject(null);
                } else {
                    // The vertex index is rebuilt before the probe, which was built around the
                    // same index.
                    vertexIndex.rebuild();

                    if ((code = probe.run()) == -1) {
                        resultHandler.reject(null);
                    } else if (code == -2) {
                        outcome.signal(null);
                    } else if (!advancedCycleDetection
                        || ((code = cycleEnumerator.enumerate()) != -2)
                            && (code != -1)) {
                        // If the force solver, the route finder or an enumerated cycle reports a
                        // hit, the method returns without emitting, rejecting or signalling;
                        // otherwise the result is emitted.
                        if (forceSolver.detect()
                            || routeFinder.isBlocked()
                            || advancedCycleDetection && cycleEnumerator.hasCycle()) {
                            return;
                        }

                        resultSink.emit();
                    } else if (code == -2) {
                        outcome.signal(null);
                    } else {
                        resultHandler.reject(null);
                    }
                }
            }
        }
    }

    /**
     * Returns true when side ownerIndex has a positive count in any pieceStatus entry from 6
     * through 15; it checks 8 to 15 first, then 6 and 7, and never reads entries 0 to 5.
     */
    private boolean hasThreat(int ownerIndex) {
        for (int i = 8; i <= 15; i++) {
            if (board.pieceStatus[ownerIndex][i].count > 0) {
                return true;
            }
        }

        if (board.pieceStatus[ownerIndex][6].count > 0 || board.pieceStatus[ownerIndex][7].count > 0) {
            return true;
        } else {
            return false;
        }
    }
}
