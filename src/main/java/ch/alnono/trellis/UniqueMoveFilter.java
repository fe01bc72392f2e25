/*
 * Wraps another PieceSource and, while the position's flag is set, forwards a condition only the
 * first time a copy of the root graph is seen. reset empties the set of seen graphs.
 */
package ch.alnono.trellis;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.analysis.query.PieceSource;
import ch.alnono.chess.board.model.graph.Graph;

import java.util.HashSet;
import java.util.Set;

public final class UniqueMoveFilter implements PieceSource {
    private final Position state;
    private final PieceSource backEnd;
    /**
     * Grows across calls until reset; nothing here removes single entries.
     */
    private final Set<Graph> seen = new HashSet<>(256);

    public UniqueMoveFilter(Position state, PieceSource backEnd) {
        this.state = state;
        this.backEnd = backEnd;
    }

    @Override
    public final void accept(Condition condition) {
        // while the position is flagged, each graph is passed on only once
        if (this.state.flag) {
            Graph graph = this.state.state.root.copy();
            // Only the graph is compared, so a repeat graph drops the condition whatever it holds.
            if (!this.seen.add(graph)) {
                return;
            }
        }

        this.backEnd.accept(condition);
    }

    public final void reset() {
        this.seen.clear();
    }
}
