/*
 * Updates one side's search nodes when a piece moves, extends their chains, and pairs them with
 * the opposing side's nodes. updateNode and expandNode share most of one acceptance rule. Both
 * flag the node and clear its hint, and when the move is allowed they add a link of kind -1 or -3
 * and recompute cost and extraCost; expandNode also saves the old values into a StateChange and
 * continues through expandFrom or expandSingle. recordPath inserts the links between the previous
 * step and the new tail and pushes entries onto the trail. expandChild matches a node against the
 * opposing nodes 8 to 15 through isDominated and pushes each matched pair with pushPol, while
 * canReach runs similar tests and restores every saved mask before it returns.
 */
package ch.alnono.search.node;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.movegen.Pafc;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.attacks.PawnStructure;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.Rays;
import ch.alnono.pss.state.PssState;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.solver.search.state.position.StateChange;
import ch.alnono.chess.state.PositionSnapshot;
import ch.alnono.search.core.tree.state.SearchState;

import java.util.function.Supplier;

public final class MoveExpander {
    /**
     * Index of the side this expander works for; it selects settings from board.sides, the row
     * Geometry.offset70 holds for that side, and the node table that expandFrom and expandPieces
     * read.
     */
    private final int side;
    private final Pafc settings;
    private final PositionAnalyzer board;
    /**
     * Raw Supplier whose result is cast to Matrix at every use; it is called anew at each lookup
     * instead of being kept in a field.
     */
    private final Supplier evalSupplier;

    public MoveExpander(int side, PositionAnalyzer board, Supplier evalSupplier) {
        this.side = side;
        this.board = board;
        this.evalSupplier = evalSupplier;
        // settings is read once here, so a later reassignment of the board.sides[side] slot is not
        // seen by this expander.
        settings = board.sides[side];
    }

    /**
     * Applies a piece move to node without expanding anything. own is true when the tail's
     * sequence equals piece. A node that is already flagged is never updated. Otherwise labels 8
     * and up allow the update when own is false, or when target is not 5 and ruleIndex is at most
     * 23; labels below 8 allow it only when own is false. Unlike expandNode, ruleIndex 290 to 329
     * does not allow the own case here.
     */
    public final void updateNode(Node node, int piece, int target,
                                 PositionSnapshot snap) {
        boolean own = ((PssState) node.chain.tail.value).sequence == piece,
                    allowed = !node.flagged && (node.label >= 8 && (!own || (target != 5 && node.ruleIndex <= 23)) ||
                            node.label < 8 && !own);
        // The node is flagged and its hint is reset even when the update is not allowed, so it is
        // never processed twice.
        node.flagged = true;
        node.hint = -1;

        if (allowed) {
            if (node.label >= 8) {
                // restrict holds when piece lies on the row offset70 gives for this side, target
                // is not 5, and ruleIndex is at most 23 or within 290 to 329; it reaches newLinkAt
                // as 1 or 0.
                boolean restrict = Geometry.offset70[side] == BoardTables.rows[piece] && target != 5 && (node.ruleIndex <= 23 || (node.ruleIndex >= 290 && node.ruleIndex <= 329));
                // The kind is -1 only when no captures remain and the Matrix state from the tail's
                // sequence to piece is 0; for example remainingCaptures 2 gives -3 whatever the
                // matrix holds.
                node.newLinkAt(piece, settings.remainingCaptures == 0 && ((((Matrix) evalSupplier.get()).state[((PssState) node.chain.tail.value).sequence][piece] == 0)) ? -1 : -3, 0, 0, restrict ? 1 : 0);
                // Both costs are recomputed after the link exists because minCost and maxCost are
                // derived from the chain; a refused update leaves them unchanged.
                node.cost = node.minCost();
                node.extraCost = node.maxCost();

                // Only target 5 fills in the path from the link before the tail to the new tail,
                // writing into snap with flag -1.
                if (target == 5) {
                    recordPath(node, node.chain.tail.previous(), (PssState) node.chain.tail.value, snap, -1);
                }
                return;
            }
            // Labels below 8 pick the kind from remainingCaptures alone: 0 gives -1, any other
            // value -3, and no path is recorded for them.
            node.newLinkDefault(piece, settings.remainingCaptures == 0 ? -1 : -3, 0, 0);
            node.cost = node.minCost();
            node.extraCost = node.maxCost();
        }
    }

