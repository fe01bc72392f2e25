package ch.alnono.chess.movegen.state;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.solver.model.pattern.PatternGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * For each castling still possible for a side (none, short, long), the sets of men on the back
 * rank that must have moved away and back so that king and rook could pass (operations and
 * constraints), and the least number of extra moves this costs, in total and per man. Men are
 * tracked as bits 0 to 7, operations by their index in a long (at most 64).
 */
public final class MoveState {

    private static final int[] CASTLINGS = {1, 2, 4};

    private final int side;
    private final int[] limits;
    private final Operation[] operations;
    private final CmoConstraint[] constraints;
    private final Assignment[][][] tables;

    /** The extra moves reserved for the castling men. */
    public int reservedMoves;
    /** Men whose moves need not leave room for the reserved moves. */
    public int manMask;
    /** Partitions whose moves need not leave room for the reserved moves. */
    public int partitionMask;

    MoveState(int side, int[] limits, Operation[] operations, CmoConstraint[] constraints, Assignment[][][] tables) {
        this.side = side;
        this.limits = limits;
        this.operations = operations;
        this.constraints = constraints;
        this.tables = tables;
    }

    /**
     * For every castling open to the side, finds the cheapest sets of obstructions that fit the
     * free moves, and keeps the least cost per man over all of them.
     */
    public MoveDelta evaluate(Pafc cluster) {
        MoveDelta result = new MoveDelta();
        // 62: no cost reached
        int resultEM = 62;
        PatternGroup kings = cluster.partitions[0];
        int[] minCostByType = new int[5];
        IntList hinders = new IntList(100);
        long[] pieceSet = new long[1];
        int piecePool = 0;
        long[] opIds = new long[1];
        int[] slotCosts = new int[8];
        int[] minSlotCosts = new int[8];
        Arrays.fill(minSlotCosts, 62);
        for (int castling : CASTLINGS) {
            if ((cluster.phaseFlags & castling) != 0) {
                // budget left for obstructions after this castling's surplus over the least moves
                int half = cluster.remainingMoves - (kings.tableMinMoves[castling] - kings.mm);
                pieceSet[0] = 0;
                hinders.clear();
                int piecesBitmap = 0;
                int piecesCount = 0;
                // without castling there are no constraints
                if (castling != 1) {
                    for (int j = 1; j < constraints.length; j++) {
                        CmoConstraint constraint;
                        if ((constraint = constraints[j]) != null && constraint.checkActivation(cluster, castling)) {
                            piecesBitmap |= 1 << constraint.type;
                            ++piecesCount;
                            pieceSet[0] |= 1 << constraint.type;
                            piecePool |= 1 << constraint.type;
                        }
                    }
                }
                // each active constraint spends one move already
                boolean found = piecesCount <= half
                        && searchObstructions(cluster, 0, piecesBitmap, hinders, pieceSet, opIds, castling, half - piecesCount);
                if (found) {
                    if (pieceSet[0] != 0) {
                        int[] sets = hinders.toArray();
                        minCostByType[castling] = 62;
                        for (int set : sets) {
                            int others = (int) pieceSet[0] & ~set;
                            int cost = 0;
                            Arrays.fill(slotCosts, 0);
                            for (int k = 0; k < 8; k++) {
                                if ((set & 1 << k) != 0) {
                                    // a full estimate when a constraint claims the man or an
                                    // operation leaves its partner outside the set, a flat cost
                                    // otherwise
                                    boolean estimate = (piecePool & 1 << k) != 0;
                                    if (!estimate) {
                                        for (int l = 0; l < operations.length; l++) {
                                            Operation op;
                                            if ((opIds[0] & 1L << l) != 0L && ((op = operations[l]).fromSlot == k && (set & 1 << op.toSlot) == 0
                                                    || op.toSlot == k && (set & 1 << op.fromSlot) == 0)) {
                                                estimate = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (estimate) {
                                        slotCosts[k] = estimateCost(k, others & limits[k], cluster, castling);
                                    } else {
                                        // 2 when the man is back on its start square, 1 otherwise
                                        slotCosts[k] = squareOf(cluster, k) == StartPosition.squareTable[side][k] ? 2 : 1;
                                    }
                                    cost += slotCosts[k];
                                }
                            }
                            if (cost + kings.tableMinMoves[castling] - kings.mm <= cluster.remainingMoves) {
                                for (int k = 0; k < 8; k++) {
                                    if (slotCosts[k] < minSlotCosts[k]) {
                                        minSlotCosts[k] = slotCosts[k];
                                    }
                                }
                                if (cost < minCostByType[castling]) {
                                    minCostByType[castling] = cost;
                                }
                            }
                        }
                    } else {
                        // no obstruction at all: this castling costs nothing extra
                        Arrays.fill(minSlotCosts, 0);
                        minCostByType[castling] = 0;
                    }
                    if (minCostByType[castling] + kings.tableMinMoves[castling] < resultEM) {
                        resultEM = minCostByType[castling] + kings.tableMinMoves[castling];
                    }
                }
            }
        }
        result.reservedMoves = resultEM - kings.mm;
        int knownMen = 0;
        for (int i = 0; i < 8; i++) {
            // 0: free, 62: never reached; neither is reported per man
            if (minSlotCosts[i] <= 0 || minSlotCosts[i] >= 62) {
                continue;
            }
            result.targets[i] = minSlotCosts[i];
            result.reservedMoves -= minSlotCosts[i];
            knownMen |= 1 << i;
        }
        // an operation with both men without a cost of their own blocks both
        for (int i = 0; i < operations.length; i++) {
            if ((opIds[0] & 1L << i) != 0L) {
                Operation op = operations[i];
                if ((knownMen & 1 << op.fromSlot) == 0 && (knownMen & 1 << op.toSlot) == 0) {
                    result.manMask |= 1 << op.fromSlot | 1 << op.toSlot;
                }
            }
        }
        for (int i = 1; i < 8; i++) {
            if ((piecePool & 1 << i) != 0 && (knownMen & 1 << i) == 0) {
                result.manMask |= 1 << i;
            }
        }
        for (int i = 0; i < 8; i++) {
            if ((1 << i & result.manMask) != 0) {
                result.partitionMask |= 1 << PieceTypes.PARTITION_OF_MAN[side][i];
            }
        }
        if (result.reservedMoves > 0) {
            result.partitionMask |= 1;
        }
        return result;
    }

    /** The square the man stands on at the end, -1 if unknown. */
    private int squareOf(Pafc cluster, int man) {
        PatternGroup group = cluster.partitions[PieceTypes.PARTITION_OF_MAN[side][man]];
        byte position = group.entries[0].slots[man];
        return position < 0 ? -1 : group.segments[position];
    }

    /**
     * The extra moves the man needs to stand on its square, given the other men of the mask: 62
     * when impossible, 0 when the mask is empty and its constraint is inactive.
     */
    private int estimateCost(int slot, int mask, Pafc state, int castling) {
        int cost = 0;
        int extra = 0;
        if (mask != 0 || constraints[slot] != null && constraints[slot].checkActivation(state, castling)) {
            int current = squareOf(state, slot);
            int baseIndex = slot;
            int start = StartPosition.squareTable[side][slot];
            int target;
            switch (slot) {
                case 0:
                    if (castling == 4 && (mask & 0x52) != 0) {
                        return 62;
                    }
                    if (castling == 2 && (mask & 0xa0) != 0) {
                        return 62;
                    }
                    target = Symbol.bitsTable[side][0][castling];
                    if (castling != 1) {
                        // the castling itself
                        extra = 1;
                    }
                    baseIndex = Symbol.stepA[castling];
                    break;
                case 3:
                    target = Symbol.bitsTable[side][slot][castling];
                    if (castling == 2 && (mask & 0xa0) != 0) {
                        return 62;
                    }
                    baseIndex = Symbol.maskB[castling];
                    break;
                case 2:
                    target = Symbol.bitsTable[side][slot][castling];
                    if (castling == 4 && (mask & 0x52) != 0) {
                        return 62;
                    }
                    baseIndex = Symbol.maskA[castling];
                    break;
                default:
                    target = start;
                    break;
            }
            // the footprints of the other men of the mask on their squares
            ArrayList<Assignment> footprints = new ArrayList<>();
            for (int bit = 0; bit < 8; bit++) {
                if ((mask & 1 << bit) != 0) {
                    int value = squareOf(state, bit);
                    Assignment footprint;
                    if (value >= 0 && (footprint = tables[castling][bit][value]) != null) {
                        footprints.add(footprint);
                    }
                }
            }
            long freeMask = -1L;
            if (constraints[slot] == null || !constraints[slot].checkActivation(state, castling)) {
                Assignment own = tables[castling][slot][current];
                for (Assignment entry : footprints) {
                    int entrySquare = squareOf(state, entry.pieceIndex);
                    int moved = entry.toSquare != entrySquare ? 1 : 0;
                    boolean handled = false;
                    if (castling == 4) {
                        // for these pairs the order along the rank decides
                        if (entry.pieceIndex == 0 && slot == 2) {
                            if (entry.toSquare >= own.toSquare) {
                                freeMask = -1L;
                                break;
                            }
                            handled = true;
                        } else if (entry.pieceIndex == 2 && slot == 0) {
                            if (entry.toSquare <= own.toSquare) {
                                if (moved != 0) {
                                    freeMask &= ~entry.getBitmask();
                                    break;
                                }
                                freeMask = -1L;
                                break;
                            }
                            handled = true;
                        }
                    } else if (castling == 2) {
                        if (entry.pieceIndex == 0 && slot == 3) {
                            if (entry.toSquare <= own.toSquare) {
                                freeMask = -1L;
                                break;
                            }
                            handled = true;
                        } else if (entry.pieceIndex == 3 && slot == 0) {
                            if (entry.toSquare >= own.toSquare) {
                                if (moved != 0) {
                                    freeMask &= ~entry.getBitmask();
                                    break;
                                }
                                freeMask = -1L;
                                break;
                            }
                            handled = true;
                        }
                    }
                    if (!handled) {
                        // the man's way lying within the other's footprint rules it out
                        if (ThreatPatterns.quads[entry.fromSquare][entry.toSquare][target][own.toSquare]) {
                            freeMask = -1L;
                            break;
                        }
                        handled = ThreatPatterns.permutedQuads[entry.toSquare][start][entry.fromSquare][own.toSquare]
                                || ThreatPatterns.permutedQuads[entry.toSquare][target][entry.fromSquare][own.toSquare];
                        if (handled) {
                            if (moved != 0) {
                                freeMask &= ~entry.getBitmask();
                            } else {
                                freeMask = -1L;
                                break;
                            }
                        }
                        if (moved == 0 && (ThreatPatterns.permutedQuads[entry.fromSquare][own.toSquare][entry.toSquare][start]
                                || ThreatPatterns.permutedQuads[entry.fromSquare][own.toSquare][entry.toSquare][target])) {
                            freeMask = -1L;
                            break;
                        }
                        if ((start == own.toSquare || target == own.toSquare) && ThreatPatterns.triples[entry.fromSquare][entry.toSquare][own.toSquare]) {
                            freeMask = -1L;
                            break;
                        }
                    }
                }
            }
            // from the current square to the target under the footprints, plus the castling, less
            // the moves already counted for the current square
            cost += state.pieceGraph.matrices[Symbol.lengthsA[slot]].distanceTo(current, target, (java.util.ArrayList) footprints, freeMask);
            cost += extra;
            cost -= state.pieceGraph.entries[baseIndex].distanceFrom(current);
        }
        return cost;
    }

    /**
     * Branches over the applicable operations in order: leave it, obstruct its first man, its
     * second, or both; each obstruction spends one of maxObstructions. Every complete mask is
     * added once to hinders. Returns whether any mask was recorded.
     */
    private boolean searchObstructions(Pafc pafc, int start, int obstruction, IntList hinders, long[] pieceSet, long[] opIds,
            int castling, int maxObstructions) {
        boolean found = false;
        Operation operation = null;
        int index = 0;
        for (int j = start; j < operations.length; j++) {
            Operation candidate;
            if ((candidate = operations[j]).isApplicable(pafc, castling) && (!candidate.isExtended() || hasCost(candidate, pafc, castling))) {
                operation = candidate;
                index = j;
                opIds[0] |= 1L << index;
                break;
            }
        }
        if (operation == null) {
            if (obstruction != 0) {
                hinders.addUnique(obstruction);
            }
            return true;
        }
        boolean fromBlocked = (obstruction & 1L << operation.fromSlot) != 0L;
        boolean toBlocked = (obstruction & 1L << operation.toSlot) != 0L;
        boolean last = index == operations.length - 1;
        // an operation already touching the mask is satisfied
        if (toBlocked || fromBlocked) {
            found = true;
            if (last) {
                hinders.addUnique(obstruction);
            } else {
                searchObstructions(pafc, index + 1, obstruction, hinders, pieceSet, opIds, castling, maxObstructions);
            }
        }
        if (maxObstructions > 0) {
            if (!fromBlocked) {
                pieceSet[0] |= 1 << operation.toSlot;
                if (last) {
                    found = true;
                    hinders.addUnique(obstruction | 1 << operation.fromSlot);
                } else {
                    found |= searchObstructions(pafc, index + 1, obstruction | 1 << operation.fromSlot, hinders, pieceSet, opIds, castling,
                            maxObstructions - 1);
                }
            }
            if (!toBlocked) {
                pieceSet[0] |= 1 << operation.fromSlot;
                if (last) {
                    found = true;
                    hinders.addUnique(obstruction | 1 << operation.toSlot);
                } else {
                    found |= searchObstructions(pafc, index + 1, obstruction | 1 << operation.toSlot, hinders, pieceSet, opIds, castling,
                            maxObstructions - 1);
                }
            }
            // both ends cost two
            if (!fromBlocked && !toBlocked && maxObstructions > 1) {
                if (last) {
                    found = true;
                    hinders.addUnique(obstruction | 1 << operation.fromSlot | 1 << operation.toSlot);
                } else {
                    found |= searchObstructions(pafc, index + 1, obstruction | 1 << operation.fromSlot | 1 << operation.toSlot, hinders,
                            pieceSet, opIds, castling, maxObstructions - 2);
                }
            }
        }
        return found;
    }

    /** An operation off the back rank counts only if moving its first man costs something. */
    private boolean hasCost(Operation operation, Pafc pafc, int castling) {
        return estimateCost(operation.fromSlot, 1 << operation.toSlot, pafc, castling) > 0;
    }

    /** Whether any value was set since the last call; all are reset to 0. */
    public boolean refresh() {
        boolean changed = manMask != 0 || partitionMask != 0 || reservedMoves > 0;
        manMask = 0;
        partitionMask = 0;
        reservedMoves = 0;
        return changed;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MBOA (minEM=" + reservedMoves + ")\n  ");
        for (Operation operation : operations) {
            sb.append(operation).append("\n  ");
        }
        for (CmoConstraint constraint : constraints) {
            if (constraint != null) {
                sb.append(constraint).append("\n  ");
            }
        }
        return sb.toString();
    }
}
