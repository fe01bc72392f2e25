/*
 * One fixed path edge between two squares, printed by the squares' names.
 */
package ch.alnono.b.a.b.paths;

import ch.alnono.commons.board.Squares;

public final class SquareEdge {
    public int from;
    public int to;

    @Override
    public final String toString() {
        return Squares.toName(this.from) + " -> " + Squares.toName(this.to);
    }
}
