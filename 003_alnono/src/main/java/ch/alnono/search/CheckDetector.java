/*
 * Tests both sides of the shared Position and returns true as soon as one side passes none of the
 * exemptions below. The static masks are filled once at class load and give, per side and code,
 * the squares that must all be occupied before the route checks run.
 */
package ch.alnono.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.baseline.collision.search.RouteNode;

public final class CheckDetector {

  /**
   * Indexed by side and by the code from Symbol.stepB. Only codes 2 and 4 get a mask; the rest
   * stay 0, and a zero mask always passes the occupancy test. Codes must be below 5 to index this
   * array.
   */
  private static final long[][] attackMasks =
      {
          new long[5],
          new long[5]};

  private final Position board;

  public CheckDetector(Position positionState) {
    board = positionState;
  }

  public final boolean isInCheck() {
    for (int sideIndex = 0; sideIndex <= 1; sideIndex++) {

      int xpiece = Symbol.stepB[board.squares[sideIndex][0].squareIndex()];

      if (xpiece == 1) {
        continue;
      }

      // The side is exempt when any square of its mask is empty in occupiedMask.
      if ((attackMasks[sideIndex][xpiece] & board.config.occupiedMask)
          != attackMasks[sideIndex][xpiece]) {
        continue;
      }

      int enemySide = BoardConstants.opponentSide[sideIndex];

      if (xpiece == 4) {
        RouteNode ekingRail = board.squares[sideIndex][4];
        int eking = ekingRail.opposingIndex();
        if (eking >= 0) {
          int epiece =
              Symbol.lengthsB[board.squares[enemySide][eking].squareIndex()];
          if (epiece == 5) {
            RouteNode eqpRail = board.squares[sideIndex][1];
            int eqp = eqpRail.opposingIndex();
            // The side is also exempt only if the enemy route facing slot 1 has code 5 and slot
            // 1's last square lies in MoveTables.fileMasks for this side and code.
            if (eqp >= 0 &&
                (MoveTables.fileMasks[sideIndex][xpiece] &
                 1L << ((SppNode) eqpRail.lastNode().value).variant)
                != 0L &&
                Symbol.lengthsB[board.squares[enemySide][eqp].squareIndex()]
                == 5) {
              continue;
            }
          }
        }
      } else {
        RouteNode ehpRail = board.squares[sideIndex][5];
        int ehp = ehpRail.opposingIndex();
        if (ehp >= 0 &&
            Symbol.lengthsB[board.squares[enemySide][ehp].squareIndex()]
            == 5) {
          continue;
        }
      }

      // No exemption applied to this side, so the answer is true without looking at the other
      // side.
      return true;
    }

    return false;
  }

  static {
    attackMasks[0][4] = 8623620610L;

    attackMasks[0][2] = 144680345642467328L;

    attackMasks[1][4] = 275955859520L;

    attackMasks[1][2] = 4629771060558954496L;
  }
}
