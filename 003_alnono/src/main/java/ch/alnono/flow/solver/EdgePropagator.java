/*
 * Keeps two bounds per vertex, an earliest value in edgeCount and a latest value in level,
 * consistent along weighted arcs. addEdge records an arc through Vertex.addOrUpdateArc, tightens
 * the bounds of both endpoints and hands each changed bound to propagateEarliest or
 * propagateLatest. Those two push the change breadth-first through out-arcs and in-arcs and report
 * false as soon as some vertex ends up with earliest above latest. Both share the current and next
 * scratch lists, so a propagation must finish before another starts. The flags field selects which
 * arcs take part.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.LogLevel;
import ch.alnono.commons.board.Board;
import ch.alnono.solver.graph.BackwardEdgeList;
import ch.alnono.solver.graph.EdgeFlags;
import ch.alnono.solver.graph.ForwardEdgeList;
import ch.alnono.solver.graph.LevelTable;
import ch.alnono.flow.graph.InEdge;
import ch.alnono.flow.graph.OutEdge;
import ch.alnono.flow.graph.Vertex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.scout.rt.platform.util.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds happens-before edges between vertices and propagates the earliest and latest levels.
 */
public class EdgePropagator
{
  private static final Logger log = LoggerFactory.getLogger(EdgePropagator.class);

  /**
   * Arc filter: addEdge tightens bounds only if an arc's type contains every bit of flags, while
   * the propagation methods follow any arc whose mask shares at least one bit with flags.
   */
  public int flags;

  private final LevelTable levels;
  private final int[] layerLimits;
  /**
   * Scratch frontier lists reused by both propagation methods and swapped after each round, so no
   * list is allocated per call.
   */
  private List current = new ArrayList(50);
  private List next = new ArrayList(50);

  public EdgePropagator(LevelTable levels, Board board)
  {
    this.levels = levels;
    layerLimits = board.layerLimits;
  }

  /**
   * @return -1 on contradiction, 1 if the edge changed something, else 0
   */
  public final int addEdge(Vertex fromVertex, Vertex toVertex, int weight, int type, int rhoVertexType, Vertex param)
  {
    if (fromVertex.index == -1 || toVertex.index == -1)
    {
      ChessUtils.log(log, LogLevel.WARN, "Tried to add edge to invalid vertices. denied. FromVertex: " + fromVertex + " toVertex: " + toVertex + " (" + describeFlags(rhoVertexType) + "). graphIds: " + new EdgeFlags(type));
      return 0;
    }

    // active starts with the result of addOrUpdateArc, so the method returns 1 when the arc itself
    // changed even if no bound moves.
    boolean active = fromVertex.addOrUpdateArc(toVertex, weight, type, flags, rhoVertexType, levels, param);

    // debug output only when assertions are enabled
    boolean assertionsEnabled = false;
    // The assignment inside assert runs only when assertions are enabled, which makes the flag
    // true just in that case.
    assert assertionsEnabled = true;
    if (assertionsEnabled)
    {
      String message = "Edge: " + fromVertex + " happens before " + toVertex + " (" + describeFlags(rhoVertexType) + "). graphIds: " + new EdgeFlags(type);
      System.out.println(message);
    }

    if ((flags & type) == flags)
    {
      // Earliest of the target must be at least earliest of the source plus weight: from.edgeCount
      // 3, weight 2, to.edgeCount 4 raises it to 5, and if to.level is 4 the method returns -1.
      if (fromVertex.edgeCount + weight > toVertex.edgeCount)
      {
        toVertex.edgeCount = fromVertex.edgeCount + weight;

        if (toVertex.edgeCount > toVertex.level)
        {
          return -1;
        }
        if (!propagateEarliest(toVertex))
        {
          return -1;
        }
        active = true;
      }
      // Symmetric for latest: from.level 9, weight 2, to.level 10 lowers from.level to 8; the
      // check uses edgeCount values possibly just raised above.
      if (fromVertex.level + weight > toVertex.level)
      {
        fromVertex.level = toVertex.level - weight;

        if (fromVertex.edgeCount > fromVertex.level)
        {
          return -1;
        }
        if (!propagateLatest(fromVertex))
        {
          return -1;
        }
        active = true;
      }
    }

    if (active)
    {
      return 1;
    }
    return 0;
  }

