/*
 * Stage that hands its callback and the index of the column-0 cell to the parent position's side
 * helper for this side. MoveCallback then does the reserving and continues the search.
 */
package ch.alnono.engine.moves;

import ch.alnono.cache.paging.SearchNode;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.search.engine.state.SideHelper;
import ch.alnono.pss.tasks.AbstractPssTask;

public class MoveStage extends AbstractPssTask
{
  private final SideHelper handler;
  private final MoveCallback callback;
  /**
   * Package-private so that MoveCallback can reserve it and read its index.
   */
  final SearchNode cell;

  public MoveStage(Position parentPosition, int side)
  {
    super(11, parentPosition, side);

    this.handler = parentPosition.sideHelpers[side];
    this.callback = new MoveCallback(this);
    this.cell = this.pssSource.cells[side][0];
  }

  @Override
  public final void run()
  {
    assert (cloneTemplate());

    MoveStage self = this;
    self.handler.apply(self.callback, self.cell.index);
    assert (isUnchanged());
  }
}
