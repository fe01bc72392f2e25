/*
 * Replays a move list in algebraic notation from the rule set's start position, checking each move
 * on three 64-square arrays (owner, piece slot, type code) and recording each moved piece's path
 * as states appended to per-piece node chains. parse drives the loop and calls applyMove once per
 * half-move; applyMove finds the source square through findFromSquare and its pawn and piece
 * helpers, which rely on canReach and isSquareAttacked. After the last move the chains are pruned,
 * the nodes are rebuilt with tables from a PositionAnalyzer, and the result is wrapped in a
 * ParseResult. disambiguate works the other way, choosing the shortest source hint for a given
 * move.
 */
package ch.alnono.chess.notation;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.AttackTable;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Files;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.symbols.PieceSymbols;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.movegen.Pafc;
import ch.alnono.pss.state.Chain;
import ch.alnono.pss.state.PssState;
import ch.alnono.engine.seek.board.strategy.Strategy;
import ch.alnono.search.node.Node;
import ch.alnono.search.node.CapturePathState;
import ch.alnono.search.node.SearchNode;

import java.util.Arrays;

import org.eclipse.scout.rt.platform.util.ImmutablePair;
import org.eclipse.scout.rt.platform.util.Pair;

public class SanParser {
    /**
     * Only toString reads this field; none of the static methods read or write it.
     */
    public long position;

