/*
 * Computes a cost figure, minEm, for one color's state from pairs of positions (indices 0 to 7)
 * that may obstruct each other and from single-position checks, once per move kind enabled in
 * state.phase. For each kind, analyze first counts the checks that already hold and charges them
 * to a budget. findSolutions then walks the feasible pairs recursively and records bitmasks of
 * positions chosen to move. Each mask is priced per position, by evaluateCell or by a fixed 1 or
 * 2. The cheapest affordable prices go into an ObstructionResult. findSolutions reports through
 * the required and blocking masks it mutates, so analyze reads them only after the search.
 */
package ch.alnono.obstruction;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.code.Mask;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.kinds.MoveKinds;
import ch.alnono.commons.lines.LineTables;
import ch.alnono.commons.setup.Positions;
import ch.alnono.commons.tables.MoveTable;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.bitset.LongBits;
import ch.alnono.game.state.ColorState;
import ch.alnono.chess.moves.Move;
import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.a.a.plan.pass.PassSet;

import java.util.ArrayList;
import java.util.Arrays;

public class ObstructionAnalyzer {
    /**
     * Side index used to pick rows of MoveTable.typeTable and Squares.allMask.
     */
    private final int side;
    /**
     * Per-position masks, indexed 0 to 7, that narrow which staying positions evaluateCell
     * considers.
     */
    private final int[] limits;

    private ObstructionPair[] pairs;
    /**
     * Indexed by position; evaluateCell reads slots[pos] for pos up to 7, so at least 8 entries
     * are needed.
     */
    private ObstructionCheck[] slots;
    /**
     * Indexed [kind][position][value index]; kinds reach 4, so the outer array needs at least 5
     * entries.
     */
    private Move[][][] moveTables;

    /**
     * Public counters read and cleared by takeChanged; analyze writes its figures into a fresh
     * ObstructionResult, not into these.
     */
    public int minEm;
    public int acceptedObstructing;
    public int pending;

    /**
     * The arrays are kept by reference, and later reads see any outside changes to them.
     */
    public ObstructionAnalyzer(int side, int[] limits, ObstructionPair[] pairs, ObstructionCheck[] slots,
            Move[][][] moveTables) {
        this.side = side;
        this.limits = limits;
        this.pairs = pairs;
        this.slots = slots;
        this.moveTables = moveTables;
    }

