/*
 * Tracks which passes of one pass set are still valid, as a long mask where bit i is set while
 * pass i is valid. The constructor precomputes, per man, the passes that contain him and, per man
 * and water, the passes that put him on that water; for man 0 it also records the passes that end
 * on points 0, 24 or 25. The event handlers narrow the mask with these precomputed masks, mostly
 * after saveState has written the current mask to this role's stack frame. Most handlers then pass
 * the old and new masks to propagate, which marks men dropped, alive or capturable once the
 * remaining passes agree on them. Handlers return 2 when no pass is left or a contradiction
 * appears, and some of them add 0x10 when the mask shrank.
 */
package ch.alnono.search.state;

import ch.alnono.commons.bits.Bits;
import ch.alnono.commons.bits.IntCollector;
import ch.alnono.commons.bits.mutable.MutableLong;
import ch.alnono.commons.owner.Ownership;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.tables.Tables;
import ch.alnono.engine.rules.moves.values.MoveValue;
import ch.alnono.engine.search.core.check.CheckTask;
import ch.alnono.engine.search.core.men.Man;
import ch.alnono.engine.search.core.stack.StackConfig;
import ch.alnono.engine.search.core.stack.StateStack;
import ch.alnono.engine.search.core.stack.capture.CaptureFrame;
import ch.alnono.engine.search.core.tables.keys.MenKey;
import ch.alnono.engine.search.graph.nodes.WaterNode;
import ch.alnono.model.game.GameRules;
import ch.alnono.model.game.pass.data.PassSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A <code>ValidPassState</code> instance represents the set of still in
 * the game valid PASS of the state of a game board where some PASS have already
 * been invalidated/deleted.
 *
 */
public class ValidPassState extends PassStateBase<TrackedPass> {

	/** Per man, the passes that contain the man. */
	private MutableLong[] menPasses;

	/** Per man and water, the passes that put the man on that water. */
	private long waterPasses[][];

	/** Per point of man 0 (0, 24 and 25), the passes that put man 0 there. */
	private long[] pointPasses;

	/** The passes that are still valid, one bit per pass. */
    private MutableLong valid;

	/**
	 * Instantiates a new state that represents
	 *
	 * @param passSet
	 *            the state to be saved
	 */
	public ValidPassState(PassSet passSet, GameRules rules, StackConfig config) {
		// The passes are wrapped in TrackedPass before the base stores them; role, color,
		// waterMap, watchedMen and passes used below are inherited fields.
		super(passSet.color, passSet.role, passSet.waterMap, TrackedPass.wrap(passSet.passes), passSet.priority, false,
				passSet.game, passSet.ownMen, config, rules);

		// create the bitset
		final int length = passSet.passes.length;
		// Sets the low length bits so that every pass starts valid; for example, 3 passes give
		// 0b111 = 7.
		long passIndexesBits = 0;
		for (int idx = 0; idx < length; idx++) {
			passIndexesBits = passIndexesBits | (1L << idx);
		}
		valid = new MutableLong(passIndexesBits);

		// set up the passes per man
		menPasses = new MutableLong[16];
		// Men 8 to 15 get an empty mask for every role, while lower men get one only when the
		// switch below selects them, so menPasses entries for other men stay null.
		menPasses[8] = MutableLong.empty();
		menPasses[9] = MutableLong.empty();
		menPasses[10] = MutableLong.empty();
		menPasses[11] = MutableLong.empty();
		menPasses[12] = MutableLong.empty();
		menPasses[13] = MutableLong.empty();
		menPasses[14] = MutableLong.empty();
		menPasses[15] = MutableLong.empty();
		// The role picks which low men this state tracks; roles 2 and 3 pick man 4 or man 5 by
		// color, in opposite ways.
		switch (role) {
		case 0:
			menPasses[2] = MutableLong.empty();
			menPasses[3] = MutableLong.empty();
			// Man 0 starts with all bits set, so for role 0 every pass counts as containing him,
			// and the bits ORed in below change nothing.
			menPasses[0] = MutableLong.full();
			break;
		case 1:
			menPasses[1] = MutableLong.empty();
			break;
		case 2:
			menPasses[(color == 0 ? 5 : 4)] = MutableLong.empty();
			break;
		case 3:
			menPasses[(color == 0 ? 4 : 5)] = MutableLong.empty();
			break;
		case 4:
			menPasses[6] = MutableLong.empty();
			menPasses[7] = MutableLong.empty();
			break;

		}

		// set up the passes per man and water
		waterPasses = new long[16][64];
		// Sized 26 so that points 0, 24 and 25 can index it directly.
		pointPasses =  new long[26];

		// Collects, per watched man, the waters his passes reach; after the loop each collector is
		// built into reachableWaters.
		final Map<Integer, IntCollector> tmp = new HashMap<Integer, IntCollector>();
		for (int manIndex : watchedMen) {
			tmp
					.put(manIndex, new IntCollector(waterMap.length));
		}
		// For each pass and each of its target points, the man is found from the point, and the
		// pass bit is set in his mask and in the mask for the water the pass puts him on. For
		// example, pass 2 moving man 9 to a point whose compressed index maps to water 5 sets
		// 1L<<2 in menPasses[9] and in waterPasses[9][5].
		for (int i_ = 0; i_ < passes.length; i_++) {
			TrackedPass pass = passes[i_];
			for (short toIdx : pass.points) {
				int manIndex = Tables.manIndexOf[toIdx];
				menPasses[manIndex].value |= 1L << i_;
				final int compressedTo = pass.pointIndex[manIndex];
				// A negative compressed index is mapped to water -1 instead of being looked up in
				// waterMap.
				final int compressedWaters = (compressedTo < 0 ? -1: waterMap[compressedTo]);
				tmp.get(manIndex).add(compressedWaters);
				waterPasses[manIndex][compressedWaters] |= 1L << i_;
				// Only man 0 records the points 0, 24 and 25, which lostPoint compares later.
				if (manIndex == 0) {
					if (toIdx == 24 || toIdx == 25 || toIdx == 0)
						pointPasses[toIdx] |= 1L << i_;

				}
			}
		}
		// reachableWaters is filled only for the watched men that had a collector.
		for (Map.Entry<Integer, IntCollector> entry : tmp.entrySet()) {
			reachableWaters[entry.getKey()] = entry.getValue().build();
		}

	}


