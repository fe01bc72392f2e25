/*
 * Derives per-node candidate masks for the lines held in the position's slots, one side at a time,
 * and stores them at index 0, 1 or 2 of each Spp's ats0, ats1 and ats2 holders together with a
 * bucket in vCount. For each line, a first walk builds index 1 from index 0 and, when the side's
 * count exceeds 1, a second walk builds index 2 from index 1, so the two walks must run in that
 * order. Each walk pairs an anchor node with the next node that has weight, collects ray bits from
 * both ends, and keeps a bit only while the AttackPosition evaluation with that bit pinned stays
 * above a threshold. The three running masks are instance state: they are refreshed per line and
 * rewritten after each pair of the first walk. The instance is therefore not reentrant. pickLevel
 * and hasBridge turn a node's ats1 masks into its bucket.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.bits.mutable.MutableLong;
import ch.alnono.commons.pieces.MoveDescriptor;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.Line;

/**
 * Computes candidate masks for the nodes of each line and stores them in the ats0, ats1 and ats2
 * fields of {@link Spp}, together with the bucket in vCount.
 */
public final class MaskPropagator {
	/** Running left mask passed to the board evaluation; cleared at blocked nodes. */
	private final MutableLong leftMask2 = new MutableLong(0L);
	/** Running right mask passed to the board evaluation. */
	private final MutableLong rightMask = new MutableLong(0L);
	/** Running upper mask passed to the board evaluation. */
	private final MutableLong upperMask = new MutableLong(0L);

	/**
	 * Supplies the per-side counts, the slot lines, the per-side generators and the context
	 * indices read throughout.
	 */
	private final Position tables;
	/**
	 * Classifier whose pickBucket maps a side or level plus a count or iffMax to a bucket index;
	 * it is also used to seed vCount.
	 */
	private final Classifier leftMask;

	/**
	 * Keeps both references as given; nothing is computed until propagateMasks runs.
	 */
	public MaskPropagator(final Position tables, final Classifier leftMask) {
		this.tables = tables;
		this.leftMask = leftMask;
	}