    public final ObstructionResult analyze(ColorState state) {
        ObstructionResult result = new ObstructionResult();
        // 2222 marks a cost that cannot be reached
        int best = 2222;
        // Group 0 supplies minMoves and the per-kind bestByKind values that every budget below is
        // measured against.
        PassSet r0 = state.moveGroups[0];
        // Indexed by the kind bit value (1, 2 or 4), hence length 5.
        int[] movesByMt = new int[5];
        IntStack candidates = new IntStack(100);
        Mask required = new Mask();
        Mask allowed = new Mask();
        LongBits blocking = LongBits.ofZero();
        int[] items = new int[8];
        int[] minimumByMt;
        // Per-position smallest price over every accepted solution of every kind; entries that
        // stay at 2222 are ignored at the end.
        Arrays.fill(minimumByMt = new int[8], 2222);
        for (int type : MoveKinds.bits) {
            if ((state.phase & type) == 0) continue;
            // The budget is moveCount less this kind's excess over the overall minimum; for
            // example moveCount 6, bestByKind 5 and minMoves 4 give 5.
            int limit = state.moveCount - (r0.bestByKind[type] - r0.minMoves);
            required.bits = 0;
            candidates.clear();
            int forced = 0;
            int forcedCount = 0;
            // checks that already obstruct are taken from the budget up front
            if (type != 1) {
                // Stage 0 is not consulted here.
                for (int i = 1; i < slots.length; i++) {
                    ObstructionCheck check = slots[i];
                    if (check != null && check.allows(state, type)) {
                        // Forced stages seed chosen, so findSolutions treats them as already
                        // moving and their pairs take the keep branch.
                        forced |= 1 << check.stage;
                        forcedCount++;
                        required.bits |= 1 << check.stage;
                        allowed.bits |= 1 << check.stage;
                    }
                }
            }
            // When the forced checks alone exceed the budget, no search runs and this kind adds
            // nothing to best.
            boolean found = forcedCount <= limit
                    ? findSolutions(state, 0, forced, candidates, required, blocking, type, limit - forcedCount)
                    : false;
            if (found) {
                // A zero required mask means no pair branch or check asked for a position, so the
                // kind costs nothing.
                if (required.bits != 0) {
                    int[] solutions = candidates.toArray();
                    movesByMt[type] = 2222;
                    for (int s = 0; s < solutions.length; s++) {
                        int solution = solutions[s];
                        // Required positions that this solution leaves in place; evaluateCell
                        // prices a moving position against them.
                        int mask = required.bits & ~solution;
                        int cost = 0;
                        Arrays.fill(items, 0);
                        for (int i = 0; i < 8; i++) {
                            if ((solution & (1 << i)) != 0) {
                                boolean isRequired = ((forced & (1 << i)) != 0);
                                if (!isRequired) {
                                    for (int j = 0; j < pairs.length; j++) {
                                        // Only pairs that findSolutions marked as active are
                                        // considered.
                                        if ((blocking.bits & (1 << j)) == 0) continue;
                                        ObstructionPair p = pairs[j];
                                        // A chosen position needs full pricing when its pair
                                        // partner is not also in the solution.
                                        if ((p.firstPos == i && (solution & (1 << p.secondPos)) == 0)
                                                || (p.secondPos == i && (solution & (1 << p.firstPos)) == 0)) {
                                            isRequired = true;
                                            break;
                                        }
                                    }
                                }
                                if (isRequired) items[i] = evaluateCell(i, mask & limits[i], state, type);
                                else {
                                    // Positions that need no pricing cost 2 when their current
                                    // value equals the start neighbour entry, else 1.
                                    Pass group = state.moveGroups[MoveTable.typeTable[side][i]].passes[0];
                                    if (group.valueIndex[i] == Positions.START.neighbours[side][i])
                                        items[i] = 2;
                                    else
                                        items[i] = 1;
                                }
                                cost += items[i];
                            } else
                                items[i] = 0;
                        }
                        // Accepted only if cost plus the kind's excess fits; for example cost 2,
                        // bestByKind 5, minMoves 4 and moveCount 3 give 3 <= 3, so it is accepted.
                        if (cost + r0.bestByKind[type] - r0.minMoves <= state.moveCount) {
                            for (int i = 0; i < 8; i++)
                                if (items[i] < minimumByMt[i]) minimumByMt[i] = items[i];
                            if (cost < movesByMt[type]) movesByMt[type] = cost;
                        }
                    }
                } else {
                    // A kind with no requirement makes every per-position minimum 0, which removes
                    // all of them from the result below.
                    Arrays.fill(minimumByMt, 0);
                    movesByMt[type] = 0;
                }
                // best holds the cheapest movesByMt plus bestByKind over the kinds for which a
                // solution was found.
                if (movesByMt[type] + r0.bestByKind[type] < best) best = movesByMt[type] + r0.bestByKind[type];
            }
        }
        // If no kind found a solution, best is still 2222 here.
        result.minEm = best - r0.minMoves;
        int s = 0;
        // Positions with a positive, reachable minimum are recorded, subtracted from minEm and
        // collected in s; for example best 7, minMoves 4 and a minimum of 2 at one position give
        // minEm 1.
        for (int i = 0; i < 8; i++) {
            if (minimumByMt[i] > 0 && minimumByMt[i] < 2222) {
                result.minEmByMt[i] = minimumByMt[i];
                result.minEm -= minimumByMt[i];
                s |= 1 << i;
            }
        }
        // An active pair whose two positions both lack a recorded minimum flags both positions as
        // accepted obstructing.
        for (int p = 0; p < pairs.length; p++)
            if ((blocking.bits & (1L << p)) != 0) {
                ObstructionPair pair = pairs[p];
                if ((s & (1 << pair.firstPos)) == 0 && (s & (1 << pair.secondPos)) == 0)
                    result.acceptedObstructing |= (1 << pair.firstPos) | (1 << pair.secondPos);
            }
        // Forced check stages without a recorded minimum are flagged too.
        for (int s2 = 1; s2 < 8; s2++)
            if ((allowed.bits & (1 << s2)) != 0 && (s & (1 << s2)) == 0)
                result.acceptedObstructing |= 1 << s2;
        // Each flagged position sets the bit of its typeTable group, so dependencyMask names the
        // groups the result depends on.
        for (int r = 0; r < 8; r++)
            if ((1 << r & result.acceptedObstructing) != 0)
                result.dependencyMask |= 1 << MoveTable.typeTable[side][r];
        // After this, a positive minEm always leaves bit 0 set in dependencyMask.
        if (result.minEm > 0 && (result.dependencyMask & 1) == 0) {
            for (int type : MoveKinds.bits) {
                if ((state.phase & type) != 0 && movesByMt[type] != 2222 && r0.minMoves != r0.bestByKind[type]) {
                    break;
                }
            }
            result.dependencyMask |= 1;
            return result;
        }
        return result;
    }

