/*
 * Packs white and black, up to sixteen slots each, into four 64-bit words with one byte per slot:
 * slots 0 to 7 live in a colour's lower word and slots 8 to 15 in its upper word. The low seven
 * bits of a byte hold a square, where 64 marks empty, and bit 7 is a flag that only upper slots
 * report. Setters mask and OR one byte in place, and getters mask and shift it out. isThreatened
 * and countMoves walk one side's slots, give each slot a kind from Symbol.lengthsA, kindA or the
 * default 6, and test that kind against the precomputed move and ray tables.
 */
package ch.alnono.cache.position;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.MoveTable;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.StepRelations;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * Each slot is one byte of a long: the low 7 bits hold a square (64 means empty), the high bit of an upper slot is a
 * flag.
 */
public final class Bitboard implements Copyable {

  // Constants
  // --------------------------------------------------------------------------------------------------------------------
  private static final long[] ROW_MASKS = new long[]{
          0x00000000000000ffL,
          0x000000000000ff00L,
          0x0000000000ff0000L,
          0x00000000ff000000L,
          0x000000ff00000000L,
          0x0000ff0000000000L,
          0x00ff000000000000L,
          0xff00000000000000L,
          0x00000000000000ffL,
          0x000000000000ff00L,
          0x0000000000ff0000L,
          0x00000000ff000000L,
          0x000000ff00000000L,
          0x0000ff0000000000L,
          0x00ff000000000000L,
          0xff00000000000000L
  };
  /**
   * Row masks cover a slot's whole byte and column masks only its low seven bits. Entries 8 to 15
   * repeat entries 0 to 7, so an upper slot index can be used directly on its upper word. The
   * clear variants are filled in the static block.
   */
  private static final long[] ROW_CLEAR_MASKS = new long[16];
  private static final long[] COLUMN_MASKS = new long[]{
          0x000000000000007fL,
          0x0000000000007f00L,
          0x00000000007f0000L,
          0x000000007f000000L,
          0x0000007f00000000L,
          0x00007f0000000000L,
          0x007f000000000000L,
          0x7f00000000000000L,
          0x000000000000007fL,
          0x0000000000007f00L,
          0x00000000007f0000L,
          0x000000007f000000L,
          0x0000007f00000000L,
          0x00007f0000000000L,
          0x007f000000000000L,
          0x7f00000000000000L
  };
  private static final long[] COLUMN_CLEAR_MASKS = new long[16];
  /**
   * Selects bit 7 of an upper slot's byte; entries 0 to 7 are zero, so a flag check on a lower
   * slot is always false.
   */
  private static final long[] FLAG_MASKS = new long[]{
          0x0000000000000000L,
          0x0000000000000000L,
          0x0000000000000000L,
          0x0000000000000000L,
          0x0000000000000000L,
          0x0000000000000000L,
          0x0000000000000000L,
          0x0000000000000000L,
          0x0000000000000080L,
          0x0000000000008000L,
          0x0000000000800000L,
          0x0000000080000000L,
          0x0000008000000000L,
          0x0000800000000000L,
          0x0080000000000000L,
          0x8000000000000000L
  };

  static {
    // Complements: a row clear mask wipes the whole byte including the flag, while a column clear
    // mask wipes only the square bits and keeps the flag; for slot 9 it clears 0x7f00 of the upper
    // word.
    for (int i = 0; i <= 15; i++) {
      ROW_CLEAR_MASKS[i] = ~ROW_MASKS[i];
    }
    for (int i = 0; i <= 15; i++) {
      COLUMN_CLEAR_MASKS[i] = ~COLUMN_MASKS[i];
    }
  }

  // Attributes - Instance
  // --------------------------------------------------------------------------------------------------------------------
  long upperWhite;
  /**
   * Byte k of a lower word is slot k and byte k of an upper word is slot k+8; equals, hashCode,
   * copy and copyTo work on exactly these four words.
   */
  long lowerWhite;
  long upperBlack;
  long lowerBlack;

