/*
 * Runs one solving search over a Game for the Board given to reset. solve first lowers each side's
 * count in a shared Context by the flows between consecutive nodes of every cell. It then repeats
 * a pass of tracker and rule-solver steps until a pass finishes, fails or must start over. The
 * helpers built in the constructor share the same Context, Snapshot, Side pair, marker Graph,
 * Domain and Counters, so each step sees what the earlier steps changed in the same pass. A
 * checked -1 result publishes null to the ResultSink and ends the search, a checked -2 abandons
 * the pass and starts the next, and a completed pass publishes the Context itself.
 */
package ch.alnono.moves;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.tables.Tables;
import ch.alnono.commons.util.ListNode;
import ch.alnono.commons.util.NodeList;
import ch.alnono.engine.solver.model.ResultSink;
import ch.alnono.engine.solver.model.graph.Domain;
import ch.alnono.engine.solver.model.graph.Graph;
import ch.alnono.engine.solver.model.graph.Side;
import ch.alnono.engine.solver.model.index.Index;
import ch.alnono.search.Counters;
import ch.alnono.search.FeatureChecker;
import ch.alnono.graph.solver.ChainSolver;
import ch.alnono.graph.solver.ColumnSolver;
import ch.alnono.graph.solver.ConstraintGraph;
import ch.alnono.graph.solver.EdgeSolver;
import ch.alnono.graph.solver.Limiter;
import ch.alnono.graph.solver.RowSolver;
import ch.alnono.tables.ChainPair;
import ch.alnono.tables.ChainTable;
import ch.alnono.state.Snapshot;
import ch.alnono.engine.strategy.model.board.Board;
import ch.alnono.engine.strategy.model.cells.Cell;
import ch.alnono.engine.strategy.model.cells.CellData;
import ch.alnono.game.model.Game;
import ch.alnono.a.a.merge.Line;

public final class Solver {
    private final Game board;
    /**
     * Shared with the helpers built in the constructor; solve writes the running per-side counts,
     * the domain masks and the strategy into it, so every helper reads one common state.
     */
    private final Context context;
    private final SlotSolver slotSolver;
    private final EdgeSolver edgeSolver;
    private final ChainSolver chainSolver;
    private final ConstraintGraph signature;
    /**
     * Handed to the ConstraintGraph, the edge solver and the Context; reset sets its state to -1,
     * and at the end of a successful pass the tracker exports into it before the history records
     * it.
     */
    private final Graph markers;
    private final MoveSearch lineSolver;
    private final CornerSolver cornerSolver;
    private final FeatureChecker boundSolver;
    private final RingSolver ringSolver;
    private final ColumnSolver columnSolver;
    private final RowSolver rowSolver;
    private final Domain domain;
    private final Counters counters;
    private final PairingSolver pairingSolver;
    private final Tracker tracker;
    private final Limiter limiter;
    private final FinalChecker finalChecker;
    private final ChainTable propagator;

    private final Selector selector;
    private final ChainPair cellPair;

    /**
     * Null until reset is called; solve reads every cell through it, so reset must come first.
     */
    private Board strategy;

    private Side[] sides;
    private final ResultSink resultSink;
    /**
     * Shared with the selector, edge solver, move search and pairing solver; solve consumes its
     * pending entries at the start of each pass and its marked and released masks after the
     * search.
     */
    private Snapshot bitState;

