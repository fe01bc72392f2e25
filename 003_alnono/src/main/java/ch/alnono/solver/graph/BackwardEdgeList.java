/*
 * Recycling list whose entries are OutEdge objects, created by the factory passed to the
 * superclass. Its toString lists every edge as text, one per line.
 */
package ch.alnono.solver.graph;

import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.RecyclingList;
import ch.alnono.flow.graph.OutEdge;
import org.eclipse.scout.rt.platform.util.StringUtility;

public final class BackwardEdgeList extends RecyclingList {

  // the capacity argument is ignored; the list always starts with 40 entries
  public BackwardEdgeList(final int capacity){
    super(40,OutEdge::new);
    }
  
  @Override
  public final String toString(){
    StringBuilder buffer=new StringBuilder("E:");
    buffer.append(" \n");

    // Walks from head along getNext until null. Each line shows the owner padded to 40 characters,
    // then "---mark---> target, ". The cast depends on the OutEdge factory filling every node.
    for(Node node=head;node!=null;node=node.getNext()){
      OutEdge edge=(OutEdge)node.value;

      buffer .append(StringUtility.rpad(edge.owner.toString()," ",40))
          .append(" ---")
          .append(edge.matchMark)
          .append("---> ")
          .append(edge.outVertex)
          .append(", ")
          .append("\n");
      }

    return buffer.toString();
    }
  }