  // Constructors
  // --------------------------------------------------------------------------------------------------------------------
  private Bitboard(long upperWhite, long lowerWhite, long upperBlack, long lowerBlack) {
    super();
    this.upperWhite = upperWhite;
    this.lowerWhite = lowerWhite;
    this.upperBlack = upperBlack;
    this.lowerBlack = lowerBlack;

  }

  /**
   * Leaves all four words zero, so every slot reads square 0 rather than empty; createEmptyMarkers
   * gives a board with every slot at 64.
   */
  public Bitboard() {
    super();
  }

  // Setter - Static
  // --------------------------------------------------------------------------------------------------------------------
  public static Bitboard createStartPosition() {
    // Starting from zero leaves every flag bit clear; each slot then takes the text value of the
    // matching PieceTable entry, white from row 0 and black from row 1.
    Bitboard result = new Bitboard(0, 0, 0, 0);
    for (int i = 0; i < 8; i++) {
      result.setLowerWhitePiece(i, PieceTable.pieces[0][i].text);
      result.setLowerBlackPiece(i, PieceTable.pieces[1][i].text);
    }
    for (int i = 8; i <= 15; i++) {
      result.setUpperWhitePiece(i, PieceTable.pieces[0][i].text);
      result.setUpperBlackPiece(i, PieceTable.pieces[1][i].text);
    }

    return result;
  }

  public static Bitboard createEmptyMarkers() {
    // Every slot gets 64 through the clear helpers, and because the words start at zero no flag
    // bit is set.
    Bitboard result = new Bitboard(0, 0, 0, 0);
    for (int i = 0; i < 8; i++) {
      result.clearLowerWhite(i);
      result.clearLowerBlack(i);
    }
    for (int i = 8; i <= 15; i++) {
      result.clearUpperWhite(i);
      result.clearUpperBlack(i);
    }

    return result;
  }

  // Getter / Setter
  // --------------------------------------------------------------------------------------------------------------------
  public final Bitboard copy() {
    // Returns a new object with the same four words; since longs are values, later changes to
    // either board do not affect the other.
    Bitboard result = new Bitboard(upperWhite, lowerWhite, upperBlack, lowerBlack);
    return result;
  }

  /**
   * The argument is a slot index from 0 to 15: below 8 it goes to the lower white word, otherwise
   * to the upper one.
   */
  public final void clearSquare(int square) {
    if (square < 8) {
      clearLowerWhite(square);
    } else {
      clearUpperWhite(square);
    }
  }

  public final void clearLowerWhite(int slot) {
    // Keeps the flag bit and writes 0x40 (64, empty) into the square bits; slot 3, for example,
    // ORs 0x40L << 24.
    lowerWhite = (lowerWhite & COLUMN_CLEAR_MASKS[slot]) | (0x40L << (slot << 3));
  }

  public final void clearUpperWhite(int slot) {
    // Upper slots are 8 to 15, so the byte offset is (slot - 8) * 8: slot 10 writes 0x40 into bits
    // 16 to 23.
    upperWhite = (upperWhite & COLUMN_CLEAR_MASKS[slot]) | (0x40L << ((slot - 8) << 3));
  }

  public final void clearBlack(int square) {
    if (square < 8) {
      clearLowerBlack(square);
    } else {
      clearUpperBlack(square);
    }
  }

  public final void clearLowerBlack(int slot) {
    lowerBlack = (lowerBlack & COLUMN_CLEAR_MASKS[slot]) | (0x40L << (slot << 3));
  }

  public final void clearUpperBlack(int slot) {
    upperBlack = (upperBlack & COLUMN_CLEAR_MASKS[slot]) | (0x40L << ((slot - 8) << 3));
  }

  public final void setBlackPiece(int square, int piece) {
    if (square < 8) {
      setLowerBlackPiece(square, piece);
    } else {
      setUpperBlackPiece(square, piece);
    }
  }

  public final void setLowerBlackPiece(int slot, int piece) {
    // Only the square bits are cleared before the piece value is ORed in unmasked, so the value
    // must stay within 0 to 127 or it spills into the flag bit or the next slot.
    lowerBlack = (lowerBlack & COLUMN_CLEAR_MASKS[slot]) | (((long) piece) << (slot << 3));
  }

