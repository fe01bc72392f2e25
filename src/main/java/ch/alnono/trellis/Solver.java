/*
 * Deduces moves from the per-side path table, records them in a shared ForbiddenPawnSet and checks
 * each new one against those already recorded, using the squares they cover and the blocker
 * tables. solve first rebuilds the set with juggleAddPawnNaiveNF and the fixed paths, applies it
 * to both generators and subtracts path costs from each side's move budget in computeBudgets. It
 * then loops: it trims the set back to its base size, deduces more moves from the budgets, adds
 * the scanner's solutions and recomputes the budgets until nothing changes. setTable must run
 * before solve, since every deduction reads table.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.Blockers;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.solver.StrategyState;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.b.a.b.paths.EdgeFixedPaths;
import ch.alnono.b.a.b.paths.SquareEdge;
import ch.alnono.baseline.collision.search.BaselineCollisionScanner;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.chess.board.model.graph.Graph;

public final class Solver
{
	/**
	 * Supplies the per-side skip bits in indices, the square mask read by the castling checks, and
	 * the half-move and per-side move counts in context.
	 */
	private final StrategyState board;
	private final Position state;
	/**
	 * The cell graph read by all deductions; null until setTable, which also hands it to the
	 * scanner.
	 */
	private Graph table;
	/**
	 * The recorded assignments. They are cleared at the start of juggleAddPawnNaiveNF, appended by
	 * tryAddMove and addForcedMove, and trimmed in solve's loop.
	 */
	private final ForbiddenPawnSet moves;
	private final BaselineCollisionScanner propagator;

	/**
	 * Lets solve take multi-step paths whole, and is the first condition of isExpensiveCase.
	 */
	private final boolean expensiveCollisionDetection;

	public Solver(StrategyState board, Position state, AlnonoParameters parameters)
	{
		this.board = board;
		this.state = state;
		// Expensive detection is forced by "on", and with "default" it is enabled only when the
		// problem has 28 half-moves or more; any other value leaves it off.
		expensiveCollisionDetection = parameters.expensiveCollisionDetectionMode.equals("on") ||
			(parameters.expensiveCollisionDetectionMode.equals("default") && board.context.halves >= 28);

		moves = new ForbiddenPawnSet();
		propagator = new BaselineCollisionScanner(board);
	}

	/**
	 * Keeps this solver and the scanner on the same Graph.
	 */
	public final void setTable(Graph table)
	{
		this.table = table;
		propagator.board = table;
	}

	public final void propagate()
	{
		propagator.reset();
	}

	/**
	 * Records the moves implied by the pawn paths, the castling paths, the fixed
	 * squares and the castling rights. Returns null as soon as one of them
	 * conflicts with the recorded moves, otherwise the squares they cover.
	 */
	private Bitboard juggleAddPawnNaiveNF()
	{
		// Accumulates every square covered by recorded moves; tryAddMove only calls hasConflict
		// when a new move overlaps it.
		Bitboard post = new Bitboard(0L);
		// Each call rebuilds the set from nothing, so the base entries solve later trims back to
		// are exactly the ones recorded here.
		moves.clear();

		// i is the side (0 or 1); cells 8 to 15 are the pawn paths.
		for (int i = 0; i <= 1; i++)
		{
			pawns:
			for (int j = 8; j <= 15; j++)
			{
				Cell move;

				// Short-circuit: move is only read when the skip bit is clear. Cells whose type
				// differs from their type at the end are skipped.
				if ((board.indices[i] & 1 << j) != 0 || (move = table.cell(i, j)).type() != move.typeAtEnd())
				{
					continue;
				}

				PssState last = (PssState) move.last().value;

				// A partner of -1 means no opponent cell is tied to this path.
				if (move.partner() == -1)
				{
					int from = ((PssState) move.first().value).sequence;
					int to = last.sequence;

					// Diagonal displacement. The flag is 1 when the ranks differ by one, else 4,
					// e.g. ranks 1 and 2 give 1.
					if ((LineMasks.diagonalMasks[from] & 1L << to) != 0L)
					{
						if (!tryAddMove(i, 6, j, from, to, post, -1, (Math.abs(BoardTables.rank[from] - BoardTables.rank[to]) == 1) ? 1 : 4, last.history.tailBits.bits))
						{
							return null;
						}
					}
					else if ((LineMasks.rankAndFileMasks[from] & 1L << to) != 0L)
					{
						// the pawn has to stay on its file
						for (Link k = move.first().next(); k != null; k = k.next())
						{
							if (BoardTables.file[((PssState) k.value).sequence] != BoardTables.file[from])
							{
								continue pawns;
							}
						}

						// phi is the rank distance. At distance 2 the flag is 2 only for a single
						// step whose first node has history flag 4 clear, otherwise 4. Distance 1
						// gives 1, any other distance 4.
						final int phi = Math.abs(BoardTables.rank[from] - BoardTables.rank[to]);
						final int kl;

						if (phi == 2)
						{
							kl = (move.first().next() == move.last() && (((PssState) move.first().value).history.flags & 4) == 0) ? 2 : 4;
						}
						else
						{
							kl = (phi == 1) ? 1 : 4;
						}

						if (!tryAddMove(i, 6, j, from, to, post, -1, kl, last.history.tailBits.bits))
						{
							return null;
						}
					}
					else if (isExpensiveCase(move, from, to))
					{
						// The intermediate square is looked up from the destination rank shifted
						// by the side's Geometry.offset1m1 and the source file.
						addForcedMove(i, j, from, BoardTables.directionTable[BoardTables.rank[to] - Geometry.offset1m1[i]][BoardTables.file[from]], to, 0, 6);
					}
				}
				else if (move.partner() >= 8 && !move.isFixed())
				{
					final int o = Indexes.opposite[i];
					Cell mirrorMove;

					// The partner cell must itself be unpaired and have type at most 15.
					if ((mirrorMove = table.cell(o, move.partner())).partner() == -1 && mirrorMove.type() <= 15)
					{
						int from = ((PssState) move.first().value).sequence;
						int to = last.sequence;
						int partnerSource = ((PssState) mirrorMove.last().value).sequence;

						// Both paths end on the same square.
						if (to == partnerSource)
						{
							// A pawn that never left its square is recorded with flag 4 and no
							// spare bits.
							if (from == to)
							{
								if (!tryAddMove(i, 6, j, from, to, post, -1, 4, 0L))
								{
									return null;
								}
							}
							else if ((LineMasks.rankAndFileMasks[from] & 1L << to) == 0L && (LineMasks.diagonalMasks[from] & 1L << to) == 0L)
							{
								if (isExpensiveCase(move, from, to))
								{
									addForcedMove(i, j, from, BoardTables.directionTable[BoardTables.rank[to] - Geometry.offset1m1[i]][BoardTables.file[from]], to, 6, 6);
								}
							}
							else if (!tryAddMove(i, 6, j, from, to, post, -1, (move.count() > 1) ? 4 : (Math.abs(from - to) == 2) ? 2 : 1, last.history.tailBits.bits))
							{
								return null;
							}
						}
						else if (Blockers.blocks[from][to][partnerSource])
						{
							if ((LineMasks.diagonalMasks[from] & 1L << to) != 0L)
							{
								// Diagonal case: fixed flag 20 and no spare bits.
								if (!tryAddMove(i, 6, j, from, to, post, -1, 20, 0L))
								{
									return null;
								}
							}
							else if ((LineMasks.rankAndFileMasks[from] & 1L << to) != 0L)
							{
								Link k;

								for (k = move.first().next(); k != null; k = k.next())
								{
									if (BoardTables.file[((PssState) k.value).sequence] != BoardTables.file[from])
									{
										continue pawns;
									}
								}

								// find the step of the opponent path where this pawn is captured
								for (k = mirrorMove.first().next(); k != null && ((PssState) k.value).vMt != j; k = k.next())
								{
								}

								// Bit 16 is added when that capturing step is not the partner's
								// last one.
								final int kl = k.next() == null ? 0 : 16;

								// From the capture on, the partner path must also keep to this
								// pawn's source file.
								for (; k != null; k = k.next())
								{
									if (BoardTables.file[((PssState) k.value).sequence] != BoardTables.file[from])
									{
										continue pawns;
									}
								}

								if (!tryAddMove(i, 6, j, from, to, post, -1, 4 | kl, 0L))
								{
									return null;
								}
							}
						}
					}
				}
			}

			// Cell 4 is handled with cell 11 or 9, picked by which of two mask bits is set.
			Cell castle;
			if ((castle = table.cell(i, 4)).count() > 0)
			{
				final int kingSource = i == 0 ? 9 : 14;
				final int rookDest = i == 0 ? 25 : 30;

				Cell end = null;

				if ((board.mask & 1L << kingSource) != 0L)
				{
					end = table.cell(i, 11);
				}
				else if ((board.mask & 1L << rookDest) != 0L)
				{
					end = table.cell(i, 9);
				}

				// Requires a single-count, unpaired end cell whose path advances exactly one rank
				// in the side's direction. The recorded move has piece -1, so it never fails.
				if (end != null && end.count() == 1 && end.partner() < 0 && BoardTables.rank[((PssState) end.first().value).sequence] + Geometry.offset1m1[i] == BoardTables.rank[((PssState) end.last().value).sequence])
				{
					if (!tryAddMove(i, 6, -1, ((PssState) castle.first().value).sequence, ((PssState) end.last().value).sequence, post, -1, 1, ((PssState) end.last().value).history.tailBits.bits))
					{
						return null;
					}
				}
			}

			// Same check for cell 5, paired with cell 14 or 12.
			if ((castle = table.cell(i, 5)).count() > 0)
			{
				final int kingSource = i == 0 ? 33 : 38;
				final int rookDest = i == 0 ? 49 : 54;

				Cell end = null;

				if ((board.mask & 1L << kingSource) != 0L)
				{
					end = table.cell(i, 14);
				}
				else if ((board.mask & 1L << rookDest) != 0L)
				{
					end = table.cell(i, 12);
				}

				if (end != null && end.count() == 1 && end.partner() < 0 && BoardTables.rank[((PssState) end.first().value).sequence] + Geometry.offset1m1[i] == BoardTables.rank[((PssState) end.last().value).sequence])
				{
					if (!tryAddMove(i, 6, -1, ((PssState) castle.first().value).sequence, ((PssState) end.last().value).sequence, post, -1, 1, ((PssState) end.last().value).history.tailBits.bits))
					{
						return null;
					}
				}
			}

			long fixed;
			if ((fixed = state.state.fixedBits[i]) != 0L)
			{
				// Scans only between the lowest and highest set squares and records a null move k
				// to k, flag 76, for each set bit.
				for (int k = BoardTables.lowestSquare(fixed); k <= BoardTables.highestSquare(fixed); k++)
				{
					if ((fixed & 1L << k) != 0L)
					{
						if (!tryAddMove(i, 6, 0, k, k, post, -1, 76, 0L))
						{
							return null;
						}
					}
				}
			}
		}

		// Each rule bit 1, 2, 4, 8 checks one cell of state.state.graph for a single-step,
		// unpaired path to a given square. With piece -1 these calls always return true.
		if (state.context.rules.flags != 0)
		{
			Cell p;

			if ((state.context.rules.flags & 1) != 0 && (p = state.state.graph.cell(0, 9)).partner() < 0 && ((PssState) p.last().value).sequence == 10 && p.first().next() == p.last())
			{
				if (!tryAddMove(0, 0, -1, 0, 9, post, -1, 12, 0L))
				{
					return null;
				}
			}

			if ((state.context.rules.flags & 2) != 0 && (p = state.state.graph.cell(0, 14)).partner() < 0 && ((PssState) p.last().value).sequence == 50 && p.first().next() == p.last())
			{
				if (!tryAddMove(0, 0, -1, 56, 49, post, -1, 12, 0L))
				{
					return null;
				}
			}

			if ((state.context.rules.flags & 4) != 0 && (p = state.state.graph.cell(1, 9)).partner() < 0 && ((PssState) p.last().value).sequence == 13 && p.first().next() == p.last())
			{
				if (!tryAddMove(1, 0, -1, 7, 14, post, -1, 12, 0L))
				{
					return null;
				}
			}

			if ((state.context.rules.flags & 8) != 0 && (p = state.state.graph.cell(1, 14)).partner() < 0 && ((PssState) p.last().value).sequence == 53 && p.first().next() == p.last())
			{
				if (!tryAddMove(1, 0, -1, 63, 54, post, -1, 12, 0L))
				{
					return null;
				}
			}
		}

		return post;
	}

	/**
	 * Replaces the flag 2 of the recorded moves of the given side by 4 or 1,
	 * used when the budget of that side is exhausted.
	 */
	private void markFinal(int side)
	{
		// Only entries of this side that carry flag 2 are rewritten.
		IndexedSet pawns = moves.getPawns();

		for (int i = 0; i < pawns.size(); i++)
		{
			Assignment p;
			if ((p = (Assignment) pawns.get(i)).side == side && (p.flags & 2) != 0)
			{
				// n keeps all flags except 2.
				final int n = p.flags & ~2;
				PssState h;

				// castleMaskB is used as a cell index. Flag 4 is chosen when that pawn cell's
				// first node sits on fromSquare and has history flag 4, else flag 1. The set entry
				// is replaced rather than p being changed.
				if (p.castleMaskB >= 8 && (h = (PssState) state.state.graph.cell(p.side, p.castleMaskB).first().value).sequence == p.fromSquare && (h.history.flags & 4) != 0)
				{
					pawns.set(i, new Assignment(p, n | 4));
				}
				else
				{
					pawns.set(i, new Assignment(p, n | 1));
				}
			}
		}
	}

	/**
	 * The main validation loop: records the known moves, computes the budgets and
	 * deduces further moves until nothing changes. Returns false if the position is refuted.
	 */
	public final boolean solve(UndoLog undo)
	{
		Bitboard post;

		// explicitly add forced moves
		if ((post = juggleAddPawnNaiveNF()) == null)
		{
			return false;
		}

		// explicitly add the fixed paths
		for (int i = 0; i <= 1; i++)
		{
			// Fixed paths are recorded with piece -1, which sets flag 8, so post is never read and
			// null is acceptable; the result is always true.
			EdgeFixedPaths paths = state.state.fixedPaths[i];

			for (int e = 0; e <= paths.lastIndex; e++)
			{
				SquareEdge edge = paths.edges[e];
				tryAddMove(i, 6, -1, edge.from, edge.to, null, 0, 1032, 0L);
			}
		}

		// apply moves that we already know
		state.generators[0].apply(moves);
		state.generators[1].apply(moves);

		// generate budget
		if (!computeBudgets(state.counts, undo))
		{
			return false;
		}

		// A side that starts with no budget gets its flag-2 entries finalised.
		if (state.counts[0] == 0)
		{
			markFinal(0);
		}

		if (state.counts[1] == 0)
		{
			markFinal(1);
		}

		// propagate
		propagator.reset();

		// Scratch budgets for each round, compared with state.counts to detect the fixpoint.
		final int[] budget = new int[2];

		// pawns count before the deductions
		final int limit = moves.getPawns().size();

		while (true)
		{
			final int size;
			// size is taken before removal, so it is the set size at the start of this round, and
			// the end test compares against it.
			if ((size = moves.getPawns().size()) != limit)
			{
				moves.removePawnAt(limit);
			}

			for (int i = 0; i <= 1; i++)
			{
				Cell target;
				// k is this side's remaining budget, l the opponent's.
				final int k = state.counts[i];
				final int o = Indexes.opposite[i];
				final int l = state.counts[o];

				// deduce the moves of the pieces once the side has no budget left
				if (k == 0)
				{
					for (int j = 0; j <= 15; j++)
					{
						if ((board.indices[i] & 1 << j) != 0)
						{
							continue;
						}

						target = table.cell(i, j);
						final Link p = target.first();
						int kind;
						int partner;
						Cell partnerCell;

						// The path needs at least one step and must be a single step unless
						// expensive detection is on. Its last node must not have sign 2, cells 0,
						// 2 and 3 must meet their type tests, and kinds 5 and 6 are excluded. Any
						// partner must be unpaired and end on this piece, with kind 6 or an
						// opponent budget of at most 1.
						if ((expensiveCollisionDetection || p.next() == target.last()) && p != target.last()
								&& ((PssState) target.last().value).sign != 2
								&& (j != 2 || target.type() != 30 || p.next().next() != null)
								&& (j != 3 || target.type() != 31 || p.next().next() != null)
								&& (j != 0 || target.type() == 0 || p.next().next() != null)
								&& (kind = Encoding.typeKind[target.type()]) != 6
								&& kind != 5
								&& ((partner = target.partner()) < 0 || (partnerCell = table.cell(o, partner)).partner() < 0
									&& ((PssState) partnerCell.last().value).vMt == j
									&& (Encoding.typeKind[partnerCell.type()] == 6 || l <= 1)))
						{
							int source = ((PssState) target.last().value).sequence;
							int previousOffset = 0;
							int step = 1;
							boolean displaced = false;
							boolean straight = false;

							// Walks back from the last node; source is the square of the node
							// after d.
							for (Link d = target.last().prev(); d != null; d = d.prev())
							{
								final PssState node = (PssState) d.value;

								// Stops at a node whose history has a flag in 0x27, or that takes
								// more than one move unless j is 0.
								if (j != 0 && node.history.lastMove > 1 || (node.history.flags & 0x27) != 0)
								{
									break;
								}

								final int ln = node.sequence;

								// A multi-move step is only followed on a diagonal whose file
								// distance equals its move count.
								if (node.history.lastMove > 1 && ((LineMasks.diagonalMasks[ln] & 1L << source) == 0L || node.history.lastMove != Math.abs(BoardTables.file[ln] - BoardTables.file[source])))
								{
									break;
								}

								// absolute is the signed square difference. Diagonals use stride
								// 7, ranks and files stride 8; any other relation is an
								// IllegalStateException.
								final int absolute = source - ln;
								final int stride;

								if ((LineMasks.diagonalMasks[ln] & 1L << source) != 0L)
								{
									stride = 7;
								}
								else
								{
									if ((LineMasks.rankAndFileMasks[ln] & 1L << source) == 0L)
									{
										throw new IllegalStateException();
									}
									stride = 8;
								}

								if (step == 1)
								{
									straight = stride == 8;
								}
								else if ((previousOffset % stride == 0) == (absolute % stride == 0) && (step > 2 || straight == (stride == 8)))
								{
									if ((previousOffset > 0) != (absolute > 0))
									{
										break;
									}
								}
								else
								{
									// Otherwise only a single-move second step is accepted, and it
									// marks the move as displaced.
									if (node.history.lastMove != 1 || step != 2)
									{
										break;
									}
									displaced = true;
								}

								// the step is only free if the opponent piece captured there never moved
								boolean free = true;
								// The first node of the path is always free.
								if (d.prev() != null)
								{
									if (node.vMt >= 0)
									{
										Cell captured;
										if ((captured = table.cell(o, node.vMt)).first() != captured.last() || l > 1 && Encoding.typeKind[captured.type()] != 6)
										{
											free = false;
										}
									}
									else
									{
										free = false;
									}
								}

								if (free)
								{
									// Flag 1 only when the node directly precedes the last and
									// costs one move, else 4.
									final int flags = (d.next() == target.last() && node.history.lastMove == 1) ? 1 : 4;
									final int destination = ((PssState) target.last().value).sequence;
									final int opponentKind = partner < 0 ? 0 : Encoding.typeKind[table.cell(o, partner).type()];

									// A displaced move is recorded as forced via the
									// second-to-last square. Results of both calls are ignored
									// here.
									if (displaced)
									{
										addForcedMove(i, j, ln, ((PssState) target.last().prev().value).sequence, destination, opponentKind, kind);
									}
									else
									{
										tryAddMove(i, kind, j, ln, destination, post, opponentKind, flags, ((PssState) target.last().value).history.tailBits.bits);
									}
								}

								// A node with sign 2 ends the walk after it has been handled.
								if (((PssState) d.value).sign == 2)
								{
									break;
								}

								step++;
								source = ln;
								previousOffset = absolute;
							}
						}
					}
				}

				// pieces that never moved and whose capturing opponent path is settled
				for (int j = 1; j <= 15; j++)
				{
					int partner;
					if ((partner = (target = table.cell(i, j)).partner()) < 0)
					{
						continue;
					}

					final Cell d = table.cell(o, partner);

					// The piece never moved, the unpaired partner path ends by capturing it with
					// kind 6 or an opponent budget of 0, and pieces below 8 need this side's
					// budget at 0. It is recorded as a null move on its square.
					if (target.first() == target.last() && ((PssState) d.last().value).vMt == j && d.partner() < 0
							&& (Encoding.typeKind[d.type()] == 6 || l <= 0) && (j >= 8 || k <= 0))
					{
						final int source = ((PssState) target.first().value).sequence;

						if (!tryAddMove(i, Encoding.pieceKind[j], j, source, source, post, Encoding.typeKind[d.type()], 0, ((PssState) d.last().value).history.tailBits.bits))
						{
							return false;
						}
					}
				}

				// With at most one move left, single-step unpaired cells 6 and 7 whose first step
				// costs one are recorded as kind 5. Cell 0 gives kind 1 and cells 2 and 3 with
				// types 30 and 31 give kind 3.
				if (k <= 1)
				{
					if ((target = table.cell(i, 6)).count() == 1 && target.first().next() == target.last() && ((PssState) target.first().value).history.lastMove == 1 && target.partner() < 0)
					{
						if (!tryAddMove(i, 5, 6, ((PssState) target.first().value).sequence, ((PssState) target.last().value).sequence, post, 0, 1, ((PssState) target.last().value).history.tailBits.bits))
						{
							return false;
						}
					}
					if ((target = table.cell(i, 7)).count() == 1 && target.first().next() == target.last() && ((PssState) target.first().value).history.lastMove == 1 && target.partner() < 0)
					{
						if (!tryAddMove(i, 5, 7, ((PssState) target.first().value).sequence, ((PssState) target.last().value).sequence, post, 0, 1, ((PssState) target.last().value).history.tailBits.bits))
						{
							return false;
						}
					}

					Link p;
					// p != last together with p.next().next() == null means exactly one step.
					if ((p = (target = table.cell(i, 0)).first()) != null && target.type() != 0 && p != target.last() && p.next().next() == null)
					{
						if (!tryAddMove(i, 1, 0, ((PssState) target.first().value).sequence, ((PssState) target.last().value).sequence, post, 0, 1, 0L))
						{
							return false;
						}
					}
					if ((p = (target = table.cell(i, 2)).first()) != null && target.type() == 30 && p != target.last() && p.next().next() == null && target.partner() < 0)
					{
						if (!tryAddMove(i, 3, 2, ((PssState) target.first().value).sequence, ((PssState) target.last().value).sequence, post, 0, 1, 0L))
						{
							return false;
						}
					}
					if ((p = (target = table.cell(i, 3)).first()) != null && target.type() == 31 && p != target.last() && p.next().next() == null && target.partner() < 0)
					{
						if (!tryAddMove(i, 3, 3, ((PssState) target.first().value).sequence, ((PssState) target.last().value).sequence, post, 0, 1, 0L))
						{
							return false;
						}
					}

					// pieces 0 to 7 that stay on their square
					for (int j = 0; j < 8; j++)
					{
						// Cells with more than one node or with a partner are skipped.
						if ((target = table.cell(i, j)).first() != target.last() || target.partner() >= 0)
						{
							continue;
						}

						if (!tryAddMove(i, Encoding.pieceKind[j], j, ((PssState) target.first().value).sequence, ((PssState) target.first().value).sequence, post, 0, 1, 0L))
						{
							return false;
						}
					}
				}

				// the pawn path of cell 4 and its castling counterpart
				if ((target = table.cell(i, 4)).count() > 0)
				{
					final int kingSource = i == 0 ? 9 : 14;
					final int rookDest = i == 0 ? 25 : 30;

					// When either mask bit is set, the end cell is 11 or 9 and a flag-2 move is
					// recorded only if the end path does not advance exactly one rank.
					if ((board.mask & (1L << kingSource | 1L << rookDest)) != 0L)
					{
						Cell end = (board.mask & 1L << kingSource) != 0L ? table.cell(i, 11) : table.cell(i, 9);

						if (end != null && end.count() == 1 && end.partner() < 0 && (((PssState) end.first().value).history.flags & 4) == 0)
						{
							final PssState last = (PssState) end.last().value;

							if (BoardTables.rank[((PssState) end.first().value).sequence] + Geometry.offset1m1[i] != BoardTables.rank[last.sequence])
							{
								tryAddMove(i, 6, -1, ((PssState) target.first().value).sequence, last.sequence, post, -1, 2, last.history.tailBits.bits);
							}
						}
					}
					else if (((PssState) target.first().value).history.lastMove == 1)
					{
						if (k <= 1)
						{
							final int source = ((PssState) target.first().value).sequence;
							final int destination = ((PssState) target.first().next().value).sequence;

							Cell end;
							// Blockers.blocks for the first step against kingSource picks cell 9
							// over 11. The flag is 2 only when k is 1 and the rank test fails,
							// else 1.
							if ((end = table.cell(i, Blockers.blocks[source][destination][kingSource] ? 9 : 11)).count() == 1 && end.partner() < 0 && (((PssState) end.first().value).history.flags & 4) == 0)
							{
								int kl = (k == 1 && BoardTables.rank[((PssState) end.first().value).sequence]
										+ Geometry.offset1m1[i] != BoardTables.rank[((PssState) end.last().value).sequence])
										? 2
										: 1;

								tryAddMove(i, 6, -1, ((PssState) target.first().value).sequence, ((PssState) end.last().value).sequence, post, -1, kl, ((PssState) end.last().value).history.tailBits.bits);
							}
						}
					}
				}

				// the pawn path of cell 5 and its castling counterpart
				if ((target = table.cell(i, 5)).count() > 0)
				{
					// Same scheme for cell 5 with cells 12 and 14; here the names refer to squares
					// 49/54 and 33/38.
					final int kingSource = i == 0 ? 49 : 54;
					final int rookSource = i == 0 ? 33 : 38;

					if ((board.mask & (1L << kingSource | 1L << rookSource)) != 0L)
					{
						Cell end = (board.mask & 1L << kingSource) != 0L ? table.cell(i, 12) : table.cell(i, 14);

						if (end != null && end.count() == 1 && end.partner() < 0 && (((PssState) end.first().value).history.flags & 4) == 0
								&& BoardTables.rank[((PssState) end.first().value).sequence] + Geometry.offset1m1[i] != BoardTables.rank[((PssState) end.last().value).sequence])
						{
							final PssState last = (PssState) end.last().value;
							tryAddMove(i, 6, -1, ((PssState) target.first().value).sequence, last.sequence, post, -1, 2, last.history.tailBits.bits);
						}
					}
					else if (((PssState) target.first().value).history.lastMove == 1)
					{
						if (k <= 1)
						{
							final int source = ((PssState) target.first().value).sequence;
							final int destination = ((PssState) target.first().next().value).sequence;

							Cell end;
							if ((end = table.cell(i, Blockers.blocks[source][destination][kingSource] ? 14 : 12)).count() == 1 && end.partner() < 0 && (((PssState) end.first().value).history.flags & 4) == 0)
							{
								int kl = (k == 1 && BoardTables.rank[((PssState) end.first().value).sequence]
										+ Geometry.offset1m1[i] != BoardTables.rank[((PssState) end.last().value).sequence])
										? 2
										: 1;

								tryAddMove(i, 6, -1, ((PssState) target.first().value).sequence, ((PssState) end.last().value).sequence, post, -1, kl, ((PssState) end.last().value).history.tailBits.bits);
							}
						}
					}
				}

				// Opponent pawn captures are recorded for side o, with the captured piece's kind
				// as opponentKind.
				if (k <= 1)
				{
					// captures by the opponent pawns whose victim path is settled
					m:	for (int j = 8; j <= 15; j++)
					{
						if ((board.indices[o] & 1 << j) != 0)
						{
							continue;
						}

						if ((target = table.cell(o, j)).partner() < 0 || target.type() != target.typeAtEnd())
						{
							continue;
						}

						final Cell captured = table.cell(i, target.partner());
						final int flags = Encoding.typeKind[captured.type()];

						if (captured.partner() >= 0 || flags == 6)
						{
							continue;
						}

						final int source = ((PssState) target.first().value).sequence;

						// The captured path must end by this pawn's capture, and its
						// second-to-last node must have no flag in 0x27.
						if (((PssState) captured.last().value).vMt != j || (((PssState) captured.last().prev().value).history.flags & 0x27) != 0)
						{
							continue;
						}

						final int destination = ((PssState) target.last().value).sequence;

						if (source == destination)
						{
							if (!tryAddMove(o, 6, j, source, destination, post, flags, 4, ((PssState) captured.last().value).history.tailBits.bits))
							{
								return false;
							}
						}
						else if ((LineMasks.diagonalMasks[source] & 1L << destination) != 0L)
						{
							// Diagonal capture: flag 1 for a single step, else 4.
							if (!tryAddMove(o, 6, j, source, destination, post, flags, (target.first().next() == target.last()) ? 1 : 4, ((PssState) target.last().value).history.tailBits.bits))
							{
								return false;
							}
						}
						else if ((LineMasks.rankAndFileMasks[source] & 1L << destination) != 0L)
						{
							for (Link d = target.first().next(); d != null; d = d.next())
							{
								if (BoardTables.file[((PssState) d.value).sequence] != BoardTables.file[source])
								{
									continue m;
								}
							}

							final Link p = target.first();
							// File move: flag 1 only for a single step, with no opponent budget
							// left and a clear first node, else 4.
							int kl = (p.next().next() == null && l == 0 && (((PssState) p.value).history.flags & 0x27) == 0)
									? 1
									: 4;

							if (!tryAddMove(o, 6, j, source, destination, post, flags, kl, ((PssState) target.last().value).history.tailBits.bits))
							{
								return false;
							}
						}
						else if (isExpensiveCase(target, source, destination))
						{
							addForcedMove(o, j, source, BoardTables.directionTable[BoardTables.rank[destination] - Geometry.offset1m1[o]][BoardTables.file[source]], destination, flags, 6);
						}
					}
				}
			}

			// The scanner adds its own deductions for each side, given that side's budget.
			propagator.collectSolutions(0, state.counts[0], moves);
			propagator.collectSolutions(1, state.counts[1], moves);

			// nothing new was deduced
			if (moves.getPawns().size() <= size)
			{
				return true;
			}

			state.generators[0].apply(moves);
			state.generators[1].apply(moves);

			if (!computeBudgets(budget, null))
			{
				return false;
			}

			// Unchanged budgets mean another round would deduce the same moves.
			if (budget[0] == state.counts[0] && budget[1] == state.counts[1])
			{
				return true;
			}

			// A side whose budget has just dropped to 0 has its flag-2 entries finalised before
			// counts are overwritten.
			if (budget[0] == 0 && state.counts[0] > 0)
			{
				markFinal(0);
			}
			if (budget[1] == 0 && state.counts[1] > 0)
			{
				markFinal(1);
			}

			state.counts[0] = budget[0];
			state.counts[1] = budget[1];
		}
	}

	private boolean isExpensiveCase(Cell cell, int source, int destination)
	{
		// Requires expensive detection, degree 1, a last node that captures (vMt 0 or more) and a
		// rank distance of at least 2, e.g. ranks 1 and 3.
		return expensiveCollisionDetection && cell.degree() == 1 && ((PssState) cell.last().value).vMt >= 0 && Math.abs(BoardTables.rank[source] - BoardTables.rank[destination]) >= 2;
	}

	/**
	 * Records a move; unless the piece is negative, rejects it when it covers
	 * squares already used and collides with a recorded move.
	 */
	private boolean tryAddMove(int side, int kind, int piece, int from, int to, Bitboard post, int opponentKind, int flags, long spare)
	{
		// Flag 8 skips the overlap test. Calls with a negative piece therefore always return true
		// and never touch post.
		int effective = flags;
		if (piece < 0)
		{
			effective |= 8;
		}

		// The entry is added before the test, so it is still in the set when false is returned.
		final Assignment added = moves.addNewPawn(side, piece, from, to, effective, opponentKind, -1, spare, kind);

		if ((effective & 8) == 0)
		{
			long covered;
			// For a move from 8 to 24, covered holds bits 8 and 24 plus BetweenMasks.masks[8][24].
			// hasConflict runs only if that overlaps post.
			if (((covered = BetweenMasks.masks[from][to] | 1L << from | 1L << to) & post.bits) != 0L && hasConflict(added))
			{
				return false;
			}
			post.bits |= covered;
		}

		return true;
	}

	private void addForcedMove(int side, int piece, int from, int to, int target, int opponentKind, int kind)
	{
		// Flags 288 include 0x100, so conflicts never pairs a forced move with anything. target is
		// the extra square stored in the entry.
		moves.addNewPawn(side, piece, from, to, 288, opponentKind, target, 0L, kind);
	}

	/**
	 * Computes the history levels along the paths and subtracts them from the
	 * budget of each side; fails when a budget becomes negative.
	 */
	private boolean computeBudgets(int[] budgets, UndoLog undo)
	{
		for (int i = 0; i <= 1; i++)
		{
			// Each side starts from its context move count and pays for every step of all 16
			// cells.
			budgets[i] = board.context.moves[i];

			for (int j = 0; j < 8; j++)
			{
				AttackPosition costs = state.generators[i].boards[Encoding.pieceKind[j]];
				final Cell target = table.cell(i, j);
				final int type = target.type();
				Link p = target.first();
				Link b = target.first().next();
				int l = 0;

				// Types 24 and 25 charge exactly one move for the first step; types 30 and 31
				// charge nothing.
				if (type == 24 || type == 25)
				{
					// the first step costs exactly one move
					l++;

					if (undo != null)
					{
						undo.push(((PssState) p.value).history);
					}

					((PssState) p.value).history.lastMove = 1;
					p = b;
					b = b.next();
				}
				else if (type == 31 || type == 30)
				{
					// the first step costs nothing
					if (undo != null)
					{
						undo.push(((PssState) p.value).history);
					}

					((PssState) p.value).history.lastMove = 0;
					p = b;
					b = b.next();
				}

				while (b != null)
				{
					final PssState node = (PssState) p.value;

					if (undo != null)
					{
						undo.push(node.history);
					}

					// a skipped step counts with its bonus
					if ((node.history.flags & 2) != 0)
					{
						l += node.history.zeros;
						p = b.next();
						b = b.next().next();
						continue;
					}

					// lastMove only grows: it persists across calls and takes the maximum. E.g. a
					// stored 2 against a pair cost of 1 stays 2.
					node.history.lastMove = Math.max(node.history.lastMove, costs.pairCosts[node.sequence][((PssState) b.value).sequence]);
					l += node.history.lastMove;
					p = b;
					b = b.next();
				}

				budgets[i] -= l;
			}

			for (int j = 8; j <= 15; j++)
			{
				AttackPosition costs = state.generators[i].boards[Encoding.pieceKind[j]];
				final Cell target = table.cell(i, j);
				Link p = target.first();
				int l = 0;

				for (Link b = target.first().next(); b != null; b = b.next())
				{
					final PssState node = (PssState) p.value;

					// From a sign-2 node on, costs come from the board of the path's type kind.
					if (node.sign == 2)
					{
						// from here on the costs of the type at the end apply
						costs = state.generators[i].boards[Encoding.typeKind[target.type()]];
					}

					if (undo != null)
					{
						undo.push(node.history);
					}

					node.history.lastMove = Math.max(node.history.lastMove, costs.pairCosts[node.sequence][((PssState) b.value).sequence]);
					l += node.history.lastMove;

					p = b;
				}

				budgets[i] -= l;
			}

			// Checked per side, so a negative side 0 fails before side 1 is computed.
			if (budgets[i] < 0)
			{
				return false;
			}
		}

		return true;
	}

	private boolean hasConflict(Assignment candidate)
	{
		final IndexedSet v = moves.getPawns();

		// Stops at the first recorded entry, other than the candidate itself, that conflicts.
		for (int i = 0; i < v.size(); i++)
		{
			final Assignment p = (Assignment) v.get(i);

			if (candidate != p && conflicts(p, candidate))
			{
				return true;
			}
		}

		return false;
	}

	private boolean conflicts(Assignment p, Assignment candidate)
	{
		// Entries carrying bit 8 or 0x100, or sharing castleMaskB or castleMaskC, never conflict.
		if ((p.flags & 0x108) == 0 && (candidate.flags & 0x108) == 0 && p.castleMaskB != candidate.castleMaskB && p.castleMaskC != candidate.castleMaskC)
		{
			final int previous = p.kind();
			final int candidateKind = candidate.kind();

			// Different kinds only conflict when one of them is kind 4.
			if (previous != candidateKind && previous != 4 && candidateKind != 4)
			{
				return false;
			}

			// On the same side, index 0 does not conflict with index 2 when cell 0 has type 24,
			// nor with index 3 when it has type 25.
			if (p.castleMaskB == 0 && p.side == candidate.side)
			{
				if (candidate.castleMaskB == 2 && table.cell(p.side, 0).type() == 24)
				{
					return false;
				}
				if (candidate.castleMaskB == 3 && table.cell(p.side, 0).type() == 25)
				{
					return false;
				}
			}

			if (candidate.castleMaskB == 0 && p.side == candidate.side)
			{
				if (p.castleMaskB == 2 && table.cell(candidate.side, 0).type() == 24)
				{
					return false;
				}
				if (p.castleMaskB == 3 && table.cell(candidate.side, 0).type() == 25)
				{
					return false;
				}
			}

			// Across sides, no conflict when either cell's partner is the other entry's index.
			if (p.side != candidate.side && (table.cell(p.side, p.castleMaskB).partner() == candidate.castleMaskB || table.cell(candidate.side, candidate.castleMaskB).partner() == p.castleMaskB))
			{
				return false;
			}

			if (previous == candidateKind && previous != 4)
			{
				// Same kind: the quad tables are tested in both orders.
				return Blockers.permutedQuads[p.toSquare][candidate.fromSquare][p.fromSquare][candidate.toSquare] || Blockers.permutedQuads[p.fromSquare][candidate.toSquare][p.toSquare][candidate.fromSquare]
						|| Blockers.quads[p.fromSquare][p.toSquare][candidate.fromSquare][candidate.toSquare] || Blockers.quads[candidate.fromSquare][candidate.toSquare][p.fromSquare][p.toSquare];
			}

			// With kind 4 on one side, only whether the other path blocks its from square matters.
			if (previous == 4)
			{
				return Blockers.blocks[candidate.fromSquare][candidate.toSquare][p.fromSquare];
			}
			return Blockers.blocks[p.fromSquare][p.toSquare][candidate.fromSquare];
		}
		return false;
	}

}
