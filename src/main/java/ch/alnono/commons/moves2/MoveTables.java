/*
 * Holds constant lookup tables as interface fields, which Java makes public static final. Most
 * tables are indexed by color first and then by a small column index, and most rows carry nonzero
 * data only in columns 2 and 4.
 */
package ch.alnono.commons.moves2;

// Square and mask lookup tables, indexed by color first

public interface MoveTables
{
  /**
   * Each index of castleNames is a sum of these bits: index 6 = 2 | 4 joins the names of bits 2
   * and 4 into "OO/OOO", and index 1 gives "none".
   */
  public int[] bitFlags = {1, 2, 4};
  public int[][][] pathSquares =
  {
      {
          {}, {}, {40, 48}, {}, {8, 16, 24}
      },
      {{}, {}, {47, 55}, {}, {15, 23, 31}}
  };
  public long[][] fileMasks =
  {
      {0, 0, 282574488338432L, 0, 16843008L},
      {0, 0, 36169534507319296L, 0, 2155905024L}
  };
  public long[][] rankMasks =
  {
      {0, 0, 72340172821233664L, 0, 4311810305L},
      {0, 0, -9187201952591642624L, 0, 551911719040L}
  };
  public long[][] edgeMasks =
  {
      {0, 0, 1099511627776L, 0, 16777216L},
      {0, 0, 140737488355328L, 0, 2147483648L}
  };
  public int[][] maxSteps =
  {
      {0, 0, 40, 0, 24},
      {0, 0, 47, 0, 31}
  };
  public long[][] diagMasks =
  {
      {0, 0, 281474976710656L, 0, 65792L},
      {0, 0, 36028797018963968L, 0, 8421376L}
  };
  public int[][] stepSizes =
  {
      {0, 0, 24, 40}, {0, 0, 31, 47}
  };
  public int[][] startSquares =
  {
      {-1, -1, 48, 0, 16},
      {-1, -1, 55, 0, 23}
  };

  public int[] promoRanks = {-1, -1, 3, -1, 2};

  /**
   * Mnemonics for plain-vanilla castles.
   */
  public String[] castleNames =
      {"", "none", "OO", "none/OO", "OOO", "none/OOO", "OO/OOO", "none/OO/OOO"};
}
