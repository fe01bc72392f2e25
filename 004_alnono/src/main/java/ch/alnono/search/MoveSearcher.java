/*
 * Turns the segment between a node and its successor in a linked route into intermediate nodes. A
 * depth-first search over the move tables of a SapTable finds every route with a given hop count.
 * scoreMove picks the table for the board and move and handles several cases directly; otherwise
 * it calls collectCandidates with a growing hop count until routes appear or a limit or the
 * per-board budget stops it. From the routes found, it creates nodes through the board's
 * NodeBuilder and writes free-move counts, move masks, chain flags and thresholds into their
 * Candidate items, using maskLow, maskHigh and minCount. The search state lives in frame, path,
 * candidates and states, which every scoreMove call resets and overwrites, so calls on one
 * instance must not overlap; placeRun separately lays one node per rank step, and tryPlace tests
 * PssState data for one special case.
 */
package ch.alnono.search;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.bitmask.SquareBits;
import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.board.Offsets;
import ch.alnono.commons.board.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.collections.Node;
import ch.alnono.pss.events.source.PssProvider;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssState;
import ch.alnono.pss.events.state.PssTimers;
import ch.alnono.search.memo.SapFactory;
import ch.alnono.search.memo.SapTable;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.NodeBuilder;
import ch.alnono.search.model.NodeQueue;

import java.util.HashSet;
import java.util.Set;

/**
 * Plans the routes for the segment between a node and its successor on a
 * board and inserts the intermediate nodes of the found routes.
 *
 * <p>The routes are enumerated depth first by
 * {@link #collectCandidates(int,int,long,long,long)}, which prunes them with
 * the distance and mask tables of a {@link SapTable}.</p>
 */
public class MoveSearcher {

	/**
	 * boards, edgeLists and budgets are all indexed by the same boardIndex. budgets holds a
	 * per-board counter that retries and the special case decrement, and that gates threshold
	 * evaluation.
	 */
	private final SapFactory[] boards;
    private final NodeBuilder[] edgeLists;
	private final int[] budgets;

	/**
	 * Source of the PssState lookups in scoreMove and tryPlace; it must be set before a call
	 * reaches those branches.
	 */
	protected PssProvider tables;

	/**
	 * Routes found by the current search; cleared at the start of each search and read afterwards
	 * to build nodes and masks.
	 */
	private final RouteList candidates;
	/**
	 * Pool from which collectCandidates takes Route objects; reset before each search together
	 * with candidates.
	 */
	private final RoutePool states;

	/** Mutable per-path state for the recursive search. */
	private final PathState frame;

	/** Squares visited so far by the recursive search. */
	private final int[] path;

	public MoveSearcher(SapFactory[] boards, NodeBuilder[] edgeLists, int[] budgets) {
		this.boards = boards;
		this.edgeLists = edgeLists;
		this.budgets = budgets;
		this.states = new RoutePool();
		this.frame = new PathState();
		this.candidates = new RouteList();
		// path[k] holds the square reached after hop k + 1. It is written only while at least two
		// hops remain, so its length of 30 fits hop counts up to 31.
		this.path = new int[30];
	}

