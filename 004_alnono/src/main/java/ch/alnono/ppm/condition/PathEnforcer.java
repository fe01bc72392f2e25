/*
 * Merges the paths enforced for one level onto the matching paths of a strategy table and returns
 * a bit mask of the victim indices those enforced paths capture. apply walks the 16 slots of the
 * level's condition set and checks each enforced node s against the strategy node t in the same
 * level and slot. It then copies s's capture tag onto t and patches the capturing node in row
 * RowMap.rows[level] so its path reaches the capture square. mergeCaptures copies s's capture
 * steps into t, and markCapture closes each victim on its capture square with the capturer's kind
 * as its tag. Any inconsistency throws IllegalStateException, and slots handled before it have
 * already been changed in place.
 */
package ch.alnono.ppm.condition;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.game.state.Line;
import ch.alnono.game.state.Searcher;
import ch.alnono.solver.engine.core.step.PathStep;
import ch.alnono.cache.paging.PathScore;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.solver.engine.ppm.search.CaptureInfo;
import ch.alnono.solver.engine.ppm.search.Context;
import ch.alnono.solver.engine.ppm.table.PathTable;

/**
 * An enforcer merges the enforced condition-paths of a level onto the
 * matching paths of the strategy.
 */
public class PathEnforcer {
	/**
	 * Indexed by level; a null entry means nothing is enforced at that level.
	 */
	private final PpmConditionSet[] conditions;
	/**
	 * Its nodes are changed in place by apply, mergeCaptures and markCapture.
	 */
	private final PathTable strategy;
	/**
	 * Only read for the line of the capturing row when an enforced node's kind is 8 or more.
	 */
	private final Searcher context;

	public PathEnforcer (PpmConditionSet[] conditions, Searcher context, PathTable strategy) {
		this.conditions = conditions;
		this.context = context;
		this.strategy = strategy;
	}

