package ch.alnono.path;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.NameTable;

/**
 * A half-move of a PathStack: the piece (its slot of the side) and the square it goes to.
 */
public final class PathEntry {
	/** The piece slot of the moving side. */
	public int target;
	/** The square the piece moves to. */
	public int source;

	/**
	 * The side picks the name row for the piece slot; toString always uses side 0.
	 */
	public String format(int side) {
		return "[" + NameTable.entries[side][target].shortName() + "]-" + BoardTables.squareName(source);
	}

	@Override
	public String toString() {
		return format(0);
	}
}
