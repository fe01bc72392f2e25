/*
 * Step callback for MoveStage. It reserves the stage's cell at cost 8, and on success runs the
 * next stage. While that stage runs, moveIndex is set to CaptureStage.lockLevel when the target
 * offset is not 1 and has nodes, which lets CaptureStage act.
 */
package ch.alnono.engine.moves;

import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.pss.search.engine.state.StepCallback;

final class MoveCallback
  implements StepCallback
{
  private MoveStage stage;

  MoveCallback(MoveStage aStage)
  {
    this.stage = aStage;
  }

  @Override
  public final void run()
  {
    if (this.stage.template.tryReserve(this.stage.helper, this.stage.cell, 8, true)) {
      int targetSide = SymbolInfo.offsetB[this.stage.cell.index];
      int savedMoveIndex = this.stage.slot.moveIndex;

      if ((targetSide != 1) && (this.stage.entry.nodeCount[targetSide] != 0)) {
        this.stage.slot.moveIndex = CaptureStage.lockLevel;
      }

      this.stage.context.generateNext();
      this.stage.slot.moveIndex = savedMoveIndex;
    }

    // The reservation is undone whether or not it succeeded.
    this.stage.template.costFor(this.stage.helper);
    this.stage.template.prepare(this.stage.helper);
  }
}
