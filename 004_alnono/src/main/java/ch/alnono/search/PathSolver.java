/*
 * Derives forced moves from a per-color state graph and checks whether they fit each color's move
 * budget. solve first scans the graph states for each of two colors. It places moves through
 * tryPlace into a shared Position and a shared occupancy bitboard; a placement fails when its
 * squares overlap earlier ones and conflicts reports a clash. It then applies both weight layers
 * and computes per-color slack with computeSlack. After that it loops: the LineTracker removes and
 * propagates lines, colors with zero slack get extra forced moves, and slack is recomputed until
 * nothing new is forced or the slack stops changing. setGraph must be called before solve, since
 * solve reads the graph and setGraph also hands it to the evaluator.
 */
package ch.alnono.search;

import ch.alnono.chess.moves.Move;
import ch.alnono.chess.core.moves.Position;
import ch.alnono.solver.SolutionFormatter;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.bits.BitBoards;
import ch.alnono.commons.bits.Lines;
import ch.alnono.commons.bits.Masks;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.bitset.BitBoard;
import ch.alnono.commons.geometry.Offsets;
import ch.alnono.commons.geometry.Tables;
import ch.alnono.search.moves.LineTracker;
import ch.alnono.search.memo.SapTable;
import ch.alnono.pss.events.source.PssProvider;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssState;

import java.util.List;

public final class PathSolver {

	private SolutionFormatter board;
	private Weights weights;
	private PssProvider graph;

	/**
	 * Collects the moves placed during one solve call, plus a per-color bit for each piece index
	 * whose move reserved squares; it is cleared at the start of solve.
	 */
	private Position tracker = new Position();
	/**
	 * Built with the same board as this solver; its boardView is set only by setGraph.
	 */
	private LineTracker evaluator;

	public PathSolver(SolutionFormatter board, Weights weights) {
		this.board = board;
		this.weights = weights;
		evaluator = new LineTracker(board);
	}

	/**
	 * Must run before solve, because solve, computeSlack and conflicts all call graph.getState;
	 * the evaluator receives the same provider.
	 */
	public final void setGraph(PssProvider graph) {
		this.graph = graph;
		evaluator.boardView = graph;
	}

	/**
	 * Resets only the evaluator, and solve resets it again before its loop; the tracker is not
	 * touched here.
	 */
	public final void reset() {
		evaluator.reset();
	}

