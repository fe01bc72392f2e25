/*
 * Gives a fixed start adjustment for one side and square, looked up by phase and free-move count;
 * a square outside the side's mask always yields zero.
 */
package ch.alnono.board.solver;

public final class ShiftTable {
  
  private final int square;
  private final boolean blocked;

  private static final long[] bitMasks = new long[2];
  private static final int[][][] adjust = new int[8][64][2];

  static {
    bitMasks[0] = 141289391652864L;
    bitMasks[1] = 1103823372288L;

    // indexed by phase, square and number of free moves
    adjust[4][31][0] = 8;
    adjust[1][31][0] = 24;
    adjust[5][31][0] = 8;

    adjust[4][24][0] = 8;
    adjust[1][24][0] = 24;
    adjust[5][24][0] = 8;

    adjust[2][47][0] = 32;
    adjust[1][47][0] = 48;
    adjust[3][47][0] = adjust[2][47][0];
    adjust[3][40][0] = 32;

    adjust[1][39][0] = 56;
    adjust[1][39][1] = adjust[1][39][0];
    adjust[1][32][0] = adjust[1][39][0];
    adjust[1][32][1] = adjust[1][39][0];

    adjust[1][40][0] = adjust[1][47][0];
    adjust[2][40][0] = adjust[2][47][0];
  }

  public ShiftTable(int side, int square) {
    this.square = square;
    this.blocked = (bitMasks[side] & (1L << this.square)) == 0;
  }

  public final int lookup(int phaseId, int type) {

    // Only free-move counts 0 and 1 have entries; any other count, a blocked square or an unset
    // cell returns 0.
    return !this.blocked && type < 2 ? adjust[phaseId][this.square][type] : 0;
  }
}
