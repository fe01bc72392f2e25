/*
 * Detects a few per-side board patterns from the occupancy masks and piece tables when it is
 * built, and stores them as bits in flags. classify() later resolves those bits against the
 * context's buckets. It may debit board.credits and grow a cell group, so it changes shared state.
 * Both methods handle side 0 before side 1, and classify stops at the first -1 or -2, which leaves
 * the later side unchecked.
 */
package ch.alnono.search;

import ch.alnono.commons.board.PieceKind;
import ch.alnono.commons.kinds.Categories;
import ch.alnono.commons.position.Position;
import ch.alnono.commons.util.ListNode;
import ch.alnono.engine.cells.model.items.CellData;
import ch.alnono.engine.core.graph.nodes.Node;
import ch.alnono.moves.Context;

public final class FeatureChecker {

    /**
     * The squares that must be occupied for a side's pattern to be inspected.
     */
    private static final long[] primaryMasks = new long[]{565157600297472L, 18085043209519104L};

    /**
     * The further squares checked once the primary mask is occupied.
     */
    private static final long[] secondaryMasks = new long[]{1099511693312L, 140737496743936L};

    /**
     * The given board.
     */
    private final Context board;

    /**
     * The detected patterns, bits 0 to 3 for side 0 and bits 4 to 7 for side 1.
     */
    private int flags;

    /**
     * Creates and initializes an instance of this checker by inspecting the given configuration.
     * 
     * @param aConfig
     *            the configuration to look for patterns
     */
    public FeatureChecker(final Context aConfig) {
	this.board = aConfig;

	final Position table = board.game.state.position;

	// Every bit of the primary mask must be set in occupied. The branches below exclude each
	// other, so side 0 sets at most one of bits 0 to 3, and plain assignment is enough because
	// flags is still zero.
	if ((board.game.occupied & primaryMasks[0]) == primaryMasks[0]) {

	    if ((board.game.occupied & secondaryMasks[0]) == secondaryMasks[0]) {

		flags = 1 << 1;
	    }

	    else if (!(table.pieceTypes[16] == 4 || table.pieceTypes[40] == 4)) {

		flags = 1;
	    } else if ((board.game.occupied & 0x10000L) != 0L) {

		int neighbour0kind;
		// Bit 2 needs a type 3 or 2 piece of color 1 at index 40. It also needs anchors[0] equal
		// to 32, or equal to 24 with the mark bit clear and no type 5 piece of color 1 at index 26
		// or 42.
		if ((table.pieceTypes[40] == 3 || table.pieceTypes[40] == 2) && table.pieceColors[40] == 1
			&& ((neighbour0kind = table.anchors[0]) == 32
				|| (neighbour0kind == 24
					&& (table.marks & 0x100000000L) == 0L
					&& !(table.pieceTypes[26] == 5 && table.pieceColors[26] == 1)
					&& !(table.pieceTypes[42] == 5 && table.pieceColors[42] == 1)))) {

		    flags = 1 << 2;
		}

	    } else {

		int neighbour0kind;
		// Mirrors the bit 2 test with indexes 16 and 40 swapped, anchor values 24 and 32 swapped
		// and another mark bit and index pair, and it requires its own occupied bit.
		if ((board.game.occupied & 0x10000000000L) != 0L
			&& (table.pieceTypes[16] == 3 || table.pieceTypes[16] == 2) && table.pieceColors[16] == 1
			&& ((neighbour0kind = table.anchors[0]) == 24
				|| (neighbour0kind == 32 && (table.marks & 0x1000000L) == 0L
					&& !(table.pieceTypes[18] == 5 && table.pieceColors[18] == 1)
					&& !(table.pieceTypes[34] == 5 && table.pieceColors[34] == 1)))) {

		    flags = 1 << 3;
		}
	    }
	}

	// Side 1 repeats the side 0 logic with its own masks, color 0 and anchors[1], and shifts every
	// result bit up by four; |= keeps side 0's bits.
	if ((board.game.occupied & primaryMasks[1]) == primaryMasks[1]) {

	    if ((board.game.occupied & secondaryMasks[1]) == secondaryMasks[1]) {

		flags |= 1 << 5;
	    }

	    else if (!(table.pieceTypes[23] == 4 || table.pieceTypes[47] == 4)) {

		flags |= 1 << 4;
	    } else if ((board.game.occupied & 0x800000L) != 0L) {

		int neighbour0kind;
		if ((table.pieceTypes[47] == 3 || table.pieceTypes[47] == 2) && table.pieceColors[47] == 0
			&& ((neighbour0kind = table.anchors[1]) == 39
				|| (neighbour0kind == 31 && (table.marks & 0x8000000000L) == 0L
					&& !(table.pieceTypes[29] == 5 && table.pieceColors[29] == 0)
					&& !(table.pieceTypes[45] == 5 && table.pieceColors[45] == 0)))) {

		    flags |= 1 << 6;
		}

	    } else {

		int neighbour0kind;
		if ((board.game.occupied & 0x800000000000L) != 0L
			&& (table.pieceTypes[23] == 3 || table.pieceTypes[23] == 2) && table.pieceColors[23] == 0
			&& ((neighbour0kind = table.anchors[1]) == 31
				|| (neighbour0kind == 39 && (table.marks & 0x80000000L) == 0L
					&& !(table.pieceTypes[21] == 5 && table.pieceColors[21] == 0)
					&& !(table.pieceTypes[37] == 5 && table.pieceColors[37] == 0)))) {

		    flags |= 1 << 7;
		}
	    }
	}

    }

