/*
 * Generates candidate moves by which the side's pieces reach one square and deal with the
 * opponent's piece in one target slot, and runs header.search() on each candidate. setSquares, or
 * run, which reads the pair from the opponent position's pending queue, fixes the square, target
 * and derived rank, file and double-step flags. generateMoves then computes a blocking mask, walks
 * the 16 slots and passes each path link to the helpers below. Most helpers mark the writer,
 * splice temporary entries into the mover's chain and call tryApply. On success they point the
 * target piece's hint at the mover, verify when its bit is in the mask, and search; afterwards
 * they roll back, release, remove their entries and restore what they changed. All helpers read
 * square, target, piece and mask from fields, so setSquares must run before generateMoves.
 */
package ch.alnono.chess.puzzle.move;

import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.pending.VmtInfo;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.lists.Link;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.alnono.search.node.Node;
import ch.alnono.pss.state.PssState;
import ch.alnono.chess.state.Position;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.paths.Rays;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.chess.movegen.entries.Entry;

/**
 * Extends BaseEncoder; context, config, tables, state, writer, session, header, index and depth
 * are used here without being declared, so they come from that superclass.
 */
public class AssassinMoveGenerator extends BaseEncoder {

	// side of the attacking pieces
	private int						side;

	/**
	 * Position of the attacked side; run takes its work items from its pendingVmtl queue.
	 */
	private final Position			game;

	// side of the attacked piece
	protected final int				player;
	/** Other name of player, as the older engine's CastleMove (002's ForcedMove) reads it. */
	protected final int				colour2;

	/**
	 * Node of the attacked piece in the player's target slot. The helpers change its hint, marked
	 * and flagged fields only for the length of one search and put them back afterwards.
	 */
	protected Node					piece;
	/**
	 * Node of this side's slot 0, read once in the constructor.
	 */
	protected final Node			origin;
	/**
	 * Handed, with node and link filled in, to header.handlers[index] for slots below 8 whose rule
	 * bit is in the fixed bit set.
	 */
	private final PathVisitor		visitor;
	/**
	 * Square every generated move must reach; read by all the move helpers.
	 */
	protected int					square;
	/**
	 * Lookups of square in BoardTables.sideAPieces and sideBPieces; rank drives the direction
	 * tests, file the blocking mask.
	 */
	private int						rank, file;
	/**
	 * Slot of the attacked piece; inserted path entries carry it as their vMt value.
	 */
	private int						target;

	/**
	 * Both are derived in setSquares and steer which branches generateMoves takes for slots 8 to
	 * 15.
	 */
	private boolean					doubleStep, onBackRank;

	/**
	 * Base flags for tryApply; addMove and addMoveWithFlag OR in a caller's flag, addQuietMove ORs
	 * in 8 and addDefenseMove ORs in its usedTB argument.
	 */
	protected int					moveFlags;

	/**
	 * slot is the loop position of generateMoves and is read later by getChoiceKey. moveIndex
	 * counts slots that pass the first filter, and mask holds the result of computeBlockMask.
	 */
	private int						slot, moveIndex, mask;

	/**
	 * Denominator shown by getProgressKey.
	 */
	private final int				count;

	private static final Logger		log	= LoggerFactory.getLogger(AssassinMoveGenerator.class);

	public AssassinMoveGenerator(final SeekController controller, final int side) {
		this(4, controller, side);
	}

	/**
	 * player is the opponent of side through Indexes.opponent, and game is that player's position.
	 * colour2 is set to the same value as player.
	 */
	protected AssassinMoveGenerator(final int solutionIndex, final SeekController controller, final int side) {
		super(solutionIndex, controller, side);
		this.side = side;
		origin = context.castleMaskA[this.side][0];
		player = Indexes.opponent[this.side];
		colour2 = player;
		game = controller.sides[player];
		visitor = new PathVisitor(this);
		moveFlags = 2;

		// Counts the slots whose bit is clear in config.sides[side].flags: with three bits set,
		// count is 16 - 3 = 13.
		count = 16 - Integer.bitCount(config.sides[this.side].flags);
	}

	/**
	 * Sets the square to attack and the slot of the attacked piece.
	 */
	public final void setSquares(final int fromSquare, final int toSquare) {
		square = fromSquare;
		rank = BoardTables.sideAPieces[square];
		file = BoardTables.sideBPieces[square];
		onBackRank = rank == Geometry.offset70[this.side];
		target = toSquare;
		// piece is re-read for every new target, so nothing about the previous target remains on
		// it.
		piece = context.castleMaskA[player][target];
		// Double steps are considered only for a target in slots 8 to 15 whose node has no extra
		// cost. Its chain must hold exactly two links, so that first.next() is last, and the
		// square's rank must equal Geometry.offset34 for the player.
		doubleStep = target >= 8 && piece.extraCost == 0 && BoardTables.sideAPieces[square] == Geometry.offset34[player]
				&& piece.chain.first.next() == piece.chain.last;
	}

	/** Other names of setSquares and generateMoves, as the older engine's CastleMove calls them. */
	public final void configure(final int fromSquare, final int toSquare) {
		setSquares(fromSquare, toSquare);
	}

	/**
	 * Protected alias of generateMoves, with the same precondition that setSquares has run.
	 */
	protected final void searchAssassins() {
		generateMoves();
	}

	@Override
	public void run() {
		// One queued item per run: its stateCode becomes the square and its mtIndex the target
		// slot. The link is handed back through recycle once generation is finished.
		final Link link = game.pendingVmtl.poll();
		setSquares(((VmtInfo) link.value).stateCode, ((VmtInfo) link.value).mtIndex);
		generateMoves();
		game.pendingVmtl.recycle(link);
	}

