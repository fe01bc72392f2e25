package ch.alnono.analysis.frame;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * A pooled request to insert squares into the path of the piece at (file, rank), after the node
 * offsetPss; rank -3 marks it unset.
 */
public final class AdditionalLandmarkSquareRequest {
    public int file;
    public int rank;
    public PssNode offsetPss;
    public final IntList squares = new IntList(7);

    /**
     * Replaces any earlier squares so the request holds exactly one square.
     */
    public final void set(final int file, final int rank, final PssNode offsetPss, final int square) {
        this.file = file;
        this.rank = rank;
        this.offsetPss = offsetPss;
        squares.clear();
        squares.push(square);
    }

    @Override
    public String toString() {
        // an unset request has no valid piece table index
        if (rank == -3) {
            return "AdditionalLandmarkSquareRequest{unset";
        }
        final StringBuilder builder = new StringBuilder(PieceTable.PIECES[file][rank].plain()).append(", offsetPss=").append(offsetPss).append(", squares=");
        for (int index = 0; index < squares.size(); index++) {
            builder.append(Squares.sq2string(squares.get(index)));
        }
        return "AdditionalLandmarkSquareRequest{" + builder.append('}').toString();

    }
}
