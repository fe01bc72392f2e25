/*
 * Builds and costs chains of Spp nodes that stand for one piece's route between two squares, using
 * 64-bit square masks and the per-piece tables of an AttackPosition. enumerateCandidates walks
 * edges depth first and fills candidates with the routes of exactly state.remaining steps that the
 * occupied, attacked and blocker masks allow. optimizeRun and expandTrellis prepare that walk
 * through initSearch, then turn the routes found into inserted nodes, step counts and edge masks,
 * or record the extra cost in a ChangeRecord when no route exists. buildInitialPath lays out a
 * straight run and folds its intermediate squares into nodes while the per-color budgets allow.
 * setStrategy must come before the budget and search methods, and the shared SearchState, path
 * array and candidate list mean one search must finish before the next begins.
 */
package ch.alnono.trellis;

import ch.alnono.search.Candidate;
import ch.alnono.search.CandidateList;
import ch.alnono.search.CandidatePool;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.SppList;
import ch.alnono.search.graph.SppPool;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.bitboards.Blockers;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.moves.Engine;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.forbidden.Assignment;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TrellisSearch {
    /**
     * Per color, a PieceAnalyzer whose boards array, indexed through Encoding.pieceSlots, gives
     * the AttackPosition that supplies a piece's distances, edges and route search.
     */
    private final PieceAnalyzer[] ctxTables;
    /**
     * Node pools, indexed by counters.piece.kind in optimizeRun and by color in buildInitialPath;
     * new Spp nodes enter the trails through them.
     */
    private final SppPool[] nodeLists;
    /**
     * Limit read as maxInits[piece.kind] in optimizeRun and initSearch, and as maxInits[color] in
     * expandTrellis. It caps the longer retries in optimizeRun and the extra cost that may be
     * stored in iffMax.
     */
    private final int[] maxInits;
    private final Frame costModel;
    private final Position params;
    private final CandidateList candidates;
    /**
     * Supplies the Candidate records. Each initSearch resets it, so candidates from one search
     * must not be used once the next search starts.
     */
    private final CandidatePool pathPool;
    /**
     * Holds the target, step count and mask tables of the current search; initSearch fills it and
     * enumerateCandidates reads it at every recursion level.
     */
    private final SearchState state;
    /**
     * Scratch route: path[d] is the square reached at recursion depth d, copied into a Candidate
     * when the last step succeeds; it has room for 30 intermediate squares.
     */
    private final int[] path;
    /**
     * Two budgets, indexed by color in initBudgets, setSppCounts and buildInitialPath, and by
     * piece kind in optimizeRun. remaining counts moves that may be folded; primary and secondary
     * limit how many squares holding the color's kind-3 piece get charged, primary on rank
     * offset34 and secondary on any other rank.
     */
    private final Budget[] budgets;
    /**
     * Set by setStrategy; its cells feed initBudgets, the forward-step checks and the masks from
     * getTypeMask and getSpecialMask.
     */
    private Graph strategy;
    /**
     * Table of Assignments that findCandidate reads through blockedMasks, bitTable and get.
     */
    private final SwitchbackGenerator lookup;

    /**
     * Keeps the context's tables by reference and creates the scratch objects; strategy stays null
     * until setStrategy, so budget and search calls must wait for it.
     */
    public TrellisSearch(Position context, SwitchbackGenerator lookup, Frame costModel) {
        this.params = context;
        this.ctxTables = context.generators;
        this.nodeLists = context.moves;
        this.maxInits = context.counts;
        this.costModel = costModel;
        this.lookup = lookup;
        this.pathPool = new CandidatePool();
        this.state = new SearchState();
        this.candidates = new CandidateList();
        this.path = new int[30];
        this.budgets = new Budget[2];
        this.budgets[0] = new Budget();
        this.budgets[1] = new Budget();
    }

    /**
     * Resets primary and secondary of both budgets but not remaining, which initBudgets sets
     * afterwards from the new strategy.
     */
    public final void setStrategy(Graph strategy) {
        this.strategy = strategy;
        this.budgets[0].primary = 0;
        this.budgets[1].primary = 0;
        this.budgets[0].secondary = 0;
        this.budgets[1].secondary = 0;
    }

    /**
     * Needs strategy to be set. Each remaining budget is the color's move count minus 47, minus
     * one more when cell (color, 0) has type 0, clamped at zero: 50 moves give 2 with a type-0
     * cell and 3 otherwise, and 47 moves give 0 either way.
     */
    public final void initBudgets() {
        boolean king0Spent = this.strategy.getCell(0, 0).getType() != 0;
        boolean king1Spent = this.strategy.getCell(1, 0).getType() != 0;
        this.budgets[0].remaining = Math.max(0, this.params.context.context.moves[0] - 47 - (king0Spent ? 0 : 1));
        this.budgets[1].remaining = Math.max(0, this.params.context.context.moves[1] - 47 - (king1Spent ? 0 : 1));
    }

    /**
     * Counts nodes in slots[color][8..15] that have no chain and stand on a square holding the
     * color's kind-3 piece. Each such square on rank skip1 uses up one of expected, and each on
     * rank skip2 is counted as skipped. The result is accepted only if what expected still lacks
     * fits in skipped: expected 3 with two skip1 squares and one skip2 square gives primary 2 and
     * secondary 1; otherwise an exception is thrown.
     */
    public final void setSppCounts(int color, int expected) {
        int side = Indexes.of(color);
        int skip1 = Geometry.offset34[side];
        int skip2 = Geometry.offset16[side] + Geometry.offset1m1[side];
        int remaining = expected;
        int skipped = 0;
        // Each list is scanned from the node after getFirst() and stops at the first node of kind
        // 2; all lists stop once expected is used up.
        outer: for (int line = 8; line <= 15; ++line) {
            Link node = this.params.slots[color][line].getFirst().next();
            while (node != null) {
                Spp spp = (Spp) node.item;
                if (spp.kind == 2) break;
                int square = spp.gIndex;
                if (spp.chain == null && this.params.context.context.board.kindAt[square] == 3 && this.params.context.context.board.sideAt[square] == color) {
                    if (Squares.ranks[square] == skip1) {
                        --remaining;
                        if (remaining == 0) break outer;
                    } else if (Squares.ranks[square] == skip2) {
                        ++skipped;
                    }
                }
                node = node.next();
            }
        }
        if (remaining <= skipped) {
            this.budgets[color].primary = expected - remaining;
            this.budgets[color].secondary = remaining;
            return;
        }
        throw new IllegalStateException("Too many sppIds initialized for strategy: " + this.strategy.describe());
    }

    /**
     * Costs the run from firstRun to the next node and returns its move count. A bound from
     * checkThreshold, or a spare remaining budget for a piece in slot 5 or 2, leads straight to
     * finalizePathCost. A run of one move at most, with no masks, blocker or capture limit, takes
     * the weight of the direct edge. Otherwise all routes of lastMove steps are enumerated and the
     * run is split into nodes at squares they share. If there are none, longer lengths are tried
     * and the extra moves are recorded, or 62 when the retry limit is reached first.
     */
    protected final int optimizeRun(int color, int pieceType, Link firstRun, int reserved, boolean captureFlag, boolean lookahead) {
        // Passed to initSearch as its color argument, where it becomes the mask given to
        // findCandidate.
        int playedMarks = ((Spp) firstRun.next().item).chain.history.mask;
        AttackPosition counters = this.ctxTables[color].boards[Encoding.pieceSlots[pieceType]];
        PssHistory startHistory = ((Spp) firstRun.item).chain.history;
        int length = startHistory.lastMove;
        Link finalRun = firstRun.next();
        int startSquare = ((Spp) firstRun.item).gIndex;
        int endSquare = ((Spp) finalRun.item).gIndex;
        int pathCost;
        // Runs of one step or less skip both shortcuts.
        if (length > 1) {
            pathCost = this.checkThreshold(firstRun, endSquare, length, counters, captureFlag, lookahead, true);
            if (pathCost != -1) {
                return pathCost;
            }
            // The budget is charged length - 1 moves at once: a slot-5 run of 4 moves takes 3 from
            // remaining.
            if (this.budgets[color].remaining > 0) {
                if (Encoding.pieceSlots[pieceType] == 5 && length > 2) {
                    this.budgets[color].remaining -= length - 1;
                    return this.finalizePathCost(firstRun, captureFlag, lookahead, counters, length);
                }
                if (Encoding.pieceSlots[pieceType] == 2 && length > 1) {
                    this.budgets[color].remaining -= length - 1;
                    return this.finalizePathCost(firstRun, captureFlag, lookahead, counters, length);
                }
            }
        }
        boolean forwardStep = pieceType == 1 && firstRun.prev() == null && this.strategy.getCell(color, 0).getType() == 24;
        // The fast path needs length of at most one and no forward-step rule, summed or prior
        // history bits, or blocker. A capture with a nonzero end-square mask also rules it out,
        // except for a first node of type 24 to 31.
        if (!(length > 1 || forwardStep || startHistory.getSumBits() != 0L || startHistory.getPriorBits() != 0L || this.state.blockA != -1 || captureFlag && counters.squareShifts.getMaskA()[endSquare] != 0L && (firstRun.prev() != null || pieceType < 24 || pieceType > 31))) {
            ((Spp) firstRun.item).sppCount = length;
            Edge edge = counters.edges[startSquare][endSquare];
            ((Spp) firstRun.item).ats0.entries[0].value = edge.weight;
            ((Spp) firstRun.item).ats2.entries[0].value = edge.weight;
            ((Spp) finalRun.item).ats1.entries[0].value = edge.weight;
            return ((Spp) firstRun.item).sppCount;
        }
        // From here the search shares state with enumerateCandidates; a blocker pushed by
        // initSearch is popped at the end of this method.
        this.initSearch(counters, pieceType, firstRun, captureFlag, lookahead, startHistory.lastMove, playedMarks);
        // Unrestricted, so enumerateCandidates collects every route instead of stopping at the
        // first.
        this.state.restricted = false;
        long baseHigh = this.state.lowMasks[startSquare];
        long extraLow = this.state.highMasks[startSquare];
        long baseMask = this.getBaseMask(pieceType, startSquare);
        // The start square's own masks seed the occupied, attacked and blocked arguments of the
        // recursion.
        this.enumerateCandidates(startSquare, 0, baseHigh, extraLow, baseMask);
        int attempt = 0;
        // A change record is taken only when the first enumeration finds nothing; every later use
        // of roundTrip lies on that path, so it is not null where it is used.
        ChangeRecord roundTrip = this.candidates.isEmpty() ? this.costModel.changes.nextChangeRecord() : null;
        while (true) {
            // Nodes are built only when the first enumeration succeeds; a retry that finds routes
            // records its cost but inserts no nodes.
            if (!this.candidates.isEmpty()) {
                int sliceIndex = counters.piece.kind;
                // History flag 8 gives flag 2 to firstRun and to the nodes built below.
                int runFlags = (startHistory.flags & 8) != 0 ? 2 : 0;
                ((Spp) firstRun.item).flags |= runFlags;
                int steps = this.state.remaining;
                SppPool pool = this.nodeLists[sliceIndex];
                // History sum and prior bits are added so the iffMax searches see the run's own
                // limits.
                long occupied = this.state.occupied | startHistory.getSumBits();
                long attacked = this.state.attacked | startHistory.getPriorBits();
                // With one route, a node is inserted for each step whose square is not the start,
                // is not a repeat and is reached at its shortest distance from the start; any
                // other step adds to the previous node's count. Example: steps 3 through a and
                // then b, with b one move from the start, makes a a node and merges b, so a's
                // sppCount ends at 2.
                if (this.candidates.size() == 1) {
                    Candidate only = (Candidate) this.candidates.get(0);
                    Link cursor = firstRun;
                    Spp previous = (Spp) firstRun.item;
                    previous.sppCount = 1;
                    boolean merged = false;
                    for (int step = 1; step < steps; step++) {
                        int square = only.indices[step];
                        if (startSquare != square && counters.distances[startSquare][square] >= step && (only.flags & 1L << square) == 0L) {
                            cursor = pool.insertSpp(pieceType, square, -1, reserved, cursor);
                            Spp next = (Spp) cursor.item;
                            next.flags |= runFlags;
                            next.sppCount = 1;
                            // A merged step means previous and next are not joined by a single
                            // table edge, so all three masks are cleared.
                            if (merged) {
                                merged = false;
                                previous.ats0.entries[0].value = 0L;
                                previous.ats2.entries[0].value = 0L;
                                next.ats1.entries[0].value = 0L;
                            } else {
                                Edge edge = counters.edges[previous.gIndex][next.gIndex];
                                previous.ats0.entries[0].value = edge.weight;
                                previous.ats2.entries[0].value = edge.weight;
                                next.ats1.entries[0].value = edge.weight;
                            }
                            // Records in iffMax how many extra steps, less one, the route needs
                            // when kept off the new node (the node holds while its side has at
                            // most that many free moves), but only when that is within maxInits.
                            // When little slack remains, the route is searched again with target
                            // squares blocked, first near ones and then far ones. A result of 62
                            // or more means no route.
                            if (this.maxInits[sliceIndex] > 0) {
                                long visited = attacked | 1L << next.gIndex;
                                // Example: with steps 3 and a search result of 5, extra is 2, and
                                // if nothing below rejects it, iffMax becomes 1.
                                int extra = counters.search(startSquare, endSquare, occupied, captureFlag, this.state.allowAll, visited, steps + 1) - steps;
                                boolean usable = true;
                                // With maxInits 3 and extra 2 the difference is 1, so extra is
                                // recomputed with every square of params.bitboards blocked; a
                                // difference of 2 or 3 only tests the near and then the far
                                // targets and keeps extra.
                                if (this.maxInits[sliceIndex] - extra <= 1) {
                                    extra = counters.search(startSquare, endSquare, occupied | this.params.bitboards[sliceIndex].bits, captureFlag, this.state.allowAll, visited, steps + 1) - steps;
                                } else if (this.maxInits[sliceIndex] - extra <= 3) {
                                    long nearTargets = this.params.bitboards[sliceIndex].bits & Squares.regionMasks[startSquare][1];
                                    if (counters.search(startSquare, endSquare, occupied | nearTargets, captureFlag, this.state.allowAll, visited, steps + 1) >= 62) {
                                        long farTargets = this.params.bitboards[sliceIndex].bits & Squares.regionMasks[startSquare][2];
                                        if (counters.search(startSquare, endSquare, occupied | farTargets, captureFlag, this.state.allowAll, visited, steps + 1) >= 62) {
                                            usable = false;
                                        }
                                    }
                                }
                                if (usable && extra <= this.maxInits[sliceIndex]) {
                                    next.iffMax = extra - 1;
                                }
                            }
                            previous = next;
                        } else {
                            previous.sppCount++;
                            merged = true;
                        }
                    }
                    // Closes the last node toward the end square; when no single table edge joins
                    // them the masks become zero.
                    Edge lastEdge = counters.edges[previous.gIndex][endSquare];
                    if (lastEdge != null) {
                        previous.ats0.entries[0].value = lastEdge.weight;
                        previous.ats2.entries[0].value = lastEdge.weight;
                        ((Spp) finalRun.item).ats1.entries[0].value = lastEdge.weight;
                    } else {
                        previous.ats0.entries[0].value = 0L;
                        previous.ats2.entries[0].value = 0L;
                        ((Spp) finalRun.item).ats1.entries[0].value = 0L;
                    }
                } else {
                    // With several routes, the squares every route visits, less those in
                    // candidates.bits, are the only places where the run may be split.
                    long common = -1L;
                    for (int k = 0; k < this.candidates.size(); k++) {
                        common &= ((Candidate) this.candidates.get(k)).costBits;
                    }
                    long shared = common & ~this.candidates.bits;
                    if (shared != 0L) {
                        // Splits follow the first route's order; the other routes are only
                        // compared with it step by step.
                        Candidate first = (Candidate) this.candidates.get(0);
                        Link cursor = firstRun;
                        int lastSplit = 0;
                        boolean diverged = false;
                        for (int step = 1; step < steps; step++) {
                            int square = first.indices[step];
                            if ((shared & 1L << first.indices[step]) != 0L) {
                                int nodeFlags = runFlags;
                                int earliest = step;
                                boolean differs = false;
                                // Flag 6 marks a split square that some other route reaches at a
                                // different step.
                                for (int k = 1; k < this.candidates.size(); k++) {
                                    if (((Candidate) this.candidates.get(k)).indices[step] != square) {
                                        nodeFlags = 6;
                                        differs = true;
                                        break;
                                    }
                                }
                                // Only a square reached later than its shortest distance needs the
                                // scan for the earliest step of another route.
                                if (differs && counters.distances[startSquare][square] < earliest) {
                                    // earliest step at which any other candidate reaches this square
                                    for (int k = 1; k < this.candidates.size(); k++) {
                                        int[] squares = ((Candidate) this.candidates.get(k)).indices;
                                        int at = 1;
                                        while (at < steps) {
                                            if (squares[at] != square) {
                                                at++;
                                                continue;
                                            }
                                            if (earliest > at) {
                                                earliest = at;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // A node is made only where the earliest route reaches the square
                                // at its shortest distance; otherwise the steps stay in the
                                // current segment. Example: a square two moves from the start and
                                // first reached at step 2 splits, but the same square first
                                // reached at step 3 does not.
                                if (counters.distances[startSquare][square] >= earliest) {
                                    diverged |= differs;
                                    Spp previous = (Spp) cursor.item;
                                    cursor = pool.insertSpp(pieceType, square, -1, reserved, cursor);
                                    Spp next = (Spp) cursor.item;
                                    // segment counts the steps since the last split: a split at
                                    // step 4 after one at step 1 gives the previous node 3 moves
                                    // and takes 2 from the budget of this piece kind.
                                    int segment = step - lastSplit;
                                    this.budgets[sliceIndex].remaining -= segment - 1;
                                    previous.sppCount = segment;
                                    long startMask = this.computeStartMask(counters, lastSplit, segment);
                                    long endMask = this.computeEndMask(counters, step, segment);
                                    previous.ats0.entries[0].value = startMask;
                                    next.ats1.entries[0].value = endMask;
                                    previous.ats2.entries[0].value = startMask | endMask;
                                    next.flags = nodeFlags;
                                    // Same extra-cost estimate as the single-route case, without
                                    // the retries that block target squares.
                                    if (this.maxInits[sliceIndex] > 0) {
                                        int extra = counters.search(startSquare, endSquare, occupied, captureFlag, this.state.allowAll, attacked | 1L << next.gIndex, steps + 1) - steps;
                                        if (extra <= this.maxInits[sliceIndex]) {
                                            next.iffMax = extra - 1;
                                        }
                                    }
                                    lastSplit = step;
                                }
                            }
                        }
                        // The last inserted node, or firstRun if none was made, takes the steps
                        // after the last split.
                        Spp tail = (Spp) finalRun.prev().item;
                        int tailLength = steps - lastSplit;
                        this.budgets[sliceIndex].remaining -= tailLength - 1;
                        tail.sppCount = tailLength;
                        long tailStart = this.computeStartMask(counters, steps - tail.sppCount, tail.sppCount);
                        long tailEnd = this.computeEndMask(counters, steps, tail.sppCount);
                        tail.ats0.entries[0].value = tailStart;
                        ((Spp) finalRun.item).ats1.entries[0].value = tailEnd;
                        tail.ats2.entries[0].value = tailStart | tailEnd;
                        if (diverged) {
                            // align the run lengths of all candidate paths on the nodes built from the first one
                            Set<IntStack> layouts = new LinkedHashSet<>(this.candidates.size());
                            IntStack layout = new IntStack(steps + 1);
                            for (Link node = firstRun; node != finalRun; node = node.next()) {
                                layout.push(((Spp) node.item).sppCount);
                            }
                            layouts.add(layout);
                            // For each other route, span counts its steps up to the next node's
                            // square; the scan expects the route to visit the node squares in node
                            // order. Example: a route that reaches the first node square at its
                            // third step gets span 3 there.
                            for (int k = 1; k < this.candidates.size(); k++) {
                                IntStack other = new IntStack(steps + 1);
                                int[] squares = ((Candidate) this.candidates.get(k)).indices;
                                int consumed = 0;
                                for (Link node = firstRun.next(); node != finalRun; node = node.next()) {
                                    int span = 1;
                                    for (int square = squares[consumed + 1]; square != ((Spp) node.item).gIndex; square = squares[consumed + span]) {
                                        span++;
                                    }
                                    other.push(span);
                                    consumed += span;
                                }
                                // Any steps left after the last node square belong to the final
                                // segment.
                                other.push(steps - consumed);
                                layouts.add(other);
                            }
                            // Duplicate layouts collapse in the set, which keeps the order of
                            // insertion, so pending[0] is the layout taken from the first candidate.
                            IntStack[] pending = (IntStack[]) layouts.toArray(new IntStack[0]);
                            Link node = firstRun.next();
                            int position = 0;
                            int total = 0;
                            // In each group of diverging nodes, every node takes the smallest
                            // segment length found across all layouts. The head gets flag 2, and
                            // its span is the reference layout's sum over the group. Slack is span
                            // minus the summed minima, and total is counted afresh for each group.
                            while (node != finalRun) {
                                // position is the layout index of node.prev(), and index 0 belongs
                                // to firstRun.
                                if ((((Spp) node.item).flags & 4) != 0) {
                                    Spp head = (Spp) node.prev().item;
                                    int groupStart = position;
                                    int headCount = minValue(pending, position);
                                    head.sppCount = headCount;
                                    total = headCount;
                                    do {
                                        position++;
                                        int count = minValue(pending, position);
                                        ((Spp) node.item).sppCount = count;
                                        ((Spp) node.item).ats0.entries[0].value = 0L;
                                        ((Spp) node.item).ats1.entries[0].value = 0L;
                                        ((Spp) node.item).ats2.entries[0].value = 0L;
                                        total += count;
                                    } while ((((Spp) (node = node.next()).item).flags & 4) != 0);
                                    head.flags |= 2;
                                    head.ats0.entries[0].value = 0L;
                                    head.ats2.entries[0].value = 0L;
                                    ((Spp) node.item).ats1.entries[0].value = 0L;
                                    // Example: layouts [2,1,1] and [1,2,1] with node 1 flagged
                                    // give head count 1, node count 1, total 2, span 3 and slack
                                    // 1.
                                    IntStack reference = pending[0];
                                    int spanSum = 0;
                                    for (int at = groupStart; at <= position; at++) {
                                        spanSum += reference.get(at);
                                    }
                                    head.span = spanSum;
                                    head.slack = head.span - total;
                                    // node already points past the group, so the loop must not
                                    // advance it again.
                                    continue;
                                }
                                node = node.next();
                                position++;
                            }
                        }
                    } else {
                        ((Spp) firstRun.item).sppCount = steps;
                        this.budgets[sliceIndex].remaining -= steps - 1;
                        long startMask = this.computeStartMask(counters, 0, steps);
                        long endMask = this.computeEndMask(counters, steps, steps);
                        ((Spp) firstRun.item).ats0.entries[0].value = startMask;
                        ((Spp) finalRun.item).ats1.entries[0].value = endMask;
                        ((Spp) firstRun.item).ats2.entries[0].value = startMask | endMask;
                    }
                }
                // The cost is the enumerated length, which on this path is still lastMove.
                pathCost = this.state.remaining;
                break;
            }
            // maxInits sets how many longer lengths may be tried: with 0 the first failure costs
            // 62, and with 2 the lengths length + 1 and length + 2 are tried first.
            if (this.maxInits[counters.piece.kind] <= attempt) {
                roundTrip.setAddRemove(startHistory, ((Spp) firstRun.item).level, 62);
                pathCost = 62;
                break;
            }
            ++this.state.remaining;
            // At most three longer lengths are tried; a fourth failure, reachable only with
            // maxInits above 3, charges length + 4 with no route.
            if (++attempt > 3) {
                ((Spp) firstRun.item).sppCount = length + 4;
                roundTrip.setAddRemove(startHistory, ((Spp) firstRun.item).level, 4);
                pathCost = length + 4;
                break;
            }
            this.enumerateCandidates(startSquare, 0, baseHigh, extraLow, baseMask);
            if (!this.candidates.isEmpty()) {
                // The extra moves, attempt, go into the change record, and the cost is length +
                // attempt.
                roundTrip.setAddRemove(startHistory, ((Spp) firstRun.item).level, attempt);
                pathCost = length + attempt;
                break;
            }
        }
        // Pops the assignment that initSearch pushed, which keeps squareShifts balanced.
        if (this.state.blockA != -1) {
            counters.squareShifts.pop();
        }
        return pathCost;
    }

    /**
     * Adds kind mask 4 for types 24 and 30, or kind mask 2 for types 25 and 31, to the square's
     * own mask; the result is the blocked set tested against each edge's pool bits.
     */
    private long getBaseMask(int pieceType, int endSquare) {
        long base = this.state.squareMask[endSquare];
        if (pieceType == 30 || pieceType == 24) {
            base |= this.state.kindMasks[4];
        } else if (pieceType == 31 || pieceType == 25) {
            base |= this.state.kindMasks[2];
        }
        return base;
    }

    /**
     * Prepares SearchState for a route of length steps from finalRun's square to the next node's
     * square; callers pass their first node as finalRun and a mark mask as color. It clears
     * candidates, recycles the candidate pool, takes the history bits as the fixed occupied and
     * attacked sets and binds the mask tables. If findCandidate returns an assignment it is
     * pushed, and the caller must pop squareShifts whenever blockA is not -1.
     */
    private void initSearch(AttackPosition counters, int pieceType, Link finalRun, boolean captureFlag, boolean lookahead, int length, int color) {
        this.pathPool.reset();
        this.candidates.clear();
        int idxA = counters.piece.kind;
        PssHistory end = ((Spp) finalRun.item).chain.history;
        Link startRun = finalRun.next();
        this.state.occupied = end.getSumBits();
        this.state.attacked = end.getPriorBits();
        // The strategy-dependent squares join the occupied set only when maxInits for this kind is
        // below 2.
        if (this.maxInits[idxA] < 2) {
            if (pieceType == 24 || pieceType == 25) {
                this.state.occupied |= this.getSpecialMask(idxA, pieceType);
            } else if (pieceType == 30 || pieceType == 31) {
                this.state.occupied |= this.getTypeMask(idxA);
            }
        }
        this.state.board = counters;
        this.state.cellMasks = counters.squareShifts.getMaskA();
        this.state.lowMasks = counters.squareShifts.getMaskB();
        this.state.highMasks = counters.squareShifts.getMaskC();
        this.state.squareMask = counters.squareShifts.getMaskD();
        this.state.kindMasks = counters.squareShifts.getMaskE()[idxA];
        this.state.exclude = counters.squareShifts.getMaskF();
        this.state.fromIndex = ((Spp) finalRun.item).gIndex;
        this.state.toIndex = ((Spp) startRun.item).gIndex;
        this.state.remaining = length;
        this.state.relaxed = captureFlag;
        this.state.allowAll = lookahead;
        // Same forward-step rule as forwardStep in optimizeRun, but the cell is read with the
        // piece kind.
        this.state.firstRank = pieceType == 1 && finalRun.prev() == null && this.strategy.getCell(idxA, 0).getType() == 24;
        Assignment blocker = this.takeCandidate(counters, color);
        if (blocker != null) {
            this.state.blockA = blocker.fromSquare;
            this.state.blockB = blocker.toSquare;
            // lastIndex is the last index of the assignment list after the push;
            // enumerateCandidates adds that bit to requiredPrev and targetCell for edges tied to
            // the blocker squares.
            this.state.lastIndex = counters.squareShifts.getAssignments().size() - 1;
            return;
        }
        this.state.lastIndex = -1;
        this.state.blockA = -1;
        this.state.blockB = -1;
    }

    /**
     * Returns the first Assignment in bitTable order, for the row that Indexes.table gives for
     * rank, whose slot bit is set in both mask and blockedMasks; it returns null when they share
     * no bit. The order of bitTable, not the bit value, decides which match wins.
     */
    private Assignment findCandidate(int rank, int mask) {
        int grid = Indexes.table[rank];
        int bits = mask & this.lookup.blockedMasks[grid];
        if (bits == 0) return null;
        int[] slots = this.lookup.bitTable[grid];
        for (int size = 0; size < slots.length; ++size) {
            int slot = slots[size];
            if ((bits & 1 << slot) == 0) continue;
            return this.lookup.get(grid, slot);
        }
        return null;
    }

    /**
     * On success the assignment is pushed onto squareShifts and stays there until the caller pops
     * it.
     */
    private Assignment takeCandidate(AttackPosition counters, int color) {
        int caller = counters.piece.kind;
        Assignment picked = this.findCandidate(caller, color);
        if (picked != null) {
            counters.squareShifts.push(picked);
            return picked;
        }
        return null;
    }

    /**
     * Prepares a run's first node for later expansion: it sets flag 2 and, unless the squares
     * match or checkThreshold rules the run out, searches for one route of lastMove - count to
     * lastMove steps. For the first route found, ats2 entries 0 to 2 get the squares beside its
     * ends whose blocking pushes the cost above maxInits[color] + lastMove. If no route is found,
     * the masks keep their values.
     */
    protected final void expandTrellis(int color, int pieceType, Link firstRun, boolean captureFlag, boolean lookahead, int availableMoves) {
        Link finalRun = firstRun.next();
        int startSquare = ((Spp) firstRun.item).gIndex;
        int endSquare = ((Spp) finalRun.item).gIndex;
        if (startSquare == endSquare) {
            return;
        }
        AttackPosition counters = this.ctxTables[color].boards[Encoding.pieceSlots[pieceType]];
        PssHistory pssHistory = ((Spp) firstRun.item).chain.history;
        ((Spp) firstRun.item).flags |= 2;
        int required = pssHistory.lastMove - pssHistory.count;
        // Without consume, a run that is too long just ends the method before any search.
        int cost = this.checkThreshold(firstRun, endSquare, required, counters, captureFlag, lookahead, false);
        if (cost != -1) {
            return;
        }
        this.initSearch(counters, pieceType, firstRun, captureFlag, lookahead, required, availableMoves);
        // Restricted: enumerateCandidates stops after the first route.
        this.state.restricted = true;
        long baseHigh = this.state.lowMasks[startSquare];
        long extraLow = this.state.highMasks[startSquare];
        long baseMask = this.getBaseMask(pieceType, startSquare);
        do {
            this.enumerateCandidates(startSquare, 0, baseHigh, extraLow, baseMask);
            if (!this.candidates.isEmpty()) {
                long viable = 0L;
                // A one-step route has no inner squares to test, so viable stays zero.
                if (this.state.remaining > 1) {
                    Candidate first = (Candidate) this.candidates.get(0);
                    int second = first.indices[1];
                    int threshold = this.maxInits[color] + ((Spp) firstRun.item).chain.history.lastMove;
                    // A square that the route visits more than once is not tested.
                    if ((first.flags & 1L << second) == 0L) {
                        viable = 0L | this.collectViableMask(firstRun, second, ((Spp) finalRun.item).gIndex, counters, captureFlag, lookahead, threshold, true);
                    }
                    if (this.state.remaining > 2) {
                        int beforeLast = first.indices[this.state.remaining - 1];
                        if ((first.flags & 1L << beforeLast) == 0L) {
                            viable |= this.collectViableMask(firstRun, beforeLast, ((Spp) finalRun.item).gIndex, counters, captureFlag, lookahead, threshold, false);
                        }
                    }
                }
                ((Spp) firstRun.item).ats2.entries[0].value = viable;
                // Entries 1 and 2 are filled only when maxInits[color] exceeds 0 and 1 in turn.
                if (this.maxInits[color] > 0) {
                    ((Spp) firstRun.item).ats2.entries[1].value = viable;
                    if (this.maxInits[color] > 1) {
                        ((Spp) firstRun.item).ats2.entries[2].value = viable;
                    }
                }
                break;
            }
            ++this.state.remaining;
        } while (this.state.remaining <= pssHistory.lastMove);
        if (this.state.blockA != -1) {
            counters.squareShifts.pop();
        }
    }

    /**
     * Quick bound: when floor exceeds, by more than bound (2 at level 2, else 3), the table
     * distance from current's square to maxCost, which is an end square, the cost is floor, or
     * finalizePathCost's result when consume is set. Example: distance 3 and bound 3 accept floor
     * 7 but return -1 for floor 6, which means no shortcut.
     */
    private int checkThreshold(Link current, int maxCost, int floor, AttackPosition counters, boolean captureFlag, boolean lookahead, boolean consume) {
        Spp entry = (Spp) current.item;
        int bound = counters.piece.level == 2 ? 2 : 3;
        if (floor > counters.distances[entry.gIndex][maxCost] + bound) {
            if (consume) {
                return this.finalizePathCost(current, captureFlag, lookahead, counters, floor);
            }
            return floor;
        }
        return -1;
    }

    /**
     * Runs the piece's own route search from current to the next node with the history masks,
     * under a matching blocker from findCandidate if there is one, and stores the result in
     * sppCount. A result above baseline is kept and the difference is recorded for removal:
     * baseline 4 and a search cost of 6 record 2 and return 6, while any lower result returns
     * baseline.
     */
    private int finalizePathCost(Link current, boolean captureFlag, boolean lookahead, AttackPosition counters, int baseline) {
        Spp entry = (Spp) current.item;
        PssHistory history = entry.chain.history;
        Assignment blocker = this.findCandidate(entry.level, ((Spp) current.next().item).chain.history.mask);
        if (blocker != null) {
            counters.squareShifts.push(blocker);
        }
        int solvedCost = counters.search(entry.gIndex, ((Spp) current.next().item).gIndex, history.getSumBits(), captureFlag, lookahead, history.getPriorBits(), baseline);
        if (solvedCost > baseline) {
            ChangeRecord changes = this.costModel.changes.nextChangeRecord();
            changes.setRemove(((Spp) current.item).chain.history, ((Spp) current.item).level, solvedCost - baseline);
            entry.sppCount = solvedCost;
        } else {
            entry.sppCount = baseline;
        }
        if (blocker != null) {
            counters.squareShifts.pop();
        }
        return entry.sppCount;
    }

    /**
     * Returns a bit only when cell (color, 0) is in its marker state: the one Engine.pieceBits
     * gives for the cell's type; otherwise 0. initSearch calls it with the piece kind as color.
     */
    private long getTypeMask(int color) {
        Cell typeCell = this.strategy.getCell(color, 0);
        if (typeCell.getState().getValue() == typeCell.getMarker()) {
            int nibble = Encoding.kindSlots[typeCell.getType()];
            int bitIndex = Engine.pieceBits[color][nibble];
            return 1L << bitIndex;
        }
        return 0L;
    }

    /**
     * Like getTypeMask, but the cell index comes from Encoding.altSlots for pieceType and the bit
     * from Engine.kingBits.
     */
    private long getSpecialMask(int color, int pieceType) {
        int nibble = Encoding.kindSlots[pieceType];
        int altIdx = Encoding.altSlots[nibble];
        Cell altCell = this.strategy.getCell(color, altIdx);
        if (altCell.getState().getValue() == altCell.getMarker()) {
            int bitIndex = Engine.kingBits[color][altIdx];
            return 1L << bitIndex;
        }
        return 0L;
    }

    /**
     * Tests each square strictly inside one edge: with reverseAxis the edge from from's square to
     * startIdx, else the one from startIdx to endIdx. A square is set in the result when adding it
     * to the occupied set makes the route from from to endIdx cost more than threshold. A missing
     * edge or one with step 0 gives 0.
     */
    private long collectViableMask(Link from, int startIdx, int endIdx, AttackPosition counters, boolean captureFlag, boolean lookahead, int threshold, boolean reverseAxis) {
        Edge edge = reverseAxis ? counters.edges[((Spp) from.item).gIndex][startIdx] : counters.edges[startIdx][endIdx];
        if (edge == null || edge.step == 0) {
            return 0L;
        }
        long viable = 0L;
        long occupied = ((Spp) from.item).chain.history.getSumBits();
        long attacked = ((Spp) from.item).chain.history.getPriorBits();
        // Both edge ends are excluded: an edge from 0 to 24 with step 8 tests squares 8 and 16.
        for (int sq = edge.from + edge.step; sq != edge.to; sq += edge.step) {
            if (counters.search(((Spp) from.item).gIndex, endIdx, occupied | 1L << sq, captureFlag, lookahead, attacked, this.state.remaining) > threshold) {
                viable |= 1L << sq;
            }
        }
        return viable;
    }

    /**
     * Depth-first walk that adds a Candidate for each route of exactly state.remaining steps from
     * from to state.toIndex. depth counts the steps already taken, while occupied, attacked and
     * blocked carry the limits left by the previous edge and are tested against the tables of the
     * next one.
     */
    private void enumerateCandidates(int from, int depth, long occupied, long attacked, long blocked) {
        // In restricted mode one route is enough.
        if (this.state.restricted && this.candidates.size() > 0) {
            return;
        }
        // Example: remaining 3 recurses at depths 0 and 1 and closes the route here at depth 2.
        if (this.state.remaining - depth == 1) {
            // last step: only the edge to the target square is left
            Edge edge = this.state.board.edges[from][this.state.toIndex];
            // The same edge tests as the inner loop: the side bit, the fixed occupied set against
            // the block mask, the fixed attacked set against the arrival square, and the blocker
            // pair.
            if ((this.state.board.sideMasks[from] & 1 << edge.bit) != 0 && (this.state.occupied & edge.blockMask) == 0L && (this.state.attacked & 1L << edge.to) == 0L
                    && (this.state.blockA == -1 || !Blockers.quads[edge.from][edge.to][this.state.blockA][this.state.blockB])) {
                if (depth == 0 && this.state.firstRank) {
                    if (this.state.board.piece.kind == 0) {
                        if ((edge.blockMask & 0x100000001L) != 0L) return;
                    } else if ((edge.blockMask & 0x8000000080L) != 0L) return;
                }
                // -1 marks edge state not yet computed; computeAttacks fills it on first use, and
                // later walks reuse the value.
                if (this.state.board.state[edge.index] == -1L) {
                    this.state.board.computeAttacks(edge);
                }
                long requiredPrev = this.state.board.state[edge.index];
                // When the edge ends on blockA or Blockers.between ties it to the blocker pair,
                // the pushed assignment's bit joins the requirement, so an attacked set holding
                // that bit rejects the edge.
                if (this.state.lastIndex >= 0 && (edge.to == this.state.blockA || edge.from != this.state.blockA && Blockers.between[edge.from][this.state.blockA][edge.to][this.state.blockB] || Blockers.between[this.state.blockB][edge.from][this.state.blockA][edge.to])) {
                    requiredPrev |= 1L << this.state.lastIndex;
                }
                if ((attacked & requiredPrev) == 0L) {
                    long targetCell = this.state.board.tables[edge.index];
                    if (this.state.lastIndex >= 0 && (edge.to == this.state.blockB || edge.from != this.state.blockB && Blockers.between[edge.from][this.state.blockB][edge.to][this.state.blockA] || Blockers.between[this.state.blockA][edge.from][this.state.blockB][edge.to])) {
                        targetCell |= 1L << this.state.lastIndex;
                    }
                    // Relaxed searches also need the arrival square's cell mask to share no bit
                    // with targetCell or attacked, leaving out exclude and, unless allowAll, the
                    // arrival square's high mask.
                    if ((occupied & targetCell) == 0L && (blocked & this.state.board.pool[edge.index]) == 0L
                            && (!this.state.relaxed || (this.state.cellMasks[edge.to] & ((targetCell | attacked) & (this.state.allowAll ? -1L : ~this.state.highMasks[edge.to]) & ~this.state.exclude)) == 0L)) {
                        // indices[0] is the start, 1 to depth the path and depth + 1 the target;
                        // costBits holds the visited squares and flags the squares met again.
                        Candidate rec = this.pathPool.obtain(depth + 3);
                        rec.indices[0] = this.state.fromIndex;
                        rec.costBits |= 1L << this.state.fromIndex;
                        for (int j = 0; j < depth; j++) {
                            int sq = this.path[j];
                            rec.indices[j + 1] = sq;
                            if ((rec.costBits & 1L << sq) != 0L) {
                                rec.flags |= 1L << sq;
                            }
                            rec.costBits |= 1L << sq;
                        }
                        rec.indices[depth + 1] = this.state.toIndex;
                        rec.costBits |= 1L << this.state.toIndex;
                        if ((rec.costBits & 1L << this.state.toIndex) != 0L) {
                            rec.flags |= 1L << this.state.toIndex;
                        }
                        this.candidates.add(rec);
                    }
                }
            }
            return;
        }
        Edge[] edges = this.state.board.edgesByColor[from];
        int sideMask = this.state.board.sideMasks[from];
        for (int i = 0; i < edges.length; ++i) {
            Edge edge = edges[i];
            // The last test prunes edges whose arrival square is too far from the target: with
            // remaining 4 at depth 1, it must be at most two moves away.
            if ((sideMask & 1 << edge.bit) != 0 && (this.state.occupied & edge.blockMask) == 0L && (this.state.attacked & 1L << edge.to) == 0L
                    && (this.state.blockA == -1 || !Blockers.quads[edge.from][edge.to][this.state.blockA][this.state.blockB])
                    && (depth != 0 || !this.state.firstRank || (this.state.board.piece.kind == 0 ? (edge.blockMask & 0x100000001L) == 0L : (edge.blockMask & 0x8000000080L) == 0L))
                    && this.state.board.distances[edge.to][this.state.toIndex] < this.state.remaining - depth) {
                if (this.state.board.state[edge.index] == -1L) {
                    this.state.board.computeAttacks(edge);
                }
                long requiredPrev = this.state.board.state[edge.index];
                if (this.state.lastIndex >= 0 && (edge.to == this.state.blockA || edge.from != this.state.blockA && Blockers.between[edge.from][this.state.blockA][edge.to][this.state.blockB] || Blockers.between[this.state.blockB][edge.from][this.state.blockA][edge.to])) {
                    requiredPrev |= 1L << this.state.lastIndex;
                }
                if ((attacked & requiredPrev) == 0L) {
                    long targetCell = this.state.board.tables[edge.index];
                    if (this.state.lastIndex >= 0 && (edge.to == this.state.blockB || edge.from != this.state.blockB && Blockers.between[edge.from][this.state.blockB][edge.to][this.state.blockA] || Blockers.between[this.state.blockA][edge.from][this.state.blockB][edge.to])) {
                        targetCell |= 1L << this.state.lastIndex;
                    }
                    if ((occupied & targetCell) == 0L && (blocked & this.state.board.pool[edge.index]) == 0L) {
                        // Only bits inside the arrival square's cell mask carry forward; the
                        // edge's state bits become the next occupied set, its table bits the next
                        // attacked set, and its chain mask stays in blocked for every later step.
                        long occupiedCells = this.state.cellMasks[edge.to] & occupied;
                        long attackedCells = this.state.cellMasks[edge.to] & attacked;
                        long nextOccupied = requiredPrev | occupiedCells;
                        long nextAttacked = targetCell | attackedCells;
                        long nextBlocked = blocked | this.state.board.chainMasks[edge.index];
                        // Each sibling edge overwrites path[depth], so the array is valid only for
                        // the current branch.
                        this.path[depth] = edge.to;
                        this.enumerateCandidates(edge.to, depth + 1, nextOccupied, nextAttacked, nextBlocked);
                    }
                }
            }
        }
    }

    /**
     * Mask for leaving the square at idx on the first route. With rank 1 it is that single edge's
     * weight, or 0 without an edge; otherwise it is the AND of forwardMask over the edges to each
     * route's next square, skipping missing ones, so it stays -1 if all are missing. Pieces at
     * level 5 or 1 get 0.
     */
    private long computeStartMask(AttackPosition counters, int idx, int rank) {
        long narrowMask = -1L;
        if (counters.piece.level == 5 || counters.piece.level == 1) {
            return 0L;
        }
        int startSquare = ((Candidate) this.candidates.get(0)).indices[idx];
        if (rank == 1) {
            int endSquare = ((Candidate) this.candidates.get(0)).indices[idx + 1];
            Edge edge = counters.edges[startSquare][endSquare];
            if (edge == null) {
                narrowMask = 0L;
            } else {
                narrowMask = edge.weight;
            }
        } else {
            for (int j = 0; j < this.candidates.size(); ++j) {
                Edge edge = counters.edges[startSquare][((Candidate) this.candidates.get(j)).indices[idx + 1]];
                if (edge == null) continue;
                narrowMask &= edge.forwardMask;
            }
        }
        return narrowMask;
    }

    /**
     * Mirror of computeStartMask for arriving at idx, using each route's previous square and
     * reverseWeight, with no level exception.
     */
    private long computeEndMask(AttackPosition counters, int idx, int rank) {
        long narrowMask = -1L;
        int startSquare = ((Candidate) this.candidates.get(0)).indices[idx];
        if (rank == 1) {
            int endSquare = ((Candidate) this.candidates.get(0)).indices[idx - 1];
            Edge edge = counters.edges[endSquare][startSquare];
            if (edge == null) {
                narrowMask = 0L;
            } else {
                narrowMask = edge.weight;
            }
        } else {
            for (int j = 0; j < this.candidates.size(); ++j) {
                Edge edge = counters.edges[((Candidate) this.candidates.get(j)).indices[idx - 1]][startSquare];
                if (edge == null) continue;
                narrowMask &= edge.reverseWeight;
            }
        }
        return narrowMask;
    }

    /**
     * Smallest entry at index across all layouts, or Integer.MAX_VALUE if pending is empty.
     */
    private static int minValue(IntStack[] pending, int index) {
        int result = Integer.MAX_VALUE;
        for (int j = 0; j < pending.length; ++j) {
            if (pending[j].get(index) >= result) continue;
            result = pending[j].get(index);
        }
        return result;
    }

    /**
     * Lays out a straight run from handle's square to the next state's square and returns its move
     * count. A leading double step gets its own node when the start rank matches and the run is
     * long and mostly along one axis. Each later square but the last is folded into the current
     * anchor node while the remaining budget lasts, or else becomes a new node. The end square,
     * when the walk reaches it, gets a final node tied to fromState.
     */
    protected final int buildInitialPath(int color, int kingCount, Link handle, SppList trail) {
        int total = 0;
        PssState fromState = (PssState) handle.next().item;
        PssState toState = (PssState) handle.item;
        int startSquare = toState.sequence;
        int endSquare = fromState.sequence;
        int currentSquare = startSquare;
        // diffFile is taken from Squares.ranks and diffRank from Squares.files; the walk moves one
        // offset1m1 per square.
        int diffFile = Math.abs(Squares.ranks[startSquare] - Squares.ranks[endSquare]);
        int diffRank = Math.abs(Squares.files[startSquare] - Squares.files[endSquare]);
        SppPool pool = this.nodeLists[color];
        // Example: diffFile 4 with diffRank 1 qualifies, since 4 > 2, but diffFile 3 with diffRank
        // 2 does not.
        if (Squares.ranks[startSquare] == Geometry.offset16[color] && diffFile >= 2 && diffFile > diffRank + 1) {
            currentSquare += 2 * Geometry.offset1m1[color];
            Link node = pool.newSpp(kingCount, currentSquare, -1, 0, trail);
            ((Spp) node.item).sppCount = 1;
            if (currentSquare == endSquare) {
                ((Spp) node.item).flags |= 1;
                ((Spp) node.item).chain = fromState;
            } else {
                ((Spp) node.item).chain = null;
            }
            // When lastMove equals the distance, the double step merges with the head into one
            // two-move node flagged 2; otherwise the skipped square, one offset behind the landing
            // square, goes into the new node's ats1.
            if (toState.history.lastMove == diffFile) {
                Spp head = (Spp) trail.last.item;
                head.sppCount = 2;
                head.flags |= 2;
                total = 2;
            } else {
                ((Spp) node.item).ats1.entries[0].value = 1L << currentSquare - Geometry.offset1m1[color];
                total = 1;
            }
            diffFile -= 2;
        }
        // runLength is total, the one or two moves counted for the double step, plus the squares
        // still to walk.
        int runLength = total + diffFile;
        // The run goes on from the trail's newest node: handle's own node, or the double step's.
        Spp anchor = (Spp) trail.last.item;
        int nodeMoves = 0;
        int j = 0;
        // Example: diffFile 4, remaining budget 5, no double step, no own kind-3 pieces on the way
        // and fromState.vMt >= 0. Squares one and two are folded, the anchor gets sppCount 3 when
        // square three becomes a node, the end node then gives that node sppCount 1, and 4 is
        // returned.
        while (j < diffFile) {
            if (j < diffFile - 1) {
                currentSquare += Geometry.offset1m1[color];
                // The last two intermediate squares are folded only if fromState has no move index
                // and is not a promotion (sign 2). Otherwise they start new nodes.
                if (this.budgets[color].remaining > 0 && (j < diffFile - 2 || fromState.vMt < 0 && fromState.sign != 2)) {
                    // Folding a square that holds the color's kind-3 piece uses primary or
                    // secondary budget first and costs nothing once that budget is spent.
                    boolean charge = true;
                    if (this.params.context.context.board.kindAt[currentSquare] == 3 && color == this.params.context.context.board.sideAt[currentSquare]) {
                        if (Squares.ranks[currentSquare] == Geometry.offset34[Indexes.of(color)]) {
                            if (this.budgets[color].primary > 0) {
                                --this.budgets[color].primary;
                            } else {
                                charge = false;
                            }
                        } else if (this.budgets[color].secondary > 0) {
                            --this.budgets[color].secondary;
                        } else {
                            charge = false;
                        }
                    }
                    // A square that is not charged joins the anchor without adding to its count or
                    // using budget.
                    if (charge) {
                        --this.budgets[color].remaining;
                        ++nodeMoves;
                    }
                } else {
                    // The anchor's count is its folded moves plus the move into the next node.
                    anchor.sppCount = nodeMoves + 1;
                    anchor = (Spp) pool.newSpp(kingCount, currentSquare, -1, 0, trail).item;
                    nodeMoves = 0;
                }
            } else {
                // The end node takes fromState's vMt and sign, flag 1 and fromState as its chain.
                Spp last = (Spp) pool.newSpp(kingCount, endSquare, fromState.vMt, fromState.sign, trail).item;
                last.flags |= 1;
                last.chain = fromState;
                anchor.sppCount = nodeMoves + 1;
            }
            ++j;
        }
        return runLength;
    }
}
