package ch.alnono.cache.position;

import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.cache.impl.BitBoard;
import ch.alnono.cache.impl.PositionCache;
import ch.alnono.path.BranchLists;
import ch.alnono.nep.paths.NeppPaths;
import ch.alnono.nep.paths.Trellis;
import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.search.graph.Walker;
import ch.alnono.search.graph.Spp;

/**
 * Search state for one board: holds the bitboard, the occupied squares and the piece on each square, and applies and
 * undoes moves while checking each new state against the path filter, the target state and the position store.
 *
 */
public class SearchNode
{

	/**
	 * Bitboard state of trace.
	 */
	private BitBoard state;

	/**
	 * Target state built from the board, compared against {@code state}.
	 */
	private BitBoard savedState;

	/**
	 * Non equivalent path generator.
	 */
	private NeppPaths entry;

	/**
	 * Argument for NEP-routine: board data interface.
	 */
	private Condition board;

	/**
	 * Position hash utility.
	 */
	private final PositionCache store;

	/**
	 * Piece code per square; 1024 marks an empty square, 512 marks a black piece.
	 */
	private final int[] hints;

	/**
	 * Used fields of the board.
	 */
	private long usedMask;

	/**
	 * Search stack depth.
	 */
	private int depth;

	/**
	 * Minimum depth and depth parity at which the target state is checked.
	 */
	private int limit, parity;

	/**
	 * Per-color values looked up from the board's piece types, passed to the threat checks.
	 */
	private int[][] hashKeys;

	/**
	 * This constructor uses additional arguments.
	 *
	 * @param store the position cache: the solver sizes it by the heap and keys it for each strategy
	 */
	public SearchNode(PositionCache store)
	{
		this.store = store;
		hints = new int[64];
	}

	/**
	 * Caches board to be used as argument for NEP-routine. Last argument, when given, is the last strategy found, installed as path filter. Invokes reset of various entities.
	 *
	 * @param _board the board to use
	 * @param branches the last strategy, or null
	 */
	public final void init(Condition _board, BranchLists branches)
	{
		board = _board;
		// Copying the start codes resets hints fully, so a board loaded after an earlier search
		// keeps no codes from it.
		System.arraycopy(lookupTable, 0, hints, 0, 64);
		state = BitBoard.initialBoard();
		usedMask = StartPosition.START.occupancy;
		BitBoard mask = BitBoard.emptyBoard();
		Walker cge;
		// The target mask starts empty and is filled in from the board's coders. The special codes
		// 25 and 24 on coder 0 of each color change that color's back-rank bits before any piece
		// is placed.
		if ((cge = board.getCell(0, 0)).getCode() == 25)
		{
			mask.setCastleFlagsA(2);
			mask.clearLowerWhite(3);
		}
		else if (cge.getCode() == 24)
		{
			mask.setCastleFlagsA(4);
			mask.clearLowerWhite(2);
		}
		if ((cge = board.getCell(1, 0)).getCode() == 25)
		{
			mask.setCastleFlagsB(2);
			mask.clearLowerBlack(3);
		}
		else if (cge.getCode() == 24)
		{
			mask.setCastleFlagsB(4);
			mask.clearLowerBlack(2);
		}

		// Indices 0 to 7 are the lower pieces. A piece is put into the target only when its coder
		// offset is negative.
		for (int i = 0; i < 8; i++)
		{
			if ((cge = board.getCell(0, i)).getHigh() < 0)
			{
				mask.setLowerWhitePiece(i, ((Spp) cge.getSecond().value).gIndex);
			}
			if ((cge = board.getCell(1, i)).getHigh() < 0)
			{
				mask.setLowerBlackPiece(i, ((Spp) cge.getSecond().value).gIndex);
			}
		}

		// Indices 8 to 15 are the upper pieces. A code of 34 or more records the piece as unmoved,
		// even when the offset is not negative; in that case the upper bit is cleared again.
		for (int i = 8; i <= 15; i++)
		{
			if ((cge = board.getCell(0, i)).getHigh() < 0)
			{
				Link n = cge.getSecond();
				if (cge.getCode() >= 34)
				{
					mask.setMarkedA(i, ((Spp) n.value).gIndex);
				}
				else
				{
					mask.setUpperWhitePiece(i, ((Spp) n.value).gIndex);
				}
			}
			else
			{
				Link n = cge.getSecond();
				if (cge.getCode() >= 34)
				{
					mask.setMarkedA(i, ((Spp) n.value).gIndex);
					mask.clearUpperWhite(i);
				}
			}

			if ((cge = board.getCell(1, i)).getHigh() < 0)
			{
				Link n = cge.getSecond();
				if (cge.getCode() >= 34)
				{
					mask.setMarkedB(i, ((Spp) n.value).gIndex);
				}
				else
				{
					mask.setUpperBlackPiece(i, ((Spp) n.value).gIndex);
				}
			}
			else
			{
				Link n = cge.getSecond();
				if (cge.getCode() >= 34)
				{
					mask.setMarkedB(i, ((Spp) n.value).gIndex);
					mask.clearUpperBlack(i);
				}
			}
		}

		savedState = mask;
		// Clearing entry here lets the next record call install a new path filter for this
		// board; a last strategy given is installed at once.
		entry = null;
		if (branches != null && branches.size() > 0)
		{
			record(Trellis.fromEdges(branches));
		}

		// The counts are the moves each side still has: all its moves of the problem, as the search
		// starts from the game's start (006 MoveSearch: moves allowed less moves played). limit is
		// the first depth at which the target state can match, the last half-move: with 3 white and
		// 2 black moves it is 2 * 3 - 1 = 5; with 2 and 2 it is 2 * 2 = 4.
		int wPromoted = board.getMetadata().parts[0], bPromoted = board.getMetadata().parts[1];
		limit = wPromoted > bPromoted ? 2 * wPromoted - 1 : 2 * bPromoted;
		// The target is compared only when depth before the move has the other parity than the
		// board's move count.
		parity = board.getMetadata().halves % 2;

		// These are 16 values per color, one per piece index, passed to hasThreat by isAttacked
		// and attacks.
		hashKeys = new int[2][16];
		for (int i = 0; i <= 15; i++)
		{
			hashKeys[0][i] = Symbol.lengthsB[board.getCells()[0][i].getLow()];
			hashKeys[1][i] = Symbol.lengthsB[board.getCells()[1][i].getLow()];
		}
	}