	/**
	 * Writes the valid mask into slot 0 of the frame after the base has saved its part; restore
	 * and load read it back from the same slot.
	 */
	@Override
	public final void save(StateFrame str) {
		super.save(str);
		str.values()[0] = valid.value;

	}

	/**
	 * When the frame holds no stored values, the mask is left as it is; load below reads slot 0
	 * without this check.
	 */
	@Override
	public final void restore(StateFrame str) {
		super.restore(str);
		final long[] arr = str.storedValues();
		if (arr != null)
			valid.value = arr[0];

	}

	@Override
	public final void load(StateFrame str) {
		super.load(str);
		valid.value = str.storedValues()[0];
	}

	/**
	 * Filters passes after a capture step, using each watched man's state and the captured
	 * bitmask. Returns 2 when the mask empties or a contradiction appears, and 0 otherwise, even
	 * when the mask shrank. Unlike propagate, it writes points to pointLog, schedules captures
	 * instead of trying them, and saves no state.
	 */
	@Override
	public final long onCaptured(CaptureFrame fc, final int captured) {
		long exploreMask;
		if (passes.length == 0) {
			return 0L;
		}

		// Keeps the mask from before this call, so the second phase can tell which passes were
		// removed here.
		exploreMask = this.valid.value;

		for (int wLine : watchedMen) {

			// Men with an entry in the capture frame are checked in detail; the others lose their
			// passes only when captured marks them.
			if (fc != null && fc.entries[wLine] != null) {
				final Man man = game.board.men[color][wLine];
				final MutableLong tmpmir = menPasses[wLine];

				// Handles a man whose state is negative but not -2, and who is either absent from
				// captured or alive at -1; in every other case, all passes with him are removed.
				if (man.state != -2 && man.state < 0
						&& ((captured & (1 << wLine)) == 0 || man.state == -1)) {
					// A man in state -1 must not also be in captured, so finding both is an error.
					if (man.state == -1) {
						if ((captured & (1 << wLine)) != 0) {
							throw new IllegalStateException("ManType both captured and alive: " + wLine + ". color: " + color);
						}
						// For men 8 to 15, the owner of the man's position decides the outcome. If
						// the owner is this role, only passes with the man are kept; if it is
						// another role, those passes are dropped. With no owner, the single game
						// state whose menMask holds the man decides.
						if (wLine >= 8) {
							final int ownerRole = Ownership.ownerOf[color][man.position];
							if (ownerRole == role) {
								this.valid.value &= tmpmir.value;
							} else if (ownerRole == -1) {
								// find the only state that holds this man
								int holder = -1;
								// Scans sides 0 to 5. A second holder sets holder to -1000, which
								// matches no role, so the mask stays as it is; no holder at all
								// returns 2.
								for (int side = 0; side <= 5; side++) {
									if ((game.states[side].menMask & (1 << wLine)) != 0) {
										if (holder != -1) {
											holder = -1000;
											break;
										}
										holder = side;
									}
								}
								if (holder == -1) {
									return 2L;
								}
								if (holder == role) {
									this.valid.value &= tmpmir.value;
								}
							} else {
								this.valid.value &= ~tmpmir.value;
							}
						} else {
							// Men below 8 keep only the passes that use them. For men 0, 2 and 3,
							// the passes whose target point has relation -3 to the man's position
							// are then dropped.
							this.valid.value &= tmpmir.value;
							if (wLine == 0 || wLine == 2 || wLine == 3) {
								for (int ptIndex = 0; ptIndex < passes.length; ptIndex++) {
									// if valid is set at least one PASS is still valid
									if ((this.valid.value & (1L << ptIndex)) != 0) {
										final TrackedPass pass = passes[ptIndex];
										// pointIndex gives the slot in pass.points that holds this
										// man's target.
										final int toManPt = pass.points[pass.pointIndex[wLine]];
										if (Tables.relation[man.position][toManPt] == -3) {
											this.valid.value &= ~(1L << ptIndex);
										}
									}
								}
							}
						}
					} else {
						// Checks every pass containing the man, valid or not. The relation here is
						// looked up from the pass point to the man's position, the reverse order
						// of the branch above.
						for (int ptIndex = 0; ptIndex < passes.length; ptIndex++) {
							if ((tmpmir.value & (1L << ptIndex)) != 0) {
								final TrackedPass pass = passes[ptIndex];
								final int fromManPt = pass.points[pass.pointIndex[wLine]];
								if (Tables.relation[fromManPt][man.position] == -3) {
									this.valid.value &= ~(1L << ptIndex);
								}
							}
						}
					}
					// A settled man keeps only the passes that put him on his current water. The
					// subtraction works as a set difference because each bit of killerPt was set
					// together with the same bit of menPasses.
					if (man.settled) {
						final long killerPt = waterPasses[wLine][((WaterNode) man.place.square.node).water];
						final long notKillerPt = menPasses[wLine].value - killerPt;
						this.valid.value &= ~notKillerPt;
					}
				} else { // remove those that deal with this man
					this.valid.value &= ~tmpmir.value;
				}
			} else { // remove those PASS with taken water lines from where the man dropped
				// A man without a capture-frame entry drops his passes only when captured marks
				// him.
				if ((captured & (1 << wLine)) != 0) {
					final MutableLong tmpmir = menPasses[wLine];
					this.valid.value &= ~tmpmir.value;
				}
			}
		}
		// An empty mask means no pass can still be played.
		if (this.valid.value == 0)
			return 2L;
		if (exploreMask != this.valid.value) {
			// update the men whose state follows from the smaller valid mask
			for (int wLine : watchedMen) {
				// Man 0 is handled by point: a point that all remaining passes now share is
				// logged.
				if (wLine == 0) {
					final int ptIndex = lostPoint(exploreMask);
					if (ptIndex != -1) {
						pointLog.add(ptIndex);
					}
				} else {
					final long tmpmir = menPasses[wLine].value;
					// A man below 8 who was used by some removed pass but by no remaining pass
					// changes as follows: state -3 becomes -2 and he leaves openMen, while an
					// alive man (-1) makes the state impossible.
					if (wLine < 8 && (tmpmir & exploreMask) != 0
							&& (tmpmir & this.valid.value) == 0) {
						final Man man = game.board.men[color][wLine];
						if (man.state == -3) {
							man.state = -2;
							searcher.openMen.remove(wLine);
						} else if (man.state == -1) {
							return 2L;
						}
					} else if ((this.valid.value & tmpmir) == this.valid.value) {
						final Man man = game.board.men[color][wLine];
						// Only an undecided (-3) or alive (-1) man can be forced; any other state
						// returns 2.
						if (man.state != -3 && man.state != -1) {
							return 2L;
						}
						final int comp = passes[Bits.bitIndex(this.valid.value)].pointIndex[wLine];
						final int water = (comp < 0 ? -1 : waterMap[comp]);
						final long gonePtTmp = waterPasses[wLine][water];
						// The old mask still had passes without the man, so he has just become
						// required. A man on positions 16 to 23 is moved to his home position
						// unless the role is 5.
						if ((exploreMask & tmpmir) != exploreMask) {
							if (role != 5 && man.position >= 16 && man.position <= 23) {
								man.position = Tables.homePosition[wLine][role];
							}
							// When all remaining passes put him on the same water, a capture with
							// a check task is scheduled; otherwise he is only marked alive.
							if ((this.valid.value & gonePtTmp) == this.valid.value) {
								captureHandler.schedule(man, water, role, new CheckTask(searcher));
							} else {
								man.state = -1;
							}
						} else if ((this.valid.value & gonePtTmp) == this.valid.value
								&& (exploreMask & gonePtTmp) != exploreMask) {
							// The man was already required, so a capture is scheduled only when
							// this change made his water shared by all remaining passes.
							captureHandler.schedule(man, water, role, new CheckTask(searcher));
						}
					}
				}
			}
			return 0L;
		} else
			return 0L;
	}

