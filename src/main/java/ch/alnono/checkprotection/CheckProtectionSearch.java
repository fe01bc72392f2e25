/*
 * Pairs MoveSearch.searchMoves with the expander. A step that gets a filled preRequest turns its
 * vertices into start states and expands one request. The artifacts list is used as a stack: the
 * expander pushes and pops around each engine run, and the top's mask becomes the time stamp for
 * new artifacts.
 */
package ch.alnono.checkprotection;

import ch.alnono.chess.analysis.query.PieceSource;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.trellis.UniqueMoveFilter;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.baseline.collision.search.BaselineCollisionIndex;
import ch.alnono.pss.state.PssState;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the check-protection search: asks {@link MoveSearch} for the next
 * pre-request, resolves the start states of the king and checking paths
 * (deferring through the {@link FrameStack} where a state must be built
 * first) and passes the resulting {@link CheckProtectionRequest} to the
 * {@link CheckProtectionExpander}. Artifacts are kept as a stack in
 * {@link #artifacts}.
 */
public final class CheckProtectionSearch {

	private final Position position;
	private final PieceSource pieces;
	private final MoveSearch search;
	private CheckProtectionExpander expander;
	private final CheckProtectionPreRequest preRequest;
	private final FrameStack frames;
	public final List artifacts;

	public CheckProtectionSearch(Position position, UniqueMoveFilter pieceSource,
			FrameStack frameStack, BaselineCollisionIndex rules, ch.alnono.encoder.search.Position encPos) {
		this.position = position;
		this.pieces = pieceSource;
		this.frames = frameStack;
		this.search = new MoveSearch(position, rules, encPos);
		this.preRequest = new CheckProtectionPreRequest();
		artifacts = new ArrayList(5);
	}

	/**
	 * Only resets an expander that a previous step has created.
	 */
	public void reset() {
		if (expander != null) {
			expander.reset();
		}
	}

	public void addArtifact(CheckProtectionArtifact artifact) {
		artifacts.add(artifact);
	}

	public void removeLastArtifact() {
		artifacts.remove(artifacts.size() - 1);
	}

	public boolean next() {

		// When the top artifact no longer has an attacking path, pieces gets null and true is
		// returned without a new step.
		if (artifacts.size() > 0) {
			final CheckProtectionArtifact previousArtifact = (CheckProtectionArtifact) artifacts.get(artifacts.size() - 1);
			if (search.hasAttackingPath(previousArtifact)) {
				return step();
			}
			pieces.accept(null);
			return true;
		}
		return step();
	}

	private boolean step() {
		// A result of -1 hands null to pieces and still returns true. A result of 0 ends the
		// search with false. Any other value means preRequest was filled.
		final int searchResult = search.searchMoves(preRequest, artifacts);
		if (searchResult == -1) {
			pieces.accept(null);
			return true;
		}
		if (searchResult == 0) {
			return false;
		}

		// Created lazily on the first step that yields a pre-request.
		if (expander == null) {
			expander = new CheckProtectionExpander(position,this.frames, this);
		}

		final Spp kingSpp = preRequest.kingSpp;
		final Spp otherSpp = preRequest.otherSpp;

		final AdditionalLandmarkSquareRequest kingSink;
		// A king vertex without a chain needs its start state built from a sink on slot 0 of its
		// level. When both lack a chain and differ, one sink carries both squares, king first.
		// When they are the same vertex, only kingSpp is set.
		if (kingSpp.chain == null || otherSpp.chain == null) {
			kingSink = frames.state.sinkPool.acquire();
			if (kingSpp.chain == null && otherSpp.chain == null && kingSpp != otherSpp) {
				kingSink.set(kingSpp.level, 0,
						Move.startState(position.slots[kingSpp.level][0], kingSpp,
								position.state.cells), kingSpp.gIndex);
				kingSink.squares.add(otherSpp.gIndex);
			}
			else if (kingSpp.chain == null) {
				kingSink.set(kingSpp.level, 0,
						Move.startState(position.slots[kingSpp.level][0], kingSpp,
								position.state.cells), kingSpp.gIndex);
			}
			else {
				kingSink.set(otherSpp.level, 0,
						Move.startState(position.slots[otherSpp.level][0], otherSpp,
								position.state.cells), otherSpp.gIndex);
			}
		}
		else {
			kingSink = null;
		}

		final AdditionalLandmarkSquareRequest checkSink;
		final Spp checkingSpp = preRequest.checkingSpp;
		// A checking vertex without a chain gets its own sink on its own slot. With no checking
		// vertex, checkingPss stays null.
		if (checkingSpp != null && checkingSpp.chain == null) {
			checkSink = frames.state.sinkPool.acquire();
			checkSink
			.set(checkingSpp.level, checkingSpp.fIndex,
					Move.startState(position.slots[checkingSpp.level][
					                                          checkingSpp.fIndex], checkingSpp,
					                                          position.state.cells), checkingSpp.gIndex);
		}
		else {
			checkSink = null;
		}

		// The king's level serves as the request's color.
		final int kingLevel = kingSpp.level;

		// When a sink was made, building the request is deferred to runSearch so the states exist
		// first. findAddPssAt picks the state for each square the sink holds; other vertices fall
		// back to their chain. preRequest is a field, so the task reads its values when it runs.
		if (kingSink != null || checkSink != null) {
			frames.runSearch(() -> {
				PssState kingStartPss = (kingSink != null && kingSink.squares.contains(kingSpp.gIndex)) ? Move
						.findAddPssAt(kingSink, position.state.cells,
								kingSpp.gIndex) : kingSpp.chain;
						PssState otherKingStartPss = (kingSink != null && kingSink.squares
								.contains(otherSpp.gIndex)) ? Move.findAddPssAt(kingSink,
										position.state.cells, otherSpp.gIndex)
										: otherSpp.chain;
										PssState checkingStartPss = (checkSink != null) ? Move.findAddPss(
												checkSink, position.state.cells)
												: (checkingSpp != null) ? checkingSpp.chain
														: null;
														CheckProtectionRequest cpr = new CheckProtectionRequest(
																preRequest.type, kingLevel,
																kingStartPss, otherKingStartPss,
																checkingStartPss, preRequest.manType,
																preRequest.cage, preRequest.spp,
																preRequest.pss);
														expander.expand(cpr);
			});
		}
		else {
			CheckProtectionRequest cpr = new CheckProtectionRequest(
					preRequest.type, kingLevel, kingSpp.chain,
					otherSpp.chain, checkingSpp != null ? checkingSpp.chain
							: null, preRequest.manType, preRequest.cage,
							preRequest.spp, preRequest.pss);
			expander.expand(cpr);
		}
		return true;
	}

	/**
	 * Returns 0 when the stack is empty. The expander ORs this value into each new artifact, so
	 * masks build up down the stack.
	 */
	public long getTimeStamp() {
		return (artifacts.size() == 0) ? 0 : ((CheckProtectionArtifact) artifacts.get(artifacts.size() - 1)).timeStamp.bits;
	}
}
