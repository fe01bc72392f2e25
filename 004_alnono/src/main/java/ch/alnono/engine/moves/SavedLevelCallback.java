/*
 * Sets the owner's moveIndex to CaptureStage.lockLevel if its state has nodes at savedLevel, then
 * runs the next stage. The owner restores moveIndex afterwards.
 */
package ch.alnono.engine.moves;

import ch.alnono.pss.search.engine.state.StepCallback;

final class SavedLevelCallback implements StepCallback
{
  private SavedLevelStage owner;

  SavedLevelCallback(SavedLevelStage aSavedLevelStage)
  {
    this.owner = aSavedLevelStage;
  }

  @Override
  public final void run()
  {
    if (this.owner.sharedData.states[this.owner.index].nodeCount[this.owner.savedLevel] != 0) {
      this.owner.slot.moveIndex = CaptureStage.lockLevel;
    }
    this.owner.context.generateNext();
  }
}
