package ch.alnono.assassin;

import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.engine.core.state.CastlingFlags;
import ch.alnono.commons.board.Squares;

public class CastleMove extends Assassin {

  public CastleMove(PieceScheduler scheduler, int color) {
    super(3, scheduler, color);
    this.flags |= 4;
  }

  @Override
  public final void generate() {
    // Each rights flag is cleared while searching and set back afterwards, so the board ends as it
    // began, which the closing assert checks.
    assert this.copyBoard();
    CastlingFlags cRights;
    if ((cRights = this.square.ebFlags).hasC) {
      cRights.hasC = false;
      this.configure(this.colour2 == 0 ? 16 : 23, 4);
    } else {
      // Reaching here requires that the other right is still held.
      assert cRights.hasF;
      cRights.hasF = false;
      this.configure(this.colour2 == 0 ? 40 : 47, 5);
    }
    this.searchAssassins();
    // Which right to restore is chosen by the kind of square2, not by the branch taken above.
    if (Squares.kind[this.square2] == 2) {
      cRights.hasC = true;
    } else {
      cRights.hasF = true;
    }
    assert this.isUnchanged();
  }
}
