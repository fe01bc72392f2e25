/*
 * Holds per-search bit state for a 64-wide grid: current row and column words, a saved copy of
 * each, two 64-bit masks, and the fixed points that cells are checked against. reset clears all
 * four arrays and both masks. restoreSaved copies the saved words back over the current ones, so
 * the saved arrays serve as a snapshot to roll back to. isCompatible accepts a cell only when no
 * fixed point conflicts with it in the conflict tables.
 */
package ch.alnono.solver.bitstate;

import ch.alnono.commons.grid.Cell;
import ch.alnono.commons.tables.ConflictTables;
import ch.alnono.solver.core.fixpoint.IndexPair;

import java.util.List;

final class BitState{
  final List fixedPoints;

  final long[] rowMasks;
  final long[] colMasks;
  final long[] blockMasks;
  final boolean strict;

  long[] rows;
  long[] cols;
  long highMask;
  long lowMask;

  long[] savedRows;
  long[] savedCols;

  int lastIndex;
  int[] order;
  int[] counts;

  long stamp;

  BitState(final List fixedPoints, final long[] rowMasks, final long[] colMasks, final long[] blockMasks, final boolean strict){
    this.fixedPoints = fixedPoints;
    this.rowMasks = rowMasks;
    this.colMasks = colMasks;
    this.blockMasks = blockMasks;
    this.strict = strict;
    // All four word arrays are fixed at 64 entries, and both restoreSaved and reset rely on that
    // length.
    rows = new long[64];
    cols = new long[64];
    savedRows = new long[64];
    savedCols = new long[64];
    lastIndex = -1;
  }

  final void restoreSaved(){
    System.arraycopy(savedRows, 0, rows, 0, 64);
    System.arraycopy(savedCols, 0, cols, 0, 64);
  }

  final void reset(){
    highMask = 0;
    lowMask = 0;
    for(int i = 0; i < 64; i++)
      rows[i] = cols[i] = savedRows[i] = savedCols[i] = 0;
  }

  // a fixed point conflicts with the cell through the pair table, or through the single table when both indices are equal
  final boolean isCompatible(final Cell cell){
    // With an empty fixed-point list the loop never runs, so every cell is compatible.
    for(final IndexPair fp : (List<IndexPair>)fixedPoints)
      if(ConflictTables.pairConflicts[cell.row][cell.col][fp.first][fp.second]
      || fp.first == fp.second
      && ConflictTables.singleConflicts[cell.row][cell.col][fp.first])
        return false;
    return true;
  }

  @Override
  public final String toString(){
    return "MMRH [fp=" + fixedPoints + "]";
  }

}
