package ch.alnono.schedule.cluster;

import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Link;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.MoveSearcher;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.b.a.b.search.AnalysisFrame;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.checkprotection.CageCounts;
import ch.alnono.pss.state.PssState;

/**
 * Emits the moves of a pending {@link Snapshot} captured by the {@link Scheduler}.
 */
public final class BundleFiller {

    /**
     * Constructs a new bundle filler.
     *
     * @param position the shared position state
     * @param planner  the planner used to emit moves
     */
    public BundleFiller(Position position, FrameStack planner) {
        this.position = position;
        this.planner = planner;
        this.moveSearcher = new MoveSearcher(position, planner);
        this.pending = new Snapshot();
    }

    /**
     * Marks the pending snapshot as no longer ready.
     */
    public final void reset() {
        this.pending.ready = false;
    }

    /**
     * Emits the moves for the pending snapshot, if one was captured.
     *
     * @return {@code true} if a snapshot was pending, {@code false} otherwise.
     */
    public final boolean flush() {
        if (!pending.ready) {
            return false;
        }

        // The snapshot stays ready after flushing, so a second flush emits the same moves again
        // unless reset is called first.
        final Spp node = pending.node;

        final boolean hasImproper;
        final PssState influence;

        // Keep the advanced chain unless its history has flag 4 set.
        if (position.counts[node.level] > 0) {
            final Line line = position.slots[node.level][node.fIndex];
            final Spp advanced = Move.findNextSpp(line, node, position.state.current);
            // hasImproper is assigned only on this branch, which is all the else branch needs
            // because influence is null there.
            hasImproper = (advanced.chain.history.flags & 4) != 0;
            influence = hasImproper ? null : advanced.chain;
        } else {
            influence = null;
        }

        final Link edge = pending.edge;
        // The target is the head node of the captured edge, and its level and file choose the slot
        // line that is read.
        final Spp target = edge.to.castleMaskA;
        final int level = target.level;
        final int fIndex = target.fIndex;

        if (position.counts[level] > 0) {
            final Line line = position.slots[level][fIndex];
            final int low = line.getLow();
            // Kinds 2 and 3 look up the low value of the line in the alternate index table, and
            // every other kind uses the primary table.
            final int hOffset = (target.kind == 2 || target.kind == 3) ? Encoding.alternateIndex[low] : Encoding.primaryIndex[low];
            // An offset of 6 sends a landmark request through the search frame instead of playing
            // a move directly.
            if (hOffset == 6) {
                final AnalysisFrame frame = planner.state.frame;

                // The frame is reset before it hands out a request, so whatever earlier requests
                // it held are cleared first.
                frame.reset();
                final CageCounts request = moveSearcher.newRequest();
                final AdditionalLandmarkSquareRequest result = frame.nextLandmarkRequest();
                result.add(level, fIndex,
                        target.chain,
                        target.square + Geometry.offset[level]);

                moveSearcher.dispatch(request);
            } else {
                // An offset of 5 needs two moves and every other offset needs one; the move is
                // played only if the level count covers that number.
                final int required = (hOffset == 5) ? 2 : 1;

                if (position.counts[level] >= required) {
                    moveSearcher.playMove(target.chain.history, level, required);
                }
            }
        }

        // The influence move is played after the target moves, always at the target's level and
        // with a single move.
        if (influence != null) {
            moveSearcher.playMove(influence.history, target.level, 1);
        }
        return true;
    }

    /** Shared position state. */
    private final Position position;

    /** Planner responsible for move emission and state application. */
    private final FrameStack planner;

    /** Move dispatcher bound to the current position and planner. */
    private final MoveSearcher moveSearcher;

    /** Snapshot of the pending context. */
    protected Snapshot pending;
}