	/**
	 * Checks if mask is free.
	 *
	 * @param mask the mask to check
	 * @return is free iff true
	 */
	public final boolean areEmpty(long mask)
	{
		// The result is true only when no square in mask is occupied; an empty mask always gives
		// true.
		return (usedMask & mask) == 0;
	}

	/**
	 * Checks if bit is free.
	 *
	 * @param bit the bit to check
	 * @return is free iff true
	 */
	public final boolean isEmpty(int bit)
	{
		return (usedMask & (1L << bit)) == 0;
	}

	/**
	 * Returns the store.
	 *
	 * @return the {@link ch.alnono.cache.impl.PositionCache}
	 */
	public final PositionCache getCache()
	{
		return store;
	}

	/**
	 * Sets the path filter for the search, unless one is already set.
	 *
	 * @param previousArcEnd tree passed to the path filter
	 */
	public final void record(Trellis previousArcEnd)
	{
		// Only the first call after init has any effect; later calls keep the existing
		// filter.
		if (entry == null)
		{
			entry = new NeppPaths(previousArcEnd, board.getMetadata().halves);
		}
	}

	/**
	 * Returns the paths collected by the path filter.
	 *
	 * @return solutions.
	 */
	public final Trellis lastStrategy()
	{
		// entry is null until record has run after init, so calling this earlier throws
		// NullPointerException.
		return entry.getTrellis();
	}

	/**
	 * Reads state of designator.
	 *
	 * @param color the color
	 * @param variant the variant
	 * @return the state
	 */
	public final int pieceSquare(int color, int variant)
	{
		return color == 0 ? state.getLowPieceA(variant) : state.getLowPieceB(variant);
	}

	/**
	 * Reads count of designator.
	 *
	 * @param color the color
	 * @param variant the variant
	 * @return the count
	 */
	public final int pawnSquare(int color, int variant)
	{
		return color == 0 ? state.getHighPieceA(variant) : state.getHighPieceB(variant);
	}

