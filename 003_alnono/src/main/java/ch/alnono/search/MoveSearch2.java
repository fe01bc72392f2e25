/*
 * Looks for a position where one side can pay to defend or block, and pays for it at once. search
 * and searchDeep each scan board.squares route by route and stop at the first node that qualifies.
 * When a node qualifies, tryExchange (from search) or chooseCost and then reserve (from
 * searchDeep) subtract a cost of 1 to 4 from board.counts[side] and spend the same amount from a
 * node's cookingState budget. Both methods return 0 when nothing qualified, -1 when the side's
 * count could not cover the cost (nothing is changed then), and -2 when the cost was paid. All
 * state changes are side effects on the shared Position and its nodes, and tryExchange can also
 * submit a switchback request to the cache frame.
 */
package ch.alnono.search;

import ch.alnono.analysis.frame.AnalysisFrameHolder;
import ch.alnono.baseline.collision.search.RegisterUsage;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.solver.graph.SppNode;

public final class MoveSearch2 {

    /**
     * Symbol slots of board.squares[side] checked by search, in this order: 2, then 1, then 3.
     * Because search returns on the first nonzero result, this order decides which candidate is
     * paid for when several qualify.
     */
    private static final int[] SEARCH_ORDER = {2, 1, 3};

    private final Position board;
    private final AnalysisFrameHolder cache;
    private final RegisterUsage history;

    public MoveSearch2(final Position board, final AnalysisFrameHolder cache, final RegisterUsage history) {
        this.board = board;
        this.cache = cache;
        this.history = history;
    }

