package ch.alnono.chess.moves;

import ch.alnono.solver.cache.Strategy;
import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.chess.pattern.BoardPattern;
import ch.alnono.pattern.BitMask;
import ch.alnono.pattern.OppositeKingSquares;
import ch.alnono.pattern.PawnShelter;
import ch.alnono.pattern.ShiftTable;
import ch.alnono.pattern.SquareAnalyzer;
import ch.alnono.commons.Colors;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.BoardException;
import ch.alnono.commons.chess.layout.SquareTables;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.parameter.AlnonoParameters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;

/**
 * Partition analysis of a position for both sides.
 */
public final class StrategyAnalysis {
  /**
   * The analyzed position.
   */
  public final Board position;

  public final AlnonoParameters parameters;

  /**
   * Distance tables per side.
   */
  private OppositeKingSquares[] distanceTables;

  /**
   * Index tables per side.
   */
  private ShiftTable[] indexTables;

  /**
   * Squares marked as forced.
   */
  public final boolean[] forcedSquares;

  /**
   * Passed on unchanged to the Strategy in buildResult.
   */
  private ExchangeListener boardState;

  /**
   * Squares found by ChessUtils.checkers for the side to move.
   */
  private Bitboard stateSet;

  /**
   * Analysis of each color side.
   */
  public final PafcColor[] sides;

  /**
   * The combined features of both board patterns.
   */
  public final List combinedCells;

  /**
   * Flag indicating the distance table is enabled.
   */
  public final boolean distanceTableEnabled;

  /**
   * True only when the distance table is enabled and the trigger mode is "byAll".
   */
  public final boolean distanceTableForAll;

