/*
 * Builds candidate replies to a check for the position held in a Score, collecting them as Move
 * objects in the shared moves list. generateMoves and isCheckmate ask BoardHelper.attackersOf for
 * the checkers of side index halves % 2 and, when there are any, hand them to generateEvasions,
 * which sends a lone checker to generatePieceMoves and two or more to addCheckEvasions. Those
 * generators read square states, piece types and piece counts from the Position, walk the step
 * tables below and consult the AttackTable, BetweenMasks, LineMasks and Blockers lookups.
 * addCandidateMove fans one from/to pair out into several Move records tagged 2 to 6. The moves
 * list is never cleared in this class, so each call appends to what earlier calls left.
 */
package ch.alnono.chess.movegen;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.AttackTable;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.Blockers;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.game.GameStateException;
import ch.alnono.commons.game.IllegalMoveException;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.moves.Engine;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.util.sync.BoardHelper;

import java.util.ArrayList;
import java.util.List;

public final class MoveGenerator {

    /**
     * Paired by index with knightColSteps: entry i is the (row, column) offset (knightRowSteps[i],
     * knightColSteps[i]), giving the eight two-by-one jumps.
     */
    private static final int[] knightRowSteps = { -2, -2, -1, -1, 1, 1, 2, 2 };
    private static final int[] knightColSteps = { -1, 1, -2, 2, -2, 2, -1, 1 };

    /**
     * Paired by index with rookColSteps, giving the four orthogonal unit steps: up, down, left,
     * right.
     */
    private static final int[] rookRowSteps = { -1, +1, 0, 0 };
    private static final int[] rookColSteps = { 0, 0, -1, +1 };

    /**
     * Paired by index with bishopColSteps, giving the four diagonal unit steps.
     */
    private static final int[] bishopRowSteps = { -1, -1, +1, +1 };
    private static final int[] bishopColSteps = { -1, +1, -1, +1 };

    /**
     * Source of the ply counter halves, whose parity picks the side index, and of the Position in
     * notation that all generators read.
     */
    public final Score game;

    /**
     * Written only by generateMoves: true when attackersOf reported at least one checker.
     */
    public boolean inCheck;

    /**
     * Raw list of Move objects shared by every generator; isCheckmate casts each element back to
     * Move.
     */
    public final List moves;

    public MoveGenerator(
        Score game)
    {
        // The Score is kept by reference, so later changes to it are seen by the next generator
        // call.
        this.game = game;
        this.moves = new ArrayList();
    }

    public final boolean isInCheck() {
        // Unlike isCheckmate and generateMoves, this asks about the opponent of the parity side:
        // with halves = 7 the parity is 1 and the query uses Indexes.opponent[1].
        final int opponentSide = Indexes.opponent[game.halves % 2];
        IntStack checkers;

        try {
            checkers = BoardHelper.attackersOf(game, opponentSide);

            if (checkers.size() > 0) {
                return true;
            } else {
                return false;
            }
        } catch(Exception ex) {
            // Any exception from attackersOf is reported as being in check rather than passed to
            // the caller.
            return true;
        }
    }