    /**
     * The Context gets its sides and markers before the tracker and the solvers are built, so
     * those objects are constructed against a Context that already holds them.
     */
    public Solver(final Game board, final ResultSink resultSink, final AlnonoParameters parameters) {
        this.resultSink = resultSink;

        this.board = board;

        final Index firstIndex = new Index(0);
        final Index secondIndex = new Index(1);

        this.context = new Context(this.board, firstIndex, secondIndex);

        this.limiter = new Limiter(this.context);

        this.markers = new Graph();

        bitState = new Snapshot();

        this.selector = new Selector(this.board, this.context, bitState);
        // The same two-element array goes into the Context, the tracker and the ChainTable, so the
        // state written by reset and solve is seen by all of them.
        this.sides = new Side[2];
        this.sides[0] = new Side(0);
        this.sides[1] = new Side(1);

        this.context.sides = this.sides;

        this.context.markers = this.markers;

        this.domain = new Domain();

        final TrackerSupport trackerSupport = new TrackerSupport(this.context);
        this.tracker = new Tracker(this.context, trackerSupport, this.sides);
        this.signature = new ConstraintGraph(this.markers);
        this.counters = new Counters(this.context);
        this.slotSolver = new SlotSolver(this.context, this.domain, this.counters);
        this.ringSolver = new RingSolver(this.context, this.domain);
        this.edgeSolver = new EdgeSolver(this.board, this.context, this.signature, this.domain, parameters, this.markers, bitState, this.counters);
        this.rowSolver = new RowSolver(this.board, this.context, this.signature);
        this.cellPair = new ChainPair(this.sides[0], this.sides[1]);
        this.propagator = new ChainTable(this.context, this.sides);
        final Game boardRef = this.board;
        this.chainSolver = new ChainSolver(this.context, this.signature);
        this.columnSolver = new ColumnSolver(this.board, this.context, this.signature);
        this.cornerSolver = new CornerSolver(this.context, this.domain);
        this.lineSolver = new MoveSearch(this.context, bitState, this.counters);
        this.boundSolver = new FeatureChecker(this.context);
        this.pairingSolver = new PairingSolver(this.context, bitState, this.counters);
        this.finalChecker = new FinalChecker(this.context);

    }

    /**
     * Points every strategy-aware helper at the new Board and returns the Context, sides, marker
     * graph, Snapshot and Counters to their starting values; it returns this so a call such as
     * reset(b).solve() can be chained.
     */
    public final Solver reset(final Board strategy) {
        this.strategy = strategy;
        this.context.strategy = strategy;

        // Both sides and the marker graph start from state -1; solve sets the sides back to -1 at
        // the start of every pass as well.
        final Side firstSide = this.sides[0];
        firstSide.state = -1;

        final Side secondSide = this.sides[1];
        secondSide.state = -1;

        this.tracker.reset(strategy);
        this.edgeSolver.strategy = strategy;
        this.propagator.reset();
        this.chainSolver.strategy = strategy;
        this.selector.reset(strategy);

        final Graph markerGraph = this.markers;
        markerGraph.state = -1;

        // Clearing the Snapshot and both bit words keeps pending entries and masks from the
        // previous Board out of the next search.
        this.bitState.state.reset();
        this.bitState.bits[0] = 0L;
        this.bitState.bits[1] = 0L;

        final Counters counters = this.counters;
        // Budgets start at -1 while usage, flags, marks and extras start at zero, for both sides.
        counters.budget[0] = -1;
        counters.budget[1] = -1;
        counters.used[0] = 0;
        counters.used[1] = 0;
        counters.flags[0] = false;
        counters.flags[1] = false;
        counters.marks[0] = false;
        counters.marks[1] = false;
        counters.extras[0] = 0;
        counters.extras[1] = 0;

        // Each side has eight slot counters, indices 0 through 7, and all of them are zeroed.
        for (int slot = 0; slot <= 7; ++slot) {
            counters.counts[0][slot] = 0;
            counters.counts[1][slot] = 0;
        }

        return this;
    }