    /**
     * Walks every node of the three symbol routes for side 0 and then side 1. It returns the first
     * nonzero tryExchange result, or 0 after a full scan.
     */
    public final int search() {

        for (int side = 0; side <= 1; side++) {
            for (int offensive = 0; offensive <= 2; offensive++) {
                int symbol = SEARCH_ORDER[offensive];

                RouteNode tree = board.squares[side][symbol];
                Node current = tree.first();
                while (current != null) {
                    // Only nodes whose variant belongs to this side's primary layout are examined;
                    // the others are skipped without evaluation.
                    if (Squares.sideOfVariant[((SppNode)current.value).variant] != Layout.primary[side]) {
                        current = current.getNext();
                        continue;
                    }

                    int level = ((SppNode)current.value).level;
                    int defensive = Squares.symbolOf[((SppNode)current.value).variant];
                    int defensiveGroup = Symbol.group8[defensive];

                    // The candidate defender is always the node directly after current, never one
                    // further along the route.
                    Node onlyDefender = current.getNext();

                    int defend = 0;

                    // A defender is considered only if it exists, has xIndex of at least 8, and
                    // has the same symbol as current, and only if current's lowerBound is exactly
                    // 1.
                    if (onlyDefender != null &&
                        ((SppNode)onlyDefender.value).xIndex >= 8 &&
                        Squares.symbolOf[((SppNode)onlyDefender.value).variant] == defensive &&
                        ((SppNode)current.value).lowerBound == 1) {

                        // The opponent route is selected by current's level, not by the loop's
                        // side variable.
                        RouteNode opponent = board.squares[level][defensiveGroup];
                        // A route with a single node (first equals last) is skipped. This also
                        // guarantees that getPrev inside the scan below never returns null.
                        if (opponent.first() != opponent.last()) {

                            // Variant before the first indexed node of the opponent's route, or at its first promotion
                            Node n = opponent.first().getNext();
                            // Default used when the scan finds neither an indexed node nor a
                            // promotion of 2. In that case v is the variant of the route's last
                            // node.
                            int v = ((SppNode)opponent.last().value).variant;

                            while (n != null) {
                                if (((SppNode)n.value).xIndex >= 0) {
                                    // The scan starts at the second node, so the predecessor
                                    // always exists. For a route A, B with B.xIndex >= 0, v
                                    // becomes A's variant.
                                    v = ((SppNode)n.getPrev().value).variant;
                                    break;
                                }
                                if (((SppNode)n.value).promotion == 2) {
                                    v = ((SppNode)n.value).variant;
                                    break;
                                }
                                n = n.getNext();
                            }

                            int defenderVariant = ((SppNode)onlyDefender.value).variant;
                            // From here on, level holds the flipped value and is used for the
                            // secondary route, the cellAt lookups and Layout.secondary. The node's
                            // own level is re-read from current.value wherever it is still needed.
                            level = BoardConstants.flipSide[level];
                            // Direction depends on current's level. At level 0, v must exceed the
                            // defender's variant; at level 1, it must be below it. Any other level
                            // never passes this test.
                            if ((v > defenderVariant && ((SppNode)current.value).level == 0) || (v < defenderVariant && ((SppNode)current.value).level == 1)) {
                                if (((SppNode)onlyDefender.value).xIndex == defensiveGroup) {
                                    RouteNode secondary = board.squares[level][((SppNode)onlyDefender.value).xIndex];
                                    // Requires the secondary route to be tagged with the defensive
                                    // group and the matching cell on the flipped level to have
                                    // zero occupancy.
                                    if (secondary.tag() == defensiveGroup && board.info.cellAt(level, defensiveGroup).occupancy() == 0) {
                                        if (!(opponent.slack() >= 0 && opponent.tag() == defensiveGroup) || Squares.sideOfVariant[v] == Layout.secondary[level]) {
                                            boolean protect = false;
                                            // Scans the opponent route from its start. protect
                                            // becomes true only if an indexed node appears before
                                            // any node whose variant lies on the flipped level's
                                            // secondary side.
                                            n = opponent.first();
                                            while (n != null) {
                                                if (((SppNode)n.value).xIndex >= 0) {
                                                    protect = true;
                                                    break;
                                                }
                                                if (Squares.sideOfVariant[((SppNode)n.value).variant] == Layout.secondary[level]) {
                                                    break;
                                                }
                                                n = n.getNext();
                                            }

                                            if (!protect) {
                                                // Pays only when the opponent route is not
                                                // protected. The score is 1 or 2, from pieceScore.
                                                defend = tryExchange(((SppNode)current.value).level, tree, current, pieceScore(current, defensive));
                                            }
                                        }
                                    }
                                } else {
                                    // In this branch the defender's xIndex differs from the
                                    // defensive group. The opponent route must then have negative
                                    // slack, be tagged with the group, and end on the defensive
                                    // symbol.
                                    if (opponent.slack() < 0 && opponent.tag() == defensiveGroup && Squares.symbolOf[((SppNode)opponent.last().value).variant] == defensive) {
                                        if (board.info.cellAt(((SppNode)current.value).level, defensiveGroup).occupancy() == 0) {
                                            RouteNode t = board.squares[level][((SppNode)onlyDefender.value).xIndex];
                                            if (t.tag() == ((SppNode)onlyDefender.value).xIndex) {
                                                // Walks backward from the end of the defender's own
                                                // route. It pays if variant v is reached before any
                                                // indexed node, and stops without paying at the
                                                // first indexed node.
                                                n = t.last();
                                                while (n != null) {
                                                    if (((SppNode)n.value).variant == v) {
                                                        defend = tryExchange(((SppNode)current.value).level, tree, current, pieceScore(current, defensive));
                                                        break;
                                                    }
                                                    if (((SppNode)n.value).xIndex >= 0) {
                                                        break;
                                                    }
                                                    n = n.getPrev();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (defend != 0) {
                        return defend;
                    }

                    current = current.getNext();
                }
            }
        }
        return 0;
    }


    /**
     * Returns 2 when iffMax is nonzero and typeIndex is not 1. When typeIndex is 1 and the
     * defensive symbol is 3, the score (1 or 2) comes from MaskTable.classify on the node after
     * current. Every other case scores 1.
     */
    private int pieceScore(final Node current, final int defensive) {
        int score;
        int ot = ((SppNode)current.value).typeIndex;
        if (((SppNode)current.value).iffMax != 0) {
            if (ot != 1) {
                score = 2;
            } else if (defensive == 3) {
                score = MaskTable.classify(board, current.getNext());
            } else {
                score = 1;
            }
        } else {
            score = 1;
        }
        return score;
    }

    /**
     * @return -1 if the count of the side is below the required score, else -2.
     */
    private int tryExchange(final int side, final RouteNode tree, final Node current, int score) {
        // A promotion here means current is the second-to-last node of a route whose slack is
        // negative.
        boolean isPromotion = current.getNext() == tree.last() && tree.slack() < 0;
        // A promotion needs two more points to be available, but only the score is spent
        int required = isPromotion ? score + 2 : score;

        if (board.counts[side] < required) {
            return -1;
        }
        board.counts[side] -= score;

        // Walks back from current, current included, to the nearest node that carries a
        // cookingState. The walk relies on such a node existing at or before current.
        Node c = current;
        while (((SppNode)c.value).cookingState == null) {
            c = c.getPrev();
        }
        ((SppNode)c.value).cookingState.budget.spend(score);

        if (isPromotion) {
            // Submitted only after the count and budget have been debited. The request carries the
            // side and the typeIndex of the route's first node.
            cache.frame.switchbackRequest1.submit(side, ((SppNode)tree.first().value).typeIndex, false, 2);
        }
        return -2;
    }

    /**
     * Examines routes 8 to 15 of each side. Only routes whose tag is above 15, whose tag maps
     * through lengthsB to 2 or 3, and whose slack is negative are examined. It returns the first
     * chooseCost result, or 0.
     */
    public final int searchDeep() {

        for (int side = 0; side <= 1; side++) {
        // continue ext abandons the current route and moves to the next f. It does not move to the
        // next side.
        ext:
            for (int f = 8; f <= 15; f++) {
                final RouteNode tree = board.squares[side][f];
                int symbol = tree.tag();
                if (symbol > 15) {
                    symbol = Symbol.lengthsB[symbol];
                    if (symbol == 3 || symbol == 2) {
                        if (tree.slack() < 0) {
                            // last0 is the second-to-last node and blockingVariant is the variant
                            // of the last node. This relies on the route having at least two
                            // nodes.
                            final SppNode last0 = (SppNode)tree.last().getPrev().value;
                            final int blockingVariant = ((SppNode)tree.last().value).variant;
                            // The leader must be a promotion of 2 with a budget count of exactly
                            // 1, and must share its symbol with the blocking node.
                            if (last0.promotion == 2 && last0.cookingState.budget.count == 1 &&
                                Squares.symbolOf[last0.variant] == Squares.symbolOf[blockingVariant]) {
                                final int leaderVariant = last0.variant;
                                final long prefixBlocked = this.board.generators[side].
                                    analyses[symbol].table[leaderVariant][blockingVariant].bits;
                                // prefixBlocked comes from the side's analyser table for the
                                // mapped symbol, indexed by leader and blocker variants. The
                                // direct check below runs only if prefixBlocked overlaps the
                                // side's settings mask at index 6.
                                if ((prefixBlocked & this.board.config.settings.tables.masks[side][6]) != 0) {
                                    for (int c = 8; c <= 15; c++) {
                                        if (c == f) {
                                            continue;
                                        }
                                        RouteNode t0 = this.board.squares[side][c];

                                        final int variant = ((SppNode)t0.last().value).variant;
                                        // Looks at the other routes of this side that have
                                        // negative slack and whose last variant's bit is set in
                                        // prefixBlocked. The 1L shift uses the low six bits of
                                        // variant, as Java defines for long shifts.
                                        if (t0.slack() < 0 && (prefixBlocked & (1L << variant)) != 0) {
                                            Node t = t0.last();
                                            while (t != null) {
                                                // Walking backward, the blocking variant must appear
                                                // before any indexed node for this route to count.
                                                if (((SppNode)t.value).variant == blockingVariant) {
                                                    return chooseCost(side, symbol, last0, blockingVariant, t);
                                                }
                                                if (((SppNode)t.value).xIndex >= 0) {
                                                    break;
                                                }
                                                t = t.getPrev();
                                            }
                                        }
                                    }
                                }

                                // Must run before conflicts is read on the next line, because the
                                // conflict bits for this side come from this call.
                                history.computeMasks(side);
                                final int leaderSymbol = Squares.symbolOf[leaderVariant];
                                // If the leader's symbol bit is not set in conflicts, the fallback
                                // search is dropped for this route.
                                if ((history.conflicts[side] & (1 << leaderSymbol)) == 0) {
                                    continue ext;
                                }
                                final int defensiveGroup = Symbol.group8[leaderSymbol];
                                final int o = BoardConstants.flipSide[side];

                                final RouteNode opponent = this.board.squares[o][defensiveGroup];
                                // The opponent's group route must have slack equal to the current
                                // route index f, must be tagged with that group, and must have an
                                // empty cell.
                                if (opponent.slack() != f || opponent.tag() != defensiveGroup ||
                                    this.board.info.cellAt(o, defensiveGroup).occupancy() != 0) {
                                    continue ext;
                                }

                                boolean hasP = false;
                                // Starts at last0 and walks back. hasP becomes true only if the
                                // first indexed node met has xIndex equal to the defensive group.
                                for (Node n = tree.last().getPrev();
                                     n != null;
                                     n = n.getPrev()) {
                                    if (((SppNode)n.value).xIndex == defensiveGroup) {
                                        hasP = true;
                                        break;
                                    } else if (((SppNode)n.value).xIndex >= 0) {
                                        break;
                                    }
                                }
                                if (!hasP) {
                                    continue ext;
                                }

                                for (int c = 8; c <= 15; c++) {
                                    if (c == f) {
                                        continue;
                                    }
                                    final RouteNode t0 = this.board.squares[side][c];
                                    // Routes tagged with their own index are skipped, as are
                                    // routes whose paired variant for this tag is not the leader's
                                    // variant.
                                    if (t0.tag() == c) {
                                        continue;
                                    }
                                    final int defender = Symbol.pairTable[side][t0.tag()];
                                    if (defender != leaderVariant) {
                                        continue;
                                    }
                                    Node t = t0.last();
                                    // Moves back to the nearest promotion of 2, starting from the
                                    // last node. The loop relies on such a node existing in t0.
                                    while (((SppNode)t.value).promotion != 2) {
                                        t = t.getPrev();
                                    }
                                    while (t != null) {
                                        if (((SppNode)t.value).variant == blockingVariant) {
                                            return chooseCost(side, symbol, last0, blockingVariant, t);
                                        }
                                        if (((SppNode)t.value).xIndex >= 0) {
                                            break;
                                        }
                                        t = t.getPrev();
                                    }
                                    // t is null only when the backward walk ran off the start
                                    // without meeting the blocker or an indexed node. The cost is
                                    // then based on t0's first node.
                                    if (t == null) {
                                        return chooseCost(side, symbol, last0, blockingVariant, t0.first());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * lastBonus receives the blocking variant. t is the node where the blocker was found, or the
     * first node of a route. Every path ends in reserve, with a cost of 1 or 2 spent from last0's
     * budget.
     */
    private int chooseCost(final int side, final int symbol, final SppNode last0, final int lastBonus, final Node t) {
        boolean directCapture = false;
        // A direct capture requires t's typeIndex to equal the blocker's group. It also requires
        // no indexed node at t or anywhere before it on the route.
        if (((SppNode)t.value).typeIndex == Symbol.group8[Squares.symbolOf[lastBonus]]) {

            directCapture = true;

            Node n = t;
            while (n != null) {
                if (((SppNode)n.value).xIndex >= 0) {
                    directCapture = false;
                    break;
                }
                n = n.getPrev();
            }
        }

        if (!directCapture) {
            // Without a direct capture, a cost of 1 is charged when the king square for the
            // blocker's symbol is absent from config.mask.
            int kingSquare = Squares.kingSquareTable[Layout.secondary[side]][Squares.symbolOf[lastBonus]];

            if ((board.config.mask & (1L << kingSquare)) == 0) {
                return reserve(side, last0, 1);
            }

            boolean needAttack = false;

            Node n = t;
            while (n != null) {
                if (((SppNode)n.value).xIndex >= 0) {
                    // Only the nearest indexed node at or before t is checked. For example, with
                    // kingSquare 20, variant 22 needs an attack and costs 1, while variant 21 or
                    // 19 falls through to the cost2 rule.
                    if (Math.abs(((SppNode)n.value).variant - kingSquare) > 1) {
                        needAttack = true;
                    }
                    break;
                }
                n = n.getPrev();
            }

            if (needAttack) {
                return reserve(side, last0, 1);
            }
        }

        // The cost is 2 for symbol 3. For symbol 2, it is 2 only if every bit of
        // MASKS[side][lastBonus] is set in config.mask, and 1 otherwise. A zero entry therefore
        // gives 2, and a -1 entry gives 2 only when the mask is -1.
        int cost2 = 2;
        if (symbol == 2) {
            cost2 = (MaskTable.MASKS[side][lastBonus] & board.config.mask) ==
                MaskTable.MASKS[side][lastBonus] ? 2 : 1;
        }

        return reserve(side, last0, cost2);
    }

    /**
     * Same contract as tryExchange, but without a promotion surcharge. The cost is spent directly
     * on last0's budget. On -1 neither the count nor the budget is touched.
     */
    private int reserve(final int side, final SppNode last0, final int cost2) {
        if (board.counts[side] < cost2) {
            return -1;
        }
        board.counts[side] -= cost2;
        last0.cookingState.budget.spend(cost2);
        return -2;
    }
}
