/*
 * Holds one step offset, a filter bitboard and a list of follow-up offsets. Each follow-up offset
 * is resolved at construction to a shared bitboard by its sign: a positive offset indexes
 * forwardTable, a negative one indexes backwardTable by its magnitude.
 */
package ch.alnono.commons.lookup;

import ch.alnono.commons.core.Tables;
import ch.alnono.commons.bitset.BitBoard;

import java.util.Arrays;

public final class MoveDescriptor {
  private static BitBoard[] forwardTable =  new BitBoard[10];
  private static BitBoard[] backwardTable = new BitBoard[10];

  static {
    forwardTable[1] =                 new BitBoard(Tables.northMask);
    forwardTable[7] =                 new BitBoard(Tables.southEastMask);
    forwardTable[8] =                 new BitBoard(Tables.eastMask);
    forwardTable[9] =                 new BitBoard(Tables.northEastMask);
    backwardTable[1] =                new BitBoard(Tables.southMask);
    backwardTable[7] =                new BitBoard(Tables.northWestMask);
    backwardTable[8] =                new BitBoard(Tables.westMask);
    backwardTable[9] =                new BitBoard(Tables.southWestMask);
  }

  /**
   * For example, tableFor(-7) returns backwardTable[7]. Only magnitudes 1, 7, 8 and 9 are filled,
   * so 0 and the other magnitudes up to 9 give null, and larger ones throw.
   */
  public static BitBoard tableFor(final int i) {
    if(i > 0) return forwardTable[i];
    else return backwardTable[-i];
  }

  public int square;
  public BitBoard filter;
  private int[]       nextDirs;
  private BitBoard[] nextTables;

  public MoveDescriptor(
      final int square,
      final BitBoard filter,
      int[] nextDirs
  ) {
    this.square = square;
    this.filter = filter;
    this.nextDirs = nextDirs;
    // The static tables are already filled here, because class initialization completes before the
    // first construction.
    this.nextTables = new BitBoard[nextDirs.length];
    for(int i = 0; i < nextDirs.length; i++) {
      int nextD;
      if((nextD = nextDirs[i]) > 0) {
        this.nextTables[i] = forwardTable[nextD];
      } else {
        this.nextTables[i] = backwardTable[-nextD];
      }
    }
  }

	@Override
	public final String toString() {
		return "MD{sqD="+square+", sSFilter="+filter+", nextDs="+ Arrays.toString(nextDirs)+"}";
	}
}