	/**
	 * Returns a bit mask of the manTypes that the enforced paths of the level capture.
	 */
	public final long apply (int level, Context ctx) {
		// Bit vmt is set for each enforced step with a non-negative vmt; e.g. steps with vmt 3 and
		// 9 give 8 | 512 = 0x208.
		long cmask = 0L;
		if (conditions[level] != null) { //or else, no conditions at that level
			// kind is the row in which capturers and victims of this level are looked up.
			int kind = RowMap.rows[level];
			for (int vmt=0; vmt <= 15; vmt++) {
				SearchNode s;
				if ((s=conditions[level].squares[vmt]) != null) {

					for (Node l=s.graph.head; l != null; l = l.getNext()) {
						if (((PathStep) l.item).vmt >= 0) {
							cmask |= 1 << ((PathStep) l.item).vmt;
						}
					}

					SearchNode t;

					// t is dereferenced unchecked, so every slot with an enforced node needs a
					// strategy node too.
					t = strategy.nodes[level][vmt];
					// A marked (immobile) strategy path only accepts an enforced path that is
					// marked as well.
					if (t.marked && !s.marked) {
						throw new IllegalStateException ("Enforced path has wrong immobile state: " + s);
					}
					if (t.closed && s.closed) {
						if (((PathStep) t.graph.tail.item).sq != ((PathStep) s.graph.tail.item).sq) {
							throw new IllegalStateException (
									"Both enforced and strategyPath are not reachedFinalSquare but have different last squares: " +
											t + ", " + s);
						}

					}
					// Tag -1 means not captured, -2 or a manType means captured; both nodes must
					// agree on captured or not, while a differing capturer is overwritten from s.
					if ((t.tag == -2 || t.tag >= 0) && s.tag == -1) {
						throw new IllegalStateException ("Enforced path has wrong capturedByManType state: " + s);
					}
					if ((s.tag == -2 || s.tag >= 0) && t.tag == -1) {
						throw new IllegalStateException ("Enforced path has wrong capturedByManType state: " + s);
					}
					int npi;
					// The table combines both indices into npi; the value -3 marks a pair that
					// cannot be merged.
					if ((npi=SymbolInfo.adjacency [t.index][s.index]) == -3) {
						throw new IllegalStateException ("Incompatible superManType combination for enforced path and real path: " +
								s + ". " + t);
					} else {
						t.tag = s.tag;
						int sq = ((PathStep) s.graph.tail.item).sq;
						if (t.tag >= 0) {
							// The capturer is row kind's node for manType t.tag; its last step
							// must not hold a different victim, and a marked capturer may not
							// capture.
							SearchNode capturer = strategy.nodes[kind][t.tag];
							if (((PathStep) capturer.graph.tail.item).vmt >= 0 && ((PathStep) capturer.graph.tail.item).vmt != vmt) {
								throw new IllegalStateException (
										"Not allowed to define more than one capture by a mantype for the moment (unsupported): " + capturer +
												". Additional capture of mt: " + s.tag);
							}
							if (capturer.marked) {
								throw new IllegalStateException ("Immobile manType may not capture: " + capturer);
							}
							Node k;
							// Scans the steps after the head for the capture square sq; k ends
							// null when none is on it.
							k = capturer.graph.head;
							while ((k=k.getNext()) != null && ((PathStep) k.item).sq != sq) ;
							if (k == null) {
								//the capturer's path does not pass the capture square yet
								if (capturer.closed) {
									// A closed capturer has its last step replaced by sq, an open
									// one calls allocateDefault with sq; either way the recomputed
									// counts must stay below 2222 and 3333.
									capturer.substitute(capturer.graph.tail, sq, vmt, 0, 0);
									capturer.countA = capturer.computeCost();
									capturer.countB = capturer.countPlaced();
									if (capturer.countA >= 2222 || capturer.countB >= 3333) {
										throw new IllegalStateException ("Invalid path enforced, not enough moves/captures: " + capturer);
									}
								} else {
									capturer.allocateDefault(sq, vmt, 0,   0);
									capturer.countA = capturer.computeCost();
									capturer.countB = capturer.countPlaced();
									if (capturer.countA >= 2222 || capturer.countB >= 3333) {
										throw new IllegalStateException ("Invalid path enforced, not enough moves/captures: " + capturer);
									}
								}
							} else {
								// When the capturer already passes sq, that step takes vmt, unless
								// it holds another victim or has vmt -1, which forbids capturing
								// there.
								if (((PathStep) k.item).vmt >= 0 && ((PathStep) k.item).vmt != vmt) {
									throw new IllegalStateException ("Capturer already has other victim on capturing square: " + capturer +
											". square: " + sq);
								}
								if (((PathStep) k.item).vmt == -1) {
									throw new IllegalStateException ("Capturer may not capture on square: " + capturer + ". square: " + sq);
								}
								((PathStep) k.item).vmt = vmt;
								capturer.countB = capturer.countPlaced();
							}
						} else if (t.tag == -2) {
							// Tag -2 has no capturer node: a closed enforced path adds victim and
							// square to ctx.captureList, an open one only marks vmt in
							// ctx.capturePath.
							if (s.closed) {
								Node cl;
								((CaptureInfo) (cl=ctx.captureList.acquire()).item).victim = vmt;
								((CaptureInfo) cl.item).square = sq;
							} else {
								ctx.capturePath.mark(vmt);
							}
						}
					}
					// If t already ends on the partner square of npi, only the index changes and
					// the last step's polarity goes from 1 to 2; otherwise t.selectIndex takes
					// npi.
					int nb = DirectionTable.entries[level][npi].partner;
					if (t.index != npi) {
						if (((PathStep) t.graph.tail.item).sq == nb) {
							//the last square is the partner: switch the index in place and flip the polarity of the last step
							t.index = npi;
							assert ((PathStep) t.graph.tail.item).polarity == 1;
							((PathStep) t.graph.tail.item).polarity = 2;
						} else  {
							t.selectIndex(npi);
						}
					}

					// Repeats the last-square check for closed pairs after the index change above.
					int ls=((PathStep) s.graph.tail.item).sq;
					int lt=((PathStep) t.graph.tail.item).sq;
					if (t.closed && s.closed) {
						if (ls != lt) {
							throw new IllegalStateException ("Incompatible enforcedPath/strategyPath last square: " +
									s + ". " + t);
						}
					}

					// Kinds below 8 merge directly; for kind 8 or more, when the capturing row has
					// a line for that kind, each enforced step is looked up along t's existing
					// path and only its victim is copied.
					if (s.kind < 8) {
						mergeCaptures (kind, s, t);
					} else {
						PathScore ss=(PathScore)s;
						PathScore ts=(PathScore)t;
						int kp=RowMap.rows[kind];
						Line openDominoStrategy=context.sides[kp].lines[ss.kind];
						Node cshead=ss.graph.head;
						Node ctrack;
						cshead = cshead.getNext();
						if (openDominoStrategy != null) {
							// In this case t must be closed, uncaptured and have an index of at
							// most 15.
							assert ts.index <= 15 && ts.closed && ts.tag == -1;
							ctrack=ts.graph.head;
							ctrack=ctrack.getNext();
							while (cshead != null) {
								while (ctrack != null && ((PathStep) ctrack.item).sq != ((PathStep) cshead.item).sq) {
									ctrack=ctrack.getNext();
								}
								// ctrack is never reset, so the enforced squares must appear in t
								// in the same order; a missing or out-of-order square throws.
								if (ctrack == null || ((PathStep) ctrack.item).sq != ((PathStep) cshead.item).sq) {
									throw new IllegalStateException (
											"Incompatible captures: " + ss + ". " + ts
									);
								}
								((PathStep) ctrack.item).vmt = ((PathStep) cshead.item).vmt;
								markCapture (kind, ss, ((PathStep) ctrack.item).vmt, ((PathStep) cshead.item).sq);
								cshead = cshead.getNext();
							}
						} else {
							mergeCaptures (kind, ss, ts);
						}
					}
					// t takes over s's closed state only now, since the checks above read t's
					// original state.
					t.countA = t.computeCost();
					t.countB = t.countPlaced();
					t.closed = s.closed;
				}
			}
		}
		return cmask;
	}

