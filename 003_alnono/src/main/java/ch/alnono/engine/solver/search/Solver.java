/*
 * Sets up one shared Position with a group of helper components and runs a fixed solving pipeline
 * over a BoardView. reset must be called first, because it binds the frame and clears the per-run
 * state; computeWeights fills the per-side counts and depth bitmasks that solve later reads
 * through sharedState. solve calls the helpers in a set order, and each stage's integer result
 * decides what happens next: -1 goes to failureHandler.handle(null), -2 goes to
 * resultHandler.analyze(null), and any other value continues. The middle of solve repeats a group
 * of passes until none of them reports a change, and then resolves conflicts and selects a move.
 */
package ch.alnono.engine.solver.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.engine.solver.model.SearchInput;
import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.LevelTable;
import ch.alnono.solver.graph.SppGraph;
import ch.alnono.analysis.frame.AnalysisStack;
import ch.alnono.baseline.collision.search.BaselineCollisionIndex;
import ch.alnono.baseline.collision.search.ConflictChecker;
import ch.alnono.baseline.collision.search.RegisterUsage;
import ch.alnono.engine.solver.search.collision.RelocationChecker;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.baseline.collision.search.SwapPlanner;
import ch.alnono.flow.solver.EdgePropagator;
import ch.alnono.engine.solver.search.flow.FlagPropagator;
import ch.alnono.flow.solver.FlowSolver;
import ch.alnono.flow.solver.PathEvaluator;
import ch.alnono.flow.solver.PathOptimizer;
import ch.alnono.flow.solver.ReachabilityMarker;
import ch.alnono.flow.solver.SiftReorderer;
import ch.alnono.codegen.scc.PathRewriter;
import ch.alnono.movegen.MoveSelector;
import ch.alnono.protection.plan.CheckProtectionPlanner;

import java.util.Arrays;

public final class Solver {
    private final Strategy context;
    private final AlnonoParameters parameters;
    /**
     * Not final and only set by reset; computeWeights and solve call table.getPath, so they need
     * reset(frame) to have run first.
     */
    private BoardView table;
    /**
     * The single Position handed to almost every helper, so the helpers pass state to each other
     * through its fields (counts, indexes, slots, info, moves, state) and not through method
     * arguments.
     */
    private final Position sharedState;
    private final ReachabilityMarker scorer;
    private final PlacementSolver moveGenerator;
    private final TrellisQuantizer pathFinder;
    private final SwitchbackSolver reducer;
    private final MoveChecker checker;
    private final MoveFinder scanner;
    private final PathEvaluator propagator;
    private final FlagPropagator lookup;
    private final SiftReorderer assigner;
    private final PathOptimizer resolver;
    private final EdgePropagator bounds;
    private final AttackLookup counter;
    private final LevelTable tracker;
    private final TacticsRuleChecker linker;
    private final PathRewriter verifier;
    private final RegisterUsage history;
    private final SwapPlanner sorter;
    private final MoveSearch2 balancer;
    private final ThreatAnalyzer filter;
    private final ExchangeListener validator;
    private final FlowSolver schedule;
    private final ConflictChecker resultBuilder;
    private final InterceptorTable ordering;
    private final CheckProtectionPlanner backtracker;
    private final MoveSelector finalizer;
    private final RelocationChecker pruner;
    private final BaselineCollisionIndex initializer;
    /**
     * One SppGraph per side, indexed 0 and 1; the same array is published as sharedState.moves, so
     * any reset of nodeCount here is seen by every helper that reads it.
     */
    private final SppGraph[] pieces;
    private final UniqueRequestSink failureHandler;
    private final AnalysisStack resultHandler;

    /**
     * Creates two PieceCache objects, ids 0 and 1, each sized by opts.pieceCacheSize, and passes
     * them to the private constructor.
     */
    public Solver(Strategy params, SearchInput request, AlnonoParameters opts) {
        this(
                params,
                request,
                opts,
                new PieceCache[]{
                        new PieceCache(0, opts.pieceCacheSize),
                        new PieceCache(1, opts.pieceCacheSize)
                });
    }