	/** Populates masks for every populated slot, both sides. */
	public final void propagateMasks() {
		for (int side = 0; side <= 1; ++side) {
			final int sideCount;
			// count is reused below both to gate the second walk and to decide whether index 2 is
			// seeded.
			final int count = sideCount = this.tables.counts[side];
			if (sideCount <= 0) {
				continue;
			}
			for (int t = 1; t <= 15; ++t) {
				// Slots 6 and 7 are never visited by this method.
				if (t == 6 || t == 7) {
					continue;
				}
				final Line ll = this.tables.slots[side][t];
				// A line whose first and second links coincide has no nodes to walk.
				if (ll.getFirst() == ll.getSecond()) {
					continue;
				}
				final int pt;
				// Piece type 5 is skipped entirely; type 6 is skipped only after the head seeding
				// below.
				if ((pt = Encoding.pieceTypes[ll.getLow()]) == 5) {
					continue;
				}
				Link nd = ll.getFirst();
				// Slots 8..15 first seed the head node and its successor with a single-bit mask
				// when the second node lies on this side's half, then start the walk from the marker
				// (the promotion node) instead of getFirst().
				if (t >= 8) {
					// The seed applies only when the side bits equal the side mask of the head's
					// successor square.
					if (Geometry.sideBits[side] == BoardTables.sideMasks[((Spp) ll.getFirst().next().value).gIndex]) {
						final int level = this.leftMask.pickBucket(side, this.tables.counts[side]);
						// The seed is a single bit: the head's gIndex shifted by the side offset,
						// for example gIndex 4 with offset 8 gives bit 12.
						final long mask = 1L << (((Spp) nd.value).gIndex + Geometry.sideOffsets[side]);
						((Spp) nd.value).ats0.values[0].value = mask;
						((Spp) nd.value).ats2.values[0].value = mask;
						((Spp) nd.value).vCount = level;
						((Spp) nd.next().value).ats1.values[0].value = mask;
						((Spp) nd.value).ats0.values[1].value = mask;
						((Spp) nd.value).ats2.values[1].value = mask;
						((Spp) nd.next().value).ats1.values[1].value = mask;
						((Spp) nd.next().value).vCount = level;
						// Index 2 is seeded only when a second walk will read it.
						if (count > 1) {
							((Spp) nd.value).ats0.values[2].value = mask;
							((Spp) nd.value).ats2.values[2].value = mask;
							((Spp) nd.next().value).ats1.values[2].value = mask;
						}
					}
					// Type 6 lines get only the seed, with no walk.
					if (pt == 6) {
						continue;
					}
					nd = ll.marker;
				}
				// One AttackPosition per piece type serves every evaluation of this line.
				final AttackPosition bb = this.tables.generators[side].boards[pt];
				// The running masks start from the classifier's file, edge and flag masks at the
				// start node's square.
				this.leftMask2.value = bb.classifier.getFileMasks()[((Spp) nd.value).gIndex];
				this.rightMask.value = bb.classifier.getEdgeMasks()[((Spp) nd.value).gIndex];
				this.upperMask.value = bb.classifier.getFlagMasks()[((Spp) nd.value).gIndex];
				Link cl0 = nd;
				Link cl2 = nd;
				// cl2 is the anchor (the last processed node) and cl3 is the node under test; cl0
				// is never read.
				Link cl3 = cl0.next();
				Spp orphan = null;
				while (cl3 != null) {
					final int flags;
					// A node with either of the 0x6 flag bits set ends the current stretch. The
					// node after it becomes the new anchor, the walk resumes two links later, and
					// all running state is cleared.
					if (((flags = ((Spp) cl3.value).flags) & 0x6) != 0x0) {
						cl2 = cl3.next();
						cl3 = cl3.next().next();
						this.leftMask2.value = 0L;
						this.rightMask.value = 0L;
						this.upperMask.value = 0L;
						orphan = null;
					} else if (((Spp) cl3.value).iffMax == 0) {
						if (orphan == null) {
							orphan = (Spp) cl3.value;
						}
						cl3 = cl3.next();
					} else {
						// p1 is the immediate predecessor only when it has zero weight, and it can
						// then add its square to the far end's set.
						Spp p1 = (Spp) cl3.previous().value;
						if (p1.iffMax != 0) {
							p1 = null;
						}
						final boolean cond0 = Move.isPassable(cl3, ll, this.tables);
						final boolean cond2 = ll.getHigh() < 0;
						final Spp spp = orphan;
						final boolean cond3 = cond0;
						final boolean cond4 = cond2;
						final AttackPosition b2 = bb;
						final Link cl4 = cl3;
						final Link ll2 = cl2;
						final MaskPropagator gp = this;
						final Spp this22 = (Spp) ll2.value;
						final Spp cellRef1 = (Spp) cl4.value;
						// Without a chain, both the pinned bits and the prior bits are zero.
						final long pinned1 = (this22.chain == null) ? 0L : this22.chain.history.getSumBits();
						final long flag2 = (this22.chain == null) ? 0L : this22.chain.history.getPriorBits();
						// The path weight covers the anchor and every node before cellRef1, which
						// excludes cellRef1's own weight.
						final int m_pathSpp1 = sumWeights(ll2, cellRef1);
						long mvSet = this22.ats0.values[0].value;
						// The orphan's square counts only if it lies on ray 1 from the anchor.
						if (spp != null) {
							mvSet |= (1L << spp.gIndex) & BoardTables.rayMasks[this22.gIndex][1];
						}
						long cand1 = 0L;
						if (mvSet != 0L) {
							int stop1 = 0;
							int s1 = 1;
							// Rays 1 to 7 are tried in order, taking the highest bit of each ray's
							// intersection. Setting s1 to 100 makes the orphan fallback the last
							// iteration.
							while (s1 <= 7) {
								long keep;
								if ((keep = (mvSet & BoardTables.rayMasks[this22.gIndex][s1])) == 0L && s1 > 1
										&& spp != null) {
									keep = 1L << spp.gIndex;
									s1 = 100;
								}
								if (keep != 0L) {
									final int bit = BoardTables.highestBit(keep);
									// The first bit whose pinning fails to raise the evaluation
									// above path weight plus one ends the scan. With weight 2, a
									// result of 4 keeps the bit, while a result of 3 stops the
									// loop.
									if (b2.evaluate(this22.gIndex, cellRef1.gIndex,
											pinned1 | (1L << bit), cond3, cond4, flag2, gp.leftMask2.value,
											gp.rightMask.value, gp.upperMask.value,
											m_pathSpp1) <= m_pathSpp1 + 1) {
										break;
									}
									cand1 |= 1L << bit;
									// On ray 1, a legal two-step route from the anchor through the
									// square mirrored across the anchor blocks storing cand1,
									// although cand1 still feeds ats2.
									if (s1 == 1) {
										// the first step is not stored when a two-step detour through the mirrored square exists
										final int delta = this22.gIndex - bit;
										if ((1L << this22.gIndex & MoveDescriptor.filterFor(delta).bits) != 0L) {
											final int middle = this22.gIndex + delta;
											Edge cutE1;
											Edge cutE2;
											if ((cutE1 = b2.edges[this22.gIndex][middle]) != null
													&& (b2.legalMasks[this22.gIndex] & (1L << cutE1.bit)) != 0L
													&& (cutE2 = b2.edges[middle][cellRef1.gIndex]) != null
													&& (b2.legalMasks[middle] & (1L << cutE2.bit)) != 0L) {
												stop1 = 1;
											}
										}
									}
								}
								++s1;
							}
							// ats0[1] is only written when mvSet is non-zero and no such route was
							// found; otherwise its previous value stays.
							if (stop1 == 0) {
								this22.ats0.values[1].value = cand1;
							}
						}
						// The far end uses the same scan on its ats1 masks, with p1 in the
						// orphan's role and no mirror check.
						long mvSet2 = cellRef1.ats1.values[0].value;
						if (p1 != null) {
							mvSet2 |= BoardTables.rayMasks[cellRef1.gIndex][1]
									& (1L << p1.gIndex);
						}
						long cand2 = 0L;
						if (mvSet2 != 0L) {
							int s2 = 1;
							while (s2 <= 7) {
								long keep2;
								if ((keep2 = (mvSet2 & BoardTables.rayMasks[cellRef1.gIndex][s2])) == 0L && s2 > 1
										&& p1 != null) {
									keep2 = 1L << p1.gIndex;
									s2 = 100;
								}
								if (keep2 != 0L) {
									final int bit = BoardTables.highestBit(keep2);
									if (b2.evaluate(this22.gIndex, cellRef1.gIndex,
											pinned1 | (1L << bit), cond3, cond4, flag2, gp.leftMask2.value,
											gp.rightMask.value, gp.upperMask.value,
											m_pathSpp1) <= m_pathSpp1 + 1) {
										break;
									}
									cand2 |= 1L << bit;
								}
								++s2;
							}
							cellRef1.ats1.values[1].value = cand2;
							// In the first walk, vCount is reassigned only when the node's level
							// count is exactly 1.
							if (gp.tables.counts[cellRef1.level] == 1) {
								cellRef1.vCount = gp.pickLevel(ll2, cellRef1, b2, m_pathSpp1);
							}
						}
						// This ORs the index-0 ats2 masks of the anchor and every node up to, but
						// not including, cellRef1.
						long tsMask1 = 0L;
						Link tc1 = ll2;
						while (tc1.value != cellRef1) {
							tsMask1 |= ((Spp) tc1.value).ats2.values[0].value;
							tc1 = tc1.next();
						}
						// fa holds the bits gathered along the stretch that neither end scan
						// already accepted.
						final long fa = tsMask1 & ~(cand2 | cand1);
						long extra = 0L;
						if (fa != 0L) {
							// next0 is used only when cellRef1 has a huge iffMax, flag bit 0x2
							// clear and no chain, and the following node is unbounded with a
							// chain.
							final Spp next0 = cellRef1.iffMax >= 2147483547 && (cellRef1.flags & 0x2) == 0x0
									&& cellRef1.chain == null && cl4.next() != null
									&& ((Spp) cl4.next().value).isUnbounded()
									&& ((Spp) cl4.next().value).chain != null ? (Spp) cl4.next().value : null;
							final int high = BoardTables.highestBit(fa);
							final int weight = cellRef1.sppCount;
							// The loop visits each set bit of fa between its lowest and highest
							// bit.
							for (int sv = BoardTables.lowestBit(fa); sv <= high; ++sv) {
								if ((fa & 1L << sv) != 0L) {
									if (next0 != null) {
										// With next0, a bit is kept only if it raises the
										// anchor-to-next0 cost past path plus weight plus one,
										// while the cellRef1-to-next0 cost stays exactly the
										// weight.
										if (b2.evaluate(this22.gIndex, next0.gIndex, 1L << sv & ~(1L << next0.gIndex),
												cond3, cond4, 0L, m_pathSpp1 + weight) > m_pathSpp1 + weight + 1
												&& b2.evaluate(cellRef1.gIndex, next0.gIndex, 1L << sv,
														cl4.next().next() == null && cond4, cond4, 0L, weight) == weight) {
											extra |= 1L << sv;
										}
									} else if (b2.evaluate(this22.gIndex, cellRef1.gIndex, pinned1 | (1L << sv),
											cond3, cond4, flag2, m_pathSpp1) > m_pathSpp1 + 1) {
										extra |= 1L << sv;
									}
								}
							}
						}
						// The union becomes the anchor's index-1 ats2 mask, which the second walk
						// reads through pickBucket.
						this22.ats2.values[1].value = cand1 | cand2 | extra;
						// Only a pair with path weight 1 passes attack information forward; any
						// other weight clears the left and right masks and leaves upperMask as it
						// is.
						if (m_pathSpp1 == 1) {
							final Edge gp2E = b2.edges[this22.gIndex][cellRef1.gIndex];
							// A blockMasks entry of -1 means the edge slot is not filled yet, so
							// computeAttacks runs before secondMasks is read.
							if (b2.blockMasks[gp2E.slot] == -1L) {
								b2.computeAttacks(gp2E);
							}
							final long badFile1 = b2.secondMasks[gp2E.slot];
							// upperMask only accumulates here and is cleared only at flagged nodes
							// or when a new line starts.
							gp.upperMask.value |= badFile1;
							// Piece levels 3 and 4 rebuild the left and right masks from the
							// edge's block and first masks, plus the old masks limited to the
							// target square's occupancy.
							if (b2.piece.level == 3 || b2.piece.level == 4) {
								final long badFileMask1 = b2.blockMasks[gp2E.slot];
								final long highKeep1 = b2.firstMasks[gp2E.slot];
								final long lowLeft1 = b2.classifier.getOccupancy()[gp2E.toIndex]
										& gp.leftMask2.value;
								final long midKeep1 = b2.classifier.getOccupancy()[gp2E.toIndex]
										& gp.rightMask.value;
								gp.leftMask2.value = (badFileMask1 | lowLeft1);
								gp.rightMask.value = (highKeep1 | midKeep1);
							} else {
								gp.leftMask2.value = 0L;
								gp.rightMask.value = 0L;
							}
						} else {
							gp.leftMask2.value = 0L;
							gp.rightMask.value = 0L;
						}
						orphan = null;
						// The tested node becomes the anchor, so consecutive weighted nodes are
						// processed as overlapping pairs.
						cl2 = cl3;
						cl3 = cl3.next();
					}
				}
				// The second walk builds index 2 from index 1 and uses the bucket, not zero
				// weight, to pick orphan nodes.
				if (count > 1) {
					Link cl5 = nd;
					Link anchor = nd;
					Link cursor = cl5.next();
					Spp orphan2 = null;
					while (cursor != null) {
						final int flags2;
						if (((flags2 = ((Spp) cursor.value).flags) & 0x6) != 0x0) {
							anchor = cursor.next();
							cursor = cursor.next().next();
							orphan2 = null;
						} else if (this.leftMask.pickBucket(side, ((Spp) cursor.value).iffMax) <= 1) {
							if (orphan2 == null) {
								orphan2 = (Spp) cursor.value;
							}
							cursor = cursor.next();
						} else {
							final boolean cond5 = Move.isPassable(cursor, ll, this.tables);
							final boolean cond6 = ll.getHigh() < 0;
							Spp p2 = null;
							if (this.leftMask.pickBucket(side, ((Spp) cursor.previous().value).iffMax) <= 1) {
								p2 = (Spp) cursor.previous().value;
							}
							final Spp spp2 = orphan2;
							final Spp next = p2;
							final boolean cond7 = cond6;
							final boolean cond8 = cond5;
							final AttackPosition b3 = bb;
							final Link cl6 = cursor;
							final Link cl7 = anchor;
							final MaskPropagator gp2 = this;
							final Spp this23 = (Spp) cl7.value;
							final Spp cellRef2 = (Spp) cl6.value;
							final int m_pathSpp2 = sumWeights(cl7, cellRef2);
							long mvSet2 = this23.ats0.values[1].value;
							if (spp2 != null) {
								mvSet2 |= (1L << spp2.gIndex) & BoardTables.rayMasks[this23.gIndex][1];
							}
							// fields raises the threshold by the anchor level's count, so with
							// path weight 3 and a count of 2, a bit is kept only while the
							// evaluation exceeds 5.
							final int fields = m_pathSpp2 + gp2.tables.counts[this23.level];
							long cand3 = 0L;
							final long pinned2 = (this23.chain == null) ? 0L
									: this23.chain.history.getSumBits();
							final long flag3 = (this23.chain == null) ? 0L
									: this23.chain.history.getPriorBits();
							if (mvSet2 != 0L) {
								long stepGuard = 0L;
								// four fixed start configurations may add one extra square to the evaluation
								if ((this23.gIndex == 2 && this23.fIndex == 2 && this23.level == 0)
										|| (this23.gIndex == 58 && this23.fIndex == 3 && this23.level == 0)
										|| (this23.gIndex == 5 && this23.fIndex == 2 && this23.level == 1)
										|| (this23.gIndex == 61 && this23.fIndex == 3 && this23.level == 1)) {
									final Link ll3 = cl7;
									final MaskPropagator gp3 = gp2;
									int di = -1;
									// The guard is considered only when the anchor is the second
									// node of its list, so ll3.previous() is the head.
									if (ll3.previous() != null && ll3.previous().previous() == null) {
										final Spp this25 = (Spp) ll3.value;
										if (this25.gIndex == 2 && this25.fIndex == 2
												&& this25.level == 0) {
											if (((((Spp) ll3.previous().value).ats2.values[2].value)
													& 0x2L) != 0x0) {
												Line bl1;
												if ((bl1 = gp3.tables.slots[0][8]).getFirst()
														.next() == bl1.getSecond()
														&& ((Spp) bl1.getSecond().value).gIndex == 3
														&& bl1.getHigh() < 0) {
													di = 3;
												}
											}
										} else if (this25.gIndex == 58 && this25.fIndex == 3
												&& this25.level == 0) {
											if (((((Spp) ll3.previous().value).ats2.values[2].value)
													& 0x200000000000000L) != 0x0) {
												Line bl1;
												if ((bl1 = gp3.tables.slots[0][15]).getFirst()
														.next() == bl1.getSecond()
														&& ((Spp) bl1.getSecond().value).gIndex == 59
														&& bl1.getHigh() < 0) {
													di = 59;
												}
											}
										} else if (this25.gIndex == 5 && this25.fIndex == 2
												&& this25.level == 1) {
											if (((((Spp) ll3.previous().value).ats2.values[2].value)
													& 0x40L) != 0x0) {
												Line bl1;
												if ((bl1 = gp3.tables.slots[1][8]).getFirst()
														.next() == bl1.getSecond()
														&& ((Spp) bl1.getSecond().value).gIndex == 4
														&& bl1.getHigh() < 0) {
													di = 4;
												}
											}
										} else if (this25.gIndex == 61 && this25.fIndex == 3
												&& this25.level == 1) {
											if (((((Spp) ll3.previous().value).ats2.values[2].value)
													& 0x4000000000000000L) != 0x0) {
												Line bl1;
												if ((bl1 = gp3.tables.slots[1][15]).getFirst()
														.next() == bl1.getSecond()
														&& ((Spp) bl1.getSecond().value).gIndex == 60
														&& bl1.getHigh() < 0) {
													di = 60;
												}
											}
										}
									}
									// di stays -1 unless the anchor matches a configuration, the
									// head's ats2[2] has that configuration's bit, and the named
									// slot line fits; only then is one extra bit pinned in every
									// evaluation of this scan.
									if (di != -1) {
										stepGuard = 1L << di;
									}
								}
								int s3 = 1;
								while (s3 <= 7) {
									long keep3;
									if ((keep3 = (mvSet2
											& BoardTables.rayMasks[this23.gIndex][s3])) == 0L && s3 > 1
											&& spp2 != null) {
										keep3 = 1L << spp2.gIndex;
										s3 = 100;
									}
									if (keep3 != 0L) {
										final int bit = BoardTables.highestBit(keep3);
										if (b3.evaluate(this23.gIndex, cellRef2.gIndex,
												pinned2 | stepGuard | (1L << bit), cond8, cond7, flag3,
												m_pathSpp2) <= fields) {
											break;
										}
										cand3 |= 1L << bit;
										// The ray-1 result is stored only for an anchor that heads
										// its list.
										if (s3 == 1 && cl7.previous() == null) {
											// the mask is kept only if no other ray from the start square does better
											int found = 0;
											search:
											for (int s4 = 0; s4 < b3.piece.moves.length; ++s4) {
												final MoveDescriptor off2 = b3.piece.moves[s4];
												if (this23.gIndex + off2.squareDelta != bit) {
													int aim1 = this23.gIndex;
													int loop1 = 1;
													while (loop1 <= 7 && (off2.sideFilter.bits & (1L << aim1)) != 0L) {
														final int s5 = aim1 + off2.squareDelta;
														Edge e1;
														// Each step needs a legal edge from the anchor
														// square to the stepped square; otherwise that move
														// is abandoned.
														if ((e1 = b3.edges[this23.gIndex][s5]) == null
																|| (b3.legalMasks[this23.gIndex]
																		& (1L << e1.bit)) == 0L) {
															break;
														}
														// The test uses the path weight minus one from the
														// stepped square and needs a strict undercut of
														// fields.
														if (b3.evaluate(s5, cellRef2.gIndex,
																pinned2 | stepGuard, false, false, flag3,
																m_pathSpp2 - 1) < fields) {
															found = 1;
															break search;
														}
														aim1 = s5;
														++loop1;
													}
												}
											}
											// If any move reaches cellRef2 more cheaply, ats0[2]
											// is left unchanged.
											if (found == 0) {
												this23.ats0.values[2].value = cand3;
											}
										}
									}
									++s3;
								}
							}
							// The far-end scan starts from cellRef2's index-1 ats1 mask, adding
							// the bucket-0 or bucket-1 predecessor square on ray 1.
							long cand4 = cellRef2.ats1.values[1].value;
							if (next != null) {
								cand4 |= BoardTables.rayMasks[cellRef2.gIndex][1]
										& (1L << next.gIndex);
							}
							long mvSet3 = 0L;
							if (cand4 != 0L) {
								int s5 = 1;
								while (s5 <= 7) {
									long keep4;
									if ((keep4 = (cand4
											& BoardTables.rayMasks[cellRef2.gIndex][s5])) == 0L && s5 > 1
											&& next != null) {
										keep4 = 1L << next.gIndex;
										s5 = 100;
									}
									if (keep4 != 0L) {
										final int bit = BoardTables.highestBit(keep4);
										if (b3.evaluate(this23.gIndex, cellRef2.gIndex,
												pinned2 | (1L << bit), cond8, cond7, flag3,
												m_pathSpp2) <= fields) {
											break;
										}
										mvSet3 |= 1L << bit;
									}
									++s5;
								}
								cellRef2.ats1.values[2].value = mvSet3;
								// Unlike the first walk, vCount is reassigned whenever cand4 is
								// non-zero.
								cellRef2.vCount = gp2.pickLevel(cl7, cellRef2, b3, m_pathSpp2);
							}
							long tsMask2 = 0L;
							Link tc2 = cl7;
							while (tc2 != cl6) {
								// Each node contributes the ats2 entry selected by its own bucket,
								// using the node's level rather than the side.
								tsMask2 |= ((Spp) tc2.value).ats2.values[gp2.leftMask
										.pickBucket(((Spp) tc2.value).level, ((Spp) tc2.value).iffMax)].value;
								tc2 = tc2.next();
							}
							// As in the first walk, only bits missing from both end scans are
							// tested one by one against fields.
							final long fa2 = tsMask2 & ~(mvSet3 | cand3);
							long extra2 = 0L;
							if (fa2 != 0L) {
								final int high2 = BoardTables.highestBit(fa2);
								for (int sj2 = BoardTables.lowestBit(fa2); sj2 <= high2; ++sj2) {
									if ((fa2 & (1L << sj2)) != 0L
											&& b3.evaluate(this23.gIndex, cellRef2.gIndex,
													pinned2 | (1L << sj2), cond8, cond7, flag3, m_pathSpp2) > fields) {
										extra2 |= 1L << sj2;
									}
								}
							}
							// The anchor's ats2[2] receives the union, which overwrites any seeded
							// value.
							this23.ats2.values[2].value = mvSet3 | cand3 | extra2;
							orphan2 = null;
							anchor = cursor;
							cursor = cursor.next();
						}
					}
				}
			}
		}
	}