  public final void setUpperBlackPiece(int slot, int piece) {
    upperBlack = (upperBlack & COLUMN_CLEAR_MASKS[slot]) | (((long) piece) << ((slot - 8) << 3));
  }

  public final void setPiece(int square, int piece) {
    if (square < 8) {
      setLowerWhitePiece(square, piece);
    } else {
      setUpperWhitePiece(square, piece);
    }
  }

  public final void setWhiteMoved(int square, int kind) {
    // Unlike the piece setters, this clears the whole byte with the row mask and writes kind +
    // 0x80, so the slot ends up flagged; the square argument is the upper slot index 8 to 15.
    assert Squares.rows[kind] == 7;
    upperWhite = (upperWhite & ROW_CLEAR_MASKS[square]) | (((long) kind + 0x80L) << ((square - 8) << 3));
  }

  public final void setWhiteUnmoved(int square, int kind) {
    // Writes the same flagged byte as setWhiteMoved, but without the row assertion.
    upperWhite = (upperWhite & ROW_CLEAR_MASKS[square]) | (((long) kind + 0x80L) << ((square - 8) << 3));
  }

  public final void setWhitePieceSlot(int square, int kind) {
    assert Squares.rows[kind] == 6;
    // Clears the whole byte, flag included, and stores kind with bit 7 unset, so
    // isUpperWhiteMarked then returns false for this slot.
    upperWhite = (upperWhite & ROW_CLEAR_MASKS[square]) | (((long) kind) << ((square - 8) << 3));
  }

  public final void setBlackMoved(int square, int kind) {
    assert Squares.rows[kind] == 0;
    upperBlack = (upperBlack & ROW_CLEAR_MASKS[square]) | (((long) kind + 0x80L) << ((square - 8) << 3));
  }

  public final void setBlackUnmoved(int square, int kind) {
    upperBlack = (upperBlack & ROW_CLEAR_MASKS[square]) | (((long) kind + 0x80L) << ((square - 8) << 3));
  }

  public final void setBlackPieceSlot(int square, int kind) {
    // Uses the same byte layout as setWhitePieceSlot on the upper black word; the asserted row is
    // 1 instead of 6.
    assert Squares.rows[kind] == 1;
    upperBlack = (upperBlack & ROW_CLEAR_MASKS[square]) | (((long) kind) << ((square - 8) << 3));
  }

  public final void setWhiteFlags(int rookAmount) {
    // Writes fixed byte values into the lower black word: byte 0 becomes 0x27, then byte 3 becomes
    // 0x3f for two rooks, or byte 2 becomes 0x07 for four. With assertions off, any rookAmount
    // other than 2 takes the four-rook branch.
    lowerBlack &= ROW_CLEAR_MASKS[0];
    lowerBlack |= 0x27L;
    if (rookAmount == 2) {
      lowerBlack &= ROW_CLEAR_MASKS[3];
      lowerBlack |= 0x3fL << 24;
    } else {
      assert rookAmount == 4;
      lowerBlack &= ROW_CLEAR_MASKS[2];
      lowerBlack |= 0x70000L;
    }
  }

  public final void setBlackFlags(int rookAmount) {
    // Byte 0 is cleared and then gets a value with bit 7 set: 0xb7 with byte 3 at 0x2f for two
    // rooks, or 0x97 with byte 2 at 0x1f for four.
    lowerBlack &= ROW_CLEAR_MASKS[0];
    if (rookAmount == 2) {
      lowerBlack &= ROW_CLEAR_MASKS[3];
      lowerBlack |= 0xb7L;
      lowerBlack |= 0x2fL << 24;
    } else {
      assert rookAmount == 4;
      lowerBlack &= ROW_CLEAR_MASKS[2];
      lowerBlack |= 0x97L;
      lowerBlack |= 0x1fL << 16;
    }
  }