    /**
     * Same acceptance rule as updateNode, except that ruleIndex 290 to 329 also allows the own
     * case for labels 8 and up, and there is no check on flagged. Returns true only for an allowed
     * label below 8; every other path, including an allowed label of 8 or more, returns false.
     */
    public final boolean expandNode(Node node, int piece, int target,
                                    SearchBuffer buffer, SearchState state, int depth, int limit) {
        boolean own = ((PssState) node.chain.tail.value).sequence == piece;
        boolean allowed = node.label >= 8 && (!own || (target != 5 && (node.ruleIndex <= 23 || (node.ruleIndex >= 290 && node.ruleIndex <= 329)))) ||
                node.label < 8 && !own;

        // The node's values from before this call go into the next StateChange of buffer.cache:
        // the tail only when the move is allowed (null otherwise), plus label, ruleIndex, cost and
        // extraCost.
        Link link = buffer.cache.next();
        ((StateChange) link.value).saved = allowed ? node.chain.tail : null;
        ((StateChange) link.value).slot = node.label;
        ((StateChange) link.value).ruleIndex = node.ruleIndex;
        ((StateChange) link.value).moveDelta = node.cost;
        ((StateChange) link.value).captureDelta = node.extraCost;

        // bounds keeps the hint from the node's first change only: it is written while the slot
        // still holds -1000, and it must be read here before hint is reset below.
        if (buffer.bounds[node.label] == -1000) {
            buffer.bounds[node.label] = node.hint;
        }

        // Flag and hint are reset whether or not the move is allowed.
        node.flagged = true;
        node.hint = -1;

        if (allowed) {
            if (node.label < 8) {
                int def;
                // With captures remaining the kind is -3. With none, it is -3 only when piece
                // equals the opponent's left or right rook square from PawnStructure and the
                // matching flag in the opponent's options is set; every other case gives -1.
                if (this.settings.remainingCaptures > 0) {
                    def = -3;
                } else {
                    int opp = Indexes.oppositeSide[side];
                    PawnStructure opts = board.sides[opp].options;

                    if ((piece == PawnStructure.leftRookSquares[opp] && opts.leftRookActive) ||
                            (piece == PawnStructure.rightRookSquares[opp] && opts.rightRookActive)) {
                        def = -3;
                    } else {
                        def = -1;
                    }
                }

                node.newLinkDefault(piece, def, 0, 0);
                // expandFrom runs after the link is added and before cost and extraCost are
                // refreshed.
                expandFrom(node.label, buffer, state, depth, limit);
                node.cost = node.minCost();
                node.extraCost = node.maxCost();

                return true;
            } else {
                boolean restrict = Geometry.offset70[side] == BoardTables.rows[piece] && target != 5 &&
                        (node.ruleIndex <= 23 || (node.ruleIndex >= 290 && node.ruleIndex <= 329));
                node.newLinkAt(piece, this.settings.remainingCaptures == 0 && ((((Matrix) evalSupplier.get()).state[((PssState) node.chain.tail.value).sequence][piece] == 0)) ? -1 : -3, 0, 0, restrict ? 1 : 0);

                // A restricted link is still added, but expandSingle is not run from this node's
                // label.
                if (!restrict) {
                    expandSingle(node.label, side, buffer, state, depth, limit);
                }

                node.cost = node.minCost();
                node.extraCost = node.maxCost();

                // As in updateNode, only target 5 records the path, here into buffer.trail.
                if (target == 5) {
                    recordPath(node, node.chain.tail.previous(), (PssState) node.chain.tail.value, buffer.trail, -1);
                }
            }
        }

        return false;
    }

