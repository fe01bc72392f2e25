/*
 * One step of a path: a square, vMt, sign and depth, plus its own PssCounters.
 */
package ch.alnono.engine.strategy.state.path;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;

public final class PssNode implements Copyable {

    public int square;
    public int vMt;
    /**
     * 0 prints as '-', 1 as '?' and any other value as '+'; the packed PathData form keeps only
     * whether it is 2.
     */
    public int sign;
    public int depth;

    public final PssCounters state = new PssCounters();

    @Override
    public final String toString() {
        return "PSS [" + "sq = " + Squares.name(this.square) + ", vMt = " + this.vMt + ", p: " + (this.sign == 0 ? "-" : this.sign == 1 ? "?" : "+") + "]";
    }

    @Override
    public final int hashCode() {
        int result = 31 + this.sign;
        result = result * 31 + this.square;
        result = result * 31 + vMt;
        return result;
    }

    /**
     * depth is not compared; hashCode uses sign, square and vMt, a subset of these, so equal nodes
     * hash alike.
     */
    @Override
    public final boolean equals(Object o) {
        PssNode other;
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        if (this.sign != (other = (PssNode) o).sign) {
            return false;
        }
        if (this.square != other.square) {
            return false;
        }
        if (this.vMt != other.vMt) {
            return false;
        }
        return this.state.equals(other.state);
    }

    /**
     * Copies from this node into the argument, despite its name, counters included.
     */
    @Override
    public final void copyTo(Copyable source) {
        PssNode other = (PssNode) source;
        other.square = this.square;
        other.vMt = this.vMt;
        other.sign = this.sign;
        other.depth = this.depth;
        this.state.copyTo(other.state);
    }
}
