/*
 * Prices each side's planned piece routes for the current frame, turning every path step into an
 * SppGraph node whose bounds, attack masks and cost bits come from ThreatChecker, MoveCostSolver
 * or the PathSearcher. setFrame must run before optimize, since optimize reads the frame and hands
 * it to the searcher. optimize covers sides 0 and 1 over slots 0, 1 to 5, 6 and 7, and 8 to 15,
 * each with its own rules, and commits each slot's bit total to that slot's coder. It returns -1
 * when a slot reaches 62 bits or a side exceeds capacity, -2 when a step changes setup.counts, and
 * 1 otherwise. linkNeighbors and propagateFlags then work on the nodes built here.
 */
package ch.alnono.search;

import ch.alnono.commons.bits.Masks;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.pieces.Pieces;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.solver.graph.LevelTable;
import ch.alnono.solver.graph.ProbabilityState;
import ch.alnono.solver.graph.SppGraph;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.BitSet192;
import ch.alnono.solver.engine.graph.nodes.edges.OutEdge;
import ch.alnono.solver.engine.graph.nodes.edges.Ply;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.engine.search.pawns.SquareCoder;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.solver.plan.routes.views.BoardView;

public final class TrellisQuantizer {
	
	private final Position setup;
	private final SppGraph[] lists;
	private final PathSearcher writer;
	private final ThreatChecker checker;
	private final MoveCostSolver estimator;
	/**
	 * Stays null until setFrame is called, and optimize dereferences it through frame.stateAt.
	 */
	private BoardView frame;
	
	public TrellisQuantizer(Position setup, PathSearcher searcher, SppGraph[] lists) {
		this.setup     = setup;
		this.lists     = lists;
		this.writer    = searcher;
		this.checker   = new ThreatChecker(setup);
		this.estimator = new MoveCostSolver(setup.generators);
	}
	
	public final void setFrame(BoardView frame) {
		this.frame = frame;
		// Gives the searcher the same frame, so its step sequence matches the one optimize walks.
		writer.setSequence(frame); 
	}
	
