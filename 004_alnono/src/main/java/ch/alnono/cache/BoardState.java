/*
 * Packs the placement of two sides' sixteen pieces each into four longs, one byte per piece: side
 * 0 uses packedB for indices 0..7 and packedA for 8..15, and side 1 uses packedD and packedC. The
 * low seven bits of a byte hold a square value, with 64 meaning the piece is absent, and the top
 * bit is a mark flag that makes indices 8..15 take their type from a caller's pieceMap instead of
 * type 6. The precomputed masks let each getter and setter address a byte with one AND and a
 * shift. countThreats and isDangerous read these bytes together with the shared attack tables,
 * while hashCode, equals and accept work on the four words directly.
 */
package ch.alnono.cache;

import ch.alnono.commons.bitboard.Attacks;
import ch.alnono.commons.bitboard.Between;
import ch.alnono.commons.bitboard.Masks;
import ch.alnono.commons.bitboard.Rays;
import ch.alnono.commons.board.Tables;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Item;

import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * Represents a board state packed into four longs, one byte per piece.
 */
public final class BoardState implements Item {

  /**
   * Full 8-bit mask per index, used when the mark bit must be rewritten together with the value.
   */
  private static final long[] BYTE_MASKS;
  private static final long[] INVERTED_BYTE_MASKS;
  /**
   * Value-only masks cover the low seven bits, so the setters and clear methods that use them
   * leave the mark bit untouched.
   */
  private static final long[] BYTE_VALUE_MASKS;
  private static final long[] INVERTED_BYTE_VALUE_MASKS;
  /**
   * Only entries 8..15 are filled; entries 0..7 stay 0, so a mark test on an index below 8 yields
   * false.
   */
  private static final long[] TOP_BIT_MASKS;

  static {
    // indices 8..15 repeat the masks of indices 0..7
    BYTE_MASKS = new long[16];
    for (int i = 0; i < 16; i++) {
      // Example: i = 10 gives (10 & 7) << 3 = 16, so the mask is 0xFF0000, the third byte of its
      // word.
      BYTE_MASKS[i] = 0xFFL << ((i & 7) << 3);
    }
    INVERTED_BYTE_MASKS = new long[16];
    for (int i = 0; i <= 15; i++) {
      INVERTED_BYTE_MASKS[i] = ~BYTE_MASKS[i];
    }

    BYTE_VALUE_MASKS = new long[16];
    for (int i = 0; i < 16; i++) {
      // Same shift with 0x7F; i = 10 gives 0x7F0000, which leaves bit 23, the mark bit of that
      // byte, outside the mask.
      BYTE_VALUE_MASKS[i] = 0x7FL << ((i & 7) << 3);
    }
    INVERTED_BYTE_VALUE_MASKS = new long[16];
    for (int i = 0; i <= 15; i++) {
      INVERTED_BYTE_VALUE_MASKS[i] = ~BYTE_VALUE_MASKS[i];
    }

    TOP_BIT_MASKS = new long[16];
    // Starts at bit 7 and moves up one byte per index, so index 8 gets 0x80 and index 9 gets
    // 0x8000.
    long mask = 0x80;
    for (int i = 8; i < 16; i++) {
      TOP_BIT_MASKS[i] = mask;
      mask <<= 8;
    }
  }

  /**
   * Side 0, indices 8..15; byte n holds index n + 8.
   */
  long packedA;

  /**
   * Side 0, indices 0..7; byte n holds index n.
   */
  long packedB;

  /**
   * Side 1, indices 8..15; byte n holds index n + 8.
   */
  long packedC;

  /**
   * Side 1, indices 0..7; byte n holds index n.
   */
  long packedD;

  /**
   * Leaves all four words zero, so every slot reads value 0 rather than the absent marker 64;
   * emptyState builds a board with no pieces.
   */
  public BoardState() {
    // NOP
  }

  private BoardState(long packedA, long packedB, long packedC, long packedD) {
    this.packedA = packedA;
    this.packedB = packedB;
    this.packedC = packedC;
    this.packedD = packedD;
  }

  /**
   * Writes each side's sixteen codes from DirectionTable.pieces through the value-only setters, so
   * every mark bit stays clear.
   */
  public static BoardState initialState() {
    BoardState boardState = new BoardState(0, 0, 0, 0);
    for (int i = 0; i < 8; i++) {
      boardState.setLowB(i, DirectionTable.pieces[0][i].code);
      boardState.setLowD(i, DirectionTable.pieces[1][i].code);
    }
    for (int i = 8; i <= 15; i++) {
      boardState.setHighA(i, DirectionTable.pieces[0][i].code);
      boardState.setHighC(i, DirectionTable.pieces[1][i].code);
    }
    return boardState;
  }

