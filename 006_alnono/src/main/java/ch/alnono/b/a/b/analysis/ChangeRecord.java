/*
 * Snapshots one SquareState before a SquareChange is applied and restores it afterwards, refunding
 * the budget for kinds 3, 4 and 5, the only kinds that charge it. copyTo stores the given state
 * into the snapshot and must run before apply; recordChange runs after.
 */
package ch.alnono.b.a.b.analysis;

import ch.alnono.search.Position;
import ch.alnono.engine.landmark.model.chain.SquareState;

public final class ChangeRecord {

  private final SquareState savedState;

  public ChangeRecord() {
    this.savedState = new SquareState();
  }

  public final void copyTo(SquareState s) {
    s.copyTo(savedState);
  }

  public final void recordChange(SquareChange undoable, Position strategy) {
    // Update score.
    if (undoable.kind == 4 ||
      undoable.kind == 5 ||
      undoable.kind == 3) {
      strategy.budget[undoable.colorIndex] += undoable.value;
    }
    savedState.copyTo(undoable.state);
  }
}
