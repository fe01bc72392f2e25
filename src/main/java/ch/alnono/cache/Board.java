package ch.alnono.cache;

import ch.alnono.analysis.cache2.TranspositionTable;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.StepRelations;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Reachability of one piece kind of one side under a set of footprints (a ForbiddenPawnSet): for
 * every start square the number of moves after which each square is reached (62 when it is
 * not), and a search of the fewest moves between two squares with squares blocked or excluded and
 * with a temporary footprint added.
 */
public final class Board implements Serializable {

	private final TranspositionTable transpositions;
	/** The footprints; squareShifts and classifier are other names of it. */
	public final ForbiddenPawnSet board;
	public final ForbiddenPawnSet squareShifts;
	public final ForbiddenPawnSet classifier;
	private final MmrcState evalState;
	private final MdrcState searchState;
	/** The piece kind; slice and rules are other names of it. */
	public final Piece piece;
	public final Piece slice;
	public final Piece rules;
	/**
	 * Moves after which a square is reached from a start square, [from][to], 62 if unreachable.
	 * The other names are those the callers read.
	 */
	public final byte[][] distances;
	public final byte[][] distance;
	public final byte[][] table;
	public final byte[][] pairCosts;
	public final byte[][] routes;
	public final byte[][] reach;
	/** Per start square, one bit per move from it (Edge.bit) that the footprints allow. */
	public final int[] edgeMasks;
	public final int[] edgeMask;
	public final int[] sideMasks;
	public final int[] legalMasks;
	/** The moves of the kind by start square (the lists of the Matrix). */
	public final Edge[][] edgesByColor;
	/** The move from a square to a square, [from][to], null if there is none. */
	public final Edge[][] edges;
	public final Edge[][] edge;
	/**
	 * Per move (Edge.kind), one bit per footprint: lineA the footprints the move runs into from
	 * their start, lineB from their end, lineC the footprints whose line the move covers, lineD the
	 * footprints it must wait for. lineA is -1 until computeAttacks has run for the move.
	 */
	public final long[] lineA;
	public final long[] lineB;
	public final long[] lineC;
	public final long[] lineD;
	public final long[] blockMasks;
	public final long[] state;