	@Override
	public final long onMoveValue(MoveValue moveValue, StateStack ssh) {
		if (passes.length == 0) {
			return 0L;
		}
		// Collects men 8 to 15 whose owner in the move value is this role.
		long oppCat = 0;
		for (int idx = 8; idx <= 15; idx++) {
			if (moveValue.owners[idx] == role) {
				oppCat = oppCat | (1L << idx);
			}
		}
		// delivers is the union of passes using men owned by others, and notValid is the
		// intersection of passes using each own man. For example, if the role owns only man 9,
		// notValid is menPasses[9]; if it owns none, notValid stays -1 and keeps every pass.
		long delivers = 0;
		long notValid = -1L;
		for (int idx = 8; idx <= 15; idx++) {
			if ((oppCat & 1 << idx) != 0) {
				notValid = notValid & menPasses[idx].value;
			} else {
				delivers = delivers | menPasses[idx].value;
			}
		}
		final long exploreMask = this.valid.value;

		// The mask changes only when a filter would remove a valid pass.
		if ((this.valid.value & delivers) != 0 || (this.valid.value & notValid) != this.valid.value) {
			this.valid.value &= ~delivers; // delivering to taken ToPt
			this.valid.value &= notValid;

			if (this.valid.value == 0)
				return 2L;
		}

		// Propagates over watchedMen rather than ownMen and adds no 0x10 flag, even when nothing
		// changed.
		return propagate(watchedMen, exploreMask, ssh);

	}