    /**
     * Inserts links between link, the step before the tail, and the tail state, and settles
     * state.vMt while it is still -3. from and to are the sequences of those two. defKind reads
     * castleMask[from][to], and attackKind is 1 when their rows differ by exactly one.
     */
    public final void recordPath(Node node, Link link, PssState state, PositionSnapshot trail, int flag) {
        int from = ((PssState) link.value).sequence,
                to = state.sequence,
                defKind = ((Matrix) evalSupplier.get()).castleMask[from][to],
                attackKind = Math.abs(BoardTables.rows[from] - BoardTables.rows[to]) == 1 ? 1 : 0;

        // When castleMask gives 1 and the rows differ by one, nothing is inserted. A -3 kind
        // becomes -1 on the same column; otherwise it becomes -2 and to is pushed alone with
        // pushPcpl, and the mask is reset in both cases.
        if (defKind == 1 && attackKind == 1) {
            if (state.vMt == -3) {
                if (BoardTables.columns[from] == BoardTables.columns[to]) {
                    state.vMt = -1;
                } else {
                    state.vMt = -2;
                    trail.pushPcpl(node.label, new int[]{to});
                }
                node.resetMask();
            }
        } else {
            int[] result;
            // For a tail on this side's offset70 row, findTargets chooses what to insert from the
            // current kind; off that row a stored ray from Rays is used.
            if (BoardTables.rows[to] == Geometry.offset70[side]) {
                result = findTargets(from, to, state.vMt);
                int span = Math.abs(BoardTables.rows[from] - BoardTables.rows[to]);

                // span is the row distance between from and to. classifyMove receives the link
                // after link and settles a -3 kind, and a span of 1 always yields -1.
                if (state.vMt == -3) {
                    state.vMt = classifyMove(link.next(), BoardTables.columns[to], span);
                    node.resetMask();
                }
            } else {
                // Kinds -1 and -3 take shortPaths; -2 and any non-negative kind take
                // castlingPaths.
                if (state.vMt != -2 && state.vMt < 0) {
                    result = Rays.shortPaths[from][to];
                } else {
                    result = Rays.castlingPaths[from][to];
                }
                // A found ray is replaced by the castlingPaths ray from from to its second-to-last
                // entry, so the first ray needs at least two entries; a null from the second
                // lookup leaves nothing to insert.
                if (result != null) {
                    result = Rays.castlingPaths[from][result[result.length - 2]];
                }
            }

            // curr tracks the last inserted link, so each new link goes after the previous one and
            // the settlement below reads the final inserted square.
            Link curr = link;

            if (result != null) {
                // The single square is result[1]. Its link kind is -1 when it shares curr's column
                // and lies one row away, else -3; for example, curr at column 3 row 2 and the
                // square at column 3 row 3 give -1.
                if (result[0] == 9999) {
                    int index = result[1];
                    boolean partial = BoardTables.columns[((PssState) curr.value).sequence] == BoardTables.columns[index]
                            && Math.abs(BoardTables.rows[((PssState) curr.value).sequence] - BoardTables.rows[index]) == 1;
                    curr = node.addLinkWithValue(curr, index, partial ? -1 : -3, 0, 0, 0);
                    // pmtWicpl is pushed for from and the inserted square only when the matrix
                    // state between them is above 0.
                    int state2 = ((Matrix) evalSupplier.get()).state[from][index];
                    if (state2 > 0) {
                        trail.pushPmtWicpl(node.label, from, index);
                    }
                } else {
                    // Every path entry becomes a kind -2 link in order, and the whole path is then
                    // pushed with pushPcpl.
                    for (int i = 0; i < result.length; i++) {
                        curr = node.addLinkWithValue(curr, result[i], -2, 0, 0, 0);
                    }
                    trail.pushPcpl(node.label, result);
                }

                // After insertion, a -3 kind is settled by the column of the last inserted link:
                // it becomes -1 on to's column and -2 on any other.
                if (state.vMt == -3) {
                    state.vMt = (BoardTables.columns[((PssState) curr.value).sequence] == BoardTables.columns[to]) ? -1 : -2;
                    node.resetMask();
                }
            } else {
                // With nothing to insert, kinds -1 and -3 push pmtWicpl when the matrix state
                // exceeds 0, and kinds -2 and non-negative do so when tables exceeds 1. Failing
                // that, only a -2 kind pushes to alone with pushPcpl.
                if ((state.vMt == -1 || state.vMt == -3) &&
                        ((((Matrix) evalSupplier.get()).state[from][to] > 0)) ||
                        (state.vMt == -2 || state.vMt >= 0) &&
                                ((((Matrix) evalSupplier.get()).tables[from][to] > 1))) {
                    trail.pushPmtWicpl(node.label, from, to);
                } else if (state.vMt == -2) {
                    trail.pushPcpl(node.label, new int[]{to});
                }
            }
        }
    }

