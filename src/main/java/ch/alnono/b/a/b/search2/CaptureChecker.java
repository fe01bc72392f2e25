/*
 * Scans the lines in slots 2 and 3 of both sides for a pattern in their last three SPP nodes,
 * checks the target cell's PSS chain and the opposite side's line, then records a change through
 * the shared Frame's stack. findCapture returns -1 when the matching side's count is zero, -2
 * after it sets a plan entry or a removal in the change record, and 0 when no line leads to
 * either; both negative results end the scan at once.
 */
package ch.alnono.b.a.b.search2;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.Frame;

public final class CaptureChecker
{
	private final Position state;
	private final Frame writer;

	public CaptureChecker(Position state, Frame frameStack)
	{
		super();
		this.state = state;
		this.writer = frameStack;
	}

	public final int findCapture()
	{
		Link lastNode, midNode, firstNode, node;
		Spp mid, first, spp;
		PssState pss;
		int j12, j01, j23, seq;

		Cell cell;
		int bit, bitD, i1, i0;
		Line line, oppositeLine;

		for (bit = 0; bit <= 1; bit++)
		{
			for (j23 = 2; j23 <= 3; j23++)
			{
				line = state.slots[bit][j23];
				// Lines whose getHigh() is below 8 or whose depth is below 2 are skipped; a line
				// without a node before midNode is skipped just below.
				if (line.getHigh() < 8 || line.depth < 2)
					continue;

				// the last three nodes of the line
				lastNode = line.getSecond();
				midNode = lastNode.prev();
				firstNode = midNode.prev();
				if (firstNode == null)
					continue;
				mid = (Spp) midNode.value;
				first = (Spp) firstNode.value;
				if (mid.sppCount != 1 || mid.chain != null)
					continue;
				if (first.sppCount != 1)
					continue;

				// indices
				seq = first.gIndex;
				j12 = mid.gIndex;
				j01 = ((Spp) lastNode.value).gIndex;

				// j12 and j01 must share a sideAPieces value and lie exactly 8 apart, for example
				// 20 and 28.
				if ( BoardTables.sideAPieces[j12] != BoardTables.sideAPieces[j01]
						|| Math.abs(j12 - j01) != 8)
					continue;

				if (BoardTables.sideAPieces[seq] != Geometry.offset07[bit])
					continue;
				if(BoardTables.sideBPieces[seq] != BoardTables.sideBPieces[j12])
					continue;

				// target square
				bitD = line.getHigh();
				cell = state.state.condition.getCell(bit, bitD);
				// For example, a getHigh() of 12 gives i1 = 4, which must equal sideBPieces[j12].
				i1 = bitD - 8;
				// if empty
				if (cell.getOwner() != -1)
					continue;
				if(i1 != BoardTables.sideBPieces[j12])
					continue;

				// no pss on the target square, or a pss that passes one of the checks below
				i0 = cell.getChain().next() == null ? 1 : 0;
				if (i0 == 0)
				{
					pss = (PssState) cell.getChain().next().value;
					// For side 0 the PSS node's sideAPieces value must be greater than that of
					// j01; for side 1 it must be smaller.
					if(BoardTables.sideBPieces[pss.sequence] == i1
							&& ((bit == 0 && BoardTables.sideAPieces[pss.sequence] > BoardTables.sideAPieces[j01])
							|| (bit == 1 && BoardTables.sideAPieces[pss.sequence] < BoardTables.sideAPieces[j01])))
						i0 = 1;
					else if(BoardTables.sideAPieces[pss.sequence] == Geometry.offset07[Indexes.opposite[bit]])
						i0 = 1;
				}
				
				if(i0 == 0) 
					continue;

				// get opposite line
				oppositeLine = state.slots[Indexes.opposite[bit]][line.getHigh()];
				// find first node with a non-negative h index
				node = oppositeLine.getFirst().next();
				while (((Spp) node.value).hIndex < 0)
					node = node.next();

				if (((Spp) node.value).hIndex == j23)
				{
					if (state.counts[bit] == 0)
						return -1;
					if (first.chain == null)
					{
						// An iffMax within 100 of Integer.MAX_VALUE sets a plan entry instead of
						// looking at the node before firstNode.
						if (first.iffMax >= 0x7fffffff - 100)
						{
							// capture and play switchback
							pss = Move.createCapturePss(line, first, state.state.condition);
							writer.stack.getPlan().set(bit, j23, pss, first.gIndex);
							return -2;
						}
						// check the node before the first one
						node = firstNode.prev();
						spp = node == null ? null : (Spp) node.value;
						if(spp != null && spp.chain != null && spp.sppCount == 1)
						{
							ChangeRecord changeRecord = writer.stack
									.getChangeRecord();
							changeRecord.setRemove(spp.chain.history, bit, 1);
							return -2;
						}
					}
				}
				// Also reached when the hIndex test fails; a chain on the first node alone is
				// enough to record the removal of its history.
				if(first.chain != null)
				{
					ChangeRecord changeRecord = writer.stack.getChangeRecord();
					changeRecord.setRemove(first.chain.history, bit, 1);
					return -2;
				}
			}
		}

		return 0;
	}
}