    /**
     * Expects numbered move text such as "1. e4 e5 2. Nf3 Nc6". Splitting on dots gives "1", " e4
     * e5 2" and " Nf3 Nc6", so chunk 0 is skipped and a trailing move number inside a chunk is a
     * third token that is ignored. A gameOver of "kingInCheck" makes only the final half-move be
     * tested for giving check. Any exception, including the ones thrown for illegal moves, is
     * caught and returned as an error result.
     */
    public static ParseResult parse(String moves, String gameOver) {
        try {
            String[] splitMoves = moves.trim().split("\\.");
            // Two sides of sixteen nodes each: slots 0 to 7 are SearchNode and slots 8 to 15 are
            // CapturePathState. Each node starts flagged and closed, with ruleIndex equal to its
            // slot. applyMove sets closed to false when the piece moves or is captured.
            Node[][] pieces = new Node[2][16];
            for(int turn = 0; turn <= 1; ++turn) {
                for(int kt = 0; kt < 8; ++kt) {
                    pieces[turn][kt] = SearchNode.create(turn, kt, null);
                    pieces[turn][kt].flagged = true;
                    pieces[turn][kt].closed = true;
                    pieces[turn][kt].ruleIndex = kt;
                }

                for(int i = 8; i <= 15; ++i) {
                    pieces[turn][i] = CapturePathState.create(turn, i, null);
                    pieces[turn][i].flagged = true;
                    pieces[turn][i].closed = true;
                    pieces[turn][i].ruleIndex = i;
                }
            }

            // The start arrays are copied so that replaying never writes into RuleSet.start.
            // bState holds the owner (0, 1, or 2 for empty, as clearSquare writes) and bTypes
            // holds the slot that indexes pieces[side] (-1 once cleared). promotion holds the type
            // code that toPlacement and the attack helpers read (0 when empty).
            int[] bState = Arrays.copyOf(RuleSet.start.state, 64);
            int[] bTypes = Arrays.copyOf(RuleSet.start.pieceAt, 64);
            int[] promotion = Arrays.copyOf(RuleSet.start.flags, 64);
            MoveState moveState = new MoveState();
            int halfMove = 0;
            Pair res = null;
            boolean kingInCheck = "kingInCheck".equals(gameOver);

            for(int i = 1; i < splitMoves.length; ++i) {
                // Only "+" is stripped from each token; everything else in the token reaches
                // applyMove unchanged.
                String[] sans = splitMoves[i].trim().split(" ");
                String wSan = sans[0].trim().replace("+", "");
                // Only the last chunk qualifies. White's move in that chunk is tested only when it
                // is the chunk's sole move; otherwise Black's reply is the one tested.
                boolean isCheckMove = kingInCheck && i == splitMoves.length - 1;
                ++halfMove;
                // res is overwritten on every call, so it ends as whatever the final half-move
                // returned; applyMove returns null except when a tested move gives check.
                res = applyMove(wSan, pieces, 0, bState, bTypes, promotion, moveState, isCheckMove && sans.length == 1, halfMove);
                if (sans.length > 1) {
                    String bSan = sans[1].trim().replace("+", "");
                    ++halfMove;
                    res = applyMove(bSan, pieces, 1, bState, bTypes, promotion, moveState, isCheckMove, halfMove);
                }
            }

            // Drop quiet intermediate states from each piece's history
            for(int turn = 0; turn <= 1; ++turn) {
                for(int i = 0; i <= 15; ++i) {
                    Node piece = pieces[turn][i];
                    Chain chain = piece.chain;
                    Link link = chain.head.next();

                    while(link != null) {
                        // A state is dropped when it is not the chain's last, captured nothing
                        // (vMt -1) and has sign 0. For slots 0, 2 and 3, a state whose link two
                        // steps back is null is kept when ruleIndex no longer equals the slot.
                        // Castling causes this by setting 24, 25, 30 or 31, so after O-O and later
                        // king moves the castled square survives.
                        if (link.next() != null && ((PssState)link.value).vMt == -1 && ((PssState)link.value).sign == 0
                                && (link.previous().previous() != null || i != 0 || piece.ruleIndex == 0)
                                && (link.previous().previous() != null || i != 2 || piece.ruleIndex == 2)
                                && (link.previous().previous() != null || i != 3 || piece.ruleIndex == 3)) {
                            Link removed = link;
                            link = link.next();
                            // next is read before remove() so the walk continues past the unlinked
                            // node.
                            removed.remove();
                        } else {
                            link = link.next();
                        }
                    }

                    // Any negative hint is normalised to -1; a capture sets hint to the capturer's
                    // slot, which is 0 or more.
                    if (piece.hint < 0) {
                        piece.hint = -1;
                    }
                }
            }

            // currentFen reflects every half-move, including a final checking move, because
            // applyMove changes the arrays before it decides whether to record history.
            String fen = toPlacement(bState, promotion);
            Score currentFen = new Score(fen, halfMove);
            Move lastMove = res != null ? (Move)res.getLeft() : null;
            // When the last half-move gave check, finalFen is the snapshot taken just before it,
            // or before the opponent's double push for an en passant capture. Otherwise finalFen
            // equals currentFen, so the analyzer sees the position preceding a check.
            Score finalFen = res != null ? (Score)res.getRight() : currentFen;
            PositionAnalyzer analyzer = new PositionAnalyzer(finalFen);

            for(int i = 0; i <= 1; ++i) {
                Pafc info = analyzer.sides[i];

                for(int piece = 0; piece < 8; ++piece) {
                    SearchNode temp = (SearchNode)pieces[i][piece];
                    Node newPiece = SearchNode.withTable(temp, info.table);
                    newPiece.cost = newPiece.minCost();
                    // closed comes from the bit for this slot in info.flags (shift binds tighter
                    // than &); for example, flags 0b1001 closes slots 0 and 3.
                    newPiece.closed = (info.flags & 1 << piece) != 0;
                    pieces[i][piece] = newPiece;
                }

                // Pawn slots get the table and a fresh cost but keep the closed value set during
                // replay.
                for(int piece = 8; piece <= 15; ++piece) {
                    CapturePathState pawn = (CapturePathState)pieces[i][piece];
                    Node newPawn = CapturePathState.withTable(pawn, info.table);
                    newPawn.cost = newPawn.minCost();
                    pieces[i][piece] = newPawn;
                }
            }

            // The result carries currentFen, not finalFen, as its fen.
            return new ParseResult(Strategy.of(pieces), currentFen, lastMove);
        } catch (Exception e) {
            return new ParseResult(e);
        }
    }

    /**
     * Builds a FEN-style placement field: ranks 7 down to 0, files 0 to 7, each run of squares
     * with flag 0 written as a count, and "/" between ranks. A rank with pieces only on files 1
     * and 4 yields "1X2Y3", where X and Y are PieceSymbols.symbols[owner][flag]. An empty board
     * gives eight "8" groups.
     */
    private static String toPlacement(int[] state, int[] flags) {
        StringBuilder sb = new StringBuilder();

        for(int rank = 7; rank >= 0; --rank) {
            int empty = 0;

            for(int file = 0; file <= 7; ++file) {
                int sq = BoardTables.squareAt[rank][file];
                int owner = state[sq];
                int flag = flags[sq];
                if (flag > 0) {
                    if (empty > 0) {
                        sb.append(empty);
                        empty = 0;
                    }

                    sb.append(PieceSymbols.symbols[owner][flag]);
                } else {
                    ++empty;
                }
            }

            if (empty > 0) {
                sb.append(empty);
            }

            if (rank > 0) {
                sb.append("/");
            }
        }

        return sb.toString();
    }

