/*
 * A Holder whose copyTo passes its value, cast to Vertex, into another GraphHolder.
 */
package ch.alnono.graph.solver;

import org.eclipse.scout.rt.platform.holders.Holder;

import ch.alnono.commons.util.Copyable;
import ch.alnono.engine.graph.model.structure.elements.Vertex;

public final class GraphHolder extends Holder implements Copyable {

   @Override
   public final void copyTo(Copyable to) {
      ((GraphHolder)to).setValue((Vertex)this.getValue());
   }
}