  /**
   * Analyzes the given position for both sides.
   * @param b      The position to analyze.
   * @param sp     The configuration.
   */
  public StrategyAnalysis(final Board b, final AlnonoParameters sp) {
    // Throws BoardException when the side not to move is in check.
    this.position = b;
    parameters = sp;

    if (new MoveGenerator(b).isKingInCheck())
      throw new BoardException("Wrong king in check");

    // Mode "on" always enables the table; mode "default" enables it only from ply 34 with at most
    // 27 pieces on the board.
    distanceTableEnabled = sp.strategySeekerDistanceTableMode.equalsIgnoreCase("on")
      || (sp.strategySeekerDistanceTableMode.equalsIgnoreCase("default")
      && b.ply >= 34 && b.placement.pieceCount() <= 27);
    distanceTableForAll = (distanceTableEnabled
      && sp.strategySeekerDistanceTableModeTrigger.equalsIgnoreCase("byAll"));

    boardState = new ExchangeListener(b);

    // set up pawn-shelters
    final PawnShelter blackOptions = new PawnShelter(b, 0);
    final PawnShelter whiteOptions = new PawnShelter(b, 1);

    // Black uses index 0 and white index 1 throughout; each side's pattern is built with the
    // mismatch count of its own shelter.
    BoardPattern blackPattern = new BoardPattern(b, 0, blackOptions.mismatchCount);
    BoardPattern whitePattern = new BoardPattern(b, 1, whiteOptions.mismatchCount);

    SquareAnalyzer optimizer = new SquareAnalyzer(b, blackPattern, whitePattern);
    forcedSquares = optimizer.solved;

    // Calculating pafc components for both sides
    sides = new PafcColor[2];
    sides[0] = new PafcColor(b, 0, optimizer, blackPattern, whitePattern, blackOptions, sp);
    // Each side takes its own pattern first and the opponent's second.
    sides[1] = new PafcColor(b, 1, optimizer, whitePattern, blackPattern, whiteOptions, sp);

    // Distance tables
    distanceTables = new OppositeKingSquares[2];
    // Each side's table is keyed by the king square of the other side.
    distanceTables[0] = new OppositeKingSquares(0, b.placement.kingSquares[1]);
    distanceTables[1] = new OppositeKingSquares(1, b.placement.kingSquares[0]);

    // Index table
    indexTables = new ShiftTable[2];
    indexTables[0] = new ShiftTable(0, b.placement.kingSquares[1]);
    indexTables[1] = new ShiftTable(1, b.placement.kingSquares[0]);

    // Feed each pafc with the features of its pattern
    final BitMask pm = new BitMask();

    sides[0].applyDelta(pm, blackPattern.getFeatures());

    sides[1].applyDelta(pm, whitePattern.getFeatures());

    // combine the features of both patterns
    final List initialCombinedCells = CollectionUtility.combine(blackPattern.getFeatures(), whitePattern.getFeatures());

    // add current moves
    final BitMask patternMoveStructure = pm;
    // The black and white aliases point to the same objects as sides[0] and sides[1].
    final StrategyAnalysis this1 = this;
    final PafcColor black;
    final PafcColor white;
    black = this1.sides[0];
    white = this1.sides[1];
    black.addMoves(patternMoveStructure);
    white.addMoves(patternMoveStructure);

    // initial loop
    final ArrayList combinedCells = new ArrayList<>(initialCombinedCells);
    int lastBlackLocalPieceFlag = black.pieceFlags;
    int lastWhiteLocalPieceFlag = white.pieceFlags;

    boolean gridChanged;
    boolean blackWinning = this1.isWinnable(0);
    boolean whiteWinning = this1.isWinnable(1);
    int lastBlackLocalFreeCounter = black.freeMoves;
    // Holds the size of the combined list, so a change in that size between passes also counts as
    // a grid change.
    int iterations = combinedCells.size();
    int lastWhiteLocalFreeCounter = white.freeMoves;
    boolean blackReady = black.updateState();
    boolean whiteReady = white.updateState();

    // Repeats until a pass changes nothing and neither side is still winning or ready.
    do {
      // Resolve placements
      final int blackSolved = black.finishPlacement(combinedCells);
      final int whiteSolved = white.finishPlacement(combinedCells);
      final boolean didSearch = blackSolved > 0 || whiteSolved > 0;
      gridChanged = didSearch || (combinedCells.size() != iterations);

      if (gridChanged) {
        if (didSearch) {
          // mark the solved squares as forced
          for (int i = 0; i < 8; i++) {
            // Bit i of a solved mask stands for entry i of that color's square table; only the low
            // 8 bits are checked.
            if ((blackSolved & (1 << i)) != 0)
              forcedSquares[SquareTables.squareTable[0][i]] = true;

            if ((whiteSolved & (1 << i)) != 0)
              forcedSquares[SquareTables.squareTable[1][i]] = true;
          }

          // collect the solved squares
          final IntList changedCells = new IntList(16);

          if (blackSolved > 0) {
            for (int i = 0; i < 8; i++) {
              if ((blackSolved & (1 << i)) != 0)
                changedCells.push(SquareTables.squareTable[0][i]);
            }
          }

          if (whiteSolved > 0) {
            for (int i = 0; i < 8; i++) {
              if ((whiteSolved & (1 << i)) != 0)
                changedCells.push(SquareTables.squareTable[1][i]);
            }
          }

          final int[] squares = changedCells.toArray();
          black.tables.allMatch(squares);
          white.tables.allMatch(squares);
        }

        // Reset temporary data
        black.refreshAll();
        white.refreshAll();
      }

      boolean boardChangedByBlack = false;
      if (gridChanged || blackWinning || blackReady) {
        // clear this side's masks
        patternMoveStructure.bits &= ~Squares.primaryMasks[0];
        patternMoveStructure.bits &= ~Squares.secondaryMasks[0];

        // use the distance tables when the side is winnable
        long[] table = null;
        int index = 0;
        final int numberOfOppositePieces;
        // The distance table is used only when the defender has at most 3 moves for type 0, which
        // keeps the index within the table.
        if (blackWinning && (numberOfOppositePieces = white.movesForType(0)) <= 3) {
          table = distanceTables[0].reach[white.pieceFlags][numberOfOppositePieces];
          index = indexTables[0].lookup(white.pieceFlags, numberOfOppositePieces);
        }

        black.emit(didSearch, combinedCells, table, index);

        boolean changed = false;
        // changed records a change in any inner pass; the loop continues while black.changed is set.
        do {
          if (black.recalculate(patternMoveStructure))
            changed = true;

          if (black.resolve(patternMoveStructure))
            changed = true;

        } while (black.changed);

        boardChangedByBlack = changed;
      }

      boolean boardChangedByWhite = false;
      if (gridChanged || whiteWinning || whiteReady) {
        patternMoveStructure.bits &= ~Squares.primaryMasks[1];
        patternMoveStructure.bits &= ~Squares.secondaryMasks[1];

        long[] table = null;
        int index = 0;
        final int count;
        if (whiteWinning && (count = black.movesForType(0)) <= 3) {
          table = distanceTables[1].reach[black.pieceFlags][count];
          index = indexTables[1].lookup(black.pieceFlags, count);
        }

        white.emit(didSearch, combinedCells, table, index);

        boolean changed = false;
        do {
          if (white.recalculate(patternMoveStructure))
            changed = true;

          if (white.resolve(patternMoveStructure))
            changed = true;

        } while (white.changed);

        boardChangedByWhite = changed;
      }

      // add the moves again for a side that changed
      if (boardChangedByBlack)
        black.addMoves(patternMoveStructure);

      if (boardChangedByWhite)
        white.addMoves(patternMoveStructure);

      // reset loop-info
      blackReady = black.updateState();
      whiteReady = white.updateState();
      // A side stays winning only while its free moves or piece flags still change, so the outer
      // loop cannot repeat forever on a winning state.
      blackWinning = this1.isWinnable(0)
        && (lastBlackLocalFreeCounter != black.freeMoves
        || lastBlackLocalPieceFlag != black.pieceFlags);

      lastBlackLocalPieceFlag = black.pieceFlags;
      whiteWinning = this1.isWinnable(1)
        && (lastWhiteLocalFreeCounter != white.freeMoves
        || lastWhiteLocalPieceFlag != white.pieceFlags);

      lastWhiteLocalPieceFlag = white.pieceFlags;
      lastWhiteLocalFreeCounter = white.freeMoves;
      lastBlackLocalFreeCounter = black.freeMoves;
      iterations = combinedCells.size();

    } while (gridChanged || blackWinning || whiteWinning || blackReady || whiteReady);

    // keep the final combined features
    this.combinedCells = combinedCells;

    sides[0].buildTables();
    sides[1].buildTables();

    // squares found for the side to move
    final int stmColor = b.ply % 2;
    IntList checks;
    // Each checker square becomes one bit of the stateSet bitboard.
    if ((checks = ChessUtils.checkers(b, stmColor)).size() == 0)
      this.stateSet = Bitboard.empty();
    else {
      long bits = 0L;
      for (int i = 0; i < checks.size(); i++)
        bits |= 1L << checks.get(i);
      this.stateSet = new Bitboard(bits);
    }

    if (sp.printPartitionAnalysisInfo) {
      final ChessUtils engine = new ChessUtils(sp);
      engine.println("Finished PA");
    }
  }

