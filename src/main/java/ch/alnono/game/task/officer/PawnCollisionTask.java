/*
 * For each pawn slot 8–15 of this side whose ruleIndex is 34 or more, finds the opponent piece at
 * the start position on the matching line. If that piece has not moved (single link, hint -1), it
 * adds a two-move step to it, charged against the parent's free moves. It reports only if every
 * step fit and the session budget check passes. It then removes the added steps. seek.ready is
 * false for the whole run.
 */
package ch.alnono.game.task.officer;

import ch.alnono.commons.Sides;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.game.setup.StartPosition;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.search.node.Node;
import ch.alnono.engine.core.search.task.BaseEncoder;

public final class PawnCollisionTask extends BaseEncoder {

  public PawnCollisionTask(SeekController controller, int index) {
    super(17, controller, index);
  }

  @Override
  public final void run() {
    // moves spent on the blocking pieces
    int depict = 0;
    // blocking pieces moved here, undone at the end
    int targets = 0;
    boolean possible = true;

    this.seek.ready = false;

    int board = Sides.opponent[this.index];

    for (int sliderIndx = 8; sliderIndx <= 15; ++sliderIndx) {
      Node slider = this.context.pieces[this.index][sliderIndx];
      if (slider.ruleIndex >= 34) {
        int line = BoardTables.lines[Encoding.targetSquares[this.index][slider.ruleIndex]];
        int square = BoardTables.lineSquares[board][line];
        int collid = StartPosition.MAN_AT[square];
        Node blocker = this.context.pieces[board][collid];
        if (blocker.context.head == blocker.context.tail && blocker.hint == -1) {
          // At least two parent free moves must remain after those already spent; with 5 free
          // moves and two steps added (depict 4), a third gives 5 - 4 = 1 and stops the scan.
          if (this.state.parent.freeMoves - depict < 2) {
            possible = false;
            break;
          }
          // Steps added before a break are still removed by the loop at the end.
          blocker.addMove(square, -1, 2, 0);

          // The undo loop below checks only bits 0–7 of this mask.
          targets |= 1 << collid;
          depict += 2;
        }
      }
    }

    // The budget check is made for both sides; it takes side 0's free moves first.
    if (this.index == 0
        ? this.session.exceedsBudget(this.context, this.state.freeMoves, this.state.parent.freeMoves - depict)
        : this.session.exceedsBudget(this.context, this.state.parent.freeMoves - depict, this.state.freeMoves)) {
      // A failed budget check blocks the report but not the undo of the added steps.
      possible = false;
    }

    if (possible) {
      this.header.report();
    }

    if (targets != 0) {
      for (int i = 0; i <= 7; ++i) {
        if ((targets & 1 << i) != 0) {
          Node cell = this.context.pieces[board][i];
          // Removes the tail step, which is the one added above for this piece.
          cell.removeStep(cell.context.tail, 2, 0);
        }
      }
    }

    this.seek.ready = true;
  }

  @Override
  public final String toString() {
    return "PPRCSP";
  }

  @Override
  public final String getName() {
    return "Pawn collision";
  }

  @Override
  public final String getProgressKey() {
    return "UNUSED";
  }
}
