/*
 * Collects candidate moves for the side to move on a Board, starting from the squares of the
 * pieces that give check as returned by ChessUtils.checkers. generateMoves records inCheck and,
 * when at least one checker is found, hands the list to addMoves, which routes a single checker to
 * addMovesFromSquare and any other count to addSpecialMoves. These methods walk row and column
 * geometry and the precomputed path, ray, triple and reach tables, append Move objects to the
 * shared moves list, and call addPromotionMoves for promotion-piece variants. generateMoves never
 * clears moves, so repeated calls accumulate entries; only hasNoMoves clears the list before
 * refilling it.
 */
package ch.alnono.chess.moves;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.BoardException;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.chess.PositionException;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.StepRelations;
import ch.alnono.commons.chesstables.ThreatPatterns;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the moves of a board that follow from the checks found on it,
 * using the precomputed square, path and reach tables.
 */
public final class MoveGenerator {

    /**
     * Board read by every generator method; its state object supplies kindAt, sideAt, piece
     * counts, king squares and occupancy.
     */
    public final Board position;
    /**
     * Raw list of Move objects appended by every add method; nothing here removes duplicates.
     */
    public final List moves;
    /**
     * Written only by generateMoves, so it stays false until that method has run.
     */
    public boolean inCheck;

    /**
     * Stores the board reference and starts with an empty move list; no moves are computed until
     * generateMoves or isStalemate is called.
     */
    public MoveGenerator (final Board _position) {
        position = _position;
        moves = new ArrayList ();
    }

    /**
     * Returns true if any checker is found for the mapped side code, or if the lookup fails.
     */
    public final boolean isKingInCheck () {
        // The parity of sideToMove is mapped through sideCodes before the checker lookup, unlike
        // generateMoves and hasNoMoves, which pass the raw parity 0 or 1.
        final int _side = BoardConstants.sideCodes [position.sideToMove % 2];
        try {
            final IntList _check;
            if ((_check = ChessUtils.checkers (position, _side)).size () > 0) return true;
            return false;
        } catch (final Exception e) {
            // Any exception raised by the lookup is reported as check rather than propagated.
            return true;
        }
    }

    /**
     * Returns true if {@link #isKingInCheck()} is false and {@link #hasNoMoves()} is false as well.
     */
    public final boolean isStalemate () {
        // A position reported as in check is never treated as stalemate here.
        if (isKingInCheck ()) return false;
        // hasNoMoves also replaces the contents of moves as a side effect, so callers holding the
        // list see it change.
        if (!hasNoMoves ()) return true;

        return false;
    }

    /**
     * Fills the move list from the current checks and records whether any check was found.
     */
    public final MoveGenerator generateMoves () {
        // Raw parity index, 0 or 1, passed straight to the checker lookup.
        final int _side = position.sideToMove % 2;
        final IntList _check;
        // With no checkers nothing is added and the move list keeps whatever it already held.
        if ((_check = ChessUtils.checkers (position, _side)).size () == 0) {
            inCheck = false;
        } else {
            inCheck = true;
            addMoves (_check);
        }

        return this;
    }

    /**
     * Gives false when no checker is found, true when checkers exist but addMoves adds nothing,
     * and true when a PositionException or BoardException is thrown, for example by the illegal
     * pawn check test in addMovesFromSquare.
     */
    private boolean hasNoMoves () {
        final int _side = position.sideToMove % 2;
        try {
            final IntList _check;
            if ((_check = ChessUtils.checkers (position, _side)).size () == 0) return false;
            // The move list is cleared first, so entries left by earlier calls do not count.
            moves.clear ();
            addMoves (_check);
            if (moves.size () == 0) return true;

            else return false;

        } catch (final PositionException | BoardException pe) {
            // Other exception types are not caught here and reach the caller.
            return true;
        }
    }

    /**
     * Dispatches on a single check or on a double check.
     */
    private void addMoves (final IntList check) {
        // kingSquares is indexed by the raw parity, while the side passed on to the helpers is the
        // mapped side code.
        final int _kingSide = position.sideToMove % 2;
        final int _side = BoardConstants.sideCodes [_kingSide];
        final int _kingSquare = position.state.kingSquares [_kingSide];
        // A list of exactly one checker takes the single-check path; any other size goes to
        // addSpecialMoves, which reads entries 0 and 1.
        if (check.size () == 1) addMovesFromSquare (_kingSquare, _side, check.get (0));
        else addSpecialMoves (_kingSquare, _side, check);
    }

