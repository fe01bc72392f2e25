/*
 * Packs a position into four longs with one byte per piece slot. Slots 0-7 of a side sit in its
 * low word and slots 8-15 in its high word; the low seven bits of a slot hold its value, 64 means
 * the slot is empty, and bit 7 is a per-slot flag. Setters and getters route a slot index 0-15 to
 * the right word and byte through mask tables indexed by slot. hasThreat and countAttacks read the
 * slots back and test attacks against the commons lookup tables. hashCode and equals work on the
 * raw words, so the position caches in this package can key on a board directly.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.bitboards.AttackTable;
import ch.alnono.commons.lines.Attacks;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;

import org.eclipse.scout.rt.platform.util.StringUtility;

public final class BitBoard implements Copyable
{
  /**
   * Slots 8-15 of side A, with byte k holding slot 8+k. The field is package-private because the
   * caches in this package copy the four words straight into their tables.
   */
  long highWordA;

  /**
   * Slots 0-7 of side A, with byte k holding slot k. Byte 0, and byte 2 or 3, also take the values
   * written by setCastleFlagsA and setEnPassantFlagsA, and bit 7 of byte 0 is the flag toString
   * shows for slot 0.
   */
  long lowWordA;

  /**
   * Slots 8-15 of side B, laid out like highWordA.
   */
  long highWordB;

  /**
   * Slots 0-7 of side B, laid out like lowWordA, including the bytes shared with setCastleFlagsB
   * and setEnPassantFlagsB.
   */
  long lowWordB;

  /**
   * Entry i selects the byte of slot i within its word, so the second eight entries repeat the
   * first: slots 2 and 10 both map to bits 16-23, of the low and high word respectively. Callers
   * can therefore index with the slot number unchanged.
   */
  private final static long[] BYTE_MASKS = { 0xFFL, 0xFF00L, //
      0xFF0000L, 0xFF000000L,//
      0xFF00000000L, 0xFF0000000000L, //
      0xFF000000000000L, 0xFF00000000000000L, //
      0xFFL, 0xFF00L, //
      0xFF0000L, 0xFF000000L,//
      0xFF00000000L, 0xFF0000000000L, //
      0xFF000000000000L, 0xFF00000000000000L };

  /**
   * Complements of BYTE_MASKS, used to zero a whole byte, flag bit included, before OR-ing in a
   * new byte.
   */
  private final static long[] INVERTED_BYTE_MASKS = new long[16];
  /**
   * Same per-slot layout but covering only bits 0-6. Because bit 63 is excluded, the signed right
   * shift in the getters yields a non-negative value even for slots 7 and 15.
   */
  private final static long[] LOW_SEVEN_BIT_MASKS;
  /**
   * Clears only a slot's value bits, so the piece setters and the clear methods keep the slot's
   * flag bit.
   */
  private final static long[] INVERTED_LOW_SEVEN_BIT_MASKS;
  /**
   * Bit 7 of each slot's byte, but zero for slots 0-7, so hasFlagA and hasFlagB always report
   * false for those slots.
   */
  private final static long[] HIGH_BIT_MASKS; 

  static {
    for (int i = 0; i <= 15; ++i) {
      INVERTED_BYTE_MASKS[i] = ~BYTE_MASKS[i];
    }
    
    LOW_SEVEN_BIT_MASKS = new long[] {0x7FL, 0x7F00L,//
        0x7F0000L, 0x7F000000L, //
        0x7F00000000L, 0x7F0000000000L, //
        0x7F000000000000L, 0x7F00000000000000L, //
        0x7FL, 0x7F00L, //
        0x7F0000L, 0x7F000000L, //
        0x7F00000000L, 0x7F0000000000L, //
        0x7F000000000000L, 0x7F00000000000000L };
        
    INVERTED_LOW_SEVEN_BIT_MASKS = new long[16];
    
    for (int i = 0; i <= 15; ++i) {
      INVERTED_LOW_SEVEN_BIT_MASKS[i] = ~LOW_SEVEN_BIT_MASKS[i];
    }
    
    HIGH_BIT_MASKS = new long[] {0, 0, 0, 0x00L, //
        0, 0, 0, 0x00L, //
        0x80L, 0x8000L, //
        0x800000L, 0x80000000L, //
        0x8000000000L, 0x800000000000L, //
        0x80000000000000L, 0x8000000000000000L};
  }

  /**
   * Leaves all words zero, which reads as value 0 in every slot rather than the empty marker 64
   * that emptyBoard writes.
   */
  public BitBoard() {
  }

  private BitBoard(final long highWordA, final long lowWordA,
      final long highWordB, final long lowWordB) {
    this.highWordA = highWordA;
    this.lowWordA = lowWordA;
    this.highWordB = highWordB;
    this.lowWordB = lowWordB;
  }

  /**
   * Takes each slot's starting value from NameTable.entries[side][slot].square, with side 0
   * filling A and side 1 filling B. Every flag bit stays clear because the words start at zero.
   */
  public static BitBoard initialBoard() {
    final BitBoard initialBoard = new BitBoard(0, 0, 0, 0);

    for (int i = 0; i < 8; ++i) {
      initialBoard.setLowPieceA(i, NameTable.entries[0][i].square);
      initialBoard.setLowPieceB(i, NameTable.entries[1][i].square);
    }

    for (int i = 8; i <= 15; ++i) {
      initialBoard.setHighPieceA(i, NameTable.entries[0][i].square);
      initialBoard.setHighPieceB(i, NameTable.entries[1][i].square);      
    }

    return initialBoard;
  }

  /**
   * Writes the empty marker into all 32 slots, so each of the four words ends up as
   * 0x4040404040404040.
   */
  public static BitBoard emptyBoard() {
    final BitBoard emptyBoard = new BitBoard(0, 0, 0, 0);

    for (int i = 0; i < 8; ++i) {
      emptyBoard.clearLowSquareA(i);
      emptyBoard.clearLowSquareB(i);
    }

    for (int i = 8; i <= 15; ++i) {
      emptyBoard.clearHighSquareA(i);
      emptyBoard.clearHighSquareB(i);
    }

    return emptyBoard;
  }

  public final BitBoard copy() {
    return new BitBoard(highWordA, lowWordA, highWordB, lowWordB);
  }

  /**
   * Indexes below 8 go to lowWordA and all others to highWordA. Any index outside 0-15 throws
   * ArrayIndexOutOfBoundsException on the mask lookup.
   */
  public final void clearSquareA(final int index) {
    if (index < 8) {
      clearLowSquareA(index);
    } else {
      clearHighSquareA(index);
    }
  }

  /**
   * Sets slot index (0-7) to the empty marker 64 while keeping bit 7. Example: index 2 keeps bit
   * 23 and writes 0x40 into bits 16-22.
   */
  public final void clearLowSquareA(final int index) {
    // 0b1000000
    lowWordA = (lowWordA & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (0x040L << (index << 3));
  }

  /**
   * High-word counterpart for slots 8-15. The shift uses index - 8 while the mask tables take the
   * raw index, which is why those tables repeat.
   */
  public final void clearHighSquareA(final int index) {
    // 0b1000000
    highWordA = (highWordA & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (0x040L << ((index - 8) << 3));
  }

  public final void clearSquareB(final int index) {
    if (index < 8) {
      clearLowSquareB(index);
    } else {
      clearHighSquareB(index);
    }
  }

  public final void clearLowSquareB(final int index) {
    // 0b1000000
    lowWordB = (lowWordB & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (0x040L << (index << 3));
  }

  public final void clearHighSquareB(final int index) {
    // 0b1000000
    highWordB = (highWordB & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (0x040L << ((index - 8) << 3));
  }

  
  public final void setPieceA(final int index, final int piece) {
    if (index < 8) {
      setLowPieceA(index, piece);
    } else {
      setHighPieceA(index, piece);
    }
  }

  /**
   * Replaces only the slot's seven value bits. piece is OR-ed in unmasked, so it must lie in
   * 0-127; a larger or negative value would spill into the flag bit or neighbouring slots.
   */
  public final void setLowPieceA(final int index, final int piece) {
    lowWordA = (lowWordA & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (((long) piece) << (index << 3));
  }

  public final void setHighPieceA(final int index, final int piece) {
    highWordA = (highWordA & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (((long) piece) << ((index - 8) << 3));
  }

  /**
   * Writes the whole byte of a high slot as piece + 0x80, setting the flag bit that hasFlagA and
   * hasThreat read. For piece in 0-127 the slot still reads back piece through getHighPieceA. Only
   * indexes 8-15 fit, since the shift uses index - 8.
   */
  public final void setTaggedA(final int index, final int piece) {
    highWordA = (highWordA & INVERTED_BYTE_MASKS[index]) | ((piece + 0x80L) << ((index - 8) << 3));
  }

  /**
   * Computes exactly the same byte as setTaggedA.
   */
  public final void setMarkedA(final int index, final int piece) {
    highWordA = (highWordA & INVERTED_BYTE_MASKS[index]) | ((piece + 0x80L) << ((index - 8) << 3));
  }

  /**
   * Writes a raw byte, so bit 7 of value sets or clears the slot's flag, and value must fit in
   * 0-255 to stay inside the slot.
   */
  public final void setHighValueA(final int index, final int value) {
    highWordA = (highWordA & INVERTED_BYTE_MASKS[index]) | (((long) value) << ((index - 8) << 3));
  }

  /**
   * Zeroes byte 0, then one more byte chosen by color. Color 2 clears byte 3 and writes 0xb0 into
   * byte 0 and 0x28 into byte 3; any other color clears byte 2 and writes 0x90 and 0x18. Both
   * byte-0 values have bit 7 set, which toString shows as a star on slot 0.
   */
  public final void setCastleFlagsA(final int color) {
    lowWordA &= INVERTED_BYTE_MASKS[0x0];

    if (color == 2) {
      lowWordA &= INVERTED_BYTE_MASKS[0x3];
      lowWordA |= (0x0b0);
      // The shift happens in int arithmetic. The result stays positive because 0x28 is below 0x80,
      // so widening to long sets no upper bits; the same holds for the other shifted constants
      // here.
      lowWordA |= (0x028) << 24;
    } else {
      lowWordA &= INVERTED_BYTE_MASKS[0x2];
      lowWordA |= (0x090);
      lowWordA |= (0x018) << 16;
    }
  }

  /**
   * Byte 0 becomes 0x20 with bit 7 clear, so slot 0 shows no star. Color 2 puts 0x38 into byte 3;
   * any other color leaves byte 2 zeroed.
   */
  public final void setEnPassantFlagsA(final int color) {
    lowWordA &= INVERTED_BYTE_MASKS[0x0];
    lowWordA |= (0x020);

    if (color == 2) {
      lowWordA &= INVERTED_BYTE_MASKS[0x3];
      lowWordA |= (0x038) << 24;
    } else {
      lowWordA &= INVERTED_BYTE_MASKS[0x2];
      lowWordA = (lowWordA);
    }
  }

  public final void setPieceB(final int index, final int piece) {
    if (index < 8) {
      setLowPieceB(index, piece);
    } else {
      setHighPieceB(index, piece);
    }
  }
  
  public final void setLowPieceB(final int index, final int piece) {
    lowWordB = (lowWordB & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (((long) piece) << (index << 3));
  }

  public final void setHighPieceB(final int index, final int piece) {
    highWordB = (highWordB & INVERTED_LOW_SEVEN_BIT_MASKS[index]) | (((long) piece) << ((index - 8) << 3));
  }

  public final void setTaggedB(final int index, final int piece) {
    highWordB = (highWordB & INVERTED_BYTE_MASKS[index]) | ((piece + 0x80L) << ((index - 8) << 3));
  }

  public final void setMarkedB(final int index, final int piece) {
    highWordB = (highWordB & INVERTED_BYTE_MASKS[index]) | ((piece + 0x80L) << ((index - 8) << 3));
  }

  public final void setHighValueB(final int index, final int value) {
    highWordB = (highWordB & INVERTED_BYTE_MASKS[index]) | (((long) value) << ((index - 8) << 3));
  }
  
  /**
   * Mirrors setCastleFlagsA on lowWordB, using 0xb7 and 0x2f for color 2 and 0x97 and 0x1f
   * otherwise.
   */
  public final void setCastleFlagsB(final int color) {
    lowWordB &= INVERTED_BYTE_MASKS[0x0];
    
    if (color == 2) {
      lowWordB &= INVERTED_BYTE_MASKS[0x3];
      lowWordB |= (0x0b7);
      lowWordB |= (0x02f) << 24;
    } else {
      lowWordB &= INVERTED_BYTE_MASKS[0x2];
      lowWordB |= (0x097);
      lowWordB |= (0x01f) << 16;
    }
  }

  /**
   * Mirrors setEnPassantFlagsA on lowWordB: byte 0 becomes 0x27, then byte 3 becomes 0x3f for
   * color 2, or byte 2 becomes 0x07 otherwise.
   */
  public final void setEnPassantFlagsB(final int color) {
    lowWordB &= INVERTED_BYTE_MASKS[0x0];
    lowWordB |= (0x027);

    if (color == 2) {
      lowWordB &= INVERTED_BYTE_MASKS[0x3];
      lowWordB |= (0x03f) << 24;
    } else {
      lowWordB &= INVERTED_BYTE_MASKS[0x2];
      lowWordB |= (0x007) << 16;
    }
  }
  
  /**
   * Returns the value bits of a slot, ignoring bit 7. A result of 64 marks an empty slot, which
   * hasThreat and countAttacks skip.
   */
  public final int getPieceA(final int index) {
    if (index < 8) {
      return getLowPieceA(index);
    } else {
      return getHighPieceA(index);
    }
  }

  /**
   * Example: lowWordA = 0x8C00 and index 1 give (0x8C00 & 0x7F00) >> 8 = 0x0C = 12, with the flag
   * bit 0x80 dropped.
   */
  public final int getLowPieceA(final int index) {
    return (int) ((lowWordA & LOW_SEVEN_BIT_MASKS[index]) >> (index << 3));
  }

  public final int getHighPieceA(final int index) {
    return (int) ((highWordA & LOW_SEVEN_BIT_MASKS[index]) >> ((index - 8) << 3));
  }

  /**
   * Tests bit 7 of a high slot. For index 0-7 the mask is zero, so the answer is always false, and
   * slot 0's flag has to be read from lowWordA directly, as toString does.
   */
  public final boolean hasFlagA(final int index) {
    if ((highWordA & HIGH_BIT_MASKS[index]) != 0) {
      return true;
    }
    
    return false;
  }

  public final int getPieceB(final int index) {
    if (index < 8) {
      return getLowPieceB(index);
    } else {
      return getHighPieceB(index);
    }
  }

  public final int getLowPieceB(final int index) {
    return (int) ((lowWordB & LOW_SEVEN_BIT_MASKS[index]) >> (index << 3));
  }

  public final int getHighPieceB(final int index) {
    return (int) ((highWordB & LOW_SEVEN_BIT_MASKS[index]) >> ((index - 8) << 3));
  }
  
  public final boolean hasFlagB(final int index) {
    if ((highWordB & HIGH_BIT_MASKS[index]) != 0) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Scans side A's slots when color is 0 and side B's otherwise, returning true as soon as one
   * occupied slot attacks square. Slots 0-7 take their type from Encoding.pieceTypes; slots 8-15
   * take kingSquare[i] when flagged and type 6 otherwise, so kingSquare needs at least 16 entries.
   * occupation comes from the caller and is not computed from this board.
   */
  public final boolean hasThreat(int color, int square, int[] kingSquare,
      long occupation) {
    int currentSquare, pieceType;

    if (color == 0) {
      for (int i = 0; i <= 15; ++i) {
        if ((currentSquare = getPieceA(i)) != 64) {
          if (i < 8) {
            pieceType = Encoding.pieceTypes[i];
          } else {
            if (hasFlagA(i)) {
              pieceType = kingSquare[i];
            } else {
              pieceType = 6;
            }
          }

          // The direct table hit is tried first. The ray test, which also requires an empty
          // between mask, is only tried for types 2, 3 and 4, whose reach depends on occupation.
          if (Attacks.table[square][color][pieceType][currentSquare]) {
            return true;
          } else if ((pieceType == 2 || pieceType == 3 || pieceType == 4)
              && AttackTable.rays[color][pieceType][square][currentSquare]) {
            if ((BetweenMasks.betweenMasks[currentSquare][square] & occupation) == 0) {
              return true;
            }
          }
        }
      }
    } else {
      for (int i = 0; i <= 15; ++i) {
        if ((currentSquare = getPieceB(i)) != 64) {
          if (i < 8) {
            pieceType = Encoding.pieceTypes[i];
          } else {
            if (hasFlagB(i)) {
              pieceType = kingSquare[i];
            } else {
              pieceType = 6;
            }
          }

          if (Attacks.table[square][color][pieceType][currentSquare]) {
            return true;
          } else if ((pieceType == 2 || pieceType == 3 || pieceType == 4)
              && AttackTable.rays[color][pieceType][square][currentSquare]) {
            if ((BetweenMasks.betweenMasks[currentSquare][square] & occupation) == 0) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Counts attackers against the slot-0 square of one side, capped at 2. squareIndex 0 takes the
   * target from B's slot 0 and the attackers from side A; any other value takes A's slot 0 and
   * side B, and squareIndex also serves as the side index into Attacks.table. Types outside 1-6
   * add nothing.
   */
  public final int countAttacks(final int squareIndex, 
      final int[] kingSquare) {
    int threatCount = 0;
    int pieceIndex;
    int ofPiece = squareIndex == 0 ? getLowPieceB(0) : getLowPieceA(0);
    BitBoard currentBoard = this;
    int currentType;

    long occupation = 0;

    // Sets bit v for each occupied slot value v of both sides. Empty slots must be skipped because
    // Java masks the shift distance, so 1L << 64 would set bit 0.
    for (int i = 0; i <= 15; ++i) {
      if ((pieceIndex = currentBoard.getPieceA(i)) != 64) {
        occupation |= (1L << pieceIndex);
      }

      if ((pieceIndex = currentBoard.getPieceB(i)) != 64) {
        occupation |= (1L << pieceIndex);
      }
    }

    for (int i = 0; i <= 15; ++i) {
      if ((pieceIndex = squareIndex == 0 ? getPieceA(i) : getPieceB(i)) != 64) {
        if (i < 8) {
          currentType = Encoding.pieceTypes[i];
        } else {
          if (squareIndex == 0 ? currentBoard.hasFlagA(i) : currentBoard
              .hasFlagB(i)) {
            currentType = kingSquare[i];
          } else {
            currentType = 6;
          }
        }

        // Types 4 and 3 accept a line attack through the diagonal or the rank-and-file mask, and
        // type 2 through either one, in each case only when the between mask holds no occupied
        // bit.
        switch (currentType) {
          case 4 :
            if (Attacks.table[ofPiece][squareIndex][currentType][pieceIndex]) {
              ++threatCount;
            } else if ((LineMasks.diagonalMasks[ofPiece] & (1L << pieceIndex)) != 0
                && (BetweenMasks.betweenMasks[pieceIndex][ofPiece] & occupation) == 0) {
              ++threatCount;
            }
            break;
          case 3 :
            if (Attacks.table[ofPiece][squareIndex][currentType][pieceIndex]) {
              ++threatCount;
            } else if ((LineMasks.rankAndFileMasks[ofPiece] & (1L << pieceIndex)) != 0
                && (BetweenMasks.betweenMasks[pieceIndex][ofPiece] & occupation) == 0) {
              ++threatCount;
            }
            break;
          case 2 :
            if (Attacks.table[ofPiece][squareIndex][currentType][pieceIndex]) {
              ++threatCount;
            } else if (((LineMasks.diagonalMasks[ofPiece] & (1L << pieceIndex)) != 0 || (LineMasks.rankAndFileMasks[ofPiece] & (1L << pieceIndex)) != 0)
                && (BetweenMasks.betweenMasks[pieceIndex][ofPiece] & occupation) == 0) {
              ++threatCount;
            }
            break;
          case 1 :
          case 5 :
          case 6 :
            if (Attacks.table[ofPiece][squareIndex][currentType][pieceIndex]) {
              ++threatCount;
            }
            break;
        }

        // Returns as soon as two attackers are found, so the result never exceeds 2 and the
        // remaining slots go unscanned.
        if (threatCount == 2) {
          return 2;
        }
      }
    }

    return threatCount;
  }

  /**
   * Folds each word to 32 bits by XOR of its halves and combines the four with the multiplier 31,
   * so boards equal under equals share a hash; the caches spread this value further.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (highWordB ^ (highWordB >>> 32));
    result = prime * result + (int) (highWordA ^ (highWordA >>> 32));
    result = prime * result + (int) (lowWordB ^ (lowWordB >>> 32));
    result = prime * result + (int) (lowWordA ^ (lowWordA >>> 32));

    return result;
  }

  /**
   * Compares all four words, including flag bits and the castle and en-passant bytes. The cast has
   * no type check, so a non-BitBoard argument throws ClassCastException instead of returning
   * false.
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    BitBoard other = (BitBoard) obj;
    if (lowWordB != other.lowWordB) {
      return false;
    }
    if (lowWordA != other.lowWordA) {
      return false;
    }
    if (highWordB != other.highWordB) {
      return false;
    }
    if (highWordA != other.highWordA) {
      return false;
    }

    return true;
  }

  /**
   * Draws rows 7 down to 0 in 7-character cells. For each square it takes the first slot holding
   * that square, searching A low, A high, B low, B high in that order, and prints that slot's
   * NameTable name padded to 5, or a dot when no slot matches.
   */
  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    result.append("//   **********************************************************\n");

    String square;
    for (int row = 7; row >= 0; --row) {
      result.append("//   *");
      for (int col = 0; col <= 7; ++col) {
        int index = BoardTables.squares[row][col];

        int side = -1;
        int piece = -1;
        boolean flag = false;

        for (int i = 0; i < 8; ++i) {
          if (getLowPieceA(i) == index) {
            piece = i;
            side = 0;
            // Only slot 0 of the low word can carry a star, read straight from bit 7 because
            // hasFlagA always answers false below slot 8.
            flag = i == 0 & (lowWordA & 0x080) != 0;
            break;
          }
        }

        if (piece == -1) {
          for (int i = 8; i <= 15; ++i) {
            if (getHighPieceA(i) == index) {
              piece = i;
              side = 0;
              flag = hasFlagA(i);
              break;
            }
          }
        }

        if (piece == -1) {
          for (int i = 0; i < 8; ++i) {
            if (getLowPieceB(i) == index) {
              piece = i;
              side = 1;
              flag = i == 0 & (lowWordB & 0x080) != 0;
              break;
            }
          }
        }

        if (piece == -1) {
          for (int i = 8; i <= 15; ++i) {
            if (getHighPieceB(i) == index) {
              piece = i;
              side = 1;
              flag = hasFlagB(i);
              break;
            }
          }
        }

        if (piece == -1) {
          square = "  .  ";
        } else {
          square = NameTable.entries[side][piece].getName() + (flag ? "*" : "");
          square = StringUtility.rpad(square, " ", 5);
        }
        result.append(" ").append(square).append(" ");
      }
      result.append("*\n");
    }
    result.append("//   **********************************************************");

    return result.toString();
  }

  /** Other names of the slot setters, as 003 cache/position/SearchNode calls them. */
  public final void setLowerWhitePiece(int slot, int piece) { setLowPieceA(slot, piece); }
  public final void setUpperWhitePiece(int slot, int piece) { setHighPieceA(slot, piece); }
  public final void setLowerBlackPiece(int slot, int piece) { setLowPieceB(slot, piece); }
  public final void setUpperBlackPiece(int slot, int piece) { setHighPieceB(slot, piece); }
  public final void clearLowerWhite(int slot) { clearLowSquareA(slot); }
  public final void clearUpperWhite(int slot) { clearHighSquareA(slot); }
  public final void clearLowerBlack(int slot) { clearLowSquareB(slot); }
  public final void clearUpperBlack(int slot) { clearHighSquareB(slot); }
  /**
   * Both wrap the raw-byte setters, so unlike the other aliases they also write the slot's flag
   * bit.
   */
  public final void setWhitePieceSlot(int slot, int value) { setHighValueA(slot, value); }
  public final void setBlackPieceSlot(int slot, int value) { setHighValueB(slot, value); }

  /**
   * Overwrites an existing board's four words instead of allocating, as copy does. destination
   * must be a BitBoard or the cast throws ClassCastException.
   */
  @Override
  public final void copyTo(final Copyable destination) {
    final BitBoard targetBoard = (BitBoard) destination; 
    targetBoard.highWordA = highWordA;
    targetBoard.lowWordA = lowWordA;
    targetBoard.highWordB = highWordB;
    targetBoard.lowWordB = lowWordB;   
  }
}
