package ch.alnono.search;

import ch.alnono.commons.board.PieceKind;
import ch.alnono.commons.board.Sides;
import ch.alnono.commons.masks.Between;
import ch.alnono.engine.cells.model.grid.CellGrid;
import ch.alnono.engine.cells.model.items.Cell;
import ch.alnono.engine.cells.model.items.CellData;
import ch.alnono.model.game.Board;
import ch.alnono.model.game.diff.AssignmentDiff;
import ch.alnono.model.game.diff.DiffFactory;

import java.util.List;

/**
 * All arrays are indexed by side, 0 or 1. reset() must run after table is set and before search(),
 * because both read table and the lists reset() builds.
 */
public final class Searcher {

    /**
     * the given board
     */
    private Board state;

    /**
     * The cells looked up by side and piece.
     */
    public CellGrid table;

    /**
     * The index of the last used entry in positions, per side.
     */
    private int[] count;
    /**
     * The squares of the single-square cells, per side.
     */
    private int[][] positions;

    /**
     * The squares of the single-square cells as bit mask, per side.
     */
    private long[] cover;

    /**
     * Stores the last plies argument (or Integer.MAX_VALUE after a reset).
     */
    private final int[] lastLevel;

    private AssignmentDiff[] firstCandidate;
    private AssignmentDiff[] secondCandidate;

    /**
     * The minimal square of all two-square cells.
     */
    private final int[] minLevel;

    /**
     * The maximal square of all two-square cells.
     */
    private final int[] maxLevel;

    /**
     * The bit masks of both squares of a two-square cell and the squares between them.
     */
    private final long[][] pairMasks;

    /**
     * The pieces of the two-square cells belonging to the pair masks.
     */
    private final int[][] pairSlots;

    /**
     * The current number of two-square cells.
     */
    private final int[] pairCount;

    /**
     * The order in which the pieces of a side are visited.
     */
    private static int[] bitOrder = {2, 6, 4, 1, 0, 5, 7, 3};

    /**
     * Creates a new search class on the given board.
     * 
     * @param aGameState
     *            the board
     */
    public Searcher(final Board aGameState) {
	this.state = aGameState;
	this.count = new int[2];
	this.positions = new int[2][8];
	this.cover = new long[2];
	this.firstCandidate = new AssignmentDiff[2];
	this.secondCandidate = new AssignmentDiff[2];
	this.lastLevel = new int[2];
	lastLevel[0] = Integer.MAX_VALUE;
	lastLevel[1] = Integer.MAX_VALUE;
	this.minLevel = new int[2];
	this.maxLevel = new int[2];
	this.pairCount = new int[2];
	// A side holds at most four two-square cells; a fifth accepted cell would overflow these
	// arrays.
	this.pairMasks = new long[2][4];
	this.pairSlots = new int[2][4];
    }

    /**
     * Clears this searcher's state and collects the free single-square and two-square cells.
     */
    public final void reset() {
	lastLevel[0] = Integer.MAX_VALUE;
	lastLevel[1] = Integer.MAX_VALUE;
	firstCandidate[0] = null;
	firstCandidate[1] = null;
	secondCandidate[0] = null;
	secondCandidate[1] = null;
	// count is the index of the last filled entry in positions, so -1 means none; the number of
	// single squares is count + 1.
	count[0] = -1;
	cover[0] = 0L;
	cover[1] = 0L;
	count[1] = -1;
	this.minLevel[0] = Integer.MAX_VALUE;
	this.minLevel[1] = Integer.MAX_VALUE;
	this.maxLevel[0] = -1;
	this.maxLevel[1] = -1;
	this.pairCount[0] = 0;
	this.pairCount[1] = 0;
	for (int i = 0; i < 4; i++) {
	    pairMasks[0][i] = 0L;
	    pairMasks[1][i] = 0L;
	    // Marks an unused pair entry; only the first pairCount entries are ever read.
	    pairSlots[0][i] = -3;
	    pairSlots[1][i] = -3;
	}

	for (int side = 0; side <= 1; side++) {
	    for (int i = 0; i < 8; i++) {
		// Pieces are visited in bitOrder, so positions lists squares in that order and not sorted
		// by square.
		int piece = bitOrder[i];
		final Cell cell;
		final CellData neigh;
		final int node = (neigh = (CellData) (cell = table.get(side, piece)).first().value).square;
		// A cell counts only if it has no owner and the board has no piece on its first square.
		if (cell.getOwner() == -1 && (state.occupied & 1L << node) == 0L) {
		    /*
		     * the cell has no owner and its first square is not occupied
		     */
		    if (cell.first() == cell.last()) {
			/*
			 * single square cell
			 */
			this.positions[side][++count[side]] = node;
			cover[side] |= 1L << node;
		    } else {
			final int graphIndex = ((CellData) cell.last().value).square;
			// A two-square cell is accepted only if it spans exactly two list nodes, ends on the
			// side's home rank and its first entry's group has size 1.
			if (cell.first().next() == cell.last()
				&& PieceKind.rank[graphIndex] == Sides.homeRank[side]
				&& neigh.group.size == 1) {
			    /*
			     * two square cell ending on the home rank of the side
			     */
			    if (minLevel[side] > node) {
				minLevel[side] = node;
			    }
			    if (minLevel[side] > graphIndex) {
				minLevel[side] = graphIndex;
			    }

			    if (maxLevel[side] < node) {
				maxLevel[side] = node;
			    }
			    if (maxLevel[side] < graphIndex) {
				maxLevel[side] = graphIndex;
			    }

			    final int index = pairCount[side]++;
			    // Covers both end squares and every square between them, so bitCount against cover
			    // says how many single squares lie inside the span.
			    pairMasks[side][index] = (1L << node) | Between.masks[node][graphIndex] | (1L << graphIndex);
			    pairSlots[side][index] = cell.getPiece();
			}
		    }
		}
	    }
	}
    }