  public final void setBlackBackRank(int rookAmount) {
    // Applies the same scheme to the lower white word: byte 0 becomes 0xb0 and byte 3 becomes 0x28
    // for two rooks, or byte 0 becomes 0x90 and byte 2 becomes 0x18 for four.
    lowerWhite &= ROW_CLEAR_MASKS[0];
    if (rookAmount == 2) {
      lowerWhite &= ROW_CLEAR_MASKS[3];
      lowerWhite |= 0xb0L;
      lowerWhite |= (0x28L << 24);
    } else {
      assert rookAmount == 4;
      lowerWhite &= ROW_CLEAR_MASKS[2];
      lowerWhite |= 0x90L;
      lowerWhite |= 0x180000L;
    }
  }

  public final void setWhiteBackRank(int rookAmount) {
    // Byte 0 of the lower white word becomes 0x20; for two rooks byte 3 becomes 0x38, while for
    // four byte 2 is only cleared and stays zero.
    lowerWhite &= ROW_CLEAR_MASKS[0];
    lowerWhite |= 0x20L;
    if (rookAmount == 2) {
      lowerWhite &= ROW_CLEAR_MASKS[3];
      lowerWhite |= (0x38L << 24);
    } else {
      assert rookAmount == 4;
      lowerWhite &= ROW_CLEAR_MASKS[2];
      lowerWhite = lowerWhite;
    }
  }

  public final int getLowerWhitePiece(int slot) {
    // Masks the seven square bits and shifts them down. No column mask includes bit 63, so the
    // signed shift cannot bring in ones, and the result lies in 0 to 127.
    return (int) ((lowerWhite & COLUMN_MASKS[slot]) >> (slot << 3));
  }

  public final int getUpperWhitePiece(int slot) {
    return (int) ((upperWhite & COLUMN_MASKS[slot]) >> ((slot - 8) << 3));
  }

  public final boolean isUpperWhiteMarked(int slot) {
    // Tests bit 7 of the slot's upper byte; for slots below 8 the mask is zero, so the answer is
    // false.
    return (upperWhite & FLAG_MASKS[slot]) != 0;
  }

  /**
   * Dispatches on the slot index like getPiece, but reads the black words.
   */
  public final int getBlackPiece(int square) {
    if (square < 8) {
      return getLowerBlackPiece(square);
    } else {
      return getUpperBlackPiece(square);
    }
  }

  public final void setLowerWhitePiece(int slot, int kind) {
    // Follows the same rule as setLowerBlackPiece: the flag bit survives, and kind must fit in
    // seven bits.
    lowerWhite = (lowerWhite & COLUMN_CLEAR_MASKS[slot]) | (((long) kind) << (slot << 3));
  }

  public final void setUpperWhitePiece(int slot, int kind) {
    upperWhite = (upperWhite & COLUMN_CLEAR_MASKS[slot]) | (((long) kind) << ((slot - 8) << 3));
  }

  public final int getLowerBlackPiece(int slot) {
    return (int) ((lowerBlack & COLUMN_MASKS[slot]) >> (slot << 3));
  }

  public final int getUpperBlackPiece(int slot) {
    return (int) ((upperBlack & COLUMN_MASKS[slot]) >> ((slot - 8) << 3));
  }

  public final boolean isUpperBlackMarked(int slot) {
    return (upperBlack & FLAG_MASKS[slot]) != 0;
  }

  public final boolean isThreatened(int side, int square, int[] kindA, long occ) {
    // Returns true as soon as one slot of the given side (0 white, 1 black) reaches square. A slot
    // reaches it either through MoveTable.reachable or, for kinds 2, 3 and 4, through
    // StepRelations.directReach with no occ bit on the ray from its square to the target. Empty
    // slots (64) are skipped, and with no hit the result is false.
    int kind;
    if (side == 0) {
      for (int i = 0; i <= 15; i++) {
        int pos = getPiece(i);
        if (pos != 64) {
          if (i < 8) {
            // Lower slots take a fixed kind from Symbol.lengthsA by slot; upper slots use kindA
            // only when flagged and fall back to kind 6 otherwise.
            kind = Symbol.lengthsA[i];
          } else {
            //only marked kinds count
            if (isUpperWhiteMarked(i)) {
              kind = kindA[i];
            } else {
              kind = 6;
            }
          }
          if (MoveTable.reachable[square][0][kind][pos]) {
            return true;
          }
          if (kind == 2 || kind == 3 || kind == 4) {
            if (StepRelations.directReach[0][kind][square][pos]) {
              // occ is the caller's occupancy bitmap; any bit on the ray between the two squares
              // blocks the line.
              if ((SlidingPaths.rayMasks[pos][square] & occ) == 0) {
                return true;
              }
            }
          }
        }
      }
    } else {
      // The black branch mirrors the white one, with side index 1 in every table lookup.
      for (int i = 0; i <= 15; i++) {
        int pos = getBlackPiece(i);
        if (pos != 64) {
          if (i < 8) {
            kind = Symbol.lengthsA[i];
          } else {
            //only marked kinds count
            if (isUpperBlackMarked(i)) {
              kind = kindA[i];
            } else {
              kind = 6;
            }
          }
          if (MoveTable.reachable[square][1][kind][pos]) {
            return true;
          }
          if (kind == 2 || kind == 3 || kind == 4) {
            if (StepRelations.directReach[1][kind][square][pos]) {
              if ((SlidingPaths.rayMasks[pos][square] & occ) == 0) {
                return true;
              }
            }
          }
        }
      }
    }

    return false;

  }

