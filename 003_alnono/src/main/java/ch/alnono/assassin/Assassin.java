/*
 * Searches, for one pending entry at a time, for paths of this side's pieces that can capture an
 * opposing piece (the victim) on one square. generate() takes the head of the pending list owned
 * by the other colour's state. configure() records the square, its rank and file, and the victim
 * path. searchAssassins() then walks the side's sixteen path slots and sends each suitable node to
 * one of the try methods. Each try method changes the assassin path and the victim path for a
 * moment, asks board.place to place the path, and runs the evaluator when the path's layer bit is
 * set in blockMask. It then drains the position and undoes its changes, so the node walk that
 * called it can go on over the same, restored path.
 */
package ch.alnono.assassin;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.distances.BaseDistances;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.pending.PendingState;
import ch.alnono.pending.VmtInfo;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.LogLevel;
import ch.alnono.commons.moves.MoveTables;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One searcher per side, built on AbstractPieceSearch, whose inherited tables, board, evaluator,
 * history and position fields carry out placement and evaluation.
 */
public class Assassin extends AbstractPieceSearch {

    private static final Logger log = LoggerFactory.getLogger(Assassin.class);

    // the progress messages are only logged when assertions are enabled
    private static final boolean ASSERTIONS_ENABLED = Assassin.class.desiredAssertionStatus();

    /**
     * Index of the searching side into pieceList.params and the side-indexed tables, fixed by the
     * constructor.
     */
    private int side;

    /**
     * Opposing colour, looked up from BoardConstants.colours[side]; it picks the pending-state
     * context and the victim's path list.
     */
    protected final int colour2;
    /**
     * Square on which the victim is to be captured, set by configure for each pending entry.
     */
    protected int square2;

    /**
     * Rank and file of square2, cached by configure for the rank comparisons in the node walk and
     * the file tests in computeMask.
     */
    private int rank;
    private int file;

    /**
     * Index of the victim path in pieceList.params[colour2]; the try methods also write it into a
     * node's vMt to mark that node as the capture, and compare it with a path's tag.
     */
    private int targetSquare;
    /**
     * Set by configure; when true, every walk also tries square2 + Layout.pawnStep[colour] as a
     * second capture square and sets victimPath.flipped for it.
     */
    private boolean doubleStep;
    private AbstractPath victimPath;
    protected final AbstractPath rootPath;

    /**
     * True when square2 lies on Layout.homeRank[side]; it turns several advance attempts off and
     * switches others to tryRetreat.
     */
    private boolean onHomeRank;

    /**
     * Slot being examined by searchAssassins; getChoiceType reads it to name the assassin piece.
     */
    private int searchIndex;
    /**
     * Upper bound shown in the progress text: the sixteen slots minus the occupied ones.
     */
    private final int maxDepth;

    /**
     * Count of examined slots minus one, used only for the progress text.
     */
    private int depth;

    /**
     * Base placement flags (2 from the constructor); each try method ORs its own extra flags into
     * it for board.place.
     */
    protected int flags;

    /**
     * Pending state of the opposing colour, taken from scheduler.sides[colour2]; its pendingVmtl
     * list supplies the entries that generate consumes.
     */
    private final PendingState context;

    /**
     * Its path and node fields are overwritten before every hand-over to a side state, so one
     * instance serves the whole search.
     */
    private final Pending pending; // reusable pending mockup

    /**
     * Bit i allows the evaluator to run for a path of layer i; computed by computeMask at the
     * start of every search.
     */
    private int blockMask;

    /**
     * Uses layer 4 for the base search.
     */
    public Assassin(PieceScheduler scheduler, int side) {
        this(4, scheduler, side);
    }

    protected Assassin(int layer, PieceScheduler scheduler, int side) {
        super(layer, scheduler, side);
        this.side = side;
        this.colour2 = BoardConstants.colours[side];
        this.context = scheduler.sides[colour2];
        pending = new Pending(this);
        this.flags = 2;
        rootPath = pieceList.params[side][0];

        // The bounds rely on the side's occupied bits, so the settings must already be filled in;
        // with three occupied bits, maxDepth is 13.
        maxDepth = 16 - Integer.bitCount(settings.params[this.side].occupied);
    }

    /**
     * Must run before searchAssassins, because every try method reads square2, rank, file,
     * targetSquare, victimPath and doubleStep.
     */
    public final void configure(int square2, int targetSquare) {
        this.square2 = square2;
        rank = Squares.ranks[this.square2];
        file = Squares.files[this.square2];
        onHomeRank = (rank == Layout.homeRank[side]);

        this.targetSquare = targetSquare;
        victimPath = pieceList.params[colour2][this.targetSquare];

        // Needs a victim index of at least 8, a victim path with zero costB, square2 on colour2's
        // Layout.pawnRank, and a victim chain of exactly two nodes (first's successor is last).
        doubleStep = this.targetSquare >= 8 && victimPath.costB == 0
                && Squares.ranks[this.square2] == Layout.pawnRank[colour2]
                && victimPath.chain.first.getNext() == victimPath.chain.last;
    }

    /**
     * Consumes one pending entry per call and leaves the list holding it again afterwards.
     */
    @Override
    public void generate() {
        // With assertions on, snapshots the board so that the assertion at the end can check that
        // the search put everything back.
        assert copyBoard();

        // take the next pending entry from the list
        Node node = context.pendingVmtl.removeHead();
        // The entry's stateCode becomes the capture square and its mtIndex the victim index.
        configure(((VmtInfo) node.value).stateCode, ((VmtInfo) node.value).mtIndex);

        if (ASSERTIONS_ENABLED) {
            ChessUtils.log(log, LogLevel.INFO, "Seeking assassin, square " + Squares.name(square2)
                    + ". VictimPath: " + victimPath);
        }

        searchAssassins();

        if (ASSERTIONS_ENABLED) {
            ChessUtils.log(log, LogLevel.INFO, "Finished seeking assassin, square " + Squares.name(square2)
                    + ". VictimPath: " + victimPath);
        }

        // put the visited pending entry back
        context.pendingVmtl.insert(node);

        // Fails when any try method left a placement or a path edit behind.
        assert isUnchanged();
    }

