/*
 * For both colors and each of 16 path states, walks the path from its last node backward and ORs
 * into each predecessor's reach mask the square bits gathered from later nodes. A node adds a bit
 * when its vMt names a path state of the rowBase color that holds a single node and one of the
 * conditions on dest, reachability or the board's squareBits holds.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.indexed.Node;
import ch.alnono.search.Position;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;

public final class ReachabilityMarker
{
  private final Position board;

  public ReachabilityMarker(Position board)
  {
    this.board = board;
  }

  /**
   * Each mask counts only if every one of its bits is set in board.config.squareBits.
   */
  private final static long[] destFourMasks = {33554944L, 1073758208L};
  private final static long[] destFiveMasks = {562958543355904L, 18014673387388928L};

  public final void markReachable(int[] reachability)
  {
    for (int color = 0; color <= 1; color++)
    {
      for (int i = 0; i <= 15; i++)
      {
        PathState pss = board.info.getPathState(color, i);
        Node node = pss.getLast();
        long moves = 0;
        // node and predecessor advance together, so node is always the successor of predecessor.
        for (Node predecessor = node.getPrev(); predecessor != null; node = predecessor, predecessor = predecessor.getPrev())
        {
          ((PssNode) predecessor.value).state.reach.mask |= moves;
          if (((PssNode) node.value).vMt >= 0)
          {
            int dest = ((PssNode) node.value).vMt;
            int otherColor = BoardConstants.rowBase[color];
            PathState target = board.info.getPathState(otherColor, dest);
            if (target.getFirst() == target.getLast() && (dest >= 8 || reachability[otherColor] < 2 || dest == 4 && (board.config.squareBits & destFourMasks[otherColor]) == destFourMasks[otherColor] || dest == 5 && (board.config.squareBits & destFiveMasks[otherColor]) == destFiveMasks[otherColor]))
            {
              // The bit is the square of the single node of the target path.
              moves |= 1L << ((PssNode) target.getFirst().value).square;
            }
          }
        }
      }
    }
  }
}
