/*
 * Builds at class load a 2 by 8 table of SquareInfo, indexed by color and then by piece type;
 * Position.toString reads its symbols. Three step sets are made from an offset, an edge mask from
 * the core tables and follow-up offsets. Each SquareInfo of types 2, 3 and 4 gets one of these
 * sets, and both colors share the same arrays.
 */
package ch.alnono.commons.lookup;

import ch.alnono.commons.core.Tables;
import ch.alnono.commons.bitset.BitBoard;

public final class DirectionTables {
  public static final SquareInfo[][] positions;

  /**
   * Every follow-up offset below is plus or minus 1, 7, 8 or 9. Each of these has a table in
   * MoveDescriptor, so none of the resolved tables is null.
   */
  private static MoveDescriptor[] diagonalSteps =  new MoveDescriptor[4];
  private static MoveDescriptor[] orthogonalSteps = new MoveDescriptor[4];
  private static MoveDescriptor[] kingSteps =       new MoveDescriptor[8];

  static {
    diagonalSteps[0] =   new MoveDescriptor(-9, new BitBoard(Tables.southWestMask), new int[]{-7, 7});
    diagonalSteps[1] =   new MoveDescriptor(-7, new BitBoard(Tables.northWestMask), new int[]{-9, 9});
    diagonalSteps[2] =   new MoveDescriptor(7, new BitBoard(Tables.southEastMask), new int[]{-9, 9});
    diagonalSteps[3] =   new MoveDescriptor(9, new BitBoard(Tables.northEastMask), new int[]{-7, 7});
    orthogonalSteps[0] = new MoveDescriptor(-8, new BitBoard(Tables.westMask), new int[]{-1, 1});
    orthogonalSteps[1] = new MoveDescriptor(-1, new BitBoard(Tables.southMask), new int[]{-8, 8});
    orthogonalSteps[2] = new MoveDescriptor(1, new BitBoard(Tables.northMask), new int[]{-8, 8});
    orthogonalSteps[3] = new MoveDescriptor(8, new BitBoard(Tables.eastMask), new int[]{-1, 1});
    kingSteps[0] =       new MoveDescriptor(-9, new BitBoard(Tables.southWestMask), new int[]{-8, -7, -1, 7});
    kingSteps[1] =       new MoveDescriptor(-8, new BitBoard(Tables.westMask), new int[]{-7, -9});
    kingSteps[2] =       new MoveDescriptor(-7, new BitBoard(Tables.northWestMask), new int[]{-9, -8, 1, 9});
    kingSteps[3] =       new MoveDescriptor(-1, new BitBoard(Tables.southMask), new int[]{-9, 7});
    kingSteps[4] =       new MoveDescriptor(1, new BitBoard(Tables.northMask), new int[]{-7, 9});
    kingSteps[5] =       new MoveDescriptor(7, new BitBoard(Tables.southEastMask), new int[]{-9, -1, 8, 9});
    kingSteps[6] =       new MoveDescriptor(8, new BitBoard(Tables.eastMask), new int[]{7, 9});
    kingSteps[7] =       new MoveDescriptor(9, new BitBoard(Tables.northEastMask), new int[]{-7, 1, 7, 8});

    positions = new SquareInfo[2][8];
    MoveDescriptor[] EMPTY = new MoveDescriptor[0];
    for(int rank = 0; rank <= 1; rank++) {
      for(int file = 0; file <= 7; file += 0x01) {
        MoveDescriptor[] steps;
        // Type 4 gets the four diagonal steps, type 3 the four orthogonal ones, and type 2 all
        // eight. The rest, including slots 0 and 7, share one empty array.
        if(file == 0x0004) steps = diagonalSteps;
        else if(file == 0x0003) steps = orthogonalSteps;
        else if(file == 0x0002) steps = kingSteps;
        else steps = EMPTY;
        positions[rank][file] = new SquareInfo(rank, file, steps);
      }
    }
  }
}