	/**
	 * Reads the piece code of a square.
	 *
	 * @param variant the square
	 * @return the hint
	 */
	public final int pieceAt(int variant)
	{
		return hints[variant];
	}

	/**
	 * Checks if color-variant pair is marked.
	 *
	 * @param color the color
	 * @param variant the variant
	 * @return the counted mark state
	 */
	public final boolean isPromoted(int color, int variant)
	{
		return color == 0 ? state.hasFlagA(variant) : state.hasFlagB(variant);
	}

	/* UPDATES */

	/**
	 * Moves a lower piece from {@code from} to {@code to} and checks the new state.
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int move(int color, int value, int from, int to)
	{
		// Every apply method follows the same order. It changes state first, then tests the path
		// filter, then the target, then the store. depth, usedMask and hints change only when a
		// test accepts. On rejection only state is put back, so the other fields never need
		// undoing.
		if (color == 0)
		{
			state.setLowerWhitePiece(value, to);

			// When a path filter is set and rejects the state, the target test is skipped and the
			// move goes straight to the store.
			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					// & binds tighter than |, so this clears from and then sets to. For from 8 and
					// to 16, bit 8 goes off and bit 16 comes on.
					usedMask = usedMask & ~(1L << from) | 1L << to;
					hints[from] = 1 << 10;
					hints[to] = value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = value;
				return 4;
			}

			// The store is offered depth + 1, the depth the state will have once it is accepted.
			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = value;
				return 1;
			}
			state.setLowerWhitePiece(value, from);
			return 2;
		}

		state.setLowerBlackPiece(value, to);

		if (entry != null)
		{
			if (entry.isReachable(state, depth + 1))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				// Black pieces keep bit 9 in their hint, so a black value of 3 is stored as 515.
				hints[to] = 1 << 9 | value;
				return 3;
			}
		}
		else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask = usedMask & ~(1L << from) | 1L << to;
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask = usedMask & ~(1L << from) | 1L << to;
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 1;
		}
		state.setLowerBlackPiece(value, from);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#move(int, int, int, int)}.
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 */
	public final void undoMove(int color, int value, int from, int to)
	{
		// This must be called only after an apply call returned 1, 3 or 4; after a return of 2
		// nothing was advanced.
		depth--;
		if (color == 0)
		{
			state.setLowerWhitePiece(value, from);
			hints[from] = value;
		}
		else
		{
			state.setLowerBlackPiece(value, from);
			hints[from] = 1 << 9 | value;
		}
		hints[to] = 1 << 10;
		// This is the reverse of the apply update: to is cleared and from is set again.
		usedMask = usedMask & ~(1L << to) | 1L << from;
	}

	/**
	 * Moves an upper piece from {@code from} to {@code to} and checks the new state.
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int moveTyped(int color, int value, int from, int to)
	{
		if (color == 0)
		{
			state.setUpperWhitePiece(value, to);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from) | 1L << to;
					hints[from] = 1 << 10;
					hints[to] = value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = value;
				return 1;
			}
			state.setUpperWhitePiece(value, from);
			return 2;
		}

		state.setUpperBlackPiece(value, to);

		if (entry != null)
		{
			if (entry.isReachable(state, depth + 1))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 3;
			}
		}
		else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask = usedMask & ~(1L << from) | 1L << to;
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask = usedMask & ~(1L << from) | 1L << to;
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 1;
		}
		state.setUpperBlackPiece(value, from);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#moveTyped(int, int, int, int)}.
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 */
	public final void undoMoveTyped(int color, int value, int from, int to)
	{
		depth--;
		if (color == 0)
		{
			state.setUpperWhitePiece(value, from);
			hints[from] = value;
		}
		else
		{
			state.setUpperBlackPiece(value, from);
			hints[from] = 1 << 9 | value;
		}
		hints[to] = 1 << 10;
		usedMask = usedMask & ~(1L << to) | 1L << from;
	}