    /**
     * Handles a single checking piece standing on the given square.
     */
    private void addMovesFromSquare (final int _kingSquare, final int _side, final int checkSquare) {
        // The side received here is already the mapped code from addMoves, and _sideCode maps it
        // once more through sideCodes.
        final Position engine;
        final int checkKind = (engine = position.state).kindAt [checkSquare];
        final int _row = Squares.rowOf [checkSquare];
        final int _col = Squares.colOf [checkSquare];
        final int _sideCode = BoardConstants.sideCodes [_side];
        // True while fewer than 8 pieces of kind 6 are counted for _sideCode; it decides whether
        // addPromotionMoves adds every variant or only the count-limited ones.
        final boolean _underPromotion = engine.pieceCounts [_sideCode] [6] < 8;
        final boolean _left = engine.pieceCounts [_side] [6] < 8;
        // True while the side count for _sideCode is below 16; it gates the diagonal pawn squares.
        final boolean _right = engine.sideCounts [_sideCode] < 16;

        // Checking piece stands on the en-passant rank
        if (Layout.enPassantRank [_side] == _row && _left) {
            // Square row one forward step behind the checker, from which the diagonal and straight
            // pawn squares are formed.
            final int _enPassantRow = _row - Layout.forwardStep [_side];
            if (_right) {
                if (_col > 0) {
                    final int _from = Squares.squareAt [_enPassantRow] [_col - 1];
                    // The diagonal neighbour is passed in the target position, so
                    // addPromotionMoves adds nothing unless that neighbour is empty (side value
                    // 2).
                    addPromotionMoves (_side, 6, _from, checkSquare, engine, _underPromotion, true, 1, checkKind);
                }
                if (_col < 7) {
                    final int _from = Squares.squareAt [_enPassantRow] [_col + 1];
                    addPromotionMoves (_side, 6, _from, checkSquare, engine, _underPromotion, true, 1, checkKind);
                }

            }
            final int _from = Squares.squareAt [_enPassantRow] [_col];
            // The square straight behind the checker must be empty (side value 2) before the
            // single flagged move is added.
            if (engine.sideAt [_from] == 2)
                moves.add (new Move (_side, 6, _from, checkSquare, 0, true, false, false, 1, checkKind));
        }

        // Checking pawn
        if (checkKind == 6) {
            // Throws for side 0 on rows below 2 or side 1 on rows above 6; hasNoMoves catches
            // this, generateMoves does not.
            if (_side == 0 && _row < 2 || _side == 1 && _row > 6) throw new PositionException ("Illegal pawn check");
            final int _move = _row - Layout.forwardStep [_side];
            if (_right) {
                if (_col > 0) {
                    final int _from = Squares.squareAt [_move] [_col - 1];
                    if (engine.sideAt [_from] == 2) {
                        addPromotionMoves (_side, 6, _from, checkSquare, engine, _underPromotion, false, 1, 0);
                        // The double-step variant is added only when both squares one forward step
                        // ahead of and behind the checker along its file are empty.
                        if (_underPromotion && _row == Layout.homeRank [_sideCode] + Layout.forwardStep [_side]) {
                            final int _forward = checkSquare + Layout.forwardStep [_side];
                            final int _double = checkSquare - Layout.forwardStep [_side];
                            if (engine.sideAt [_forward] == 2 && engine.sideAt [_double] == 2)
                                moves.add (new Move (_side, 6, _from, checkSquare, 6, false, true, false, 1, 0));
                        }
                    }
                }
                if (_col < 7) {
                    final int _from = Squares.squareAt [_move] [_col + 1];
                    if (engine.sideAt [_from] == 2) {
                        addPromotionMoves (_side, 6, _from, checkSquare, engine, _underPromotion, false, 1, 0);
                        if (_underPromotion && _row == Layout.homeRank [_sideCode] + Layout.forwardStep [_side]) {
                            final int _forward = checkSquare + Layout.forwardStep [_side];
                            final int _double = checkSquare - Layout.forwardStep [_side];
                            if (engine.sideAt [_forward] == 2 && engine.sideAt [_double] == 2)
                                moves.add (new Move (_side, 6, _from, checkSquare, 6, false, true, false, 1, 0));
                        }
                    }
                }
            }
            final int _from = Squares.squareAt [_move] [_col];
            if (engine.sideAt [_from] == 2) {
                moves.add (new Move (_side, 6, _from, checkSquare, 0, false, false, false, 1, 0));
                // When the checker stands on homeRank for _side, the square two forward steps back
                // is also tried if it is empty.
                if (_row == Layout.homeRank [_side]) {
                    final int _double = checkSquare - 2 * Layout.forwardStep [_side];
                    if (engine.sideAt [_double] == 2)
                        moves.add (new Move (_side, 6, _double, checkSquare, 0, false, false, false, 1, 0));
                }
            }
            // A pawn checker is handled only by this block; the path and promotion-rank scans
            // below are skipped.
            return;
        }

        // Checking knight
        if (checkKind == 5) {
            // Tries all eight knight offsets around the checker. Example: a checker on row 0,
            // column 1 keeps only (1,2), (2,-1) and (2,1), giving squares (1,3), (2,0) and (2,2).
            for (int i = 0; i < 8; i++) {
                final int dr = knightRowSteps [i], dc = knightColSteps [i];
                final int nr = _row + dr, nc = _col + dc;
                if (nr < 0 || nr > 7 || nc < 0 || nc > 7) continue;
                final int _from = Squares.squareAt [nr] [nc];
                if (engine.sideAt [_from] == 2) {
                    // Each empty knight square gets the promotion variants and one plain move.
                    addPromotionMoves (_side, 5, _from, checkSquare, engine, _underPromotion, false, 1, 0);
                    moves.add (new Move (_side, 5, _from, checkSquare, 0, false, false, false, 1, 0));
                }
            }
            return;
        }

        // True if the checker lies on a straight line through the king square
        final boolean _cross = (RayAttacks.straightLines [_kingSquare] & (1L << checkSquare)) != 0;

        // Rook or queen: empty squares along the straight lines from the checker
        if ((checkKind == 3) || (checkKind == 2)) {
            // Walks outward from the checker in each straight direction and stops at the first
            // occupied square, the king square, or a square flagged by
            // triples[checkSquare][kingSquare][square].
            for (int dir = 0; dir < 4; dir++) {
                int dr = orthogonalRowSteps [dir], dc = orthogonalColSteps [dir];
                int r = _row, c = _col;
                while (true) {
                    r += dr;
                    c += dc;
                    if (r < 0 || r > 7 || c < 0 || c > 7) break;
                    final int _from = Squares.squareAt [r] [c];
                    if (engine.sideAt [_from] != 2 || _from == _kingSquare || ThreatPatterns.triples [checkSquare] [_kingSquare] [_from]) break;

                    addPromotionMoves (_side, checkKind, _from, checkSquare, engine, _underPromotion, false, 1, 0);
                    // Promotion variants are added for every reached square, but the plain move
                    // only when the reverse triple lookup is not set.
                    if (!ThreatPatterns.triples [_from] [_kingSquare] [checkSquare]) moves.add (new Move (
                        _side, checkKind, _from, checkSquare, 0, false, false, false, 1, 0));
                }
            }

            // Rook only: castling moves on the back rank
            if (checkKind == 3) {
                // Despite its name, _castleCol holds the square index of column 4 on the back
                // rank, which must be empty.
                final int _castleRow = Layout.backRank [_side];
                final int _castleCol = Squares.squareAt [_castleRow] [4];
                if (engine.sideAt [_castleCol] == 2) {
                    // The checker square is compared with entries 3 and 2 of stepSizes for this
                    // side to choose between the two branches.
                    if (checkSquare == MoveTables.stepSizes [_side] [3]) { // Castling
                        final int _castleRook = Squares.squareAt [_castleRow] [7];
                        if (engine.sideAt [_castleRook] == 2) {
                            final int _castleRow2 = Squares.squareAt [_castleRow] [6];
                            // The short branch needs column 7 empty and a kind-1 piece of this
                            // side on column 6.
                            if (engine.sideAt [_castleRow2] == _side && engine.kindAt [_castleRow2] == 1) {
                                moves.add (new Move (_side, checkKind, _castleRook, checkSquare, 0, false, false, true, 1, 0));
                            }
                        }

                    } else if (checkSquare == MoveTables.stepSizes [_side] [2]) { // Long Castling
                        final int _castleRook = Squares.squareAt [_castleRow] [0];
                        final int _castleRow2 = Squares.squareAt [_castleRow] [1];
                        // The long branch needs columns 0 and 1 empty and a kind-1 piece of this
                        // side on column 2.
                        if (engine.sideAt [_castleRook] == 2 && engine.sideAt [_castleRow2] == 2) {
                            final int _castleRow3 = Squares.squareAt [_castleRow] [2];
                            if (engine.sideAt [_castleRow3] == _side && engine.kindAt [_castleRow3] == 1) {
                                moves.add (new Move (_side, checkKind, _castleRook, checkSquare, 0, false, false, true, 1, 0));
                            }
                        }
                    }
                }
            }
        }

        // Bishop or queen: empty squares along the diagonals from the checker
        if ((checkKind == 4) || (checkKind == 2)) {
            // Same outward walk as the straight lines, on diagonals; a kind-2 checker runs both
            // walks.
            for (int dir = 0; dir < 4; dir++) {
                int dr = diagonalRowSteps [dir], dc = diagonalColSteps [dir];
                int r = _row, c = _col;
                while (true) {
                    r += dr;
                    c += dc;
                    if (r < 0 || r > 7 || c < 0 || c > 7) break;
                    final int _from = Squares.squareAt [r] [c];
                    if (engine.sideAt [_from] != 2 || _from == _kingSquare || ThreatPatterns.triples [checkSquare] [_kingSquare] [_from]) break;

                    addPromotionMoves (_side, checkKind, _from, checkSquare, engine, _underPromotion, false, 1, 0);
                    if (!ThreatPatterns.triples [_from] [_kingSquare] [checkSquare]) moves.add (new Move (
                        _side, checkKind, _from, checkSquare, 0, false, false, false, 1, 0));
                }
            }
        }

        // Pieces of the side that reach a square between king and checker
        final int [] _allMoves = SlidingPaths.pathSquares [_kingSquare] [checkSquare];
        for (final int move : _allMoves) {
            // Scans all 64 squares for pieces of this side, skipping the king, the target square
            // and the checker.
            for (int _from = 0; _from <= 63; _from++) {
                if (_from == _kingSquare || _from == move || _from == checkSquare || engine.sideAt [_from] != _side) continue;

                final int _kind;
                if ((_kind = engine.kindAt [_from]) == 2) continue;

                // Kind 3 is skipped on straight-line checks and kind 4 on diagonal ones. Example:
                // king and checker on one file make _cross true, so kind-4 pieces are kept.
                if (_kind == 3 && _cross) continue;
                if (_kind == 4 && !_cross) continue;

                if (_kind == 6) {
                    // A pawn with indirect reach gets only promotion variants and a possible
                    // double step; otherwise direct reach plus a clear ray gives one plain move.
                    if (StepRelations.indirectReach [_side] [6] [move] [_from]) {
                        addPromotionMoves (_side, _kind, move, _from, engine, _underPromotion, false, 1, 0);
                        if (_underPromotion && Squares.rowOf [_from] == Layout.homeRank [_sideCode] + Layout.forwardStep [_side]) {
                            final int _forward = _from + Layout.forwardStep [_side];
                            final int _double = _from - Layout.forwardStep [_side];
                            if (engine.sideAt [_forward] == 2 && engine.sideAt [_double] == 2)
                                moves.add (new Move (_side, _kind, move, _from, 6, false, true, false, 1, 0));
                        }

                    } else if (StepRelations.directReach [_side] [6] [move] [_from]) {
                        // A zero AND of the ray mask with occupancy means no piece stands between
                        // the two squares.
                        if ((SlidingPaths.rayMasks [move] [_from] & engine.occupancy) == 0) {
                            moves.add (new Move (_side, _kind, move, _from, 0, false, false, false, 1, 0));
                        }
                    }

                } else if (StepRelations.directReach [_side] [_kind] [move] [_from]) {
                    if ((SlidingPaths.rayMasks [move] [_from] & engine.occupancy) == 0) {
                        addPromotionMoves (_side, _kind, move, _from, engine, _underPromotion, false, 1, 0);
                        moves.add (new Move (_side, _kind, move, _from, 0, false, false, false, 1, 0));
                    }
                }
            }

            // On the promotion rank, the square one forward step beyond the path square is checked
            // for a kind 2 to 5 piece of this side that is not the checker.
            if (Squares.rowOf [move] == Layout.promotionRank [_sideCode]) {
                int _kind;
                final int _forward = move + Layout.forwardStep [_side];
                if (_forward != checkSquare && engine.sideAt [_forward] == _side
                    && ((_kind = engine.kindAt [_forward]) == 2 || _kind == 3 || _kind == 4 || _kind == 5))
                    moves.add (new Move (_side, 6, move, _forward, 0, true, false, false, 1, _kind));

                // The squares offset by minus and plus 8 are tried only when the column of the
                // path square leaves room on that side.
                if (_right) {
                    int _moveCol;
                    if ((_moveCol = Squares.colOf [move]) > 0) {
                        final int _forwardleft = _forward - 8;
                        if (_forwardleft != checkSquare && engine.sideAt [_forwardleft] == _side
                            && ((_kind = engine.kindAt [_forwardleft]) == 2 || _kind == 3 || _kind == 4 || _kind == 5))
                            addPromotionMoves (_side, 6, move, _forwardleft, engine, _underPromotion, true, 1, _kind);
                    }
                    if (_moveCol < 7) {
                        final int _forwardright = _forward + 8;
                        if (_forwardright != checkSquare && engine.sideAt [_forwardright] == _side
                            && ((_kind = engine.kindAt [_forwardright]) == 2 || _kind == 3 || _kind == 4 || _kind == 5))
                            addPromotionMoves (_side, 6, move, _forwardright, engine, _underPromotion, true, 1, _kind);
                    }
                }
            }
        }

        // Diagonal check: a pawn on the first path square of the home rank
        if (!_cross && _underPromotion) {
            // Examines path squares until it reaches the first one on the home rank, then stops
            // whether or not a move was added.
            final int [] _line;
            final int _seg = (_line = SlidingPaths.pathSquares [_kingSquare] [checkSquare]).length;
            for (int i = 0; i < _seg; i++) {
                final int _mid = _line [i];
                if (Squares.rowOf [_mid] != Layout.homeRank [_sideCode]) continue;
                final int _forward = _mid + Layout.forwardStep [_side];
                // Needs the square two forward steps from _mid empty and an own kind-6 piece one
                // forward step away.
                if (engine.sideAt [_forward + Layout.forwardStep [_side]] == 2 && engine.sideAt [_forward] == _side
                    && engine.kindAt [_forward] == 6) {
                    // Each empty square offset by 8 from _mid gives a double-step move onto the
                    // pawn square.
                    if (engine.sideAt [_mid - 8] == 2)
                        moves.add (new Move (_side, 6, _mid - 8, _forward, 6, false, true, false, 1, 0));

                    if (engine.sideAt [_mid + 8] == 2)
                        moves.add (new Move (_side, 6, _mid + 8, _forward, 6, false, true, false, 1, 0));

                    break;
                }
                break;
            }
        }
    }

