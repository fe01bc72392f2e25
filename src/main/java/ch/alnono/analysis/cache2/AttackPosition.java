/*
 * Precomputes layer distances for one piece and answers distance queries under footprint
 * constraints. The constructor clears bits of blockedBits, the per-square set of enabled move
 * sides, for moves that clash with forbidden squares, footprints or pinned squares, then runs
 * propagateMoves from every square to fill squareBuffers with the layer of first arrival, 62
 * meaning unreached. A query adds a temporary footprint to the board, and searchInWindow answers
 * from the transposition table when allowed or runs expandLayer from a reset searchState. Both
 * expansions read lazily built per-kind conflict masks in lineA to lineD.
 */
package ch.alnono.analysis.cache2;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.cache.MdrcState;
import ch.alnono.cache.MmrcState;
import ch.alnono.commons.graph.Edge;
import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.StepRelations;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.moves2.Masks;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.indexed.IndexedSet;
import java.io.Serializable;
import java.util.Arrays;

public final class AttackPosition implements Serializable {
	/**
	 * Created only for piece levels 2, 3 and 4; null turns off caching in searchInWindow.
	 */
	private final TranspositionTable transpositions;
	public final ForbiddenPawnSet board;
	private final MmrcState evalState;
	private final MdrcState searchState;
	private final Board context;
	/**
	 * squareBuffers[s][t] is the layer at which propagateMoves from s first reached t, 62 where it
	 * never did; the s entry itself is 2 when s has an enabled move. search uses the value as the
	 * lower bound of its result.
	 */
	public final byte[][] squareBuffers;
	/**
	 * Bit k of blockedBits[s] enables the moves from s whose side is k; every entry starts as -1,
	 * all sides on, and the constructor only ever clears bits.
	 */
	public int[] blockedBits;
	public final Piece piece;
	/**
	 * Only columns 2 and 4 of each row are filled; the other entries stay null.
	 */
	public static final SquarePair[][] SPECIAL_MOVES;
	public Edge[][] moveTable;
	public Edge[][] pieceMoves;
	/**
	 * Per-kind conflict bitsets indexed by pair.kind, bit i standing for footprint i of
	 * board.getPawns(); a -1 in lineA means the kind's masks are not built yet, and computeAttacks
	 * fills all four at once.
	 */
	public final long[] lineA;
	public final long[] lineB;
	public final long[] lineC;
	public final long[] lineD;
	/** Other names of the fields above, as 002's searches read them. */
	public final byte[][] distances, distance, pairCosts, reach, routes, table, paths, baseCosts;
	public final Edge[][] edgesByColor, edges, edge;
	public final int[] edgeMask, edgeMasks, legalMasks, sideMasks;
	public final long[] state, blockMasks, tables, firstMasks, chainMasks, secondMasks, pool;
	public final ForbiddenPawnSet squareShifts, classifier;

	static {
		SPECIAL_MOVES = new SquarePair[2][5];
		SPECIAL_MOVES[0][2] = new SquarePair(10000,28,32,48,1);
		SPECIAL_MOVES[0][4] = new SquarePair(10001,29,32,16,1);
		SPECIAL_MOVES[1][2] = new SquarePair(10002,30,39,55,1);
		SPECIAL_MOVES[1][4] = new SquarePair(10003,31,39,23,1);
	}