	/**
	 * Moves a piece out of its start slot from {@code from} to {@code to} and checks the new state.
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int promote(int color, int value, int from, int to)
	{
		if (color == 0)
		{
			state.setTaggedA(value, to);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from) | 1L << to;
					hints[from] = 1 << 10;
					hints[to] = value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = value;
				return 1;
			}

			// A rejected pair move puts the piece back into its start slot, not into a moved
			// position.
			state.setWhitePieceSlot(value, from);
			return 2;
		}

		state.setTaggedB(value, to);

		if (entry != null)
		{
			if (entry.isReachable(state, depth + 1))
			{
				depth++;
				usedMask = usedMask & ~(1L << from) | 1L << to;
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 3;
			}
		}
		else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask = usedMask & ~(1L << from) | 1L << to;
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask = usedMask & ~(1L << from) | 1L << to;
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 1;
		}

		state.setBlackPieceSlot(value, from);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#promote(int, int, int, int)}.
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 */
	public final void undoPromote(int color, int value, int from, int to)
	{
		depth--;
		hints[to] = 1 << 10;
		if (color == 0)
		{
			state.setWhitePieceSlot(value, from);
			hints[from] = value;
		}
		else
		{
			state.setBlackPieceSlot(value, from);
			hints[from] = 1 << 9 | value;
		}
		usedMask = usedMask & ~(1L << to) | 1L << from;
	}

	/**
	 * Lower piece move with capture.<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @param third the third
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int capture(int color, int value, int from, int to, int third)
	{
		if (color == 0)
		{
			state.setLowerWhitePiece(value, to);
			// third below 8 is a lower piece and 8 or above is an upper piece. The matching clear
			// and restore calls depend on this split.
			if (third < 8)
			{
				state.clearLowerBlack(third);

				if (entry != null)
				{
					if (entry.isReachable(state, depth + 1))
					{
						depth++;
						// Only from is cleared, because to was already occupied by the captured
						// piece and stays occupied by the mover.
						usedMask = usedMask & ~(1L << from);
						hints[from] = 1 << 10;
						hints[to] = value;
						return 3;
					}
				}
				else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 4;
				}

				if (store.probe(depth + 1, state))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 1;
				}
				// The captured piece is put back on to before the mover returns to from, which
				// restores both pieces.
				state.setLowerBlackPiece(third, to);
				state.setLowerWhitePiece(value, from);
				return 2;
			}

			state.clearUpperBlack(third);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = value;
				return 1;
			}
			state.setUpperBlackPiece(third, to);
			state.setLowerWhitePiece(value, from);
			return 2;
		}

		// Black
		state.setLowerBlackPiece(value, to);
		if (third < 8)
		{
			state.clearLowerWhite(third);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = 1 << 9 | value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 1;
			}

			state.setLowerWhitePiece(third, to);
			state.setLowerBlackPiece(value, from);
			return 2;
		}

		state.clearUpperWhite(third);

		if (entry != null)
		{
			if (entry.isReachable(state, depth + 1))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 3;
			}
		}
		else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask = usedMask & ~(1L << from);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask = usedMask & ~(1L << from);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 1;
		}

		state.setUpperWhitePiece(third, to);
		state.setLowerBlackPiece(value, from);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#capture(int, int, int, int, int)}<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @param third the third
	 */
	public final void undoCapture(int color, int value, int from, int to, int third)
	{
		// The captured piece's square stays marked as used throughout, so only from needs to be
		// set again.
		usedMask |= 1L << from;
		depth--;

		if (color == 0)
		{
			state.setLowerWhitePiece(value, from);
			hints[from] = value;
			// The captured piece's hint is rebuilt from third with the opposite color bit. This
			// assumes its code equals its index.
			hints[to] = 1 << 9 | third;
			if (third < 8)
			{
				state.setLowerBlackPiece(third, to);
			}
			else
			{
				state.setUpperBlackPiece(third, to);
			}
		}
		else
		{
			state.setLowerBlackPiece(value, from);
			hints[from] = 1 << 9 | value;
			hints[to] = third;
			if (third < 8)
			{
				state.setLowerWhitePiece(third, to);
			}
			else
			{
				state.setUpperWhitePiece(third, to);
			}
		}
	}

