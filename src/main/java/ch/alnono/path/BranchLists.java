package ch.alnono.path;

import java.util.ArrayList;
import java.util.List;

/**
 * A solution: the moves of white (first, primary) and of black (second, secondary), as
 * ch.alnono.trellis.Move entries. White moves first, so half-move h is white's move h / 2 when h
 * is even and black's move h / 2 when it is odd.
 */
public final class BranchLists {

    /** The empty solution. */
    public static final BranchLists EMPTY = new BranchLists();
    /** Other name of EMPTY: the marker a search adds when it ends (SolutionSet never stores it). */
    public static final BranchLists NONE = EMPTY;

    private final List white;
    private final List black;

    public BranchLists() {
        this(new ArrayList(), new ArrayList());
    }

    /**
     * The lists are kept as given, not copied, and every getter returns these same lists, so
     * changes made through them change this solution, its hashCode and equals.
     */
    public BranchLists(List white, List black) {
        this.white = white;
        this.black = black;
    }

    public final List getWhiteMoves() {
        return white;
    }

    public final List getBlackMoves() {
        return black;
    }

    public final List getFirstMoves() {
        return white;
    }

    public final List getSecondMoves() {
        return black;
    }

    public final List primary() {
        return white;
    }

    public final List secondary() {
        return black;
    }

    /** Number of half-moves. */
    public final int size() {
        return white.size() + black.size();
    }

    /** The moves from half-move index from on. */
    public final BranchLists tail(int from) {
        // White's part starts at (from + 1) / 2 and black's at from / 2, so from 3 skips white
        // moves 0 and 1 and black move 0. Indexes past the end give empty lists.
        return new BranchLists(new ArrayList(white.subList(Math.min((from + 1) / 2, white.size()), white.size())),
                new ArrayList(black.subList(Math.min(from / 2, black.size()), black.size())));
    }

    /** Adds the other solution's moves after these. */
    public final void append(BranchLists other) {
        // The half-move order holds only if this solution has as many black moves as white ones.
        white.addAll(other.white);
        black.addAll(other.black);
    }

    @Override
    public final int hashCode() {
        // Built from both lists, matching equals.
        return 31 * white.hashCode() + black.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BranchLists)) {
            return false;
        }
        BranchLists other = (BranchLists) obj;
        return white.equals(other.white) && black.equals(other.black);
    }

    /** The moves, numbered: "1.e4 e5 2.Ke2 Ke7". */
    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        // Only black moves paired with a white move are printed.
        for (int i = 0; i < white.size(); i++) {
            if (i > 0) {
                b.append(' ');
            }
            b.append(i + 1).append('.').append(white.get(i));
            if (i < black.size()) {
                b.append(' ').append(black.get(i));
            }
        }
        return b.toString();
    }
}
