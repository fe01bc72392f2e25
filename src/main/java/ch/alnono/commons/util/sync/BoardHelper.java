package ch.alnono.commons.util.sync;

import ch.alnono.cache2.Weight;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.LogLevel;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.scoring.Score;
import ch.alnono.path.BranchLists;
import ch.alnono.search.state.condition.PpmContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The output of a solver: printed on the console only in a unit test context (the screen owns
 * the console otherwise), logged through slf4j; and small static helpers.
 */
public final class BoardHelper {

    private static final Logger LOG = LoggerFactory.getLogger(BoardHelper.class);

    private final AlnonoParameters parameters;

    public BoardHelper(AlnonoParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Null messages are dropped. Outside a unit test context nothing is printed and, unlike log,
     * nothing is logged either.
     */
    public void println(String message) {
        if (message != null && parameters.unitTestContext) {
            System.out.println(message);
        }
    }

    public void print(String message) {
        println(message);
    }

    /**
     * Despite its name, it ends the line just like println. It also logs at debug level in every
     * context.
     */
    public void printInline(String message) {
        if (message != null && parameters.unitTestContext) {
            System.out.println(message);
        }
        if (message != null) {
            LOG.debug(message);
        }
    }

    public void printBranches(BranchLists branches) {
        println(String.valueOf(branches));
    }

    /**
     * The message is always logged at info level; the console copy is made only in a unit test
     * context.
     */
    public void log(String message) {
        if (message != null) {
            LOG.info(message);
            if (parameters.unitTestContext) {
                System.out.println(message);
            }
        }
    }

    public void info(String message) {
        log(message);
    }

    /** Logs at the given level; always true, so it can stand in an assert. */
    public static boolean log(Logger log, LogLevel level, String message, Object... args) {
        return ChessUtils.log(log, level, message, args);
    }

    /** Number of entries that are not null. */
    public static int countNonNull(Object[] values) {
        return ChessUtils.count(values);
    }

    /**
     * Sets both sides' weights back to the default and clears their contexts; a retracted castling
     * then keeps its side's king and rook unmoved: column 2 of the tables for the short castling,
     * column 4 for the long one (MoveTables.castleNames).
     */
    public static void resetContexts(Move move, Weight[] weights, PpmContext[] contexts) {
        // Every entry is reset before the castling branch, so a null or non-castling move leaves
        // both sides at the default with null contexts.
        for (int side = 0; side < weights.length; side++) {
            weights[side] = Weight.DEFAULT;
        }
        for (int side = 0; side < contexts.length; side++) {
            contexts[side] = null;
        }
        if (move != null && move.castle) {
            // A castling whose to-square is on file 3 takes column 4, the long castling; any other
            // file takes column 2.
            int column = BoardTables.fileOf[move.to] == 3 ? 4 : 2;
            weights[move.side] = Weight.table[move.side][column];
            contexts[move.side] = PpmContext.tables[move.side][column];
        }
    }

    /** The squares of the pieces of a side. */
    public static IntStack pieceSquares(Score score, int side) {
        Position p = score.notation;
        IntStack result = new IntStack(16);
        // Squares are scanned from 0 to 63, so they are pushed in ascending order.
        for (int sq = 0; sq < 64; sq++) {
            if (p.kindAt[sq] != 0 && p.sideAt[sq] == side) {
                result.push(sq);
            }
        }
        return result;
    }

    /**
     * The squares of the pieces that attack the king of the given side (the other side's men giving
     * check): chess/movegen/MoveGenerator asks it for the side to move (in check: generateMoves) and
     * for the side not to move (in check: an illegal position, isInCheck).
     */
    public static IntStack attackersOf(Score score, int side) {
        Position p = score.notation;
        // kingSquares[side] must hold a real square, since attacks reads fileOf and rankOf at it.
        int king = p.kingSquares[side];
        IntStack result = new IntStack(16);
        for (int sq = 0; sq < 64; sq++) {
            if (p.kindAt[sq] != 0 && p.sideAt[sq] == 1 - side && attacks(p, sq, king)) {
                result.push(sq);
            }
        }
        return result;
    }

    /**
     * The test is geometric only: to is taken to hold the enemy king, so a pawn attacks just by
     * its diagonal step. Squares are file * 8 + rank, as free computes them.
     */
    private static boolean attacks(Position p, int from, int to) {
        int df = BoardTables.fileOf[to] - BoardTables.fileOf[from];
        int dr = BoardTables.rankOf[to] - BoardTables.rankOf[from];
        int adf = Math.abs(df);
        int adr = Math.abs(dr);
        switch (p.kindAt[from]) {
            case 1:
                // (adf | adr) != 0 keeps a piece from attacking its own square.
                return adf <= 1 && adr <= 1 && (adf | adr) != 0;
            case 5:
                // adf * adr == 2 holds only for the 1-by-2 and 2-by-1 knight jumps.
                return adf * adr == 2;
            case 6:
                // A white (side 0) pawn attacks one rank up and a black pawn one rank down.
                return adf == 1 && dr == (p.sideAt[from] == 0 ? 1 : -1);
            case 2:
                return (adf == 0 || adr == 0 || adf == adr) && (adf | adr) != 0 && free(p, from, df, dr);
            case 3:
                return (adf == 0 || adr == 0) && (adf | adr) != 0 && free(p, from, df, dr);
            case 4:
                return adf == adr && adf != 0 && free(p, from, df, dr);
            // Kind 0 (an empty square) and any kind above 6 attack nothing.
            default:
                return false;
        }
    }

    private static boolean free(Position p, int from, int df, int dr) {
        // Only the squares strictly between from and to are tested, so the target's own occupant
        // does not block. From a1 (0) to d4 (27), n is 3 and b2 (9) and c3 (18) are checked.
        // Callers pass only straight or diagonal offsets.
        int sf = Integer.signum(df);
        int sr = Integer.signum(dr);
        int n = Math.max(Math.abs(df), Math.abs(dr));
        for (int i = 1; i < n; i++) {
            int sq = (BoardTables.fileOf[from] + i * sf) * 8 + BoardTables.rankOf[from] + i * sr;
            if (p.kindAt[sq] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The slot of the man of a side whose name starts the text (NameTable: letter and start square,
     * "Pe2", "Sg1"; the castled king and rooks "Kg1", "Kc1", "Rf1", "Rd1"), -1 when the text starts
     * with no name (a square: "h8=Q").
     */
    public static int squareIndex(int side, String text) {
        // Codes are tried from 0 to 33 and the first name that prefixes the text wins, so a name
        // that is a prefix of a later one hides it. The slot is returned, not the code, so codes
        // that share a slot give the same result.
        for (int code = 0; code < 34; code++) {
            if (text.startsWith(NameTable.names[side][code].text())) {
                return Encoding.level[code];
            }
        }
        return -1;
    }
}