	/**
	 * Upper piece move with capture.<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @param third the third
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int captureTyped(int color, int value, int from, int to, int third)
	{
		if (color == 0)
		{
			state.setUpperWhitePiece(value, to);
			if (third < 8)
			{
				state.clearLowerBlack(third);

				if (entry != null)
				{
					if (entry.isReachable(state, depth + 1))
					{
						depth++;
						usedMask = usedMask & ~(1L << from);
						hints[from] = 1 << 10;
						hints[to] = value;
						return 3;
					}
				}
				else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 4;
				}

				if (store.probe(depth + 1, state))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 1;
				}
				state.setLowerBlackPiece(third, to);
				state.setUpperWhitePiece(value, from);
				return 2;
			}
			state.clearUpperBlack(third);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = value;
				return 1;
			}
			state.setUpperBlackPiece(third, to);
			state.setUpperWhitePiece(value, from);
			return 2;
		}

		// Black
		state.setUpperBlackPiece(value, to);
		if (third < 8)
		{
			state.clearLowerWhite(third);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = 1 << 9 | value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 1;
			}

			state.setLowerWhitePiece(third, to);
			state.setUpperBlackPiece(value, from);
			return 2;
		}
		state.clearUpperWhite(third);

		if (entry != null)
		{
			if (entry.isReachable(state, depth + 1))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 3;
			}
		}
		else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask = usedMask & ~(1L << from);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask = usedMask & ~(1L << from);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 1;
		}

		state.setUpperWhitePiece(third, to);
		state.setUpperBlackPiece(value, from);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#captureTyped(int, int, int, int, int)}<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @param third the third
	 */
	public final void undoCaptureTyped(int color, int value, int from, int to, int third)
	{
		usedMask |= 1L << from;
		depth--;

		if (color == 0)
		{
			state.setUpperWhitePiece(value, from);
			hints[from] = value;
			hints[to] = 1 << 9 | third;
			if (third < 8)
			{
				state.setLowerBlackPiece(third, to);
			}
			else
			{
				state.setUpperBlackPiece(third, to);
			}
		}
		else
		{
			state.setUpperBlackPiece(value, from);
			hints[from] = 1 << 9 | value;
			hints[to] = third;
			if (third < 8)
			{
				state.setLowerWhitePiece(third, to);
			}
			else
			{
				state.setUpperWhitePiece(third, to);
			}
		}
	}

	/**
	 * Upper piece move capturing the piece next to the target square, at {@code to - 1} for white and
	 * {@code to + 1} for black.<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from piece moved start
	 * @param to piece moved end
	 * @param third the third
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int captureEnPassant(int color, int value, int from, int to, int third)
	{
		if (color == 0)
		{
			state.setUpperWhitePiece(value, to);
			state.clearUpperBlack(third);
			// The captured piece is not on to but beside it, one square lower for white and one
			// higher for black.
			int beside = to - 1;

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask |= 1L << to;
					// Both from and the captured square become free, and to becomes occupied.
					usedMask &= ~(1L << from | 1L << beside);
					hints[from] = 1 << 10;
					hints[to] = value;
					hints[beside] = 1 << 10;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask |= 1L << to;
				usedMask &= ~(1L << from | 1L << beside);
				hints[from] = 1 << 10;
				hints[to] = value;
				hints[beside] = 1 << 10;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask |= 1L << to;
				usedMask &= ~(1L << from | 1L << beside);
				hints[from] = 1 << 10;
				hints[to] = value;
				hints[beside] = 1 << 10;
				return 1;
			}

			// On rejection the captured piece goes back beside to, not onto to.
			state.setUpperBlackPiece(third, beside);
			state.setUpperWhitePiece(value, from);
			return 2;
		}

		// Black
		state.setUpperBlackPiece(value, to);
		state.clearUpperWhite(third);
		int beside = to + 1;

		if (entry != null)
		{
			if (entry.isReachable(state, depth + 1))
			{
				depth++;
				usedMask |= 1L << to;
				usedMask &= ~(1L << from | 1L << beside);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				hints[beside] = 1 << 10;
				return 3;
			}
		}
		else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask |= 1L << to;
			usedMask &= ~(1L << from | 1L << beside);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			hints[beside] = 1 << 10;
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask |= 1L << to;
			usedMask &= ~(1L << from | 1L << beside);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			hints[beside] = 1 << 10;
			return 1;
		}

		state.setUpperWhitePiece(third, beside);
		state.setUpperBlackPiece(value, from);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#captureEnPassant(int, int, int, int, int)}<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @param third the third
	 */
	public final void undoCaptureEnPassant(int color, int value, int from, int to, int third)
	{
		depth--;
		// to was empty before the move, so it is cleared here, while from and beside are set
		// again.
		usedMask &= ~(1L << to);

		if (color == 0)
		{
			int beside = to - 1;
			usedMask |= 1L << from | 1L << beside;
			state.setUpperWhitePiece(value, from);
			hints[from] = value;
			hints[to] = 1 << 10;
			hints[beside] = 1 << 9 | third;
			state.setUpperBlackPiece(third, beside);
		}
		else
		{
			int beside = to + 1;
			usedMask |= 1L << from | 1L << beside;
			state.setUpperBlackPiece(value, from);
			hints[from] = 1 << 9 | value;
			hints[to] = 1 << 10;
			hints[beside] = third;
			state.setUpperWhitePiece(third, beside);
		}
	}

