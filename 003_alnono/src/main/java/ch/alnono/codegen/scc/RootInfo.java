package ch.alnono.codegen.scc;

/**
 * RootInfo is a container for the NodeSet (sub-graph) and index of its root node.
 */
final class RootInfo
{
   final int index;
   final NodeSet set;

   public RootInfo(int i, NodeSet set)
   {
      this.index = i;
      this.set = set;
   }
}
