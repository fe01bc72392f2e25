package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.flow.graph.Vertex;
import org.eclipse.scout.rt.platform.holders.Holder;

/**
 * Holds a reference to a {@link Vertex} object inside a bucket cell.
 */
public final class NodeHolder extends Holder implements Copyable
{
	/**
	 * Copies only the held reference; both cells then share one Vertex.
	 */
	@Override
	public final void copyTo(final Copyable cell) {
		((NodeHolder) cell).setValue((Vertex) this.getValue());
	}
}
