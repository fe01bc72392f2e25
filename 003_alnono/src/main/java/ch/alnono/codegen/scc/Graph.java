/*
 * Collects the forward and backward vertices of every node of two SppGraphs into one node set,
 * keyed by each vertex's own index in 0..255. rebuild re-reads both graphs and must run before
 * nodeById, nodes, minNode or maxNode are used, so CycleFinder.findCycles calls it first. nextNode
 * walks the set indices in order, hasEdge looks up one out-edge, and fromSet wraps an IntList as a
 * NodeSet for the cycle search.
 */
package ch.alnono.codegen.scc;

import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.collections.bits.BitIterator;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.solver.graph.SppGraph;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.OutEdge;
import ch.alnono.flow.graph.Vertex;

public final class Graph
{
   private final SppGraph s1;
   private final SppGraph s2;

   /**
    * Bit i is set when rebuild found a vertex with index i; the size of 256 bounds every index.
    */
   public final LongBitSet nodes;
   /**
    * Null for indices not seen in the last rebuild; when both graphs hold a vertex with the same
    * index, the one from s2 is kept because it is written last.
    */
   public final Vertex[] nodeById;
   /**
    * With no vertex found these stay Integer.MAX_VALUE and Integer.MIN_VALUE, so findCycles' loop
    * test startNode <= maxNode fails at once and no cycle is searched.
    */
   public int minNode;
   public int maxNode;

   /**
    * Create a new {@link Graph} over the vertices of <code>g1</code> and <code>g2</code>.
    *
    * @param g1 The first graph
    * @param g2 The second graph
    */
   public Graph(final SppGraph g1, final SppGraph g2)
   {
      this.s1 = g1;
      this.s2 = g2;
      this.nodeById = new Vertex[256];
      this.nodes = LongBitSet.zeros(256L);
   }

   /**
    * Rebuild graph data structure
    */
   public final void rebuild()
   {
      // Clearing first keeps vertices from a previous rebuild out of the new set.
      this.nodes.clearAll();
      for (int i = 0; i < 256; i++)
      {
         this.nodeById[i] = null;
      }

      int min = Integer.MAX_VALUE;
      int max = Integer.MIN_VALUE;
      
      
      for (int vid = 0; vid <= this.s1.nodeCount; vid++)
      {
         final SppNode vertex = this.s1.nodes[vid];

         final Vertex t = vertex.forwardEdges;
         // An index of -1 marks a vertex outside the graph, so it is skipped.
         if (t.index != -1)
         {
            this.nodeById[t.index] = t;
            this.nodes.set(t.index);
            if (max < t.index) max = t.index;
            if (min > t.index) min = t.index;
         }
         final Vertex f = vertex.backwardEdges;
         if (f.index != -1)
         {
            this.nodeById[f.index] = f;
            this.nodes.set(f.index);
            if (max < f.index) max = f.index;
            if (min > f.index) min = f.index;
         }
      }
      for (int vid = 0; vid <= this.s2.nodeCount; vid++)
      {
         final SppNode vertex = this.s2.nodes[vid];
         final Vertex t = vertex.forwardEdges;
         if (t.index != -1)
         {
            this.nodeById[t.index] = t;
            this.nodes.set(t.index);
            if (max < t.index) max = t.index;
            if (min > t.index) min = t.index;
         }
         final Vertex f = vertex.backwardEdges;
         if (f.index != -1)
         {
            this.nodeById[f.index] = f;
            this.nodes.set(f.index);
            if (max < f.index) max = f.index;
            if (min > f.index) min = f.index;
         }
      }
      this.minNode = min;
      this.maxNode = max;
   }
   
   /**
    * Returns the lowest node index at or above startNode; findCycles treats -1 as no further node.
    */
   public final int nextNode(int startNode)
   {
      return this.nodes.nextSetBit(startNode);
   }

   /**
    * @return Does this graph contain and edge <code>v</code> -&gt; <code>w</code>?
    */
   public final boolean hasEdge(final int v, final int w)
   {
      
      // v must be in nodes, since nodeById[v] is null otherwise; CycleFinder uses this to keep a
      // one-node component only when it has a self-loop.
      return this.nodeById[v].findOutEdge(w) != null;
   }

   public static NodeSet fromSet(IntList l)
   {
      return new NodeSet(l);
   }

   @Override
   public final String toString()
   {
      final StringBuilder strB = new StringBuilder();
      strB.append("G: [");
      boolean first = true;
      final BitIterator it = this.nodes.iterator();
      for (int node = it.next(); node != -1; node = it.next())
      {
         if (!first)
         {
            strB.append(",");
         }
         first = false;
         strB.append(node);
      }
      strB.append("]");

      for (int i = 0; i < 256; i++)
      {
         if (this.nodes.get(i))
         {
            // Each node gets a line with its out-edge targets, e.g. nodes 3 and 5 linked both ways
            // print as G: [3,5], then 3-> {5} and 5-> {3}.
            strB.append("\n").append(i).append("-> {");
            for (Node n = this.nodeById[i].getOutEdgePool().head; n != null; n = n.getNext())
            {
               if (n != this.nodeById[i].getOutEdgePool().head)
               {
                  strB.append(",");
               }
               strB.append(((OutEdge) n.value).outVertex.index);
            }
            strB.append("}");
         }
      }
      return strB.toString();
   }
}
