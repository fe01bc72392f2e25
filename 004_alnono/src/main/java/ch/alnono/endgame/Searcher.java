/*
 * Turns the move chains held in position.cells into ordering edges for the temporal constraint
 * propagator, so that a move that passes, reaches or lands on a square is ordered against the
 * moves of the piece found there. After allowedMask is set, prepareSearch must run to record
 * attacked squares and king offsets; checkLegality then walks the chains of the requested levels
 * and fans out into checkPiece, checkDiscovery, checkCapture and checkTransition. Most paths go
 * through resolveTarget, which writes the blocking node and a narrowed mask into the shared
 * SearchFrame that checkLine and checkPath read straight afterwards. The values -1 and -2 are
 * abort codes that every caller passes up unchanged: -1 where a limit is too small or RouteFinder
 * reports INFEASIBLE, -2 after limits, tokens or forced marks change or RouteFinder reports
 * CHANGED, and addEdge results of either value travel the same way. Otherwise most checks collapse
 * their sum to 0 (no edge added) or 1.
 */
package ch.alnono.endgame;

import ch.alnono.solver.SolutionFormatter;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.bitmask.Offsets;
import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.HomeSquares;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.engine.model.base.Cell;
import ch.alnono.search.model.LookupTable;
import ch.alnono.search.model.ModeTable;
import ch.alnono.search.engine.model.base.time.TimeNode;
import ch.alnono.search.engine.model.board.BoardEntry;
import ch.alnono.search.ConstraintSet;
import ch.alnono.search.engine.state.Position;
import ch.alnono.search.moves.ReachabilityInfo;
import ch.alnono.search.engine.state.moves.SearchNode;
import ch.alnono.search.rules.pieces.tokens.TokenHolder;
import ch.alnono.search.rules.pieces.tokens.TokenState;

public final class Searcher {
	/**
	 * Per-side square masks, indexed by side 0 or 1; resolveTarget and markKingCost test them as
	 * whole subsets of position.status.squares or of a move's path, so all bits of a mask must be
	 * present for a match.
	 */
	private static final long[] maskB = { 2207646744576L, 70644695826432L };
	private static final long[] maskC = { 1103823372288L, 141289391652864L };
	private static final long[] maskD = { 565157600296960L, 18085043209502720L };
	private static final long[] maskE = { 282578800148480L, 36170086419005440L };
	private final SolutionFormatter formatter;
	private final Position position;
	private final RouteFinder routeFinder;
	private final ModeTable modeTable;
	private final TemporalConstraintPropagator scorer;
	private final AlnonoParameters parameters;
	/**
	 * Indexed by square; -1 means no entry, otherwise a level whose cell is looked up on the side
	 * that starts on that square.
	 */
	private final int[] lastMoves;
	private final ReachabilityInfo moveTables;
	/**
	 * One bitboard per side with a bit for the column where each of its 16 level cells ends;
	 * allAttacks is their union and gates every capture check.
	 */
	private final long[] attackMasks;
	private long allAttacks;
	/**
	 * One list per square, filled in prepareSearch with the linked-cell move that arrives at each
	 * level's final column.
	 */
	private final MoveList[] pieceLists;
	/**
	 * Must be set before prepareSearch, which copies it into routeFinder; every edge mask built
	 * here is ANDed with it.
	 */
	public int allowedMask;
	private final ConstraintSet pruner;
	/**
	 * Scratch state written by resolveTarget (node, cell, mask, used bits) and read by checkLine
	 * and checkPath right after the call returns 1.
	 */
	private final SearchFrame frame;
	/**
	 * The same buffer is handed to RouteFinder, so entries it queues are the ones checkLegality
	 * drains at its end.
	 */
	private final SlotBuffer pendingMoves;
	/**
	 * Offsets from SymbolInfo.offsetB for the level-0 cell of each side, refreshed by
	 * prepareSearch.
	 */
	private final int[] kingSquares;

	public Searcher(final SolutionFormatter formatter, final Position position, final ModeTable modeTable, final TemporalConstraintPropagator scorer, final AlnonoParameters parameters, final int[] lastMoves, final ConstraintSet pruner, final ReachabilityInfo moveTables) {
		this.kingSquares = new int[2];
		this.formatter = formatter;
		this.position = position;
		this.modeTable = modeTable;
		this.scorer = scorer;
		this.parameters = parameters;
		this.pruner = pruner;
		this.lastMoves = lastMoves;
		this.moveTables = moveTables;
		this.pendingMoves = new SlotBuffer();
		this.pieceLists = new MoveList[64];
		this.attackMasks = new long[2];
		// routeFinder receives the same pendingMoves instance and keeps using it, so the buffer
		// must not be replaced later.
		this.routeFinder = new RouteFinder(position.layers, this.position, this.modeTable, this.pruner, this.pendingMoves);
		// The 64 lists are created once and only cleared afterwards, one per board square.
		for (int slot = 0; slot < 64; ++slot) {
			this.pieceLists[slot] = new MoveList();
		}
		this.frame = new SearchFrame();
	}

	/**
	 * Rebuilds the per-search tables from the current position; call it after changing allowedMask
	 * and before checkLegality.
	 */
	public final void prepareSearch() {
		// routeFinder holds its own copy, so a later change to allowedMask is only seen there
		// after the next prepareSearch.
		this.routeFinder.allowedMask = this.allowedMask;
		for (int slot = 0; slot < 64; ++slot) {
			this.pieceLists[slot].clear();
		}
		for (int side = 0; side <= 1; ++side) {
			// RowMap.map turns a side index into the other side, as it is used throughout this
			// class.
			final int opposite = RowMap.map[side];
			for (int level = 0; level <= 15; ++level) {
				final SearchNode owner = this.position.cells[side][level];
				// The column comes from the last candidate of the cell, i.e. the square the level
				// ends on.
				final int column = ((Candidate)owner.getEnd().item).column;
				this.attackMasks[side] |= 1L << column;
				// For a linked cell, search the other side's linked cell for the first move after
				// its head whose rowNext equals this level and file it under this level's final
				// column.
				if (owner.getLinkedIndex() != -1) {
					final SearchNode adjacent = this.position.cells[opposite][owner.getLinkedIndex()];
					Node entry;
					Candidate move;
					for (entry = adjacent.getStart().getNext(); entry != null; entry = entry.getNext()) {
						move = (Candidate)entry.item;
						if (move.rowNext == level) {
							break;
						}
					}
					this.pieceLists[column].add((Candidate)entry.item);
				}
			}
		}
		// Union of both sides' final columns; a square outside it can never yield a capture edge.
		this.allAttacks = (this.attackMasks[0] | this.attackMasks[1]);
		// Both king offsets are taken from the level-0 cells, whose index selects the offsetB
		// entry.
		final SearchNode ownKing = this.position.cells[0][0];
		this.kingSquares[0] = SymbolInfo.offsetB[ownKing.getIndex()];
		final SearchNode enemyKing = this.position.cells[1][0];
		this.kingSquares[1] = SymbolInfo.offsetB[enemyKing.getIndex()];
	}

