/*
 * Derives a list of movement events from a per-unit path table for both sides, checks each event
 * against earlier ones for crossing or overlapping segments, and repeats until the count of spare
 * moves settles. setTable must run before solve, because solve, evaluate and conflictsBetween all
 * read the table, and the builder is handed the same table. solve clears the shared EventList,
 * fills it from pawn paths, special-square cases, blocked squares, restriction bits and fixed
 * moves, and applies both distance tables to it. evaluate then writes each side's spare moves into
 * state.spareMoves. A loop then adds further events, lets the builder extend the list, and
 * re-evaluates; it ends when no events were added or both spare counts are unchanged. solve
 * returns false when addEvent reports a conflict or a side's spare count goes negative.
 */
package ch.alnono.search;

import ch.alnono.commons.Colors;
import ch.alnono.commons.board.Ranks;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.collections.ListNode;
import ch.alnono.commons.collections.ObjectList;
import ch.alnono.commons.collections.mutable.LongHolder;
import ch.alnono.commons.geometry.Crossings;
import ch.alnono.commons.geometry.Segments;
import ch.alnono.commons.geometry.Steps;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.units.UnitTypes;
import ch.alnono.core.model.events.Event;
import ch.alnono.core.model.events.EventList;
import ch.alnono.core.problem.layout.Layout;
import ch.alnono.search.paths.model.node.PathNode;
import ch.alnono.search.paths.model.node.UnitPath;
import ch.alnono.search.paths.model.table.PathTable;
import ch.alnono.search.solver.distance.table.DistanceTable;
import ch.alnono.search.solver.route.builder.EventBuilder;
import ch.alnono.search.solver.route.moves.Move;
import ch.alnono.search.solver.route.moves.MoveList;

public final class RouteSolver {
    private final Layout layout;
    private final SearchState state;
    private final EventList events;
    private final EventBuilder builder;
    /**
     * Chosen once in the constructor; it enables contact events in needsContactEvent and lets the
     * backward walk in solve handle paths longer than two nodes.
     */
    private final boolean expensiveCollision;
    /**
     * Null until setTable is called; every read in solve, evaluate and conflictsBetween assumes it
     * is set.
     */
    private PathTable table;

    public RouteSolver(Layout layout, SearchState state, AlnonoParameters alnonoParameters) {
        this.layout = layout;
        this.state = state;
        // True when the mode is "on", or when it is "default" and the stipulation has at least 28
        // moves. For example, "default" with 30 moves gives true and "default" with 27 gives
        // false; any other string gives false. Calling equals on the mode throws if the mode is
        // null.
        this.expensiveCollision = alnonoParameters.expensiveCollisionDetectionMode.equals("on") || ((alnonoParameters.expensiveCollisionDetectionMode.equals("default")) && layout.spec.stipulation.moveCount() >= 28);
        this.events = new EventList();
        this.builder = new EventBuilder(layout);
    }

    /**
     * Gives the builder the same table, so the events it builds in solve follow the paths this
     * class reads.
     */
    public void setTable(PathTable table) {
        this.table = table;
        this.builder.table = table;
    }

    /**
     * Resets only the builder; the event list remains until the next solve clears it.
     */
    public void flush() {
        this.builder.reset();
    }

