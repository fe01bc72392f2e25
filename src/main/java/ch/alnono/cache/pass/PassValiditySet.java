/*
 * Tracks which of up to 64 candidate placements for one side and variant are still consistent with
 * the search, holding the answer as one bit per placement in validMask. The constructor indexes
 * the placements three ways: by piece index, by piece index and square, and by the type of the
 * piece-0 entry. The narrowing methods clear bits in validMask, usually storing the old mask and
 * path counts through snapshotCounts first so a BackTracker can restore them. They then run
 * checkChanged or propagate, which turn the narrowed set into updates on the board's nodes. Across
 * these methods a result of 2 means no placement is left or the node hints conflict, and 0x10
 * marks that the mask shrank.
 */
package ch.alnono.cache.pass;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.indexed.bits.BitMask;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.commons.tables.VariantTables;
import ch.alnono.search.solver.engine.bounds.promotion.PromotionState;
import ch.alnono.chess.state.PositionSnapshot;
import ch.alnono.search.node.Node;
import ch.alnono.chess.castling.PositionState;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.pss.state.PssState;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.scout.rt.platform.util.Assertions;

/**
 * Placement i is represented by bit i of every long mask in this class, so at most 64 placements
 * fit.
 */
public final class PassValiditySet extends SearchNode<Placement> {
	/**
	 * Per piece index: mask of the placements that contain that piece.
	 */
	private BitMask[] masks;
	/**
	 * Per piece index and square: mask of the placements that put that piece on that square.
	 */
	private long[][] colorMasks;
	/**
	 * Masks of placements by the type of their king entry; only the types 0, 24 and 25 are filled.
	 */
	private long[] specialMasks;

	/**
	 * Bits of the placements still valid in this family.
	 */
	public final BitMask validMask;

	/**
	 * Builds every lookup mask from the placements in one pass; the base constructor is called
	 * first because placements, maskBits and pathsCache come from it.
	 */
	private PassValiditySet(final int side_, final int variant_, final int[] squareMap_, final Placement[] placements_,
			final ChessStateSet patternStates_, final int mwp_, final int cwp_, final PositionState root_,
			final PositionAnalyzer board_) {
		super(side_, variant_, squareMap_, placements_, patternStates_, false, mwp_, cwp_, root_, board_);

		// Bit i of a long stands for placement i, so a 65th placement would have no bit.
		Assertions.assertLessOrEqual(this.placements.length, 64);

		{
			int movesCount = this.placements.length;
			long initial = 0;

			// Sets one low bit per placement; for three placements the loop yields 0b111, so every
			// placement starts valid.
			for (int i = 0; i < movesCount; i++) {
				initial |= 1L << i;
			}

			// initialize to full
			this.validMask = new BitMask(initial);
		}

		// Pieces 8 to 15 always get a mask, while the lower indices get one only for the variant
		// that uses them; for variant 0, masks[0] starts full.
		this.masks = new BitMask[16];
		this.masks[8] = BitMask.empty();
		this.masks[9] = BitMask.empty();
		this.masks[10] = BitMask.empty();
		this.masks[11] = BitMask.empty();
		this.masks[12] = BitMask.empty();
		this.masks[13] = BitMask.empty();
		this.masks[14] = BitMask.empty();
		this.masks[15] = BitMask.empty();
		switch (variant_) {
		case 1: {
			this.masks[1] = BitMask.empty();
			break;
		}
		case 0: {
			this.masks[2] = BitMask.empty();
			this.masks[3] = BitMask.empty();
			this.masks[0] = BitMask.full();
			break;
		}
		case 2: {
			this.masks[side_ == 0 ? 5 : 4] = BitMask.empty();
			break;
		}
		case 3: {
			this.masks[side_ == 0 ? 4 : 5] = BitMask.empty();
			break;
		}
		case 4: {
			this.masks[6] = BitMask.empty();
			this.masks[7] = BitMask.empty();
			break;
		}
		}

		// colorMasks is indexed by piece index and then by square 0 to 63; specialMasks is indexed
		// directly by the entry type value, so 26 slots cover types 0, 24 and 25.
		this.colorMasks = new long[16][64];
		this.specialMasks = new long[26];

		// Collects the distinct squares seen for each piece in maskBits; each stack is sized by
		// the square map, so it can hold every square.
		Map<Integer, IntStack> all = new HashMap<Integer, IntStack>();

		for (int index : this.maskBits) {
			all.put(index, new IntStack(squareMap_.length));
		}

		// construct a mask for each potentially valid square
		for (int i = 0; i < this.placements.length; i++) {
			Pass unit = this.placements[i];
			for (short type : unit.squares) {
				// The entry type is mapped to its piece index, and placement i is added to that
				// piece's mask.
				int typeIndex = Encoding.PIECE_INDEX[type];
				this.masks[typeIndex].bits |= 1L << i;

				short realSquareType = type;
				byte squareIndex = unit.indexMap[typeIndex];
				// A negative index in indexMap means the piece has no mapped square, and -1 is
				// used as the square.
				int realSquare = (squareIndex < 0) ? -1 : squareMap_[squareIndex];
				all.get(typeIndex).addIfAbsent(realSquare);

				this.colorMasks[typeIndex][realSquare] |= 1L << i;

				// Only piece 0 entries of type 0, 24 or 25 are recorded; selectIndex later tests
				// whether the remaining placements all share one of these types.
				if (typeIndex == 0 && (realSquareType == 24 || realSquareType == 25 || realSquareType == 0)) {
					this.specialMasks[realSquareType] |= 1L << i;
				}
			}
		}

		// Each piece's distinct squares become its entry in pathsCache.
		for (Map.Entry<Integer, IntStack> roleSquares : all.entrySet()) {
			this.pathsCache[roleSquares.getKey()] = roleSquares.getValue().toArray();
		}
	}