    /**
     * Creates the candidate diffs for the given side and number of plies. Does nothing if the last
     * call for this side used the same or fewer plies.
     * 
     * @param side
     *            the side to search for
     * @param plies
     *            the number of plies
     * @param factory
     *            the factory to create new state diff objects
     * @return true if a candidate was created in the first two scans, false otherwise.
     */
    public final boolean search(final int side, final int plies, final DiffFactory factory) {
	// Runs only on the first call after reset or when plies is lower than last time; equal or
	// higher plies returns false and keeps the old candidates.
	if (!(lastLevel[side] == Integer.MAX_VALUE || lastLevel[side] > plies)) {
	    /*
	     * do nothing
	     */
	    return false;
	}

	boolean foundCandidate = false;
	firstCandidate[side] = null;
	secondCandidate[side] = null;

	// For 0 or 1 plies only unused, unowned single-square cells are offered, each as a move from
	// its square to itself.
	if (plies <= 1) {
	    for (int piece = 0; piece <= 7; piece++) {
		final Cell cell;

		if (((state.usedPieces[side] & 1 << piece) == 0) && (cell = table.get(side, piece)).getOwner() == -1
			&& ((cell.first()) == (cell.last()))) {

		    /*
		     * single square cell
		     */
		    final int node = ((CellData) cell.first().value).square;
		    final AssignmentDiff diff = factory.create(side, piece, node, node,
			    AssignmentDiff.NORMAL);

		    if (firstCandidate[side] == null) {
			firstCandidate[side] = diff;
		    } else {
			// With several matches, secondCandidate ends up as the last diff created, so first to
			// second spans everything this call created.
			secondCandidate[side] = diff;
		    }
		    foundCandidate = true;
		}
	    }
	} else {
	    final int neededEdgeLength = count[side];
	    // Pairing needs needed + 1 entries. Example: count 3 gives four squares; plies 4 means
	    // needed 2, pairing entries 0 with 2 and 1 with 3.
	    if (plies < 2 * (1 + neededEdgeLength)) {
		/*
		 * pair each single square with the one plies / 2 entries further on
		 */
		final int needed = plies / 2;

		for (int i = 0; (i < 8) && (i + needed) <= neededEdgeLength; i++) {
		    addPair(side, factory, positions[side][i], positions[side][i + needed]);
		    foundCandidate = true;
		}
	    }

	    int edgeLength;
	    // Only even plies below 2 * (count + 2) + 1 try the two-square cells.
	    if ((edgeLength = pairCount[side]) > 0 && plies % 2 == 0 && plies < 1 + 2 * (1 + neededEdgeLength)) {
		final int needed = plies / 2;

		for (int i = 0; i < edgeLength; i++) {
		    final long available = pairMasks[side][i];

		    // Single squares inside the span already count toward the target. Example: needed 3
		    // with one covered square leaves 2, so extra is 1.
		    final int neededStartEdges = needed
			    - Long.bitCount(available & cover[side]);

		    final int piece = pairSlots[side][i];
		    final Cell cell = table.get(side, piece);

		    final int start = ((CellData) cell.first().value).square;
		    final int end = ((CellData) cell.last().value).square;
		    final int low;
		    final int high;
		    if (start < end) {
			low = start;
			high = end;
		    } else {
			low = end;
			high = start;
		    }

		    // A negative value, with more squares covered than needed, adds no candidate.
		    if (neededStartEdges == 0) {
			/*
			 * the two-square cell alone covers the needed count
			 */
			final AssignmentDiff diff = factory.create(side, piece, start, end,
				(AssignmentDiff.NORMAL));

			// Unlike the other paths, these diffs do not set foundCandidate, so the return value
			// can be false even if candidates were created here.
			if (firstCandidate[side] == null) {
			    firstCandidate[side] = diff;
			}
			secondCandidate[side] = diff;
		    } else if (neededStartEdges > 0) {
			final int extra = neededStartEdges - 1;

			/*
			 * find the first single square above both ends
			 */
			int leftLongerpos = -1;
			int leftHigherIndex = 0;
			// The search follows positions order, not square order, so the match is the first such
			// entry in bitOrder sequence.
			for (; leftHigherIndex < 8 && leftHigherIndex <= neededEdgeLength; leftHigherIndex++) {
			    final int element;
			    if ((element = positions[side][leftHigherIndex]) > low && element > high) {
				leftLongerpos = element;
				break;
			    }
			}

			if (leftLongerpos != -1) {
			    if (extra == 0) {
				addPair(side, factory, low, leftLongerpos);
			    } else {
				final int rightLongaddrpos;
				// Steps extra entries further on in positions; if that passes the last index,
				// nothing is paired on this side.
				if ((rightLongaddrpos = leftHigherIndex + extra) <= neededEdgeLength) {
				    addPair(side, factory, low, positions[side][rightLongaddrpos]);
				}
			    }
			}

			/*
			 * find the last single square below both ends
			 */
			int rightLongerpos = -1;
			int rightHigherIndex = neededEdgeLength;
			for (; rightHigherIndex >= 0; rightHigherIndex--) {
			    final int element;
			    if ((element = positions[side][rightHigherIndex]) < low && element < high) {
				rightLongerpos = element;
				break;
			    }
			}

			if (rightLongerpos != -1) {
			    if (extra == 0) {
				addPair(side, factory, rightLongerpos, high);
			    } else {
				final int leftShorterAddrpos;
				// Steps extra entries back, and the pair begins at high, not at the found square.
				if ((leftShorterAddrpos = rightHigherIndex - extra) >= 0) {
				    addPair(side, factory, high, positions[side][leftShorterAddrpos]);
				}
			    }
			}
		    }

		}
	    }

	}

	// Recorded even if nothing was found, so a repeat with the same plies is skipped.
	lastLevel[side] = plies;
	return foundCandidate;
    }

