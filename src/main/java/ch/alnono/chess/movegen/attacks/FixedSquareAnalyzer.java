package ch.alnono.chess.movegen.attacks;

import ch.alnono.chess.movegen.sides.state.SideStates;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pawns.combined.Matrix;

/**
 * Finds the men that still stand on their start squares and cannot have moved (no basic move left
 * from there), starting from the pawns on their start squares, and builds the distance tables of
 * both sides with them.
 */
public final class FixedSquareAnalyzer {

    /** Squares whose man never moved. */
    public final boolean[] fixedSquares;
    /** Kind of each fixed man, by side and square. */
    private final int[][] fixedKinds;
    /** Bit per fixed man (its slot), by side. */
    public final int[] coloredMask;
    /** The distance tables of side 0 and side 1. */
    public final ChessStateSet[] solvers;

    public FixedSquareAnalyzer(Board board, SideStates white, SideStates black) {
        this.fixedSquares = new boolean[64];
        this.fixedKinds = new int[2][64];
        this.coloredMask = new int[2];
        this.solvers = new ChessStateSet[2];
        this.solvers[0] = new ChessStateSet(0, true, java.util.List.of());
        this.solvers[1] = new ChessStateSet(1, true, java.util.List.of());
        Position start = StartPosition.START;
        Position position = board.position;
        // the pawns on their start squares
        for (int square = 0; square <= 63; square++) {
            if (start.kindAt[square] == position.kindAt[square] && start.sideAt[square] == position.sideAt[square]
                    && start.kindAt[square] == 6) {
                this.fixedSquares[square] = true;
                this.fixedKinds[start.sideAt[square]][square] = 6;
            }
        }
        // both tables must know them before the first pass reads their moves
        this.solvers[0].applyMoves(this.fixedKinds, white, black);
        this.solvers[1].applyMoves(this.fixedKinds, white, black);
        int[] newFixed;
        do {
            IntList found = new IntList(32);
            int changes;
            do {
                changes = 0;
                scanSquares: for (int square = 0; square <= 63; square++) {
                    if (this.fixedSquares[square]) {
                        continue;
                    }
                    if (start.kindAt[square] != position.kindAt[square] || start.sideAt[square] != position.sideAt[square]) {
                        continue;
                    }
                    int kind = start.kindAt[square];
                    if (kind == 0) {
                        continue;
                    }
                    Matrix matrix = this.solvers[start.sideAt[square]].matrices[kind];
                    // a man with a move left may have moved
                    for (Edge edge : matrix.moves[square]) {
                        if (edge != null) {
                            continue scanSquares;
                        }
                    }
                    this.fixedSquares[square] = true;
                    this.fixedKinds[start.sideAt[square]][square] = kind;
                    found.push(square);
                    // a newly fixed man may block others
                    changes = 1;
                }
            } while (changes != 0);
            newFixed = found.toArray();
        } while (newFixed.length != 0 && !(this.solvers[0].addSquares(newFixed) & this.solvers[1].addSquares(newFixed)));
        for (int square = 0; square <= 63; square++) {
            if (this.fixedSquares[square]) {
                this.coloredMask[start.sideAt[square]] |= 1 << StartPosition.START.knightTable[square];
            }
        }
    }
}