    /**
     * Plays one SAN token for turn on the three arrays and ms, and throws when it cannot resolve
     * the move or the move is illegal. On success the arrays are updated first. If
     * checkForCheckmate is set and the move attacks the opponent's king, it returns a pair of the
     * built Move and a Score snapshot from before the move, and appends no history. Otherwise it
     * appends states to the moving nodes' chains and returns null.
     */
    private static Pair applyMove(String san, Node[][] pieces, int turn, int[] bState, int[] bTypes, int[] promotion, MoveState ms, boolean checkForCheckmate, int halfMove) {
        int opponent = Indexes.opposite(turn);
        if ("O-O".equals(san)) {
            // cas is the back-rank offset, and the castling squares step by 8 per file from it.
            // White's O-O therefore moves the king from 32 to 48 and the rook from 56 to 40;
            // Black's adds 7 to each square.
            int cas = turn == 0 ? 0 : 7;
            // Castling leaves the opponent no en passant target.
            ms.enPassantFile[turn] = -1;
            // Index 2 is the short-castle right and index 4 the long one. Moving rook slot 3
            // clears 2, and moving rook slot 2 clears 4.
            if (!ms.castlingRights[turn][2]) {
                throw new RuntimeException("Cannot castle on half move " + (halfMove + 1));
            }

            // Both squares between king and rook must have owner 2 (empty).
            if (bState[cas + 40] != 2 || bState[cas + 48] != 2) {
                throw new RuntimeException("Cannot castle on half move " + (halfMove + 1));
            }

            // The king's start, crossing and target squares must all be unattacked; "+" binds
            // tighter than "<<", so each term is a single bit.
            long castleBB = 1L << cas + 32 | 1L << cas + 40 | 1L << cas + 48;
            if (isAnyAttacked(turn, castleBB, bState, promotion)) {
                throw new RuntimeException("Cannot castle on half move " + (halfMove + 1));
            }

            ms.castlingRights[turn][2] = false;
            ms.castlingRights[turn][4] = false;
            Score fen = null;
            if (checkForCheckmate) {
                // The snapshot is taken before any square changes and is labelled with the
                // previous half-move count.
                fen = new Score(toPlacement(bState, promotion), halfMove - 1);
            }

            // Empties the king and rook origins, then writes the king (slot 0, type code 1) and
            // the rook (slot 3, type code 3) on their new squares.
            clearSquare(cas + 32, bState, bTypes, promotion);
            clearSquare(cas + 56, bState, bTypes, promotion);
            bState[cas + 48] = turn;
            bTypes[cas + 48] = 0;
            promotion[cas + 48] = 1;
            bState[cas + 40] = turn;
            bTypes[cas + 40] = 3;
            promotion[cas + 40] = 3;
            Move moveResult = null;
            // The opponent's king square is read from the last state in its slot-0 chain; the Move
            // is built from the rook's squares, cas+56 to cas+40.
            if (checkForCheckmate && isSquareAttacked(opponent, ((PssState)pieces[opponent][0].chain.last.value).sequence, bState, promotion)) {
                moveResult = new Move(turn, 3, cas + 56, cas + 40, 0, false, false, true, 1, 0);
            }

            if (moveResult == null) {
                Node k = pieces[turn][0];
                // ruleIndex 25 for the king and 31 for the rook let the pruning in parse keep
                // these states. Only the king's cost rises.
                k.ruleIndex = 25;
                k.closed = false;
                ++k.cost;
                // append() adds a state that is then filled in: sequence is the new square, mt the
                // slot, vMt -1 for no capture, and sign 0.
                PssState st = (PssState)k.chain.append().value;
                st.sequence = cas + 48;
                st.mt = 0;
                st.vMt = -1;
                st.sign = 0;
                Node r = pieces[turn][3];
                r.ruleIndex = 31;
                r.closed = false;
                st = (PssState)r.chain.append().value;
                st.sequence = cas + 40;
                st.mt = 3;
                st.vMt = -1;
                st.sign = 0;
            }

            if (moveResult == null) {
                return null;
            }
            return new ImmutablePair(moveResult, fen);
        } else if ("O-O-O".equals(san)) {
            int cas = turn == 0 ? 0 : 7;
            ms.enPassantFile[turn] = -1;
            if (!ms.castlingRights[turn][4]) {
                throw new RuntimeException("Cannot castle on half move " + (halfMove + 1));
            }

            if (bState[cas + 8] != 2 || bState[cas + 16] != 2 || bState[cas + 24] != 2) {
                throw new RuntimeException("Cannot castle on half move " + (halfMove + 1));
            }

            long castleBB = 1L << cas + 32 | 1L << cas + 24 | 1L << cas + 16;
            if (isAnyAttacked(turn, castleBB, bState, promotion)) {
                throw new RuntimeException("Cannot castle on half move " + (halfMove + 1));
            }

            ms.castlingRights[turn][2] = false;
            ms.castlingRights[turn][4] = false;
            Score fen = null;
            if (checkForCheckmate) {
                fen = new Score(toPlacement(bState, promotion), halfMove - 1);
            }

            clearSquare(cas + 32, bState, bTypes, promotion);
            clearSquare(cas + 0, bState, bTypes, promotion);
            bState[cas + 16] = turn;
            bTypes[cas + 16] = 0;
            promotion[cas + 16] = 1;
            bState[cas + 24] = turn;
            bTypes[cas + 24] = 2;
            promotion[cas + 24] = 3;
            Move moveResult = null;
            if (checkForCheckmate && isSquareAttacked(opponent, ((PssState)pieces[opponent][0].chain.last.value).sequence, bState, promotion)) {
                moveResult = new Move(turn, 3, cas + 0, cas + 24, 0, false, false, true, 1, 0);
            }

            if (moveResult == null) {
                Node k = pieces[turn][0];
                k.ruleIndex = 24;
                k.closed = false;
                ++k.cost;
                PssState st = (PssState)k.chain.append().value;
                st.sequence = cas + 16;
                st.mt = 0;
                st.vMt = -1;
                st.sign = 0;
                Node r = pieces[turn][2];
                r.ruleIndex = 30;
                r.closed = false;
                st = (PssState)r.chain.append().value;
                st.sequence = cas + 24;
                st.mt = 2;
                st.vMt = -1;
                st.sign = 0;
            }

            if (moveResult == null) {
                return null;
            }
            return new ImmutablePair(moveResult, fen);
        } else {
            int enPassantSq = -1;
            boolean isCapture = san.contains("x");
            int promotionIndex = san.indexOf("=");
            boolean hasPromotion = promotionIndex >= 0;
            // Any first character other than K, Q, R, B, N or S marks a pawn move. A pawn uses
            // type code 6; other pieces use PieceSymbols.typeOf of that letter.
            int isPawn = san.charAt(0) != 'K' && san.charAt(0) != 'Q' && san.charAt(0) != 'R' && san.charAt(0) != 'B' && san.charAt(0) != 'N' && san.charAt(0) != 'S' ? 1 : 0;
            int pieceType = isPawn != 0 ? 6 : PieceSymbols.typeOf(san.charAt(0));
            // ct is the promotion type, 0 without one. newType is the code written to the
            // destination, so "e8=Q" stores the promoted code instead of 6.
            int ct = hasPromotion ? PieceSymbols.typeOf(san.charAt(promotionIndex + 1)) : 0;
            int newType = hasPromotion ? ct : pieceType;
            String cleaned = hasPromotion ? san.substring(0, promotionIndex) : san;
            cleaned = cleaned.replace(" ", "");
            // The destination is the last two characters once the promotion suffix is cut; for
            // example, "exd8=Q" becomes "exd8", giving "d8".
            String destStr = cleaned.substring(cleaned.length() - 2);
            Integer toSqObj = BoardTables.parseSquare(destStr);
            if (toSqObj == null) {
                throw new IllegalStateException("Unidentified toSquare: " + san + " on half move " + (halfMove + 1));
            } else {
                int toSq = toSqObj;
                // Landing on one of the mover's own pieces is rejected before any source search.
                if (bState[toSq] == turn) {
                    throw new IllegalStateException("Cannot play move: " + san + " on half move " + (halfMove + 1));
                } else {
                    // The king's square comes from the last state in slot 0's chain, so this
                    // relies on that chain being appended for every recorded king move.
                    int kingSq = ((PssState)pieces[turn][0].chain.last.value).sequence;
                    // promotion is passed as the helpers' bTypes parameter, so inside them pieces
                    // are compared by type code, not by slot.
                    Integer fromSq = findFromSquare(cleaned, turn, pieceType, isCapture, bState, promotion, toSq, kingSq);
                    if (fromSq == null) {
                        throw new IllegalStateException("Unidentified fromSquare: " + san + " on half move " + (halfMove + 1));
                    } else {
                        // captureType is the victim's slot, or -1 without a capture.
                        int captureType = isCapture ? bTypes[toSq] : -1;
                        int captureFlags = isCapture ? promotion[toSq] : 0;
                        int epPiece = -1;
                        // A pawn capture onto an empty square is taken as en passant. The victim
                        // stands one step behind the destination and must be the pawn whose slot
                        // ms.enPassantFile holds for the opponent, which is set only by the
                        // opponent's double push on its latest move.
                        if (isPawn != 0 && isCapture && bState[toSq] == 2) {
                            enPassantSq = toSq - Geometry.offset1m1[turn];
                            captureType = epPiece = bTypes[enPassantSq];
                            captureFlags = 6;
                            if (ms.enPassantFile[opponent] != epPiece) {
                                throw new IllegalStateException("Illegal ep capture: " + san + " on half move " + (halfMove + 1));
                            }
                        }

                        // i is the moving piece's slot. Slot 0 clears both castling rights, slot 2
                        // clears the long right (4), and slot 3 clears the short right (2).
                        int i = bTypes[fromSq];
                        if (i == 0) {
                            ms.castlingRights[turn][2] = false;
                            ms.castlingRights[turn][4] = false;
                        } else if (i == 2) {
                            ms.castlingRights[turn][4] = false;
                        } else if (i == 3) {
                            ms.castlingRights[turn][2] = false;
                        }

                        // With ranks stepping the square index by 1, a two-rank pawn move changes
                        // it by exactly 2, for example 33 to 35. The pawn's slot is stored, not
                        // its file.
                        if (isPawn != 0 && (fromSq - toSq == 2 || fromSq - toSq == -2)) {
                            ms.enPassantFile[turn] = i;
                        } else {
                            ms.enPassantFile[turn] = -1;
                        }

                        Score fen = null;
                        if (checkForCheckmate) {
                            if (epPiece == -1) {
                                fen = new Score(toPlacement(bState, promotion), halfMove - 1);
                            } else {
                                // Position before the opponent's double pawn push
                                int ep = epPiece - 8;
                                // ep is the victim's file, taken as its slot minus 8. The pawn is
                                // moved back temporarily from rank r1 to rank r2, where r1 is the
                                // rank findPawnSource treats as a double-push destination.
                                int r1 = Geometry.offset34[opponent];
                                int r2 = Geometry.offset16[opponent];
                                int sxS = BoardTables.squareAt[r2][ep];
                                int s8 = BoardTables.squareAt[r1][ep];
                                // The arrays have not been changed by this move yet. The four
                                // writes are undone right after the snapshot, so the capture below
                                // still finds the pawn on r1.
                                bState[sxS] = opponent;
                                promotion[sxS] = 6;
                                bState[s8] = 2;
                                promotion[s8] = 0;
                                // The count goes two half-moves back, covering the opponent's push
                                // and this capture.
                                fen = new Score(toPlacement(bState, promotion), halfMove - 2);
                                bState[sxS] = 2;
                                promotion[sxS] = 0;
                                bState[s8] = opponent;
                                promotion[s8] = 6;
                            }
                        }

                        // The slot moves with the piece and the type code becomes newType, which
                        // matters for a promotion. An en passant victim is cleared separately
                        // because its square differs from toSq.
                        clearSquare(fromSq, bState, bTypes, promotion);
                        bState[toSq] = turn;
                        bTypes[toSq] = i;
                        promotion[toSq] = newType;
                        if (enPassantSq != -1) {
                            clearSquare(enPassantSq, bState, bTypes, promotion);
                        }

                        // For a king move the new square is toSq, because slot 0's chain has not
                        // yet been appended for this move.
                        int kingSquareAfter = i == 0 ? toSq : ((PssState)pieces[turn][0].chain.last.value).sequence;
                        // Throwing here leaves the arrays already changed; parse catches the
                        // exception and returns it as the error.
                        if (isSquareAttacked(turn, kingSquareAfter, bState, promotion)) {
                            throw new IllegalStateException("King in check after: " + san + " on half move " + (halfMove + 1));
                        } else {
                            Move moveResult = null;
                            if (checkForCheckmate && isSquareAttacked(opponent, ((PssState)pieces[opponent][0].chain.last.value).sequence, bState, promotion)) {
                                moveResult = new Move(turn, pieceType, fromSq, toSq, captureFlags, hasPromotion, epPiece != -1, false, 1, ct);
                            }

                            if (moveResult == null) {
                                Node moved = pieces[turn][i];
                                moved.closed = false;
                                ++moved.cost;
                                // Capturing an opponent rook in slot 2 or 3 removes the matching
                                // right, just as moving that rook would.
                                if (captureType == 2) {
                                    ms.castlingRights[opponent][4] = false;
                                }

                                if (captureType == 3) {
                                    ms.castlingRights[opponent][2] = false;
                                }

                                // The capturer gets an extra cost, and the victim is opened and
                                // given the capturer's slot as its hint.
                                if (isCapture) {
                                    ++moved.extraCost;
                                    Node victim = pieces[opponent][captureType];
                                    victim.hint = i;
                                    victim.closed = false;
                                }

                                PssState st = (PssState)moved.chain.append().value;
                                st.sequence = toSq;
                                st.mt = i;
                                st.vMt = captureType;
                                // Slots under 8 get sign 0. A pawn gets sign 2 when promoting, and
                                // its ruleIndex becomes the table entry for its slot, the
                                // destination file and the new type.
                                if (i < 8) {
                                    st.sign = 0;
                                } else {
                                    st.sign = hasPromotion ? 2 : 0;
                                    if (hasPromotion) {
                                        moved.ruleIndex = Symbol.matrix16x8x6[i][BoardTables.fileOf[toSq]][newType];
                                    }
                                }

                                if (epPiece != -1) {
                                    pieces[opponent][epPiece].marked = true;
                                }
                            } else if (epPiece != -1) {
                                Node victim = pieces[opponent][epPiece];
                                victim.cost = 0;
                                victim.chain.last.remove();
                            }

                            if (moveResult == null) {
                                return null;
                            }
                            return new ImmutablePair(moveResult, fen);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties a square in all three arrays: owner 2, slot -1 and type 0.
     */
    private static void clearSquare(int sq, int[] state, int[] types, int[] flags) {
        state[sq] = 2;
        types[sq] = -1;
        flags[sq] = 0;
    }

    /**
     * Returns true when any set bit in bb names a square attacked by turn's opponent; a zero mask
     * returns false. The fourth array holds type codes.
     */
    private static boolean isAnyAttacked(int turn, long bb, int[] state, int[] types) {
        for(int sq = 0; sq <= 63; ++sq) {
            if ((bb & 1L << sq) != 0L && isSquareAttacked(turn, sq, state, types)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Routes type code 6 to the pawn search and every other type to the piece search; both return
     * null when no source qualifies.
     */
    private static Integer findFromSquare(String cleaned, int turn, int typeIndex, boolean isCapture, int[] bState, int[] bTypes, int toSq, int kingSq) {
        cleaned = cleaned.replace(" ", "");
        if (typeIndex == 6) {
            return findPawnSource(turn, isCapture, cleaned, bState, bTypes, toSq);
        } else {
            return findPieceSource(turn, isCapture, typeIndex, cleaned, bState, bTypes, toSq, kingSq);
        }
    }

    private static Integer findPawnSource(int turn, boolean isCapture, String cleaned, int[] bState, int[] bTypes, int toSq) {
        // offset1m1[turn] is subtracted here from a rank and elsewhere from a square index,
        // stepping one rank back toward the mover.
        int fromRank = BoardTables.rankOf[toSq] - Geometry.offset1m1[turn];
        if (isCapture) {
            // A capture takes its file from the first letter. For "exd5", the source is the e-file
            // square on the rank behind d5, and it must hold the mover's pawn.
            Integer fromFile = Files.parseFile(cleaned.charAt(0));
            if (fromFile == null) {
                return null;
            }

            int fromSq = BoardTables.squareAt[fromRank][fromFile];
            if (bState[fromSq] == turn && bTypes[fromSq] == 6) {
                return fromSq;
            }
        } else {
            int fromSq = BoardTables.squareAt[fromRank][BoardTables.fileOf[toSq]];
            if (bState[fromSq] == turn && bTypes[fromSq] == 6) {
                return fromSq;
            }

            // A push first tries the square directly behind. If that square is empty and toSq lies
            // on rank offset34[turn], the search steps back once more, which covers a double push.
            if (bState[fromSq] == 2 && BoardTables.rankOf[toSq] == Geometry.offset34[turn]) {
                fromSq -= Geometry.offset1m1[turn];
                if (bState[fromSq] == turn && bTypes[fromSq] == 6) {
                    return fromSq;
                }
            }
        }

        return null;
    }

    private static Integer findPieceSource(int turn, boolean isCapture, int typeIndex, String cleaned, int[] bState, int[] bTypes, int toSq, int kingSq) {
        // disambiguator is the text after the piece letter, with an "x" counting as one character.
        // Without it, length 4 means a full source square ("Nb1c3", "Nb1xc3"), length 3 a single
        // file or rank ("Nbd2", "R1a3"), and length 2 no hint.
        String disambiguator = cleaned.substring(1);
        int adjustDisambiguatorLen = isCapture ? 1 : 0;
        if (disambiguator.length() - adjustDisambiguatorLen == 4) {
            Integer fromSq = BoardTables.parseSquare(disambiguator.substring(0, 2));
            // With a full square given, only reachability of toSq from that square is tested.
            if (fromSq != null && canReach(fromSq, toSq, bState, bTypes)) {
                return fromSq;
            } else {
                return null;
            }
        } else {
            Integer fromRank = -1;
            Integer fromFile = -1;
            if (disambiguator.length() - adjustDisambiguatorLen == 3) {
                char c = disambiguator.charAt(0);
                // A digit is read as a rank and any other character as a file; an unparsable one
                // returns null.
                if (c >= '1' && c <= '8') {
                    fromRank = Geometry.parseRank(c);
                    if (fromRank == null) {
                        return null;
                    }
                } else {
                    fromFile = Files.parseFile(c);
                    if (fromFile == null) {
                        return null;
                    }
                }
            }

            int fromSq = -1;

            // Scans every square for the mover's pieces of this type that reach toSq and match any
            // given rank or file.
            for(int i = 0; i <= 63; ++i) {
                if (bState[i] == turn && bTypes[i] == typeIndex && canReach(i, toSq, bState, bTypes) && (fromRank == -1 || BoardTables.rankOf[i] == fromRank) && (fromFile == -1 || BoardTables.fileOf[i] == fromFile)) {
                    if (fromSq == -1) {
                        fromSq = i;
                    } else {
                        // Two candidates: drop the one that is pinned to its king
                        bState[fromSq] = 2;
                        bTypes[fromSq] = 0;
                        int savedOwner = bState[toSq];
                        int savedType = bTypes[toSq];
                        bState[toSq] = turn;
                        bTypes[toSq] = typeIndex;
                        boolean isAttacked1 = isSquareAttacked(turn, typeIndex == 1 ? toSq : kingSq, bState, bTypes);
                        // The arrays are restored before i is tested, so each test starts from the
                        // real position.
                        bState[fromSq] = turn;
                        bTypes[fromSq] = typeIndex;
                        bState[toSq] = savedOwner;
                        bTypes[toSq] = savedType;
                        if (isAttacked1) {
                            fromSq = i;
                        } else {
                            bState[i] = 2;
                            bTypes[i] = 0;
                            savedOwner = bState[toSq];
                            savedType = bTypes[toSq];
                            bState[toSq] = turn;
                            bTypes[toSq] = typeIndex;
                            boolean isAttacked2 = isSquareAttacked(turn, typeIndex == 1 ? toSq : kingSq, bState, bTypes);
                            bState[i] = turn;
                            bTypes[i] = typeIndex;
                            bState[toSq] = savedOwner;
                            bTypes[toSq] = savedType;
                            if (!isAttacked2) {
                                return null;
                            }
                        }
                    }
                }
            }

            return fromSq != -1 ? fromSq : null;
        }
    }

    /**
     * Looks up table 0 of AttackTable.attacks for the type code at from. For every type except 5
     * and 1, it also requires each square in BetweenMasks.betweenSquares[from][to] to be empty.
     * What stands on to is not checked.
     */
    private static boolean canReach(int from, int to, int[] bState, int[] bTypes) {
        int piece = bTypes[from];
        if (!AttackTable.attacks[0][piece][from][to]) {
            return false;
        } else if (piece != 5 && piece != 1) {
            int[] betweenSqs = BetweenMasks.betweenSquares[from][to];
            int length = betweenSqs.length;

            for(int i = 0; i < length; ++i) {
                if (bState[betweenSqs[i]] != 2) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * turn is the defending side. The method asks whether any opponent piece attacks sq, using the
     * pawn table for type 6 and canReach for every other type, and returns at the first hit.
     */
    private static boolean isSquareAttacked(int turn, int sq, int[] bState, int[] bTypes) {
        int opponent = Indexes.opposite(turn);

        for(int i = 0; i <= 63; ++i) {
            if (bState[i] == opponent) {
                int pt = bTypes[i];
                if (pt == 6) {
                    if (AttackTable.pawnAttacks[opponent][6][i][sq]) {
                        return true;
                    }
                } else if (canReach(i, sq, bState, bTypes)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * bTypes must hold type codes, since type 1 is taken as the king. Returns "" when at most one
     * legal source exists. Otherwise it returns the square name's first character when no other
     * source shares the file, else the rest of the name when none shares the rank, else the full
     * name. For example, rooks on a1 and a5 both reaching a3 share a file but not a rank, so the
     * result is "1".
     */
    public static String disambiguate(ch.alnono.trellis.Move move, int[] bState, int[] bTypes) {
        IntStack fromSquares = legalDestinations(move.getFromSquare(), move.getToSquare(), bState, bTypes);
        if (fromSquares.size() <= 1) {
            return "";
        } else {
            boolean needFile = true;
            boolean needRank = true;
            int fromSq = move.getFromSquare();
            int fileOfFrom = BoardTables.fileOf[fromSq];
            int rankOfFrom = BoardTables.rankOf[fromSq];

            for(int i = 0; i < fromSquares.size(); ++i) {
                int sq = fromSquares.get(i);
                if (sq != fromSq) {
                    int fileOfSq = BoardTables.fileOf[sq];
                    int rankOfSq = BoardTables.rankOf[sq];
                    needFile &= rankOfSq != rankOfFrom;
                    needRank &= fileOfSq != fileOfFrom;
                }
            }

            String name = BoardTables.squareName(fromSq);
            if (needRank) {
                return name.substring(0, 1);
            } else {
                return needFile ? name.substring(1) : name;
            }
        }
    }

    /**
     * Collects every square holding a piece of fromSq's owner and type that reaches toSq and
     * leaves the king unattacked. Each move is tried on the arrays and restored afterwards. The
     * king is the first own type-1 square found, and a type-1 piece returns only its own square.
     */
    private static IntStack legalDestinations(int fromSq, int toSq, int[] bState, int[] bTypes) {
        IntStack fromSquares = new IntStack(8);
        int typeIndex = bTypes[fromSq];
        if (typeIndex == 1) {
            fromSquares.push(fromSq);
            return fromSquares;
        } else {
            int turn = bState[fromSq];
            int kingSq = -1;

            for(int i = 0; i <= 63; ++i) {
                if (bState[i] == turn && bTypes[i] == 1) {
                    kingSq = i;
                    break;
                }
            }

            for(int i = 0; i <= 63; ++i) {
                if (bState[i] == turn && bTypes[i] == typeIndex && canReach(i, toSq, bState, bTypes)) {
                    bState[i] = 2;
                    bTypes[i] = 0;
                    int savedOwner = bState[toSq];
                    int savedType = bTypes[toSq];
                    bState[toSq] = turn;
                    bTypes[toSq] = typeIndex;
                    if (!isSquareAttacked(turn, kingSq, bState, bTypes)) {
                        fromSquares.push(i);
                    }

                    bState[i] = turn;
                    bTypes[i] = typeIndex;
                    bState[toSq] = savedOwner;
                    bTypes[toSq] = savedType;
                }
            }

            return fromSquares;
        }
    }

    @Override
    public String toString() {
        // Formats position through BoardTables.bitsName.
        return BoardTables.bitsName(this.position);
    }
}
