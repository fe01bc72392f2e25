/*
 * Runs a depth-first solver over 50 preallocated change frames while editing the shared Position
 * in place. At each depth above zero, analyze applies that depth's frame (switchbacks, landmark
 * squares inserted into piece paths, OR-ed king-inaccessible masks and slot costs), charges each
 * cost against the per-index counts and saves prior values into the frame's backup. If all changes
 * keep the state valid, depth advances, frameHolder exposes the next frame for the solver to fill,
 * and the solver runs. The frame is then undone in reverse, restoring Position before returning.
 */
package ch.alnono.analysis.frame;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.search.Position;
import ch.alnono.engine.solver.search.Solver;
import ch.alnono.search.SwitchbackRequest;

public final class AnalysisStack {
    /**
     * While the solver runs, this points one level below the running call, so the solver fills the
     * frame that a nested analyze call then applies.
     */
    public final AnalysisFrameHolder frameHolder;
    private final AnalysisChangeFrame[] frames;
    private int depth;
    public final Solver board;
    private final Position strategy;

    public AnalysisStack(final Solver board, final Position position) {
        this.board = board;
        this.strategy = position;
        frameHolder = new AnalysisFrameHolder();
        // Because depth 49 is rejected, ++depth never exceeds 49, so every index stays in bounds.
        frames = new AnalysisChangeFrame[50];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new AnalysisChangeFrame();
        }
    }

    /**
     * Frames keep their old contents; each one is reset when the descent enters it.
     */
    public final void reset() {
        depth = 0;
    }

    public final void analyze(final Runnable solverNext) {
        // whether the changes of the current frame keep the strategy valid
        boolean isStrategyValid = true;

        // Depth 0 is the root: there is nothing to apply or undo, only the descent.
        if (depth > 0) {
            if (depth >= 49) {
                throw new RuntimeException("Loop found for strategy: " + strategy.info);
            }

            final AnalysisChangeFrame frame = frames[depth];
            final FrameSquareState backup = frame.backup;

            // reset
            for (int i = 0; i < backup.squareEntries.length; i++) {
                // Entries are reused across visits, so links must be emptied before
                // copyPathAndApplyRequest appends to them, and kind must be cleared before it is
                // set again.
                final SquareAnalysis entry = backup.squareEntries[i];
                entry.links.clear();
                entry.scratch.reset();
                entry.kind = 0;
                entry.score = 0;
                entry.kingValue = 0;
            }
            backup.kingInaccessibleSquares[0] = 0;
            backup.kingInaccessibleSquares[1] = 0;
            // squareCounts collects each request's cost through frames[depth].backup, so it must
            // start at zero.
            backup.squareCounts[0] = 0;
            backup.squareCounts[1] = 0;

            //apply change frame
            if (frame.switchbackRequest1.column >= 0) {
                // &= keeps applying after a failure, so every change is in place for the undo
                // block below, which runs whenever depth > 0.
                isStrategyValid &= applySwitchback(frame.switchbackRequest1);
                if (frame.switchbackRequest2.column >= 0) {
                    isStrategyValid &= applySwitchback(frame.switchbackRequest2);
                }
            }

            // create a copy of the current state of the stacks and apply the added landmark squares
            for (int changeIndex = 0; changeIndex <= frame.currentIndex; changeIndex++) {
                final AdditionalLandmarkSquareRequest req = frame.getRequest(changeIndex);
                // Entry i backs up request i; both arrays hold 12.
                final SquareAnalysis entry = backup.squareEntries[changeIndex];

                isStrategyValid &= copyPathAndApplyRequest(entry, req);
            }
            // The old masks are saved before OR-ing, so undo restores them exactly, including bits
            // that were already set.
            backup.kingInaccessibleSquares[0] = strategy.flags[0];
            backup.kingInaccessibleSquares[1] = strategy.flags[1];
            strategy.flags[0] |= frame.kingInaccessibleSquaresByColor[0];
            strategy.flags[1] |= frame.kingInaccessibleSquaresByColor[1];

            if (frame.kingSwitchbackSlot.square != null) {
                // The flags saved here are written back by addCostAndFlags during undo; side is
                // added to those counters' cost and subtracted from counts[index].
                backup.kingSquareCount = frame.kingSwitchbackSlot.square.flags;
                frame.kingSwitchbackSlot.square.addCost(frame.kingSwitchbackSlot.side);
                strategy.counts[frame.kingSwitchbackSlot.index] -= frame.kingSwitchbackSlot.side;
            }
            if (frame.queenSwitchbackSlot.square != null) {
                backup.queenSquareCount = frame.queenSwitchbackSlot.square.flags;
                frame.queenSwitchbackSlot.square.addCost(frame.queenSwitchbackSlot.side);
                strategy.counts[frame.queenSwitchbackSlot.index] -= frame.queenSwitchbackSlot.side;
            }
        }

        // An invalid frame skips the descent, but its changes are still undone below.
        if (isStrategyValid) {
            frameHolder.frame = frames[++depth];
            // Reset drops requests left over from an earlier visit at this depth, so only what the
            // solver adds this time gets applied.
            frameHolder.frame.reset();

            if (solverNext != null)
                solverNext.run();
            else
                board.solve();

            frameHolder.frame = frames[--depth];
        }

        if (depth > 0) {
            final AnalysisChangeFrame frame = frames[depth];

            strategy.flags[0] = frame.backup.kingInaccessibleSquares[0];
            strategy.flags[1] = frame.backup.kingInaccessibleSquares[1];
            // Requests are undone from last to first, the reverse of how they were applied, so
            // later insertions on a shared path come out first.
            for (int i = frame.currentIndex; i >= 0; i--) {
                final AdditionalLandmarkSquareRequest req = frame.getRequest(i);

                final SquareAnalysis entry = frame.backup.squareEntries[i];

                final PathState path = strategy.info.getPath(req.file, req.rank);

                // Kind 1: links[0] is the inserted node, its predecessor is the offset node, and
                // the node before that is the one whose counters went to remainingCount.
                if (entry.kind == 1) {
                    // [0] is the node inserted after the changed king
                    final PssNode regressedKingNode = (PssNode) entry.links.get(0).getPrev().getPrev().value;
                    final PssNode changedKingNode = (PssNode) entry.links.get(0).getPrev().value;
                    entry.remainingCount.copyTo(regressedKingNode.state);
                    entry.scratch.copyTo(changedKingNode.state);
                    path.setFirst(entry.links.get(0), entry.score);
                } else if (entry.kind == 2) {
                    // [0] is the node inserted after the king that has been moved sideways
                    final PssNode movedKingNode = (PssNode) entry.links.get(0).getPrev().value;
                    // Kind 2: the inserted node sits between the offset node, restored from
                    // scratch, and the following node, restored from remainingCount.
                    final PssNode afterKingNode = (PssNode) entry.links.get(0).getNext().value;
                    entry.scratch.copyTo(movedKingNode.state);
                    entry.remainingCount.copyTo(afterKingNode.state);
                    path.setFirst(entry.links.get(0), entry.score);
                } else {
                    // Kind 0: inserted nodes go back to setFirst from last to first, and then the
                    // offset node's counters are restored.
                    for (int ringIndex = entry.links.size() - 1; ringIndex >= 0; ringIndex--) {
                        path.setFirst(entry.links.get(ringIndex), entry.score);
                    }
                    entry.scratch.copyTo(req.offsetPss.state);
                }
            }

            // squareCounts holds the total cost subtracted at each index, including when the frame
            // was invalid.
            strategy.counts[0] += frame.backup.squareCounts[0];
            strategy.counts[1] += frame.backup.squareCounts[1];
            // undo switchback moves, if any
            if (frame.switchbackRequest1.column >= 0) {
                undoSwitchback(frame.switchbackRequest1);
                if (frame.switchbackRequest2.column >= 0) {
                    undoSwitchback(frame.switchbackRequest2);
                }
            }

            if (frame.kingSwitchbackSlot.square != null) {
                // Passes the same side together with the flags saved before addCost, and gives
                // side back to counts[index].
                frame.kingSwitchbackSlot.square.addCostAndFlags(frame.kingSwitchbackSlot.side, frame.backup.kingSquareCount);
                strategy.counts[frame.kingSwitchbackSlot.index] += frame.kingSwitchbackSlot.side;
            }
            if (frame.queenSwitchbackSlot.square != null) {
                frame.queenSwitchbackSlot.square.addCostAndFlags(frame.queenSwitchbackSlot.side, frame.backup.queenSquareCount);
                strategy.counts[frame.queenSwitchbackSlot.index] += frame.queenSwitchbackSlot.side;
            }
        }
    }

    /**
     * Inserts req.squares into the path after req.offsetPss and returns whether the count stays
     * non-negative (in kind 0, also whether the path was not ready). The 0x20 flag picks the case:
     * set on the offset node (kind 1), set on its successor (kind 2), or set on neither (kind 0).
     * Each case overwrites countA with distances from the attack table, backs up the replaced
     * counters into entry, and charges the new distances minus the old one.
     */
    private boolean copyPathAndApplyRequest(final SquareAnalysis entry, final AdditionalLandmarkSquareRequest req) {
        boolean isStrategyValid;

        final PathState path = strategy.info.getPath(req.file, req.rank);
        // Saved for the setFirst calls made during undo.
        entry.score = path.getMaxLength();
        Node<PssNode> node = path.getFirst();
        // offsetPss must lie on this path; the scan follows next links from the first node.
        while (node.value != req.offsetPss) {
            node = node.getNext();
        }
        // Attack index 6 applies only when the sign is at least 8 and the offset is the first
        // node; otherwise lengthsB picks the index by getVMt().
        final int attackIndex = path.getSign() >= 8 && node.getPrev() == null ? 6 : Symbol.lengthsB[path.getVMt()];
        final PieceAttacks fa = strategy.config.sideAttacks[req.file].byPiece[attackIndex];
        final Node<PssNode> nextNode = node.getNext();
        int cost;

        if ((req.offsetPss.state.flags & 0x20) != 0) {
            isStrategyValid = true;
            // the offset node itself is flagged as changed
            entry.kind = 1;

            // back up and reset the node before the offset node
            final PssCounters kingState = node.getPrev().value.state;
            // The predecessor's old countD is the amount subtracted back out of the cost; the
            // offset node must have a predecessor.
            entry.kingValue = kingState.countD;
            kingState.copyTo(entry.remainingCount);
            kingState.reset();
            kingState.countA = fa.distance[node.getPrev().value.square][req.offsetPss.square];

            final PssCounters changedKingState = req.offsetPss.state;
            changedKingState.copyTo(entry.scratch);
            changedKingState.reset();

            final int rookSquare = req.squares.get(0);
            changedKingState.countA = fa.distance[req.offsetPss.square][rookSquare];

            // insert the requested square after the offset node
            node = path.extendTo(node, rookSquare, -1);
            entry.links.add(node);

            final PssCounters rookState = node.value.state;
            rookState.reset();
            rookState.countA = fa.distance[rookSquare][nextNode.value.square];

            // For example, new distances 2, 3 and 1 with kingValue 4 give a cost of 2.
            cost = kingState.countA + changedKingState.countA + rookState.countA - entry.kingValue;
        } else if (nextNode != null && (nextNode.value.state.flags & 0x20) != 0) {
            isStrategyValid = true;
            // the node after the offset node is flagged as changed
            entry.kind = 2;

            // back up and reset the offset node
            final PssCounters originalKingState = req.offsetPss.state;
            entry.kingValue = originalKingState.countD;
            originalKingState.copyTo(entry.scratch);
            originalKingState.reset();
            final int rookSquare = req.squares.get(0);
            originalKingState.countA = fa.distance[req.offsetPss.square][rookSquare];

            // insert the requested square after the offset node
            node = path.extendTo(node, rookSquare, -1);
            entry.links.add(node);
            final PssCounters rookState = node.value.state;
            rookState.reset();
            rookState.countA = fa.distance[rookSquare][nextNode.value.square];

            final PssCounters afterKingState = nextNode.value.state;
            // Computed before reset clears countB and countC; for example, countA 5, countB 1 and
            // countC 2 give 2.
            final int missingCount = afterKingState.countA - (afterKingState.countB + afterKingState.countC);
            afterKingState.copyTo(entry.remainingCount);
            afterKingState.reset();
            afterKingState.countA = missingCount;

            cost = originalKingState.countA + rookState.countA + afterKingState.countA - entry.kingValue;
        } else {
            entry.kind = 0;
            // Here a ready path makes the frame invalid, though the insertion still happens.
            isStrategyValid = !path.isReady();
            final Node<PssNode> prevNode = node;

            final int square = node.value.square;
            final PssCounters originalLast = req.offsetPss.state;
            final int originalLastCount = originalLast.countA;
            originalLast.copyTo(entry.scratch);
            originalLast.reset();
            final int addedSquare = req.squares.get(0);
            originalLast.countA = fa.distance[square][addedSquare];
            if (nextNode == null) {
                // the offset node is the last one: insert the requested square,
                // then repeat the offset node's square after it
                node = path.extendTo(node, addedSquare, -1);
                entry.links.add(node);
                final PssCounters addedNodeState = node.value.state;
                addedNodeState.reset();
                addedNodeState.countA = fa.distance[addedSquare][prevNode.value.square];
                // For example, an old countA of 3 with distances of 2 out and 2 back gives a cost
                // of 1.
                cost = originalLast.countA + addedNodeState.countA - originalLastCount;
                node = path.extendTo(node, prevNode.value.square, -1);
                node.value.state.reset();
                entry.links.add(node);
            } else {
                // The cost adds the offset's distance to the first square and each inserted node's
                // distance onward, then subtracts the old countA; for example, 1, 2 and 2 against
                // 3 give 2.
                cost = originalLast.countA;
                final int valueCount = req.squares.size();
                Node<PssNode> ot = node;
                for (int i = 0; i < valueCount; i++) {
                    final int sq = req.squares.get(i);
                    ot = path.extendTo(ot, sq, -1);
                    entry.links.add(ot);
                    final PssCounters os = ot.value.state;
                    os.reset();
                    if (i < valueCount - 1) {
                        os.countA = fa.distance[sq][req.squares.get(i + 1)];
                    } else {
                        os.countA = fa.distance[sq][nextNode.value.square];
                    }
                    cost += os.countA;
                }
                cost -= originalLastCount;
            }
        }
        // Subtracted even when the result goes negative; the amount is recorded in backup so undo
        // adds it back.
        strategy.counts[req.file] -= cost;
        final FrameSquareState backup = frames[depth].backup;
        backup.squareCounts[req.file] += cost;
        isStrategyValid &= strategy.counts[req.file] >= 0;
        return isStrategyValid;
    }

    /**
     * A ready path fails with no change; atStart marks the path done at a cost of 2, and otherwise
     * setState(length) costs length.
     */
    private boolean applySwitchback(final SwitchbackRequest req) {
        final PathState path = strategy.info.getPath(req.row, req.column);
        if (path.isReady()) {
            return false;
        }
        if (req.atStart) {
            path.markDone();
            strategy.counts[req.row] -= 2;
        } else {
            path.setState(req.length);
            strategy.counts[req.row] -= req.length;
        }
        return true;
    }

    /**
     * Mirrors applySwitchback: finish() and +2 for atStart, reset() and +length otherwise; a ready
     * path is left alone.
     */
    private void undoSwitchback(final SwitchbackRequest req) {
        final PathState path = strategy.info.getPath(req.row, req.column);
        if (path.isReady()) {
            return;
        }
        if (req.atStart) {
            path.finish();
            strategy.counts[req.row] += 2;
        } else {
            path.reset();
            strategy.counts[req.row] += req.length;
        }
    }
}
