/*
 * Goes square by square along the route of one piece of this colour and searches for which piece
 * of the other side was captured on each square. searchPath skips route squares already given a
 * non-negative vMt. At the first open square it tries each eligible candidate, moving its path to
 * the square within the budgets through tryMove and marking the capture in applyMove. applyMove
 * hands the next route index to position.submitPiece, or calls position.drain at the route's end,
 * then undoes everything it changed. reset or setPath must run before generate.
 */
package ch.alnono.chess.tactics.pawncapture;

import ch.alnono.chess.moves.PlacementRef;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.distances.BaseDistances;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.chess.engine.search.nodes.SearchEdge;
import ch.alnono.search.state.SearchNode;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.pending.PendingState;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

public class PcpAssignVSP extends AbstractPieceSearch {

	/**
	 * Side whose pieces are tried as captured ones; set from the constructor's square argument.
	 */
	private int side;

	protected final int colorIndex;

	/**
	 * Attack table 7, used for the last leg from a group target square to the route square.
	 */
	private final PieceAttacks tableSet;

	protected final PendingState pool;

	protected PlacementRef route;

	/**
	 * Path of the route's piece; in its chain nodes a negative vMt marks a square still to be
	 * searched.
	 */
	protected AbstractPath state;

	/**
	 * Pooled node taken by reset and released by generate; null when the route came from setPath.
	 */
	protected Node pending;

	/**
	 * Cursor into state's chain; searchPath moves it forward and applyMove passes its successor
	 * on.
	 */
	protected Node chain;

	protected int routeIndex;

	/**
	 * Candidate index being tried, also read by getChoiceType.
	 */
	private int piece;

	private final int maxCount;

	/**
	 * Candidates counted in the current search, -1 before any; shown by getProgressType.
	 */
	private int count;

	public void reset() {

		// Takes the next pooled route and starts at its first coordinate and the node after the
		// chain head.
		pending = pool.pendingPcpl.acquire();

		route = (PlacementRef) pending.value;

		state = pieceList.params[colorIndex][route.pieceType];

		chain = state.chain.head.getNext();

		routeIndex = 0;

	}

	public void setPath(PlacementRef route, Node chain, int side,
			int routeIndex) {

		// A route set here is never released by generate.
		pending = null;

		this.route = route;

		this.routeIndex = routeIndex;

		this.chain = chain;

		state = pieceList.params[colorIndex][this.route.pieceType];

	}

	protected int getSquareIndex() {

		// A negative slot makes searchPath and applyMove skip their score-table writes;
		// PcpAssignFixed overrides this.
		return -1;

	}

	@Override
	public void generate() {

		assert copyBoard();

		searchPath();

		// Only a route acquired by reset goes back to the pool.
		if (pending != null) {

			pool.pendingPcpl.release(pending);

		}

		assert isUnchanged();

	}

