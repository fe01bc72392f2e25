package ch.alnono.solver.graph;

import ch.alnono.search.model.FlagSet;

/**
 * The name 003's graph classes give 004's FlagSet: the groups of a set of flags, printed by their
 * names ("00;01;0n ...").
 */
public final class EdgeFlags {

    private final FlagSet flags;

    /**
     * Each instance wraps its own FlagSet built from the raw bits, and toString only delegates to
     * it.
     */
    public EdgeFlags(int bits) {
        this.flags = new FlagSet(bits);
    }

    @Override
    public String toString() {
        return flags.toString();
    }
}
