/*
 * Replays a line of play from the initial board and records every board reached, keeping an
 * ordered state list and a map from board back to its position in that list. fromEdges replays
 * existing branch lists, taking a first-side move and then, if present, the second-side move at
 * the same index. fromSequence replays a PathStack, alternating sides through Indexes.next, and
 * builds the Move records and BranchLists as it goes. join replays a sequence, then splices on the
 * states and branches of another trellis from the point where that sequence's last board occurs in
 * it. Each replay updates a per-square lookup table in step with the board, with -1 marking
 * cleared entries.
 */
package ch.alnono.nep.paths;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.trellis.Move;
import ch.alnono.cache.impl.BitBoard;
import ch.alnono.path.BranchLists;
import ch.alnono.path.PathEntry;
import ch.alnono.path.PathStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Trellis {
	/**
	 * Encode a NEPP trellis diagram
	 */

	private final Map stateIndex;
	/**
	 * Position in this list is the state index; index 0 always holds the initial board, and every
	 * applied move appends one entry.
	 */
	private final List states;
	private final BranchLists branches;

	/**
	 * The collections are kept as passed, not copied; join later appends to them directly.
	 */
	private Trellis(BranchLists branches, HashMap stateIndex, ArrayList states) {
		this.branches = branches;
		this.stateIndex = stateIndex;
		this.states = states;
	}

	public static Trellis fromEdges(BranchLists branches) {
		HashMap stateIndex;
		ArrayList states;
		int[] squares; // 64 squares a single piece is on;
		BitBoard b, state;
		Move m;
		int sq, from;
		int piece;

		stateIndex = new HashMap(128);
		states = new ArrayList(128);
		states.add(BitBoard.initialBoard());
		stateIndex.put(BitBoard.initialBoard(), Integer.valueOf(0));
		b = BitBoard.initialBoard();

		squares = new int[64];
		// The table is copied so that the updates made during the replay leave
		// RuleSet.startSquares unchanged.
		System.arraycopy(RuleSet.startSquares, 0, squares, 0, 64);

		// Each index yields one first-side state and, while second moves remain, one second-side
		// state; 3 first moves and 2 second moves give 1 + 3 + 2 = 6 states.
		for (int idx = 0; idx < branches.getFirstMoves().size(); idx++) {
			/* MT */
			m = (Move) branches.getFirstMoves().get(idx);
			sq = squares[m.getToSquare()];
			from = squares[m.getFromSquare()];
			piece = b.getPieceA(from);

			if (m.isEnPassant()) {
				// For en passant the square to clear is derived from the file of the target square
				// plus 8, not taken from the lookup table.
				sq = BoardTables.fileOf[m.getToSquare()] + 8;
			}

			// A negative lookup value means there is nothing to clear.
			if (sq >= 0) {
				b.clearSquareB(sq);
			}

			// The tagged form is used only the first time a qualifying piece reaches a square of
			// role 7; after that its flag is set and the ordinary path runs.
			if (from >= 8 && BoardTables.pieceRole[m.getToSquare()] == 7 &&
					!b.hasFlagA(from)) {
				b.setTaggedA(from, m.getToSquare());
			} else {
				boolean tog = false;
				// The two castling targets set a castle flag and move the paired table entries;
				// tog then stops the ordinary setPieceA from also running.
				if (from == 0 && piece == 32) {
					if (m.getToSquare() == 16) {
						b.setCastleFlagsA(4);
						squares[0] = -1;
						squares[24] = 2;
						tog = true;
					} else if (m.getToSquare() == 48) {
						b.setCastleFlagsA(2);
						squares[56] = -1;
						squares[40] = 3;
						tog = true;
					}
				}
				if (!tog) {
					b.setPieceA(from, m.getToSquare());
				}
			}
			// The table must track the board, or later lookups of from and sq would name the wrong
			// entries.
			squares[piece] = -1;
			squares[m.getToSquare()] = from;

			if (m.isEnPassant()) {
				squares[m.getToSquare() - 1] = -1;
			}

			// The board is copied before it is stored, because b keeps changing on later moves.
			state = b.copy();
			states.add(state);
			// A board seen twice has its map entry overwritten, so indexOf gives the later
			// position, while the list keeps both.
			stateIndex.put(state, Integer.valueOf(states.size() - 1));
			/* PSS */
			if (idx < branches.getSecondMoves().size()) {
				m = (Move) branches.getSecondMoves().get(idx);
				sq = squares[m.getToSquare()];
				from = squares[m.getFromSquare()];
				piece = b.getPieceB(from);

				if (m.isEnPassant()) {
					sq = BoardTables.fileOf[m.getToSquare()] + 8;
				}

				if (sq >= 0) {
					b.clearSquareA(sq);
				}

				if (from >= 8 && BoardTables.pieceRole[m.getToSquare()] == 0 &&
						!b.hasFlagB(from)) {
					b.setTaggedB(from, m.getToSquare());
				} else {
					boolean tog = false;
					if (from == 0 && piece == 39) {
						if (m.getToSquare() == 23) {
							b.setCastleFlagsB(4);
							squares[7] = -1;
							squares[31] = 2;
							tog = true;
						} else if (m.getToSquare() == 55) {
							b.setCastleFlagsB(2);
							squares[63] = -1;
							squares[47] = 3;
							tog = true;
						}
					}
					if (!tog) {
						b.setPieceB(from, m.getToSquare());
					}
				}

				squares[piece] = -1;
				squares[m.getToSquare()] = from;
				if (m.isEnPassant()) {
					squares[m.getToSquare() + 1] = -1;
				}

				state = b.copy();
				states.add(state);
				stateIndex.put(state, Integer.valueOf(states.size() - 1));
			}
		}
		return new Trellis(branches, stateIndex, states);
	}

	public static Trellis fromSequence(PathStack s, int[][] delta) {
		HashMap stateIndex;
		ArrayList states;
		int[] squares; // 64 squares a single piece is on;
		BitBoard b, state;
		boolean enPassant, capture;
		int piece, sq, from, i, move, promote, d, type;
		List moveMT;
		List movePSS;

		stateIndex = new HashMap(128);
		states = new ArrayList(32);
		states.add(BitBoard.initialBoard());
		stateIndex.put(BitBoard.initialBoard(), Integer.valueOf(0));
		movePSS = new ArrayList(s.depth() / 2);
		moveMT = new ArrayList(movePSS.size() + s.depth() % 2);
		b = BitBoard.initialBoard();

		squares = new int[64];
		System.arraycopy(RuleSet.startSquares, 0, squares, 0, 64);

		// d is 0 for the first side and 1 for the second; it picks both the delta row and the
		// branch.
		for (i = 0, d = 0; i < s.depth(); i++) {
			capture = false;
			promote = 0;
			PathEntry e = s.getEntry(i);
			from = squares[e.source];
			piece = Encoding.pieceCodes[e.target];

			if (d == 0) {
				/*------------------ MT -----------------*/
				sq = b.getPieceA(e.target);
				move = delta[d][e.target];
				// flagged pieces take their type from the delta table
				type = e.target >= 8 && b.hasFlagA(e.target) ? move : piece;
				enPassant = false;
				// en passant
				if (e.target >= 8 && from == -1 && type == 6 &&
						BoardTables.fileOf[b.getHighPieceA(e.target)] != BoardTables.fileOf[e.source]) {
					/* not the same file a piece moved previously */
					from = BoardTables.fileOf[e.source] + 8;
					enPassant = true;
				}
				// A non-negative lookup means an opposing square is cleared, which marks the move
				// as a capture.
				if (from >= 0) {
					b.clearSquareB(from);
					capture = true;
				}

				if (e.target >= 8 && BoardTables.pieceRole[e.source] == 7 &&
						!b.hasFlagA(e.target)) {
					b.setTaggedA(e.target, e.source);
					// promote keeps the delta value only when the tagged form applies; otherwise
					// it stays 0.
					promote = move;
				} else {
					boolean tog = false;
					if (e.target == 0 && sq == 32) {
						if (e.source == 16) {
							b.setCastleFlagsA(4);
							squares[0] = -1;
							squares[24] = 2;
							tog = true;
						} else if (e.source == 48) {
							b.setCastleFlagsA(2);
							squares[56] = -1;
							squares[40] = 3;
							tog = true;
						}
					}
					if (!tog) {
						b.setPieceA(e.target, e.source);
					}
				}

				squares[sq] = -1;
				squares[e.source] = e.target;
				if (enPassant) {
					squares[e.source - 1] = -1;
				}

				// MT move
				int attacks = b.countAttacks(0, delta[0]);
				moveMT.add(new Move(type, sq, e.source, capture, enPassant, promote, attacks));
				state = b.copy();
				states.add(state);
				stateIndex.put(state, Integer.valueOf(states.size() - 1));
			} else {
				/*------------------ PSS ------------------*/
				sq = b.getPieceB(e.target);
				move = delta[d][e.target];
				// flagged pieces take their type from the delta table
				type = e.target >= 8 && b.hasFlagB(e.target) ? move : piece;
				enPassant = false;
				// en passant
				if (e.target >= 8 && from == -1 && type == 6 &&
						BoardTables.fileOf[b.getHighPieceB(e.target)] != BoardTables.fileOf[e.source]) {
					/* not the same file a piece moved previously */
					from = BoardTables.fileOf[e.source] + 8;
					enPassant = true;
				}

				if (from >= 0) {
					b.clearSquareA(from);
					capture = true;
				}

				if (e.target >= 8 && BoardTables.pieceRole[e.source] == 0 &&
						!b.hasFlagB(e.target)) {
					b.setTaggedB(e.target, e.source);
					promote = move;
				} else {
					boolean tog = false;
					if (e.target == 0 && sq == 39) {
						if (e.source == 23) {
							b.setCastleFlagsB(4);
							squares[7] = -1;
							squares[31] = 2;
							tog = true;
						} else if (e.source == 55) {
							b.setCastleFlagsB(2);
							squares[63] = -1;
							squares[47] = 3;
							tog = true;
						}
					}
					if (!tog) {
						b.setPieceB(e.target, e.source);
					}
				}

				squares[sq] = -1;
				squares[e.source] = e.target;
				if (enPassant) {
					squares[e.source + 1] = -1;
				}

				// PSS move
				int attacks = b.countAttacks(1, delta[1]);
				movePSS.add(new Move(type, sq, e.source, capture, enPassant, promote, attacks));
				state = b.copy();
				states.add(state);
				stateIndex.put(state, Integer.valueOf(states.size() - 1));
			}
			//swap whose move it is
			d = Indexes.next[d];
		}

		// The collected moves become the branch lists of the new trellis.
		BranchLists p = new BranchLists(moveMT, movePSS);
		return new Trellis(p, stateIndex, states);
	}

	public static Trellis join(PathStack s, Trellis p, int[][] delta) {
		Trellis q = fromSequence(s, delta);
		Integer intersect;
		int index;
		Object o;

		// index is the next free state number in q, used to renumber the spliced states.
		index = q.states.size();
		// The final board of s must be present in p, since intersect is unboxed below.
		intersect = p.indexOf(q.stateAt(index - 1));

		// p's states after the match are appended as the same BitBoard objects, not copies. For
		// example, with q of 4 states and a match at p index 2, p's states 3 and up become q's
		// states 4 and up.
		for (int i = intersect.intValue() + 1; i < p.states.size(); i++) {
			o = p.stateAt(i);
			q.stateIndex.put(o, Integer.valueOf(index++));
			q.states.add(o);
		}
		// The branch tail from the matched index continues the replayed sequence.
		q.branches.append(p.branches.tail(intersect.intValue()));

		return q;
	}

	public final Integer indexOf(BitBoard board) {
		// Returns null for a board that no replay reached.
		return (Integer) this.stateIndex.get(board);
	}

	public final BitBoard stateAt(int stateID) {
		return (BitBoard) this.states.get(stateID);
	}

	public final int size() {
		// Counts distinct boards, so it can be smaller than the state list when a board repeats.
		return this.stateIndex.size();
	}

	public final BranchLists getBranches() {
		return this.branches;
	}
}
