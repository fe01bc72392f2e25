/*
 * Finds how many moves a piece needs between consecutive squares of a linked chain of SppNode
 * values, and writes the result back into that chain as lower bounds, path masks, slack and, for
 * searched routes, new intermediate nodes. searchRoute and expandNode both call prepareNode to
 * load the shared BlockContext, candidate list and pool, then call extendPath, a depth-first
 * enumeration of move sequences of exactly state.index moves, raising that length until some path
 * passes the block masks. searchRoute turns the found paths into graph nodes, while expandNode
 * keeps one path and records which squares on its first and last move would make the route
 * costlier. The search state lives in single fields, so one instance can't run two searches at
 * once, and an override pushed by findOverride is popped at the end of each search when
 * state.order was set. buildChain separately lays forward-step nodes between two skeleton squares,
 * and setSequence must supply the view before the first-step checks run.
 */
package ch.alnono.search;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.solver.graph.ProbabilityState;
import ch.alnono.solver.graph.SppGraph;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.engine.strategy.path.board.BoardView;

import java.util.HashSet;
import java.util.Set;

/**
 * Searches candidate paths between consecutive nodes and expands them into chains of graph nodes.
 */
public class PathSearcher {

    /**
     * Analyzers per kind; kind selects one here and Symbol.lengthsB[id] then selects the
     * AttackPosition a search runs on.
     */
    private final PieceAnalyzer[] tables;
    /**
     * Graphs per piece color in which searchRoute creates the intermediate nodes of a found route.
     */
    private final SppGraph[] nodeSets;
    /**
     * The Position's own counts array, not a copy; each extra path length searchRoute tries
     * decrements the entry for the piece's color, so the drop is seen by the Position and by later
     * calls, and the remaining value caps slack and sets how strictly reserve squares are tested.
     */
    private final int[] capacities;
    private final Position context;
    /**
     * Set by setSequence and read for the first-step checks in searchRoute, prepareNode, firstMask
     * and secondMask, so it must be set before those run.
     */
    private BoardView sequence;

    /**
     * Paths found at the current length; cleared in prepareNode and filled only by the last-step
     * branch of extendPath.
     */
    private final CandidateList pending;
    /**
     * Hands out Candidate objects sized to the path; reset together with pending, so candidates of
     * an earlier search are reused.
     */
    private final CandidatePool scratch;
    /**
     * One mutable context shared by prepareNode, extendPath and the mask helpers for the search in
     * progress.
     */
    private final BlockContext state;
    /**
     * Squares of the path under construction, indexed by recursion depth; extendPath writes
     * buffer[pos] before recursing and the last step copies entries 0 to pos - 1, so a path holds
     * at most 30 intermediate squares.
     */
    private final int[] buffer;
    /**
     * Per-kind number of full searchAt calls searchRoute may still spend in place of enumeration,
     * set by initBudgets.
     */
    private final int[] budget;
    /**
     * Source of the interceptors findOverride may push as board overrides.
     */
    private final InterceptorTable options;

    public PathSearcher(Position position, InterceptorTable interceptors) {
        context = position;
        tables = position.generators;
        nodeSets = position.moves;
        capacities = position.counts;

        scratch = new CandidatePool();
        state = new BlockContext();
        pending = new CandidateList();
        buffer = new int[30];
        budget = new int[2];
        options = interceptors;
    }

    public final void setSequence(BoardView sequence) {
        this.sequence = sequence;
    }

    /**
     * Each kind gets its configured move count minus 47, minus one more when its first sequence
     * entry has code 0, never below zero; a count of 50 with code 0 gives 50 - 47 - 1 = 2, a count
     * of 40 gives 0.
     */
    public final void initBudgets(BoardView view) {
        boolean flag1 = view.entry(0, 0).code() != 0;
        boolean flag2 = view.entry(1, 0).code() != 0;
        budget[0] = Math.max(0, context.config.bounds.moveCounts[0] - 47 - (flag1 ? 0 : 1));
        budget[1] = Math.max(0, context.config.bounds.moveCounts[1] - 47 - (flag2 ? 0 : 1));
    }

