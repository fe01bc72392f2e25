package ch.alnono.chess.movegen.forbidden;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.bidding.model.pass.Pass;

import java.util.List;

/**
 * Derives, from the partitions of a side, the moves that its men must have made (footprints): a
 * king or officer on a known square next to its start, a pawn on its file or on a diagonal. Each
 * man gets at most one; the footprints known already are given at creation.
 */
public final class ResultBuilder {

    /** Squares by side: b, c, d, e, f, g, h file of the back rank. */
    private static final int[] B_FILE = {8, 15};
    private static final int[] C_FILE = {16, 23};
    private static final int[] D_FILE = {24, 31};
    private static final int[] E_FILE = {32, 39};
    private static final int[] F_FILE = {40, 47};
    private static final int[] G_FILE = {48, 55};
    private static final int[] H_FILE = {56, 63};

    private final int side;
    private final ChessStateSet tables;
    private final PatternGroup[] partitions;
    private final Assignment[] movesByMan;
    private int blockedMask;

    public ResultBuilder(int side, ChessStateSet tables, PatternGroup[] partitions, int blockedMask, List moves) {
        this.side = side;
        this.tables = tables;
        this.partitions = partitions;
        this.blockedMask = blockedMask;
        this.movesByMan = new Assignment[16];
        for (Object o : moves) {
            Assignment move = (Assignment) o;
            this.movesByMan[move.pieceIndex] = move;
        }
    }

