/*
 * Runs nested searches over a pool of fifty AnalysisFrames, one per depth. A level fills the frame
 * at the current depth. runSearch then applies that frame to the shared Position: change records,
 * switchbacks, landmark square insertions, king inaccessible masks, fixed path edges and the
 * changed flag. It steps the Frame into a fresh frame one level deeper, runs the given Runnable or
 * the TorrentEngine, and steps back. Finally restore undoes everything using the frame's
 * AnalysisBackup; the nested run is skipped when an applied change fails its check, but restore
 * still runs.
 */
package ch.alnono.b.a.b.search;

import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.trellis.Position;
import ch.alnono.trellis.SwitchbackRequest;
import ch.alnono.trellis.TorrentEngine;
import ch.alnono.b.a.b.paths.EdgeFixedPaths;
import ch.alnono.b.a.b.paths.PathFlags;
import ch.alnono.b.a.b.paths.SquareEdge;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;

public final class FrameStack {
    private final AnalysisFrame[] analysisFrames;
    /**
     * Index of the AnalysisFrame the Frame points to; at 0 runSearch applies no frame.
     */
    private int depth;
    public final Frame state;
    public final Frame current;
    /** Other name of state (ConflictResolver). */
    public final Frame frame;
    public final TorrentEngine board;
    /** Other name of board (CheckProtectionExpander). */
    public final TorrentEngine engine;
    private final Position strategy;

    public FrameStack(TorrentEngine board, Position strategy) {
        this.board = board;
        this.strategy = strategy;
        this.state = new Frame();
        this.current = this.state;
        this.frame = this.state;
        this.engine = board;
        this.analysisFrames = new AnalysisFrame[50];
        for (int i = 0; i < this.analysisFrames.length; ++i) {
            this.analysisFrames[i] = new AnalysisFrame();
        }
    }

    /**
     * Only the depth is reset; each frame is reset when runSearch steps into it.
     */
    public final void reset() {
        this.depth = 0;
    }

