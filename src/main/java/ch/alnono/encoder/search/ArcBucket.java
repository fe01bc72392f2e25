package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.lists.Link;

public final class ArcBucket extends Bucket {

	/**
	 * The size argument is ignored; every bucket is built with 256.
	 */
	public ArcBucket(int size) {
		super(256, NodeHolder::new);
	}

	/** Appends a node (its payload a NodeHolder) and returns it. */
	public final Link addLink() {
		return acquire();
	}
}