    /**
     * Adds the promotion variants of a move if the target square is empty.
     */
    private void addPromotionMoves (final int _side, final int _kind, final int _to, final int _from, final Position engine, final boolean _left,
                                    final boolean _right, final int _over, final int atkReach) {
        // Nothing is added when the target square is not empty (side value 2).
        if (engine.sideAt [_to] != 2) return;

        // With _left set, all four variants 2 to 5 are added, plus a kind-6 variant when the
        // source row is between 1 and 6.
        if (_left) {
            moves.add (new Move (_side, _kind, _to, _from, 2, _right, false, false, _over, atkReach));
            moves.add (new Move (_side, _kind, _to, _from, 3, _right, false, false, _over, atkReach));
            moves.add (new Move (_side, _kind, _to, _from, 4, _right, false, false, _over, atkReach));
            moves.add (new Move (_side, _kind, _to, _from, 5, _right, false, false, _over, atkReach));

            int _pre;
            if ((_pre = Squares.rowOf [_from]) > 0 && _pre <= 6)
                moves.add (new Move (_side, _kind, _to, _from, 6, false, false, false, _over, atkReach));

        } else {
            // Otherwise variants depend on the counts. Example: zero kind-2 pieces, one kind-3 and
            // two kind-4 give variants 2, 3 and 5.
            final int _sideCode = BoardConstants.sideCodes [_side];
            if (engine.pieceCounts [_sideCode] [2] <= 0)
                moves.add (new Move (_side, _kind, _to, _from, 2, _right, false, false, _over, atkReach));

            if (engine.pieceCounts [_sideCode] [3] < 2)
                moves.add (new Move (_side, _kind, _to, _from, 3, _right, false, false, _over, atkReach));

            if (engine.pieceCounts [_sideCode] [4] < 2)
                moves.add (new Move (_side, _kind, _to, _from, 4, _right, false, false, _over, atkReach));

            if (engine.pieceCounts [_sideCode] [5] < 2)
                moves.add (new Move (_side, _kind, _to, _from, 5, _right, false, false, _over, atkReach));
        }
    }