	/**
	 * Walks every slot of this side and, for each link in the slot's path chain, picks the helpers
	 * that insert the square into that path. Slots below 8 use generateForPath or a header
	 * handler; slots 8 to 15 use the path-scanning loop below.
	 */
	protected final void generateMoves() {
		final Matrix v = getSlot();

		// Starts at -1 so the first slot that passes the filter gets index 0.
		moveIndex = -1;
		// The mask depends on square, file and target, so it is recomputed on every call.
		mask = computeBlockMask();

		// A slot is skipped when its bit is set in tables.flags. It is also skipped when
		// BoardTables.pool[square] is 0 and the slot is 4 for side 0 or 5 for side 1, or when the
		// pool value is 1 and the slot is 5 for side 0 or 4 for side 1.
		for (slot = 0; slot <= 15; slot++) {
			// skip slots that are not ours
			if (((tables.flags & (1 << slot)) != 0)
					|| ((BoardTables.pool[square] == 0) && ((slot == 4) && (this.side == 0) || ((slot == 5) && (this.side == 1))))
					|| ((BoardTables.pool[square] == 1) && ((slot == 5) && (this.side == 0) || ((slot == 4) && (this.side == 1))))) {
				continue;
			}

			// Counted before the hint and marked checks, so slots passed over below still advance
			// the progress index.
			++moveIndex;

			final Node pss = context.castleMaskA[this.side][slot];

			// A mover whose hint already equals the target slot is left out.
			if (pss.hint == target)
				continue;

			final Link vmt = pss.chain.first;

			if (slot < 8) {

				// fixed pieces
				Link link = vmt;
				// The outer while runs its body once. The inner loop visits links in order until a
				// rule whose bit is in the constant set hands the slot to the handler, after which
				// no further links of this slot are examined.
				while (true) {
					do {
						if (((0x33c000000l & (1l << pss.ruleIndex)) != 0)) {
							visitor.node = pss;
							visitor.link = link;
							header.handlers[index].handle(visitor, pss.ruleIndex);
							break;
						}
						// Flag value 0 adds nothing to moveFlags.
						generateForPath(pss, link, 0);
					} while ((link = link.next()) != null);
					break;
				}
				continue;
			}

			if (pss.marked) {
				// we can't do anything with a marked pawn
				continue;
			}

			// variable pieces
			Link link = vmt;
			// Each pass handles one link. The pathStep block is left either by break pathStep or
			// by reaching a link whose successor has sign 2; link then points at that sign-2
			// entry, whose remainder is handled after the block before the loop ends. If the chain
			// ends first, the tail handling is skipped.
			checkPath: while (true) {

				final PssState entry = ((PssState) link.value);

				// The entry's vMt is overwritten with target for one search, and savedV puts it
				// back.
				final int savedV = entry.vMt;
				pathStep: {
					if (entry.sequence == square) {
						// if there is a vmt we can target
						if (link.previous() != null) {
							// With vMt -2 the entry is re-labelled with target and the attacked
							// piece's hint is set to slot for a single processSquare search, then
							// both are restored.
							if (((PssState) link.value).vMt == -2) {
								entry.vMt = target;
								final int h = piece.hint;
								piece.hint = slot;
								processSquare(pss.label);
								entry.vMt = savedV;
								piece.hint = h;
							} else if (((PssState) link.value).vMt == -3 && !onBackRank) {
								generateChain(link, pss, false);
							}
						}
					}
					else if (doubleStep && (entry.sequence == square + Geometry.offset1m1[index])) {
						if (((PssState) link.value).vMt == -2) {
							entry.vMt = target;
							final boolean m = piece.marked;
							final int h = piece.hint;
							piece.hint = slot;
							processSquare(pss.label);
							entry.vMt = savedV;
							piece.marked = m;
							piece.hint = h;
						} else if (((PssState) link.value).vMt == -3) {
							generateChain(link, pss, true);
						}
					} else {
						final Link next = link.next();

						if (((pss.ruleIndex >= 34 && pss.ruleIndex <= 289) || (pss.ruleIndex >= 330 && pss.ruleIndex <= 393))) {
							// promotion or vMt on a path

							if (!onBackRank) {

								// An entry already past the square (higher rank for side 0, lower
								// for side 1) leads the scan to the next link with sign 2. The
								// loop ends when no such link exists.
								final int otherRank = BoardTables.sideAPieces[entry.sequence];
								if ((this.side != 0 || otherRank > rank) && (this.side != 1 || otherRank < rank)) {
									// skip to the next vMt on the path
									while ((link = link.next()) != null && ((PssState) link.value).sign != 2) {
									}
									if (link == null) {
										break checkPath;
									}
									break pathStep;
								}

								// An entry behind the square in the side's direction must have a
								// successor. A long move is added unless that successor already
								// sits on the square with vMt -3 or -2, which the branches above
								// cover.
								if (this.side == 0 && otherRank < rank || this.side == 1 && otherRank > rank) {
									if (next == null) {
										throw new IllegalStateException("Should have promotion square on the path: " + pss);
									}
									if (((PssState) (next.value)).sequence != square
											|| (((PssState) (next.value)).vMt != -3 && ((PssState) (next.value)).vMt != -2)) {
										addLongMove(link, pss, false);
									}
								}

								// The double-step variant skips only when the successor already
								// stands on the double-step square.
								if (doubleStep) {
									if (next == null) {
										throw new IllegalStateException("Should have promotion square on the path: " + pss);
									}
									if (((PssState) (next.value)).sequence != square + Geometry.offset1m1[index]) {
										addLongMove(link, pss, true);
									}
								}
							}
						} else if (next != null) {

							// Outside those rule ranges the same direction tests apply without the
							// skip-ahead, and next is already known to be non-null.
							final int otherRank = BoardTables.sideAPieces[entry.sequence];

							if (!onBackRank) {
								if ((this.side == 0 && otherRank < rank) || (this.side == 1 && otherRank > rank)) {
									if ((((PssState) (next.value)).sequence != square
											|| (((PssState) (next.value)).vMt != -3 && ((PssState) (next.value)).vMt != -2))) {
										addLongMove(link, pss, false);
									}
								}
								if (doubleStep) {
									if (((PssState) (next.value)).sequence != square + Geometry.offset1m1[index]) {
										addLongMove(link, pss, true);
									}
								}
							}
						} else if (!pss.flagged) {
							// single step to empty square
							if (v.pawnDistance[entry.sequence][square] < 62
									&& v.pathCostAlt[entry.sequence][square] < 16) {
								// Reached only when both lookups from the last entry to the square
								// stay under 62 and 16. On the back rank, for rules above 15, one
								// single step is added if the last entry is a pawn-attack square
								// of square, or reaches one within the same limits.
								if (onBackRank) {
									if (pss.ruleIndex > 15) {
										final int values[] = Rays.pawnAttacks[this.side][square];
										final int loops = values.length;
										for (int i = 0; i < loops; i++) {
											final int sq = values[i];
											if (entry.sequence == sq
													|| (v.distance[entry.sequence][sq] < 62 && v.pathCost[entry.sequence][sq] < 16)) {
												addSingleStep(link, pss);
												break;
											}
										}
									}
								} else {
									// Off the back rank the path end is extended straight to the
									// square.
									addCapturesOnPath(pss, false);
								}
							}
							// The double-step square must pass the same two limits before its
							// capture is added.
							if (doubleStep) {
								final int doubleSq = square + Geometry.offset1m1[index];

								if (v.pawnDistance[entry.sequence][doubleSq] < 62
										&& v.pathCostAlt[entry.sequence][doubleSq] < 16) {
									addCapturesOnPath(pss, true);
								}
							}

							// Rules above 15 also try every capture rule from the last entry.
							if (pss.ruleIndex > 15) {
								addCaptures(link, pss);
							}
						} else if (pss.chain.first == pss.chain.last && pss.ruleIndex > 15) {
							// A flagged one-entry chain is measured against the live budgets
							// state.freeMoves and state.freeCaptures instead of the fixed limits.
							if (v.pawnDistance[entry.sequence][square] < state.freeMoves
									&& v.pathCostAlt[entry.sequence][square] < state.freeCaptures) {
								if (onBackRank) {
									final int values[] = Rays.pawnAttacks[this.side][square];
									final int loops = values.length;
									for (int i = 0; i < loops; i++) {
										final int sq = values[i];
										if (entry.sequence == sq
												|| (v.distance[entry.sequence][sq] < 62 && v.pathCost[entry.sequence][sq] < 16)) {
											addSingleStep(link, pss);
											break;
										}
									}
								} else {
									// Off the back rank the rule-changing variant generateSpecial
									// is used, and also for the double-step square when allowed.
									generateSpecial(pss, false);
									if (doubleStep) {
										generateSpecial(pss, true);
									}
								}
							}
							// Captures are tried here whether or not the budget test above passed.
							addCaptures(link, pss);
						}
					}

					link = link.next();

					if (link == null) {
						break checkPath;
					}

					// Only a link with sign 2 leaves the block for the tail handling; any other
					// link starts another pass.
					if (((PssState) (link.value)).sign != 2) {
						continue checkPath;
					}
				}

				// a vMt on the path
				if (((PssState) (link.value)).sequence == square
						&& (((PssState) (link.value)).vMt == -2 || ((PssState) (link.value)).vMt == -3)) {
					// The sign-2 entry itself may be a pending -2 or -3 on the square.
					generateChain(link, pss, false);
				}

				if (link.next() == null
						|| ((PssState) (link.next().value)).sequence != square
						|| ((PssState) (link.next().value)).vMt == -1
						|| ((PssState) (link.next().value)).vMt >= 0) {
					// A piece move is added unless the successor is a pending -2 or -3 on the
					// square. Such successors are handled by addDefenseMove in the tail loop, so
					// each link is treated once.
					addPieceMoves(link, pss);
				}

				// trailing vMts
				final Link sl = link.next();
				// Every link after the sign-2 entry is a candidate: pending entries on the square
				// get a defense move, the others a piece move under the same successor test.
				if (sl != null) {
					link = sl;
					do {
						if (((PssState) (link.value)).sequence == square
								&& (((PssState) (link.value)).vMt == -3 || ((PssState) (link.value)).vMt == -2)) {

							addDefenseMove(link, pss, 0);

						} else if (link.next() == null
								|| ((PssState) (link.next().value)).sequence != square
								|| ((PssState) (link.next().value)).vMt == -1
								|| ((PssState) (link.next().value)).vMt >= 0) {
							addPieceMoves(link, pss);
						}
					} while ((link = link.next()) != null);
				}
				// The tail covers the rest of the chain, so the scan stops here.
				break checkPath;
			}
		}
	}