	/**
	 * Capture by a piece moving out of its start slot.<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @param third the third
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int promoteCapturing(int color, int value, int from, int to, int third)
	{
		if (color == 0)
		{
			state.setTaggedA(value, to);
			if (third < 8)
			{
				state.clearLowerBlack(third);

				if (entry != null)
				{
					if (entry.isReachable(state, depth + 1))
					{
						depth++;
						usedMask = usedMask & ~(1L << from);
						hints[from] = 1 << 10;
						hints[to] = value;
						return 3;
					}
				}
				else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 4;
				}

				if (store.probe(depth + 1, state))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 1;
				}
				state.setLowerBlackPiece(third, to);
				state.setWhitePieceSlot(value, from);
				return 2;
			}

			state.clearUpperBlack(third);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = value;
				return 1;
			}
			state.setUpperBlackPiece(third, to);
			state.setWhitePieceSlot(value, from);
			return 2;
		}

		// Black
		state.setTaggedB(value, to);
		if (third < 8)
		{
			state.clearLowerWhite(third);

			if (entry != null)
			{
				if (entry.isReachable(state, depth + 1))
				{
					depth++;
					usedMask = usedMask & ~(1L << from);
					hints[from] = 1 << 10;
					hints[to] = 1 << 9 | value;
					return 3;
				}
			}
			else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 1;
			}

			state.setLowerWhitePiece(third, to);
			state.setBlackPieceSlot(value, from);
			return 2;
		}

		state.clearUpperWhite(third);

		if (entry != null)
		{
			if (entry.isReachable(state, depth + 1))
			{
				depth++;
				usedMask = usedMask & ~(1L << from);
				hints[from] = 1 << 10;
				hints[to] = 1 << 9 | value;
				return 3;
			}
		}
		else if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask = usedMask & ~(1L << from);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask = usedMask & ~(1L << from);
			hints[from] = 1 << 10;
			hints[to] = 1 << 9 | value;
			return 1;
		}

		state.setUpperWhitePiece(third, to);
		state.setBlackPieceSlot(value, from);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#promoteCapturing(int, int, int, int, int)}<br> -third- is index of captured
	 *
	 * @param color the color
	 * @param value the value
	 * @param from the from
	 * @param to the to
	 * @param third the third
	 */
	public final void undoPromoteCapturing(int color, int value, int from, int to, int third)
	{
		usedMask |= 1L << from;
		depth--;

		if (color == 0)
		{
			state.setWhitePieceSlot(value, from);
			hints[from] = value;
			hints[to] = 1 << 9 | third;
			if (third < 8)
			{
				state.setLowerBlackPiece(third, to);
			}
			else
			{
				state.setUpperBlackPiece(third, to);
			}
		}
		else
		{
			state.setBlackPieceSlot(value, from);
			hints[from] = 1 << 9 | value;
			hints[to] = third;
			if (third < 8)
			{
				state.setLowerWhitePiece(third, to);
			}
			else
			{
				state.setUpperWhitePiece(third, to);
			}
		}
	}

