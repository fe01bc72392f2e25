/*
 * Estimates how many extra moves a position needs from a set of operations and per-slot
 * constraints. evaluate walks each node type set in the cluster's phase flags. For each one,
 * searchObstructions lists the sets of operation end slots that fit the spare move budget, and
 * each slot in a set is priced with estimateCost or a flat 1 or 2. The cheapest set that fits
 * gives minCost. Per-slot minima and unpriced operation ends become minCostByMt and blockingMt in
 * the returned Result. The opIds and piecePool bitsets build up across node types during the walk
 * and are read after it.
 */
package ch.alnono.cmo;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.bits.LongHolder2;
import ch.alnono.commons.moves.PieceSet;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The public counters are left alone by evaluate; consumeChanges reads them and resets them.
 */
public class Mboa {

        /**
         * Row index into PARTITION_OF_MAN, StartPosition.squareTable, Symbol.bitsTable and
         * Squares.allMask; slot indexes 0 to 7 are looked up under it.
         */
        private final int size;
        /**
         * Per-slot mask applied to the other touched slots before estimateCost prices slot k, so
         * limits[k] picks which of them count for k; evaluate reads 8 entries.
         */
        private final int[] limits;
        /**
         * Scanned in index order by searchObstructions. Bit l of opIds stands for operations[l],
         * and a long shift wraps at 64, so bits are distinct only for the first 64 entries.
         */
        private Operation[] operations;
        /**
         * Indexed by slot, with null entries skipped. evaluate checks entries from index 1 up and
         * sets bit constraint.type, while estimateCost reads constraints[slot] directly, including
         * slot 0.
         */
        private CmoConstraint[] constraints;
        /**
         * Indexed [moveType][slot][symbol] to fetch a slot's FeaturePoint; a null entry adds
         * nothing to the list passed to distanceTo.
         */
        private FeaturePoint[][][] tables;
        /**
         * Reported and zeroed by consumeChanges and printed by toString; evaluate does not write
         * them.
         */
        public int minEM;
        public int acceptedMt;
        public int rejectedMt;

        public Mboa(int dimension, int[] ceilingSize, Operation[] operations, CmoConstraint[] cmoConstraints,
                FeaturePoint[][][] dynamicTable) {
            this.size = dimension;
            this.limits = ceilingSize;
            this.operations = operations;
            this.constraints = cmoConstraints;
            this.tables = dynamicTable;
        }

