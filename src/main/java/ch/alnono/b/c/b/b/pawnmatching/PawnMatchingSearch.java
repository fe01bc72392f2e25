package ch.alnono.b.c.b.b.pawnmatching;

import ch.alnono.chess.castling.CastlingTables;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.search.strategy.StrategyPattern;

import java.util.List;

/**
 * Walks the pawn partition matchings (strategy patterns) of one side in the configured range:
 * white takes each of its patterns and lets black's search run for it, black takes each of its
 * patterns and lets the controller search with both (adjustCosts).
 */
public final class PawnMatchingSearch extends BaseEncoder {

    private final List patterns;
    private final int startIndex;
    private final int endIndex;
    /**
     * Index of the pattern being searched (SeekSync reads it); it hides BaseEncoder.index, so the
     * side is read as colour.
     */
    public int index;
    public int currentIndex;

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
        this.endIndex = end < Integer.MAX_VALUE ? Math.min(count - 1, end - 1) : count - 1;
    }

    @Override
    public final void run() {
        for (int i = this.startIndex; i <= this.endIndex; i++) {
            this.index = i;
            this.currentIndex = i;
            StrategyPattern pattern = (StrategyPattern) this.patterns.get(i);
            if (!this.header.accepts(this.colour, pattern)) {
                continue;
            }
            this.header.costs[this.colour] = pattern;
            // the seekers' histories go back to what they held before this pattern
            if (this.colour == 0) {
                List white = this.header.seekers[0].history;
                white.subList(this.config.partitionList.size(), white.size()).clear();
                List black = this.header.seekers[1].history;
                black.subList(this.config.partitionList.size(), black.size()).clear();
                this.header.seekers[0].spare = white.size();
                this.header.seekers[1].spare = black.size();
                this.header.seekSide(1);
            } else {
                List white = this.header.seekers[0].history;
                white.subList(this.header.seekers[0].spare, white.size()).clear();
                List black = this.header.seekers[1].history;
                black.subList(this.header.seekers[1].spare, black.size()).clear();
                this.header.adjustCosts();
            }
        }
    }

    @Override
    public final String getName() {
        return "Pawn matching";
    }

    @Override
    public final String getProgressKey() {
        // the index counts from the first pattern, the total is the size of the range
        return "(" + (this.index + 1) + "/" + (this.endIndex - this.startIndex + 1) + ")";
    }

    @Override
    public final String getChoiceKey() {
        StrategyPattern pattern = this.header.costs[this.colour];
        return pattern == null ? "" : pattern.toCompactString();
    }
}
