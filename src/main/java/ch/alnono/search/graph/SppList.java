package ch.alnono.search.graph;

import ch.alnono.commons.lists.Bucket;

/**
 * The SPP nodes of one line, a pooled list of Spp.
 */
public final class SppList extends Bucket {

    public SppList(int capacity) {
        // SppPool casts every link value of this list to Spp, so the factory must make Spp nodes.
        super(capacity, Spp::new);
    }
}
