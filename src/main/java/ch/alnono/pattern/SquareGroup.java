package ch.alnono.pattern;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.a.a.pattern.ChannelPattern;
import ch.alnono.a.a.pattern.PatternTable;

import java.util.Arrays;

/**
 * Basic analysis for a group of squares whose pieces still stand on their
 * start squares.
 */
public class SquareGroup {
	/** Squares of the group that hold their start piece. */
	public final int[] squares;

	/** Index of each square in hGroup, -1 if absent. */
	public final int[] squareIndex;

	/** Contiguous groups of 1 to 'squares.length' in hGroup. */
	public final int[][][] groups;

	/** Indexed by group length. */
	public final int[] counts;
	/** Other names of squareIndex and counts, as 002's movegen (Pafc) reads them. */
	public final int[] indexOf, exhausted;
	/** Sorted key card indices into squares, by piece. */
	private final int[][] keySquares;

	/**
	 * @param r
	 *            Board.
	 * @param square
	 *            Index of the square group.
	 * @param slots
	 *            Pattern slot enumeration.
	 */
	public SquareGroup(final Board r, final int square, final PatternTable slots) {
		// Collects the squares of this group whose piece kind matches the start piece for that
		// square; only kind is compared here, not side.
		IntList cards = new IntList(8);
		for (int hSq : BoardTables.lineSquares[square]) {
			if (r.position.kindAt[hSq] == Symbol.lengthsA[StartPosition.START.knightTable[hSq]]) {
				cards.push(hSq);
			}
		}
		// Order of squares follows the back rank's file order, so indices into squares are positions in
		// that order.
		this.squares = cards.toArray();
		// Inverse map over all 64 board squares; -1 marks squares not in the group, so squareIndex
		// can be indexed by any board square.
		int[] x = new int[64];
		Arrays.fill(x, -1);
		for (int i = 0; i < this.squares.length; i++)
			x[this.squares[i]] = i;
		this.squareIndex = x;
		int n = this.squares.length;
		// Length n + 1 so that counts and groups can be indexed directly by group length 1..n;
		// index 0 stays unused.
		this.counts = new int[n + 1];
		this.indexOf = this.squareIndex;
		this.exhausted = this.counts;
		this.groups = new int[n + 1][][];

		// Key card indices by piece
		cards.clear();
		keySquares = new int[8][];
		for (int piece = 0; piece < 8; piece++) {
			ChannelPattern[] rTabs = slots.rows[piece];
			for (int i = 0; i < rTabs.length; i++) {
				// Every slot key card must be one of the collected squares, otherwise idx is -1
				// and the assert fires.
				int idx = this.squareIndex[rTabs[i].targetIndex];
				assert idx >= 0;
				cards.push(idx);
			}
			// Pieces without slots get a shared empty array, never null, so later loops can read
			// length without a null check.
			if (cards.size() > 0) {
				cards.sort();
				keySquares[piece] = cards.toArray();
				cards.clear();
			} else
				keySquares[piece] = IntArrays.EMPTY;
		} // foreach piece
		for (int len = 1; len <= n; len++) {
			// Number of contiguous runs of length len among n squares; for example n = 5, len = 2
			// gives 4 runs starting at 0..3.
			int count = n - len + 1;
			groups[len] = new int[count][];
			for (int off = 0; off < groups[len].length; off++) {
				int[] tArray = new int[len]; // target
				for (int i = 0; i < len; i++)
					tArray[i] = off + i;
				boolean found = false;
				for (int i = 0; i < keySquares.length; i++) {
					// A run equal to a piece's key card array reuses that same array instance,
					// which lets findGroup match it by reference.
					if (Arrays.equals(keySquares[i], tArray)) {
						groups[len][off] = keySquares[i];
						found = true;
						break;
					}
				}
				if (!found)
					groups[len][off] = tArray; // no hits
			} // for off
		} // for len
	} // constructor()

	/**
	 * Find the key card group that covers the given group, ignoring occupied
	 * squares.
	 *
	 * @param group
	 *            Indices into squares.
	 * @param occupied
	 *            Squares occupied by either side (absolute).
	 * @return Matching key card group or -1.
	 */
	public final int findGroup(final int[] group, final long occupied) {
		final int len = group.length;
		// Tries each piece's key card indices in order and returns the first that covers the
		// group.
		keyCardCheck: for (int i = 0; i < keySquares.length; i++) {
			int[] gr = keySquares[i];
			if (gr.length == 0)
				continue;
			// Reference equality catches the arrays shared by the constructor before any
			// square-by-square check.
			if (gr == group)
				return i;
			// Counts uncovered free squares; the rule below tolerates at most one such square, and
			// only between the first and last index.
			int mCount = 0;
			scanHGroup: for (int idx = 0; idx < len; idx++) {
				int hSq = group[idx];
				// is hSq occupied in absolute square numbering?
				if ((occupied & 1L << this.squares[hSq]) != 0)
					continue; // is occupied
				for (int ti : gr)
					if (ti == hSq)
						continue scanHGroup;
				// if here then hSq wasn't in gr and wasn't occupied
				if (!(mCount++ == 1 || idx == 0 || idx == len - 1))
					continue;
				continue keyCardCheck;
			}
			// Reached when every free square of the group is in gr or falls under the tolerance
			// rule.
			return i;
		} // foreach key card group
		return -1;
	} // findGroup()

	/** Other name of findGroup, as 002's movegen (Pafc) calls it. */
	public final int commonMan(final int[] group, final long occupied) {
		return findGroup(group, occupied);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i : this.squares) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(Squares.squareName(i));
		}
		return "BA [hSq={" + sb.toString() + "}]";
	}
}
