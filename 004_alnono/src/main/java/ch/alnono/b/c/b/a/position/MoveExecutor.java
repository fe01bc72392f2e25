/*
 * Handles one stored move during enumeration; set must be called before run to choose the square,
 * the color and whether the move captures. While run goes on, the square's bit in slot.stateTable
 * is cleared, and it is set again at the end. A move without a capture, or a capture whose ranks
 * show no promotion, only passes through via context.generateNext. Otherwise up to two branches
 * may each enumerate: one with a promotion move pushed, and one with the template expanded under
 * temporarily set node flags.
 */
package ch.alnono.b.c.b.a.position;

import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.squares.Offsets;
import ch.alnono.commons.squares.Tables;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;
import ch.alnono.pathing.assign.PathState;
import ch.alnono.pss.events.state.PssData;

/**
 * Governs a precomputed move and preforms necessary reductions and 
 * additions to the enumeration tree for the move.
 */
public class MoveExecutor extends AbstractPssTask
{
  /*
   * I.
   * Internals
   */
  private int square;
  private int color;
  private boolean capture;
  
  /*
   * II.
   * Construction
   */
  public MoveExecutor(Position context, int index)
  {
    super(16, context, index);
  }
  
  /*
   * III.
   * Execution
   */
  public final void set(int _square, int _color, boolean _capture)
  {
    square = _square;
    color = _color;
    capture = _capture;
  }
  
  @Override
  public final void run()
  {
    assert cloneTemplate();
    // The bit offset is 0 when the moving color equals this task's side and 16 otherwise; for
    // example, square 3 of the other color uses bit 19.
    int stateIndex = color == index ? 0 : 16;
    
    // clear the square's bit in the state table
    slot.stateTable &= ~(1 << (square + stateIndex));
    if (capture)
    {
      /* locate the start node and the captured piece's square and node */
      SearchNode startNode = pssSource.nodes[index][square];
      int captureIndex =  Tables.squareIndex[StartPosition.neighbours[index][square]];
      int captureSquare = SymbolInfo.highBits[captureIndex];
      SearchNode captureNode = pssSource.nodes[color][captureSquare];
      // The start rank comes from plan 1 for square 1 and from plan 0 for every other square.
      int startPosRank =  template.plans[square == 1 ? 1 : 0].targetOf(square);
      int captureRank  =  context.planSets[color].plans[5].targetOf(captureSquare);
      
      // Side 0 counts as promoting when the capture rank is below the start rank, and side 1 when
      // it is above.
      boolean promotionOccurs = ( index == 0 && Tables.ranks[captureRank] < Tables.ranks[startPosRank])
      || (index == 1 &&  Tables.ranks[captureRank] > Tables.ranks[startPosRank]);
      
      if (promotionOccurs)
      {
        // For color 0 the capture rank must exceed 2, at least two moves must remain, and there
        // must be a spare unless the rank exceeds 4; color 1 mirrors this with ranks below 5 and
        // 3, so color 0 at rank 4 with no spare fails, while rank 5 passes.
        boolean promotable = color == 0
            ? Tables.ranks[captureRank] > 2
              && sharedData.sides[color].movesLeft >= 2
              && (sharedData.sides[color].spares > 0
                  || Tables.ranks[captureRank] > 4)
            : Tables.ranks[captureRank] < 5
              && sharedData.sides[color].movesLeft >= 2
              && (sharedData.sides[color].spares > 0
                  || Tables.ranks[captureRank] < 3);
        
        if (promotable)
        { /* MOVE PROMO 1 */              
          // The move node stays in place while generateNext recurses and is committed only
          // afterwards.
          Node node = context.whitePiece.moves.obtain ();
          ((PathState)node.value).man = captureNode.man;
          ((PathState)node.value).start = ((PssData)captureNode.graph.head.value).square;
          if (index == captureNode.side)
          {
            ((PathState)node.value).target = -1; // neutral target
          }
          else
          {
            ((PathState)node.value).target = startPosRank + Offsets.sideOffset[captureNode.side];
          }
          ((PathState)node.value).promotion = captureRank;
          context.generateNext ();
          node.commit ();
        }
          
        // This branch is independent of the first one, so both can run; square 1 needs one spare,
        // while every other square needs more than one.
        if ((square == 1 && sharedData.sides[index].spares > 0) || sharedData.sides[index].spares > 1)
        { /* MOVE PROMO 2 (with node.ready = true and node.dirty = true) */
          // The flags are saved, forced, and restored after rollback, so later branches see the
          // node state unchanged.
          boolean readyReplica = startNode.ready;
          boolean dirtyReplica = captureNode.dirty;
          startNode.ready = true;
          captureNode.dirty = true;
          if (template.expand(helper, startNode, 1<<10, true))
          {
            context.generateNext ();
          }
          template.rollback(helper);
          startNode.ready = readyReplica;
          captureNode.dirty = dirtyReplica;
        }
      }
      else
      { // pass through
        context.generateNext ();
      }
    }
    else
    {
      context.generateNext ();
    }
    /* restore the square's bit in the state table */
    slot.stateTable |= (1 << (square + stateIndex));
    // This check pairs with cloneTemplate above, and both run only with assertions enabled.
    assert isUnchanged();
  }
}
