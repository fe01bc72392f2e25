/*
 * setSlot must run first to choose column slot2 and its cell. run needs that cell to be open with
 * tag -1 or -3. The plan comes from context.planIndices. Each target move of the plan that passes
 * matches is tried by closing the cell with tag -1, reserving it at cost 64, running the next
 * stage, and restoring everything. If the cell's last node is not already on the target square, a
 * node is first added there. The branch is chosen by slot2 and the plan index: below 8 it uses the
 * cell's own distance table. At 8 or above with plan index 5 it uses the aux distance and hop
 * tables, and otherwise the table from offsetA.
 */
package ch.alnono.pss.search.engine.tasks.captures;

import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.core.model.distance.DistanceTable;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.pss.search.engine.plan.SearchPlanRef;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;
import ch.alnono.pss.events.state.PssData;

public class SlotCaptureStage extends AbstractPssTask
{
  private int slot2;
  private SearchNode cell;

  public SlotCaptureStage(Position parentPosition, int side)
  {
    super(13, parentPosition, side);
  }

  public final void setSlot(int aSlot)
  {
    this.slot2 = aSlot;
    this.cell = this.context.state.cells[this.index][this.slot2];
  }

  @Override
  public final void run()
  {
    assert (cloneTemplate());

    assert (!this.cell.closed);
    assert ((this.cell.tag == -1) || (this.cell.tag == -3));

    SlotCaptureStage self = this;
    // Despite its name, side holds a plan index; the value 5 selects the two-distance branch
    // below.
    int side = self.context.planIndices[self.index][self.slot2];
    SearchPlanRef plan = self.template.plans[side];

    if (self.slot2 < 8) {
      self.applyMoves(plan, self.cell.tableId);
    }
    else if (side == 5) {
      for (int promoTarget : plan.moves[self.slot2]) {
        if (!plan.matches(self.slot2, promoTarget)) {
          continue;
        }
        if (((PssData)self.cell.graph.tail.item).sq != promoTarget)
        {
          int abstractDist = self.aux.distances[((PssData)self.cell.graph.tail.item).sq][promoTarget];
          int pureDist = self.aux.hops[((PssData)self.cell.graph.tail.item).sq][promoTarget];
          // Both distances must stay under their limits, 2222 and 3333, or the target is skipped
          // without any state change.
          if ((abstractDist < 2222) && (pureDist < 3333))
          {
            // The node is released with the same two distances after costFor, so the cell's totals
            // return to their earlier values.
            Node result = self.cell.allocate(promoTarget, -3, abstractDist, pureDist, 0);

            int temp1 = self.cell.tag;
            self.cell.tag = -1;
            self.cell.closed = true;

            self.helper.reset();
            // In this branch the cursor fills the helper before reserving, and tryReserve gets
            // false, whereas applyMoves passes true.
            self.cursor.expandMoves(self.cell.side, self.index, self.helper, self.pssSource, self.template.remaining, self.template.slots.size);

            if (self.template.tryReserve(self.helper, self.cell, 64, false))
            {
              self.context.generateNext();
            }
            self.template.costFor(self.helper);
            self.cell.releaseNode(result, abstractDist, pureDist);

            self.template.prepare(self.helper);

            self.cell.closed = false;
            self.cell.tag = temp1;
          }
        }
        else
        {
          // The target is already the last node's square, so no node is added, only the closed and
          // tag change.
          int temp1 = self.cell.tag;
          self.cell.tag = -1;
          self.cell.closed = true;

          self.helper.reset();
          self.cursor.expandMoves(self.cell.side, self.index, self.helper, self.pssSource, self.template.remaining, self.template.slots.size);

          if (self.template.tryReserve(self.helper, self.cell, 64, false))
          {
            self.context.generateNext();
          }
          self.template.costFor(self.helper);
          self.template.prepare(self.helper);

          self.cell.closed = false;
          self.cell.tag = temp1;
        }
      }
    }
    else
    {
      // The distance table is chosen by SymbolInfo.offsetA of the cell index, which must lie in 34
      // to 289 or 330 to 393.
      assert ((self.cell.index >= 330) && (self.cell.index <= 393) || ((self.cell.index >= 34) && (self.cell.index <= 289)));
      self.applyMoves(plan, SymbolInfo.offsetA[self.cell.index]);
    }
    assert (isUnchanged());
  }

  private void applyMoves(SearchPlanRef plan, int tableId)
  {
    // Distances are read as table.distances[from][to], and a target at 2222 or more is skipped.
    DistanceTable table = this.entry.metrics.tables[tableId];
    for (int target : plan.moves[this.slot2]) {
      if (!plan.matches(this.slot2, target)) {
        continue;
      }
      if (((PssData)this.cell.graph.tail.item).sq != target)
      {
        int distance = table.distances[((PssData)this.cell.graph.tail.item).sq][target];
        if (distance < 2222)
        {
          // Paired with releaseSingle using the same distance once the reservation has been
          // costed.
          Node result = this.cell.allocateSingle(target, -3, distance, 0);

          int temp1 = this.cell.tag;
          this.cell.tag = -1;
          this.cell.closed = true;

          if (this.template.tryReserve(this.helper, this.cell, 64, true))
          {
            this.context.generateNext();
          }
          this.template.costFor(this.helper);
          this.cell.releaseSingle(result, distance);
          this.template.prepare(this.helper);

          // Restores the open state asserted at the start of run and the saved tag, before the
          // next target is tried.
          this.cell.closed = false;
          this.cell.tag = temp1;
        }
      }
      else
      {
        int temp1 = this.cell.tag;
        this.cell.tag = -1;
        this.cell.closed = true;

        if (this.template.tryReserve(this.helper, this.cell, 64, true))
        {
          this.context.generateNext();
        }
        this.template.costFor(this.helper);
        this.template.prepare(this.helper);

        this.cell.closed = false;
        this.cell.tag = temp1;
      }
    }
  }
}