	public Board(Matrix attacks, ForbiddenPawnSet footprints, MdrcState stateData, MmrcState moveData) {
		this.piece = attacks.piece;
		this.slice = piece;
		this.rules = piece;
		this.board = footprints;
		this.squareShifts = footprints;
		this.classifier = footprints;
		this.edgesByColor = attacks.edges;
		// The table by target square is built from the lists, so a move removed from a list is
		// not found here either.
		this.edges = new Edge[64][64];
		int count = 0;
		for (int from = 0; from <= 63; from++) {
			Edge[] list = edgesByColor[from];
			if (list == null) {
				continue;
			}
			for (Edge e : list) {
				if (e != null) {
					edges[from][e.to] = e;
					count = Math.max(count, e.kind + 1);
				}
			}
		}
		this.edge = edges;
		// One entry per move of the kind; -1 marks a move whose masks are not computed yet.
		this.lineA = new long[count];
		this.lineB = new long[count];
		this.lineC = new long[count];
		this.lineD = new long[count];
		Arrays.fill(this.lineA, -1);
		this.blockMasks = lineA;
		this.state = lineA;
		this.edgeMasks = new int[64];
		this.edgeMask = edgeMasks;
		this.sideMasks = edgeMasks;
		this.legalMasks = edgeMasks;
		// All moves start allowed; the moves that the forbidden squares and footprints block are
		// cleared below.
		Arrays.fill(edgeMasks, -1);
		this.distances = new byte[64][64];
		for (int i = 0; i <= 63; i++) {
			System.arraycopy(attacks.distance[i], 0, distances[i], 0, 64);
		}
		this.distance = distances;
		this.table = distances;
		this.pairCosts = distances;
		this.routes = distances;
		this.reach = distances;
		// Searches are cached only for the queen, rook and bishop.
		this.transpositions = piece.level != 2 && piece.level != 3 && piece.level != 4 ? null : new TranspositionTable();
		this.searchState = stateData;
		this.evalState = moveData;
		int s;
		if (board.forbiddenSquares.bits != 0) {
			s = Squares.firstSquare(board.forbiddenSquares.bits);
			while (s <= 63) {
				if ((board.forbiddenSquares.bits & 1L << s) != 0L) {
					for (int sq = 0; sq <= 63; sq++) {
						if (StepRelations.directReach[piece.kind][piece.level][s][sq]) {
							clearBlockedTargets(s, sq);
						}
					}
				}
				s++;
			}
		}
		IndexedSet footprintList = board.getPawns();
		for (int fi = 0; fi < footprintList.size(); fi++) {
			Assignment fp = (Assignment) footprintList.get(fi);
			if (fp.getKind() == 4) {
				s = fp.fromSquare;
				for (int t = 0; t <= 63; t++) {
					if (StepRelations.directReach[piece.kind][piece.level][s][t]) {
						clearBlockedTargets(s, t);
					}
				}
			} else if ((fp.flags & 256) == 0 && fp.getKind() != 5) {
				int dir = fp.getWeight();
				int sq;
				// Walks back from the footprint's start and on past its end in steps of its
				// direction until off the board.
				for (sq = fp.fromSquare; sq >= 0 && sq <= 63; sq -= dir) {
					clearIllegal(fp, sq);
				}
				for (sq = fp.toSquare; sq >= 0 && sq <= 63; sq += dir) {
					clearIllegal(fp, sq);
				}
			}
		}
		long pinnedSquares;
		// For the king, the moves from the squares in the side's extra mask lose their bit.
		if (piece.level == 1 && (pinnedSquares = board.getSideMasks()[piece.kind]) != 0L) {
			for (int sq = 0; sq <= 63; sq++) {
				if ((pinnedSquares & 1L << sq) != 0L && edgesByColor[sq] != null) {
					for (Edge e : edgesByColor[sq]) {
						if (e != null) {
							edgeMasks[e.from] &= ~(1 << e.side);
						}
					}
				}
			}
		}
		// The depth table of each start square; the mask state is reset first so nothing leaks
		// from one start square to the next.
		for (int i = 0; i <= 63; i++) {
			MmrcState m = evalState;
			m.tableA = board.getOccupancy();
			m.tableB = board.getFileMasks();
			m.tableC = board.getEdgeMasks();
			m.offset = 0;
			m.position = 0;
			for (int j = 0; j < 64; j++) {
				m.previousValuesA[j] = 0;
				m.previousValuesB[j] = 0;
				m.valuesA[j] = 0;
				m.valuesB[j] = 0;
				m.valuesC[j] = 0;
				m.previousValuesC[j] = 0;
			}
			m.position |= 1L << i;
			m.buffer = distances[i];
			// 62 marks an unreached square; the start square gets 2 when at least one of its
			// moves is allowed.
			Arrays.fill(m.buffer, (byte) 62);
			if (edgesByColor[i] != null && edgesByColor[i].length > 0) {
				int blocks = edgeMasks[i];
				for (Edge pair : edgesByColor[i]) {
					if (pair != null && (blocks & 1 << pair.side) != 0) {
						m.buffer[i] = 2;
						break;
					}
				}
			}
			m.previousValuesA[i] = board.getFileMasks()[i];
			m.previousValuesB[i] = board.getEdgeMasks()[i];
			m.previousValuesC[i] = board.getFlagMasks()[i];
			propagateMoves(m, 1L << i, 1);
		}
	}

	private void clearIllegal(Assignment point, int square) {
		Edge[] moves;
		if ((moves = edgesByColor[square]) != null) {
			for (int index = 0; index < moves.length; index++) {
				Edge jump;
				if ((jump = moves[index]) != null
						&& ThreatPatterns.quads[jump.from][jump.to][point.fromSquare][point.toSquare]) {
					edgeMasks[square] &= ~(1 << jump.side);
				}
			}
		}
	}