	/**
	 * Passing -1 as the mask sets every bit, so all entries of the pattern group become
	 * placements.
	 */
	public PassValiditySet(final PatternGroup entry_, final PositionAnalyzer board_, final PositionState root_) {
		this(entry_, board_, root_, -1);
	}

	private PassValiditySet(final PatternGroup entry_, final PositionAnalyzer board_, final PositionState root_,
			final long initialBits_) {
		this(entry_.side, entry_.variant, entry_.squareMap, Placement.createFromMask(entry_.entries, -1),
				entry_.patternStates, entry_.mm, entry_.mc, root_, board_);
	}

	/**
	 * Builds the placements from the ValidPassSet's placements chosen through bitSet_ together
	 * with that set's validMask; the path count and budget are carried over.
	 */
	public PassValiditySet(final ValidPassSet entry_, final PositionAnalyzer board_, final PositionState root_,
			final LongBitSet bitSet_) {
		this(entry_.side, entry_.variant, entry_.squareMap, Placement.createFromBitsUnion(entry_.placements,
				bitSet_, entry_.validMask), entry_.patternStates, entry_.pathCount, entry_.pathBudget, root_, board_);
	}

	/**
	 * Copies another set but keeps only the placements selected by initialBitMask; pathCount and
	 * pathBudget are carried over.
	 */
	public PassValiditySet(final PassValiditySet entry_, final PositionAnalyzer board_, final PositionState root_,
			final long initialBitMask) {
		this(entry_.side, entry_.variant, entry_.squareMap, Placement.createFromMask(entry_.placements, initialBitMask),
				entry_.patternStates, entry_.pathCount, entry_.pathBudget, root_, board_);
	}

	/** {@inheritDoc} */
	@Override
	public final void saveState(final BackTracker state_) {
		// The base state is saved first; the mask then goes into slot 0 of the pass array, which
		// is sized by the placement count.
		super.saveState(state_);

		state_.passArray(this.placements.length)[0] = this.validMask.bits;
	}

