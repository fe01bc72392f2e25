/*
 * Static checks on piece counts that PositionAnalyzer uses to reject a position or mark it as a
 * simple ending, plus a table of square pairs filled once when the class loads.
 */
package ch.alnono.chess.movegen;

import ch.alnono.commons.scoring.Score;

public final class SpecialPositions {
   /**
    * Square pairs, indexed by square and slot.
    */
   public static int[][][] table = new int[16][6][2];

   /**
    * True only when pieceTable[0][6] and pieceTable[1][6] are both zero and weight() is exactly
    * 28.
    */
   public static boolean isSimpleEnding(Score position) {
      if (position.notation.pieceTable[0][6] == 0 && position.notation.pieceTable[1][6] == 0 && position.notation.weight() == 28) {
         return true;
      }
      return false;
   }

   public static boolean hasManyPieces(Score parsedPosition) {
      // Sums entries 2 to 5 of both sides' piece tables; a total of 27 or more returns true, 26
      // returns false.
      if (parsedPosition.notation.pieceTable[0][2] + parsedPosition.notation.pieceTable[0][3] + parsedPosition.notation.pieceTable[0][4] + parsedPosition.notation.pieceTable[0][5] + parsedPosition.notation.pieceTable[1][2] + parsedPosition.notation.pieceTable[1][3] + parsedPosition.notation.pieceTable[1][4] + parsedPosition.notation.pieceTable[1][5] > 26) {
         return true;
      } else {
         return false;
      }
   }

   static {
      // Within each group, an even first index lists the smaller square first and the next odd
      // index the larger first, e.g. {34, 42} then {43, 35}.
      table[8][1] = new int[] { 34, 42 };
      table[9][1] = new int[] { 43, 35 };
      table[10][1] = new int[] { 52, 60 };
      table[11][1] = new int[] { 61, 53 };
      table[12][1] = new int[] { 70, 78 };
      table[13][1] = new int[] { 79, 71 };
      table[14][1] = new int[] { 88, 96 };
      table[15][1] = new int[] { 97, 89 };
      table[8][0] = new int[] { 98, 106 };
      table[9][0] = new int[] { 107, 99 };
      table[10][0] = new int[] { 116, 124 };
      table[11][0] = new int[] { 125, 117 };
      table[12][0] = new int[] { 134, 142 };
      table[13][0] = new int[] { 143, 135 };
      table[14][0] = new int[] { 152, 160 };
      table[15][0] = new int[] { 161, 153 };

      table[8][4] = new int[] { 226, 234 };
      table[9][4] = new int[] { 235, 227 };
      table[10][4] = new int[] { 244, 252 };
      table[11][4] = new int[] { 253, 245 };
      table[12][4] = new int[] { 262, 270 };
      table[13][4] = new int[] { 271, 263 };
      table[14][4] = new int[] { 280, 288 };
      table[15][4] = new int[] { 289, 281 };
   }
}