	/**
	 * Returns true when the forced moves fit within both colors' budgets, and false when a
	 * placement conflicts or a budget goes negative. The tracker is not cleared on return, and
	 * weights.limits holds the last slack written.
	 */
	public final boolean solve() {
		PssState s;
		// Union of the squares reserved by every non-direct move placed in this call, shared
		// across both colors and all passes.
		BitBoard occupied = new BitBoard(0L);

		tracker.clear();

		// Every break search lands on the final return false.
		search: {
			for (int i = 0; i <= 1; i++) {
				// A bit already set in board.moves[i] excludes that state index; continue states
				// abandons the current index without placing anything.
				states: for (int d1 = 8; d1 <= 15; d1++) {
					if ((board.moves[i] & (1 << d1)) != 0) {
						continue;
					}
					s = graph.getState(i, d1);
					// Only states whose vmt equals their polarity are considered.
					if (s.getVmt() != s.getPolarity()) {
						continue;
					}
					// With extra at -1, the move runs from the timerC square to the timerD square.
					if (s.getExtra() == -1) {
						Node c = s.getTimerC();
						Node d = s.getTimerD();
						int sq1 = ((PssData) c.item).sq;
						int sq2 = ((PssData) d.item).sq;
						// For adjacent endpoints, a rank difference of exactly 1 gives
						// immediateFlag, and any other difference gives diagonalFlag.
						if ((Masks.adjacent[sq1] & (1L << sq2)) != 0) {
							if (!tryPlace(i, d1, sq1, sq2, occupied, Math
							        .abs(Tables.rank[sq1] - Tables.rank[sq2]) == 1 ? Move.immediateFlag
							        : Move.diagonalFlag)) {
								break search;
							}
						} else if ((Masks.aligned[sq1] & (1L << sq2)) != 0) {
							// Every node after timerC must stay on sq1's file, otherwise the index
							// is skipped.
							for (Node node = c.getNext(); node != null; node = node
							        .getNext()) {
								if (Tables.file[((PssData) node.item).sq] != Tables.file[sq1]) {
									continue states;
								}
							}

							// The flag follows the rank distance: 1 gives immediateFlag, 2 gives
							// slideFlag, anything else diagonalFlag. For example, sq1 on rank 1
							// and sq2 on rank 3 give dist 2 and slideFlag.
							int dist = Math.abs(Tables.rank[sq1]
							        - Tables.rank[sq2]);
							if (!tryPlace(i, d1, sq1, sq2, occupied,
							        dist == 1
							                ? Move.immediateFlag
							                : dist == 2 ? Move.slideFlag
							                        : Move.diagonalFlag)) {
								break search;
							}
						}
						continue;
					}

					else if (s.getExtra() >= 8 && !s.isPromoting()) {
						// A partner index of 8 or more on a non-promoting state is looked up in
						// row RowMap.rows[i]; it counts only when the partner itself has extra -1
						// and vmt at most 15.
						PssState decoy = graph.getState(RowMap.rows[i], s
						        .getExtra());
						if (decoy.getExtra() == -1 && decoy.getVmt() <= 15) {
							Node c = s.getTimerC();
							Node d = s.getTimerD();

							int sq1 = ((PssData) c.item).sq;
							int sq2 = ((PssData) d.item).sq;
							int sq3 = ((PssData) decoy.getTimerD().item).sq;

							// When all three squares coincide, the move gets diagonalFlag alone;
							// otherwise the triples table must hold for them, and checkFlag is
							// added.
							if (sq1 == sq2 && sq2 == sq3) {
								if (!tryPlace(i, d1, sq1, sq2, occupied,
								        Move.diagonalFlag)) {
									break search;
								}
							} else if (BitBoards.triples[sq1][sq2][sq3]) {
								if ((Masks.adjacent[sq1] & (1L << sq2)) != 0) {
									if (!tryPlace(i, d1, sq1, sq2, occupied,
									        Move.diagonalFlag | Move.checkFlag)) {
										break search;
									}
								} else if ((Masks.aligned[sq1] & (1L << sq2)) != 0) {
									for (Node node = c.getNext(); node != null; node = node
									        .getNext()) {
										if (Tables.file[((PssData) node.item).sq] != Tables.file[sq1]) {
											continue states;
										}
									}
									Node node;
									// Skips the partner's chain up to the node whose vmt equals
									// d1, then requires that node and every later one to share
									// sq1's file; if no node matches, nothing is checked.
									for (node = decoy.getTimerC().getNext(); node != null; node = node
									        .getNext()) {
										if (((PssData) node.item).vmt == d1) {
											break;
										}
									}
									for (; node != null; node = node.getNext()) {
										if (Tables.file[((PssData) node.item).sq] != Tables.file[sq1]) {
											continue states;
										}
									}
									if (!tryPlace(i, d1, sq1, sq2, occupied,
									        Move.diagonalFlag | Move.checkFlag)) {
										break search;
									}
								}
							}
						}
					}
				}

				// For state 4 the partner is state 11 when the first chosenMask bit is set, else
				// state 9 when the second is, so the first bit wins if both are set. A move is
				// placed only if the partner has counterE 1, a negative extra, and a timerD rank
				// exactly one forward step from its timerC rank.
				s = graph.getState(i, 4);
				if (s.getCounterE() > 0) {
					int sq3 = (i == 0) ? 9 : 14;
					int ep = (i == 0) ? 25 : 30;
					PssState sqState = null;
					if ((board.chosenMask & (1L << sq3)) != 0) {
						sqState = graph.getState(i, 11);
					} else if ((board.chosenMask & (1L << ep)) != 0) {
						sqState = graph.getState(i, 9);
					}
					if (sqState != null && sqState.getCounterE() == 1
					        && sqState.getExtra() < 0
					        && Tables.rank[((PssData) sqState.getTimerC().item).sq]
					                + Offsets.forward[i] == Tables.rank[((PssData) sqState
					                .getTimerD().item).sq]) {
						// Piece -1 makes tryPlace add directFlag, so this move reserves no squares
						// and never takes part in a conflict.
						if (!tryPlace(
						        i,
						        -1,
						        ((PssData) s.getTimerC().item).sq,
						        ((PssData) sqState.getTimerD().item).sq,
						        occupied,
						        Move.immediateFlag)) {
							break search;
						}
					}
				}
				// Same as state 4, using the other fixed squares and partner states 14 and 12.
				s = graph.getState(i, 5);
				if (s.getCounterE() > 0) {
					int sq3 = (i == 0) ? 33 : 38;
					int ep = (i == 0) ? 49 : 54;
					PssState sqState = null;
					if ((board.chosenMask & (1L << sq3)) != 0) {
						sqState = graph.getState(i, 14);
					} else if ((board.chosenMask & (1L << ep)) != 0) {
						sqState = graph.getState(i, 12);
					}
					if (sqState != null && sqState.getCounterE() == 1
					        && sqState.getExtra() < 0
					        && Tables.rank[((PssData) sqState.getTimerC().item).sq]
					                + Offsets.forward[i] == Tables.rank[((PssData) sqState
					                .getTimerD().item).sq]) {
						if (!tryPlace(
						        i,
						        -1,
						        ((PssData) s.getTimerC().item).sq,
						        ((PssData) sqState.getTimerD().item).sq,
						        occupied,
						        Move.immediateFlag)) {
							break search;
						}
					}
				}
			}

			// check for feasibility

			weights.layers[0].apply(tracker);
			weights.layers[1].apply(tracker);

			// Slack is written straight into weights.limits; a negative budget for either color
			// ends the search.
			if (!computeSlack(weights.limits)) {
				break search;
			}

			// With no slack left, that color's pending slide moves become immediate.
			if (weights.limits[0] == 0) {
				clearPending(0);
			}
			if (weights.limits[1] == 0) {
				clearPending(1);
			}

			// Each round removes lines, adds moves forced for colors with zero slack, propagates,
			// then re-measures slack; the loop exits only by returning or by break search.
			evaluator.reset();
			int[] newRub = new int[2];
			while (true) {
				evaluator.removeLine(0, weights.limits[0], tracker.getMoves());
				evaluator.removeLine(1, weights.limits[1], tracker.getMoves());

				boolean needsAnother = false;
				for (int i = 0; i <= 1; i++) {
					// Extra forcing applies only to colors with no slack left.
					if (weights.limits[i] == 0) {
						// Index 0 qualifies only if neither the board nor this solve has already
						// taken it.
						if ((board.moves[i] & 1) == 0
						        && (tracker.occupied[i] & 1) == 0) {
							s = graph.getState(i, 0);
							Node c = s.getTimerC();
							Node d = s.getTimerD();
							int sq1 = ((PssData) c.item).sq;
							int sq2 = ((PssData) d.item).sq;
							// cnt sums timer counts from timerC up to, but not including, timerD,
							// and it must equal the file distance, as must the table distance. For
							// example, sq1 on file 4 and sq2 on file 5 need a table distance of 1
							// and cnt 1.
							int cnt = 0;
							for (Node node = c; node != d; node = node
							        .getNext()) {
								cnt += ((PssData) node.item).timers.count;
							}
							if ((Masks.adjacent[sq1] & (1L << sq2)) != 0
							        && weights.layers[i].tables[1].distances[sq1][sq2] == Math
							                .abs(Tables.file[sq1]
							                        - Tables.file[sq2])
							        && cnt == Math.abs(Tables.file[sq1]
							                - Tables.file[sq2])
							        && s.getCounterE() > 1) {
								if (!tryPlace(i, 0, sq1, sq2, occupied,
								        Move.diagonalFlag)) {
									break search;
								}
								// A newly forced move means another round is needed.
								needsAnother = true;
							}
						}

						// Scans indices 0 to 5 that neither the board nor this solve has taken
						// yet.
						for (int d1 = 0; d1 < 6; d1++) {
							if ((board.moves[i] & (1 << d1)) != 0
							        || (tracker.occupied[i] & (1 << d1)) != 0) {
								continue;
							}
							s = graph.getState(i, d1);
							if (s.getExtra() == -1) {
								Node c = s.getTimerC();
								Node d = s.getTimerD();
								int sq1 = ((PssData) c.item).sq;
								int sq2 = ((PssData) d.item).sq;
								SapTable table = weights.layers[i].tables[SymbolInfo.stateCount[d1]];

								// For vmt 30 or 31, counterE 0 forces the move outright. counterE
								// 1 forces it only with a table distance of 1, a first timer count
								// of 1, sq2 on the color's base rank, and sq2's file above 3 for
								// vmt 30 or below 5 for vmt 31.
								if (s.getVmt() == 30 || s.getVmt() == 31) {
									if (s.getCounterE() == 0) {
										if (!tryPlace(i, d1, sq1, sq2,
										        occupied, Move.immediateFlag)) {
											break search;
										}
										needsAnother = true;
									} else if (s.getCounterE() == 1
									        && ((PssData) s.getTimerC()
									                .item).timers.count == 1
									        && table.distances[sq1][sq2] == 1
									        && Tables.rank[sq2] == Tables.baseRank[i]
									        && ((s.getVmt() == 30 && Tables.file[sq2] > 3) || (s
									                .getVmt() == 31 && Tables.file[sq2] < 5))) {
										if (!tryPlace(
										        i,
										        d1,
										        sq1,
										        sq2,
										        occupied,
										        Move.diagonalFlag)) {
											break search;
										}
										needsAnother = true;
									}
								} else if (s.getCounterE() == 1
								        && ((PssData) s.getTimerC().item).timers.count == 1
								        && table.distances[sq1][sq2] == 1) {
									if (!tryPlace(i, d1, sq1, sq2,
									        occupied, Move.immediateFlag)) {
										break search;
									}
									needsAnother = true;
								}
							}
						}

						// Same state 4 and 5 check as the first pass, but with the rank condition
						// inverted so it catches partners that did not move exactly one step
						// forward; these placements do not set needsAnother.
						s = graph.getState(i, 4);
						if (s.getCounterE() > 0) {
							int sq3 = (i == 0) ? 9 : 14;
							int ep = (i == 0) ? 25 : 30;
							PssState sqState = null;
							if ((board.chosenMask & (1L << sq3)) != 0) {
								sqState = graph.getState(i, 11);
							} else if ((board.chosenMask & (1L << ep)) != 0) {
								sqState = graph.getState(i, 9);
							}
							if (sqState != null
							        && sqState.getCounterE() == 1
							        && sqState.getExtra() < 0
							        && Tables.rank[((PssData) sqState
							                .getTimerC().item).sq]
							                + Offsets.forward[i] != Tables.rank[((PssData) sqState
							                .getTimerD().item).sq]) {
								if (!tryPlace(
								        i,
								        -1,
								        ((PssData) s.getTimerC().item).sq,
								        ((PssData) sqState.getTimerD().item).sq,
								        occupied,
								        Move.immediateFlag)) {
									break search;
								}
							}
						}
						s = graph.getState(i, 5);
						if (s.getCounterE() > 0) {
							int sq3 = (i == 0) ? 33 : 38;
							int ep = (i == 0) ? 49 : 54;
							PssState sqState = null;
							if ((board.chosenMask & (1L << sq3)) != 0) {
								sqState = graph.getState(i, 14);
							} else if ((board.chosenMask & (1L << ep)) != 0) {
								sqState = graph.getState(i, 12);
							}
							if (sqState != null
							        && sqState.getCounterE() == 1
							        && sqState.getExtra() < 0
							        && Tables.rank[((PssData) sqState
							                .getTimerC().item).sq]
							                + Offsets.forward[i] != Tables.rank[((PssData) sqState
							                .getTimerD().item).sq]) {
								if (!tryPlace(
								        i,
								        -1,
								        ((PssData) s.getTimerC().item).sq,
								        ((PssData) sqState.getTimerD().item).sq,
								        occupied,
								        Move.immediateFlag)) {
									break search;
								}
							}
						}
					}
				}
				// Both colors propagate even when the first already reported progress, because |=
				// does not short-circuit.
				needsAnother |= evaluator.propagate(0, weights.limits[0], tracker);
				needsAnother |= evaluator.propagate(1, weights.limits[1], tracker);
				if (!needsAnother) {
					return true;
				}

				// apply the lines we have so far to see
				// if more can be forced

				weights.layers[0].apply(tracker);
				weights.layers[1].apply(tracker);

				// Slack is recomputed into newRub so it can be compared with the previous limits.
				if (!computeSlack(newRub)) {
					break search;
				}

				// Unchanged slack for both colors means no further moves can be forced.
				if (newRub[0] == weights.limits[0]
				        && newRub[1] == weights.limits[1]) {
					return true;
				}

				// Pending slides are converted only for a color whose slack has just fallen from a
				// positive value to zero.
				if (newRub[0] == 0 && weights.limits[0] > 0) {
					clearPending(0);
				}
				if (newRub[1] == 0 && weights.limits[1] > 0) {
					clearPending(1);
				}

				weights.limits[0] = newRub[0];
				weights.limits[1] = newRub[1];
			}
		}

		// no solution

		return false;
	}

