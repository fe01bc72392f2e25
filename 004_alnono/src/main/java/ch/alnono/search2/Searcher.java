/*
 * Wires a search from one shared set of components. These are a PairStack board, a History move
 * generator, a QuadBitSet, the line arrays, two ResetBuffers, a GroupId, a ModeTable, the
 * SearchState and the parameters. All of them go into two MoveSearch objects, one per side, and
 * each MoveSearch is set as the other's partner. run evaluates side 0 and then side 1 under the
 * given constraints. clear resets the finished flag and finishes the side-0 search. getBoard and
 * getMoves expose the shared board and the generator's cache.
 */
package ch.alnono.search2;

import ch.alnono.chess.movelist.PairStack;
import ch.alnono.solver.SolutionFormatter;
import ch.alnono.solver.strategy.SolutionCollector;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.api.SearchContext;
import ch.alnono.search.model.ModeTable;
import ch.alnono.flow.network.QuadBitSet;
import ch.alnono.cache.Cache;
import ch.alnono.cache.History;

import java.lang.reflect.Array;
import java.util.function.Predicate;

public final class Searcher {

  //=========================================================================
  //== FIELDS ==
  //=========================================================================

  private SolutionFormatter scoreFunction;
  private History moveGenerator;
  private Predicate predicate;
  private MoveSearch searchOne;
  private MoveSearch searchTwo;
  private PairStack board;
  private Buffers data;
  private QuadBitSet evaluation;
  private Node[] lines;
  private Node[] linesOther;
  private ResetBuffer[] strategies;
  private GroupId tracker;
  private ModeTable context;
  private SearchState state;
  private final AlnonoParameters parameters;

  //=========================================================================
  //== METHODS ==
  //=========================================================================

  public Searcher(
      SolutionFormatter scoreFunction,
      SolutionCollector collector,
      SearchState state,
      AlnonoParameters parameters) {

    this.scoreFunction = scoreFunction;
    // The SolutionCollector is stored as the Predicate handed to both searches.
    this.predicate = collector;
    this.state = state;
    this.parameters = parameters;

    data = new Buffers();

    board = new PairStack();
    moveGenerator =
        new History(scoreFunction.source.rows, board, parameters, scoreFunction.source.columns);
    evaluation = QuadBitSet.newEmpty();
    tracker = new GroupId();
    context = new ModeTable();
    strategies = new ResetBuffer[2];
    strategies[0] = new ResetBuffer();
    strategies[1] = new ResetBuffer();
    // This reflective call gives a Node[16], the same as linesOther below.
    lines = (Node[]) Array.newInstance(Node.class, 16);
    linesOther = new Node[16];

    // the two searches for sides 0 and 1 refer to each other
    searchOne = createSearch(scoreFunction, 0);
    searchTwo = createSearch(scoreFunction, 1);
    searchOne.partner = searchTwo;
    searchTwo.partner = searchOne;
  }

  private MoveSearch createSearch(SolutionFormatter host, int side) {
    return new MoveSearch(
        host,
        side,
        lines,
        linesOther,
        moveGenerator,
        evaluation,
        board,
        predicate,
        data,
        strategies,
        tracker,
        context,
        state,
        parameters);
  }

  public final boolean run(SearchContext constraints) {
    // searchOne.incrementNodes() is called on every run, even when run then returns false. Both
    // sides are evaluated only when startAtStrategyNr does not exceed its result.
    if (this.parameters.startAtStrategyNr > searchOne.incrementNodes()) {
      return false;
    }
    searchOne.evaluateSide(constraints);
    searchTwo.evaluateSide(constraints);
    return true;
  }

  public final void clear() {
    state.finished = false;

    // Only the side-0 search is finished here.
    searchOne.finishSearch();
  }

  public final PairStack getBoard() {
    return board;
  }

  public final Cache getMoves() {
    return moveGenerator.getCache();
  }
}
