package ch.alnono.commons.board;

import ch.alnono.commons.chess.Position;

import java.io.Serializable;

/**
 * A problem: the position to reach, read from the placement part of a FEN, and the number of
 * half-moves that lead to it from the start position. White makes the first half-move.
 */
public class Board implements Serializable {

    /** The position; the other names are read by some callers. */
    public final Position position;
    public final Position placement;
    public final Position state;
    public final Position pieceInfo;
    public final Position pieces;
    public final Position deal;
    public final Position table;

    /** This problem, for callers that read the name through it. */
    public final Board info;
    /** The FEN placement. */
    public final String name;

    /** Number of half-moves. */
    public final int ply;
    public final int sideToMove;

    /** Moves each side makes: white (ply + 1) / 2, black ply / 2. */
    public final int[] moves;
    public final int[] moveLimits;
    public final int[] layerLimits;

    public Board(String fen, int ply) {
        this.position = Position.fromFen(fen);
        this.placement = position;
        this.state = position;
        this.pieceInfo = position;
        this.pieces = position;
        this.deal = position;
        this.table = position;
        this.info = this;
        this.name = fen;
        this.ply = ply;
        this.sideToMove = ply;
        this.moves = new int[] {ply - ply / 2, ply / 2};
        this.moveLimits = moves;
        this.layerLimits = moves;
    }

    @Override
    public int hashCode() {
        return 31 * position.hashCode() + ply;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Board other = (Board) obj;
        return ply == other.ply && position.equals(other.position);
    }

    @Override
    public String toString() {
        return name + " " + ply;
    }
}