  /**
   * Writes 64 into all 32 value fields, which getPiece and getSidePiece treat as absent.
   */
  public static BoardState emptyState() {
    BoardState boardState = new BoardState(0, 0, 0, 0);
    for (int i = 0; i < 8; i++) {
      boardState.clearLowB(i);
      boardState.clearLowD(i);
    }
    for (int i = 8; i <= 15; i++) {
      boardState.clearHighA(i);
      boardState.clearHighC(i);
    }
    return boardState;
  }

  /**
   * The four primitive words are copied, so later setters on either instance do not affect the
   * other.
   */
  public final BoardState copy() {
    return new BoardState(packedA, packedB, packedC, packedD);
  }

  /**
   * Sends side 0 index i to the low word for 0..7 and the high word for 8..15; an index outside
   * 0..15 fails the mask lookup.
   */
  public final void clearCell(int i) {
    if (i < 8) {
      clearLowB(i);
    } else {
      clearHighA(i);
    }
  }

  public final void clearLowB(int i) {
    // Clears the seven value bits of byte i and writes 64, the absent marker; the mark bit keeps
    // its previous state.
    packedB &= INVERTED_BYTE_VALUE_MASKS[i];
    packedB |= 64L << (i << 3);
  }

  /**
   * Takes i in 8..15: the mask table wraps with i & 7 while the shift uses i - 8, so i = 9
   * addresses bits 8..15 of packedA.
   */
  public final void clearHighA(int i) {
    packedA &= INVERTED_BYTE_VALUE_MASKS[i];
    packedA |= 64L << ((i - 8) << 3);  // the high bit does not need to be cleared
  }

  public final void clearCellSide(int i) {
    if (i < 8) {
      clearLowD(i);
    } else {
      clearHighC(i);
    }
  }

  public final void clearLowD(int i) {
    packedD &= INVERTED_BYTE_VALUE_MASKS[i];
    packedD |= 64L << (i << 3);
  }

  public final void clearHighC(int i) {
    packedC &= INVERTED_BYTE_VALUE_MASKS[i];
    packedC |= 64L << ((i - 8) << 3);  // the high bit does not need to be cleared
  }

  /**
   * Same split as clearCell; direction must fit in seven bits, otherwise it spills into the mark
   * bit or the next byte.
   */
  public final void setCell(int i, int direction) {
    if (i < 8) {
      setLowB(i, direction);
    } else {
      setHighA(i, direction);
    }
  }

  public final void setLowB(int i, int direction) {
    packedB &= INVERTED_BYTE_VALUE_MASKS[i];
    packedB |= ((long) direction) << (i << 3);  // clear first 7 bits, then set them
  }

  public final void setHighA(int i, int direction) {
    packedA &= INVERTED_BYTE_VALUE_MASKS[i];
    packedA |= ((long) direction) << ((i - 8) << 3);  // clear first 7 bits, then set them
  }

  /**
   * Writes the whole byte with the mark bit set (128 + direction) for a direction whose rank is 7;
   * the assert runs only when assertions are enabled.
   */
  public final void setMarkedHighA(int i, int direction) {
    assert Tables.rankOf[direction] == 7;
    packedA &= INVERTED_BYTE_MASKS[i];
    packedA |= (128 + (long) direction) << ((i - 8) << 3);  // clear complete byte, then set it
  }

  public final void setMarkedLowD(int i, int direction) {
    packedA &= INVERTED_BYTE_MASKS[i];
    packedA |= (128 + (long) direction) << ((i - 8) << 3);  // clear complete byte, then set it
  }

  /**
   * Writes the whole byte with the mark bit cleared, so any earlier mark on index i is removed;
   * the asserted rank is 6.
   */
  public final void setHighAPiece(int i, int direction) {
    assert Tables.rankOf[direction] == 6;
    packedA &= INVERTED_BYTE_MASKS[i];
    packedA |= ((long) direction) << ((i - 8) << 3);  // clear complete byte, then set it
  }