    /**
     * Visits slots 0 to 15 of the side. Slots below 8 send each node to dispatch or hand the path
     * to the side state. Higher slots that are not flipped go through a walk that treats nodes up
     * to the first capture vertex (sign 2) differently from nodes after it.
     */
    protected final void searchAssassins() {
        PieceAttacks attacks = getBoardTable();

        // Starts at -1 so that the first counted slot gives depth 0 and the progress text
        // "(1/maxDepth)".
        depth = -1;
        // Computed once per search and read by every try method through the layer-bit test.
        blockMask = computeMask();
        for (searchIndex = 0; searchIndex <= 15; searchIndex++) {

            if ((tables.occupied & (1 << searchIndex)) != 0) {
                continue; // this layer is occupied, ignore
            }

            // A square of kind 0 excludes slot 4 for side 0 and slot 5 for side 1; kind 1 excludes
            // the opposite pair. These skips come before depth++, so they do not advance the
            // progress count.
            if (Squares.kinds[square2] == 0
                    && (searchIndex == 4 && side == 0 || searchIndex == 5 && side == 1)) {
                continue;
            }
            if (Squares.kinds[square2] == 1
                    && (searchIndex == 5 && side == 0 || searchIndex == 4 && side == 1)) {
                continue;
            }

            depth++;
            AbstractPath assassinPath = pieceList.params[side][searchIndex];

            if (assassinPath.tag == targetSquare) {
                continue; // this path is already tagged with the victim
            }

            if (ASSERTIONS_ENABLED) {
                ChessUtils.log(log, LogLevel.INFO, "Trying assassin for square {}. AssassinPath: {}. VictimPath: {}",
                        Squares.name(square2), assassinPath, victimPath);
            }

            // Node walks begin at the chain head; the try methods add and remove nodes after the
            // current node, so the same node object keeps its place in the walk.
            Node node = assassinPath.chain.first;

            if (searchIndex < 8) { // this is a primary
                do {
                    // When the path's rank has its bit set in this constant, the whole path goes
                    // to the side state of the inherited colour along with the current node, and
                    // this path's node walk ends.
                    if ((0x33c000000L & (1L << assassinPath.rank)) != 0L) {
                        // these ranks are handed over to the side state
                        pending.path = assassinPath;
                        pending.node = node;
                        position.sideStates[colour].accept(pending, assassinPath.rank);
                        break;
                    }

                    // Any other node is sorted by dispatch into a block, counter or capture
                    // attempt.
                    dispatch(assassinPath, node, 0);
                } while ((node = node.getNext()) != null);
            } else if (!assassinPath.flipped) {
                // The loop runs once per node until the first capture vertex. The block either
                // moves on to the next node or leaves the block to handle the capture vertex.
                // After that vertex has been handled, the loop breaks at its end.
                while (true) {
                    PssNode pss;
                    // The node's vMt before any marking, restored after each direct evaluate
                    // below.
                    int saved = (pss = (PssNode) node.value).vMt;

                    // break captureReached jumps straight to the capture-vertex handling; falling
                    // through the block's end reaches the same code only when the next node has
                    // sign 2.
                    captureReached:
                    {
                        if (pss.square == square2) {
                            // A node on square2 is used only when it has a predecessor. A vMt of
                            // -2 is marked as the capture directly, with the victim tagged by
                            // searchIndex.
                            if (node.getPrev() != null) {
                                if (((PssNode) node.value).vMt == -2) {
                                    // let the square be captured here
                                    pss.vMt = targetSquare;
                                    int tag = victimPath.tag;
                                    victimPath.tag = searchIndex;
                                    evaluate(assassinPath.depth);
                                    pss.vMt = saved;
                                    victimPath.tag = tag;
                                } else if (((PssNode) node.value).vMt == -3 && !onHomeRank) {
                                    tryPath(node, assassinPath, false);
                                }
                            }
                        } else if (doubleStep && pss.square == square2 + Layout.pawnStep[colour]) {
                            // Same handling as the square2 case for the square one pawn step away;
                            // the victim's flipped flag is saved and restored around evaluate as
                            // well.
                            if (((PssNode) node.value).vMt == -2) {
                                // let the double-stepped square be captured here
                                pss.vMt = targetSquare;
                                boolean flip = victimPath.flipped;
                                int tag = victimPath.tag;
                                victimPath.tag = searchIndex;
                                evaluate(assassinPath.depth);
                                pss.vMt = saved;
                                victimPath.flipped = flip;
                                victimPath.tag = tag;
                            } else if (((PssNode) node.value).vMt == -3) {
                                tryPath(node, assassinPath, true);
                            }
                        } else {
                            // Successor of the current node, read before any skip-ahead changes
                            // node.
                            Node nn = node.getNext();

                            // The two rank ranges take the advance branch; the assertion below
                            // states which ranks reach the other branch.
                            if ((assassinPath.rank >= 34 && assassinPath.rank <= 289)
                                    || (assassinPath.rank >= 330 && assassinPath.rank <= 393)) {

                                if (!onHomeRank) {
                                    int sRank = Squares.ranks[pss.square];
                                    // For side 0 this holds when the node's rank is above
                                    // square2's rank, for side 1 when it is below. With side 0,
                                    // square2 on rank 3 and the node on rank 5, the walk jumps to
                                    // the next sign-2 node.
                                    if ((side != 0 || sRank > rank) && (side != 1 || sRank < rank)) {
                                        // skip ahead to the next capture vertex
                                        while ((node = node.getNext()) != null
                                                && ((PssNode) node.value).sign != 2) {
                                            // advance only
                                        }
                                        // No capture vertex is left, so the outer loop ends and
                                        // this path is done.
                                        if (node == null) {
                                            break;
                                        }
                                        break captureReached;
                                    }

                                    // The node has not yet passed square2's rank. A detour is
                                    // tried unless the next step already ends on square2 as a -2
                                    // or -3 node.
                                    if ((side == 0 && sRank < rank) || (side == 1 && sRank > rank)) {
                                        // Paths in this rank range are required to have a
                                        // successor here, and the exception reports the path when
                                        // they do not.
                                        if (nn == null) {
                                            throw new IllegalStateException("Should have promotion square on the path: "
                                                    + assassinPath);
                                        }
                                        if (((PssNode) nn.value).square != square2
                                                || (((PssNode) nn.value).vMt != -3 && ((PssNode) nn.value).vMt != -2)) {
                                            // last step does not end on victim square
                                            tryAdvance(node, assassinPath, false);
                                        }
                                    }

                                    // The double-step square gets its own detour unless the next
                                    // node already sits on it.
                                    if (doubleStep) {
                                        if (nn == null) {
                                            throw new IllegalStateException("Should have promotion square on the path: "
                                                    + assassinPath);
                                        }
                                        if (((PssNode) nn.value).square != square2 + Layout.pawnStep[colour]) {
                                            tryAdvance(node, assassinPath, true);
                                        }
                                    }
                                }
                            } else {
                                // Here a node with a successor gets the same advance tests. A last
                                // node is handled by the path's complete flag: an incomplete path
                                // tries diagonal, retreat and rank-switch endings, and a complete
                                // single-node path tries steps.
                                assert (assassinPath.rank >= 8 && assassinPath.rank <= 15
                                        || assassinPath.rank >= 16 && assassinPath.rank <= 23);
                                // With a successor, the same rank and next-node tests as above
                                // decide between the plain and the double-step detour; nothing is
                                // tried on the home rank.
                                if (nn != null) {
                                    int sRank = Squares.ranks[pss.square];
                                    if (!onHomeRank) {
                                        if ((side == 0 && sRank < rank || side == 1 && sRank > rank)
                                                && (((PssNode) nn.value).square != square2
                                                || (((PssNode) nn.value).vMt != -3 && ((PssNode) nn.value).vMt != -2))) {
                                            // last step does not end on victim square
                                            tryAdvance(node, assassinPath, false);
                                        }

                                        if (doubleStep && ((PssNode) nn.value).square != square2 + Layout.pawnStep[colour]) {
                                            tryAdvance(node, assassinPath, true);
                                        }
                                    }
                                } else if (!assassinPath.complete) {
                                    // For the last node of an incomplete path, the pawn table and
                                    // the alternate cost table must both stay under the fixed
                                    // bounds 62 and 16 before any diagonal or retreat attempt.
                                    if (attacks.pawnDistance[pss.square][square2] < 62
                                            && attacks.pathCostAlt[pss.square][square2] < 16) {
                                        // On the home rank, only a rank above 15 whose node is on,
                                        // or within bounds of, one of square2's pawn-attack
                                        // squares tries tryRetreat, at most once per node.
                                        if (onHomeRank) {
                                            if (assassinPath.rank > 15) {
                                                for (int s : MoveTables.pawnAttacks[side][square2]) {
                                                    if (pss.square == s
                                                            || attacks.distance[pss.square][s] < 62
                                                            && attacks.pathCost[pss.square][s] < 16) {
                                                        tryRetreat(node, assassinPath);
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            // Off the home rank, the last node steps straight to
                                            // square2.
                                            tryDiagonal(assassinPath, false);
                                        }
                                    }
                                    // The double-step square is checked against the same bounds on
                                    // its own.
                                    if (doubleStep) {
                                        int to = square2 + Layout.pawnStep[colour];
                                        if (attacks.pawnDistance[pss.square][to] < 62
                                                && attacks.pathCostAlt[pss.square][to] < 16) {
                                            tryDiagonal(assassinPath, true);
                                        }
                                    }
                                    // Runs even when the distance test above failed, because
                                    // tryRankSwitch checks its own bounds for each rank.
                                    if (assassinPath.rank > 15) {
                                        tryRankSwitch(node, assassinPath);
                                    }
                                } else {
                                    // A complete path qualifies only when it has a single node and
                                    // a rank above 15; the reachability test then uses the board's
                                    // current limits instead of the fixed bounds.
                                    Node first = assassinPath.chain.first;
                                    if (first == assassinPath.chain.last && assassinPath.rank > 15) {
                                        if (attacks.pawnDistance[pss.square][square2] < board.limitA
                                                && attacks.pathCostAlt[pss.square][square2] < board.limitB) {
                                            if (onHomeRank) {
                                                for (int s : MoveTables.pawnAttacks[side][square2]) {
                                                    if (pss.square == s
                                                            || attacks.distance[pss.square][s] < 62
                                                            && attacks.pathCost[pss.square][s] < 16) {
                                                        tryRetreat(node, assassinPath);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                tryStep(assassinPath, false);
                                                if (doubleStep) {
                                                    tryStep(assassinPath, true);
                                                }
                                            }
                                        }
                                        tryRankSwitch(node, assassinPath);
                                    }
                                }
                            }
                        }

                        // Reaching the end of the chain ends the path; a successor that is not a
                        // capture vertex is handled by the next iteration.
                        if ((node = node.getNext()) == null) {
                            break;
                        }
                        if (((PssNode) node.value).sign != 2) {
                            continue;
                        }
                    }

                    // got to the next capture vertex
                    assert ((PssNode) node.value).sign == 2;

                    // A capture vertex on square2 marked -2 or -3 lets the victim be captured
                    // right there.
                    PssNode captured;
                    if ((captured = (PssNode) node.value).square == square2
                            && (captured.vMt == -2 || captured.vMt == -3)) {
                        tryPath(node, assassinPath, false);
                    }
                    // tryDefend runs unless the next node sits on square2 with a vMt below -1;
                    // such a node is handled later as a counter capture.
                    if (node.getNext() == null || ((PssNode) node.getNext().value).square != square2
                            || ((PssNode) node.getNext().value).vMt == -1
                            || ((PssNode) node.getNext().value).vMt >= 0) {
                        tryDefend(node, assassinPath);
                    }

                    // examine the nodes after the capture vertex
                    if ((node = node.getNext()) != null) {
                        // Every node after the capture vertex gets either a counter capture, when
                        // it is on square2 as -3 or -2, or a defence attempt.
                        do {
                            if (((PssNode) node.value).square == square2
                                    && (((PssNode) node.value).vMt == -3 || ((PssNode) node.value).vMt == -2)) {
                                tryCounter(node, assassinPath, 0);
                            } else if (node.getNext() == null || ((PssNode) node.getNext().value).square != square2
                                    || ((PssNode) node.getNext().value).vMt == -1
                                    || ((PssNode) node.getNext().value).vMt >= 0) {
                                tryDefend(node, assassinPath);
                            }
                        } while ((node = node.getNext()) != null);
                    }
                    // Only the first capture vertex of a path takes this route; all later nodes
                    // were covered by the loop above.
                    break;
                }
            }
        }
    }

    /**
     * Tries every rank listed for the path's layer and the board's limitB. For each, the path is
     * extended from its only node to the target square, on to that rank's piece square, and back
     * to the starting square.
     */
    private void tryStep(AbstractPath assassinPath, boolean flip) {
        Node node1 = assassinPath.chain.first;
        assert (assassinPath.complete && node1 == assassinPath.chain.last && assassinPath.rank > 15);

        // flip selects the double-step square as the target instead of square2.
        int target = (flip) ? square2 + Layout.pawnStep[colour] : square2;

        PieceAttacks attacks = getBoardTable();
        byte counted = attacks.pawnDistance[((PssNode) node1.value).square][target];
        byte pricedCounted = attacks.pathCostAlt[((PssNode) node1.value).square][target];
        int[] steps;
        // No table entry means there is nothing to try.
        if ((steps = tables.primary[assassinPath.depth][board.limitB]) != null) {
            int oldRank = assassinPath.rank;
            int tag = victimPath.tag;
            boolean oldFlip = victimPath.flipped;
            boolean oldClose = victimPath.complete;
            for (int rank : steps) {
                BaseDistances base = board.distances.bases[rank];
                byte count = base.distances[target][((PssNode) node1.value).square];
                byte price = attacks.pathCost[target][base.position.suffix];
                // The counts from the board table and the rank's base table add up. With counted
                // 2, count 3 and limitA 4, the sum of 5 skips this rank.
                int pulsCount = counted + count;
                int backCount = pricedCounted + price;
                if (pulsCount > board.limitA || backCount > board.limitB) {
                    continue;
                }
                history.clear();
                // step to the target, then on to the piece's square and back to the start square
                Node ee = assassinPath.advance(node1, target, targetSquare, pulsCount, backCount, 0);
                assassinPath.advance(assassinPath.advance(ee, base.position.suffix, -3, 0, 0, 2),
                        ((PssNode) node1.value).square, -3, 0, 0, 0);

                evaluator.link(assassinPath, node1, (PssNode) ee.value, moves, -1);
                // The rank is switched only after the nodes are linked and is set back after
                // rollback, so the assertions compare costB with the height of the switched path.
                assassinPath.rank = rank;
                assert (assassinPath.costB == assassinPath.computeHeight());

                // The victim is marked complete and tagged with the assassin's layer only while
                // this placement is being evaluated.
                if (board.place(history, assassinPath, flags, false)) {
                    victimPath.tag = assassinPath.depth;
                    victimPath.complete = true;
                    victimPath.flipped = flip;

                    if ((blockMask & 1 << assassinPath.depth) != 0) {
                        evaluator.evaluate(assassinPath.depth, colour, history, pieceList, board.limitA,
                                board.pieceList.reader);
                    }
                    position.drain();

                    victimPath.tag = tag;
                    victimPath.complete = oldClose;
                    victimPath.flipped = oldFlip;
                }
                // Rollback comes before the rank is restored and before release; the inserted
                // nodes are removed last, using the same totals that were added.
                board.rollback(history);
                assassinPath.rank = oldRank;
                board.release(history);
                assassinPath.removeCell(node1.getNext(), pulsCount, backCount);

                assert (assassinPath.costB == assassinPath.computeHeight());
            }
        }
    }

    /**
     * Returns the evaluator mask for this search. It finds the furthest rank reached on square2's
     * file by qualifying victim paths in slots 8 to 15, then sets the bit of each own path in
     * slots 8 to 15 that ends beyond that rank on the file or whose rank maps onto the file.
     */
    private int computeMask() {
        // The sentinel lies beyond every rank in the direction being maximised, so any qualifying
        // path replaces it.
        int rank2 = colour2 == 0 ? -100 : 100;
        boolean oneBlock = false;
        int mask;
        // examine victim pawns
        for (int vl = 8; vl <= 15; vl++) {
            AbstractPath vPath = pieceList.params[colour2][vl];
            if (vl == targetSquare) {
                // The previous-node and file checks apply to both colours before the rank
                // comparison.
                if (vPath.chain.last.getPrev() != null
                        && Squares.files[((PssNode) vPath.chain.last.getPrev().value).square] == file
                        && (colour2 == 0 && rank2 < Squares.ranks[((PssNode) vPath.chain.last.value).square]
                        || colour2 == 1 && rank2 > Squares.ranks[((PssNode) vPath.chain.last.value).square])) {
                    // Only the victim path can set oneBlock, which later turns any beyond-rank own
                    // path into the full mask.
                    rank2 = Squares.ranks[((PssNode) vPath.chain.last.value).square];
                    oneBlock = true;
                }
            } else {
                // Other victim paths count only when they are not finished, are complete, have a
                // tag other than -3 or -2, and have both their last node and its predecessor on
                // the file.
                if (vPath.finished) {
                    continue;
                }

                if (!vPath.complete || vPath.tag == -3 || vPath.tag == -2) {
                    continue;
                }
                if (Squares.files[((PssNode) vPath.chain.last.value).square] != file) {
                    continue;
                }
                if (vPath.chain.last.getPrev() == null
                        || Squares.files[((PssNode) vPath.chain.last.getPrev().value).square] != file) {
                    continue;
                }
                // colour2 0 keeps the highest rank, colour2 1 the lowest.
                if ((colour2 == 0 && rank2 < Squares.ranks[((PssNode) vPath.chain.last.value).square])
                        || (colour2 == 1 && rank2 > Squares.ranks[((PssNode) vPath.chain.last.value).square])) {
                    rank2 = Squares.ranks[((PssNode) vPath.chain.last.value).square];
                }
            }
        }

        // No qualifying victim path leaves the sentinel, and a zero mask stops every evaluator
        // call in this search.
        if (rank2 == 100 || rank2 == -100) {
            return 0;
        }

        // now lay a mask for our pawns
        mask = 0;
        // Own paths in slots 8 to 15 set bits indexed by slot; with slots 9 and 12 qualifying, the
        // mask is 0x1200.
        for (int al = 8; al <= 15; al++) {
            AbstractPath path = pieceList.params[side][al];
            if (path.finished) {
                continue;
            }

            // The first test requires a complete, unfinished path with a tag other than -3 or -2
            // that ends on the file beyond rank2. The else branch takes paths whose rank is at
            // least 34, outside 290 to 329, and whose pairTable square is on the file.
            if (path.complete && path.tag != -3 && path.tag != -2
                    && Squares.files[((PssNode) path.chain.last.value).square] == file
                    && ((side == 0 && rank2 < Squares.ranks[((PssNode) path.chain.last.value).square])
                    || (side == 1 && rank2 > Squares.ranks[((PssNode) path.chain.last.value).square]))) {
                // With the victim's own block set, one such own path opens every layer (0xffff).
                if (oneBlock) {
                    return 0xffff;
                }
                mask = mask | (1 << al);
            } else if (path.rank >= 34 && (path.rank > 329 || path.rank < 290)
                    && Squares.files[Symbol.pairTable[side][path.rank]] == file) {
                mask = mask | (1 << al);
            }
        }
        return mask;
    }

    /**
     * Lets the victim be captured on the given node of the assassin path.
     * @param pathNode the node on the victim square
     * @param assassinPath current assassin path
     * @param dubStep whether the victim made a double step
     */
    private void tryPath(Node pathNode, AbstractPath assassinPath, boolean dubStep) {
        PssNode pss = (PssNode) pathNode.value;
        int vMt = pss.vMt;
        assert (vMt == -2 || vMt == -3);

        // The predecessor's square gives the step whose costs are compared; callers pass a node
        // with a predecessor.
        int found = ((PssNode) pathNode.getPrev().value).square;
        long stamp = 0L;
        // For -3 nodes the path's stamp is saved so that it can be set back after the extra-cost
        // placement.
        if (vMt == -3) {
            stamp = assassinPath.takeStamp();
        }
        // the captured vertex now holds the victim
        pss.vMt = targetSquare;
        int oldTag = victimPath.tag;
        boolean oldFlip = victimPath.flipped;
        victimPath.flipped = dubStep;
        victimPath.tag = assassinPath.depth;

        // The extra cost of this step is the alternate table minus the normal one. With
        // pathCostAlt 3 and pathCost 2, extraB is 1.
        if (vMt == -3) {
            PieceAttacks attacks;
            int extraB = (attacks = getBoardTable()).pathCostAlt[found][pss.square]
                    - attacks.pathCost[found][pss.square];
            int extraA = attacks.pawnDistance[found][pss.square] - attacks.distance[found][pss.square];
            // No positive extra in either table means the path needs no new placement, so only the
            // evaluator runs.
            if (extraB <= 0 && extraA <= 0) {
                evaluate(assassinPath.depth);
            } else {
                // Both extras are added, a negative one included, and both are taken off again
                // after rollback and release.
                assassinPath.costA += extraA;
                assassinPath.costB += extraB;

                history.clear();
                if (board.place(history, assassinPath, flags, false)) {
                    if ((blockMask & 1 << assassinPath.depth) != 0) {
                        evaluator.evaluate(assassinPath.depth, colour, history, pieceList, board.limitA,
                                board.pieceList.reader);
                    }
                    position.drain();
                }
                board.rollback(history);
                board.release(history);

                assassinPath.costA -= extraA;
                assassinPath.costB -= extraB;
            }
        } else {
            evaluate(assassinPath.depth);
        }

        // change back
        pss.vMt = vMt;
        victimPath.tag = oldTag;
        victimPath.flipped = oldFlip;

        // The victim's tag and flip and the node's vMt are restored before the stamp is set back.
        if (vMt == -3) {
            assassinPath.setStamp(stamp);
        }
    }

    /**
     * Runs the evaluator for the given layer only when blockMask allows it, then drains the
     * position.
     */
    private void evaluate(int depth) {
        boolean blocked = false;
        history.clear();
        if ((blockMask & (1 << depth)) != 0) {
            blocked = evaluator.evaluate(depth, colour, history, pieceList, board.limitA, board.pieceList.reader);
        }

        // Drain runs even when the evaluator was skipped.
        position.drain();

        // The history is released only when the evaluator reported true.
        if (blocked) {
            board.release(history);
        }
    }

    /**
     * Routes one node of a primary path. Steps whose successor is not a pending capture on square2
     * try a block. A last node on square2 tries a block or a counter. A last node elsewhere tries
     * a block when the path is incomplete, and otherwise a capture.
     */
    private void dispatch(AbstractPath assassinPath, Node pathNode, int flagSet) {
        // The block is skipped when the next node is on square2 with vMt below -1, since that node
        // is a capture mark itself.
        if (pathNode.getNext() != null) {
            if (((PssNode) pathNode.getNext().value).square != square2 || ((PssNode) pathNode.getNext().value).vMt == -1
                    || ((PssNode) pathNode.getNext().value).vMt >= 0) {
                tryBlockSquare(pathNode, assassinPath, flagSet);
            }
        } else if (square2 == ((PssNode) pathNode.value).square) { // ends on the square
            if (((PssNode) pathNode.value).vMt >= 0 || ((PssNode) pathNode.value).vMt == -1) {
                tryBlockSquare(pathNode, assassinPath, flagSet);
            } else if (pathNode.getPrev() != null) {
                tryCounter(pathNode, assassinPath, flagSet);
            }
        } else {
            // For a complete path, the capture is tried from the first node, from a node with vMt
            // 0 and above or -2, or from the second node when the rank is 24, 25, 30 or 31.
            if (!assassinPath.complete) {
                tryBlockSquare(pathNode, assassinPath, flagSet);
            } else if (pathNode.getPrev() == null || ((PssNode) pathNode.value).vMt >= 0
                    || ((PssNode) pathNode.value).vMt == -2
                    || pathNode.getPrev().getPrev() == null && (assassinPath.rank == 25 || assassinPath.rank == 24
                    || assassinPath.rank == 30 || assassinPath.rank == 31)) {
                tryCapture(pathNode, assassinPath, flagSet);
            }
        }
    }

    /**
     * Extends a complete path with a capture on the victim square and a return to the last square.
     * @param pathNode the last node of the path
     * @param assassinPath the path under examination
     * @param flag additional placement flags
     */
    protected final void tryCapture(Node pathNode, AbstractPath assassinPath, int flag) {
        assert (pathNode.getNext() == null && assassinPath.complete);
        BaseDistances base = board.distances.bases[assassinPath.rank];
        int counted;
        // The rank's base distances there and back must fit limitA; with 2 out and 2 back and
        // limitA 3, nothing is tried.
        if ((counted = base.distances[((PssNode) pathNode.value).square][square2]
                + base.distances[square2][((PssNode) pathNode.value).square]) > board.limitA) {
            return;
        }

        // The capture node carries the whole round-trip cost, so removeAppended with the same
        // numbers takes it off again.
        Node ins = assassinPath.append(pathNode, square2, targetSquare, counted, 1);

        // The return node's vMt depends on tables.mode: -1 in mode 0, otherwise -3.
        Node wrecker = assassinPath.append(ins, ((PssNode) pathNode.value).square,
                tables.mode == 0 ? -1 : -3, 0, 0);

        int oldTag = victimPath.tag;
        victimPath.tag = assassinPath.depth;
        history.clear();
        // The capture is recorded after the nodes are appended and before placement.
        recordCapture(assassinPath);

        if (board.place(history, assassinPath, flags | flag, false)) {
            if ((blockMask & 1 << assassinPath.depth) != 0) {
                evaluator.applyMask(0xff00, colour, history, pieceList, board.limitA,
                        board.pieceList.reader);
            }
            position.drain();
        }
        board.rollback(history);
        board.release(history);

        // restore the path
        assassinPath.removeAppended(ins, counted, 1);
        // The return node is dropped after the capture node's costs are removed.
        assassinPath.dropNode(wrecker, 0);
        victimPath.tag = oldTag;
    }

    /**
     * Captures on the victim square with a path that already ends there.
     * @param node the last node of the path, on the victim square
     * @param assassinPath the path we follow
     */
    protected final void trySpecialCapture(Node node, AbstractPath assassinPath) {
        assert (node.getNext() == null && ((PssNode) node.value).square == square2
                && ((PssNode) node.value).vMt == -1);

        int oldDepth = assassinPath.depth;
        int oldRank = assassinPath.rank;

        BaseDistances nd = board.distances.bases[oldRank];
        // The cost is read from the capture distance of square2 to itself, so the path needs no
        // extra step.
        byte counted = nd.captureDistances[square2][square2];
        if (counted > board.limitA) {
            return;
        }

        Node ins = assassinPath.append(node, square2, targetSquare, counted, 1);

        int oldTag = victimPath.tag;
        victimPath.tag = oldDepth;
        history.clear();
        // Placement adds flag 8 for this capture.
        if (board.place(history, assassinPath, flags | 8, false)) {
            if ((blockMask & 1 << assassinPath.depth) != 0) {
                evaluator.applyMask(0xff00, colour, history, pieceList, board.limitA,
                        board.pieceList.reader);
            }
            position.drain();
        }
        board.rollback(history);

        // restore the path
        assassinPath.removeAppended(ins, counted, 1);

        board.release(history);
        victimPath.tag = oldTag;
    }

    /**
     * Tries ranks whose piece ends on the victim square, for a path whose pawn is on its home rank.
     * @param pathNode the last node of the path
     * @param assassinPath the path of the pawn
     */
    private void tryRetreat(Node pathNode, AbstractPath assassinPath) {
        assert (pathNode.getNext() == null && onHomeRank && (assassinPath.rank <= 34 || assassinPath.rank >= 289));

        // 7 means no rank restriction; for path ranks 290 to 329, only ranks whose piece has the
        // same base rank are tried, and they come from the secondary table.
        int cutRank = 7;
        int[] steps;
        if (assassinPath.rank >= 290 && assassinPath.rank <= 329) {
            cutRank = Symbol.baseRanks[assassinPath.rank];
            steps = tables.secondary[assassinPath.depth][15];
        } else {
            steps = tables.primary[assassinPath.depth][15];
        }
        if (steps != null) {
            int oldRank = assassinPath.rank;

            int oldTag = victimPath.tag;
            boolean oldClose = victimPath.complete;
            PieceAttacks attacks = getBoardTable();

            for (int rank : steps) {
                Symbol nd = PieceTable.pieces[side][rank];
                // Only ranks whose piece square is square2 itself are tried.
                if (nd.suffix != square2 || (cutRank != 7 && cutRank != nd.rank)) {
                    continue;
                }

                int count1 = attacks.pawnDistance[((PssNode) pathNode.value).square][square2];
                // nd.suffix equals square2 here, so the price and the count use the same step.
                byte price1 = attacks.pathCostAlt[((PssNode) pathNode.value).square][nd.suffix];

                history.clear();
                Node stepped = assassinPath.advance(pathNode, square2, targetSquare, count1, price1, 2);
                Node ee = stepped;
                // A complete path whose only node is off square2 also returns to its start; the
                // return distance is added to count1, so the single splice undoes both nodes.
                if (pathNode.getPrev() == null && assassinPath.complete
                        && square2 != ((PssNode) pathNode.value).square) {
                    // go back to the square the path started on
                    PieceAttacks rnd = board.distances.attacks[nd.rank];
                    byte resume = rnd.distance[square2][((PssNode) pathNode.value).square];
                    count1 += resume;
                    ee = assassinPath.advance(stepped, ((PssNode) pathNode.value).square, -3, resume, 0, 0);
                }

                evaluator.link(assassinPath, pathNode, (PssNode) stepped.value, moves, -1);
                assassinPath.rank = rank;
                assert (assassinPath.costB == assassinPath.computeHeight());

                if (board.place(history, assassinPath, flags, false)) {
                    victimPath.tag = assassinPath.depth;
                    victimPath.complete = true;

                    if ((blockMask & 1 << assassinPath.depth) != 0) {
                        evaluator.evaluate(assassinPath.depth, colour, history, pieceList, board.limitA,
                                board.pieceList.reader);
                    }
                    position.drain();

                    victimPath.tag = oldTag;
                    victimPath.complete = oldClose;
                }
                board.rollback(history);
                assassinPath.rank = oldRank;
                board.release(history);
                // Removes the nodes from the first inserted one to ee along with the costs that
                // were added.
                assassinPath.splice(pathNode.getNext(), ee, count1, price1);
                assert (assassinPath.costB == assassinPath.computeHeight());
            }
        }
    }

    /**
     * Tries switching the path to another rank whose piece passes its own square before capturing on the victim square.
     * @param pathNode the last node of the path
     * @param assassinPath the path we follow
     */
    private void tryRankSwitch(Node pathNode, AbstractPath assassinPath) {
        assert (pathNode.getNext() == null && assassinPath.rank < 34);
        Node next = pathNode.getNext();
        int[] steps;
        if ((steps = tables.primary[assassinPath.depth][15]) != null) {
            for (int rank : steps) {
                BaseDistances base = board.distances.bases[rank];
                Symbol symbol = base.position;
                // Table 7 gives the return distances for every rank tried here.
                PieceAttacks rnd = board.distances.attacks[7];
                int count = base.distances[((PssNode) pathNode.value).square][square2];
                // When the rank's piece square is square2, the count includes that table's
                // distance from square2 to itself.
                if (symbol.suffix == square2) {
                    count += rnd.distance[square2][square2];
                }
                byte price = getBoardTable().pathCost[((PssNode) pathNode.value).square][symbol.suffix];
                // Ranks over the fixed bounds of 62 and 16 are skipped.
                if (count < 62 && price < 16) {
                    history.clear();
                    Node stepped = assassinPath.advance(pathNode, symbol.suffix, -3, count, price, 2);
                    evaluator.link(assassinPath, pathNode, (PssNode) stepped.value, moves, -1);
                    int oldRank = assassinPath.rank;
                    assassinPath.rank = rank;
                    // The capture node adds 0 to the count and 1 to the price; the removal below
                    // passes count and price + 1, the totals of the advance, this node and any
                    // return step.
                    Node ins = assassinPath.append(stepped, square2, targetSquare, 0, 1);
                    // A return step is added only for a complete path whose only node is off
                    // square2.
                    if (pathNode.getPrev() == null && assassinPath.complete
                            && ((PssNode) pathNode.value).square != square2) {
                        byte resume = rnd.distance[square2][((PssNode) pathNode.value).square];
                        count += resume;
                        assassinPath.advance(ins, ((PssNode) pathNode.value).square, -3, resume, 0, 0);
                    }
                    assert (assassinPath.costB == assassinPath.computeHeight());

                    if (board.place(history, assassinPath, flags, false)) {
                        int oldTag = victimPath.tag;
                        boolean oldClose = victimPath.complete;
                        victimPath.tag = assassinPath.depth;
                        victimPath.complete = true;
                        if ((blockMask & 1 << assassinPath.depth) != 0) {
                            evaluator.applyMask(0xff00, colour, history, pieceList, board.limitA,
                                    board.pieceList.reader);
                        }
                        position.drain();
                        victimPath.tag = oldTag;
                        victimPath.complete = oldClose;
                    }
                    board.rollback(history);
                    assassinPath.rank = oldRank;
                    board.release(history);
                    // The assertion makes next null, so the removeCell branch undoes the added
                    // nodes.
                    if (next != null) {
                        assassinPath.splice(pathNode.getNext(), next.getPrev(), count, price + 1);
                    } else {
                        assassinPath.removeCell(pathNode.getNext(), count, price + 1);
                    }
                    assert (assassinPath.costB == assassinPath.computeHeight());
                }
            }
        }
    }

    /**
     * Lets the victim be captured on a guarded node in the middle of the path.
     * @param pathNode the node on the victim square
     * @param assassinPath the path we follow
     * @param flagSet additional placement flags
     */
    final void tryCounter(Node pathNode, AbstractPath assassinPath, int flagSet) {
        assert (((PssNode) pathNode.value).square == square2 && pathNode.getPrev() != null);

        // -2 is accepted only for layers below 8.
        int oldType = ((PssNode) pathNode.value).vMt;
        assert (oldType == -3 || oldType == -2 && assassinPath.depth < 8);
        ((PssNode) pathNode.value).vMt = targetSquare;

        int tag = victimPath.tag;
        victimPath.tag = assassinPath.depth;

        // A -3 node costs one more in costB while it is marked as the capture.
        if (oldType == -3) {
            assassinPath.costB++;
        }
        // The last argument of board.place is true here; rollback and release follow whether or
        // not it succeeds.
        if (board.place(history, assassinPath, flags | flagSet, true)) {
            if ((blockMask & 1 << assassinPath.depth) != 0) {
                evaluator.applyMask(0xff00, colour, history, pieceList, board.limitA,
                        board.pieceList.reader);
            }
            position.drain();
        }
        board.rollback(history);
        board.release(history);
        if (oldType == -3) {
            assassinPath.costB--;
        }

        ((PssNode) pathNode.value).vMt = oldType;
        victimPath.tag = tag;
    }

    /**
     * Inserts a detour over the victim square between the given node and its successor.
     * @param pathNode the node to advance from
     * @param assassinPath the path we are advancing
     * @param flipped whether the double-stepped square is the target
     */
    private void tryAdvance(Node pathNode, AbstractPath assassinPath, boolean flipped) {
        // Nodes with direction 3 never get a detour.
        if (((PssNode) pathNode.value).direction == 3) {
            return;
        }

        Node node = pathNode.getNext();
        PssNode pss = (PssNode) node.value;
        int s = pss.square;

        int altFile = Squares.files[((PssNode) pathNode.value).square];
        // A node with direction 1 is skipped when square2 lies on a lower file, and one with
        // direction 2 when square2 lies on a higher file.
        int offset = file - altFile;
        if (offset < 0 && ((PssNode) pathNode.value).direction == 1
                || offset > 0 && ((PssNode) pathNode.value).direction == 2) {
            return;
        }

        // The successor must lie beyond square2's rank (one more rank for the double-step square);
        // otherwise the detour would not pass the capture square on the way.
        int altRank = Squares.ranks[s];
        if (!(flipped && (side == 0 && rank + 1 < altRank || side == 1 && rank - 1 > altRank)
                || !flipped && (side == 0 && rank < altRank || side == 1 && rank > altRank))) {
            return;
        }

        int to = flipped ? square2 + Layout.pawnStep[colour] : square2;
        boolean capture = pss.vMt == -2 || pss.vMt >= 0;
        int from = ((PssNode) pathNode.value).square;

        BaseDistances base = board.distances.bases[assassinPath.rank];
        PieceAttacks attacks = getBoardTable();

        byte pricedWrecked;
        int pricedCounted;
        // A successor with vMt -2 or 0 and above is a capture, so the capture tables price the
        // step from the detour square to it.
        if (capture) {
            pricedWrecked = base.capturePathCosts[from][s];
            pricedCounted = attacks.pathCostAlt[from][to] + base.capturePathCosts[to][s];
        } else {
            pricedWrecked = base.pathCosts[from][s];
            pricedCounted = attacks.pathCostAlt[from][to] + base.pathCosts[to][s];
        }
        // The price delta is the detour's cost minus the cost of the direct step it replaces.
        int priceDelta = pricedCounted - pricedWrecked;

        if (board.limitB < priceDelta) {
            return;
        }
        int limitA = board.limitA;
        byte wrecked;
        int counted;
        if (capture) {
            wrecked = base.captureDistances[from][s];
            counted = attacks.pawnDistance[from][to] + base.captureDistances[to][s];
        } else {
            wrecked = base.distances[from][s];
            counted = attacks.pawnDistance[from][to] + base.distances[to][s];
        }
        // With a direct count of 2 and a detour of 1 + 2, countDelta is 1.
        int countDelta = counted - wrecked;

        // Proceeds when limitA is positive or the detour adds no count; countDelta itself is not
        // compared with limitA.
        if (limitA > 0 || counted == wrecked) {

            // This local is the path's layer and hides the progress counter field.
            int depth = assassinPath.depth;

            Node ins = assassinPath.advance(pathNode, to, targetSquare, countDelta, priceDelta, 0);

            int oldTag = victimPath.tag;
            boolean oldFlip = victimPath.flipped;

            victimPath.flipped = flipped;
            victimPath.tag = depth;

            if (board.place(history, assassinPath, flags, true)) {
                // The first leg is linked only when its alternate price exceeds 1.
                if (attacks.pathCostAlt[from][to] > 1) {
                    evaluator.link(assassinPath, pathNode, (PssNode) ins.value, moves, -1);
                }

                // The successor's vMt is saved before the second link and restored after drain.
                int oldVMt = pss.vMt;
                evaluator.link(assassinPath, ins, pss, moves, -1);
                if ((blockMask & 1 << assassinPath.depth) != 0) {
                    evaluator.evaluate(assassinPath.depth, colour, history, pieceList, board.limitA,
                            board.pieceList.reader);
                }
                position.drain();
                pss.vMt = oldVMt;
            }

            board.rollback(history);
            board.release(history);

            // Removes the detour node and its cost deltas, leaving pathNode linked to its old
            // successor.
            assassinPath.splice(pathNode.getNext(), node.getPrev(), countDelta, priceDelta);
            victimPath.tag = oldTag;
            victimPath.flipped = oldFlip;
        }
    }

    /**
     * Tries capturing on the victim square from a node of the path, using the distances of the path's piece kind.
     * @param pathNode the node to capture from
     * @param assassinPath the path we follow
     */
    private void tryDefend(Node pathNode, AbstractPath assassinPath) {

        // Uses the attack distances of the path piece's base rank instead of the path's own rank
        // table.
        int kind = Symbol.baseRanks[assassinPath.rank];
        PieceAttacks rnd = board.distances.attacks[kind];

        // A complete path whose last node is not a capture vertex gets no attempt here.
        if (pathNode.getNext() == null && assassinPath.complete) {
            if (((PssNode) pathNode.value).sign == 2) {
                if (((PssNode) pathNode.value).square == square2) {
                    // A capture vertex already on square2 appends the capture at a fixed cost of
                    // 2, which must fit limitA.
                    if (2 <= board.limitA) {
                        Node n = assassinPath.append(pathNode, square2, targetSquare, 2, 1);

                        int oldType = victimPath.tag;
                        victimPath.tag = assassinPath.depth;
                        if (board.place(history, assassinPath, flags, true)) {
                            if ((blockMask & 1 << assassinPath.depth) != 0) {
                                evaluator.applyMask(0xff00, colour, history, pieceList, board.limitA,
                                        board.pieceList.reader);
                            }
                            position.drain();
                        }
                        board.rollback(history);
                        board.release(history);

                        assassinPath.removeAppended(n, 2, 1);
                        victimPath.tag = oldType;
                    }
                    return;
                }

                // Otherwise the round trip from the vertex to square2 and back must fit limitA.
                int count = rnd.distance[((PssNode) pathNode.value).square][square2]
                        + rnd.distance[square2][((PssNode) pathNode.value).square];
                if (count <= board.limitA) {
                    Node ins = assassinPath.append(pathNode, square2, targetSquare, count, 1);

                    // now take back
                    Node ee = assassinPath.append(ins, ((PssNode) pathNode.value).square,
                            tables.mode == 0 ? -1 : -3, 0, 0);

                    int oldType = victimPath.tag;
                    victimPath.tag = assassinPath.depth;
                    if (board.place(history, assassinPath, flags, true)) {
                        if ((blockMask & 1 << assassinPath.depth) != 0) {
                            // The mask passed holds only this layer's bit, which the test above
                            // has already found set.
                            evaluator.applyMask(1 << assassinPath.depth & blockMask,
                                    colour, history, pieceList, board.limitA, board.pieceList.reader);
                        }
                        position.drain();
                    }
                    board.rollback(history);
                    board.release(history);
                    assassinPath.removeAppended(ins, count, 1);
                    assassinPath.dropNode(ee, 0);
                    victimPath.tag = oldType;
                }
                return;
            }
        } else {
            // Other nodes pay only the detour's extra cost: to square2 and on to the successor,
            // minus the direct step. With 2 + 1 - 1 that is 2.
            int vNodeSquare = ((PssNode) pathNode.value).square;
            int limitA = board.limitA;
            int defendA;
            int offenceCount;
            if (pathNode.getNext() != null) {
                int squareC = ((PssNode) pathNode.getNext().value).square;
                byte defenceCount = rnd.distance[vNodeSquare][squareC];
                defendA = rnd.distance[vNodeSquare][square2] + rnd.distance[square2][squareC] - defenceCount;
                offenceCount = defendA;
            } else {
                offenceCount = rnd.distance[vNodeSquare][square2];
                // A last node pays nothing extra when square2 is within 62, and 62 otherwise.
                defendA = offenceCount < 62 ? 0 : 62;
            }
            // The capture node itself carries the full offence count, not only the extra.
            if (limitA >= defendA) {
                Node cc = assassinPath.append(pathNode, square2, targetSquare, offenceCount, 1);

                if (board.place(history, assassinPath, flags, true)) {
                    int oldType = victimPath.tag;
                    boolean oldClose = victimPath.complete;

                    // The victim's tag is set from the path's rank through Symbol.layers, not from
                    // its depth.
                    victimPath.tag = Symbol.layers[assassinPath.rank];
                    victimPath.complete = true;

                    if ((blockMask & 1 << assassinPath.depth) != 0) {
                        evaluator.applyMask(1 << assassinPath.depth & blockMask, colour,
                                history, pieceList, board.limitA, board.pieceList.reader);
                    }
                    position.drain();

                    victimPath.tag = oldType;
                    victimPath.complete = oldClose;
                }
                board.rollback(history);
                board.release(history);

                assassinPath.removeAppended(cc, offenceCount, 1);
            }
        }
    }

    /**
     * Block attempt on one node: a detour through square2 priced with the path's own rank
     * distances, the same rule tryDefend uses with base-rank distances.
     */
    protected final void tryBlockSquare(Node node, AbstractPath assassinPath, int flags) {
        int oldLayer = assassinPath.depth;
        int oldRank = assassinPath.rank;

        // First nodes of layer 0 with rank 24 or 25, layer 2 with rank 30, or layer 3 with rank 31
        // are not blocked.
        if (node.getPrev() == null && ((oldLayer == 0 && (oldRank == 24 || oldRank == 25))
                || (oldLayer == 2 && oldRank == 30) || (oldLayer == 3 && oldRank == 31))) {
            return;
        }

        int vNodeSquare = ((PssNode) node.value).square;
        int limitA = board.limitA;

        BaseDistances base = board.distances.bases[oldRank];
        byte directCount = base.distances[vNodeSquare][square2];
        int oldA = assassinPath.costA;
        int offenceCount;
        int defendA;

        if (node.getNext() != null) {
            int squareC = ((PssNode) node.getNext().value).square;
            byte defenceCount = base.distances[vNodeSquare][squareC];
            // With distances of 3 to square2, 2 on to the successor and 4 directly, defendA is 1.
            defendA = directCount + base.distances[square2][squareC] - defenceCount;
            offenceCount = defendA;
        } else {
            offenceCount = directCount;
            // A last node is let through only when square2 is within 62 of it.
            defendA = directCount < 62 ? 0 : 62;
        }

        if (limitA < defendA) {
            return;
        }
        history.clear();
        Node n = assassinPath.append(node, square2, targetSquare, offenceCount, 1);
        recordCapture(assassinPath);

        // The parameter named flags hides the field, so the field is read as this.flags.
        if (board.place(history, assassinPath, this.flags | flags, false)) {
            int oldType = victimPath.tag;
            boolean oldComplete = victimPath.complete;
            victimPath.tag = oldLayer;
            victimPath.complete = true;

            if ((blockMask & 1 << assassinPath.depth) != 0) {
                evaluator.applyMask(0xff00, colour, history, pieceList, board.limitA,
                        board.pieceList.reader);
            }

            position.drain();

            victimPath.tag = oldType;
            victimPath.complete = oldComplete;
        }
        board.rollback(history);
        board.release(history);
        assassinPath.removeAppended(n, offenceCount, 1);
        // costA is set back to the value read before the append as well.
        assassinPath.costA = oldA;
    }

    /**
     * Appends one step from the last node to square2, or to the double-step square when
     * pawnStepped is set, using the pawn and alternate tables, and then evaluates.
     */
    private void tryDiagonal(AbstractPath assassinPath, boolean pawnStepped) {
        Node node = assassinPath.chain.last;
        int checker = pawnStepped ? square2 + Layout.pawnStep[colour] : square2;

        PieceAttacks attacks = getBoardTable();
        byte count1 = attacks.pawnDistance[((PssNode) node.value).square][checker];
        byte price1 = attacks.pathCostAlt[((PssNode) node.value).square][checker];

        int depth = assassinPath.depth;

        boolean oldFlip = victimPath.flipped;
        victimPath.flipped = pawnStepped;

        history.clear();
        Node end = assassinPath.advance(node, checker, targetSquare, count1, price1, 0);

        // The leg is linked only when its alternate price exceeds 1.
        if (price1 > 1) {
            evaluator.link(assassinPath, node, (PssNode) end.value, moves, -1);
        }

        int oldTag = victimPath.tag;
        victimPath.tag = depth;

        if (board.place(history, assassinPath, flags, false)) {
            if ((blockMask & 1 << assassinPath.depth) != 0) {
                evaluator.evaluate(assassinPath.depth, colour, history, pieceList, board.limitA,
                        board.pieceList.reader);
            }
            position.drain();
        }
        board.rollback(history);
        board.release(history);

        // Removes the appended node with the same count and price before the victim's flags are
        // restored.
        assassinPath.removeCell(node.getNext(), count1, price1);
        victimPath.tag = oldTag;
        victimPath.flipped = oldFlip;
    }

    @Override
    public String toString() {
        // Shows the side, the capture square and the victim path.
        return "AAOnSSP (aC=" + side + ", aSq=" + Squares.name(square2) + ", vP=" + victimPath + ")";
    }

    @Override
    public final String getName() {
        return "Assassin";
    }

    @Override
    public final String getChoiceType() {
        // Builds "assassin x[victim] square" from the current slot, the victim index and square2.
        StringBuilder res = new StringBuilder();
        Symbol p = PieceTable.pieces[side][searchIndex];
        Symbol p2 = PieceTable.pieces[colour2][targetSquare];
        res.append(p.plain());
        res.append("x[");
        res.append(p2.plain());
        res.append("]");
        res.append(Squares.name(square2));
        return res.toString();
    }

    /**
     * With depth 2 and maxDepth 13, gives "(3/13)".
     */
    @Override
    public final String getProgressType() {
        return "(" + (depth + 1) + "/" + maxDepth + ")";
    }

}