    /**
     * Handles two simultaneous checking pieces.
     */
    private void addSpecialMoves (final int _kingSquare, final int _side, final IntList check) {
        // Runs the castling helper first, then the pair helper twice, once with each checker in
        // the sliding role.
        addCastlingMoves (_kingSquare, _side, check);
        addMovesFromPair (_kingSquare, _side, check, true);
        addMovesFromPair (_kingSquare, _side, check, false);
    }

    private void addCastlingMoves (final int _kingsquare, final int _side, final IntList check) {
        // By Java precedence, _underPromotion applies only to the side-0 rows 3 and 5; side 1
        // needs only king row 2 or 4.
        final Position engine = position.state;
        final int _sideCode = BoardConstants.sideCodes [_side];
        final boolean _underPromotion = engine.pieceCounts [_sideCode] [6] < 8;
        if (_underPromotion && (Squares.rowOf [_kingsquare] == 5 || Squares.rowOf [_kingsquare] == 3) && _side == 0 ||
            (Squares.rowOf [_kingsquare] == 2 || Squares.rowOf [_kingsquare] == 4) && _side == 1) {
            final int highSquare = check.get (0);
            final int lowSquare = check.get (1);
            boolean highLoc;
            // Returns when both checkers lie on straight lines through the king or neither does,
            // so only a straight-plus-diagonal pair continues.
            if ((highLoc = (RayAttacks.straightLines [_kingsquare] & (1L << highSquare)) != 0) == ((RayAttacks.straightLines [_kingsquare] & (1L << lowSquare)) != 0)) return;
            int _from;
            // Compares the king column with the column of the checker not on a straight line,
            // choosing the square 8 below or above the king.
            if (Squares.colOf [_kingsquare] > Squares.colOf [highLoc ? lowSquare : highSquare]) _from = _kingsquare - 8;
            else _from = _kingsquare + 8;

            // Row 3 shifts the chosen square by plus 2 and row 4 by minus 2; other rows keep it.
            if (Squares.rowOf [_kingsquare] == 3) _from += 2;
            else if (Squares.rowOf [_kingsquare] == 4) _from -= 2;
            // That square must hold an own kind-6 piece.
            if (engine.kindAt [_from] != 6 || engine.sideAt [_from] != _side) return;

            final int _col = Squares.colOf [_kingsquare];
            final int _baseRow = Layout.homeRank [_sideCode];
            int row1, row2;
            // Three squares must be empty: the home-rank square in the king column, the home-rank
            // square and the promotion-rank square in the pawn column.
            if (engine.sideAt [row1 = Squares.squareAt [_baseRow] [_col]] != 2) return;

            else if (engine.sideAt [row2 = Squares.squareAt [_baseRow] [Squares.colOf [_from]]] != 2) return;

            else if (engine.sideAt [Squares.squareAt [Layout.promotionRank [_sideCode]] [Squares.colOf [_from]]] != 2) return;

            // The single move added is marked with 2 in the same argument where the single-check
            // code passes 1.
            moves.add (new Move (_side, 6, row1, _from, 6, false, true, false, 2, 0));
        }
    }

