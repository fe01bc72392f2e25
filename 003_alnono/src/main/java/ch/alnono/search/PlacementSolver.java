/*
 * Checks whether the per-piece routes held in a BoardView can be played out together. It turns
 * route segments into FeaturePoint footprints in a FootprintSet, and it rejects a segment whose
 * ray meets earlier rays when that segment collides with another footprint. It also keeps each
 * side's remaining move count within its bound. setNodes must run before findPlacement, because
 * findPlacement reads nodes and setNodes also hands the view to the scanner. findPlacement seeds
 * footprints once, then repeats rounds of adding footprints, running the attack generators and the
 * scanner on the grown set, and recomputing budgets with fitsBudget. The footprint set,
 * tables.counts and the route nodes' step counts are shared, mutated state.
 */
package ch.alnono.search;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.chess.feature.FootprintSet;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.baseline.collision.search.BaselineCollisionScanner;

public final class PlacementSolver
{
    /**
     * True when the mode is "on", or when it is "default" and levelInfo.count() is at least 28.
     * For example, "default" with 30 gives true, "default" with 20 gives false, and any other mode
     * gives false. It admits multi-step routes into the backward walk and enables
     * collidesWithAnyState.
     */
    private final boolean expensiveCollisionCheck;
    private final Strategy board;
    private final Position tables;
    /**
     * The constructor does not set this, so it stays null until setNodes runs; findPlacement
     * dereferences it.
     */
    private BoardView nodes;
    /**
     * Footprints for one findPlacement call. They are cleared at its start, passed to the
     * generators and the scanner, and rewritten in place by promoteEntries.
     */
    private final FootprintSet queue;
    private final BaselineCollisionScanner writer;

    /**
     * Only stores its arguments and builds an empty footprint set and a scanner; the scanner's
     * board is filled later by setNodes.
     */
    public PlacementSolver(final Strategy settings, final Position partitions, final AlnonoParameters config) {
        this.board = settings;
        this.tables = partitions;
        this.expensiveCollisionCheck = (config.expensiveCollisionDetectionMode.equals("on") || (config.expensiveCollisionDetectionMode.equals("default") && settings.settings.levelInfo.count() >= 28));
        this.queue = new FootprintSet();
        this.writer = new BaselineCollisionScanner(settings);
    }

    /**
     * Also hands the view to the scanner, so both work on the same BoardView.
     */
    public final void setNodes(final BoardView infos) {
        this.nodes = infos;
        this.writer.board = infos;
    }

    /**
     * Clears the scanner between uses; findPlacement also resets it itself before its loop.
     */
    public final void flush() {
        this.writer.reset();
    }