  /**
   * Indicates if a color side has winning chances.
   * @return True if the given side is winnable.
   */
  private boolean isWinnable(final int colorIndex) {
    final int index = Colors.opposite[colorIndex];
    // A side counts as winnable when the opponent has at most 3 moves of type 0 and the opponent's
    // king stands on the pattern.
    return sides[index].movesForType(0) <= 3 && hasWinningMove(index);
  }

  /**
   * Indicates if the king of the given color stands on a square of the opposite color's pattern.
   * @return True if the current side has a winning move pattern active.
   */
  private boolean hasWinningMove(final int colorIndex) {
    final int defendingKing = position.placement.kingSquares[colorIndex];
    final int winningColor = Colors.opposite[colorIndex];
    // Bit n of the pattern stands for square n.
    return (OppositeKingSquares.bitPatterns[winningColor] & (1L << defendingKing)) != 0;
  }

  /**
   * Builds the strategy from the results of this analysis.
   */
  public final Strategy buildResult() {
    final PafcColor side1 = sides[0];
    final PafcColor side2 = sides[1];
    // The side arrays are built in the order black, white.
    return new Strategy(this.position, boardState, stateSet,
      new int[] {side1.strategyValue, side2.strategyValue},
      forcedSquares,
      new AnalysisFrame[] {side1.tables, side2.tables},
      new PawnShelter[] {side1.options, side2.options},
      this.toString());
  }

  /**
   * Indicates the P.A result-summary.
   *
   * @return Returns the position followed by the free moves and captures of both sides.
   */
  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder("");
    sb.append(position);
    sb.append("\n// ");
    sb.append("");
    sb.append("  freeM(");
    sb.append(sides[0].freeMoves);
    sb.append(",");
    sb.append(sides[1].freeMoves);
    sb.append("). ");
    sb.append("freeC(");
    sb.append(sides[0].freeCaptures);
    sb.append(",");
    sb.append(sides[1].freeCaptures);
    sb.append(")");

    return sb.toString();
  }

}