    /**
     * Looks for exactly one candidate square. The side's pawnAttacks squares around to are tried
     * for kinds -2, -3 and non-negative, and to minus offset1m1 for kinds -1 and -3. A candidate
     * counts when its castleMask entry from from is below 62 and board.reachable is false for it.
     */
    private int[] findTargets(int from, int to, int type) {
        int hit = -1;
        Matrix matrix = (Matrix) evalSupplier.get();

        // Kind -3 runs both checks, so a match in each leaves hit at -2 and the method returns
        // null.
        if (type == -2 || type >= 0 || type == -3) {
            int[] paths = Rays.pawnAttacks[side][to];
            for (int i = 0, len = paths.length; i < len; i++) {
                int square = paths[i];
                if (matrix.castleMask[from][square] < 62 && !board.reachable[square]) {
                    // hit keeps a square only when exactly one candidate matches. A second match
                    // sets it to -2, so two or more matches count the same as none.
                    hit = (hit == -1) ? square : -2;
                }
            }
        }

        if (type == -1 || type == -3) {
            int index = to - Geometry.offset1m1[side];
            if (matrix.castleMask[from][index] < 62 && !board.reachable[index]) {
                hit = (hit == -1) ? index : -2;
            }
        }

        // With one hit, a unique allPaths path from from to hit is returned as it is. With several
        // paths, {9999, hit} is returned only when hit's column differs from to's, and otherwise
        // null.
        if (hit >= 0) {
            int[][] structure;
            if ((structure = Rays.allPaths[from][hit]).length == 1) {
                return structure[0];
            } else if (BoardTables.columns[hit] != BoardTables.columns[to]) {
                // 9999 marks a single square to insert instead of a full path
                return new int[]{9999, hit};
            }
        }

        return null;
    }

    /**
     * Returns -1 when the matrix state from the previous link's sequence to this link's is 0 with
     * no captures left, when span is 1, or when the bit for square is set in mobility.directMask.
     * Otherwise it returns -2 for a bit in markedMask and -3 for anything else. The -1 tests come
     * first, so a square set in both masks gives -1; recordPath passes the column of to as square.
     */
    private int classifyMove(Link link, int square,  int span) {
        if ((((Matrix) evalSupplier.get()).state[((PssState) link.previous().value).sequence][((PssState) link.value).sequence] == 0 && settings.remainingCaptures == 0)
                || span == 1 || (settings.mobility.directMask & (1 << square)) != 0) {
            return -1;
        }
        if ((settings.mobility.markedMask & (1 << square)) != 0) {
            return -2;
        }

        return -3;
    }

    /** Other names under which the tasks call recordPath, expandFrom, expandSingle, expandSquare and canReach. */
    public final void place(Node node, Link link, PssState state, PositionSnapshot trail, int flag) {
        recordPath(node, link, state, trail, flag);
    }

