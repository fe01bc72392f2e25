/*
 * Detects forced threats and pins in a search node and either charges extra tempi or refutes the
 * node. Each public entry point (findThreat, collectAttackers, findBlocker, findKingDanger) walks
 * the route of every piece slot for both sides and returns the first -1 or -2 that a helper
 * produces. A charge always lowers the shared per-side budget board.counts and adds the same
 * amount to the counters of the move concerned, so checks that run later see the reduced budget.
 * initialize must run before findThreat, because it prepares colorKeys and searchMask, which
 * findKingDanger reads. findBlocker refills the three attacker groups on every call, and its
 * resolve helpers read them.
 */
package ch.alnono.search;

import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.OutEdge;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.baseline.collision.search.RegisterUsage;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.chess.moves.StateFlags;

/**
 The MoveChecker analyses a node for pins and simple forced
 threats.  When a threat can be parried, the tempi needed are
 charged to the side and to the move concerned; otherwise the
 node is refuted.

 Possible results:

   0        no threat
  -2        threats parried
  -1        node is refuted by threats

 */
public final class MoveChecker {

	/**
	 * One key per side, taken from Symbol.stepA by initialize; findKingDanger skips its direct
	 * refutation when the key equals 1.
	 */
	private final int[] colorKeys;
	/**
	 * Attacker groups per side, rebuilt by findBlocker from slots 8..15; each row is ended by a
	 * null, and nine entries leave room for eight pieces plus the terminator.
	 */
	private final RouteNode[][] minorAttackers;
	private final RouteNode[][] rookAttackers;
	private final RouteNode[][] slideAttackers;
	
	/**
	 * Shared position whose counts array is the per-side tempo budget; every successful charge in
	 * this class decrements it.
	 */
	private final Position board;
	private final AttackLookup context;
	/**
	 * Set by initialize; findKingDanger ignores incoming edges whose mask shares no bit with it.
	 */
	private int searchMask;
	/**
	 * Prepared for each side in findThreat; its usage table decides whether scanLine looks at a
	 * file at all.
	 */
	private final RegisterUsage moveSink;

	/**
	 * Only allocates state; colorKeys and searchMask stay zero until initialize is called.
	 */
	public MoveChecker(Position board, AttackLookup ctx, RegisterUsage moveSink) {
		this.colorKeys = new int[2];
		this.board = board;
		this.context = ctx;
		this.moveSink = moveSink;
		this.minorAttackers = new RouteNode[2][9];
		this.rookAttackers = new RouteNode[2][9];
		this.slideAttackers = new RouteNode[2][9];
	}

	/**
	 * Stores the flags and fills colorKeys from the code of path state (side, 0) for both sides.
	 */
	public final void initialize(int searchFlags) {
		this.searchMask = searchFlags;
		this.colorKeys[0] = Symbol.stepA[board.info.pathState(0, 0).code()];
		this.colorKeys[1] = Symbol.stepA[board.info.pathState(1, 0).code()];
	}

	/**
	 * Sides are processed in order 0 then 1, and the checks within a side in the order written, so
	 * a refutation or charge found for side 0 prevents any check of side 1. The double-push pair
	 * runs only when the side has no budget left.
	 */
	public final int findThreat() {
		int threat;
		for (int side = 0; side <= 1; side++) {
			// Must precede scanLine, which reads moveSink.usage for this side.
			this.moveSink.prepare(side);
			
			if ((threat = this.scanLine(side, 0, 2)) == -1 || threat == -2) {
				return threat;
			}
			if ((threat = this.scanLine(side, 7, 3)) == -1 || threat == -2) {
				return threat;
			}
			if ((threat = this.scanLine(side, 3, 1)) == -1 || threat == -2) {
				return threat;
			}
			if ((threat = this.scanDiagonal(side, 0, 2)) == -1 || threat == -2) {
				return threat;
			}
			if ((threat = this.scanDiagonal(side, 7, 3)) == -1 || threat == -2) {
				return threat;
			}

			if (board.counts[side] == 0) {
				// the second group is only examined when the first finds nothing
				threat = checkDoublePush(side, 8, 9, 6);
				if (threat == 0) {
					threat = this.checkDoublePush(side, 15, 14, 7);
				}
				if (threat == -1 || threat == -2) {
					return threat;
				}
			}
		}
		return 0;
	}

	/**
	 * Looks for an opponent route on the given file whose second move returns to the first square
	 * (a pin case) or moves elsewhere (a recapture case). Returns 0 when the usage entry is zero,
	 * when any of the 0x27 flag bits is set on the opponent's first-move counters, or when there
	 * is no second move on the file sqType.
	 */
	private int scanLine(int side, int sqType, int piece) {
		if (this.moveSink.usage[side][sqType] == 0) {
			return 0;
		}

		int opSide = BoardConstants.opposite[side];
		RouteNode opSphere = board.squares[opSide][piece];

		Node<SppNode> opMove = opSphere.first();
		if ((opMove.value.cookingState.counters.flags & 0x27) != 0) {
			return 0;
		}

		Node<SppNode> sqCheckNode = opMove.next();
		if (sqCheckNode == null ||
				Squares.fileOf[sqCheckNode.value.toSq] != sqType) {
			return 0;
		}
		
		// Same destination twice: only a pin can refute here, and only when the opponent has at
		// most one tempo; this branch never charges.
		if (sqCheckNode.value.toSq == opMove.value.toSq) {
			if (board.counts[opSide] <= 1) {
				RouteNode blocker;
				// first() == last() means the blocker route holds a single node; piece 2 is paired
				// with slot 6 and piece 3 with slot 7.
				if (piece == 2 && (blocker = board.squares[opSide][6]).first() == blocker.last()
					 && this.scanPin(side, sqType) == -1) {
					return -1;
				}
				if (piece == 3 && (blocker = board.squares[opSide][7]).first() == blocker.last()
					 && this.scanPin(side, sqType) == -1) {
					return -1;
				}
			}
		} else {
			int sqCtrl = 0;
			// Only guards whose slot now holds a different piece, originally standing on the same
			// file, are tried; the first one with a positive recapture result decides the outcome.
			for (int j = 8; j <= 15; j++) {
				RouteNode guardSphere = board.squares[side][j];
				if (guardSphere.pieceIndex() == j) {
					continue;
				}
				if (Squares.fileOf[PieceTable.pieces[side][guardSphere.pieceIndex()].suffix] != sqType) {
					continue;
				}

				if ((sqCtrl = this.checkRecapture(opSphere, guardSphere)) > 0) {
					// cost is capped unless the move is already a certain win
					if (opMove.next().value.lowerBound < 2147483547) {
						if (opMove.next().value.lowerBound > 0 && sqCtrl >= 2) {
							sqCtrl = 2;
						} else {
							sqCtrl = 1;
						}
					}

					// A short budget refutes without changing it; otherwise, e.g., a budget of 3
					// and a cost of 2 leave 1, and -2 is returned.
					if (board.counts[opSide] < sqCtrl) {
						return -1;
					} else {
						board.counts[opSide] -= sqCtrl;
						opMove.value.cookingState.counters.addCost(sqCtrl);
						return -2;
					}
				}
			}
		}
		return 0;
	}

