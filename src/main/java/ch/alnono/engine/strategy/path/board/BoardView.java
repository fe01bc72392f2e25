package ch.alnono.engine.strategy.path.board;

import ch.alnono.engine.strategy.state.path.PathState;

/**
 * A strategy: the path of each man, [side][man 0 to 15]. The callers read a path under several
 * names; the defaults hand on to getSquare.
 */
public interface BoardView {

    /**
     * The one abstract read; every other accessor below returns exactly what it returns.
     */
    PathState getSquare(int side, int man);

    BoardView copy();

    /**
     * Overriding copy changes snapshot too, as snapshot only delegates to it.
     */
    default BoardView snapshot() {
        return copy();
    }

    default PathState pathAt(int side, int man) {
        return getSquare(side, man);
    }

    default PathState squareAt(int side, int man) {
        return getSquare(side, man);
    }

    default PathState pathOf(int side, int man) {
        return getSquare(side, man);
    }

    default PathState getPath(int side, int man) {
        return getSquare(side, man);
    }

    default PathState entry(int side, int man) {
        return getSquare(side, man);
    }

    default PathState stateAt(int side, int man) {
        return getSquare(side, man);
    }

    default PathState pathState(int side, int man) {
        return getSquare(side, man);
    }

    default PathState cellAt(int side, int man) {
        return getSquare(side, man);
    }

    default PathState pathFor(int side, int man) {
        return getSquare(side, man);
    }

    default PathState getPathState(int side, int man) {
        return getSquare(side, man);
    }

    default PathState getState(int side, int man) {
        return getSquare(side, man);
    }
}