	/** Returns the bucket (0, 1 or 2) for the node, based on its ats1 masks. */
	private int pickLevel(final Link ll, final Spp master, final AttackPosition bb, final int m_pathSize) {
		// A node with no index-1 ats1 bits always lands in bucket 0.
		if (master.ats1.values[1].value == 0L) {
			return 0;
		}
		int md;
		// md is the highest ats1[1] bit on the node's ray edges; a result of 0 also gives bucket
		// 0.
		if ((md = BoardTables.highestBit(BoardTables.rayEdges[master.gIndex] & master.ats1.values[1].value)) == 0) {
			return 0;
		}
		int depth = 1;
		// Depth 2 means the same square also survived the index-2 scan.
		if ((master.ats1.values[2].value & 1L << md) != 0x0) {
			depth = 2;
		}
		// A depth-2 node without an hIndex is graded by one evaluation: with path 3 and a level
		// count of 2, a result of 6 gives 2, 5 gives 1, and 4 gives 0.
		if (depth == 2 && master.hIndex < 0) {
			if (this.hasBridge(((Spp) ll.value).gIndex, master, bb, md) == 1) {
				return 0;
			}
			final long pinned = (((Spp) ll.value).chain == null) ? 0L
					: ((Spp) ll.value).chain.history.getSumBits();
			final long flag = (((Spp) ll.value).chain == null) ? 0L
					: ((Spp) ll.value).chain.history.getPriorBits();
			final int r0;
			if ((r0 = bb.evaluate(((Spp) ll.value).gIndex, master.gIndex, pinned | (1L << md), false, false,
					flag, m_pathSize)) > m_pathSize + this.tables.counts[master.level]) {
				return 2;
			}
			if (r0 > m_pathSize + 1) {
				return 1;
			}
			return 0;
		} else {
			if (this.hasBridge(((Spp) ll.value).gIndex, master, bb, md) == 1) {
				return 0;
			}
			// Outside depth 2, only piece level 2 is checked with an evaluation; any other level
			// yields 1 once no bridge exists.
			if (bb.piece.level == 2) {
				final long pinned = (((Spp) ll.value).chain == null) ? 0L
						: ((Spp) ll.value).chain.history.getSumBits();
				final long flag = (((Spp) ll.value).chain == null) ? 0L
						: ((Spp) ll.value).chain.history.getPriorBits();
				if (bb.evaluate(((Spp) ll.value).gIndex, master.gIndex, pinned | (1L << md), false, false,
						flag, m_pathSize) > m_pathSize + 1) {
					return 1;
				}
				return 0;
			} else {
				return 1;
			}
		}
	}