    /**
     * The construction order follows the arguments: resultHandler gets this solver and must exist
     * before the helpers that take it or its frameHolder, initializer comes before resultBuilder
     * and backtracker, and backtracker comes before propagator, which receives it.
     */
    private Solver(Strategy params, SearchInput request, AlnonoParameters opts, PieceCache[] cache) {
        context = params;
        parameters = opts;
        PieceCache pieceCache1 = cache[0];
        PieceCache pieceCache2 = cache[1];

        sharedState = new Position(context, pieceCache1, pieceCache2);
        failureHandler = new UniqueRequestSink(sharedState, request);
        resultHandler = new AnalysisStack(this, sharedState);
        ordering = new InterceptorTable(sharedState);
        initializer = new BaselineCollisionIndex(sharedState);
        resultBuilder = new ConflictChecker(opts, sharedState, resultHandler, initializer);
        schedule = new FlowSolver(sharedState);
        scorer = new ReachabilityMarker(sharedState);
        tracker = new LevelTable();
        moveGenerator = new PlacementSolver(context, sharedState, opts);
        pieces = new SppGraph[2];
        pieces[0] = new SppGraph(0);
        pieces[1] = new SppGraph(1);
        // Publishes the graph array and the level table on the shared state, so helpers that hold
        // only sharedState reach the same objects that reset and solve clear.
        sharedState.moves = pieces;
        sharedState.state = tracker;
        filter = new ThreatAnalyzer(sharedState, resultHandler.frameHolder);
        counter = new AttackLookup();
        verifier = new PathRewriter(sharedState);
        // Local object used only by pathFinder; no other helper keeps a reference to it.
        PathSearcher pathExpander = new PathSearcher(sharedState, ordering);
        pathFinder = new TrellisQuantizer(sharedState, pathExpander, pieces);
        // One EdgePropagator is shared by propagator, resolver, lookup and assigner, so flag
        // values written to it in solve reach all four.
        bounds = new EdgePropagator(tracker, sharedState.config.settings);
        history = new RegisterUsage(sharedState);
        checker = new MoveChecker(sharedState, counter, history);
        scanner = new MoveFinder(sharedState, counter);
        backtracker = new CheckProtectionPlanner(sharedState, failureHandler, resultHandler, initializer);
        propagator = new PathEvaluator(context, sharedState, bounds, counter, opts, tracker,
                resultHandler.frameHolder, history, backtracker);
        resolver = new PathOptimizer(context, sharedState, bounds);
        lookup = new FlagPropagator(sharedState, bounds);
        assigner = new SiftReorderer(context, sharedState, bounds);
        reducer = new SwitchbackSolver(sharedState, counter);
        linker = new TacticsRuleChecker(sharedState, resultHandler.frameHolder, history);
        sorter = new SwapPlanner(sharedState, resultHandler.frameHolder);
        balancer = new MoveSearch2(sharedState, resultHandler.frameHolder, history);
        validator = new ExchangeListener(sharedState);
        pruner = new RelocationChecker(sharedState, resultHandler.frameHolder);
        finalizer = new MoveSelector(sharedState, resultHandler, history);
    }

