package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.RecyclingList;

/**
 * A list of {@link NodeHolder} cells.
 */
public final class NodeBucket extends RecyclingList
{
	/**
	 * @param limit ignored; the list always starts with 256 cells
	 */
	public NodeBucket(int limit) {
		// The argument is not used; every bucket starts with 256 cells made of NodeHolder.
		super(256, NodeHolder::new);
	}
}
