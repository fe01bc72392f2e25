/*
 * Pairs each line of both sides with a counterpart line on the opposite side and, where their
 * attack edges are compatible, adds ordering edges through the EdgeConstraintPropagator. For each
 * pair it compares edge masks with compareFlags and builds a graph mask from options.row and the
 * level tables. It then walks the counterpart back while the masks stay compatible, adding edges
 * for blockers met on the way and for the last step. An unplaced last vertex instead queues a
 * removal on the Frame's change list. Returns -1 for a contradiction, -2 after queuing a removal,
 * 1 if any pair set a gain, else 0.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.lists.Link;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.Tables;

public final class ExchangeEvaluator {
	private final ch.alnono.trellis.Position context;
	private final PieceAnalyzer[] boards;
	private final Position options;
	private final Frame updater;
	private final Classifier rules;
	private final EdgeConstraintPropagator propagator;

	public ExchangeEvaluator(final PieceAnalyzer[] boards, final ch.alnono.trellis.Position context,
			final Classifier rules, final EdgeConstraintPropagator propagator, final Frame updater,
			final Position options) {
		this.boards = boards;
		this.context = context;
		this.rules = rules;
		this.propagator = propagator;
		this.updater = updater;
		this.options = options;
	}

	public final int evaluate() {
		int result = 0;
		for (int side = 0; side <= 1; ++side) {
			int other;
			other = Indexes.opposite[side];
			for (int idx = 0; idx <= 15; ++idx) {
				final Line line = this.context.slots[side][idx];
				// Only lines with a counterpart index, more than one link and a step before the
				// second link whose sppCount is 1 are paired.
				if (line.getHigh() < 0 || line.getFirst() == line.getSecond()
						|| ((Spp) line.getSecond().previous().value).sppCount != 1) {
					continue;
				}
				final Line counterpart = this.context.slots[other][line.getHigh()];
				int gain = 0;
				{
					final Line src = line;
					final Line dst = counterpart;
					final Link vS = src.getSecond();
					final Link vT = vS.previous();
					// Kind 3 picks the special type table and any other kind picks the default
					// one; both are indexed by the line's low value.
					final int typeA = (((Spp) vS.value).kind == 3)
							? Encoding.specialTypes[src.getLow()]
							: Encoding.defaultTypes[src.getLow()];
					final int levelS = ((Spp) src.getFirst().value).level;
					final AttackPosition graphS = this.boards[levelS].byType[typeA];
					final Edge sS = graphS.edges[((Spp) vT.value).gIndex][((Spp) vS.value).gIndex];
					{
						if (sS != null) {
							final int levelT = Indexes.opposite[levelS];
							Link vS2, vT2;
							int typeB, t2;
							// The counterpart link at the slot of this line's first link; its
							// previous link vT2 starts the backward walk.
							vS2 = dst.findLinkByIndex(((Spp) src.getFirst().value).slot);
							vT2 = vS2.previous();
							t2 = (((Spp) vS2.value).kind == 3)
									? Encoding.specialTypes[dst.getLow()]
									: Encoding.defaultTypes[dst.getLow()];
							final AttackPosition graphT = this.boards[levelT].byType[t2];
							typeB = t2;
							long fT;
							final Edge s2S;
							check: {
								if (((Spp) vT2.value).sppCount == 1
										&& (((Spp) vS2.value).flags & 2) == 0) {
									s2S = graphT.edges[((Spp) vT2.value).gIndex][((Spp) vS2.value).gIndex];
									if (s2S == null) {
										break check;
									}
									fT = s2S.mask;
								} else {
									break check;
								}
								final long flagS = sS.mask;
								final int cmp = compareFlags(flagS, fT);
								// Goes on only when sS's mask equals or contains the counterpart
								// mask (results 3 or 2).
								if (cmp == 4 || cmp == 1) {
									break check;
								}
								// Starts from options.row and keeps only the bits also allowed by
								// both steps' buckets and both type masks.
								int threats = this.options.row
										& Tables.TABLE_LOW[levelT][this.rules.pickBucket(levelT,
												((Spp) vT2.value).iffMax)]
										& Tables.TABLE_LOW[levelS][this.rules.pickBucket(levelS,
												((Spp) vT.value).iffMax)]
										& targetTypeMasks[levelT][typeB]
										& sourceTypeMasks[levelS][typeA];
								while (true) {
									// Masked again for each step visited, so the mask only shrinks
									// as the walk moves back.
									threats &= Tables.TABLE_LOW[levelT][this.rules.pickBucket(levelT,
											((Spp) vT2.value).iffMax)];
									// A blocker on the step gets an edge with cost 2 and cause 4
									// (byRoadBlockOnDestinationSquare) toward its second link, and
									// a one-link blocker fails at index 8 or above for type 6;
									// gain is set whenever addEdge does not return -1, including
									// 0.
									if (((Spp) vT2.value).blockerIndex >= 0) {
										final Line blocker = this.context.slots[levelS][((Spp) vT2.value).blockerIndex];
										if (blocker.getFirst() == blocker.getSecond()) {
											if (((Spp) vT2.value).blockerIndex >= 8 && typeA == 6) {
												return -1;
											}
										} else if (this.propagator.addEdge(((Spp) vT.value).backwardArcs,
												((Spp) blocker.getSecond().value).forwardArcs, 2,
												threats & sourceTypeMasks[levelS][Encoding.specialTypes[blocker.getLow()]], 4, null) == -1) {
											return -1;
										} else {
											gain = 1;
										}
									}
									final Link prev = vT2;
									vT2 = vT2.previous();
									// The walk stops at the line start, at a kind-2 step, at a
									// step whose sppCount is not 1, at a missing edge or at
									// incompatible masks; each stop resets vT2 to the last step
									// accepted.
									if (vT2 == null || ((Spp) prev.value).kind == 2
											|| ((Spp) vT2.value).kind == 2
											|| ((Spp) vT2.value).sppCount != 1) {
										vT2 = prev;
										break;
									}
									final Edge g2S;
									if ((g2S = graphT.edges[((Spp) vT2.value).gIndex][((Spp) prev.value).gIndex]) == null) {
										vT2 = prev;
										break;
									}
									final int cmp2;
									// fT gathers each step's addedMask; e.g. flagS 0b0111 against
									// fT 0b0011 gives 2 and goes on, while adding 0b1000 makes
									// 0b1011, gives 4 and stops.
									if ((cmp2 = compareFlags(flagS, fT |= g2S.addedMask)) == 4
											|| cmp2 == 1) {
										vT2 = prev;
										break;
									}
								}
								// Node -1 marks an unplaced vertex that addEdge would refuse; with
								// the full row mask and a type other than 6, a removal on the
								// chain's history is queued and the scan ends with -2, and a
								// non-positive count for the level gives -1 instead.
								if (((Spp) vT2.value).forwardArcs.node == -1) {
									if (this.options.row != threats || typeB == 6) {
										break check;
									}
									final PssHistory hs = ((Spp) vT2.value).chain.history;
									final int levelC = levelT;
									if (this.context.counts[levelC] <= 0) {
										return -1;
									}
									final ChangeRecord op = this.updater.changes.nextChangeRecord();
									op.setRemove(hs, levelC, 1);
									return -2;
								} else if (this.propagator.addEdge(((Spp) vT.value).backwardArcs, ((Spp) vT2.value).forwardArcs,
										1, threats, 4, null) == -1) {
									return -1;
								} else {
									gain = 1;
								}
							}
						}
					}
				}
				result += gain;
			}
		}
		// Collapses the summed per-line gains to 1 or 0.
		return (result == 0 ? 0 : 1);
	}

	/**
	 * Indexed by level and type; type 0 stays 0 and so yields no threats, and source and target
	 * masks differ only for types 3 and 4.
	 */
	private static int[][] sourceTypeMasks, targetTypeMasks;
	static {
		sourceTypeMasks = new int[2][7];
		sourceTypeMasks[0][1] = Tables.TABLE_LOW[0][0];
		sourceTypeMasks[0][2] = Tables.TABLE_LOW[0][0];
		sourceTypeMasks[0][3] = Tables.TABLE_LOW[0][1];
		sourceTypeMasks[0][4] = Tables.TABLE_LOW[0][1];
		sourceTypeMasks[0][5] = Tables.TABLE_LOW[0][1];
		sourceTypeMasks[0][6] = 1911;
		sourceTypeMasks[1][1] = Tables.TABLE_LOW[1][0];
		sourceTypeMasks[1][2] = Tables.TABLE_LOW[1][0];
		sourceTypeMasks[1][3] = Tables.TABLE_LOW[1][1];
		sourceTypeMasks[1][4] = Tables.TABLE_LOW[1][1];
		sourceTypeMasks[1][5] = Tables.TABLE_LOW[1][1];
		sourceTypeMasks[1][6] = 1911;
		targetTypeMasks = new int[2][7];
		targetTypeMasks[0][1] = Tables.TABLE_LOW[0][0];
		targetTypeMasks[0][2] = Tables.TABLE_LOW[0][0];
		targetTypeMasks[0][3] = Tables.TABLE_LOW[0][0];
		targetTypeMasks[0][4] = Tables.TABLE_LOW[0][0];
		targetTypeMasks[0][5] = Tables.TABLE_LOW[0][1];
		targetTypeMasks[0][6] = 1911;
		targetTypeMasks[1][1] = Tables.TABLE_LOW[1][0];
		targetTypeMasks[1][2] = Tables.TABLE_LOW[1][0];
		targetTypeMasks[1][3] = Tables.TABLE_LOW[1][0];
		targetTypeMasks[1][4] = Tables.TABLE_LOW[1][0];
		targetTypeMasks[1][5] = Tables.TABLE_LOW[1][1];
		targetTypeMasks[1][6] = 1911;
	}

	// 3: equal, 1: first is a subset of second, 2: second is a subset of first, 4: neither
	private static int compareFlags(final long packedKeyA, final long packedKeyB) {
		// Example: 0b0110 against 0b1110 gives 1, and 0b1110 against 0b0110 gives 2.
		if (packedKeyA == packedKeyB) {
			return 3;
		} else if ((packedKeyA & packedKeyB) == packedKeyA) {
			return 1;
		} else if ((packedKeyA & packedKeyB) == packedKeyB) {
			return 2;
		} else {
			return 4;
		}
	}
}