	public AttackPosition(PieceAttacks attacks, ForbiddenPawnSet footprintSet,
						   MdrcState stateData, MmrcState moveData,
						   Board context) {
		this.context = context;
		// Masks.counts gives the number of kind slots for this piece level, which sizes the four
		// per-kind arrays.
		int count = Masks.counts[attacks.piece.level];
		this.lineA = new long[count];
		this.lineB = new long[count];
		this.lineC = new long[count];
		this.lineD = new long[count];
		// -1 marks every kind as not yet computed; lineB to lineD need no fill because
		// computeAttacks writes them together with lineA.
		Arrays.fill(this.lineA, -1);
		this.piece = attacks.piece;
		this.board = footprintSet;
		this.moveTable = attacks.moves;
		this.pieceMoves = attacks.slots;
		this.blockedBits = new int[64];
		for (int i = 0; i < 64; i++) this.blockedBits[i] = -1;
		this.squareBuffers = new byte[64][64];
		for (int i = 0; i <= 63; i++)
			System.arraycopy(attacks.distance[i], 0, squareBuffers[i], 0, 64);
		distances = distance = pairCosts = reach = routes = table = paths = baseCosts = squareBuffers;
		edgesByColor = moveTable;
		edges = edge = pieceMoves;
		edgeMask = edgeMasks = legalMasks = sideMasks = blockedBits;
		state = blockMasks = lineA;
		tables = firstMasks = lineB;
		chainMasks = secondMasks = lineC;
		pool = lineD;
		squareShifts = classifier = board;
		this.transpositions = (piece.level != 2 && piece.level != 3 && piece.level != 4) ? null : new TranspositionTable();
		searchState = stateData;
		evalState = moveData;
		int s;
		// For each forbidden square s, every square sq that the piece's kind and level reach
		// directly from s loses the sides of its moves whose from, to and s form a
		// ThreatPatterns.triples entry; the scan starts at the lowest set bit and runs to 63.
		if (board.forbiddenSquares.bits != 0) {
			s = Squares.firstSquare(board.forbiddenSquares.bits);
			while (s <= 63) {
				if ((board.forbiddenSquares.bits & 1L << s) != 0L) {
					for (int sq = 0; sq <= 63; sq++) {
						if (StepRelations.directReach[piece.kind][piece.level][s][sq])
							clearBlockedTargets(s, sq);
					}
				}
				s++;
			}
		}
		IndexedSet footprints = board.getPawns();
		// Footprints of kind 4 act like forbidden squares at their fromSquare. Other footprints,
		// unless flag 256 is set or the kind is 5, clear sides along their line: backward from
		// fromSquare and forward from toSquare in steps of the weight while on the board; e.g.
		// from 20 to 28 with weight 8 visits 20, 12, 4 and 28, 36, 44, 52, 60.
		for (int fi = 0; fi < footprints.size(); fi++) {
			FeaturePoint fp;
			if ((fp = (FeaturePoint) footprints.get(fi)).getKind() == 4) {
				s = fp.fromSquare;
				for (int t = 0; t <= 63; t++) {
					if (StepRelations.directReach[piece.kind][piece.level][s][t])
						clearBlockedTargets(s, t);
				}
			} else if ((fp.flags & 256) == 0 && fp.getKind() != 5) {
				int dir = fp.getWeight();
				int sq;
				for (sq = fp.fromSquare; sq >= 0 && sq <= 63; sq -= dir)
					clearIllegal(fp, sq);
				for (sq = fp.toSquare; sq >= 0 && sq <= 63; sq += dir)
					clearIllegal(fp, sq);
			}
		}
		long pinnedSquares;
		// Only for level 1 pieces with a non-zero side mask for their kind: for every square in
		// that mask, each move listed there switches off its side at the move's own from square.
		if (piece.level == 1 && (pinnedSquares = board.getSideMasks()[piece.kind]) != 0L) {
			for (int sq = 0; sq <= 63; sq++) {
				if ((pinnedSquares & 1L << sq) != 0L) {
					SquarePair[] pairs;
					if ((pairs = moveTable[sq]) != null) {
						for (int mi = 0; mi < pairs.length; mi++) {
							SquarePair sp;
							if ((sp = pairs[mi]) != null) {
								blockedBits[sp.from] &= ~(1 << sp.side);
							}
						}
					}
				}
			}
		}
		ForbiddenPawnSet fs;
		// One breadth-first pass per start square i, all sharing the single evalState: its tables
		// are rebound to the board, offset, position and all six value arrays are cleared so
		// nothing carries over from the previous square, and i goes into position so no move lands
		// back on it.
		for (int i = 0; i <= 63; i++) {
			MmrcState maskContext = evalState;
			MmrcState m;

			fs = board;
			m = maskContext;
			maskContext.tableA = fs.getOccupancy();
			m.tableB = fs.getFileMasks();
			m.tableC = fs.getEdgeMasks();
			m.offset = 0;
			m.position = 0;

			int j = 0;
			for (;j < 64; j++) {
				m.previousValuesA[j] = 0;
				m.previousValuesB[j] = 0;
				m.valuesA[j] = 0;
				m.valuesB[j] = 0;
				m.valuesC[j] = 0;
				m.previousValuesC[j] = 0;
			}
			evalState.position |= 1L << i;
			evalState.buffer = squareBuffers[i];
			// Every target starts at 62, the unreached value; the start square's own entry becomes
			// 2 only when at least one of its moves has an enabled side.
			Arrays.fill(evalState.buffer, (byte) 62);
			if (moveTable[i].length > 0) {
				int blocks = blockedBits[i];
				for (SquarePair pair : moveTable[i]) {
					if ((blocks & 1 << pair.side) != 0) {
						evalState.buffer[i] = 2;
						break;
					}
				}
			}
			// The start square carries the board's file, edge and flag masks at i as its footprint
			// sets, which the first layer checks each move against.
			evalState.previousValuesA[i] = fs.getFileMasks()[i];
			evalState.previousValuesB[i] = fs.getEdgeMasks()[i];
			evalState.previousValuesC[i] = fs.getFlagMasks()[i];
			propagateMoves(evalState, 1L << i, 1);
		}
	}