	/**
	 * Tries every rule in tables.ruleSets[label][freeCaptures] for a flagged one-entry chain. For
	 * each rule it inserts the square, the rule's own square and a return to the start after the
	 * only entry, then searches under that rule.
	 */
	private void generateSpecial(final Node pss, final boolean doubleStep) {

		final Node next = pss;

		final Link end = pss.chain.first;

		// These preconditions match the branch of generateMoves that calls this method.
		assert pss.flagged && end == pss.chain.last && pss.ruleIndex > 15;

		final int sq = doubleStep ? square + Geometry.offset1m1[index] : square;

		final Matrix v = getSlot();
		final int extra = v.pawnDistance[((PssState) (end.value)).sequence][sq];
		final int pc = v.pathCostAlt[((PssState) (end.value)).sequence][sq];

		// Indexed by the remaining captures, so the rule list shrinks or grows with the budget;
		// null means no rule applies.
		final int[] seq = tables.ruleSets[pss.label][state.freeCaptures];

		if (seq != null) {
			final int ruleIndex = pss.ruleIndex;
			final int h = piece.hint;
			final boolean m = piece.marked;
			final boolean flagged = piece.flagged;
			for (final int cRule : seq) {
				final Entry vCost = state.tables.entries[cRule];

				// Example: distances from sq back to the start of 2 plus extra 1 give cCost 3,
				// which is skipped when freeMoves is 2.
				final int cCost = vCost.distances[sq][((PssState) (end.value)).sequence] + extra;
				final int pr = vCost.encoding.square;
				final int ncost = pc + v.pathCost[sq][pr];

				if (cCost > state.freeMoves || ncost > state.freeCaptures) {
					continue;
				}

				// Three entries follow end: sq carrying target, the rule's square pr with vMt -3
				// and sign 2, then end's own square again with vMt -3.
				writer.mark();
				Link path = pss.insert(end, sq, target, cCost, ncost, 0);
				pss.insert(pss.insert(path, pr, -3, 0, 0, 2), ((PssState) (end.value)).sequence, -3, 0, 0, 0);

				session.recordStep(next, end, (PssState) (path.value), depth, -1);

				// The rule is switched only for tryApply and the search, and reset before release.
				pss.ruleIndex = cRule;
				if (state.tryApply(writer, next, moveFlags, false)) {
					piece.hint = pss.label;
					piece.flagged = true;
					piece.marked = doubleStep;
					// Verification runs only for movers whose bit is set in the blocking mask.
					if (((1 << next.label) & mask) != 0) {
						session.verifyLabel(next.label, index, writer, context, state.freeMoves, state.parent.freeMoves);
					}

					header.search();

					piece.hint = h;
					piece.flagged = flagged;
					piece.marked = m;
				}
				state.rollback(writer);
				pss.ruleIndex = ruleIndex;
				state.release(writer);

				// Cuts off everything after end with the same costs that were inserted, leaving
				// the chain as it was for the next rule.
				pss.truncate(end.next(), cCost, ncost);
			}
		}
	}