    /**
     * Returns a lower bound on moves from node's square to its successor's square. With countA
     * above 1 it first tries tryCost and then, while budget lasts, one searchAt; with no costs and
     * at most one move it writes the direct move's masks; otherwise it enumerates paths from
     * length countA upward and inserts nodes for the found route. The result is the found length,
     * 62 when capacity runs out, or countA + 4 once the length passes countA + 3.
     */
    protected final int searchRoute(int kind, int id, Node node, int extra, boolean check, int cap) {
        AttackPosition table = tables[kind].analyses[Symbol.lengthsB[id]];
        PssCounters counters = ((SppNode) node.value).cookingState.state;
        int phase1 = counters.countA;
        Node next = node.getNext();
        int from = ((SppNode) node.value).variant;
        int to = ((SppNode) next.value).variant;
        // tryCost returns a bound only when the expected count exceeds the table distance by more
        // than its margin; otherwise it gives -1 and the method goes on.
        if (phase1 > 1) {
            int quick = tryCost(node, to, phase1, table, check, true);
            if (quick != -1) {
                return quick;
            }
            // While this kind has budget, one searchAt replaces the enumeration; at zero budget
            // control falls through to the path search below.
            if (budget[kind] > 0) {
                budget[kind]--;
                int supply = table.searchAt(from, to, counters.primaryCost.mask,
                        check, counters.secondaryCost.mask, phase1);
                ((SppNode) node.value).lowerBound = Math.max(supply, phase1);
                return ((SppNode) node.value).lowerBound;
            }
        }

        // The same condition sets state.active in prepareNode; here it only blocks the direct
        // shortcut, so that extendPath's first-move restriction applies.
        boolean hacked = id == 1
                && node.getPrev() == null
                && sequence.entry(kind, 0).code() == 24;

        // Direct case: at most one move expected, both cost masks empty, and either no check
        // requirement, an empty used mask at the target, or a first node with id 24 to 31; the
        // single move's pathMask becomes node's outgoing and next's incoming mask with no search.
        if (phase1 <= 1 && !hacked
                && counters.primaryCost.mask == 0L && counters.secondaryCost.mask == 0L
                && (!check
                || table.board.usedMasks()[to] == 0L
                || node.getPrev() == null && id >= 24 && id <= 31)) {
            ((SppNode) node.value).lowerBound = phase1;
            SquarePair link = table.pieceMoves[from][to];
            ((SppNode) node.value).stateA.levels[0].mask = link.pathMask;
            ((SppNode) node.value).stateC.levels[0].mask = link.pathMask;
            ((SppNode) next.value).stateB.levels[0].mask = link.pathMask;
            return ((SppNode) node.value).lowerBound;
        }

        // Also pushes a board override when one applies; the pop at the end of this method depends
        // on the state.order set here.
        prepareNode(table, id, node, check, counters.countA, cap);
        // With ready false, extendPath keeps collecting every path of the current length instead
        // of stopping at the first.
        state.ready = false;
        long primary = state.fullMask[from];
        long secondary = state.prefixMask[from];
        long lines = maskFor(id, from);
        extendPath(from, 0, primary, secondary, lines);
        int min;
        // Each pass tries paths of exactly state.index moves; a pass with no path spends one unit
        // of capacity and raises the length by one.
        while (true) {
            if (!pending.isEmpty()) {
                int side = table.piece.color;
                int length = state.index;
                SppGraph graph = nodeSets[side];
                // Masks handed to searchAt for slack: the search's own blocked squares joined with
                // the node's cost masks.
                long blocked = state.bestCost | counters.primaryCost.mask;
                long avoided = state.totalCost | counters.secondaryCost.mask;
                if (pending.size() == 1) {
                    // a single path: one node per step, merging steps that cannot stand alone
                    Candidate only = pending.get(0);
                    // node itself opens the first segment, and created nodes are linked in after
                    // cursor in path order.
                    Node cursor = node;
                    SppNode prev = (SppNode) node.value;
                    ((SppNode) node.value).lowerBound = 1;
                    boolean merged = false;
                    // Runs over the interior squares indices[1..length-1]; each step either opens
                    // a node with bound 1 or adds 1 to prev, so the bounds add up to length.
                    // Example: path f, a, b, t of length 3 where b fails the test gives node 1 and
                    // a 2.
                    for (int step = 1; step < length; step++) {
                        int square = only.indices[step];
                        // A square opens a node only if it is not the start, the start can't reach
                        // it in fewer than step moves, and the path visits it only once.
                        if (from != square && table.squareBuffers[from][square] >= step
                                && (only.flags & 1L << square) == 0L) {
                            cursor = graph.createNode(id, square, -1, extra, cursor);
                            SppNode created = (SppNode) cursor.value;
                            created.lowerBound = 1;
                            // After a merge prev spans several moves, so no single move's path
                            // mask fits that segment and the masks are cleared instead.
                            if (merged) {
                                merged = false;
                                prev.stateA.levels[0].mask = 0L;
                                prev.stateC.levels[0].mask = 0L;
                                created.stateB.levels[0].mask = 0L;
                            } else {
                                SquarePair link = table.pieceMoves[prev.variant][created.variant];
                                prev.stateA.levels[0].mask = link.pathMask;
                                prev.stateC.levels[0].mask = link.pathMask;
                                created.stateB.levels[0].mask = link.pathMask;
                            }
                            // spare is the extra moves searchAt needs with the new square added to
                            // the avoided set, counted beyond length.
                            if (capacities[side] > 0) {
                                int target = ((SppNode) next.value).variant;
                                long passed = avoided | 1L << created.variant;
                                int spare = table.searchAt(from, target, blocked, check, passed, length + 1) - length;
                                boolean usable = true;
                                // When capacity exceeds spare by at most one, spare is measured
                                // again with the side's reserve squares blocked too.
                                if (capacities[side] - spare <= 1) {
                                    spare = table.searchAt(from, target, blocked | context.reserves[side].mask,
                                            check, passed, length + 1) - length;
                                } else if (capacities[side] - spare <= 3) {
                                    long near = context.reserves[side].mask & Squares.zoneMasks[from][1];
                                    if (table.searchAt(from, target, blocked | near, check, passed,
                                            length + 1) >= 62) {
                                        long far = context.reserves[side].mask & Squares.zoneMasks[from][2];
                                        if (table.searchAt(from, target, blocked | far, check, passed,
                                                length + 1) >= 62) {
                                            usable = false;
                                        }
                                    }
                                }
                                // Slack is recorded as spare - 1, and only when the extra moves
                                // fit the remaining capacity.
                                if (usable && spare <= capacities[side]) {
                                    created.slack = spare - 1;
                                }
                            }
                            prev = created;
                        } else {
                            prev.lowerBound++;
                            merged = true;
                        }
                    }
                    // Closing link from the last node to next; when no single move joins their
                    // squares, the masks are cleared.
                    SquarePair link = table.pieceMoves[prev.variant][((SppNode) next.value).variant];
                    if (link != null) {
                        prev.stateA.levels[0].mask = link.pathMask;
                        prev.stateC.levels[0].mask = link.pathMask;
                        ((SppNode) next.value).stateB.levels[0].mask = link.pathMask;
                    } else {
                        prev.stateA.levels[0].mask = 0L;
                        prev.stateC.levels[0].mask = 0L;
                        ((SppNode) next.value).stateB.levels[0].mask = 0L;
                    }
                } else {
                    // several paths: only squares shared by all of them become nodes
                    long shared = -1L;
                    // shared keeps only the squares that every collected path visits.
                    for (int index = 0; index < pending.size(); index++) {
                        shared &= pending.get(index).costBits;
                    }
                    // Squares in pending.fixedMask never become boundaries; if nothing is left,
                    // the whole route stays one segment in the else branch below.
                    long common = shared & ~pending.fixedMask;
                    if (common != 0L) {
                        Candidate lead = pending.get(0);
                        Node cursor = node;
                        int mark = 0;
                        boolean diverged = false;
                        // Walks the first path and makes a boundary at each common square that
                        // passes the distance test.
                        for (int step = 1; step < length; step++) {
                            int square = lead.indices[step];
                            if ((common & 1L << lead.indices[step]) != 0L) {
                                int marker = 0;
                                int reach = step;
                                boolean differs = false;
                                // Marker 6 tags a common square that some other path reaches at a
                                // different step.
                                for (int index = 1; index < pending.size(); index++) {
                                    if (pending.get(index).indices[step] != square) {
                                        marker = 6;
                                        differs = true;
                                        break;
                                    }
                                }
                                // For such a square reach drops to the earliest position any other
                                // path reaches it; example: lead step 3, another path step 2,
                                // start distance 2 gives reach 2, and 2 >= 2 keeps the square.
                                if (differs && table.squareBuffers[from][square] < reach) {
                                    for (int index = 1; index < pending.size(); index++) {
                                        int[] seq = pending.get(index).indices;
                                        int position = 1;
                                        while (position < length) {
                                            if (seq[position] != square) {
                                                position++;
                                                continue;
                                            }
                                            if (reach > position) {
                                                reach = position;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (table.squareBuffers[from][square] >= reach) {
                                    diverged |= differs;
                                    SppNode prev = (SppNode) cursor.value;
                                    cursor = graph.createNode(id, square, -1, extra, cursor);
                                    SppNode created = (SppNode) cursor.value;
                                    // span counts moves since the previous boundary and becomes
                                    // prev's bound; minTarget and maxTarget give prev's exit mask
                                    // and the new node's entry mask, and stateC takes their union.
                                    int span = step - mark;
                                    prev.lowerBound = span;
                                    long outBits = minTarget(table, mark, span);
                                    long inBits = maxTarget(table, step, span);
                                    prev.stateA.levels[0].mask = outBits;
                                    created.stateB.levels[0].mask = inBits;
                                    prev.stateC.levels[0].mask = outBits | inBits;
                                    created.flags = marker;
                                    int spare;
                                    // Slack is computed as in the single-path case, without the
                                    // reserve tests.
                                    if (capacities[side] > 0 && (spare = table.searchAt(from,
                                            ((SppNode) next.value).variant, blocked, check,
                                            avoided | 1L << created.variant, length + 1) - length) <= capacities[side]) {
                                        created.slack = spare - 1;
                                    }
                                    mark = step;
                                }
                            }
                        }
                        // The last node before next, node itself when none was created, covers the
                        // moves after the final boundary.
                        SppNode tail = (SppNode) next.getPrev().value;
                        tail.lowerBound = length - mark;
                        long outBits = minTarget(table, length - tail.lowerBound, tail.lowerBound);
                        long inBits = maxTarget(table, length, tail.lowerBound);
                        tail.stateA.levels[0].mask = outBits;
                        ((SppNode) next.value).stateB.levels[0].mask = inBits;
                        tail.stateC.levels[0].mask = outBits | inBits;
                        if (diverged) {
                            // collect the segment lengths of every path and merge the diverging segments
                            Set<IntList> sets = new HashSet<>(pending.size());
                            // The lead's segment lengths are the bounds just written, read from
                            // node up to but not including next.
                            IntList list = new IntList(length + 1);
                            for (Node walk = node; walk != next; walk = walk.getNext()) {
                                list.push(((SppNode) walk.value).lowerBound);
                            }
                            sets.add(list);
                            for (int index = 1; index < pending.size(); index++) {
                                list = new IntList(length + 1);
                                // For each other path, part counts moves until it reaches the next
                                // created node's square, searching from one past its current
                                // position; the final entry is the rest up to length.
                                int[] seq = pending.get(index).indices;
                                Node walk = node.getNext();
                                int position = 0;
                                while (walk != next) {
                                    int part = 1;
                                    while (seq[position + part] != ((SppNode) walk.value).variant) {
                                        part++;
                                    }
                                    list.push(part);
                                    position += part;
                                    walk = walk.getNext();
                                }
                                list.push(length - position);
                                sets.add(list);
                            }
                            // Order follows the HashSet's iteration, so chains[0] need not be the
                            // lead's list.
                            IntList[] chains = sets.toArray(new IntList[0]);

                            Node walk = node.getNext();
                            int segment = 0;
                            int first = 0;
                            // segment is the index of the segment ending at walk; a run of nodes
                            // with flag 4, set through marker 6, is folded into the node before
                            // the run.
                            while (walk != next) {
                                if ((((SppNode) walk.value).flags & 4) != 0) {
                                    SppNode before = (SppNode) walk.getPrev().value;
                                    int begin = segment;
                                    // Each segment in the run takes the smallest length any path
                                    // gives, and first sums those minima from the node before the
                                    // run to its end.
                                    int last = minOf(chains, segment);
                                    before.lowerBound = last;
                                    first = last;
                                    do {
                                        segment++;
                                        int slice = minOf(chains, segment);
                                        ((SppNode) walk.value).lowerBound = slice;
                                        ((SppNode) walk.value).stateA.levels[0].mask = 0L;
                                        ((SppNode) walk.value).stateB.levels[0].mask = 0L;
                                        ((SppNode) walk.value).stateC.levels[0].mask = 0L;
                                        first += slice;
                                        walk = walk.getNext();
                                    }
                                    while ((((SppNode) walk.value).flags & 4) != 0);
                                    // The folded segment follows no single path, so before gets
                                    // flag 2 and loses its exit masks, and the node after the run
                                    // loses its entry mask.
                                    before.flags |= 2;
                                    before.stateA.levels[0].mask = 0L;
                                    before.stateC.levels[0].mask = 0L;
                                    ((SppNode) walk.value).stateB.levels[0].mask = 0L;
                                    IntList reference = chains[0];
                                    int sum = 0;
                                    for (int i = begin; i <= segment; i++) {
                                        sum += reference.get(i);
                                    }
                                    before.upperBound = sum;
                                    // Example: lists [2, 1, 3] and [1, 2, 3] with the run at
                                    // segment 1 give before 1, walk 1, first 2, upperBound 3 and
                                    // extra 1.
                                    before.extra = before.upperBound - first;
                                } else {
                                    walk = walk.getNext();
                                    segment++;
                                }
                            }
                        }
                    } else {
                        ((SppNode) node.value).lowerBound = length;
                        long outBits = minTarget(table, 0, length);
                        long inBits = maxTarget(table, length, length);
                        ((SppNode) node.value).stateA.levels[0].mask = outBits;
                        ((SppNode) next.value).stateB.levels[0].mask = inBits;
                        ((SppNode) node.value).stateC.levels[0].mask = outBits | inBits;
                    }
                }
                // The route length is the path length at which candidates were found.
                min = state.index;
                break;
            }
            // Capacity exhausted with no path yet: 62 is returned and no nodes are created.
            if (capacities[table.piece.color] <= 0) {
                min = 62;
                break;
            }
            state.index++;
            capacities[table.piece.color]--;
            counters.countA++;
            counters.countB++;
            // Sets bits 2 and 3 of counters.flags.
            counters.flags |= 0xc;
            // Stops four lengths past countA: with countA 2 it tries 2 to 5 and returns 6, unless
            // capacity runs out first.
            if (state.index > phase1 + 3) {
                ((SppNode) node.value).lowerBound = phase1 + 4;
                min = phase1 + 4;
                break;
            }
            extendPath(from, 0, primary, secondary, lines);
        }
        // state.order stays -1 when no override was pushed, so the pop matches findOverride's
        // push.
        if (state.order != -1) {
            table.board.popOverride();
        }
        return min;
    }

    /**
     * Mask checked against lineD in extendPath: the suffix mask at the start square, plus cost
     * table 4 for ids 24 and 30 or cost table 2 for ids 25 and 31.
     */
    private long maskFor(int id, int boundary) {
        long occ = state.suffixMask[boundary];
        if (id == 30 || id == 24) {
            occ |= state.costs[4];
        } else if (id == 31 || id == 25) {
            occ |= state.costs[2];
        }
        return occ;
    }

    /**
     * Resets the candidate storage and loads state for a search from node's square (offset) to
     * next's square (limit) of depth moves. With capacity below 2, ids 24 and 25 add secondMask
     * and ids 30 and 31 add firstMask to bestCost, which excludes any move whose bothMask touches
     * them. baseOnly becomes state.done, which adds the used-mask test at the last step.
     */
    private void prepareNode(AttackPosition attack, int id, Node node, boolean baseOnly, int depth, int agenda) {
        scratch.reset();
        pending.clear();

        int kind = attack.piece.color;
        PssCounters counters = ((SppNode) node.value).cookingState.state;
        Node next = node.getNext();
        state.bestCost = counters.primaryCost.mask;
        state.totalCost = counters.secondaryCost.mask;

        if (capacities[kind] < 2) {
            if (id == 24 || id == 25) {
                state.bestCost |= secondMask(kind, id);
            } else if (id == 30 || id == 31) {
                state.bestCost |= firstMask(kind);
            }
        }

        state.table = attack;
        state.usedMask = attack.board.usedMasks();
        state.fullMask = attack.board.fullMasks();
        state.prefixMask = attack.board.prefixMasks();
        state.suffixMask = attack.board.suffixMasks();
        state.costs = attack.board.costTables()[kind];
        state.cost = attack.board.costMask();
        state.offset = ((SppNode) node.value).variant;
        state.limit = ((SppNode) next.value).variant;
        state.index = depth;
        state.done = baseOnly;
        state.active = id == 1
                && node.getPrev() == null
                && sequence.entry(kind, 0).code() == 24;

        FeaturePoint seed = null;
        if ((seed = findOverride(attack, agenda)) != null) {
            state.order = seed.from;
            state.rank = seed.to;
            // level is the index of the pushed override in the board's list; extendPath sets that
            // bit in blockOut or blockIn for moves that interact with its two squares.
            state.level = attack.board.overrides().size() - 1;
        } else {
            state.level = -1;
            state.order = -1;
            state.rank = -1;
        }
    }

    /**
     * Considers only interceptor indices set in both mask and options.counts for the piece's
     * group, e.g. mask 0b101 with counts 0b100 leaves index 2. The first index that yields an
     * interceptor is pushed as a board override and returned; otherwise null is returned and
     * nothing is pushed.
     */
    private FeaturePoint findOverride(AttackPosition attack, int mask) {
        int group = BoardConstants.groups[attack.piece.color];
        FeaturePoint seed = null;
        int group_p;

        if ((group_p = mask & options.counts[group]) != 0) {
            int[] ids = options.indices[group];
            for (int i = 0; i < ids.length; i++) {
                int idx = ids[i];
                if ((group_p & (1 << idx)) != 0) {
                    if ((seed = options.findInterceptor(group, idx)) != null) {
                        attack.board.pushOverride(seed);
                        return seed;
                    }
                }
            }
        }
        return seed;
    }

    /**
     * Searches lengths from countA - countC up to countA, keeping only the first path found, and
     * stores in node's stateC the squares on its first and last move whose blocking would push the
     * route above capacity plus countA. Returns early when both squares match or when tryCost
     * already reports the count beyond the distance margin; flag 2 is set either way except for
     * equal squares.
     */
    protected final void expandNode(int kind, int id, Node node, boolean basePiece, int agenda) {
        Node next = node.getNext();
        int start = ((SppNode) node.value).variant;
        int end = ((SppNode) next.value).variant;

        if (start == end) {
            return;
        }
        AttackPosition table = tables[kind].analyses[Symbol.lengthsB[id]];
        PssCounters counters = ((SppNode) node.value).cookingState.state;
        ((SppNode) node.value).flags |= 2;

        int nseg = counters.countA - counters.countC;
        int tmp = tryCost(node, end, nseg, table, basePiece, false);
        if (tmp != -1) {
            return;
        }

        prepareNode(table, id, node, basePiece, nseg, agenda);
        // With ready true, extendPath stops once one candidate exists, so pending holds at most
        // one path.
        state.ready = true;
        long primary = state.fullMask[start];
        long secondary = state.prefixMask[start];
        long lines = maskFor(id, start);
        do {
            extendPath(start, 0, primary, secondary, lines);
            if (!pending.isEmpty()) {
                long beta = 0L;
                // A one-move path has no second square, so beta stays 0.
                if (state.index > 1) {
                    Candidate active = pending.get(0);
                    int nhat = active.indices[1];
                    int segments = capacities[kind] + ((SppNode) node.value).cookingState.state.countA;
                    // Squares the path visits twice are not tested.
                    if ((active.flags & (1L << nhat)) == 0L) {
                        beta |= collectBits(node, nhat, ((SppNode) next.value).variant, table, basePiece, segments, true);
                    }
                    if (state.index > 2) {
                        int last = active.indices[state.index - 1];
                        if ((active.flags & (1L << last)) == 0L) {
                            beta |= collectBits(node, last, ((SppNode) next.value).variant, table, basePiece, segments, false);
                        }
                    }
                }
                ((SppNode) node.value).stateC.levels[0].mask = beta;
                // Levels 1 and 2 receive the same mask only as far as capacity allows.
                if (capacities[kind] > 0) {
                    ((SppNode) node.value).stateC.levels[1].mask = beta;
                    if (capacities[kind] > 1) {
                        ((SppNode) node.value).stateC.levels[2].mask = beta;
                    }
                }
                break;
            }
            // Unlike searchRoute, a failed length here spends no capacity and touches no counters.
            state.index++;
        } while (state.index <= counters.countA);

        if (state.order != -1) {
            table.board.popOverride();
        }
    }

    /**
     * Returns -1 while initC stays within the table distance to initA plus 2 for piece type 2, or
     * plus 3 for other types; example: distance 2 with type 2, initC 5 exceeds 4 but 4 does not.
     * Beyond that, fast stores a searchAt bound of at least initC as lowerBound and returns it;
     * otherwise initC comes back unchanged.
     */
    private static int tryCost(Node node, int initA, int initC, AttackPosition table, boolean basePiece, boolean fast) {
        int tmp;

        SppNode cur = (SppNode) node.value;

        if ((table.piece.type == 2) && (initC > table.squareBuffers[cur.variant][initA] + 2)
                || ((table.piece.type != 2) && (initC > table.squareBuffers[cur.variant][initA] + 3))) {
            if (fast) {
                tmp = table.searchAt(((SppNode) node.value).variant, initA,
                        ((SppNode) node.value).cookingState.state.primaryCost.mask,
                        basePiece, ((SppNode) node.value).cookingState.state.secondaryCost.mask, initC);
                cur.lowerBound = Math.max(tmp, initC);
                return cur.lowerBound;
            }
            return initC;
        }
        return -1;
    }

    /**
     * If the kind's first sequence entry still stands on its origin square, gives the single bit
     * of startSquares[kind][Symbol.stepB[code]]; otherwise 0.
     */
    private long firstMask(int kind) {
        PathState entry;
        if ((entry = sequence.entry(kind, 0)).origin().square() == entry.current()) {
            int id = Symbol.stepB[entry.code()];
            return 1L << MoveTables.startSquares[kind][id];
        }
        return 0L;
    }

    /**
     * Same test for the entry at deltaA[stepB[id]], giving the bit of stepSizes[kind] at that
     * index.
     */
    private long secondMask(int kind, int id) {
        PathState entry;
        int id0 = Symbol.stepB[id];
        int id1 = Symbol.deltaA[id0];
        if ((entry = sequence.entry(kind, id1)).origin().square() == entry.current()) {
            return 1L << MoveTables.stepSizes[kind][id1];
        }
        return 0L;
    }

    /**
     * Takes the move from node's square to hint when forward, or from hint to dest otherwise, and
     * tests each square strictly between its ends, stepping by link.distance: searchAt at length
     * state.index with that square added to the primary costs. A square is set when the result
     * exceeds segments; example: a link from 0 to 24 with distance 8 tests 8 and 16.
     */
    private long collectBits(Node node, int hint, int dest, AttackPosition table, boolean basePiece, int segments, boolean forward) {
        SquarePair link;
        long bits;

        if ((link = forward ? table.pieceMoves[((SppNode) node.value).variant][hint] : table.pieceMoves[hint][dest]) != null
                && link.distance != 0) {
            bits = 0L;
            long primary1 = ((SppNode) node.value).cookingState.state.primaryCost.mask;
            long secondary1 = ((SppNode) node.value).cookingState.state.secondaryCost.mask;
            int i = link.from + link.distance;
            while (i != link.to) {
                int test = table.searchAt(((SppNode) node.value).variant, dest, primary1 | (1L << i), basePiece, secondary1, state.index);
                if (test > segments) {
                    bits |= (1L << i);
                }
                i += link.distance;
            }
        } else {
            bits = 0L;
        }
        return bits;
    }

    /**
     * Depth-first search over sequences of exactly state.index moves from state.offset to
     * state.limit; pos is the number of moves made and seed the current square. primary, secondary
     * and lines carry masks from earlier moves: each move's lineB is tested against primary, its
     * lineA against secondary and its lineD against lines.
     */
    private void extendPath(int seed, int pos, long primary, long secondary, long lines) {
        if (state.ready && pending.size() > 0) {
            return;
        }
        // With one move left, only the direct move into the target is tried.
        if (state.index - pos == 1) {
            // last step: the move must reach the target square
            SquarePair last = state.table.pieceMoves[seed][state.limit];
            // The move needs its side bit allowed from seed, no bothMask square in bestCost, a
            // destination outside totalCost, and no quad conflict with the override squares.
            if ((state.table.blockedBits[seed] & 1 << last.side) != 0 && (state.bestCost & last.bothMask) == 0L
                    && (state.totalCost & 1L << last.to) == 0L
                    && (state.order == -1 || !ThreatPatterns.quads[last.from][last.to][state.order][state.rank])) {
                // For the first move of an active search, moves whose bothMask meets the color's
                // fixed mask are refused.
                if (pos == 0 && state.active) {
                    if (state.table.piece.color == 0) {
                        if ((last.bothMask & 0x100000001L) != 0L) {
                            return;
                        }
                    } else if ((last.bothMask & 0x8000000080L) != 0L) {
                        return;
                    }
                }
                // lineA holds -1 until computeAttacks has filled this move kind.
                if (state.table.lineA[last.kind] == -1L) {
                    state.table.computeAttacks(last);
                }
                long blockOut = state.table.lineA[last.kind];
                if (state.level >= 0 && (last.to == state.order || last.from != state.order
                        && ThreatPatterns.permutedQuads[last.from][state.order][last.to][state.rank]
                        || ThreatPatterns.permutedQuads[state.rank][last.from][state.order][last.to])) {
                    blockOut |= 1L << state.level;
                }
                if ((secondary & blockOut) == 0L) {
                    long blockIn = state.table.lineB[last.kind];
                    if (state.level >= 0 && (last.to == state.rank || last.from != state.rank
                            && ThreatPatterns.permutedQuads[last.from][state.rank][last.to][state.order]
                            || ThreatPatterns.permutedQuads[state.order][last.from][state.rank][last.to])) {
                        blockIn |= 1L << state.level;
                    }
                    if ((primary & blockIn) == 0L && (lines & state.table.lineD[last.kind]) == 0L
                            && (!state.done || (state.usedMask[last.to] & ((blockIn | secondary) & ~state.cost)) == 0L)) {
                        // Candidate layout: indices[0] is the start, 1 to pos come from buffer and
                        // pos + 1 is the target; costBits marks each visited square and flags the
                        // ones seen twice.
                        Candidate candidate = scratch.obtain(pos + 3);
                        candidate.indices[0] = state.offset;
                        candidate.costBits |= 1L << state.offset;
                        for (int i = 0; i < pos; i++) {
                            int visited = buffer[i];
                            candidate.indices[i + 1] = visited;
                            if ((candidate.costBits & 1L << visited) != 0L) {
                                candidate.flags |= 1L << visited;
                            }
                            candidate.costBits |= 1L << visited;
                        }
                        candidate.indices[pos + 1] = state.limit;
                        candidate.costBits |= 1L << state.limit;
                        if ((candidate.costBits & 1L << state.limit) != 0L) {
                            candidate.flags |= 1L << state.limit;
                        }
                        pending.pushCandidate(candidate);
                    }
                }
            }
            return;
        }

        // Non-final step: every listed move from seed is tried in turn.
        SquarePair[] row = state.table.moveTable[seed];
        int allowed = state.table.blockedBits[seed];
        for (int i2 = 0; i2 < row.length; i2++) {
            SquarePair transit = row[i2];
            // Beyond the last-step tests, a move must leave its destination close enough: example:
            // length 4 at pos 0 keeps destinations at most 3 moves from the target.
            if ((allowed & 1 << transit.side) != 0 && (state.bestCost & transit.bothMask) == 0L
                    && (state.totalCost & 1L << transit.to) == 0L
                    && (state.order == -1 || !ThreatPatterns.quads[transit.from][transit.to][state.order][state.rank])
                    && (pos != 0 || !state.active
                    || (state.table.piece.color == 0 ? (transit.bothMask & 0x100000001L) == 0L
                    : (transit.bothMask & 0x8000000080L) == 0L))
                    && state.table.squareBuffers[transit.to][state.limit] < state.index - pos) {
                if (state.table.lineA[transit.kind] == -1L) {
                    state.table.computeAttacks(transit);
                }
                long blockOut = state.table.lineA[transit.kind];
                if (state.level >= 0 && (transit.to == state.order || transit.from != state.order
                        && ThreatPatterns.permutedQuads[transit.from][state.order][transit.to][state.rank]
                        || ThreatPatterns.permutedQuads[state.rank][transit.from][state.order][transit.to])) {
                    blockOut |= 1L << state.level;
                }
                if ((secondary & blockOut) == 0L) {
                    long blockIn = state.table.lineB[transit.kind];
                    if (state.level >= 0 && (transit.to == state.rank || transit.from != state.rank
                            && ThreatPatterns.permutedQuads[transit.from][state.rank][transit.to][state.order]
                            || ThreatPatterns.permutedQuads[state.order][transit.from][state.rank][transit.to])) {
                        blockIn |= 1L << state.level;
                    }
                    if ((primary & blockIn) == 0L && (lines & state.table.lineD[transit.kind]) == 0L) {
                        // Masks for the next level keep only the carried bits that are in the
                        // destination's used mask, add this move's lineA to primary and lineB to
                        // secondary, and add lineC to lines.
                        long reachPrimary = state.usedMask[transit.to] & primary;
                        long reachSecondary = state.usedMask[transit.to] & secondary;
                        long nextPrimary = blockOut | reachPrimary;
                        long nextSecondary = blockIn | reachSecondary;
                        long nextLines = lines | state.table.lineC[transit.kind];
                        buffer[pos] = transit.to;
                        extendPath(transit.to, pos + 1, nextPrimary, nextSecondary, nextLines);
                    }
                }
            }
        }
    }

    /**
     * Exit mask for a segment of limit moves starting at indices[segment] of the first path,
     * always 0 for piece types 5 and 1. One move gives its pathMask; longer segments intersect the
     * toMask of each path's move from the first path's square to that path's next square.
     */
    private long minTarget(AttackPosition table, int segment, int limit) {
        int square;
        if ((table.piece.type == 5) || (table.piece.type == 1)) {
            return 0L;
        }
        long bits = 0L;
        square = pending.get(0).indices[segment];
        if (limit == 1) {
            int nxt = pending.get(0).indices[segment + 1];
            SquarePair transit;
            if ((transit = table.pieceMoves[square][nxt]) == null) {
                return 0L;
            }
            return transit.pathMask;
        }

        {
            bits = -1L;
            for (int i = 0; i < pending.size(); i++) {
                SquarePair transit;
                if ((transit = table.pieceMoves[square][pending.get(i).indices[segment + 1]]) != null) {
                    bits &= transit.toMask;
                }
            }
        }
        return bits;
    }

    /**
     * Entry mask for a segment ending at indices[segment], with no piece-type exception: one move
     * gives the first path's pathMask into it, and longer segments intersect the fromMask of each
     * path's move from its previous square into the first path's square.
     */
    private long maxTarget(AttackPosition table, int segment, int limit) {
        long bits = 0L;
        int square = pending.get(0).indices[segment];
        if (limit == 1) {
            int prev = pending.get(0).indices[segment - 1];
            SquarePair transit;
            if ((transit = table.pieceMoves[prev][square]) == null) {
                return 0L;
            }
            return transit.pathMask;
        }

        {
            bits = -1L;
            for (int i = 0; i < pending.size(); i++) {
                SquarePair transit;
                if ((transit = table.pieceMoves[pending.get(i).indices[segment - 1]][square]) != null) {
                    bits &= transit.fromMask;
                }
            }
        }
        return bits;
    }

    /**
     * Smallest entry at position among the lists; Integer.MAX_VALUE for an empty array, though the
     * caller always passes at least the lead's list.
     */
    private static int minOf(IntList[] refs, int position) {
        int val = Integer.MAX_VALUE;
        for (int i = 0; i < refs.length; i++) {
            if (refs[i].get(position) < val) {
                val = refs[i].get(position);
            }
        }
        return val;
    }


    /**
     * Adds one node per rank between the skeleton node's square and the next skeleton square, with
     * an optional two-rank first step, and returns the number of nodes created. Example: three
     * ranks apart on one file from the start rank with countA not 3 gives a two-rank node and then
     * a node at the target, returning 2.
     */
    protected final int buildChain(int kind, int id, Node skeleton, ProbabilityState broom) {
        assert id >= 8 && ((SppNode) broom.anchor.value).variant == ((PssNode) skeleton.value).square;

        int count = 0;

        int sq0 = ((PssNode) skeleton.value).square;
        int sq1 = ((PssNode) skeleton.getNext().value).square;

        int cur = sq0;
        // tx is the rank distance, the moves still to place.
        int tx = Math.abs(Squares.ranks[sq0] - Squares.ranks[sq1]);

        Node created;
        SppGraph graph = nodeSets[kind];
        // The two-rank step is taken only from the start rank when the move covers more than one
        // rank on the same file or more than two ranks, and when countA differs from tx.
        if ((Squares.ranks[sq0] == Layout.startRanks[kind])
                && ((tx > 1) && (Squares.files[sq0] == Squares.files[sq1])
                || (tx > 2)) && (((PssNode) skeleton.value).state.countA != tx)) {
            // double step from the start rank
            cur += 2 * Layout.forwardSteps[kind];
            tx -= 2;
            created = graph.createNode(id, cur, -1, 0, broom);
            ((SppNode) created.value).stateB.levels[0].mask = (1L << (cur - Layout.forwardSteps[kind]));
            ((SppNode) created.value).lowerBound = 1;
            ((SppNode) created.value).flags |= 1;
            ((SppNode) created.value).cookingState = cur == sq1 ? (PssNode) skeleton.getNext().value : null;
            count++;
        }

        // Each remaining rank adds exactly one node.
        count += tx;
        for (int step = 0; step < tx; step++) {
            if (step < (tx - 1)) {
                cur += Layout.forwardSteps[kind];
                created = graph.createNode(id, cur, -1, 0, broom);
            } else {
                // The last step lands exactly on sq1, even on a different file, and takes the next
                // skeleton node's reference and sign.
                cur = sq1;
                created = graph.createNode(id, cur, ((PssNode) skeleton.getNext().value).reference,
                        ((PssNode) skeleton.getNext().value).sign, broom);
                ((SppNode) created.value).flags |= 1;
                ((SppNode) created.value).cookingState = (PssNode) skeleton.getNext().value;
            }
            ((SppNode) created.value).lowerBound = 1;
        }

        return count;
    }
}
