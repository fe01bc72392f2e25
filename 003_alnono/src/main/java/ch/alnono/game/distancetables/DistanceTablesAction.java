/*
 * Supplies the search with analysis tables fitted to the board's current variant, cached per
 * colour in the owner's frame caches. When the board's pending flag is set, generate looks up a
 * frame for the variant. The EMPTY_FRAME sentinel sends it straight to drain, null makes it build
 * one, and any frame found or built is swapped into the board for one accept step and then swapped
 * back. A built frame copies analyzer slots 5 to 7 and grid rows 5 and 7 from the board's frame,
 * and takes slots 1 to 4 from the piece cache or computes and stores them.
 */
package ch.alnono.game.distancetables;

import ch.alnono.chess.feature.FootprintSet;
import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.CacheEntry;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.analysis.cache.PieceFrameCache;
import ch.alnono.analysis.cache.PiecesCache;
import ch.alnono.distances.PapmTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.castling.PieceScheduler;

/**
 * Builds distance tables for the board's current variant, caching them
 * per colour, and runs the search with them in place.
 */
public final class DistanceTablesAction extends AbstractPieceSearch {
    /**
     * Holds the owner's own caches array, not a copy, so frames put here are seen through the
     * owner too; indexed by colour.
     */
    private final PieceFrameCache[] frameCaches;

    public DistanceTablesAction(PieceScheduler owner, int colour) {
        super(20, owner, colour);

        frameCaches = owner.caches;
    }

    @Override
    public final void generate() {
        if (board.flags.pending) {
            final AnalysisFrame frame2 = frameCaches[colour].findFrame(
                    board.variant);
            // The flag stays false until the end of this branch, so a generate call reached while
            // the new frame is in place only drains; it is set back to true afterwards.
            board.flags.pending = false;

            if (frame2 == PieceFrameCache.EMPTY_FRAME) {
                position.drain();
            } else {
                AnalysisFrame newFrame = frame2;

                if (frame2 == null) {
                    newFrame = new AnalysisFrame(colour, false);

                    final PiecesCache cache =
                            frameCaches[colour].pieceCache;
                    FootprintSet footprints = new FootprintSet();
                    final PieceAttacks kingTable = board.frame.analyzers[7];
                    final PieceAttacks kingTable2 = board.frame.analyzers[6];
                    newFrame.analyzers[7] = kingTable;
                    newFrame.analyzers[6] = kingTable2;
                    newFrame.analyzers[5] = board.frame.analyzers[5];
                    for (int i = 0; i <= 7; ++i) {
                        newFrame.squareGrid[5][i] = board.frame.squareGrid[5][i];
                        newFrame.squareGrid[7][i] = board.frame.squareGrid[7][i];
                    }

                    for (int i = 1; i <= 4; ++i) {
                        PieceAttacks.computeFor(board.variant, colour, i, footprints);
                        CacheEntry entry;
                        // A hit reuses the cached table and, for slots 2 to 4, its eight stored
                        // PapmTable entries; slot 1 never gets a grid row, and on a miss it stores
                        // an eight-entry array left all null.
                        if ((entry = cache.lookup(footprints, i)) != null) {
                            newFrame.analyzers[i] = entry.key;
                            if (i != 1) {
                                System.arraycopy(entry.moves, 0,
                                        newFrame.squareGrid[i], 0, 8);
                            }
                        } else {
                            final PieceAttacks table2 =
                                    new PieceAttacks(board.frame.analyzers[i],
                                            footprints);
                            table2.computeReach();
                            newFrame.analyzers[i] = table2;
                            final PapmTable[] moves = new PapmTable[8];
                            if (i != 1) {
                                for (int j = 0; j <= 7; ++j) {
                                    final PapmTable base =
                                            board.frame.squareGrid[i][j];
                                    moves[j] = newFrame.squareGrid[i][j] =
                                            new PapmTable(base, table2, kingTable2);
                                }
                            }
                            cache.store(table2, moves);
                            // After a miss a new FootprintSet is made for the next slot, since
                            // table2 was built from this one; after a hit the same set goes to the
                            // next computeFor.
                            if (i != 4) {
                                footprints = new FootprintSet();
                            }
                        }
                    }

                    newFrame.buildNodes(settings.perColour[colour].nodeLimit);

                    // These copies run after buildNodes, so nodes 330 to 393 and the
                    // Symbol.subset6 entries end up holding the board frame's nodes whatever
                    // buildNodes put there.
                    for (int i = 330; i <= 393; ++i) {
                        newFrame.nodes[i] = board.frame.nodes[i];
                    }
                    for (final int i : Symbol.subset6) {
                        newFrame.nodes[i] =	board.frame.nodes[i];
                    }

                    frameCaches[colour].putFrame(board.variant,
                            newFrame);
                }

                // The new frame is installed only for the accept, endStep and beginStep calls; the
                // board's own frame is restored before the pending flag is set again.
                history.reset();
                final AnalysisFrame frame3 = board.frame;
                board.frame = newFrame;
                if (board.accepts(history)) {
                    position.drain();
                }
                board.endStep(history);
                board.beginStep(history);
                board.frame = frame3;
            }
            board.flags.pending = true;
        } else {
            position.drain();
        }
    }

    @Override
    public final String getName() { return "Adjust distance tables"; }

    @Override
    public final String getChoiceType() {
        return "";
    }

    @Override
    public final String getProgressType() {
        return "UNUSED";
    }
}