	/**
	 * Returns the slots that may stand in front of the attacked pawn on its
	 * file: 0 for none, 0xffff for all.
	 */
	private int computeBlockMask() {

		// Starts from a sentinel outside any rank (-100 for player 0, 100 for player 1), so that
		// any candidate replaces it. If it survives both loops the method returns 0.
		int defendingSquare = player == 0 ? -100 : 100;
		int pawnInFront = 0;

		// Among the player's slots 8 to 15, defendingSquare becomes the furthest path-end rank on
		// this file: the highest for player 0, the lowest for player 1.
		for (int i = 8; i <= 15; i++) {
			final Node base = context.castleMaskA[player][i];
			// The target itself counts when the link before its path end is on the file, and it
			// then sets pawnInFront.
			if (i == target) {
				if ((base.chain.last.previous() != null && BoardTables.sideBPieces[((PssState) (base.chain.last.previous().value))
						.sequence] == file)
						&& ((player == 0 && (defendingSquare < BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence]))
								|| (player == 1 && (defendingSquare > BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence]))))
				{
					defendingSquare = BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence];
					pawnInFront = 1;
				}
				continue;
			}

			if (base.closed) {
				continue;
			}

			// Other flagged pieces count only when their hint is not -3 or -2 and both their last
			// two path entries lie on the file.
			if (base.flagged && base.hint != -3 && base.hint != -2
					&& BoardTables.sideBPieces[((PssState) (base.chain.last.value)).sequence] == file
					&& (base.chain.last.previous() != null && BoardTables.sideBPieces[((PssState) (base.chain.last.previous().value)).sequence] == file)
					&& ((player == 0 && (defendingSquare < BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence]))
							|| (player == 1 && (defendingSquare > BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence]))))
			{
				defendingSquare = BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence];
			}
		}

		if (defendingSquare == 100 || defendingSquare == -100) {
			return 0;
		}

		int mask = 0;

		// A flagged piece of this side ending on the file beyond defendingSquare sets its bit. If
		// the target was found in front, every bit is set at once. A rule outside 290 to 329, at
		// 34 or above, whose target square is on the file also sets the bit.
		for (int i = 8; i <= 15; i++) {
			final Node base = context.castleMaskA[this.side][i];

			if (base.closed) {
				continue;
			}

			if (base.flagged && base.hint != -3 && base.hint != -2
					&& BoardTables.sideBPieces[((PssState) (base.chain.last.value)).sequence] == file
					&& ((this.side == 0 && (defendingSquare < BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence]))
							|| (this.side == 1 && (defendingSquare > BoardTables.sideAPieces[((PssState) (base.chain.last.value)).sequence]))))
			{
				if (pawnInFront != 0) {
					return 0xffff;
				}
				mask |= 1 << i;
			} else if ((base.ruleIndex >= 34 && (base.ruleIndex > 329 || base.ruleIndex < 290)
					&& BoardTables.sideBPieces[Encoding.targets[this.side][base.ruleIndex]] == file)) {
				mask |= 1 << i;
			}

		}

		// Example: player 0 ends at ranks 3 and 5 on the file give defendingSquare 5. A side-1
		// piece ending at rank 4 there satisfies 5 > 4, so its slot bit is set.
		return mask;
	}

	/**
	 * Labels the entry at link with target, using the square of the link before it as the origin
	 * of the extra-cost check. A -3 entry takes a snapshot of the node first and restores it at
	 * the end.
	 */
	private void generateChain(final Link link, final Node pss, final boolean doubleStep) {
		final int savedV = ((PssState) link.value).vMt;
		final int sq = ((PssState) (link.previous().value)).sequence;

		long m = 0;
		if (savedV == -3) {
			m = pss.snapshot();
		}

		((PssState) (link.value)).vMt = target;
		final int h = piece.hint;
		final boolean ma = piece.marked;
		piece.marked = doubleStep;
		piece.hint = pss.label;

		// extra check for chain
		if (savedV == -3) {
			final Matrix v = getSlot();
			// D2 and D3 are how much the alternative tables exceed the plain ones from sq to the
			// entry. Example: pathCostAlt 3 and pathCost 2 give D2 = 1; equal distances give D3 =
			// 0.
			final int D2 = v.pathCostAlt[sq][((PssState) (link.value)).sequence]
					- v.pathCost[sq][((PssState) (link.value)).sequence];

			final int D3 = v.pawnDistance[sq][((PssState) (link.value)).sequence]
					- v.distance[sq][((PssState) (link.value)).sequence];

			// When either difference is positive the costs are raised by both for one tryApply and
			// search, then lowered again. Otherwise a plain processSquare suffices.
			if (D2 > 0 || D3 > 0) {
				pss.cost += D3;
				pss.extraCost += D2;
				writer.mark();
				if (state.tryApply(writer, pss, moveFlags, false)) {
					if (((1 << pss.label) & mask) != 0) {
						session.verifyLabel(pss.label, index, writer, context, state.freeMoves, state.parent.freeMoves);
					}
					header.search();
				}
				state.rollback(writer);
				state.release(writer);
				pss.cost -= D3;
				pss.extraCost -= D2;
			} else {
				processSquare(pss.label);
			}

		} else {
			processSquare(pss.label);
		}

		((PssState) (link.value)).vMt = savedV;
		// Hint and marked are put back after vMt so the piece ends as it was before the call.
		piece.hint = h;
		piece.marked = ma;
		if (savedV == -3) {
			pss.restore(m);
		}
	}

	/**
	 * Searches without tryApply, bracketed by writer.mark. verifyLabel runs only when bit j is in
	 * the mask, and its result decides whether state.release is called after the search.
	 */
	private void processSquare(final int j) {
		boolean pendingRollback = false;
		writer.mark();
		if (((1 << j) & mask) != 0) {
			pendingRollback = (session.verifyLabel(j, index, writer, context, state.freeMoves, state.parent.freeMoves));
		}
		header.search();
		if (pendingRollback) {
			state.release(writer);
		}
	}

	/**
	 * Dispatches one link of a fixed piece. With a successor it adds a flagged move unless the
	 * successor is a pending -2 or -3 on the square. A last entry on the square becomes a flagged
	 * move, or a defense move when it is pending and has a predecessor.
	 */
	final void generateForPath(final Node pss, final Link vmt, final int val) {

		if (vmt.next() != null) {
			if (((PssState) (vmt.next().value)).sequence != square || ((PssState) (vmt.next().value)).vMt == -1
					|| ((PssState) (vmt.next().value)).vMt >= 0) {
				addMoveWithFlag(vmt, pss, val);
			}
		} else if ((square) == ((PssState) (vmt.value)).sequence) {
			if (((PssState) (vmt.value)).vMt >= 0 || ((PssState) (vmt.value)).vMt == -1) {
				addMoveWithFlag(vmt, pss, val);
			}

			else if (vmt.previous() != null) {
				addDefenseMove(vmt, pss, val);
			}

		} else if (!pss.flagged) {
			addMoveWithFlag(vmt, pss, val);
		} else if (vmt.previous() == null || ((PssState) (vmt.value)).vMt >= 0 || ((PssState) (vmt.value)).vMt == -2
				|| vmt.previous().previous() == null
				&& (pss.ruleIndex == 25 || pss.ruleIndex == 24 || pss.ruleIndex == 30 || pss.ruleIndex == 31)) {
			// && binds tighter than ||, so rules 24, 25, 30 and 31 qualify only when vmt is the
			// second link; the other conditions qualify alone.
			addMove(vmt, pss, val);
		}
	}

	/**
	 * Moves the piece to the square and back to the start of the path.
	 */
	protected final void addMove(final Link vmt, final Node pss, final int flag) {
		final Entry v = state.tables.entries[pss.ruleIndex];
		// Round trip to the square and back, e.g. distances 1 and 1 give cCost 2, which is skipped
		// when freeMoves is 1.
		final int cCost = v.distances[(((PssState) (vmt.value)).sequence)][square]
				+ v.distances[square][(((PssState) (vmt.value)).sequence)];

		if (cCost > state.freeMoves) {
			return;
		}

		final Link path = pss.insertStep(vmt, square, target, cCost, 1);

		// The return entry gets vMt -1 when no captures remain and -3 otherwise.
		final Link squareTrac = pss.insertStep(path, ((PssState) (vmt.value)).sequence, tables.remainingCaptures == 0 ? -1 : -3, 0, 0);

		final int h = piece.hint;
		piece.hint = pss.label;

		writer.mark();
		// Called after both inserts so that the node's cost reflects the new path before tryApply.
		updateCost(pss);
		if (state.tryApply(writer, pss, moveFlags | flag, false)) {
			if ((mask & (1 << pss.label)) != 0) {
				session.verifyMask(0xff00, index, writer, context, state.freeMoves, state.parent.freeMoves);
			}

			header.search();
		}
		state.rollback(writer);
		state.release(writer);

		// Both inserted entries are removed after release, with the same cost and count that were
		// added.
		pss.removeStep(path, cCost, 1);
		pss.removeEntry(squareTrac, 0);
		piece.hint = h;

	}

	/**
	 * Inserts the square with target after vmt at the cost given by captures[square][square],
	 * since cSq equals square, and searches under moveFlags | 8.
	 */
	protected final void addQuietMove(final Link vmt, final Node pss) {
		final int pos = pss.label;
		final int rle = pss.ruleIndex;

		final Entry v = state.tables.entries[rle];
		final int cSq = square;
		final int cCost = (v.captures[cSq][square]);

		if (cCost > state.freeMoves) {
			return;
		}

		final Link pos_vmt = pss.insertStep(vmt, square, target, cCost, 1);
		final int h = piece.hint;
		piece.hint = pos;
		writer.mark();
		if (state.tryApply(writer, pss, moveFlags | 8, false)) {
			if (((1 << pss.label) & mask) != 0) {
				session.verifyMask(0xff00, index, writer, context, state.freeMoves, state.parent.freeMoves);
			}
			header.search();
		}

		state.rollback(writer);
		// Here the step is removed before release, while the other helpers release first.
		pss.removeStep(pos_vmt, cCost, 1);
		state.release(writer);
		piece.hint = h;
	}

	/**
	 * Tries each rule for the label whose encoded square is the attack square, inserting a step
	 * there and searching with that rule in place.
	 */
	private void addSingleStep(final Link link, final Node pss) {

		// look up the fixed piece
		int piece = 7;
		int[] seq;

		// Rules 290 to 329 fix the piece type and draw from specialRules instead of ruleSets.
		if (pss.ruleIndex >= 290 && pss.ruleIndex <= 329) {
			piece = Encoding.pieceTypes[pss.ruleIndex];
			seq = tables.specialRules[pss.label][15];
		} else {
			seq = tables.ruleSets[pss.label][15];
		}

		if (seq == null) {
			return;
		}

		final int ruleIndex = pss.ruleIndex;
		final int oldH = this.piece.hint;
		final boolean flagged = this.piece.flagged;
		final Matrix v = getSlot();

		for (final int mRule : seq) {
			final Encoding encoding = NameTable.encodings[this.side][mRule];

			if (encoding.square != square) {
				continue;
			}

			if (piece != 7 && piece != Encoding.pieceType[encoding.index]) {
				continue;
			}

			// ncost uses encoding.square, which the check above makes equal to square.
			int cost = v.pawnDistance[((PssState) (link.value)).sequence][square];
			final int ncost = v.pathCostAlt[((PssState) (link.value)).sequence][encoding.square];

			writer.mark();
			Link p = pss.insert(link, square, target, cost, ncost, 2);

			Link vmt = p;

			// When extending from the first link of a flagged path away from its start, a return
			// entry is added and its distance is counted into cost.
			if (link.previous() == null && pss.flagged && square != ((PssState) (link.value)).sequence) {
				final int v0 = state.tables.matrices[Encoding.pieceType[encoding.index]].distance[square][((PssState) (link.value)).sequence];

				cost += v0;
				vmt = pss.insert(p, ((PssState) (link.value)).sequence, -3, v0, 0, 0);
			}

			// Each rule gets its own writer.mark and is undone in full before the next one.
			session.recordStep(pss, link, (PssState) (p.value), depth, -1);
			pss.ruleIndex = mRule;

			if (state.tryApply(writer, pss, moveFlags, false)) {
				this.piece.hint = pss.label;
				this.piece.flagged = true;
				if (((1 << pss.label) & mask) != 0) {
					session.verifyLabel(pss.label, index, writer, context, state.freeMoves, state.parent.freeMoves);
				}
				header.search();
				this.piece.hint = oldH;
				this.piece.flagged = flagged;
			}

			state.rollback(writer);
			pss.ruleIndex = ruleIndex;
			state.release(writer);
			// Removes everything from the original successor's place up to the last inserted
			// entry, with the totals that were added.
			pss.splice(link.next(), vmt, cost, ncost);
		}
	}

	/**
	 * For each capture rule of the label, inserts the rule's square as a sign-2 entry after
	 * pos_vmt and then the attack square carrying target, and searches under that rule.
	 */
	private void addCaptures(final Link pos_vmt, final Node pss) {

		// The original successor is remembered so that only the inserted entries are spliced out
		// later.
		final Link vmt = pos_vmt.next();

		final int[] seq = tables.ruleSets[pss.label][15];

		if (seq == null) {
			return;
		}

		for (int i = 0; i < seq.length; i++) {
			final int mRule = seq[i];

			final Entry vMCost = state.tables.entries[mRule];
			final Encoding encoding = vMCost.encoding;
			final Matrix totalAttack = state.tables.matrices[7];
			int v0 = vMCost.distances[(((PssState) (pos_vmt.value)).sequence)][square];
			// When the rule's square is the attack square itself, matrix 7's distance from that
			// square to itself is added as well.
			if (encoding.square == square) {
				v0 += totalAttack.distance[square][square];
			}

			final Matrix v = getSlot();
			final int v1 = v.pathCost[((PssState) (pos_vmt.value)).sequence][encoding.square];

			// Uses the same fixed limits 62 and 16 as generateMoves.
			if (v0 >= 62 || v1 >= 16) {
				continue;
			}

			writer.mark();
			Link pass = pss.insert(pos_vmt, encoding.square, -3, v0, v1, 2);

			session.recordStep(pss, pos_vmt, (PssState) (pass.value), depth, -1);
			final int ruleIndex = pss.ruleIndex;
			pss.ruleIndex = mRule;
			// This step adds 0 to the move cost and 1 to the second total, which is why the
			// removal below uses v1 + 1.
			pass = pss.insertStep(pass, square, target, 0, 1);

			// A flagged path extended from its first link away from its start also gets a return
			// entry; its distance is folded into v0 so the removal matches.
			if (pos_vmt.previous() == null && pss.flagged && ((PssState) (pos_vmt.value)).sequence != square) {
				final int v2 = totalAttack.distance[square][((PssState) (pos_vmt.value)).sequence];
				v0 = v0 + v2;
				pss.insert(pass, ((PssState) (pos_vmt.value)).sequence, -3, v2, 0, 0);
			}

			if (state.tryApply(writer, pss, moveFlags, false)) {
				final int h = piece.hint;
				final boolean f = piece.flagged;
				piece.hint = pss.label;
				piece.flagged = true;

				if (((1 << pss.label) & mask) != 0) {
					session.verifyMask(0xff00, index, writer, context, state.freeMoves, state.parent.freeMoves);
				}
				header.search();
				piece.hint = h;
				piece.flagged = f;
			}

			state.rollback(writer);
			pss.ruleIndex = ruleIndex;
			state.release(writer);

			// Without an original successor the inserted entries run to the chain's end, so
			// truncate is used instead of splice.
			if (vmt != null) {
				pss.splice(pos_vmt.next(), vmt.previous(), v0, v1 + 1);
			} else {
				pss.truncate(pos_vmt.next(), v0, v1 + 1);
			}
		}
	}

	/**
	 * Inserts the square, or the double-step square, between vmt and its successor when the
	 * successor lies beyond it in the side's direction. The detour must fit the budgets.
	 */
	private void addLongMove(final Link vmt, final Node pss, final boolean doubleStep) {
		// Entries with sign 1 never get a long move.
		if (((PssState) (vmt.value)).sign == 1) {
			return;
		}

		final Link next = vmt.next();
		final int otherSq = ((PssState) (next.value)).sequence;
		final int otherRow = BoardTables.sideAPieces[otherSq];

		// The successor must be strictly beyond the square's rank, and by more than one rank for a
		// double step.
		if ((doubleStep && ((this.side == 0 && rank + 1 < otherRow) || (this.side == 1 && rank - 1 > otherRow)))
				|| (!doubleStep && ((this.side == 0 && rank < otherRow) || (this.side == 1 && rank > otherRow))))
		{

			final int sq = doubleStep ? square + Geometry.offset1m1[index] : square;

			final int vMtSquare = ((PssState) (next.value)).sequence;
			// A successor already labelled (-2 or a slot) is priced with maxLevels and captures,
			// any other with levels and distances.
			final boolean h = (((PssState) (next.value)).vMt == -2 || ((PssState) (next.value)).vMt >= 0);

			final int baseV = ((PssState) (vmt.value)).sequence;

			final Entry v = state.tables.entries[pss.ruleIndex];
			final Matrix v0 = getSlot();
			final int cObs, LC;
			if (h) {
				cObs = v.maxLevels[baseV][vMtSquare];
				LC = v0.pathCostAlt[baseV][sq] + v.maxLevels[sq][vMtSquare];
			} else {
				cObs = v.levels[baseV][vMtSquare];
				LC = v0.pathCostAlt[baseV][sq] + v.levels[sq][vMtSquare];
			}

			// kCost is the detour's extra cost. Example: cObs 2, pathCostAlt 1 and levels from sq
			// 2 give LC 3 and kCost 1, rejected when freeCaptures is 0.
			final int kCost = LC - cObs;

			if (state.freeCaptures < kCost) {
				return;
			}

			final int sqObs, sqCost;
			if (h) {
				sqObs = v.captures[baseV][vMtSquare];
				sqCost = v0.pawnDistance[baseV][sq] + v.captures[sq][vMtSquare];
			} else {
				sqObs = v.distances[baseV][vMtSquare];
				sqCost = v0.pawnDistance[baseV][sq] + v.distances[sq][vMtSquare];
			}
			final int squareCost = sqCost - sqObs;

			// Without free moves the detour is allowed only when it adds no move cost.
			if (state.freeMoves > 0 || sqCost == sqObs) {
				final int mySq = pss.label;
				final Link path = pss.insert(vmt, sq, target, squareCost, kCost, 0);

				final int hint = piece.hint;
				final boolean marked = piece.marked;
				piece.marked = doubleStep;
				piece.hint = mySq;
				if (state.tryApply(writer, pss, moveFlags, true)) {
					// The step into the square is recorded only when it costs more than 1.
					if (v0.pathCostAlt[baseV][sq] > 1) {
						session.recordStep(pss, vmt, (PssState) (path.value), depth, -1);
					}
					// The successor's vMt is read after tryApply and written back after the
					// search.
					final int sign = ((PssState) (next.value)).vMt;
					session.recordStep(pss, path, (PssState) (next.value), depth, -1);

					if (((1 << pss.label) & mask) != 0) {
						session.verifyLabel(pss.label, index, writer, context, state.freeMoves, state.parent.freeMoves);
					}

					header.search();

					((PssState) (next.value)).vMt = sign;
				}

				state.rollback(writer);
				state.release(writer);
				// Removes only the entry placed between vmt and its successor.
				pss.splice(vmt.next(), next.previous(), squareCost, kCost);

				piece.hint = hint;
				piece.marked = marked;
			}
		}
	}

	/**
	 * Adds a move of the piece type given by the rule, using that type's distance matrix instead
	 * of the rule entry.
	 */
	private void addPieceMoves(final Link vmt, final Node pss) {
		final int mType = Encoding.pieceTypes[pss.ruleIndex];
		final Matrix totalAttack = state.tables.matrices[mType];

		// At the flagged end of a path only sign-2 or labelled entries qualify. On the square a
		// fixed cost of 2 is charged; elsewhere a round trip with a return entry is used, as in
		// addMove. Either way the method ends here.
		if (vmt.next() == null && pss.flagged) {
			if (((PssState) (vmt.value)).sign == 2 || ((PssState) (vmt.value)).vMt >= 0) {
				if (((PssState) (vmt.value)).sequence == square) {
					if (2 > state.freeMoves) {
						return;
					}
					final Link positionPass = pss.insertStep(vmt, square, target, 2, 1);
					final int hint = piece.hint;
					piece.hint = pss.label;

					if (state.tryApply(writer, pss, moveFlags, true)) {
						if (((1 << pss.label) & mask) != 0) {
							session.verifyMask(0xff00, index, writer, context, state.freeMoves, state.parent.freeMoves);
						}
						header.search();
					}

					state.rollback(writer);
					state.release(writer);
					pss.removeStep(positionPass, 2, 1);
					piece.hint = hint;
				} else {
					final int v0 = totalAttack.distance[((PssState) (vmt.value)).sequence][square]
							+ totalAttack.distance[square][((PssState) (vmt.value)).sequence];

					if (v0 > state.freeMoves) {
						return;
					}
					final Link positionPass = pss.insertStep(vmt, square, target, v0, 1);
					final Link vmtPass = pss.insertStep(positionPass, ((PssState) (vmt.value)).sequence, tables.remainingCaptures == 0 ? -1
							: -3, 0, 0);

					final int hint = piece.hint;
					piece.hint = pss.label;

					if (state.tryApply(writer, pss, moveFlags, true)) {
						if (((1 << pss.label) & mask) != 0) {
							session.verifyMask((1 << pss.label) & mask, index, writer, context, state.freeMoves, state.parent.freeMoves);
						}
						header.search();
					}

					state.rollback(writer);
					state.release(writer);
					pss.removeStep(positionPass, v0, 1);
					pss.removeEntry(vmtPass, 0);
					piece.hint = hint;
				}
			}
			return;
		}

		final int moved = ((PssState) (vmt.value)).sequence;
		final int vMt = state.freeMoves;
		int v0;
		int LC;
		// With a successor, v0 is the detour through the square. Example: 1 + 2 - 2 = 1, and it
		// must not exceed freeMoves.
		if (vmt.next() != null) {
			final int vMtSquare = ((PssState) (vmt.next().value)).sequence;

			final int cK = totalAttack.distance[moved][vMtSquare];

			v0 = totalAttack.distance[moved][square] + totalAttack.distance[square][vMtSquare] - cK;

			LC = v0;

		} else {
			v0 = totalAttack.distance[moved][square];
			// Without a successor, any reachable square (distance below 62) passes the budget
			// test.
			LC = v0 < 62 ? 0 : 62;
		}

		if (vMt < LC) {
			return;
		}

		final Link positionPass = pss.insertStep(vmt, square, target, v0, 1);

		if (state.tryApply(writer, pss, moveFlags, true)) {
			final int hint = piece.hint;
			final boolean flagged = piece.flagged;
			// The hint is taken from Encoding.slots for the rule rather than from the label.
			piece.hint = Encoding.slots[pss.ruleIndex];
			piece.flagged = true;

			if (((1 << pss.label) & mask) != 0) {
				session.verifyMask((1 << pss.label) & mask, index, writer, context, state.freeMoves, state.parent.freeMoves);
			}
			header.search();
			piece.hint = hint;
			piece.flagged = flagged;
		}
		state.rollback(writer);
		state.release(writer);
		pss.removeStep(positionPass, v0, 1);
	}

	/**
	 * Same pricing as the detour in addPieceMoves, but with the rule entry's distances, and it
	 * also ORs the caller's flag into the tryApply flags.
	 */
	protected final void addMoveWithFlag(final Link vmt, final Node pss, final int flag) {
		final int mLabel = pss.label;
		final int mRule = pss.ruleIndex;

		// These label and rule pairs are never extended from the first link.
		if (vmt.previous() == null
				&& (((mLabel == 0 && (mRule == 24 || mRule == 25))
				|| (mLabel == 2 && mRule == 30)
				|| mLabel == 3 && mRule == 31)))
		{
			return;
		}

		final int moved = ((PssState) (vmt.value)).sequence;
		final int vMt = state.freeMoves;
		final Entry v = state.tables.entries[mRule];
		final int v0 = v.distances[moved][square];
		// updateCost may change pss.cost, so the value is saved and written back at the end.
		final int costSq = pss.cost;

		int v1;
		int LC;

		Link path;
		if (vmt.next() != null) {
			final int vMtSquare = ((PssState) (vmt.next().value)).sequence;

			final int cK = v.distances[moved][vMtSquare];

			// Example: distances 1 to the square, 2 on to the successor and 2 directly give v1 =
			// 1.
			v1 = v0 + v.distances[square][vMtSquare] - cK;
			LC = v1;
		} else {
			v1 = v0;
			LC = v0 < 62 ? 0 : 62;
		}

		if (vMt < LC) {
			return;
		}
		writer.mark();

		path = pss.insertStep(vmt, square, target, v1, 1);

		updateCost(pss);

		if (state.tryApply(writer, pss, moveFlags | flag, false)) {

			final int hint = piece.hint;
			final boolean flagged = piece.flagged;
			piece.hint = mLabel;
			piece.flagged = true;

			if (((1 << pss.label) & mask) != 0) {
				session.verifyMask(0xff00, index, writer, context, state.freeMoves, state.parent.freeMoves);
			}

			header.search();

			piece.hint = hint;
			piece.flagged = flagged;
		}
		state.rollback(writer);
		state.release(writer);

		pss.removeStep(path, v1, 1);
		pss.cost = costSq;

	}

	/**
	 * Labels a pending entry with target and searches without inserting anything. A -3 entry
	 * raises extraCost by one for that search only.
	 */
	final void addDefenseMove(final Link p, final Node pss, final int usedTB) {
		final int vm = ((PssState) (p.value)).vMt;
		((PssState) (p.value)).vMt = target;
		final int h = piece.hint;
		piece.hint = pss.label;
		if (vm == -3) {
			pss.extraCost++;
		}

		if (state.tryApply(writer, pss, moveFlags | usedTB, true)) {
			if (((1 << pss.label) & mask) != 0) {
				session.verifyMask(0xff00, index, writer, context, state.freeMoves, state.parent.freeMoves);
			}
			header.search();
		}

		state.rollback(writer);
		state.release(writer);
		if (vm == -3) {
			pss.extraCost--;
		}

		((PssState) (p.value)).vMt = vm;
		piece.hint = h;
	}

	/**
	 * Moves the piece from the end of its path to the square, or to the
	 * double step square.
	 */
	private void addCapturesOnPath(final Node pss, final boolean doubleStep) {
		final Link p = pss.chain.last;
		final int sq = doubleStep ? square + Geometry.offset1m1[index] : square;

		final Matrix v = getSlot();
		final int v0 = v.pawnDistance[((PssState) (p.value)).sequence][sq];
		final int v1 = v.pathCostAlt[((PssState) (p.value)).sequence][sq];
		final int pos_vmt = pss.label;
		final boolean marked = piece.marked;
		piece.marked = doubleStep;

		writer.mark();
		Link path = pss.insert(p, sq, target, v0, v1, 0);

		// The step is recorded only when its path cost exceeds 1.
		if (v1 > 1) {
			session.recordStep(pss, p, (PssState) (path.value), depth, -1);
		}

		final int oldHint = piece.hint;
		piece.hint = pos_vmt;

		if (state.tryApply(writer, pss, moveFlags, false)) {
			if (((1 << pss.label) & mask) != 0) {
				session.verifyLabel(pss.label, index, writer, context, state.freeMoves, state.parent.freeMoves);
			}

			header.search();
		}
		state.rollback(writer);
		state.release(writer);
		// Everything after the old last entry is cut, restoring the chain.
		pss.truncate(p.next(), v0, v1);

		piece.hint = oldHint;
		piece.marked = marked;
	}

	@Override
	public String toString() {
		return "AAOnSSP (aC=" + this.side + ", aSq=" + BoardTables.squareName(square) + ", vP=" + piece + ")";
	}

	@Override
	public final String getName() {
		return "Assassin";
	}

	/**
	 * Builds the mover's symbol, then "x[", the target's symbol, "]" and the square's name. The
	 * mover is taken from the current slot field, so the key reflects the slot being processed.
	 */
	@Override
	public final String getChoiceKey() {
		final StringBuilder sb = new StringBuilder();
		final Encoding source = NameTable.encodings[this.side][slot];
		final Encoding dest = NameTable.encodings[player][target];
		sb.append(source.symbol());
		sb.append("x[");
		sb.append(dest.symbol());
		sb.append("]").append(BoardTables.squareName(square));

		return sb.toString();
	}

	/**
	 * Example: moveIndex 2 with count 13 gives "(3/13)".
	 */
	@Override
	public final String getProgressKey() {
		return "(" + (moveIndex + 1) + "/" + count + ")";
	}

}