	@Override
	public final long onKeyManMoved(Man[] man, StateStack ssh) {
		// Only role 0 tracks man 0. Every valid pass whose target for man 0 differs from his new
		// position is dropped, with saveState called before each removal.
		assert role == 0;

		final long exploreMask = this.valid.value;
		final int myColPt = man[0].position;
		for (int index = 0; index < passes.length; index++) {
			if ((this.valid.value & (1L << index)) != 0) {

				if (myColPt != passes[index].points[passes[index].pointIndex[0]]) {
					saveState(ssh);
					this.valid.value &= ~(1L << index);
				}
			}
		}
		return afterChange(exploreMask, ssh);

	}

	@Override
	public final long onStartWater(
			final int wLine, final StateStack ssh) {
		final long exploreMask = this.valid.value;
		// Looks up the passes that put the man on his start water for this color.
		final long rest_ = waterPasses[wLine][StartPosition.waters[color][wLine]];
		// True exactly when some valid pass is in rest_, so state is saved only when the mask will
		// change.
		if ((this.valid.value & ~rest_) != this.valid.value) {
			saveState(ssh);
			this.valid.value &= ~rest_; // remove those passes that put the man on its start water
		}

		return afterChange(exploreMask, ssh);
	}

	/**
	 * Checks the valid mask after a change and updates the men if it shrank.
	 *
	 * @return 2 if no pass is left, the update result flagged with 0x10 if
	 *         the mask changed, else 0
	 */
	private long afterChange(final long exploreMask,
			final StateStack ssh) {
		// For example, an old mask 0b1011 and a new mask 0b0011 is neither empty nor unchanged, so
		// propagate runs over ownMen and 0x10 is added to its result.
		if (this.valid.value == 0) {
			return 2L;
		}
		if (exploreMask != this.valid.value) {
			return propagate(ownMen, exploreMask, ssh) | 0x10;
		}
		return 0L;
	}