	public final int optimize() {
		// Budgets are reset once per optimize call, before any searchRoute or expandNode call
		// spends them.
		writer.initBudgets(frame);
		for (int side = 0; side <= 1; side++) {
			SppGraph list  = lists[side];
			// This is a snapshot of the side's count, compared after every step; adjustPair lowers
			// setup.counts[side] by any nonzero change, so for example counts of 2+2 against a
			// diff of 5 lower it by 1 and the next check returns -2.
			int      count = setup.counts[side];
			PathState first = frame.stateAt(side, 0);
			CoefficientCoder coder = setup.squares[side][0];
			int      kind  = first.getKind();
			coder.prepare(kind, first.getDepth(), false);
			Node       before = first.getFirst();
			Node       after  = before.getNext();
			ProbabilityState state = coder.getState();
			Node head = list.createNodeFrom(0, before, state);
			((SppNode) head.value).flags |= 1;
			((SppNode) head.value).cookingState = (PssNode) before.value;
			int bits = 0;
			AttackPosition matrix = setup.generators[side].attackSets[1];
			// A bitmask narrowed step by step: a nonzero move clears bit move, so avail 0b1110
			// with move 2 becomes 0b1010.
			int avail = setup.indexes[side][0];
			for (; after != null; after = after.getNext()) {
				Node current = list.createNodeFrom(0, after, state);
				((SppNode) current.value).flags |= 1;
				((SppNode) current.value).cookingState = (PssNode) after.value;
				Node prev = current.getPrev();
				if (((PssNode) after.value).move != 0) {
					avail &= ~(1 << ((PssNode) after.value).move);
				}
				// When kind is nonzero and prev is the head, the first step is not priced; it gets
				// fixed bounds, costs exactly one bit and carries the king mask for this kind.
				if (kind != 0 && current.getPrev().getPrev() == null) {
					bits++;
					((SppNode) prev.value).lowerBound = 1;
					((SppNode) prev.value).upperBound = 0;
					((SppNode) prev.value).extra = 0;
					final long mask = Masks.kingMasks[side][Pieces.typeIndex[kind]];
					((SppNode) prev.value).attacks.words[0].bits = mask;
					((SppNode) current.value).defends.words[0].bits = mask;
					((SppNode) prev.value).guards.words[0].bits = mask;
				} else {
					boolean pending = true;
					Node back = after.getPrev();
					PssNode step = (PssNode) back.value;
					// Three cases are tried in order. Flag 2 reuses the stored length and pairs
					// this step with the next. Flag 0x10 reuses the stored count and expands prev.
					// If after has none of flag bits 0, 1 and 3, the cost is recomputed. Any step
					// still pending is priced by searchRoute.
					if ((step.cost.flags & 2) != 0) {
						pending = false;
						int diff = step.cost.length;
						bits += diff;
						current = adjustPair( diff, 0, 
											  back, after, 
											  prev, current, 
											  matrix, state );
						// adjustPair already built the node for the following step, so after moves
						// on here and the loop increment skips past it.
						after = after.getNext();
					} else if ((step.cost.flags & 0x10) != 0) {
						pending = false;
						((SppNode) prev.value).lowerBound = step.cost.count;
						bits += step.cost.count;
						((SppNode) prev.value).flags |= 2;
						writer.expandNode(side, 0, prev, after.getNext() == null, avail);
					} else if ((((PssNode) after.value).cost.flags & 0xb) == 0) {
						// The cost is always recomputed in this branch, but it is applied through
						// adjustPair only when the previous step has flag 1; otherwise searchRoute
						// prices the step.
						int diff = estimator.updateCost(kind, side, back, true);
						if ((step.cost.flags & 1) != 0) {
							pending = false;
							bits += diff;
							current = adjustPair( diff, 0, 
												  back, after, 
												  prev, current, 
												  matrix, state );
							after = after.getNext();
						}
					}
					if (pending) {
						// The route is searched from the node before current, and the route counts
						// as final only when after is the last step.
						bits += writer.searchRoute( side, 0, current.getPrev(), 0, 
												    after.getNext() == null,
												    avail);
					}
				}
				// Each slot's total must stay below 62 bits; reaching the limit aborts the whole
				// optimisation.
				if (bits >= 62) return -1;
				if (count != setup.counts[side]) return -2;
			}
			// The coder records the slot total before the state is linked into the side's graph.
			coder.commit(bits);
			list.link(state);
			
			// slots 1 to 5
			for (int level = 1; level < 6; level++) {
				bits = 0;
				PathState path = frame.stateAt(side, level);
				coder = setup.squares[side][level];
				int sign = path.getKind();
				coder.prepare(sign, path.getDepth(), false);
				before = path.getFirst();
				after = before.getNext();
				state = coder.getState();
				head = list.createNodeFrom(level, before, state);
				((SppNode) head.value).flags |= 1;
				((SppNode) head.value).cookingState = (PssNode) before.value;
				// Each slot reads the attack table for its own piece kind, looked up through
				// Pieces.slotKind.
				matrix = setup.generators[side].attackSets[Pieces.slotKind[level]];
				avail = setup.indexes[side][level];
				for (; after != null; after = after.getNext()) {
					Node current = list.createNodeFrom(level, after, state);
					Node back = after.getPrev();
					((SppNode) current.value).flags |= 1;
					((SppNode) current.value).cookingState = (PssNode) after.value;
					Node prev = current.getPrev();
					if (((PssNode) after.value).move != 0) {
						avail &= ~(1 << ((PssNode) after.value).move);
					}
					// Kinds 30 and 31 skip pricing for their first step only. That step gets zero
					// bounds and the piece mask, set on prev's attacks and on current's defends
					// and attacks.
					if (sign != 30 && sign != 31 || current.getPrev().getPrev() != null) {
						boolean pending = true;
						PssNode step = (PssNode) back.value;
						if ((step.cost.flags & 2) != 0) {
							pending = false;
							int diff = step.cost.length;
							bits += diff;
							current = adjustPair( diff, level, 
												  back, after, 
												  prev, current, 
												  matrix, state );
							after = after.getNext();
						} else if ((step.cost.flags & 0x10) != 0) {
							pending = false;
							((SppNode) prev.value).lowerBound = step.cost.count;
							bits += step.cost.count;
							((SppNode) prev.value).flags |= 2;
							writer.expandNode(side, sign, prev, 
											  path.getDepth() < 0 && after.getNext() == null, 
											  avail);
						} else if ((((PssNode) after.value).cost.flags & 0xb) == 0) {
							int diff = estimator.updateCost(sign, side, back, path.getDepth() < 0);
							if ((step.cost.flags & 1) != 0) {
								pending = false;
								bits += diff;
								current = adjustPair( diff, level, 
													  back, after, 
													  prev, current, 
													  matrix, state );
								after = after.getNext();
							}
						}
						if (pending) {
							// These slots finish a route only when the path depth is negative and
							// this is the last step.
							boolean done = (path.getDepth()<0 
						 	 	   	  	 	&& after.getNext()==null);
							bits += writer.searchRoute( side, sign, current.getPrev(), 0, 
										 			   	done, avail);
						}
					} else {
						((SppNode) prev.value).lowerBound = 0;
						((SppNode) prev.value).upperBound = 0;
						((SppNode) prev.value).extra = 0;
						final long mask = Masks.pieceMasks[side][Pieces.typeIndex[sign]];
						((SppNode) prev.value).attacks.words[0].bits = mask;
						((SppNode) current.value).defends.words[0].bits = mask;
						((SppNode) current.value).attacks.words[0].bits = mask;
					}
					if (bits >= 62) return -1;
					if (count != setup.counts[side]) return -2;
				}
				coder.commit(bits);
				list.link(state);
			}
			
			// slots 6 and 7
			for (int level = 6; level <= 7; level++) {
				bits = 0;
				PathState path = frame.stateAt(side, level);
				coder = setup.squares[side][level];
				coder.prepare(path.getKind(), path.getDepth(), false);
				before = path.getFirst();
				after  = before.getNext();
				state  = coder.getState();
				head = list.createNodeFrom(level, before, state);
				((SppNode) head.value).flags |= 1;
				((SppNode) head.value).cookingState = (PssNode) before.value;
				avail = setup.indexes[side][level]; 
				for (; after != null; after = after.getNext()) {
					Node current = list.createNodeFrom(level, after, state);
					((SppNode) current.value).flags |= 1;
					((SppNode) current.value).cookingState = (PssNode) after.value;
					Node prev = current.getPrev();
					if (((PssNode) after.value).move != 0) {
						avail &= ~(1 << ((PssNode) after.value).move);
					}
					// Slots 6 and 7 track the previous step in before by hand; they use only the
					// stored-count case or searchRoute, never the estimator or adjustPair.
					PssNode step = (PssNode) before.value;
					if ((step.cost.flags & 0x10) != 0) {
						((SppNode) prev.value).lowerBound = step.cost.count;
						bits += step.cost.count;
						((SppNode) prev.value).flags |= 2;
						writer.expandNode(side, level, prev, after.getNext() == null, avail);
					} else if ((bits += writer.searchRoute(side, level, current.getPrev(), 0, 
									 			   path.getDepth() < 0 && after.getNext() == null, 
									 			   avail)) >= 62) {
						return -1;
					}
					if (count != setup.counts[side]) return -2;
					before = after;
				}
				coder.commit(bits);
				list.link(state);
			}
			
			// slots 8 to 15
			for (int level = 8; level <= 15; level++) {
				bits = 0;
				PathState path = frame.stateAt(side, level);
				SquareCoder coder8 = setup.squares[side][level];
				int sign = path.getKind();
				// Only slots 8 to 15 pass the path's marked flag to prepare.
				coder8.prepare(sign, path.getDepth(), path.isMarked());
				before = path.getFirst();
				after = before.getNext();
				state = coder8.getState();
				head = list.createNodeFrom(level, before, state);
				((SppNode) head.value).flags |= 1;
				((SppNode) head.value).cookingState = (PssNode) before.value;
				((SppNode) head.value).lowerBound = 1;
				// The start square is shifted by the side's layout offset; square 8 with offset 0
				// sets bit 8 in attacks and guards.
				int start = ((PssNode) before.value).square + Layout.offsets[side];
				((SppNode) head.value).attacks.words[0].bits = 1L << start;
				((SppNode) head.value).guards.words[0].bits = 1L << start;
				avail = setup.indexes[side][level];
				// chain the leading steps up to and including the first one with sign 2
				for (; after != null; after = after.getNext()) {
					// buildChain prices each leading step until a step with sign 2 appears, and
					// coder8.head records where that chained part ends. With no sign-2 step, after
					// ends as null and the second loop is skipped.
					bits += writer.buildChain(side, path.getSign(), before, state);
					if (((PssNode) after.value).sign == 2) {
						before = after;
						after = after.getNext();
						coder8.head = state.tail;
						break;
					}
					before = after; 
				}
				if (after != null) {
					for (; after != null; after = after.getNext()) {
						Node current = list.createNode(level, ((PssNode) after.value).square, 
												   	   ((PssNode) after.value).move, 3, state);
						((SppNode) current.value).flags |= 1;
						((SppNode) current.value).cookingState = (PssNode) after.value;
						Node prev = current.getPrev();
						if (((PssNode) after.value).move != 0) {
							avail &= ~(1 << ((PssNode) after.value).move);
						}
						PssNode step = (PssNode) before.value;
						if ((step.cost.flags & 0x10) != 0) {
							((SppNode) prev.value).lowerBound = step.cost.count;
							bits += step.cost.count;
							((SppNode) prev.value).flags |= 2;
							writer.expandNode(side, sign, prev, after.getNext() == null, avail);
						} else if ((bits += writer.searchRoute( side, sign, current.getPrev(), 3, 
													    path.getDepth() < 0 && after.getNext()==null, 
													    avail)) >= 62) {
							return -1;
						}
						if (count != setup.counts[side]) return -2;
						before = after;
					}
				}
				// These slots set the total directly instead of calling commit.
				coder8.total = bits;
				list.link(state);
			}
		
			// Capacity is checked only after all 16 slots of a side are built.
			if (checker.exceedsCapacity(side)) return -1;
			// Entries above filled up to index 63 are nulled, so the array must hold at least 64
			// entries.
			for (int ix = list.filled + 1; ix < 64; ix++) {
				list.nodes[ix] = null;
			}
		}
		return 1;
	}
	
