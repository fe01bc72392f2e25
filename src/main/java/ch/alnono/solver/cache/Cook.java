/*
 * Holds a cook: an unmodifiable copy of the branch lists, together with a copy of the graph taken
 * at construction.
 */
package ch.alnono.solver.cache;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.path.BranchLists;
import java.util.List;

public final class Cook {
    public final List<BranchLists> ingredients;
    public final Graph    context;

    public Cook( List ingredients, Graph cxt ) {
        // List.copyOf throws NullPointerException if the list or any of its elements is null.
        this.ingredients = List.copyOf(ingredients);
        this.context     = cxt.copy();
    }

    public final String toString() {
        return "Cook [" + ingredients + "]";
    }
}