    /**
     * The listener is passed only to the first evaluate call, so it records each path step as it
     * stood before that call raised it. Later re-evaluations pass null.
     */
    public boolean solve(ChangeListener listener) {
        // Running bitboard of the squares covered by every conflict-checked event so far. addEvent
        // runs the full hasConflict scan only when a new segment touches one of these squares.
        LongHolder tmpConflict = new LongHolder(0L);

        // Build fixed-segment events
        this.events.clear();
        // First pass over units 8 to 15 of both sides. It handles only paths that end with their
        // start code and either stay uncaptured or are taken by an opponent unit of index 8 or
        // higher.
        for (int side = 0; side <= 1; side++) {
            for (int col = 8; col <= 15; col++) {
                // A set bit col in removedUnits[side] means the unit has no path to examine.
                if ((this.layout.removedUnits[side] & (1 << col)) != 0)
                    continue;
                UnitPath tableEvent = this.table.get(side, col);
                // Paths that finish with a different end code than their start code are left to
                // later stages.
                if (tableEvent.endCode() != tableEvent.startCode())
                    continue;
                ListNode last = tableEvent.last();
                int toId = ((PathNode)last.value).square;

                // A capturer of -1 means the path is not captured; every branch of this case ends
                // in the continue below.
                if (tableEvent.capturer() == -1) {
                    // End event
                    ListNode first = tableEvent.first();
                    int fromId = ((PathNode)first.value).square;
                    // Diagonal target: a one-rank difference gives track flag 1, and any larger
                    // rank distance gives 4. For example, a move from rank 2 to rank 3 gives 1,
                    // and a move from rank 2 to rank 5 gives 4.
                    if ((Steps.diagonal[fromId] & (1L << toId)) != 0) {
                        if (!this.addEvent(side, 6, col, fromId, toId, tmpConflict, -1, Math.abs(Squares.rank[fromId] - Squares.rank[toId]) == 1 ? 1 : 4, ((PathNode)last.value).step.detail.mask)) {
                            return false;
                        }
                    } else if ((Steps.straight[fromId] & (1L << toId)) != 0) {
                        // Skip paths that leave the starting file
                        boolean incorrectEvent = false;
                        // Reuses first as a cursor starting at the second node; any node off the
                        // starting file makes the whole path ineligible.
                        for (first = tableEvent.first().next(); first != null; first = first.next()) {
                            int pathId = ((PathNode)first.value).square;
                            if (Squares.file[pathId] != Squares.file[fromId]) {
                                incorrectEvent = true;
                                break;
                            }
                        }
                        if (incorrectEvent) continue;
                        // Add external end event
                        int numTracks = 0;
                        int typeEvent = 6;
                        // Two-rank advance: flag 4 when there is a node between first and last, or
                        // when the first step carries flag bit 4; otherwise flag 2. Other
                        // distances give 1 for a single rank and 4 for more than one.
                        if (Math.abs(Squares.rank[fromId] - Squares.rank[toId]) == 2) {
                            numTracks = tableEvent.first().next() != tableEvent.last() || (((PathNode)tableEvent.first().value).step.flags & 4) != 0 ? 4 : 2;
                        } else {
                            numTracks = Math.abs(Squares.rank[fromId] - Squares.rank[toId]) == 1 ? 1 : 4;
                        }
                        if (!this.addEvent(side, typeEvent, col, fromId, toId, tmpConflict, -1, numTracks, ((PathNode)last.value).step.detail.mask)) {
                            return false;
                        }
                    } else if (this.needsContactEvent(tableEvent, fromId, toId)) {
                        // Add external contact event
                        this.addContactEvent(side, col, fromId, Squares.at[Squares.rank[toId] - Ranks.forward[side]][Squares.file[fromId]], toId, 0, 6);
                    }
                    // Uncaptured paths never fall through to the capture handling below, even when
                    // none of the branches added an event.
                    continue;
                }
                // Captures by opponent units 0 to 7, and excluded paths, are skipped here.
                if (tableEvent.capturer() < 8 || tableEvent.isExcluded()) continue;
                int contactSide = Colors.opposite[side];
                UnitPath tableCont = this.table.get(contactSide, tableEvent.capturer());
                // The capturing path must itself be uncaptured and end with a code of at most 15.
                if (tableCont.capturer() != -1 || tableCont.endCode() > 15) continue;
                ListNode first = tableEvent.first();
                int fromId = ((PathNode)first.value).square;
                int contToId = ((PathNode)tableCont.last().value).square;
                // Both paths end on the same square, so the capture happens at this unit's final
                // square.
                if (toId == contToId) {
                    // The unit did not move before being captured, so the event covers only its
                    // start square, with flag 4 and no speed mask.
                    if (fromId == toId) {
                        if (!this.addEvent(side, 6, col, fromId, toId, tmpConflict, -1, 4, 0L)) {
                            return false;
                        }
                        continue;
                    }
                    // A target that is neither straight nor diagonal from the start can at most
                    // produce a contact event.
                    if ((Steps.straight[fromId] & (1L << toId)) == 0
                            && (Steps.diagonal[fromId] & (1L << toId)) == 0) {
                        if (this.needsContactEvent(tableEvent, fromId, toId)) {
                            // Add external contact event
                            this.addContactEvent(side, col, fromId, Squares.at[Squares.rank[toId] - Ranks.forward[side]][Squares.file[fromId]], toId, 6, 6);
                        }
                        continue;
                    }
                    // Flag 4 when the path has more than one move; otherwise 2 when the square
                    // indices differ by exactly 2, else 1.
                    if (!this.addEvent(side, 6, col, fromId, toId, tmpConflict, -1, tableEvent.moveCount() > 1 ? 4 : (Math.abs(fromId - toId) == 2) ? 2 : 1, ((PathNode)tableEvent.last().value).step.detail.mask)) {
                        return false;
                    }
                    continue;
                }
                // The capturer's final square must lie on the line from this unit's start to its
                // end, or no event is added.
                if (!Crossings.onPath[fromId][toId][contToId]) continue;
                if ((Steps.diagonal[fromId] & (1L << toId)) != 0) {
                    // Diagonal case: flags 20 with a zero mask; a conflict stops solve.
                    if (this.addEvent(side, 6, col, fromId, toId, tmpConflict, -1, 20, 0L)) continue;
                    return false;
                }
                if ((Steps.straight[fromId] & (1L << toId)) == 0) continue;
                boolean incorrectEvent = false;
                // As above, every later node must stay on the starting file.
                for (first = tableEvent.first().next(); first != null; first = first.next()) {
                    int pathId = ((PathNode)first.value).square;
                    if (Squares.file[pathId] == Squares.file[fromId]) continue;
                    incorrectEvent = true;
                    break;
                }
                if (incorrectEvent) continue;
                // Check the capturing path from the node that meets this pawn onwards
                int numTracks = 0;
                // Walks the capturer's path from its second node up to the node that captures this
                // unit. From there, bit 0x10 is set if more nodes follow, and every remaining node
                // must lie on this unit's starting file.
                ListNode contFirst = tableCont.first().next();
                while (true) {
                     if (contFirst == null || ((PathNode)contFirst.value).unit == col) {
                        if (contFirst.next() != null) {
                            numTracks |= 0x10;
                        }
                        while (contFirst != null) {
                            if (Squares.file[((PathNode)contFirst.value).square] != Squares.file[fromId]) {
                                incorrectEvent = true;
                                break;
                            }
                            contFirst = contFirst.next();
                        }
                        if (incorrectEvent) break;
                        // Flag 4 is always added to whatever 0x10 bit the walk left.
                        if (!this.addEvent(side, 6, col, fromId, toId, tmpConflict, -1, numTracks | 4, 0L)) {
                            return false;
                        }
                        break;
                    }
                    contFirst = contFirst.next();
                }
            }

            // Unit 4 against the paths of units 9 and 11
            UnitPath tableEvent = this.table.get(side, 4);
            // Board bits 9 and 25 for side 0, or 14 and 30 for side 1, select the partner path:
            // unit 11 when the first bit is set in specialSquares, otherwise unit 9 when the
            // second bit is set.
            if (tableEvent.moveCount() > 0) {
                int lastCol = 25;
                int firstCol = 9;
                if (side == 1) {
                    lastCol = 30;
                    firstCol = 14;
                }
                UnitPath tableCont = null;
                if ((this.layout.specialSquares & (1L << firstCol)) != 0) {
                    tableCont = this.table.get(side, 11);
                } else if ((this.layout.specialSquares & (1L << lastCol)) != 0) {
                    tableCont = this.table.get(side, 9);
                }
                // The partner must have exactly one move, be uncaptured, and advance exactly one
                // rank forward. Because col is -1, addEvent adds bit 8 and returns true without a
                // conflict check.
                if (tableCont != null
                    && tableCont.moveCount() == 1
                    && tableCont.capturer() < 0
                    && Squares.rank[((PathNode)tableCont.first().value).square] + Ranks.forward[side] == Squares.rank[((PathNode)tableCont.last().value).square]
                    && !this.addEvent(side, 6, -1, ((PathNode)tableEvent.first().value).square, ((PathNode)tableCont.last().value).square, tmpConflict, -1, 1, ((PathNode)tableCont.last().value).step.detail.mask)) {
                    return false;
                }
            }
            // Unit 5 against the paths of units 12 and 14
            tableEvent = this.table.get(side, 5);
            // Same check for unit 5, using bits 33 and 49 for side 0 or 38 and 54 for side 1, and
            // units 14 and 12 as partners.
            if (tableEvent.moveCount() > 0) {
                int lastCol = 49;
                int firstCol = 33;
                if (side == 1) {
                    lastCol = 54;
                    firstCol = 38;
                }
                UnitPath tableCont = null;
                if ((this.layout.specialSquares & (1L << firstCol)) != 0) {
                    tableCont = this.table.get(side, 14);
                } else if ((this.layout.specialSquares & (1L << lastCol)) != 0) {
                    tableCont = this.table.get(side, 12);
                }
                if (tableCont != null
                    && tableCont.moveCount() == 1
                    && tableCont.capturer() < 0
                    && Squares.rank[((PathNode)tableCont.first().value).square] + Ranks.forward[side] == Squares.rank[((PathNode)tableCont.last().value).square]
                    && !this.addEvent(side, 6, -1, ((PathNode)tableEvent.first().value).square, ((PathNode)tableCont.last().value).square, tmpConflict, -1, 1, ((PathNode)tableCont.last().value).step.detail.mask)) {
                    return false;
                }
            }

            // Each set bit in blockedSquares[side] becomes an event from that square to itself.
            long unusedTracks = this.state.paths.blockedSquares[side];
            if (unusedTracks != 0) {
                // Iterates between the lowest and highest set bits and skips clear bits; for
                // example, 0b1010 yields squares 1 and 3.
                int firstTrack = Squares.lowestBit(unusedTracks);
                int lastTrack = Squares.highestBit(unusedTracks);
                for (int track = firstTrack; track <= lastTrack; track++) {
                    if ((unusedTracks & (1L << track)) == 0) continue;
                    // Flags 76 include bit 8, so addEvent returns right after appending and the
                    // square is not added to tmpConflict.
                    if (this.addEvent(side, 6, 0, track, track, tmpConflict, -1, 76, 0L)) continue;
                    return false;
                }
            }
        }

        // Block several cases of changes depending on the restriction flags
        if (this.state.problem.position.restrictions != 0) {
            UnitPath tableEvent;
            // Each restriction bit looks at one fixed side and unit in state.paths.table. When
            // that path is uncaptured, has exactly two nodes and ends on the listed square, a
            // type-0 event with flags 12 is added between the two listed squares. Bit 8 within 12,
            // together with col -1, means these events skip conflict checks.
            if ((this.state.problem.position.restrictions & 1) != 0) {
                tableEvent = this.state.paths.table.get(0, 9);
                if (tableEvent.capturer() < 0 && ((PathNode)tableEvent.last().value).square == 10 && tableEvent.first().next() == tableEvent.last() && !this.addEvent(0, 0, -1, 0, 9, tmpConflict, -1, 12, 0L)) {
                    return false;
                }
            }
            if ((this.state.problem.position.restrictions & 2) != 0) {
                tableEvent = this.state.paths.table.get(0, 14);
                if (tableEvent.capturer() < 0 && ((PathNode)tableEvent.last().value).square == 50 && tableEvent.first().next() == tableEvent.last() && !this.addEvent(0, 0, -1, 56, 49, tmpConflict, -1, 12, 0L)) {
                    return false;
                }
            }
            if ((this.state.problem.position.restrictions & 4) != 0) {
                tableEvent = this.state.paths.table.get(1, 9);
                if (tableEvent.capturer() < 0 && ((PathNode)tableEvent.last().value).square == 13 && tableEvent.first().next() == tableEvent.last() && !this.addEvent(1, 0, -1, 7, 14, tmpConflict, -1, 12, 0L)) {
                    return false;
                }
            }
            if ((this.state.problem.position.restrictions & 8) != 0) {
                tableEvent = this.state.paths.table.get(1, 14);
                if (tableEvent.capturer() < 0 && ((PathNode)tableEvent.last().value).square == 53 && tableEvent.first().next() == tableEvent.last() && !this.addEvent(1, 0, -1, 63, 54, tmpConflict, -1, 12, 0L)) {
                    return false;
                }
            }
        }

        // Add the fixed moves of both sides
        for (int side = 0; side <= 1; side++) {
            // Flags 1032 contain bit 8, so addEvent returns before it touches the conflicts
            // holder; that is why null can be passed, and why the return value carries no conflict
            // result.
            MoveList fixedMoves = this.state.paths.fixedMoves[side];
            for (int i = 0; i <= fixedMoves.last; i++) {
                Move move = fixedMoves.moves[i];
                this.addEvent(side, 6, -1, move.from, move.to, null, 0, 1032, 0L);
            }
        }
        // Both sides' distance tables see the complete initial list before evaluate reads them.
        this.state.distances[0].apply(this.events);
        this.state.distances[1].apply(this.events);

        // Process allocations / dis-allocations of all events in turn.
        if (!this.evaluate(this.state.spareMoves, listener))
            return false;
        // A side with no spare moves left gets its flag-2 events converted to fixed ones before
        // any further events are built.
        if (this.state.spareMoves[0] == 0) this.markFixedEvents(0);
        if (this.state.spareMoves[1] == 0) this.markFixedEvents(1);

        this.builder.reset();

        int[] newScore = new int[2];
        // List size before the loop. On any pass where the list has grown past it, events from
        // that size onward are normalized before new ones are added.
        int lastPauseId = this.events.list().size();
        while (true) {
            int nextPauseId = this.events.list().size();
            if (nextPauseId != lastPauseId) {
                this.events.normalizeFrom(lastPauseId);
            }
            // For each side, this pass adds events that depend on its own spare count and on the
            // opponent's spare count.
            for (int side = 0; side <= 1; side++) {
                int spare = this.state.spareMoves[side];
                int opponent = Colors.opposite[side];
                int opponentSpare = this.state.spareMoves[opponent];
                // Only a side with zero spare moves gets the backward walk, which emits events
                // from every qualifying earlier node to the final square.
                if (spare == 0) {
                    // Walk each path backwards from its last node while it keeps one direction
                    for (int col = 0; col <= 15; col++) {
                        if ((this.layout.removedUnits[side] & (1 << col)) != 0)
                            continue;
                        UnitPath unitPath = this.table.get(side, col);
                        ListNode first = unitPath.first();
                        int unitType;
                        int capturerId;
                        UnitPath capturerPath;
                        // Requires at least two nodes, and exactly two unless expensiveCollision
                        // is on, plus a last node whose kind is not 2. Unit 2 ending with code 30,
                        // unit 3 ending with 31, and unit 0 with any nonzero end code need a third
                        // node. End types 5 and 6 are excluded. A captured path qualifies only if
                        // its capturer is uncaptured, ends by taking this unit, and either ends as
                        // type 6 or the opponent has at most one spare move.
                        if ((this.expensiveCollision || first.next() == unitPath.last()) && first != unitPath.last()
                                && ((PathNode)unitPath.last().value).kind != 2
                                && (col != 2 || unitPath.endCode() != 30 || first.next().next() != null)
                                && (col != 3 || unitPath.endCode() != 31 || first.next().next() != null)
                                && (col != 0 || unitPath.endCode() == 0 || first.next().next() != null)
                                && (unitType = UnitTypes.byCode[unitPath.endCode()]) != 6 && unitType != 5
                                && ((capturerId = unitPath.capturer()) < 0
                                    || (capturerPath = this.table.get(opponent, capturerId)).capturer() < 0
                                    && ((PathNode)capturerPath.last().value).unit == col
                                    && (UnitTypes.byCode[capturerPath.endCode()] == 6 || opponentSpare <= 1))) {
                            // square follows the walk backward from the final square; count is the
                            // number of the step being examined, starting at 1.
                            int square = ((PathNode)unitPath.last().value).square;
                            int previousDiff = 0;
                            int count = 1;
                            boolean bent = false;
                            boolean straightStart = false;
                            for (ListNode node = unitPath.last().previous(); node != null; node = node.previous()) {
                                PathNode pathNode = (PathNode)node.value;
                                // Stops at any step carrying flag bits 0x27, and at any step of
                                // more than one move unless the unit is 0.
                                if (col != 0 && pathNode.step.count > 1 || (pathNode.step.flags & 0x27) != 0) {
                                    break;
                                }
                                int fromId = pathNode.square;
                                // A multi-move step, reachable only for unit 0, must be diagonal
                                // and take exactly as many moves as the file distance; for
                                // example, 3 moves across files 2 to 5.
                                if (pathNode.step.count > 1 && ((Steps.diagonal[fromId] & (1L << square)) == 0L
                                        || pathNode.step.count != Math.abs(Squares.file[fromId] - Squares.file[square]))) {
                                    break;
                                }
                                // diff is the index distance of this step; stepSize is 7 for a
                                // diagonal step and 8 for a straight one, and any other geometry
                                // throws.
                                int diff = square - fromId;
                                int stepSize;
                                if ((Steps.diagonal[fromId] & (1L << square)) != 0L) {
                                    stepSize = 7;
                                } else {
                                    if ((Steps.straight[fromId] & (1L << square)) == 0L) {
                                        throw new IllegalStateException();
                                    }
                                    stepSize = 8;
                                }
                                // The first step only records whether it was straight. A later
                                // step that matches the previous step's divisibility by stepSize,
                                // and also, at count 2, matches the first step's kind, must keep
                                // the sign of the previous diff. For example, +8 followed by -8
                                // stops the walk. Any other change is allowed once, at count 2
                                // with a single-move step, and marks the path as bent.
                                if (count == 1) {
                                    straightStart = stepSize == 8;
                                } else if ((previousDiff % stepSize == 0) == (diff % stepSize == 0)
                                        && (count > 2 || straightStart == (stepSize == 8))) {
                                    if ((previousDiff > 0) != (diff > 0)) {
                                        break;
                                    }
                                } else {
                                    if (pathNode.step.count != 1 || count != 2) {
                                        break;
                                    }
                                    bent = true;
                                }
                                // The starting node is always used. Every other node counts only
                                // if it captures an opponent unit whose path has a single node and
                                // that either ends as type 6 or leaves the opponent at most one
                                // spare move.
                                boolean addIt = true;
                                if (node.previous() != null) {
                                    if (pathNode.unit >= 0) {
                                        UnitPath capturedPath = this.table.get(opponent, pathNode.unit);
                                        if (capturedPath.first() != capturedPath.last() || opponentSpare > 1 && UnitTypes.byCode[capturedPath.endCode()] != 6) {
                                            addIt = false;
                                        }
                                    } else {
                                        addIt = false;
                                    }
                                }
                                if (addIt) {
                                    // Flag 1 only for a single-move step directly into the final
                                    // square; anything farther back gets 4.
                                    int flags = node.next() == unitPath.last() && pathNode.step.count == 1 ? 1 : 4;
                                    int toId = ((PathNode)unitPath.last().value).square;
                                    int contType = capturerId < 0 ? 0 : UnitTypes.byCode[this.table.get(opponent, capturerId).endCode()];
                                    // A bent path is recorded as a contact event through the
                                    // square just before the end, rather than as a straight
                                    // segment.
                                    if (bent) {
                                        this.addContactEvent(side, col, fromId, ((PathNode)unitPath.last().previous().value).square, toId, contType, unitType);
                                    } else {
                                        this.addEvent(side, unitType, col, fromId, toId, tmpConflict, contType, flags, ((PathNode)unitPath.last().value).step.detail.mask);
                                    }
                                }
                                // A node of kind 2 ends the walk after its own event.
                                if (((PathNode)node.value).kind == 2) {
                                    break;
                                }
                                count++;
                                square = fromId;
                                previousDiff = diff;
                            }
                        }
                    }
                }
                // Units that never move and are captured on their starting square
                for (int col = 1; col <= 15; col++) {
                    // Units that never leave their start square and are taken there by an
                    // uncaptured capturer. The capturer must end as type 6 or leave the opponent
                    // no spare moves, and units 1 to 7 also require this side to have no spare
                    // moves. The event spans the single start square, with flags 0.
                    UnitPath unitPath = this.table.get(side, col);
                    int capturerId = unitPath.capturer();
                    if (capturerId >= 0) {
                        UnitPath capturerPath = this.table.get(opponent, capturerId);
                        if (unitPath.first() == unitPath.last() && ((PathNode)capturerPath.last().value).unit == col && capturerPath.capturer() < 0
                                && (UnitTypes.byCode[capturerPath.endCode()] == 6 || opponentSpare <= 0) && (col >= 8 || spare <= 0)) {
                            int square = ((PathNode)unitPath.first().value).square;
                            if (!this.addEvent(side, UnitTypes.byIndex[col], col, square, square, tmpConflict, UnitTypes.byCode[capturerPath.endCode()], 0, 0L)) {
                                return false;
                            }
                        }
                    }
                }
                // With at most one spare move, short paths of units 6 and 7 (type 5), unit 0 (type
                // 1), and units 2 and 3 with end codes 30 and 31 (type 3) each become one event.
                if (spare <= 1) {
                    UnitPath path6 = this.table.get(side, 6);
                    if (path6.moveCount() == 1 && path6.first().next() == path6.last() && ((PathNode)path6.first().value).step.count == 1 && path6.capturer() < 0
                            && !this.addEvent(side, 5, 6, ((PathNode)path6.first().value).square, ((PathNode)path6.last().value).square, tmpConflict, 0, 1, 0L)) {
                        return false;
                    }
                    UnitPath path7 = this.table.get(side, 7);
                    if (path7.moveCount() == 1 && path7.first().next() == path7.last() && ((PathNode)path7.first().value).step.count == 1 && path7.capturer() < 0
                            && !this.addEvent(side, 5, 7, ((PathNode)path7.first().value).square, ((PathNode)path7.last().value).square, tmpConflict, 0, 1, 0L)) {
                        return false;
                    }
                    UnitPath path0 = this.table.get(side, 0);
                    ListNode first0 = path0.first();
                    if (path0.endCode() != 0 && first0 != path0.last() && first0.next().next() == null
                            && !this.addEvent(side, 1, 0, ((PathNode)path0.first().value).square, ((PathNode)path0.last().value).square, tmpConflict, 0, 1, 0L)) {
                        return false;
                    }
                    UnitPath path2 = this.table.get(side, 2);
                    ListNode first2 = path2.first();
                    if (path2.endCode() == 30 && first2 != path2.last() && first2.next().next() == null && path2.capturer() < 0
                            && !this.addEvent(side, 3, 2, ((PathNode)path2.first().value).square, ((PathNode)path2.last().value).square, tmpConflict, 0, 1, 0L)) {
                        return false;
                    }
                    UnitPath path3 = this.table.get(side, 3);
                    ListNode first3 = path3.first();
                    if (path3.endCode() == 31 && first3 != path3.last() && first3.next().next() == null && path3.capturer() < 0
                            && !this.addEvent(side, 3, 3, ((PathNode)path3.first().value).square, ((PathNode)path3.last().value).square, tmpConflict, 0, 1, 0L)) {
                        return false;
                    }
                    // Units 0 to 7 that stay on their start square and are uncaptured get a
                    // one-square event there.
                    for (int col = 0; col < 8; col++) {
                        UnitPath unitPath = this.table.get(side, col);
                        if (unitPath.first() == unitPath.last() && unitPath.capturer() < 0
                                && !this.addEvent(side, UnitTypes.byIndex[col], col, ((PathNode)unitPath.first().value).square, ((PathNode)unitPath.first().value).square, tmpConflict, 0, 1, 0L)) {
                            return false;
                        }
                    }
                }
                // Unit 4 against the paths of units 9 and 11
                UnitPath path4 = this.table.get(side, 4);
                // Repeats the unit 4 partner check for the current spare count. When one of the
                // two special bits is set, the partner is unit 11 if the first bit is set and unit
                // 9 otherwise, and an event with flag 2 is added only if the partner does not
                // advance exactly one rank.
                if (path4.moveCount() > 0) {
                    int firstBit = 9;
                    int secondBit = 25;
                    if (side == 1) {
                        firstBit = 14;
                        secondBit = 30;
                    }
                    if ((this.layout.specialSquares & (1L << firstBit | 1L << secondBit)) != 0L) {
                        UnitPath other = (this.layout.specialSquares & (1L << firstBit)) != 0L ? this.table.get(side, 11) : this.table.get(side, 9);
                        if (other != null && other.moveCount() == 1 && other.capturer() < 0 && (((PathNode)other.first().value).step.flags & 4) == 0) {
                            PathNode otherLast = (PathNode)other.last().value;
                            if (Squares.rank[((PathNode)other.first().value).square] + Ranks.forward[side] != Squares.rank[otherLast.square]) {
                                this.addEvent(side, 6, -1, ((PathNode)path4.first().value).square, otherLast.square, tmpConflict, -1, 2, otherLast.step.detail.mask);
                            }
                        }
                    } else if (((PathNode)path4.first().value).step.count == 1) {
                        if (spare <= 1) {
                            int startSquare = ((PathNode)path4.first().value).square;
                            int nextSquare = ((PathNode)path4.first().next().value).square;
                            int otherCol = Crossings.onPath[startSquare][nextSquare][firstBit] ? 9 : 11;
                            UnitPath other = this.table.get(side, otherCol);
                            if (other.moveCount() == 1 && other.capturer() < 0 && (((PathNode)other.first().value).step.flags & 4) == 0) {
                                int flags = spare == 1 && Squares.rank[((PathNode)other.first().value).square] + Ranks.forward[side]
                                        != Squares.rank[((PathNode)other.last().value).square] ? 2 : 1;
                                this.addEvent(side, 6, -1, ((PathNode)path4.first().value).square, ((PathNode)other.last().value).square, tmpConflict, -1, flags, ((PathNode)other.last().value).step.detail.mask);
                            }
                        }
                    }
                }
                // Unit 5 against the paths of units 12 and 14
                UnitPath path5 = this.table.get(side, 5);
                // Unit 5 version: the partner is unit 12 when bit 49 (side 0) or 54 (side 1) is
                // set, otherwise unit 14. In the fallback branch, unit 14 is chosen when that bit
                // lies on unit 5's first segment.
                if (path5.moveCount() > 0) {
                    int firstBit = 49;
                    int secondBit = 33;
                    if (side == 1) {
                        firstBit = 54;
                        secondBit = 38;
                    }
                    if ((this.layout.specialSquares & (1L << firstBit | 1L << secondBit)) != 0L) {
                        UnitPath other = (this.layout.specialSquares & (1L << firstBit)) != 0L ? this.table.get(side, 12) : this.table.get(side, 14);
                        if (other != null && other.moveCount() == 1 && other.capturer() < 0
                                && (((PathNode)other.first().value).step.flags & 4) == 0 && Squares.rank[((PathNode)other.first().value).square]
                                + Ranks.forward[side] != Squares.rank[((PathNode)other.last().value).square]) {
                            PathNode otherLast = (PathNode)other.last().value;
                            this.addEvent(side, 6, -1, ((PathNode)path5.first().value).square, otherLast.square, tmpConflict, -1, 2, otherLast.step.detail.mask);
                        }
                    } else if (((PathNode)path5.first().value).step.count == 1) {
                        if (spare <= 1) {
                            int startSquare = ((PathNode)path5.first().value).square;
                            int nextSquare = ((PathNode)path5.first().next().value).square;
                            int otherCol = Crossings.onPath[startSquare][nextSquare][firstBit] ? 14 : 12;
                            UnitPath other = this.table.get(side, otherCol);
                            if (other.moveCount() == 1 && other.capturer() < 0 && (((PathNode)other.first().value).step.flags & 4) == 0) {
                                int flags = spare == 1 && Squares.rank[((PathNode)other.first().value).square] + Ranks.forward[side]
                                        != Squares.rank[((PathNode)other.last().value).square] ? 2 : 1;
                                this.addEvent(side, 6, -1, ((PathNode)path5.first().value).square, ((PathNode)other.last().value).square, tmpConflict, -1, flags, ((PathNode)other.last().value).step.detail.mask);
                            }
                        }
                    }
                }
                // Opponent pawns captured by a unit of this side
                if (spare <= 1) {
                    // Opponent pawns 8 to 15 that end with their start code and are captured here
                    // by an uncaptured unit of this side. The capturer must not end as type 6,
                    // must take this pawn with its last node, and its step before that must carry
                    // no 0x27 flag bits. The events are added for the opponent side.
                    nextPawn:
                    for (int col = 8; col <= 15; col++) {
                        if ((this.layout.removedUnits[opponent] & (1 << col)) != 0)
                            continue;
                        UnitPath pawnPath = this.table.get(opponent, col);
                        if (pawnPath.capturer() < 0 || pawnPath.endCode() != pawnPath.startCode())
                            continue;
                        UnitPath capturerPath = this.table.get(side, pawnPath.capturer());
                        int contType = UnitTypes.byCode[capturerPath.endCode()];
                        if (capturerPath.capturer() >= 0 || contType == 6)
                            continue;
                        int fromId = ((PathNode)pawnPath.first().value).square;
                        PathNode capturerLast = (PathNode)capturerPath.last().value;
                        if (capturerLast.unit != col || (((PathNode)capturerPath.last().previous().value).step.flags & 0x27) != 0)
                            continue;
                        int toId = ((PathNode)pawnPath.last().value).square;
                        if (fromId == toId) {
                            // Covers only the pawn's start square, with flag 4.
                            if (!this.addEvent(opponent, 6, col, fromId, toId, tmpConflict, contType, 4, 0L)) {
                                return false;
                            }
                        } else if ((Steps.diagonal[fromId] & (1L << toId)) != 0L) {
                            if (!this.addEvent(opponent, 6, col, fromId, toId, tmpConflict, contType, pawnPath.first().next() == pawnPath.last() ? 1 : 4,
                                    ((PathNode)pawnPath.last().value).step.detail.mask)) {
                                return false;
                            }
                        } else if ((Steps.straight[fromId] & (1L << toId)) != 0L) {
                            // The labeled continue drops the pawn entirely as soon as one node
                            // leaves its starting file.
                            for (ListNode node = pawnPath.first().next(); node != null; node = node.next()) {
                                if (Squares.file[((PathNode)node.value).square] != Squares.file[fromId]) {
                                    continue nextPawn;
                                }
                            }
                            ListNode pawnFirst = pawnPath.first();
                            int flags;
                            // Flag 1 only for a two-node path when this side has no spare moves
                            // and the pawn's first step carries no 0x27 flag bits; otherwise 4.
                            if (pawnFirst.next().next() == null && spare == 0
                                    && (((PathNode)pawnFirst.value).step.flags & 0x27) == 0) {
                                flags = 1;
                            } else {
                                flags = 4;
                            }
                            if (!this.addEvent(opponent, 6, col, fromId, toId, tmpConflict, contType, flags, ((PathNode)pawnPath.last().value).step.detail.mask)) {
                                return false;
                            }
                        } else if (this.needsContactEvent(pawnPath, fromId, toId)) {
                            this.addContactEvent(opponent, col, fromId,
                                    Squares.at[Squares.rank[toId] - Ranks.forward[opponent]][Squares.file[fromId]],
                                    toId, contType, 6);
                        }
                    }
                }
            }
            // The builder then works on the full list for both sides with their current spare
            // counts; a size check follows to see whether anything was added.
            for (int tab = 0; tab <= 1; tab++) {
                this.builder.build(tab, this.state.spareMoves[tab], this.events);
            }
            // Ends with true once a full pass, including the builder, leaves the list no longer
            // than it was at the start of the pass.
            if (this.events.list().size() <= nextPauseId)
                break;
            // New events change the distance tables, so the spare counts are recomputed into
            // newScore without a listener.
            this.state.distances[0].apply(this.events);
            this.state.distances[1].apply(this.events);
            if (!this.evaluate(newScore, null))
                return false;
            // Unchanged spare counts for both sides mean another pass would produce the same
            // result.
            if (newScore[0] == this.state.spareMoves[0] && newScore[1] == this.state.spareMoves[1])
                return true;
            // A side that just dropped to zero spare moves has its flag-2 events fixed before the
            // new counts are stored and the next pass starts.
            if (newScore[0] == 0 && this.state.spareMoves[0] > 0) {
                this.markFixedEvents(0);
            }
            if (newScore[1] == 0 && this.state.spareMoves[1] > 0) {
                this.markFixedEvents(1);
            }
            this.state.spareMoves[0] = newScore[0];
            this.state.spareMoves[1] = newScore[1];
        }
        return true;
    }

