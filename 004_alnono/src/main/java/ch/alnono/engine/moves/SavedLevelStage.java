/*
 * Takes the current moveIndex as savedLevel and clears it to -1. It then either routes its
 * callback through the side helper with savedLevel or goes straight to the next stage. Finally it
 * restores moveIndex, so later stages see the original value.
 */
package ch.alnono.engine.moves;

import ch.alnono.cache.paging.SearchNode;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;

public class SavedLevelStage extends AbstractPssTask
{
  int savedLevel;
  private final SavedLevelCallback callbackHandle = new SavedLevelCallback(this);
  private final SearchNode cell;

  public SavedLevelStage(Position parentPosition, int side)
  {
    super(9, parentPosition, side);

    this.cell = this.pssSource.cells[side][0];
  }

  @Override
  public final void run()
  {
    assert (cloneTemplate());

    SavedLevelStage self = this;
    self.savedLevel = self.slot.moveIndex;

    assert (self.savedLevel != -1);
    self.slot.moveIndex = -1;

    // Shift binds tighter than &, so this tests bit cell.index of mask 0x3000001 (bits 0, 24 and
    // 25). Indices with one of those bits skip the callback.
    if ((1L << self.cell.index & 0x3000001) == 0L)
      self.context.sideHelpers[self.index].route(self.callbackHandle, self.savedLevel);
    else {
      self.context.generateNext();
    }
    self.slot.moveIndex = self.savedLevel;

    assert (isUnchanged());
  }
}
