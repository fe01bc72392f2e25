/*
 * Holds a 2 by 16 grid of path nodes, indexed by side and piece slot, and builds it from analysis
 * results. The private constructor picks a factory for each slot from a bit mask. create then sets
 * slots 0, 2 and 3 by castling type and enters allocated pieces toward the goal squares of their
 * partition's first pass. It also records opposing pawns of the two sides in side 0's pending
 * list, marks leftover men unusable and walks fixed pieces along their coordinates. Copies,
 * equality and hashing act on the nodes in the grid.
 */
package ch.alnono.board;

import ch.alnono.solver.StrategyState;
import ch.alnono.chess.movegen.Pafc;
import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.pattern.PawnShelter;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.ColumnNames;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.BoardException;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.node.Node;
import ch.alnono.search.node.MoveExpander;
import ch.alnono.search.node.CapturePathState;
import ch.alnono.search.node.SearchNode;
import ch.alnono.chess.state.Position;
import ch.alnono.chess.state.PositionSnapshot;
import ch.alnono.chess.tactics.pawnopposition.OppositionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Board {

    /**
     * Row 0 and row 1 are the two sides, sixteen slots each; the constructor and deepCopy both
     * fill every slot.
     */
    public final Node[][] squares = new Node[2][16];

    private Board(StrategyState input) {
        /*
         * Paths 0 to 7 are simple paths, paths 8 to 15 node paths; the side's level bit
         * selects the factory method.
         */
        for (int i = 0; i <= 1; i++) {
            for (int piece = 0; piece < 8; piece++) {
                Node abstractPath;
                // Bit piece of input.indices[i] picks the factory; for example indices[0] = 0b101
                // gives createRoot for slots 0 and 2 of side 0 and create for slots 1 and 3 to 7.
                if ((input.indices[i] & 1 << piece) != 0) {
                    abstractPath = SearchNode.createRoot(i, piece, input.handlers[i]);
                } else {
                    abstractPath = SearchNode.create(i, piece, input.handlers[i]);
                }
                squares[i][piece] = abstractPath;
            }
            for (int piece = 8; piece <= 15; piece++) {
                Node abstractPath;
                // Bits 8 to 15 make the same choice between createWithBoard and create for the
                // upper slots.
                if ((input.indices[i] & 1 << piece) != 0) {
                    abstractPath = CapturePathState.createWithBoard(i, piece, input.handlers[i]);
                } else {
                    abstractPath = CapturePathState.create(i, piece, input.handlers[i]);
                }
                squares[i][piece] = abstractPath;
            }
        }
    }
    
    /**
     * Leaves every slot null; deepCopy is its only caller and fills all thirty-two slots straight
     * after.
     */
    private Board() {
    }

    /**
     * Creates a new Board from the given {@link PositionAnalyzer} and advances its
     * paths according to the castling type, the partitions and the placements of each side.
     *
     * @param strategyAnalysis the strategy analysis object
     * @param pendingStates the pending states of both sides
     * @return a new Board
     */
    public static Board create(PositionAnalyzer strategyAnalysis, Position[] pendingStates) {
        // The constructor must fill every slot before the steps below read them, and the
        // fixed-piece walk at the end relies on the tails that the earlier steps entered.
        Board board = new Board(strategyAnalysis.toPartitionResult());
        /*
         * Set up paths 0, 2 and 3 according to the castling type of each side.
         */
        for (int i = 0; i <= 1; i++) {
            Node nodeC = board.squares[i][2];
            Node nodeD = board.squares[i][3];
            Node nodeA = board.squares[i][0];
            // phaseFlags must be 1 to 7, each value fixing the rule indices of slots 0, 2 and 3;
            // any other value throws IllegalStateException.
            switch (strategyAnalysis.sides[i].phaseFlags) {
                case 1:
                    nodeA.ruleIndex = 0;
                    nodeC.ruleIndex = 2;
                    nodeD.ruleIndex = 3;
                    break;
                case 2:
                    nodeA.ruleIndex = 25;
                    nodeC.ruleIndex = 2;
                    nodeD.ruleIndex = 31;
                    // Cases 2 and 4 also enter a first square into slot 0 and into slot 3 (case 2)
                    // or slot 2 (case 4), with different constant squares for side 0 and side 1.
                    if (i == 0) {
                        nodeA.enterPlain(48, -1, 1, 0);
                        nodeD.enterPlain(40, -1, 0, 0);
                    } else {
                        nodeA.enterPlain(55, -1, 1, 0);
                        nodeD.enterPlain(47, -1, 0, 0);
                    }
                    // The matching special flag (index 2 here, 4 in case 4) sets the side's
                    // pendingCs to 100, so pendingStates needs an entry per side.
                    if (strategyAnalysis.sides[i].specialFlags[2] != 0) {
                        pendingStates[i].pendingCs = 100;
                    }
                    break;
                case 3:
                    nodeA.ruleIndex = 27;
                    nodeC.ruleIndex = 2;
                    nodeD.ruleIndex = 33;
                    break;
                case 4:
                    nodeA.ruleIndex = 24;
                    nodeC.ruleIndex = 30;
                    nodeD.ruleIndex = 3;
                    if (i == 0) {
                        nodeA.enterPlain(16, -1, 1, 0);
                        nodeC.enterPlain(24, -1, 0, 0);
                    } else {
                        nodeA.enterPlain(23, -1, 1, 0);
                        nodeC.enterPlain(31, -1, 0, 0);
                    }
                    if (strategyAnalysis.sides[i].specialFlags[4] != 0) {
                        pendingStates[i].pendingCs = 100;
                    }
                    break;
                case 5:
                    nodeA.ruleIndex = 26;
                    nodeC.ruleIndex = 32;
                    nodeD.ruleIndex = 3;
                    break;
                case 6:
                    nodeA.ruleIndex = 28;
                    nodeC.ruleIndex = 32;
                    nodeD.ruleIndex = 33;
                    break;
                case 7:
                    nodeA.ruleIndex = 29;
                    nodeC.ruleIndex = 32;
                    nodeD.ruleIndex = 33;
                    break;
                default:
                    throw new IllegalStateException("Illegal castling type set: " + strategyAnalysis.sides[i].phaseFlags);
            }
        }
        /*
         * Advance pieces.
         */
        long fd2Pending = 0;
        // fd2Pending spans both sides: side 0 sets a bit for each qualifying source square and
        // side 1 reads them, so side 0 must be processed first.
        for (int side = 0; side <= 1; side++) {
            Pafc pafcColor = strategyAnalysis.sides[side];
            PatternGroup[] tableList = pafcColor.partitions;
            for (int t = 0; t < tableList.length; t++) {
                PatternGroup passTable = tableList[t];
                // The mask starts with every man of partition t; bits still set after the passes'
                // flags are removed mark the men made unusable below.
                int pawnMask = PieceTypes.MEN_OF_PARTITION[side][t];
                /*
                 * Remove the pieces used by the passes from the mask.
                 */
                if (passTable.entries.length > 0) {
                    for (int pass = 0; pass < passTable.entries.length; pass++) {
                        // Every entry's flags are cleared from the mask, but only entries[0]
                        // supplies the card indices read below.
                        pawnMask &= ~passTable.entries[pass].flags;
                    }
                    Pass thePass = passTable.entries[0];
                    // horizontal holds three bits per piece: bit piece means allocated, bit piece
                    // + 16 means it has a goal square, bit piece + 32 means a capture source; for
                    // piece 9 these are bits 9, 25 and 41.
                    long horizontal = passTable.assigned;
                    // p indexes both squares and the first pass's cardIndices, so cardIndices must
                    // be at least as long as squares.
                    for (int p = 0; p < passTable.squares.length; p++) {
                        short cardNo = thePass.cardIndices[p];
                        // The card maps to a slot, which is skipped unless horizontal marks it
                        // allocated and its bit in pafcColor.flags is clear.
                        int piece = Symbol.levels[cardNo];
                        /*
                         * Check if the piece has been allocated.
                         */
                        if ((horizontal & (1L << piece)) != 0 &&
                                (pafcColor.flags & (1 << piece)) == 0) {
                            /*
                             * Compute the goal square if the piece is tagged to have one.
                             */
                            int goalSquare;
                            // Without the goal bit the goal is -1, so complete stays false and
                            // neither enter call below runs for this piece.
                            if ((horizontal & (1L << (piece + 16))) != 0) {
                                goalSquare = passTable.squares[p];
                            } else {
                                goalSquare = -1;
                            }
                            Node abstractPath = board.squares[side][piece];
                            boolean complete = goalSquare != -1;
                            // Allocated pieces get hint -1 here, while men still left in pawnMask
                            // get -2 at the end of the partition.
                            abstractPath.hint = -1;
                            // sourceSquare starts as the goal square; a capture source whose tail
                            // is signed 2 replaces it with the tail square, and slots 8 to 15
                            // outside partition 5 set it to -1.
                            int sourceSquare = goalSquare;
                            /*
                             * A capture source gets its rank reset from the card; when its last
                             * node is signed 2, that node's square becomes the source square and
                             * the path is searched from the first node.
                             */
                            if ((horizontal & (1L << (piece + 32))) != 0) {
                                abstractPath.resetRank(cardNo);
                                if (((PssState) abstractPath.chain.tail.value).sign == 2) {
                                    sourceSquare = ((PssState) abstractPath.chain.tail.value).sequence;
                                    // The expander gets a supplier of this side's matrix 6 and
                                    // records the path from head to tail against a snapshot of
                                    // this side's pending state.
                                    new MoveExpander(side, strategyAnalysis, () -> pafcColor.tables.matrices[6]).
                                            recordPath(abstractPath, abstractPath.chain.head, (PssState) abstractPath.chain.tail.value,
                                                    new PositionSnapshot(pendingStates[side]), -1);
                                }
                            } else if (piece >= 8 && t != 5) {
                                // For slots 8 to 15 outside partition 5, the rule index comes from
                                // this table by slot and partition.
                                int rank = Symbol.sparse16x6[piece][t];
                                /*
                                 * Other pieces take their rank from the partition and have no source square.
                                 */
                                sourceSquare = -1;
                                abstractPath.ruleIndex = rank;
                            }
                            // flagged records whether a goal square was set, whichever branch
                            // below runs.
                            abstractPath.flagged = complete;
                            // A goal square already in usedMask is entered straight away; this
                            // branch sets cost but leaves extraCost unchanged.
                            if (complete && (pafcColor.usedMask & (1L << goalSquare)) != 0) {
                                /*
                                 * The checkpoint is -1 if no free captures are left and the piece
                                 * is a pawn or the partition has no minimum side count, else -3.
                                 */
                                abstractPath.enter(goalSquare, pafcColor.remainingCaptures == 0 &&
                                        (piece < 8 || passTable.mc == 0) ? -1 : -3, 0, 0, 0);
                                abstractPath.cost = abstractPath.computeCostA();
                            } else {
                                // A path whose tail already sits on the goal square is not entered
                                // again and keeps its current cost.
                                if (complete && ((PssState) abstractPath.chain.tail.value).sequence != goalSquare) {
                                    int finalRank = 0;
                                    if (piece >= 8 && piece <= 15) {
                                        int goalRank = Squares.rank[goalSquare];
                                        // finalRank 1 is passed only for slots 8 to 15 whose goal
                                        // lies on this side's home rank; any other piece passes 0.
                                        if (Layout.homeRanks[side] == goalRank) {
                                            finalRank = 1;
                                        }
                                    }
                                    int opponent = BoardConstants.opponent[side];
                                    // Each opponent option counts only when it is set, and only
                                    // for its own shelter square.
                                    boolean opponentMatches = strategyAnalysis.sides[opponent].options.leftMatch && PawnShelter.leftSquares[opponent] == goalSquare ||
                                        strategyAnalysis.sides[opponent].options.rightMatch && PawnShelter.rightSquares[opponent] == goalSquare;
                                    // Example: with remainingCaptures 0, no opponent match and
                                    // piece 4, the checkpoint is -1; remainingCaptures 1, or the
                                    // goal being a matching opponent shelter square, gives -3.
                                    abstractPath.enter(goalSquare, pafcColor.remainingCaptures == 0 &&
                                                                      !opponentMatches &&
                                                                      (piece < 8 || passTable.mc == 0) ? -1 : -3,
                                            0, 0, finalRank);
                                    abstractPath.cost = abstractPath.computeCostA();
                                    // This branch also stores computeHeight as extraCost.
                                    abstractPath.extraCost = abstractPath.computeHeight();
                                }
                                // The opposition check needs a slot from 8 to 15 with a known
                                // source square, a start square on the source's file, and a
                                // matrix-6 path cost of 0 between the two.
                                if (sourceSquare != -1 && piece >= 8) {
                                    int victimSquare = PieceTable.pieces[side][piece].square;
                                    if (Squares.file[victimSquare] == Squares.file[sourceSquare] && 
                                            pafcColor.tables.analyzers[6].pathCost[victimSquare][sourceSquare] == 0) {
                                        if (side == 0) {
                                            // Side 0 only records the square; nothing is checked
                                            // until side 1 reaches the same test.
                                            fd2Pending |= (1L << sourceSquare);
                                        } else {
                                            if (fd2Pending != 0) {
                                                Position state = pendingStates[0];
                                                long array = fd2Pending;
                                                int rivalSquare = sourceSquare;
                                                int rivalPiece = piece;
								                int rivalRank = Squares.rank[rivalSquare];
								                int rivalFile = Squares.file[rivalSquare];
								                /*
								                 * Look for a square recorded by side 0 on the same file above the source square.
								                 */
								                for (int underRank = rivalRank + 1; underRank <= 7; underRank++) {
								                    int underSquare = Squares.squareAt[underRank][rivalFile];
								                    // Ranks are scanned from one above the source up to
								                    // 7, and the break stops at the first recorded
								                    // square, so each side 1 piece adds at most one
								                    // entry.
								                    if ((array & (1L << underSquare)) != 0) {
								                        // Example: underRank 5 with 2 remaining captures and
								                        // no remaining moves passes, because underRank > 4
								                        // waives the move test; underRank 2 never passes.
								                        boolean zigzagSafetyWhite = underRank > 2 &&
								                                strategyAnalysis.sides[0].remainingCaptures >= 2 &&
								                                (strategyAnalysis.sides[0].remainingMoves > 0 || underRank > 4);
								                        // Side 1 mirrors this on its own source rank:
								                        // rivalRank must be below 5, and below 3 waives the
								                        // move test.
								                        boolean zigzagSafetyBlack = rivalRank < 5 &&
								                                strategyAnalysis.sides[1].remainingCaptures >= 2 &&
								                                (strategyAnalysis.sides[1].remainingMoves > 0 || rivalRank < 3);
								                        // If neither side passes, the whole build stops with
								                        // BoardException naming the file.
								                        if (!zigzagSafetyWhite && !zigzagSafetyBlack) {
								                            throw new BoardException("Opposing pawns on column " +
								                                    ColumnNames.names[rivalFile] + " and no side can zigzag");
								                        }
								                        // Adds the opposition of the two pawns to the
								                        // pending list of side 0, which a later search resolves.
								                        Link copyA = state.pendingPol.acquire();
								                        ((OppositionKey) copyA.value).side = rivalPiece;
								                        ((OppositionKey) copyA.value).pawnSquare = Squares.squareAt[1][rivalFile];
								                        ((OppositionKey) copyA.value).rivalSquare = underSquare;
								                        ((OppositionKey) copyA.value).rank = rivalPiece;
								                        ((OppositionKey) copyA.value).oppSquare = Squares.squareAt[6][rivalFile];
								                        ((OppositionKey) copyA.value).kingSquare = rivalSquare;
								                        break;
								                    }
								                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                /*
                 * Mark unallocated pawns unusable.
                 */
                for (int i = 1; i < 8; i++) {
                    // Bits 1 to 7 are tested, once for each partition; a partition with no passes
                    // leaves all its men in the mask.
                    if ((pawnMask & (1 << i)) != 0) {
                        board.squares[side][i].hint = -2;
                        pendingStates[side].pendingVmtUsl.add(i);
                    }
                }
            }
        }
        /*
         * Advance paths along the placement coordinates.
         */
        for (int side = 0; side <= 1; side++) {
            // Matrix 6 is used here only for the one-step assertion below.
            PieceAttacks attacks = strategyAnalysis.sides[side].tables.analyzers[6];
            PositionKey[] positions = strategyAnalysis.sides[side].fixedPieces;
            for (PositionKey pos : positions) {
                // fixedPieces may hold null entries, which are skipped.
                if (pos == null) {
                    continue;
                }
                int[] coords = pos.pieceSquares;
                Node path = board.squares[side][pos.entryIndex];
                // The last coordinate must already be the path's tail square, set by the steps
                // above, so only the coordinates before it are advanced.
                assert coords[coords.length - 1] == ((PssState) path.chain.tail.value).sequence;
                // A single coordinate skips the walk, but its tail still gets vMt -2 below.
                if (coords.length > 1) {
                    Link currentNode = null;
                    // Each step advances from the node the step before returned, starting at the
                    // chain head; for coords {a, b, c} the path advances through a then b, and c
                    // is only asserted.
                    for (int coordinate = 0; coordinate < coords.length - 1; coordinate++) {
                        int preferredSquare = coords[coordinate];
                        int rank = Squares.rank[preferredSquare];
                        // writeRankPref is 2 on this side's home rank and 0 elsewhere.
                        int writeRankPref = Layout.homeRanks[side] == rank ? 2 : 0;
                        Link lookupNode = currentNode == null ? path.chain.head : currentNode;
                        // Each coordinate must be exactly one step, cost 1, from the node it is
                        // advanced from.
                        assert attacks.pathCost[((PssState) lookupNode.value).sequence][preferredSquare] == 1;
                        currentNode = path.advance(lookupNode, preferredSquare, -2, 0, 0, writeRankPref);
                    }
                }
                ((PssState) path.chain.tail.value).vMt = -2;
            }
        }
        return board;
    }

    /**
     * Builds the grid from the constructor alone, without create's castling, pass and placement
     * steps.
     */
    public static Board fromInput(StrategyState input) {
        return new Board(input);
    }

    /** The path of a man (side, slot). */
    public final Node getSquare(int colorType, int pieceType) {
        return squares[colorType][pieceType];
    }

    /**
     * Fills a fresh board with each slot's node.copy(), so how deep the copy goes depends on
     * Node.copy.
     */
    public final Board deepCopy() {
        Board board2 = new Board();
        for(int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 15; j++) {
                board2.squares[i][j] = squares[i][j].copy();
            }
        }
        return board2;
    }

    @Override
    public String toString() {
        // Side 0's nodes go on the first line and side 1's on the second, separated by commas.
        StringBuilder b = new StringBuilder();
        int pc0 = 0;
        for(Node abstractPath : squares[0]) {
            if (pc0++ > 0) {
                b.append(", ");
            }
            b.append(abstractPath);
        }
        b.append("\n");
        int pc1 = 0;
        for(Node abstractPath : squares[1]) {
            if (pc1++ > 0) {
                b.append(", ");
            }
            b.append(abstractPath);
        }
        return b.toString();
    }

    /** The paths of a side that moved, in rows of at most length characters. */
    @SuppressWarnings("rawtypes")
    public final List describeRank(int side, int length) {
        StringBuilder builder = new StringBuilder();
        List rows = new ArrayList<>();
        for (Node path : squares[side]) {
            // Paths whose chain head is also their tail are skipped.
            if (path.chain.head == path.chain.tail) {
                continue;
            }
            String s = path.toString();
            // Keeps the text between the first character and the first '<'; a toString without '<'
            // makes substring throw StringIndexOutOfBoundsException.
            String piece = s.substring(1, s.indexOf('<'));
            // In order, ']' becomes '|', '[' and each 'w' are removed, and xb becomes x.
            piece = piece.replace(']', '|').replace("[", "").replace("w", "").replace("xb", "x");
            // A row is closed before a piece would push it past length, counting 2 for the
            // separator; with length 20, a 15-character row and a 4-character piece give 21, so
            // the piece starts a new row.
            if (builder.length() + piece.length() + 2 > length) {
                rows.add(builder.toString());
                builder.setLength(0);
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(piece);
        }
        // The last, partly filled row is added here; an empty list means every path was skipped.
        if (builder.length() > 0) {
            rows.add(builder.toString());
            builder.setLength(0);
        }
        return rows;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality both cover every node in the grid, so they follow Node's own equals
        // and hashCode.
        result = prime * result + Arrays.deepHashCode(squares);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Board other = (Board) obj;
        return Arrays.deepEquals(squares, other.squares);
    }
    
    /** Other name of deepCopy. */
    public final Board copy() {
        return deepCopy();
    }
};