    /**
     * The king's move: a step off its square, or the castling when the king stands on its castled
     * square. Returns 1 (and blocks the king) when the king is on its start square with e1/e8 free.
     */
    public int checkKing(int moves, long occupied, List list) {
        int result = 0;
        if (moves <= 1 && this.movesByMan[0] == null && (this.blockedMask & 1) == 0) {
            PatternGroup kings = this.partitions[0];
            if ((kings.assigned & 0x100000000L) != 0L) {
                Pass unit = kings.entries[0];
                byte slot = unit.slots[0];
                int kingSquare = slot < 0 ? -1 : kings.segments[slot];
                short code = unit.pieceCodes[slot];
                int codeSquare = NameTable.encodings[this.side][code].from;
                Assignment move = null;
                switch (code) {
                    case 0:
                        if (moves == 0 && kingSquare == D_FILE[this.side] || kingSquare == F_FILE[this.side]) {
                            move = Assignment.create(this.side, 0, codeSquare, kingSquare);
                        } else if (kingSquare == codeSquare) {
                            if ((occupied & 1L << E_FILE[this.side]) == 0L) {
                                this.blockedMask |= 1;
                                result = 1;
                            }
                        } else if (moves == 0 && Math.abs(Squares.file[codeSquare] - Squares.file[kingSquare])
                                == Math.abs(Squares.rank[codeSquare] - Squares.rank[kingSquare])) {
                            move = Assignment.create(this.side, 0, codeSquare, kingSquare);
                        }
                        break;
                    case 24:
                        if (kingSquare == codeSquare) {
                            move = Assignment.create(this.side, 0, E_FILE[this.side], kingSquare);
                        } else if (moves == 0 && kingSquare == D_FILE[this.side]) {
                            move = Assignment.create(this.side, 0, E_FILE[this.side], C_FILE[this.side]);
                        } else if (moves == 0 && kingSquare == B_FILE[this.side]) {
                            move = Assignment.create(this.side, 0, E_FILE[this.side], kingSquare);
                        }
                        break;
                    case 25:
                        if (kingSquare == codeSquare) {
                            move = Assignment.create(this.side, 0, E_FILE[this.side], kingSquare);
                        } else if (moves == 0 && kingSquare == F_FILE[this.side]) {
                            move = Assignment.create(this.side, 0, E_FILE[this.side], G_FILE[this.side]);
                        } else if (moves == 0 && kingSquare == H_FILE[this.side]) {
                            move = Assignment.create(this.side, 0, E_FILE[this.side], kingSquare);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown king smt: " + code);
                }
                if (move != null) {
                    this.movesByMan[0] = move;
                    list.add(move);
                }
            }
        }
        return result;
    }

    /**
     * The move of officer man 1 to 7: one step from its start square along the back rank, or to a
     * castled square. Returns the man's bit (and blocks it) when it is on its start square and the
     * square is free.
     */
    public int checkMan(int man, int moves, long occupied, List list) {
        if (this.movesByMan[man] == null && (this.blockedMask & 1 << man) == 0) {
            int result = 0;
            PatternGroup group = this.partitions[PieceTypes.PARTITION_OF_MAN[this.side][man]];
            byte slot;
            if (group.entries.length > 0 && (slot = group.entries[0].slots[man]) >= 0
                    && (group.assigned & 1L << man + 16) != 0L && (group.assigned & 1L << man + 32) != 0L) {
                short code = group.entries[0].pieceCodes[slot];
                int startSquare = StartPosition.squareTable[this.side][man];
                int square = group.segments[slot];
                Matrix matrix = this.tables.matrices[Symbol.lengthsA[man]];
                if (code > 15) {
                    if (moves == 0) {
                        int codeSquare = NameTable.encodings[this.side][code].from;
                        if (matrix.distance[codeSquare][square] <= 1
                                && (startSquare < codeSquare && codeSquare <= square || startSquare > codeSquare && codeSquare >= square)
                                && Squares.rank[startSquare] == Squares.rank[square]) {
                            Assignment move = Assignment.create(this.side, man, startSquare, square);
                            this.movesByMan[man] = move;
                            list.add(move);
                        }
                    }
                } else if (startSquare == square && moves <= 1) {
                    if ((occupied & 1L << startSquare) == 0L) {
                        this.blockedMask |= 1 << man;
                        result = 1 << man;
                    }
                } else if (man != 6 && man != 7 && moves == 0 && matrix.distance[startSquare][square] == 1) {
                    Assignment move = Assignment.create(this.side, man, startSquare, square);
                    this.movesByMan[man] = move;
                    list.add(move);
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * The moves of the pawns that only one partition can hold: straight along the file with no
     * capture on the way, or on a diagonal.
     */
    public void checkBudget(int moves, int captures, List list) {
        Matrix pawns = this.tables.matrices[6];
        int promotionRank = this.side == 0 ? 7 : 0;
        for (int man = 8; man <= 15; man++) {
            if (this.movesByMan[man] == null && (this.blockedMask & 1 << man) == 0) {
                PatternGroup owner = null;
                for (int p = 0; p <= 5; p++) {
                    if ((this.partitions[p].combinedFlags & 1 << man) != 0) {
                        if (owner != null) {
                            owner = null;
                            break;
                        }
                        owner = this.partitions[p];
                    }
                }
                byte slot;
                if (owner != null && owner.entries.length > 0 && (slot = owner.entries[0].slots[man]) >= 0
                        && (owner.assigned & 1L << man + 16) != 0L) {
                    int square = owner.segments[slot];
                    int startSquare = StartPosition.squareTable[this.side][man];
                    // outside the pawn partition only a pawn that promoted goes on
                    if (owner.variant != 5 && Squares.rank[square] != promotionRank) {
                        continue;
                    }
                    if (Squares.file[startSquare] == Squares.file[square] && pawns.state[startSquare][square] == 0) {
                        if (Math.abs(startSquare - square) != 1 && (moves != 0 || pawns.distance[startSquare][square] > 2)
                                && (captures > 1 || Squares.rank[square] == promotionRank && moves > 1)) {
                            continue;
                        }
                        Assignment move = Assignment.create(this.side, man, startSquare, square);
                        this.movesByMan[man] = move;
                        list.add(move);
                        continue;
                    }
                    if (Math.abs(Squares.file[startSquare] - Squares.file[square]) == Math.abs(Squares.rank[startSquare] - Squares.rank[square])
                            && (moves <= 1 || Squares.rank[square] != promotionRank)) {
                        Assignment move = Assignment.create(this.side, man, startSquare, square);
                        this.movesByMan[man] = move;
                        list.add(move);
                    }
                }
            }
        }
    }
}