    /**
     * First derives each side's remaining count from the Board's cell chains, then runs search
     * passes until one publishes a result or the attempt limit throws, and finally restores or
     * commits the cells flagged in the Snapshot.
     */
    public final void solve() {
        for (int side = 0; side <= 1; ++side) {
            // The count starts from the Game's figure for this side and is reduced below by the
            // flow totals of cells 0 to 15.
            this.context.counts[side] = this.board.info.counts[side];

            for (int cellIndex = 0; cellIndex < 8; ++cellIndex) {
                // Cells 0 to 7 read their pair values from the line chosen by the LOW table,
                // indexed by the cell's position.
                final Line line = this.board.groups[side].lines[Tables.LOW[cellIndex]];
                final Cell cell = this.strategy.cell(side, cellIndex);
                final int type = cell.getType();
                ListNode current = cell.head();
                // current and next walk the cell's node chain as adjacent pairs; the head's
                // scratch fields are cleared before the type decides how it is treated.
                ListNode next = cell.head().next();
                ((CellData) current.value).scratch.tally = 0;
                ((CellData) current.value).scratch.gate = 0;
                ((CellData) current.value).scratch.hold = 0;
                ((CellData) current.value).scratch.hold2 = 0;
                int total = 0;

                // Types 24 and 25 give the head a flow of 1 and count it; types 30 and 31 give it
                // 0; in both cases the head is skipped, so no pair value is read from the head to
                // its successor. For other types the head starts the pair walk.
                if (type != 24 && type != 25) {
                    if (type == 31 || type == 30) {
                        ((CellData) current.value).scratch.flow = 0;
                        current = next;
                        next = next.next();
                    }
                } else {
                    total++;
                    ((CellData) current.value).scratch.flow = 1;
                    current = next;
                    next = next.next();
                }

                // Every node that has a successor gets the pair value between its own index and
                // the successor's index as its flow, and that value joins the total.
                for (; next != null; next = next.next()) {
                    ((CellData) current.value).scratch.flow = line.pairs[((CellData) current.value).index][((CellData) next.value).index];
                    ((CellData) current.value).scratch.tally = 0;
                    ((CellData) current.value).scratch.gate = 0;
                    ((CellData) current.value).scratch.hold = 0;
                    ((CellData) current.value).scratch.hold2 = 0;
                    total += ((CellData) current.value).scratch.flow;
                    current = next;
                }

                ((CellData) current.value).scratch.flow = 0;
                ((CellData) current.value).scratch.tally = 0;
                ((CellData) current.value).scratch.gate = 0;
                ((CellData) current.value).scratch.hold = 0;
                ((CellData) current.value).scratch.hold2 = 0;

                // For example, a type 24 cell with nodes A, B, C and a pair value of 3 for B to C
                // gives A flow 1, B flow 3 and C flow 0, so the count drops by 4.
                this.context.counts[side] -= total;
            }

            // Cells 8 to 15 have no head special case; every node with a successor contributes its
            // pair value, and the last node's scratch is not touched in this loop.
            for (int cellIndex = 8; cellIndex <= 15; ++cellIndex) {
                Line line = this.board.groups[side].lines[Tables.LOW[cellIndex]];
                final Cell cell = this.strategy.cell(side, cellIndex);
                ListNode current = cell.head();
                ListNode next = current.next();
                int total = 0;

                for (; next != null; next = next.next()) {
                    // Once a node of kind 2 is met, the line switches to the one chosen by the
                    // HIGH table for the cell's type; that node's own pair already uses the new
                    // line, and because line is not reset, every later pair in the cell does too.
                    if (((CellData) current.value).kind == 2) {
                        line = this.board.groups[side].lines[Tables.HIGH[cell.getType()]];
                    }

                    ((CellData) current.value).scratch.flow = line.pairs[((CellData) current.value).index][((CellData) next.value).index];
                    ((CellData) current.value).scratch.tally = 0;
                    ((CellData) current.value).scratch.gate = 0;
                    ((CellData) current.value).scratch.hold = 0;
                    ((CellData) current.value).scratch.hold2 = 0;
                    total += ((CellData) current.value).scratch.flow;
                    current = next;
                }

                this.context.counts[side] -= total;
            }
        }

        // Counts the passes that ended with a -2 result.
        int attempt = 0;

        // An unlabeled break anywhere inside this loop leaves the search itself; leaving the
        // solved block normally reaches the success publish, and breaking out of retry falls
        // through to the next attempt.
        search:
        while (true) {
            solved:
            {
                if (attempt < 100) {
                    // Attempts 0 to 50 run, and the check at attempt 51 throws, so at most 51
                    // passes are made before the strategy is reported as looping.
                    if (attempt > 50) {
                        throw new RuntimeException("Loop found for strategy: " + this.strategy);
                    }

                    // Both sides go back to state -1 before each pass, so nothing from an
                    // abandoned pass carries into the next.
                    final Side firstSide = this.sides[0];
                    firstSide.state = -1;

                    final Side secondSide = this.sides[1];
                    secondSide.state = -1;

                    this.selector.refresh();

                    // Pending entries in the Snapshot are applied to the cells and charged against
                    // the counts before any solver runs.
                    if (this.bitState.state.hasPending) {
                        boolean consistent = true;

                        for (int side = 0; side <= 1; ++side) {
                            final NodeList singles = this.bitState.state.singleEntries(side);
                            if (singles.size() > 0) {
                                for (int entry = 0; entry < singles.size(); ++entry) {
                                    final Cell cell = this.strategy.cell(side, singles.get(entry));
                                    // A locked cell only marks the pass as inconsistent; the loop
                                    // keeps going, so every entry is still released or charged
                                    // before the check below.
                                    if (cell.isLocked()) {
                                        consistent = false;
                                    }

                                    cell.release();
                                    // Each single entry costs a flat 2 from the side's count.
                                    this.context.counts[side] -= 2;
                                }
                            }

                            final NodeList weighted = this.bitState.state.weightedEntries(side);
                            if (weighted.size() > 0) {
                                for (int entry = 0; entry < weighted.size(); ++entry) {
                                    final int index = weighted.get(entry);
                                    final Cell cell = this.strategy.cell(side, index);
                                    if (cell.isLocked()) {
                                        consistent = false;
                                    }

                                    // the cost depends on which weight mask holds the cell
                                    final int cost = (this.bitState.state.mask4[side] & 1 << index) != 0 ? 4
                                            : (this.bitState.state.mask6[side] & 1 << index) != 0 ? 6
                                            : (this.bitState.state.mask8[side] & 1 << index) != 0 ? 8
                                            : (this.bitState.state.mask10[side] & 1 << index) != 0 ? 10
                                            : (this.bitState.state.mask12[side] & 1 << index) != 0 ? 12
                                            : (this.bitState.state.mask14[side] & 1 << index) != 0 ? 14 : 2;
                                    // The first mask holding the bit decides the cost: an index
                                    // set in both mask6 and mask10 but not mask4 costs 6, and an
                                    // index in none of the masks costs 2.
                                    cell.charge(cost);
                                    this.context.counts[side] -= cost;
                                }
                            }
                        }

                        // Pending entries are cleared before the consistency check, so they are
                        // not applied again even when the search stops here.
                        this.bitState.state.clearPending();

                        if (!consistent) {
                            this.resultSink.publish(null);
                            // This plain break leaves the search loop, not just the block, so the
                            // restore and commit step after the loop still runs.
                            break;
                        }
                    }

                    // When the selector cannot advance, the search ends with a null result.
                    if (!this.selector.advance()) {
                        this.resultSink.publish(null);
                        break;
                    }

                    // domain.counts refers to the same array object as context.counts, so later
                    // subtractions in this pass are seen through both.
                    this.domain.counts = this.context.counts;
                    this.limiter.update(this.context.counts);
                    // The masks are rebuilt from scratch each pass so that only cells matching the
                    // current state set bits.
                    this.context.masks[0].bits = 0L;
                    this.context.masks[1].bits = 0L;

                    for (int side = 0; side <= 1; ++side) {
                        for (int cellIndex = 0; cellIndex < 8; ++cellIndex) {
                            final Cell cell = this.strategy.cell(side, cellIndex);
                            final ListNode head = cell.head();
                            // A cell with a single node and a negative delta sets the bit at its
                            // node's index, so a node with index 5 adds 32 to the side's mask.
                            if (head == cell.tail() && cell.getDelta() < 0) {
                                this.context.masks[side].bits |= 1L << ((CellData) head.value).index;
                            }
                        }
                    }

                    // From here on, a checked -1 publishes null and ends the search, while -2
                    // skips the rest of the pass and starts the next attempt.
                    int result = this.tracker.track();
                    if (result == -1) {
                        this.resultSink.publish(null);
                        break;
                    }

                    // A break out of this block skips everything up to the attempt increment.
                    retry:
                    {
                        if (result != -2) {
                            result = this.boundSolver.solve();

                            if (result != -2) {
                                if (result == -1) {
                                    this.resultSink.publish(null);
                                    break;
                                }

                                result = this.lineSolver.solve();
                                if (result != -2) {
                                    if (result == -1) {
                                        this.resultSink.publish(null);
                                        break;
                                    }

                                    // A side whose count is negative fails, and so does a side
                                    // whose count is exactly 0 with none of the buckets scanned by
                                    // hasCandidates holding entries.
                                    if (this.context.counts[0] < 0 || this.context.counts[0] == 0 && !this.hasCandidates(0)) {
                                        this.resultSink.publish(null);
                                        break;
                                    }

                                    if (this.context.counts[1] < 0 || this.context.counts[1] == 0 && !this.hasCandidates(1)) {
                                        this.resultSink.publish(null);
                                        break;
                                    }

                                    result = this.pairingSolver.solve();
                                    if (result != -2) {
                                        if (result == -1) {
                                            this.resultSink.publish(null);
                                            break;
                                        }

                                        result = this.pairingSolver.solveRemaining();
                                        if (result != -2) {
                                            if (result == -1) {
                                                this.resultSink.publish(null);
                                                break;
                                            }

                                            // The corner solver returns nothing, so there is no
                                            // result to check before the slot solvers run.
                                            this.cornerSolver.apply();
                                            result = this.slotSolver.solveInitial();
                                            if (result != -2) {
                                                if (result == -1) {
                                                    this.resultSink.publish(null);
                                                    break;
                                                }

                                                result = this.slotSolver.solve();
                                                if (result != -2) {
                                                    if (result == -1) {
                                                        this.resultSink.publish(null);
                                                        break;
                                                    }

                                                    result = this.slotSolver.solveFinal();
                                                    if (result != -2) {
                                                        if (result == -1) {
                                                            this.resultSink.publish(null);
                                                            break;
                                                        }

                                                        result = this.ringSolver.solve();
                                                        if (result != -2) {
                                                            if (result == -1) {
                                                                this.resultSink.publish(null);
                                                                break;
                                                            }

                                                            // The key packs both counts as they stand after
                                                            // every earlier solver in this pass, and the column
                                                            // solver, the constraint graph and the row solver
                                                            // all receive the same key.
                                                            final int key = Domain.pack(this.context.counts[0], this.context.counts[1]);
                                                            this.columnSolver.setKey(key);
                                                            this.signature.key = key;
                                                            this.rowSolver.key = key;
                                                            result = this.edgeSolver.solve();
                                                            // Here -1 is checked before -2, but the outcome per
                                                            // value is the same as elsewhere: -1 fails the
                                                            // search and -2 skips to the next attempt.
                                                            if (result == -1) {
                                                                this.resultSink.publish(null);
                                                                break;
                                                            }

                                                            if (result != -2) {
                                                                // repeat the rule solvers until none of them changes anything
                                                                int rowResult = 1;
                                                                int columnResult = 1;
                                                                int columnReverseResult = 1;
                                                                int firstEdgeResult = 1;
                                                                int secondEdgeResult = 1;
                                                                // On the first round the second edge solver runs
                                                                // regardless of the other results.
                                                                boolean firstPass = true;
                                                                // Null when the chain solver was skipped in this
                                                                // round; otherwise it holds per-side limits, with
                                                                // index 0 for side 0 and index 1 for side 1, used by
                                                                // the edge solvers below.
                                                                int[] chainLimits;
                                                                do {
                                                                    // A solver is skipped when no other solver returned
                                                                    // 1, meaning changed, in its latest run; every
                                                                    // result starts at 1, so the first round runs every
                                                                    // solver.
                                                                    if (rowResult != 1 && columnResult != 1 && columnReverseResult != 1
                                                                            && firstEdgeResult != 1 && secondEdgeResult != 1) {
                                                                        chainLimits = null;
                                                                    } else if ((chainLimits = this.chainSolver.solve()) == ChainSolver.NO_RESULT) {
                                                                        this.resultSink.publish(null);
                                                                        // A labeled break is needed because a plain break
                                                                        // would leave only the do-while and then continue to
                                                                        // the tracker finish.
                                                                        break search;
                                                                    }

                                                                    // Each rule solver reruns when any other solver
                                                                    // changed something or when the chain solver ran in
                                                                    // this round; a skipped solver records 0.
                                                                    if (columnResult != 1 && columnReverseResult != 1 && firstEdgeResult != 1
                                                                            && secondEdgeResult != 1 && chainLimits == null) {
                                                                        rowResult = 0;
                                                                    } else if ((rowResult = this.rowSolver.solve()) == -1) {
                                                                        this.resultSink.publish(null);
                                                                        break search;
                                                                    }

                                                                    if (rowResult != 1 && columnReverseResult != 1 && firstEdgeResult != 1
                                                                            && secondEdgeResult != 1 && chainLimits == null) {
                                                                        columnResult = 0;
                                                                    } else if ((columnResult = this.columnSolver.solve()) == -1) {
                                                                        this.resultSink.publish(null);
                                                                        break search;
                                                                    }

                                                                    if (rowResult != 1 && columnResult != 1 && firstEdgeResult != 1
                                                                            && secondEdgeResult != 1 && chainLimits == null) {
                                                                        columnReverseResult = 0;
                                                                    } else if ((columnReverseResult = this.columnSolver.solveReverse()) == -1) {
                                                                        this.resultSink.publish(null);
                                                                        break search;
                                                                    }

                                                                    if (rowResult != 1 && columnResult != 1 && columnReverseResult != 1
                                                                            && secondEdgeResult != 1
                                                                            && (chainLimits == null || chainLimits[0] == 0)) {
                                                                        // Edge side 0 also reruns when the chain solver
                                                                        // produced a non-zero limit for side 0, even if
                                                                        // nothing else changed.
                                                                        firstEdgeResult = 0;
                                                                    } else {
                                                                        // limited is true only when the chain limit is the
                                                                        // sole reason to run; the skip test above then
                                                                        // guarantees chainLimits is non-null with a non-zero
                                                                        // entry 0.
                                                                        final boolean limited = rowResult != 1 && columnResult != 1
                                                                                && columnReverseResult != 1 && secondEdgeResult != 1;
                                                                        // Without a chain-only reason, the solver gets 65535
                                                                        // as its limit.
                                                                        if ((firstEdgeResult = this.edgeSolver.solve(0, limited ? chainLimits[0] : 65535)) == -1) {
                                                                            this.resultSink.publish(null);
                                                                            break search;
                                                                        }

                                                                        if (firstEdgeResult == -2) {
                                                                            // Abandons the whole pass: the do-while is left
                                                                            // without the tracker finish or history record, and
                                                                            // the next attempt starts.
                                                                            break retry;
                                                                        }
                                                                    }

                                                                    // After the first round this mirrors the side 0
                                                                    // rule, using the chain limit at index 1.
                                                                    if (!firstPass && rowResult != 1 && columnResult != 1
                                                                            && columnReverseResult != 1 && firstEdgeResult != 1
                                                                            && (chainLimits == null || chainLimits[1] == 0)) {
                                                                        secondEdgeResult = 0;
                                                                    } else {
                                                                        final boolean limited = rowResult != 1 && columnResult != 1
                                                                                && columnReverseResult != 1 && firstEdgeResult != 1
                                                                                && !firstPass;
                                                                        if ((secondEdgeResult = this.edgeSolver.solve(1, limited ? chainLimits[1] : 65535)) == -1) {
                                                                            this.resultSink.publish(null);
                                                                            break search;
                                                                        }

                                                                        if (secondEdgeResult == -2) {
                                                                            break retry;
                                                                        }
                                                                    }

                                                                    firstPass = false;
                                                                } while (chainLimits != null || rowResult == 1 || columnResult == 1
                                                                        || columnReverseResult == 1 || firstEdgeResult == 1
                                                                        || secondEdgeResult == 1);

                                                                // Only reached once no solver changes anything; the
                                                                // tracker's result is exported into the marker graph
                                                                // and recorded with the current counts.
                                                                this.tracker.finish();
                                                                this.tracker.export(this.markers);
                                                                this.context.history.record(this.markers, this.context.counts);

                                                                // Even a converged pass publishes null when the
                                                                // final checker rejects it.
                                                                if (this.finalChecker.isInvalid()) {
                                                                    this.resultSink.publish(null);
                                                                    break search;
                                                                }

                                                                // Leaving the solved block this way reaches the
                                                                // publish of the Context below.
                                                                break solved;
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

                    // Reached only through a -2 result or a break out of retry; the next pass
                    // begins with a higher attempt number.
                    ++attempt;
                    continue;
                }
            }

            // Success path: the shared Context carries the derived state to the sink.
            this.resultSink.publish(this.context);
            break;
        }

        // Runs after every way out of the search loop, success or null result; only the thrown
        // loop exception skips it.
        final int[] markedMasks = this.bitState.state.markedMasks();
        final int[] releasedMasks = this.bitState.state.releasedMasks();

        for (int side = 0; side <= 1; ++side) {
            if (markedMasks[side] != 0) {
                // Each side has 16 cells, bits 0 to 15: a marked cell is restored and a released
                // cell is committed.
                for (int bit = 0; bit <= 15; ++bit) {
                    if ((markedMasks[side] & 1 << bit) != 0) {
                        this.strategy.cell(side, bit).restore();
                    }
                }
            }

            if (releasedMasks[side] != 0) {
                for (int bit = 0; bit <= 15; ++bit) {
                    if ((releasedMasks[side] & 1 << bit) != 0) {
                        this.strategy.cell(side, bit).commit();
                    }
                }
            }
        }
    }

    /**
     * Reports whether the side still has entries in buckets 8 to 15, or failing that in bucket 6
     * or 7; solve uses it only when the side's count has reached exactly 0.
     */
    private boolean hasCandidates(final int side) {
        for (int index = 8; index <= 15; ++index) {
            if (this.context.buckets[side][index].size > 0) {
                return true;
            }
        }

        return this.context.buckets[side][6].size > 0 || this.context.buckets[side][7].size > 0;
    }
}
