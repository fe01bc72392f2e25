/*
 * Holds the reusable scratch state for one propagation run in MoveCostSolver: per-square snapshot
 * and work masks, three progress bitboards, the footprint mask tables, the root squares and the
 * strict flag. reset must run before each run, and saveSnapshot then copies the work masks into
 * the snapshots between levels.
 */
package ch.alnono.search;

import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.analysis.cache2.AttackPosition;

final class MinMoveContext {

  final long[] snapshotD = new long[64];
  final long[] snapshotE = new long[64];
  final long[] snapshotF = new long[64];
  final long[] workD = new long[64];
  final long[] workE = new long[64];
  final long[] workF = new long[64];
  long completeMask;
  long visitedMask;
  long changedMask;
  long[] lowMasks;
  long[] highMasks;
  long[] extraMasks;
  AttackPosition state;
  int rootRow;
  int rootCol;
  boolean strictMode;

  /**
   * Copies all three work arrays over the snapshots, so the next level reads exactly the masks the
   * previous level wrote.
   */
  final void saveSnapshot() {
    System.arraycopy(workD, 0, snapshotD, 0, 64);
    System.arraycopy(workE, 0, snapshotE, 0, 64);
    System.arraycopy(workF, 0, snapshotF, 0, 64);
  }

  @Override
  public final String toString() {
    return "MinMoveRecContext";
  }

  /**
   * Zeroes the three bitboards and every entry of all six arrays, so nothing from an earlier run
   * leaks into the next one.
   */
  public final void reset(int from, int target, ForbiddenPawnSet footprints, AttackPosition data,
      boolean outflanked) {
    this.strictMode = outflanked;
    completeMask = 0L;
    visitedMask = 0L;
    changedMask = 0L;
    this.lowMasks = footprints.getAttackMasks();
    this.highMasks = footprints.getFileMasks();
    this.extraMasks = footprints.getDiagonalMasks();
    rootRow = from;
    rootCol = target;
    this.state = data;
    for (int i = 0; i < 64; i++) {
      snapshotD[i] = 0L;
      snapshotE[i] = 0L;
      workD[i] = 0L;
      workE[i] = 0L;
      snapshotF[i] = 0L;
      workF[i] = 0L;
    }
  }
}