    /** Other name of recordPath, as the older engine's PromotionVariant calls it. */
    public final void bind(Node node, Link link, PssState state, PositionSnapshot trail, int flag) {
        recordPath(node, link, state, trail, flag);
    }

    /**
     * Forwards to recordPath unchanged, as place, bind and placeOnPath with this parameter list
     * do.
     */
    public final void recordStep(Node node, Link link, PssState state, PositionSnapshot trail, int flag) {
        recordPath(node, link, state, trail, flag);
    }

    public final void placeOnPath(Node node, Link link, PssState state, PositionSnapshot trail, int flag) {
        recordPath(node, link, state, trail, flag);
    }

    /**
     * This place overload takes an int first, which sets it apart from the recordPath one, and it
     * forwards to expandFrom.
     */
    public final void place(int target, SearchBuffer buffer, SearchState state, int depth, int limit) {
        expandFrom(target, buffer, state, depth, limit);
    }

    /**
     * Returns expandSingle's result; placeUnion, verifyLabel, prepare and prepareTarget forward
     * the same way.
     */
    public final boolean bind(int target, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        return expandSingle(target, side, buffer, state, depth, limit);
    }

    public final boolean placeUnion(int target, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        return expandSingle(target, side, buffer, state, depth, limit);
    }

    public final boolean verifyLabel(int target, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        return expandSingle(target, side, buffer, state, depth, limit);
    }

    /** Other name of expandSingle, as the older engine's PromotionMove calls it. */
    public final boolean prepare(int target, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        return expandSingle(target, side, buffer, state, depth, limit);
    }

    /** Other name of expandSingle, as FinalSquareTask calls it before a king's search. */
    public final boolean prepareTarget(int target, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        return expandSingle(target, side, buffer, state, depth, limit);
    }

    /**
     * Passes mask as the code of expandSquare, whose bits 8 to 15 choose the nodes.
     */
    public final boolean verifyMask(int mask, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        return expandSquare(mask, side, buffer, state, depth, limit);
    }

    /**
     * Forwards to expandFrom, like the int-first place overload.
     */
    public final void prepareOfficer(int target, SearchBuffer buffer, SearchState state, int depth, int limit) {
        expandFrom(target, buffer, state, depth, limit);
    }

    /**
     * Returns canReach's result as it is.
     */
    public final boolean exceedsBudget(SearchState state, int depth, int limit) {
        return canReach(state, depth, limit);
    }

    /**
     * Does nothing once depth and limit are both at least 2. The walk starts at this side's node
     * for target and follows tail vMt values across sides, and the first value of 8 or more is
     * handed to expandSingle, which ends the call.
     */
    public final void expandFrom(int target, SearchBuffer buffer, SearchState state, int depth, int limit) {
        if (depth >= 2 && limit >= 2) return;

        Node node = state.nodes[side][target];
        // label is the starting tail's sequence, which every node on the walk must share.
        int label = ((PssState) node.chain.tail.value).sequence;

        // The walk follows the chain of flagged nodes that share the same tail square, switching
        // side at each step. It stops on a negative index or on a hint of -2 or -3.
        while (node.flagged &&
                node.hint != -3 &&
                node.hint != -2 &&
                ((PssState) node.chain.tail.value).sequence == label) {

            int idx = ((PssState) node.chain.tail.value).vMt;

            if (idx >= 8) {
                if (node.direction == side) {
                    expandSingle(idx, node.direction, buffer, state, depth, limit);
                    return;
                } else {
                    // For a node of the opposing side, depth and limit go to expandSingle in
                    // swapped order.
                    expandSingle(idx, node.direction, buffer, state, limit, depth);
                    return;
                }
            } else if (idx < 0) {
                break;
            }

            // Values 0 to 7 lead to that node on the side opposite the current node's direction,
            // so the walk alternates sides.
            node = state.nodes[Indexes.oppositeSide[node.direction]][idx];
        }
    }

