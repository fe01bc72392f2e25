/*
 * Holds one Arc2 as a bucket link payload; copyTo gives another NodeHolder the same Arc2
 * reference.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import org.eclipse.scout.rt.platform.holders.Holder;

public final class NodeHolder extends Holder<Arc2> implements Copyable {
	@Override
	public final void copyTo(Copyable copyable) {
		((NodeHolder) copyable).setValue(getValue());
	}
}