	/**
	 * Searches the shortest admissible routes from {@code segmentStart} to
	 * its successor and inserts the intermediate nodes of these routes.
	 *
	 * @param boardIndex index into {@link #boards}, {@link #edgeLists} and
	 *        {@link #budgets}
	 * @param moveIndex index of the move the new nodes belong to
	 * @param segmentStart node at which the segment starts
	 * @param boardSide value passed to the new nodes
	 * @param restricted whether the victim masks restrict the routes
	 * @param piecesInFlight timers giving the initial route length
	 * @return the route length, {@code 3} or {@code 1} for the cases handled
	 *         directly, or {@code 2222} when the budget of the board is
	 *         exhausted
	 * @see #collectCandidates(int,int,long,long,long)
	 */
	protected final int scoreMove(int boardIndex, int moveIndex, Node segmentStart, int boardSide, boolean restricted, PssTimers piecesInFlight) {
		int possibleMoves;
		SapTable mode;
		int pieceSquare;
		long pathmask;
		// The table is chosen by board and by the block size of the move. possibleMoves starts as
		// the first timer value, which is the hop count the search tries first.
		mode = boards[boardIndex].tables[SymbolInfo.blockSize[moveIndex]];
		possibleMoves = piecesInFlight.first;
		long branchblock;
		Node target; //end of the segment
		target = segmentStart.getNext();
		int part; //column of the segment's start node
		part = ((Candidate) segmentStart.item).column;
		int tokensprt; //column of the segment's end node
		tokensprt = ((Candidate) target.item).column;


		// Requests far above the shortest distance are not searched; the start node keeps the
		// requested count. Example: with distance 2, a request of 5 on a kind 2 board passes 5 > 4
		// and returns 5, while on other kinds the limit is 2 + 3, so 5 goes on.
		if (mode.board.kind == 2 && possibleMoves > mode.distances[part][tokensprt] + 2) {
			((Candidate) segmentStart.item).freeMovesA = possibleMoves;
			return possibleMoves;
		}
		if (mode.board.kind != 2 && possibleMoves > mode.distances[part][tokensprt] + 3) {
			((Candidate) segmentStart.item).freeMovesA = possibleMoves;
			return possibleMoves;
		}
		boolean isLighter;
		// Special case for a segment with shortest distance 2 and a first timer of 2 on kind 3
		// boards. It applies only when the segment ends at the list's last node, and only for the
		// listed move indices and node positions.
		if (mode.board.kind == 3 && moveIndex < 34 && piecesInFlight.first == 2 && mode.distances[part][tokensprt] == 2) {
			Node segstart;
			segstart = segmentStart;
			int parts;
			parts = moveIndex;
			isLighter = false;
			if(segstart.getNext().getNext() == null) {
			    int lighter = SymbolInfo.groupTable[parts];
				int block = ((Candidate) segstart.item).block;
				// The first branch needs the segment to start at the list head; the second needs
				// it to start at the second node. Each branch pairs an expected extra value with a
				// file of the piece square before it calls tryPlace.
				if (segstart.getPrev() == null && (parts <= 15)) {
                    PssState pieces = tables.getState(block, lighter);
					int sq1 = pieces.getExtra();
					if (lighter == 2 && sq1 == 8) {
						pieceSquare = ((PssData) pieces.getTimerD().item).sq;
						if (Tables.files[pieceSquare] == 1){
                            isLighter |= tryPlace(segstart, pieceSquare, 8, 9);
						}
					} else if (lighter == 3 && sq1 == 15) {
						pieceSquare = ((PssData) pieces.getTimerD().item).sq;
						if (Tables.files[pieceSquare] == 6){
                            isLighter |= tryPlace(segstart, pieceSquare, 15, 14);
						}
					}
				} else if ((parts == 30 || parts == 31) && (segstart.getPrev() != null) && (segstart.getPrev().getPrev() == null)) {
                    PssState pieces = tables.getState(block, lighter);
					int sq1 = pieces.getExtra();
					if (parts == 30 && sq1 == 11) {
						pieceSquare = ((PssData) pieces.getTimerD().item).sq;
						if (Tables.files[pieceSquare] == 2) {
                            isLighter |= tryPlace(segstart, pieceSquare, 11, 10);
						} else if (Tables.files[pieceSquare] == 4) {
                            isLighter |= tryPlace(segstart, pieceSquare, 11, 12);
						}
					} else if (parts == 31 && sq1 == 13) {
						pieceSquare = ((PssData) pieces.getTimerD().item).sq;
						if (Tables.files[pieceSquare] == 4) {
                            isLighter |= tryPlace(segstart, pieceSquare, 13, 12);
						} else if (Tables.files[pieceSquare] == 6) {
                            isLighter |= tryPlace(segstart, pieceSquare, 13, 14);
						}
					}
				}

				// A successful placement counts as one timer step and one budget unit, and the
				// segment scores 3 without a search.
				if (isLighter){
					piecesInFlight.advanceBy(1);
                    budgets[boardIndex]--;
					return 3;
				}
			}
		}

		// A single hop with no clock bits set needs no search in three cases: restrictions are
		// off, the target has no victim mask, or the segment starts at the head with a move index
		// of 24 to 31. The direct move's bits are then stored on both ends.
		if (possibleMoves <= 1 && piecesInFlight.clock.bits == 0 && (!restricted || mode.generator.victimMasks()[tokensprt] == 0 ||
				(segmentStart.getPrev() == null && moveIndex >= 24 && moveIndex <= 31))) {
			((Candidate) segmentStart.item).freeMovesA = 1;
			SquarePair move2 = mode.reverseMoves[part][tokensprt];
			((Candidate) segmentStart.item).ats0.words[0].value = move2.bits;
			((Candidate) segmentStart.item).ats2.words[0].value = move2.bits;
			((Candidate) target.item).ats1.words[0].value = move2.bits;
			return 1;
		}


		// Reset the pool and the route list before filling the shared frame. collectCandidates
		// reads only frame, path and its own arguments.
		states.reset();
		candidates.clear();
		frame.table = mode;
		frame.highWord = piecesInFlight.clock.bits;

		// With fewer than two budget units left, move indices 24, 25, 30 and 31 may add one square
		// bit to highWord. They do so when the state's timerC is followed directly by timerD, and
		// any move whose pathAndTo overlaps highWord is then excluded.
		isLighter = budgets[boardIndex] < 2;
		if (isLighter && (moveIndex == 24 || moveIndex == 25)) {
			int row = SymbolInfo.shiftC[SymbolInfo.offsetB[moveIndex]];
			PssState pos1 = tables.getState(boardIndex, row);
            frame.highWord = (frame.highWord | (pos1.getTimerC().getNext() == pos1.getTimerD() ? (0x01L << SquareBits.shiftTable[boardIndex][row]) : 0L));
		} else {
			if (isLighter && (moveIndex == 30 || moveIndex == 31)) {
				PssState pos2 = tables.getState(boardIndex, 0);
                frame.highWord |= (pos2.getTimerC().getNext() == pos2.getTimerD() ? (0x01L << SquareBits.offsetTable[boardIndex][SymbolInfo.offsetB[pos2.getVmt()]]) : 0);
            }
		}

		// The mask arrays are indexed by square. done carries restricted, so the last hop applies
		// the victim-mask test only when restrictions are on.
		frame.mask0 = mode.generator.victimMasks();
		frame.mask1 = mode.generator.radMasks();
		frame.mask2 = mode.generator.exMasks();
		frame.mask3 = mode.generator.quartMasks();
		frame.lowWord = mode.generator.exemptMask();
		frame.start = part;
		frame.end = tokensprt;
		frame.count = possibleMoves;
		frame.done = restricted;
		// The starting masks come from the start square and stay the same for every retry.
		long locaupa = frame.mask1[part];
		long locatarget = frame.mask2[part];
		long locabroken = frame.mask3[part];
		collectCandidates(part, 0, locaupa, locatarget, locabroken);
		// While no route of frame.count hops exists, retry with one more hop, spending one budget
		// unit and advancing the timers each time. Example: with possibleMoves 2, counts 2 to 5
		// are searched; when the count reaches 6 the method gives up and returns 6. An empty
		// budget returns 2222 before any further count.
		while (candidates.isEmpty()) {
			if (budgets[boardIndex] <= 0) return 2222;
			++frame.count;
			budgets[boardIndex]--;
			piecesInFlight.advanceBy(1);
			if (frame.count > possibleMoves+3) {
				((Candidate) segmentStart.item).freeMovesA = possibleMoves + 4;
				return possibleMoves + 4;
			}
			collectCandidates(part, 0, locaupa, locatarget, locabroken);
		}

		// From here the found hop count is the route length. evaluate later receives highWord,
		// which may include the extra square added above, as pathmask, and receives restricted as
		// unpaused.
		possibleMoves = frame.count;
		branchblock = frame.highWord;


		boolean unpaused = restricted;
		pathmask = branchblock;
		SapTable table = mode;

		int pathLength = possibleMoves;
		int pointSide = boardSide;
		Node nodeTo = target;
		Node nodeFrom = segmentStart;
		int nodeIndex;
		int nextSquare;

		NodeBuilder nodeBuilder = edgeLists[boardIndex];
		int nodeSquare = ((Candidate) nodeFrom.item).column;
		// With one route, each hop after the start may become its own node.
		if (candidates.size() == 1) {
			Route onlyCandidate = (Route) candidates.get(0);
			nodeIndex = 1;
			Node addbefore = nodeFrom;
			Candidate segmPrev;
			segmPrev = (Candidate) nodeFrom.item;
			((Candidate) nodeFrom.item).freeMovesA = 1;
			boolean followsNewPiece = false; //set when the previous hop was skipped
			int pinHex;
			SquarePair fmove;
			while (nodeIndex < pathLength) {

				nextSquare = onlyCandidate.hops[nodeIndex];

				// A hop becomes no node when its bounds value from the start square is below its
				// step index, or when the route visits that square twice. That hop is added to the
				// previous node's free moves instead.
				if ((table.bounds[nodeSquare][nextSquare] < nodeIndex) || ((onlyCandidate.flags & (0x01L << nextSquare)) != 0)) {
					++segmPrev.freeMovesA;
					followsNewPiece = true;
					++nodeIndex;
					continue;
				}
				addbefore = nodeBuilder.createNodeFromCell(moveIndex, nextSquare, -1, pointSide, addbefore);
				((Candidate) addbefore.item).freeMovesA = 1;
				// A node that follows skipped hops gets zero move masks on both sides, because no
				// single move links it to its predecessor; otherwise the direct move's bits are
				// used.
				if (followsNewPiece) {
					followsNewPiece = false;
					segmPrev.ats0.words[0].value = 0;
					segmPrev.ats2.words[0].value = 0;
					((Candidate) addbefore.item).ats1.words[0].value = 0;
				} else {
					fmove = table.reverseMoves[segmPrev.column][((Candidate) addbefore.item).column];
					segmPrev.ats0.words[0].value = fmove.bits;
					segmPrev.ats2.words[0].value = fmove.bits;
					((Candidate) addbefore.item).ats1.words[0].value = fmove.bits;
				}
				segmPrev = (Candidate)addbefore.item;
				int ei;
				// Thresholds are set only while budget remains. pinHex is evaluate's result, with
				// the new node's square as a one-bit mask, minus the route length; threshold
				// becomes pinHex - 1 only when pinHex does not exceed the budget.
				if (budgets[boardIndex] > 0) {
					ei = table.evaluate(nodeSquare, ((Candidate) nodeTo.item).column, pathmask, unpaused, 0x01L << ((Candidate) addbefore.item).column, pathLength + 1);
					pinHex = ei - pathLength;
					if (pinHex <= budgets[boardIndex]) {
						((Candidate) addbefore.item).threshold = pinHex - 1;
					}
				}
				++nodeIndex;
			}

			// Link the last created node, or the start node if none was made, to the target; a
			// null move leaves zero masks.
			fmove = table.reverseMoves[segmPrev.column][((Candidate) nodeTo.item).column];
			if (fmove != null) {
				segmPrev.ats0.words[0].value = fmove.bits;
				segmPrev.ats2.words[0].value = fmove.bits;
				((Candidate) nodeTo.item).ats1.words[0].value = fmove.bits;

			} else {
				segmPrev.ats0.words[0].value = 0;
				segmPrev.ats2.words[0].value = 0;
				((Candidate) nodeTo.item).ats1.words[0].value = 0;

			}
		} else {
			Node addafter;
			Candidate segmPrev;
			long Vplan = -1L;						// squares on every candidate route
			// A Route's cost is its set of visited squares as bits, so the AND keeps only squares
			// that all routes share.
			for (nodeIndex = 0; nodeIndex < candidates.size(); nodeIndex++) {
				Vplan = Vplan & ((Route) candidates.get(nodeIndex)).cost;
			}
			// Squares in candidates.flags are dropped, so only shared squares outside that mask
			// can become nodes.
			Vplan = Vplan & ~candidates.flags;
			// If any shared square remains, nodes are built along the first route at the steps
			// where it meets such squares; otherwise the whole segment stays one span.
			if (Vplan != 0) {
				Route directPath;
				directPath = (Route) candidates.get(0);
				nodeIndex = 1;
				addafter = nodeFrom;
				boolean unfreeNewNode = false;
				// q is the step index of the last created node; 0 stands for the segment start.
				int q = 0;
				long This_nodes_goes_to_nowhere;
				boolean crossed;
				int chainFlags;
				int firstIndex;
				int pinHex;
				while (nodeIndex < pathLength) {
					nextSquare = directPath.hops[nodeIndex];
					This_nodes_goes_to_nowhere = Vplan & (0x01L << nextSquare);
					if (This_nodes_goes_to_nowhere != 0) {

						// A shared square that another route reaches at a different step is
						// crossed, and its node gets FLAG_C and FLAG_B.
						chainFlags = 0;
						firstIndex = nodeIndex;
						crossed = false;
						for (int branch_index = 1; branch_index < candidates.size(); branch_index++) //check whether another route reaches this square at another step
						{
							Route branchPath = (Route) candidates.get(branch_index);
							if (branchPath.hops[nodeIndex] != nextSquare) {
								chainFlags = Candidate.FLAG_C | Candidate.FLAG_B;
								crossed = true;
								break;
							}
						}
						// For a crossed square that lies closer to the start than its step on the
						// first route, firstIndex drops to the earliest step at which any other
						// route reaches it.
						if (table.distances[nodeSquare][nextSquare] < firstIndex && crossed) {
							for (int branch_index = 1; branch_index < candidates.size(); branch_index++) //earliest step at which another route reaches this square
							{
								Route branchPath = (Route) candidates.get(branch_index);
								for (int i_within_route = 1; i_within_route < pathLength; i_within_route++) {
									if (branchPath.hops[i_within_route] == nextSquare) {
										if (firstIndex > i_within_route) {
											firstIndex = i_within_route;
										}
										break;
									}
								}
							}
						}
						// The node is made only when the distance from the start square is at
						// least firstIndex. Example: if three 4-hop routes all stand on square s
						// at step 2 and s is 2 from the start, a node is made at s and the
						// previous node covers 2 - 0 = 2 steps.
						if (table.distances[nodeSquare][nextSquare] >= firstIndex) {

							unfreeNewNode |= crossed;
							Candidate addbefore = (Candidate) addafter.item;
							addafter = nodeBuilder.createNodeFromCell(moveIndex, nextSquare, -1, pointSide, addafter);
							addbefore.freeMovesA = nodeIndex - q; //free moves between before and now
							// maskLow gathers the moves leaving step q and maskHigh the moves
							// arriving at step nodeIndex, across the routes; ats2 holds their
							// union.
							long moves0ats1 = maskLow(table, q, addbefore.freeMovesA);
							long moves1ats1 = maskHigh(table, q + addbefore.freeMovesA, addbefore.freeMovesA);
							addbefore.ats0.words[0].value = moves0ats1;
							((Candidate) addafter.item).ats1.words[0].value = moves1ats1;
							addbefore.ats2.words[0].value = moves0ats1 | moves1ats1;
							((Candidate) addafter.item).flagsV = chainFlags;
							int ei;
							if (budgets[boardIndex] > 0) {
								ei = table.evaluate(nodeSquare, ((Candidate) nodeTo.item).column, pathmask, unpaused, 0x01L << ((Candidate) addafter.item).column, pathLength + 1);
								pinHex = ei - pathLength;
								if (pinHex <= budgets[boardIndex]) {
									((Candidate) addafter.item).threshold = pinHex - 1;
								}
							}
							q = nodeIndex;
						}
					}
					++nodeIndex;
				}

				// Close the last span: the node just before the target covers the remaining
				// pathLength - q steps.
				segmPrev = (Candidate) nodeTo.getPrev().item;
				segmPrev.freeMovesA = pathLength - q;

				long moves0ats1 = maskLow(table, pathLength - segmPrev.freeMovesA, segmPrev.freeMovesA);
				long moves1ats1 = maskHigh(table, pathLength, segmPrev.freeMovesA);
				segmPrev.ats0.words[0].value = moves0ats1;
				((Candidate) nodeTo.item).ats1.words[0].value = moves1ats1;
				segmPrev.ats2.words[0].value = moves0ats1 | moves1ats1;

				// With crossed squares, the step counts between created nodes are gathered for
				// every route, so that chained nodes get the minimum count across routes.
				if (unfreeNewNode)
				{
					Node startinitnode = nodeFrom;
					Node endfinnode = nodeTo;
					Set<IntStack> uniques = new HashSet<IntStack>(candidates.size());  //remove possible duplicates
					// The first stack holds the current free-move values from the start up to the
					// node before the target. Each other route pushes the gaps to the created
					// nodes' columns and then the gap to the end. Example: nodes at steps 2 and 3
					// of a 5-hop route give 2, 1, 2.
					IntStack alt = new IntStack(pathLength + 1);
					Node it = startinitnode;
					while (it != endfinnode) {
						alt.push(((Candidate) it.item).freeMovesA);
						it = it.getNext();
					}
					uniques.add(alt);
					for (int i = 1; i < candidates.size(); i++) {
						alt = new IntStack(pathLength + 1);
						Route branchPath = (Route) candidates.get(i);
						it = startinitnode.getNext();
						int acc = 0;
			       		while (it != endfinnode) {
							int x = 1;
							// x counts the steps after acc until this route reaches the current
							// node's column.
							while (branchPath.hops[acc + x] != ((Candidate) it.item).column) {
								x++;
							}
							alt.push(x);
							acc = acc + x;
							it = it.getNext();
						}
						alt.push(pathLength - acc);
						uniques.add(alt);
					}
					// The HashSet keeps each distinct sequence once, as IntStack defines equality.
					// minCount then reads one index across all kept sequences.
					IntStack[] defcounts = uniques.toArray(new IntStack[0]);
					it = startinitnode.getNext();
					int i = 0;
					int q2 = 0;
					while (it != endfinnode) {                              //now get the correct free moves for the chained nodes
						// A run of FLAG_C nodes is handled together. The node before the run gets
						// the minimum count at index i, each chained node gets the minimum at the
						// following indices with its masks cleared, and q2 sums those minima.
						if (((((Candidate) it.item).flagsV) & Candidate.FLAG_C) != 0) {
							segmPrev = (Candidate) it.getPrev().item;
							int n = i;
							int fmoves = minCount(defcounts, i);
							segmPrev.freeMovesA = fmoves;
							q2 = fmoves;
							while ((((Candidate) it.item).flagsV & Candidate.FLAG_C) != 0) {
								i++;
								fmoves = minCount(defcounts, i);
								((Candidate) it.item).freeMovesA = fmoves;
								((Candidate) it.item).ats0.words[0].value = 0;
								((Candidate) it.item).ats1.words[0].value = 0;
								((Candidate) it.item).ats2.words[0].value = 0;
								q2 = q2 + fmoves;
								it = it.getNext();
			       			}
							// The node before the chain is marked FLAG_B. chainTotal sums entries
							// n to i of the first stack in the array, and chainSlack is that total
							// minus q2.
							segmPrev.flagsV = segmPrev.flagsV | Candidate.FLAG_B;
							segmPrev.ats0.words[0].value = 0;
							segmPrev.ats2.words[0].value = 0;
							((Candidate) it.item).ats1.words[0].value = 0;
							IntStack actcount = defcounts[0];
							int chainSum = 0;
							for (int k = n; k <= i; k++) {
								chainSum = chainSum + actcount.get(k);
							}
							segmPrev.chainTotal = chainSum;
							segmPrev.chainSlack = segmPrev.chainTotal - q2;
							// continue re-examines the node that ended the chain without advancing
							// i; that node lacks FLAG_C, so the next pass steps past it.
							continue;
		         		}
						it = it.getNext();
						i++;
					}
				}
			} else {
				((Candidate) nodeFrom.item).freeMovesA = pathLength;
				long moves0ats1 = maskLow(table, 0, pathLength);
				long moves1ats1 = maskHigh(table, pathLength, pathLength);

				((Candidate) nodeFrom.item).ats0.words[0].value = moves0ats1;
				((Candidate) nodeTo.item).ats1.words[0].value = moves1ats1;
				((Candidate) nodeFrom.item).ats2.words[0].value = moves0ats1 | moves1ats1;
			}
		}
		// frame.count equals the route length the search settled on.
		return frame.count;
	}


