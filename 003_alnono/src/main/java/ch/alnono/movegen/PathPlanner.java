/*
 * Works out detour and switchback solutions for collisions between path segments, using the
 * counts, generators, squares and config.mask of a Position. buildPlan handles a switchback
 * collision with one segment and fills a BaselineSwitchbackCollisionSolutions, marking absent
 * parts with -1 or null. resolveCollision picks the segment order and the blocked flag from the
 * collision code. collide then computes a bound per segment, either by a bounded search
 * (pairDistance) or by board-mask checks (singleDistance), and adds only detours whose bound the
 * start layer's count can pay. markBoundary adds switchback options, collide may add a detour
 * pair, and all results go into a fresh DetourSolutionSet.
 */
package ch.alnono.movegen;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.engine.core.search.Position;
import ch.alnono.baseline.collision.segment.BaselineSegmentCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollisionSolutions;
import ch.alnono.baseline.collision.segment.DetourSolutionSet;
import ch.alnono.baseline.collision.segment.SegmentDetour;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.engine.strategy.state.path.PssNode;

import org.eclipse.scout.rt.platform.util.Assertions;

public final class PathPlanner {
    /**
     * Indexed by manTypeIndex when a switchback collision is immobile; only indices 24, 31, 40 and
     * 47 get nonzero values, and every other index, including the four set to 0, reads 0.
     */
    private static int[] bitOffsets;
    /**
     * Read by every method here; the planner keeps no other instance field.
     */
    private final Position model;

    static {
        int[] p = new int[64];
        p[16] = 0;
        p[23] = 0;
        p[24] = 2;
        p[31] = 2;
        p[48] = 0;
        p[55] = 0;
        p[40] = 3;
        p[47] = 3;
        bitOffsets = p;
    }

    public PathPlanner(Position s) {
        this.model = s;
    }

    /**
     * Searches the distance from the segment's start node to its end node, measures it above the
     * start's limit, then clamps it by the segment's own bound. A detour is offered only when
     * counts[side] can pay that bound. Each switchback field is set to -1 when its count check
     * fails, and -1 is the value PathWriter.applyPlan skips.
     */
    public final BaselineSwitchbackCollisionSolutions buildPlan(BaselineSwitchbackCollision in) {
        BaselineSwitchbackCollisionSolutions out = new BaselineSwitchbackCollisionSolutions();
        PathSegment seg = in.segment;
        // side is the level of the segment's own node and indexes both generators and counts.
        int side = ((SppNode) seg.node.value).level;
        // Symbol.lengthsB maps the span kind to the row of positions used for the search.
        int kind = Symbol.lengthsB[seg.span.getKind()];
        AttackPosition distances = this.model.generators[side].positions[kind];
        SppNode begin = seg.getStartNode();
        SppNode finish = seg.getEndNode();
        int kingY = in.manTypeIndex;
        // Bit 16 of the flags selects the backward search direction.
        boolean backward = (seg.flags & 16) != 0;
        // The start node's first and second bits form the search masks, or zero when it has no
        // cookingState; the manTypeIndex bit is then set on the bits word.
        PathMask masks = computeMoveBounds(begin);
        masks.setBit(kingY);
        int distance = distances.searchAt(begin.variant, finish.variant, masks.bits, backward, masks.mask, begin.cookingState.state.limit);
        // Example: a search result of 7 with a limit of 5 gives 2; if seg.bound is 0, clampBound
        // lowers it to 1.
        int bound = distance - begin.cookingState.state.limit;
        bound = clampBound(seg, bound);
        // freePoint serves both as the switchback man type and as the second index into squares
        // below.
        int freePoint = in.immobile ? bitOffsets[in.manTypeIndex] : StartPosition.START.knightTable[in.manTypeIndex];
        out.switchbackColor = in.colorIndex;
        // With fewer than two in counts[colorIndex] there is no switchback line.
        if (this.model.counts[in.colorIndex] >= 2) {
            out.switchbackManType = freePoint;
        } else {
            out.switchbackManType = -1;
        }
        // Needs both a switchback at the start and at least two in the count at
        // padding[colorIndex]; the level is read from squares[colorIndex] at freePoint.
        if (in.switchbackAtStart && this.model.counts[BoardConstants.padding[in.colorIndex]] >= 2) {
            out.segmentColor = this.model.squares[in.colorIndex][freePoint].getLevel();
        } else {
            out.segmentColor = -1;
        }
        // Otherwise segmentDetour stays null and applyPlan skips it; for example, a bound of 2
        // needs counts[side] of 2 or more.
        if (this.model.counts[side] >= bound) {
            out.segmentDetour = new SegmentDetour(side, begin.cookingState, bound);
        }
        return out;
    }