    /**
     * Returns true only when the side to move is not in check and isCheckmate returns false.
     */
    public final boolean isLegalAndNotMate() {
        if (isInCheck()) {
            return false;
        } else {
            // Reached only when isInCheck returned false; isCheckmate then queries the parity side
            // itself, which is a different index from the one isInCheck used.
            if (isCheckmate()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns false at once when attackersOf reports nothing, so a position with no attackers
     * never counts as mate here.
     */
    private boolean isCheckmate() {
        // Side index from the ply parity, e.g. halves = 10 gives 0; the same index is used again
        // for every position after a trial move.
        final int getAttackers = game.halves % 2;
        IntStack checkers;
        Move move;
        Score nextGame;

        try {
            checkers = BoardHelper.attackersOf(game, getAttackers);

            if (checkers.size() == 0) {
                // No checkers means no mate here, and no moves are generated.
                return false;
            } else {
                // Appends evasions to moves; the loop below walks the whole list, including any
                // entries left by earlier calls.
                generateEvasions(checkers);

                for (Object element : moves) {
                    move = (Move) element;
                    // Each move is applied to a new Score from LastMoveGenerator, and that
                    // position's attackers are queried for the same side index.
                    nextGame = LastMoveGenerator.applyMove(game, move);
                    checkers = BoardHelper.attackersOf(nextGame, getAttackers);

                    if (checkers.size() == 0) {
                        // One move that leaves zero attackers is enough to rule out mate, so the
                        // search stops at the first one.
                        return false;
                    }
                }

                return true;
            }
        } catch(IllegalMoveException | GameStateException ex) {
            // An illegal move or a bad game state while generating or applying moves is treated as
            // mate.
            return true;
        }
    }

    public final MoveGenerator generateMoves() {
        final int getAttackers = game.halves % 2;
        IntStack checkers;

        // Not wrapped in try, so any exception from attackersOf reaches the caller; the returned
        // this allows chaining.
        checkers = BoardHelper.attackersOf(game, getAttackers);

        if (checkers.size() == 0) {
            inCheck = false;
        } else {
            inCheck = true;
            // Moves are produced only when in check; otherwise the list is left as it was.
            generateEvasions(checkers);
        }

        return this;
    }

    /*
     * Generates the moves answering a check: against a single checking
     * piece, or against a double check.
     */

    private void generateEvasions(
        IntStack checkers)
    {
        final int ownSide = game.halves % 2;
        // The opponent index is what gets passed on below, so the callee parameters named ownSide
        // hold the opponent of the side to move.
        final int hisSide = Indexes.opponent[ownSide];
        final int ownKingPos = game.notation.kingSquares[ownSide];
        int singleCheckerPos;

        // A single checker is handled from that checker's square; any larger count goes to
        // addCheckEvasions, which reads only the first two entries.
        if (checkers.size() == 1) {
            singleCheckerPos = checkers.get(0);
            generatePieceMoves(ownKingPos, hisSide, singleCheckerPos);
        } else {
            addCheckEvasions(ownKingPos, hisSide, checkers);
        }
    }

    /**
     * Generates moves relative to the square pos and its piece type, with ownSide being whatever
     * index the caller passed (here the opponent of the side to move). Pieces of type 6, 5 and the
     * sliding types 2, 3, 4 each get their own branch, and the sliding branch also looks for
     * pieces that can reach the squares listed between the king and pos. Every added Move carries
     * a history value of 1.
     */
    private void generatePieceMoves(
        final int ownKingPos,
        final int ownSide,
        final int pos)
    {
        final Position notation = game.notation;
        final int pieceType = notation.pieceTypes[pos];

        final int hereRank = BoardTables.rankOf[pos];
        final int hereFile = BoardTables.fileOf[pos];

        final int hisSide = Indexes.opponent[ownSide];

        // True once that side's count of type 6 has dropped below 8.
        final boolean canHePromote =
            notation.pieceCounts[hisSide][6] < 8;

        final boolean amIPromoted =
            notation.pieceCounts[ownSide][6] < 8;

        // True once the opponent's piece total has dropped below 16.
        final boolean didHeSpecialMove = notation.pieceTotals[hisSide] < 16;

        final boolean isCheck2ndRank = canHePromote;


        // Runs whatever the piece type is, as long as pos sits on the rank Geometry.offset70 gives
        // for this side and this side's type-6 count is under 8.
        if (Geometry.offset70[ownSide] == hereRank && amIPromoted) {
            // The target rank is one step from hereRank by the side's Geometry.offset1m1 value; it
            // is not bounds-checked, unlike the files.
            final int promotionRank = hereRank - Geometry.offset1m1[ownSide];

            if (didHeSpecialMove) {
                final int promotionLeftFile = hereFile - 1;
                final int promotionRightFile = hereFile + 1;

                // Files are checked to stay within 0..7, so a piece on file 0 gets only the
                // right-hand target and one on file 7 only the left-hand one.
                if (promotionLeftFile >= 0) {
                    final int promotionLeftPos = BoardTables.squareAt[promotionRank][promotionLeftFile];

                    // The fan-out is marked with the first flag true and records pieceType as the
                    // target piece; addCandidateMove itself drops targets whose state is not 2.
                    addCandidateMove(ownSide, 6, promotionLeftPos, pos, notation, isCheck2ndRank, true, 1, pieceType);
                }

                if (promotionRightFile <= 7) {
                    final int promotionRightPos = BoardTables.squareAt[promotionRank][promotionRightFile];

                    addCandidateMove(ownSide, 6, promotionRightPos, pos, notation, isCheck2ndRank, true, 1, pieceType);
                }
            }

            final int promotionPos = BoardTables.squareAt[promotionRank][hereFile];

            // The straight-ahead square is added as a single Move only when its state is 2.
            if (notation.state[promotionPos] == 2) {
                moves.add(
                    new Move(
                        ownSide, 6,
                        promotionPos, pos,
                        0, true, false, false, 1, pieceType
                    )
                );
            }
        }

        if (pieceType == 6) {
            // A type-6 piece on rank 0 or 1 for side 0, or on rank 7 for side 1, throws; the
            // exception is unchecked and escapes generateMoves, while isCheckmate catches it and
            // reports mate.
            if ((ownSide == 0 && hereRank < 2) || (ownSide == 1 && hereRank > 6)) {
                throw new IllegalMoveException("Illegal pawn check");
            }

            final int promotionRank = hereRank - Geometry.offset1m1[ownSide];

            if (didHeSpecialMove) {
                final int promotionLeftFile = hereFile - 1;
                final int promotionRightFile = hereFile + 1;

                if (promotionLeftFile >= 0) {
                    final int promotionLeftPos = BoardTables.squareAt[promotionRank][promotionLeftFile];

                    // Unlike the block above, the diagonal targets here must already have state 2
                    // before anything is added.
                    if (notation.state[promotionLeftPos] == 2) {
                        addCandidateMove(ownSide, 6, promotionLeftPos, pos, notation, isCheck2ndRank, false, 1, 0);

                        // An extra code-6 Move with the second flag set is added only when pos is
                        // on rank offset34[hisSide] shifted by one step and the squares one step
                        // either way of pos both have state 2.
                        if (isCheck2ndRank && hereRank == Geometry.offset34[hisSide] + Geometry.offset1m1[ownSide]) {
                            final int checkingPos = pos + Geometry.offset1m1[ownSide];
                            final int obstructorPos = pos - Geometry.offset1m1[ownSide];

                            if (notation.state[checkingPos] == 2 && notation.state[obstructorPos] == 2) {
                                moves.add(
                                    new Move(
                                        ownSide, 6,
                                        promotionLeftPos, pos,
                                        6, false, true, false, 1, 0
                                    )
                                );
                            }
                        }
                    }
                }

                if (promotionRightFile <= 7) {
                    final int promotionRightPos = BoardTables.squareAt[promotionRank][promotionRightFile];

                    if (notation.state[promotionRightPos] == 2) {
                        addCandidateMove(ownSide, 6, promotionRightPos, pos, notation, isCheck2ndRank, false, 1, 0);

                        // Same rank and neighbour test as on the left-hand side, applied to the
                        // right-hand target.
                        if (isCheck2ndRank && hereRank == Geometry.offset34[hisSide] + Geometry.offset1m1[ownSide]) {
                            final int checkingPos = pos + Geometry.offset1m1[ownSide];
                            final int obstructorPos = pos - Geometry.offset1m1[ownSide];

                            if (notation.state[checkingPos] == 2 && notation.state[obstructorPos] == 2) {
                                moves.add(
                                    new Move(
                                        ownSide, 6,
                                        promotionRightPos, pos,
                                        6, false, true, false, 1, 0
                                    )
                                );
                            }
                        }
                    }
                }
            }

            final int promotionPos = BoardTables.squareAt[promotionRank][hereFile];

            // A single step forward is always tried, and a double step only when this single-step
            // square has state 2.
            if (notation.state[promotionPos] == 2) {
                moves.add(
                        new Move(
                            ownSide, 6,
                            promotionPos, pos,
                            0, false, false, false, 1, 0
                        )
                    );

                if (hereRank == Geometry.offset34[ownSide]) {
                    // Two steps from pos by twice the side offset, allowed only from the rank
                    // Geometry.offset34 gives for this side.
                    final int promotion2Pos = pos - 2 * Geometry.offset1m1[ownSide];

                    if (notation.state[promotion2Pos] == 2) {
                        moves.add(
                                new Move(
                                    ownSide, 6,
                                    promotion2Pos, pos,
                                    0, false, false, false, 1, 0
                                )
                            );
                    }
                }
            }
        } else if (pieceType == 5) {
            // Each of the eight jumps that lands on the board on a state-2 square gets the
            // addCandidateMove fan-out plus one plain Move with code 0.
            for (int i = 0; i < 8; i++) {
                final int targetRank = hereRank + knightRowSteps[i];
                final int targetFile = hereFile + knightColSteps[i];

                if (targetRank >= 0 && targetRank <= 7 && targetFile >= 0 && targetFile <= 7) {
                    final int targetPos = BoardTables.squareAt[targetRank][targetFile];

                    if (notation.state[targetPos] == 2) {
                        addCandidateMove(ownSide, 5, targetPos, pos, notation, canHePromote, false, 1, 0);

                        moves.add(
                            new Move(
                                ownSide, 5,
                                targetPos, pos,
                                0, false, false, false, 1, 0
                            )
                        );
                    }
                }
            }
        } else {
            // whether the checking piece lies on the king's rank or file
            final boolean rayTheKing = (LineMasks.rankAndFileMasks[ownKingPos] & (1L << pos)) != 0L;

            // Types 2 and 3 slide along the four orthogonal steps; each ray stops at the board
            // edge, at a square whose state is not 2, at the own king square, or where Blockers
            // marks the target as blocking pos from the king.
            if (pieceType == 2 || pieceType == 3) {
                for (int dir = 0; dir < 4; dir++) {
                    int targetRank = hereRank;
                    int targetFile = hereFile;
                    int targetPos;

                    while (true) {
                        targetRank = targetRank + rookRowSteps[dir];
                        targetFile = targetFile + rookColSteps[dir];

                        if (targetRank >= 0 && targetRank <= 7 && targetFile >= 0 && targetFile <= 7) {
                            targetPos = BoardTables.squareAt[targetRank][targetFile];

                            if (notation.state[targetPos] == 2 && targetPos != ownKingPos
                                    && !Blockers.blocks[pos][ownKingPos][targetPos]) {
                                addCandidateMove(ownSide, pieceType, targetPos, pos, notation, canHePromote, false, 1, 0);

                                // The plain code-0 Move is added only when the reverse lookup,
                                // with target and pos swapped, reports no block; the fan-out above
                                // is added either way.
                                if (!Blockers.blocks[targetPos][ownKingPos][pos]) {
                                    moves.add(
                                        new Move(
                                            ownSide, pieceType,
                                            targetPos, pos,
                                            0, false, false, false, 1, 0
                                        )
                                    );
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }

                // Type 3 additionally checks two base-rank patterns chosen by comparing pos with
                // the Engine.state entries 3 and 2 for this side.
                if (pieceType == 3) {
                    final int baseRank = Geometry.offset07[ownSide];
                    final int shortKingFile = 4;
                    final int shortKingPos = BoardTables.squareAt[baseRank][shortKingFile];

                    // Both patterns require the file-4 square of the base rank to have state 2.
                    if (notation.state[shortKingPos] == 2) {
                        if (pos == Engine.state[ownSide][3]) {
                            final int shortRookPos = BoardTables.squareAt[baseRank][7];

                            if (notation.state[shortRookPos] == 2) {
                                final int shortToPos = BoardTables.squareAt[baseRank][6];

                                // The file-7 square must have state 2 and the file-6 square must
                                // hold a piece of this side with type 1; the Move then has the
                                // third flag set.
                                if (notation.state[shortToPos] == ownSide && notation.pieceTypes[shortToPos] == 1) {
                                    moves.add(
                                        new Move(
                                            ownSide, pieceType,
                                            shortRookPos, pos,
                                            0, false, false, true, 1, 0
                                        )
                                    );
                                }
                            }
                        } else if (pos == Engine.state[ownSide][2]) {
                            final int longRookPos = BoardTables.squareAt[baseRank][0];
                            final int longPassPos = BoardTables.squareAt[baseRank][1];

                            // The long pattern needs files 0 and 1 at state 2 and file 2 holding
                            // this side's type-1 piece.
                            if (notation.state[longRookPos] == 2 && notation.state[longPassPos] == 2) {
                                final int longToPos = BoardTables.squareAt[baseRank][2];

                                if (notation.state[longToPos] == ownSide && notation.pieceTypes[longToPos] == 1) {
                                    moves.add(
                                        new Move(
                                            ownSide, pieceType,
                                            longRookPos, pos,
                                            0, false, false, true, 1, 0
                                        )
                                    );
                                }
                            }
                        }
                    }
                }
            }

            // Types 2 and 4 slide along the diagonals with the same stop rules, so type 2 is
            // walked in all eight directions.
            if (pieceType == 2 || pieceType == 4) {
                for (int dir = 0; dir < 4; dir++) {
                    int targetRank = hereRank;
                    int targetFile = hereFile;
                    int targetPos;

                    while (true) {
                        targetRank = targetRank + bishopRowSteps[dir];
                        targetFile = targetFile + bishopColSteps[dir];

                        if (targetRank >= 0 && targetRank <= 7 && targetFile >= 0 && targetFile <= 7) {
                            targetPos = BoardTables.squareAt[targetRank][targetFile];

                            if (notation.state[targetPos] == 2 && targetPos != ownKingPos
                                    && !Blockers.blocks[pos][ownKingPos][targetPos]) {
                                addCandidateMove(ownSide, pieceType, targetPos, pos, notation, canHePromote, false, 1, 0);

                                if (!Blockers.blocks[targetPos][ownKingPos][pos]) {
                                    moves.add(
                                        new Move(
                                            ownSide, pieceType,
                                            targetPos, pos,
                                            0, false, false, false, 1, 0
                                        )
                                    );
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

            // Every square BetweenMasks lists for the king and pos is a target that pieces of
            // ownSide may move to.
            final int[] occupants = BetweenMasks.betweenSquares[ownKingPos][pos];

            for (int i = 0, ii = occupants.length; i < ii; i++) {
                final int targetPos = occupants[i];
                int fromPos;
                int fromPiece;
                Move move;

                // Each target scans all 64 squares, skipping the king, the target itself and pos,
                // so the cost grows with the number of listed squares.
                for (int k = 0; k <= 63; k++) {
                    fromPos = k;

                    if (fromPos == ownKingPos || fromPos == occupants[i] || fromPos == pos) {
                        continue;
                    }

                    if (notation.state[fromPos] != ownSide) {
                        continue;
                    }

                    fromPiece = notation.pieceTypes[fromPos];

                    // Type 2 is never used as a mover here; type 3 is skipped when pos shares a
                    // rank or file with the king, and type 4 when it does not.
                    if (fromPiece == 2) {
                        continue;
                    }

                    // skip forbidden
                    if (rayTheKing && fromPiece == 3) {
                        continue;
                    } else if (!rayTheKing && fromPiece == 4) {
                        continue;
                    }

                    if (fromPiece == 6) {
                        // For type 6 the pawnPushes table is tried first; only when it fails does
                        // the attacks table count, and then with a clear-path test.
                        if (AttackTable.pawnPushes[ownSide][6][targetPos][fromPos]) {
                            addCandidateMove(ownSide, fromPiece, targetPos, fromPos, notation, canHePromote, false, 1, 0);

                            if (isCheck2ndRank && BoardTables.rankOf[fromPos] == Geometry.offset34[hisSide] + Geometry.offset1m1[ownSide]) {
                                final int checkingPos1 = fromPos + Geometry.offset1m1[ownSide];
                                final int obstructorPos = fromPos - Geometry.offset1m1[ownSide];

                                if (notation.state[checkingPos1] == 2 && notation.state[obstructorPos] == 2) {
                                    move = new Move(
                                        ownSide, fromPiece,
                                        targetPos, fromPos,
                                        6, false, true, false, 1, 0
                                    );

                                    moves.add(move);
                                }
                            }
                        } else if (AttackTable.attacks[ownSide][6][targetPos][fromPos]) {
                            // The path counts as clear when no occupied bit falls in betweenMasks
                            // for target and source.
                            if ((BetweenMasks.betweenMasks[targetPos][fromPos] & notation.occupancy) == 0L) {
                                move = new Move(
                                    ownSide, fromPiece,
                                    targetPos, fromPos,
                                    0, false, false, false, 1, 0
                                    );

                                moves.add(move);
                            }
                        }
                    } else if (AttackTable.attacks[ownSide][fromPiece][targetPos][fromPos]) {
                        // Other types need an attacks-table hit and a clear path, and then get
                        // both the fan-out and one plain code-0 Move.
                        if ((BetweenMasks.betweenMasks[targetPos][fromPos] & notation.occupancy) == 0L) {
                            addCandidateMove(ownSide, fromPiece, targetPos, fromPos, notation, canHePromote, false, 1, 0);

                            move = new Move(
                                ownSide, fromPiece,
                                targetPos, fromPos,
                                0, false, false, false, 1, 0
                                );

                            moves.add(move);
                        }
                    }
                }

                final int rank = BoardTables.rankOf[targetPos];

                // Only targets on the rank Geometry.offset16 gives for the opponent get the extra
                // moves below.
                if (rank == Geometry.offset16[hisSide]) {
                    final int checkingPos2 = targetPos + Geometry.offset1m1[ownSide];
                    final int targetPieceTag = notation.pieceTypes[checkingPos2];
                    // The square one side-step from the target qualifies when it is not pos, holds
                    // a piece of ownSide, and has a type from 2 to 5.
                    final boolean isPinning = checkingPos2 != pos && notation.state[checkingPos2] == ownSide && (targetPieceTag == 2 || targetPieceTag == 3 || targetPieceTag == 4 || targetPieceTag == 5);

                    if (isPinning) {
                        move = new Move(
                            ownSide, 6,
                            targetPos, checkingPos2,
                            0, true, false, false, 1, targetPieceTag
                            );

                        moves.add(move);
                    }

                    if (didHeSpecialMove) {
                        final int checkingFile = BoardTables.fileOf[targetPos];

                        if (checkingFile > 0) {
                            // Index offsets of 8 either side of checkingPos2 are tried, each
                            // guarded by the target not being on the edge file 0 or 7
                            // respectively.
                            final int proCheckingPos1 = checkingPos2 - 8;
                            final int targetPieceTag1 = notation.pieceTypes[proCheckingPos1];
                            final boolean isAttackingPin =
                                proCheckingPos1 != pos &&
                                notation.state[proCheckingPos1] == ownSide &&
                                (
                                    targetPieceTag1 == 2 ||
                                    targetPieceTag1 == 3 ||
                                    targetPieceTag1 == 4 ||
                                    targetPieceTag1 == 5
                                );

                            if (isAttackingPin) {
                                // Such a piece gets the fan-out with the first flag set and its
                                // own type recorded as the target piece.
                                addCandidateMove(ownSide, 6, targetPos, proCheckingPos1, notation, canHePromote, true, 1, targetPieceTag1);
                            }
                        }

                        if (checkingFile < 7) {
                            final int proCheckingPos1 = checkingPos2 + 8;
                            final int targetPieceTag1 = notation.pieceTypes[proCheckingPos1];
                            final boolean isAttackingPin =
                                proCheckingPos1 != pos &&
                                notation.state[proCheckingPos1] == ownSide &&
                                (
                                    targetPieceTag1 == 2 ||
                                    targetPieceTag1 == 3 ||
                                    targetPieceTag1 == 4 ||
                                    targetPieceTag1 == 5
                                );

                            if (isAttackingPin) {
                                addCandidateMove(ownSide, 6, targetPos, proCheckingPos1, notation, canHePromote, true, 1, targetPieceTag1);
                            }
                        }
                    }
                }
            }

            // only the first between square on that rank is examined
            if (!rayTheKing && isCheck2ndRank) {
                // Runs only when pos is off the king's rank and file and the opponent's type-6
                // count is under 8.
                final int[] in_between = BetweenMasks.betweenSquares[ownKingPos][pos];
                int targetPos;
                int targetRank;
                Move move;

                for (int i = 0, ii = in_between.length; i < ii; i++) {
                    targetPos = in_between[i];
                    targetRank = BoardTables.rankOf[targetPos];

                    if (targetRank == Geometry.offset34[hisSide]) {
                        final int checkingPos2 = targetPos + Geometry.offset1m1[ownSide];
                        final int inBetweenPos1 = checkingPos2 + Geometry.offset1m1[ownSide];
                        // Needs the square two steps past the target to have state 2 and the
                        // square one step past it to hold ownSide's type-6 piece.
                        final boolean isEnPassant =
                            notation.state[inBetweenPos1] == 2 &&
                            notation.state[checkingPos2] == ownSide &&
                            notation.pieceTypes[checkingPos2] == 6;

                        if (isEnPassant) {
                            // Both index neighbours at minus and plus 8 of the target are tried,
                            // each getting a code-6 Move with the second flag set when its state
                            // is 2; unlike the loop above, no file guard is applied.
                            int proCheckingPos2 = targetPos - 8;

                            if (notation.state[proCheckingPos2] == 2) {
                                move = new Move(
                                    ownSide, 6,
                                    proCheckingPos2, checkingPos2,
                                    6, false, true, false, 1, 0
                                    );

                                moves.add(move);
                            }

                            proCheckingPos2 = targetPos + 8;

                            if (notation.state[proCheckingPos2] == 2) {
                                move = new Move(
                                    ownSide, 6,
                                    proCheckingPos2, checkingPos2,
                                    6, false, true, false, 1, 0
                                );

                                moves.add(move);
                            }
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns at once unless toPos has state 2. With hisPromoted true it adds codes 2, 3, 4 and 5,
     * plus code 6 with isCheck forced false when fromPos is on rank 1 to 6. Otherwise each of
     * codes 2 to 5 is gated on the opponent's count of that type: code 2 when the count is at most
     * 0, codes 3, 4 and 5 when it is below 2. For example, with counts 0, 1, 2, 3 for types 2 to 5
     * only codes 2 and 3 are added.
     */
    private void addCandidateMove(
        int ownSide,
        int pieceType,
        int toPos,
        int fromPos,
        Position notation,
        boolean hisPromoted,
        boolean isCheck,
        int historyPly,
        int targetPiece)
    {
        if (notation.state[toPos] != 2) {
            return;
        }

        Move move;

        if (hisPromoted) {
            move = new Move(
                ownSide, pieceType,
                toPos, fromPos,
                2, isCheck, false, false, historyPly, targetPiece
            );

            moves.add(move);

            move = new Move(
                ownSide, pieceType,
                toPos, fromPos,
                3, isCheck, false, false, historyPly, targetPiece
            );

            moves.add(move);

            move = new Move(
                ownSide, pieceType,
                toPos, fromPos,
                4, isCheck, false, false, historyPly, targetPiece
            );

            moves.add(move);

            move = new Move(
                ownSide, pieceType,
                toPos, fromPos,
                5, isCheck, false, false, historyPly, targetPiece
            );

            moves.add(move);

            final int rank = BoardTables.rankOf[fromPos];

            // A fromPos on rank 0 or 7 gets no code-6 record.
            if (rank > 0 && rank <= 6) {
                move = new Move(
                    ownSide, pieceType,
                    toPos, fromPos,
                    6, false, false, false, historyPly, targetPiece
                );

                moves.add(move);
            }
        } else {
            final int hisSide = Indexes.opponent[ownSide];

            if (notation.pieceCounts[hisSide][2] <= 0) {
                move = new Move(
                    ownSide, pieceType,
                    toPos, fromPos,
                    2, isCheck, false, false, historyPly, targetPiece
                );

                moves.add(move);
            }

            if (notation.pieceCounts[hisSide][3] < 2) {
                move = new Move(
                    ownSide, pieceType,
                    toPos, fromPos,
                    3, isCheck, false, false, historyPly, targetPiece
                );

                moves.add(move);
            }

            if (notation.pieceCounts[hisSide][4] < 2) {
                move = new Move(
                    ownSide, pieceType,
                    toPos, fromPos,
                    4, isCheck, false, false, historyPly, targetPiece
                );

                moves.add(move);
            }

            if (notation.pieceCounts[hisSide][5] < 2) {
                move = new Move(
                    ownSide, pieceType,
                    toPos, fromPos,
                    5, isCheck, false, false, historyPly, targetPiece
                );

                moves.add(move);
            }
        }
    }

    /**
     * Tries the code-6 double-check reply first, then block moves with each of the two checkers in
     * turn as the slider and the other as the mover.
     */
    private void addCheckEvasions(final int ownKingPos, final int ownSide, IntStack checkers) {
        addEnPassantMoves(ownKingPos, ownSide, checkers);
        addBlockingMoves(ownKingPos, ownSide, checkers, true);
        addBlockingMoves(ownKingPos, ownSide, checkers, false);
    }

    private void addEnPassantMoves(
        final int ownKingPos,
        final int ownSide,
        IntStack checkers)
    {
        final Position notation = game.notation;
        final int hisSide = Indexes.opponent[ownSide];

        final boolean canHePromote = notation.pieceCounts[hisSide][6] < 8;

        // Java binds && before ||, so this reads (canHePromote and king on rank 5 or 3 and ownSide
        // 0) or (king on rank 2 or 4 and ownSide 1); for side 1 the count test does not apply.
        if (!(
            canHePromote &&
            (
                BoardTables.rankOf[ownKingPos] == 5 ||
                BoardTables.rankOf[ownKingPos] == 3
            ) &&
            ownSide == 0
            ||
            (
                BoardTables.rankOf[ownKingPos] == 2 ||
                BoardTables.rankOf[ownKingPos] == 4
            ) &&
            ownSide == 1))
        {
            return;
        }

        // Needs at least two entries; callers reach here only after attackersOf returned two or
        // more.
        final int checkerPos1 = checkers.get(0);
        final int checkerPos2 = checkers.get(1);
        final boolean is1Ray = (LineMasks.rankAndFileMasks[ownKingPos] & (1L << checkerPos1)) != 0L;
        final boolean is2Ray = (LineMasks.rankAndFileMasks[ownKingPos] & (1L << checkerPos2)) != 0L;

        // Goes on only when exactly one checker shares the king's rank or file; the other one
        // becomes checkerPos.
        if (is1Ray == is2Ray) {
            return;
        }

        int checkerPos;

        if (is1Ray) {
            checkerPos = checkerPos2;
        } else {
            checkerPos = checkerPos1;
        }

        // Worked example: king on rank 3, file 4, checker on file 2 gives direction -8, then +2,
        // so fromPos is the king's index minus 6.
        final int direction = BoardTables.fileOf[ownKingPos] > BoardTables.fileOf[checkerPos] ? -8 : 8;
        int fromPos = ownKingPos + direction;

        if (BoardTables.rankOf[ownKingPos] == 3) {
            fromPos += 2;
        } else if (BoardTables.rankOf[ownKingPos] == 4) {
            fromPos -= 2;
        }

        if (notation.pieceTypes[fromPos] == 6 && notation.state[fromPos] == ownSide) {
            final int enpassantfile = BoardTables.fileOf[ownKingPos];
            final int enpassantslot = Geometry.offset34[hisSide];
            final int enpassantToPos = BoardTables.squareAt[enpassantslot][enpassantfile];
            final int fromFile = BoardTables.fileOf[fromPos];
            final int fromPos2 = BoardTables.squareAt[enpassantslot][fromFile];
            final int fromPos3 = BoardTables.squareAt[Geometry.offset16[hisSide]][fromFile];

            // Three squares must have state 2: the king-file square and the fromPos-file square on
            // rank offset34[hisSide], and the fromPos-file square on rank offset16[hisSide]. The
            // Move then carries history 2.
            if (notation.state[enpassantToPos] == 2 && notation.state[fromPos2] == 2 && notation.state[fromPos3] == 2) {
                final Move move = new Move(
                    ownSide, 6,
                    enpassantToPos, fromPos,
                    6, false, true, false, 2, 0
                    );

                moves.add(move);
            }
        }
    }

    /**
     * One checker, checkerPiecePos, must be of type 2, 3 or 4; the other, hispos, is then tried as
     * a mover onto each square listed between the king and the first. The flag picks which entry
     * plays which role, and every Move here carries history 2.
     */
    private void addBlockingMoves(
        final int ownKingPos,
        final int ownSide,
        IntStack checkers,
        boolean firstOrSecond)
    {
        int checkerPiecePos;
        int hispos;

        if (firstOrSecond) {
            checkerPiecePos = checkers.get(0);
            hispos = checkers.get(1);
        } else {
            checkerPiecePos = checkers.get(1);
            hispos = checkers.get(0);
        }

        final Position notation = game.notation;
        final int pieceType = notation.pieceTypes[checkerPiecePos];

        if (pieceType != 2 && pieceType != 3 && pieceType != 4) {
            return;
        }

        final int hisPieceType = notation.pieceTypes[hispos];
        final int hisSide = Indexes.opponent[ownSide];
        final boolean didHeSpecialMove = notation.pieceTotals[hisSide] < 16;
        final boolean isOnMyRay = (LineMasks.rankAndFileMasks[ownKingPos] & (1L << checkerPiecePos)) != 0L;
        final boolean canHePromote = notation.pieceCounts[hisSide][6] < 8;

        final int[] squares = BetweenMasks.betweenSquares[ownKingPos][checkerPiecePos];
        int fromPos;
        int fromRank;

        for (int i = 0, ii = squares.length; i < ii; i++) {
            fromPos = squares[i];

            // Binding is type not 2 and ((on ray and type not 3) or (off ray and type not 4)),
            // matching the skip rule used in generatePieceMoves.
            if (hisPieceType != 2 && (isOnMyRay && hisPieceType != 3 || !isOnMyRay && hisPieceType != 4)) {
                if (hisPieceType == 6) {
                    // A type-6 mover needs the opponent's total under 16 and a pawnPushes hit from
                    // hispos to the listed square.
                    if (didHeSpecialMove && AttackTable.pawnPushes[ownSide][6][fromPos][hispos]) {
                        addCandidateMove(ownSide, 6, fromPos, hispos, notation, canHePromote, false, 2, 0);

                        fromRank = BoardTables.rankOf[hispos];

                        // The code-6 Move with the second flag set needs hispos on rank
                        // offset34[hisSide] shifted by one step and both one-step neighbours of
                        // hispos at state 2.
                        if (fromRank == Geometry.offset34[hisSide] + Geometry.offset1m1[ownSide]) {
                            final int checkingPos = hispos + Geometry.offset1m1[ownSide];
                            final int obstructorPos = hispos - Geometry.offset1m1[ownSide];

                            if (notation.state[checkingPos] == 2 && notation.state[obstructorPos] == 2) {
                                final Move move = new Move(
                                    ownSide, hisPieceType,
                                    fromPos, hispos,
                                    6, false, true, false, 2, 0
                                );

                                moves.add(move);
                            }
                        }
                    }
                } else if (AttackTable.attacks[ownSide][hisPieceType][fromPos][hispos] && (BetweenMasks.betweenMasks[fromPos][hispos] & notation.occupancy) == 0L) {
                    final Move move = new Move(
                        ownSide, hisPieceType,
                        fromPos, hispos,
                        0, false, false, false, 2, 0
                        );

                    moves.add(move);

                    if (didHeSpecialMove) {
                        addCandidateMove(ownSide, hisPieceType, fromPos, hispos, notation, canHePromote, false, 2, 0);
                    }
                }
            }

            fromRank = BoardTables.rankOf[fromPos];

            // On the opponent's offset16 rank, a Move with the first flag set is added when hispos
            // is exactly one side-step from the listed square.
            if (fromRank == Geometry.offset16[hisSide]) {
                final int checkingPos = fromPos + Geometry.offset1m1[ownSide];

                if (checkingPos == hispos) {
                    final Move move = new Move(
                        ownSide, 6,
                        fromPos, checkingPos,
                        0, true, false, false, 2, hisPieceType
                    );

                    moves.add(move);
                }

                if (didHeSpecialMove) {
                    final int fromFile = BoardTables.fileOf[fromPos];

                    // The index neighbours at minus and plus 8 are compared with hispos, each
                    // guarded by the listed square not being on file 0 or 7 respectively.
                    if (fromFile > 0) {
                        final int checkingPos1 = checkingPos - 8;

                        if (checkingPos1 == hispos) {
                            addCandidateMove(ownSide, 6, fromPos, checkingPos1, notation, canHePromote, true, 2, hisPieceType);
                        }
                    }

                    if (fromFile < 7) {
                        final int checkingPos2 = checkingPos + 8;

                        if (checkingPos2 == hispos) {
                            addCandidateMove(ownSide, 6, fromPos, checkingPos2, notation, canHePromote, true, 2, hisPieceType);
                        }
                    }
                }
            }
        }
    }
}
