/*
 * Receives the conditions produced while a seeking solver evaluates one strategy and ignores null
 * ones and those the owner's filter rejects.
 */
package ch.alnono.solver2;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.analysis.query.PieceSource;

public final class FoundListener implements PieceSource {
    public boolean found;
    private SeekingSolver owner;

    protected FoundListener(SeekingSolver owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Condition s) {
        if (s != null) {
            if (owner.filter != null && !owner.filter.matches(s)) return;
            // Stays set until SeekingListener reads and clears it after the engine run; cells are
            // recorded only when printStrategies is on.
            found = true;
            owner.context.stats.stats.record(owner.parameters.printStrategies ? s.getCells() : null, s.getCount(0), s.getCount(1));
        }
    }
}