    /**
     * Dispatches on ten collision codes, and any other value throws. Codes 8, 262144 and 524288
     * run collide with blocked set. Code 1024 puts the anchored-and-fixed segment first, and
     * second goes first whenever first is not both. The remaining codes keep the given order
     * without blocking.
     */
    public final DetourSolutionSet resolveCollision(BaselineSegmentCollision in) {
        PathSegment first;
        PathSegment second;
        switch (in.color) {
            case 8:
                first = in.first;
                second = in.second;
                // With second anchored and fixed, the blocked flag makes first take the
                // pairDistance search against it.
                Assertions.assertTrue((second.hasAnchor() && second.isFixed() && ((SppNode) second.node.value).lowerBound == 1));
                return collide(first, second, true);

            case 16:
                first = in.first;
                second = in.second;
                return collide(first, second, false);

            case 32:
                first = in.first;
                second = in.second;
                return collide(first, second, false);

            case 1024:
                first = in.first;
                second = in.second;
                if (first.hasAnchor() && first.isFixed()) {
                    return collide(first, second, false);
                }
                return collide(second, first, false);

            case 2048:
                first = in.first;
                second = in.second;
                return collide(first, second, false);

            case 4096:
                first = in.first;
                second = in.second;
                return collide(first, second, false);

            case 8192:
                first = in.first;
                second = in.second;
                return collide(first, second, false);

            case 16384:
                first = in.first;
                second = in.second;
                return collide(first, second, false);

            case 262144:
                first = in.first;
                second = in.second;
                return collide(first, second, true);

            case 524288:
                first = in.first;
                second = in.second;
                return collide(first, second, true);
        }
        throw new IllegalStateException("Unknown collision type: " + in.color);
    }

    /**
     * Only the first segment can be blocked; the second always gets a single-segment bound. Each
     * distance is the recorded detour bound, or -1 when no detour was recorded.
     */
    private DetourSolutionSet collide(PathSegment first, PathSegment second, boolean blocked) {
        DetourSolutionSet out = new DetourSolutionSet();
        int d1 = resolveDistance(first, second, out, blocked);
        int d2 = resolveDistance(second, first, out, false);

        // A bound of exactly 1 on the other segment stops markBoundary from adding switchbacks
        // that carry a detour for this one.
        markBoundary(first, second, d2 == 1, out);
        markBoundary(second, first, d1 == 1, out);

        // A detour pair is set when one side recorded no detour while the other's bound is not 1,
        // both start layers have a positive count, and a shared layer holds at least two. Example:
        // d1 -1 and d2 2, with both layers 0 and counts[0] 1, gives no pair.
        if ((d1 == -1 && d2 != 1 || d2 == -1 && d1 != 1)
                && this.model.counts[first.getStartLayer()] > 0 && this.model.counts[second.getStartLayer()] > 0
                && (first.getStartLayer() != second.getStartLayer() || this.model.counts[second.getStartLayer()] >= 2)) {
            PssNode firstPss = first.getStartNode().cookingState;
            PssNode secondPss = second.getStartNode().cookingState;
            out.setDetourPair(first.getStartLayer(), firstPss, second.getStartLayer(), secondPss);
        }
        return out;
    }

    /**
     * The pair search needs the blocked flag and an anchored, fixed other segment; every other
     * case uses the mask checks of singleDistance.
     */
    private int resolveDistance(PathSegment segment, PathSegment other, DetourSolutionSet out, boolean blocked) {
        if (blocked && other.hasAnchor() && other.isFixed()) {
            return pairDistance(segment, other, out);
        }
        return singleDistance(segment, other, out);
    }

    /**
     * The bound is the search distance clamped by both segments' bounds. It must be positive and
     * payable by the start layer's count; otherwise -1 is returned and nothing is added.
     */
    private int pairDistance(PathSegment segment, PathSegment other, DetourSolutionSet out) {
        Assertions.assertTrue((other.hasAnchor() && other.isFixed()));

        int kind = Symbol.lengthsB[segment.span.getKind()];
        SppNode start = segment.getStartNode();
        SppNode end = segment.getEndNode();
        AttackPosition positions = this.model.generators[segment.getStartLayer()].positions[kind];
        int distance = searchDistance(positions, start, end, other);
        // clampBoundPair keeps the smallest cap, so argument order does not change the result:
        // distance 4 with bounds 0 and 1 gives 1.
        int bound = clampBoundPair(other, segment, distance);
        if (bound > 0 && this.model.counts[segment.getStartLayer()] >= bound) {
            out.addDetour(segment.getStartLayer(), start.cookingState, bound);
            return bound;
        }
        return -1;
    }