	/**
	 * Castling move. For white the king leaves square 32; {@code value} 2 uses the rook on square 56, any other value
	 * the rook on square 0. For black the king leaves square 39 and the rook square 63 or 7.
	 *
	 * @param color the color
	 * @param value the value
	 * @return 3 if accepted by the path filter, 4 if the target state is reached, 1 if accepted by the store, 2 if
	 * rejected (the move is reverted)
	 */
	public final int castle(int color, int value)
	{
		if (color == 0)
		{
			state.setCastleFlagsA(value);

			// Unlike the other apply methods, the target test here also runs when a path filter is
			// set but rejects the state.
			if (entry != null && entry.isReachable(state, depth + 1))
			{
				depth++;
				// The king's square 32 is freed. Value 2 frees rook square 56 and occupies 40 and
				// 48; any other value frees 0 and occupies 24 and 16.
				usedMask &= ~(1L << 32);
				hints[32] = 1 << 10;

				if (value == 2)
				{
					usedMask &= ~(1L << 56);
					usedMask |= (1L << 40) | (1L << 48);

					hints[56] = 1 << 10;
					// These codes must match what undoTerminal writes back: 3 on 56 or 2 on 0, and
					// 0 on the king square.
					hints[40] = 3;
					hints[48] = 0;
				}
				else
				{
					usedMask &= ~1L;
					usedMask |= (1L << 24) | (1L << 16);

					hints[0] = 1 << 10;
					hints[24] = 2;
					hints[16] = 0;
				}
				return 3;
			}

			if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
			{
				depth++;
				usedMask &= ~(1L << 32);
				hints[32] = 1 << 10;

				if (value == 2)
				{
					usedMask &= ~(1L << 56);
					usedMask |= (1L << 40) | (1L << 48);

					hints[56] = 1 << 10;
					hints[40] = 3;
					hints[48] = 0;
				}
				else
				{
					usedMask &= ~1L;
					usedMask |= (1L << 24) | (1L << 16);

					hints[0] = 1 << 10;
					hints[24] = 2;
					hints[16] = 0;
				}
				return 4;
			}

			if (store.probe(depth + 1, state))
			{
				depth++;
				usedMask &= ~(1L << 32);
				hints[32] = 1 << 10;

				if (value == 2)
				{
					usedMask &= ~(1L << 56);
					usedMask |= (1L << 40) | (1L << 48);
					hints[56] = 1 << 10;
					hints[40] = 3;
					hints[48] = 0;
				}
				else
				{
					usedMask &= ~1L;
					usedMask |= (1L << 24) | (1L << 16);
					hints[0] = 1 << 10;
					hints[24] = 2;
					hints[16] = 0;
				}
				return 1;
			}

			// On rejection the back-rank bits are restored with setWhiteBackRank(value).
			state.setEnPassantFlagsA(value);
			return 2;
		}

		state.setCastleFlagsB(value);

		if (entry != null && entry.isReachable(state, depth + 1))
		{
			depth++;
			usedMask &= ~(1L << 39);
			hints[39] = 1 << 10;

			if (value == 2)
			{
				usedMask &= ~(1L << 63);
				usedMask |= (1L << 47) | (1L << 55);
				hints[63] = 1 << 10;
				// These are the black codes with bit 9 set: 515 is 512 | 3 and 514 is 512 | 2.
				hints[47] = 515;
				hints[55] = 512;
			}
			else
			{
				usedMask &= ~(1L << 7);
				usedMask |= (1L << 23) | (1L << 31);
				hints[7] = 1 << 10;
				hints[31] = 514;
				hints[23] = 512;
			}
			return 3;
		}

		if (limit <= depth + 1 && ((depth & 1) != parity) && state.equals(savedState))
		{
			depth++;
			usedMask &= ~(1L << 39);
			hints[39] = 1 << 10;

			if (value == 2)
			{
				usedMask &= ~(1L << 63);
				usedMask |= (1L << 47) | (1L << 55);
				hints[63] = 1 << 10;
				hints[47] = 515;
				hints[55] = 512;
			}
			else
			{
				usedMask &= ~(1L << 7);
				usedMask |= (1L << 23) | (1L << 31);
				hints[7] = 1 << 10;
				hints[31] = 514;
				hints[23] = 512;
			}
			return 4;
		}

		if (store.probe(depth + 1, state))
		{
			depth++;
			usedMask &= ~(1L << 39);
			hints[39] = 1 << 10;

			if (value == 2)
			{
				usedMask &= ~(1L << 63);
				usedMask |= (1L << 47) | (1L << 55);
				hints[63] = 1 << 10;
				hints[47] = 515;
				hints[55] = 512;
			}
			else
			{
				usedMask &= ~(1L << 7);
				usedMask |= (1L << 23) | (1L << 31);
				hints[7] = 1 << 10;
				hints[31] = 514;
				hints[23] = 512;
			}
			return 1;
		}

		// On rejection the black bits are restored with setWhiteFlags(value), the same call
		// undoTerminal uses.
		state.setEnPassantFlagsB(value);
		return 2;
	}