	/**
	 * Disables, at square, the side of every move whose from and to squares form a
	 * ThreatPatterns.quads entry with the footprint's from and to squares; a null row is skipped.
	 */
	private void clearIllegal(FeaturePoint point, int square) {
		SquarePair[] move;
		if ((move = moveTable[square]) != null) {
			for (int index = 0; index < move.length; index++) {
				SquarePair jump;
				if ((jump = move[index]) != null
						&& ThreatPatterns.quads[jump.from][jump.to][point.fromSquare][point.toSquare]) {
					blockedBits[square] &= ~(1 << jump.side);
				}
			}
		}
	}

	/**
	 * Disables, at targetSq, the side of every move whose from and to squares form a
	 * ThreatPatterns.triples entry with fromSq, the forbidden or kind-4 square.
	 */
	private void clearBlockedTargets(int fromSq, int targetSq) {
		SquarePair[] pairs;
		if ((pairs = moveTable[targetSq]) != null) {
			for (int i = 0; i < pairs.length; i++) {
				SquarePair pair;
				if ((pair = pairs[i]) != null &&
						ThreatPatterns.triples[pair.from][pair.to][fromSq])
					blockedBits[targetSq] &= ~(1 << pair.side);
			}
		}
	}

	// Breadth-first expansion of reachable squares, recording the depth at which each square is reached.
	private void propagateMoves(MmrcState maskContext, long frontier, int depth) {
		long changed;
		while (true) {
			changed = 0;
			long initialized = 0;
			// From the second layer on, saveState runs before the layer is expanded; the first
			// layer reads the previousValues seeded by the constructor.
			if (depth > 1) {
				maskContext.saveState();
			}
			for (int square = 0; square <= 63; square++) {
				SquarePair[] jumps;
				if ((frontier & 1L << square) != 0) {
					jumps = moveTable[square];
					int moveBits = blockedBits[square];
					SquarePair[] jumps2 = jumps;
					int jumps2Len = jumps.length;
					for (int k = 0; k < jumps2Len; k++) {
						SquarePair jump;
						// A move is taken only when its side is enabled at the source and its
						// target is not yet settled in position.
						if ((moveBits & 1 << (jump = jumps2[k]).side) != 0
								&& (maskContext.position & 1L << jump.to) == 0) {
							// Conflict masks are built once per kind on first use and reused
							// across all start squares and later searches.
							if (lineA[jump.kind] == -1) {
								computeAttacks(jump);
							}
							long attackA = lineA[jump.kind];
							// The move is dropped when its conflict masks meet the footprint sets
							// carried at the source, with the pairs crossed: B against lineA, A
							// against lineB, C against lineD.
							if ((maskContext.previousValuesB[square] & attackA) == 0) {
								long attackB = lineB[jump.kind];
								if ((maskContext.previousValuesA[square] & attackB) == 0) {
									long attackD = lineD[jump.kind];
									if ((maskContext.previousValuesC[square] & attackD) == 0) {
										// tableA at the target limits which carried A and B bits
										// pass on through the move, while lineC bits are added to
										// C without that limit.
										long reachA = maskContext.tableA[jump.to] & maskContext.previousValuesA[square];
										long reachB = maskContext.tableA[jump.to] & maskContext.previousValuesB[square];
										long combinedC = maskContext.previousValuesC[square] | lineC[jump.kind];
										// A square not in offset is reached for the first time in
										// this layer: the first arrival sets its values and any
										// later arrival in the same layer intersects them, so only
										// bits common to every arrival remain.
										if ((maskContext.offset & 1L << jump.to) == 0) {
											if ((initialized & 1L << jump.to) == 0) {
												maskContext.valuesA[jump.to] = attackA | reachA;
												maskContext.valuesB[jump.to] = attackB | reachB;
												maskContext.valuesC[jump.to] = combinedC;
												initialized |= 1L << jump.to;
											} else {
												maskContext.valuesA[jump.to] &= attackA | reachA;
												maskContext.valuesB[jump.to] &= attackB | reachB;
												maskContext.valuesC[jump.to] &= combinedC;
											}
											changed |= 1L << jump.to;
											// Depth is written only in this branch, so the buffer
											// keeps the earliest layer; e.g. a square first
											// reached in layer 2 keeps 2 even if layer 3 narrows
											// its masks.
											maskContext.buffer[jump.to] = (byte) depth;
											// Once all three value sets fit inside tableB, tableC
											// and tableB respectively, the square is settled and
											// no later move may enter it.
											if ((maskContext.valuesA[jump.to] & ~maskContext.tableB[jump.to]) == 0
													&& (maskContext.valuesB[jump.to] & ~maskContext.tableC[jump.to]) == 0
													&& (maskContext.valuesC[jump.to] & ~maskContext.tableB[jump.to]) == 0) {
												maskContext.position |= 1L << jump.to;
											}
										} else {
											// A square from an earlier layer is narrowed against
											// its previous values, and counts as changed only if
											// some set actually shrank.
											if ((initialized & 1L << jump.to) == 0) {
												maskContext.valuesA[jump.to] = maskContext.previousValuesA[jump.to]
														& (attackA | reachA);
												maskContext.valuesB[jump.to] = maskContext.previousValuesB[jump.to]
														& (attackB | reachB);
												maskContext.valuesC[jump.to] = maskContext.previousValuesC[jump.to] & combinedC;
												initialized |= 1L << jump.to;
											} else {
												maskContext.valuesA[jump.to] &= maskContext.previousValuesA[jump.to] & (attackA | reachA);
												maskContext.valuesB[jump.to] &= maskContext.previousValuesB[jump.to] & (attackB | reachB);
												maskContext.valuesC[jump.to] &= maskContext.previousValuesC[jump.to] & combinedC;
											}
											if (maskContext.previousValuesA[jump.to] != maskContext.valuesA[jump.to]
													|| maskContext.previousValuesB[jump.to] != maskContext.valuesB[jump.to]
													|| maskContext.previousValuesC[jump.to] != maskContext.valuesC[jump.to]) {
												changed |= 1L << jump.to;
												if ((maskContext.valuesA[jump.to] & ~maskContext.tableB[jump.to]) == 0
														&& (maskContext.valuesB[jump.to] & ~maskContext.tableC[jump.to]) == 0
														&& (maskContext.valuesC[jump.to] & ~maskContext.tableB[jump.to]) == 0) {
													maskContext.position |= 1L << jump.to;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// The expansion ends with the first layer that changes nothing; otherwise the changed
			// squares join offset and form the next frontier one layer deeper.
			if (changed == 0) {
				break;
			}
			maskContext.offset |= changed;
			frontier = changed;
			depth++;
		}
	}

	public final int search(int from, int target, boolean flip, boolean last, int footprintFrom, int footprintTo, int footprintKind,
							 int footprintStep, boolean marked) {
		return this.search(from, target, flip, last, footprintFrom, footprintTo, footprintKind, footprintStep, marked, 0, 0);
	}

	public final int search(int from, int target, boolean flip, boolean last, int footprintFrom, int footprintTo, int footprintKind,
							 int footprintStep, boolean marked, long blockers, long excluded) {
		// The footprint is added with value 1 when marked and 0 otherwise, and removeTempPawn
		// takes it off again once the result is known.
		int value = marked ? 1 : 0;
		this.board.addPawnFromSquares(footprintFrom, footprintTo, footprintKind, footprintStep, value);
		// The precomputed layer squareBuffers[from][target] is the minimum, so the result never
		// falls below it; e.g. a table value of 3 turns a search result of 2 into 3.
		value = this.searchAt(from, target, blockers, flip, last, excluded, this.squareBuffers[from][target]);
		this.board.removeTempPawn();
		return value;
	}

	public final int searchAt(int from, int target, long blockers, boolean flip, boolean last, long excluded, int minimum) {
		// The search window is the board's file, edge and flag masks at the source square.
		return this.searchInWindow(from, target, blockers, flip, last, excluded,
				this.board.getFileMasks()[from], this.board.getEdgeMasks()[from],
				this.board.getFlagMasks()[from], minimum);
	}

	/** searchAt and searchInWindow under the names 002's searches call them by. */
	public final int search(int from, int target, long blockers, boolean flip, boolean last, long excluded, int minimum) {
		return searchAt(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int cost(int from, int target, long blockers, boolean flip, boolean last, long excluded, int minimum) {
		return searchAt(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int evaluate(int from, int target, long blockers, boolean flip, boolean last, long excluded, int minimum) {
		return searchAt(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int distance(int from, int target, long blockers, boolean flip, boolean last, long excluded, int minimum) {
		return searchAt(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int pathCost(int from, int target, long blockers, boolean flip, boolean last, long excluded, int minimum) {
		return searchAt(from, target, blockers, flip, last, excluded, minimum);
	}

	/**
	 * Same as the nine-argument search, adding and removing a temporary footprint around the
	 * query.
	 */
	public final int detourCost(int from, int target, boolean flip, boolean last, int footprintFrom, int footprintTo,
			int footprintKind, int footprintStep, boolean marked) {
		return search(from, target, flip, last, footprintFrom, footprintTo, footprintKind, footprintStep, marked);
	}

	public final int evaluate(int from, int target, long blockers, boolean flip, boolean last, long excluded,
			long maskA, long maskB, long maskC, int minimum) {
		return searchInWindow(from, target, blockers, flip, last, excluded, maskA, maskB, maskC, minimum);
	}

	public final int searchInWindow(int from, int target, long blockers, boolean flip, boolean last, long excluded,
										long maskA, long maskB, long maskC, int minimum) {
		if (this.piece.level == 6) {
			throw new RuntimeException("Should not call this for pawn");
		}
		int result;
		int tempFrom = -1;
		int tempTo = -1;
		FeaturePoint move;
		// The temporary footprint's squares go into the cache key, -1 each when there is none.
		if ((move = this.board.getTempPawn()) != null) {
			tempFrom = move.fromSquare;
			tempTo = move.toSquare;
		}

		int cached;
		// flip and last are passed to reset but are not in the key, so any query with either set
		// bypasses both probe and store.
		boolean cacheable = this.transpositions != null && !flip && !last;
		// A miss returns 0, and expandLayer only returns a layer of at least 1 or 62, so any
		// positive value is a hit; a hit is still raised to minimum.
		if (cacheable && (cached = this.transpositions.probe(from, target, excluded, blockers, maskA, maskB, maskC, tempFrom, tempTo)) > 0) {
			return cached < minimum ? minimum : cached;
		} else {
			MdrcState mdc = this.searchState;
			mdc.reset(this.board, flip, last);
			// The reset searchState takes the window as the footprint sets carried at the source
			// square.
			mdc.previousValuesA[from] = maskA;
			mdc.previousValuesB[from] = maskB;
			mdc.previousValuesC[from] = maskC;
			// The result is stored before it is raised to the minimum, which is not in the key.
			result = this.expandLayer(1L << from, from, target, 1, blockers, excluded);
			if (cacheable) {
				this.transpositions.store(from, target, excluded, blockers, maskA, maskB, maskC, tempFrom, tempTo, result);
			}
			if (result < minimum) {
				result = minimum;
			}
			return result;
		}
	}

	// Expands the search one layer at a time; returns the depth at which the target is reached, or 62.
	private int expandLayer(long frontier, int origin, int target, int depth, long blockers, long excluded) {
		while (true) {
			// The first layer scans only the origin square; later layers scan all 64 squares
			// against the frontier, and origin is set to -1 once it is no longer needed.
			int start = depth == 1 ? origin : 0;
			int end = depth == 1 ? origin : 63;
			int tempFrom;
			int tempTo;
			long changed = 0;
			long initialized = 0;
			MdrcState mdc = this.searchState;
			// As in propagateMoves, saveState runs before every layer but the first.
			if (depth != 1) {
				mdc.saveState();
			}
			FeaturePoint tempMove;
			// mdc.block is the temporary footprint, read once per layer; with none its squares are
			// -1 and no extra conflict is added.
			if ((tempMove = mdc.block) == null) {
				tempFrom = -1;
				tempTo = -1;
			} else {
				tempFrom = tempMove.fromSquare;
				tempTo = tempMove.toSquare;
			}
			for (int square = start; square <= end; square++) {
				if ((frontier & 1L << square) != 0) {
					SquarePair[] pairs;
					int moveBits = this.blockedBits[square];
					SquarePair[] candidates = pairs = this.moveTable[square];
					int count = pairs.length;
					for (int index = 0; index < count; index++) {
						SquarePair pair;
						// A move must have its side enabled, land on a square that is neither
						// settled nor in blockers or excluded, have a path mask clear of blockers,
						// and not form a quad with the temporary footprint.
						if ((pair = candidates[index]) != null && (moveBits & 1 << pair.side) != 0
								&& (mdc.position & 1L << pair.to) == 0
								&& ((blockers | excluded) & 1L << pair.to) == 0
								&& (blockers & pair.pathMask) == 0
								&& (tempMove == null
								|| !ThreatPatterns.quads[pair.from][pair.to][tempFrom][tempTo])) {
							if (this.lineA[pair.kind] == -1) {
								this.computeAttacks(pair);
							}
							long attackA = this.lineA[pair.kind];
							long attackB = this.lineB[pair.kind];
							long attackD = this.lineD[pair.kind];
							// The cached per-kind masks are shared across searches, so the
							// temporary footprint's conflicts are added here under its own bit
							// blockIndex, mirroring computeAttacks' square tests for A, B and D.
							if (tempMove != null) {
								if (pair.to == tempFrom
										|| pair.from != tempFrom
										&& ThreatPatterns.permutedQuads[pair.from][tempFrom][pair.to][tempTo]
										|| ThreatPatterns.permutedQuads[tempTo][pair.from][tempFrom][pair.to]) {
									attackA |= 1L << mdc.blockIndex;
								}
								if (pair.to == tempTo
										|| pair.from != tempTo
										&& ThreatPatterns.permutedQuads[pair.from][tempTo][pair.to][tempFrom]
										|| ThreatPatterns.permutedQuads[tempFrom][pair.from][tempTo][pair.to]) {
									attackB |= 1L << mdc.blockIndex;
								}
								if ((tempMove.flags & 1) != 0
										&& ThreatPatterns.triples[pair.from][pair.to][tempTo]) {
									attackD |= 1L << mdc.blockIndex;
								}
							}
							if ((mdc.previousValuesB[square] & attackA) == 0
									&& (mdc.previousValuesA[square] & attackB) == 0
									&& (mdc.previousValuesC[square] & attackD) == 0) {
								// When flipped, reaching the target only counts if its attack
								// masks leave no conflict outside the board's mobility mask; unless
								// the man stays there (last), the footprints that end on the target
								// (the capture of the man) are no conflict (002 TrellisSearch's
								// enumerateCandidates: allowAll ? -1L : ~highMasks[to]).
								if (pair.to == target
										&& (!mdc.firstBlock
										|| (mdc.tableA[pair.to]
										& ((attackB | mdc.previousValuesB[square])
										& (mdc.lastBlock ? -1L : ~mdc.tableC[pair.to])
										& ~this.board.getTotal())) == 0)) {
									// The search returns at the first admissible move onto the
									// target, so a target one move from the origin gives 1.
									return depth;
								}
								long reachA = mdc.tableA[pair.to] & mdc.previousValuesA[square];
								long reachB = mdc.tableA[pair.to] & mdc.previousValuesB[square];
								long combinedC = mdc.previousValuesC[square] | this.lineC[pair.kind];
								// A flag-1 temporary footprint whose fromSquare lies on the move's
								// triple adds its bit to C, as maskC does in computeAttacks.
								if (tempMove != null
										&& (tempMove.flags & 1) != 0
										&& ThreatPatterns.triples[pair.from][pair.to][tempFrom]) {
									combinedC |= 1L << mdc.blockIndex;
								}
								// The layer merge follows propagateMoves, intersecting arrivals
								// within a layer and narrowing squares from earlier layers, but
								// writes no depths.
								if ((mdc.offset & 1L << pair.to) == 0) {
									if ((initialized & 1L << pair.to) == 0) {
										mdc.valuesA[pair.to] = attackA | reachA;
										mdc.valuesB[pair.to] = attackB | reachB;
										mdc.valuesC[pair.to] = combinedC;
										initialized |= 1L << pair.to;
									} else {
										mdc.valuesA[pair.to] &= attackA | reachA;
										mdc.valuesB[pair.to] &= attackB | reachB;
										mdc.valuesC[pair.to] &= combinedC;
									}
									changed |= 1L << pair.to;
									if ((mdc.valuesA[pair.to] & ~mdc.tableB[pair.to]) == 0
											&& (mdc.valuesB[pair.to] & ~mdc.tableC[pair.to]) == 0
											&& (mdc.valuesC[pair.to] & ~mdc.tableB[pair.to]) == 0) {
										mdc.position |= 1L << pair.to;
									}
								} else {
									if ((initialized & 1L << pair.to) == 0) {
										mdc.valuesA[pair.to] = mdc.previousValuesA[pair.to]
												& (attackA | reachA);
										mdc.valuesB[pair.to] = mdc.previousValuesB[pair.to]
												& (attackB | reachB);
										mdc.valuesC[pair.to] = mdc.previousValuesC[pair.to] & combinedC;
										initialized |= 1L << pair.to;
									} else {
										mdc.valuesA[pair.to] &= mdc.previousValuesA[pair.to]
												& (attackA | reachA);
										mdc.valuesB[pair.to] &= mdc.previousValuesB[pair.to]
												& (attackB | reachB);
										mdc.valuesC[pair.to] &= mdc.previousValuesC[pair.to] & combinedC;
									}
									if (mdc.previousValuesA[pair.to] != mdc.valuesA[pair.to]
											|| mdc.previousValuesB[pair.to] != mdc.valuesB[pair.to]
											|| mdc.previousValuesC[pair.to] != mdc.valuesC[pair.to]) {
										changed |= 1L << pair.to;
										if ((mdc.valuesA[pair.to] & ~mdc.tableB[pair.to]) == 0
												&& (mdc.valuesB[pair.to]
												& ~mdc.tableC[pair.to]) == 0
												&& (mdc.valuesC[pair.to]
												& ~mdc.tableB[pair.to]) == 0) {
											mdc.position |= 1L << pair.to;
										}
									}
								}
							}
						}
					}
				}
			}
			// With nothing changed the target cannot be reached under these constraints, and 62 is
			// returned, the same value squareBuffers uses for unreached squares.
			if (changed == 0) {
				return 62;
			} else {
				mdc.offset |= changed;
				depth++;
				origin = -1;
				frontier = changed;
			}
		}
	}

	public final void computeAttacks(SquarePair pair) {
		// Builds four bitsets for the move over the board's footprints, bit i for footprint i, and
		// stores them under pair.kind, so every pair of that kind shares them. Footprints with
		// flag 256 feed only C and D; the others feed A to D unless flag 16 or 128 is set.
		long maskA = 0;
		long maskB = 0;
		long maskC = 0;
		long maskD = 0;
		IndexedSet fps = this.board.getPawns();
		for (int i = 0; i < fps.size(); i++) {
			FeaturePoint fp;
			if (((fp = (FeaturePoint) fps.get(i)).flags & 256) != 0) {
				long span;
				// C gets footprint i when bothMask holds its whole span: both end squares and the
				// rayMasks entry between them.
				if ((pair.bothMask
						& (span = 1L << fp.fromSquare
								| SlidingPaths.rayMasks[fp.fromSquare]
										[fp.toSquare]
								| 1L << fp.toSquare)) == span) {
					maskC |= 1L << i;
				}
				// D gets footprint i when its aux square lies on the move's triple or is one of
				// the move's end squares.
				int aux = fp.getAuxSquare();
				if (ThreatPatterns.triples[pair.from][pair.to][aux]
						|| pair.from == aux || pair.to == aux) {
					maskD |= 1L << i;
				}
			} else if ((fp.flags & 144) == 0) {
				// Flag 8 suppresses A and B; A marks a footprint whose fromSquare is the move's
				// target or stands in a permuted quad with the move, and B does the same for
				// toSquare.
				if ((fp.flags & 8) == 0
						&& (pair.to == fp.fromSquare
								|| pair.from != fp.fromSquare
								&& ThreatPatterns.permutedQuads[pair.from]
										[fp.fromSquare][pair.to]
										[fp.toSquare]
								|| ThreatPatterns.permutedQuads[fp.toSquare]
										[pair.from][fp.fromSquare]
										[pair.to])) {
					maskA |= 1L << i;
				}
				if ((fp.flags & 8) == 0
						&& (pair.to == fp.toSquare
								|| pair.from != fp.toSquare
								&& ThreatPatterns.permutedQuads[pair.from]
										[fp.toSquare][pair.to]
										[fp.fromSquare]
								|| ThreatPatterns.permutedQuads[fp.fromSquare]
										[pair.from][fp.toSquare]
										[pair.to])) {
					maskB |= 1L << i;
				}
				// With flag 1, C tests fromSquare against the move's triple, and D tests toSquare
				// or any overlap of payload with bothMask.
				if ((fp.flags & 1) != 0) {
					if (ThreatPatterns.triples[pair.from][pair.to]
							[fp.fromSquare]) {
						maskC |= 1L << i;
					}
					if (ThreatPatterns.triples[pair.from][pair.to]
							[fp.toSquare]) {
						maskD |= 1L << i;
					}
					if ((fp.payload & pair.bothMask) != 0) {
						maskD |= 1L << i;
					}
				}
			}
		}
		this.lineA[pair.kind] = maskA;
		this.lineB[pair.kind] = maskB;
		this.lineC[pair.kind] = maskC;
		this.lineD[pair.kind] = maskD;
	}

	public final String toString() {
		Piece currentPiece = this.piece;
		AttackPosition self = this;
		StringBuilder builder;
		(builder = new StringBuilder()).append("SAP [").append(currentPiece).append("]\n");
		if (self.moveTable != null) {
			builder.append("Moves: \n");
			for (int square = 0; square <= 63; square++) {
				builder.append("  ").append(Squares.name(square)).append(": ");
				SquarePair[] pairs = self.moveTable[square];
				int moveBits = self.blockedBits[square];
				for (int index = 0; index < pairs.length; index++) {
					if ((moveBits & 1 << pairs[index].side) != 0) {
						if (index > 0) {
							builder.append(", ");
						}
						builder.append(Squares.name(pairs[index].to));
					}
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
