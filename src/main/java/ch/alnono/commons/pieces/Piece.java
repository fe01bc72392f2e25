/*
 * Describes a piece by a color index (kind) and a level, taking its symbols from tables indexed by
 * level and keeping the move descriptors it is given.
 */
package ch.alnono.commons.pieces;

import ch.alnono.commons.BoardConstants;

import java.io.Serializable;

/**
 * Characterizes a piece: its color, level, symbol and move descriptors.
 */
public final class Piece implements Serializable
{
  public static final char[] symbols = {'.', 'K', 'Q', 'R', 'B', 'S', 'P', 'Z'};
  public static final char[] SYMBOLS = symbols;
  /**
   * Row 0 is uppercase and row 1 lowercase, so symbolTable[1][3] is 'r', while baseSymbol, always
   * from row 0, stays 'R'.
   */
  public static final char[][] symbolTable = {
    { 
    	'.', 'K', 'Q', 'R', 'B', 'S', 'P', 'Z'
    }, 
    { 
    	'.', 'k', 'q', 'r', 'b', 's', 'p', 'z'
    }
    };
  public static final char[] altSymbols = {'.', 'K', 'Q', 'R', 'B', 'N', 'p', 'Z'};

  public final char symbol;
  public final char baseSymbol;
  /** Other names of symbol and of level. */
  public final char name;
  public final char label;
  public final int piece;

  public final int kind;
  public final int level;
  public final MoveDescriptor[] moves;

  public Piece(int kind, int level, MoveDescriptor[] moves)
  {
    this.kind = kind;
    this.level = level;
    // kind selects the row, so only 0 and 1 are valid, and level must lie in 0 to 7.
    symbol = symbolTable[kind][level];
    baseSymbol = symbolTable[0][level];
    name = symbol;
    label = symbol;
    piece = level;
    this.moves = moves;
  }

  public String toString()
  {
    return BoardConstants.colorName(kind) + baseSymbol;
  }

}
