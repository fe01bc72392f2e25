/*
 * Tightens the segments of each piece's cooking list, for colors whose count is positive. Nodes
 * with iffMax of at least 2147483547 count as fixed, and every run of open nodes between two fixed
 * nodes gets earliest and latest values on its forwardEdges and backwardEdges vertices, assigned
 * from both ends and propagated through the EdgePropagator. A propagation failure ends the whole
 * scan.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Node;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.search.Position;
import ch.alnono.engine.strategy.path.board.BoardView;

public final class Solver
{
  /**
   * Zero-length result that marks a contradiction, so callers can tell it apart from the null
   * returned when nothing changed.
   */
  public static final int[] EMPTY = new int[0];
  private final Position network;
  public BoardView helper;
  private final EdgePropagator propagator;

  public Solver(Position network, EdgePropagator propagator)
  {
    this.network = network;
    this.propagator = propagator;
  }

  /**
   * @return per color a bit field of the pieces whose segments were tightened, null if none, or EMPTY on a
   *         contradiction
   */
  public final int[] computeFlags()
  {
    int[] result = null;

    for (int color = 0; color <= 1; color++)
    {
      int field = 0;
      if (network.counts[color] > 0)
      {
        for (int i = 0; i <= 15; i++)
        {
          CoefficientCoder cooking = network.cooking[color][i];
          Node firstPp = cooking.getFirstNode();
          boolean hasOpenPp = false;
          // The first node of the list always acts as the opening fixed anchor, even if its own
          // iffMax is below the threshold.
          for (Node ppNode = firstPp.getNext(); ppNode != null; ppNode = ppNode.getNext())
          {
            if (((SppNode) ppNode.value).iffMax >= 2147483547)
            {
              if (hasOpenPp)
              {
                // Called once per run, before any value of the run is changed.
                cooking.prepareChange();

                // tighten the open nodes between the two fixed nodes firstPp and ppNode, from both ends
                Node lastEdge = null;
                SppNode existingLastPp = (SppNode) ppNode.value;
                Vertex lastForward = existingLastPp.forwardEdges;
                SppNode existingFirstPp = (SppNode) firstPp.value;
                Vertex firstBackward = existingFirstPp.backwardEdges;
                int firstEarliest = firstBackward.edgeCount;
                int lastLatest = lastForward.level;
                // Half the span between the first anchor's earliest and the last anchor's latest,
                // rounded up, minus their level distance: earliest 4, latest 14 and distance 2
                // give ((14-4+2)>>1)-2 = 4.
                int requiredActualColor = ((lastLatest - firstEarliest + 2) >> 1) - existingFirstPp.levelDistance(existingLastPp);
                int earliest = firstEarliest;
                Boolean flag;
                check:
                {
                  if (requiredActualColor <= network.counts[lastForward.node.level])
                  {
                    Node node = firstPp.getNext();
                    // Stepping back by 2 lets the first pass add 2*steps per node: firstEarliest 4
                    // and one step give earliest 4, so forwardEdges gets 4 and backwardEdges 6.
                    earliest -= 2;
                    for (; node != null && node != ppNode; node = node.getNext())
                    {
                      SppNode ppNode2 = (SppNode) node.value;
                      int steps = ((SppNode) node.getPrev().value).levelDistance(ppNode2);
                      int actualSteps = ppNode2.levelDistance(existingLastPp);
                      earliest += 2 * steps;
                      // The forward pass stops at the first open node whose iffMax does not exceed
                      // the required value; nodes before it become fixed.
                      if (ppNode2.iffMax <= requiredActualColor)
                      {
                        break;
                      }
                      ppNode2.iffMax = 2147483547;
                      ppNode2.forwardEdges.edgeCount = earliest;
                      ppNode2.backwardEdges.edgeCount = earliest + 2;
                      if (!propagator.propagateEarliest(ppNode2.forwardEdges))
                      {
                        flag = null;
                        break check;
                      }
                      ppNode2.backwardEdges.rank = ppNode2.backwardEdges.phase - 1;
                      ppNode2.forwardEdges.level = 500;
                      // Latest is counted back from the last anchor: lastLatest 14 and actualSteps
                      // 2 give 12.
                      ppNode2.backwardEdges.level = lastLatest - 2 * (actualSteps - 1);
                      if (!propagator.propagateLatest(ppNode2.backwardEdges))
                      {
                        flag = null;
                        break check;
                      }
                      lastEdge = node;
                    }
                    // The backward pass runs only if the forward pass stopped early and at least
                    // two open nodes lie between the anchors.
                    if (node != ppNode && firstPp.getNext() != ppNode.getPrev())
                    {
                      int latest = lastLatest;
                      for (Node backNode = ppNode.getPrev(); backNode != null && backNode != firstPp; backNode = backNode.getPrev())
                      {
                        SppNode thisPp = (SppNode) backNode.value;
                        int steps = thisPp.levelDistance((SppNode) backNode.getNext().value);
                        int actualSteps = existingFirstPp.levelDistance(thisPp);
                        // Mirror of the forward pass: latest falls by 2 per step from lastLatest,
                        // while earliest is rebuilt from firstEarliest using the distance to the
                        // first anchor.
                        latest -= 2 * steps;
                        if (thisPp.iffMax <= requiredActualColor)
                        {
                          break;
                        }
                        thisPp.iffMax = 2147483547;
                        thisPp.forwardEdges.level = latest;
                        thisPp.backwardEdges.level = latest + 2;
                        if (!propagator.propagateLatest(thisPp.backwardEdges))
                        {
                          flag = null;
                          break check;
                        }
                        thisPp.forwardEdges.rank = thisPp.forwardEdges.phase - 1;
                        thisPp.backwardEdges.rank = thisPp.backwardEdges.phase - 1;
                        thisPp.forwardEdges.edgeCount = firstEarliest + 2 * (actualSteps - 1);
                        thisPp.backwardEdges.edgeCount = -500;
                        if (!propagator.propagateEarliest(thisPp.forwardEdges))
                        {
                          flag = null;
                          break check;
                        }
                        lastEdge = backNode;
                      }
                    }
                  }
                  // flag is null after a contradiction, true if at least one node was tightened,
                  // false otherwise; the piece's bit is set only when it is true.
                  flag = lastEdge != null;
                }
                if (flag == null)
                {
                  return EMPTY;
                }
                if (flag)
                {
                  field |= 1 << i;
                }
              }
              // Each fixed node closes the current run and becomes the anchor of the next one.
              firstPp = ppNode;
              hasOpenPp = false;
            }
            else
            {
              hasOpenPp = true;
            }
          }
        }
      }
      if (field != 0)
      {
        if (result == null)
        {
          result = new int[2];
        }
        result[color] = field;
      }
    }
    return result;
  }
}
