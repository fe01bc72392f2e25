/*
 * For one color, turns a position into every combination of split options whose costs add up to a
 * target, and emits each combination. trySplit checks the color's count against the configured
 * limits, gathers switchback squares, pass states and double-hop squares from the color's cells 0
 * to 15 into a Choices, and then assignChoices backtracks over them. Each complete combination
 * goes to applyChoice, which resets the Frame's sink, writes the requests and calls
 * listener.finishRequest. The busy flag, which setIdle also sets, makes any trySplit issued during
 * an enumeration return false.
 */
package ch.alnono.trellis;

import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.util.mutable.IntHolder;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.parameter.PathSplitInfo;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;

import java.util.ArrayList;
import java.util.List;

public final class SplitChooser {
    private final int colorIndex;
    private final Position position;
    private final MoveSearcher listener;
    private final Frame writer;
    private final PathSplitInfo splitInfo;
    private boolean busy;

    public SplitChooser(AlnonoParameters parameters, Position position, int colorIndex, MoveSearcher listener, Frame writer) {
        this.position = position;
        this.colorIndex = colorIndex;
        this.listener = listener;
        this.writer = writer;
        this.splitInfo = parameters.pathSplitInfoByColor[colorIndex];
    }

    /**
     * setIdle(false) blocks trySplit until setIdle(true) is called or a running enumeration ends
     * and clears busy.
     */
    public final void setIdle(boolean idle) {
        busy = !idle;
    }

    /**
     * Returns true only when the split kind is 65535 and an enumeration ran; with any other kind
     * the checks pass, nothing is done, and false comes back.
     */
    public final boolean trySplit() {
        if (!busy && splitInfo != null && position.counts[colorIndex] >= splitInfo.minCount && position.counts[colorIndex] > 0) {
            busy = true;
            boolean hasSplit = false;
            if (splitInfo.kind == 65535) {
                hasSplit = true;
                // Example: count 7 and maxCount 5 give 5, which is odd and not the count, so the
                // limit becomes 6; count 5 and maxCount 9 give 5, which is kept because it equals
                // the count.
                int targetLimit = Math.min(position.counts[this.colorIndex], splitInfo.maxCount);
                if (targetLimit % 2 != 0 && position.counts[colorIndex] != targetLimit) { // round up to an even limit unless it equals the count
                    ++targetLimit;
                }
                // This copy only decides which options are collected; the recursion gets its own
                // holder set to targetLimit.
                int counter = targetLimit;

                Choices choices;
                SplitChoice choice;
                IntStack splitMtSwitchbackExtra = new IntStack(16);
                List<PssState> allPss = new ArrayList<>();
                // Bit i marks allPss entry i as costing 2, the layout Choices expects.
                long allPssPromotion = 0;
                IntStack allDoubleHopSplitMt = new IntStack(8);

                // create split choices
                for (int file = 0; file < 8; ++file) {
                    Cell pathSt = this.position.state.condition.cellAt(this.colorIndex, file);
                    Link link1 = pathSt.links();
                    // With a target below 2, cells 6 and 7 are skipped, since their passes would
                    // be marked to cost 2.
                    if (counter < 2 && (file == 6 || file == 7)) {
                        continue;
                    }

                    // A cell whose first link is its tail offers only a switchback, and only when
                    // the target is at least 2 and the cell's bit in context.indices is clear.
                    if (pathSt.links() == pathSt.tail()) {
                        if (counter >= 2 && (this.position.context.indices[this.colorIndex] & (1 << file)) == 0) {
                            splitMtSwitchbackExtra.push(file);
                        }
                    } else {
                        while (link1.next() != null) {
                            PssState currentPss = (PssState) link1.value;
                            // Every link except the tail is a pass candidate when the cell sits on
                            // its own square or the link is not the first, and flag 32 is clear.
                            if ((pathSt.square() == file || link1.previous() != null) && (currentPss.history.flags & 32) == 0) {
                                allPss.add(currentPss);
                                if ((file == 6 || file == 7)) {
                                    allPssPromotion |= 1L << allPss.size() - 1;
                                }
                            }
                            link1 = link1.next();
                        }

                        if (counter >= 2 && ((PssState) pathSt.tail().value).vMt >= 0) {
                            splitMtSwitchbackExtra.push(file);
                        }
                    }
                }

                for (int file = 8; file <= 15; ++file) {
                    Cell pathSt = this.position.state.condition.cellAt(this.colorIndex, file);
                    Link link1 = pathSt.links();
                    // A double hop needs at least two links, none of the flag values 1, 2, 4 or 32
                    // (mask 39) on the first state, and an unlocked cell.
                    if (link1.next() != null && (((PssState) link1.value).history.flags & 39) == 0
                            && !pathSt.isLocked()) {
                        int squareIndex1 = ((PssState) link1.value).sequence;
                        int squareIndex2 = ((PssState) link1.next().value).sequence;
                        int fileDiff = Math.abs(BoardTables.fileOf[squareIndex1] - BoardTables.fileOf[squareIndex2]);
                        int rankDiff = Math.abs(BoardTables.rankOf[squareIndex1] - BoardTables.rankOf[squareIndex2]);
                        // The first two states must be mostly sideways: a file distance of at
                        // least 2 and more than the rank distance plus 1. Example: files 3 apart
                        // and ranks 1 apart qualify, while files 2 apart and ranks 1 apart do not.
                        if (fileDiff >= 2 && fileDiff > rankDiff + 1) {
                            allDoubleHopSplitMt.push(file);
                        }
                    }

                    if (pathSt.square() != file) {
                        int pieceType = Encoding.kindOf[pathSt.square()];
                        // Only cells off their own square are considered, and a piece of kind 5
                        // only with a target of 2 or more.
                        if (counter >= 2 || pieceType != 5) {
                            if (((PssState) pathSt.tail().value).sign == 2) {
                                if (counter >= 2) {
                                    splitMtSwitchbackExtra.push(file);
                                }
                            } else {
                                // Skips to the first link whose state has sign 2, then collects
                                // passes from there up to, but not including, the tail.
                                while (((PssState) link1.value).sign != 2) {
                                    link1 = link1.next();
                                }

                                while (link1.next() != null) {
                                    PssState currentPss;
                                    if (((currentPss = (PssState) link1.value).history.flags & 32) == 0) {
                                        allPss.add(currentPss);
                                        if (pieceType == 5) {
                                            allPssPromotion |= 1L << allPss.size() - 1;
                                        }
                                    }
                                    link1 = link1.next();
                                }

                                if (counter >= 2 && ((PssState) pathSt.tail().value).vMt >= 0) {
                                    splitMtSwitchbackExtra.push(file);
                                }
                            }
                        }
                    }
                }

                // Fixes the index order here: switchbacks, then passes, then double hops.
                choices = new Choices(this.colorIndex, splitMtSwitchbackExtra.toArray(), (PssState[]) allPss.toArray(new PssState[0]), allPssPromotion, allDoubleHopSplitMt.toArray());

                choice = new SplitChoice(this.colorIndex);
                this.assignChoices(choices, choice, 0, new IntHolder(targetLimit));
            }
            this.busy = false;
            return hasSplit;
        } else {
            return false;
        }
    }