    /**
     * Replaces each event of the side that has flag 2 with a copy where that bit is cleared. For a
     * unit of index 8 or higher whose path starts at the event's from square with a first step
     * carrying flag 4, bit 4 is added; otherwise bit 1 is added. Indices stay the same because the
     * replacement is made in place with list.set.
     */
    private void markFixedEvents(int side) {
        ObjectList list = this.events.list();
        for (int i = 0; i < list.size(); i++) {
            Event event = (Event)list.get(i);
            if (event.side == side && (event.flags & 2) != 0) {
                int newFlags = event.flags & 0xFFFFFFFD;
                if (event.unit >= 8) {
                    UnitPath tableCells = this.state.paths.table.get(event.side, event.unit);
                    ListNode first = tableCells.first();
                    if (((PathNode)first.value).square == event.from && (((PathNode)first.value).step.flags & 4) != 0) {
                        list.set(i, new Event(event, newFlags | 4));
                        continue;
                    }
                }
                list.set(i, new Event(event, newFlags | 1));
            }
        }
    }

    /**
     * True only when expensiveCollision is on, the path has exactly one segment, its last node
     * captures a unit (unit not negative), and the ranks of from and to differ by at least two;
     * for example, rank 2 to rank 4 gives true.
     */
    private boolean needsContactEvent(UnitPath events, int fromId, int toId) {
        if (!this.expensiveCollision)
            return false;
        if (events.segmentCount() != 1)
            return false;
        if (((PathNode)events.last().value).unit < 0)
            return false;
        return Math.abs(Squares.rank[fromId] - Squares.rank[toId]) >= 2;
    }

