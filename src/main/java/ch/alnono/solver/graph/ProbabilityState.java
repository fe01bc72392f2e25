package ch.alnono.solver.graph;

import ch.alnono.commons.indexed.RecyclingList;
import ch.alnono.search.graph.Spp;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * A recycling list of Spp values, the nodes of one route.
 */
public final class ProbabilityState extends RecyclingList {

    public ProbabilityState(int capacity) {
        super(capacity, (Supplier<Spp> & Serializable) Spp::new);
    }
}
