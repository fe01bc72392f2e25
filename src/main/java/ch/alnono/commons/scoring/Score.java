package ch.alnono.commons.scoring;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.Position;

import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * A problem: the position to reach and the number of half-moves from the start position that
 * reach it. It is the problem (commons.board.Board) the analysis classes read.
 */
public final class Score extends Board {

    /** The parsed position; board is the same object. */
    public final Position notation;
    public final Position board;
    public final Position grid;
    /** Number of half-moves. */
    public final int halves;
    /** The same, as the depth of the target position. */
    public final int depth;
    /** Number of positions of a solution: the start position and one after each half-move. */
    public final int size;
    /** Number of moves of each side (white moves first). */
    public final int[] parts;
    /** The same, under the names the encoder reads (sideStarts differ exactly when halves is odd). */
    public final int[] sideSizes;
    public final int[] sideStarts;
    public final int[] depths;
    /** Rows of the move-order graphs: one per half-move, half-move 0 being white's first move. */
    public final int rowCount;
    /** Last half-move (0-based, white even, black odd) at which each side moves: 2 * (moves - 1) + side. */
    public final int[] pairs;

    /**
     * @param fen the piece placement (anything after the first blank, like the side to move, is
     *            ignored)
     * @param halves the number of half-moves
     */
    public Score(String fen, int halves) {
        // Only the piece placement reaches Board, with halves unchanged. A null fen throws
        // NullPointerException before the superclass constructor runs.
        super(fen.trim().split("\\s+")[0], halves);
        this.notation = position;
        this.board = notation;
        this.grid = notation;
        this.halves = halves;
        this.depth = halves;
        this.size = halves + 1;
        // White gets the extra move when halves is odd: halves 5 gives parts {3, 2}, halves 4
        // gives {2, 2}.
        this.parts = new int[] {(halves + 1) / 2, halves / 2};
        this.sideSizes = parts;
        this.sideStarts = parts;
        this.depths = parts;
        this.rowCount = halves;
        // With halves 5, pairs is {4, 3}, so white's last move is half-move 4 and black's is 3. A
        // side with no moves gets a negative entry: halves 0 gives {-2, -1}.
        this.pairs = new int[] {2 * (parts[0] - 1), 2 * (parts[1] - 1) + 1};
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, which keeps hashCode consistent with equals.
        return 31 * notation.fen.hashCode() + halves;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Score)) {
            return false;
        }
        Score other = (Score) obj;
        // Only halves and notation.fen are compared; no other state inherited from Board takes
        // part.
        return halves == other.halves && notation.fen.equals(other.notation.fen);
    }

    /**
     * The diagram of the position (commons.chess.Position) with the number of moves (half-moves /
     * 2, ".5" for an odd count) written into the blank run of its piece count line, as the problem
     * of the older versions prints (004 commons/result/Result); the screens strip the "//".
     */
    @Override
    public String toString() {
        // halves 7 gives "   3.5". rpad pads it to 17 characters, the length of the blank run it
        // replaces, so the diagram keeps its width; replace changes every such run, not only the
        // first.
        String moves = "   " + halves / 2 + (halves % 2 == 1 ? ".5" : ".0");
        return notation.toString().replace("                 ", StringUtility.rpad(moves, " ", 17));
    }
}
