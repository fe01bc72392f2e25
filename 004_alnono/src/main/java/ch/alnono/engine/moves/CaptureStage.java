/*
 * Runs a capture step before the next search stage, but only when the slot's moveIndex equals
 * lockLevel and the entry's node count at the offset for cellA's index is nonzero. Otherwise it
 * passes straight on to generateNext. For offset 2 it may pick cellH and cellF, and for offset 4
 * it may pick cellG, cellE and cellB. A cell is picked when its bit is set in the node count, its
 * graph is empty and its tag is -1 or -3. tryCaptures then walks the picked cells recursively,
 * using one handler per depth. For each cell it tries a closed variant with an allocated node and
 * an open variant. Only after the last cell is placed does it call generateNext.
 */
package ch.alnono.engine.moves;

import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;
import ch.alnono.pss.events.state.PssData;

import java.util.ArrayList;
import java.util.List;

public class CaptureStage extends AbstractPssTask
{
  /**
   * Set to 100 by the static initializer. MoveCallback and SavedLevelCallback write it into
   * slot.moveIndex to enable this stage, and run compares moveIndex against it.
   */
  public static int lockLevel;
  private final SearchNode cellA;
  private final SearchNode cellB;
  private final SearchNode cellG;
  private final SearchNode cellH;
  private final SearchNode cellE;
  private final SearchNode cellF;
  /**
   * One MoveContext per recursion depth of tryCaptures, with index 0 reusing the inherited helper.
   * Three entries match the largest pick, which is the three cells checked for offset 4.
   */
  private final MoveContext[] handlers;

  public CaptureStage(Position parentPosition, int side)
  {
    super(10, parentPosition, side);

    // Cells of row side at columns 0, 1, 6, 7, 4 and 5, fixed at construction.
    this.cellA = this.pssSource.cells[side][0];
    this.cellB = this.pssSource.cells[side][1];
    this.cellG = this.pssSource.cells[side][6];
    this.cellH = this.pssSource.cells[side][7];
    this.cellE = this.pssSource.cells[side][4];
    this.cellF = this.pssSource.cells[side][5];
    this.handlers = new MoveContext[3];
    this.handlers[0] = this.helper;
    this.handlers[1] = new MoveContext(side, this.entry.castlingDirections, this.slot);
    this.handlers[2] = new MoveContext(side, this.entry.castlingDirections, this.slot);
  }

  @Override
  public final void run()
  {
    assert (cloneTemplate());

    CaptureStage self = this;
    int offsetB = SymbolInfo.offsetB[self.cellA.index];
    int nodeCount = self.entry.nodeCount[offsetB];
    // Pass-through branch. moveIndex is -1 while the next stage runs and is set to lockLevel
    // afterwards, not to its earlier value.
    if ((self.slot.moveIndex != lockLevel) || (nodeCount == 0)) {
      self.slot.moveIndex = -1;
      self.context.generateNext();
      self.slot.moveIndex = lockLevel;
    }
    else
    {
      List captureTargets = new ArrayList();

      // Each mask bit guards one cell. For example, offset 2 with nodeCount 160 (128 + 32) tests
      // both cellH and cellF, while nodeCount 32 tests only cellF.
      if (offsetB == 2) {
        int mask = 128;

        if ((nodeCount & mask) != 0) {
          if ((self.cellH.graph.head == self.cellH.graph.tail) && ((self.cellH.tag == -1) || (self.cellH.tag == -3)))
          {
            captureTargets.add(self.cellH);
          }
        }
        mask = 32;
        if ((nodeCount & mask) != 0) {
          if ((self.cellF.graph.head == self.cellF.graph.tail) && ((self.cellF.tag == -1) || (self.cellF.tag == -3)))
          {
            captureTargets.add(self.cellF);
          }
        }
      }
      else if (offsetB == 4) {
        int mask = 64;

        if ((nodeCount & mask) != 0) {
          if ((self.cellG.graph.head == self.cellG.graph.tail) && ((self.cellG.tag == -1) || (self.cellG.tag == -3)))
          {
            captureTargets.add(self.cellG);
          }
        }
        mask = 16;
        if ((nodeCount & mask) != 0) {
          if ((self.cellE.graph.head == self.cellE.graph.tail) && ((self.cellE.tag == -1) || (self.cellE.tag == -3)))
          {
            captureTargets.add(self.cellE);
          }
        }
        mask = 2;
        if ((nodeCount & mask) != 0) {
          if ((self.cellB.graph.head == self.cellB.graph.tail) && ((self.cellB.tag == -1) || (self.cellB.tag == -3)))
          {
            captureTargets.add(self.cellB);
          }
        }
      }
      // With no qualifying cell, this behaves exactly like the pass-through branch.
      if (captureTargets.size() != 0)
        self.tryCaptures(offsetB, captureTargets, 0);
      else {
        self.slot.moveIndex = -1;
        self.context.generateNext();
        self.slot.moveIndex = lockLevel;
      }
    }
    assert (isUnchanged());
  }

  // Tries each target in turn, recursing into the next target until all are placed.
  private void tryCaptures(int tempSide, List targets, int index)
  {
    // Choosing the handler by depth keeps nested reservations from sharing one context.
    SearchNode target = (SearchNode)targets.get(index);
    MoveContext context = this.handlers[index];

    assert ((target.tag == -1) || (target.tag == -3));

    // closed and tag are saved so the second variant and the caller see the cell unchanged.
    boolean wasClosed = target.closed;
    int savedTag = target.tag;

    // First variant, tried only if target.done > 0 or at least 2 remain in the template. The cell
    // is closed with tag -1, and the reservation costs 512 if it was already closed, else 64.
    if ((target.done > 0) || (this.template.remaining >= 2))
    {
      target.closed = true;
      target.tag = -1;

      // This allocation at the head node's square is undone by releaseNode with the same 2 and 0
      // after costFor.
      Node node = target.allocate(((PssData)target.graph.head.item).sq, -1, 2, 0, 0);

      if (this.template.tryReserve(context, target, wasClosed ? 512 : 64, true))
      {
        // After the last target, the next stage runs with moveIndex -1, and lockLevel is put back
        // afterwards.
        if (index == targets.size() - 1) {
          this.slot.moveIndex = -1;
          this.context.generateNext();
          this.slot.moveIndex = lockLevel;
        } else {
          tryCaptures(tempSide, targets, index + 1);
        }
      }
      // costFor, releaseNode and prepare run whether or not tryReserve succeeded, so every attempt
      // is undone in this order.
      this.template.costFor(context);
      target.releaseNode(node, 2, 0);
      this.template.prepare(context);

      target.closed = wasClosed;
      target.tag = savedTag;
    }

    // Second variant, with no allocation and cost 2048. It applies when the target was originally
    // open or had tag -3.
    if ((!wasClosed) || (savedTag == -3))
    {
      if (this.template.tryReserve(context, target, 2048, true))
      {
        if (index == targets.size() - 1) {
          this.slot.moveIndex = -1;
          this.context.generateNext();
          this.slot.moveIndex = lockLevel;
        } else {
          tryCaptures(tempSide, targets, index + 1);
        }
      }
      this.template.costFor(context);
      this.template.prepare(context);
    }
  }

  static
  {
    lockLevel = 100;
  }
}
