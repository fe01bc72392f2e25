/*
 * Checks whether a position is legal before the search continues, keeping slot.assigning false
 * until it returns. It walks the cells in columns 8 to 15 and skips any with index below 34. For
 * each remaining cell, a chain of table lookups maps it to a square and to a column rowIndex in
 * the row section. If that cell is empty with tag -1, a temporary node is placed there at a cost
 * of 2 slots. The position is illegal when slots run out or, for side 0, when cursor.check reports
 * it. generateNext runs only when legal, and the temporary nodes are released afterwards either
 * way.
 */
package ch.alnono.engine.phases;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.SideTables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.graph.squares.START;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.pss.search.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;

public final class ResetStage extends AbstractPssTask
{
  public ResetStage(Position parentPosition, int side)
  {
    super(17, parentPosition, side);
  }

  @Override
  public final void run()
  {
    this.slot.assigning = false;

    boolean legal = true;
    int tagMap = 0;
    int needed = 0;

    // section is the row paired with this side in RowMap.rows. The added nodes go into that row,
    // not this side's row.
    int section = RowMap.rows[this.index];

    for (int index = 8; index <= 15; index++) {
      SearchNode cell = this.pssSource.cells[this.index][index];
      int squareBits = cell.index;
      if (squareBits >= 34)
      {
        int layerIndex = SymbolInfo.partnerTable[this.index][squareBits];
        int androidSquare = BoardTables.squareOf[layerIndex];

        int bottomVelocity = SideTables.orientation[section];

        int Position = BoardTables.mappedSquare[bottomVelocity][androidSquare];

        int rowIndex = START.adjacency[Position];

        if (this.pssSource.cells[section][rowIndex].graph.head != this.pssSource.cells[section][rowIndex].graph.tail)
          continue;
        SearchNode layer;
        if ((layer = this.pssSource.cells[section][rowIndex]).tag != -1)
          continue;
        // Each added node uses 2 slots. For example, with 5 slots two nodes fit (needed 4), and a
        // third fails because 5 - 4 = 1 < 2.
        if (this.template.slots.size - needed < 2) {
          legal = false;
          break;
        }

        layer.allocateSingle(Position, -1, 2, 0);
        // Records which cells of row section got a node, so they can be undone even after an early
        // break.
        tagMap |= 1 << rowIndex;
        needed += 2;
      }
    }

    // cursor.check is given the slots left after the added nodes.
    if ((this.index == 0) && (this.cursor.check(this.pssSource, this.template.remaining, this.template.slots.size - needed)))
    {
      legal = false;
    }

    if (legal) this.context.generateNext();

    // Undo the temporary allocations made above
    if (tagMap != 0) {
      for (int i = 0; i <= 7; i++) {
        if (((tagMap & 1 << i) != 0)) {
          SearchNode layer = this.pssSource.cells[section][i];
          // Releases graph.tail with cost 2, the same cost passed to allocateSingle.
          layer.releaseNode(layer.graph.tail, 2, 0);
        }
      }
    }

    // Set back whether or not the position was legal.
    this.slot.assigning = true;
  }

  @Override
  public final String toString()
  {
    return "PPRCSP";
  }
}