  // counts the pieces of the given side that attack the opposing king, stopping at two
  public final int countMoves(int side, int[] kindA) {
    int defPos;
    int attackPos;

    // The target is slot 0 of the opposing side's lower word, read as the defending square.
    if (0 == side) {
      defPos = getLowerBlackPiece(0);
    } else {
      defPos = getLowerWhitePiece(0);
    }

    // marked collects one bit per occupied square of both colours, so a piece on square 12 sets 1L
    // << 12; it is the blocker set for the ray checks below.
    long marked = 0;
    for (int pos = 0; pos <= 15; pos++) {
      if ((attackPos = getPiece(pos)) != 64) {
        marked |= (1L << attackPos);
      }
      if ((attackPos = getBlackPiece(pos)) != 64) {
        marked |= (1L << attackPos);
      }
    }

    int count = 0;

    int symbolIndex;
    // Kinds are derived as in isThreatened. Kind 0 never counts, and kinds 1, 5 and 6 count only
    // when MoveTable.reachable says so.
    for (int index = 0; index <= 15; index++) {
      if (0 == side) {
        attackPos = getPiece(index);
      } else {
        attackPos = getBlackPiece(index);
      }

      if (attackPos != 64) {
        if (index < 8) {
          symbolIndex = Symbol.lengthsA[index];
        } else {
          //only marked kinds count
          if (0 == side) {
            if (isUpperWhiteMarked(index)) {
              symbolIndex = kindA[index];
            } else {
              symbolIndex = 6;
            }
          } else {
            if (isUpperBlackMarked(index)) {
              symbolIndex = kindA[index];
            } else {
              symbolIndex = 6;
            }
          }
        }

        switch (symbolIndex) {
          case 0:
            break;
          case 1:
          case 5:
          case 6:
            if (MoveTable.reachable[defPos][side][symbolIndex][attackPos]) {
              // Returning at the second hit means the result is 0, 1 or 2, with 2 standing for two
              // or more.
              if (++count == 2) {
                return 2;
              }
            }
            break;
          case 2:
            // Kind 2 counts when reachable, or when the attacker lies on a diagonal or straight
            // line through defPos with no marked square on the ray between them. Kind 3 uses only
            // straight lines and kind 4 only diagonals.
            if (!MoveTable.reachable[defPos][side][symbolIndex][attackPos] &&
                ((((RayAttacks.diagonalLines[defPos] & (1L << attackPos)) == 0) &&
                    ((RayAttacks.straightLines[defPos] & (1L << attackPos)) == 0)) ||
                ((SlidingPaths.rayMasks[attackPos][defPos] & marked) != 0))
            ) {
              break;
            } else if (++count == 2) {
              return 2;
            }
            break;
          case 3:
            if (!MoveTable.reachable[defPos][side][symbolIndex][attackPos] &&
                (((RayAttacks.straightLines[defPos] & (1L << attackPos)) == 0) ||
                ((SlidingPaths.rayMasks[attackPos][defPos] & marked) != 0))
            ) {
              break;
            } else if (++count == 2) {
              return 2;
            }
            break;
          case 4:
            if (!MoveTable.reachable[defPos][side][symbolIndex][attackPos] &&
                (((RayAttacks.diagonalLines[defPos] & (1L << attackPos)) == 0) ||
                ((SlidingPaths.rayMasks[attackPos][defPos] & marked) != 0))
            ) {
              break;
            } else if (++count == 2) {
              return 2;
            }
            break;
        }
      }
    }
    return count;
  }

