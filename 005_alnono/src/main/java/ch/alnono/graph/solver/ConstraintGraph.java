/*
 * Keeps earliest and latest time bounds on graph vertices as a difference-constraint system.
 * addEdge stores an edge through Vertex.addEdge. When the edge covers every graph id in mask, it
 * tightens the two endpoint bounds and hands each change to propagateBackward or propagateForward.
 * Those methods push the change level by level over edges whose graph ids overlap mask, using the
 * queue and nextQueue fields as frontier buffers. A bound crossing (earliest above latest) or a
 * positive cycle back to the start vertex makes them return false, which addEdge reports as -1.
 * Set mask before adding edges, since every filter reads it.
 */
package ch.alnono.graph.solver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.scout.rt.platform.util.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.alnono.commons.util.ListNode;
import ch.alnono.commons.log.DebugPrinter;
import ch.alnono.commons.util.logging.LogLevel;
import ch.alnono.engine.graph.model.structure.Graph;
import ch.alnono.engine.graph.model.structure.GraphIdSet;
import ch.alnono.engine.graph.model.structure.elements.BackwardEdge;
import ch.alnono.engine.graph.model.structure.elements.ForwardEdge;
import ch.alnono.engine.graph.model.structure.elements.Vertex;

public class ConstraintGraph {

   private static final Logger logger = LoggerFactory.getLogger(ConstraintGraph.class);

   // Debug output is only printed when assertions are enabled
   private static final boolean DEBUG = ConstraintGraph.class.desiredAssertionStatus();

   /**
    * Bitmask of graph ids in force; addEdge propagates only when the edge's set contains all of
    * these bits, while the propagation loops follow any edge sharing at least one bit.
    */
   public int mask;
   private final Graph graph;

   /**
    * Current and next frontier of a propagation run; both propagate methods clear and swap them,
    * so one propagation must finish before another starts.
    */
   private List queue = new ArrayList(50);
   private List nextQueue = new ArrayList(50);

   public ConstraintGraph(Graph graph) {
      this.graph = graph;
   }

   /**
    * returns whether adding the edge caused an update to the constraint sets (1 or 0)
    * returns -1 if the constraint set is infeasible
    */
   public final int addEdge(Vertex fromVertex, Vertex toVertex, int weight, int vGraphIds, int eventFlags, Vertex meta) {
      // Ignore edges with invalid destinations or sources
      if (fromVertex.id == -1 || toVertex.id == -1) {
         // Vertices with id -1 are rejected before anything is stored, and the call reports no
         // change rather than infeasibility.
         DebugPrinter.log(logger,
                          LogLevel.WARN,
                          "Tried to add edge to invalid vertices. denied." +
                              " FromVertex: "+ fromVertex + " toVertex: "+ toVertex +
                              " ("+ describeFlags(eventFlags) +"). graphIds: "+ new GraphIdSet(vGraphIds));
         return 0;
      }

      // The edge is stored before the mask test, so it is kept even when bound propagation below
      // is skipped or fails.
      boolean changed = fromVertex.addEdge(toVertex, weight, vGraphIds, this.mask, eventFlags, this.graph, meta);
      if (DEBUG) {
         System.out.println("Edge: " + fromVertex + " happens before " + toVertex + " (" +
                              describeFlags(eventFlags) + "). graphIds: " + new GraphIdSet(vGraphIds));
      }

      // Check strictly if an edge from vertex has the right set of graphIds
      // before propagating. otherwise do nothing.
      if ((this.mask & vGraphIds) == this.mask) {
         // update earliest bound of target node
         if (fromVertex.earliest + weight > toVertex.earliest) {
            // Example: from.earliest 2, weight 3 and to.earliest 4 give to.earliest 5, which is
            // then pushed on along backward edges.
            toVertex.earliest = fromVertex.earliest + weight;

            if (toVertex.earliest > toVertex.latest) return -1;

            // A -1 result leaves every bound already written in place; nothing is rolled back.
            if (!propagateBackward(toVertex)) return -1;
            changed = true;
         }

         // update latest bound of source node
         if (fromVertex.latest + weight > toVertex.latest) {
            // The test is equivalent to from.latest > to.latest - weight; for example, to.latest
            // 10 and weight 3 cap from.latest at 7.
            fromVertex.latest = toVertex.latest - weight;

            if (fromVertex.earliest > fromVertex.latest) return -1;
            if (!propagateForward(fromVertex)) return -1;
            changed = true;
         }
      }

     // changed is true when Vertex.addEdge reported a change or either bound moved.
     if ( changed ) {

        return 1;
     } else {

        return 0;
     }

   }

