/*
 * Produces at most one move per piece index 0..15 for one side, taken from the first pass of each
 * piece's plan. New moves are appended to the caller's list and recorded in a 16-slot array, so a
 * piece that already has a move is skipped. The bitmask blocked marks pieces found stuck; the king
 * and piece generators set bits in it and return the bits they set in that call. The constructor
 * seeds the slots from moves already known, keyed by each move's variant, which must lie in 0..15.
 */
package ch.alnono.chess.moves;

import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.a.a.plan.AbstractPlan;
import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.a.a.plan.pass.PassSet;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.geometry.Offsets;
import ch.alnono.commons.geometry.Tables;
import ch.alnono.commons.pieces.ManTypeLookup;

import java.util.List;

public final class MoveGenerator {
    /**
     * Two-element tables indexed by side: side 0 reads the first value and side 1 the second, so
     * rank4Squares[1] is 31.
     */
    private static int[] rank2Squares = new int[]{8, 15};
    private static int[] rank3Squares = new int[]{16, 23};
    private static int[] rank4Squares = new int[]{24, 31};
    private static int[] rank5Squares = new int[]{32, 39};
    private static int[] rank6Squares = new int[]{40, 47};
    private static int[] rank7Squares = new int[]{48, 55};
    private static int[] rank8Squares = new int[]{56, 63};

    private final int side;
    private final PieceAttacks tables;
    private final PassSet[] pieces;
    private Move[] moves;
    private int blocked;

    public MoveGenerator(int side, PieceAttacks tables, PassSet[] pieces, int blocked, List moves) {
        this.side = side;
        this.tables = tables;
        this.pieces = pieces;
        this.blocked = blocked;
        this.moves = new Move[16];
        for (Move move : (List<Move>) moves) {
            this.moves[move.variant] = move;
        }
    }

    public final int generateKingMoves(int checks, long occupied, List result) {
        int kingBlocked = 0;
        // Runs only with at most one check, no king move yet and the king not blocked; bit 32 of
        // the king plan's previousMask must also be set.
        if ((checks <= 1) && (moves[0] == null) && ((blocked & 1) == 0)) {
            PassSet kingSet = pieces[0];
            AbstractPlan kingMoves = kingSet;
            if ((kingSet.previousMask & 1L << 32) != 0) {
                Pass pass = kingMoves.passes[0];
                int square = pass.valueIndex[0];
                int smt = pass.extra[0];
                // square is the pass's first value and smt its first extra; the table entry for
                // side and smt gives square0, the reference square compared against below.
                SymbolInfo info = DirectionTable.entries[side][smt];
                int square0 = info.code;
                Move move = null;
                switch (smt) {
                    case 0: {
                        // Because && binds tighter than ||, this reads as (no check and square is
                        // the side's rank4 square) or square is the rank6 square, the latter
                        // regardless of checks.
                        if ((checks == 0) && (square == rank4Squares[side]) || (square == rank6Squares[side])) {
                            move = Move.of(side, 0, square0, square);
                        } else if (square == square0) {
                            // When square equals square0 and the side's rank5 square is empty in
                            // occupied, bit 0 is set in blocked and reported to the caller.
                            if ((occupied & 1L << rank5Squares[side]) == 0) {
                                blocked |= 1;
                                kingBlocked |= 1;
                            }
                        } else if ((checks == 0) && square0 != square &&
                                (Math.abs(Tables.files[square0] - Tables.files[square]) == Math.abs(Tables.ranks[square0] - Tables.ranks[square]))) {
                            move = Move.of(side, 0, square0, square);
                        }
                        break;
                    }
                    case 24: {
                        if (square == square0) {
                            move = Move.of(side, 0, rank5Squares[side], square);
                        } else if ((checks == 0) && (square == rank4Squares[side])) {
                            // Here the move goes to the side's rank3 square rather than to square
                            // itself; case 25 mirrors this, mapping rank6 to rank7.
                            move = Move.of(side, 0, rank5Squares[side], rank3Squares[side]);
                        } else if ((checks == 0) && (square == rank2Squares[side])) {
                            move = Move.of(side, 0, rank5Squares[side], square);
                        }
                        break;
                    }
                    case 25: {
                        if (square == square0) {
                            move = Move.of(side, 0, rank5Squares[side], square);
                        } else if ((checks == 0) && (square == rank6Squares[side])) {
                            move = Move.of(side, 0, rank5Squares[side], rank7Squares[side]);
                        } else if ((checks == 0) && (square == rank8Squares[side])) {
                            move = Move.of(side, 0, rank5Squares[side], square);
                        }
                        break;
                    }
                    default: {
                        // Any extra value other than 0, 24 or 25 is rejected.
                        throw new IllegalStateException("Unknown king smt: " + smt);
                    }
                }
                if (move != null) {
                    moves[0] = move;
                    result.add(move);
                }
            }
        }
        return kingBlocked;
    }