	protected final void searchPath() {

		int square = route.coordinates[routeIndex];

		// Stays -1 if the scan below finishes the route, so progress reads UNUSED.
		count = -1;

		// Advances along the route over squares whose capturer is already known.
		do {

			if (((PssNode) chain.value).square == square) {

				// The first negative vMt is the open square; the loop stops with chain left on its
				// node.
				if (((PssNode) chain.value).vMt < 0) {

					break;

				}

				int positionOffset;

				// Already assigned squares are copied as 0x20 ORed with their depth, e.g. vMt 9
				// gives 0x29.
				if ((positionOffset = getSquareIndex()) >= 0) {

					position.scoreModel.tables[colour].params[positionOffset][routeIndex] = 0x20
							| ((PssNode) chain.value).vMt;

				}

				// Every route square is assigned, so the position is passed on as finished.
				if (chain.getNext() == null

				|| routeIndex == route.coordinates.length - 1) {

					position.drain();

					return;

				}

				square = route.coordinates[++routeIndex];

			}

			chain = chain.getNext();

		} while (chain != null);

		// Reached only when the chain ran out before an open square matched.
		if (chain == null) {

			throw new IllegalStateException("Could not find assassinationSquare square "
					+ Squares.toName(square) + " on path: " + state);

		}

		// True when the square is on the side's home file. It bars the moves below that test it,
		// and it lets a group route run with a budget exactly equal to reach.
		final boolean lockSquare = Layout.homeFiles[side] == Squares.files[square];

		int index;

		int sourceSquare;

		int captureCount;

		int offset;

		BaseDistances baseDistances;

		final int[] assigned = tables.assigned;

		// Tries each unassigned piece of the other side as the captured one.
		for (piece = 1; piece < 16; piece++) {

			// Skips the piece whose index equals the route path's tag, and pieces already marked
			// in assigned.
			if (state.tag == piece

			|| assigned[piece] != -1) {

				continue;

			}

			final AbstractPath path = pieceList.params[side][piece];

			// Only incomplete paths tagged -2 or -3 go on.
			if (path.complete

			|| path.tag == -1

			|| path.tag >= 0) {

				continue;

			}

			assert path.tag == -2

			|| path.tag == -3;

			count++;

			offset = position.indexMap[side][piece];

			SearchNode node = board.nodes[offset];

			// A node that has edges rejects pieces it doesn't list as valid.
			if (((SearchEdge[]) node.paths).length > 0

			&& !node.isValidIndex(piece)) {

				continue;

			}

			// A piece already standing on the square gets its capture marked with flag 0x40 and no
			// extra moves.
			if ((sourceSquare = ((PssNode) path.chain.tail.value).square) == square) {

				history.push();

				applyMove(square, square, path, 0x40);

			}

			baseDistances = board.caches.distances[path.rank];

			// Indices below 8 use one stored distance, the forward one when the path still has a
			// single node.
			if (piece < 8) {

				if (sourceSquare == square) {

					continue;

				}

				// Pieces 4 and 5 must match the square's parity the opposite way round: for side
				// 0, piece 4 needs parity 1 and piece 5 needs parity 0.
				if (piece == 4) {

					int color = Squares.parity[square];

					int sideColor = side == 0 ? 1 : 0;

					if (sideColor != color) {

						continue;

					}

				} else if (piece == 5) {

					int color = Squares.parity[square];

					int sideColor = side == 0 ? 0 : 1;

					if (sideColor != color) {

						continue;

					}

				}

				if ((index = path.chain.head == path.chain.tail ? baseDistances
						.distanceForward(square)
						: baseDistances.distances[sourceSquare][square]) <= board.budgetA) {

					history.push();

					tryMove(square, square, path, index, 0, 0x1000);

				}

			} else if (path.rank <= 15) {

				// Ranks up to 15 need the distance within budgetA and the capture count within
				// budgetB.
				if (lockSquare

				|| sourceSquare == square) {

					continue;

				}

				captureCount = baseDistances.captureCounts[sourceSquare][square];

				if ((index = baseDistances.distances[sourceSquare][square]) <= board.budgetA

				&& captureCount <= board.budgetB) {

					history.push();

					tryMove(square, square, path, index, captureCount, 0x80);

				}

				// When the square's rank equals piece - 8 (e.g. piece 10 on rank 2) and its file
				// is the colour's pawn file, arrival from one pawn step away is also tried at cost
				// 1, so applyMove sets flipped.
				if (Squares.ranks[square] == piece - 8

				&& Squares.files[square] == Layout.pawnFiles[BoardConstants.colourLayouts[colour]]) {

					int pawnSquare = square + Layout.pawnSteps[colour];

					if (board.budgetA > 0) {

						history.push();

						tryMove(pawnSquare, square, path, 1, 0, 0x100);

					}

				}

			} else if (path.rank >= 34) {

				if (sourceSquare == square) {

					continue;

				}

				// Ranks from 34 use the attack table picked by Symbol.attackIndex, with no capture
				// cost.
				int i = Symbol.attackIndex[path.rank];

				PieceAttacks attacks = board.caches.attacks[i];

				if ((index = attacks.distance[sourceSquare][square]) <= board.budgetA) {

					history.push();

					tryMove(square, square, path, index, 0, 0x200);

				}

			} else {

				assert path.rank >= 16

				&& path.rank <= 23;

				// reach counts files toward file 7 for side 0 or toward file 0 otherwise, capped
				// at 5; e.g. file 2 gives 5 for side 0 and 2 for side 1.
				int threshold = 5;

				int distance = Squares.files[sourceSquare];

				final int reach = Math.min(threshold,
						side == 0 ? 7 - distance : distance);

				int[] groups;

				final int worklistRank = path.rank;

				// Group routes need budgetA above reach, or equal to reach on the home file.
				if ((board.budgetA >= reach + 1 || (board.budgetA >= reach && lockSquare))

				&& (groups = tables.groups[piece][15]) != null) {

					// Each group table is tried as an intermediate: the path goes to that table's
					// paired target square, with rank set to the table, then on to the square.
					for (int i = 0; i < groups.length; i++) {

						final int boardTable = groups[i];

						baseDistances = board.caches.distances[boardTable];

						index = baseDistances.distances[sourceSquare][square];

						captureCount = baseDistances.captureCounts[sourceSquare][square];

						if (index > board.budgetA

						|| captureCount > board.budgetB) {

							continue;

						}

						final int targetSquare = Symbol.pairTable[side][boardTable];

						final PieceAttacks table = getBoardTable();

						index = table.distance[sourceSquare][targetSquare];

						captureCount = table.pathCost[sourceSquare][targetSquare];

						history.push();

						if (captureCount > 0) {

							assert path.depth >= 8;

							history.trail.record(path.depth,
									((PssNode) path.chain.tail.value).square,
									targetSquare);

						}

						// Entered with mode 2; mark and the two costs let pop undo exactly this
						// entry.
						Node mark = path.enter(targetSquare, -3, index,
								captureCount, 2);

						path.rank = boardTable;

						assert path.costB == path.computeHeight();

						// The flag bit encodes the group index, e.g. i = 1 gives 1 << 14 for a
						// direct hit and 1 << 23 for a further leg.
						if (targetSquare == square) {

							applyMove(square, square, path, 1 << (i + 13));

						} else {

							tryMove(square, square, path,
									tableSet.distance[targetSquare][square],
									0, 1 << (i + 22));

						}

						// Rank must be back before pop so the path's height check matches again.
						path.rank = worklistRank;

						path.pop(mark, index, captureCount);

						assert path.costB == path.computeHeight();

					}

				}

				// After the group tries, the plain table route and the pawn-step arrival mirror
				// the rank-up-to-15 case, with rank set to Symbol.levels of the original.
				if (lockSquare

				|| sourceSquare == square) {

					continue;

				}

				captureCount = getBoardTable().pathCost[sourceSquare][square];

				if ((index = getBoardTable().distance[sourceSquare][square]) <= board.budgetA

				&& captureCount <= board.budgetB) {

					history.push();

					path.rank = Symbol.levels[worklistRank];

					tryMove(square, square, path, index, captureCount, 0x800);

					path.rank = worklistRank;

				}

				if (Squares.ranks[square] == piece - 8

				&& Squares.files[square] == Layout.pawnFiles[BoardConstants.colourLayouts[colour]]) {

					int pawnSquare = square + Layout.pawnSteps[colour];

					if (board.budgetA > 0) {

						history.push();

						tryMove(pawnSquare, square, path, 1, 0, 0x400);

					}

				}

			}

		}

	}

