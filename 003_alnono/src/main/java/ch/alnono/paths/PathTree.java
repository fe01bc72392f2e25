/*
 * Replays a move list from the start position, recording each reached Bitboard in order and a
 * descriptor per half-move. build walks the moves once, keeping a Bitboard and a 64-square mailbox
 * of piece indexes and sides in step to detect captures, en passant, castling and promotion.
 * extend builds a prefix line and grafts on the rest of an existing tree from the point where the
 * prefix ends, and indexOf maps a position back to its ply index.
 */
package ch.alnono.paths;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.cache.position.Bitboard;
import ch.alnono.notation.moves.HalfMove;
import ch.alnono.notation.moves.MoveDescriptor;
import ch.alnono.notation.moves.MoveStack;
import ch.alnono.notation.moves.Variation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PathTree {

    /**
     * Line of MoveDescriptor objects, with white and black lists kept apart.
     */
    private final Variation tree;
    /**
     * Position to index in nodes; a repeated position keeps the index of its latest occurrence
     * because put overwrites.
     */
    private final Map nodeIndex;
    /**
     * Positions in play order: index 0 is the start, index k follows the k-th half-move.
     */
    private final List nodes;

    private PathTree(Variation tree, @SuppressWarnings(value = "rawtypes") HashMap nodeIndex, @SuppressWarnings(value = "rawtypes") ArrayList nodes) {
        this.tree = tree;
        this.nodeIndex = nodeIndex;
        this.nodes = nodes;
    }

    @SuppressWarnings(value = {"unchecked"})
    public static PathTree build(MoveStack moves, int[][] pieceValues) {
        HashMap nodeIndex = new HashMap(128);
        ArrayList nodes = new ArrayList(32);
        nodes.add(Bitboard.createStartPosition());
        nodeIndex.put(Bitboard.createStartPosition(), 0);
        List blackMoves = new ArrayList(moves.size() / 2);
        List whiteMoves = new ArrayList(blackMoves.size() + moves.size() % 2);
        Bitboard reached = Bitboard.createStartPosition();
        // Mailbox copies: pieces holds a piece index or -1, sides holds 0 for white, 1 for black
        // and 2 for empty, as the updates below write them.
        int[] pieces = new int[64];
        int[] sides = new int[64];
        System.arraycopy(StartPosition.knightTable, 0, pieces, 0, 64);
        System.arraycopy(StartPosition.sideTable, 0, sides, 0, 64);
        int side = 0;
        for (int j = 0; j < moves.size(); ++j) {
            boolean enPassant = false;
            HalfMove move = moves.get(j);
            // Piece index on the target square, or -1 when it is empty.
            int capture = pieces[move.square];
            int piece = Symbol.lengthsA[move.piece];
            int marked = pieceValues[side][move.piece];
            int promotion = 0;
            if (side == 0) {
                int startSquare = reached.getPiece(move.piece);
                // A piece index of 8 or more that is already marked counts with its pieceValues
                // entry instead of its Symbol.lengthsA value.
                int placed = move.piece >= 8 && reached.isUpperWhiteMarked(move.piece) ? marked : piece;
                // a pawn changing file onto an empty square captures en passant
                if (move.piece >= 8 && capture == -1 && placed == 6 && Squares.file[reached.getUpperWhitePiece(move.piece)] != Squares.file[move.square]) {
                    // The captured index is file + 8, so a target on file 3 removes piece index
                    // 11.
                    capture = Squares.file[move.square] + 8;
                    enPassant = true;
                }
                boolean isCapture = capture >= 0;
                if (isCapture) {
                    reached.clearBlack(capture);
                }
                // An unmarked index of 8 or more reaching rank 7 is moved through setWhiteMoved,
                // and its pieceValues entry is recorded as the promotion.
                if (move.piece >= 8 && Squares.rank[move.square] == 7 && !reached.isUpperWhiteMarked(move.piece)) {
                    reached.setWhiteMoved(move.piece, move.square);
                    promotion = marked;
                } else {
                    boolean castled = false;
                    // king leaving its start square by two files: move the rook as well
                    if (move.piece == 0 && startSquare == 32) {
                        if (move.square == 16) {
                            reached.setBlackBackRank(4);
                            pieces[0] = -1;
                            sides[0] = 2;
                            pieces[24] = 2;
                            sides[24] = 0;
                            castled = true;
                        } else if (move.square == 48) {
                            reached.setBlackBackRank(2);
                            pieces[56] = -1;
                            sides[56] = 2;
                            pieces[40] = 3;
                            sides[40] = 0;
                            castled = true;
                        }
                    }
                    if (!castled) {
                        reached.setPiece(move.piece, move.square);
                    }
                }
                // These shared updates also move the king itself after castling, since the
                // castling branch moves only the rook in the mailbox.
                pieces[startSquare] = -1;
                sides[startSquare] = 2;
                pieces[move.square] = move.piece;
                sides[move.square] = 0;
                // The piece taken en passant stands one index below the target for white and one
                // above for black.
                if (enPassant) {
                    pieces[move.square - 1] = -1;
                    sides[move.square - 1] = 2;
                }
                // countMoves runs after the move, so each descriptor holds the count for the
                // position the move leads to.
                int moveCount = reached.countMoves(0, pieceValues[0]);
                whiteMoves.add(new MoveDescriptor(placed, startSquare, move.square, isCapture, enPassant, promotion, moveCount));
                // reached keeps changing, so a copy is stored; storing reached itself would leave
                // every node and map key aliasing one board.
                Bitboard copy = reached.copy();
                nodes.add(copy);
                nodeIndex.put(copy, nodes.size() - 1);
            } else {
                int startSquare = reached.getBlackPiece(move.piece);
                int placed = move.piece >= 8 && reached.isUpperBlackMarked(move.piece) ? marked : piece;
                // a pawn changing file onto an empty square captures en passant
                if (move.piece >= 8 && capture == -1 && placed == 6 && Squares.file[reached.getUpperBlackPiece(move.piece)] != Squares.file[move.square]) {
                    capture = Squares.file[move.square] + 8;
                    enPassant = true;
                }
                boolean isCapture = capture >= 0;
                if (isCapture) {
                    reached.clearSquare(capture);
                }
                if (move.piece >= 8 && Squares.rank[move.square] == 0 && !reached.isUpperBlackMarked(move.piece)) {
                    reached.setBlackMoved(move.piece, move.square);
                    promotion = marked;
                } else {
                    boolean castled = false;
                    // king leaving its start square by two files: move the rook as well
                    if (move.piece == 0 && startSquare == 39) {
                        if (move.square == 23) {
                            reached.setBlackFlags(4);
                            pieces[7] = -1;
                            sides[7] = 2;
                            pieces[31] = 2;
                            sides[31] = 1;
                            castled = true;
                        } else if (move.square == 55) {
                            reached.setBlackFlags(2);
                            pieces[63] = -1;
                            sides[63] = 2;
                            pieces[47] = 3;
                            sides[47] = 1;
                            castled = true;
                        }
                    }
                    if (!castled) {
                        reached.setBlackPiece(move.piece, move.square);
                    }
                }
                pieces[startSquare] = -1;
                sides[startSquare] = 2;
                pieces[move.square] = move.piece;
                sides[move.square] = 1;
                if (enPassant) {
                    pieces[move.square + 1] = -1;
                    sides[move.square + 1] = 2;
                }
                int moveCount = reached.countMoves(1, pieceValues[1]);
                blackMoves.add(new MoveDescriptor(placed, startSquare, move.square, isCapture, enPassant, promotion, moveCount));
                Bitboard copy = reached.copy();
                nodes.add(copy);
                nodeIndex.put(copy, nodes.size() - 1);
            }
            side = BoardConstants.order[side];
        }
        Variation whiteMovePart = new Variation(whiteMoves, blackMoves);
        return new PathTree(whiteMovePart, nodeIndex, nodes);
    }

    /**
     * The last position reached by moves must be in path, or unboxing the null endIndex throws
     * NullPointerException. Example: a prefix of 5 nodes that ends at index 3 of an 8-node path
     * adds path nodes 4 to 7 as indexes 5 to 8.
     */
    @SuppressWarnings(value = {"unchecked"})
    public static PathTree extend(MoveStack moves, PathTree path, int[][] pieceValues) {
        PathTree tree = PathTree.build(moves, pieceValues);
        int size = tree.nodes.size();
        Integer endIndex = path.indexOf(tree.nodeAt(size - 1));
        // The loop bound is the node count, which can exceed the map size when a position
        // repeats.
        for (int i = endIndex + 1; i < path.nodes.size(); ++i) {
            Bitboard node = path.nodeAt(i);
            tree.nodeIndex.put(node, size++);
            tree.nodes.add(node);
        }
        // The part of path's line that subLine gives from endIndex is appended after the new
        // moves.
        Variation part = path.tree.subLine(endIndex);
        tree.tree.append2(part);
        return tree;
    }

    /**
     * Returns null for a position never reached, and the latest index for a repeated one.
     */
    public final Integer indexOf(Bitboard board) {
        return (Integer) this.nodeIndex.get(board);
    }

    private Bitboard nodeAt(int index) {
        return (Bitboard) this.nodes.get(index);
    }

    public final Variation getTree() {
        return this.tree;
    }
}