    public final int generatePieceMoves(int piece, int checks, long occupied, List result) {
        // Skipped when this piece already has a move or is blocked. The plan comes from
        // pieces[pieceType], not pieces[piece], and its previousMask must have bit piece + 16.
        if ((moves[piece] == null) && ((blocked & 1 << piece) == 0))  {
            int pieceBlocked = 0;
            int pieceType = ManTypeLookup.types[side][piece];
            PassSet pieceMoves = pieces[pieceType];
            if (pieceMoves.passes.length > 0) {
                Pass pass = pieceMoves.passes[0];
                int slot = pass.slotByIndex[piece];
                if ((slot >= 0) && (pieceMoves.previousMask & 1L << (piece + 16)) != 0) {
                    // square0 comes from the pass, square is the piece's start square and square1
                    // its slot square in the plan; the graph is chosen by the piece's state count.
                    int square0 = pass.positions[slot];
                    int square = StartPosition.squares[side][piece];
                    int square1 = pieceMoves.slots[slot];
                    int stateCount = SymbolInfo.stateCount[piece];
                    PieceMoveGraph table = tables.nodes[stateCount];
                    Move move = null;
                    // When square0 exceeds 15, a move needs no check, a graph distance of at most
                    // 1 from the looked-up square to square1, that square lying between start and
                    // square1, and start and square1 on one rank. Example: start 2, looked-up 5
                    // and square1 7 pass the order test, since 2 < 5 and 5 <= 7.
                    if (square0 > 15) {
                        if ((checks == 0)) {
                            int smt0 = DirectionTable.entries[side][square0].code;
                            if (table.distances[smt0][square1] <= 1) {
                                if ((square < smt0) && (smt0 <= square1) || (square > smt0) && (smt0 >= square1)) {
                                    if (Tables.ranks[square] == Tables.ranks[square1]) {
                                        move = Move.of(side, piece, square, square1);
                                    }
                                }
                            }
                        }
                    } else if ((square == square1) && (checks <= 1)) {
                        if ((occupied & 1L << square) == 0) {
                            blocked |= 1 << piece;
                            pieceBlocked |= 1 << piece;
                        }
                    } else if (piece != 6 && piece != 7) {
                        if ((checks == 0) && (table.distances[square][square1] == 1)) {
                            move = Move.of(side, piece, square, square1);
                        }
                    }
                    if (move != null) {
                        moves[piece] = move;
                        result.add(move);
                    }
                }
            }
            // 0 is also what a skipped piece returns, so a caller cannot tell a skip from a piece
            // that was not blocked.
            return pieceBlocked;
        }
        return 0;
    }

    public final void generatePawnMoves(int checks, int pinned, List result) {
        Move move;
        PieceMoveGraph table = tables.nodes[6];
        // Pawns are indices 8..15 and all use the graph at nodes[6]; this generator never sets
        // blocked.
        for (int piece = 8; piece <= 15; piece++) {
            if (moves[piece] == null && (blocked & (1 << piece)) == 0) {
                // the pawn must belong to exactly one of the plans 0..5
                PassSet owner = null;
                // A pawn whose bit appears in the allSlots of two or more of plans 0..5 ends with
                // owner null and is skipped, as is one found in none.
                for (int i = 0; i <= 5; i++) {
                    if ((pieces[i].allSlots & (1 << (piece))) == 0) {
                        continue;
                    }
                    if (owner != null) {
                        owner = null;
                        break;
                    }
                    owner = pieces[i];
                }
                if (owner != null) {
                    Pass pass = owner.passes[0];
                    int slot;
                    if ((slot = pass.slotByIndex[piece]) >= 0 && ((owner.previousMask & 1L << (piece + 16)) != 0)) {
                        int square = owner.slots[slot];
                        int square1 = StartPosition.squares[side][piece];
                        // Goes on only when the plan's minMoves is 5 or the slot square lies on
                        // the side's rank from Offsets.sideRank.
                        if (owner.minMoves != 5 && Tables.ranks[square] != Offsets.sideRank[side]) {
                            continue;
                        }
                        move = null;
                        if ((Tables.files[square1] == Tables.files[square]) && table.lowerBounds[square1][square] == 0) {
                            // Same file with a lower bound of 0: the move is allowed when the
                            // square indices differ by 1, or with no check and a distance of at
                            // most 2, or when pinned is at most 1 and either the slot is off the
                            // side rank or there is at most one check.
                            if ((Math.abs(square1 - square) == 1) || (checks == 0 && table.distances[square1][square] <= 2) || pinned <= 1 && (Tables.ranks[square] != Offsets.sideRank[side] || checks <= 1)) {
                                move = Move.of(side, piece, square1, square);
                            }
                        } else if ((Math.abs(Tables.files[square1] - Tables.files[square]) == Math.abs(Tables.ranks[square1] - Tables.ranks[square])) && (checks <= 1 || Tables.ranks[square] != Offsets.sideRank[side])) {
                            move = Move.of(side, piece, square1, square);
                        }
                        if (move != null) {
                            // Storing the move in its slot keeps later calls from generating
                            // another one for this pawn.
                            moves[piece] = move;
                            result.add(move);
                        }
                    }
                }
            }
        }
    }

}
