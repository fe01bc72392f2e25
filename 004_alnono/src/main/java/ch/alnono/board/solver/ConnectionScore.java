/*
 * Builds a per-colour bit score by walking three fixed files rank by rank in that colour's
 * direction. For each own piece of the type being looked for, it notes whether a type-6 piece of
 * either colour was met earlier on the same walk.
 */
package ch.alnono.board.solver;

import ch.alnono.commons.bitmask.Offsets;
import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.result.Result;

public final class ConnectionScore {

  public int score;

  public ConnectionScore(final Result board, final int color) {
    scanFile(board, color, 2, 0);
    scanFile(board, color, 1, 3);
    scanFile(board, color, 3, 7);
  }

  private void scanFile(Result board, int color, int pType, int file) {
    boolean lineStart = false;

    boolean oppoColorFound = false;

    for (int rank = Offsets.startRank[color]; rank >= 0 && rank <= 7; rank += Offsets.rankStep[color]) {
      int sq = Tables.squareAt[rank][file];
      int pieceType = board.deal.pieceTypes[sq];
      int othersColor = board.deal.colors[sq];
      // Bit pType marks an earlier own type-6 piece and bit pType+16 an opposing one; OR keeps the
      // bits set by the other files.
      if (othersColor == color && pieceType == SymbolInfo.stateCount[pType]) {
        if (lineStart)
          this.score |= 1 << pType;
        if (oppoColorFound)
          this.score |= 1 << (pType + 16);

      } else if (pieceType == 6) {
        if (othersColor == color) lineStart = true; else oppoColorFound = true;
      }
    }
  }
}
