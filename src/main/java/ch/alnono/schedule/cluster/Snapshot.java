package ch.alnono.schedule.cluster;

import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Link;

import java.util.List;

/**
 * Pending state captured by the {@link Scheduler} and emitted later by the {@link BundleFiller}.
 *
 * <p>The snapshot is only valid when {@link #ready} is {@code true}.</p>
 */
public final class Snapshot {

    /**
     * Indicates whether this snapshot is currently ready for emission.
     */
    boolean ready = false;

    /** Node of the captured circuit. */
    Spp node;

    /** Edge of the captured circuit. */
    Link edge;

    /**
     * Edges of the captured circuit.
     */
    private List entries;

    /**
     * Keeps the list reference without copying it and marks the snapshot ready; a later capture
     * overwrites the earlier one.
     */
    public final void capture(List entries, Link edge, Spp node) {
        this.entries = entries;
        this.edge = edge;
        this.node = node;
        this.ready = true;
    }
}