	@Override
	public final long onManStateChanged(final Man man,
			final StateStack ssh) {
		long exploreMask;
		final MutableLong rest = menPasses[man.index];
		exploreMask = this.valid.value;
		// A dropped man (-2) removes every pass with him; otherwise he must be alive (-1), and
		// only the passes with him are kept.
		if (man.state == -2) { // drop the passes with this man
			if ((this.valid.value & ~rest.value) != this.valid.value) {
				saveState(ssh);
				this.valid.value &= ~rest.value;
			}
		} else { // keep only the passes with this man
			assert man.state == -1;
			if ((this.valid.value & (rest.value)) != this.valid.value) {
				saveState(ssh);
				this.valid.value &= (rest.value);
			}
		}

		return afterChange(exploreMask, ssh);

	}

	@Override
	public final long onManAtWater(
				final Man man, final StateStack ssh) {
		final long exploreMask = this.valid.value;
		// The water comes from the node under the man's square, which must be a WaterNode.
		final long rest_ = waterPasses[man.index][((WaterNode) man.place.square.node).water];
		if ((this.valid.value & rest_) != this.valid.value) {
			saveState(ssh);
			this.valid.value &= rest_; // keep only the passes that put the man on its water
		}
		return afterChange(exploreMask, ssh);
	}

	@Override
    public final long onMenMoved(final Man[] men,
			final StateStack ssh) {
		if (passes.length == 0) {
			return 0L; // early out
		}

		final long exploreMask = this.valid.value;
		// Saves once before the loop, whether or not a pass is removed.
		saveState(ssh);
		// Passes that are already invalid are skipped, and a target point of -1 never invalidates
		// a pass.
		for (int i_ = 0; i_ < passes.length; i_++) {
			if ((this.valid.value & (1L << i_)) != 0) {
				final TrackedPass pass = passes[i_];
				for (Man man : men) {
					// a man that is part of this pass but stands on another point invalidates the pass
					if (pass.pointIndex[man.index] != -1
							&& man.position != pass.points[pass.pointIndex[man.index]]
							&& pass.points[pass.pointIndex[man.index]] != -1) {
						this.valid.value &= ~(1L << i_);
					}
				}
			}
		}


		return afterChange(exploreMask, ssh);

	}

	@Override
	public final void initTodo(Man[] men) {
		if (passes.length != 0) {
			todo = 62;
			barsTodo = 16;
			for (int i_ = 0; i_ < passes.length; i_++) {
				if ((this.valid.value & (1L << i_)) != 0) {
					final TrackedPass pass = passes[i_];
					pass.update(men, null);

					if (pass.todo < todo) {
						todo = pass.todo;
					}
					if (pass.barsTodo < barsTodo)
						barsTodo = pass.barsTodo;
				}
			}
		} else {
			int todoSum = 0;
			int barsTodoSum = 0;
			for (int index : ownMen) {
				final Man man = men[index];
				assert (man.todo == man.countTodo());
				assert (man.barsTodo == man.countBarsTodo());

				todoSum += man.todo;
				barsTodoSum += man.barsTodo;
			}

			todo = todoSum;
			barsTodo = barsTodoSum;
		}
	}

	@Override
	public final long updateTodo(StateStack ssh) {

		if (passes.length > 0) {
			int localTodo = 62;
			int localTodoBars = 16;
			for (int i_ = 0; i_ < passes.length; i_++) {
				if ((this.valid.value & (1L << i_)) != 0) {
					final TrackedPass pass = passes[i_];
					if (pass.todo < localTodo) {
						localTodo = pass.todo;
					}
					if (pass.barsTodo < localTodoBars)
						localTodoBars = pass.barsTodo;
				}

			}
			if (localTodo > todo || localTodoBars > barsTodo) {
				return raiseTodo(localTodo - todo, localTodoBars - barsTodo, ssh, 0);
			}
		}
		return 0L;
	}

