/*
 * Drives one step of check protection. It checks that the latest addition still holds, then asks
 * the move generator for the current check. It then either hands null or the model to the sink, or
 * builds a CheckProtectionRequest for the expander, which is created lazily. additions works as a
 * stack shared with the expander, which pushes an entry around each nested board run. latestTime
 * reads the king squares stored in the top entry.
 */
package ch.alnono.protection.plan;

import ch.alnono.engine.solver.request.RequestSink;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.search.Position;
import ch.alnono.search.UniqueRequestSink;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.analysis.frame.AnalysisStack;
import ch.alnono.baseline.collision.search.BaselineCollisionIndex;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans additions that protect a king against a check and passes the results on to the sink.
 */
public final class CheckProtectionPlanner {
	private final CheckProtectionPreRequest preRequest;
	private CheckProtectionExpander expander;
	private final Position model;
	private final MoveGenerator checker;
	private final AnalysisStack executor;
	private final RequestSink sink;
	public final List<CheckProtectionAddition> additions;

	public CheckProtectionPlanner(Position model, UniqueRequestSink sink, AnalysisStack executor, BaselineCollisionIndex collisionIndex) {
		this.model = model;
		this.sink = sink;
		this.executor = executor;
		this.checker = new MoveGenerator(this.model, collisionIndex);
		this.preRequest = new CheckProtectionPreRequest();
		this.additions = new ArrayList<>(5);
	}

	/**
	 * Does nothing before the first plan call, since the expander is created there.
	 */
	public final void resetExpander() {
		if (this.expander != null) {
			this.expander.reset();
		}
	}

	/**
	 * Requests may be dropped along the way for the usual reason of not passing the various criteria. In particular, it
	 * may happen that a new addition makes the previous line fall away altogether.
	 */
	public final void plan() {
		// With no additions there is nothing to invalidate, so the search goes on.
		boolean safe = true;
		if (additions.size() > 0) {
			CheckProtectionAddition lastAddition = additions.get(additions.size() - 1);
			safe = checker.isSafe(lastAddition);
		}
		if (safe) {
			long previousKingSquares = latestTime();
			int n = checker.generateMoves(this.preRequest, previousKingSquares);
			// generateMoves fills preRequest; -1 sends null to the sink, 0 sends the model itself,
			// and any other count continues to expansion.
			if (n == -1) {
				this.sink.accept(null);
				return;
			}
			if (n == 0) {
				this.sink.accept(this.model);
				return;
			}
			// Created on first use because it needs a reference to this planner.
			if (this.expander == null) {
				this.expander = new CheckProtectionExpander(this.model, this.executor, this);
			}
			AdditionalLandmarkSquareRequest secondKingAddition = null;
			SppNode end = null;
			SppNode start = this.preRequest.kingSpp;
			AdditionalLandmarkSquareRequest firstKingAddition = null;
			// A king node without a cookingState has no position, so a request is built to add one
			// after the nearest earlier positioned node on the king's index 0 path.
			if (start.cookingState == null) {
				firstKingAddition = this.executor.frameHolder.requests.acquire();
				firstKingAddition.set(start.level, 0, ProtectionPattern.findSppOnPath(this.model.squares[start.level][0], start, this.model.info), start.variant);
			}
			end = this.preRequest.checkingSpp;
			// The same is done for the checking node, which may be absent.
			if (end != null && end.cookingState == null) {
				secondKingAddition = this.executor.frameHolder.requests.acquire();
				secondKingAddition.set(end.level, end.typeIndex, ProtectionPattern.findSppOnPath(this.model.squares[end.level][end.typeIndex], end, this.model.info), end.variant);
			}
			if (firstKingAddition != null || secondKingAddition != null) {
				final AdditionalLandmarkSquareRequest finalFirstKingAddition = firstKingAddition;
				final AdditionalLandmarkSquareRequest finalSecondKingAddition = secondKingAddition;
				final SppNode finalEnd = end;
				final SppNode finalStart = start;
				// temporary execution to find available kingPss, so that pre-existing spp can be defined as kingPss
				this.executor.analyze(() -> {
					// Inside the analysis the added nodes exist, so their positions stand in for
					// the missing cookingStates.
					PssNode newKingStart = finalFirstKingAddition != null ? ProtectionPattern.findAddPss(finalFirstKingAddition, this.model.info) : finalStart.cookingState;
					PssNode newKingEnd = finalSecondKingAddition != null ? ProtectionPattern.findAddPss(finalSecondKingAddition, this.model.info) : (finalEnd != null ? finalEnd.cookingState : null);
					CheckProtectionRequest newRequest = new CheckProtectionRequest(this.preRequest.type, this.preRequest.kingSpp.level,
						newKingStart,
						newKingEnd,
						this.preRequest.priority, this.preRequest.cage);
					this.expander.expand(newRequest);
				});
			} else {
				// When both nodes already have positions, the request is expanded directly without
				// an analysis frame.
				CheckProtectionRequest newRequest = new CheckProtectionRequest(this.preRequest.type, start.level, start.cookingState,
					end != null ? end.cookingState : null, this.preRequest.priority, this.preRequest.cage);

				this.expander.expand(newRequest);
			}
		} else {
			// A failed safety check on the latest addition is reported as null.
			this.sink.accept(null);
		}
	}

	/**
	 * Returns 0 for an empty stack; otherwise the top value already holds the squares of the
	 * entries below it, because the expander ORs the current king square into each new entry.
	 */
	public final long latestTime() {
		if (this.additions.size() == 0) {
			return 0;
		}
		CheckProtectionAddition lastAddition = this.additions.get(this.additions.size() - 1);
		long previousKingSquares = lastAddition.previousKingSquares.value;
		return previousKingSquares;
	}
}