	/**
	 * Enters sourceSquare on the path, records the capture, runs applyMove and pops the entry
	 * again, so the path ends as it began.
	 */
	private void tryMove(int sourceSquare, int targetSquare, AbstractPath path,
			int index, int captureCount, int op) {

		Node markerAfter = path.enter(sourceSquare, -3, index, captureCount, 0);

		recordCapture(path);

		if (captureCount > 0) {

			assert path.depth >= 8;

			// Records the leg from the node before the new entry to sourceSquare.
			history.trail.record(path.depth,
					((PssNode) path.chain.tail.getPrev().value).square,
					sourceSquare);

		}

		applyMove(sourceSquare, targetSquare, path, op);

		path.pop(markerAfter, index, captureCount);

	}

	// Marks the path as captured by the route's piece, continues the search, then restores it.
	private void applyMove(int sourceSquare, int targetSquare, AbstractPath path,
			int op) {

		// Saved so every field changed below can be restored after the nested search.
		int oldTag = path.tag;

		boolean oldComplete = path.complete;

		path.complete = true;

		path.tag = route.pieceType;

		boolean oldFlipped = path.flipped;

		path.flipped = sourceSquare != targetSquare;

		int index;

		Node mark;

		// targetSquare is always the route square found by searchPath's scan, so this walk from
		// the head reaches it before the chain ends.
		for (mark = state.chain.head.getNext();; mark = mark.getNext()) {

			if (((PssNode) mark.value).square == targetSquare) {

				break;

			}

		}

		index = ((PssNode) mark.value).vMt;

		// vMt is set to the capturer's depth so later steps see this square as assigned; the old
		// value and stamp come back afterwards.
		long oldTimestamp = state.takeStamp();

		((PssNode) mark.value).vMt = path.depth;

		// Depths below 8 are scored with evaluatePiece, the others with evaluatePawn.
		if (path.depth < 8) {

			evaluator.evaluatePiece(path.depth, history, pieceList,
					board.budgetA, board.table.index);

		} else {

			evaluator.evaluatePawn(path.depth, colour, history, pieceList,
					board.budgetA, board.table.index);

		}

		// Only a move the board accepts is recorded and followed further.
		if (board.applyMove(history, path, 1, false)) {

			int squareIndex;

			if ((squareIndex = getSquareIndex()) >= 0) {

				position.scoreModel.tables[colour].params[squareIndex][routeIndex] = op
						| path.depth;

			}

			// At the route's end the position is finished; otherwise the next route index is
			// handed to a new search.
			if (chain.getNext() == null

			|| routeIndex == route.coordinates.length - 1) {

				position.drain();

			} else {

				position.submitPiece(side, route,
						chain.getNext(), squareIndex,
						routeIndex + 1);

			}

		}

		// Runs whatever applyMove returned, matching the history.push made before every call.
		board.undo(history);

		board.release(history);

		((PssNode) mark.value).vMt = index;

		state.setStamp(oldTimestamp);

		path.complete = oldComplete;

		path.tag = oldTag;

		path.flipped = oldFlipped;

	}