    /**
     * _cross selects which checker plays the sliding role (_from) and which one is moved
     * (attacker).
     */
    private void addMovesFromPair (final int _kingsquare, final int _side, final IntList check, final boolean _cross) {
        int _from, attacker, kind;
        if (_cross) {
            _from = check.get (0);
            attacker = check.get (1);

        } else {
            _from = check.get (1);
            attacker = check.get (0);
        }

        // Only a sliding first checker is handled
        final Position engine;
        // Returns unless the sliding checker is of kind 2, 3 or 4.
        if ((kind = (engine = position.state).kindAt [_from]) != 2 && kind != 3 && kind != 4) return;

        final int _kind = engine.kindAt [attacker];
        final int _sideCode = BoardConstants.sideCodes [_side];
        final boolean _right = engine.sideCounts [_sideCode] < 16;
        // True when the sliding checker lies on a straight line through the king square.
        final boolean _ray = (RayAttacks.straightLines [_kingsquare] & (1L << _from)) != 0;
        final boolean _underPromotion = engine.pieceCounts [_sideCode] [6] < 8;
        final int [] path;
        for (final int _move : path = SlidingPaths.pathSquares [_kingsquare] [_from]) {
            // Kind 2 is skipped, kind 3 on straight lines and kind 4 on diagonals. Example: _ray
            // true with kind 4 passes this test.
            if (_kind != 2 && (_ray && _kind != 3 || !_ray && _kind != 4)) {
                if (_kind == 6) {
                    // A pawn attacker is used only while _right holds, through indirect reach and
                    // the double-step test.
                    if (_right) {
                        if (StepRelations.indirectReach [_side] [6] [_move] [attacker]) {
                            addPromotionMoves (_side, 6, _move, attacker, engine, _underPromotion, false, 2, 0);
                            if (Squares.rowOf [attacker] == Layout.homeRank [_sideCode] + Layout.forwardStep [_side]) {
                                final int _forward = attacker + Layout.forwardStep [_side];
                                final int _double = attacker - Layout.forwardStep [_side];
                                if (engine.sideAt [_forward] == 2 && engine.sideAt [_double] == 2)
                                    moves.add (new Move (_side, _kind, _move, attacker, 6, false, true, false, 2, 0));
                            }
                        }
                    }

                } else if (StepRelations.directReach [_side] [_kind] [_move] [attacker]) {
                    // Other kinds need direct reach and a clear ray; promotion variants are added
                    // only while _right holds.
                    if ((SlidingPaths.rayMasks [_move] [attacker] & engine.occupancy) == 0) {
                        moves.add (new Move (_side, _kind, _move, attacker, 0, false, false, false, 2, 0));
                        if (_right) addPromotionMoves (_side, _kind, _move, attacker, engine, _underPromotion, false, 2, 0);
                    }
                }
            }

            // A path square on the promotion rank adds pawn moves only when the second checker
            // stands on the forward square or one of its offset-by-8 neighbours.
            if (Squares.rowOf [_move] == Layout.promotionRank [_sideCode]) {
                final int _forward = _move + Layout.forwardStep [_side];
                if (_forward == attacker) moves.add (new Move (_side, 6, _move, _forward, 0, true, false, false, 2, _kind));
                if (_right) {
                    int _col;
                    if ((_col = Squares.colOf [_move]) > 0) {
                        final int _forwardleft = _forward - 8;
                        if (_forwardleft == attacker) addPromotionMoves (_side, 6, _move, _forwardleft, engine, _underPromotion, true, 2, _kind);
                    }
                    if (_col < 7) {
                        final int _forwardright = _forward + 8;
                        if (_forwardright == attacker) addPromotionMoves (_side, 6, _move, _forwardright, engine, _underPromotion, true, 2, _kind);
                    }
                }
            }
        }
    }

    /**
     * Row and column offsets are paired by index, so pair i gives the i-th knight step.
     */
    private static final int [] knightRowSteps = { -2, -2, -1, -1, 1, 1, 2, 2 };
    private static final int [] knightColSteps = { -1, 1, -2, 2, -2, 2, -1, 1 };
    /**
     * Orthogonal steps paired by index: up, down, left, right in row and column terms.
     */
    private static final int [] orthogonalRowSteps = { -1, 1, 0, 0 };
    private static final int [] orthogonalColSteps = { 0, 0, -1, 1 };
    /**
     * Diagonal steps paired by index; together with the orthogonal pairs they cover all eight
     * directions.
     */
    private static final int [] diagonalRowSteps = { -1, -1, 1, 1 };
    private static final int [] diagonalColSteps = { -1, 1, -1, 1 };
}
