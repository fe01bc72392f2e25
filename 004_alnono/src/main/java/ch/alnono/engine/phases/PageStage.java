/*
 * setPage must run first, with a column below 8 whose cell has tag -3. run then explores two
 * branches for that page. In the first, the helper is loaded from the page and the tag is set to
 * -2. In the second, the tag is -1, with the cursor restoring the helper when the page is closed.
 * Each branch reserves at cost 32 and then undoes the reservation, and the tag ends back at -3.
 */
package ch.alnono.engine.phases;

import ch.alnono.cache.paging.SearchNode;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;

public class PageStage extends AbstractPssTask
{
  private SearchNode page;

  public PageStage(Position parentPosition, int side)
  {
    super(12, parentPosition, side);
  }

  public final void setPage(int i)
  {
    this.page = this.context.state.cells[this.index][i];
    assert ((i < 8) && (this.page.tag == -3));
  }

  @Override
  public final void run()
  {
    assert (cloneTemplate());

    PageStage self = this;

    self.helper.reset();
    // Loaded before the tag is overwritten, so load receives the original -3.
    self.helper.load(self.page.side, self.page.tag);
    self.page.tag = -2;
    if (self.template.tryReserve(self.helper, self.page, 32, false)) {
      self.context.generateNext();
    }
    self.template.costFor(self.helper);
    self.template.prepare(self.helper);

    // The helper is cleared again so the second branch does not inherit the first branch's load.
    self.helper.reset();
    self.page.tag = -1;
    if (self.page.closed) {
      self.cursor.restore(self.page.side, self.helper, self.pssSource, self.template.remaining, self.template.slots.size);
    }

    if (self.template.tryReserve(self.helper, self.page, 32, false)) {
      self.context.generateNext();
    }
    self.template.costFor(self.helper);
    self.template.prepare(self.helper);
    // Restores the tag that setPage asserted, leaving the page as it was found.
    self.page.tag = -3;

    assert (isUnchanged());
  }

  @Override
  public String toString()
  {
    return "OFSP [p=" + this.page + "]";
  }
}
