/*
 * Describes one piece of a route built on a linked list of SppNode values, where kind chooses the
 * endpoints. Kind 1 runs from the node to the next node, kind 2 from the node to the square in
 * other, and any other kind from other to the next node. PathPlanner reads the flag predicates and
 * the start and end accessors to size detours and switchbacks. getStartNode and getEndNode walk
 * the list outward to the nearest nodes carrying a cookingState.
 */
package ch.alnono.movegen;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.indexed.Node;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.solver.graph.SppNode;

public final class PathSegment {
    public RouteNode span;
    public Node node;
    public int other;
    public int bound;
    /**
     * Some predicates share bits: hasAnchor covers bits 1 and 2, so every sliding segment is
     * anchored, and isFixed covers 16 and 32, so every stacked segment is fixed.
     */
    public int flags;
    public int kind;

    /**
     * Bitboard of both endpoints plus SlidingPaths.rayMasks between them, with the endpoints
     * resolved as in getStartIndex and getEndIndex.
     */
    public final long getMask() {
        if (this.kind == 1) {
            int from = ((SppNode) this.node.value).variant;
            int to = ((SppNode) this.node.getNext().value).variant;
            return 1L << from | SlidingPaths.rayMasks[from][to] | 1L << to;
        } else if (this.kind == 2) {
            int from = ((SppNode) this.node.value).variant;
            return 1L << from | SlidingPaths.rayMasks[from][this.other] | 1L << this.other;
        } else {
            int to = ((SppNode) this.node.getNext().value).variant;
            return 1L << this.other | SlidingPaths.rayMasks[this.other][to] | 1L << to;
        }
    }

    /**
     * True when index equals the xIndex of a node the segment owns as an endpoint: either node for
     * kind 1, the next node for kind 3 and its own node for kind 2; any other kind gives false.
     */
    public final boolean touches(int index) {
        if ((this.kind != 1 || ((SppNode) this.node.value).xIndex != index && ((SppNode) this.node.getNext().value).xIndex != index) && (this.kind != 3 || ((SppNode) this.node.getNext().value).xIndex != index) && (this.kind != 2 || ((SppNode) this.node.value).xIndex != index)) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean hasAnchor() {
        if ((this.flags & 3) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasSlide() {
        if ((this.flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isStacked() {
        if ((this.flags & 32) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isFixed() {
        if ((this.flags & 48) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isCorner() {
        if ((this.flags & 8) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isEdge() {
        if ((this.flags & 4) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isTop() {
        if ((this.flags & 64) != 0) {
            return true;
        }
        return false;
    }

    public final int getStartLayer() {
        return ((SppNode) this.node.value).level;
    }

    public final int getStartIndex() {
        if (this.kind == 3) {
            return this.other;
        }
        return ((SppNode) this.node.value).variant;
    }

    public final int getEndIndex() {
        if (this.kind == 2) {
            return this.other;
        }
        return ((SppNode) this.node.getNext().value).variant;
    }

    /**
     * Checks the segment's own node and then earlier nodes, returning the first that has a
     * cookingState and is unbounded. Bounded ones are skipped, null means none was found, and a
     * hit with flags bit 2 set throws.
     */
    public final SppNode getStartNode() {
        Node n = this.node;
        if (((SppNode) n.value).cookingState != null && ((SppNode) n.value).isUnbounded()) {
            return requireValid(n);
        }
        for (n = n.getPrev(); n != null; n = n.getPrev()) {
            if (((SppNode) n.value).cookingState != null && ((SppNode) n.value).isUnbounded()) {
                return requireValid(n);
            }
        }
        return null;
    }

    /**
     * Unlike getStartNode, the first later node with a cookingState decides the result: it is
     * returned if unbounded and throws otherwise.
     */
    public final SppNode getEndNode() {
        Node n = this.node.getNext();
        if (((SppNode) n.value).cookingState != null) {
            if (((SppNode) n.value).isUnbounded()) {
                return (SppNode) n.value;
            } else {
                throw new IllegalStateException("");
            }
        }
        for (n = n.getNext(); n != null; n = n.getNext()) {
            if (((SppNode) n.value).cookingState != null) {
                if (((SppNode) n.value).isUnbounded()) {
                    return (SppNode) n.value;
                } else {
                    throw new IllegalStateException("");
                }
            }
        }
        return null;
    }

    private static SppNode requireValid(Node n) {
        if ((((SppNode) n.value).flags & 2) != 0) {
            throw new IllegalStateException("special distances not allowed: " + n.value);
        } else {
            return (SppNode) n.value;
        }
    }

    /**
     * Kinds other than 1 and 2 are labelled before spp, yet only kind 3 prints its squares and
     * bound.
     */
    @Override
    public final String toString() {
        String k = "";
        switch (this.kind) {
            case 1:
                k = "between spp";
                break;
            case 2:
                k = "after spp";
                break;
            default:
                k = "before spp";
        }
        String out = "PathSegmentInfo{(" + k + ") ";
        if (this.kind == 1) {
            return out + Squares.nameOf(((SppNode) this.node.value).variant) + "->" + Squares.nameOf(((SppNode) this.node.getNext().value).variant);
        } else if (this.kind == 2) {
            return out + Squares.nameOf(((SppNode) this.node.value).variant) + "->" + Squares.nameOf(this.other) + ", fmBound=" + this.bound;
        } else {
            return this.kind == 3 ? out + Squares.nameOf(this.other) + "->" + Squares.nameOf(((SppNode) this.node.getNext().value).variant) + ", fmBound=" + this.bound : out;
        }
    }
}
