/*
 * Tracks progress from a reference square towards the next fix point square and turns it into move
 * counts against an AttackPosition's per-square buffers. init sets all fields and resets
 * movesPlayedAfterReferenceSquare to 0; that counter is public and nothing else here changes it.
 */
package ch.alnono.search2;

import ch.alnono.commons.board.Squares;
import ch.alnono.analysis.cache2.AttackPosition;

public final class LastReferenceSquareInfo {
  public int referenceSquare;
  public boolean isWhiteReference;
  public int referenceSquareDistanceToNextFixPointSquare;
  public int movesPlayedAfterReferenceSquare;
  public int nextFixPointSquare;

  public final void init(int referenceSquare, int nextFixPointSquare, int referenceSquareDistanceToNextFixPointSquare, boolean isWhiteReference) {
    this.referenceSquare = referenceSquare;
    this.referenceSquareDistanceToNextFixPointSquare = referenceSquareDistanceToNextFixPointSquare;
    this.nextFixPointSquare = nextFixPointSquare;
    this.movesPlayedAfterReferenceSquare = 0;
    this.isWhiteReference = isWhiteReference;
  }

  public final int getNeededMoves(AttackPosition pos, int square, boolean isWhiteToPlay) {

    int posBuffer;

    // The buffer is squareBuffers[square][nextFixPointSquare], except that it is 0 when it is not
    // white's turn and square already is the fix point.
    if (isWhiteToPlay || square != nextFixPointSquare) {
      posBuffer = pos.squareBuffers[square][nextFixPointSquare];
    } else {
      posBuffer = 0;
    }

    int moves;
    // Returns the larger of the remaining distance and the buffer: distance 5 with 2 moves played
    // gives 3, so a buffer of 4 yields 4 and a buffer of 1 yields 3.
    if ((moves = referenceSquareDistanceToNextFixPointSquare - movesPlayedAfterReferenceSquare) > posBuffer) {
      return moves;
    } else {
      return posBuffer;
    }
  }

  public final int getRemainingMoves(AttackPosition pos, int movesLeft, int square, boolean isWhiteToPlay) {

    int posBuffer;

    if (isWhiteToPlay || square != nextFixPointSquare) {
      posBuffer = pos.squareBuffers[square][nextFixPointSquare];
    } else {
      posBuffer = 0;
    }

    // Both branches reduce to simple forms: if movesLeft - 1 exceeds the buffer the result is 0,
    // otherwise it is movesLeft - 1 - buffer. For example, movesLeft 3 gives 0 with buffer 1 and
    // -2 with buffer 4.
    int nextPosMoves = movesLeft - 1;

    if (nextPosMoves > posBuffer) {
      return movesLeft - nextPosMoves - 1;
    } else {
      return movesLeft - posBuffer - 1;
    }
  }


  @Override
  public final String toString() {
    return "LastReferenceSquareInfo [referenceSquare=" + Squares.name(referenceSquare) + ", referenceSquareDistanceToNextFixPointSquare=" + referenceSquareDistanceToNextFixPointSquare
            + ", movesPlayedAfterReferenceSquare=" + movesPlayedAfterReferenceSquare + ", nextFixPointSquare=" + Squares.name(nextFixPointSquare) + "]";
  }
}