   // Propagates the latest time of the vertex over its forward edges,
   // SPFA style (queue based Bellman-Ford).
   // Returns false if a bound becomes infeasible or a positive cycle is found.
   public final boolean propagateForward(Vertex vertex)
   {
       ForwardEdge cEdge;

       queue.clear();
       nextQueue.clear();

       ListNode cEdgeNode;
       // Skip edges that are not part of the current mask
       for (cEdgeNode = vertex.forwardEdges().first; cEdgeNode != null; cEdgeNode = cEdgeNode.next()) {
           // Only edges sharing at least one graph id with mask are followed.
           if ((this.mask & (cEdge = (ForwardEdge) cEdgeNode.value).graphIds) == 0) continue;

           // For a forward edge, the neighbour whose latest bound is lowered is its from end.
           Vertex vNext = cEdge.from;

           // Vertices whose latest is 1000 are never lowered or expanded. Others drop to
           // vertex.latest - weight, e.g. from 9 to 7 when vertex.latest is 10 and the weight is
           // 3.
           if (vNext.latest != 1000 && vNext.latest > vertex.latest - cEdge.weight) {
               vNext.latest = vertex.latest - cEdge.weight;

               if (vNext.earliest > vNext.latest) return false;


               // Each direct neighbour that tightens starts its own breadth-first run, reusing the
               // shared lists.
               queue.clear();
               queue.add(vNext);

               nextQueue.clear();
               for( ;  ; ) {
                   for (int qi = 0; qi < queue.size(); qi++) {
                       Vertex vCurr = (Vertex) queue.get(qi);
                       // The bound is read once per vertex, before its edges are relaxed.
                       int latest = vCurr.latest;
                       for (ListNode nextNode = vCurr.forwardEdges().first; nextNode != null; nextNode = nextNode.next()) {
                           ForwardEdge nextEdge;
                           // Reaching the start vertex again with cEdge.weight plus this edge's
                           // weight above zero is treated as a positive cycle; only the run's
                           // first edge and the closing edge are summed.
                           if ((this.mask & (nextEdge = (ForwardEdge) nextNode.value).graphIds) == 0) continue;

                           // Detect positive cycle
                           if (nextEdge.from == vertex && cEdge.weight + nextEdge.weight > 0) return false;

                           vNext = nextEdge.from;
                           if (vNext.latest != 1000 && vNext.latest > latest - nextEdge.weight) {
                               vNext.latest = latest - nextEdge.weight;
                               if (vNext.earliest > vNext.latest) {
                                   return false;
                               }

                            // A vertex lowered by several edges in one level is queued once per
                            // edge, and each copy is expanded.
                            nextQueue.add(vNext);
                        }

                     }

                  }

                  // Clearing before the swap hands the finished frontier back as the empty next
                  // buffer; the run stops once a level produces no vertex.
                  queue.clear();
                  List tmp = queue;
                  queue = nextQueue;
                  nextQueue = tmp;

                  // if no new vertex found break loop
                  if (queue.isEmpty()) break;
               }
            }
        }

        // Reached only when every run settled without a crossing or a cycle.
        return true;
    }

   // Propagates the earliest time of the vertex over its backward edges,
   // SPFA style (queue based Bellman-Ford).
   // Returns false if a bound becomes infeasible or a positive cycle is found.
   public final boolean propagateBackward(Vertex vertex) {
      ListNode cEdgeNode;
      BackwardEdge cEdge;

      queue.clear();
      nextQueue.clear();

      // Skip edges that are not part of the current mask
      for(cEdgeNode = vertex.backwardEdges().first; cEdgeNode != null; cEdgeNode = cEdgeNode.next()) {
         if ((this.mask & (cEdge = (BackwardEdge)cEdgeNode.value).graphIds) == 0) {
            continue;
         }

         // Mirror of propagateForward: the backward edge's to end has its earliest raised to
         // vertex.earliest + weight, e.g. from 4 to 7 when vertex.earliest is 5 and the weight is
         // 2. Vertices at -1000 are skipped.
         Vertex vBack = cEdge.to;
         if (vBack.earliest != -1000 && vBack.earliest < vertex.earliest + cEdge.weight) {
            vBack.earliest = vertex.earliest + cEdge.weight;
            if (vBack.earliest > vBack.latest) {
               return false;
            }

            queue.clear();
            queue.add(vBack);

            nextQueue.clear();
            while(true) {
               for(int qi = 0; qi < queue.size(); ++qi) {
                  Vertex vCurr = (Vertex)queue.get(qi);
                  int earliest = vCurr.earliest;

                  for(ListNode backNode = vCurr.backwardEdges().first; backNode != null; backNode = backNode.next()) {
                     BackwardEdge backEdge;
                     if ((this.mask & (backEdge = (BackwardEdge)backNode.value).graphIds) == 0) {
                        continue;
                     }

                     // Detect positive cycle
                     if (backEdge.to == vertex && cEdge.weight + backEdge.weight > 0) {
                        return false;
                     }

                     vBack = backEdge.to;
                     if (vBack.earliest != -1000 && vBack.earliest < earliest + backEdge.weight) {
                        vBack.earliest = earliest + backEdge.weight;
                        if (vBack.earliest > vBack.latest) {
                           return false;
                        }

                        nextQueue.add(vBack);
                     }
                  }
               }

               queue.clear();
               List tmp = queue;
               queue = nextQueue;
               nextQueue = tmp;
               if (queue.isEmpty()) {
                  break;
               }
            }
         }
      }

      return true;
   }

   /**
    * Joins the names of the set low seven bits with |, e.g. flags 0x11 give byPath|byCheck; other
    * bits are not named.
    */
   private static String describeFlags(int eventFlags) {
      List<String> l = new ArrayList<>();
      new StringBuilder();

      if ((eventFlags & 1) != 0) {
         l.add("byPath");
      }
      if ((eventFlags & 2) != 0) {
         l.add("byCapture");
      }
      if ((eventFlags & 4) != 0) {
         l.add("byRoadBlockOnDestinationSquare");
      }
      if ((eventFlags & 8) != 0) {
         l.add("byRoadBlockOnStartSquare");
      }
      if ((eventFlags & 0x10) != 0) {
         l.add("byCheck");
      }
      if ((eventFlags & 0x20) != 0) {
         l.add("byFrontPressure");
      }
      if ((eventFlags & 0x40) != 0) {
         l.add("byBackPressure");
      }

      return StringUtility.join("|", l);
   }
}
