package ch.alnono.codegen.scc;

import ch.alnono.schedule.cluster.NodeSet;

/**
 * RootInfo is a container for the NodeSet (sub-graph) and index of its root node.
 */
public final class RootInfo
{
   public final int index;
   public final NodeSet set;

   public RootInfo(int i, NodeSet set)
   {
      this.index = i;
      this.set = set;
   }
}
