package ch.alnono.chess.movegen.forbidden;

import ch.alnono.chess.feature.MoveGenerator;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.solver.model.pattern.PatternGroup;

import java.util.List;

/**
 * 002's name of 003 chess/feature/MoveGenerator: derives, from the partitions of a side, the moves
 * its men must have made (footprints). Only the other names Pafc calls are added here.
 */
public final class ResultBuilder extends MoveGenerator {

    /**
     * All arguments pass unchanged to MoveGenerator.
     */
    public ResultBuilder(int side, ChessStateSet tables, PatternGroup[] partitions, int blockedMask, List moves) {
        super(side, tables, partitions, blockedMask, moves);
    }

    /** generateCastlingMoves. */
    public int checkKing(int moves, long occupied, List list) {
        // These three methods only forward under other names and add no behaviour.
        return generateCastlingMoves(moves, occupied, list);
    }

    /** generatePieceMoves. */
    public int checkMan(int man, int moves, long occupied, List list) {
        return generatePieceMoves(man, moves, occupied, list);
    }

    /** generatePawnMoves. */
    public void checkBudget(int moves, int captures, List list) {
        generatePawnMoves(moves, captures, list);
    }
}