    /**
     * Prices position pos against the positions in mask that stay put, returning length plus the
     * group evaluate value minus the lines entry's remaining value, or 2222 for combinations that
     * are excluded outright.
     */
    private int evaluateCell(int pos, int mask, ColorState state, int type) {
        assert (type == 1 || type == 2 || type == 4);
        // With no staying positions and no check holding at pos, the price is 0.
        if (mask == 0 && (slots[pos] == null || !slots[pos].allows(state, type))) return 0;
        int x = state.moveGroups[MoveTable.typeTable[side][pos]].passes[0].valueIndex[pos];
        int length = 0;
        int offset = pos;
        int k2 = Positions.START.neighbours[side][pos];
        int k;
        // Positions 0, 2 and 3 take k and offset, and for position 0 also length, from
        // kind-specific tables; every other position uses its start neighbour and its own index.
        switch (pos) {
            case 0:
                // Masks 0x52 and 0xa0 cover positions 1, 4, 6 and positions 5, 7; any of them
                // staying under the given kind makes the price unreachable.
                if (type == 4 && (mask & 0x52) != 0) return 2222;
                if (type == 2 && (mask & 0xa0) != 0) return 2222;
                k = SymbolInfo.bitPositions[side][0][type];
                if (type != 1) length = 1;
                offset = SymbolInfo.offsetA[type];
                break;
            case 2:
                k = SymbolInfo.bitPositions[side][pos][type];
                if (type == 4 && (mask & 0x52) != 0) return 2222;
                offset = SymbolInfo.lengthA[type];
                break;
            case 3:
                k = SymbolInfo.bitPositions[side][pos][type];
                if (type == 2 && (mask & 0xa0) != 0) return 2222;
                offset = SymbolInfo.lengthB[type];
                break;
            default:
                k = k2;
                break;
        }
        // Each staying position contributes the move stored for its current value; null table
        // entries are skipped.
        ArrayList<Move> path = new ArrayList<>();
        for (int i = 0; i < 8; i++)
            if ((mask & (1 << i)) != 0) {
                int m = state.moveGroups[MoveTable.typeTable[side][i]].passes[0].valueIndex[i];
                Move move = moveTables[type][i][m];
                if (move != null) path.add(move);
            }
        // s starts with every bit set. A moved blocker narrows it by its attack mask, and a hard
        // conflict replaces it with the side's full mask and ends the scan.
        long s = -1;
        // When a check holds at pos, the scan is skipped and the full mask is used.
        if (slots[pos] == null || !slots[pos].allows(state, type)) {
            Move e = moveTables[type][pos][x];
            for (Move m : path) {
                // A blocker counts as moved when its move target differs from its position's
                // current value.
                boolean moved = (m.to != state.moveGroups[MoveTable.typeTable[side][m.variant]].passes[0].valueIndex[m.variant]);
                boolean check = false;
                if (type == 4) {
                    // Between positions 0 and 2 under kind 4, and 0 and 3 under kind 2, target
                    // order decides: the favourable order skips the remaining tests for that move.
                    if (m.variant == 0 && pos == 2) {
                        if (m.to < e.to)
                            check = true;
                        else {
                            s = Squares.allMask[side];
                            break;
                        }
                    } else if (m.variant == 2 && pos == 0) {
                        if (m.to > e.to)
                            check = true;
                        else {
                            if (moved)
                                s &= ~m.attackMask();
                            else
                                s = Squares.allMask[side];
                            break;
                        }
                    }
                } else if (type == 2) {
                    if (m.variant == 0 && pos == 3) {
                        if (m.to > e.to)
                            check = true;
                        else {
                            s = Squares.allMask[side];
                            break;
                        }
                    } else if (m.variant == 3 && pos == 0) {
                        if (m.to < e.to)
                            check = true;
                        else {
                            if (moved)
                                s &= ~m.attackMask();
                            else
                                s = Squares.allMask[side];
                            break;
                        }
                    }
                }
                if (check) continue;
                // A capture-table hit between the blocker's move and the target ends the scan with
                // the full mask.
                if (LineTables.captureTable[m.from][m.to][k][e.to]) {
                    s = Squares.allMask[side];
                    break;
                }
                // A blocker lying on the line counts only if it has moved; an unmoved one forces
                // the full mask.
                if (LineTables.blockTable[m.to][k2][m.from][e.to] || LineTables.blockTable[m.to][k][m.from][e.to]) {
                    if (!moved) {
                        s = Squares.allMask[side];
                        break;
                    }
                    s &= ~m.attackMask();
                }
                // The reverse line test applies to unmoved blockers only.
                if (!moved && (LineTables.blockTable[m.from][e.to][m.to][k2]
                        || LineTables.blockTable[m.from][e.to][m.to][k])) {
                    s = Squares.allMask[side];
                    break;
                }
                // A pin matters only when the target is k or k2.
                if ((k2 == e.to || k == e.to) && LineTables.pinTable[m.from][m.to][e.to]) {
                    s = Squares.allMask[side];
                    break;
                }
            }
        } else
            s = Squares.allMask[side];
        return length + state.groups.byState[SymbolInfo.stateCount[pos]].evaluate(k, x, path, s)
                - state.lines.entries[offset].remaining(x);
    }

