/*
 * Handles one chain column per run: the lowest set bit among bits 0 to 7 of slot.flagMask. That
 * bit is cleared while the search continues and set again at the end. It first gathers the squares
 * of every node after the head cell's first node. Each chain pattern for the column then qualifies
 * if a gathered square lies outside its mask and its target cell is empty with tag -1. Patterns
 * flagged needsFcSmallerTt also need every cell in columns 8 to 15 selected by classBits to have
 * limit 0. applyChain then reserves the qualifying cells one by one, each with its own handler,
 * and calls generateNext after the last.
 */
package ch.alnono.engine.phases;

import ch.alnono.commons.collections.Node;
import ch.alnono.core.model.patterns.chain.ChainPattern;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;
import ch.alnono.pss.events.state.PssData;

public class ChainStage extends AbstractPssTask
{
  private ChainPattern[] candidates;
  private int index2;
  private SearchNode head;
  private final MoveContext[] handlers;

  public ChainStage(Position parentPosition, int side)
  {
    super(15, parentPosition, side);

    this.handlers = new MoveContext[6];
    this.handlers[0] = this.helper;
    this.handlers[1] = new MoveContext(side, this.entry.castlingDirections, this.slot);
    this.handlers[2] = new MoveContext(side, this.entry.castlingDirections, this.slot);
    this.handlers[3] = new MoveContext(side, this.entry.castlingDirections, this.slot);
    this.handlers[4] = new MoveContext(side, this.entry.castlingDirections, this.slot);
    this.handlers[5] = new MoveContext(side, this.entry.castlingDirections, this.slot);
  }

  @Override
  public final void run()
  {
    assert (cloneTemplate());

    ChainStage self = this;

    // If no bit from 0 to 7 is set, index2 keeps its value from the previous run, starting at 0.
    for (int i = 0; i < 8; i++) {
      if (((self.slot.flagMask & 1 << i) != 0)) {
        self.index2 = i;
        break;
      }
    }

    self.head = self.pssSource.cells[self.index][self.index2];
    self.candidates = self.entry.chains.patterns[self.index2];

    // Xor with all ones gives the complement, so only this column's bit is cleared for the nested
    // search.
    self.slot.flagMask &= (1 << self.index2 ^ 0xFFFFFFFF);

    // Squares of all nodes that follow the head cell's first node
    long visited = 0L;
    for (Node node = self.head.graph.head.getNext(); node != null; node = node.getNext()) {
      visited |= (1L << ((PssData)node.item).sq);
    }

    // Filled from index 0. applyChain treats the first null entry as the end of the chain.
    SearchNode[] allowedMoves = new SearchNode[6];
    int index = 0;

    for (ChainPattern candidate : self.candidates)
    {
      // True when some visited square's bit lies outside candidate.mask, using the bitwise
      // complement.
      if ((visited & (candidate.mask ^ 0xFFFFFFFF)) != 0L)
      {
        SearchNode cell = self.pssSource.cells[self.index][candidate.position];
        if ((cell.graph.head != cell.graph.tail) || (cell.tag != -1))
          continue;
        if (!candidate.needsFcSmallerTt)
        {
          allowedMoves[(index++)] = cell;
        }
        else {
          boolean blocked = false;
          for (int j = 8; j <= 15; j++) {
            if (((candidate.classBits & 1 << j) != 0) && 
              (self.pssSource.cells[self.index][j].limit > 0)) {
              blocked = true;
              break;
            }
          }
          if (!blocked) {
            allowedMoves[(index++)] = cell;
          }
        }
      }
    }

    // With no qualifying pattern, the search continues unchanged.
    if (index > 0)
      self.applyChain(allowedMoves, 0);
    else {
      self.context.generateNext();
    }
    self.slot.flagMask |= 1 << self.index2;
    assert (isUnchanged());
  }

  private void applyChain(SearchNode[] chain, int index)
  {
    SearchNode cell = chain[index];

    assert ((cell.tag != -2) && (cell.tag != -3));
    assert (cell.closed);

    MoveContext context = this.handlers[index];

    // Pinned cells, or cells with done 0 when fewer than 2 remain, end this branch. The entries
    // after them are not tried, and generateNext is not reached.
    if ((!cell.pinned) && ((cell.done > 0) || (this.template.remaining >= 2)))
    {
      // This allocation at the head node's square is released with the same 2 and 0 after costFor,
      // whatever the reservation result.
      Node allocation = cell.allocate(((PssData)cell.graph.head.item).sq, -1, 2, 0, 0);

      if (this.template.tryReserve(context, cell, 512, true))
      {
        if (chain[(index + 1)] == null)
          this.context.generateNext();
        else {
          applyChain(chain, index + 1);
        }
      }
      this.template.costFor(context);
      cell.releaseNode(allocation, 2, 0);
      this.template.prepare(context);
    }
  }
}
