package ch.alnono.b.c.b.b.pawnmatching;

import ch.alnono.chess.castling.CastlingTables;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.search.node.Node;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.search.strategy.StrategyPattern;

import java.util.List;

/**
 * Walks the pawn partition matchings (strategy patterns) of one side in the configured range:
 * white takes each of its patterns and lets black's search run for it, black takes each of its
 * patterns and lets the controller search with both (adjustCosts).
 */
public final class PawnMatchingSearch extends BaseEncoder {

    /**
     * The shared pattern list from the castling tables; startIndex and endIndex are positions in
     * it, counted from 0.
     */
    private final List patterns;
    private final int startIndex;
    private final int endIndex;
    /**
     * Index of the pattern being searched (SeekSync reads it); it hides BaseEncoder.index, so the
     * side is read as colour.
     */
    public int index;
    /**
     * Set together with index on every pass, including patterns the header rejects or applyPattern
     * refuses.
     */
    public int currentIndex;
    /** The pawn paths' partitions and codes before a pattern is applied, by slot 8 to 15. */
    private final int[] savedPartitions = new int[16];
    /**
     * Only entries 8 to 15 of both arrays are used, so a pawn slot number indexes them directly.
     */
    private final int[] savedCodes = new int[16];

    public PawnMatchingSearch(SeekController header, int side, CastlingTables tables) {
        super(0, header, tables, side);
        this.patterns = this.tables.patterns;
        int count = this.patterns.size();
        int start;
        int end;
        if (side == 0) {
            start = header.params.startAtWhitePawnPartitionMatchingNr;
            end = header.params.endAtWhitePawnPartitionMatchingNr;
        } else {
            start = header.params.startAtBlackPawnPartitionMatchingNr;
            end = header.params.endAtBlackPawnPartitionMatchingNr;
        }
        // the configured numbers count from 1; the end is clamped to the last pattern
        this.startIndex = start > 1 ? start - 1 : 0;
        // For example, start 3 and end 5 with ten patterns give indices 2 to 4. An end of
        // MAX_VALUE takes the whole list. An empty list or an end of 0 gives endIndex -1, and run
        // does nothing.
        this.endIndex = end < Integer.MAX_VALUE ? Math.min(count - 1, end - 1) : count - 1;
    }

    @Override
    public final void run() {
        // The range is inclusive at both ends and empty when endIndex is below startIndex.
        for (int i = this.startIndex; i <= this.endIndex; i++) {
            this.index = i;
            this.currentIndex = i;
            if (this.colour == 0) {
                // white steps its index and black's starts again (003's PpmIndexPair, as SeekSync reads the pair)
                this.header.searches[1].index = 0;
            }
            StrategyPattern pattern = (StrategyPattern) this.patterns.get(i);
            // A rejected pattern is skipped before anything is applied or stored, so nothing needs
            // restoring.
            if (!this.header.accepts(this.colour, pattern)) {
                continue;
            }
            // Stored before applying, so getChoiceKey and the searches started below see this
            // pattern. It is not cleared here after the loop.
            this.header.costs[this.colour] = pattern;
            // applyPattern can return false after changing some slots, so the restore still runs
            // before moving on.
            if (!this.applyPattern(pattern)) {
                this.restorePattern();
                continue;
            }
            // the seekers' histories go back to what they held before this pattern
            if (this.colour == 0) {
                List white = this.header.seekers[0].history;
                white.subList(this.config.partitionList.size(), white.size()).clear();
                List black = this.header.seekers[1].history;
                black.subList(this.config.partitionList.size(), black.size()).clear();
                // spare keeps the history lengths left after white's cut. For each of its
                // patterns, black's run cuts back to exactly these lengths.
                this.header.seekers[0].spare = white.size();
                this.header.seekers[1].spare = black.size();
                this.header.seekSide(1);
            } else {
                List white = this.header.seekers[0].history;
                white.subList(this.header.seekers[0].spare, white.size()).clear();
                List black = this.header.seekers[1].history;
                black.subList(this.header.seekers[1].spare, black.size()).clear();
                // the men whose cross captures PawnCrossCaptures looks at (003 PawnMatching): the
                // rooks (men 2 and 3) at level 2, the pawns (8 to 15) at level 1
                if (this.config.parameters.crossCaptureDetectionLevel == 2) {
                    // 12 sets bits 2 and 3, and 65280 sets bits 8 to 15, one bit per man named
                    // above. Any other level leaves pendingDepth as it was.
                    this.header.sides[0].pendingDepth = 12;
                    this.header.sides[1].pendingDepth = 12;
                } else if (this.config.parameters.crossCaptureDetectionLevel == 1) {
                    this.header.sides[0].pendingDepth = 65280;
                    this.header.sides[1].pendingDepth = 65280;
                }
                this.header.adjustCosts();
            }
            // Runs after every applied pattern, so the next one starts from the saved partitions,
            // codes and hints.
            this.restorePattern();
        }
    }

