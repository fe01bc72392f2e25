/*
 * Takes one PositionKey from slot.keys on each run and tests two paths with it: type from
 * pieceSquare to toSquare for side 0, and row from file to rank for side 1. When both paths have a
 * zero lower bound and exist in the nodes' graphs, each side that may still promote pushes a move
 * and enumerates once. When the test fails, the task passes through once. When the test passes but
 * neither side may promote, generateNext is not called. The key is released after enumeration, so
 * it stays valid while the recursion runs.
 */
package ch.alnono.b.c.b.a.position;

import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.squares.Offsets;
import ch.alnono.commons.squares.Tables;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;
import ch.alnono.pathing.assign.PathState;
import ch.alnono.pss.events.state.PssData;

/**
 * Governs enumeration for a configuration of positions that allow pseudo king 
 * production.
 */
public class PositionSpecial extends AbstractPssTask
{
  /*
   * I.
   * Internals
   */
  private final PieceMoveGraph whiteGraph; 
  private final PieceMoveGraph blackGraph; 
  private PositionKey key;
  
  /*
   * II.
   * Construction and initialization
   */
  public PositionSpecial(Position context, int index)
  {
    super(6, context, index);
    // Graph 6 of each side supplies the lower bounds checked in run.
    this.whiteGraph = sharedData.sides[0].graphSet.graphs[6];
    this.blackGraph = sharedData.sides[1].graphSet.graphs[6];
  }

  /*
   * III.
   * Execution
   */
  @Override
  public final void run()
  {
    assert cloneTemplate();
    
    final Node keyNode = slot.keys.take ();
    key = (PositionKey)keyNode.value;
        
    
    if (whiteGraph.lowerBounds[key.pieceSquare][key.toSquare] == 0 &&
        blackGraph.lowerBounds[key.file][key.rank] == 0 &&
        hasPathTo (pssSource.nodes[0][key.type], key.pieceSquare, key.toSquare) &&
        hasPathTo (pssSource.nodes[1][key.row], key.file, key.rank))
    {
      // A dirty node rules out the promotion for its side.
      boolean blackPawnStateMarked = pssSource.nodes[0][key.type].dirty;
      boolean whitePawnStateMarked = pssSource.nodes[1][key.row ].dirty;
   
      // Side 0 needs rank above 2, two moves left, and a spare unless the rank is above 4; for
      // example, rank 4 with no spare fails. Side 1 mirrors this with ranks below 5 and 3.
      boolean promotionPossible0 = !blackPawnStateMarked && Tables.ranks[key.toSquare] > 2 && sharedData.sides[0].movesLeft >= 2
      && (sharedData.sides[0].spares > 0 || Tables.ranks[key.toSquare] > 4);
    
      boolean promotionPossible1 = !whitePawnStateMarked &&  Tables.ranks[key.rank] < 5 && sharedData.sides[1].movesLeft >= 2
      && (sharedData.sides[1].spares > 0 || Tables.ranks[key.rank] < 3);
      
      if ( promotionPossible0 )
      {
        // The white move uses key.rank as its target and key.toSquare as its promotion, and it is
        // committed only after generateNext returns.
        Node node = context.whitePiece.moves.obtain ();
        ((PathState)node.value).man = key.type;
        ((PathState)node.value).start = key.pieceSquare;
        ((PathState)node.value).target = key.rank;
        ((PathState)node.value).promotion = key.toSquare;
        context.generateNext ();
        node.commit ();
      }
      
      if ( promotionPossible1 )
      {
        Node node = context.blackPiece.moves.obtain ();
        ((PathState)node.value).man = key.row;
        ((PathState)node.value).start = key.file;
        ((PathState)node.value).target = key.toSquare;
        ((PathState)node.value).promotion = key.rank;
        context.generateNext ();
        node.commit ();
      }
    }
    else /* no promotional situation -> always do a pass-thru */
    {
      context.generateNext ();
    }
    /* Free the key item */
    slot.keys.release (keyNode);
    assert isUnchanged(); 
  }
  
  /*
   * IV.
   * Helpers
   */
  private static boolean hasPathTo(final SearchNode node, int fromOffset, int toOffset)
  {
    // The walk goes along the graph list to the first entry on fromOffset and returns false if
    // none is found. It then succeeds only when the next entry's square equals toOffset, or equals
    // toOffset plus the side offset.
    Node currentNode = node.graph.head;
    {
      while (((PssData)currentNode.value).square != fromOffset)
      {
        if ((currentNode = currentNode.next()) == null)
        {
          return false;
        }
      }

      if ( currentNode.next () != null && ((((PssData)currentNode.next ().value).square == toOffset) ||
          (((PssData)currentNode.next ().value).square - Offsets.sideOffset[node.side]) == toOffset) )
      {
        return true;
      }
    }
    return false;
  }
    
  @Override
  public String toString()
  {
    return "POSP [" + key + "]";
  }
}