    /**
     * Finds the next pair from start that is feasible and, if it is balanced, also placeable, and
     * marks it in blocking. It then branches: keep chosen when it already covers the pair, add the
     * first position, add the second, or add both, each costing one budget unit per position. With
     * budget 1, pair (1,4), chosen 0 and the last pair reached, it records masks 2 and 16 and sets
     * bits 4 and 1 in required.
     */
    private boolean findSolutions(ColorState state, int start, int chosen, IntStack candidates, Mask required,
            LongBits blocking, int type, int budget) {
        int index = 0;
        ObstructionPair pair = null;
        for (int i = start; i < pairs.length; i++) {
            ObstructionPair p = pairs[i];
            if (p.isFeasible(state, type) && (!p.isBalanced() || canPlace(p, state, type))) {
                pair = p;
                index = i;
                blocking.bits |= (1L << index);
                break;
            }
        }
        // No pair left: chosen is recorded unless it is empty, and the branch counts as a success.
        if (pair == null) {
            if (chosen != 0) candidates.addIfAbsent(chosen);
            return true;
        }
        boolean r = false;
        boolean hasFirst = (chosen & (1L << pair.firstPos)) != 0;
        boolean hasSecond = (chosen & (1L << pair.secondPos)) != 0;
        boolean final2 = (index == pairs.length - 1);
        // An already covered pair costs nothing; the recursive result is not needed, since r is
        // set regardless.
        if (hasFirst || hasSecond) {
            r = true;
            if (final2)
                candidates.addIfAbsent(chosen);
            else
                findSolutions(state, index + 1, chosen, candidates, required, blocking, type, budget);
        }
        if (budget > 0) {
            if (!hasFirst) {
                // Moving only the first position leaves the second in place, so the second becomes
                // required for pricing.
                required.bits |= 1 << pair.secondPos;
                if (final2) {
                    r = true;
                    candidates.addIfAbsent(chosen | (1 << pair.firstPos));
                } else
                    r |= findSolutions(state, index + 1, chosen | (1 << pair.firstPos), candidates, required,
                            blocking, type, budget - 1);
            }
            if (!hasSecond) {
                required.bits |= 1 << pair.firstPos;
                if (final2) {
                    r = true;
                    candidates.addIfAbsent(chosen | (1 << pair.secondPos));
                } else
                    r |= findSolutions(state, index + 1, chosen | (1 << pair.secondPos), candidates, required,
                            blocking, type, budget - 1);
            }
            // Moving both needs at least two units of budget.
            if (!hasFirst && !hasSecond && budget > 1) {
                if (final2) {
                    r = true;
                    candidates.addIfAbsent(chosen | (1 << pair.firstPos) | (1 << pair.secondPos));
                } else
                    r |= findSolutions(state, index + 1, chosen | (1 << pair.firstPos) | (1 << pair.secondPos),
                            candidates, required, blocking, type, budget - 2);
            }
        }
        return r;
    }

    /**
     * A pair counts as placeable when its first position has a positive price with the second
     * staying.
     */
    private boolean canPlace(ObstructionPair obs, ColorState state, int type) {
        if (evaluateCell(obs.firstPos, 1 << obs.secondPos, state, type) > 0) return true;
        return false;
    }

    /**
     * Reports whether any public counter was non-zero, then resets all three to 0.
     */
    public final boolean takeChanged() {
        boolean changed = (acceptedObstructing != 0 || pending != 0 || minEm > 0);
        acceptedObstructing = 0;
        pending = 0;
        minEm = 0;
        return changed;
    }

    @Override
    public String toString() {
        // Pairs are listed first, then non-null slots, each followed by a newline and two spaces.
        String s = "MBOA (minEM=" + minEm + ")\n  ";
        for (ObstructionPair p : pairs) {
            s += p.toString() + "\n  ";
        }
        for (ObstructionCheck si : slots) {
            if (si != null) {
                s += si.toString() + "\n  ";
            }
        }
        return s;
    }
}