  /**
   * Clears byte 0 and then byte 3 for two pieces or byte 2 for four before ORing fixed constants
   * into packedB; any count other than 2 takes the second path, checked only by the assert.
   */
  public final void setStartPatternB(int numPieces) {
    packedB &= INVERTED_BYTE_MASKS[0];
    if (numPieces == 2) {
      packedB &= INVERTED_BYTE_MASKS[3];
      packedB |= 0xb0L;
      packedB |= 0x28000000L;
      return;
    }
    assert numPieces == 4;
    packedB &= INVERTED_BYTE_MASKS[2];
    packedB |= 0x90L;
    packedB |= 0x180000L;
  }

  public final void setStartPatternBAlt(int numPieces) {
    packedB &= INVERTED_BYTE_MASKS[0];
    packedB |= 0x20L;
    if (numPieces == 2) {
      packedB &= INVERTED_BYTE_MASKS[3];
      packedB |= 0x38000000L;
      return;
    }
    assert numPieces == 4;
    packedB &= INVERTED_BYTE_MASKS[2];
  }

  public final void setCellD(int i, int direction) {
    if (i < 8) {
      setLowD(i, direction);
    } else {
      setHighC(i, direction);
    }
  }

  public final void setLowD(int i, int direction) {
    packedD &= INVERTED_BYTE_VALUE_MASKS[i];
    packedD |= ((long) direction) << (i << 3);
  }

  public final void setHighC(int i, int direction) {
    packedC &= INVERTED_BYTE_VALUE_MASKS[i];
    packedC |= ((long) direction) << ((i - 8) << 3);
  }

  /**
   * Side 1 counterpart of setMarkedHighA, asserted for rank 0.
   */
  public final void setMarkedHighC(int i, int direction) {
    assert Tables.rankOf[direction] == 0;
    packedC &= INVERTED_BYTE_MASKS[i];
    packedC |= (128 + (long) direction) << ((i - 8) << 3);  // clear complete byte, then set it
  }

  public final void setMarkedCellC(int i, int direction) {
    packedC &= INVERTED_BYTE_MASKS[i];
    packedC |= (128 + (long) direction) << ((i - 8) << 3);  // clear complete byte, then set it
  }

  /**
   * Side 1 counterpart of setHighAPiece, asserted for rank 1; it also clears any mark.
   */
  public final void setHighCPiece(int i, int direction) {
    assert Tables.rankOf[direction] == 1;
    packedC &= INVERTED_BYTE_MASKS[i];
    packedC |= ((long) direction) << ((i - 8) << 3);  // clear complete byte, then set it
  }

  /**
   * Side 1 counterpart of setStartPatternB, with its own constants written into packedD.
   */
  public final void setStartPatternD(int numPieces) {
    packedD &= INVERTED_BYTE_MASKS[0];
    if (numPieces == 2) {
      packedD &= INVERTED_BYTE_MASKS[3];
      packedD |= 0xb7L;
      packedD |= 0x2f000000L;
      return;
    }
    assert numPieces == 4;
    packedD &= INVERTED_BYTE_MASKS[2];
    packedD |= 0x97L;
    packedD |= 0x1f0000L;
  }

  public final void setStartPatternDAlt(int numPieces) {
    packedD &= INVERTED_BYTE_MASKS[0];
    packedD |= 0x27L;
    if (numPieces == 2) {
      packedD &= INVERTED_BYTE_MASKS[3];
      packedD |= 0x3f000000L;
      return;
    }
    assert numPieces == 4;
    packedD &= INVERTED_BYTE_MASKS[2];
    packedD |= 0x70000L;
  }

  /**
   * Returns the seven value bits of side 0 index i; 64 means absent, and any other value is used
   * as a square in 0..63.
   */
  public final int getPiece(int i) {
    if (i < 8) {
      return getLowB(i);
    } else {
      return getHighA(i);
    }
  }

  public final int getLowB(int i) {
    // Masking before shifting drops the mark bit, e.g. packedB = 0x8A and i = 0 give 0x0A; the
    // mask never covers bit 63, so the signed shift cannot pull in ones.
    return (int) ((packedB & BYTE_VALUE_MASKS[i]) >> (i << 3));
  }

  public final int getHighA(int i) {
    return (int) ((packedA & BYTE_VALUE_MASKS[i]) >> ((i - 8) << 3));
  }

  /**
   * Reads bit 7 of byte i - 8 of packedA; only i in 8..15 has a non-zero mask.
   */
  public final boolean hasMarkHighA(int i) {
    return (packedA & TOP_BIT_MASKS[i]) != 0;
  }

