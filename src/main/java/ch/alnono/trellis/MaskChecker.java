/*
 * Checks two fixed board patterns for each side and, when a full chain of tests passes, records a
 * change in the solver and stops. The constructor reads the board and context.mask once and caches
 * the result per side in activeBits, so check works from the board as it was at construction.
 * check then uses the helper masks and the Line lists in position.slots. It returns 0 when nothing
 * applies, -1 when counts[j] is below 2, and -2 after recording a change.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;

public final class MaskChecker {
	/**
	 * Bit numbers tested in helper.activeMasks, indexed by i.
	 */
	private int[] castleMaskC = { 1, 6 };
	private int[][] castleMaskD = { { 15, 55 }, { 8, 48 } };
	private final static long[][] scan = new long[2][2];

	static {
		scan[0][0] = 0x2000002L;
		scan[0][1] = 0x200000200000000L;
		scan[1][0] = 0x40000040L;
		scan[1][1] = 0x4000004000000000L;
	}

	private final static long[][] tableB = new long[2][2];

	static {
		tableB[0][0] = 0x101L;
		tableB[0][1] = 0x101000000000000L;
		tableB[1][0] = 0x8080L;
		tableB[1][1] = 0x8080000000000000L;
	}

	private final Position position;
	private final Frame engine;
	private final ConflictMasks helper;
	private final boolean hasBits;
	private final int[] activeBits;

	public MaskChecker(Position position, Frame engine, ConflictMasks helper) {
		this.position = position;
		this.engine = engine;
		this.helper = helper;
		this.activeBits = new int[2];
		for (int j = 0; j <= 1; j++) {
			int afterShift = 0;
			int side = Indexes.sides[j];
			for (int i = 0; i <= 1; i++) {
				int square = castleMaskD[j][i];
				// A square counts only when it holds a piece of index j whose kind is not 1;
				// otherwise bit i stays clear.
				if (position.context.context.board.sideAt[square] != j
						|| position.context.context.board.kindAt[square] == 1)
					continue;

				long pattern = scan[side][i];
				// Every bit of the pattern must be set, not just some. For example, if only i = 1
				// passes, activeBits[side] becomes 2.
				if ((position.context.mask & pattern) == pattern)
					afterShift |= 1 << i;
			}
			activeBits[side] = afterShift;
		}
		this.hasBits = activeBits[0] != 0 || activeBits[1] != 0;
	}

	/** The name TorrentEngine calls it by. */
	public int scan() {
		return check();
	}

	public int check() {
		if (!hasBits)
			return 0;

		for (int j = 0; j <= 1; j++) {
			/* We fill the mask [j] */
			helper.fillMasks(j);
			int side = Indexes.sides[j];
			for (int i = 0; i <= 1; i++) {
				if ((activeBits[side] & (1 << i)) == 0)
					continue;

				int squareC = castleMaskC[i];
				// activeMasks[j] is read only after fillMasks(j) earlier in this pass; squareC is
				// bit 1 or 6.
				if ((helper.activeMasks[j] & (1 << squareC)) == 0)
					continue;

				long pattern = tableB[side][i];
				Line square3 =
						position.slots[side][i + 2];
				Link ppStart = square3.getFirst().head();
				boolean valid = false;

				/* look for a link whose square lies outside the pattern */
				while (ppStart != null) {
					Spp pp = (Spp) ppStart.value;
					if ((pattern & (1L << pp.gIndex)) == 0) {
						valid = true;
						break;
					}
					ppStart = ppStart.next();
				}

				if (!valid)
					continue;

				Line h = position.slots[side][i + 4];
				// Skips this i when first and second are the same object and high is set, that is,
				// not -1.
				if (h.getFirst() == h.getSecond() && h.getHigh() != -1)
					continue;

				int start = 8;
				int next = squareC;

				for (int square = start; square <= 15; square++) {
					Line line = position.slots[j][square];
					if (next != BoardTables.pieceIndex[NameTable.entries[j][line.getLow()].square])
						continue;
					if (line.getSecond() != line.marker || line.getHigh() != -1)
						continue;
					if (((Spp) line.marker.tail().value).hIndex != next + 8)
						continue;
					if (position.slots[side][next + 8].getFirst() != position.slots[side][next
							+ 8].getSecond())
						continue;

					// With a count below 2 the result is -1 and no change is recorded.
					if (position.counts[j] < 2)
						return -1;

					// The first matching square in 8..15 is recorded and the method returns at
					// once, so later squares and sides are never examined.
					engine.solver.newChange().set(j, square, false, 2);
					return -2;
				}
			}
		}

		return 0;
	}

}
