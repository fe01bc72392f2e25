/*
 * Looks for one shape at the end of the routes in slots 2 and 3 of each side, then changes one
 * cooking state or files a request and returns at the first change. The last three nodes m, p and
 * n must be moves with lowerBound 1. m must sit on the side's file and on p's rank, and p to n
 * must step one rank along a file. The route's track must match the rank of p plus 8, and the
 * opposing route is checked for where it first captures.
 */
package ch.alnono.baseline.collision.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.search.Position;
import ch.alnono.analysis.frame.AnalysisFrameHolder;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * Reads routes and counts from graph and writes requests into the frame held by builder.
 */
public final class MoveChecker {
    private final Position graph;
    private final AnalysisFrameHolder builder;

    public MoveChecker(Position graph, AnalysisFrameHolder builder) {
        this.graph = graph;
        this.builder = builder;
    }

    /// Looks at the last moves of the routes 2 and 3 of each side.
    /// Returns -2 after a change, -1 on failure, 0 otherwise.
    public final int tryRelocate() {

        for (int side = 0; side <= 1; side++) {

            for (int sq = 2; sq <= 3; sq++) {
                RouteNode d = graph.squares[side][sq];

                // Tracks below 8 are excluded because theRank = track - 8 must be a rank; routes
                // below level 2 are excluded too.
                if (d.getTrack() < 8 || d.level < 2) {
                    continue;
                }
                // n, p and m are the last three nodes, so p must not be the head.
                Node n = d.getLast();
                Node p = n.getPrevious();

                if (p.getPrevious() == null) {
                    continue;
                }
                Node m = p.getPrevious();

                // p must not already carry a cooking state.
                if (((SppNode) p.value).lowerBound != 1 || ((SppNode) p.value).cookingState != null || ((SppNode) m.value).lowerBound != 1) {
                    continue;
                }
                int mDestination = ((SppNode) m.value).variant;
                int pDestination = ((SppNode) p.value).variant;
                int nDestination = ((SppNode) n.value).variant;

                /// The last move goes one rank along the same file.
                if (Squares.file[pDestination] != Squares.file[nDestination] || Math.abs(pDestination - nDestination) != 8) {
                    continue;
                }

                // m must stand on this side's file (Layout.sideFile) and on p's rank.
                if (Squares.file[mDestination] != Layout.sideFile[side] || Squares.rank[mDestination] != Squares.rank[pDestination]) {
                    continue;
                }
                PathState path = graph.info.pathAt(side, d.getTrack());
                int theRank = d.getTrack() - 8;

                // The path must have depth -1, and its rank must equal p's rank.
                if (path.getDepth() != -1 || theRank != Squares.rank[pDestination]) {
                    continue;
                }
                // The shape holds when the path has only its head. Otherwise the second path
                // node's square must be on theRank beyond n's file (greater for side 0, smaller
                // for side 1), or on the opposite side's file.
                boolean works = path.getFirst().getNext() == null;

                if (!works) {
                    PssNode p1 = (PssNode) path.getFirst().getNext().value;

                    if (Squares.rank[p1.pSquare] == theRank && ((side == 0 && Squares.file[p1.pSquare] > Squares.file[nDestination])
                            || (side == 1 && Squares.file[p1.pSquare] < Squares.file[nDestination]))) {
                        works = true;
                    } else if (Squares.file[p1.pSquare] == Layout.sideFile[BoardConstants.oppositeSide[side]]) {
                        works = true;
                    }
                }

                if (!works) {
                    continue;
                }
                RouteNode e = graph.squares[BoardConstants.oppositeSide[side]][d.getTrack()];

                /// Find the first capture in the other side's route.
                Node f = e.getFirst().getNext();

                // The walk has no null check, so the opposing route must contain a capture after
                // its head.
                while (((SppNode) f.value).xIndex < 0) {
                    f = f.getNext();
                }

                if (((SppNode) f.value).xIndex == sq) {

                    // The first capture hits this slot but this side has no count left, so the
                    // call fails.
                    if (graph.counts[side] == 0) {
                        return -1;
                    }

                    if (((SppNode) m.value).cookingState == null) {

                        // An m with no cooking state and a qualifying iffMax gets a request on its
                        // square.
                        if (((SppNode) m.value).iffMax >= 2147483547) {
                            PssNode bestPss = ProtectionPattern.findSppOnPath(d, (SppNode) m.value, graph.info);

                            builder.frame.newRequest().set(side, sq, bestPss, ((SppNode) m.value).variant);
                            return -2;
                        }
                        // Otherwise the node before m is tried; it needs a cooking state and
                        // lowerBound 1.
                        n = m.getPrevious();

                        if (n != null && ((SppNode) n.value).cookingState != null && ((SppNode) n.value).lowerBound == 1) {
                            ((SppNode) n.value).cookingState.state.decrement(1);
                            graph.counts[side]--;
                            return -2;
                        }
                    }
                }

                // Also reached when the first capture hits another slot; a cooking state on m is
                // decreased by one, and the side's count with it.
                if (((SppNode) m.value).cookingState != null) {
                    ((SppNode) m.value).cookingState.state.decrement(1);
                    graph.counts[side]--;
                    return -2;
                }
            }
        }
        // No route matched, so nothing changed.
        return 0;
    }
}
