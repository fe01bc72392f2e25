package ch.alnono.b.a.b.search;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.pss.state.PssState;

/**
 * A request for additional landmark squares on a piece's path: the squares are inserted after the
 * anchor state of the path (color, cellIndex). AnalysisFrame hands them out and FrameStack applies
 * them before the nested search.
 */
public final class PlanSink {

	public int color;
	/** The path (slot) of the side; -3 marks a request that is not set. */
	public int cellIndex;
	/** The state of the path the squares follow. */
	public PssState anchor;
	public final IntList squares = new IntList(7);
	/** Other name of squares. */
	public final IntList targets = squares;

	/** Starts the request with a single square; more can be added to squares afterwards. */
	public final void set(int color, int cellIndex, PssState anchor, int square) {
		this.color = color;
		this.cellIndex = cellIndex;
		this.anchor = anchor;
		this.squares.clear();
		this.squares.add(square);
	}

	public final void add(int color, int cellIndex, PssState anchor, int square) {
		set(color, cellIndex, anchor, square);
	}

	public final void addStep(int color, int cellIndex, PssState anchor, int square) {
		set(color, cellIndex, anchor, square);
	}

	@Override
	public String toString() {
		if (cellIndex == -3) {
			return "PlanSink{unset}";
		}
		StringBuilder b = new StringBuilder("PlanSink{color=").append(color).append(", cell=").append(cellIndex)
				.append(", anchor=").append(anchor).append(", squares=");
		for (int i = 0; i < squares.size(); i++) {
			b.append(BoardTables.squareName(squares.get(i)));
		}
		return b.append('}').toString();
	}
}