    /**
     * Two passes over nodes 8 to 15: the opponent's nodes whose hint is 0 to 7 first, then this
     * side's nodes through the peer their hint names. A node is skipped when maskFor(true) gives
     * 256 or visit returns 1.
     */
    public final void expandPieces(SearchBuffer buffer, SearchState state, int depth, int limit) {
        int opp = Indexes.oppositeSide[side];

        for (int i = 8; i <= 15; i++) {
            Node node = state.nodes[opp][i];
            long marks = node.maskFor(true);
            // Because && short-circuits, visit is called only for opponent nodes that pass the
            // mask and hint checks.
            if (marks != 256 && (node.hint >= 0 && node.hint < 8) && node.visit(state, depth, limit) != 1) {
                expandChild(node, buffer, state, depth, limit);
            }
        }

        for (int i = 8; i <= 15; i++) {
            Node node = state.nodes[side][i];
            int idx = node.hint;
            long marks = node.maskFor(true);
            if (marks != 256 && (idx >= 0)) {
                Node peer = state.nodes[opp][idx];
                if (peer.flagged && (peer.hint >= 0 && peer.hint < 8) &&
                        ((PssState) peer.chain.tail.value).sequence == ((PssState) node.chain.tail.value).sequence) {
                    if (node.visit(state, depth, limit) != 1) {
                        // The own side's nodes are expanded with depth and limit as visited, but
                        // only when the opponent node they point to is flagged, has a hint below 8,
                        // and ends on the same tail square.
                        expandChild(node, buffer, state, depth, limit);
                    }
                }
            }
        }
    }

    /**
     * Bits 8 to 15 of code choose which nodes of the side parameter, not the field, are tried; for
     * example code 0x300 selects nodes 8 and 9. Returns true when any expandChild call matched a
     * pair.
     */
    public final boolean expandSquare(int code, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        boolean marked = false;
        Node[] active = new Node[8];
        int count = 0;

        for (int i = 8; i <= 15; i++) {
            if ((code & (1 << i)) != 0) {
                Node node = state.nodes[side][i];
                long marks = node.maskFor(true);
                if (marks != 256) {
                    int pl = node.visit(state, depth, limit);
                    // Nodes are collected first and expanded in a second loop, so every selected
                    // node is visited before any expandChild call.
                    if (pl != 1) {
                        active[count++] = node;
                    }
                }
            }
        }

        if (count > 0) {
            Node[] nodes = active;
            // active is filled from index 0 without gaps, so the first null ends the loop; at most
            // 8 nodes fit, one per bit.
            for (int i = 0; i < 8; i++) {
                Node node = nodes[i];
                if (node == null) break;
                marked |= expandChild(node, buffer, state, depth, limit);
            }
        }

        return marked;
    }

    /**
     * Expands one node taken from the side parameter's table. Returns false when its mask is 256
     * or visit returns 1, and otherwise the result of expandChild.
     */
    public final boolean expandSingle(int target, int side, SearchBuffer buffer, SearchState state, int depth, int limit) {
        Node node = state.nodes[side][target];

        long marks = node.maskFor(true);
        if (marks != 256) {
            int pl = node.visit(state, depth, limit);
            if (pl != 1) {
                return expandChild(node, buffer, state, depth, limit);
            }
        }

        return false;
    }