    /**
     * Binds the frame to every helper that keeps its own reference, clears the per-side register
     * bookkeeping and the -1 counters, calls each stateful helper's reset, and returns this so
     * that calls can be chained.
     */
    public final Solver reset(BoardView frame) {
        table = frame;
        sharedState.info = frame;
        SppGraph graph;
        (graph = pieces[0]).nodeCount = -1;
        (graph = pieces[1]).nodeCount = -1;
        // Runs after sharedState.info is assigned, so index collection can already see the new
        // frame through the shared state.
        ordering.collectIndices();
        pathFinder.setFrame(frame);
        propagator.shape = frame;
        lookup.helper = frame;
        moveGenerator.setFrame(frame);
        LevelTable queue;
        (queue = tracker).count = -1;
        RegisterUsage bitfield;
        (bitfield = history).bankMask[0] = -1;
        bitfield.bankMask[1] = -1;
        bitfield.conflicts[0] = 0;
        bitfield.conflicts[1] = 0;
        bitfield.usedRegs[0] = 0;
        bitfield.usedRegs[1] = 0;
        bitfield.hasCall[0] = false;
        bitfield.hasCall[1] = false;
        bitfield.hasBarrier[0] = false;
        bitfield.hasBarrier[1] = false;
        bitfield.pinnedRegs[0] = 0;
        bitfield.pinnedRegs[1] = 0;
        // Clears entries 0 through 7 of each side's regBits row; any further entries keep their
        // values.
        for (int i = 0; i <= 7; i++) {
            bitfield.regBits[0][i] = 0;
            bitfield.regBits[1][i] = 0;
        }
        backtracker.resetExpander();
        filter.reset();
        failureHandler.reset();
        resultHandler.reset();
        // Cleared last, after every helper reset has run.
        sharedState.dirty = false;
        return this;
    }

    /**
     * For each side, counts[s] starts at initialCounts[s], and the summed step costs of its 16
     * paths are subtracted; the costs are also stored on the path nodes. Next it builds per-depth
     * bitmasks of path numbers, removes bits named by nodes on paths 8 to 15, and finally calls
     * analyze.
     */
    public final void computeWeights() {
        Solver solver = this;
        for (int s = 0; s <= 1; s++) {
            solver.sharedState.counts[s] = solver.context.settings.initialCounts[s];
            for (int d = 0; d < 8; d++) {
                // The distance table for paths 0 to 7 is chosen by Symbol.lengthsA for this path
                // number and is used for every step of the path.
                PieceAttacks attacks = solver.context.parts[s].attacks[Symbol.lengthsA[d]];
                PathState path;
                int kind = (path = solver.table.getPath(s, d)).getKind();
                Node node = path.getFirst();
                Node next = path.getFirst().getNext();
                ((PssNode) node.value).state.reset();
                int p = 0;
                // kinds 24 and 25 count the first step as 1, kinds 30 and 31 as 0
                if (kind != 24 && kind != 25) {
                    // For kinds 24, 25, 30 and 31, next.getNext() is called on the second node, so
                    // those paths need at least two nodes. Example: kind 24 with three nodes and
                    // distance 2 between the second and third gives p = 1 + 2 = 3, so a count of
                    // 10 drops to 7.
                    if (kind == 31 || kind == 30) {
                        ((PssNode) node.value).state.cost = 0;
                        node = next;
                        next = next.getNext();
                    }
                } else {
                    p++;
                    ((PssNode) node.value).state.cost = 1;
                    node = next;
                    next = next.getNext();
                }
                // Each node except the last gets the distance from its square to the next node's
                // square as its cost; p adds up these costs.
                for (; next != null; next = next.getNext()) {
                    ((PssNode) node.value).state.reset();
                    ((PssNode) node.value).state.cost = attacks.distance[((PssNode) node
                            .value).square][((PssNode) next.value).square];
                    p += ((PssNode) node.value).state.cost;
                    node = next;
                }
                ((PssNode) node.value).state.reset();
                solver.sharedState.counts[s] -= p;
            }
            for (int d = 8; d <= 15; d++) {
                PieceAttacks attacks = solver.context.parts[s].attacks[Symbol.lengthsA[d]];
                PathState path;
                Node node;
                Node next = (node = (path = solver.table.getPath(s, d)).getFirst()).getNext();
                int p = 0;
                for (; next != null; next = next.getNext()) {
                    // Once the walk leaves a node with sign 2, the table switches to
                    // Symbol.lengthsB indexed by the path's kind, and it stays switched for the
                    // rest of the path, starting with the step out of that node.
                    if (((PssNode) node.value).sign == 2) {
                        attacks = solver.context.parts[s].attacks[Symbol.lengthsB[path.getKind()]];
                    }
                    ((PssNode) node.value).state.reset();
                    ((PssNode) node.value).state.cost = attacks.distance[((PssNode) node
                            .value).square][((PssNode) next.value).square];
                    p += ((PssNode) node.value).state.cost;
                    node = next;
                }
                ((PssNode) node.value).state.reset();
                solver.sharedState.counts[s] -= p;
            }
        }
        for (int s = 0; s <= 1; s++) {
            // The row is chosen through BoardConstants.sideIndex and not by s directly, and it is
            // zeroed before the bits are set.
            int q = BoardConstants.sideIndex[s];
            Arrays.fill(solver.sharedState.indexes[q], 0);
            for (int n = 0; n <= 15; n++) {
                int d;
                // Paths with negative depth are left out. Example: path 3 at depth 2 sets bit 3
                // (value 8) in indexes[q][2].
                if ((d = solver.table.getPath(s, n).getDepth()) >= 0) {
                    solver.sharedState.indexes[q][d] |= 1 << n;
                }
            }
        }
        for (int s = 0; s <= 1; s++) {
            for (int p = 8; p <= 15; p++) {
                if (solver.sharedState.indexes[s][p] != 0) {
                    PathState path;
                    // Walks path p from its first node and clears the bit given by each node's
                    // nonzero bitIndex, so bit 0 is never cleared here; the walk stops after the
                    // first node with sign 2, which is processed.
                    for (Node node = (path = solver.sharedState.info.getPath(s, p)).getFirst(); node != null; node = node
                            .getNext()) {
                        if (((PssNode) node.value).bitIndex != 0) {
                            solver.sharedState.indexes[s][p] &= ~(1 << ((PssNode) node.value).bitIndex);
                        }
                        if (((PssNode) node.value).sign == 2) {
                            break;
                        }
                    }
                }
            }
        }
        resultHandler.analyze(null);
    }