	private void clearBlockedTargets(int fromSq, int targetSq) {
		Edge[] pairs;
		if ((pairs = edgesByColor[targetSq]) != null) {
			for (int i = 0; i < pairs.length; i++) {
				Edge pair;
				if ((pair = pairs[i]) != null && ThreatPatterns.triples[pair.from][pair.to][fromSq]) {
					edgeMasks[targetSq] &= ~(1 << pair.side);
				}
			}
		}
	}

	/** Breadth-first expansion from a start square, recording the depth at which each square is reached. */
	private void propagateMoves(MmrcState m, long frontier, int depth) {
		long changed;
		while (true) {
			changed = 0;
			long initialized = 0;
			if (depth > 1) {
				// From depth 2 on, the previous layer's masks become the reference masks before
				// this layer overwrites them.
				m.saveState();
			}
			for (int square = 0; square <= 63; square++) {
				Edge[] jumps;
				if ((frontier & 1L << square) != 0 && (jumps = edgesByColor[square]) != null) {
					int moveBits = edgeMasks[square];
					for (int k = 0; k < jumps.length; k++) {
						Edge jump = jumps[k];
						if (jump != null && (moveBits & 1 << jump.side) != 0 && (m.position & 1L << jump.to) == 0) {
							if (lineA[jump.kind] == -1) {
								computeAttacks(jump);
							}
							long attackA = lineA[jump.kind];
							if ((m.previousValuesB[square] & attackA) == 0) {
								long attackB = lineB[jump.kind];
								if ((m.previousValuesA[square] & attackB) == 0) {
									long attackD = lineD[jump.kind];
									if ((m.previousValuesC[square] & attackD) == 0) {
										long reachA = m.tableA[jump.to] & m.previousValuesA[square];
										long reachB = m.tableA[jump.to] & m.previousValuesB[square];
										long combinedC = m.previousValuesC[square] | lineC[jump.kind];
										if ((m.offset & 1L << jump.to) == 0) {
											// The first path into a square in this layer sets its
											// masks; further paths intersect them.
											if ((initialized & 1L << jump.to) == 0) {
												m.valuesA[jump.to] = attackA | reachA;
												m.valuesB[jump.to] = attackB | reachB;
												m.valuesC[jump.to] = combinedC;
												initialized |= 1L << jump.to;
											} else {
												m.valuesA[jump.to] &= attackA | reachA;
												m.valuesB[jump.to] &= attackB | reachB;
												m.valuesC[jump.to] &= combinedC;
											}
											changed |= 1L << jump.to;
											m.buffer[jump.to] = (byte) depth;
											// A square is done once its masks add nothing beyond
											// the board's limits.
											if ((m.valuesA[jump.to] & ~m.tableB[jump.to]) == 0
													&& (m.valuesB[jump.to] & ~m.tableC[jump.to]) == 0
													&& (m.valuesC[jump.to] & ~m.tableB[jump.to]) == 0) {
												m.position |= 1L << jump.to;
											}
										} else {
											if ((initialized & 1L << jump.to) == 0) {
												m.valuesA[jump.to] = m.previousValuesA[jump.to] & (attackA | reachA);
												m.valuesB[jump.to] = m.previousValuesB[jump.to] & (attackB | reachB);
												m.valuesC[jump.to] = m.previousValuesC[jump.to] & combinedC;
												initialized |= 1L << jump.to;
											} else {
												m.valuesA[jump.to] &= m.previousValuesA[jump.to] & (attackA | reachA);
												m.valuesB[jump.to] &= m.previousValuesB[jump.to] & (attackB | reachB);
												m.valuesC[jump.to] &= m.previousValuesC[jump.to] & combinedC;
											}
											// A revisited square counts as changed only when its
											// masks were narrowed, which ends the loop.
											if (m.previousValuesA[jump.to] != m.valuesA[jump.to]
													|| m.previousValuesB[jump.to] != m.valuesB[jump.to]
													|| m.previousValuesC[jump.to] != m.valuesC[jump.to]) {
												changed |= 1L << jump.to;
												if ((m.valuesA[jump.to] & ~m.tableB[jump.to]) == 0
														&& (m.valuesB[jump.to] & ~m.tableC[jump.to]) == 0
														&& (m.valuesC[jump.to] & ~m.tableB[jump.to]) == 0) {
													m.position |= 1L << jump.to;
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
			if (changed == 0) {
				break;
			}
			m.offset |= changed;
			frontier = changed;
			depth++;
		}
	}

	/**
	 * The fewest moves from from to target with a temporary footprint (side, man's code, its start
	 * and end square, marked giving flag 1) added for the search and removed again.
	 */
	public final int search(int from, int target, boolean flip, boolean last, int footprintSide, int footprintCode,
			int footprintFrom, int footprintTo, boolean marked, long blockers, long excluded) {
		board.addPawnFromSquares(footprintSide, footprintCode, footprintFrom, footprintTo, marked ? 1 : 0);
		// The depth of the table is the lower bound of the result.
		int value = search(from, target, blockers, flip, last, excluded, distances[from][target]);
		board.removeTempPawn();
		return value;
	}

	public final int evaluateAgainst(int from, int target, boolean flip, boolean last, int footprintSide,
			int footprintCode, int footprintFrom, int footprintTo, boolean marked, long blockers, long excluded) {
		return search(from, target, flip, last, footprintSide, footprintCode, footprintFrom, footprintTo, marked,
				blockers, excluded);
	}

	/**
	 * The fewest moves from from to target, at least minimum (62 when the target is not reached):
	 * the squares of blockers may not be passed or entered, those of excluded not entered. With
	 * flip, reaching the target counts only when the footprints the route depends on leave no
	 * conflict outside the mobility mask. last is kept in the search state with flip.
	 */
	public final int search(int from, int target, long blockers, boolean flip, boolean last, long excluded,
			int minimum) {
		return searchInWindow(from, target, blockers, flip, last, excluded, board.getFileMasks()[from],
				board.getEdgeMasks()[from], board.getFlagMasks()[from], minimum);
	}

	public final int cost(int from, int target, long blockers, boolean flip, boolean last, long excluded,
			int minimum) {
		return search(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int estimate(int from, int target, long blockers, boolean flip, boolean last, long excluded,
			int minimum) {
		return search(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int evaluate(int from, int target, long blockers, boolean flip, boolean last, long excluded,
			int minimum) {
		return search(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int minimumMoves(int from, int target, long blockers, boolean flip, boolean last, long excluded,
			int minimum) {
		return search(from, target, blockers, flip, last, excluded, minimum);
	}

	public final int searchInWindow(int from, int target, long blockers, boolean flip, boolean last, long excluded,
			long maskA, long maskB, long maskC, int minimum) {
		if (piece.level == 6) {
			throw new RuntimeException("Should not call this for pawn");
		}
		int result;
		int tempFrom = -1;
		int tempTo = -1;
		Assignment move;
		if ((move = board.getTempPawn()) != null) {
			tempFrom = move.fromSquare;
			tempTo = move.toSquare;
		}
		int cached;
		// Only a positive cached value counts as a hit.
		if (transpositions != null
				&& (cached = transpositions.probe(from, target, excluded, blockers, maskA, maskB, maskC, tempFrom,
						tempTo)) > 0) {
			return cached;
		}
		MdrcState mdc = searchState;
		mdc.reset(board, flip, last);
		mdc.previousValuesA[from] = maskA;
		mdc.previousValuesB[from] = maskB;
		mdc.previousValuesC[from] = maskC;
		// A result below the minimum is raised to it, so the stored value never undercuts the
		// depth table.
		if ((result = expandLayer(1L << from, from, target, 1, blockers, excluded)) < minimum) {
			result = minimum;
		}
		if (transpositions != null) {
			transpositions.store(from, target, excluded, blockers, maskA, maskB, maskC, tempFrom, tempTo, result);
		}
		return result;
	}

	/** Expands the search one layer at a time; the depth at which the target is reached, or 62. */
	private int expandLayer(long frontier, int origin, int target, int depth, long blockers, long excluded) {
		while (true) {
			int start = depth == 1 ? origin : 0;
			int end = depth == 1 ? origin : 63;
			int tempFrom;
			int tempTo;
			long changed = 0;
			long initialized = 0;
			MdrcState mdc = searchState;
			if (depth != 1) {
				mdc.saveState();
			}
			Assignment tempMove;
			if ((tempMove = mdc.block) == null) {
				tempFrom = -1;
				tempTo = -1;
			} else {
				tempFrom = tempMove.fromSquare;
				tempTo = tempMove.toSquare;
			}
			for (int square = start; square <= end; square++) {
				Edge[] candidates;
				if ((frontier & 1L << square) != 0 && (candidates = edgesByColor[square]) != null) {
					int moveBits = edgeMasks[square];
					for (int index = 0; index < candidates.length; index++) {
						Edge pair;
						// A move is skipped if its target is done, blocked or excluded, its path
						// crosses a blocker, or it conflicts with the temporary footprint.
						if ((pair = candidates[index]) != null && (moveBits & 1 << pair.side) != 0
								&& (mdc.position & 1L << pair.to) == 0
								&& ((blockers | excluded) & 1L << pair.to) == 0
								&& (blockers & pair.pathMask) == 0
								&& (tempMove == null || !ThreatPatterns.quads[pair.from][pair.to][tempFrom][tempTo])) {
							if (lineA[pair.kind] == -1) {
								computeAttacks(pair);
							}
							long attackA = lineA[pair.kind];
							long attackB = lineB[pair.kind];
							long attackD = lineD[pair.kind];
							// The temporary footprint is not in the cached masks, so its bit is
							// added per move here.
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
								if ((tempMove.flags & 1) != 0 && ThreatPatterns.triples[pair.from][pair.to][tempTo]) {
									attackD |= 1L << mdc.blockIndex;
								}
							}
							if ((mdc.previousValuesB[square] & attackA) == 0
									&& (mdc.previousValuesA[square] & attackB) == 0
									&& (mdc.previousValuesC[square] & attackD) == 0) {
								// With flip, reaching the target counts only if its masks leave no
								// conflict outside the mobility mask.
								if (pair.to == target && (!mdc.firstBlock
										|| (mdc.tableA[pair.to] & ((attackB | mdc.previousValuesB[square])
												& ~board.getTotal())) == 0)) {
									return depth;
								}
								long reachA = mdc.tableA[pair.to] & mdc.previousValuesA[square];
								long reachB = mdc.tableA[pair.to] & mdc.previousValuesB[square];
								long combinedC = mdc.previousValuesC[square] | lineC[pair.kind];
								if (tempMove != null && (tempMove.flags & 1) != 0
										&& ThreatPatterns.triples[pair.from][pair.to][tempFrom]) {
									combinedC |= 1L << mdc.blockIndex;
								}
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
										mdc.valuesA[pair.to] = mdc.previousValuesA[pair.to] & (attackA | reachA);
										mdc.valuesB[pair.to] = mdc.previousValuesB[pair.to] & (attackB | reachB);
										mdc.valuesC[pair.to] = mdc.previousValuesC[pair.to] & combinedC;
										initialized |= 1L << pair.to;
									} else {
										mdc.valuesA[pair.to] &= mdc.previousValuesA[pair.to] & (attackA | reachA);
										mdc.valuesB[pair.to] &= mdc.previousValuesB[pair.to] & (attackB | reachB);
										mdc.valuesC[pair.to] &= mdc.previousValuesC[pair.to] & combinedC;
									}
									if (mdc.previousValuesA[pair.to] != mdc.valuesA[pair.to]
											|| mdc.previousValuesB[pair.to] != mdc.valuesB[pair.to]
											|| mdc.previousValuesC[pair.to] != mdc.valuesC[pair.to]) {
										changed |= 1L << pair.to;
										if ((mdc.valuesA[pair.to] & ~mdc.tableB[pair.to]) == 0
												&& (mdc.valuesB[pair.to] & ~mdc.tableC[pair.to]) == 0
												&& (mdc.valuesC[pair.to] & ~mdc.tableB[pair.to]) == 0) {
											mdc.position |= 1L << pair.to;
										}
									}
								}
							}
						}
					}
				}
			}
			if (changed == 0) {
				// 62 means the target was never reached, the unreached mark of the depth table.
				return 62;
			}
			mdc.offset |= changed;
			depth++;
			origin = -1;
			frontier = changed;
		}
	}

	/**
	 * Builds the four masks of a move, one bit per footprint index (so at most 64 footprints).
	 */
	public final void computeAttacks(Edge pair) {
		long maskA = 0;
		long maskB = 0;
		long maskC = 0;
		long maskD = 0;
		IndexedSet fps = board.getPawns();
		for (int i = 0; i < fps.size(); i++) {
			Assignment fp = (Assignment) fps.get(i);
			if ((fp.flags & 256) != 0) {
				long span;
				// Set when the move covers the footprint's whole span, both ends and the squares
				// between them.
				if ((pair.bothMask & (span = 1L << fp.fromSquare | SlidingPaths.rayMasks[fp.fromSquare][fp.toSquare]
						| 1L << fp.toSquare)) == span) {
					maskC |= 1L << i;
				}
				int aux = fp.getAuxSquare();
				if (ThreatPatterns.triples[pair.from][pair.to][aux] || pair.from == aux || pair.to == aux) {
					maskD |= 1L << i;
				}
			} else if ((fp.flags & 144) == 0) {
				if ((fp.flags & 8) == 0 && (pair.to == fp.fromSquare
						|| pair.from != fp.fromSquare
								&& ThreatPatterns.permutedQuads[pair.from][fp.fromSquare][pair.to][fp.toSquare]
						|| ThreatPatterns.permutedQuads[fp.toSquare][pair.from][fp.fromSquare][pair.to])) {
					maskA |= 1L << i;
				}
				if ((fp.flags & 8) == 0 && (pair.to == fp.toSquare
						|| pair.from != fp.toSquare
								&& ThreatPatterns.permutedQuads[pair.from][fp.toSquare][pair.to][fp.fromSquare]
						|| ThreatPatterns.permutedQuads[fp.fromSquare][pair.from][fp.toSquare][pair.to])) {
					maskB |= 1L << i;
				}
				if ((fp.flags & 1) != 0) {
					if (ThreatPatterns.triples[pair.from][pair.to][fp.fromSquare]) {
						maskC |= 1L << i;
					}
					if (ThreatPatterns.triples[pair.from][pair.to][fp.toSquare]) {
						maskD |= 1L << i;
					}
					// The squares the footprint must find empty (its mask) may not be crossed.
					if ((fp.payload & pair.bothMask) != 0) {
						maskD |= 1L << i;
					}
				}
			}
		}
		// Written once per move and kept until the Board is rebuilt.
		lineA[pair.kind] = maskA;
		lineB[pair.kind] = maskB;
		lineC[pair.kind] = maskC;
		lineD[pair.kind] = maskD;
	}

	public final void fillEdge(Edge pair) {
		computeAttacks(pair);
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder().append("SAP [").append(piece).append("]\n");
		builder.append("Moves: \n");
		for (int square = 0; square <= 63; square++) {
			builder.append("  ").append(Squares.name(square)).append(": ");
			Edge[] pairs = edgesByColor[square];
			int moveBits = edgeMasks[square];
			boolean first = true;
			for (int index = 0; pairs != null && index < pairs.length; index++) {
				if (pairs[index] != null && (moveBits & 1 << pairs[index].side) != 0) {
					if (!first) {
						builder.append(", ");
					}
					builder.append(Squares.name(pairs[index].to));
					first = false;
				}
			}
			builder.append("\n");
		}
		return builder.toString();
	}
}