  public final int getSidePiece(int i) {
    if (i < 8) {
      return getLowD(i);
    } else {
      return getHighC(i);
    }
  }

  public final int getLowD(int i) {
    return (int) ((packedD & BYTE_VALUE_MASKS[i]) >> (i << 3));
  }

  public final int getHighC(int i) {
    return (int) ((packedC & BYTE_VALUE_MASKS[i]) >> ((i - 8) << 3));
  }

  public final boolean hasMarkHighC(int i) {
    return (packedC & TOP_BIT_MASKS[i]) != 0;
  }

  /**
   * Scans the present pieces of side user and returns true at the first one that the attack table
   * marks as hitting square enemy, or, for types 2 to 4, whose ray reaches enemy with no occupied
   * square of allPiecesBB between them. Types come from SymbolInfo.pieceTypes for indices 0..7,
   * from pieceMap for marked indices 8..15, and are 6 for unmarked ones.
   */
  public final boolean isDangerous(int user, int enemy, int[] pieceMap, long allPiecesBB) {
    if (user == 0) {
      for (int pos = 0; pos <= 15; pos++) {
        int piecePos;
        if ((piecePos = getPiece(pos)) != 64) {
          int movingPiece = pos < 8 ? SymbolInfo.pieceTypes[pos] : hasMarkHighA(pos) ? pieceMap[pos] : 6;

          if (Attacks.table[enemy][user][movingPiece][piecePos]) {
            return true;
          }
          if (movingPiece == 2 || movingPiece == 3 || movingPiece == 4) {
            if (Rays.reachable[user][movingPiece][enemy][piecePos] &&
                (Between.masks[piecePos][enemy] & allPiecesBB) == 0) {
              return true;
            }
          }
        }
      }
    } else {
      // Side 1 branch: the table's side index is fixed at 1 here.
      for (int pos = 0; pos <= 15; pos++) {
        int piecePos;
        if ((piecePos = getSidePiece(pos)) != 64) {
          int movingPiece = pos < 8 ? SymbolInfo.pieceTypes[pos] : hasMarkHighC(pos) ? pieceMap[pos] : 6;

          if (Attacks.table[enemy][1][movingPiece][piecePos]) {
            return true;
          }
          if (movingPiece == 2 || movingPiece == 3 || movingPiece == 4) {
            if (Rays.reachable[1][movingPiece][enemy][piecePos] &&
                (Between.masks[piecePos][enemy] & allPiecesBB) == 0) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Counts the pieces of the given side attacking the opposing king; counting stops at two.
   */
  public final int countThreats(int user, int[] pieceMap) {
    // The target is index 0 of the opposing side: side 1's low word when user is 0, side 0's low
    // word otherwise.
    int kingPos = (user == 0) ? getLowD(0) : getLowB(0);

    BoardState boardState = this;

    int piecePos;
    long allPiecesBB = 0L;
    // Builds an occupancy bitboard of both sides, skipping absent slots so the shift stays within
    // 0..63; the between-squares test for sliding types uses it.
    for (int pos = 0; pos <= 15; pos++) {
      if ((piecePos = boardState.getPiece(pos)) != 64) {
        allPiecesBB |= 1L << piecePos;
      }
      if ((piecePos = boardState.getSidePiece(pos)) != 64) {
        allPiecesBB |= 1L << piecePos;
      }
    }

    int count = 0;
    for (int pos = 0; pos <= 15; pos++) {
      if ((piecePos = user == 0 ? boardState.getPiece(pos) : boardState.getSidePiece(pos)) != 64) {
        // Same type rule as isDangerous, reading the mark bit of the side being scanned.
        int movingPiece = pos < 8 ? SymbolInfo.pieceTypes[pos] :
            (user == 0 ? (boardState.hasMarkHighA(pos) ? pieceMap[pos] : 6) :
                boardState.hasMarkHighC(pos) ? pieceMap[pos] : 6);
        switch (movingPiece) {
          case 1:
            if (Attacks.table[kingPos][user][movingPiece][piecePos]) {
              // Returning at the second threat means callers cannot tell two threats from more.
              if (++count == 2) {
                return 2;
              }
            }
            break;
          // Type 2 counts when the table reports an attack, or when it shares a diagonal or
          // orthogonal line with the king and the squares between are empty; && binds tighter than
          // ||, so the empty-line test applies only to the line alternative.
          case 2:
            if (Attacks.table[kingPos][user][movingPiece][piecePos] ||
                (((Masks.diagonals[kingPos] & (1L << piecePos)) != 0) || ((Masks.orthogonals[kingPos] & (1L << piecePos)) != 0)) &&
                    (Between.masks[piecePos][kingPos] & allPiecesBB) == 0) {
              if (++count == 2) {
                return 2;
              }
            }
            break;
          // Type 3 uses orthogonal lines only, and type 4 below uses diagonals only.
          case 3:
            if (Attacks.table[kingPos][user][movingPiece][piecePos] ||
                ((Masks.orthogonals[kingPos] & (1L << piecePos)) != 0) &&
                    (Between.masks[piecePos][kingPos] & allPiecesBB) == 0) {
              if (++count == 2) {
                return 2;
              }
            }
            break;
          case 4:
            if (Attacks.table[kingPos][user][movingPiece][piecePos] ||
                ((Masks.diagonals[kingPos] & (1L << piecePos)) != 0) &&
                    (Between.masks[piecePos][kingPos] & allPiecesBB) == 0) {
              if (++count == 2) {
                return 2;
              }
            }
            break;
          case 5:
            if (Attacks.table[kingPos][user][movingPiece][piecePos]) {
              if (++count == 2) {
                return 2;
              }
            }
            break;
          case 6:
            if (Attacks.table[kingPos][user][movingPiece][piecePos]) {
              if (++count == 2) {
                return 2;
              }
            }
            break;
        }
      }
    }
    // Reached with 0 or 1; types outside 1..6 are never counted.
    return count;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (packedD ^ (packedD >>> 32));
    result = prime * result + (int) (packedB ^ (packedB >>> 32));
    result = prime * result + (int) (packedC ^ (packedC >>> 32));
    result = prime * result + (int) (packedA ^ (packedA >>> 32));
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    BoardState other = (BoardState) obj;
    // States are equal exactly when all four words match, mark bits included.
    if (packedD != other.packedD) {
      return false;
    }
    if (packedB != other.packedB) {
      return false;
    }
    if (packedC != other.packedC) {
      return false;
    }
    if (packedA != other.packedA) {
      return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("//   **********************************************************\n");
    // Prints rows from j = 7 down to 0 and columns 0..7, taking each cell's value from
    // Tables.boardSquares.
    for (int j = 7; j >= 0; j--) {
      sb.append("//   *");
      for (int g = 0; g <= 7; g++) {
        int tableNum = -1;
        int pos = -1;
        int direction = Tables.boardSquares[j][g];
        boolean isMarked = false;
        // Searches side 0 low, side 0 high, side 1 low and side 1 high in that order, and the
        // first slot whose value equals the square wins; among low indices only index 0 reports a
        // mark, read from bit 7 of its word.
        for (int i = 0; i < 8; i++) {
          if (getLowB(i) == direction) {
            pos = i;
            tableNum = 0;
            isMarked = i == 0 && (packedB & 0x80L) != 0;
            break;
          }
        }
        if (pos == -1) {
          for (int i = 8; i <= 15; i++) {
            if (getHighA(i) == direction) {
              pos = i;
              tableNum = 0;
              isMarked = hasMarkHighA(i);
              break;
            }
          }
        }
        if (pos == -1) {
          for (int i = 0; i < 8; i++) {
            if (getLowD(i) == direction) {
              pos = i;
              tableNum = 1;
              isMarked = i == 0 && (packedD & 0x80L) != 0;
              break;
            }
          }
        }
        if (pos == -1) {
          for (int i = 8; i <= 15; i++) {
            if (getHighC(i) == direction) {
              pos = i;
              tableNum = 1;
              isMarked = hasMarkHighC(i);
              break;
            }
          }
        }

        // Empty squares print as a dot; a piece prints its DirectionTable name padded to five
        // characters.
        sb.append(" " + (pos == -1 ? "  .  " :
            StringUtility.rpad(DirectionTable.pieces[tableNum][pos].getName(isMarked), " ", 5)) + " ");
      }
      sb.append("*\n");
    }
    sb.append("//   **********************************************************");
    return sb.toString();
  }

  @Override
  public final void accept(Item item) {
    BoardState supply = (BoardState) item;
    supply.packedA = packedA;
    supply.packedB = packedB;
    supply.packedC = packedC;
    supply.packedD = packedD;
  }
}