	/** Returns 1 if a legal two-step route through the mirrored square reaches the node, else 0. */
	private int hasBridge(final int fookIdx, final Spp master, final AttackPosition bb, final int md) {
		// A node with an hIndex is never bridged if its row's context bit is set, or if that row
		// has at most one count and an empty slot line.
		if (master.hIndex >= 0) {
			final int ptRow = Indexes.rowOf[master.level];
			if ((this.tables.context.indices[ptRow] & 1 << master.hIndex) != 0x0) {
				return 0;
			}
			final Line ll;
			if (this.tables.counts[ptRow] <= 1
					&& (ll = this.tables.slots[ptRow][master.hIndex]).getFirst() == ll.getSecond()) {
				return 0;
			}
		}
		// The bridge square is md mirrored across the node's square, so for gIndex 20 and md 12
		// the delta is 8 and the bridge is 28.
		final int delta = master.gIndex - md;
		// The move filter for the delta must admit the node's own square before the bridge square
		// is used.
		if ((1L << master.gIndex & MoveDescriptor.filterFor(delta).bits) != 0L) {
			final int bridgeIdx = master.gIndex + delta;
			Edge ee1;
			Edge ee2;
			// Both hops, from the start square to the bridge and from the bridge to the node, need
			// an existing edge whose bit is set in the source's legal mask.
			if ((ee1 = bb.edges[fookIdx][bridgeIdx]) != null
					&& (bb.legalMasks[fookIdx] & (1L << ee1.bit)) != 0L
					&& (ee2 = bb.edges[bridgeIdx][master.gIndex]) != null
					&& (bb.legalMasks[bridgeIdx] & (1L << ee2.bit)) != 0L) {
				return 1;
			}
		}
		return 0;
	}

	/** Sums the node weights from {@code from} up to, but not including, the node holding {@code unbounded}. */
	private static int sumWeights(final Link from, final Spp unbounded) {
		// If the target directly follows, the result is just the start node's weight, which
		// matches what the loop would return.
		if (from.next().value == unbounded) {
			return ((Spp) from.value).sppCount;
		}
		int sum = 0;
		Link step = from;
		// The target must be reachable through next(). For weights 2, 3 and 1 before it, the sum
		// is 6.
		while (step.value != unbounded) {
			sum += ((Spp) step.value).sppCount;
			step = step.next();
		}
		return sum;
	}
}
