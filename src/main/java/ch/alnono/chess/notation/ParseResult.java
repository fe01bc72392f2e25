/*
 * Holds the outcome of SanParser.parse: either board, fen and move are set with error null, or
 * only error is set and the other three are null; move may itself be null.
 */
package ch.alnono.chess.notation;

import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.scoring.Score;
import ch.alnono.engine.seek.board.strategy.Strategy;

public final class ParseResult {
    public final Score fen;
    public final Strategy board;
    public final Move move;
    public final Exception error;

    public ParseResult(Strategy board, Score fen, Move move) {
        this.fen = fen;
        this.board = board;
        this.move = move;
        this.error = null;
    }

    public ParseResult(Exception e) {
        this.board = null;
        this.fen = null;
        this.move = null;
        this.error = e;
    }
}
