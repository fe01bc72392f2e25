package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

import ch.alnono.pss.state.PssState;

/**
 * The changes that may resolve one collision of two segments (003's DetourSolutionSet): at most
 * two detours, one detour pair, four switchbacks and one combined switchback.
 */
public final class Bundle {

    /** Index of the last step; -1 when there is none. */
    public int count = -1;
    public final Step[] steps = new Step[4];
    public Boundary boundary;
    public Boundary secondBoundary;
    public Pair pair;
    public Update update;

    /** Fills boundary, then secondBoundary; a third detour throws. */
    public void addChain(int side, PssState start, int moves) {
        if (boundary == null) {
            boundary = new Boundary(side, start, moves);
        } else if (secondBoundary == null) {
            secondBoundary = new Boundary(side, start, moves);
        } else {
            throw new IllegalStateException("Only 2 detour solutions supported");
        }
    }

    /** A switchback at the start of the man's path. */
    public void addCell(int side, int man) {
        steps[++count] = new Step(side, man, true, -1, null);
    }

    public void addCellPair(int side, int man, int detourSide, PssState detour) {
        steps[++count] = new Step(side, man, true, detourSide, detour);
    }

    /** A switchback at the end of the man's path. */
    public void addOther(int side, int man) {
        steps[++count] = new Step(side, man, false, -1, null);
    }

    public void addOtherPair(int side, int man, int detourSide, PssState detour) {
        steps[++count] = new Step(side, man, false, detourSide, detour);
    }

    public void addPair(int side, PssState start, int otherSide, PssState otherStart) {
        pair = new Pair(side, start, otherSide, otherStart);
    }

    public void addPlaced(int side, int man, boolean atStart, int otherSide, int otherMan, boolean otherAtStart) {
        update = new Update(side, man, atStart, otherSide, otherMan, otherAtStart);
    }
}