    /**
     * Checks the nodes of both sides against each other; the node masks are
     * saved first and restored before returning.
     */
    public final boolean canReach(SearchState state, int depth, int limit) {
        // Masks of nodes 8 to 15 are saved, w for side 0 and b for side 1; indices 0 to 7 stay
        // unused.
        long[] w = new long[16];

        long[] b = new long[16];

        for (int i = 8; i <= 15; i++) {
            w[i] = state.nodes[0][i].getMask();
            b[i] = state.nodes[1][i].getMask();
            // Side 1's flags are all cleared before any test, while side 0's are cleared one node
            // at a time in the loop below.
            state.nodes[1][i].clearMaskFlag();
        }

        boolean found = false;

        // Every successful test sets found and leaves this block, so the restore loop after it
        // runs on every path.
        search:
        {
            for (int i = 8; i <= 15; i++) {
                Node node = state.nodes[0][i];
                node.clearMaskFlag();
                // maskFor(false) is used throughout here, while the expansion methods use
                // maskFor(true).
                long marks = node.maskFor(false);
                if (marks != 256L) {
                    int status = node.visit(state, depth, limit);
                    if (status != 1) {
                        for (int j = 8; j <= 15; j++) {
                            // Any side-1 node that isDominated with this node as self ends the
                            // search with true.
                            if (isDominated(node, state.nodes[1][j], depth, limit, state, false)) {
                                found = true;
                                break search;
                            }
                        }
                    }
                    // With status 3 and bit 0x10000000000L set, the test checks whether another
                    // side-0 node's mask, with the 0x10101010101L bits cleared, covers own. It
                    // counts only when the side-1 node picked by the column of this node's tail
                    // has extraCost 0.
                    if (status == 3 && (marks & 0x10000000000L) != 0L) {
                        long own = marks & ~0x10101010101L;
                        for (int j = 8; j <= 15; j++) {
                            long other;
                            if (j != i && (other = state.nodes[0][j].maskFor(false)) != 256L
                                    && node.visit(state, depth, limit) == 3
                                    && (other & ~0x10101010101L & own) == own
                                    && state.nodes[1][Encoding.indexByColumn[BoardTables.columns[((PssState) node.chain.tail.value).sequence]]].extraCost == 0) {
                                found = true;
                                break search;
                            }
                        }
                    }
                }

                Node peer = state.nodes[1][i];
                // When side 1's node at i hints back to i with extraCost 0 and this node's
                // ruleIndex is at least 34, a zero extraCost on this node is enough; otherwise its
                // chain is walked.
                if (peer.hint == i && peer.extraCost == 0 && node.ruleIndex >= 34) {
                    if (node.extraCost == 0) {
                        found = true;
                        break search;
                    }
                    // walk the chain until an active step or a step of weight 2
                    Link link = node.chain.head;
                    boolean active = false;
                    // The loop stops on a link whose vMt is 0 or more and whose sign is not 2, or
                    // when the next link's sign is 2. found is set only if no such active link was
                    // met, and the walk relies on one of these stops being reached before the
                    // chain ends.
                    while (true) {
                        if (((PssState) link.value).vMt >= 0 && ((PssState) link.value).sign != 2) {
                            active = true;
                        } else if (((PssState) (link = link.next()).value).sign != 2) {
                            continue;
                        }
                        break;
                    }
                    if (!active) {
                        found = true;
                        break search;
                    }
                } else if (node.hint == i && node.extraCost == 0 && peer.ruleIndex >= 34) {
                    if (peer.extraCost == 0) {
                        found = true;
                        break search;
                    }
                    Link link = peer.chain.head;
                    boolean active = false;
                    while (true) {
                        if (((PssState) link.value).vMt >= 0 && ((PssState) link.value).sign != 2) {
                            active = true;
                        } else if (((PssState) (link = link.next()).value).sign != 2) {
                            continue;
                        }
                        break;
                    }
                    if (!active) {
                        found = true;
                        break search;
                    }
                }
            }

            // Side 1's nodes get the coverage test, with visit given limit before depth.
            for (int i = 8; i <= 15; i++) {
                Node node = state.nodes[1][i];
                long marks;
                if ((marks = node.maskFor(false)) != 256L && (marks & 0x10000000000L) != 0L
                        && node.visit(state, limit, depth) == 3) {
                    long own = marks & ~0x10101010101L;
                    for (int j = 8; j <= 15; j++) {
                        long other;
                        if (j != i && (other = state.nodes[1][j].maskFor(false)) != 256L
                                && node.visit(state, limit, depth) == 3
                                && (other & own) == own
                                && state.nodes[0][Encoding.indexByColumn[BoardTables.columns[((PssState) node.chain.tail.value).sequence]]].extraCost == 0) {
                            found = true;
                            break search;
                        }
                    }
                }
            }
        }

        // Restoring the saved masks undoes the flag clearing above.
        for (int i = 8; i <= 15; i++) {
            state.nodes[0][i].setMask(w[i]);
            state.nodes[1][i].setMask(b[i]);
        }

        return found;
    }