	/*
	 *  Returns -1 when no move of the pieces on the given file reaches a
	 *  capture before the line is closed, 0 otherwise.
	 */
	private int scanPin(int side, int sq) {
		int sqPiece = Symbol.group8[sq];
		RouteNode sphere = board.squares[side][sqPiece];
		Node<SppNode> sppMove;

		// Walks back from head on this side's piece for the file; a route with no capture in that
		// part cannot open the line, so the node is refuted.
		if (sphere.head != null && Squares.fileOf[sphere.head.value.toSq] == sq) {
			boolean notBlocked = false;
			for (sppMove = sphere.head; sppMove != null; sppMove = sppMove.previous()) {
				if (sppMove.value.hitPiece >= 0) {
					notBlocked = true;
					break;
				}
			}
			if (!notBlocked) {
				return -1;
			}
		}

		int opSide = BoardConstants.opposite[side];
		RouteNode opSphere = board.squares[opSide][sqPiece];
		// A link index below 8 means the opponent's file piece is not tied to one of slots 8..15,
		// so no second pin is tested.
		if (opSphere.linkIndex() < 8) {
			return 0;
		}
		boolean unblocked = false;
		// Any capture on the opponent's route clears the pin.
		for (sppMove = opSphere.first(); sppMove != null; ) {
			if (sppMove.value.hitPiece >= 0) {
				unblocked = true;
				break;
			}
			sppMove = sppMove.next();
		}
		if (unblocked) {
			return 0;
		}

		sphere = board.squares[side][opSphere.linkIndex()];
		if (sphere.head != null && Squares.fileOf[sphere.head.value.toSq] == sq) {
			boolean notBlocked = false;
			// The backward walk stops at a move that captures sqPiece itself, so that capture does
			// not count as opening the line.
			for (sppMove = sphere.head; sppMove != null && sppMove.value.hitPiece != sqPiece; sppMove = sppMove.previous()) {
				if (sppMove.value.hitPiece >= 0) {
					notBlocked = true;
					break;
				}
			}
			if (!notBlocked) {
				return -1;
			}
		}
		return 0;
	}