    /**
     * The ellipse node's typeIndex is passed as the vector when it is below 8; otherwise
     * Symbol.offsets of its span's lengthsB value is used. Both boolean arguments are false, and
     * the result is measured above origin's limit, as in buildPlan.
     */
    private int searchDistance(AttackPosition positions, SppNode origin, SppNode origin2, PathSegment ellipse) {
        PathMask masks = computeMoveBounds(origin);
        boolean forward = false;
        int kind = Symbol.lengthsB[ellipse.span.getKind()];
        int targetKind = Symbol.offsets[kind];
        int vector = ((SppNode) ellipse.node.value).typeIndex >= 8 ? targetKind : ((SppNode) ellipse.node.value).typeIndex;
        int distance = positions.searchWithBounds(origin.variant, origin2.variant, forward, ellipse.getStartLayer(), vector, ellipse.getStartIndex(), ellipse.getEndIndex(), forward, masks.bits, masks.mask);
        return distance - origin.cookingState.state.limit;
    }

    /**
     * Starts from bound 1 and raises it through board-mask checks on squares one step beside the
     * segment. Which check runs depends on the lengthsB value of the span kind and on whether the
     * segment lies between two nodes (kind 1).
     */
    private int singleDistance(PathSegment segment, PathSegment other, DetourSolutionSet out) {
        int kind = Symbol.lengthsB[segment.span.getKind()];
        int bound = 1;
        if (kind == 3) {
            // Other must be either not an edge or anchored, and either not top or fixed; the same
            // test guards the lengthsB value 2 branch.
            if ((!other.isEdge() || other.hasAnchor()) && (!other.isTop() || other.isFixed())) {
                bound = 2;
                if (segment.kind == 1) {
                    int rf = Squares.files[segment.getStartIndex()];
                    // The step goes toward the neighbouring entry of Squares.files: +1 when the
                    // start is on file 0, -1 otherwise.
                    int rd = rf == 0 ? 1 : -1;
                    int s1 = segment.getStartIndex() + rd;
                    int s2 = segment.getEndIndex() + rd;
                    // Both shifted squares must be set in config.mask to reach bound 3.
                    if ((this.model.config.mask & 1L << s1) != 0L && (this.model.config.mask & 1L << s2) != 0L) {
                        bound = 3;
                    }
                }
            }
        } else if (kind == 2 && segment.kind == 1 && (!other.isEdge() || other.hasAnchor()) && (!other.isTop() || other.isFixed())) {
            bound = checkDiagonal(segment);
        } else if (kind == 1 && segment.kind == 1) {
            bound = checkStraight(segment);
        }
        // Clamped as in buildPlan; if counts at the start layer is below the result, no detour is
        // recorded and -1 is returned.
        bound = clampBound(segment, bound);
        int vector = segment.getStartLayer();
        if (this.model.counts[vector] >= bound) {
            out.addDetour(vector, segment.getStartNode().cookingState, bound);
            return bound;
        }
        return -1;
    }

    /**
     * Runs only when p, the count at padding[start layer], is at least two. A sliding edge start
     * adds a switchback at its node's xIndex, and a stacked top start adds one at its span level.
     * Either becomes a switchback with a detour of end when end lies between two nodes and the
     * start's square is at or beyond both of end's indices. A further check adds a combined
     * switchback solution.
     */
    private void markBoundary(PathSegment start, PathSegment end, boolean pair, DetourSolutionSet out) {
        int n = BoardConstants.padding[start.getStartLayer()];
        int col0 = end.getStartLayer();
        int p = this.model.counts[n];
        if (p >= 2) {
            int x1 = start.getStartIndex();
            int y1 = start.getEndIndex();
            int x0 = end.getStartIndex();
            int y0 = end.getEndIndex();
            boolean left = start.hasSlide() && start.isEdge();
            if (left) {
                if (end.kind == 1 && (isMinimal(x1, x0, y0) || isMaximal(x1, x0, y0))) {
                    // When pair is set or the counts fail, the detour case adds nothing, not even
                    // a plain switchback. When col0 equals n, p must be at least 3; otherwise col0
                    // only needs a positive count.
                    if (!pair && (n == col0 ? p >= 3 : this.model.counts[col0] > 0)) {
                        out.addStartSwitchbackWithDetour(n, ((SppNode) start.node.value).xIndex, col0, end.getStartNode().cookingState);
                    }
                } else {
                    out.addStartSwitchback(n, ((SppNode) start.node.value).xIndex);
                }
            }
            boolean right = start.isStacked() && start.isTop();
            if (right) {
                // Same test as the left case, but using start's end index y1.
                if (end.kind == 1 && (isMinimal(y1, x0, y0) || isMaximal(y1, x0, y0))) {
                    if (!pair && (n == col0 ? p >= 3 : this.model.counts[col0] > 0)) {
                        out.addEndSwitchbackWithDetour(n, start.span.getLevel(), col0, end.getStartNode().cookingState);
                    }
                } else {
                    out.addEndSwitchback(n, start.span.getLevel());
                }
            }
            // Applies when start's start index equals end's end index, start slides and end is
            // stacked; for example, counts of 2 and 2 meet the sum of 4.
            if (x1 == y0 && (start.hasSlide() && end.isStacked())) {
                int col1 = BoardConstants.padding[col0];
                if (this.model.counts[col1] + this.model.counts[n] >= 4) {
                    boolean detourAtStart = true;
                    // The end switchback is passed as not at start and the start switchback as at
                    // start.
                    out.setSwitchbackSolution(col1, end.span.getLevel(), !detourAtStart, n, ((SppNode) start.node.value).xIndex, detourAtStart);
                }
            }
        }
    }