	@Override
	public final long recomputeTodo(Man[] men,
			StateStack ssh) {
		int todoLocal = 0;
		int barsTodoLocal = 0;
		int fireState = 0;
		if (passes.length == 0) {
			for (int index : ownMen) {
				final Man man = men[index];
				assert (man.todo == man.countTodo());
				assert (man.barsTodo == man.countBarsTodo());

				todoLocal += man.todo;
				barsTodoLocal += man.barsTodo;
			}
		} else {
			todoLocal = 62;
			barsTodoLocal = 16;
			final long exploreMask = this.valid.value;
			for (int i_ = 0; i_ < passes.length; i_++) {

				if ((this.valid.value & (1L << i_)) != 0) {
					final TrackedPass pass = passes[i_];
					pass.update(men, ssh);

					if (pass.todo > todo + game.todoSlack
							|| pass.barsTodo > barsTodo
									+ game.barsSlack) { // kill this PASS
						saveState(ssh);

						this.valid.value &= ~(1L << i_);
					}
					if (pass.todo < todoLocal) {
						todoLocal = pass.todo;
					}
					if (pass.barsTodo < barsTodoLocal)
						barsTodoLocal = pass.barsTodo;
				}
			}
			// trivial test
			if (this.valid.value == 0)
				return 2L;

			if (exploreMask != this.valid.value) {
				// The propagate result, flagged with 0x10, is handed to raiseTodo as its last
				// argument.
				fireState = 0 | (propagate(ownMen, exploreMask, ssh) | 0x10);

			}

		}
		if (todoLocal > todo || barsTodoLocal > barsTodo) {

			return raiseTodo(todoLocal - todo, barsTodoLocal
					- barsTodo, ssh,
					fireState);
		}
		return 0L;
	}

	@Override
	public final long removeMan(final int wLine,
			final StateStack ssh) {
		if (passes.length == 0) {
			return 0L;
		}

		final long exploreMask = this.valid.value;

		// Removes every pass that uses the man; if that would empty the mask, it returns 2 and
		// leaves the mask unchanged.
		final long killedPassSet = menPasses[wLine].value;
		if ((this.valid.value & killedPassSet) > 0) {
			if ((this.valid.value & ~killedPassSet) != 0) { // if not all pass are gone
				saveState(ssh);
				this.valid.value &= ~killedPassSet;
				return propagate(ownMen, exploreMask, ssh) | 0x10;

			} else
				return 2L;
		}

		return 0L;
	}

	/*
	 * Stores the current todo values and the valid mask in the frame of this
	 * role.
	 */
	@Override
	protected final void saveState(StateStack ssh) {
		// When the stack has no frame for this role, nothing is saved.
		final StateFrame str = ssh.frame(role);
		if (str != null) {
			str.todo = todo;
			str.barsTodo = barsTodo;
			str.values()[0] = valid.value;
		}
	}

	@Override
	public final long pruneByLimit(
			StateStack ssh, boolean calledForFather) {
		final int myLimitTODO = game.todoSlack + todo;
		final int myLimitBarsTODO = game.barsSlack + barsTodo;
		// The survivors' minimum starts at the current values, so it can stay the same or fall but
		// never rise.
		int futureTODO = todo, futureTODOBars = barsTodo;
		long afterMask = valid.value;
		for (int i_ = 0; i_ < passes.length; i_++) {
			if ((this.valid.value & (1L << i_)) != 0) {
				final TrackedPass pass = passes[i_];
				if (pass.todo > myLimitTODO || pass.barsTodo > myLimitBarsTODO) { // not
																		// enough
																		// moves
																		// left
					afterMask &= ~(1L << i_);
				} else {
					if (pass.todo < futureTODO)
						futureTODO = pass.todo;
					if (pass.barsTodo < futureTODOBars)
						futureTODOBars = pass.barsTodo;
				}
			}
		}
		if (afterMask == valid.value)
			return 0L;
		// If every pass is over the limit, 2 is returned and the mask is left unchanged.
		if (afterMask > 0) {
			// State is saved only for the father call; the mask is then replaced, and propagate
			// compares it with the old mask.
			if (calledForFather)
				saveState(ssh);
			final long parPtsString = valid.value;
			final long subN;
			valid.value = afterMask;
			subN = propagate(ownMen, parPtsString, ssh);
			return subN | applyTodo(true, futureTODO, futureTODOBars);
		}
		return 2L;

	}

