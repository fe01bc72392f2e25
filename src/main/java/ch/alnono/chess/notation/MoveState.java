/*
 * Per-side castling flags and double-pushed pawn slot carried between applyMove calls.
 */
package ch.alnono.chess.notation;

final class MoveState {
    boolean[][] castlingRights = new boolean[][]{{true, true, true, true, true}, {true, true, true, true, true}};
    int[] enPassantFile = new int[2];

    MoveState() {
    }
}