        /**
         * Each node type that succeeds contributes minCostByType[nodeId] + tableMinMoves[nodeId].
         * The smallest sum, less layout.mm, becomes minCost before per-slot costs are split off.
         * Scratch state is allocated fresh on each call.
         */
        public final Result evaluate(Pafc cluster) {
            Result result = new Result();
            // 62 marks a cost that was not reached
            int resultEM = 62;

            PatternGroup layout = cluster.partitions[0];

            // Indexed by nodeId, so node ids from MoveTables.bitFlags must stay below 5; entries
            // for types never processed stay 0.
            int[] minCostByType = new int[5];
            // Distinct obstruction bitmasks, one bit per slot, produced by searchObstructions for
            // the current node type.
            IntList hindersList = new IntList(100);
            // pieceSet1 is reset for each node type, but piecePool keeps growing across all of
            // them and is read after the loop to mark constrained slots as blocking.
            PieceSet pieceSet1 = new PieceSet();
            PieceSet piecePool = new PieceSet();
            // Records which operations searchObstructions found applicable, over every node type;
            // never cleared inside the loop.
            LongHolder2 opIds = LongHolder2.zero();
            int[] slotCosts = new int[8];

            int[] minSlotCosts;
            // Every slot starts at the sentinel so elementwise minima can only fall; a slot still
            // at 62 afterwards is skipped when costs are split out.
            Arrays.fill(minSlotCosts = new int[8], 62);
            int[] avail1;
            int availLen = (avail1 = MoveTables.bitFlags).length;
            for (int mtRow = 0; mtRow < availLen; mtRow++) {
                int nodeId = avail1[mtRow];
                if ((cluster.phaseFlags & nodeId) != 0) {
                    // Spare moves for this node type: remaining moves minus how far its table
                    // minimum exceeds mm. For example, remainingMoves 10, tableMinMoves 6 and mm 2
                    // give half 6.
                    int half = cluster.remainingMoves - (layout.tableMinMoves[nodeId] - layout.mm);

                    pieceSet1.bits = 0;
                    hindersList.clear();
                    int piecesBitmap = 0;
                    int piecesCount = 0;
                    // Node type 1 takes no constraints, so its search starts from an empty set.
                    if (nodeId != 1) {
                        for (int j = 1; j < this.constraints.length; j++) {
                            CmoConstraint constraint;
                            if ((constraint = this.constraints[j]) != null && constraint.checkActivation(cluster, nodeId)) {
                                // Each active constraint forces its slot into every obstruction
                                // set and uses one unit of the budget. Two constraints of the same
                                // type set one bit but count twice.
                                piecesBitmap |= 1 << constraint.type;
                                ++piecesCount;
                                pieceSet1.bits |= 1 << constraint.type;
                                piecePool.bits |= 1 << constraint.type;
                            }
                        }
                    }
                    // Constraints alone over budget make this node type fail. Otherwise the search
                    // may add at most half - piecesCount more slots; half 6 with two constraints
                    // leaves 4.
                    boolean flag = piecesCount <= half
                            ? searchObstructions(cluster, 0, piecesBitmap, hindersList, pieceSet1, opIds, nodeId, half - piecesCount)
                            : false;
                    if (flag) {
                        // pieceSet1 is nonzero when a constraint fired or the search branched on
                        // an operation end; if neither happened, the else branch prices the node
                        // type at zero.
                        if (pieceSet1.bits != 0) {
                            int[] intList = hindersList.toArray();
                            // Reset to the sentinel so only sets that fit the move budget below
                            // can lower it.
                            minCostByType[nodeId] = 62;
                            for (int intListIndex = 0; intListIndex < intList.length; intListIndex++) {
                                int piecesList = intList[intListIndex];
                                // Touched slots outside this set. For example, pieceSet1 0b1011
                                // and set 0b0011 give 0b1000.
                                int piecesListOther = pieceSet1.bits & (piecesList ^ 0xFFFFFFFF);
                                int curtCost = 0;
                                Arrays.fill(slotCosts, 0);
                                for (int k = 0; k < 8; k++) {
                                    if ((piecesList & 1 << k) != 0) {
                                        int piecesListBits = piecesList;
                                        int removedSquare = k;
                                        // A slot gets a full estimate when a constraint forced it,
                                        // or when some found operation links it to a slot outside
                                        // the set; otherwise it takes a flat cost.
                                        boolean flag2 = ((piecesBitmap & 1 << removedSquare) != 0);
                                        if (!flag2) {
                                            for (int l = 0; l < this.operations.length; l++) {
                                                Operation op;
                                                if ((opIds.bits & 1L << l) != 0L && ((op = this.operations[l]).fromSquare == removedSquare &&
                                                        (piecesListBits & 1 << op.toSquare) == 0 || (op
                                                        .toSquare == removedSquare && (piecesListBits & 1 << op.fromSquare) == 0))) {
                                                    flag2 = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (flag2) {
                                            slotCosts[k] = estimateCost(k, piecesListOther & this.limits[k], cluster, nodeId);
                                        } else {
                                            PatternGroup pass;
                                            byte posKeyIndex;
                                            int posKeyValue;
                                            // Flat cost: 2 while the slot's symbol equals its
                                            // start square, else 1. A slot with no position reads
                                            // as symbol -1.
                                            if ((posKeyValue = (posKeyIndex = (pass = cluster.partitions[PieceTypes.PARTITION_OF_MAN[this.size][k]]).entries[0].positions[k])
                                                    < 0 ? -1 : pass.symbols[posKeyIndex]) == StartPosition.squareTable[this.size][k]) {
                                                slotCosts[k] = 2;
                                            } else
                                                slotCosts[k] = 1;
                                        }
                                        curtCost += slotCosts[k];
                                    } else
                                        slotCosts[k] = 0;
                                }
                                // Sets whose total would overrun remainingMoves update neither the
                                // per-slot nor the per-type minima.
                                if (curtCost + layout.tableMinMoves[nodeId] - layout.mm <= cluster.remainingMoves) {
                                    // Per-slot minima are taken independently over all sets and
                                    // node types, so they need not come from the same set.
                                    for (int k = 0; k < 8; k++) {
                                        if (slotCosts[k] < minSlotCosts[k])
                                            minSlotCosts[k] = slotCosts[k];
                                    }
                                    if (curtCost < minCostByType[nodeId]) {
                                        minCostByType[nodeId] = curtCost;
                                    }
                                }
                            }
                        } else {
                            // No conflict to resolve here: every slot minimum drops to 0, so no
                            // slot cost is split off later, since only values from 1 to 61 are
                            // recorded.
                            Arrays.fill(minSlotCosts, 0);
                            minCostByType[nodeId] = 0;
                        }
                        // Keeps the cheapest total over node types. A type whose sets all overran
                        // stays at 62 plus its table minimum, which cannot undercut resultEM's
                        // starting 62 while that minimum is non-negative.
                        if (minCostByType[nodeId] + layout.tableMinMoves[nodeId] < resultEM)
                            resultEM = minCostByType[nodeId] + layout.tableMinMoves[nodeId];
                    }
                }
            }

            // For example, resultEM 9 and mm 2 give 7; a slot minimum of 2 at slot 3 then moves
            // into minCostByMt[3] and leaves minCost 5.
            result.minCost = resultEM - layout.mm;
            int knownMT = 0;
            for (int i = 0; i < 8; i++) {
                // Zero means free and 62 means never priced, so neither value is recorded or
                // subtracted.
                if (minSlotCosts[i] <= 0 || minSlotCosts[i] >= 62) continue;
                result.minCostByMt[i] = minSlotCosts[i];
                result.minCost -= minSlotCosts[i];
                knownMT |= 1 << i;
            }
            // A found operation with neither end slot recorded marks both ends as blocking.
            for (int i = 0; i < this.operations.length; i++) {
                if ((opIds.bits & 1L << i) != 0L) {
                    Operation op = this.operations[i];
                    if ((knownMT & 1 << op.fromSquare) == 0 && (knownMT & 1 << op.toSquare) == 0)
                        result.blockingMt |= 1 << op.fromSquare | 1 << op.toSquare;
                }
            }
            // Constrained slots with no recorded cost are blocking too; slot 0 is not checked
            // here.
            for (int i = 1; i < 8; i++) {
                if ((piecePool.bits & 1 << i) != 0 && (knownMT & 1 << i) == 0)
                    result.blockingMt |= 1 << i;
            }
            // Sets one flag bit for each partition that contains a blocking slot.
            for (int i = 0; i < 8; i++) {
                if ((1 << i & result.blockingMt) != 0)
                    result.flags |= 1 << PieceTypes.PARTITION_OF_MAN[this.size][i];
            }
            // Any positive remaining cost ends with flag bit 0 set, either here or earlier through
            // a blocking slot in partition 0.
            if (result.minCost > 0 && (result.flags & 0x1) == 0) {
                int[] avail2 = MoveTables.bitFlags;
                // the scan below does not change the result; the flag is always set
                for (int x : avail2) {
                    if ((cluster.phaseFlags & x) != 0 && minCostByType[x] != 62 && layout.mm != layout.tableMinMoves[x]) {
                        break;
                    }
                }
                result.flags |= 1;
                return result;
            }

            return result;
        }

        /**
         * Returns 0 when the mask is empty and the slot's own constraint is inactive. Otherwise it
         * returns distanceTo from the current symbol to a target, plus any extra move, minus the
         * baseline distanceFrom of entries[baseIndex]. distanceTo runs under a square mask
         * narrowed by the masked slots' FeaturePoints. moveType is the node type from evaluate.
         */
        private int estimateCost(int slot, int mask, Pafc state, int moveType) {
            assert (moveType == 1 || moveType == 2 || moveType == 4);
            int i = 0;
            int extra = 0;
            if (mask != 0 || (this.constraints[slot] != null && this.constraints[slot].checkActivation(state, moveType))) {
                PatternGroup pass;
                byte pos;
                // The slot's current symbol, or -1 when it has no position.
                int current = ((pos = (pass = state.partitions[PieceTypes.PARTITION_OF_MAN[this.size][slot]]).entries[0].positions[slot]) < 0) ? -1 : pass.symbols[pos];
                int baseIndex = slot;
                int start = StartPosition.squareTable[this.size][slot];
                int target;
                // Slots 0, 2 and 3 get a target and baseline row chosen by moveType; every other
                // slot aims at its start square and uses its own index as baseline row.
                switch (slot) {
                    case 0:
                        // Slot 0 returns the not-reached cost 62 for moveType 4 when the mask
                        // overlaps 0x52, and for moveType 2 when it overlaps 0xa0.
                        if (moveType == 4 && (mask & 0x52) != 0) {
                            return 62;
                        }
                        if (moveType == 2 && (mask & 0xa0) != 0) {
                            return 62;
                        }
                        target = Symbol.bitsTable[this.size][0][moveType];
                        // Slot 0 adds one move for moveType 2 or 4, none for 1.
                        if (moveType != 1) {
                            extra = 1;
                        }
                        baseIndex = Symbol.stepA[moveType];
                        break;
                    case 3:
                        target = Symbol.bitsTable[this.size][slot][moveType];
                        if (moveType == 2 && (mask & 0xa0) != 0) {
                            return 62;
                        }
                        baseIndex = Symbol.maskB[moveType];
                        break;
                    case 2:
                        target = Symbol.bitsTable[this.size][slot][moveType];
                        if (moveType == 4 && (mask & 0x52) != 0) {
                            return 62;
                        }
                        baseIndex = Symbol.maskA[moveType];
                        break;
                    default:
                        target = start;
                        break;
                }


                ArrayList<FeaturePoint> arrayList = new ArrayList<>();
                FeaturePoint featurePoint = null;
                // Collects the FeaturePoint of each masked slot at its current symbol; these feed
                // distanceTo and the checks below.
                for (int bit = 0; bit < 8; bit++) {
                    if ((mask & 1 << bit) != 0) {
                        PatternGroup pass1;
                        byte pos1 = (pass1 = state.partitions[PieceTypes.PARTITION_OF_MAN[this.size][bit]]).entries[0].positions[bit];
                        int value = (pos1 < 0) ? -1 : pass1.symbols[pos1];
                        if ((featurePoint = this.tables[moveType][bit][value]) != null)
                            arrayList.add(featurePoint);
                    }
                }


                // Starts with all 64 bits set. An entry either clears its own bitmask or replaces
                // the mask with Squares.allMask. Every allMask assignment ends the loop, as does a
                // bitmask clear in the paired cases.
                long freeMask = -1L;
                // When the slot's own constraint is active, the per-entry checks are skipped and
                // allMask is used directly.
                if (constraints[slot] == null || !constraints[slot].checkActivation(state, moveType)) {
                    FeaturePoint featurePoint1 = this.tables[moveType][slot][current];
                    for (FeaturePoint entry : arrayList) {
                        PatternGroup pass1;
                        byte pos1;
                        int color = ((pos1 = (pass1 = state.partitions[PieceTypes.PARTITION_OF_MAN[this.size][entry.pieceIndex]]).entries[0].positions[entry.pieceIndex]) < 0) ? -1 : pass1.symbols[pos1];
                        // 1 when the entry's destination differs from the symbol its slot holds
                        // now.
                        int moved = (entry.toSquare != color) ? 1 : 0;

                        boolean handled = false;
                        // Paired slots per moveType are decided by comparing destination squares
                        // in one direction. A pair that passes is marked handled and skips the
                        // general checks.
                        if (moveType == 4) {
                            if (entry.pieceIndex == 0 && slot == 2) {
                                if (entry.toSquare >= featurePoint1.toSquare) {
                                    freeMask = Squares.allMask[this.size];
                                    break;
                                }
                                handled = true;
                            } else if (entry.pieceIndex == 2 && slot == 0) {
                                if (entry.toSquare <= featurePoint1.toSquare) {
                                    if (moved != 0) {
                                        freeMask &= (entry.getBitmask() ^ 0xFFFFFFFFFFFFFFFFL);
                                        break;
                                    }
                                    freeMask = Squares.allMask[this.size];
                                    break;
                                }
                                handled = true;
                            }
                        } else if (moveType == 2) {
                            // Mirrors the moveType 4 pairs, with slot 3 in place of slot 2 and the
                            // comparisons reversed.
                            if (entry.pieceIndex == 0 && slot == 3) {
                                if (entry.toSquare <= featurePoint1.toSquare) {
                                    freeMask = Squares.allMask[this.size];
                                    break;
                                }
                                handled = true;
                            } else if (entry.pieceIndex == 3 && slot == 0) {
                                if (entry.toSquare >= featurePoint1.toSquare) {
                                    if (moved != 0) {
                                        freeMask &= (entry.getBitmask() ^ 0xFFFFFFFFFFFFFFFFL);
                                        break;
                                    }
                                    freeMask = Squares.allMask[this.size];
                                    break;
                                }
                                handled = true;
                            }
                        }


                        if (!handled) {
                            // General case: a quads or triples hit yields allMask. A permutedQuads
                            // hit clears a moved entry's bitmask and lets the checks continue, but
                            // gives an unmoved entry allMask.
                            boolean blocked = ThreatPatterns.quads[entry.fromSquare][entry.toSquare][target][featurePoint1.toSquare];
                            if (blocked) {
                                freeMask = Squares.allMask[this.size];
                                break;
                            }
                            handled = (ThreatPatterns.permutedQuads[entry.toSquare][start][entry.fromSquare][featurePoint1.toSquare] || ThreatPatterns.permutedQuads[entry.toSquare][target][entry.fromSquare][featurePoint1.toSquare]);
                            if (handled) {
                                if (moved != 0) {
                                    freeMask &= (entry.getBitmask() ^ 0xFFFFFFFFFFFFFFFFL);
                                } else {
                                    freeMask = Squares.allMask[this.size];
                                    break;
                                }
                            }
                            // Only unmoved entries reach this reversed lookup against the slot's
                            // start and target.
                            if (moved == 0 && (ThreatPatterns.permutedQuads[entry.fromSquare][featurePoint1.toSquare][entry.toSquare][start] || ThreatPatterns.permutedQuads[entry.fromSquare][featurePoint1.toSquare][entry.toSquare][target])) {
                                freeMask = Squares.allMask[this.size];
                                break;
                            }
                            // Applies only when the slot's destination is its start or its target
                            // square.
                            handled = ((start == featurePoint1.toSquare || target == featurePoint1.toSquare) && ThreatPatterns.triples[entry.fromSquare][entry.toSquare][featurePoint1.toSquare]);
                            if (handled) {
                                freeMask = Squares.allMask[this.size];
                                break;
                            }
                        }
                    }
                } else {
                    freeMask = Squares.allMask[this.size];
                }
                // Uses the cost table chosen by Symbol.lengthsA[slot]. For example, distanceTo 5,
                // extra 1 and distanceFrom 3 give 3.
                i += state.tables.costTables[Symbol.lengthsA[slot]].distanceTo(current, target, arrayList, freeMask);
                i += extra;
                i -= state.tables.entries[baseIndex].distanceFrom(current);
            }

            return i;
        }

        /**
         * Depth-first over the operations from start. It finds the next applicable one, records it
         * in opIds, and branches on which end slots to add to obstructionPoint, each added slot
         * costing one unit of maxObstructions. Each set completed past the last operation goes
         * once into hindersList. Returns true when some branch completed. pieceList carries the
         * node type as the activation.
         */
        private boolean searchObstructions(Pafc pafcColor, int start, int obstructionPoint, IntList hindersList, PieceSet pieceMPA, LongHolder2 opIds, int pieceList, int maxObstructions) {
            boolean found = false;

            Operation operation = null;
            int index = 0;
            for (int j = start; j < this.operations.length; j++) {
                Operation candidate;
                // Operations failing isApplicable are skipped; an extended one also needs hasCost
                // to find a positive cost for its from slot.
                if ((candidate = this.operations[j]).isApplicable(pafcColor, pieceList) && (!candidate.isExtended() || hasCost(candidate, pafcColor, pieceList))) {
                    operation = candidate;
                    index = j;
                    opIds.bits |= 1L << index;
                    break;
                }
            }

            // No operation is left, so the set is complete; an empty set is not stored but still
            // counts as success.
            if (operation == null) {
                if (obstructionPoint != 0) {
                    hindersList.addUnique(obstructionPoint);
                }
                found = true;
                return found;
            }

            boolean fromBlocked = ((obstructionPoint & 1L << operation.fromSquare) != 0L);
            boolean toBlocked = ((obstructionPoint & 1L << operation.toSquare) != 0L);
            boolean last = (index == this.operations.length - 1);

            // An end already in the set needs no new slot, so the search goes on with the set
            // unchanged; adding the other end may still be tried below.
            if (toBlocked || fromBlocked) {
                found = true;

                if (last) {
                    hindersList.addUnique(obstructionPoint);
                } else {
                    searchObstructions(pafcColor, index + 1, obstructionPoint, hindersList, pieceMPA, opIds, pieceList, maxObstructions);
                }
            }

            // With no budget left and neither end in the set, found stays false and this path
            // yields no set.
            if (maxObstructions > 0) {

                if (!fromBlocked) {
                    // Adding the from slot marks the to slot in pieceMPA, and the reverse holds
                    // below; evaluate reads pieceMPA as the touched slots.
                    pieceMPA.bits |= 1 << operation.toSquare;
                    if (last) {
                        found = true;
                        // For example, a last operation with from slot 1, to slot 5, an empty set
                        // and budget 2 stores 0b10, 0b100000 and 0b100010.
                        hindersList.addUnique(obstructionPoint | 1 << operation.fromSquare);
                    } else {
                        boolean sub = searchObstructions(pafcColor, index + 1, obstructionPoint | 1 << operation.fromSquare, hindersList, pieceMPA, opIds, pieceList, maxObstructions - 1);
                        found |= sub;
                    }
                }

                if (!toBlocked) {
                    pieceMPA.bits |= 1 << operation.fromSquare;
                    if (last) {
                        found = true;
                        hindersList.addUnique(obstructionPoint | 1 << operation.toSquare);
                    } else {
                        boolean sub = searchObstructions(pafcColor, index + 1, obstructionPoint | 1 << operation.toSquare, hindersList, pieceMPA, opIds, pieceList, maxObstructions - 1);
                        found |= sub;
                    }
                }

                // Taking both ends costs two units, so it needs maxObstructions above 1.
                if (!fromBlocked && !toBlocked && maxObstructions > 1) {
                    if (last) {
                        found = true;
                        hindersList.addUnique(obstructionPoint | 1 << operation.fromSquare | 1 << operation.toSquare);
                    } else {
                        boolean sub = searchObstructions(pafcColor, index + 1, obstructionPoint | 1 << operation.fromSquare | 1 << operation.toSquare, hindersList, pieceMPA, opIds, pieceList, maxObstructions - 2);
                        found |= sub;
                    }
                }
            }

            return found;
        }

        /**
         * Prices the from slot with only the to slot masked, using the node type as moveType. Any
         * positive estimate counts, including the not-reached 62.
         */
        private boolean hasCost(Operation operation, Pafc pafcColor, int pieceList) {
            int resultCost;
            if ((resultCost = estimateCost(operation.fromSquare, 1 << operation.toSquare, pafcColor, pieceList)) > 0) {
                return true;
            }
            return false;
        }

        /**
         * Returns true if either counter is nonzero or minEM is positive, then zeroes all three,
         * so a second call in a row returns false; a negative minEM alone reports false.
         */
        public final boolean consumeChanges() {
            boolean changed = (this.acceptedMt != 0 || this.rejectedMt != 0 || this.minEM > 0) ? true : false;
            this.acceptedMt = 0;
            this.rejectedMt = 0;
            this.minEM = 0;
            return changed;
        }


        /**
         * Each operation, then each non-null constraint, goes on its own indented line.
         */
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder("MBOA (minEM=" + this.minEM + ")\n  ");
            for (Operation operation : this.operations)
                stringBuilder.append(operation.toString()).append("\n  ");
            for (CmoConstraint cmoConstraint : this.constraints) {
                if (cmoConstraint != null)
                    stringBuilder.append(cmoConstraint).append("\n  ");
            }
            return stringBuilder.toString();
        }
    }