    /**
     * Each recursion restarts at the same index j, so an option can be taken again but earlier
     * ones are never revisited, and each multiset comes out once. Example: a target of 2 and two
     * passes P0 and P1 costing 1 each yield P0 P0, P0 P1 and P1 P1.
     */
    private void assignChoices(Choices choices, SplitChoice choice, int i, IntHolder counter) {
        if (counter.value == 0) {
            this.applyChoice(choice);
        } else {
            int startN = counter.value;

            int putCounter;
            for (int j = i; j < choices.choiceCount; ++j) {
                if ((putCounter = choices.tryChoice(choice, j, counter)) != -1) {
                    this.assignChoices(choices, choice, j, counter);
                    choices.undoChoice(choice, j, putCounter);
                    // tryChoice lowered the counter and undoChoice does not raise it, so the
                    // counter is restored before the next option is tried.
                    counter.value = startN;
                }
            }

            counter.value = startN;
        }
    }

    private void applyChoice(SplitChoice choice) {
        this.writer.sink.reset();

        int square;
        AdditionalLandmarkSquareRequest graphRequest;
        PssState pss;
        // Each double hop becomes a landmark request anchored at the cell's first state, aimed at
        // that state's sequence plus the color's offset.
        for (int i = 0; i < choice.doubleHopSet.size(); ++i) {
            square = choice.doubleHopSet.get(i);
            graphRequest = this.writer.sink.nextLandmarkRequest();
            pss = (PssState) this.position.state.condition.cellAt(this.colorIndex, square).links().value;
            graphRequest.set(this.colorIndex, square, pss, pss.sequence + Geometry.offset1m1[this.colorIndex]);
        }

        for (int i = 0; i <= 15; ++i) {
            int count;
            if ((count = choice.switchbackCounts[i]) > 0) {
                SwitchbackRequest request = this.writer.sink.newChange();
                request.set(this.colorIndex, i, false, count);
            }
        }

        for (PssState chosePss : choice.extraPasses) {
            ChangeRecord changeRecord = this.writer.sink.nextChange();
            // The cost is recomputed here rather than taken from Choices: it is 2 when mt is 6 or
            // 7 or when the piece kind on the low square of slots[color][mt] is 5, and 1
            // otherwise.
            int cost = chosePss.mt != 6 && chosePss.mt != 7 && Encoding.kindOf[this.position.slots[this.colorIndex][chosePss.mt].getLow()] != 5 ? 1 : 2;
            changeRecord.setRemove(chosePss.history, this.colorIndex, cost);
        }

        // Called once per complete combination, after all its requests are written.
        this.listener.finishRequest();
    }
}