    /**
     * Checks the detected patterns against the board. May spend credits of a side and grow the
     * affected group.
     * 
     * @return -1 if a pattern cannot be resolved, -2 if credits were spent, 0 otherwise.
     */
    public final int classify() {

	boolean leftSearch = false;
	boolean rightSearch = false;

	// With no bits set nothing is inspected and 0 is returned.
	if (flags != 0) {
	    if ((flags & (1 << 1)) != 0) {
		leftSearch = true;

	    } else if ((flags & (1 << 2)) != 0) {

		// Bit 2 triggers the search when the last node of side 1's bucket 1, 2, 3 or any of 8 to
		// 15 has kind 5; bit 3 runs the same test for kind 4.
		if (((Node) board.buckets[1][2].tail().value).kind == 5
			|| ((Node) board.buckets[1][3].tail().value).kind == 5
			|| ((Node) board.buckets[1][1].tail().value).kind == 5) {
		    leftSearch = true;
		} else {
		    for (int i = 8; i <= 15; i++) {

			if (((Node) board.buckets[1][i].tail().value).kind == 5) {

			    leftSearch = true;
			    break;
			}
		    }
		}

	    } else if ((flags & (1 << 3)) != 0) {

		if (((Node) board.buckets[1][2].tail().value).kind == 4
			|| ((Node) board.buckets[1][3].tail().value).kind == 4
			|| ((Node) board.buckets[1][1].tail().value).kind == 4) {
		    leftSearch = true;
		} else {
		    for (int i = 8; i <= 15; i++) {

			if (((Node) board.buckets[1][i].tail().value).kind == 4) {

			    leftSearch = true;
			    break;
			}
		    }
		}
	    }

	    if (leftSearch) {

		// A triggered search fails when side 0's bucket 1 holds more than one node, which shows as
		// head differing from tail.
		if (board.buckets[0][1].head() != board.buckets[0][1].tail()) {
		    return -1;
		}

	    }

	    if ((flags & (1 << 0)) != 0) {
		int column;
		// Bit 0 is skipped when side 0's bucket 1 is in column 6 or 7 and holds one node.
		// Otherwise it applies only when buckets 4 and 5 share a column, and that column picks the
		// side 1 bucket to inspect.
		if ((board.buckets[0][1].getColumn() == 6 || board.buckets[0][1].getColumn() == 7)
			&& board.buckets[0][1].head() == board.buckets[0][1].tail()) {
		    // do nothing
		} else if ((column = board.buckets[0][4].getColumn()) == (board.buckets[0][5].getColumn())) {

		    final Bucket candidate = board.buckets[1][column];
		    final int type;

		    if ((type = Categories.kind[candidate.getType()]) == 3 || type == 2) {
			/*
			 * skip to the first node of kind 4, failing on a node of kind 5
			 */
			ListNode neighbourPointer;
			// Leaves neighbourPointer on the first kind 4 node; a kind 5 node met first returns
			// -1.
			for (neighbourPointer = candidate.head(); neighbourPointer != null
				&& ((Node) neighbourPointer.value).kind != 4; neighbourPointer = neighbourPointer
					.next()) {
			    if (((Node) neighbourPointer.value).kind == 5) {
				return -1;
			    }
			}

			final CellData neigh;
			Node node;
			// Needs the kind 4 node's group to have size 1, and the following node to carry data
			// and sit on rank 0.
			if ((neigh = ((Node) neighbourPointer.value).data).group.size == 1
				&& (node = (Node) neighbourPointer.next().value).data != null
				&& PieceKind.rank[node.square] == 0) {
			    if (node.square >= 40) {
				int cost = 0;
				// Squares 40 and 56 cost 3, square 48 costs 4, and any other square from 40 on
				// costs 0. Too few side 1 credits gives -1; otherwise the credits are debited, the
				// kind 4 node's group grows by the cost and -2 is returned.
				if (node.square == 40 || node.square == 56) {
				    cost = 3;
				} else if (node.square == 48) {
				    cost = 4;
				}
				if (board.credits[1] < cost) {
				    return -1;
				}
				board.credits[1] -= cost;
				neigh.group.grow(cost);
				return -2;
			    }

			    if (node.square == 24 || node.square == 32) {
				if (board.credits[1] < 3) {
				    return -1;
				}
				board.credits[1] -= 3;
				neigh.group.grow(3);
				return -2;
			    }

			    // Otherwise the node two steps on decides. Its score must be at least
			    // Integer.MAX_VALUE minus 100 and its square 40, 48 or 56.
			    final Node next = (Node) neighbourPointer.next().next().value;
			    if (node.data.group.size == 1 && next.score >= 2147483547
				    && (next.square == 40 || next.square == 48 || next.square == 56)) {
				// Cost is 2 from square 0 and 3 elsewhere, plus one for square 48, so 0 followed
				// by 48 costs 3. Here the middle node's group grows.
				int cost = node.square == 0 ? 2 : 3;
				if (next.square == 48) {
				    cost++;
				}
				if (board.credits[1] < cost) {
				    return -1;
				}
				board.credits[1] -= cost;
				node.data.group.grow(cost);
				return -2;
			    }
			}
		    }
		}
	    }

	    // Mirrors the left half: side 0's buckets and side 1's bucket 1 are used, squares 47, 55,
	    // 63, 31, 39 and 7 with rank 7 apply, and side 0's credits are debited.
	    if ((flags & (1 << 5)) != 0) {
		rightSearch = true;

	    } else if ((flags & (1 << 6)) != 0) {

		if (((Node) board.buckets[0][2].tail().value).kind == 5
			|| ((Node) board.buckets[0][3].tail().value).kind == 5
			|| ((Node) board.buckets[0][1].tail().value).kind == 5) {
		    rightSearch = true;
		} else {
		    for (int i = 8; i <= 15; i++) {

			if (((Node) board.buckets[0][i].tail().value).kind == 5) {

			    rightSearch = true;
			    break;
			}
		    }
		}

	    } else if ((flags & (1 << 7)) != 0) {

		if (((Node) board.buckets[0][2].tail().value).kind == 4
			|| ((Node) board.buckets[0][3].tail().value).kind == 4
			|| ((Node) board.buckets[0][1].tail().value).kind == 4) {
		    rightSearch = true;
		} else {
		    for (int i = 8; i <= 15; i++) {

			if (((Node) board.buckets[0][i].tail().value).kind == 4) {

			    rightSearch = true;
			    break;
			}
		    }
		}
	    }

	    if (rightSearch) {

		if (board.buckets[1][1].head() != board.buckets[1][1].tail()) {
		    return -1;
		}

	    }

	    if ((flags & (1 << 4)) != 0) {
		int column;
		if ((board.buckets[1][1].getColumn() == 6 || board.buckets[1][1].getColumn() == 7)
			&& board.buckets[1][1].head() == board.buckets[1][1].tail()) {
		    // do nothing
		} else if ((column = board.buckets[1][4].getColumn()) == (board.buckets[1][5].getColumn())) {

		    final Bucket candidate = board.buckets[0][column];
		    final int type;

		    if ((type = Categories.kind[candidate.getType()]) == 3 || type == 2) {
			/*
			 * skip to the first node of kind 4, failing on a node of kind 5
			 */
			ListNode neighbourPointer;
			for (neighbourPointer = candidate.head(); neighbourPointer != null
				&& ((Node) neighbourPointer.value).kind != 4; neighbourPointer = neighbourPointer
					.next()) {
			    if (((Node) neighbourPointer.value).kind == 5) {
				return -1;
			    }
			}

			final CellData neigh;
			Node node;
			if ((neigh = ((Node) neighbourPointer.value).data).group.size == 1
				&& (node = (Node) neighbourPointer.next().value).data != null
				&& PieceKind.rank[node.square] == 7) {
			    if (node.square >= 47) {
				int cost = 0;
				if (node.square == 47 || node.square == 63) {
				    cost = 3;
				} else if (node.square == 55) {
				    cost = 4;
				}
				if (board.credits[0] < cost) {
				    return -1;
				}
				board.credits[0] -= cost;
				neigh.group.grow(cost);
				return -2;
			    }

			    if (node.square == 31 || node.square == 39) {
				if (board.credits[0] < 3) {
				    return -1;
				}
				board.credits[0] -= 3;
				neigh.group.grow(3);
				return -2;
			    }

			    final Node next = (Node) neighbourPointer.next().next().value;
			    if (node.data.group.size == 1 && next.score >= 2147483547
				    && (next.square == 47 || next.square == 55 || next.square == 63)) {
				int cost = node.square == 7 ? 2 : 3;
				if (next.square == 55) {
				    cost++;
				}
				if (board.credits[0] < cost) {
				    return -1;
				}
				board.credits[0] -= cost;
				node.data.group.grow(cost);
				return -2;
			    }
			}
		    }
		}
	    }

	}
	return 0;

    }

}
