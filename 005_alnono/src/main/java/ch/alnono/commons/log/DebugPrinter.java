/*
 * Static helpers for leveled logging, counting non-null stones, listing index assignments by
 * backtracking, and setting the last move's piece and cell states, plus console printing gated by
 * the parameters' unit-test flag.
 */
package ch.alnono.commons.log;

import ch.alnono.commons.move.Move;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.piece.PieceKind;
import ch.alnono.play.model.board.cell.state.CellState;
import ch.alnono.play.model.board.stone.Stone;
import ch.alnono.play.search.PieceState;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class DebugPrinter {

  private final AlnonoParameters parameters;

  public DebugPrinter(AlnonoParameters parameters) {
    this.parameters = parameters;
  }

  /**
   * The level indexes LogLevelSwitch.map one-based, so a level of 0 or one past the map's length
   * throws; a mapped 1 to 4 picks error, warn, info or debug, any other value logs nothing, and
   * true is returned in every case.
   */
  public static boolean log(Logger log, final int logLevel, String message, Object... args) {
    switch (LogLevelSwitch.map[logLevel - 1]) {
      case 1:
        log.error(message, args);
        break;
      case 2:
        log.warn(message, args);
        break;
      case 3:
        log.info(message, args);
        break;
      case 4:
        log.debug(message, args);
        break;
      default:
        break;
    }
    return true;
  }

  public void printLine(String message) {
    // Prints only in a unit-test context and drops null messages; the same gate applies to the two
    // methods below.
    if (message != null && parameters.unitTestContext) {
      System.out.println(message);
    }
  }

  public void printObjectLine(Object o) {
    if (o != null && parameters.unitTestContext) {
      System.out.println(o);
    }
  }

  public void print(String message) {
    if (message != null && parameters.unitTestContext) {
      System.out.print(message);
    }
  }

  public static int countNonNull(Stone[] stones) {
    int count = 0;
    // Null slots are skipped; a null array throws NullPointerException.
    for (Stone s : stones) {
      if (s != null) {
        count++;
      }
    }
    return count;
  }

  /** Collects every assignment of distinct partition indices, one per list entry, whose cumulative score stays within w. */
  public static void collectCombinations(List white, List whiteScores, int w, int j, boolean[] taken, int[] p, int cumSum,
                                         List result) {
    int[] whitePartitionIndices = (int[]) (white.get(j));
    int[] whitePartitionScores = (int[]) (whiteScores.get(j));
    for (int i = 0; i < whitePartitionIndices.length; i++) {
      int s = whitePartitionIndices[i];
      int score = whitePartitionScores[i];
      // An index may be used only once along the chain, and the running score plus this one must
      // not exceed w. Example: indices [0, 1] with scores [2, 3] and w = 2 let only index 0
      // through.
      if (!taken[s] && cumSum + score <= w) {
        try {
          // taken and p are shared by every recursion level; the finally block clears taken[s] so
          // sibling branches can choose s again, and p[j] is simply overwritten by the next
          // choice.
          taken[s] = true;
          p[j] = s;
          if (j == white.size() - 1) {
            // The finished assignment is copied because p keeps changing as the search goes on.
            result.add(Arrays.copyOf(p, p.length));
          }
          else {
            collectCombinations(white, whiteScores, w, j + 1, taken, p, cumSum + score, result);
          }
        } finally {
          taken[s] = false;
        }
      }
    }
  }

  public static void setMoveStates(Move lastMove, PieceState[] lastMovePieceState, CellState[] lastMoveCellState) {
    // Both sides are reset first, so a null or inactive move leaves NONE and null in both slots.
    lastMovePieceState[0] = PieceState.NONE;
    lastMovePieceState[1] = PieceState.NONE;
    lastMoveCellState[0] = null;
    lastMoveCellState[1] = null;
    if (lastMove != null && lastMove.active) {
      int pieceKind = PieceKind.kinds[lastMove.kindIndex];
      // Kind 7 selects column 2 of the state tables and every other kind column 4; only the moving
      // side's slot is set.
      if (pieceKind == 7) {
        lastMovePieceState[lastMove.side] = PieceState.states[lastMove.side][2];
        lastMoveCellState[lastMove.side] = CellState.cells[lastMove.side][2];
      }
      else {
        lastMovePieceState[lastMove.side] = PieceState.states[lastMove.side][4];
        lastMoveCellState[lastMove.side] = CellState.cells[lastMove.side][4];
      }
    }
  }
}