	/**
	 * Updates the men whose state follows from the change of the valid mask.
	 *
	 * @param to
	 *            the indexes of the men to check
	 * @param oldToPt
	 *            the valid mask before the change
	 * @param ssh
	 *            the state stack
	 * @return 2 if the change is illegal, else 0
	 */
	private int propagate(final int[] to, final long oldToPt,
			final StateStack ssh) {
		// Requires a non-empty mask, because Bits.bitIndex below reads a pass from it.
		assert (valid.value > 0);
		int captures = 0;
		for (int wlIndex : to) {
			// Man 0 is handled by point through notifyPoints rather than by state.
			if (wlIndex == 0) {
				notifyPoints(oldToPt, ssh);
				continue;
			}
			final long tmpmir = menPasses[wlIndex].value;
			// Works like the second phase of onCaptured, but records each state change on the
			// stack first, so it can be undone.
			if (wlIndex < 8
					&& (tmpmir & oldToPt) != 0
					&& (tmpmir & valid.value) == 0) {
				final Man man = game.board.men[color][wlIndex];
				if (man.state == -3) {
					ssh.rememberCaptured(wlIndex, man.state);
					man.state = -2;
				} else {
					if (man.state == -1)
						return 2;
				}
			} else if((valid.value & tmpmir) == valid.value){

				final Man man = game.board.men[color][wlIndex];
				if (man.state != -3
						&& man.state != -1){
					return 2;
				}

				// killedMask holds the water index of the man in one remaining pass.
				final int comp = passes[Bits.bitIndex(valid.value)].pointIndex[wlIndex];
				final int killedMask =  (comp < 0 ? -1: waterMap[comp]);
				final long gonePtTmp = waterPasses[wlIndex][killedMask];

				if ((oldToPt & tmpmir) != oldToPt) {

					final int lastClit = man.state;
					if ((valid.value & gonePtTmp) == valid.value) { // nothing new

						// An unsettled man is tried for capture, and onManKilled runs when
						// tryCapture succeeds. Men 8 to 15 are also collected in captures, and
						// lower men are reported only when checkCaptured is set.
						if (!man.settled) {
							if (captureHandler.tryCapture(man, killedMask, role,
									ssh, game.board,
									game.todoSlack,
									game.settings.level))
								onManKilled(man, ssh);
							if (wlIndex >= 8) {
								captures |= 1 << wlIndex;
								onKillerCaptured(man, ssh);
							} else if (checkCaptured) {
								onManCaptured(man, ssh);
							}
						}

					} else {
						ssh.rememberAlive(man.index, lastClit);
						man.state = -1;
					}
				} else if ((valid.value & gonePtTmp) == valid.value
						&& (oldToPt & gonePtTmp) != oldToPt) {
					if (!man.settled && captureHandler.tryCapture(man, killedMask, role,
							ssh, game.board,
							game.todoSlack,
							game.settings.level))
						onManKilled(man, ssh);
					if (wlIndex >= 8) {
						captures |= 1 << wlIndex;
						onKillerCaptured(man, ssh);
					} else if (checkCaptured) {
						onManCaptured(man, ssh);
					}
				}
			}
		}
		// The collected men 8 to 15 are captured together in one call after the loop.
		if (captures != 0) {
			captureHandler.captureAll(captures, color, ssh, game.board, game.todoSlack, game.settings.level);
		}
		return 0;
	}

	private void notifyPoints(final long oldToPt,
			final StateStack ssh) {
		// The point is marked only while man 0 stands on none of the points 0, 24 and 25.
		if (game.board.men[color][0].position != 0
				&& game.board.men[color][0].position != 24
				&& game.board.men[color][0].position != 25) {

			final int ptIndex = lostPoint(oldToPt);
			if (ptIndex != -1){
				ssh.points.mark(ptIndex);
			}
		}
	}

