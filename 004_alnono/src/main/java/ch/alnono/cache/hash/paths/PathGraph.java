/*
 * Replays a PairStack of moves from the initial BoardState, alternating between side 0 and side 1,
 * and records every position it passes. After each ply a copy of the board is appended to states
 * and mapped back to its index, so index 0 is the start and index k is the position after ply k.
 * Each ply also becomes a SanMove in a per-side list, and the two lists form the MoveHistory.
 * extend builds such a graph and then appends the part of another graph that follows the position
 * where this one ends.
 */
package ch.alnono.cache.hash.paths;

import ch.alnono.cache.BoardState;
import ch.alnono.chess.movelist.MoveHistory;
import ch.alnono.chess.movelist.Pair;
import ch.alnono.chess.movelist.PairStack;
import ch.alnono.chess.movelist.SanMove;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.geometry.Tables;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PathGraph {

    private final MoveHistory trellis;
    /**
     * Maps a recorded state to its index in states; if a state equal to an earlier one is put
     * again, the map keeps only the later index.
     */
    private final Map indexMap;
    private final List states;

    private PathGraph(MoveHistory trellis, HashMap indexMap, ArrayList states) {
        this.trellis = trellis;
        this.indexMap = indexMap;
        this.states = states;
    }

    /**
     * pieceValues is indexed first by side (0 or 1, taken from entry) and then by piece id.
     */
    public static PathGraph build(PairStack stack, int[][] pieceValues) {
        HashMap indexMap = new HashMap(128);
        ArrayList states = new ArrayList(32);

        // Index 0 of states is always the initial state, so the state after ply k sits at index k
        // + 1 when nothing was skipped.
        states.add(BoardState.initialState());
        indexMap.put(BoardState.initialState(), 0);

        List blackMoveList = new ArrayList(stack.size() / 2);
        List whiteMoveList = new ArrayList(blackMoveList.size() + (stack.size() % 2));

        BoardState b = BoardState.initialState();

        // adjacency holds the piece id on each of the 64 cells or -1, and sideRow holds the owning
        // side or 2 once cleared; both are copies, so replaying never changes the StartPosition
        // arrays.
        int[] adjacency = new int[64];
        int[] sideRow = new int[64];

        System.arraycopy(StartPosition.adjacency, 0, adjacency, 0, 64);
        System.arraycopy(StartPosition.startRows, 0, sideRow, 0, 64);

        // entry = side to move
        int entry = 0;
        for (int ply = 0; ply < stack.size(); ply++) {
            boolean enPassant = false;
            Pair pz = stack.get(ply);
            // oCell is the piece found on the target cell before the move, or -1 if the cell is
            // empty; any value of 0 or more counts as a capture.
            int oCell = adjacency[pz.square];
            int pieceType = SymbolInfo.pieceKinds[pz.piece];
            int pieceValue = pieceValues[entry][pz.piece];

            int promotedTo = 0;

            if (entry == 0) {
                int atAStart = b.getPiece(pz.piece);
                // mapped is pieceValue for a piece of id 8 or more that already carries the HighA
                // mark, otherwise the kind from SymbolInfo.pieceKinds.
                int mapped = pz.piece >= 8 && b.hasMarkHighA(pz.piece) ? pieceValue : pieceType;

                // A piece of id 8 or more with mapped 6 that moves onto an empty cell in a file
                // other than that of getHighA is treated as enPassant, and the cell to clear
                // becomes its file plus 8, e.g. file 3 gives cell 11.
                if (pz.piece >= 8 && oCell == -1 && mapped == 6 && Tables.files[b.getHighA(pz.piece)] != Tables.files[pz.square]) {
                    oCell = Tables.files[pz.square] + 8;
                    enPassant = true;
                }
                boolean capture = oCell >= 0;

                if (capture) {
                    b.clearCellSide(oCell);
                }

                // On reaching rank 7 without a mark, the piece is marked at its target and
                // promotedTo takes pieceValue; setCell is then not called for it.
                if (pz.piece >= 8 && Tables.ranks[pz.square] == 7 && !b.hasMarkHighA(pz.piece)) {
                    b.setMarkedHighA(pz.piece, pz.square);
                    promotedTo = pieceValue;
                } else {
                    boolean castlingMove = false;
                    // Piece 0 starting on 32 and moving to 16 or 48 sets a start pattern instead
                    // of calling setCell, and adjacency moves piece 2 from 0 to 24 or piece 3 from
                    // 56 to 40.
                    if (pz.piece == 0 && atAStart == 32) {
                        if (pz.square == 16) {
                            b.setStartPatternB(0b100);
                            castlingMove = true;
                            adjacency[0] = -1;
                            sideRow[0] = 2;
                            adjacency[24] = 2;
                            sideRow[24] = 0;

                        } else if (pz.square == 48) {
                            b.setStartPatternB(0b010);
                            castlingMove = true;
                            adjacency[56] = -1;
                            sideRow[56] = 2;
                            adjacency[40] = 3;
                            sideRow[40] = 0;
                        }
                    }
                    if (!castlingMove) {
                        b.setCell(pz.piece, pz.square);
                    }
                }
                adjacency[atAStart] = -1;
                sideRow[atAStart] = 2;
                adjacency[pz.square] = pz.piece;
                sideRow[pz.square] = 0;
                if (enPassant) {
                    adjacency[pz.square - 1] = -1;
                    sideRow[pz.square - 1] = 2;
                }
                // Threats are counted on the board after the move for side 0 and stored with the
                // move.
                int threats = b.countThreats(0, pieceValues[0]);
                SanMove ret = new SanMove(mapped,
                        atAStart, pz.square, capture, enPassant, promotedTo, threats);
                whiteMoveList.add(ret);
                // b keeps changing on later plies, so each stored state is the result of b.copy()
                // rather than b itself, and its index is the last position in states.
                BoardState copy = b.copy();
                states.add(copy);
                indexMap.put(copy, states.size() - 1);

            } else {
                // Mirror of the side 0 branch: clearCell instead of clearCellSide, marking on rank
                // 0, piece 0 starting on 39 with targets 23 or 55, sideRow 1, and the enPassant
                // cleanup at pz.square + 1.
                int sAtAStart = b.getSidePiece(pz.piece);
                int mapped = pz.piece >= 8 && b.hasMarkHighC(pz.piece) ? pieceValue : pieceType;
                if (pz.piece >= 8 && oCell == -1 && mapped == 6 && Tables.files[b.getHighC(pz.piece)] != Tables.files[pz.square]) {
                    oCell = Tables.files[pz.square] + 8;
                    enPassant = true;
                }

                boolean capture = oCell >= 0;
                if (capture) {
                    b.clearCell(oCell);
                }
                if (pz.piece >= 8 && Tables.ranks[pz.square] == 0 && !b.hasMarkHighC(pz.piece)) {
                    b.setMarkedHighC(pz.piece, pz.square);
                    promotedTo = pieceValue;
                } else {
                    boolean isCastle = false;
                    if (pz.piece == 0 && sAtAStart == 39) {
                        if (pz.square == 23) {
                            b.setStartPatternD(0b100);
                            isCastle = true;
                            adjacency[7] = -1;
                            sideRow[7] = 2;
                            adjacency[31] = 2;
                            sideRow[31] = 1;
                        } else if (pz.square == 55) {
                            b.setStartPatternD(0b010);
                            isCastle = true;
                            adjacency[63] = -1;
                            sideRow[63] = 2;
                            adjacency[47] = 3;
                            sideRow[47] = 1;
                        }
                    }
                    if (!isCastle) {
                        b.setCellD(pz.piece, pz.square);
                    }
                }
                adjacency[sAtAStart] = -1;
                sideRow[sAtAStart] = 2;
                adjacency[pz.square] = pz.piece;
                sideRow[pz.square] = 1;
                if (enPassant) {
                    adjacency[pz.square + 1] = -1;
                    sideRow[pz.square + 1] = 2;
                }
                int threats = b.countThreats(1, pieceValues[1]);
                SanMove move = new SanMove(mapped, sAtAStart, pz.square, capture, enPassant, promotedTo, threats);
                blackMoveList.add(move);
                BoardState copy = b.copy();
                states.add(copy);
                indexMap.put(copy, states.size() - 1);
            }
            entry = RowMap.nextSide[entry];
        }

        MoveHistory trellis = new MoveHistory(whiteMoveList, blackMoveList);
        return new PathGraph(trellis, indexMap, states);
    }

    public static PathGraph extend(PairStack stack, PathGraph nextPathGraph, int[][] pieceValues) {
        PathGraph graph = PathGraph.build(stack, pieceValues);

        // valuesAdded starts as the index the next appended state will get; e.g. 5 own states and
        // a match at index 2 in a 7-state next graph append its states 3 to 6 at indices 5 to 8.
        int valuesAdded = graph.states.size();
        // append the states of the next graph that follow the last state of this one
        Integer nextSeenPly = nextPathGraph.indexOf(graph.stateAt(valuesAdded - 1));
        // Bounded by states.size(), which may exceed indexMap.size() when a state repeated.
        for (int z = nextSeenPly + 1; z < nextPathGraph.states.size(); z++, valuesAdded++) {
            BoardState b = nextPathGraph.stateAt(z);
            graph.indexMap.put(b, valuesAdded);
            graph.states.add(b);
        }
        // append the remaining moves of the next graph's history
        graph.trellis.append(nextPathGraph.trellis.fromPly(nextSeenPly));

        return graph;
    }

    /**
     * Returns null for a state never recorded, since HashMap.get gives null for a missing key.
     */
    public final Integer indexOf(BoardState boardState) {
        return (Integer) indexMap.get(boardState);
    }

    private BoardState stateAt(int index) {
        return (BoardState) states.get(index);
    }

    public final MoveHistory getTrellis() {
        return trellis;
    }

}
