package ch.alnono.codegen.scc;

import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.collections.bits.BitIterator;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.solver.graph.SppGraph;
import ch.alnono.flow.graph.OutEdge;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the elementary cycles of the {@link Graph} built from two graphs.
 */
public final class CycleFinder
{
   private final Graph graph;

   // these are for the Johnson sub-procedures (BLOCK-UNBLOCK, PROC)
   private final List                cycles; // all found cycles, each a list of edges
   private final LongBitSet         visited; // blocked nodes
   private final LongBitSet[]       edgeSets; // per node, the nodes to unblock together with it
   private final List<OutEdge>       path; // current path of edges

   // these are for the Tarjan's procedures
   private IntList           stack     = null; // nodes of the lowest strongly connected component found
   private int               index     = 0;
   private final int[]       indices;
   private final int[]       lowLinks;
   private final IntList     sccStack;
   private final LongBitSet onStack;

   /**
    * Create a new cycle finder over the graph built from <code>g1</code> and <code>g2</code>.
    *
    * @param g1 The first graph
    * @param g2 The second graph
    */
   public CycleFinder(final SppGraph g1, final SppGraph g2)
   {
      this.graph = new Graph(g1, g2);

      this.visited = new LongBitSet(256L, 0L);
      this.edgeSets = new LongBitSet[256];
      for (int i = 0; i < 256; i++)
      {
         this.edgeSets[i] = new LongBitSet(256L, 0L);
      }
      this.path = new ArrayList<OutEdge>(256);
      this.stack = new IntList(256);
      this.indices = new int[256];
      this.lowLinks = new int[256];
      this.sccStack = new IntList(256);
      this.onStack = new LongBitSet(256L, 0L);
      this.cycles = new ArrayList<Object>(1000);
   }

   /**
    * Johnson algorithm: finds all elementary cycles of the graph.
    */
   public final List findCycles()
   {
      this.cycles.clear();
      this.path.clear();
      this.visited.clearAll();
      for (int i = 0; i < 256; i++)
      {
         this.edgeSets[i].clearAll();
      }

      this.graph.rebuild();
      int ti;
      // Each pass restarts Tarjan from the next present node after the last root, so cycles
      // through lower nodes are never found twice.
      for(int startNode = graph.minNode; startNode != -1 && startNode <= graph.maxNode; startNode = graph.nextNode(ti+1))
      {
         final RootInfo root = findStrongConnectedSubgraph(startNode);
         if (root == null)
         {
            break;
         }

         // initializing the first node of the current subgraph
         ti = root.index;
         final NodeSet g = root.set;

         // initialize the data structures blocked and edgeset
         for (Node n = this.graph.nodeById[ti].getOutEdgePool().head; n != null; n = n.getNext())
         {
            final int w = ((OutEdge) n.value).outVertex.index;
            if (w != -1 && g.contains(w))
            {
               this.visited.clear(w);
               this.edgeSets[w].clearAll();
            }
         }
         // path traversal from start to vertex ti
         collectCycles(ti, null, g);
      }
      final List result = new ArrayList(this.cycles);
      this.cycles.clear();
      return result;
   }

   /*************************************************************************************************************************
    * * START TARJAN * *
    *************************************************************************************************************************/

   private void strongConnect(final int baseIndex, final int v)
   {
      // Set the depth index for v to the next unused index
      this.indices[v] = this.index;
      this.lowLinks[v] = this.index;
      // Indices are taken from present node ids, skipping absent ones, rather than counting up
      // from 0.
      this.index = this.graph.nextNode(this.index+1);
      this.sccStack.push(v);
      this.onStack.set(v);

      for (Node n = this.graph.nodeById[v].getOutEdgePool().head; n != null; n = n.getNext())
      {
         final int w = ((OutEdge) n.value).outVertex.index;
         // Nodes below the base belong to earlier passes and are left out of this subgraph.
         if (w < baseIndex) // don't check nodes less then the current base
            continue;

         if (this.indices[w] == -1)
         {
            // Successor w has not yet been visited; recurse on it
            strongConnect(baseIndex, w);
            this.lowLinks[v] = Math.min(this.lowLinks[v], this.lowLinks[w]);
         }
         else if (this.onStack.get(w))
         {
            // Successor w is in stack S and hence in the current SCC
            this.lowLinks[v] = Math.min(this.lowLinks[v], this.indices[w]);
         }
      }

      // If v is a root node, pop the stack and generate an SCC
      if (this.lowLinks[v] == this.indices[v])
      {
         // start a new strongly connected component
         final LongBitSet scc = new LongBitSet(256L, 0L);
         // the only node of the component, or -2 if there are several
         int single = -1;
         int w = -1;
         int min = Integer.MAX_VALUE;
         do
         {
            w = this.sccStack.pop();
            this.onStack.clear(w);
            scc.set(w);
            if (single == -1)
            {
               single = w;
            }
            else if (single != w)
            {
               single = -2;
            }
            if (min > w)
            {
               min = w;
            }
         }
         while (v != w);

         // a single node only counts with an edge to itself
         if (single < 0 || this.graph.hasEdge(v, single))
         {
            recordComponent(scc, min);
         }
      }
   }

