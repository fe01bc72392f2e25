package ch.alnono.solver;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.chess.movegen.SquareIndex;
import ch.alnono.attacks.PawnStructure;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.path.BranchLists;
import ch.alnono.search.strategy.pool.StrategyHistogram;
import ch.alnono.solver2.BaseSolver;
import ch.alnono.solver2.PlayingSolver;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolutionList;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.plan.tree.moves.NodeMove;

/**
 * Holds one solver state; the constructor packs the per-square occupied flags into mask, and
 * toString returns the label.
 */
public class StrategyState {

  public final Score context;

  /** The same object as context. */
  public final Score setup;

  public final SquareIndex rules;

  public final Bitboard evaluator;

  public final ChessStateSet[] handlers;

  /** The same array as handlers (the frame stack reads it so). */
  public final ChessStateSet[] squareBits;

  public final int[] indices;

  public final long mask;

  /** Other names of mask (the squares of the pieces that never move). */
  public final long occupancy, spare;

  /** The same mask under the name the searches read. */
  public final long occupied;

  /** mask and indices under the names encoder/search/ChannelRouter reads them by. */
  public final long squareMask;
  public final int[] pieceFlags;

  private final String label;

  public final PawnStructure[] items;

  public final int[][] pairs;

  /**
   * Aggregates results from multiple solvers into a single consolidated result. Transfers all
   * solutions and cooks found by the playing solvers to the aggregated result object.
   *
   * @param sList array of BaseSolver instances
   * @param pList array of PlayingSolver instances
   * @param withLog whether to merge the statistics of the base solvers as well
   * @return a SolverResult containing aggregated solutions and stats from all input solvers
   */
  public static SolverResult merge(BaseSolver[] sList, PlayingSolver[] pList, boolean withLog) {
    // aFlag is set if any solver ended with an exception and bFlag if any was aborted; exception
    // takes precedence over abort when the final result type is chosen.
    boolean aFlag = false;
    boolean bFlag = false;
    int success = 0;
    int totalSolutions = 0;
    double maxCost = 0.0;
    String exceptionText = "";
    final var history = new StrategyHistogram();
    final var result = new SolverResult();
    
    // Base solvers contribute only status, cost and, when withLog is set, statistics; their
    // solutions are not copied.
    for (var k = 0; k < sList.length; k++) {
      var solver = sList[k];
      var stats = solver.context.stats;
      
      if (stats.resultType == ResultType.Exception) {
        exceptionText += ", \n\n" + stats.message;
        aFlag = true;
      }
      
      bFlag |= (stats.resultType == ResultType.Aborted);
      // The merged cost is the maximum over all solvers, not the sum.
      maxCost = Math.max(maxCost, stats.cost);
      
      if (withLog) {
        history.mergeFrom(stats.stats);
      }
    }

    // Playing solver statistics are always merged, whatever withLog says.
    for (var k = 0; k < pList.length; k++) {
      var solver = pList[k];
      var stats = solver.context.stats;
      history.mergeFrom(stats.stats);
      
      if (stats.resultType == ResultType.Exception) {
        exceptionText += ", \n\n" + stats.message;
        aFlag = true;
      }
      bFlag |= (stats.resultType == ResultType.Aborted);
      // success counts cooks; any cook, or more than one solution in all, makes the merged result
      // Cooked unless an exception or abort was seen.
      success += stats.solutions.getCookCount();
      totalSolutions += stats.solutions.getSolutionCount();
      maxCost = Math.max(maxCost, stats.cost);

      // Transfer all solutions and cooks from the playing solver's own SolverResult to the main
      // result
      stats.solutions.forEachSolution(sol -> {
        // Solutions without a solver tree are dropped rather than copied.
        if (sol != null && sol.solver != null) {
          result.solutions.addSolution(sol.context, sol.solver);
        }
      });
      stats.solutions.forEachCook(cook -> {
        result.solutions.addCook(cook.context, cook.ingredients);
      });
    }
    // Precedence is Exception, then Aborted, then Cooked (a cook, or more than one solution), then
    // NoSolution when no playing solver found a solution, else Correct. With two empty arrays the
    // result is NoSolution.
    ResultType resultType = null;
    if (aFlag) {
      resultType = ResultType.Exception;
    } else if (bFlag) {
      resultType = ResultType.Aborted;
    } else if (success > 0 || totalSolutions > 1) {
      resultType = ResultType.Cooked;
    } else if (totalSolutions == 0) {
      resultType = ResultType.NoSolution;
    } else {
      resultType = ResultType.Correct;
    }
    result.stats.mergeFrom(history);
    result.resultType = resultType;
    // Each exception message is prefixed with a comma and blank lines, so a non-empty message
    // starts with that separator.
    result.message = exceptionText;
    result.cost = maxCost;
    return result;
  }

