package ch.alnono.commons.scoring;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.Position;

/**
 * A problem: the position to reach and the number of half-moves from the start position that
 * reach it. It is the problem (commons.board.Board) the analysis classes read.
 */
public final class Score extends Board {

    /** The parsed position; board is the same object. */
    public final Position notation;
    public final Position board;
    /** Number of half-moves. */
    public final int halves;
    /** Number of moves of each side (white moves first). */
    public final int[] parts;

    /**
     * @param fen the piece placement (anything after the first blank, like the side to move, is
     *            ignored)
     * @param halves the number of half-moves
     */
    public Score(String fen, int halves) {
        super(fen.trim().split("\\s+")[0], halves);
        this.notation = position;
        this.board = notation;
        this.halves = halves;
        this.parts = new int[] {(halves + 1) / 2, halves / 2};
    }

    @Override
    public int hashCode() {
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
        return halves == other.halves && notation.fen.equals(other.notation.fen);
    }

    @Override
    public String toString() {
        return notation.fen + " " + halves;
    }
}
