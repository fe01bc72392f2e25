/*
 * Turns one check-protection request into candidate interception squares and runs the analysis
 * once for each candidate. expand walks the sliding path from the king to the far end and tries
 * each square on it. It tests two file-indexed paths and every path node of both colours, and
 * enqueue stores each hit in the shared pending pool. Candidates of this level occupy pending from
 * readIndex up to writeIndex. Each candidate runs inside the analysis stack with a
 * CheckProtectionAddition on top of the planner's list. Node counters and move counts are rolled
 * back after each candidate, and the indices after the call.
 */
package ch.alnono.protection.plan;

import ch.alnono.chess.model.CageMasks;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.search.Position;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.analysis.frame.AnalysisStack;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;
import java.util.Arrays;

public final class CheckProtectionExpander {

	private final Position model;
	private final CheckProtectionPlanner planner;
	private final AnalysisStack ordering;
	/**
	 * A pool of requests, initially 50. Nested expand calls share it by slicing between readIndex and
	 * writeIndex, and it grows when more pending writes are needed.
	 */
	private AdditionalLandmarkSquareRequest[] pending;
	private int readIndex;
	private int writeIndex;

	public CheckProtectionExpander(Position model, AnalysisStack ordering, CheckProtectionPlanner planner) {
		this.model = model;
		this.ordering = ordering;
		this.planner = planner;
		// Every slot is filled up front, so enqueue overwrites existing objects in place instead
		// of allocating one per candidate.
		this.pending = new AdditionalLandmarkSquareRequest[50];
		for (int i = 0; i < 50; i++) {
			this.pending[i] = new AdditionalLandmarkSquareRequest();
		}
	}

	/**
	 * Empties the pool between top-level expansions; a nested expand puts back the indices it saw
	 * on entry instead of calling this.
	 */
	public final void reset() {
		this.readIndex = 0;
		this.writeIndex = 0;
	}