	/**
	 * Turns each recorded move whose piece field equals color and that carries slideFlag into an
	 * immediate one, keeping its other flags.
	 */
	private void clearPending(int color) {
		List moves = tracker.getMoves();
		for (int i = 0; i < moves.size(); i++) {
			Move testMove = (Move) moves.get(i);
			if (testMove.piece == color
			        && (testMove.flags & Move.slideFlag) != 0) {
				testMove.flags &= ~Move.slideFlag;
				testMove.flags |= Move.immediateFlag;
			}
		}
	}

	// Records a move; fails when its squares overlap an already recorded,
	// conflicting move.
	private boolean tryPlace(int color, int piece, int i, int j,
	        BitBoard mask, int immediateFlag) {
		// A negative piece marks a direct move, which is recorded but reserves no squares and sets
		// no occupied bit.
		if (piece < 0) {
			immediateFlag |= Move.directFlag;
		}

		// The move is created before the conflict test, and hasConflict skips any list entry that
		// is this same move.
		Move thisMove = tracker.createMove(color, piece, i, j, immediateFlag);
		if ((immediateFlag & Move.directFlag) == 0) {
			// bb covers both endpoints plus the squares Lines.between gives; for example, i = 3
			// and j = 5 contribute bits 8 and 32. hasConflict runs only when bb touches squares
			// already reserved.
			long bb = Lines.between[i][j] | (1L << i) | (1L << j);
			if ((bb & mask.bits) != 0 && hasConflict(thisMove)) {
				return false;
			}
			// Reservations from both colors share one mask, so overlaps between the two colors are
			// tested too.
			mask.bits |= bb;
			tracker.occupied[color] |= 1 << piece;
		}
		return true;
	}

