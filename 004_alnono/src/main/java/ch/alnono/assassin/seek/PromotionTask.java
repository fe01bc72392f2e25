/*
 * Runs one assassin search for this side from a square chosen by the shared promotion flags,
 * clearing the chosen flag while seekAssassins runs.
 */
package ch.alnono.assassin.seek;

import ch.alnono.commons.board.Tables;
import ch.alnono.solver.pss.engine.context.PromotionSlots;
import ch.alnono.solver.pss.engine.state.Position;

public class PromotionTask extends AssignAssassinOnSquareSeekPart {

  public PromotionTask(Position context, int index) {
    super(3, context, index);

    searchDepth |= 4;
  }

  @Override
  public final void run() {

    assert cloneTemplate();

    final PromotionSlots flags = slot.promotionSlots;

    if (flags.lower) {
      flags.lower = false;

      setAssassinSquare(side == 0 ? 16 : 23, 4);
    } else {
      assert flags.upper;
      flags.upper = false;

      setAssassinSquare(side == 0 ? 40 : 47, 5);
    }
    seekAssassins();

    // Sets a flag again, picked by the searched square's kind rather than by which flag was
    // cleared.
    if (Tables.squareKind[assassinationSquare] == 2) {
      flags.lower = true;
    } else {
      flags.upper = true;
    }

    assert isUnchanged();
  }
}