    /**
     * Returns false as soon as a placement that has a route index collides, or when either side's
     * budget goes negative. Returns true when a round adds no footprint or leaves both budgets
     * unchanged.
     */
    public final boolean findPlacement() {
        // Union of the ray masks of every accepted footprint. tryAddPlacement runs the pairwise
        // collision scan only for a new segment whose squares meet this mask. The same object
        // keeps growing through the loop under the name mask.
        final Bitboard closed = new Bitboard(0L);
        this.queue.clear();
        Bitboard closed2;
        // initial footprints; a null result means a collision was found
        initial: {
            for (int color = 0; color <= 1; ++color) {
                pawns:
                for (int col = 8; col <= 15; ++col) {
                    final PathState info;
                    // Skips indices whose bit is set in board.levels for this side, and routes
                    // whose piece code differs from their sign; the assignment inside the
                    // condition runs only when the level bit is clear.
                    if ((this.board.levels[color] & 1 << col) == 0x0 && (info = this.nodes.pathAt(color, col)).getPieceCode() == info.getSign()) {
                        final PssNode last = (PssNode) info.getLast().value;
                        // Depths of 8 or more are used below as an index into the opposing side's
                        // routes; a depth of -1 takes this branch instead.
                        if (info.getDepth() == -1) {
                            final int from = ((PssNode) info.getFirst().value).square;
                            final int to = last.square;
                            // Diagonal destination: a one-rank difference gives kind 1 and any
                            // longer diagonal gives 4. The last node's bitboard travels with the
                            // footprint.
                            if ((RayAttacks.diagonalLines[from] & 1L << to) != 0x0L) {
                                if (!this.tryAddPlacement(color, 6, col, from, to, closed, -1, (Math.abs(Squares.ranks[from] - Squares.ranks[to]) == 1) ? 1 : 4, last.state.bitboard.bits)) {
                                    closed2 = null;
                                    break initial;
                                }
                            }
                            else {
                                // Straight destination: every later node must stay on the start
                                // file, otherwise this index is skipped without a footprint.
                                if ((RayAttacks.straightLines[from] & 1L << to) != 0x0L) {
                                    for (Node node = info.getFirst().getNext(); node != null; node = node.getNext()) {
                                        if (Squares.files[((PssNode) node.value).square] != Squares.files[from]) {
                                            continue pawns;
                                        }
                                    }
                                    final int rankDistance = Math.abs(Squares.ranks[from] - Squares.ranks[to]);
                                    final int kind;
                                    // Example: rank 1 to rank 3 is a distance of 2 and gives kind
                                    // 2, unless the first node carries flag 0x4, which forces 4. A
                                    // distance of 1 gives 1, and larger distances give 4.
                                    if (rankDistance == 2) {
                                        kind = ((((PssNode) info.getFirst().value).state.flags & 0x4) == 0x0) ? 2 : 4;
                                    }
                                    else {
                                        kind = ((rankDistance == 1) ? 1 : 4);
                                    }
                                    if (!this.tryAddPlacement(color, 6, col, from, to, closed, -1, kind, last.state.bitboard.bits)) {
                                        closed2 = null;
                                        break initial;
                                    }
                                    // Skips the fallback below, which applies only when the
                                    // destination lies on neither kind of line.
                                    continue;
                                }
                                // Neither line: with expensive checks on and a single capturing
                                // step of two or more ranks, this records a footprint with no
                                // collision check. It runs from the start square to the square on
                                // the start file one step before the destination rank.
                                if (this.collidesWithAnyState(info, from, to)) {
                                    this.addPlacement(color, col, from, Squares.offsetTable[Squares.ranks[to] - Layout.pawnDirection[color]][Squares.files[from]], to, 0, 6);
                                }
                            }
                        }
                        else if (info.getDepth() >= 8 && !info.isMarked()) {
                            final int opponent = BoardConstants.opposite[color];
                            final PathState captor;
                            // The captor must itself have depth -1 and a piece code of at most 15.
                            if ((captor = this.nodes.pathAt(opponent, info.getDepth())).getDepth() == -1 && captor.getPieceCode() <= 15) {
                                final int from = ((PssNode) info.getFirst().value).square;
                                final int to = last.square;
                                final int captorTarget = ((PssNode) captor.getLast().value).square;
                                // The route ends on the captor's final square.
                                if (to == captorTarget) {
                                    // A route that never moves gets kind 4 and an empty bitboard.
                                    if (from == to) {
                                        if (!this.tryAddPlacement(color, 6, col, from, to, closed, -1, 4, 0L)) {
                                            closed2 = null;
                                            break initial;
                                        }
                                    }
                                    else if ((RayAttacks.straightLines[from] & 1L << to) == 0x0L && (RayAttacks.diagonalLines[from] & 1L << to) == 0x0L) {
                                        if (this.collidesWithAnyState(info, from, to)) {
                                            this.addPlacement(color, col, from, Squares.offsetTable[Squares.ranks[to] - Layout.pawnDirection[color]][Squares.files[from]], to, 6, 6);
                                        }
                                    }
                                    else if (!this.tryAddPlacement(color, 6, col, from, to, closed, -1, (info.getMaxLength() > 1) ? 4 : ((Math.abs(from - to) == 2) ? 2 : 1), ((PssNode) info.getLast().value).state.bitboard.bits)) {
                                        closed2 = null;
                                        break initial;
                                    }
                                }
                                else if (ThreatPatterns.triples[from][to][captorTarget]) {
                                    if ((RayAttacks.diagonalLines[from] & 1L << to) != 0x0L) {
                                        // Kind 20 is 0x4 with 0x10 added.
                                        if (!this.tryAddPlacement(color, 6, col, from, to, closed, -1, 20, 0L)) {
                                            closed2 = null;
                                            break initial;
                                        }
                                    }
                                    else if ((RayAttacks.straightLines[from] & 1L << to) != 0x0L) {
                                        // Both this route and the captor's route, from its
                                        // capturing node onward, must stay on the start file.
                                        for (Node node = info.getFirst().getNext(); node != null; node = node.getNext()) {
                                            if (Squares.files[((PssNode) node.value).square] != Squares.files[from]) {
                                                continue pawns;
                                            }
                                        }
                                        Node node;
                                        // Advances to the captor node whose capturedIndex is this
                                        // index. tail is 16 when that node is not the captor's
                                        // last, which gives kind 20 instead of 4.
                                        for (node = captor.getFirst(); node != null && ((PssNode) node.value).capturedIndex != col; node = node.getNext()) {}
                                        final int tail = (node.getNext() == null) ? 0 : 16;
                                        for (; node != null; node = node.getNext()) {
                                            if (Squares.files[((PssNode) node.value).square] != Squares.files[from]) {
                                                continue pawns;
                                            }
                                        }
                                        if (!this.tryAddPlacement(color, 6, col, from, to, closed, -1, 0x4 | tail, 0L)) {
                                            closed2 = null;
                                            break initial;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // For routes 4 and then 5, a board.mask bit selects which of two other routes to
                // pair with. The paired route must make one step that advances exactly one rank in
                // Layout.pawnDirection.
                PathState piecePath;
                if ((piecePath = this.nodes.pathAt(color, 4)).getMaxLength() > 0) {
                    int firstBit = 9;
                    int secondBit = 25;
                    // Side 1's bit numbers are 5 higher than side 0's.
                    if (color == 1) {
                        firstBit = 14;
                        secondBit = 30;
                    }
                    PathState pawnPath = null;
                    if ((this.board.mask & 1L << firstBit) != 0x0L) {
                        pawnPath = this.nodes.pathAt(color, 11);
                    }
                    else if ((this.board.mask & 1L << secondBit) != 0x0L) {
                        pawnPath = this.nodes.pathAt(color, 9);
                    }
                    // Index -1 makes tryAddPlacement set flag 0x8 and return true, so this call
                    // only records a footprint and never ends the block.
                    if (pawnPath != null && pawnPath.getMaxLength() == 1 && pawnPath.getDepth() < 0 && Squares.ranks[((PssNode) pawnPath.getFirst().value).square] + Layout.pawnDirection[color] == Squares.ranks[((PssNode) pawnPath.getLast().value).square] && !this.tryAddPlacement(color, 6, -1, ((PssNode) piecePath.getFirst().value).square, ((PssNode) pawnPath.getLast().value).square, closed, -1, 1, ((PssNode) pawnPath.getLast().value).state.bitboard.bits)) {
                        closed2 = null;
                        break initial;
                    }
                }
                // Same pairing for route 5, using routes 14 and 12.
                if ((piecePath = this.nodes.pathAt(color, 5)).getMaxLength() > 0) {
                    int firstBit = 33;
                    int secondBit = 49;
                    if (color == 1) {
                        firstBit = 38;
                        secondBit = 54;
                    }
                    PathState pawnPath = null;
                    if ((this.board.mask & 1L << firstBit) != 0x0L) {
                        pawnPath = this.nodes.pathAt(color, 14);
                    }
                    else if ((this.board.mask & 1L << secondBit) != 0x0L) {
                        pawnPath = this.nodes.pathAt(color, 12);
                    }
                    if (pawnPath != null && pawnPath.getMaxLength() == 1 && pawnPath.getDepth() < 0 && Squares.ranks[((PssNode) pawnPath.getFirst().value).square] + Layout.pawnDirection[color] == Squares.ranks[((PssNode) pawnPath.getLast().value).square] && !this.tryAddPlacement(color, 6, -1, ((PssNode) piecePath.getFirst().value).square, ((PssNode) pawnPath.getLast().value).square, closed, -1, 1, ((PssNode) pawnPath.getLast().value).state.bitboard.bits)) {
                        closed2 = null;
                        break initial;
                    }
                }
                // tables.flags holds a per-side square mask. Each set square between its lowest
                // and highest bit gets a zero-length footprint with flags 76.
                long epmask;
                if ((epmask = this.tables.flags[color]) != 0L) {
                    for (int square = Squares.lowestSquare(epmask); square <= Squares.highestSquare(epmask); ++square) {
                        // 76 includes 0x8, so these calls skip the mask check and always return
                        // true.
                        if ((epmask & 1L << square) != 0x0L && !this.tryAddPlacement(color, 6, 0, square, square, closed, -1, 76, 0L)) {
                            closed2 = null;
                            break initial;
                        }
                    }
                }
            }
            // Each of the four sideFlags bits checks one fixed route of tables.info (not nodes)
            // for a single step to a fixed square. The footprint uses index -1, so it is recorded
            // and never fails.
            if (this.tables.config.extras.sideFlags != 0) {
                PathState info3;
                if ((this.tables.config.extras.sideFlags & 0x1) != 0x0 && (info3 = this.tables.info.pathAt(0, 9)).getDepth() < 0 && ((PssNode) info3.getLast().value).square == 10 && info3.getFirst().getNext() == info3.getLast() && !this.tryAddPlacement(0, 0, -1, 0, 9, closed, -1, 12, 0L)) {
                    closed2 = null;
                    break initial;
                }
                if ((this.tables.config.extras.sideFlags & 0x2) != 0x0 && (info3 = this.tables.info.pathAt(0, 14)).getDepth() < 0 && ((PssNode) info3.getLast().value).square == 50 && info3.getFirst().getNext() == info3.getLast() && !this.tryAddPlacement(0, 0, -1, 56, 49, closed, -1, 12, 0L)) {
                    closed2 = null;
                    break initial;
                }
                if ((this.tables.config.extras.sideFlags & 0x4) != 0x0 && (info3 = this.tables.info.pathAt(1, 9)).getDepth() < 0 && ((PssNode) info3.getLast().value).square == 13 && info3.getFirst().getNext() == info3.getLast() && !this.tryAddPlacement(1, 0, -1, 7, 14, closed, -1, 12, 0L)) {
                    closed2 = null;
                    break initial;
                }
                if ((this.tables.config.extras.sideFlags & 0x8) != 0x0 && (info3 = this.tables.info.pathAt(1, 14)).getDepth() < 0 && ((PssNode) info3.getLast().value).square == 53 && info3.getFirst().getNext() == info3.getLast() && !this.tryAddPlacement(1, 0, -1, 63, 54, closed, -1, 12, 0L)) {
                    closed2 = null;
                    break initial;
                }
            }
            // Reached only when no seeding call failed; closed2 then refers to the same Bitboard
            // as closed.
            closed2 = closed;
        }
        if (closed2 == null) {
            return false;
        }
        // The generators run on the seeded footprints before the budget is measured.
        this.tables.generators[0].computeAttacks(this.queue);
        this.tables.generators[1].computeAttacks(this.queue);
        // Writes the remaining budgets straight into tables.counts, which the rest of the method
        // reads as each side's moves left.
        if (!this.fitsBudget(this.tables.counts)) {
            return false;
        }
        // A side with nothing left has its 0x2 footprints promoted.
        if (this.tables.counts[0] == 0) {
            this.promoteEntries(0);
        }
        if (this.tables.counts[1] == 0) {
            this.promoteEntries(1);
        }
        this.writer.reset();
        // Scratch array for later fitsBudget calls; it is compared with tables.counts to detect a
        // stable round.
        final int[] budget = new int[2];
        // Size after seeding. Each round first trims the set back with this value.
        final int total = this.queue.getFootprints().size();
        // repeat until the footprint set stops growing or the budget is unchanged
        while (true) {
            final int num = total;
            final Bitboard mask = closed2;
            final int current;
            // current is read before the trim, so grew compares the size after this round with the
            // size the previous round ended at.
            if ((current = this.queue.getFootprints().size()) != num) {
                this.queue.removeFootprint(num);
            }
            Boolean grew;
            // Labelled so that a failed placement leaves both side loops at once, with grew left
            // null.
            sides: {
                for (int color2 = 0; color2 <= 1; ++color2) {
                    // attacksIn is this side's remaining count and cntOpp the opponent's; both
                    // gate which routes become footprints.
                    final int attacksIn = this.tables.counts[color2];
                    final int opp = BoardConstants.opposite[color2];
                    final int cntOpp = this.tables.counts[opp];
                    // Runs only when this side has nothing left: it walks each eligible route
                    // backwards and adds a footprint for each reachable start node.
                    if (attacksIn == 0) {
                        for (int col = 0; col <= 15; ++col) {
                            if ((this.board.levels[color2] & 1 << col) == 0x0) {
                                final PathState path;
                                final Node first = (path = this.nodes.pathAt(color2, col)).getFirst();
                                final int code;
                                final int depth;
                                PathState captor;
                                // Eligibility: without expensive checks only two-node routes
                                // qualify. The route needs at least two nodes, and its last node's
                                // sign must not be 2. Indices 2 and 3 with codes 30 and 31, and
                                // index 0 with a nonzero code, need at least three nodes. The
                                // lengthsB type must not be 5 or 6. The route must be uncaptured,
                                // or captured by an uncaptured opposing route whose last node
                                // captures this index and whose type is 6 or whose cntOpp is at
                                // most 1.
                                if ((this.expensiveCollisionCheck || first.getNext() == path.getLast()) && first != path.getLast()
                                        && ((PssNode) path.getLast().value).sign != 2
                                        && (col != 2 || path.getPieceCode() != 30 || first.getNext().getNext() != null)
                                        && (col != 3 || path.getPieceCode() != 31 || first.getNext().getNext() != null)
                                        && (col != 0 || path.getPieceCode() == 0 || first.getNext().getNext() != null)
                                        && (code = Symbol.lengthsB[path.getPieceCode()]) != 6 && code != 5
                                        && ((depth = path.getDepth()) < 0
                                            || (captor = this.nodes.pathAt(opp, depth)).getDepth() < 0 && ((PssNode) captor.getLast().value).capturedIndex == col
                                            && (Symbol.lengthsB[captor.getPieceCode()] == 6 || cntOpp <= 1))) {
                                    // nextSquare is the square reached from the step under
                                    // inspection. dir is the previous offset, pathLength counts
                                    // the examined steps, and cntOrthogonal records one change of
                                    // line.
                                    int nextSquare = ((PssNode) path.getLast().value).square;
                                    int dir = 0;
                                    int pathLength = 1;
                                    int cntOrthogonal = 0;
                                    boolean startsStraight = false;
                                    // walk the route backwards from its last square
                                    for (Node node = path.getLast().getPrev(); node != null; node = node.getPrev()) {
                                        final PssNode step = (PssNode) node.value;
                                        // Stops at steps with any of flags 0x27 or, except for
                                        // index 0, with a count above 1.
                                        if (col != 0 && step.state.count > 1 || (step.state.flags & 0x27) != 0x0) {
                                            break;
                                        }
                                        final int stepSquare = step.square;
                                        // A multi-count step must be diagonal, and its count must
                                        // equal the file distance; for example, count 2 from file
                                        // 1 to file 3 passes.
                                        if (step.state.count > 1 && ((RayAttacks.diagonalLines[stepSquare] & 1L << nextSquare) == 0x0L || step.state.count != Math.abs(Squares.files[stepSquare] - Squares.files[nextSquare]))) {
                                            break;
                                        }
                                        final int offset = nextSquare - stepSquare;
                                        final int axis;
                                        // axis is 7 for a diagonal step and 8 for a straight one;
                                        // a step on neither throws IllegalStateException.
                                        if ((RayAttacks.diagonalLines[stepSquare] & 1L << nextSquare) != 0x0L) {
                                            axis = 7;
                                        }
                                        else {
                                            if ((RayAttacks.straightLines[stepSquare] & 1L << nextSquare) == 0x0L) {
                                                throw new IllegalStateException();
                                            }
                                            axis = 8;
                                        }
                                        // The first examined step only fixes whether the route
                                        // ends straight.
                                        if (pathLength == 1) {
                                            startsStraight = (axis == 8);
                                        }
                                        else if ((dir % axis == 0) == (offset % axis == 0) && (pathLength > 2 || startsStraight == (axis == 8))) {
                                            if ((dir > 0) != (offset > 0)) {
                                                break;
                                            }
                                        }
                                        else {
                                            // A change of line is allowed only at the second step
                                            // and only with count 1; it switches the footprint to
                                            // addPlacement below.
                                            if (step.state.count != 1 || pathLength != 2) {
                                                break;
                                            }
                                            cntOrthogonal = 1;
                                        }
                                        boolean reachable = true;
                                        // The route's first node is always a valid start. An inner
                                        // node is valid only when its step captures a single-node
                                        // opposing route whose type is 6 or whose cntOpp is at
                                        // most 1.
                                        if (node.getPrev() != null) {
                                            if (step.capturedIndex >= 0) {
                                                final PathState capturedPath;
                                                if ((capturedPath = this.nodes.pathAt(opp, step.capturedIndex)).getFirst() != capturedPath.getLast()
                                                        || cntOpp > 1 && Symbol.lengthsB[capturedPath.getPieceCode()] != 6) {
                                                    reachable = false;
                                                }
                                            }
                                            else {
                                                reachable = false;
                                            }
                                        }
                                        if (reachable) {
                                            // Kind 1 only for the step directly before the last
                                            // square with count 1; otherwise 4.
                                            final int kind = (node.getNext() == path.getLast() && step.state.count == 1) ? 1 : 4;
                                            final int target = ((PssNode) path.getLast().value).square;
                                            // captorCode is 0 for an uncaptured route; otherwise
                                            // it is the type of the opposing route at depth.
                                            final int captorCode = (depth < 0) ? 0 : Symbol.lengthsB[this.nodes.pathAt(opp, depth).getPieceCode()];
                                            if (cntOrthogonal != 0) {
                                                // Uses the square before the last as the footprint's
                                                // second square, and the route's end as its order
                                                // value.
                                                this.addPlacement(color2, col, stepSquare, ((PssNode) path.getLast().getPrev().value).square, target, captorCode, code);
                                            }
                                            else {
                                                // The result is ignored here, so a collision found
                                                // in this walk does not fail the round.
                                                this.tryAddPlacement(color2, code, col, stepSquare, target, mask, captorCode, kind, ((PssNode) path.getLast().value).state.bitboard.bits);
                                            }
                                        }
                                        // A node with sign 2 ends the walk after its own
                                        // footprint.
                                        if (((PssNode) node.value).sign == 2) {
                                            break;
                                        }
                                        ++pathLength;
                                        nextSquare = stepSquare;
                                        dir = offset;
                                    }
                                }
                            }
                        }
                    }
                    // Captured routes that never move, among indices 1 to 15, get a zero-length
                    // footprint with flags 0. This requires an uncaptured captor whose last node
                    // captures this index, a captor of type 6 or cntOpp at or below 0, and an
                    // index of 8 or more or nothing left for this side.
                    for (int col = 1; col <= 15; ++col) {
                        final PathState path;
                        final int depth;
                        if ((depth = (path = this.nodes.pathAt(color2, col)).getDepth()) >= 0) {
                            final PathState captorPath = this.nodes.pathAt(opp, depth);
                            if (path.getFirst() == path.getLast() && ((PssNode) captorPath.getLast().value).capturedIndex == col && captorPath.getDepth() < 0 && (Symbol.lengthsB[captorPath.getPieceCode()] == 6 || cntOpp <= 0) && (col >= 8 || attacksIn <= 0)) {
                                final int square = ((PssNode) path.getFirst().value).square;
                                if (!this.tryAddPlacement(color2, Symbol.lengthsA[col], col, square, square, mask, Symbol.lengthsB[captorPath.getPieceCode()], 0, 0L)) {
                                    grew = null;
                                    break sides;
                                }
                            }
                        }
                    }
                    // With at most one move left, short routes for indices 6, 7, 0, 2 and 3 and
                    // unmoved routes 0 to 7 get footprints; any failure ends the round with grew
                    // null.
                    if (attacksIn <= 1) {
                        PathState path;
                        if ((path = this.nodes.pathAt(color2, 6)).getMaxLength() == 1 && path.getFirst().getNext() == path.getLast() && ((PssNode) path.getFirst().value).state.count == 1 && path.getDepth() < 0 && !this.tryAddPlacement(color2, 5, 6, ((PssNode) path.getFirst().value).square, ((PssNode) path.getLast().value).square, mask, 0, 1, 0L)) {
                            grew = null;
                            break sides;
                        }
                        if ((path = this.nodes.pathAt(color2, 7)).getMaxLength() == 1 && path.getFirst().getNext() == path.getLast() && ((PssNode) path.getFirst().value).state.count == 1 && path.getDepth() < 0 && !this.tryAddPlacement(color2, 5, 7, ((PssNode) path.getFirst().value).square, ((PssNode) path.getLast().value).square, mask, 0, 1, 0L)) {
                            grew = null;
                            break sides;
                        }
                        if ((path = this.nodes.pathAt(color2, 0)).getPieceCode() != 0 && path.getFirst() != path.getLast() && path.getFirst().getNext().getNext() == null && !this.tryAddPlacement(color2, 1, 0, ((PssNode) path.getFirst().value).square, ((PssNode) path.getLast().value).square, mask, 0, 1, 0L)) {
                            grew = null;
                            break sides;
                        }
                        if ((path = this.nodes.pathAt(color2, 2)).getPieceCode() == 30 && path.getFirst() != path.getLast() && path.getFirst().getNext().getNext() == null && path.getDepth() < 0 && !this.tryAddPlacement(color2, 3, 2, ((PssNode) path.getFirst().value).square, ((PssNode) path.getLast().value).square, mask, 0, 1, 0L)) {
                            grew = null;
                            break sides;
                        }
                        if ((path = this.nodes.pathAt(color2, 3)).getPieceCode() == 31 && path.getFirst() != path.getLast() && path.getFirst().getNext().getNext() == null && path.getDepth() < 0 && !this.tryAddPlacement(color2, 3, 3, ((PssNode) path.getFirst().value).square, ((PssNode) path.getLast().value).square, mask, 0, 1, 0L)) {
                            grew = null;
                            break sides;
                        }
                        // Unmoved uncaptured routes among indices 0 to 7 get a footprint on their
                        // own square.
                        for (int h = 0; h < 8; ++h) {
                            if ((path = this.nodes.pathAt(color2, h)).getFirst() == path.getLast() && path.getDepth() < 0 && !this.tryAddPlacement(color2, Symbol.lengthsA[h], h, ((PssNode) path.getFirst().value).square, ((PssNode) path.getFirst().value).square, mask, 0, 1, 0L)) {
                                grew = null;
                                break sides;
                            }
                        }
                    }
                    PathState piecePath;
                    if ((piecePath = this.nodes.pathAt(color2, 4)).getMaxLength() > 0) {
                        int firstBit = 9;
                        int secondBit = 25;
                        if (color2 == 1) {
                            firstBit = 14;
                            secondBit = 30;
                        }
                        // If either mask bit is set, the chosen route must make one step that does
                        // not advance exactly one rank. Index -1 means the call always succeeds,
                        // and its result is unused.
                        if ((this.board.mask & (1L << firstBit | 1L << secondBit)) != 0x0L) {
                            final PathState pawnPath;
                            if ((pawnPath = ((this.board.mask & 1L << firstBit) != 0x0L) ? this.nodes.pathAt(color2, 11) : this.nodes.pathAt(color2, 9)) != null && pawnPath.getMaxLength() == 1 && pawnPath.getDepth() < 0 && (((PssNode) pawnPath.getFirst().value).state.flags & 0x4) == 0x0) {
                                final PssNode targetNode = (PssNode) pawnPath.getLast().value;
                                if (Squares.ranks[((PssNode) pawnPath.getFirst().value).square] + Layout.pawnDirection[color2] != Squares.ranks[targetNode.square]) {
                                    this.tryAddPlacement(color2, 6, -1, ((PssNode) piecePath.getFirst().value).square, targetNode.square, mask, -1, 2, targetNode.state.bitboard.bits);
                                }
                            }
                        }
                        else if (((PssNode) piecePath.getFirst().value).state.count == 1) {
                            final int count;
                            if ((count = this.tables.counts[color2]) <= 1) {
                                final int start = ((PssNode) piecePath.getFirst().value).square;
                                final int next = ((PssNode) piecePath.getFirst().getNext().value).square;
                                final int pawnIndex = ThreatPatterns.triples[start][next][firstBit] ? 9 : 11;
                                final PathState pawnPath;
                                if ((pawnPath = this.nodes.pathAt(color2, pawnIndex)).getMaxLength() == 1 && pawnPath.getDepth() < 0 && (((PssNode) pawnPath.getFirst().value).state.flags & 0x4) == 0x0) {
                                    // kind 2 when exactly one move is left and the chosen route
                                    // does not advance exactly one rank; otherwise 1.
                                    final int kind = (count == 1 && Squares.ranks[((PssNode) pawnPath.getFirst().value).square] + Layout.pawnDirection[color2] != Squares.ranks[((PssNode) pawnPath.getLast().value).square]) ? 2 : 1;
                                    this.tryAddPlacement(color2, 6, -1, ((PssNode) piecePath.getFirst().value).square, ((PssNode) pawnPath.getLast().value).square, mask, -1, kind, ((PssNode) pawnPath.getLast().value).state.bitboard.bits);
                                }
                            }
                        }
                    }
                    // Mirror of the route 4 logic for route 5, using routes 12 and 14 and checking
                    // the two bits in the opposite order to the seeding pass.
                    if ((piecePath = this.nodes.pathAt(color2, 5)).getMaxLength() > 0) {
                        int firstBit = 49;
                        int secondBit = 33;
                        if (color2 == 1) {
                            firstBit = 54;
                            secondBit = 38;
                        }
                        if ((this.board.mask & (1L << firstBit | 1L << secondBit)) != 0x0L) {
                            final PathState pawnPath;
                            if ((pawnPath = ((this.board.mask & 1L << firstBit) != 0x0L) ? this.nodes.pathAt(color2, 12) : this.nodes.pathAt(color2, 14)) != null && pawnPath.getMaxLength() == 1 && pawnPath.getDepth() < 0 && (((PssNode) pawnPath.getFirst().value).state.flags & 0x4) == 0x0 && Squares.ranks[((PssNode) pawnPath.getFirst().value).square] + Layout.pawnDirection[color2] != Squares.ranks[((PssNode) pawnPath.getLast().value).square]) {
                                final PssNode targetNode = (PssNode) pawnPath.getLast().value;
                                this.tryAddPlacement(color2, 6, -1, ((PssNode) piecePath.getFirst().value).square, targetNode.square, mask, -1, 2, targetNode.state.bitboard.bits);
                            }
                        }
                        else if (((PssNode) piecePath.getFirst().value).state.count == 1) {
                            final int count;
                            if ((count = this.tables.counts[color2]) <= 1) {
                                final int start = ((PssNode) piecePath.getFirst().value).square;
                                final int next = ((PssNode) piecePath.getFirst().getNext().value).square;
                                final int pawnIndex = ThreatPatterns.triples[start][next][firstBit] ? 14 : 12;
                                final PathState pawnPath;
                                if ((pawnPath = this.nodes.pathAt(color2, pawnIndex)).getMaxLength() == 1 && pawnPath.getDepth() < 0 && (((PssNode) pawnPath.getFirst().value).state.flags & 0x4) == 0x0) {
                                    final int kind = (count == 1 && Squares.ranks[((PssNode) pawnPath.getFirst().value).square] + Layout.pawnDirection[color2] != Squares.ranks[((PssNode) pawnPath.getLast().value).square]) ? 2 : 1;
                                    this.tryAddPlacement(color2, 6, -1, ((PssNode) piecePath.getFirst().value).square, ((PssNode) pawnPath.getLast().value).square, mask, -1, kind, ((PssNode) pawnPath.getLast().value).state.bitboard.bits);
                                }
                            }
                        }
                    }
                    // With at most one move left, this covers opposing routes 8 to 15 that are
                    // captured by this side's uncaptured routes of a type other than 6. Each gets
                    // footprints on the opponent's side, as in the seeding pass but carrying the
                    // captor's type.
                    if (attacksIn <= 1) {
                        final int opp2 = BoardConstants.opposite[color2];
                        captures:
                        for (int col = 8; col <= 15; ++col) {
                            final PathState pawnPath;
                            if ((this.board.levels[opp2] & 1 << col) == 0x0 && (pawnPath = this.nodes.pathAt(opp2, col)).getDepth() >= 0 && pawnPath.getPieceCode() == pawnPath.getSign()) {
                                final int captorIndex = pawnPath.getDepth();
                                final PathState captorPath = this.nodes.pathAt(color2, captorIndex);
                                final int captorCode = Symbol.lengthsB[captorPath.getPieceCode()];
                                if (captorPath.getDepth() < 0 && captorCode != 6) {
                                    final int from = ((PssNode) pawnPath.getFirst().value).square;
                                    // The captor's last node must capture this index, and the node
                                    // before it must carry none of flags 0x27.
                                    if (((PssNode) captorPath.getLast().value).capturedIndex == col && (((PssNode) captorPath.getLast().getPrev().value).state.flags & 0x27) == 0x0) {
                                        final int to = ((PssNode) pawnPath.getLast().value).square;
                                        if (from == to) {
                                            if (!this.tryAddPlacement(opp2, 6, col, from, to, mask, captorCode, 4, 0L)) {
                                                grew = null;
                                                break sides;
                                            }
                                        }
                                        else if ((RayAttacks.diagonalLines[from] & 1L << to) != 0x0L) {
                                            if (!this.tryAddPlacement(opp2, 6, col, from, to, mask, captorCode, (pawnPath.getFirst().getNext() == pawnPath.getLast()) ? 1 : 4, ((PssNode) pawnPath.getLast().value).state.bitboard.bits)) {
                                                grew = null;
                                                break sides;
                                            }
                                        }
                                        else {
                                            if ((RayAttacks.straightLines[from] & 1L << to) != 0x0L) {
                                                for (Node node = pawnPath.getFirst().getNext(); node != null; node = node.getNext()) {
                                                    if (Squares.files[((PssNode) node.value).square] != Squares.files[from]) {
                                                        continue captures;
                                                    }
                                                }
                                                final Node start;
                                                final int kind;
                                                // Kind 1 only for a single step with this side at 0
                                                // moves left and no 0x27 flags on the start node.
                                                if ((start = pawnPath.getFirst()).getNext().getNext() == null && attacksIn == 0 && (((PssNode) start.value).state.flags & 0x27) == 0x0) {
                                                    kind = 1;
                                                }
                                                else {
                                                    kind = 4;
                                                }
                                                if (!this.tryAddPlacement(opp2, 6, col, from, to, mask, captorCode, kind, ((PssNode) pawnPath.getLast().value).state.bitboard.bits)) {
                                                    grew = null;
                                                    break sides;
                                                }
                                                continue;
                                            }
                                            // Same fallback as the seeding pass, with the captor's
                                            // type in the seventh argument.
                                            if (this.collidesWithAnyState(pawnPath, from, to)) {
                                                this.addPlacement(opp2, col, from, Squares.offsetTable[Squares.ranks[to] - Layout.pawnDirection[opp2]][Squares.files[from]], to, captorCode, 6);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The scanner runs for both sides with their current counts on the queue. Growth
                // of the set afterwards decides whether another round follows.
                this.writer.scan(0, this.tables.counts[0], this.queue);
                this.writer.scan(1, this.tables.counts[1], this.queue);
                grew = this.queue.getFootprints().size() > current;
            }
            // null means a tryAddPlacement call failed inside the sides block.
            if (grew == null) {
                return false;
            }
            if (!grew) {
                return true;
            }
            // Regenerates attacks and recomputes both budgets into budget rather than
            // tables.counts.
            this.tables.generators[0].computeAttacks(this.queue);
            this.tables.generators[1].computeAttacks(this.queue);
            if (!this.fitsBudget(budget)) {
                return false;
            }
            // Unchanged budgets on both sides end the search with success.
            if (budget[0] == this.tables.counts[0] && budget[1] == this.tables.counts[1]) {
                return true;
            }
            // Promotion fires only on the round where a side's budget first drops to 0 from a
            // positive count; a side already at 0 was promoted earlier.
            if (budget[0] == 0 && this.tables.counts[0] > 0) {
                this.promoteEntries(0);
            }
            if (budget[1] == 0 && this.tables.counts[1] > 0) {
                this.promoteEntries(1);
            }
            // Stores the new budgets for the next round's gates.
            this.tables.counts[0] = budget[0];
            this.tables.counts[1] = budget[1];
        }
    }
    
    /**
     * Clears flag 0x2 on each footprint of side xside, sets 0x4 or 0x1 instead, and replaces the
     * entry with a new FeaturePoint. Example: flags 0x12 become 0x14 for a route index of at least
     * 8 whose first node lies on the footprint's start square and carries 0x4; otherwise they
     * become 0x11.
     */
    private void promoteEntries(final int xside) {
        final IndexedSet it = this.queue.getFootprints();
        for (int i = 0; i < it.size(); ++i) {
            FeaturePoint h;
            if ((h = (FeaturePoint)it.get(i)).piece == xside && (h.flags & 0x2) != 0x0) {
                final int y = h.flags & ~0x2;
                final PssNode first;
                if (h.pieceIndex >= 8 && (first = (PssNode) this.tables.info.pathAt(h.piece, h.pieceIndex).getFirst().value).square == h.fromSquare && (first.state.flags & 0x4) != 0x0) {
                    it.set(i, new FeaturePoint(h, y | 0x4));
                }
                else {
                    it.set(i, new FeaturePoint(h, y | 0x1));
                }
            }
        }
    }
    
    /**
     * True only when expensive checks are on, the route has length 1, its last node captures, and
     * the two squares are at least two ranks apart. For example, ranks 1 and 3 qualify; ranks 1
     * and 2 do not.
     */
    private boolean collidesWithAnyState(final PathState collideTest, final int fromSquare, final int toSquare) {
        return this.expensiveCollisionCheck && collideTest.getLength() == 1 && ((PssNode)collideTest.getLast().value).capturedIndex >= 0 && Math.abs(Squares.ranks[fromSquare] - Squares.ranks[toSquare]) >= 2;
    }
    
    /**
     * Always adds the footprint to the queue, even when it then reports a collision. Returns false
     * only if index is non-negative, flags lack 0x8, the ray between the squares plus both squares
     * meets mask, and collidesWithAny finds a clash. Otherwise the ray is ORed into mask.
     */
    private boolean tryAddPlacement(final int side, final int type, final int index, final int fromSquare, final int toSquare, final Bitboard mask, final int depth, final int flags, final long bb) {
        int flags2 = flags;
        // Example: index -1 with flags 4 gives 12; collides treats any entry with 0x8 as never
        // colliding.
        if (index < 0) {
            flags2 |= 0x8;
        }
        final FeaturePoint e = this.queue.createFootprint(side, index, fromSquare, toSquare, flags2, depth, -1, bb, type);
        if ((flags2 & 0x8) == 0x0) {
            final long v;
            if (((v = (SlidingPaths.rayMasks[fromSquare][toSquare] | 1L << fromSquare | 1L << toSquare)) & mask.bits) != 0x0L && this.collidesWithAny(e)) {
                return false;
            }
            final Bitboard bitboard = mask;
            // Mutates the caller's Bitboard, which is how accepted rays accumulate across calls.
            bitboard.bits |= v;
        }
        return true;
    }
    
    /**
     * Records a footprint with the fixed flags 288 and no collision check. order lands in the slot
     * that tryAddPlacement fills with -1, and responder lands in its depth slot.
     */
    private void addPlacement(final int side, final int ptype, final int x, final int y, final int order, final int responder, final int ftype) {
        this.queue.createFootprint(side, ptype, x, y, 288, responder, order, 0L, ftype);
    }

    // subtracts the moves needed by every route from each side's budget
    private boolean fitsBudget(final int[] slots) {
        // Writes into slots, so the caller's array ends up holding the remaining budgets. Example:
        // a bound of 10 with step counts summing to 12 leaves -2 and returns false. Returning at
        // side 0 leaves slots[1] untouched.
        for (int side = 0; side <= 1; ++side) {
            slots[side] = this.board.settings.bounds[side];
            for (int index = 0; index < 8; ++index) {
                final AttackPosition info = this.tables.generators[side].SPECIAL_MOVES[Symbol.lengthsA[index]];
                final PathState path = this.nodes.pathAt(side, index);
                final int code = path.getPieceCode();
                Node prev = path.getFirst();
                Node next = path.getFirst().getNext();
                int used = 0;
                // For codes 24 and 25, the first step counts as exactly 1. Codes 30 and 31 set
                // their first step's count to 0. Both skip that step in the loop below.
                if (code != 24 && code != 25) {
                    if (code == 31 || code == 30) {
                        ((PssNode) prev.value).state.count = 0;
                        prev = next;
                        next = next.getNext();
                    }
                }
                else {
                    ++used;
                    ((PssNode) prev.value).state.count = 1;
                    prev = next;
                    next = next.getNext();
                }
                for (; next != null; next = next.getNext()) {
                    final PssNode step = (PssNode) prev.value;
                    // Each step's count is raised to the table value for its two squares and never
                    // lowered here. The raised count is written back onto the route node, where
                    // the backward walk later reads it.
                    step.state.count = Math.max(step.state.count, info.squareBuffers[step.square][((PssNode) next.value).square]);
                    used += step.state.count;
                    prev = next;
                }
                slots[side] -= used;
            }
            // Routes 8 to 15 start with the table for their own index, and switch to their piece
            // code's table from the first node with sign 2 onward.
            for (int index = 8; index <= 15; ++index) {
                AttackPosition info = this.tables.generators[side].SPECIAL_MOVES[Symbol.lengthsA[index]];
                final PathState path = this.nodes.pathAt(side, index);
                Node prev = path.getFirst();
                Node next = path.getFirst().getNext();
                int used = 0;
                for (; next != null; next = next.getNext()) {
                    if (((PssNode) prev.value).sign == 2) {
                        info = this.tables.generators[side].SPECIAL_MOVES[Symbol.lengthsB[path.getPieceCode()]];
                    }
                    final PssNode step = (PssNode) prev.value;
                    step.state.count = Math.max(step.state.count, info.squareBuffers[step.square][((PssNode) next.value).square]);
                    used += step.state.count;
                    prev = next;
                }
                slots[side] -= used;
            }
            // Checked after both loops for the side, so a negative total returns before the next
            // side is computed.
            if (slots[side] < 0) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Linear scan over all footprints; x itself is skipped by reference.
     */
    private boolean collidesWithAny(final FeaturePoint x) {
        final IndexedSet it = this.queue.getFootprints();
        for (int i = 0; i < it.size(); ++i) {
            FeaturePoint y;
            if (x != (y = (FeaturePoint)it.get(i)) && this.collides(y, x)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean collides(final FeaturePoint a, final FeaturePoint b) {
        // Entries flagged 0x8, or sharing a piece index or side index, never collide.
        if ((a.flags & 0x8) != 0x0 || (b.flags & 0x8) != 0x0) {
            return false;
        }
        if (a.pieceIndex == b.pieceIndex) {
            return false;
        }
        if (a.sideIndex == b.sideIndex) {
            return false;
        }
        final int t = a.getKind();
        final int q = b.getKind();
        // Kinds must match unless one of them is 4.
        if (t != q && t != 4 && q != 4) {
            return false;
        }
        // Index 0 of a side is exempt against index 2 when its code is 24, and against index 3
        // when its code is 25; this is checked both ways round.
        if (a.pieceIndex == 0 && a.piece == b.piece) {
            if (b.pieceIndex == 2 && this.nodes.pathAt(a.piece, 0).getPieceCode() == 24) {
                return false;
            }
            if (b.pieceIndex == 3 && this.nodes.pathAt(a.piece, 0).getPieceCode() == 25) {
                return false;
            }
        }
        if (b.pieceIndex == 0 && a.piece == b.piece) {
            if (a.pieceIndex == 2 && this.nodes.pathAt(b.piece, 0).getPieceCode() == 24) {
                return false;
            }
            if (a.pieceIndex == 3 && this.nodes.pathAt(b.piece, 0).getPieceCode() == 25) {
                return false;
            }
        }
        // A pair is exempt when a's depth equals b's index and the pieces differ, or when b's
        // depth equals a's index.
        if ((a.piece != b.piece && this.nodes.pathAt(a.piece, a.pieceIndex).getDepth() == b.pieceIndex) || this.nodes.pathAt(b.piece, b.pieceIndex).getDepth() == a.pieceIndex) {
            return false;
        }
        // Equal kinds other than 4: the four table lookups cover both orders of the two segments.
        if (t == q && t != 4) {
            return ThreatPatterns.permutedQuads[a.toSquare][b.fromSquare][a.fromSquare][b.toSquare] || ThreatPatterns.permutedQuads[a.fromSquare][b.toSquare][a.toSquare][b.fromSquare] || ThreatPatterns.quads[a.fromSquare][a.toSquare][b.fromSquare][b.toSquare] || ThreatPatterns.quads[b.fromSquare][b.toSquare][a.fromSquare][a.toSquare];
        }
        // When a is kind 4 (including when both are), only b's segment is looked up against a's
        // start square; when only b is 4, a's segment is looked up against b's start square.
        if (t == 4) {
            return ThreatPatterns.triples[b.fromSquare][b.toSquare][a.fromSquare];
        }
        return ThreatPatterns.triples[a.fromSquare][a.toSquare][b.fromSquare];
    }
}