    /**
     * Always appends the event first, so it stays in the list even when false is returned. A
     * negative col adds bit 8, and any event with bit 8 returns true without a check. Otherwise
     * the segment mask is the squares between from and to plus both endpoints. Only if that mask
     * touches squares already in conflicts does hasConflict scan the list, and a passing event
     * then adds its squares to the holder. conflicts may be null only when bit 8 is set.
     */
    private boolean addEvent(int side, int type, int col, int fromId, int toId, LongHolder conflicts, int contType, int numTracks, long maxSpeed) {
        if (col < 0) {
            numTracks |= 8;
        }
        Event e = this.events.add(side, col, fromId, toId, numTracks, contType, -1, maxSpeed, type);
        if ((numTracks & 8) != 0)
            return true;
        long flags = Segments.between[fromId][toId];
        flags |= 1L << fromId;
        flags |= 1L << toId;
        if ((conflicts.value & flags) != 0) {
            if (this.hasConflict(e))
                return false;
        }
        LongHolder i = conflicts;
        i.value |= flags;
        return true;
    }

    /**
     * Contact events always carry flags 288; the via square takes the to position and the real
     * target goes in the extra slot. They are not checked for conflicts and do not enter the
     * conflict bitboard.
     */
    private void addContactEvent(int side, int col, int fromId, int viaId, int toId, int contType, int type) {
        this.events.add(side, col, fromId, viaId, 288, contType, toId, 0L, type);
    }