	/*
	 *  Check for recaptures, either of a defended or undefended piece.
	 */
	private int checkRecapture(RouteNode opSphere, RouteNode guardSphere) {
		// s holds the lengthsB class of the last side captured into; 6 is the starting class and
		// blocks neither budget rule below.
		int s = 6;

		int checkFile = Squares.fileOf[opSphere.first().value.toSq];
		Node<SppNode> opMove = opSphere.first().next();

		// The checking square
		int sqCheck = opMove.value.toSq;

		// The guard's colour
		int gType = guardSphere.first().value.color;

		Node<SppNode> guard = guardSphere.head.previous();
		// sqCapt starts as the colour of the move before head and flips at each capture, so it
		// always names the side whose route is being walked.
		int sqCapt = guard.value.color;
		int checkRank = Squares.rankOf[sqCheck];
		// Decides between three walks: check square on the guard colour's first or second rank,
		// guarded, or unguarded.
		boolean sqOnBank = false;
		if (Squares.rankOf[sqCheck] == Layout.firstRank[gType]
		    || Squares.rankOf[sqCheck] == Layout.secondRank[gType]) {
			sqOnBank = true;
		}

		if (!sqOnBank) {
			boolean guarded = false;
			// Guarded means the opponent route is unlinked and the checking move is its last move.
			if (opSphere.linkIndex() < 0 && opMove.next() == null) {
				guarded = true;
			}

			// The colour of the opponent's first move chooses the rank direction: for 0 the guard
			// must stand at or above checkRank, for 1 at or below it.
			int opMoveCount = opSphere.first().value.color;
			if (guarded) {
				boolean gained = false;
				while (guard != null) {
					// A capture jumps to the end of the captured piece's route on the other side;
					// the walk stops when that piece's lengthsB is not 6 and its side has 2 or
					// more tempi.
					if (guard.value.hitPiece >= 0) {
						sqCapt = BoardConstants.opposite[sqCapt];
						RouteNode newSphere = board.squares[sqCapt][guard.value.hitPiece];
						if ((s = Symbol.lengthsB[newSphere.pieceIndex()]) != 6 && board.counts[sqCapt] >= 2) {
							return gained ? 1 : 0;
						}
						guard = newSphere.last();
						continue;
					}

					// Reaching the route start on the file's own slot yields 2, or the MaskTable
					// classification when the checking move has typeIndex 1.
					if (guard.previous() == null) {
						if (guard.value.typeIndex == Symbol.group8[checkFile]) {
							if (opMove.value.typeIndex == 1) {
								return MaskTable.classify(board, opMove);
							}
							return 2;
						}
						return gained ? 1 : 0;
					}

					guard = guard.previous();
					// In the guarded walk, steps on the check file are tolerated and only record
					// whether one stood on the right side of checkRank; e.g. opMoveCount 0 and
					// checkRank 3 set gained at rank 4 but not at rank 2.
					if (Squares.fileOf[guard.value.toSq] == checkFile
							&& (s != 2 || board.counts[sqCapt] <= 0)
							&& (s != 3 || board.counts[sqCapt] <= 1)) {
						gained |= opMoveCount == 0 && Squares.rankOf[guard.value.toSq] >= checkRank
								|| opMoveCount == 1 && Squares.rankOf[guard.value.toSq] <= checkRank;
						continue;
					}
					return gained ? 1 : 0;
				}
			} else {
				// The unguarded walk is strict: leaving the file, breaking a budget rule or
				// standing beyond checkRank returns 0 at once.
				while (guard != null) {
					if (guard.value.hitPiece >= 0) {
						sqCapt = BoardConstants.opposite[sqCapt];
						RouteNode newSphere = board.squares[sqCapt][guard.value.hitPiece];
						if ((s = Symbol.lengthsB[newSphere.pieceIndex()]) != 6 && board.counts[sqCapt] >= 2) {
							return 0;
						}
						guard = newSphere.last();
						continue;
					}

					if (guard.previous() == null) {
						if (guard.value.typeIndex == Symbol.group8[checkFile]
						    && sqCapt == opMoveCount) {
							if (opMove.value.typeIndex == 1) {
								return MaskTable.classify(board, opMove);
							}
							return 2;
						}
						return 0;
					}

					guard = guard.previous();
					if (Squares.fileOf[guard.value.toSq] != checkFile) {
						return 0;
					}

					if ((s == 2 && board.counts[sqCapt] > 0)
					    || (s == 3 && board.counts[sqCapt] > 1)) {
						return 0;
					}

					if (opMoveCount == 0 && Squares.rankOf[guard.value.toSq] > checkRank) {
						return 0;
					}
					if (opMoveCount == 1 && Squares.rankOf[guard.value.toSq] < checkRank) {
						return 0;
					}
				}
			}
		} else {
			while (guard != null) {
				if (guard.value.hitPiece >= 0) {
					sqCapt = BoardConstants.opposite[sqCapt];
					RouteNode newSphere = board.squares[sqCapt][guard.value.hitPiece];
					if ((s = Symbol.lengthsB[newSphere.pieceIndex()]) != 6 && board.counts[sqCapt] >= 2) {
						return 0;
					}
					guard = newSphere.last();
					continue;
				}

				if (guard.previous() == null) {
					if (guard.value.typeIndex == Symbol.group8[checkFile]) {
						// For check squares 25 and 30, the result drops to 1 when the occupancy
						// bits under the mask differ from the given pattern.
						if (opMove.value.toSq == 25 && (board.config.occupancy & 0x4000400000L) != 274882101248L
								|| opMove.value.toSq == 30 && (board.config.occupancy & 0x200020000L) != 8590065664L) {
							return 1;
						}
						return 2;
					}
					return 0;
				}

				guard = guard.previous();
				if (Squares.fileOf[guard.value.toSq] != checkFile
						|| s == 2 && board.counts[sqCapt] > 0
						|| s == 3 && board.counts[sqCapt] > 1) {
					return 0;
				}
			}
		}

		// Reached when the walk begins or continues with no node.
		return 0;
	}