	/** {@inheritDoc} */
	@Override
	public final void restoreState(final BackTracker state_) {
		super.restoreState(state_);

		// The mask is only overwritten when the tracker holds pass filters; without them validMask
		// keeps its current bits.
		long[] pass = null;
		if (((pass = state_.getPassFilters())) != null) {
			this.validMask.bits = pass[0];
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void applyState(final BackTracker state_) {
		super.applyState(state_);

		// Unlike restoreState, this reads the filters without a null check, so a mask must have
		// been saved into this tracker first.
		this.validMask.bits = state_.getPassFilters()[0];
	}

	/**
	 * Narrows the placements against the board's node for each piece in maskBits, using the rules'
	 * slots and the capture bits in costOfCaptures_. It then pushes the result back onto those
	 * nodes and returns 0, or 2 on a conflict.
	 */
	@Override
	public final long bidForSlot(final PpmContext rules, final int costOfCaptures_) {
		if (this.placements.length == 0) {
			return 0;
		}

		// The starting bits are kept so the second phase runs only when something was removed.
		long initialBits = this.validMask.bits;

		for (int initIndex : this.maskBits) {
			if (rules != null && rules.slots[initIndex] != null) {
				Node node = this.context.board.tables[this.side][initIndex];
				BitMask squares = this.masks[initIndex];
				// This branch covers pieces whose hint is negative but not -2 and that are not
				// marked captured; a hint of -1 still enters, so the conflict check below can see
				// it.
				if (node.hint != -2 && node.hint < 0
						&& ((costOfCaptures_ & (1 << initIndex)) == 0 || node.hint == -1)) {
					if (node.hint == -1) {
						if ((costOfCaptures_ & (1 << initIndex)) != 0) {
							// A hint of -1 together with a capture bit is treated as a
							// contradiction and stops the search with an exception.
							throw new IllegalStateException("ManType both captured and alive: " + initIndex + ". color: " + this.side);
						}

						// For pieces 8 and up, the rule's variant decides the case: same variant
						// keeps only placements with the piece, -1 asks the context slots, any
						// other variant removes them.
						if (initIndex >= 8) {
							int passVariant = VariantTables.BY_RULE[this.side][node.ruleIndex];
							if (passVariant == this.variant) {
								this.validMask.bits &= squares.bits;
							} else if (passVariant == -1) {
								// find the single entry that filters this piece; -1000 marks more than one
								int thePart = -1;
								// Scans slots 0 to 5 for the piece's flag; one hit gives that slot
								// number, and a second hit gives -1000, which matches no variant,
								// so nothing is filtered.
								for (int p = 0; p <= 5; p++) {
									if ((this.context.slots[p].combinedFlags & (1 << initIndex)) != 0) {
										if (thePart != -1) {
											thePart = -1000;
											break;
										}
										thePart = p;
									}
								}

								// No slot claims the piece at all, so the state is reported as
								// dead.
								if (thePart == -1) {
									return 2;
								}

								if (thePart == this.variant) {
									this.validMask.bits &= squares.bits;
								}
							} else {
								this.validMask.bits &= ~squares.bits;
							}
						} else {
							// For pieces below 8, only placements that contain the piece stay; for
							// pieces 0, 2 and 3, placements whose entry type has relation -3 to
							// the node's rule are also dropped.
							this.validMask.bits &= squares.bits;

							if (initIndex == 0 || initIndex == 2 || initIndex == 3) {
								for (int i = 0; i < this.placements.length; i++) {
									if ((this.validMask.bits & (1L << i)) != 0) {
										int rule = node.ruleIndex;
										Pass unit = this.placements[i];
										if (Encoding.TYPE_RELATION[rule][unit.squares[unit.indexMap[initIndex]]] == -3) {
											this.validMask.bits &= ~(1L << i);
										}
									}
								}
							}
						}
					} else {
						// Other negative hints drop only placements that use the piece with an
						// entry type in relation -3 to the rule; here the table is indexed by type
						// first and rule second.
						for (int i = 0; i < this.placements.length; i++) {
							if ((squares.bits & (1L << i)) != 0) {
								Pass unit = this.placements[i];
								short currentSquare = unit.squares[unit.indexMap[initIndex]];
								if (Encoding.TYPE_RELATION[currentSquare][node.ruleIndex] == -3) {
									this.validMask.bits &= ~(1L << i);
								}
							}
						}
					}

					if (node.flagged) {
						// A flagged node fixes the piece to the square of its chain's tail state.
						// guardMask is a subset of the piece's mask, so the subtraction only
						// clears bits; for mask 0b1011 and guard 0b0010, outside is 0b1001.
						long guardMask = this.colorMasks[initIndex][((PssState) node.chain.tail.state).sequence];
						long outside = this.masks[initIndex].bits - guardMask;
						this.validMask.bits &= ~outside;
					}
				} else {
					// A hint of -2 or a non-negative hint, or a capture bit with a hint other than
					// -1, means this family cannot use the piece.
					this.validMask.bits &= ~squares.bits;
				}
			} else if ((costOfCaptures_ & (1 << initIndex)) != 0) {
				BitMask squares = this.masks[initIndex];
				this.validMask.bits &= ~squares.bits;
			}
		}

		if (this.validMask.bits == 0) {
			return 2;
		}
		// Second phase: for each piece, see whether the narrowing dropped it from every placement
		// or forced it into all of them.
		if (initialBits != this.validMask.bits) {
			for (int i : this.maskBits) {
				// For piece 0, castling is applied only when selectIndex finds an entry type that
				// all remaining placements now share.
				if (i == 0) {
					int nodeId;
					if ((nodeId = selectIndex(initialBits)) != -1) {
						this.hashTable.applyCastling(nodeId);
					}
					continue;
				}

				long mask = this.masks[i].bits;
				// The piece was used before but by no remaining placement: an undecided hint (-3)
				// becomes -2 and is queued, while a required piece (-1) makes the state dead.
				if (i < 8 && (mask & initialBits) != 0 && (mask & this.validMask.bits) == 0) {
					Node node = this.context.board.tables[this.side][i];
					if (node.hint == -3) {
						node.hint = -2;
						this.searchOptions.pendingVmtUsl.add(i);
					} else if (node.hint == -1) {
						return 2;
					}
				} else if ((this.validMask.bits & mask) == this.validMask.bits) {
					Node node = this.context.board.tables[this.side][i];
					if (node.hint != -3 && node.hint != -1) {
						return 2;
					}

					// The first valid placement gives a reference square; guardMask holds the
					// placements that put the piece on that same square.
					Placement guard = this.placements[Squares.firstSquare(this.validMask.bits)];
					byte guardSquareIndex = guard.indexMap[i];
					int guardSquare = (guardSquareIndex < 0) ? -1 : this.squareMap[guardSquareIndex];
					long guardMask = this.colorMasks[i][guardSquare];
					// The piece has just become forced. The rule may be rewritten for the variant,
					// and the node is updated only if all placements agree on the square;
					// otherwise its hint becomes -1.
					if ((initialBits & mask) != initialBits) {
						if (this.variant != 5 && node.ruleIndex >= 16 && node.ruleIndex <= 23) {
							node.ruleIndex = Encoding.VARIANT_RULE[i][this.variant];
						}
						if ((this.validMask.bits & guardMask) == this.validMask.bits) {
							this.memo.updateNode(node, guardSquare, this.variant, new PositionSnapshot(this.searchOptions));
						} else {
							node.hint = -1;
						}
					} else if ((this.validMask.bits & guardMask) == this.validMask.bits
							&& (initialBits & guardMask) != initialBits) {
						this.memo.updateNode(node, guardSquare, this.variant, new PositionSnapshot(this.searchOptions));
					}
				}
			}
		}

		return 0;
	}

	/**
	 * For each piece 8 to 15, the estimation names the variant it belongs to. This family keeps
	 * only placements that contain every piece assigned to its variant and none of the pieces
	 * assigned elsewhere.
	 */
	@Override
	public final long scoreCandidate(final StrategyPattern estimation, final SearchBuffer snapshot) {
		if (this.placements.length == 0) {
			return 0;
		}

		long methodVictimsMask = 0;

		// For example, if only pieces 9 and 12 map to this variant, the mask gets bits 9 and 12.
		for (int i = 8; i <= 15; i++) {
			if (estimation.moves[i] == this.variant) {
				methodVictimsMask |= 1L << i;
			}
		}

		long compensationMask = 0;
		long availableTypes = 0xFFFFFFFFFFFFFFFFL;
		for (int i = 8; i <= 15; i++) {
			// availableTypes becomes the AND of the assigned pieces' masks, so a placement must
			// hold all of them; compensationMask is the OR of the other masks.
			if ((methodVictimsMask & (1 << i)) != 0) {
				availableTypes &= this.masks[i].bits;
			} else {
				compensationMask |= this.masks[i].bits;
			}
		}

		// nextBits is the mask before narrowing; propagate compares the result against it.
		long nextBits = this.validMask.bits;
		// The mask is narrowed only if some valid placement would be removed, so an empty result
		// is detected right away.
		if ((this.validMask.bits & compensationMask) != 0
				|| (this.validMask.bits & (availableTypes)) != this.validMask.bits) {
			this.validMask.bits &= ~compensationMask;
			this.validMask.bits &= availableTypes;

			if (this.validMask.bits == 0) {
				return 2;
			}
		}

		// Returns propagate's result directly, without the 0x10 change flag the other narrowing
		// methods add.
		return propagate(this.maskBits, nextBits, snapshot);
	}

	/**
	 * Keeps only placements whose piece-0 entry type equals the first initializer's rule.
	 */
	@Override
	public final long costOfPieces(final Node[] initializers_, final SearchBuffer snapshot_) {
		long initialBits = this.validMask.bits;

		int index = initializers_[0].ruleIndex;

		for (int i = 0; i < this.placements.length; i++) {
			if ((this.validMask.bits & (1L << i)) == 0) {
				continue;
			}
			Pass unit = this.placements[i];
			int squareType = unit.squares[unit.indexMap[0]];
			if (index != squareType) {
				// The snapshot is taken before each removal; snapshotCounts records the current
				// bits, so the state before the first removal is saved.
				snapshotCounts(snapshot_);
				this.validMask.bits &= ~(1L << i);
			}
		}

		return checkChanged(initialBits, snapshot_);
	}

	/**
	 * square_ is used as a piece index here. The method drops placements that put that piece on
	 * the square Encoding.squares gives for this side.
	 */
	@Override
	public final long costOfSquare(final int square_, final SearchBuffer snapshot_) {
		long initialBits = this.validMask.bits;

		long mask = this.colorMasks[square_][Encoding.squares[this.side][square_]];
		// The snapshot is taken only when at least one valid placement would be removed.
		if ((this.validMask.bits & ~mask) != this.validMask.bits) {
			snapshotCounts(snapshot_);
			this.validMask.bits &= ~mask;
		}

		return checkChanged(initialBits, snapshot_);
	}

	/**
	 * A piece with hint -2 is excluded from this family, so its placements are removed; for any
	 * other hint, only placements containing the piece stay.
	 */
	@Override
	public final long pieceCost(final Node capturable_, final SearchBuffer snapshot_) {
		long initialBits = this.validMask.bits;

		BitMask squares = this.masks[capturable_.label];
		if (capturable_.hint == -2) {
			if ((this.validMask.bits & ~squares.bits) != this.validMask.bits) {
				snapshotCounts(snapshot_);
				this.validMask.bits &= ~squares.bits;
			}
		} else {
			if ((this.validMask.bits & squares.bits) != this.validMask.bits) {
				snapshotCounts(snapshot_);
				this.validMask.bits &= squares.bits;
			}
		}

		return checkChanged(initialBits, snapshot_);
	}

	/**
	 * Keeps only placements that put the piece on the square of its chain's tail state.
	 */
	@Override
	public final long pieceRisk(final Node loss_, final SearchBuffer snapshot_) {
		long initialBits = this.validMask.bits;

		long mask = this.colorMasks[loss_.label][((PssState) loss_.chain.tail.state).sequence];
		if ((this.validMask.bits & mask) != this.validMask.bits) {
			snapshotCounts(snapshot_);
			this.validMask.bits &= mask;
		}

		return checkChanged(initialBits, snapshot_);
	}

	/**
	 * Drops each valid placement that gives a requester's piece an entry type other than the
	 * requester's rule.
	 */
	@Override
	public final long groupCost(final Node[] requests_, final SearchBuffer snapshot_) {
		if (this.placements.length == 0) {
			return 0;
		}

		long initialBits = this.validMask.bits;

		// This method snapshots before the scan, whether or not any bit is cleared.
		snapshotCounts(snapshot_);

		for (int i = 0; i < this.placements.length; i++) {
			if ((this.validMask.bits & (1L << i)) == 0) {
				continue;
			}
			Pass placement = this.placements[i];
			for (Node requester : requests_) {
				// Pieces absent from the placement (index -1) are skipped, and an entry type of -1
				// does not count as a mismatch.
				if (placement.indexMap[requester.label] != -1) {
					if (requester.ruleIndex != placement.squares[placement.indexMap[requester.label]]
							&& placement.squares[placement.indexMap[requester.label]] != -1) {
						this.validMask.bits &= ~(1L << i);
					}
				}
			}
		}

		return checkChanged(initialBits, snapshot_);
	}

	/**
	 * Refresh piece costs for all placements
	 */
	@Override
	public final void refreshPieces(final Node[] nodes_) {
		if (this.placements.length == 0) {
			int movesCost = 0;
			int capturesCost = 0;
			for (int square : this.targetSquares) {
				Node node = nodes_[square];
				movesCost += node.cost;
				capturesCost += node.extraCost;
			}
			this.pathCount = movesCost;
			this.pathBudget = capturesCost;
		} else {
			// 62 and 16 are starting caps for the minima; if no placement is valid, they stay as
			// the result.
			this.pathCount = 62;
			this.pathBudget = 16;
			for (int i = 0; i < this.placements.length; i++) {
				if ((this.validMask.bits & (1L << i)) != 0) {
					Placement unit = this.placements[i];

					// The placement's cost and weight are recomputed from the nodes; null means no
					// snapshot is written.
					unit.update(nodes_, this, null);

					if (unit.cost < this.pathCount) {
						this.pathCount = unit.cost;
					}

					if (unit.weight < this.pathBudget) {
						this.pathBudget = unit.weight;
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public final long spendQuota(final SearchBuffer snapshot_) {
		// Uses the cost and weight already stored in each placement without updating them. If
		// pathCount is 3 and the cheapest valid placement now costs 5, chargeBudget receives a
		// move difference of 2.
		if (this.placements.length > 0) {
			int movesCost = 62;
			int capturesCost = 16;
			for (int i = 0; i < this.placements.length; i++) {
				if ((this.validMask.bits & (1L << i)) != 0) {
					Placement unit = this.placements[i];

					if (unit.cost < movesCost) {
						movesCost = unit.cost;
					}

					if (unit.weight < capturesCost) {
						capturesCost = unit.weight;
					}
				}
			}

			if ((movesCost > this.pathCount) || (capturesCost > this.pathBudget)) {
				return chargeBudget(movesCost - this.pathCount, capturesCost - this.pathBudget, snapshot_, 0);
			}
		}

		return 0;
	}

	/**
	 * Refreshes every valid placement from the nodes and drops those that exceed the current rate
	 * plus the free moves or captures. It then charges any rise in the minimum cost or weight.
	 */
	@Override
	public final long pieceMoveCost(final Node[] nodes_, final SearchBuffer snapshot_) {
		int movesCost = 0;
		int capturesCost = 0;
		int toSolve = 0;

		if (this.placements.length == 0) {
			for (int i = 0; i < this.targetSquares.length; i++) {
				Node node = nodes_[this.targetSquares[i]];
				movesCost += node.cost;
				capturesCost += node.extraCost;
			}

		} else {
			movesCost = 62;
			capturesCost = 16;

			long initialBits = this.validMask.bits;

			for (int i = 0; i < this.placements.length; i++) {
				if ((this.validMask.bits & (1L << i)) == 0) {
					continue;
				}
				Placement unit = this.placements[i];
				unit.update(nodes_, this, snapshot_);
				// With pathCount 4 and freeMoves 1, a placement whose cost rises to 6 no longer
				// fits and is removed.
				if (unit.cost > this.pathCount + this.context.freeMoves
						|| unit.weight > this.pathBudget + this.context.freeCaptures) {
					// the placement no longer fits into the free moves and captures
					snapshotCounts(snapshot_);
					this.validMask.bits &= ~(1L << i);
				}

				if (unit.cost < movesCost) {
					movesCost = unit.cost;
				}
				if (unit.weight < capturesCost) {
					capturesCost = unit.weight;
				}
			}

			if (this.validMask.bits == 0) {
				return 2;
			} else if (initialBits != this.validMask.bits) {
				// toSolve carries propagate's result plus the 0x10 change flag into the return
				// value, both here and through chargeBudget.
				toSolve = propagate(this.targetSquares, initialBits, snapshot_) | 0x10;
			}
		}

		// If neither minimum rose above the stored rates, there is nothing to charge.
		if ((movesCost <= this.pathCount) && (capturesCost <= this.pathBudget)) {
			return toSolve;
		}

		return chargeBudget(movesCost - this.pathCount, capturesCost - this.pathBudget, snapshot_, toSolve);
	}

	/** {@inheritDoc} */
	@Override
	public final long evaluateSquare(final int square_, final SearchBuffer snapshot_) {
		// square_ is used as a piece index. Placements containing that piece are removed, and
		// removing all of the remaining ones is reported as 2 instead.
		if (this.placements.length == 0) {
			return 0;
		}

		long initialBits = this.validMask.bits;

		BitMask squares = this.masks[square_];
		if ((this.validMask.bits & squares.bits) != 0) {
			if ((this.validMask.bits & ~squares.bits) == 0) {
				return 2;
			}

			snapshotCounts(snapshot_);
			this.validMask.bits &= ~squares.bits;

			return propagate(this.targetSquares, initialBits, snapshot_) | 0x10;
		}

		return 0;
	}

	@Override
	protected final long[] snapshotCounts(final SearchBuffer snapshot_) {
		BackTracker state = snapshot_.peekReady(this.variant);
		if (state != null) {
			state.allocatedMWP = this.pathCount;
			state.allocatedCWP = this.pathBudget;
			state.passArray(this.placements.length)[0] = this.validMask.bits;
			return state.getPassFilters();
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public final long flushPending(final SearchBuffer snapshot_, final boolean onlyProduced_) {
		// Allowed limits are the current rates plus the free amounts; for example, pathCount 3 and
		// freeMoves 2 allow a cost of up to 5.
		int movesAllowed = this.context.freeMoves + this.pathCount;
		int capturesAllowed = this.context.freeCaptures + this.pathBudget;

		int newMovesRate = this.pathCount;
		int newCapturesRate = this.pathBudget;

		long initialBits = this.validMask.bits;

		// initialBits is used here as a working copy of the survivors; validMask stays unchanged
		// until the scan ends.
		for (int i = 0; i < this.placements.length; i++) {
			if ((this.validMask.bits & (1L << i)) == 0) {
				continue;
			}
			Placement unit = this.placements[i];
			if (unit.cost > movesAllowed || unit.weight > capturesAllowed) {
				initialBits &= ~(1L << i);
				continue;
			}

			// The new rates start at the current ones, so they can only stay the same or fall.
			if (unit.cost < newMovesRate) {
				newMovesRate = unit.cost;
			}
			if (unit.weight < newCapturesRate) {
				newCapturesRate = unit.weight;
			}
		}

		long flags = 0;
		if (initialBits != this.validMask.bits) {
			if (initialBits == 0) {
				return 2;
			}
			// The snapshot is written only when the caller asks for it through onlyProduced_.
			if (onlyProduced_) {
				snapshotCounts(snapshot_);
			}

			// The old mask is kept so propagate can compare the survivors against it.
			long initial = this.validMask.bits;
			this.validMask.bits = initialBits;

			flags = propagate(this.targetSquares, initial, snapshot_);
			flags |= consumeBudget(true, newMovesRate, newCapturesRate);
		}

		return flags;
	}

	/**
	 * Applies the consequences of a narrowed mask to each listed piece's node and returns 2 on a
	 * conflict, or 0 otherwise. Pieces 8 and up whose square became fixed are collected and
	 * expanded together at the end.
	 */
	private int propagate(final int[] squares_, final long initialBits_, final SearchBuffer snapshot_) {
		int toInvalidate = 0;

		for (int index : squares_) {
			// Piece 0 is handled by releaseMasks through the entry-type masks, not by the
			// per-piece logic below.
			if (index == 0) {
				releaseMasks(initialBits_, snapshot_);
				continue;
			}

			long mask = this.masks[index].bits;
			// the piece was used by the previous placements but by none of the remaining ones
			if (index < 8 && (mask & initialBits_) != 0 && (mask & this.validMask.bits) == 0) {
				Node node = this.context.board.tables[this.side][index];
				// The old hint is recorded in the snapshot so the change to -2 can be undone.
				if (node.hint == -3) {
					snapshot_.recordBound(index, node.hint);
					node.hint = -2;
				} else if (node.hint == -1) {
					return 2;
				}
			} else if ((this.validMask.bits & mask) == this.validMask.bits) {
				// every remaining placement uses the piece
				Node node = this.context.board.tables[this.side][index];
				// A piece that every remaining placement uses must be undecided (-3) or required
				// (-1).
				if (node.hint != -3 && node.hint != -1) {
					return 2;
				}

				// The first valid placement supplies a reference square; guardMask holds the
				// placements that agree with it.
				Placement guard = this.placements[Squares.firstSquare(this.validMask.bits)];
				byte guardSquareIndex = guard.indexMap[index];
				int guardSquare = (guardSquareIndex < 0) ? -1 : this.squareMap[guardSquareIndex];
				long guardMask = this.colorMasks[index][guardSquare];

				// The piece has just become forced: if all placements agree on the square, the
				// node is expanded, otherwise its hint is recorded and set to -1.
				if ((initialBits_ & mask) != initialBits_) {
					int oldValue = node.hint;
					if ((this.validMask.bits & guardMask) == this.validMask.bits) {
						if (!node.flagged) {
							// Flagged nodes are not expanded; recordDefense runs only when
							// expandNode returns true.
							if (this.memo.expandNode(node, guardSquare, this.variant, snapshot_, this.context.board,
									this.context.freeMoves, this.context.parent.freeMoves)) {
								recordDefense(node, snapshot_);
							}

							// Pieces 8 and up are gathered as bits for one expandSquare call after
							// the loop; lower pieces are recorded as promotions only in verbose
							// mode.
							if (index >= 8) {
								toInvalidate |= (1 << index);
								recordCapture(node, snapshot_);
							} else if (this.verbose) {
								recordPromotion(node, snapshot_);
							}
						}
					} else {
						snapshot_.recordBoundIfUnset(node.label, oldValue);
						node.hint = -1;
					}
				} else if ((this.validMask.bits & guardMask) == this.validMask.bits
						&& (initialBits_ & guardMask) != initialBits_) {
					// The piece was already forced and its square has just become fixed; pieces 8
					// and up are collected here even when the node is flagged.
					if (!node.flagged && this.memo.expandNode(node, guardSquare, this.variant, snapshot_,
							this.context.board, this.context.freeMoves, this.context.parent.freeMoves)) {
						recordDefense(node, snapshot_);
					}

					if (index >= 8) {
						toInvalidate |= (1 << index);
						recordCapture(node, snapshot_);
					} else if (this.verbose) {
						recordPromotion(node, snapshot_);
					}
				}
			}
		}

		// Any collected pieces are expanded together in one call.
		if ((toInvalidate) != 0) {
			this.memo.expandSquare(toInvalidate, this.side, snapshot_, this.context.board, this.context.freeMoves,
					this.context.parent.freeMoves);
		}

		return 0;
	}

	/**
	 * When piece 0's rule is not 0, 24 or 25 and the remaining placements now share one of those
	 * entry types, the code from selectIndex is set as pending on the trail.
	 */
	private void releaseMasks(final long initialBits_, final SearchBuffer snapshot_) {
		int removeElectrical;
		if (this.context.board.tables[this.side][0].ruleIndex != 0
				&& this.context.board.tables[this.side][0].ruleIndex != 24
				&& this.context.board.tables[this.side][0].ruleIndex != 25
				&& (removeElectrical = selectIndex(initialBits_)) != -1) {
			snapshot_.trail.setPendingCs(removeElectrical);
		}
	}

	/**
	 * Checks types 24, 25 and 0 in that order and returns 4, 2 or 1 for the first one that all
	 * remaining placements now share but the earlier ones did not; otherwise it returns -1.
	 */
	private int selectIndex(final long initialBits_) {
		int removeElectrical = -1;

		if ((initialBits_ & this.specialMasks[24]) != initialBits_
				&& (this.validMask.bits & this.specialMasks[24]) == this.validMask.bits) {
			removeElectrical = 4;
		} else if ((initialBits_ & this.specialMasks[25]) != initialBits_
				&& (this.validMask.bits & this.specialMasks[25]) == this.validMask.bits) {
			removeElectrical = 2;
		} else if ((initialBits_ & this.specialMasks[0]) != initialBits_
				&& (this.validMask.bits & this.specialMasks[0]) == this.validMask.bits) {
			removeElectrical = 1;
		}
		return removeElectrical;
	}

	@Override
	public final boolean isOccupied(final int square_) {
		// True when at least one valid placement does not contain the piece.
		if ((this.validMask.bits & ~this.masks[square_].bits) != 0) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean canReach(final int square_, final int target_) {
		// True when at least one valid placement puts the piece on target_.
		if ((this.validMask.bits & this.colorMasks[square_][target_]) != 0) {
			return true;
		}
		return false;
	}

	@Override
	public final Collection<PassBound> listMoves(final Node[] requesters_, final int movesCost_,
			final int capturesCost_) {
		// Groups the placements that fit the budget by the promotion state they produce, keeping
		// the lowest cost and weight for each state.
		Map<PromotionState, PassBound> gathered = new HashMap<PromotionState, PassBound>();

		// A placement qualifies only if its cost and weight fit the current rates plus the given
		// extra amounts.
		int safeHigh = this.pathCount + movesCost_;
		int safeLow = this.pathBudget + capturesCost_;
		for (int i = 0; i < this.placements.length; i++) {
			if ((this.validMask.bits & (1L << i)) == 0) {
				continue;
			}
			Placement placement = this.placements[i];
			if (placement.cost > safeHigh || placement.weight > safeLow) {
				continue;
			}
			PromotionState pms = new PromotionState(this.side);

			for (short square : placement.squares) {
				// Only entries of type 34 and above go into the state; a requester rule between 34
				// and 289 replaces the placement's own type.
				if (square >= 34) {
					int pieceIndex = Encoding.PIECE_INDEX[square];

					if (requesters_[pieceIndex].ruleIndex >= 34
							&& requesters_[pieceIndex].ruleIndex <= 289) {
						pms.squares[pieceIndex] = requesters_[pieceIndex].ruleIndex;
					} else {
						pms.squares[pieceIndex] = square;
					}
				}
			}

			// Each placement starts from a new pms, a copy of which is stored as the key. Equal
			// keys keep the lowest cost and weight.
			PassBound gathering = gathered.get(pms);
			if (gathering == null) {
				gathered.put(new PromotionState(this.side, pms.squares),
						new PassBound(this.side, pms.squares, placement.cost, placement.weight));
			} else {
				// Cost and weight are kept at their minimum each on its own, so the two lowest
				// values may come from different placements.
				if (placement.cost < gathering.cost) {
					gathering.cost = placement.cost;
				}

				if (placement.weight < gathering.weight) {
					gathering.weight = placement.weight;
				}
			}
		}

		return gathered.values();
	}

	/** {@inheritDoc} */
	@Override
	protected final boolean isAttackable(final int square_) {
		// True when every valid placement contains the piece, and also when no placement is valid.
		if ((this.validMask.bits & this.masks[square_].bits) == this.validMask.bits) {
			return true;
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected final boolean isGuarded(final int square_, final int guard_) {
		// True when every valid placement puts the piece on guard_, and also when no placement is
		// valid.
		if ((this.validMask.bits & this.colorMasks[square_][guard_]) == this.validMask.bits) {
			return true;
		}

		return false;
	}

	private long checkChanged(final long initialBits_, final SearchBuffer snapshot_) {
		// Shared ending of the narrowing methods: 2 if nothing is left, propagate plus 0x10 if the
		// mask shrank, and 0 if it did not.
		if (this.validMask.bits == 0) {
			return 2;
		}

		long flags = 0;

		if (initialBits_ != this.validMask.bits) {
			flags = propagate(this.targetSquares, initialBits_, snapshot_) | 0x10;
		}

		return flags;
	}

	/** {@inheritDoc} */
	@Override
	public final int hashCode() {
		int prime = 31;
		// Adds masks and validMask to the base hash; colorMasks and specialMasks are left out, as
		// they are in equals.
		int result = super.hashCode();
		result = (prime * result) + Arrays.hashCode(this.masks);
		result = (prime * result) + ((this.validMask == null) ? 0 : this.validMask.hashCode());
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// The base equality is checked first, then the exact class, then masks and validMask.
		if (!super.equals(obj)) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		PassValiditySet other = (PassValiditySet) obj;
		if (!Arrays.equals(this.masks, other.masks)) {
			return false;
		}
		if (this.validMask == null) {
			if (other.validMask != null) {
				return false;
			}
		} else if (!this.validMask.equals(other.validMask)) {
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public final String toString() {
		// Lists the count of valid placements, then each valid placement with its index.
		if (this.placements.length == 0) {
			return super.toString();
		}

		StringBuilder builder = new StringBuilder(super.toString());

		int validCount = 0;
		for (int i = 0; i < this.placements.length; i++) {
			if ((this.validMask.bits & (1L << i)) != 0) {
				validCount++;
			}
		}

		builder.append("Still valid PASS: ").append(validCount).append("/").append(this.placements.length).append(":\n");

		for (int i = 0; i < this.placements.length; i++) {
			if ((this.validMask.bits & (1L << i)) != 0) {
				builder.append("  ").append(i).append(": ").append(this.placements[i]);
			}
		}

		return builder.toString();
	}
}
