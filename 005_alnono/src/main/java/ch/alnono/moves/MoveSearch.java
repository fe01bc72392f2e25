/*
 * Scans a board context for fixed arrangements of scored nodes and, on the first match, charges a
 * cost to one side. Some paths subtract from board.budget and consume from a node's or cell's
 * slot, while spendAt and the recordMask calls only check the budget and pass the cost to
 * position.state. evaluate runs its passes in fixed order: bucket-0 nodes against home-rank and
 * trigger tables, then corner checks via probeSquare, then per-piece square lists, then
 * findQuietMove, a second-rank check and findForcedMove. The first branch returning -1 or -2 ends
 * the call. The static tables are built once and shared by every instance.
 */
package ch.alnono.moves;

import ch.alnono.commons.Sides;
import ch.alnono.commons.board.BoardGeometry;
import ch.alnono.commons.board.Ranks;
import ch.alnono.commons.geometry.start.HomeSquares;
import ch.alnono.commons.layout.Wings;
import ch.alnono.commons.tables.Setup;
import ch.alnono.commons.tables.Tables;
import ch.alnono.commons.util.ListNode;
import ch.alnono.engine.grid.layout.cells.Cell;
import ch.alnono.engine.grid.layout.cells.CellData;
import ch.alnono.engine.grid.layout.cells.Slot;
import ch.alnono.engine.play.model.tree.Node;
import ch.alnono.search.Bucket;
import ch.alnono.search.Counters;
import ch.alnono.state.Snapshot;

public final class MoveSearch {
    /**
     * Source of everything the search reads and changes: buckets indexed [side][slot], the
     * per-side budget array it deducts from, the layout occupancy bits and the grid of cells.
     */
    private final Context board;
    /**
     * Receives recorded charges through state.recordMask and noteRightFirst. Its bits array is
     * marked by findForcedMove, so a square marked there cannot trigger findForcedMove again.
     */
    private final Snapshot position;
    /**
     * Per-side counters. Every reader calls refresh(opponent) before it reads threats, lowSide or
     * highSide for that side.
     */
    private final Counters stock;
    /**
     * Corner indices the second pass tries, 4 before 2. The same values index the second dimension
     * of PATHS, REQUIRED_MASKS and ZONE_MASKS, which are filled only at these two indices.
     */
    private static final int[] CORNERS = {4, 2};
    /**
     * Per side and corner, the squares walked in order to count how many leading ones are
     * occupied. Corner 4 paths hold two squares and corner 2 paths hold three, so fullPath accepts
     * a count of 2 only for corner 4.
     */
    private static final int[][][] PATHS = new int[2][5][];
    /**
     * Per side and corner, the bits that must all be set in layout occupancy before the second
     * pass considers the corner at all.
     */
    private static final long[][] REQUIRED_MASKS = new long[2][5];
    /**
     * Per side and corner, the zone that isAttackedBy and isDefendedBy test a bucket's nodes
     * against. The king square is tested against it before a corner is scored.
     */
    private static final long[][] ZONE_MASKS = new long[2][5];
    /**
     * Indexed by square. findForcedMove requires every bit of a square's entry to be present in
     * the opponent's attack mask at index 6. Only sixteen squares get entries.
     */
    private static final long[] DIAGONAL_MASKS = new long[64];
    /**
     * One mask per side. A scored bucket-0 node whose square bit is set here enters the trigger
     * branch of the first pass.
     */
    private static long[] triggerMasks;
    /**
     * Maps a square to the opponent slot checked in the trigger branch. Squares given no entry map
     * to 0, which is also one of the listed slot values.
     */
    private static int[] targetSlots;
    /**
     * Holds four opponent slots, tried in order, for the squares in the fixed mask of the trigger
     * branch. Only four squares get lists.
     */
    private static int[][] candidateSlots;

    /**
     * Keeps the three collaborators by reference. evaluate and its helpers change budget, slots
     * and position state in place, so the caller's objects reflect any charge.
     */
    public MoveSearch(Context board, Snapshot position, Counters stock) {
        this.board = board;
        this.position = position;
        this.stock = stock;
    }

