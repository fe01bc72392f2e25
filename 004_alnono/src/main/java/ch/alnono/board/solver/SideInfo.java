/*
 * Counts four fixed spots on the board for the requested colour. A spot is met when its square
 * does not hold type 4 and two type-6 pieces of the spot's owner sit at fixed offsets: -7 and +9
 * for the two colour-0 spots, -9 and +7 for the two colour-1 spots. A met spot counts toward
 * ownCount when its owner is the requested colour, and toward otherCount otherwise.
 */
package ch.alnono.board.solver;

import ch.alnono.commons.result.Result;

public final class SideInfo {

  public static final int[] firstSquares = new int[2];
  public static final int[] secondSquares = new int[2];

  static {
    firstSquares[0] = 16; firstSquares[1] = 23;
    secondSquares[0] = 40; secondSquares[1] = 47;
  }

  /**
   * Only spots of the requested colour set hasFirst and hasSecond, so ownCount and otherCount each
   * range from 0 to 2.
   */
  public final boolean hasFirst;
  public final boolean hasSecond;
  public final int ownCount;
  public final int otherCount;

  public SideInfo(Result board, int color) {
    boolean f = false;
    boolean s = false;

    int own = 0;
    int another = 0;
    int idx = 0;

    if( board.deal.pieceTypes[firstSquares[idx]] != 4) {
      if(board.deal.pieceTypes[firstSquares[idx] - 7] == 6 && board.deal.colors[firstSquares[idx] - 7] == 0 &&
         board.deal.pieceTypes[firstSquares[idx] + 9] == 6 && board.deal.colors[firstSquares[idx] + 9] == 0 ) {
        // Example: with color 1, a met spot at 16 raises otherCount to 1 and leaves hasFirst
        // false.
        if( color == 0 ) {
          f = true;
          own++;
        } else {
          another++;
        }
      }
    }

    if( board.deal.pieceTypes[secondSquares[idx]] != 4) {
      if(board.deal.pieceTypes[secondSquares[idx] - 7] == 6 && board.deal.colors[secondSquares[idx] - 7] == 0 &&
         board.deal.pieceTypes[secondSquares[idx] + 9] == 6 && board.deal.colors[secondSquares[idx] + 9] == 0 ) {
        if( color == 0 ) {
          s = true;
          own++;
        } else {
          another++;
        }
      }
    }

    idx = 1;
    if( board.deal.pieceTypes[firstSquares[idx]] != 4) {
      if(board.deal.pieceTypes[firstSquares[idx] - 9] == 6 && board.deal.colors[firstSquares[idx] - 9] == 1 &&
         board.deal.pieceTypes[firstSquares[idx] + 7] == 6 && board.deal.colors[firstSquares[idx] + 7] == 1 ) {
        if( color == 1 ) {
          f = true;
          own++;
        } else {
          another++;
        }
      }
    }

    if( board.deal.pieceTypes[secondSquares[idx]] != 4) {
      if(board.deal.pieceTypes[secondSquares[idx] - 9] == 6 && board.deal.colors[secondSquares[idx] - 9] == 1 &&
         board.deal.pieceTypes[secondSquares[idx] + 7] == 6 && board.deal.colors[secondSquares[idx] + 7] == 1 ) {
        if( color == 1 ) {
          s = true;
          own++;
        } else {
          another++;
        }
      }
    }

    this.hasFirst = f;
    this.hasSecond = s;
    this.ownCount = own;
    this.otherCount = another;
  }
}