	/**
	 * Undoes {@link SearchNode#castle(int, int)}.
	 *
	 * @param color the color
	 * @param value the value
	 */
	public final void undoCastle(int color, int value)
	{
		depth--;

		if (color == 0)
		{
			state.setEnPassantFlagsA(value);
			// The king code is restored as 0 for white and 512 (1 << 9) for black.
			hints[32] = 0;

			if (value == 2)
			{
				usedMask |= (1L << 32) | (1L << 56);
				usedMask &= ~((1L << 40) | (1L << 48));

				hints[40] = 1 << 10;
				hints[48] = 1 << 10;
				hints[56] = 3;
			}
			else
			{
				usedMask |= (1L << 32) | (1L << 0);
				usedMask &= ~((1L << 24) | (1L << 16));

				hints[24] = 1 << 10;
				hints[16] = 1 << 10;
				hints[0] = 2;
			}
		}
		else
		{
			state.setEnPassantFlagsB(value);
			hints[39] = 1 << 9;

			if (value == 2)
			{
				usedMask |= (1L << 39) | (1L << 63);
				usedMask &= ~((1L << 47) | (1L << 55));

				hints[47] = 1 << 10;
				hints[55] = 1 << 10;
				hints[63] = 515;
			}
			else
			{
				usedMask |= (1L << 39) | (1L << 7);
				usedMask &= ~((1L << 23) | (1L << 31));

				hints[31] = 1 << 10;
				hints[23] = 1 << 10;
				hints[7] = 514;
			}
		}
	}

	/**
	 * Check state of designator. Invokes {@link ch.alnono.cache.impl.BitBoard#hasThreat(int, int, int[], long)}.
	 *
	 * @param color the color
	 * @param variant the variant
	 * @return the threatened state
	 */
	public final boolean isAttacked(int color, int variant)
	{
		// The check uses the current occupancy, so it must run against the position in effect,
		// after an apply or before it, as the caller needs.
		return state.hasThreat(color, variant, hashKeys[color], usedMask);
	}

	/**
	 * Check state of designator. Invokes {@link ch.alnono.cache.impl.BitBoard#hasThreat(int, int, int[], long)} with
	 * the given squares removed from the used mask.
	 *
	 * @param color the color
	 * @param variant the variant
	 * @param mask mask of free fields
	 * @return the threatened state
	 */
	public final boolean attacks(int color, int variant, long mask)
	{
		// Squares in mask count as empty for this check only; usedMask itself is not changed.
		return state.hasThreat(color, variant, hashKeys[color], usedMask & ~mask);
	}

	@Override
	public String toString()
	{
		return state.toString();
	}

	/**
	 * Initial piece code per square: 1024 marks an empty square, 512 marks a black piece.
	 */
	private static final int[] lookupTable;

	static
	{
		// Each entry is a starting piece code for one square, and init copies this table into
		// hints on every call. 1024 (1 << 10) marks an empty square, and 512 (1 << 9) is set on
		// black pieces. The move methods write and restore codes in the same form, so the two must
		// keep agreeing.
		lookupTable = new int[]{2, 8, 1024, 1024, 1024, 1024, 520, 514, 6, 9, 1024, 1024, 1024, 1024, 521, 518, 4, 10, 1024,
				1024, 1024, 1024, 522, 516, 1, 11, 1024, 1024, 1024, 1024, 523, 513, 0, 12, 1024, 1024, 1024, 1024, 524,
				512, 5, 13, 1024, 1024, 1024, 1024, 525, 517, 7, 14, 1024, 1024, 1024, 1024, 526, 519, 3, 15, 1024,
				1024, 1024, 1024, 527, 515};
	}
}