    // Returns -2 once a payment has been charged, -1 when a required payment or check fails, 0 otherwise.
    public final int evaluate() {
        // First pass. For each side, each scored node of its bucket 0 is tested against the
        // opponent's home rank and then against the trigger masks. A node can fall through the
        // first test into the second.
        for (int side = 0; side <= 1; ++side) {
            int opponent = Sides.opponent[side];
            for (ListNode node = this.board.buckets[side][0].head().next(); node != null; node = node.next()) {
                // This pass skips nodes scoring below this fixed threshold. The same threshold
                // gates every node test in the third pass.
                if (((Node) node.value).score >= 2147483547) {
                    int square = ((Node) node.value).square;
                    if (BoardGeometry.rank[square] == Ranks.first[opponent]) {
                        // The square itself picks which opponent bucket is examined, through
                        // HomeSquares.slotOf.
                        int slot = HomeSquares.slotOf[square];
                        Bucket target = this.board.buckets[opponent][slot];
                        // Requires a negative status, a bucket holding only head and tail, and a
                        // head slot in state 1. Otherwise the node goes on to the trigger test.
                        if (target.status() < 0 && target.head().next() == target.tail() && ((Node) target.head().value).data.slot.state == 1) {
                            // Because && binds tighter than ||, slot 0 qualifies only with kind 0,
                            // while slots 6 and 7 qualify whatever their kind. These cost 2, which
                            // is deducted from the opponent's budget and consumed from the head
                            // slot together.
                            if (slot == 6 || slot == 7 || slot == 0 && target.kind() == 0) {
                                if (this.board.budget[opponent] < 2) {
                                    return -1;
                                }

                                this.board.budget[opponent] -= 2;
                                ((Node) target.head().value).data.slot.consume(2);
                                return -2;
                            }

                            // Any other nonzero slot costs 1, but only when the node's square is
                            // within one rank and one file of the bucket's tail square. For
                            // example, ranks 0 and 1 with files 3 and 4 give distances 1 and 1, so
                            // 1 is charged. Files 3 and 5 give a file distance of 2, so nothing is
                            // charged here. Slot 0 with a nonzero kind falls through.
                            if (slot != 0) {
                                int targetSquare = ((Node) target.tail().value).square;
                                int rankDistance = Math.abs(BoardGeometry.rank[square] - BoardGeometry.rank[targetSquare]);
                                int fileDistance = Math.abs(BoardGeometry.file[square] - BoardGeometry.file[targetSquare]);
                                if (rankDistance <= 1 && fileDistance <= 1) {
                                    if (this.board.budget[opponent] == 0) {
                                        return -1;
                                    }

                                    --this.board.budget[opponent];
                                    ((Node) target.head().value).data.slot.consume(1);
                                    return -2;
                                }
                            }
                        }
                    }

                    // Reached whenever the home-rank test did not return, including when the rank
                    // matched but no branch charged.
                    if ((triggerMasks[side] & 1L << square) != 0L) {
                        // Squares in this fixed mask try a list of four candidate slots. Every
                        // other trigger square uses its single targetSlots entry.
                        if ((0x4242000000L & 1L << square) != 0L) {
                            for (int i = 0; i < 4; ++i) {
                                int candidate = candidateSlots[square][i];
                                Bucket target = this.board.buckets[opponent][candidate];
                                // A candidate qualifies when its head is also its tail and its
                                // status is negative. The first qualifying candidate in list order
                                // wins, and later candidates are not examined.
                                if (target.head() == target.tail() && target.status() < 0) {
                                    if (this.board.budget[opponent] < 2) {
                                        return -1;
                                    }

                                    // Unlike the home-rank branch, this cost goes to
                                    // position.state rather than being subtracted here. The budget
                                    // is only checked to hold 2.
                                    this.position.state.recordMask(opponent, candidate, 2);
                                    return -2;
                                }
                            }
                        } else {
                            int slot = targetSlots[square];
                            Bucket target = this.board.buckets[opponent][slot];
                            if (target.status() < 0) {
                                int cost = 2;
                                // Raises the cost to 4 for four fixed side, slot and square
                                // combinations, each only when its own occupancy bit is set. Every
                                // other combination keeps cost 2.
                                if (side == 0 && slot == 4 && square == 14 && (this.board.layout.occupancy & 1073741824L) != 0L || side == 0 && slot == 5 && square == 54 && (this.board.layout.occupancy & 274877906944L) != 0L || side == 1 && slot == 4 && square == 9 && (this.board.layout.occupancy & 33554432L) != 0L || side == 1 && slot == 5 && square == 49 && (this.board.layout.occupancy & 8589934592L) != 0L) {
                                    cost = 4;
                                }

                                // A target whose head is its tail gets the full cost, 2 or 4,
                                // recorded through position.state after the budget is checked to
                                // cover it.
                                if (target.head() == target.tail()) {
                                    if (this.board.budget[opponent] < cost) {
                                        return -1;
                                    }

                                    this.position.state.recordMask(opponent, slot, cost);
                                    return -2;
                                }

                                // A two-node target with head state 1 is charged only in the
                                // raised-cost case, and then 2 rather than 4 is deducted and
                                // consumed. With cost 2, such a target charges nothing.
                                if (cost == 4 && target.head().next() == target.tail() && ((Node) target.head().value).data.slot.state == 1) {
                                    if (this.board.budget[opponent] < 2) {
                                        return -1;
                                    }

                                    ((Node) target.head().value).data.slot.consume(2);
                                    this.board.budget[opponent] -= 2;
                                    return -2;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Second pass. For each side it tries corners 4 then 2, and the first corner that charges
        // or fails ends evaluate.
        for (int side = 0; side <= 1; ++side) {
            for (int i = 0; i < CORNERS.length; ++i) {
                int corner = CORNERS[i];
                if ((REQUIRED_MASKS[side][corner] & this.board.layout.occupancy) == REQUIRED_MASKS[side][corner]) {
                    Bucket king = this.board.buckets[side][0];
                    int kingSquare = ((Node) king.tail().value).square;
                    // The tail square of bucket 0 must lie in the corner zone. The exceptions are
                    // square 32 for side 0 and square 39 for side 1, which pass for both corners.
                    if ((ZONE_MASKS[side][corner] & 1L << kingSquare) != 0L || side == 0 && kingSquare == 32 || side == 1 && kingSquare == 39) {
                        // wing selects the branch. A wing of 1 uses the cell-group cost further
                        // down, and any other value is compared with the corner.
                        int wing = Tables.wingOf[king.kind()];
                        int[] path = PATHS[side][corner];
                        // Number of leading path squares that are occupied.
                        int occupied = path.length;

                        // Counts occupied squares from the start of the path up to the first empty
                        // one. For example, with path {25, 17, 9}, if 25 and 17 are occupied and 9
                        // is empty, occupied ends at 2. If 25 is empty, occupied is 0 even when 17
                        // and 9 are set.
                        for (int step = 0; step < path.length; ++step) {
                            if ((this.board.layout.occupancy & 1L << path[step]) == 0L) {
                                occupied = step;
                                break;
                            }
                        }

                        // True exactly when every path square is occupied, since corner 4 paths
                        // hold two squares and corner 2 paths hold three.
                        boolean fullPath = occupied == 3 || corner == 4 && occupied == 2;
                        if (wing != 1) {
                            // When bucket 0 holds only head and tail, the code probes and then
                            // records 6 plus twice the occupied count through spendAt. For
                            // example, occupied 2 with a full path and a probe of -1 gives 6 + 4 +
                            // 2 = 12.
                            if (king.head().next() == king.tail()) {
                                int result;
                                if ((result = this.probeSquare(side, corner, wing, kingSquare)) != 0) {
                                    int cost = 6 + (occupied << 1);
                                    if (fullPath && result == -1) {
                                        cost += 2;
                                    }

                                    return this.spendAt(side, cost);
                                }
                            } else {
                                Cell cell;
                                // For a longer bucket 0, the node after head must lack
                                // Slot.fixedFlag and the side's slot-0 cell must hold exactly
                                // three entries. Charges go to that node through spendFrom.
                                if ((((Node) king.head().next().value).data.slot.flags & Slot.fixedFlag) == 0 && (cell = this.board.grid.cellAt(side, 0)).first().next().next() == cell.last()) {
                                    int result;
                                    if (wing == corner) {
                                        if ((result = this.probeSquare(side, corner, wing, kingSquare)) != 0) {
                                            int level = ((Node) king.head().next().value).level;
                                            // Shifts bind looser than +, so this is 2 +
                                            // 2*(occupied + 1) + distance of the king file from 4
                                            // - level. For example, occupied 1, file 6 and level 1
                                            // give 2 + 4 + 2 - 1 = 7, plus 2 when the path is full
                                            // and the probe gave -1.
                                            int cost = 2 + (occupied + 1 << 1) + Math.abs(4 - BoardGeometry.file[kingSquare]) - level;
                                            if (fullPath && result == -1) {
                                                cost += 2;
                                            }

                                            return this.spendFrom(king.head().next(), cost);
                                        }
                                    } else if (corner == 4) {
                                        // Corner 4 with a different wing. Two or more occupied
                                        // squares cost 2, plus 2 for a probe of -1 even without a
                                        // full path. One occupied square costs 1, but only if
                                        // bucket 1 is not attacking or bucket 3 has negative
                                        // status. Zero occupied squares charge nothing.
                                        if (occupied >= 2) {
                                            if ((result = this.probeSquare(side, corner, wing, kingSquare)) != 0) {
                                                int cost = 2;
                                                if (result == -1) {
                                                    cost += 2;
                                                }

                                                return this.spendFrom(king.head().next(), cost);
                                            }
                                        } else if (occupied == 1 && this.probeSquare(side, corner, wing, kingSquare) != 0 && (!isAttackedBy(side, corner, this.board.buckets[side][1], kingSquare) || this.board.buckets[side][3].status() < 0)) {
                                            return this.spendFrom(king.head().next(), 1);
                                        }
                                    } else if (occupied >= 2) {
                                        if ((result = this.probeSquare(side, corner, wing, kingSquare)) != 0) {
                                            int cost = 2;
                                            if (fullPath && result == -1) {
                                                cost += 2;
                                            }

                                            return this.spendFrom(king.head().next(), cost);
                                        }
                                    } else if (occupied == 1 && this.probeSquare(side, corner, wing, kingSquare) != 0 && !isDefendedBy(side, corner, this.board.buckets[side][1], kingSquare)) {
                                        return this.spendFrom(king.head().next(), 1);
                                    }
                                }
                            }
                        } else {
                            Cell cell;
                            int result;
                            // Wing 1. The head of bucket 0 must lack Slot.fixedFlag and the slot-0
                            // cell must hold exactly two entries before probeSquare is called.
                            if ((((Node) king.head().value).data.slot.flags & Slot.fixedFlag) == 0 && (cell = this.board.grid.cellAt(side, 0)).first().next() == cell.last() && (result = this.probeSquare(side, corner, wing, kingSquare)) != 0) {
                                // Twice (occupied + 1), plus 2 for a full path with a probe of -1,
                                // minus 2 when the cell's first and last entries share a group.
                                // For example, occupied 3 with a full path, a probe of -1 and a
                                // shared group gives 8 + 2 - 2 = 8.
                                int cost = 2 * (occupied + 1);
                                if (fullPath && result == -1) {
                                    cost += 2;
                                }

                                if (((CellData) cell.first().value).group == ((CellData) cell.last().value).group) {
                                    cost -= 2;
                                }

                                return this.spendFrom(king.head(), cost);
                            }
                        }
                    }
                }
            }
        }

        // Third pass. For each side whose slot-0 cell holds at most two entries, it walks the
        // opponent's slots 1 to 15 and matches their scored nodes against fixed square lists keyed
        // by piece kind.
        for (int side = 0; side <= 1; ++side) {
            Bucket king = this.board.buckets[side][0];
            if (this.board.grid.cellAt(side, 0).size() <= 2) {
                int opponent = Sides.opponent[side];

                for (int slot = 1; slot <= 15; ++slot) {
                    Bucket piece = this.board.buckets[opponent][slot];
                    int kind = Tables.kindOf[piece.kind()];
                    // Kind 6 is skipped outright. Kinds other than 2 to 5 reach no switch case and
                    // leave result at 0.
                    if (kind != 6) {
                        ListNode start = piece.head().next();
                        // Slots 8 and above start from the bucket's anchor node instead of the
                        // node after head.
                        if (slot >= 8) {
                            start = piece.anchor;
                        }

                        ListNode current = null;
                        // With a negative status, current stays null, so no visited node equals it
                        // and the current-node checks never fire.
                        if (piece.status() >= 0) {
                            current = piece.tail();
                        }

                        // When bucket 0 is a single node, every match is recorded for this side
                        // through spendAt.
                        if (king.head() == king.tail()) {
                            int result = 0;
                            switch (kind) {
                                case 2:
                                    result = 0;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547) {
                                            // A match on the current node counts only for square
                                            // 32 on side 0 or square 39 on side 1. Any other
                                            // current node is passed over by continue.
                                            if (node == current) {
                                                if (((Node) node.value).square != 32 || side != 0) {
                                                    if (((Node) node.value).square == 39 && side == 1) {
                                                        result = this.spendAt(side, 4);
                                                        // This break leaves the node loop, not the switch.
                                                        // The break after the loop then leaves the switch,
                                                        // so result is checked below.
                                                        break;
                                                    }
                                                    continue;
                                                }

                                                result = this.spendAt(side, 4);
                                                break;
                                            }

                                            if (side == 0) {
                                                // Side 0 costs 4 for squares 32 and 33, and 2 for
                                                // squares 24, 25, 40 and 41. Side 1 uses the lists
                                                // 39, 38 and 31, 30, 47, 46.
                                                if (((Node) node.value).square == 32 || ((Node) node.value).square == 33) {
                                                    result = this.spendAt(side, 4);
                                                    break;
                                                }

                                                if (((Node) node.value).square == 24 || ((Node) node.value).square == 25 || ((Node) node.value).square == 40 || ((Node) node.value).square == 41) {
                                                    result = this.spendAt(side, 2);
                                                    break;
                                                }
                                            } else {
                                                if (((Node) node.value).square == 39 || ((Node) node.value).square == 38) {
                                                    result = this.spendAt(side, 4);
                                                    break;
                                                }

                                                if (((Node) node.value).square == 31 || ((Node) node.value).square == 30 || ((Node) node.value).square == 47 || ((Node) node.value).square == 46) {
                                                    result = this.spendAt(side, 2);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    // Kind 3 charges a flat 2 for squares 24, 32, 33 and 40 on
                                    // side 0, or 31, 39, 38 and 47 on side 1.
                                    result = 0;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547) {
                                            if (node == current) {
                                                if (((Node) node.value).square != 32 || side != 0) {
                                                    if (((Node) node.value).square == 39 && side == 1) {
                                                        result = this.spendAt(side, 2);
                                                        break;
                                                    }
                                                    continue;
                                                }

                                                result = this.spendAt(side, 2);
                                                break;
                                            }

                                            if (side == 0) {
                                                if (((Node) node.value).square == 24 || ((Node) node.value).square == 32 || ((Node) node.value).square == 33 || ((Node) node.value).square == 40) {
                                                    result = this.spendAt(side, 2);
                                                    break;
                                                }
                                            } else if (((Node) node.value).square == 31 || ((Node) node.value).square == 39 || ((Node) node.value).square == 38 || ((Node) node.value).square == 47) {
                                                result = this.spendAt(side, 2);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    result = 0;
                                    // Kind 4 is examined only when the start node exists and
                                    // BoardGeometry.sideOf places its square on this side.
                                    // Otherwise result stays 0.
                                    if (start != null) {
                                        if (BoardGeometry.sideOf[((Node) start.value).square] == side) {
                                            for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                                if (((Node) node.value).score >= 2147483547) {
                                                    if (node == current) {
                                                        if (((Node) node.value).square != 32 || side != 0) {
                                                            if (((Node) node.value).square == 39 && side == 1) {
                                                                result = this.spendAt(side, 2);
                                                                break;
                                                            }
                                                            continue;
                                                        }

                                                        result = this.spendAt(side, 2);
                                                        break;
                                                    }

                                                    if (side == 0) {
                                                        if (((Node) node.value).square == 25 || ((Node) node.value).square == 32 || ((Node) node.value).square == 41) {
                                                            result = this.spendAt(side, 2);
                                                            break;
                                                        }
                                                    } else if (((Node) node.value).square == 30 || ((Node) node.value).square == 39 || ((Node) node.value).square == 46) {
                                                        result = this.spendAt(side, 2);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    // Kind 5 charges a flat 2 for any of five fixed squares per
                                    // side.
                                    result = 0;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547) {
                                            if (node == current) {
                                                if (((Node) node.value).square != 32 || side != 0) {
                                                    if (((Node) node.value).square == 39 && side == 1) {
                                                        result = this.spendAt(side, 2);
                                                        break;
                                                    }
                                                    continue;
                                                }

                                                result = this.spendAt(side, 2);
                                                break;
                                            }

                                            if (side == 0) {
                                                if (((Node) node.value).square == 17 || ((Node) node.value).square == 26 || ((Node) node.value).square == 32 || ((Node) node.value).square == 42 || ((Node) node.value).square == 49) {
                                                    result = this.spendAt(side, 2);
                                                    break;
                                                }
                                            } else if (((Node) node.value).square == 22 || ((Node) node.value).square == 29 || ((Node) node.value).square == 39 || ((Node) node.value).square == 45 || ((Node) node.value).square == 54) {
                                                result = this.spendAt(side, 2);
                                                break;
                                            }
                                        }
                                    }
                            }

                            // A zero result moves on to the next slot. Only a charge or a budget
                            // failure stops the pass.
                            if (result == -2 || result == -1) {
                                return result;
                            }
                        } else if (king.head().next() == king.tail() && ((Node) king.head().value).data.slot.state == 1) {
                            int result = 0;
                            int kingSquare;
                            int kingSide;
                            switch (kind) {
                                case 2:
                                    result = 0;
                                    kingSquare = ((Node) king.tail().value).square;
                                    kingSide = ((Node) king.head().value).side;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        // Unlike the single-node branch, this branch excludes the
                                        // current node outright.
                                        if (((Node) node.value).score >= 2147483547 && node != current) {
                                            int square = ((Node) node.value).square;
                                            if (kingSide == 0) {
                                                // For side 0: king on 24 or 25 costs 2 for squares
                                                // 24, 25, 32 or 33. King on 33 costs 3 for 32 or 33,
                                                // and 1 for 24, 25, 40 or 41. King on 40 or 41 costs
                                                // 2 for 40, 41, 32 or 33. King on 16 or 48 records
                                                // the matching pair at 2 through spendAt. Side 1
                                                // follows the same shape with its own squares.
                                                if (kingSquare != 24 && kingSquare != 25) {
                                                    if (kingSquare == 33) {
                                                        if (square == 32 || square == 33) {
                                                            result = this.spendFrom(king.head(), 3);
                                                            break;
                                                        }

                                                        if (square == 24 || square == 25 || square == 40 || square == 41) {
                                                            result = this.spendFrom(king.head(), 1);
                                                            break;
                                                        }
                                                    } else if (kingSquare != 40 && kingSquare != 41) {
                                                        if (kingSquare == 16) {
                                                            if (square == 24 || square == 25) {
                                                                result = this.spendAt(kingSide, 2);
                                                                break;
                                                            }
                                                        } else if (kingSquare == 48 && (square == 40 || square == 41)) {
                                                            result = this.spendAt(kingSide, 2);
                                                            break;
                                                        }
                                                    } else if (square == 40 || square == 41 || square == 32 || square == 33) {
                                                        result = this.spendFrom(king.head(), 2);
                                                        break;
                                                    }
                                                } else if (square == 24 || square == 25 || square == 32 || square == 33) {
                                                    result = this.spendFrom(king.head(), 2);
                                                    break;
                                                }
                                            } else if (kingSquare != 31 && kingSquare != 30) {
                                                if (kingSquare == 38) {
                                                    if (square == 39 || square == 38) {
                                                        result = this.spendFrom(king.head(), 3);
                                                        break;
                                                    }

                                                    if (square == 31 || square == 30 || square == 47 || square == 46) {
                                                        result = this.spendFrom(king.head(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare != 47 && kingSquare != 46) {
                                                    if (kingSquare == 23) {
                                                        if (square == 31 || square == 30) {
                                                            result = this.spendAt(kingSide, 2);
                                                            break;
                                                        }
                                                    } else if (kingSquare == 55 && (square == 47 || square == 46)) {
                                                        result = this.spendAt(kingSide, 2);
                                                        break;
                                                    }
                                                } else if (square == 47 || square == 46 || square == 39 || square == 38) {
                                                    result = this.spendFrom(king.head(), 2);
                                                    break;
                                                }
                                            } else if (square == 31 || square == 30 || square == 39 || square == 38) {
                                                result = this.spendFrom(king.head(), 2);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    result = 0;
                                    kingSquare = ((Node) king.tail().value).square;
                                    kingSide = ((Node) king.head().value).side;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547 && node != current) {
                                            int square = ((Node) node.value).square;
                                            if (kingSide == 0) {
                                                // Kind 3 pairs each listed king square with one or
                                                // two opponent squares and charges 1 to the head
                                                // node. The exceptions are kings on 16 or 48 for
                                                // side 0 and 23 or 55 for side 1, which are recorded
                                                // at 2.
                                                if (kingSquare == 24) {
                                                    if (square == 24 || square == 32) {
                                                        result = this.spendFrom(king.head(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare == 25) {
                                                    if (square == 24 || square == 33) {
                                                        result = this.spendFrom(king.head(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare == 33) {
                                                    if (square == 32 || square == 33) {
                                                        result = this.spendFrom(king.head(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare == 40) {
                                                    if (square == 40 || square == 32) {
                                                        result = this.spendFrom(king.head(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare == 41) {
                                                    if (square == 40 || square == 33) {
                                                        result = this.spendFrom(king.head(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare == 16) {
                                                    if (square == 24) {
                                                        result = this.spendAt(kingSide, 2);
                                                        break;
                                                    }
                                                } else if (kingSquare == 48 && square == 40) {
                                                    result = this.spendAt(kingSide, 2);
                                                    break;
                                                }
                                            } else if (kingSquare == 31) {
                                                if (square == 31 || square == 39) {
                                                    result = this.spendFrom(king.head(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 30) {
                                                if (square == 31 || square == 38) {
                                                    result = this.spendFrom(king.head(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 38) {
                                                if (square == 39 || square == 38) {
                                                    result = this.spendFrom(king.head(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 47) {
                                                if (square == 47 || square == 39) {
                                                    result = this.spendFrom(king.head(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 46) {
                                                if (square == 47 || square == 38) {
                                                    result = this.spendFrom(king.head(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 23) {
                                                if (square == 31) {
                                                    result = this.spendAt(kingSide, 2);
                                                    break;
                                                }
                                            } else if (kingSquare == 55 && square == 47) {
                                                result = this.spendAt(kingSide, 2);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    result = 0;
                                    if (start != null) {
                                        // As in the single-node branch, kind 4 needs its start
                                        // node on the king's side. Here that side is read from the
                                        // head node rather than from the loop's side.
                                        if (BoardGeometry.sideOf[((Node) start.value).square] == ((Node) king.head().value).side) {
                                            kingSquare = ((Node) king.tail().value).square;
                                            kingSide = ((Node) king.head().value).side;

                                            for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                                if (((Node) node.value).score >= 2147483547 && node != current) {
                                                    int square = ((Node) node.value).square;
                                                    if (kingSide == 0) {
                                                        if (kingSquare == 25) {
                                                            if (square == 25 || square == 32) {
                                                                result = this.spendFrom(king.head(), 1);
                                                                break;
                                                            }
                                                        } else if (kingSquare == 41) {
                                                            if (square == 41 || square == 32) {
                                                                result = this.spendFrom(king.head(), 1);
                                                                break;
                                                            }
                                                        } else if (kingSquare == 16) {
                                                            if (square == 25) {
                                                                result = this.spendAt(kingSide, 2);
                                                                break;
                                                            }
                                                        } else if (kingSquare == 48 && square == 41) {
                                                            result = this.spendAt(kingSide, 2);
                                                            break;
                                                        }
                                                    } else if (kingSquare == 30) {
                                                        if (square == 30 || square == 39) {
                                                            result = this.spendFrom(king.head(), 1);
                                                            break;
                                                        }
                                                    } else if (kingSquare == 46) {
                                                        if (square == 46 || square == 39) {
                                                            result = this.spendFrom(king.head(), 1);
                                                            break;
                                                        }
                                                    } else if (kingSquare == 23) {
                                                        if (square == 30) {
                                                            result = this.spendAt(kingSide, 2);
                                                            break;
                                                        }
                                                    } else if (kingSquare == 55 && square == 46) {
                                                        result = this.spendAt(kingSide, 2);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    result = 0;
                                    kingSquare = ((Node) king.tail().value).square;
                                    kingSide = ((Node) king.head().value).side;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547 && node != current) {
                                            int square = ((Node) node.value).square;
                                            // For side 0, the first chain charges 1 for the
                                            // pairings 25/42 and 41/26. The second chain, reached
                                            // whenever the first did not break, records 2 for
                                            // 16/26 and 48/42. Side 1 does the same with 30/45,
                                            // 46/29, 23/29 and 55/45.
                                            if (kingSide == 0) {
                                                if (kingSquare == 25) {
                                                    if (square == 42) {
                                                        result = this.spendFrom(king.head(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare == 41 && square == 26) {
                                                    result = this.spendFrom(king.head(), 1);
                                                    break;
                                                }

                                                if (kingSquare == 16) {
                                                    if (square == 26) {
                                                        result = this.spendAt(kingSide, 2);
                                                        break;
                                                    }
                                                } else if (kingSquare == 48 && square == 42) {
                                                    result = this.spendAt(kingSide, 2);
                                                    break;
                                                }
                                            } else if (kingSquare == 30) {
                                                if (square == 45) {
                                                    result = this.spendFrom(king.head(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 46 && square == 29) {
                                                result = this.spendFrom(king.head(), 1);
                                                break;
                                            }

                                            if (kingSide != 0) {
                                                if (kingSquare == 23) {
                                                    if (square == 29) {
                                                        result = this.spendAt(kingSide, 2);
                                                        break;
                                                    }
                                                } else if (kingSquare == 55 && square == 45) {
                                                    result = this.spendAt(kingSide, 2);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                            }

                            if (result == -2 || result == -1) {
                                return result;
                            }
                        } else if (king.kind() != 0 && king.head().next().next() == king.tail() && ((Node) king.head().next().value).data.slot.state == 1) {
                            int result = 0;
                            int kingSquare;
                            int kingSide;
                            switch (kind) {
                                case 2:
                                    result = 0;
                                    kingSquare = ((Node) king.tail().value).square;
                                    kingSide = ((Node) king.head().value).side;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547 && node != current) {
                                            int square = ((Node) node.value).square;
                                            if (kingSide == 0) {
                                                // For side 0: king on 24 or 25 costs 2 for 24 or 25.
                                                // King on 17 costs 1 for 24 or 25. King on 40 or 41
                                                // costs 2 for 40 or 41. King on 49 costs 1 for 40 or
                                                // 41. Side 1 uses 31, 30, 22, 47, 46 and 54 in the
                                                // same pattern.
                                                if (kingSquare != 24 && kingSquare != 25) {
                                                    if (kingSquare == 17) {
                                                        if (square == 24 || square == 25) {
                                                            result = this.spendFrom(king.head().next(), 1);
                                                            break;
                                                        }
                                                    } else if (kingSquare != 40 && kingSquare != 41) {
                                                        if (kingSquare == 49 && (square == 40 || square == 41)) {
                                                            result = this.spendFrom(king.head().next(), 1);
                                                            break;
                                                        }
                                                    } else if (square == 40 || square == 41) {
                                                        result = this.spendFrom(king.head().next(), 2);
                                                        break;
                                                    }
                                                } else if (square == 24 || square == 25) {
                                                    result = this.spendFrom(king.head().next(), 2);
                                                    break;
                                                }
                                            } else if (kingSquare == 31 || kingSquare == 30) {
                                                if (square == 31 || square == 30) {
                                                    result = this.spendFrom(king.head().next(), 2);
                                                    break;
                                                }
                                            } else if (kingSquare == 22) {
                                                if (square == 31 || square == 30) {
                                                    result = this.spendFrom(king.head().next(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare != 47 && kingSquare != 46) {
                                                if (kingSquare == 54 && (square == 47 || square == 46)) {
                                                    result = this.spendFrom(king.head().next(), 1);
                                                    break;
                                                }
                                            } else if (square == 47 || square == 46) {
                                                result = this.spendFrom(king.head().next(), 2);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    result = 0;
                                    kingSquare = ((Node) king.tail().value).square;
                                    kingSide = ((Node) king.head().value).side;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547 && node != current) {
                                            int square = ((Node) node.value).square;
                                            // Each king pair, 24/25 and 40/41 on side 0 and 31/30
                                            // and 47/46 on side 1, charges 1 when its single
                                            // matching square holds a scored node.
                                            if (kingSide == 0) {
                                                if (kingSquare != 24 && kingSquare != 25) {
                                                    if ((kingSquare == 40 || kingSquare == 41) && square == 40) {
                                                        result = this.spendFrom(king.head().next(), 1);
                                                        break;
                                                    }
                                                } else if (square == 24) {
                                                    result = this.spendFrom(king.head().next(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare != 31 && kingSquare != 30) {
                                                if ((kingSquare == 47 || kingSquare == 46) && square == 47) {
                                                    result = this.spendFrom(king.head().next(), 1);
                                                    break;
                                                }
                                            } else if (square == 31) {
                                                result = this.spendFrom(king.head().next(), 1);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    result = 0;
                                    if (start != null) {
                                        if (BoardGeometry.sideOf[((Node) start.value).square] == ((Node) king.head().value).side) {
                                            kingSquare = ((Node) king.tail().value).square;
                                            kingSide = ((Node) king.head().value).side;

                                            for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                                if (((Node) node.value).score >= 2147483547 && node != current) {
                                                    int square = ((Node) node.value).square;
                                                    if (kingSide == 0) {
                                                        if (kingSquare == 25) {
                                                            if (square == 25) {
                                                                result = this.spendFrom(king.head().next(), 1);
                                                                break;
                                                            }
                                                        } else if (kingSquare == 41 && square == 41) {
                                                            result = this.spendFrom(king.head().next(), 1);
                                                            break;
                                                        }
                                                    } else if (kingSquare == 30) {
                                                        if (square == 30) {
                                                            result = this.spendFrom(king.head().next(), 1);
                                                            break;
                                                        }
                                                    } else if (kingSquare == 46 && square == 46) {
                                                        result = this.spendFrom(king.head().next(), 1);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 5:
                                    result = 0;
                                    kingSquare = ((Node) king.tail().value).square;
                                    kingSide = ((Node) king.head().value).side;

                                    for (ListNode node = start; node != null && node.next() != null; node = node.next()) {
                                        if (((Node) node.value).score >= 2147483547 && node != current) {
                                            int square = ((Node) node.value).square;
                                            if (kingSide == 0) {
                                                // Kind 5 here charges 1 for four fixed king and
                                                // opponent square pairings, two per side.
                                                if (kingSquare == 9) {
                                                    if (square == 26) {
                                                        result = this.spendFrom(king.head().next(), 1);
                                                        break;
                                                    }
                                                } else if (kingSquare == 57 && square == 42) {
                                                    result = this.spendFrom(king.head().next(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 14) {
                                                if (square == 29) {
                                                    result = this.spendFrom(king.head().next(), 1);
                                                    break;
                                                }
                                            } else if (kingSquare == 62 && square == 45) {
                                                result = this.spendFrom(king.head().next(), 1);
                                                break;
                                            }
                                        }
                                    }
                            }

                            if (result == -2 || result == -1) {
                                return result;
                            }
                        }
                    }
                }
            }
        }

        // The fourth pass runs only when no earlier pass returned. A nonzero result from
        // findQuietMove is returned as is.
        int result = this.findQuietMove();
        if (result == 0) {
            for (int side = 0; side <= 1; ++side) {
                Bucket king = this.board.buckets[side][0];
                // Only sides whose bucket 0 counts at least six nodes are checked.
                if (king.count >= 6) {
                    ListNode node = king.head().next();
                    int opponent = Sides.opponent[side];
                    // These flags are set as the walk passes nodes with index 4 or 5, so each test
                    // below sees only nodes earlier in the list.
                    boolean seenFour = false;
                    boolean seenFive = false;

                    for (; node != null; node = node.next()) {
                        if (((Node) node.value).index == 4) {
                            seenFour = true;
                        } else if (((Node) node.value).index == 5) {
                            seenFive = true;
                        }

                        // Only nodes on the opponent's second rank are tested. Each match returns
                        // -1 without any charge.
                        if (BoardGeometry.rank[((Node) node.value).square] == Ranks.second[opponent]) {
                            int status;
                            // Applies to index 9 when the opponent's setup square for piece 11 is
                            // occupied, or the reverse, with the opponent bucket at that index
                            // still of its own kind. It fails when bucket 4 has negative status,
                            // or has status 0 while no index-4 node has been passed yet.
                            if ((((Node) node.value).index == 9 && (this.board.layout.occupancy & 1L << Setup.pieces[opponent][11].square) != 0L || ((Node) node.value).index == 11 && (this.board.layout.occupancy & 1L << Setup.pieces[opponent][9].square) != 0L) && this.board.buckets[opponent][((Node) node.value).index].kind() == ((Node) node.value).index && ((status = this.board.buckets[opponent][4].status()) < 0 || !seenFour && status == 0)) {
                                return -1;
                            }

                            // Same test for indices 12 and 14, using bucket 5 and seenFive.
                            if ((((Node) node.value).index == 12 && (this.board.layout.occupancy & 1L << Setup.pieces[opponent][14].square) != 0L || ((Node) node.value).index == 14 && (this.board.layout.occupancy & 1L << Setup.pieces[opponent][12].square) != 0L) && this.board.buckets[opponent][((Node) node.value).index].kind() == ((Node) node.value).index && ((status = this.board.buckets[opponent][5].status()) < 0 || !seenFive && status == 0)) {
                                return -1;
                            }

                            if (((Node) node.value).index >= 8 && this.board.buckets[opponent][((Node) node.value).index].kind() == ((Node) node.value).index) {
                                Node piece = (Node) node.value;
                                Node previous = (Node) node.prev().value;
                                // The preceding node must also score at or above the threshold and
                                // have level 1, and then the square step from it decides. For
                                // example, on side 0 a previous square of 20 and a current square
                                // of 29 differ by 9, so -1 is returned. For side 1 the signs flip.
                                if (previous.score >= 2147483547 && previous.level == 1) {
                                    if (side == 0) {
                                        if (piece.square - previous.square == 9 || piece.square - previous.square == -7) {
                                            return -1;
                                        }
                                    } else if (piece.square - previous.square == -9 || piece.square - previous.square == 7) {
                                        return -1;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when no rule above failed, so the forced-move search decides the final
            // result.
            return this.findForcedMove();
        }

        return result;
    }

    /**
     * Returns -1 as soon as any opponent bucket defends the corner. Opponent slots 2, 3, 1 and 0
     * are checked first, then opponent slots 8 to 15 of kind 2 or 3. Otherwise it returns 1 if one
     * of this side's buckets meets the rules below, else 0. Because the opponent checks come
     * first, -1 takes priority over 1.
     */
    private int probeSquare(int side, int corner, int wing, int kingSquare) {
        int opponent = Sides.opponent[side];
        if (!isDefendedBy(side, corner, this.board.buckets[opponent][2], kingSquare) && !isDefendedBy(side, corner, this.board.buckets[opponent][3], kingSquare) && !isDefendedBy(side, corner, this.board.buckets[opponent][1], kingSquare) && !isDefendedBy(side, corner, this.board.buckets[opponent][0], kingSquare)) {
            for (int slot = 8; slot <= 15; ++slot) {
                Bucket piece = this.board.buckets[opponent][slot];
                int kind = Tables.kindOf[piece.kind()];
                if ((kind == 2 || kind == 3) && isDefendedBy(side, corner, piece, kingSquare)) {
                    return -1;
                }
            }

            // Corner 4 counts bucket 1 through isAttackedBy. Any wing that differs from the corner
            // counts the bucket named by Wings.partner for that corner.
            if (corner == 4 && isAttackedBy(side, corner, this.board.buckets[side][1], kingSquare)) {
                return 1;
            }

            if (wing != corner && isAttackedBy(side, corner, this.board.buckets[side][Wings.partner[corner]], kingSquare)) {
                return 1;
            }

            // Which defending buckets count depends on corner and wing. Corner 4 tries bucket 2
            // only for wing 4, then bucket 3. Corner 2 tries bucket 3 only for wing 2, then
            // buckets 2 and 1.
            if (corner == 4) {
                if (wing == 4 && isDefendedBy(side, corner, this.board.buckets[side][2], kingSquare)) {
                    return 1;
                }

                if (isDefendedBy(side, corner, this.board.buckets[side][3], kingSquare)) {
                    return 1;
                }
            } else {
                if (wing == 2 && isDefendedBy(side, corner, this.board.buckets[side][3], kingSquare)) {
                    return 1;
                }

                if (isDefendedBy(side, corner, this.board.buckets[side][2], kingSquare)) {
                    return 1;
                }

                if (isDefendedBy(side, corner, this.board.buckets[side][1], kingSquare)) {
                    return 1;
                }
            }

            // As a last check, any of this side's slots 8 to 15 whose kind is 2 or 3 and that
            // defends the corner also gives 1.
            for (int slot = 8; slot <= 15; ++slot) {
                Bucket piece = this.board.buckets[side][slot];
                int kind = Tables.kindOf[piece.kind()];
                if ((kind == 2 || kind == 3) && isDefendedBy(side, corner, piece, kingSquare)) {
                    return 1;
                }
            }

            return 0;
        } else {
            return -1;
        }
    }

    // True when a node of the bucket lies outside the corner zone or on the far side of the king square.
    private static boolean isAttackedBy(int side, int corner, Bucket bucket, int kingSquare) {
        // Starts at the node after head, so a bucket with nothing after head returns false.
        for (ListNode node = bucket.head().next(); node != null; node = node.next()) {
            if ((ZONE_MASKS[side][corner] & 1L << ((Node) node.value).square) == 0L) {
                return true;
            }

            // The comparisons are inclusive. A node on the king square inside the zone counts as
            // attacking here and also as defending in isDefendedBy.
            if (((Node) node.value).square >= kingSquare && corner == 4 || ((Node) node.value).square <= kingSquare && corner == 2) {
                return true;
            }
        }

        return false;
    }

    // True when a node of the bucket lies inside the corner zone on the near side of the king square.
    private static boolean isDefendedBy(int side, int corner, Bucket bucket, int kingSquare) {
        for (ListNode node = bucket.head().next(); node != null; node = node.next()) {
            // Needs both zone membership and the near-side comparison. A node outside the zone
            // never defends, whereas isAttackedBy counts such a node as attacking.
            if ((ZONE_MASKS[side][corner] & 1L << ((Node) node.value).square) != 0L && (((Node) node.value).square <= kingSquare && corner == 4 || ((Node) node.value).square >= kingSquare && corner == 2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each side whose bucket 0 counts at least six nodes, looks for a node that meets three
     * conditions. It must sit on the opponent's third rank, its square must not yet be marked in
     * position.bits, and its diagonal mask must be fully covered by the opponent's attack mask 6.
     * When a qualifying own piece stands on one of the nearby squares, the code marks the square
     * and returns -2 without spending budget.
     */
    private int findForcedMove() {
        for (int side = 0; side <= 1; ++side) {
            Bucket king = this.board.buckets[side][0];
            if (king.count >= 6) {
                ListNode node = king.head().next();
                int opponent = Sides.opponent[side];

                while (node != null) {
                    Node piece = (Node) node.value;
                    if (BoardGeometry.rank[piece.square] == Ranks.third[opponent] && (this.position.bits[side] & 1L << piece.square) == 0L && (DIAGONAL_MASKS[piece.square] & this.board.layout.rules.attacks.masks[opponent][6]) == DIAGONAL_MASKS[piece.square]) {
                        // Two squares lie two rank steps back with an offset of 8 either way, and
                        // one lies one step straight back. For example, with Ranks.step of 1 and
                        // square 20, backLeft is 10, backRight is 26 and behind is 19.
                        int backLeft = piece.square - 2 * Ranks.step[opponent] - 8;
                        int backRight = piece.square - 2 * Ranks.step[opponent] + 8;
                        int behind = piece.square - Ranks.step[opponent];
                        // Buckets 4 and 5 are tested first, by their tail squares. Either one
                        // standing on any of the three squares marks the node's square.
                        int target = ((Node) this.board.buckets[side][4].tail().value).square;
                        if (target == backLeft || target == backRight || target == behind) {
                            // Setting this bit makes the unmarked-square condition above fail for
                            // this square on later calls.
                            this.position.bits[side] |= 1L << piece.square;
                            return -2;
                        }

                        target = ((Node) this.board.buckets[side][5].tail().value).square;
                        if (target == backLeft || target == backRight || target == behind) {
                            this.position.bits[side] |= 1L << piece.square;
                            return -2;
                        }

                        for (int slot = 8; slot <= 15; ++slot) {
                            Bucket other = this.board.buckets[side][slot];
                            // Only slots whose kind has changed from their own slot index, and now
                            // maps to kind 4, are considered.
                            if (other.kind() != slot && Tables.kindOf[other.kind()] == 4) {
                                int otherSquare = ((Node) other.tail().value).square;
                                if (otherSquare == backLeft || otherSquare == backRight || otherSquare == behind) {
                                    ListNode step;
                                    // Walk back to the node at stage 2.
                                    for (step = other.tail(); ((Node) step.value).stage != 2; step = step.prev()) {
                                    }

                                    // Such a piece counts only if its stage-2 node was not on
                                    // either back square. A stage-2 node on the square directly
                                    // behind still counts.
                                    if (((Node) step.value).square != backLeft && ((Node) step.value).square != backRight) {
                                        this.position.bits[side] |= 1L << piece.square;
                                        return -2;
                                    }
                                }
                            }
                        }
                    }

                    node = node.next();
                }
            }
        }

        return 0;
    }

    /**
     * For each side, tries fixed quiet patterns of bucket 0 and bucket 1 against home squares and
     * stock threats. Returns the first charge or failure, or 0 when no pattern applies to either
     * side.
     */
    private int findQuietMove() {
        for (int side = 0; side <= 1; ++side) {
            Bucket king = this.board.buckets[side][0];
            Bucket partner = this.board.buckets[side][1];
            int kingSquare = ((Node) king.tail().value).square;
            // The main branch needs bucket 0 to hold just head and tail, with head level 1 and the
            // first slot-0 cell entry in state 1. Otherwise the alternative branch below is tried.
            if (king.head().next() == king.tail() && ((Node) king.head().value).level == 1) {
                Slot slot;
                if ((slot = ((CellData) this.board.grid.cellAt(side, 0).first().value).slot).state == 1) {
                    if (king.kind() == 0) {
                        if (kingSquare == HomeSquares.squares[side][1]) {
                            boolean fullPath;
                            // fullPath is assigned only when the partner checks pass, and || stops
                            // after it when the path mask is fully occupied. Otherwise the front
                            // mask must be fully occupied.
                            if (partner.head().next() == partner.tail() && ((Node) partner.tail().value).square == HomeSquares.squares[side][0] && partner.status() < 0 && ((fullPath = (this.board.layout.occupancy & BoardGeometry.pathMask[side]) == BoardGeometry.pathMask[side]) || (this.board.layout.occupancy & BoardGeometry.frontMask[side]) == BoardGeometry.frontMask[side])) {
                                if (this.board.budget[side] < 2) {
                                    return -1;
                                }

                                if (fullPath) {
                                    // A fully occupied fullPathMask raises the recorded cost from
                                    // 2 to 4, and the budget is rechecked against that cost.
                                    int cost = (this.board.layout.occupancy & BoardGeometry.fullPathMask[side]) == BoardGeometry.fullPathMask[side] ? 4 : 2;
                                    if (this.board.budget[side] < cost) {
                                        return -1;
                                    }

                                    this.position.state.recordMask(side, 0, cost);
                                } else {
                                    // Without a full path, only noteRightFirst is recorded, and no
                                    // cost is passed.
                                    this.position.state.noteRightFirst(side, 0);
                                }

                                // When bucket 1's head is also at level 1, a further 1 is taken
                                // from its cell slot and from the budget, but only with at least 3
                                // in the budget. The -2 below is returned either way.
                                if (partner.head().next() == partner.tail() && ((Node) partner.head().value).level == 1) {
                                    if (this.board.budget[side] < 3) {
                                        return -1;
                                    }

                                    ((CellData) this.board.grid.cellAt(side, 1).first().value).slot.consume(1);
                                    this.board.budget[side] -= 1;
                                }

                                return -2;
                            }

                            // Falls through to the other home squares when nothing was charged on
                            // file 3.
                            int result = this.tryPlaceOnFile(side, slot, 3, false);
                            if (result != 0) {
                                return result;
                            }
                        }

                        int result = 0;
                        // Home squares 5, 11 and 13 select a file-5 placement or a check on file 3
                        // or 5. The slot used is the one from the first cell entry.
                        if (kingSquare == HomeSquares.squares[side][5]) {
                            result = this.tryPlaceOnFile(side, slot, 5, false);
                        } else if (kingSquare == HomeSquares.squares[side][11]) {
                            result = this.tryCheck(side, 3, slot);
                        } else if (kingSquare == HomeSquares.squares[side][13]) {
                            result = this.tryCheck(side, 5, slot);
                        }

                        if (result != 0) {
                            return result;
                        }
                    } else {
                        int opponent = Sides.opponent[side];
                        this.stock.refresh(opponent);
                        // For nonzero kinds, kind 24 records 2 when the opponent's lowSide is set.
                        // Kind 25 records 2 when highSide is set or when the 0x80 threat bit is
                        // set.
                        if (king.kind() == 24 && this.stock.lowSide[opponent]) {
                            if (this.board.budget[side] < 2) {
                                return -1;
                            }

                            this.position.state.recordMask(side, 0, 2);
                            return -2;
                        }

                        if (king.kind() == 25) {
                            if (this.stock.highSide[opponent]) {
                                if (this.board.budget[side] < 2) {
                                    return -1;
                                }

                                this.position.state.recordMask(side, 0, 2);
                                return -2;
                            }

                            if ((this.stock.threats[opponent] & 0x80L) != 0L) {
                                if (this.board.budget[side] < 2) {
                                    return -1;
                                }

                                this.position.state.recordMask(side, 0, 2);
                                return -2;
                            }
                        }
                    }
                }
            } else {
                // A single-node bucket 0 records 2 when any bit of 0x28 is set in the opponent's
                // threats.
                if (king.head() == king.tail()) {
                    int opponent = Sides.opponent[side];
                    this.stock.refresh(opponent);
                    if ((this.stock.threats[opponent] & 0x28L) != 0L) {
                        if (this.board.budget[side] < 2) {
                            return -1;
                        }

                        this.position.state.recordMask(side, 0, 2);
                        return -2;
                    }
                } else if (king.kind() != 0 && king.head().next().next() == king.tail() && ((Node) king.head().next().value).level == 1) {
                    int wing = Tables.wingOf[king.kind()];
                    Slot slot;
                    if ((slot = ((CellData) this.board.grid.cellAt(side, 0).first().next().value).slot).state == 1) {
                        int result = 0;
                        if (wing == 4) {
                            if (kingSquare == HomeSquares.squares[side][11]) {
                                result = this.tryCheck(side, 3, slot);
                            } else if (kingSquare == HomeSquares.squares[side][1]) {
                                result = this.tryPlaceOnFile(side, slot, 3, true);
                            }
                        } else if (kingSquare == HomeSquares.squares[side][13]) {
                            result = this.tryCheck(side, 5, slot);
                        } else if (kingSquare == HomeSquares.squares[side][5]) {
                            result = this.tryPlaceOnFile(side, slot, 5, true);
                        } else if (BoardGeometry.file[kingSquare] == 7) {
                            // Outside wing 4, a king on file 7 that matched no home square tries
                            // tryBonus.
                            result = this.tryBonus(side, slot);
                        }

                        if (result != 0) {
                            return result;
                        }
                    }
                }

                // Reached by every side in this branch that did not return, whatever happened
                // above. It costs 1 from bucket 1's cell slot when the front mask is fully
                // occupied and bucket 1 sits alone on its home square at level 1.
                if ((this.board.layout.occupancy & BoardGeometry.frontMask[side]) == BoardGeometry.frontMask[side]) {
                    if (((Node) partner.tail().value).square == HomeSquares.squares[side][0] && kingSquare == HomeSquares.squares[side][1] && partner.status() < 0 && partner.head().next() == partner.tail() && ((Node) partner.head().value).level == 1 && ((CellData) this.board.grid.cellAt(side, 1).first().value).slot.state == 1) {
                        if (this.board.budget[side] == 0) {
                            return -1;
                        }

                        ((CellData) this.board.grid.cellAt(side, 1).first().value).slot.consume(1);
                        this.board.budget[side] -= 1;
                        return -2;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Charges through spendStock when the threat bit for the file is set: 2 if the same file's bit
     * at either shift is also set, else 1. For example, file 3 with bit 3 set and neither shifted
     * bit set charges 1. Because + binds tighter than <<, the shift is added to the bit index.
     */
    private int tryPlaceOnFile(int side, Slot slot, int file, boolean extended) {
        int opponent = Sides.opponent[side];
        this.stock.refresh(opponent);
        if ((1L << file & this.stock.threats[opponent]) != 0L) {
            if (((1L << file + Counters.secondShift | 1L << file + Counters.firstShift) & this.stock.threats[opponent]) != 0L) {
                return this.spendStock(side, slot, 2);
            } else {
                return this.spendStock(side, slot, 1);
            }
        } else if (!extended && (this.stock.threats[opponent] & 16L) != 0L) {
            // The non-extended call falls back to bit 4, charging 2 when bit 4 is also set at the
            // second shift, and 1 otherwise.
            return (1L << 4 + Counters.secondShift & this.stock.threats[opponent]) != 0L ? this.spendStock(side, slot, 2) : this.spendStock(side, slot, 1);
        } else {
            return 0;
        }
    }

    private int tryBonus(int side, Slot slot) {
        int opponent = Sides.opponent[side];
        this.stock.refresh(opponent);
        // The amount is 2 when the side's fixed occupancy square, 49 or 54, is set, and 1
        // otherwise. Nothing is charged without the 0x80 threat bit.
        return (this.stock.threats[opponent] & 0x80L) != 0L ? this.spendStock(side, slot, (this.board.layout.occupancy & 1L << (side == 0 ? 49 : 54)) != 0L ? 2 : 1) : 0;
    }

    private int spendStock(int side, Slot slot, int amount) {
        // The budget is checked before anything changes, so a failed charge leaves both the slot
        // and the budget untouched.
        if (this.board.budget[side] < amount) {
            return -1;
        } else {
            slot.consume(amount);
            this.board.budget[side] -= amount;
            return -2;
        }
    }

    private int tryCheck(int side, int file, Slot slot) {
        int opponent = Sides.opponent[side];
        this.stock.refresh(opponent);
        // Only files 3 and 5 can charge. File 3 reads lowSide, file 5 reads highSide, and any
        // charge is exactly 1.
        if (file == 3 && this.stock.lowSide[opponent] || file == 5 && this.stock.highSide[opponent]) {
            if (this.board.budget[side] == 0) {
                return -1;
            } else {
                slot.consume(1);
                this.board.budget[side] -= 1;
                return -2;
            }
        } else {
            return 0;
        }
    }

    private int spendAt(int side, int amount) {
        // Checks the budget but does not subtract from it. The amount is passed to position.state
        // for slot 0.
        if (this.board.budget[side] < amount) {
            return -1;
        } else {
            this.position.state.recordMask(side, 0, amount);
            return -2;
        }
    }

    private int spendFrom(ListNode node, int amount) {
        // Charges the budget of the side stored on the node itself, then consumes the same amount
        // from that node's slot.
        if (this.board.budget[((Node) node.value).side] < amount) {
            return -1;
        } else {
            this.board.budget[((Node) node.value).side] -= amount;
            ((Node) node.value).data.slot.consume(amount);
            return -2;
        }
    }

    static {
        // Only corners 2 and 4 are filled, and the other corner indices stay null or zero, so only
        // the two indices in CORNERS may be read.
        PATHS[0][4] = new int[]{41, 49};
        PATHS[0][2] = new int[]{25, 17, 9};
        PATHS[1][4] = new int[]{46, 54};
        PATHS[1][2] = new int[]{30, 22, 14};
        REQUIRED_MASKS[0][4] = 8623620610L;
        REQUIRED_MASKS[0][2] = 144680345642467328L;
        REQUIRED_MASKS[1][4] = 275955859520L;
        REQUIRED_MASKS[1][2] = 4629771060558954496L;
        ZONE_MASKS[0][4] = 16843009L;
        ZONE_MASKS[0][2] = 72340168526266368L;
        ZONE_MASKS[1][4] = 2155905152L;
        ZONE_MASKS[1][2] = -9187202502347456512L;
        // Sixteen squares receive diagonal masks. Every other square's entry stays zero.
        DIAGONAL_MASKS[2] = 132100L;
        DIAGONAL_MASKS[10] = 33817604L;
        DIAGONAL_MASKS[18] = 8657306626L;
        DIAGONAL_MASKS[26] = 2216270496256L;
        DIAGONAL_MASKS[34] = 567365247041536L;
        DIAGONAL_MASKS[42] = 145245503242633216L;
        DIAGONAL_MASKS[50] = 289360682695000064L;
        DIAGONAL_MASKS[58] = 289358475081809920L;
        DIAGONAL_MASKS[5] = 4202528L;
        DIAGONAL_MASKS[13] = 1075847200L;
        DIAGONAL_MASKS[21] = 275416883264L;
        DIAGONAL_MASKS[29] = 70506722115584L;
        DIAGONAL_MASKS[37] = 18049720861589504L;
        DIAGONAL_MASKS[45] = 4620728540566913024L;
        DIAGONAL_MASKS[53] = 2314885667718430720L;
        DIAGONAL_MASKS[61] = 2314920577212612608L;
        triggerMasks = new long[]{6971819341643825248L, 433197698674787078L};
        // The entries come in two groups within this one table. Unlisted squares keep the default
        // 0.
        targetSlots = new int[64];
        targetSlots[1] = 2;
        targetSlots[2] = 6;
        targetSlots[8] = 2;
        targetSlots[9] = 4;
        targetSlots[16] = 1;
        targetSlots[17] = 1;
        targetSlots[18] = 6;
        targetSlots[24] = 0;
        targetSlots[25] = 0;
        targetSlots[32] = 1;
        targetSlots[33] = 1;
        targetSlots[40] = 0;
        targetSlots[41] = 0;
        targetSlots[42] = 7;
        targetSlots[48] = 3;
        targetSlots[49] = 5;
        targetSlots[57] = 3;
        targetSlots[58] = 7;
        targetSlots[6] = 2;
        targetSlots[5] = 6;
        targetSlots[15] = 2;
        targetSlots[14] = 4;
        targetSlots[23] = 1;
        targetSlots[22] = 1;
        targetSlots[21] = 6;
        targetSlots[31] = 0;
        targetSlots[30] = 0;
        targetSlots[39] = 1;
        targetSlots[38] = 1;
        targetSlots[47] = 0;
        targetSlots[46] = 0;
        targetSlots[45] = 7;
        targetSlots[55] = 3;
        targetSlots[54] = 5;
        targetSlots[62] = 3;
        targetSlots[61] = 7;
        // Only these four squares get candidate lists, and every other entry stays null.
        candidateSlots = new int[64][];
        candidateSlots[25] = new int[]{0, 1, 6, 4};
        candidateSlots[30] = new int[]{0, 1, 6, 4};
        candidateSlots[33] = new int[]{0, 1, 7, 5};
        candidateSlots[38] = new int[]{0, 1, 7, 5};
    }
}