	/**
	 * Returns the move bits for leaving step q. For a one-step span it is the first route's move
	 * from hops[q] to hops[q+1], or 0 if there is none. Otherwise it is the AND of lowBits over
	 * the moves from the first route's square at q to each route's square at q + 1; null moves are
	 * skipped, so if all are null every bit stays set. Kind 1 and 5 boards give 0.
	 */
	private long maskLow(SapTable table, int q, int freemoves) {
		long moves0ats1;
		if (table.board.kind == 5 || table.board.kind == 1 ) {
			moves0ats1 = 0L;
		} else {
			int nextSquare = ((Route) candidates.get(0)).hops[q];
			if (freemoves == 1) {
				int peerSquare = ((Route) candidates.get(0)).hops[q + 1];

				SquarePair fmove = table.reverseMoves[nextSquare][peerSquare];
				if (fmove != null) {
					moves0ats1 = fmove.bits;
				} else {
					moves0ats1 = 0;
				}
			} else {
				moves0ats1 = -1L;
				for (int i_within_route = 0; i_within_route < candidates.size(); i_within_route++) {
					int peerSquare = ((Route) candidates.get(i_within_route)).hops[q + 1];
					SquarePair fmove = table.reverseMoves[nextSquare][peerSquare];
					if (fmove != null) {
						moves0ats1 = moves0ats1 & fmove.lowBits;
					}
				}
			}
		}
		return moves0ats1;
	}

