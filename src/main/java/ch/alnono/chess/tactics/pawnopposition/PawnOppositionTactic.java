/*
 * Takes one pawn pair from the pendingPol queue and checks it. Both pawns must have a pathCost of
 * zero from their square to their target in table 6, and each route must contain that step. For
 * each side whose target rank and remaining moves and captures allow it, it adds a Move to that
 * side's pending list, drains the position and removes the entry again. The queue card is given
 * back on every path.
 */
package ch.alnono.chess.tactics.pawnopposition;

import ch.alnono.pss.state.PssState;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.chess.tactics.pawncapture.Move;
import ch.alnono.search.node.Node;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.lists.Link;

public class PawnOppositionTactic extends BaseEncoder
{
  private OppositionKey position2;

  public PawnOppositionTactic (SeekController schedule, int colour)
  {
    super (6, schedule, colour);
  }


  @Override
  public final void run ()
  {
    assert copyBoard();

    // Get the pawn pair to examine.
    Link card = this.stats.pendingPol.take();
    this.position2 = (OppositionKey) card.value;

    // All four conditions must hold; the first pawn is looked up in the white list and the second
    // in the black list.
    if ((this.position.seekers [0].tables.matrices[6].pathCost [this.position2.pawnSquare] [this.position2.rivalSquare] == 0) &&
        (this.position.seekers [1].tables.matrices[6].pathCost [this.position2.oppSquare] [this.position2.kingSquare] == 0) && 
        isOpposition (this.pieceList.nodes [0] [this.position2.side], this.position2.pawnSquare, this.position2.rivalSquare) &&
        isOpposition (this.pieceList.nodes [1] [this.position2.rank], this.position2.oppSquare, this.position2.kingSquare))
    {
      boolean friendOppositionLeft, friendOppositionRight;

      // White needs a target above rank 2 and at least two remaining moves, plus a capture left
      // unless the target is above rank 4.
      friendOppositionLeft  = (Squares.rank [this.position2.rivalSquare] > 2)
                                   && (this.settings.sides [0].remainingMoves >= 2)
                                   && ((this.settings.sides [0].remainingCaptures > 0) || (Squares.rank [this.position2.rivalSquare] > 4));

      // The same rule for black, mirrored: target below rank 5, and a capture is needed unless it
      // is below rank 3.
      friendOppositionRight = (Squares.rank [this.position2.kingSquare] < 5)
                                   && (this.settings.sides [1].remainingMoves >= 2)
                                   && ((this.settings.sides [1].remainingCaptures > 0) || (Squares.rank [this.position2.kingSquare] < 3));

      if (friendOppositionLeft)
      {
        Link branch = this.position.sides[0].pendingPmtWicpl.add();
        ((Move) branch.value).square = this.position2.side;
        ((Move) branch.value).fromSquare = this.position2.pawnSquare;
        ((Move) branch.value).viaSquare = this.position2.kingSquare;
        ((Move) branch.value).toSquare = this.position2.rivalSquare;
        position.drain();

        // The entry is removed after the drain, so it stays on the list only while that drain
        // runs.
        branch.remove();
      }
      if (friendOppositionRight)
      {
        Link branch = this.position.sides[1].pendingPmtWicpl.add();
        ((Move) branch.value).square = this.position2.rank;
        ((Move) branch.value).fromSquare = this.position2.oppSquare;
        ((Move) branch.value).viaSquare = this.position2.rivalSquare;
        ((Move) branch.value).toSquare = this.position2.kingSquare;
        position.drain();
        
        branch.remove();
      }
    }
    else
    {
      // When the pair doesn't qualify, the drain still runs, so the search goes on without a new
      // entry.
      this.position.drain();
    }

    this.stats.pendingPol.give(card);
    assert isUnchanged ();
  }


  // Tells whether the route has a step from the first square to the second
  // one, or to the square one step beyond it.
  private static boolean isOpposition(Node pawn, int first, int second)
  {
    Link step;
    // Walks from the head to the first step whose sequence is the first square; the method returns
    // false if the route ends before one is found.
    for (step = pawn.chain.head; ((PssState) step.value).sequence != first; step = step.getNext())
    {
      if (step.getNext() == null)
      {
        return false;
      }
    }
    // The second test accepts a step that ends one square past the second square in the pawn's
    // moving direction.
    if (step.getNext() != null && (((PssState) step.getNext().value).sequence == second
        || ((PssState) step.getNext().value).sequence - Layout.direction [pawn.direction] == second))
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