	/**
	 * Tests whether the opponent's piece for lowPiece is caught by this side's linked piece
	 * capturing highPiece and then that piece, and whether the opponent can still defend in time;
	 * returns only 0 or -1 and never charges.
	 */
	private int scanDiagonal(int side, int lowPiece, int highPiece) {
		int opSide = BoardConstants.opposite[side];
		int sq = Symbol.group8[lowPiece];
		RouteNode opSphere = board.squares[opSide][sq];

		SppNode sppSave = opSphere.first().value;
		// Example: first square 12 and last square 13 give a difference of 1 and pass, and 12 to
		// 28 gives 16 and returns 0; a difference of exactly 2 passes only with a double step.
		int sqDiff = Math.abs(sppSave.toSq - opSphere.last().value.toSq);
		
		if (opSphere.linkIndex() < 8||
			opSphere.level > 1 || (sqDiff > 1 && sqDiff != 2 || sqDiff == 2 && !opSphere.hasDoubleStep())) {
			return 0;
		}

		RouteNode sphere = board.squares[side][opSphere.linkIndex()];
		Node<SppNode> sppMove = sphere.first().next();
		int sqCtrl = 0;
		// sqCtrl reaches 2 only when highPiece is captured first and sq after it; a second
		// highPiece capture, or any kind-2 move before the sq capture, returns 0.
		while (sppMove != null) {
			if (sppMove.value.hitPiece == highPiece) {
				if (sqCtrl != 0) {
					return 0;
				} else {
					sqCtrl++;
				}
			}
			else if (sppMove.value.hitPiece == sq) {
				if (sqCtrl == 1) sqCtrl++;
				break;
			}
			if (sppMove.value.kind == 2) {
				return 0;
			}
			sppMove = sppMove.next();
		}

		if (sqCtrl == 2) {
			sphere = board.squares[opSide][highPiece];
			// The opponent's highPiece slot must still hold that piece.
			if (sphere.pieceIndex() != highPiece) {
				return 0;
			}
			sppMove = sphere.first();
			int tempi = 0;
			int sqDef = -1;
			while (sppMove != null) {
				tempi += sppMove.value.tempi;
				sppMove = sppMove.next();
				// The tempi of each move are summed up to the first following move whose lower
				// bound marks it as certain; that move's square becomes the target of the search.
				// If no such move exists, there is no target and no threat.
				if (sppMove != null && sppMove.value.lowerBound >= 2147483547) {
					sqDef = sppMove.value.toSq;
					break;
				}
			}
			if (sqDef < 0) {
				return 0;
			}
			
			AttackPosition pos = board.generators[opSide].attackPositions[3];
			int posKey = PieceTable.pieces[opSide][highPiece].text;
			// Level 0 searches with the first move's cost bits and the pinned piece's square set;
			// otherwise the check square is the last square, shifted one forward step when the
			// route has a double step.
			if (opSphere.level == 0) {
				PssCounters cnts = sphere.first().value.cookingState.counters;
				long occ = cnts.primaryCost.bits;
				long extra = cnts.secondaryCost.bits;
				sqCtrl = pos.searchAt(posKey, sqDef, occ | 1L << sppSave.toSq, false, extra, tempi);
			} else {
				int sqCheck = (opSphere.hasDoubleStep() ? Layout.forwardStep[side] : 0) + opSphere.last().value.toSq;
				sqCtrl = pos.search(posKey, sqDef, false, sppSave.color, sppSave.typeIndex, sppSave.toSq, sqCheck, true);
			}

			// Example: a search result of 5, with 3 tempi and an opponent budget of 1, gives 1 <
			// 2, so the node is refuted.
			if (board.counts[opSide] < sqCtrl - tempi) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Finds level-1 pieces in slots 1..5, linked to slots 8..15, with countA 1, whose destination
	 * is not on their second rank and whose capture is the second or third move of the linked
	 * opponent route. For destinations in the forward half, it looks up the piece that reaches
	 * them and lets resolveWith decide.
	 */
	public final int collectAttackers() {
		int result;
		for (int side = 0; side <= 1; side++) {
			for (int sink = 1; sink <= 5; sink++) {
				RouteNode sphere = board.squares[side][sink];
				int toSq = sphere.last().value.toSq;
				if (sphere.level == 1 && sphere.linkIndex() >= 8 &&
					 sphere.first().value.cookingState.counters.countA == 1 && Squares.rankOf[toSq] != Layout.secondRank[side]) {

					int opSide = BoardConstants.opposite[side];
					RouteNode opSphere = board.squares[opSide][sphere.linkIndex()];
					Node<SppNode> sppMove = opSphere.first().next();
					if (sppMove.value.hitPiece != sink && sppMove.next().value.hitPiece != sink) {
						continue;
					} 

					if ((Squares.rankOf[toSq] >= 4 && side == 0) ||
					    (Squares.rankOf[toSq] <= 3 && side == 1)) {
						// Same file: the attacker is the side's file piece, and its first capture
						// or first move onto the target's rank must capture a piece from slots
						// 1..5.
						if (Squares.fileOf[toSq] == Squares.fileOf[sphere.first().value.toSq]) {
							int sqCheck = Squares.fileOf[toSq];
							int sq = Symbol.group8[sqCheck];
							RouteNode fileSphere = board.squares[side][sq];
							sppMove = fileSphere.first().next();

							// first capture, or first move on the target's rank
							while (sppMove != null && sppMove.value.hitPiece < 0
									&& Squares.rankOf[sppMove.value.toSq] != Squares.rankOf[toSq]) {
								sppMove = sppMove.next();
							}
							if (sppMove == null) {
								continue;
							}
							if (sppMove.value.hitPiece <= 0 || sppMove.value.hitPiece > 5) {
								continue;
							}

							if ((result = this.resolveWith(sppMove.value.hitPiece, side, opSphere, sphere)) == -1 ||
									result == -2) {
								return result;
							}
						} else {
							// Different file: the neighbouring file toward the target is used,
							// e.g. start file 3 and target file 5 give dir +1 and group8[4]; its
							// second move must capture a piece from slots 0..5.
							int tSq = sphere.first().value.toSq;
							int f = Squares.fileOf[tSq];
							int dir = Squares.fileOf[tSq] > Squares.fileOf[toSq] ? -1 : 1;
							int sq = Symbol.group8[f + dir];
							RouteNode fileSphere = board.squares[side][sq];
							sppMove = fileSphere.first().next();
							
							if (sppMove == null) {
								continue;
							} 
							int piece = sppMove.value.hitPiece;
							if (piece < 0 || piece > 5) {
								continue;
							}

							if ((result = this.resolveWith(piece, side, opSphere, sphere)) == -1 ||
									result == -2) {
								return result;
							}
						}
					}
				}
			}
		}
		return 0;
	}
		
	/**
	 * Asks whether the opponent's piece can travel from its first square to its last one in time;
	 * results of 62 or more charge this side one or two tempi on sphere's counters.
	 */
	private int resolveWith(int piece, int side, RouteNode newSphere, RouteNode sphere) {
		int opSide = BoardConstants.opposite[side];
		int result = 0;

		RouteNode guard = board.squares[opSide][piece];
		AttackPosition iff = board.generators[opSide].attackPositions[Symbol.lengthsA[piece]];
		SppNode sppGuard = guard.first().value;
		int fromSq = sppGuard.toSq;
		long mask = sppGuard.cookingState.counters.primaryCost.bits;
		long extra = sppGuard.cookingState.counters.secondaryCost.bits;
		int opSq = guard.last().value.toSq;
		boolean changesTempi = false;
		// When the linked route captures the piece given by Symbol.levels for sphere, the piece's
		// start square is added to the occupancy, and the search uses the table distance as its
		// tempo count.
		if (newSphere.first().next().value.hitPiece == Symbol.levels[sphere.pieceIndex()]) {
			changesTempi = true;
		}
		boolean undefended = false;
		if (guard.linkIndex() < 0) {
			undefended = true;
		}
		
		if (changesTempi) {
			int occSq = newSphere.first().value.toSq;
			long occ = 1L << occSq;
			// pinBitMasks is zero except at eight squares, so only those squares can add a second
			// occupied square, taken from the unlinked opponent piece in the pinShifts slot.
			if ((board.config.occupancy & pinBitMasks[occSq]) != 0L) {
				RouteNode pinned = board.squares[opSide][pinShifts[occSq]];
				if (pinned.linkIndex() < 0) {
					occ |= 1L << pinned.first().value.toSq;
				}
			}
			result = iff.searchAt(fromSq, opSq, mask | occ, undefended, extra, iff.distances[fromSq][opSq]);
		} else {
			result = iff.search(fromSq, opSq, undefended, opSide, Symbol.levels[newSphere.pieceIndex()],
					newSphere.first().value.toSq, newSphere.first().next().value.toSq, true);
		}
		
		if (result >= 62) {
			// The cost is 1 only for piece 1 whose last square is not on the opponent's third
			// rank, otherwise 2.
			int sqDef = sphere.pieceIndex() == 1 &&
					Squares.rankOf[sphere.last().value.toSq] != Layout.thirdRank[opSide] ? 1 : 2;
			return applyCost(side, sphere.first().value.cookingState.counters, sqDef);
		}
		return 0;
	}

	/**
	 * Example: a budget of 1 and a cost of 2 return -1 and change nothing; a budget of 3 becomes
	 * 1, the counters gain 2, and -2 is returned.
	 */
	private int applyCost(int side, PssCounters cnts, int sqDef) {
		if (board.counts[side] < sqDef) {
			return -1;
		} else {
			cnts.addCost(sqDef);
			board.counts[side] -= sqDef;
			return -2;
		}
	}

	/*
	 *  Sort the pieces into attacker groups, then check the path moves of
	 *  the pieces on level 1 against them.
	 */
	public final int findBlocker() {
		for (int side = 0; side <= 1; side++) {
			int m = 0;
			int b = 0;
			int r = 0;
			// lengthsB class 2 joins both the minor and rook groups, 3 only minor, 4 only rook, 5
			// only slide; other classes join none.
			for (int sq = 8; sq <= 15; sq++) {
				int test = Symbol.lengthsB[board.squares[side][sq].pieceIndex()];
				if (test == 2) {
					minorAttackers[side][m++] = board.squares[side][sq];
					rookAttackers[side][b++] = board.squares[side][sq];
				} else if (test == 3) {
					minorAttackers[side][m++] = board.squares[side][sq];
				} else if (test == 4) {
					rookAttackers[side][b++] = board.squares[side][sq];
				} else if (test == 5) {
					slideAttackers[side][r++] = board.squares[side][sq];
				}
			}

			slideAttackers[side][r] = null;
			rookAttackers[side][b] = null;
			minorAttackers[side][m] = null;
		}
		
		int t;
		// Only level-1 pieces in slots 0..7 are tested, and only when their first move costs one
		// tempo, the path has no check index, countA is 1, the code is at most 15 and none of the
		// 0x27 flag bits is set.
		for (int side = 0; side <= 1; side++) {
			for (int fType = 0; fType < 8; fType++) {
				RouteNode sphere = board.squares[side][fType];
				if (sphere.level != 1) {
					continue;
				}
				
				PathState pathMoves = board.info.pathState(side, fType);
				PssNode pathMove = (PssNode) pathMoves.fromNode().value;
				
				if (sphere.first().value.tempi == 1
				    && pathMoves.checkIndex() < 0) {
					if (pathMove.state.countA == 1
					    && pathMoves.code() <= 15
					    && (pathMove.state.flags & 0x27) == 0) {
						// Slots 6 and 7 use the slide group; 2 and 3 the minor group plus the pair
						// test; 4 and 5 the rook group; 0 and 1 the minor group when start and end
						// share a straight line, otherwise the rook group.
						if (fType != 6 && fType != 7) {
							if (fType == 2 || fType == 3) {

								if ((t = this.resolveMinor(pathMoves)) == -2 || t == -1) {
									return t;
								}
								
								// The pair test runs only when the cell flag for this side and
								// slot is set and the path does not end on the second rank.
								if ((board.config.cellInfo.cellFlags &
										StateFlags.cellMasks[side][fType]) != 0 &&
										Squares.rankOf[((PssNode) pathMoves.toNode().value).square]
										!= Layout.secondRank[side]) {
									int gkSide = pathMoves.side();
									int pairType = pathMoves.pathType();
									int gkType = pairType == 2 ? 9 : 14;
									int pairResult = 0;
									RouteNode trap = board.squares[gkSide][gkType];
									// The trap route must be unlinked and consist of exactly one
									// forward step.
									if (trap.linkIndex() < 0
											&& trap.first().value.toSq + Layout.forwardStep[gkSide]
											== trap.last().value.toSq && trap.first().next() == trap.last()) {
										search_pair_guard:
										for (int testSide = 0; testSide <= 1; testSide++) {
											for (int testType = 0; testType <= 1; testType++) {
												int sqTest = Symbol.pairSet[testType];
												if (sqTest == pairType && testSide == gkSide) {
													continue;
												}
												RouteNode testSphere = this.board.squares[testSide][sqTest];
												if (testSphere.first() == testSphere.last()) {
													continue;
												}
												
												if ((pairResult = this.resolvePair(pathMoves, testSphere, trap)) != 0) {
													break search_pair_guard;
												}
											}

											for (int testType = 8; testType <= 15; testType++) {
												RouteNode testSphere = this.board.squares[testSide][testType];

												if (Symbol.lengthsB[testSphere.pieceIndex()] == 3) {
													if ((pairResult = this.resolvePair(pathMoves, testSphere, trap)) != 0) {
														break search_pair_guard;
													}
												}
											}

										}
									}
									if (pairResult != 0) {
										return pairResult;
									}
								}
								
							} else if (fType == 4 || fType == 5) {
								if ((t = this.resolveAttack(pathMoves)) == -2 || t == -1) {
									return t;
								}

							} else if ((RayAttacks.straightLines[((PssNode) pathMoves.fromNode().value).square] &
									(1L << ((PssNode) pathMoves.toNode().value).square)) != 0) {

								if ((t = this.resolveMinor(pathMoves)) == -2 || t == -1) {
									return t;
								}

							} else if ((t = this.resolveAttack(pathMoves)) == -2 || t == -1) {
								return t;
							}
						} else if ((t = this.resolveSlide(pathMoves)) == -2 || t == -1) {
							return t;
						}
					}
				}
			}
		}
		return 0;
	}

	/*
	 *Resolve threats from pieces 4 and 5 and from the rook attackers.
	 */
	private int resolveAttack(PathState moveChain) {
		for (int side = 0; side <= 1; side++) {
			int t;
			if ((t = this.resolveSingle(moveChain, this.board.squares[side][4])) != 0) {
				return t;
			}
			if ((t = this.resolveSingle(moveChain, this.board.squares[side][5])) != 0) {
				return t;
			}
			for (int j = 0; j < this.rookAttackers[side].length
					&& this.rookAttackers[side][j] != null; j++) {
				if ((t = this.resolveSingle(moveChain, this.rookAttackers[side][j])) != 0) {
					return t;
				}
			}
		}
		return 0;
	}

	/*
	 *Resolve threats from pieces 2 and 3 (when on their own index) and from the minor attackers.
	 */
	private int resolveMinor(PathState moveChain) {
		// Slots 2 and 3 are used only while they still hold their own piece; the minor group
		// follows.
		for (int side = 0; side <= 1; side++) {
			int t;
			RouteNode guard = this.board.squares[side][2];
			if (guard.pieceIndex() == 2 &&
					(t = this.resolveSingle(moveChain, guard)) != 0) {
				return t;
			}
			guard = this.board.squares[side][3];
			if (guard.pieceIndex() == 3 &&
					(t = this.resolveSingle(moveChain, guard)) != 0) {
				return t;
			}
			for (int j = 0; j < this.minorAttackers[side].length &&
					this.minorAttackers[side][j] != null; j++) {
				if ((t = this.resolveSingle(moveChain, this.minorAttackers[side][j])) != 0) {
					return t;
				}
			}
		}
		return 0;
	}

	/*
	 *Resolve threats from pieces 6 and 7 and from the sliding attackers.
	 */
	private int resolveSlide(PathState moveChain) {
		// Slots 6 and 7 are tested without an own-piece check, followed by the slide group.
		for (int side = 0; side <= 1; side++) {
			int t;
			if ((t = this.resolveSingle(moveChain, this.board.squares[side][6])) != 0) {
				return t;
			}
			if ((t = this.resolveSingle(moveChain, this.board.squares[side][7])) != 0) {
				return t;
			}
			for (int j = 0; j < this.slideAttackers[side].length
					&& this.slideAttackers[side][j] != null; j++) {
				if ((t = this.resolveSingle(moveChain, this.slideAttackers[side][j])) != 0) {
					return t;
				}
			}
		}
		return 0;
	}

	/*
	 *Charge one tempo when the test piece reaches its target neither with the
	 *path start and trap squares occupied nor with the path end occupied.
	 */
	private int resolvePair(PathState moveChain, RouteNode test, RouteNode trap) {
		// Only a test piece that ends on the path side's second rank can matter.
		int testSq = test.last().value.toSq;
		if (Squares.rankOf[testSq] != Layout.secondRank[moveChain.side()]) {
			return 0;
		}

		int occSq = trap.first().value.toSq;
		int sqPS = ((PssNode)moveChain.fromNode().value).square;
		int sqPS2 = ((PssNode)moveChain.toNode().value).square;
		int startSq = test.first().value.toSq;

		AttackPosition iff = this.board.generators[test.first().value.color].attackPositions[3];
		long mask = 1L << sqPS | 1L << occSq;
		// Both searches are run with a one-tempo limit; occSq and sqPS2 are reused to hold the two
		// results.
		occSq = iff.searchAt(startSq, testSq, mask, false, 0L, 1);

		mask = 1L << sqPS2;
		sqPS2 = iff.searchAt(startSq, testSq, mask, false, 0L, 1);

		// A charge needs both searches to reach 62 or more.
		if (occSq < 62 || sqPS2 < 62) {
			return 0;
		}
		return applyTempo(moveChain, 1);
	}

	/*
	 *Resolve the threat of a single guard against the path of moveChain.
	 *Walks the guard's moves until one of them covers the start or end
	 *square of the path.
	 */
	private int resolveSingle(PathState moveChain, RouteNode guard) {
		// The walk starts at head when one exists; the last move of the route is never tested,
		// because the loop needs a next move.
		int side = moveChain.side();
		AttackPosition iff;
		Node<SppNode> sppMove = guard.head != null ? guard.head : guard.first();
		int guardSide = sppMove.value.color;

		// A guard of the path's own side with the same type as the path cannot threaten it.
		if (guardSide == side && moveChain.pathType() == guard.first().value.typeIndex) {
			return 0;
		}

		int pathMoveSq = ((PssNode) moveChain.fromNode().value).square;
		int sqPS2 = ((PssNode) moveChain.toNode().value).square;

		while (sppMove != null && sppMove.next() != null) {
			if (sppMove.value.lowerBound >= 2147483547) {
				// A certain move landing on the path start charges the path if it or a later
				// certain move reaches the path end directly or through its occupancy entry;
				// otherwise the guard is harmless.
				if (sppMove.value.toSq == pathMoveSq) {
					while (sppMove != null) {
						if (sppMove.value.lowerBound >= 2147483547) {
							long occ = sppMove.value.stateC.entries[context.slotIndex(guardSide,
									sppMove.value.lowerBound)].bits;
							if (sppMove.value.toSq == sqPS2 || (occ & (1L << sqPS2)) != 0) {
								return costOf(moveChain);
							}
						}
						sppMove = sppMove.next();
					}
					return 0;
				}

				// The occupancy entry is picked by context.slotIndex from the guard side and the
				// lower bound.
				long occ = sppMove.value.stateC.entries[context.slotIndex(guardSide, sppMove.value.lowerBound)].bits;
				if ((occ & (1L << pathMoveSq | 1L << sqPS2)) != 0) {
					int sqCheck;
					// Kinds 2 and 3 choose the attack table by lengthsB, other kinds by lengthsA.
					if (sppMove.value.kind == 2 || sppMove.value.kind == 3) {
						sqCheck = Symbol.lengthsB[guard.pieceIndex()];
					} else {
						sqCheck = Symbol.lengthsA[guard.pieceIndex()];
					}

					iff = this.board.generators[guardSide].attackPositions[sqCheck];
					boolean unblocked = false;
					if (guard.linkIndex() < 0 && sppMove.next() == null) {
						unblocked = true;
					}

					Node<SppNode> moveBlocked = findForcing(sppMove);

					if (moveBlocked != null) {
						int sq = iff.search(sppMove.value.toSq, moveBlocked.value.toSq, unblocked,
								moveChain.side(), moveChain.pathType(), pathMoveSq, sqPS2,
								true);
						sqCheck = 0;
						Node<SppNode> tempN = sppMove;

						// Sums the tempi from this move up to the forcing move; example: a search
						// result of 4, tempi 2 and a guard budget of 1 charge the path.
						while (tempN != moveBlocked) {
							sqCheck += tempN.value.tempi;
							tempN = tempN.next();
						}

						if (this.board.counts[guardSide] < sq - sqCheck) {
							return costOf(moveChain);
						}
					}
					return 0;
				}
			}
			sppMove = sppMove.next();
		}
		return 0;
	}

	private int costOf(PathState moveChain) {
		// The cost comes from depthCost and goes to the path's side.
		return applyTempo(moveChain, depthCost(moveChain));
	}

	/**
	 * Same rule as applyCost, but the cost is added to the state of the path's start node.
	 */
	private int applyTempo(PathState moveChain, int sqDef) {
		int side = moveChain.side();
		if (board.counts[side] < sqDef) {
			return -1;
		}
		board.counts[side] -= sqDef;
		((PssNode) moveChain.fromNode().value).state.addCost(sqDef);
		return -2;

	}

	/*
	 *Number of tempi charged for a threatened path: 2 for path types 6 and 7,
	 *and for type 0 when the target square's mask is fully occupied; else 1.
	 */
	private int depthCost(PathState moveChain) {
		int sq = ((PssNode) moveChain.toNode().value).square;
		int side = moveChain.side();
		int maskLen = moveChain.pathType();
		int backRank = Layout.firstRank[side];
		int forward = Layout.secondRank[side];

		// Type 0 tests five target squares taken from Squares.castleSquares, each with its own
		// per-side mask; all mask bits must be set in the occupancy to cost 2.
		switch (maskLen) {
		case 0:
			if (sq == Squares.castleSquares[forward][3]) {
				if ((this.board.config.occupancy &
						rookPathMasksA[side]) == rookPathMasksA[side]) {
					return 2;
				} else {
					return 1;
				}
			} else if (sq == Squares.castleSquares[forward][5]) {
				if ((this.board.config.occupancy &
						rookPathMasksB[side]) == rookPathMasksB[side]) {
					return 2;
				}
				return 1;
			} else if (sq == Squares.castleSquares[backRank][3]) {
				if ((this.board.config.occupancy &
						rookPathMasksC[side]) == rookPathMasksC[side]) {
					return 2;
				}
				return 1;
			} else if (sq == Squares.castleSquares[backRank][4]) {
				if ((this.board.config.occupancy & rookPathMasksD[side]) == rookPathMasksD[side]) {
					return 2;
				} else {
					return 1;
				}
			} else if (sq == Squares.castleSquares[backRank][5]) {
				if ((this.board.config.occupancy & rookPathMasksE[side]) == rookPathMasksE[side]) {
					return 2;
				} else {
					return 1;
				}
			}
			return 1;
		case 1:
			return 1;
		case 2:
		case 3:
			return 1;
		case 4:
		case 5:
			return 1;
		case 6:
		case 7:
			return 2;
		default:
			return 1;
		}
	}

	/**
	 * Per-side masks indexed by side, read only by depthCost; the five mask tables and both pin
	 * tables are static and shared by all instances.
	 */
	private static long[] rookPathMasksA = {
		0x0000000202000000L, 0x0000004040000000L,
	};

	private static long[] rookPathMasksB = {
		0x0000020200000000L, 0x0000404000000000L,
	};

	private static long[] rookPathMasksC = {
		0x0000000201000000L, 0x0000004080000000L,
	};

	private static long[] rookPathMasksD = {
		0x0000030003000000L, 0x0000C000C0000000L,
	};

	private static long[] rookPathMasksE = {
		0x0000010200000000L, 0x0000804000000000L,
	};

	/**
	 * Non-zero at eight squares only; pinShifts gives the opponent slot, 4 or 5, for the same
	 * squares, and resolveWith uses both tables together.
	 */
	private static long[] pinBitMasks = new long[64];
	static {
		pinBitMasks[9] = 0x0000000002000000L;
		pinBitMasks[25] = 0x0000000000000200L;
		pinBitMasks[33] = 0x0002000000000000L;
		pinBitMasks[49] = 0x0000000200000000L;
		pinBitMasks[14] = 0x0000000040000000L;
		pinBitMasks[30] = 0x0000000000004000L;
		pinBitMasks[38] = 0x0040000000000000L;
		pinBitMasks[54] = 0x0000004000000000L;
	}

	private static int[] pinShifts = new int[64];
	static {
		pinShifts[9] = 4;
		pinShifts[25] = 4;
		pinShifts[33] = 5;
		pinShifts[49] = 5;
		pinShifts[14] = 4;
		pinShifts[30] = 4;
		pinShifts[38] = 5;
		pinShifts[54] = 5;
	}

	/*
	 *Find the first forcing move after sppMove; none if a move with flag 4 comes first.
	 */
	private static Node<SppNode> findForcing(Node<SppNode> sppMove) {
		// The flag-4 test comes before isForcing, so a move that has both stops the search with no
		// result.
		Node<SppNode> moveA = sppMove.next();
		while (moveA != null) {
			if ((moveA.value.moveFlags & 4) != 0) {
				return null;
			} else if (moveA.value.isForcing()) {
				return moveA;
			}
			moveA = moveA.next();
		}
		return null;
	}

	/*
	 *Charge tempi for consecutive certain moves that an active incoming edge
	 *can interfere with; some cases refute the node directly.
	 */
	public final int findKingDanger() {
		RouteNode square;
		Node<SppNode> sppMove;
		Node<OutEdge> moveA;
		// Looks at consecutive move pairs that both have cooking state, where the first has countA
		// 1 and both reach the certain lower bound.
		for (int side = 0; side <= 1; side++) {
			for (int sqSink = 0; sqSink <= 15; sqSink++) {
				square = this.board.squares[side][sqSink];
				for (sppMove = square.first(); sppMove != null && sppMove.next() != null;
						sppMove = sppMove.next()) {
					if (sppMove.value.cookingState == null 
						|| sppMove.next().value.cookingState == null 
						|| sppMove.value.cookingState.counters.countA != 1) {
						continue;
					}

					if (sppMove.value.lowerBound >= 2147483547 &&
							sppMove.next().value.lowerBound >= 2147483547) {
						// Edges are followed with next, starting from the node before the first
						// backward-edge node; the first edge that passes the filters decides the
						// result.
						moveA = sppMove.value.backwardEdges.firstNode().prev;
						int targetId = sppMove.next().value.forwardEdges.id;
						while (moveA != null) {
							if (moveA.value.matchMark <= 0 ||
									(moveA.value.mask & this.searchMask) == 0 ||
									moveA.value.outVertex == sppMove.next().value.forwardEdges ||
									!moveA.value.outVertex.stateB.isSet(targetId)) {
								moveA = moveA.next();
								continue;
							}

							int colorKey = colorKeys[side];
							// Refutes when the colour key is not 1, the move starts its route, and
							// its type is 0 or the colour type for that key.
							if (colorKey != 1 && sppMove.previous() == null &&
									(sppMove.value.typeIndex == 0 ||
									sppMove.value.typeIndex == Symbol.colorTypes[colorKey])) {
								return -1;
							}
							if (sppMove.value.backwardEdges.partner ==
									sppMove.next().value.forwardEdges) {
								return -1;
							}

							int aType;
							if (sppMove.value.kind == 2 || sppMove.value.kind == 3) {
								aType = Symbol.lengthsB[square.pieceIndex()];
							} else {
								aType = Symbol.lengthsA[square.pieceIndex()];
							}

							int cost;
							// Class 5 costs 2; otherwise a move from a side's second rank to its
							// first rank by class 3 or 4, not capturing slots 8..15, costs 2 when
							// the backward edges hold the file piece's id; everything else costs
							// 1.
							if (aType == 5) {
								cost = 2;
							} else {
								for (int j = 0; j <= 1; j++) {
									if (Squares.rankOf[sppMove.value.toSq] == Layout.secondRank[j] &&
											(aType == 3 || aType == 4) &&
											Squares.rankOf[sppMove.next().value.toSq] == Layout.firstRank[j] &&
											sppMove.next().value.hitPiece < 8) {
										RouteNode fileSphere = board.squares[j][Symbol.group8[Squares.
																				fileOf[sppMove.next().value.toSq]]];
										if (sppMove.value.backwardEdges.stateB.
												isSet(fileSphere.first().value.backwardEdges.id)) {
											return applyCost(side, sppMove.value.cookingState.counters, 2);
										}
									}
								}
								cost = 1;
							}
							return applyCost(side, sppMove.value.cookingState.counters, cost);
						}
					}
				}
			}
		}
		return 0;
	}

	
	/**
	 * Check a double step of the piece at index move, with the piece at index
	 * blockade one step ahead of the piece at index unwind, against the
	 * opponent's piece at index move.
	 */
	private int checkDoublePush(int side, int unwind, int move, int blockade) {
		// The blockade route must be exactly two unlinked nodes with countA 1, ending one step
		// ahead of unwind's start.
		RouteNode sphere = board.squares[side][blockade];
		RouteNode pawnSphere = board.squares[side][unwind];
		if (sphere.first().next() != sphere.last() ||
			sphere.linkIndex() >= 0 ||
			sphere.first().value.cookingState.counters.countA != 1) {
			return 0;
		} else if (sphere.last().value.toSq !=
			pawnSphere.first().value.toSq + Layout.forwardStep[side]) {
			return 0;
		}
		// The move piece must make an unlinked double step in one head move costing 2 tempi, on
		// unwind's starting file, with lengthsB class 3.
		RouteNode other = this.board.squares[side][move];
		if (other.linkIndex() >= 0) {
			return 0;
		} 
		else if (other.first().value.toSq + (Layout.forwardStep[side] << 1) != other.last().value.toSq) {
			return 0;
		} else if (other.head == null || other.head.next() != other.last()) {
			return 0;
		} else if (other.head.value.tempi != 2) {
			return 0;
		} else if (Squares.fileOf[other.head.value.toSq] !=
			Squares.fileOf[StartPosition.squareTable[side][unwind]]) {
			return 0;
		} else if (Symbol.lengthsB[other.pieceIndex()] != 3) {
			return 0;
		}
		
		int op = BoardConstants.opposite[side];
		RouteNode opWarSphere = this.board.squares[op][move];
		int opWarType = Symbol.lengthsB[opWarSphere.pieceIndex()];
		int dx = opWarSphere.last().value.toSq;
		int origin = opWarSphere.first().value.toSq;
		// The opponent's piece in the same slot must be unlinked, of class 2 or 3, and move
		// straight along its file in a single one-tempo head move, ending beyond the
		// double-stepped piece in the opponent's direction.
		if (opWarSphere.linkIndex() >= 0 ||
			(opWarType != 3 && opWarType != 2) ||
			Squares.fileOf[opWarSphere.head.value.toSq] !=
				Squares.fileOf[origin] ||
			Squares.fileOf[opWarSphere.head.value.toSq] !=
				Squares.fileOf[dx] ||
			opWarSphere.head.next() != opWarSphere.last() ||
			opWarSphere.head.value.tempi != 1 ||
			!((op == 1 &&
			dx > other.last().value.toSq) ||
			(op == 0 &&
			dx < other.last().value.toSq))) {
			return 0;
		}
		// A capture before head on either route cancels the check.
		Node<SppNode> step = opWarSphere.first().next(); 
		while (step != opWarSphere.head) {
			if (step.value.hitPiece >= 0) {
				return 0;
			}
			step = step.next();
		}
		step = pawnSphere.first().next();
		while (step != pawnSphere.head) {
			if (step.value.hitPiece >= 0) {
				return 0;
			}
			step = step.next();
		}
		if (pawnSphere.head == null && pawnSphere.linkIndex() >= 0) {
			return 0;
		}
		// Charges the opponent 2 tempi for class 3 and 1 for class 2.
		return this.applyCost(op,
				opWarSphere.head.value.cookingState.counters,
				opWarType == 3 ? 2 : 1);
	}
}
