/*
 * Searches with one castling right withdrawn. Kingside is withdrawn if it is still allowed,
 * otherwise queenside. The step configures a colour-dependent square and code, runs
 * searchAssassins, then grants the right back. Snapshot asserts check that the board is unchanged
 * afterwards.
 */
package ch.alnono.assassin;

import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.puzzle.move.AssassinMoveGenerator;
import ch.alnono.chess.state.CastlingRights;
import ch.alnono.commons.board.Squares;

public class CastleMove extends AssassinMoveGenerator {

  public CastleMove(SeekController scheduler, int color) {
    super(3, scheduler, color);
    this.moveFlags |= 4;
  }

  @Override
  public final void run() {
    assert this.copyBoard();
    CastlingRights cRights;
    if ((cRights = this.stats.castling).canKingside) {
      cRights.canKingside = cRights.rookKingside = false;
      this.configure(this.colour2 == 0 ? 16 : 23, 4);
    } else {
      assert cRights.canQueenside;
      cRights.canQueenside = cRights.rookQueenside = false;
      this.configure(this.colour2 == 0 ? 40 : 47, 5);
    }
    this.searchAssassins();
    // The right to restore is chosen by the kind of the current square, not by the branch taken
    // above.
    if (Squares.kind[this.square] == 2) {
      cRights.canKingside = cRights.rookKingside = true;
    } else {
      cRights.canQueenside = cRights.rookQueenside = true;
    }
    assert this.isUnchanged();
  }
}