	/**
	 * Mirror of maskLow for arriving at step q: the first route's square at q is fixed, and the
	 * moves come from each route's square at q - 1, combined through highBits. No board kind is
	 * excluded, and q must be at least 1.
	 */
	private long maskHigh(SapTable table, int q, int freemoves) {
		long moves1ats1;
		int peerSquare = ((Route) candidates.get(0)).hops[q];
		if (freemoves == 1) {
			int nextSquare = ((Route) candidates.get(0)).hops[q - 1];
			SquarePair fmove = table.reverseMoves[nextSquare][peerSquare];
			if (fmove != null) {
				moves1ats1 = fmove.bits;
			} else {
				moves1ats1 = 0;
			}
		} else {
			moves1ats1 = -1L;
			for (int i_within_route = 0; i_within_route < candidates.size(); i_within_route++) {
				int nextSquare = ((Route) candidates.get(i_within_route)).hops[q - 1];
				SquarePair fmove = table.reverseMoves[nextSquare][peerSquare];
				if (fmove != null) {
					moves1ats1 = moves1ats1 & fmove.highBits;
				}
			}
		}
		return moves1ats1;
	}

	/**
	 * Minimum of element q over all stacks; an empty array yields Integer.MAX_VALUE.
	 */
	private static int minCount(IntStack[] arrayOfIntStacks, int q) {
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < arrayOfIntStacks.length; i++) {
			if (arrayOfIntStacks[i].get(q) < min) {
				min = arrayOfIntStacks[i].get(q);
			}
		}
		return min;
	}

	/**
	 * Depth-first enumeration of the routes of {@code frame.count} hops from
	 * {@code frame.start} to {@code frame.end}; each admissible route is added
	 * to {@link #candidates}.
	 */
	private void collectCandidates(int current_square, int move_number, long reseRad, long reseEx, long reseQuart) {
		// Last hop: only the direct move to the end is tried, and the route is recorded if it
		// passes every test.
		if (frame.count - move_number == 1) {
			SquarePair move = frame.table.reverseMoves[current_square][frame.end];
			// liveMasks holds an int bit set per square with one bit per move piece; moves whose
			// piece bit is clear are ignored.
			if ((frame.table.liveMasks[current_square] & (0x01 << move.piece)) != 0) {

				if ((frame.highWord & move.pathAndTo) == 0) {
					// An attackMask value of -1L makes computeMasks run for this move before its
					// masks are read.
					if (frame.table.attackMask[move.piece] == -1L)
						frame.table.computeMasks(move);
					long amask = frame.table.attackMask[move.piece];
					// The ex, rad and quart masks carried down the path must miss the move's
					// attack, pin and check masks respectively.
					long tempmask = reseEx & amask;
					if (tempmask == 0) {
						long pmask= frame.table.pinMask[move.piece];
						tempmask = reseRad & pmask;
						if (tempmask == 0) {
							long hmask = frame.table.checkMask[move.piece];
							tempmask = reseQuart & hmask;
							if (tempmask == 0) {
								// When restrictions are on, the arrival square's victim mask must
								// also miss both the pin mask and reseEx, apart from bits in the
								// exempt mask lowWord.
								if (!frame.done || (frame.mask0[move.to] & (pmask | reseEx) & ~frame.lowWord) == 0) {
									// The route's hops are the start, the squares in path, then
									// the end. cost collects the squares as bits, and flags marks
									// any square seen a second time.
									Route route = states.acquire(move_number + 3);
									route.hops[0] = frame.start;
									route.cost |= (0x01L << frame.start);
									for (int i_within_route = 0; i_within_route < move_number; i_within_route++) {
										int peerSquare = path[i_within_route];
										route.hops[i_within_route + 1] = peerSquare;
										if ((route.cost & 0x01L << peerSquare) != 0) {
											route.flags |= 0x01L << peerSquare;  // square visited twice on this route
										}

										route.cost |= (0x01L << peerSquare);
									}

									route.hops[move_number + 1] = frame.end;
									route.cost |= (0x01L << frame.end);
									if ((route.cost & (0x01L << frame.end)) != 0) {
										route.flags |= 0x01L << frame.end;
									}
									candidates.addRoute(route);
								}
							}
						}
					}
				}
			}
		} else {
			SquarePair[] pmoves = frame.table.moves[current_square];
			int livemask = frame.table.liveMasks[current_square];
			// go through all moves from the current square
			for (int i = 0; i < pmoves.length; i++) {
				SquarePair move = pmoves[i];
				if ((livemask & (0x01 << move.piece)) != 0) {
					// Further down, a move is kept only if its arrival square is fewer than count
					// - move_number hops from the end. With count 4 at move_number 1, move.to must
					// be at distance 2 or less.
					if ((frame.highWord & move.pathAndTo) == 0){
						// the end must still be reachable with the hops left
						if (frame.table.distances[move.to][frame.end] < (frame.count - move_number)) {
							if (frame.table.attackMask[move.piece] == -1L)
								frame.table.computeMasks(move);
							long amask = frame.table.attackMask[move.piece];
							long tempmask = reseEx & amask;
							if (tempmask == 0) {
								long pmask = frame.table.pinMask[move.piece];
								tempmask = reseRad & pmask;
								if (tempmask == 0) {
									long hmask = frame.table.checkMask[move.piece];
									tempmask = reseQuart & hmask;
									if (tempmask == 0) {
										// This move's attack mask joins rad, which the next hop
										// tests against its pin mask, and its pin mask joins ex,
										// which is tested against the next attack mask. Both keep
										// only the parts of the old masks covered by the arrival
										// square's victim mask, while guard masks accumulate in
										// quart over the whole path.
										long rad2 = amask | (frame.mask0[move.to] & reseRad);
										long ex2 = pmask | (frame.mask0[move.to] & reseEx);
										long quart2 = reseQuart | frame.table.guardMask[move.piece];
										// path is written before the recursive call and
										// overwritten by later sibling moves, so only a completed
										// route copies it out.
										path[move_number] = move.to;
										collectCandidates(move.to, move_number + 1, rad2, ex2, quart2);
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Builds one node per rank step from nodeFrom's square to its successor's and returns the
	 * number of nodes added. The assertion requires a move index of at least 8 and a queue whose
	 * last node already sits on the source square.
	 */
	protected final int placeRun(int boardIndex, int moveIndex, Node nodeFrom, NodeQueue nodeQueue) {
		assert moveIndex >= 8 && ((Candidate) nodeQueue.last.item).column == ((PssData) nodeFrom.item).sq;
		int nodeadded = 0;

		int cur = ((PssData) nodeFrom.item).sq;  //source square
		int targett= ((PssData)nodeFrom.getNext().item).sq;
		int oldtoot = cur;
		// Only the rank difference sets the number of nodes: intermediate nodes step along the
		// rank, and the last node jumps to the target square whatever its file.
		int squaresleft = Math.abs(Tables.ranks[cur] - Tables.ranks[targett]);

		NodeBuilder nodeBuilder = edgeLists[boardIndex];

		// From the home rank, a double step is taken when at least two ranks remain on the same
		// file, or more than two on any file. Its node records the skipped square in ats1 and gets
		// FLAG_A with nodeFrom as source. Example: a same-file run of four ranks gives one
		// double-step node plus two more, returning 3.
		if (Tables.ranks[cur] == Offsets.homeRanks[boardIndex] && ((squaresleft > 1 && Tables.files[cur]== Tables.files[targett]) || (squaresleft > 2))) {
			cur = cur + 2*Offsets.rankSteps[boardIndex];
			squaresleft = squaresleft - 2;
            Node nodea = nodeBuilder.createNode(moveIndex, cur, -1, 0, nodeQueue);
			((Candidate) nodea.item).ats1.words[0].value = 0x01L << (cur -Offsets.rankSteps[boardIndex]); // skipped square
			((Candidate) nodea.item).freeMovesA = 1;
			((Candidate) nodea.item).flagsV = ((Candidate) nodea.item).flagsV | Candidate.FLAG_A;
			((Candidate) nodea.item).source = (PssData) nodeFrom.item;
			nodeadded++;
		}
		for (int i = 0; i < squaresleft; i++) {
			int sq = -1;
			int vmt;
			int cargo;
			// Intermediate nodes carry vmt -1 and cargo 0; the final node takes its vmt and
			// polarity from the successor.
			if (i < squaresleft - 1) {
				cur = cur + Offsets.rankSteps[boardIndex];
				sq = cur;
				vmt = -1;
				cargo = 0;
			} else {
				cur = targett;
				sq = cur;
				vmt = ((PssData)nodeFrom.getNext().item).vmt;
				cargo =  ((PssData)nodeFrom.getNext().item).polarity;
			}

			Node nodep = nodeBuilder.createNode(moveIndex, sq, vmt, cargo, nodeQueue);
			// A node on the source or target square gets FLAG_A and the PssData it stands for.
			if (sq == oldtoot) {
				((Candidate) nodep.item).flagsV = ((Candidate) nodep.item).flagsV | Candidate.FLAG_A;
				((Candidate) nodep.item).source = (PssData) nodeFrom.item;
			} else if (sq == targett) {
				((Candidate) nodep.item).flagsV = ((Candidate) nodep.item).flagsV | Candidate.FLAG_A;
				((Candidate) nodep.item).source = (PssData)nodeFrom.getNext().item;
			}
			((Candidate) nodep.item).freeMovesA = 1;
			nodeadded++;
		}

        return nodeadded;
	}

	/**
	 * Tests PssState data for scoreMove's special case. When every test passes, it gives the
	 * segment start 3 free moves, clears the move masks around it and returns true; otherwise
	 * nothing is changed and it returns false.
	 */
	private boolean tryPlace(Node segmentStart, int pieceSquare, int sourceVmt, int diagonalEntrySquare) {
        Node incomp; int lvl;
        int block; boolean isLighter;
        lvl = ((Candidate)segmentStart.item).level;
        block = ((Candidate)segmentStart.item).block;
        isLighter = false;
        PssState pieces = tables.getState(block, diagonalEntrySquare);
        int sq1 = pieces.getExtra();
        // The state at diagonalEntrySquare must have a negative extra value, a vmt of at most 15
        // and a counterF of zero. Its timerD square must also be on a rank not above pieceSquare's
        // for block 0, or not below it for block 1.
        if ((sq1 < 0) && (pieces.getVmt()<=15) && (pieces.getCounterF()==0) && ((((block == 0) && (Tables.ranks[((PssData)pieces.getTimerD().item).sq] <= Tables.ranks[pieceSquare])) || ((block == 1) && (Tables.ranks[((PssData)pieces.getTimerD().item).sq] >= Tables.ranks[pieceSquare]))))) {
            pieces = tables.getState( RowMap.rows[block],sourceVmt);
            incomp = pieces.getTimerC();
            // Skip entries with negative vmt; the first remaining entry must match the segment
            // start's level.
            while (((PssData)incomp.item).vmt < 0) {
                incomp = incomp.getNext();
            }
			if (((PssData)incomp.item).vmt == lvl){
				pieces = tables.getState( block, sourceVmt);
				if ((sq1 = pieces.getExtra()) < 0) {
                    incomp = pieces.getTimerC();
					// Walk on while entries have a negative vmt and a polarity other than 2. The
					// case succeeds when the list runs out or the entry reached lies on the
					// block's target rank.
					while (incomp != null && (((PssData)incomp.item).vmt < 0) && (((PssData)incomp.item).polarity != 2)){
						incomp = incomp.getNext();
					}
					if ((incomp== null) || (Tables.ranks[((PssData)incomp.item).sq] == Offsets.targetRanks[block])){
						((Candidate) segmentStart.item).freeMovesA = 3;
						isLighter = true;
						((Candidate) segmentStart.item).ats0.words[0].value = 0;
						((Candidate) segmentStart.item).ats2.words[0].value = 0;
						((Candidate) (segmentStart.getNext().item)).ats1.words[0].value = 0;
					}
				}
			}
		}
        return isLighter;
	}

}