	/**
	 * Merges the previous step (current) and after into one priced pair. A nonzero change from
	 * their stored counts rewrites the length and tally, sets flag 0x20 and lowers setup.counts.
	 * It builds the node for the step after `after`, so that step must exist. Then prev's bound
	 * becomes diff, and extra is the slack left after the two matrix distances: diff 5 with
	 * distances 2 and 1 gives extra 2. The caller treats the returned copy as its new current
	 * node.
	 */
	private Node adjustPair(int diff, int level, 
			 Node current, Node after,
			 Node prev, Node last,
			 AttackPosition matrix, ProbabilityState state) {
		int side = ((SppNode) prev.value).side;
		SppGraph list = lists[side];
		int change = diff - (((PssNode) current.value).cost.count 
				  			 + ((PssNode) after.value).cost.count);
		if (change != 0) {
			((PssNode) current.value).cost.length = diff;
			((PssNode) after.value).cost.tally(change);
			((PssNode) after.value).cost.flags |= 0x20;
			setup.counts[side] -= change;
		}
		Node next = after.getNext();
		Node copy = list.createNodeFrom(level, next, state);
		SppNode copyInfo = (SppNode) copy.value;
		SppNode lastInfo = (SppNode) last.value;
		SppNode prevInfo = (SppNode) prev.value;
		copyInfo.cookingState   = (PssNode) next.value;
		copyInfo.flags         |= 1;
		copyInfo.upperBound     = 0;
		lastInfo.lowerBound     = matrix.squareBuffers[
								  lastInfo.square][
								  ((PssNode) next.value).square];
		lastInfo.flags          = 6;
		lastInfo.upperBound     = 0;
		prevInfo.lowerBound     = matrix.squareBuffers[
		                          prevInfo.square][
		                          lastInfo.square];
		prevInfo.upperBound     = diff;
		prevInfo.extra		    = prevInfo.upperBound
		                          - prevInfo.lowerBound
		                          - lastInfo.lowerBound;
		prevInfo.flags  	   |= 2;
		return copy;
	}
	
