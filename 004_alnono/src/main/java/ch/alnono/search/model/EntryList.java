/*
 * List of pooled InEdge items. toString prints each edge as its inVertex padded to 40 characters,
 * an arrow carrying heightMark, then its outVertex.
 */
package ch.alnono.search.model;

import ch.alnono.commons.collections.Node;
import ch.alnono.commons.collections.NodeList;
import ch.alnono.flow.network.InEdge;
import org.eclipse.scout.rt.platform.util.StringUtility;

public final class EntryList extends NodeList {
    public EntryList(int capacity) {
        // Passes 40 and an InEdge factory to the superclass, which uses the factory to create
        // pooled items.
        super(40, InEdge::new);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("E: \n");
        Node aNode = this.head;
        // Walks from head until next() returns null, writing one line per edge.
        while (aNode != null) {
            InEdge edge = (InEdge) aNode.item;
            builder.append(StringUtility.rpad(edge.inVertex.toString(), " ", 40) +
                    " ---" + edge.heightMark + "---> " + edge.outVertex + ", \n");
            aNode = aNode.next();
        }
        return builder.toString();
    }
}