	public final void expand(CheckProtectionRequest request) {
		int oldReadIndex = this.readIndex;
		int oldWriteIndex = this.writeIndex;
		// Starting reads at the current write index gives this level an empty slice placed after
		// any slice the caller still holds.
		this.readIndex = this.writeIndex;
		final CheckProtectionRequest current = request;
		final CheckProtectionExpander self = this;
		CheckProtectionRequest r = request;
		// kingLevel is the far end of the path: the fixed square 2 for colour 0 or 5 for colour 1
		// when the request cage overlaps that colour's king cage, otherwise the checker's square.
		int kingLevel = (request.cage & CageMasks.kingCage[r.kingColor]) != 0
			? (r.kingColor == 0 ? 2 : 5)
			: r.checkingPss.square;
		int kingSquare = request.kingPss.square;
		// True when kingLevel is set in the straightLines mask of the king square; this choice
		// drives the length filters below.
		boolean queenCheck = (RayAttacks.straightLines[kingSquare] & 1L << kingLevel) != 0;
		int[] path = SlidingPaths.pathSquares[kingSquare][kingLevel];
		for (int p = 0; p < path.length; p++) {
			int ps = path[p];

			// The colour 0 path indexed by group8 of ps's file is queued when king and far end
			// differ in file, ps is on rank 2, the path's second node lies on rank 3, counts[0] is
			// positive, the path is unlocked, and the check is straight, the king is colour 0 or
			// the king is off rank 3.
			if (Squares.file[kingSquare] != Squares.file[kingLevel] &&
				Squares.rank[ps] == 2
				&& self.model.squares[0][Symbol.group8[Squares.file[ps]]].firstNode().next() != null &&
				Squares.rank[((SppNode)self.model.squares[0][Symbol.group8[Squares.file[ps]]].firstNode().next().value).variant] == 3 &&
				self.model.counts[0] > 0 &&
				!self.model.squares[0][Symbol.group8[Squares.file[ps]]].isLocked() &&
				(queenCheck || current.kingColor == 0 || Squares.rank[kingSquare] != 3)) {
				PathState path2 = self.model.info.pathOf(0, Symbol.group8[Squares.file[ps]]);
				self.enqueue(path2, (PssNode)path2.getFirst().value, ps);
			}

			// Mirror of the test above for colour 1, using ranks 5 and 4.
			if (Squares.file[kingSquare] != Squares.file[kingLevel] && Squares.rank[ps] == 5
				&& self.model.squares[1][Symbol.group8[Squares.file[ps]]].firstNode().next() != null &&
				Squares.rank[((SppNode)self.model.squares[1][Symbol.group8[Squares.file[ps]]].firstNode().next().value).variant] == 4 &&
				self.model.counts[1] > 0 &&
				!self.model.squares[1][Symbol.group8[Squares.file[ps]]].isLocked() &&
				(queenCheck || current.kingColor == 1 || Squares.rank[kingSquare] != 4)) {
				PathState path2 = self.model.info.pathOf(1, Symbol.group8[Squares.file[ps]]);
				self.enqueue(path2, (PssNode)path2.getFirst().value, ps);
			}

			for (int color = 0; color <= 1; color++) {
				// Bounds how many extra moves a detour through ps may cost this colour.
				int movesToCheck = self.model.counts[color];
				cages:
				for (int i = 0; i <= 15; i++) {
					// Index 0 is skipped for the king's own colour, and also whenever ps
					// neighbours the king square.
					if (i == 0 && (color == current.kingColor || (Squares.neighbourMasks[ps] & 1L << kingSquare) != 0)) {
						continue cages;
					}
					RouteNode pathHead = self.model.squares[color][i];
					int length = Symbol.lengthsB[self.model.squares[color][i].code()];
					// prefilters by path length
					if (color != current.kingColor) {
						// Opponent paths of length 2 are never tried, a king-cage request admits
						// only length 3, and length 3 is dropped for straight checks while length
						// 4 is dropped for the others.
						if (length == 2) {
							continue cages;
						}
						if (current.cage == CageMasks.kingCage[current.kingColor] && length != 3) {
							continue cages;
						}
						if (queenCheck ? length == 3 : length == 4) {
							continue cages;
						}
					} else if (current.cage == CageMasks.kingCage[current.kingColor] && length == 4
						&& self.model.config.game.rightMasks.shifts[color == 1 ? 21 : 18] == 0) {
						continue cages;
					}
					Node pssHead;
					// Indices 8 and up start at the merge node and are skipped when there is none;
					// lower indices start at the path's first node.
					if (i >= 8) {
						if (pathHead.mergeNode != null) {
							pssHead = pathHead.mergeNode;
						} else {
							continue cages;
						}
					} else {
						pssHead = pathHead.firstNode();
					}
					AttackPosition freespace = self.model.generators[color].positions[length];
					Node spp;
					// Stops before the last node, so spp is left on that node for the test after
					// the loop.
					for (spp = pssHead; spp != pathHead.lastNode(); spp = spp.next()) {
						if (((SppNode)spp.value).cookingState == null) {
							continue;
						}
						if (((SppNode)spp.value).variant == ps) {
							continue;
						}
						if (spp.previous() == null && (
							pathHead.code() == 24 ||
								pathHead.code() == 25 ||
								pathHead.code() == 30 ||
								pathHead.code() == 31)) {
							continue;
						}
						Node mspp = spp.next();
						// mspp becomes the next node after spp that has a cookingState.
						while (((SppNode)mspp.value).cookingState == null) {
							mspp = mspp.next();
						}
						final int mergeSquare = ((SppNode)mspp.value).variant;
						// Example: spp to ps costing 2 and ps to merge costing 3 give addDistance
						// 5; with a level distance of 4, freeDistance is 1, so the node is queued
						// when movesToCheck is at least 1. Flag bit 2 on either end queues it
						// regardless.
						final int addDistance = freespace.squareBuffers[((SppNode)spp.value).variant][ps] + freespace.squareBuffers[ps][mergeSquare];
						final int freeDistance = addDistance - ((SppNode)spp.value).levelDistance((SppNode)mspp.value);
						if (freeDistance <= movesToCheck || (((SppNode)spp.value).flags & 2) != 0 || (((SppNode)mspp.value).flags & 2) != 0) {
							self.enqueue(self.model.info.pathOf(color, i), ((SppNode)spp.value).cookingState, ps);
						}
					}
					// the last spp of the path
					int farthestFreeSpace;
					// The last node is priced as a round trip to ps and back when its xIndex is
					// non-negative, its promotion is 2, or it is the path's only node.
					if (((SppNode)spp.value).xIndex >= 0 || (((SppNode)spp.value).promotion == 2) || spp.previous() == null) {
						farthestFreeSpace = freespace.squareBuffers[((SppNode)spp.value).variant][ps] + freespace.squareBuffers[ps][((SppNode)spp.value).variant];
						if (farthestFreeSpace <= movesToCheck) {
							PathState path2 = self.model.info.pathOf(color, i);
							self.enqueue(path2, (PssNode)path2.getLast().value, ps);
						}

					}
				}
			}
		}

		final CheckProtectionExpander e2 = this;
		// Read once before any candidate runs, so every addition made here stores the enclosing
		// king squares plus this king's square.
		long previousKingSquares = e2.planner.latestTime();
		if (e2.readIndex < e2.writeIndex) {
			// One snapshot of all node counters lets each candidate run be rolled back to the same
			// state.
			PssLinker pssLinker = new PssLinker();
			pssLinker.collectLinks(e2.model.info);
			// Makes UniqueRequestSink compare board snapshots for results reached from here.
			e2.model.dirty = true;
			// One request object is reused and overwritten before each analyze call.
			AdditionalLandmarkSquareRequest request2 = e2.ordering.frameHolder.requests.acquire();

			int eqCount = e2.model.counts[0];
			int eqBCount = e2.model.counts[1];

			for (int i = e2.readIndex; i < e2.writeIndex; i++) {
				AdditionalLandmarkSquareRequest r3 = e2.pending[i];
				request2.set(r3.file, r3.rank, r3.offsetPss, r3.squares.get(0));
				e2.ordering.analyze(() -> {
					// With the addition applied, the node right after the offset node is the
					// interceptor's landing node.
					PssNode realPss = ProtectionPattern.findAddPss(request2, e2.model.info);
					final CheckProtectionAddition addition = new CheckProtectionAddition(
						current,
						request2.file, request2.rank, realPss, previousKingSquares | 1L << current.kingPss.square);
					// Kept on the list only while board.run executes, then popped, so the list
					// stays a stack.
					e2.planner.additions.add(addition);
					e2.ordering.board.run();
					e2.planner.additions.remove(e2.planner.additions.size() - 1);
				});
				// Move counts and node counters are restored before the next candidate is tried.
				e2.model.counts[0] = eqCount;
				e2.model.counts[1] = eqBCount;
				pssLinker.resolveLinks();
			}
		}

		// restore recursion-level temp values
		this.readIndex = oldReadIndex;
		this.writeIndex = oldWriteIndex;

	}

	private void enqueue(PathState path, PssNode position, int interceptPosition) {
		// A full pool doubles and the new slots are pre-filled; for example 50 slots become 100 on
		// the 51st write.
		if (this.writeIndex == this.pending.length) {
			int oldLength = this.pending.length;
			this.pending = Arrays.copyOf(this.pending, oldLength * 2);
			for (int i = oldLength; i < this.pending.length; i++) {
				this.pending[i] = new AdditionalLandmarkSquareRequest();
			}
		}
		// Stores the path's square and sign as file and rank, the node to offset from, and the
		// interception square.
		final AdditionalLandmarkSquareRequest pss1 = this.pending[this.writeIndex++];
		pss1.set(path.getSquare(), path.getSign(), position, interceptPosition);
	}
}
