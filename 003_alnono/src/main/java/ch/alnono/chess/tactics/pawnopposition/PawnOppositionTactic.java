package ch.alnono.chess.tactics.pawnopposition;

import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.chess.engine.search.routes.Route;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.engine.search.tactics.pawncapture.CaptureTarget;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;

/**
 * Pairs a white and a black pawn on opposing routes and queues capture targets for either side
 * that can afford to go round the other.
 */
public class PawnOppositionTactic extends AbstractPieceSearch
{
  private OppositionKey position2;

  public PawnOppositionTactic (PieceScheduler schedule, int colour)
  {
    super (6, schedule, colour);
  }


  @Override
  public final void generate ()
  {
    assert isUnchanged();

    // Get the pawn pair to examine.
    Node card = this.queues.oppositionKeys.take();
    this.position2 = (OppositionKey) card.value;

    // Both route steps must still exist with a zero path count in each side's table before any
    // capture is queued.
    if ((this.position.settings [0].moves.pieces[6].paths [this.position2.pawnSquare] [this.position2.rivalSquare] == 0) &&
        (this.position.settings [1].moves.pieces[6].paths [this.position2.oppSquare] [this.position2.kingSquare] == 0) && 
        isOpposition (this.pieceList.square [0] [this.position2.side], this.position2.pawnSquare, this.position2.rivalSquare) &&
        isOpposition (this.pieceList.square [1] [this.position2.rank], this.position2.oppSquare, this.position2.kingSquare))
    {
      boolean friendOppositionLeft, friendOppositionRight;

      // White may go round only if its target rank is above 2, it has at least two spare, and it
      // still has slack or its target rank is above 4.
      friendOppositionLeft  = (Squares.rank [this.position2.rivalSquare] > 2)
                                   && (this.settings.sides [0].reserve >= 2)
                                   && ((this.settings.sides [0].slack > 0) || (Squares.rank [this.position2.rivalSquare] > 4));

      // Black's test mirrors white's, with ranks counted from the other side.
      friendOppositionRight = (Squares.rank [this.position2.kingSquare] < 5)
                                   && (this.settings.sides [1].reserve >= 2)
                                   && ((this.settings.sides [1].slack > 0) || (Squares.rank [this.position2.kingSquare] < 3));

      if (friendOppositionLeft)
      {
        // The black pawn's target is white's blocker, so white's pawn must end beyond it.
        Node branch = this.position.whiteQueues.captureTargets.add();
        ((CaptureTarget) branch.value).square = this.position2.side;
        ((CaptureTarget) branch.value).fromSquare = this.position2.pawnSquare;
        ((CaptureTarget) branch.value).viaSquare = this.position2.kingSquare;
        ((CaptureTarget) branch.value).targetSquare = this.position2.rivalSquare;
        position.generate();

        // The target is removed after the recursive search, leaving the queue as found.
        branch.remove();
      }
      if (friendOppositionRight)
      {
        Node branch = this.position.blackQueues.captureTargets.add();
        ((CaptureTarget) branch.value).square = this.position2.rank;
        ((CaptureTarget) branch.value).fromSquare = this.position2.oppSquare;
        ((CaptureTarget) branch.value).viaSquare = this.position2.rivalSquare;
        ((CaptureTarget) branch.value).targetSquare = this.position2.kingSquare;
        position.generate();
        
        branch.remove();
      }
    }
    else
    {
      // A pair that fails the check still passes the position on unchanged.
      this.position.generate();
    }

    this.queues.oppositionKeys.release(card);
    assert isUnchanged2 ();
  }


  // Tells whether the route has a step from the first square to the second
  // one, or to the square one step beyond it.
  private static boolean isOpposition(Route pawn, int first, int second)
  {
    Node step;
    for (step = pawn.chain.prev; ((PssNode) step.value).square != first; step = step.getNext())
    {
      if (step.getNext() == null)
      {
        return false;
      }
    }
    if (step.getNext() != null && (((PssNode) step.getNext().value).square == second
        || ((PssNode) step.getNext().value).square - Layout.direction [pawn.colour] == second))
    {
      return true;
    }
    return false;
  }

  @Override
  public String toString ()
  {
    return "POSP [" + this.position2 + "]";
  }


  @Override
  public final String getName ()
  {
    return "Pawn opposition";
  }
}
