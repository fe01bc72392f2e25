package ch.alnono.analysis.frame;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.pss.state.PssState;

/**
 * A pooled request to insert squares into the path of the piece at (color, cellIndex), after the
 * state anchor; cellIndex -3 marks it unset.
 */
public final class AdditionalLandmarkSquareRequest {
    public int color;
    public int cellIndex;
    public PssState anchor;
    public final IntList squares = new IntList(7);
    /** Other name of squares. */
    public final IntList targets = squares;

    /**
     * Replaces any earlier squares so the request holds exactly one square.
     */
    public final void set(final int color, final int cellIndex, final PssState anchor, final int square) {
        this.color = color;
        this.cellIndex = cellIndex;
        this.anchor = anchor;
        squares.clear();
        squares.push(square);
    }

    /** Other names of set (the trellis and the schedule call it so). */
    public final void add(final int color, final int cellIndex, final PssState anchor, final int square) {
        set(color, cellIndex, anchor, square);
    }

    public final void addStep(final int color, final int cellIndex, final PssState anchor, final int square) {
        set(color, cellIndex, anchor, square);
    }

    @Override
    public String toString() {
        // an unset request has no valid piece table index
        if (cellIndex == -3) {
            return "AdditionalLandmarkSquareRequest{unset";
        }
        final StringBuilder builder = new StringBuilder(PieceTable.PIECES[color][cellIndex].plain()).append(", offsetPss=").append(anchor).append(", squares=");
        for (int index = 0; index < squares.size(); index++) {
            builder.append(Squares.sq2string(squares.get(index)));
        }
        return "AdditionalLandmarkSquareRequest{" + builder.append('}').toString();

    }
}