  /**
   * Applies a given move to all solutions and cooks of the result.
   *
   * @param result aggregated solver result containing all strategies
   * @param move the move to be applied to all strategies
   */
  public static void apply(SolverResult result, Move move) {
    if (result != null) {
      // Starting at zero for both lists applies the move to every solution and every cook.
      apply(result, 0, 0, move);
    }
  }

  /**
   * Applies a given move to the solutions starting at {@code startIdx} and to the cooks starting
   * at {@code skip}.
   */
  public static void apply(SolverResult result, int startIdx, int skip, Move move) {
    // result must be non-null here; only the two-argument overload checks for null.
    SolutionList solutionList = result.solutions;

    // solution
    solutionList.forEachSolutionInRange(startIdx, Integer.MAX_VALUE, (cached) -> {
      BranchLists node = cached.solver;
      applyNode(node, move);
    });

    // cooks
    solutionList.forEachCookInRange(skip, Integer.MAX_VALUE, (cached) -> {
      // A cook carries several branch lists, and each of them receives the move.
      for (BranchLists node : cached.ingredients) {
        applyNode(node, move);
      }
    });
  }

  /**
   * Adds the node moves for one played move to the list of the moving side: primary for side 0,
   * secondary otherwise. For a capture, an extra move of kind 6 is first added to the opponent's
   * list.
   */
  private static void applyNode(BranchLists node, Move move) {
    if (move.enPassant) {
      final var v = move.toSquare;
      // The extra move spans the two squares one offset1m1 step on either side of the target
      // square, with the step chosen by the moving side.
      final var ep = v + Geometry.offset1m1[move.side];
      final var v2 = v - Geometry.offset1m1[move.side];
      NodeMove epMove = new NodeMove(
          6,
          ep,
          v2,
          false,
          false,
          0,
          0);
      if (move.side == 0) {
        node.secondary().add(epMove);
      } else {
        node.primary().add(epMove);
      }
    }

    NodeMove moveFromCandidate;
    if (move.castle) {
      // For a double push, the move recorded is built from the side's first NameTable entry
      // instead of the move's own squares. The target is 16 squares from that entry, with the sign
      // set by the side of the from-square.
      int sq = NameTable.entries[move.side][0].square;
      final var rev = (BoardTables.squareSide[move.fromSquare] == 0) ? -16 : 16;
      final var pushMove = sq + rev;
      moveFromCandidate = new NodeMove(
          1, sq, pushMove, false, false, 0, move.check);
    } else {
      moveFromCandidate = new NodeMove(
          move.piece, move.fromSquare, move.toSquare, 
          move.captured != 0, move.enPassant, move.promotion, move.check);
    }
    // This must come after the capture block, so the opponent's extra entry is added before the
    // mover's entry.
    if (move.side == 0) {
      node.primary().add(moveFromCandidate);
    } else {
      node.secondary().add(moveFromCandidate);
    }
  }

  public StrategyState(
      Score context,
      SquareIndex rules,
      Bitboard evaluator,
      int[] indices,
      boolean[] occupied,
      ChessStateSet[] handlers,
      PawnStructure[] items,
      int[][] pairs,
      String label) {
    this.context = context;
    this.setup = context;
    this.rules = rules;
    this.evaluator = evaluator;
    this.indices = indices;
    this.handlers = handlers;
    this.squareBits = handlers;
    this.label = label;

    // Pack the 64 flags into a bit mask
    long occupiedMask = 0L;
    // occupied must hold at least 64 entries; flag i becomes bit i, so square 0 is the lowest bit
    // and 63 is the sign bit.
    for (int i = 0; i <= 63; i++) {
      if (occupied[i]) {
        occupiedMask |= (1L << i);
      }
    }
    this.mask = occupiedMask;
    this.occupancy = occupiedMask;
    this.spare = occupiedMask;
    this.occupied = occupiedMask;
    this.squareMask = occupiedMask;
    this.pieceFlags = indices;
    this.items = items;
    this.pairs = pairs;
  }

  public SolutionReport snapshot() {
    return new SolutionReport(context, mask, indices, label);
  }

  @Override
  public String toString() {
    return label;
  }
}