	/**
	 * For each side and slot, points every node at the next growth position ahead of it. It walks
	 * from the first node to the sentinel, recomputing target only after target itself is reached.
	 * The walk needs a growth position ahead of every node, because target.value is read without a
	 * null check.
	 */
	public final void linkNeighbors() {
		for (int lvl = 0; lvl <= 1; lvl++) {
			for (int sq = 0; sq <= 15; sq++) {
				CoefficientCoder coder = setup.squares[lvl][sq];
				Node first = coder.getSentinel();
				SppNode info = (SppNode) first.value;
				// The sentinel links to itself and keeps its own square, with nearRight 0 and
				// upperBound -1.
				info.listLink = first;
				info.nearLeft = info.square;
				info.nearRight = 0;
				info.upperBound = -1;
				Node target = null;
				Node current = coder.getFirstNode();
				for (; current != null && current != first; current = current.getNext()) {
					SppNode node = (SppNode) current.value;
					if (target == null || target == current) {
						// find the next growth position after the current node
						Node look = current.getNext();
						while (look != null) {
							if (!((SppNode) look.value).isGrowthPosition()) {
								look = look.getNext();
							} else break;
						}
						target = look;
					}
					node.nearRight = node.levelDistance((SppNode) target.value);
					node.listLink = target;
					// A growth node keeps its own square; any other node takes its target's
					// square.
					node.nearLeft = node.isGrowthPosition()
						 ? node.square : ((SppNode) target.value).square;
				}
			}
		}
	}
	