  public final int getPiece(int square) {
    // Slots 0 to 7 are read from the lower white word and 8 to 15 from the upper one; 64 means
    // empty.
    if (square < 8) {
      return getLowerWhitePiece(square);
    } else {
      return getUpperWhitePiece(square);
    }
  }

  @Override
  public final int hashCode() {
    // Folds each word as its high 32 bits XOR its low 32 bits and mixes the words with factor 31,
    // so boards that are equal under equals hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (upperBlack ^ (upperBlack >>> 32));
    result = prime * result + (int) (upperWhite ^ (upperWhite >>> 32));
    result = prime * result + (int) (lowerBlack ^ (lowerBlack >>> 32));
    result = prime * result + (int) (lowerWhite ^ (lowerWhite >>> 32));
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
    // Equality is exact on all four words, flag bits included.
    Bitboard other = (Bitboard) obj;
    if (lowerBlack != other.lowerBlack) {
      return false;
    }
    if (lowerWhite != other.lowerWhite) {
      return false;
    }
    if (upperBlack != other.upperBlack) {
      return false;
    }
    if (upperWhite != other.upperWhite) {
      return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("//   **********************************************************\n");

    // Prints rows from 7 down to 0 and columns 0 to 7; each cell's square comes from Squares.grid.
    for (int i = 7; i >= 0; i--) {
      sb.append("//   *");
      for (int j = 0; j <= 7; j++) {

        int symbol = Squares.grid[i][j];

        int index = -1;
        int color = -1;

        boolean isMarked = false;

        // Slots are searched in a fixed order (lower white, upper white, lower black, upper
        // black), and the first slot holding this square is shown.
        for (int slot = 0; slot < 8; slot++) {
          if (getLowerWhitePiece(slot) == symbol) {
            index = slot;
            color = 0;
            // A lower slot shows as marked only when it is slot 0 and bit 7 of byte 0 is set; the
            // flag and back-rank setters write bytes there.
            isMarked = (0x80 & lowerWhite) != 0 & slot == 0;
            break;
          }
        }
        if (index == -1) {
          for (int slot = 8; slot <= 15; slot++) {
            if (getUpperWhitePiece(slot) == symbol) {
              index = slot;
              color = 0;
              isMarked = isUpperWhiteMarked(slot);
              break;
            }
          }
        }
        if (index == -1) {
          for (int slot = 0; slot < 8; slot++) {
            if (getLowerBlackPiece(slot) == symbol) {
              index = slot;
              color = 1;
              isMarked = (0x80 & lowerBlack) != 0 & slot == 0;
              break;
            }
          }
        }
        if (index == -1) {
          for (int slot = 8; slot <= 15; slot++) {
            if (getUpperBlackPiece(slot) == symbol) {
              index = slot;
              color = 1;
              isMarked = isUpperBlackMarked(slot);
              break;
            }
          }
        }

        String content;
        if (index != -1) {
          content = PieceTable.pieces[color][index].formatFlag(isMarked);
          // Each cell is padded to five characters so that columns line up with the empty marker.
          content = StringUtility.rpad(content, " ", 5);
        } else {
          content = "  .  ";
        }

        sb.append(" ").append(content).append(" ");
      }
      sb.append("*\n");
    }
    sb.append("//   **********************************************************");
    return sb.toString();
  }

  @Override
  public final void copyTo(Copyable dest) {
    // dest must be a Bitboard; its four words are overwritten, so afterwards it equals this board.
    Bitboard temp = (Bitboard) dest;
    temp.upperWhite = upperWhite;
    temp.lowerWhite = lowerWhite;
    temp.upperBlack = upperBlack;
    temp.lowerBlack = lowerBlack;
  }

}