    // Applies the changes collected in the current frame, runs the nested search
    // when they are still consistent, and undoes them afterwards.
    public final void runSearch(Runnable runnable) {
        // ok stays 1 at depth 0, where no frame is applied, so the top call always runs the nested
        // search.
        int ok = 1;
        if (this.depth > 0) {
            // From depth 49, stepping in would need index 50, one past the pool, so this is
            // reported as a loop instead.
            if (this.depth >= 49) {
                throw new RuntimeException("Loop found for strategy: " + this.strategy.state.context);
            }
            FrameStack stack = this;
            AnalysisFrame frame = stack.analysisFrames[stack.depth];
            // save clears the backup first, because counts accumulate with += below and lastIndex
            // -1000 must mark the colors left untouched.
            stack.save(frame);
            int allOk = 1;
            // Records are applied in order, and each history is copied into undos[k] just before
            // its change, so restore can write back the pre-change copies.
            if (frame.strategyIndex >= 0) {
                for (int k = 0; k <= frame.strategyIndex; ++k) {
                    ChangeRecord record = frame.changeRecord(k);
                    frame.backup.undos[k].restore(record.piece);
                    record.undo(stack.strategy);
                }
            }
            // A switchback on a closed cell is not applied and sets allOk to 0; an open one is
            // applied and takes 2 or its length from counts[request.from].
            for (int k = 0; k < frame.changes.size(); ++k) {
                int previousOk = allOk;
                SwitchbackRequest request = (SwitchbackRequest)frame.changes.get(k);
                FrameStack stackCopy = stack;
                Cell cell = stackCopy.strategy.state.context.getCell(request.from, request.to);
                int flag;
                if (cell.isClosed()) {
                    flag = 0;
                } else {
                    if (request.atStart) {
                        cell.applyAtStart();
                        stackCopy.strategy.counts[request.from] -= 2;
                    } else {
                        cell.applyLength(request.length);
                        stackCopy.strategy.counts[request.from] -= request.length;
                    }
                    flag = 1;
                }
                allOk = previousOk & flag;
            }
            // Each landmark request inserts squares after its anchor in the cell's chain. The old
            // histories, the inserted links and the cell score go to variations[k] so restore can
            // remove them, and the reused variation slot is cleared first.
            for (int k = 0; k <= frame.landmarkRequestIndex; ++k) {
                AdditionalLandmarkSquareRequest sink = frame.landmarkRequest(k);
                MoveVariation variation = frame.backup.variations[k];
                MoveVariation variationCopy = variation;
                MoveVariation variationCopy2 = variation;
                variation.edges.clear();
                variationCopy2.backward.reset();
                variationCopy2.kind = 0;
                variationCopy2.score = 0;
                variationCopy2.weight = 0;
                int previousOk = allOk;
                AnalysisBackup analysis = frame.backup;
                MoveVariation variationCopy3 = variationCopy;
                AdditionalLandmarkSquareRequest sinkCopy = sink;
                FrameStack stackCopy2 = stack;
                Cell cell = stackCopy2.strategy.state.context.getCell(sinkCopy.color, sinkCopy.cellIndex);
                // The score is read before any insertion and is handed back to cell.remove in
                // restore.
                variationCopy3.score = cell.score();
                Link link = cell.head();
                while (link.value != sinkCopy.anchor) {
                    link = link.next();
                }
                // Matrix 6 is used when the cell index is 8 or more and the anchor is the head;
                // otherwise the matrix follows the cell's piece through Encoding.pieceIndex.
                Matrix matrix = stackCopy2.strategy.context.squareBits[sinkCopy.color].matrices[cell.index() >= 8 && link.previous() == null ? 6 : Encoding.pieceIndex[cell.piece()]];
                Link next = link.next();
                int legal = 1;
                int delta;
                // Kind 1, where the anchor carries flag 32. The previous node's and the anchor's
                // segments are recomputed, and only the first requested square is inserted after
                // the anchor, giving segments previous to anchor, anchor to square, and square to
                // next. delta is their sum minus the previous node's old count, and this case
                // reads both a previous and a next link.
                if ((sinkCopy.anchor.history.flags & 32) != 0) {
                    variationCopy3.kind = 1;
                    PssState pss;
                    PssHistory history = (pss = (PssState)link.previous().value).history;
                    variationCopy3.weight = history.count;
                    history.copyTo(variationCopy3.forward);
                    history.reset();
                    history.lastMove = matrix.castleMaskE[pss.sequence][sinkCopy.anchor.sequence];
                    PssHistory history2;
                    (history2 = sinkCopy.anchor.history).copyTo(variationCopy3.backward);
                    history2.reset();
                    int square = sinkCopy.squares.get(0);
                    history2.lastMove = matrix.castleMaskE[sinkCopy.anchor.sequence][square];
                    Link link3 = cell.insertAfter(link, square, -1);
                    variationCopy3.edges.add(link3);
                    PssHistory history3;
                    (history3 = ((PssState)link3.value).history).reset();
                    history3.lastMove = matrix.castleMaskE[square][((PssState)next.value).sequence];
                    delta = history.lastMove + history2.lastMove + history3.lastMove - variationCopy3.weight;
                } else if (next != null && (((PssState)next.value).history.flags & 32) != 0) {
                    variationCopy3.kind = 2;
                    PssHistory history = sinkCopy.anchor.history;
                    variationCopy3.weight = history.count;
                    history.copyTo(variationCopy3.backward);
                    history.reset();
                    int square = sinkCopy.squares.get(0);
                    history.lastMove = matrix.castleMaskE[sinkCopy.anchor.sequence][square];
                    Link link3 = cell.insertAfter(link, square, -1);
                    variationCopy3.edges.add(link3);
                    PssHistory history2;
                    (history2 = ((PssState)link3.value).history).reset();
                    history2.lastMove = matrix.castleMaskE[square][((PssState)next.value).sequence];
                    PssHistory history3;
                    int lastMoveDiff = (history3 = ((PssState)next.value).history).lastMove - (history3.zeros + history3.run);
                    history3.copyTo(variationCopy3.forward);
                    history3.reset();
                    history3.lastMove = lastMoveDiff;
                    delta = history.lastMove + history2.lastMove + history3.lastMove - variationCopy3.weight;
                } else {
                    // Kind 0, a plain insertion. A closed cell still gets the insertion, but legal
                    // becomes 0 so the nested search is skipped; restore removes the insertion as
                    // usual.
                    variationCopy3.kind = 0;
                    if (cell.isClosed()) {
                        legal = 0;
                    }
                    int fromSquare = ((PssState)link.value).sequence;
                    PssHistory history;
                    int previousLast = (history = sinkCopy.anchor.history).lastMove;
                    history.copyTo(variationCopy3.backward);
                    history.reset();
                    int square = sinkCopy.squares.get(0);
                    history.lastMove = matrix.castleMaskE[fromSquare][square];
                    // With the anchor last in the chain, the path goes out to the first square and
                    // back to the anchor's own square, which is added as a further node. That
                    // node's history is only reset and is not part of delta.
                    if (next == null) {
                        Link link3 = cell.insertAfter(link, square, -1);
                        variationCopy3.edges.add(link3);
                        PssHistory history2;
                        (history2 = ((PssState)link3.value).history).reset();
                        history2.lastMove = matrix.castleMaskE[square][((PssState)link.value).sequence];
                        delta = history.lastMove + history2.lastMove - previousLast;
                        Link link4;
                        ((PssState)(link4 = cell.insertAfter(link3, ((PssState)link.value).sequence, -1)).value).history.reset();
                        variationCopy3.edges.add(link4);
                    } else {
                        // Otherwise each requested square is chained in order between the anchor
                        // and next. With m as castleMaskE and the anchor on s, squares a then b,
                        // and next on t, the new lastMoves are m[s][a], m[a][b] and m[b][t], and
                        // delta is their sum minus the anchor's old lastMove.
                        Link link3 = link;
                        int count = sinkCopy.squares.size();
                        int sum = history.lastMove;
                        for (int j = 0; j < count; ++j) {
                            int square2 = sinkCopy.squares.get(j);
                            Link link4 = cell.insertAfter(link3, square2, -1);
                            variationCopy3.edges.add(link4);
                            PssHistory history2;
                            (history2 = ((PssState)link4.value).history).reset();
                            if (j < count - 1) {
                                history2.lastMove = matrix.castleMaskE[square2][sinkCopy.squares.get(j + 1)];
                            } else {
                                history2.lastMove = matrix.castleMaskE[square2][((PssState)next.value).sequence];
                            }
                            link3 = link4;
                            sum += history2.lastMove;
                        }
                        delta = sum - previousLast;
                    }
                }
                // delta is taken from the color's count and recorded in the backup so restore can
                // add it back in one step. A count below zero marks the frame as failed: a count
                // of 5 with a delta of 7 leaves -2, so allOk becomes 0.
                stackCopy2.strategy.counts[sinkCopy.color] -= delta;
                analysis.counts[sinkCopy.color] += delta;
                int combined;
                allOk = previousOk & (combined = legal & (stackCopy2.strategy.counts[sinkCopy.color] >= 0 ? 1 : 0));
            }
            // The old masks are kept before the king masks are OR'ed in, and restore assigns them
            // back rather than clearing bits.
            frame.backup.pathMasks[0] = stack.strategy.state.inaccessibleSquares[0];
            frame.backup.pathMasks[1] = stack.strategy.state.inaccessibleSquares[1];
            stack.strategy.state.inaccessibleSquares[0] |= frame.kingInaccessibleSquaresByColor[0];
            stack.strategy.state.inaccessibleSquares[1] |= frame.kingInaccessibleSquaresByColor[1];
            // Colors with no queued requests keep lastIndex -1000 from save, so restore leaves
            // their fixed paths alone.
            for (int k = 0; k <= 1; ++k) {
                if (frame.requestIndex[k] < 0) continue;
                PathFlags flags = frame.backup.fixedPaths[k];
                EdgeFixedPaths paths = stack.strategy.state.fixedPaths[k];
                flags.lastIndex = paths.lastIndex;
                flags.fromMask = paths.fromMask;
                flags.toMask = paths.toMask;
                // Queued requests are appended as edges after the existing ones and their squares
                // are set in the masks; edges has twenty slots in total.
                for (int j = 0; j <= frame.requestIndex[k]; ++j) {
                    LandmarkRequest request = frame.request(k, j);
                    EdgeFixedPaths paths2 = stack.strategy.state.fixedPaths[k];
                    SquareEdge edge = paths2.edges[++paths2.lastIndex];
                    edge.from = request.from;
                    edge.to = request.to;
                    paths2.fromMask |= 1L << request.from;
                    paths2.toMask |= 1L << request.to;
                }
            }
            // The frame's changed flag replaces the state's for the nested search, and the old
            // flag is kept in the backup.
            frame.backup.dirty = stack.strategy.state.changed;
            stack.strategy.state.changed = frame.changed;
            ok = allOk;
        }
        // The next frame is reset before use, so the nested level starts with empty pools and
        // lists.
        if (ok != 0) {
            this.state.setCurrent(this.analysisFrames[++this.depth]);
            this.state.current.reset();
            if (runnable != null) {
                runnable.run();
            } else {
                this.board.run();
            }
            // Back at this depth, state.current points again at the frame that was applied.
            this.state.setCurrent(this.analysisFrames[--this.depth]);
        }
        // restore runs even when ok is 0, because everything above was applied regardless of the
        // checks.
        if (this.depth > 0) {
            FrameStack stack = this;
            AnalysisFrame frame = stack.analysisFrames[stack.depth];
            stack.restore(frame);
        }
    }