	public PcpAssignVSP(PieceScheduler position, int square) {

		this(5, position, square);

	}

	public PcpAssignVSP(int kind, PieceScheduler position, int square) {

		super(kind, position, square);

		// The square argument is stored as the side whose pieces are candidates.
		side = square;

		colorIndex = BoardConstants.colourLayouts[colour];

		pool = position.sides[colorIndex];

		tableSet = board.caches.attacks[7];

		// E.g. a mask with three set bits leaves 13 candidates.
		maxCount = 16
				- Integer.bitCount(tables.mask);

	}

	@Override
	public final String getName() {

		return "Victim";

	}

	@Override
	public final String getProgressType() {

		// E.g. count 2 with maxCount 13 gives (3/13).
		return count == -1 ? "UNUSED" : (new StringBuilder().append('(')
				.append(count + 1).append('/').append(maxCount).append(')'))
				.toString();

	}

	@Override
	public final String getChoiceType() {

		// Builds "square: capturer x[candidate] square" from the current routeIndex and the piece
		// field.
		int square = route.coordinates[routeIndex];

		StringBuilder builder = new StringBuilder();

		builder.append(Squares.toName(square)).append(": ");

		builder.append(PieceTable.pieces[BoardConstants.colourLayouts[colour]][route.pieceType]
				.plain());

		builder.append("x[");

		builder.append(PieceTable.pieces[side][piece].plain());

		builder.append("]");

		builder.append(Squares.toName(square));

		return builder.toString();

	}

	@Override
	public String toString() {

		return "PCPAssignVSP [pCapturingPB=" + route + "]";

	}

}
