/*
 * Keeps a SearchContext, a token array, a 256-entry table of heads and a window list. reset, which
 * the constructor also calls, sets every head to -1 and empties the window.
 */
package ch.alnono.encoder.state;

import ch.alnono.engine.analysis.model.path.PathToken;
import ch.alnono.engine.analysis.solver.SearchContext;

import java.util.ArrayList;
import java.util.List;

public final class MatchHistory {

    private final SearchContext source;
    private final PathToken[] tokens;
    private int[] heads;
    private List window;

    public MatchHistory(SearchContext source, PathToken[] tokens) {
        this.source = source;
        this.tokens = tokens;
        heads = new int[256];
        window = new ArrayList();
        reset();
    }

    public final void reset() {
        for(int i = 0; i < heads.length; i++) heads[i] = -1;
        window.clear();
    }
}