    private void save(AnalysisFrame analysisFrame) {
        AnalysisBackup backup;
        (backup = analysisFrame.backup).pathMasks[0] = 0L;
        backup.pathMasks[1] = 0L;
        backup.counts[0] = 0;
        backup.counts[1] = 0;
        PathFlags first;
        (first = backup.fixedPaths[0]).lastIndex = -1000;
        PathFlags second;
        (second = backup.fixedPaths[1]).lastIndex = -1000;
        backup.dirty = false;
    }

    /**
     * Undoes in reverse what runSearch applied: masks, landmark insertions from last to first,
     * count deltas, switchbacks, change records from last to first, fixed paths and the changed
     * flag.
     */
    private void restore(AnalysisFrame analysisFrame) {
        AnalysisBackup backup = analysisFrame.backup;
        this.strategy.state.inaccessibleSquares[0] = backup.pathMasks[0];
        this.strategy.state.inaccessibleSquares[1] = backup.pathMasks[1];
        // Going from the last request back means links added later to the same cell are removed
        // before earlier ones.
        for (int i = analysisFrame.landmarkRequestIndex; i >= 0; --i) {
            AdditionalLandmarkSquareRequest sink = analysisFrame.landmarkRequest(i);
            MoveVariation variation = analysisFrame.backup.variations[i];
            AdditionalLandmarkSquareRequest sinkCopy = sink;
            Cell cell = this.strategy.state.context.getCell(sinkCopy.color, sinkCopy.cellIndex);
            // For kind 1, edges[0] is the inserted link; its previous is the anchor, and the one
            // before that is the node whose history went to forward.
            if (variation.kind == 1) {
                Link link;
                PssState earlier = (PssState)(link = (Link)variation.edges.get(0)).previous().previous().value;
                PssState later = (PssState)link.previous().value;
                variation.forward.copyTo(earlier.history);
                variation.backward.copyTo(later.history);
                cell.remove(link, variation.score);
                continue;
            }
            // For kind 2, the inserted link sits between the anchor and the node whose history
            // went to forward.
            if (variation.kind == 2) {
                Link link = (Link)variation.edges.get(0);
                PssState earlier = (PssState)link.previous().value;
                PssState later = (PssState)link.next().value;
                variation.backward.copyTo(earlier.history);
                variation.forward.copyTo(later.history);
                cell.remove(link, variation.score);
                continue;
            }
            // Kind 0 links are removed last-inserted first, then the anchor gets its saved history
            // back.
            for (int j = variation.edges.size() - 1; j >= 0; --j) {
                cell.remove((Link)variation.edges.get(j), variation.score);
            }
            variation.backward.copyTo(sinkCopy.anchor.history);
        }
        this.strategy.counts[0] += analysisFrame.backup.counts[0];
        this.strategy.counts[1] += analysisFrame.backup.counts[1];
        // The same isClosed test as in runSearch picks the switchbacks to revert, adding back 2 or
        // the length.
        for (int i = 0; i < analysisFrame.changes.size(); ++i) {
            SwitchbackRequest change = (SwitchbackRequest)analysisFrame.changes.get(i);
            FrameStack stackCopy = this;
            Cell cell;
            if ((cell = this.strategy.state.context.getCell(change.from, change.to)).isClosed()) continue;
            if (change.atStart) {
                cell.revertAtStart();
                stackCopy.strategy.counts[change.from] += 2;
                continue;
            }
            cell.revertLength();
            stackCopy.strategy.counts[change.from] += change.length;
        }
        if (analysisFrame.strategyIndex >= 0) {
            // Reverse order matters when two records share a history, because the first record's
            // copy, taken before any change, is written last. With records 0 and 1 on one history,
            // copy 1 is restored and then copy 0.
            for (int i = analysisFrame.strategyIndex; i >= 0; --i) {
                analysisFrame.backup.undos[i].undoRecord(analysisFrame.changeRecord(i), this.strategy);
            }
        }
        for (int i = 0; i <= 1; ++i) {
            PathFlags flags = analysisFrame.backup.fixedPaths[i];
            EdgeFixedPaths paths = this.strategy.state.fixedPaths[i];
            PathFlags flags2 = flags;
            // -1000 means the fixed paths of this color were not touched in this frame
            if (flags.lastIndex == -1000) continue;
            paths.lastIndex = flags.lastIndex;
            paths.fromMask = flags.fromMask;
            paths.toMask = flags.toMask;
        }
        this.strategy.state.changed = analysisFrame.backup.dirty;
    }
}