    /**
     * Inclusive test: isMinimal(3, 3, 5) is true, and isMaximal mirrors it.
     */
    private static boolean isMinimal(int value, int first, int second) {
        if (value <= first && value <= second) {
            return true;
        }
        return false;
    }

    private static boolean isMaximal(int value, int first, int second) {
        if (value >= first && value >= second) {
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when config.mask has one of s1 and s4, one of s3 and s2, and either an odd rank
     * difference or one of s3 and s4; otherwise it returns 1.
     */
    private int checkDiagonal(PathSegment segment) {
        boolean add1 = true;
        int side = segment.getStartIndex();
        int lastPos = segment.getEndIndex();
        int sq, df;
        // Orders the endpoints so df is the lower index and sq the higher; the shift direction
        // still comes from the start's file.
        if (lastPos > side) {
            df = side;
            sq = lastPos;
        } else {
            df = lastPos;
            sq = side;
        }
        int rf = Squares.files[side];
        int rd = rf == 0 ? 1 : -1;
        int r1 = Squares.ranks[df];
        int r2 = Squares.ranks[sq];
        int rank = r2 - r1;
        int s1 = df + rd;
        int s2 = sq + rd;
        int s3 = s1 + 8;
        int s4 = s2 - 8;
        if ((this.model.config.mask & (1L << s1 | 1L << s4)) == 0L
                || (this.model.config.mask & (1L << s3 | 1L << s2)) == 0L
                || !(rank % 2 == 1 || (this.model.config.mask & (1L << s3 | 1L << s4)) != 0L)) {
            add1 = false;
        }
        return add1 ? 2 : 1;
    }

    /**
     * Returns 2 only when the endpoints are one rank apart and both squares shifted one file step
     * are set in config.mask; otherwise it returns 1.
     */
    private int checkStraight(PathSegment segment) {
        int v1 = segment.getStartIndex();
        int v2 = segment.getEndIndex();
        int r1 = Squares.ranks[v1];
        int r2 = Squares.ranks[v2];
        boolean add1 = false;
        if (Math.abs(r1 - r2) == 1) {
            int rf = Squares.files[v1];
            int rd = rf == 0 ? 1 : -1;
            int s1 = v1 + rd;
            int s2 = v2 + rd;
            if ((this.model.config.mask & (1L << s1 | 1L << s2)) == (1L << s1 | 1L << s2)) {
                add1 = true;
            }
        }
        return add1 ? 2 : 1;
    }

    /**
     * Caps ex at segment.bound + 1 only when segment.bound is below 2: bound 1 with ex 3 gives 2,
     * while bound 2 with ex 5 stays 5.
     */
    private static int clampBound(PathSegment segment, int ex) {
        if (segment.bound < 2 && segment.bound + 1 < ex) {
            return segment.bound + 1;
        }
        return ex;
    }

    private static int clampBoundPair(PathSegment first, PathSegment second, int ex) {
        int bound = ex;
        if (first.bound < 2 && first.bound + 1 < bound) {
            bound = first.bound + 1;
        }
        if (second.bound < 2 && second.bound + 1 < bound) {
            bound = second.bound + 1;
        }
        return bound;
    }

    /**
     * The node's first bits become PathMask.bits and its second bits the mask; a node without
     * cookingState gives zero for both.
     */
    private static PathMask computeMoveBounds(SppNode node) {
        long firstBits = 0L;
        long secondBits = 0L;
        if (node.cookingState != null) {
            firstBits = firstBits | node.cookingState.state.first.bits;
            secondBits = secondBits | node.cookingState.state.second.bits;
        }
        return new PathMask(firstBits, secondBits);
    }

}