	/**
	 * Finds the point of man 0 that all valid passes now share but not all
	 * passes of the old mask did.
	 *
	 * @param oldToPt
	 *            the valid mask before the change
	 * @return 4 for point 24, 2 for point 25, 1 for point 0, else -1
	 */
	private int lostPoint(final long oldToPt) {
		// Checks 24, then 25, then 0, and returns the first match. For example, an old mask 0b11
		// with pointPasses[24] = 0b01 and a new mask 0b01 returns 4.
		int lastEatenPt = -1;
		if ((oldToPt & pointPasses[24]) != oldToPt && (this.valid.value & pointPasses[24]) == this.valid.value)
			lastEatenPt = 4;
		else if ((oldToPt & pointPasses[25]) != oldToPt
				&& (this.valid.value & pointPasses[25]) == this.valid.value)
			lastEatenPt = 2;
		else if ((oldToPt & pointPasses[0]) != oldToPt
				&& (this.valid.value & pointPasses[0]) == this.valid.value)
			lastEatenPt = 1;

		return lastEatenPt;
	}

	/**
	 * Checks if a valid PASS exists that does not contain the given man.
	 *
	 * @param wLine
	 *            the WaterLine.
	 * @return true, if a valid PASS without the man exists.
	 */
	@Override
	public final boolean hasPassWithout(final int wLine) {
		// True when some valid pass lacks the man's bit.
		return (this.valid.value & ~menPasses[wLine].value) != 0;
	}


	@Override
	public final boolean hasPassAt(int wLine, int compressedWaters) {
		// True when some valid pass puts the man on the given water.
		return (this.valid.value & waterPasses[wLine][compressedWaters]) != 0;
	}

	@Override
	public final Collection collectCandidates(
			Man[] men, int toCapture, int tmVal) {
		final Map<MenKey, PassCandidate> ret = new HashMap<MenKey, PassCandidate>();

		final int toMy = todo + toCapture;
		final int toMybars = barsTodo + tmVal;
		for (int i_ = 0; i_ < passes.length; i_++) {
			if ((this.valid.value & (1L << i_)) != 0) {
				final TrackedPass pass = passes[i_];
				if (pass.todo <= toMy && pass.barsTodo <= toMybars) { // do not save the
														// ones that didnt
														// make it by now
					final MenKey compressedMen = new MenKey(color);
					for (final short man : pass.points) {
						// Points below 34 are skipped. For the others, the man's current position
						// is used when it lies between 34 and 289, and the pass point is used
						// otherwise.
						if (man < 34)
							continue;

						final int index = Tables.manIndexOf[man];
						if (men[index].position < 34
								|| men[index].position > 289)
							compressedMen.points[index] = man;
						else {
							compressedMen.points[index] = men[index].position;
						}
					}
					final PassCandidate value = ret.get(compressedMen);
					if (value == null)
						ret.put(new MenKey(color, compressedMen.points),
								new PassCandidate(color, compressedMen.points, pass.todo, pass.barsTodo));
					else {
						if (pass.todo < value.todo)
							value.todo = pass.todo;
						if (pass.barsTodo < value.barsTodo)
							value.barsTodo = pass.barsTodo;
					}
				}
			}
		}
		return ret.values();
	}

	@Override
	protected final boolean allPassesUse(int wLine) {
		return (valid.value & menPasses[wLine].value) == valid.value;
	}

    @Override
	protected final boolean allPassesAt(int wLine, int compressedWaters) {
		// Like allPassesUse, this is true for an empty mask, since 0 & x equals 0.
		return (valid.value & waterPasses[wLine][compressedWaters]) == valid.value;
	}

	@Override
    public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Hashes menPasses and valid, but not waterPasses or pointPasses.
		result = prime * result + Arrays.hashCode(menPasses);
		result = prime * result + ((valid == null) ? 0 : valid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ValidPassState other = (ValidPassState) obj;
		// Compares the same fields that hashCode uses.
		if (!Arrays.equals(menPasses, other.menPasses))
			return false;
		if (valid == null) {
			if (other.valid != null)
				return false;
		} else if (!valid.equals(other.valid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		if (passes.length == 0) {
			return super.toString();
		} else {
			final StringBuilder sb = new StringBuilder(super.toString());
			// Counts the set bits of the mask, then lists each valid pass with its index.
			int validCount = 0;
			for (int i_ = 0; i_ < passes.length; i_++) {
				if ((this.valid.value & (1L << i_)) != 0) {
					validCount++;
				}
			}
			sb.append("Still valid PASS: ").append(validCount).append("/")
					.append(passes.length).append(":\n");
			for (int i_ = 0; i_ < passes.length; i_++) {
				if ((this.valid.value & (1L << i_)) != 0) {
					sb.append("  ").append(i_).append(": ")
							.append(passes[i_]);
				}
			}
			return sb.toString();
		}
	}

}