    /**
     * Applies the pattern to the side's pawns (003 PieceScheduler.requestPiece): each pawn slot
     * takes the partition the pattern gives it (5, the pawns, for a pawn that leaves the board), its
     * path the code of that partition (Symbol.sparse16x6; a pawn that leaves the board the code of a
     * pawn that may promote, Symbol.ordered16), merged with the enforced path of the slot if any,
     * unless the path already promotes on a known file (34 to 289). A pawn that stays is needed
     * (hint -1), one that leaves the board is not (-2, unless a capture is already planned for it,
     * hint 0 or more) and goes to the side's pending list of released men (writer.recordBound, as
     * 003's recordRelease; the old hints are kept in the writer). Each slice of the side takes the
     * men of its partition as its target men (003's costA): SeekController.adjustCosts hands them to
     * the pattern's slices. Returns false when the pattern contradicts a hint set before.
     */
    private boolean applyPattern(StrategyPattern pattern) {
        Node[] nodes = this.header.strategy.nodes[this.colour];
        PpmContext filter = this.header.filters[this.colour];
        // Reset first, so the writer holds only this pattern's changes when restorePattern plays
        // them back.
        this.writer.reset();
        for (int row = 8; row <= 15; row++) {
            // Saved before any slot changes, so restorePattern also undoes a pass that returns
            // false partway.
            this.savedPartitions[row] = this.header.pool[this.colour][row];
            this.savedCodes[row] = nodes[row].ruleIndex;
        }
        // The men of each partition, officers by their place and pawns by the pattern, leaving out
        // the men fixed at home (Pafc.flags); they become the slices' target men (003 requestPiece).
        IntList[] buckets = new IntList[6];
        for (int cls = 0; cls < 6; cls++) {
            buckets[cls] = new IntList(11);
        }
        for (int row = 0; row <= 15; row++) {
            // A set bit in tables.flags keeps that man out of every bucket, so no slice targets
            // him.
            if ((this.tables.flags & 1 << row) == 0) {
                buckets[row < 8 ? PieceTypes.PARTITION_OF_MAN[this.colour][row] : pattern.moves[row] == -1 ? 5 : pattern.moves[row]].push(row);
            }
        }
        for (int row = 8; row <= 15; row++) {
            int code = pattern.moves[row];
            this.header.pool[this.colour][row] = code == -1 ? 5 : code;
            Node path = nodes[row];
            Node limit = filter == null ? null : filter.slots[row];
            if (path.ruleIndex < 34 || path.ruleIndex > 289) {
                int rank = code == -1 ? Symbol.ordered16[row] : Symbol.sparse16x6[row][code];
                path.resetRank(limit == null ? rank : Symbol.mergeTable[limit.ruleIndex][rank]);
            }
            if (code == -1) {
                // A hint of -1 marks a pawn that must stay, so a pattern that takes it off the
                // board is rejected.
                if (path.hint == -1) {
                    return false;
                }
                // Hints of 0 or more are planned captures and stay. Only another negative hint is
                // recorded and replaced by -2.
                if (path.hint < 0) {
                    this.writer.recordBound(row, path.hint);
                    path.hint = -2;
                }
            } else {
                // A staying pawn conflicts with -2, already released, or with 0 or more, a capture
                // already planned.
                if (path.hint == -2 || path.hint >= 0) {
                    return false;
                }
                this.writer.recordBoundIfUnset(row, path.hint);
                path.hint = -1;
            }
        }
        for (int cls = 0; cls < 6; cls++) {
            // Reached only when all eight pawn slots fit. After a false return, the slices keep
            // their earlier targets.
            this.state.slices[cls].targetSquares = buckets[cls].toArray();
        }
        return true;
    }

    /** Puts back what applyPattern changed (the hints and pending list through the writer). */
    private void restorePattern() {
        Node[] nodes = this.header.strategy.nodes[this.colour];
        this.state.release(this.writer);
        this.state.restore(this.writer);
        for (int row = 8; row <= 15; row++) {
            this.header.pool[this.colour][row] = this.savedPartitions[row];
            // Only paths whose code changed are reset. applyPattern leaves rule indices 34 to 289
            // as they are.
            if (nodes[row].ruleIndex != this.savedCodes[row]) {
                nodes[row].resetRank(this.savedCodes[row]);
            }
        }
    }

    @Override
    public final String getName() {
        return "Pawn matching";
    }

    /**
     * index is absolute. With startIndex 2 and endIndex 4, the first pattern shows "(3/3)".
     */
    @Override
    public final String getProgressKey() {
        // the index counts from the first pattern, the total is the size of the range
        return "(" + (this.index + 1) + "/" + (this.endIndex - this.startIndex + 1) + ")";
    }

    @Override
    public final String getChoiceKey() {
        StrategyPattern pattern = this.header.costs[this.colour];
        // Empty until this side has stored a pattern.
        return pattern == null ? "" : pattern.toCompactString();
    }
}