    /**
     * For each side, starts from the moves the spec allows and subtracts the move count of every
     * step of units 0 to 15, writing the remainder into newStat. A step's count is raised to the
     * distance table's minimum for its two squares, but a larger earlier count is kept. For
     * example, 10 available moves and steps needing 2 and 3 leave 5. Returns false as soon as a
     * side goes negative, leaving later entries as they were.
     */
    private boolean evaluate(int[] newStat, ChangeListener l) {
        for (int side = 0; side <= 1; ++side) {
            newStat[side] = this.layout.spec.availableMoves[side];
            for (int col = 0; col < 8; ++col) {
                UnitPath events = this.table.get(side, col);
                DistanceTable t = this.state.distances[side].tables[UnitTypes.byIndex[col]];
                int termType = events.endCode();
                ListNode first = events.first();
                ListNode last = events.first().next();
                int visualStart = 0;
                // End codes 24 and 25 force the first step to count 1, which is added through
                // visualStart; codes 30 and 31 force it to 0. In both cases the step is skipped
                // before the loop.
                switch (termType) {
                    case 24:
                    case 25: {
                        visualStart = 1 + visualStart;
                        if (l != null)
                            l.record(((PathNode)first.value).step);
                        ((PathNode)first.value).step.count = 1;
                        first = last;
                        last = last.next();
                        break;
                    }
                    case 30:
                    case 31: {
                        if (l != null)
                            l.record(((PathNode)first.value).step);
                        ((PathNode)first.value).step.count = 0;
                        first = last;
                        last = last.next();
                    }
                }
                int partialStat = visualStart;
                while (true) {
                    if (last == null)
                        break;
                    if (l != null) {
                        l.record(((PathNode)first.value).step);
                    }
                    // A step flagged with bit 2 contributes its fixedCount instead of a distance
                    // lookup, and the cursor jumps two nodes ahead rather than one.
                    if ((((PathNode)first.value).step.flags & 2) != 0) {
                        partialStat += ((PathNode)first.value).step.fixedCount;
                        first = last.next();
                        last = last.next().next();
                        continue;
                    }
                    ((PathNode)first.value).step.count = Math.max(((PathNode)first.value).step.count, t.moves[((PathNode)first.value).square][((PathNode)last.value).square]);
                    partialStat += ((PathNode)first.value).step.count;
                    first = last;
                    last = last.next();
                }
                // The total for units 0 to 7 is subtracted before the pawns are counted.
                newStat[side] = newStat[side] - partialStat;
            }
            for (int col = 8; col <= 15; ++col) {
                UnitPath tableCells = this.table.get(side, col);
                DistanceTable t = this.state.distances[side].tables[UnitTypes.byIndex[col]];
                ListNode first = tableCells.first();
                ListNode last = tableCells.first().next();
                int partialStat = 0;
                while (last != null) {
                    // After a node of kind 2, the remaining steps are measured with the distance
                    // table of the unit type given by the path's end code.
                    if (((PathNode)first.value).kind == 2) {
                        t = this.state.distances[side].tables[UnitTypes.byCode[tableCells.endCode()]];
                    }
                    if (l != null) {
                        l.record(((PathNode)first.value).step);
                    }
                    ((PathNode)first.value).step.count = Math.max(((PathNode)first.value).step.count, t.moves[((PathNode)first.value).square][((PathNode)last.value).square]);
                    partialStat += ((PathNode)first.value).step.count;
                    first = last;
                    last = last.next();
                }
                newStat[side] = newStat[side] - partialStat;
            }
            // A negative remainder means the paths need more moves than the spec allows.
            if (newStat[side] < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the new event against every other event in the list and stops at the first
     * conflict.
     */
    private boolean hasConflict(Event event) {
        ObjectList list = this.events.list();
        for (int i = 0; i < list.size(); i++) {
            Event conflictEvent = (Event)list.get(i);
            if (event == conflictEvent)
                continue;
            if (this.conflictsBetween(conflictEvent, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Events never conflict when either has bit 8, when they share a unit or an otherUnit, or when
     * their types differ and neither is 4. Unit 0 paired with unit 2 of the same side is exempt
     * when unit 0's path ends with code 24, and paired with unit 3 when it ends with 25.
     */
    private boolean conflictsBetween(Event ev1, Event ev2) {
        if ((ev1.flags & 8) != 0)
            return false;
        if ((ev2.flags & 8) != 0)
            return false;
        if (ev1.unit == ev2.unit)
            return false;
        if (ev1.otherUnit == ev2.otherUnit)
            return false;
        int type1 = ev1.type();
        int type2 = ev2.type();
        if (type1 != type2
                && type1 != 4
                && type2 != 4) {
            return false;
        }
        if (ev1.unit == 0 && ev1.side == ev2.side) {
            if (ev2.unit == 2 && this.table.get(ev1.side, 0).endCode() == 24)
                return false;
            if (ev2.unit == 3 && this.table.get(ev1.side, 0).endCode() == 25)
                return false;
        }
        if (ev2.unit == 0 && ev1.side == ev2.side) {
            if (ev1.unit == 2 && this.table.get(ev2.side, 0).endCode() == 24)
                return false;
            if (ev1.unit == 3 && this.table.get(ev2.side, 0).endCode() == 25)
                return false;
        }
        // Java binds && before ||, so the opposite-side test guards only the first capturer
        // comparison, while the second applies whatever the sides are.
        if (ev1.side != ev2.side && this.table.get(ev1.side, ev1.unit).capturer() == ev2.unit || this.table.get(ev2.side, ev2.unit).capturer() == ev1.unit) {
            return false;
        }
        // Same non-4 type: a conflict exists when the crossing table reports the segments
        // crossing, or the overlap table reports them overlapping, in either argument order.
        if (type1 == type2 && type1 != 4) {
            if (Crossings.crossing[ev1.to][ev2.from][ev1.from][ev2.to] || Crossings.crossing[ev1.from][ev2.to][ev1.to][ev2.from]) {
                return true;
            }
            if (Crossings.overlap[ev1.from][ev1.to][ev2.from][ev2.to] || Crossings.overlap[ev2.from][ev2.to][ev1.from][ev1.to]) {
                return true;
            }
            return false;
        }
        // With a type-4 event, only its from square is tested against the other event's segment.
        if (type1 == 4) {
            if (Crossings.onPath[ev2.from][ev2.to][ev1.from]) {
                return true;
            }
            return false;
        }
        if (Crossings.onPath[ev1.from][ev1.to][ev2.from]) {
            return true;
        }
        return false;
    }
}