	/**
	 * For each color, slack is the budget minus the summed step costs of the chains of states 0 to
	 * 15. A step costs the larger of the node's stored timer count and the table distance to the
	 * next node, and that value is written back, so ordinary step counts only grow. For example,
	 * budget 10 with step distances 2 and 3 and counts at 0 leaves slack 5. The method returns
	 * false as soon as a color goes below zero, leaving later entries unwritten.
	 */
	private boolean computeSlack(int[] newRub) {
		for (int i = 0; i <= 1; i++) {
			newRub[i] = board.source.budget[i];
			for (int d = 0; d < 8; d++) {
				SapTable table = weights.layers[i].tables[SymbolInfo.stateCount[d]];
				PssState s = graph.getState(i, d);
				int vmt = s.getVmt();
				Node node = s.getTimerC();
				Node nnode = s.getTimerC().getNext();
				int sum = 0;
				// vmt 24 or 25 fixes the first step's count at 1 and adds it, while 30 or 31 sets
				// it to 0; both skip that step and need at least one node after timerC.
				if (vmt == 24 || vmt == 25) {
					sum++;
					((PssData) node.item).timers.count = 1;
					node = nnode;
					nnode = nnode.getNext();
				} else if (vmt == 31 || vmt == 30) {
					((PssData) node.item).timers.count = 0;
					node = nnode;
					nnode = nnode.getNext();
				}

				// The last node's count is never updated, since it has no successor.
				for (; nnode != null; nnode = nnode.getNext()) {
					((PssData) node.item).timers.count = Math.max(
					        ((PssData) node.item).timers.count,
					        table.distances[((PssData) node.item).sq][((PssData) nnode
					                .item).sq]);
					sum += ((PssData) node.item).timers.count;
					node = nnode;
				}
				newRub[i] -= sum;
			}
			for (int d = 8; d <= 15; d++) {
				SapTable table = weights.layers[i].tables[SymbolInfo.stateCount[d]];
				PssState s = graph.getState(i, d);
				Node node = s.getTimerC();
				Node nnode = (s).getTimerC().getNext();
				int sum = 0;
				for (; nnode != null; nnode = nnode.getNext()) {
					// Once a node with polarity 2 is met, the blockSize table is used for that
					// step and every later step of this chain.
					if (((PssData) node.item).polarity == 2) {
						table = weights.layers[i].tables[SymbolInfo.blockSize[s
						        .getVmt()]];
					}
					((PssData) node.item).timers.count = Math
					        .max(((PssData) node.item).timers.count,
					                table.distances[((PssData) node.item).sq][((PssData) nnode
					                        .item).sq]);
					sum += ((PssData) node.item).timers.count;
					node = nnode;
				}
				newRub[i] -= sum;
			}
			if (newRub[i] < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the new move against every recorded move and stops at the first clash.
	 */
	private boolean hasConflict(Move nextMove) {
		List moves = tracker.getMoves();
		for (int i = 0; i < moves.size(); i++) {
			Move testMove = (Move) moves.get(i);
			if (nextMove == testMove) {
				continue;
			}
			if (conflicts(testMove, nextMove)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves can clash only if neither is direct and their kinds match or one is kind 4. Same-piece
	 * pairs of variant 0 with variant 2 or 3 are exempt when that piece's state 0 has vmt 24 or 25
	 * respectively. Pairs of different pieces are exempt when either move's state names the
	 * other's variant as extra.
	 */
	private boolean conflicts(Move m1, Move m2) {
		if ((m1.flags & Move.directFlag) != 0
		        || (m2.flags & Move.directFlag) != 0) {
			return false;
		}
		if (m1.kind != m2.kind && m1.kind != 4 && m2.kind != 4) {
			return false;
		}
		if (m1.variant == 0 && m1.piece == m2.piece) {
			if (m2.variant == 2
			        && graph.getState(m1.piece, 0).getVmt() == 24) {
				return false;
			} else if (m2.variant == 3
			        && graph.getState(m1.piece, 0).getVmt() == 25) {
				return false;
			}
		}
		if (m2.variant == 0 && m1.piece == m2.piece) {
			if (m1.variant == 2
			        && graph.getState(m2.piece, 0).getVmt() == 24) {
				return false;
			} else if (m1.variant == 3
			        && graph.getState(m2.piece, 0).getVmt() == 25) {
				return false;
			}
		}
		if (m1.piece != m2.piece && (graph.getState(m1.piece, m1.variant)
		        .getExtra() == m2.variant
		        || graph.getState(m2.piece, m2.variant).getExtra() == m1.variant)) {
			return false;
		}
		// Reaching here with mixed kinds means one move is kind 4, and its from square is tested
		// against the other move's from and to through triples. Two moves of the same non-4 kind
		// are tested through crossQuads and quads in both orders.
		if (m1.kind != m2.kind || m1.kind == 4) {
			return m1.kind == 4 ? BitBoards.triples[m2.from][m2.to][m1.from]
			        : BitBoards.triples[m1.from][m1.to][m2.from];
		}
		return BitBoards.crossQuads[m1.to][m2.from][m1.from][m2.to]
		        || BitBoards.crossQuads[m1.from][m2.to][m1.to][m2.from]
		        || BitBoards.quads[m1.from][m1.to][m2.from][m2.to]
		        || BitBoards.quads[m2.from][m2.to][m1.from][m1.to];
	}

}
