/*
 * List of pooled OutEdge items. toString prints each edge as its inVertex padded to 40 characters,
 * an arrow carrying heightMark, then its outVertex.
 */
package ch.alnono.search.model;

import ch.alnono.commons.collections.Node;
import ch.alnono.commons.collections.NodeList;
import ch.alnono.flow.network.OutEdge;
import org.eclipse.scout.rt.platform.util.StringUtility;

public final class FlagList extends NodeList {

    public FlagList(int capacity) {
        // Passes 40 and an OutEdge factory to the superclass, which uses the factory to create
        // pooled items.
        super(40, OutEdge::new);
    }

    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder("E: \n");
        Node aNode = this.head;
        // Walks from head until next() returns null, writing one line per edge.
        while (aNode != null) {
            OutEdge edge = (OutEdge) aNode.item;
            buf.append(StringUtility.rpad(edge.inVertex.toString(), " ", 40) +
                    " ---" + edge.heightMark + "---> " + edge.outVertex + ", \n");
            aNode = aNode.next();
        }
        return buf.toString();
    }
}