	/**
	 * Copies the capture steps of s onto t and marks the captured victims.
	 */
	private void mergeCaptures (int row, SearchNode s, SearchNode t) {
		Node cshead;
		Node hteb;
		// Each step after the head of s is placed after hteb, the last step written in t, so the
		// order of s is kept.
		cshead = s.graph.head.getNext();
		hteb = t.graph.head;
		// Recorded before any insertion: if t was a single closed step whose tail then differs
		// from its head, a step on the head square is added at the end.
		boolean lastIsLast = t.graph.size()==1 && t.closed;
		while (cshead != null && cshead.getNext() != null) {
			int vmt = ((PathStep) cshead.item).vmt;
			// A polarity-2 step must coincide with t's tail, so the victim is written there
			// instead of inserting a node.
			if (((PathStep) cshead.item).polarity == 2) {
				assert ((PathStep) t.graph.tail.item).sq == ((PathStep) cshead.item).sq;
				((PathStep) t.graph.tail.item).vmt = vmt;
				hteb = t.graph.tail;
			} else {
				hteb=t.placeNode (hteb, ((PathStep) cshead.item).sq, vmt, 0, 0, ((PathStep) cshead.item).polarity);
			}
			markCapture (row, s, vmt, ((PathStep) cshead.item).sq);
			cshead = cshead.getNext();
		}
		// The last step of s goes onto t's tail when the squares match, otherwise it is placed
		// after hteb.
		if (cshead != null && cshead.getNext() == null) {
			int vmt = ((PathStep) cshead.item).vmt;
			if (((PathStep) cshead.item).sq == ((PathStep) t.graph.tail.item).sq) {
				((PathStep) t.graph.tail.item).vmt=vmt;
			} else {
				t.placeNode(hteb, ((PathStep) cshead.item).sq, vmt, 0, 0, ((PathStep) cshead.item).polarity);
			}
			markCapture (row, s, vmt, ((PathStep) cshead.item).sq);
		}
		if (lastIsLast && ((PathStep) t.graph.tail.item).sq != ((PathStep) t.graph.head.item).sq) {
			t.allocateDefault(((PathStep) t.graph.head.item).sq, -3, 0, 0);
		}
	}

	private void markCapture (int row, SearchNode capturer, int vmt, int sq) {
		// Steps with a negative vmt carry no victim.
		if (vmt < 0) {
			return;
		}
		SearchNode victim;
		// The victim must already count as captured, by tag -2 or by this capturer's kind; tag -1
		// or another kind throws.
		if ((victim=strategy.nodes[row][vmt]).tag == -1 ||
				victim.tag >= 0 && victim.tag != capturer.kind) {
			throw new IllegalStateException (
					"Incompatible captures: " + capturer + ". " + victim);
		}
		int realEndSq;
		// A victim ending elsewhere is extended to sq with allocateDefault if open and checked
		// against the limits; a closed one throws.
		if ((realEndSq=((PathStep) victim.graph.tail.item).sq) != sq) {
			if (!victim.closed) {
				victim.allocateDefault(sq, -3, 0,   0);
				victim.countA = victim.computeCost();
				victim.countB = victim.countPlaced();
				if (victim.countA >= 2222 ||
						victim.countB >= 3333) {
					throw new IllegalStateException
							("Victimpath may not end at capture square: " + victim + ". Capturing path: " + capturer);
				}
			} else {
				throw new IllegalStateException
						("Victimpath may not end at capture square: " + victim + ". Capturing path: " + capturer);
			}
		}
		// E.g. a victim with tag -2 captured by a kind-3 node ends closed with tag 3.
		victim.closed=true;
		victim.tag = capturer.kind;
	}

}