    /**
     * Creates two diffs, one each way, and keeps the first ever created and the newest one, so
     * pruneCandidates can remove the whole run between them.
     */
    private void addPair(final int side, final DiffFactory factory, final int low, final int high) {
	/*
	 * one diff in each direction
	 */
	final AssignmentDiff startDiff = factory.create(side, -1, low, high,
		AssignmentDiff.NORMAL | AssignmentDiff.PAIRED);
	final AssignmentDiff endDiff = factory.create(side, -1, high, low,
		AssignmentDiff.NORMAL | AssignmentDiff.PAIRED);

	if (firstCandidate[side] == null) {
	    firstCandidate[side] = startDiff;
	}
	secondCandidate[side] = endDiff;
    }

    /**
     * Removes the candidates created by the last search for the given side from the list, if the
     * given plies are fewer than those of that search.
     * 
     * @param side
     *            the side of the candidates
     * @param plies
     *            the current number of plies
     * @param cands
     *            the list of candidates to edit
     */
    public final void pruneCandidates(final int side, final int plies, final List cands) {

	// Pruning runs only if a search has run since reset, created a candidate and had more plies
	// than now.
	if (!(lastLevel[side] == Integer.MAX_VALUE || firstCandidate[side] == null || plies >= lastLevel[side])) {

	    int startPoint = -1;
	    int endPoint = -1;

	    for (int i = 0; i < cands.size(); i++) {
		final AssignmentDiff diff;
		if ((diff = (AssignmentDiff) cands.get(i)) == firstCandidate[side]) {
		    startPoint = i;
		} else if (diff == secondCandidate[side]) {
		    endPoint = i;
		}
	    }

	    // The removal assumes every candidate of the search sits in one run from first to second,
	    // in that order, in cands.
	    if (endPoint == -1) {
		/*
		 * only a single candidate was created
		 */
		cands.remove(startPoint);
	    } else {
		cands.subList(startPoint, endPoint + 1).clear();
	    }

	    firstCandidate[side] = null;
	    secondCandidate[side] = null;
	}

    }
}