   private void recordComponent(final LongBitSet scc, final int min)
   {
      int minNode = Integer.MAX_VALUE;
      if (this.stack != null)
         for (int i = 0; i < this.stack.size(); i++)
         {
            if (this.stack.get(i) < minNode)
            {
               minNode = this.stack.get(i);
            }
         }
      // Replaces the kept component only when this one has a strictly lower minimum node.
      if (min < minNode)
      {
         this.stack.clear();

         final BitIterator it = scc.iterator();
         for (int node = it.next(); node != -1; node = it.next())
         {
            this.stack.add(node);
         }
      }
   }

   /*************************************************************************************************************************
    * * JOHNSON * *
    *************************************************************************************************************************/

   private boolean collectCycles(final int s, final OutEdge accessEdge, final NodeSet graph)
   {
      boolean result = false;
      final int v;

      if (accessEdge == null)
      {
         v = s;
      }
      else
      {
         this.path.add(accessEdge);
         v = accessEdge.outVertex.index;
      }

      this.visited.set(v);

      for (Node n = this.graph.nodeById[v].getOutEdgePool().head; n != null; n = n.getNext())
      {
         final OutEdge edge = (OutEdge) n.value;
         final int w = edge.outVertex.index;

         if (w == -1 || !graph.contains(w)) // skip nodes outside the subgraph
            continue;

         if (w == s)
         {
            // a cycle of a single edge only counts if the closing edge leaves from another type index
            if (this.path.size() > 1 || (accessEdge != null && accessEdge.owner.node.typeIndex != edge.owner.node.typeIndex))
            {
               // adds the closing edge to the path
               this.path.add(edge);

               // copy the current path and store it
               final Object onePath = new ArrayList(this.path);

               // this is the only place we add resulting cycles.
               this.cycles.add(onePath);

               // removes the edge just added and prepares for another walk
               this.path.remove(this.path.size() - 1);
            }
            result = true;
         }
         else if (!this.visited.get(w))
         {
            if (collectCycles(s, edge, graph))
            {
               result = true;
            }
         }
      }

      if (result == true)
      {
         unblock(v);
      }
      else
      {
         // Pseudo-push v onto the stack of blocked node
         for (Node n = this.graph.nodeById[v].getOutEdgePool().head; n != null; n = n.getNext())
         {
            final int w = ((OutEdge) n.value).outVertex.index;

            if (w == -1 || !graph.contains(w)) // skip nodes outside the subgraph
               continue;

            final LongBitSet s2 = this.edgeSets[w];
            s2.set(v);
         }
      }
      if (accessEdge != null)
      {
         // Removes the entry edge again so the path holds exactly the edges of the current walk.
         this.path.remove(this.path.size() - 1);
      }
      return result;
   }

   /*************************************************************************************************************************
    * * SUB ROUTINES * *
    *************************************************************************************************************************/

   private void unblock(final int u)
   {
      this.visited.clear(u);
      LongBitSet s = this.edgeSets[u];
      int v;
      while ((v = s.firstSetBit()) != -1)
      {
         s.clear(v);
         if (this.visited.get(v))
         {
            unblock(v);
         }
      }
   }

   /**
    * Returns null when no component with a cycle exists at or above minIndex, which ends the
    * search.
    */
   private RootInfo findStrongConnectedSubgraph(final int minIndex)
   {
      // reset tarjan's data structures
      this.index = 0;
      this.stack.clear();
      for (int i = 0; i < this.indices.length; i++)
      {
         this.indices[i] = -1;
         this.lowLinks[i] = -1;
      }
      this.sccStack.clear();
      this.onStack.clearAll();

      // search for strongly connected subgraph
      for (int v = minIndex; v <= this.graph.maxNode; v++)
      {
         if (this.graph.nodes.get(v) && this.indices[v] == -1)
         {
            strongConnect(minIndex, v);
         }
      }
      IntList l = this.stack.copy();
      this.stack.clear();
      if (l == null || l.isEmpty())
      {
         return null;
      }

      // find minimum node (start) and produce the NodeSet
      int min = Integer.MAX_VALUE;
      for (int i = 0; i < l.size(); i++)
      {
         final int i2 = l.get(i);
         if (i2 < min)
         {
            min = i2;
         }
      }
      NodeSet nl = Graph.fromSet(l);
      return new RootInfo(min, nl);
   }
}