    /**
     * Clears the level table and both graphs again so that solve can run more than once after a
     * single reset, then runs each stage in order; -1 stops with handle and -2 stops with analyze.
     */
    public final void solve() {
        Solver solver = this;
        LevelTable queue;
        (queue = solver.tracker).count = -1;
        SppGraph graph;
        (graph = solver.pieces[0]).nodeCount = -1;
        (graph = solver.pieces[1]).nodeCount = -1;
        solver.moveGenerator.flush();
        // If no placement is found, the run fails before any count is encoded.
        if (!solver.moveGenerator.findPlacement()) {
            solver.failureHandler.handle(null);
            return;
        }
        // Java array assignment shares the reference, so counter sees later changes that other
        // stages make to sharedState.counts.
        solver.counter.counts = solver.sharedState.counts;
        // The two side counts are packed into one int, and that same value seeds the assigner, the
        // bounds flags, the resolver, the schedule and the checker.
        int count = AttackLookup.encode(solver.sharedState.counts[0], solver.sharedState.counts[1]);
        solver.assigner.reset(count);
        solver.bounds.flags = count;
        solver.resolver.distanceCode = count;
        solver.schedule.edgeMask = count;
        solver.checker.initialize(count);
        solver.scorer.markReachable(solver.sharedState.counts);
        // Both masks are zeroed and then rebuilt, so squares from an earlier run are not kept.
        solver.sharedState.slots[0].mask = 0L;
        solver.sharedState.slots[1].mask = 0L;

        // mark the squares of single-node paths without depth
        for (int s = 0; s <= 1; s++) {
            for (int l = 0; l < 8; l++) {
                PathState chain;
                Node cell;
                // Only paths 0 to 7 are considered, and a path counts only when its first node is
                // also its last and its depth is negative; example: a node on square 12 sets 1L <<
                // 12 in that side's mask.
                if ((cell = (chain = solver.table.getPath(s, l)).getFirst()) == chain.getLast() && chain.getDepth() < 0) {
                    solver.sharedState.slots[s].mask |= 1L << ((PssNode) cell.value).square;
                }
            }
        }

        solver.ordering.buildInterceptors();
        int code;
        if ((code = solver.pathFinder.optimize()) == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if (code == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        // Stops with analyze only when the expensive mode applies ("on", or "default" with
        // complexity at least 28), at least one side's count is zero, and markPins returns true;
        // because of short-circuiting, markPins is called only when the first two conditions hold.
        if (!(!solver.parameters.expensiveCollisionDetectionMode.equals("on")
                && (!solver.parameters.expensiveCollisionDetectionMode.equals("default")
                || solver.context.settings.profile.complexity() < 28)
                || solver.sharedState.counts[0] != 0 && solver.sharedState.counts[1] != 0
                || !solver.filter.markPins())) {
            solver.resultHandler.analyze(null);
            return;
        }
        if ((code = solver.sorter.plan()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if ((code = solver.linker.findBestMove()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        // A negative count fails; a count of exactly zero fails only when hasBlockingPiece finds
        // nothing for that side.
        if (solver.sharedState.counts[0] < 0
                || solver.sharedState.counts[0] == 0 && !solver.hasBlockingPiece(0)) {
            solver.failureHandler.handle(null);
            return;
        }
        if (solver.sharedState.counts[1] < 0
                || solver.sharedState.counts[1] == 0 && !solver.hasBlockingPiece(1)) {
            solver.failureHandler.handle(null);
            return;
        }
        if ((code = solver.balancer.search()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if ((code = solver.balancer.searchDeep()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        // Its result is not checked; it always runs before the checker stages.
        solver.reducer.solve();
        if ((code = solver.checker.collectAttackers()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if ((code = solver.checker.findThreat()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if ((code = solver.checker.findDiscovery()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if ((code = solver.scanner.findWinningMove()) == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if (code == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if ((code = solver.propagator.evaluate()) == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if (code == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        if ((code = solver.pruner.tryRelocate()) == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if (code == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        // applyFixes runs when the mode is "on", or when the mode is anything other than "off" and
        // the profile complexity is at least 28.
        if (!solver.parameters.advancedCycleDetectionMode.equals("off")
                && (solver.parameters.advancedCycleDetectionMode.equals("on")
                || solver.sharedState.config.settings.profile.complexity() >= 28)) {
            if ((code = solver.verifier.applyFixes()) == -2) {
                solver.resultHandler.analyze(null);
                return;
            }
            if (code == -1) {
                solver.failureHandler.handle(null);
                return;
            }
        }
        // Only -1 from prepareQuads is acted on; every other result continues to the loop.
        if (solver.schedule.prepareQuads() == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        // repeat the passes until none of them reports a change (result 1)
        int dirtyA = 1;
        int dirtyB = 1;
        int dirtyC = 1;
        int dirtyD = 1;
        int dirtyE = 1;
        boolean firstPass = true;
        int[] masks;
        do {
            // computeFlags runs only while some flag is 1; its EMPTY result fails the whole solve.
            if (dirtyA != 1 && dirtyB != 1 && dirtyC != 1 && dirtyD != 1 && dirtyE != 1) {
                masks = null;
            } else if ((masks = solver.lookup.computeFlags()) == FlagPropagator.EMPTY) {
                solver.failureHandler.handle(null);
                return;
            }
            if (dirtyB != 1 && dirtyC != 1 && dirtyD != 1 && dirtyE != 1 && masks == null) {
                dirtyA = 0;
            } else if ((dirtyA = solver.resolver.optimize()) == -1) {
                solver.failureHandler.handle(null);
                return;
            }
            if (dirtyA != 1 && dirtyC != 1 && dirtyD != 1 && dirtyE != 1 && masks == null) {
                dirtyB = 0;
            } else if ((dirtyB = solver.assigner.sift()) == -1) {
                solver.failureHandler.handle(null);
                return;
            }
            if (dirtyA != 1 && dirtyB != 1 && dirtyD != 1 && dirtyE != 1 && masks == null) {
                dirtyC = 0;
            } else if ((dirtyC = solver.assigner.siftBackward()) == -1) {
                solver.failureHandler.handle(null);
                return;
            }
            // When restricted is true, this else branch is reached only because masks is non-null
            // and masks[0] is nonzero, so masks[0] is a valid argument to scoreRange.
            if (dirtyA != 1 && dirtyB != 1 && dirtyC != 1 && dirtyE != 1 && (masks == null || masks[0] == 0)) {
                dirtyD = 0;
            } else {
                // 65535 scores every entry, otherwise only the flagged ones
                boolean restricted = dirtyA != 1 && dirtyB != 1 && dirtyC != 1 && dirtyE != 1;
                if ((dirtyD = solver.propagator.scoreRange(0, restricted ? masks[0] : 65535)) == -1) {
                    solver.failureHandler.handle(null);
                    return;
                }
                if (dirtyD == -2) {
                    solver.resultHandler.analyze(null);
                    return;
                }
            }
            // On the first pass this stage always runs with the full range; after that the same
            // masks[1] reasoning as for scoreRange(0, ...) applies.
            if (!firstPass && dirtyA != 1 && dirtyB != 1 && dirtyC != 1 && dirtyD != 1
                    && (masks == null || masks[1] == 0)) {
                dirtyE = 0;
            } else {
                boolean restricted = dirtyA != 1 && dirtyB != 1 && dirtyC != 1 && dirtyD != 1 && !firstPass;
                if ((dirtyE = solver.propagator.scoreRange(1, restricted ? masks[1] : 65535)) == -1) {
                    solver.failureHandler.handle(null);
                    return;
                }
                if (dirtyE == -2) {
                    solver.resultHandler.analyze(null);
                    return;
                }
            }
            // The flow solve runs when either scoring stage returned a nonzero value or either
            // sift direction reported a change.
            if ((dirtyD != 0 || dirtyE != 0 || dirtyB == 1 || dirtyC == 1) && solver.schedule.solve() == -1) {
                solver.failureHandler.handle(null);
                return;
            }
            // King danger is checked on the first pass and after any pass where scoring returned a
            // nonzero value.
            if (firstPass || dirtyD != 0 || dirtyE != 0) {
                if ((code = solver.checker.findKingDanger()) == -1) {
                    solver.failureHandler.handle(null);
                    return;
                }
                if (code == -2) {
                    solver.resultHandler.analyze(null);
                    return;
                }
            }
            firstPass = false;
        } while (masks != null || dirtyA == 1 || dirtyB == 1 || dirtyC == 1 || dirtyD == 1 || dirtyE == 1);
        // These run only once the loop has settled, so they see the final level table and counts.
        solver.pathFinder.linkNeighbors();
        solver.pathFinder.propagateFlags(solver.tracker);
        solver.sharedState.bound.update(solver.tracker, solver.sharedState.counts);
        if (solver.validator.hasConflict()) {
            solver.failureHandler.handle(null);
            return;
        }
        // resultBuilder was built with this same initializer, so refreshing it first lets conflict
        // resolution work on the index state left by the loop.
        solver.initializer.refresh();
        if ((code = solver.resultBuilder.resolveConflicts()) == -1) {
            solver.failureHandler.handle(null);
            return;
        }
        if (code == -2) {
            solver.resultHandler.analyze(null);
            return;
        }
        // If no next move is found, backtracker.plan runs instead; when a move is found, solve
        // ends here.
        if (!solver.finalizer.findNextMove()) {
            solver.backtracker.plan();
        }
    }

    /**
     * Returns true when any square entry at index 6, 7 or 8 to 15 for the side has a positive
     * level; entries 0 to 5 are never checked.
     */
    private boolean hasBlockingPiece(int colorIdx) {
        for (int sqIdx = 8; sqIdx <= 15; sqIdx++) {
            RouteNode sq;
            if ((sq = sharedState.squares[colorIdx][sqIdx]).level > 0) {
                return true;
            }
        }
        RouteNode sq;
        return (sq = sharedState.squares[colorIdx][6]).level > 0
                || (sq = sharedState.squares[colorIdx][7]).level > 0;
    }
}