	/**
	 * Sets each forward edge's direction bit on every Ply in its path, for plies 0 through
	 * table.count inclusive. It then runs a cumulative OR down each slot's backward chain, so
	 * every suffix ends up holding its own bits plus all earlier ones: {1}, {4}, {2} become {1},
	 * {1,4}, {1,2,4}.
	 */
	public final void propagateFlags(LevelTable table) {
		for (int ply = 0; ply <= table.count; ply++) {
			OutEdge edge = table.forwardEdges[ply];
			Ply link;
			for (int i = 0; i < edge.path.length 
						&& (link = edge.path[i]) != null; i++) {
				link.suffix.set(edge.directionCode);
			}
		}
		for (int lvl = 0; lvl <= 1; lvl++) {
			for (int sq = 0; sq <= 15; sq++) {
				Ply last = ((SppNode) setup.squares[lvl][sq].getFirstNode().value).backwardEdges;
				BitSet192 map = last.suffix;
				long low  = map.lowWord.bits;
				long mid  = map.midWord.bits;
				long high = map.highWord.bits;
				while (last.next != null) {
					last = last.next;
					map = last.suffix;
					map.lowWord.bits  |= low;
					map.midWord.bits  |= mid;
					map.highWord.bits |= high;
					low  = map.lowWord.bits;
					mid  = map.midWord.bits;
					high = map.highWord.bits;
				}
			}
		}
	}

}