    /**
     * Tests node against each opposing node 8 to 15 with threshold true and pushes every dominated
     * pair with pushPol. Side 0's label and counts always come first; for example, a side-1 node
     * labelled 10 matching i = 12 pushes node 12's data before its own. Returns true when any pair
     * matched.
     */
    private boolean expandChild(Node node, SearchBuffer buffer,
                                SearchState state, int depth, int limit) {

        boolean expanded = false;
        Node current;
        int opp = Indexes.oppositeSide[node.direction];

        for (int i = 8; i <= 15; i++) {
            current = state.nodes[opp][i];

            if (isDominated(node, current, depth, limit, state, true)) {
                expanded = true;

                if (node.direction == 0) {
                    buffer.trail.pushPol(
                            node.label,
                            node.countLeft(),
                            node.countRight(),
                            i,
                            current.countLeft(),
                            current.countRight());
                } else {
                    buffer.trail.pushPol(
                            i,
                            current.countLeft(),
                            current.countRight(),
                            node.label,
                            node.countLeft(),
                            node.countRight());
                }
            }
        }

        return expanded;
    }

    /**
     * Both masks lose the 0x10101010101L bits first, and an empty other mask fails at once.
     */
    private static boolean isDominated(Node selfNode, Node otherNode, int depthA,
                                       int depthB, SearchState state, boolean threshold) {

        long marksSelf = selfNode.maskFor(threshold) & ~0x10101010101L;
        long marksOther = otherNode.maskFor(threshold) & ~0x10101010101L;
        if (marksOther == 0) return false;

        // otherNode is visited with the depths swapped relative to selfNode; each visit must give
        // 3, or 2 when the opposite node's extraCost is 0.
        int statusA = otherNode.visit(state, depthB, depthA);
        boolean leftOk = (statusA == 3 || (statusA == 2 && selfNode.extraCost == 0));
        if (!leftOk) return false;

        int statusB = selfNode.visit(state, depthA, depthB);
        boolean rightOk = (statusB == 3 || (statusB == 2 && otherNode.extraCost == 0));

        if (!rightOk) return false;

        // The masks must share at least two bits: for example 0b1110 and 0b0111 share two and go
        // on, while 0b1100 and 0b0110 share one and fail.
        int shared = Long.bitCount(marksSelf & marksOther);
        if (shared <= 1) return false;

        // When each mask has bits the other lacks, the result is true if other holds the bit of
        // self's tail sequence. It is also true if other lacks that bit and exactly 6 bits are
        // shared.
        if ((marksSelf & ~marksOther) != 0 && (marksOther & ~marksSelf) != 0 &&
                (marksOther & (1L << ((PssState) selfNode.chain.tail.value).sequence)) != 0) {
            return true;
        }

        if ((marksSelf & ~marksOther) != 0 && (marksOther & ~marksSelf) != 0 &&
                (shared == 6) &&
                ((marksOther & (1L << ((PssState) selfNode.chain.tail.value).sequence)) == 0)) {
            return true;
        }

        // A mask contained in the other passes only when its own node has extraCost 0.
        if ((marksSelf & marksOther) == marksSelf && (selfNode.extraCost == 0)) {
            return true;
        }

        if ((marksOther & marksSelf) == marksOther && (otherNode.extraCost == 0)) {
            return true;
        }

        return false;
    }

}