	/**
	 * Checks the selected levels of one side: a bit n in levelMask selects level n, so a mask of
	 * 0b1_0000_0010 selects levels 1 and 8. Corner levels use checkChain, levels 1 to 5 use
	 * checkReverseChain, levels 8 to 15 get a square-by-square path walk, and queued transitions
	 * are drained last. Returns -1 or -2 at the first abort, else 0 if no check added anything and
	 * 1 if any did.
	 */
	public final int checkLegality(final int side, final int levelMask) {
		// Both indices at -1 mark the buffer as empty; they point at the last used slot, not past
		// it.
		this.pendingMoves.readIndex = -1;
		this.pendingMoves.writeIndex = -1;
		int score = 0;
		for (final int column : SymbolInfo.cornerIndices) {
			if ((levelMask & 1 << column) != 0x0) {
				final SearchNode occupant = this.position.cells[side][column];
				final Node firstLink = occupant.getStart();
				// A cell whose list holds only its head node has no moves to check.
				if (firstLink.getNext() != null) {
					final int result = this.checkChain(firstLink);
					if (result == -1 || result == -2) {
						return result;
					}
					score += result;
				}
			}
		}
		// Levels 1 to 5 are checked with the reverse walk, which also looks at what each move
		// uncovers.
		for (int column2 = 1; column2 < 6; ++column2) {
			if ((levelMask & 1 << column2) != 0x0) {
				final SearchNode occupant2 = this.position.cells[side][column2];
				final Node firstLink2 = occupant2.getStart();
				if (firstLink2.getNext() != null) {
					final int result2 = this.checkReverseChain(firstLink2);
					if (result2 == -1 || result2 == -2) {
						return result2;
					}
					score += result2;
				}
			}
		}
		// Levels 8 to 15 get a walk along their path; the head node holds the start square and
		// block.
		for (int level = 8; level <= 15; ++level) {
			if ((levelMask & 1 << level) != 0x0) {
				final SearchNode occupant3 = this.position.cells[side][level];
				final Node firstLink3 = occupant3.getStart();
				final Node secondLink = firstLink3.getNext();
				if (secondLink != null) {
					// ring is the start candidate's block, and opposite, its counterpart, selects
					// the promotion row being walked toward.
					final int ring = ((Candidate)firstLink3.item).block;
					final int opposite = RowMap.map[ring];
					Node backbone = firstLink3.getNext();
					int pathScore = 0;
					// walk up to the promotion row, checking the squares passed on the way
					while (backbone != null && Offsets.promotionRow[opposite] != Tables.rowOf[((Candidate)backbone.item).column]) {
						// Only the first move after the head, and only when it lands on the
						// double-step row for its block, also checks the square it jumps over:
						// start column plus pawnStep[ring], e.g. start column c and step s give
						// square c+s.
						if (Tables.rowOf[((Candidate)backbone.item).column] == Offsets.doubleStepRow[((Candidate)backbone.item).block] && backbone == firstLink3.getNext()) {
							final int jumpColumn = ((Candidate)firstLink3.item).column + Offsets.pawnStep[ring];
							if ((this.allAttacks & 1L << jumpColumn) != 0x0) {
								final Node prev2 = backbone.getPrev();
								final int result3 = this.checkCapture(prev2, backbone, jumpColumn, prev2, prev2);
								if (result3 == -1 || result3 == -2) {
									return result3;
								}
								pathScore += result3;
							}
						}
						// The final node of the chain is skipped here, because its square is
						// handled by the chain end rather than as a passed square.
						if (backbone.getNext() != null) {
							final int newColumn2 = ((Candidate)backbone.item).column;
							if ((this.allAttacks & 1L << newColumn2) != 0x0) {
								final Node prev3 = backbone.getPrev();
								final int result3 = this.checkCapture(prev3, backbone, newColumn2, prev3, prev3);
								if (result3 == -1 || result3 == -2) {
									return result3;
								}
								pathScore += result3;
							}
						}
						backbone = backbone.getNext();
					}
					// from the promotion row on, the moves are those of the promoted piece
					while (backbone != null) {
						// Finds the other side's level that starts on this square; a check is
						// needed only when that cell is unlinked or has no moves, i.e. its piece
						// may still be standing there.
						final int targetIndex = StartPosition.START.levelAt[((Candidate)backbone.item).column];
						final SearchNode oppTile = this.position.cells[opposite][targetIndex];
						if (oppTile.getLinkedIndex() == -1 || oppTile.getStart() == oppTile.getEnd()) {
							final int result3 = this.checkLine(backbone.getPrev(), backbone, oppTile, this.allowedMask, true);
							if (result3 == -1 || result3 == -2) {
								return result3;
							}
							pathScore += result3;
						}
						if (backbone.getNext() != null) {
							final int newColumn = ((Candidate)backbone.item).column;
							if ((this.allAttacks & 1L << newColumn) != 0x0) {
								final Node prev = backbone.getPrev();
								final int result4 = this.checkCapture(prev, backbone, newColumn, prev, prev);
								if (result4 == -1 || result4 == -2) {
									return result4;
								}
								pathScore += result4;
							}
						}
						// A candidate of kind 2 ends the walk, so later nodes in the list are not
						// treated as moves of this piece.
						if (((Candidate)backbone.item).kind == 2) {
							break;
						}
						backbone = backbone.getNext();
					}
					// The whole path counts as one change regardless of how many edges it added.
					score += pathScore == 0 ? 0 : 1;
					// For cell indices from 34 up, the list goes on past a fixed prefix: the walk
					// skips five links after the head, one more if that node is not kind 2, and
					// checks the rest with the chain walker chosen by the block's shape type.
					if (occupant3.getIndex() >= 34) {
						Node pathStart = secondLink.getNext().getNext().getNext().getNext();
						if (((Candidate)pathStart.item).kind != 2) {
							pathStart = pathStart.getNext();
						}
						final BoardEntry entry = this.position.layers[side].entries[SymbolInfo.blockSize[occupant3.getIndex()]];
						if (entry.shape.type == 5) {
							final int keepForward = this.checkChain(pathStart);
							if (keepForward == -1 || keepForward == -2) {
								return keepForward;
							}
							score += keepForward;
						}
						else {
							final int keepForward = this.checkReverseChain(pathStart);
							if (keepForward == -1 || keepForward == -2) {
								return keepForward;
							}
							score += keepForward;
						}
					}
				}
			}
		}
		// Drains queued transitions in passes; the read and write arrays are swapped so entries
		// queued while a pass runs go to the write side and are handled by the next pass. The loop
		// ends when a pass queues nothing.
		while (this.pendingMoves.writeIndex >= 0) {
			final SlotBuffer buf = this.pendingMoves;
			final SlotEntry[] readSlots = buf.readSlots;
			final SlotEntry[] writeSlots = buf.writeSlots;
			buf.readSlots = writeSlots;
			buf.writeSlots = readSlots;
			this.pendingMoves.readIndex = this.pendingMoves.writeIndex;
			this.pendingMoves.writeIndex = -1;
			for (int pending = 0; pending <= this.pendingMoves.readIndex; ++pending) {
				final SlotEntry pendingEntry = this.pendingMoves.readSlots[pending];
				final Candidate owner = (Candidate)pendingEntry.owner.item;
				// The cell is found by the owner candidate's block and level, i.e. the cell of the
				// piece that queued the entry.
				final SearchNode from = this.position.cells[owner.block][owner.level];
				final int result6 = this.checkTransition(pendingEntry.source, pendingEntry.target, from, pendingEntry.code);
				if (result6 == -1 || result6 == -2) {
					return result6;
				}
				score += result6;
			}
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Walks one chain with anchor fixed at the head unless the anchor's hops is positive, in which
	 * case both pointers jump two nodes ahead and the test repeats. Each mid goes through
	 * checkPiece; for a level-0 head with a non-zero cell index, each mid is also ordered against
	 * the piece on the row square from DirectionTable, capture-checked there and passed to
	 * checkSquares.
	 */
	private final int checkChain(Node anchor) {
		Node mid = anchor.getNext();
		int score = 0;
		while (mid != null) {
			if (((Candidate)anchor.item).hops > 0) {
				anchor = mid.getNext();
				mid = anchor.getNext();
				if (mid == null) {
					break;
				}
			}
			final int result = this.checkPiece(mid);
			if (result == -1 || result == -2) {
				return result;
			}
			score += result;
			final int side = ((Candidate)anchor.item).block;
			final SearchNode anchorCell = this.position.cells[side][0];
			// The extra checks apply only while anchor is a level-0 list head and the side's
			// level-0 cell index is not 0.
			if (((Candidate)anchor.item).level == 0 && anchor.getPrev() == null && anchorCell.getIndex() != 0) {
				final int ownKingOffset = SymbolInfo.offsetB[anchorCell.getIndex()];
				final int rowIdx = DirectionTable.rows[side][ownKingOffset];
				// StartPosition maps the row square to the level that starts there, whose cell
				// becomes the target for checkPath.
				final int linkedSlot = StartPosition.START.levelAt[rowIdx];
				final int detail = this.checkPath(anchor, mid, this.position.cells[side][linkedSlot], this.allowedMask);
				if (detail == -1 || detail == -2) {
					return detail;
				}
				score += detail;
				if ((this.allAttacks & 1L << rowIdx) != 0x0) {
					final int capture = this.checkCapture(anchor, mid, rowIdx, null, null);
					if (capture == -1 || capture == -2) {
						return capture;
					}
					score += capture;
				}
				final int futility = this.checkSquares(ownKingOffset, side);
				// checkSquares can only abort with -1 as it is written; any other value it returns
				// is added to the score.
				if (futility == -1) {
					return futility;
				}
				score += futility;
			}
			mid = mid.getNext();
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Recomputes the line sets of the side opposite sideOwner before reading them, then picks
	 * entries 1 and 2 when sidePiece is 4 and entries 6 and 7 otherwise; the union is the level
	 * mask passed to checkDefenders.
	 */
	private final int checkSquares(final int sidePiece, final int sideOwner) {
		final int threat = RowMap.map[sideOwner];
		this.moveTables.computeLines(threat);
		final int[] orthStreet = this.moveTables.lineSets[threat];
		if (sidePiece == 4) {
			final int bitmask = orthStreet[1] | orthStreet[2];
			return this.checkDefenders(sideOwner, threat, bitmask);
		}
		final int bitmask = orthStreet[6] | orthStreet[7];
		return this.checkDefenders(sideOwner, threat, bitmask);
	}

	/**
	 * Adds edges between sideOwner's level-0 cell and levels 8 to 15 of sideEnemy. The first part
	 * runs only when the owner's level-0 cell has exactly one move and orders each blocked level's
	 * sixth node (or seventh, if the sixth is not kind 2) before the owner's first move; the
	 * second orders the owner's first move before the defender node for each level in line set 4
	 * or groupCounts.
	 */
	private final int checkDefenders(final int sideOwner, final int sideEnemy, final int blocked) {
		int score = 0;
		final SearchNode occupant = this.position.cells[sideOwner][0];
		if (blocked != 0 && occupant.getStart().getNext() == occupant.getEnd()) {
			for (int level = 8; level <= 15; ++level) {
				if ((blocked & 1 << level) != 0x0) {
					final SearchNode enemyOccupant = this.position.cells[sideEnemy][level];
					// Skips five links after the head; the node used is the first of kind 2 at
					// position six or seven.
					Node defenderMove = enemyOccupant.getStart().getNext().getNext().getNext().getNext().getNext();
					if (((Candidate)defenderMove.item).kind != 2) {
						defenderMove = defenderMove.getNext();
					}
					// A defender node that ends its chain gives no edge.
					if (defenderMove.getNext() == null) {
						continue;
					}
					// The edge mask is limited to stage 1 of the owner's table within allowedMask.
					final int lockMask = this.allowedMask & LookupTable.TABLE_A[sideOwner][1];
					final int result = this.scorer.addEdge(((Candidate)defenderMove.item).backward, ((Candidate)occupant.getStart().item).backward, 1, lockMask, 2, null);
					if (result == -1) {
						return result;
					}
					score += result;
				}
			}
		}
		final int achillesDefense = this.moveTables.lineSets[sideEnemy][4] | this.moveTables.groupCounts[sideEnemy];
		if (achillesDefense != 0) {
			for (int level2 = 8; level2 <= 15; ++level2) {
				if ((achillesDefense & 1 << level2) != 0x0) {
					final SearchNode enemyOccupant2 = this.position.cells[sideEnemy][level2];
					Node defenderMove2 = enemyOccupant2.getStart().getNext().getNext().getNext().getNext().getNext();
					// Here the step goes back one node when the sixth is kind 2, the reverse of
					// the first part.
					if (((Candidate)defenderMove2.item).kind == 2) {
						defenderMove2 = defenderMove2.getPrev();
					}
					final int result2 = this.scorer.addEdge(((Candidate)occupant.getStart().item).backward, ((Candidate)defenderMove2.item).forward, 1, this.allowedMask, 2, null);
					if (result2 == -1) {
						return result2;
					}
					score += result2;
				}
			}
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Walks the chain keeping previous one step behind mid, so each move is checked both for its
	 * own square (checkPiece) and for what its departure from previous exposes (checkDiscovery). A
	 * positive hops on previous jumps both pointers two nodes ahead. The limit is read once for
	 * the head's block and stays fixed for the walk.
	 */
	private final int checkReverseChain(final Node leftAnchor) {
		Node previous = leftAnchor;
		Node mid = leftAnchor.getNext();
		final int limit = this.position.limits[((Candidate)previous.item).block];
		int score = 0;
		while (mid != null) {
			if (((Candidate)previous.item).hops > 0) {
				previous = mid.getNext();
				mid = previous.getNext();
				if (mid == null) {
					break;
				}
			}
			final int result = this.checkPiece(mid);
			if (result == -1 || result == -2) {
				return result;
			}
			score += result;
			final int detail = this.checkDiscovery(previous, mid, limit);
			if (detail == -1 || detail == -2) {
				return detail;
			}
			score += detail;
			previous = mid;
			mid = mid.getNext();
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Checks the square a move lands on against the level that starts there. For a same-side
	 * square, the piece is ordered against the arriving move unless it has left or is one of the
	 * four home-square exceptions; for an other-side square, unless that cell is linked to this
	 * level and ends on this column. A capture check follows when the move is not last and its
	 * square is attacked.
	 */
	private final int checkPiece(final Node node) {
		final int ownSide = ((Candidate)node.item).block;
		final int otherSide = RowMap.map[ownSide];
		// levelAt gives -1 for a square where no level starts, which skips both home-square
		// branches.
		final int zone = StartPosition.START.levelAt[((Candidate)node.item).column];
		int score = 0;
		final int column = ((Candidate)node.item).column;
		if (zone != -1) {
			if (ownSide == StartPosition.START.sideAt[((Candidate)node.item).column]) {
				final SearchNode cell = this.position.cells[ownSide][zone];
				final int nodeLevel = ((Candidate)node.item).level;
				// A move of the very level that starts here is not checked against itself.
				if (zone != nodeLevel) {
					final int cellIdx = cell.getIndex();
					// pieces that may still stand on their home squares
					final boolean atHome = cellIdx == 24 && nodeLevel == 2 && Tables.rowOf[column] == Offsets.backRow[ownSide] && Tables.sideOf[column] == 4
							|| cellIdx == 25 && nodeLevel == 3 && Tables.rowOf[column] == Offsets.backRow[ownSide] && Tables.sideOf[column] == 4
							|| cellIdx == 30 && nodeLevel == 0 && Tables.rowOf[column] == Offsets.backRow[ownSide] && Tables.sideOf[column] == 0
							|| cellIdx == 31 && nodeLevel == 0 && Tables.rowOf[column] == Offsets.backRow[ownSide] && Tables.sideOf[column] == 7;
					if (!atHome) {
						final int result = this.checkLine(null, node, cell, this.allowedMask, true);
						if (result == -1 || result == -2) {
							return result;
						}
						score = result;
					}
				}
				// Applies only when the node is the second move after its list head (three nodes
				// back reaches null), its threshold is at least 2147483547, its level equals
				// DirectionTable.counts for this side's king offset, and the king cell has one
				// move whose target column matches. It then costs 2 from the side's limit: -1 if
				// less than 2 remains, else mark forced and return -2.
				if (DirectionTable.counts[this.kingSquares[ownSide]] == nodeLevel && node.getPrev() != null && node.getPrev().getPrev() != null && node.getPrev().getPrev().getPrev() == null && ((Candidate)node.item).threshold >= 2147483547) {
					final SearchNode ownKing = this.position.cells[ownSide][0];
					if (ownKing.getStart().getNext() == ownKing.getEnd() && ((Candidate)node.item).column == DirectionTable.squares[ownSide][this.kingSquares[ownSide]]) {
						if (this.position.limits[ownSide] < 2) {
							return -1;
						}
						this.pruner.markForced(ownSide, 0, 2);
						return -2;
					}
				}
			}
			else {
				final SearchNode cell = this.position.cells[otherSide][zone];
				// The check is skipped only when the other side's cell is linked to this exact
				// level and already ends on this column.
				if (cell.getLinkedIndex() != ((Candidate)node.item).level || ((Candidate)cell.getEnd().item).column != ((Candidate)node.item).column) {
					final int result = this.checkLine(null, node, cell, this.allowedMask, true);
					if (result == -1 || result == -2) {
						return result;
					}
					score = result;
				}
			}
		}
		// The last node of a chain is never capture-checked here, and the square must be one where
		// some level ends.
		if (node.getNext() != null && (this.allAttacks & 1L << column) != 0x0) {
			final int capture = this.checkCapture(node.getPrev(), node, column, null, null);
			if (capture == -1 || capture == -2) {
				return capture;
			}
			score += capture;
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Handles everything a move from previous to current can expose or reach. For each step from
	 * maxStage(limit) down to 0, pieces on squares seen along the mover's move lines are ordered
	 * with checkPath, and pieces on the arrival's targets and on the mover's reach (steps up to
	 * the arrival's stage) with checkLine. The ownSeen and otherSeen masks keep each square to the
	 * highest step it first appears at; e.g. a square present at steps 2 and 1 is handled only at
	 * step 2. Then stage changes along the chain and the capture squares are checked.
	 */
	private final int checkDiscovery(final Node previous, final Node current, final int limit) {
		int score = 0;
		final Candidate mover = (Candidate)previous.item;
		final long reachAll = mover.reach.stages[0].mask | mover.reach.stages[1].mask | mover.reach.stages[2].mask;
		final int side = ((Candidate)previous.item).block;
		final Candidate arrived = (Candidate)current.item;
		// stage is the arrival's stage; it bounds which reach steps are used and selects the
		// capture squares later.
		final int stage = this.modeTable.stageOf(side, arrived.threshold);
		// With an empty reach over stages 0 to 2 the whole step loop and the king test are
		// skipped.
		if (reachAll != 0x0L) {
			final int otherSide = RowMap.map[((Candidate)previous.item).block];
			long ownSeen = 0x0L;
			long otherSeen = 0x0L;
			for (int step = ModeTable.maxStage(limit); step >= 0; --step) {
				final long lines = Tables.moveMask[mover.column] & mover.moves.stages[step].mask;
				final long ownLines = lines & StartPosition.START.sideSquares[side] & ~ownSeen;
				final long otherLines = lines & StartPosition.START.sideSquares[otherSide] & ~otherSeen;
				if (ownLines != 0x0L) {
					for (int level = 0; level <= 15; ++level) {
						// On the own side, the arriving level itself is excluded, so a piece is
						// not ordered against its own move.
						if (level != arrived.level && (ownLines & 1L << HomeSquares.table[side][level].square) != 0x0L) {
							final int result = this.checkPath(previous, current, this.position.cells[side][level], LookupTable.TABLE_A[side][step]);
							if (result == -1 || result == -2) {
								return result;
							}
							score += result;
						}
					}
					ownSeen |= ownLines;
				}
				if (otherLines != 0x0L) {
					for (int level = 0; level <= 15; ++level) {
						if ((otherLines & 1L << HomeSquares.table[otherSide][level].square) != 0x0L) {
							final int result = this.checkPath(previous, current, this.position.cells[otherSide][level], LookupTable.TABLE_A[side][step]);
							if (result == -1 || result == -2) {
								return result;
							}
							score += result;
						}
					}
					otherSeen |= otherLines;
				}
				final long targets = arrived.targets.stages[step].mask;
				final long ownTargets = targets & StartPosition.START.sideSquares[side] & ~ownSeen;
				long otherTargets = targets & StartPosition.START.sideSquares[otherSide] & ~otherSeen;
				if (ownTargets != 0x0L) {
					for (int level = 0; level <= 15; ++level) {
						if (level != arrived.level && (ownTargets & 1L << HomeSquares.table[side][level].square) != 0x0L) {
							final int result = this.checkLine(null, current, this.position.cells[side][level], LookupTable.TABLE_A[side][step], true);
							if (result == -1 || result == -2) {
								return result;
							}
							score += result;
						}
					}
					ownSeen |= ownTargets;
				}
				if (otherTargets != 0x0L) {
					for (int level = 0; level <= 15; ++level) {
						if ((otherTargets & 1L << HomeSquares.table[otherSide][level].square) != 0x0L) {
							final int result = this.checkLine(null, current, this.position.cells[otherSide][level], LookupTable.TABLE_A[side][step], true);
							if (result == -1 || result == -2) {
								return result;
							}
							score += result;
						}
					}
					otherSeen |= otherTargets;
				}
				// otherTargets was just merged into otherSeen, so this clears it; the block below
				// then only sees other-side squares assigned from reach when step is at most
				// stage.
				otherTargets &= ~otherSeen;
				if (step <= stage) {
					final long reached = mover.reach.stages[step].mask;
					final long ownReached = reached & StartPosition.START.sideSquares[side] & ~ownSeen;
					otherTargets = reached & StartPosition.START.sideSquares[otherSide] & ~otherSeen;
					if (ownReached != 0x0L) {
						for (int level = 0; level <= 15; ++level) {
							if (level != arrived.level && (ownReached & 1L << HomeSquares.table[side][level].square) != 0x0L) {
								final int result = this.checkLine(previous, current, this.position.cells[side][level], LookupTable.TABLE_A[side][step], true);
								if (result == -1 || result == -2) {
									return result;
								}
								score += result;
							}
						}
						ownSeen |= ownReached;
					}
				}
				if (otherTargets != 0x0L) {
					for (int level = 0; level <= 15; ++level) {
						if ((otherTargets & 1L << HomeSquares.table[otherSide][level].square) != 0x0L) {
							final int result = this.checkLine(previous, current, this.position.cells[otherSide][level], LookupTable.TABLE_A[side][step], true);
							if (result == -1 || result == -2) {
								return result;
							}
							score += result;
						}
					}
					otherSeen |= otherTargets;
				}
			}
			final SearchNode ownKing = this.position.cells[side][0];
			// Same forced-cost rule as in checkPiece, applied when previous is the first move
			// after the list head and its reach at the 2147483547 stage covers the king cell's
			// target column.
			if (DirectionTable.counts[this.kingSquares[side]] == mover.level && previous.getPrev() != null && previous.getPrev().getPrev() == null && ((Candidate)current.item).threshold >= 2147483547 && ownKing.getStart().getNext() == ownKing.getEnd() && (((Candidate)previous.item).reach.stages[this.modeTable.stageOf(side, 2147483547)].mask & 1L << ((Candidate)ownKing.getEnd().item).column) != 0x0L) {
				if (this.position.limits[side] < 2) {
					return -1;
				}
				this.pruner.markForced(side, 0, 2);
				return -2;
			}
		}
		// When the stage rises between previous and current, the walk back from current finds the
		// first node of a higher stage (intermediate) and, unless the arrival stage is 1, the
		// first one at or above the 2147483547 threshold (settled); each gets checkStageTargets
		// with stage 1 or 2.
		final int earlierStage = this.modeTable.stageOf(side, mover.threshold);
		Node intermediate = null;
		Node settled = null;
		if (earlierStage < stage) {
			Node walker = current.getPrev();
			if (stage != 1) {
				boolean firstSeen = false;
				// The loop stops only at a settled node, so the chain behind current must contain
				// one.
				while (true) {
					if (this.modeTable.stageOf(side, ((Candidate)walker.item).threshold) <= earlierStage) {
						walker = walker.getPrev();
						continue;
					}
					if (((Candidate)walker.item).threshold >= 2147483547) {
						settled = walker;
						final int result = this.checkStageTargets(walker, current, 2);
						if (result == -1 || result == -2) {
							return result;
						}
						score += result;
						break;
					}
					if (!firstSeen) {
						intermediate = walker;
						final int result = this.checkStageTargets(walker, current, 1);
						if (result == -1 || result == -2) {
							return result;
						}
						score += result;
						firstSeen = true;
					}
					walker = walker.getPrev();
				}
			}
			else {
				// For stage 1 the walk just skips nodes with threshold 0.
				while (((Candidate)walker.item).threshold == 0) {
					walker = walker.getPrev();
				}
				intermediate = walker;
				final int result = this.checkStageTargets(walker, current, 1);
				if (result == -1 || result == -2) {
					return result;
				}
				score += result;
			}
		}
		// With nothing reached at the arrival stage only the arrival square is capture-checked;
		// otherwise every bit of reach plus the arrival square, e.g. bits 3 and 10 give checks at
		// squares 3 and 10.
		if (mover.reach.stages[stage].mask == 0x0L) {
			final int result = this.checkCapture(previous, current, arrived.column, intermediate, settled);
			if (result == -1 || result == -2) {
				return result;
			}
			score += result;
		}
		else {
			final long squares = mover.reach.stages[stage].mask | 1L << arrived.column;
			final int highest = Tables.highestBit(squares);
			// Scanning from lowest to highest bit and testing each one visits only set squares.
			for (int square = Tables.lowestBit(squares); square <= highest; ++square) {
				if ((squares & 1L << square) != 0x0L) {
					final int result = this.checkCapture(previous, current, square, intermediate, settled);
					if (result == -1 || result == -2) {
						return result;
					}
					score += result;
				}
			}
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Orders the pieces on the squares source reaches at the given stage against the move to
	 * target, without collision detection. Unlike most checks it returns the raw sum of checkLine
	 * results, which callers add to their own score.
	 */
	private final int checkStageTargets(final Node source, final Node target, final int stage) {
		int score = 0;
		final int side = ((Candidate)source.item).block;
		final int otherSide = RowMap.map[side];
		final long reached = ((Candidate)source.item).reach.stages[stage].mask;
		final long ownReached = reached & StartPosition.START.sideSquares[side];
		final long otherReached = reached & StartPosition.START.sideSquares[otherSide];
		if (ownReached != 0x0L) {
			final int targetLevel = ((Candidate)target.item).level;
			for (int level = 0; level <= 15; ++level) {
				if (level != targetLevel && (ownReached & 1L << HomeSquares.table[side][level].square) != 0x0L) {
					final int result = this.checkLine(source, target, this.position.cells[side][level], LookupTable.TABLE_A[side][stage], false);
					if (result == -1 || result == -2) {
						return result;
					}
					score += result;
				}
			}
			final SearchNode ownKing = this.position.cells[side][0];
			// The king rule here requires source to be the first move after its list head and the
			// target level to equal the king's count entry.
			if (DirectionTable.counts[this.kingSquares[side]] == targetLevel && source.getPrev() != null && source.getPrev().getPrev() == null && ((Candidate)target.item).threshold >= 2147483547 && ownKing.getStart().getNext() == ownKing.getEnd() && (((Candidate)source.item).reach.stages[this.modeTable.stageOf(side, 2147483547)].mask & 1L << ((Candidate)ownKing.getEnd().item).column) != 0x0L) {
				if (this.position.limits[side] < 2) {
					return -1;
				}
				this.pruner.markForced(side, 0, 2);
				return -2;
			}
		}
		if (otherReached != 0x0L) {
			for (int level = 0; level <= 15; ++level) {
				if ((otherReached & 1L << HomeSquares.table[otherSide][level].square) != 0x0L) {
					final int result = this.checkLine(source, target, this.position.cells[otherSide][level], LookupTable.TABLE_A[side][stage], false);
					if (result == -1 || result == -2) {
						return result;
					}
					score += result;
				}
			}
		}
		return score;
	}

	/**
	 * Resolves the blocking node for cell, then orders that node's backward point before target's
	 * forward point. Weight 2 is used when both belong to the same block, 1 otherwise. The edge
	 * mask is the stage between source's threshold (2147483547 when there is no source) and
	 * target's, intersected with allowedMask and the mask resolveTarget narrowed. With
	 * detectCollisions and the collision detector parameter on, a collision found by RouteFinder
	 * adds a second edge anchored at the blocker.
	 */
	private final int checkLine(final Node source, final Node target, final SearchNode cell, final int code, final boolean detectCollisions) {
		final int side = ((Candidate)target.item).block;
		final int resolved = this.resolveTarget(source == null ? null : (Candidate)source.item, target, cell, code);
		// 0 means nothing to order against; -1 and -2 are abort codes.
		if (resolved != 1) {
			return resolved;
		}
		// frame.node was set by the resolveTarget call just above; any call that rewrites the
		// frame must not come in between.
		final int weight = side == ((Candidate)this.frame.node.item).block ? 2 : 1;
		final int threshold = source == null ? 2147483547 : ((Candidate)source.item).threshold;
		final int edgeMask = LookupTable.TABLE_A[side][this.modeTable.stageBetween(side, threshold, ((Candidate)target.item).threshold)] & this.allowedMask & this.frame.mask;
		final int result = this.scorer.addEdge(((Candidate)this.frame.node.item).backward, ((Candidate)target.item).forward, weight, edgeMask, 3, null);
		if (result != -1 && result != -2) {
			int score = result;
			final Collision collision;
			if (detectCollisions && this.parameters.analyzeCollisionDetectorEnabled && (collision = this.routeFinder.findCollision(target, this.frame.node, this.frame.cell, edgeMask)) != null) {
				if (collision == RouteFinder.INFEASIBLE) {
					return -1;
				}
				if (collision == RouteFinder.CHANGED) {
					return -2;
				}
				final int collisionWeight = collision.first.candidate.block == collision.second.candidate.block ? 2 : 1;
				final int extra = this.scorer.addEdge(collision.first, collision.second, collisionWeight, collision.mask, 3, ((Candidate)this.frame.node.item).backward);
				if (extra == -1 || extra == -2) {
					return extra;
				}
				score += extra;
			}
			if (score == 0) {
				return 0;
			}
			return 1;
		}
		return result;
	}

	/**
	 * Like checkLine, but the edge runs from the blocker to source's backward point, using
	 * source's own stage for the mask, and collisions are searched from the move after source.
	 */
	private final int checkPath(final Node source, final Node target, final SearchNode cell, final int code) {
		final int side = ((Candidate)source.item).block;
		final int resolved = this.resolveTarget((Candidate)source.item, target, cell, code);
		if (resolved != 1) {
			return resolved;
		}
		final Candidate blocker = (Candidate)this.frame.node.item;
		final int weight = side == ((Candidate)this.frame.node.item).block ? 2 : 1;
		final int edgeMask = LookupTable.TABLE_A[side][this.modeTable.stageOf(side, ((Candidate)source.item).threshold)] & this.allowedMask & this.frame.mask;
		final int result = this.scorer.addEdge(blocker.backward, ((Candidate)source.item).backward, weight, edgeMask, 3, null);
		if (result != -1 && result != -2) {
			int score = result;
			final Collision collision;
			if (this.parameters.analyzeCollisionDetectorEnabled && (collision = this.routeFinder.findCollision(source.getNext(), this.frame.node, this.frame.cell, edgeMask)) != null) {
				if (collision == RouteFinder.INFEASIBLE) {
					return -1;
				}
				if (collision == RouteFinder.CHANGED) {
					return -2;
				}
				final int collisionWeight = collision.first.candidate.block == collision.second.candidate.block ? 2 : 1;
				final int extra = this.scorer.addEdge(collision.first, collision.second, collisionWeight, collision.mask, 3, blocker.backward);
				if (extra == -1 || extra == -2) {
					return extra;
				}
				score += extra;
			}
			if (score == 0) {
				return 0;
			}
			return 1;
		}
		return result;
	}

	/**
	 * Finds the node a move must be ordered against for cell and stores it in frame, returning 1
	 * when found. A linked cell with only its head is followed through the chain of linked cells
	 * on alternating sides until a link arrives at the wanted level. An unlinked cell with only
	 * its head goes to checkArrival. Two token cases may charge the limit and return -2. Otherwise
	 * the cell's head becomes the blocker. 0 means no blocker.
	 */
	private final int resolveTarget(final Candidate origin, final Node node, final Cell cell, final int code) {
		// The frame starts from the caller's code and used bits cleared; later steps only narrow
		// the mask.
		this.frame.mask = code;
		this.frame.used[0] = 0x0L;
		this.frame.used[1] = 0x0L;
		final int side = ((Candidate)node.item).block;
		final int level = ((Candidate)node.item).level;
		final int cellSide = ((Candidate)cell.getStart().item).block;
		if (cell.getLinkedIndex() != -1) {
			if (cell.getStart() == cell.getEnd()) {
				int linkSide = RowMap.map[cellSide];
				Cell linked = this.position.cells[linkSide][cell.getLinkedIndex()];
				// Returns 0 when the link leads back to the moving level of the same side.
				if (((Candidate)linked.getStart().item).level == level && linkSide == side) {
					return 0;
				}
				Node link = linked.getStart().getNext();
				if (((Candidate)cell.getStart().item).level < 8) {
					final int startLevel = ((Candidate)cell.getStart().item).level;
					// Restricts to stage 1 of cellSide's table unless the start level is 4 or 5
					// with its levelFlags bit set.
					if (startLevel != 4 && startLevel != 5 || (this.formatter.levelFlags[cellSide] & 1 << startLevel) == 0) {
						this.frame.mask &= LookupTable.TABLE_A[cellSide][1];
					}
					this.frame.used[cellSide] |= 1L << ((Candidate)cell.getStart().item).backward.index;
				}
				int wantedRow = ((Candidate)cell.getStart().item).level;
				while (link != null) {
					// The link arriving at the wanted level is the one the blocker follows; its
					// backward index is recorded in used.
					if (((Candidate)link.item).rowNext == wantedRow) {
						this.frame.used[linkSide] |= 1L << ((Candidate)link.item).backward.index;
						// follow the chain into the next linked cell
						if (link.getNext() == null && linked.getLinkedIndex() != -1) {
							wantedRow = ((Candidate)linked.getStart().item).level;
							// A block size other than 6 restricts the mask to stage 1 of that
							// side.
							if (SymbolInfo.blockSize[linked.getIndex()] != 6) {
								this.frame.mask &= LookupTable.TABLE_A[linkSide][1];
							}
							linkSide = RowMap.map[linkSide];
							linked = this.position.cells[linkSide][linked.getLinkedIndex()];
							link = linked.getStart().getNext();
							if (((Candidate)link.item).level == level && ((Candidate)link.item).block == side) {
								return 0;
							}
							continue;
						}
						// A backward index of -1 gives no time point to order against.
						if (((Candidate)link.item).backward.index == -1) {
							return 0;
						}
						// A blocker needs a following move; a link that ends its chain yields 0.
						if (link.getNext() != null) {
							this.frame.node = link;
							this.frame.cell = linked;
							return 1;
						}
						return 0;
					}
					link = link.getNext();
				}
				// The loop ran to the end without finding a link for wantedRow, so there is no
				// blocker to order against.
				return 0;
			}
			// A linked cell that already has moves is not resolved here.
			return 0;
		}
		if (cell.getStart() == cell.getEnd()) {
			return this.checkArrival(origin, node, cell, code);
		}
		int startLevel;
		// When every condition holds, the cell's piece must give up 2 from its side's limit: -1 if
		// less remains, else, if its token state is 2, the limit drops by 2, two tokens are
		// consumed and -2 is returned. Any other token state falls through.
		if (level == 0 && side != cellSide && cell.getStart().getNext() == cell.getEnd()
				&& ((Candidate)cell.getStart().item).column == ((Candidate)cell.getEnd().item).column
				&& ((Candidate)cell.getEnd().item).column == ((Candidate)node.item).column
				&& ((Candidate)cell.getStart().item).phase == 2 && ((Candidate)node.item).threshold >= 2147483547
				&& (this.allowedMask & code) == this.allowedMask && cell.getLinkedIndex() == -1
				&& ((startLevel = ((Candidate)cell.getStart().item).level) == 6 || startLevel == 7 || startLevel == 0)) {
			if (this.position.limits[cellSide] < 2) {
				return -1;
			}
			final TokenState tokens = ((TokenHolder)this.position.pieceIndex.lookup(cellSide, startLevel).getFirst().item).tokens;
			if (tokens.state == 2) {
				this.position.limits[cellSide] -= 2;
				tokens.consume(2);
				return -2;
			}
		}
		// Second token case for a level-0 cell: path joins origin's square, its reach at its stage
		// and the node's square. Cost is 4 when maskD is fully present in status and either
		// rowNext is 5 or path covers maskE; else 2 when path covers maskC.
		if (origin != null && ((Candidate)cell.getStart().item).level == 0 && cell.getStart().getNext() == cell.getEnd()
				&& ((Candidate)cell.getStart().item).column == ((Candidate)cell.getEnd().item).column
				&& ((Candidate)cell.getStart().item).phase == 2 && (this.position.status.squares & maskB[cellSide]) == maskB[cellSide]
				&& origin.threshold >= 2147483547 && ((Candidate)node.item).threshold >= 2147483547
				&& (this.allowedMask & code) == this.allowedMask) {
			final long path = 1L << origin.column | origin.reach.stages[this.modeTable.stageOf(origin.block, origin.threshold)].mask | 1L << ((Candidate)node.item).column;
			final TokenState tokens = ((TokenHolder)this.position.pieceIndex.lookup(cellSide, 0).getFirst().item).tokens;
			if (tokens.state == 2) {
				if ((this.position.status.squares & maskD[cellSide]) == maskD[cellSide] && (((Candidate)node.item).rowNext == 5 || (path & maskE[cellSide]) == maskE[cellSide])) {
					if (this.position.limits[cellSide] < 4) {
						return -1;
					}
					this.position.limits[cellSide] -= 4;
					tokens.consume(4);
					return -2;
				}
				if ((path & maskC[cellSide]) == maskC[cellSide]) {
					if (this.position.limits[cellSide] < 2) {
						return -1;
					}
					this.position.limits[cellSide] -= 2;
					tokens.consume(2);
					return -2;
				}
			}
		}
		// Default: the cell's head node is the blocker and the cell is kept for collision
		// searches.
		this.frame.cell = cell;
		this.frame.node = cell.getStart();
		return 1;
	}

	/**
	 * Checks a move that ends on square against the level recorded there in lastMoves. A same-side
	 * level is checked unless it is this level, linked, or a home-square exception for the first
	 * move after the list head; an other-side level is checked unless its last move's rowNext is
	 * this level. If the stage rises between previous and current, the reach of the intermediate
	 * or settled node is also ordered against the captured cell.
	 */
	private final int checkCapture(final Node previous, final Node current, final int square, final Node intermediate, final Node settled) {
		final Candidate before = (Candidate)previous.item;
		final Candidate after = (Candidate)current.item;
		final int side = ((Candidate)current.item).block;
		final int beforeStage = this.modeTable.stageOf(side, before.threshold);
		final int afterStage = this.modeTable.stageOf(side, after.threshold);
		final int level = ((Candidate)current.item).level;
		int score = 0;
		// -1 means nothing to check on this square, which skips everything including the reach
		// part.
		final int capturedLevel = this.lastMoves[square];
		if (capturedLevel != -1) {
			final int capturedSide = this.formatter.problem.start.sideAt[square];
			final SearchNode captured = this.position.cells[capturedSide][capturedLevel];
			if (side == capturedSide) {
				if (capturedLevel != level && captured.getLinkedIndex() == -1
						&& (captured.getIndex() != 25 || level != 3 || previous.getPrev() != null)
						&& (captured.getIndex() != 24 || level != 2 || previous.getPrev() != null)
						&& (level != 0 || previous.getPrev() != null || captured.getIndex() != 31 && captured.getIndex() != 30)) {
					final int result = this.checkTransition(previous, current, captured, this.allowedMask);
					if (result == -1 || result == -2) {
						return result;
					}
					score = result;
				}
			}
			else if (((Candidate)captured.getEnd().item).rowNext != level) {
				final int result = this.checkTransition(previous, current, captured, this.allowedMask);
				if (result == -1 || result == -2) {
					return result;
				}
				score = result;
			}
			// Nodes not passed in by the caller are found by the same backward walk as in
			// checkDiscovery.
			if (beforeStage < afterStage) {
				if (afterStage == 1) {
					Node reachNode = intermediate;
					if (intermediate == null) {
						Node walker = current.getPrev();
						while (((Candidate)walker.item).threshold == 0) {
							walker = walker.getPrev();
						}
						reachNode = walker;
					}
					final int result = this.checkReach((Candidate)reachNode.item, after, captured, this.allowedMask);
					if (result == -1 || result == -2) {
						return result;
					}
					score += result;
				}
				else {
					Node lastNode = settled;
					Node firstNode = intermediate;
					if (lastNode == null) {
						Node walker = current.getPrev();
						boolean firstSeen = false;
						while (true) {
							if (this.modeTable.stageOf(side, ((Candidate)walker.item).threshold) <= beforeStage) {
								walker = walker.getPrev();
								continue;
							}
							if (((Candidate)walker.item).threshold >= 2147483547) {
								lastNode = walker;
								break;
							}
							if (!firstSeen) {
								firstNode = walker;
								firstSeen = true;
							}
							walker = walker.getPrev();
						}
					}
					if (firstNode != null) {
						final int result = this.checkReach((Candidate)firstNode.item, after, captured, this.allowedMask);
						if (result == -1 || result == -2) {
							return result;
						}
						score += result;
					}
					// A node serving as both first and last gets only one reach check.
					if (lastNode != null && lastNode != firstNode) {
						final int result = this.checkReach((Candidate)lastNode.item, after, captured, this.allowedMask);
						if (result == -1 || result == -2) {
							return result;
						}
						score += result;
					}
				}
			}
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Orders the arrival of target against the last move of cell, trying in turn the same square,
	 * the mover's targets at its stage, the mover's targets one and two stages earlier, and the
	 * origin's reach at its stage and earlier. A cell with only its head goes to checkArrival.
	 */
	private final int checkTransition(final Node source, final Node target, final SearchNode cell, final int code) {
		final Candidate last = (Candidate)cell.getEnd().item;
		if (cell.getStart().item == last) {
			return this.checkArrival(source == null ? null : (Candidate)source.item, target, cell, code);
		}
		final int cellSide = last.block;
		final Candidate moving = (Candidate)target.item;
		final int movingSide = moving.block;
		// Kinds 2 and 3 use blockSize, other kinds baseBlockSize; size 6 leaves the source mask at
		// allowedMask.
		final int size = last.kind != 2 && last.kind != 3 ? SymbolInfo.baseBlockSize[cell.getIndex()] : SymbolInfo.blockSize[cell.getIndex()];
		int sourceMask = this.allowedMask;
		if (size != 6) {
			final Candidate beforeLast = (Candidate)cell.getEnd().getPrev().item;
			// A link shared by more than one entry gives no edge.
			if (beforeLast.link != null && beforeLast.link.info.count > 1) {
				return 0;
			}
			// The special flag selects stage 0 of the cell side's table, otherwise stage 1.
			final int stageIndex = (beforeLast.flags & Candidate.SPECIAL_FLAG) != 0 ? 0 : 1;
			sourceMask = LookupTable.TABLE_A[cellSide][stageIndex];
		}
		// A free mover (level 8 or above and not kind 2 or 3) keeps allowedMask; others are held
		// to stage 1.
		final boolean freeMover = moving.level >= 8 && moving.kind != 2 && moving.kind != 3;
		final int moverMask = freeMover ? this.allowedMask : LookupTable.TABLE_A[movingSide][1];
		final int lastColumn = last.column;
		final int movingColumn = moving.column;
		int score = 0;
		// Weight 2 when mover and cell are on the same side, else 1.
		final int weight = movingSide == cellSide ? 2 : 1;
		final boolean sameSquare = lastColumn == movingColumn;
		final int stage = this.modeTable.stageOf(movingSide, moving.threshold);
		if (sameSquare) {
			// A backward index of -1 gives no time point, so same-square arrivals add nothing.
			if (moving.backward.index == -1) {
				return 0;
			}
			final int edgeMask = sourceMask & code & moverMask & LookupTable.TABLE_A[movingSide][stage] & this.allowedMask;
			if (edgeMask == 0) {
				return 0;
			}
			final int result = this.scorer.addEdge(moving.backward, last.forward, weight, edgeMask, 2, null);
			if (result == -1 || result == -2) {
				return result;
			}
			score = result;
		}
		else if ((Tables.moveMask[moving.column] & moving.targets.stages[stage].mask & 1L << lastColumn) != 0x0L) {
			final int edgeMask = sourceMask & code & moverMask & LookupTable.TABLE_A[movingSide][stage] & this.allowedMask;
			if (edgeMask != 0) {
				final int result = this.scorer.addEdge(moving.forward, last.forward, weight, edgeMask, 2, null);
				if (result == -1 || result == -2) {
					return result;
				}
				score = result;
			}
		}
		else {
			if (stage > 0) {
				int earlier = 0;
				if ((Tables.moveMask[moving.column] & moving.targets.stages[stage - 1].mask & 1L << lastColumn) != 0x0L) {
					final int edgeMask = sourceMask & code & moverMask & LookupTable.TABLE_A[movingSide][stage - 1] & this.allowedMask;
					if (edgeMask != 0) {
						earlier = this.scorer.addEdge(moving.forward, last.forward, weight, edgeMask, 2, null);
						if (earlier == -1 || earlier == -2) {
							return earlier;
						}
						score = earlier;
					}
				}
				// Stage 0 is tried only when stage is 2 and the stage-1 try added nothing; e.g. a
				// square missed at stage 2, found at stage 1, stops there.
				if (earlier == 0 && stage == 2 && (Tables.moveMask[moving.column] & moving.targets.stages[0].mask & 1L << lastColumn) != 0x0L) {
					final int edgeMask = sourceMask & code & moverMask & LookupTable.TABLE_A[movingSide][0] & this.allowedMask;
					if (edgeMask != 0) {
						final int result = this.scorer.addEdge(moving.forward, last.forward, weight, edgeMask, 2, null);
						if (result == -1 || result == -2) {
							return result;
						}
						score += result;
					}
				}
			}
			// The origin reach checks run in addition to the mover's earlier-stage checks, and
			// their results are summed.
			final Candidate origin = (Candidate)source.item;
			final int originStage = this.modeTable.stageOf(movingSide, origin.threshold);
			if ((origin.reach.stages[originStage].mask & 1L << lastColumn) != 0x0L) {
				final int edgeMask = sourceMask & code & moverMask & LookupTable.TABLE_A[movingSide][originStage] & this.allowedMask;
				if (edgeMask != 0) {
					final int result = this.scorer.addEdge(origin.backward, last.forward, weight, edgeMask, 2, null);
					if (result == -1 || result == -2) {
						return result;
					}
					score += result;
				}
			}
			if (originStage > 0) {
				int earlier = 0;
				if ((origin.reach.stages[originStage - 1].mask & 1L << lastColumn) != 0x0L) {
					final int edgeMask = sourceMask & code & moverMask & LookupTable.TABLE_A[movingSide][originStage - 1] & this.allowedMask;
					if (edgeMask != 0) {
						earlier = this.scorer.addEdge(origin.backward, last.forward, weight, edgeMask, 2, null);
						if (earlier == -1 || earlier == -2) {
							return earlier;
						}
						score += earlier;
					}
				}
				if (earlier == 0 && originStage == 2 && (origin.reach.stages[0].mask & 1L << lastColumn) != 0x0L) {
					final int edgeMask = sourceMask & code & moverMask & LookupTable.TABLE_A[movingSide][0] & this.allowedMask;
					if (edgeMask != 0) {
						final int result = this.scorer.addEdge(origin.backward, last.forward, weight, edgeMask, 2, null);
						if (result == -1 || result == -2) {
							return result;
						}
						score += result;
					}
				}
			}
		}
		// A crossing found by RouteFinder adds one more edge, anchored at source's backward point
		// or, without a source, target's forward point.
		if (this.parameters.analyzeCollisionDetectorEnabled) {
			final int collisionMask = sourceMask & code & LookupTable.TABLE_A[movingSide][stage] & this.allowedMask;
			final Collision collision = this.routeFinder.findCrossing(target, cell, collisionMask);
			if (collision != null) {
				if (collision == RouteFinder.INFEASIBLE) {
					return -1;
				}
				if (collision == RouteFinder.CHANGED) {
					return -2;
				}
				final int collisionWeight = collision.first.candidate.block == collision.second.candidate.block ? 2 : 1;
				final TimeNode anchor = source != null ? ((Candidate)source.item).backward : ((Candidate)target.item).forward;
				final int result = this.scorer.addEdge(collision.first, collision.second, collisionWeight, collision.mask & code, 2, anchor);
				if (result == -1 || result == -2) {
					return result;
				}
				score += result;
			}
		}
		if (score == 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * Orders from's backward point before the cell's last move when from's reach at its own stage
	 * covers that move's square. Returns the raw addEdge result, or 0 when the cell has no moves,
	 * the shared-link rule applies, the square is not reached or the mask is empty.
	 */
	private final int checkReach(final Candidate from, final Candidate to, final SearchNode cell, final int code) {
		final Candidate last = (Candidate)cell.getEnd().item;
		if (cell.getStart().item == last) {
			return 0;
		}
		final int side = from.block;
		final int stage = this.modeTable.stageOf(side, from.threshold);
		if ((from.reach.stages[stage].mask & 1L << last.column) != 0x0L) {
			final int weight = side == last.block ? 2 : 1;
			final int size = last.kind != 2 && last.kind != 3 ? SymbolInfo.baseBlockSize[cell.getIndex()] : SymbolInfo.blockSize[cell.getIndex()];
			int sourceMask = this.allowedMask;
			if (size != 6) {
				final int cellSide = ((Candidate)cell.getStart().item).block;
				final Candidate beforeLast = (Candidate)cell.getEnd().getPrev().item;
				if (beforeLast.link != null && beforeLast.link.info.count > 1) {
					return 0;
				}
				final int stageIndex = (beforeLast.flags & Candidate.SPECIAL_FLAG) != 0 ? 0 : 1;
				sourceMask = LookupTable.TABLE_A[cellSide][stageIndex];
			}
			final boolean freeMover = to.level >= 8 && to.kind != 2 && to.kind != 3;
			final int edgeMask = sourceMask & code & (freeMover ? this.allowedMask : LookupTable.TABLE_A[side][1]) & LookupTable.TABLE_A[side][stage] & this.allowedMask;
			if (edgeMask != 0) {
				return this.scorer.addEdge(from.backward, last.forward, weight, edgeMask, 2, null);
			}
		}
		return 0;
	}

	/**
	 * Handles a target cell whose piece has not moved. Returns 0 when nothing follows, -1 when the
	 * required limit cannot be paid, and -2 after marking the cell forced with its cost. Charges
	 * apply only when both thresholds are at least 2147483547 (origin may be absent) and code
	 * keeps every bit of allowedMask.
	 */
	private final int checkArrival(final Candidate origin, final Node node, final Cell cell, final int code) {
		final Candidate last = (Candidate)cell.getEnd().item;
		final int side = last.block;
		final int startLevel = ((Candidate)cell.getStart().item).level;
		// Special case for a level 8 or above cell at its own index, linked to a cell ending in
		// kind 2, when origin's block size is 3 and its limit is at most 1.
		if (startLevel >= 8 && cell.getIndex() == startLevel && cell.getLinkedIndex() >= 0
				&& ((Candidate)this.position.cells[RowMap.map[side]][cell.getLinkedIndex()].getEnd().item).kind == 2) {
			final int originIndex = this.position.cells[origin.block][origin.level].getIndex();
			final int size = origin.kind != 2 && origin.kind != 3 ? SymbolInfo.baseBlockSize[originIndex] : SymbolInfo.blockSize[originIndex];
			if (size == 3 && this.position.limits[origin.block] <= 1) {
				// Any threshold-0 node between node and origin cancels the forced mark.
				for (Node walker = node; walker.item != origin; walker = walker.getPrev()) {
					if (((Candidate)walker.item).threshold == 0) {
						return 0;
					}
				}
				final SearchNode linked = this.position.cells[RowMap.map[side]][cell.getLinkedIndex()];
				// Likewise any linked move after the one arriving at startLevel whose rowNext is
				// not -1.
				for (Node walker = linked.getEnd(); ((Candidate)walker.item).rowNext != startLevel; walker = walker.getPrev()) {
					if (((Candidate)walker.item).rowNext != -1) {
						return 0;
					}
				}
				this.pruner.markForced(((Candidate)linked.getStart().item).block, ((Candidate)linked.getEnd().item).level, 2);
				return -2;
			}
		}
		final int nodeColumn = ((Candidate)node.item).column;
		final int lastColumn = last.column;
		final boolean sameSquare = lastColumn == nodeColumn;
		if ((origin == null || origin.threshold >= 2147483547) && ((Candidate)node.item).threshold >= 2147483547 && (this.allowedMask & code) == this.allowedMask) {
			if (cell.getLinkedIndex() == -1) {
				if (sameSquare) {
					// Same square: cost 4 when a level-0 move of the other block hits a start
					// level of 0, 6 or 7, else 2. It is payable only if the limit covers it, the
					// last level is below 8 and the status bit for startLevel is clear.
					final int cost = ((Candidate)node.item).level == 0 && side != ((Candidate)node.item).block && (startLevel == 0 || startLevel == 6 || startLevel == 7) ? 4 : 2;
					final boolean affordable = this.position.limits[side] >= cost && last.level < 8 && (this.position.status.levels[side] & 1 << startLevel) == 0;
					if (!affordable) {
						return -1;
					}
					this.pruner.markForced(((Candidate)cell.getStart().item).block, ((Candidate)cell.getEnd().item).level, cost);
					return -2;
				}
				if (origin != null) {
					final boolean affordable = this.position.limits[side] >= 2 && last.level < 8;
					// Unreachability is tested before affordability, so an unreachable square
					// yields 0 rather than -1.
					if (this.cannotReach(origin, lastColumn)) {
						return 0;
					}
					if (!affordable) {
						return -1;
					}
					if (startLevel == 0) {
						if (!this.markKingCost(origin, node, cell)) {
							return -1;
						}
					}
					else {
						this.pruner.markForced(((Candidate)cell.getStart().item).block, ((Candidate)cell.getEnd().item).level, 2);
					}
					return -2;
				}
			}
			else {
				final int linkSide = RowMap.map[side];
				final SearchNode linked = this.position.cells[linkSide][cell.getLinkedIndex()];
				// A linked cell is charged only when the linked cell ends at startLevel and either
				// its side's limit is at most 1 or its last level is 8 or more and equals its own
				// index.
				if (((Candidate)linked.getEnd().item).rowNext == startLevel && (this.position.limits[linkSide] <= 1
						|| ((Candidate)linked.getEnd().item).level >= 8 && ((Candidate)linked.getEnd().item).level == linked.getIndex())) {
					if (sameSquare) {
						// Unlike the unlinked case, startLevel 0 does not raise the cost to 4
						// here.
						final int cost = ((Candidate)node.item).level == 0 && side != ((Candidate)node.item).block && (startLevel == 6 || startLevel == 7) ? 4 : 2;
						final boolean affordable = this.position.limits[side] >= cost && last.level < 8 && (this.position.status.levels[side] & 1 << startLevel) == 0;
						if (!affordable) {
							return -1;
						}
						this.pruner.markForced(((Candidate)cell.getStart().item).block, ((Candidate)cell.getEnd().item).level, cost);
						return -2;
					}
					if (origin != null) {
						final boolean affordable = this.position.limits[side] >= 2 && last.level < 8 && (this.position.status.levels[side] & 1 << startLevel) == 0;
						if (this.cannotReach(origin, lastColumn)) {
							return 0;
						}
						if (!affordable) {
							return -1;
						}
						this.pruner.markForced(((Candidate)cell.getStart().item).block, ((Candidate)cell.getEnd().item).level, 2);
						return -2;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Marks the level-0 cell of cell's side forced with cost 6, 4 or 2, tested in that order. Cost
	 * 6 needs maskD in status and rowNext 5 or path covering maskE; cost 4 needs maskB in status
	 * and path covering maskC. Returns false when the limit is below the chosen cost; the cost-2
	 * branch does not test the limit.
	 */
	private final boolean markKingCost(final Candidate origin, final Node node, final Cell cell) {
		final int side = ((Candidate)cell.getStart().item).block;
		// path joins origin's square, its reach at its own stage and the node's square.
		final long path = 1L << origin.column | origin.reach.stages[this.modeTable.stageOf(origin.block, origin.threshold)].mask | 1L << ((Candidate)node.item).column;
		if ((this.position.status.squares & maskD[side]) == maskD[side] && (((Candidate)node.item).rowNext == 5 || (path & maskE[side]) == maskE[side])) {
			if (this.position.limits[side] < 6) {
				return false;
			}
			this.pruner.markForced(side, 0, 6);
			return true;
		}
		if ((this.position.status.squares & maskB[side]) == maskB[side] && (path & maskC[side]) == maskC[side]) {
			if (this.position.limits[side] < 4) {
				return false;
			}
			this.pruner.markForced(side, 0, 4);
			return true;
		}
		this.pruner.markForced(side, 0, 2);
		return true;
	}

	/**
	 * A free mover is never reported unreachable; otherwise the column must lie in origin's reach
	 * at its own stage.
	 */
	private final boolean cannotReach(final Candidate origin, final int column) {
		if (origin.level >= 8 && origin.kind != 2 && origin.kind != 3 || (origin.reach.stages[this.modeTable.stageOf(origin.block, origin.threshold)].mask & 1L << column) != 0x0L) {
			return false;
		}
		return true;
	}
}
