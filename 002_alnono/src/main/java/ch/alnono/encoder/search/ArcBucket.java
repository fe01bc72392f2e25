package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Bucket;

public final class ArcBucket extends Bucket {

	/**
	 * The size argument is ignored; every bucket is built with 256.
	 */
	public ArcBucket(int size) {
		super(256, NodeHolder::new);
	}
}