  public final boolean propagateLatest(Vertex vertex)
  {
    // A latest value below the level of the vertex's node is rejected before any propagation.
    if (vertex.level < vertex.node.level)
    {
      return false;
    }
    current.clear();
    next.clear();

    // Each in-arc predecessor must have latest at most vertex.level minus the arc's matchMark:
    // vertex.level 7 and matchMark 2 cap it at 5.
    ForwardEdgeList edgePool = vertex.getInEdgePool();
    Node edgeNode = edgePool.head;
    while (edgeNode != null)
    {
      if ((flags & ((InEdge) edgeNode.value).mask) == 0)
      {
        edgeNode = edgeNode.getNext();
        continue;
      }
      InEdge edge = (InEdge) edgeNode.value;
      Vertex inVertex = edge.inVertex;

      if (inVertex.level == 1000 || inVertex.level <= vertex.level - edge.matchMark)
      { // level undefined or already low enough
        edgeNode = edgeNode.getNext();
        continue;
      }
      inVertex.level = vertex.level - edge.matchMark;
      if (inVertex.edgeCount > inVertex.level)
      {
        return false;
      }

      // Starts a breadth-first pass from this one predecessor, each round lowering the latest
      // values of the predecessors of the vertices changed in the previous round.
      current.clear();
      current.add(inVertex);
      next.clear();

      do
      {
        for (int i = 0; i < current.size(); i++)
        {
          Vertex currentVertex = (Vertex) current.get(i);
          // Read once per vertex so the arcs of this vertex all use the same latest value.
          final int currentLevel = currentVertex.level;

          edgePool = currentVertex.getInEdgePool();
          Node otherNode = edgePool.head;
          while (otherNode != null)
          {
            if ((flags & ((InEdge) otherNode.value).mask) == 0)
            {
              otherNode = otherNode.getNext();
              continue;
            }
            InEdge otherEdge = (InEdge) otherNode.value;

            // Testing if two edges constitute a cycle.
            if (otherEdge.inVertex == vertex && edge.matchMark + otherEdge.matchMark > 0)
            {
              return false;
            }
            // Predecessors whose level is 1000 are left untouched and not queued.
            if (otherEdge.inVertex.level != 1000 && otherEdge.inVertex.level > currentLevel - otherEdge.matchMark)
            {
              otherEdge.inVertex.level = currentLevel - otherEdge.matchMark;
              if (otherEdge.inVertex.edgeCount > otherEdge.inVertex.level)
              {
                return false;
              }

              next.add(otherEdge.inVertex);
            }
            otherNode = otherNode.getNext();
          }
        }
        // Swapping makes the vertices tightened this round the next frontier and reuses the
        // emptied list for the round after.
        current.clear();
        final List swap = current;
        current = next;
        next = swap;
      }
      while (!current.isEmpty());
      edgeNode = edgeNode.getNext();
    }
    return true;
  }

  public final boolean propagateEarliest(Vertex vertex)
  {
    // An earliest value beyond the layer limit for the vertex's node level fails at once.
    if (vertex.edgeCount > layerLimits[vertex.node.level])
    {
      return false;
    }
    current.clear();
    next.clear();

    BackwardEdgeList edgePool = vertex.getOutEdgePool();
    Node edgeNode = edgePool.head;
    while (edgeNode != null)
    {
      if ((flags & ((OutEdge) edgeNode.value).mask) == 0)
      {
        edgeNode = edgeNode.getNext();
        continue;
      }
      OutEdge edge = (OutEdge) edgeNode.value;
      Vertex outVertex = edge.outVertex;
      // Out-arc successors must have earliest at least vertex.edgeCount plus matchMark; successors
      // at -1000 are skipped: vertex.edgeCount 3 and matchMark 1 raise a successor at 2 to 4.
      if (outVertex.edgeCount == -1000 || outVertex.edgeCount >= vertex.edgeCount + edge.matchMark)
      { // Edge isn't tight
        edgeNode = edgeNode.getNext();
        continue;
      }

      outVertex.edgeCount = vertex.edgeCount + edge.matchMark;
      if (outVertex.edgeCount > outVertex.level)
      {
        return false;
      }

      current.clear();
      current.add(outVertex);
      next.clear();

      // Same breadth-first scheme as propagateLatest, raising earliest values along out-arcs until
      // a round changes nothing.
      do
      {
        for (int i = 0; i < current.size(); i++)
        {
          Vertex currentVertex = (Vertex) current.get(i);
          final int currentEdgeCount = currentVertex.edgeCount;

          edgePool = currentVertex.getOutEdgePool();
          Node otherNode = edgePool.head;
          while (otherNode != null)
          {
            if ((flags & ((OutEdge) otherNode.value).mask) == 0)
            {
              otherNode = otherNode.getNext();
              continue;
            }
            OutEdge otherEdge = (OutEdge) otherNode.value;

            // Testing if two edges constitute a cycle.
            if (otherEdge.outVertex == vertex && edge.matchMark + otherEdge.matchMark > 0)
            {
              return false;
            }
            if (otherEdge.outVertex.edgeCount != -1000 && otherEdge.outVertex.edgeCount < currentEdgeCount + otherEdge.matchMark)
            {
              otherEdge.outVertex.edgeCount = currentEdgeCount + otherEdge.matchMark;
              if (otherEdge.outVertex.edgeCount > otherEdge.outVertex.level)
              {
                return false;
              }

              next.add(otherEdge.outVertex);
            }
            otherNode = otherNode.getNext();
          }
        }
        current.clear();
        final List swap = current;
        current = next;
        next = swap;
      }
      while (!current.isEmpty());
      edgeNode = edgeNode.getNext();
    }

    return true;
  }

  /**
   * Joins the names of the set bits with "|", so 5 gives "byPath|byRoadBlockOnDestinationSquare";
   * bit 0x10 has no name and is not listed.
   */
  private static String describeFlags(int rhoVertexType)
  {
    List list = new ArrayList();
    if ((rhoVertexType & 1) != 0)
      list.add("byPath");
    if ((rhoVertexType & 2) != 0)
      list.add("byCapture");
    if ((rhoVertexType & 4) != 0)
      list.add("byRoadBlockOnDestinationSquare");
    if ((rhoVertexType & 8) != 0)
      list.add("byRoadBlockOnStartSquare");
    if ((rhoVertexType & 0x20) != 0)
      list.add("byCheck");
    if ((rhoVertexType & 0x40) != 0)
      list.add("byFrontPressure");
    if ((rhoVertexType & 0x80) != 0)
      list.add("byBackPressure");
    return StringUtility.join("|", list);
  }
}
