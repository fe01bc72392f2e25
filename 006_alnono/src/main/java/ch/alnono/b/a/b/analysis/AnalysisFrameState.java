/*
 * Backup storage one frame uses to undo its effects. It holds the saved king-inaccessible masks
 * and the per-color amount charged to the budget. It also has one saved edge state per landmark
 * request slot (12) and one saved square state per pending change slot (30).
 */
package ch.alnono.b.a.b.analysis;

public final class AnalysisFrameState {

  public final long[] kingSquares;
  public final EdgeState[] edgeStates;
  public final int[] activeCounts;
  public final ChangeRecord[] moveSlots;

  public AnalysisFrameState() {
    this.kingSquares = new long[2];
    this.activeCounts = new int[2];
    this.moveSlots = new ChangeRecord[30];
    for (int i = 0; i < moveSlots.length; i++) {
      this.moveSlots[i] = new ChangeRecord();
    }
    this.edgeStates = new EdgeState[12];
    for (int i = 0; i < edgeStates.length; i++) {
      edgeStates[i] = new EdgeState();
    }
  }

}
