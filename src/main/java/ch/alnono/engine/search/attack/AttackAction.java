package ch.alnono.engine.search.attack;

import ch.alnono.commons.paths.Encoding;
import ch.alnono.engine.search.core.control.SearchAction;

/**
 * Action that starts a search from the root piece of its owner.
 */
public final class AttackAction implements SearchAction {
    private AttackSearch owner;

    protected AttackAction(final AttackSearch owner) {

        this.owner = owner;
    }

    @Override
    public final void execute() {
        // For a root piece whose rule class is not 1 and has a nonzero count, pendingCs is raised to
        // 100 (the castling obstruction search, as 003's CastlingStep) for this search only and
        // restored afterwards.
        final int rcc = Encoding.ruleClass[owner.rootPiece.ruleIndex];

        final int maxBCP = owner.stats.pendingCs;
        owner.stats.pendingCs = (rcc != 1 && owner.tables.counts[rcc] != 0) ? 100 : maxBCP;
        // The search runs at level flags 8 with rule 3.
        owner.searchFrom(8, 3);
        owner.stats.pendingCs = maxBCP;
    }
}
