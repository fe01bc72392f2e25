/*
 * Builds one set of search structures (move stack, transposition node, bit pool, group index,
 * attack counters and two 16-slot node arrays) and hands all of them to two SearchEngine
 * instances, one per side. The two engines are then linked as each other's partner. tryApply runs
 * side 0 and then side 1 on the same context. reset clears the shared state's dirty flag and
 * finishes side 0, and the getters expose the move stack and the transposition store.
 */
package ch.alnono.search2;

import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.notation.moves.MoveStack;
import ch.alnono.solver.cache.SolutionLimiter;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.search.analysis.model.AnalysisContext;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.flow.graph.BitSet192;
import ch.alnono.cache.position.HashedPositionStore;
import ch.alnono.cache.position.SearchNode;

import java.lang.reflect.Array;
import java.util.function.Predicate;

public final class SearchSolver {

  private final AlnonoParameters parameters;
  private Strategy partner;

  private MoveStack memory;
  private SearchNode transpositions;
  private BitSet192 pool;

  private GroupIndex bitboard;
  private AttackLookup counters;

  private Node[] slotsA;
  private Node[] slotsB;

  private ScoreBound[] bounds;

  private SearchState state;

  private SearchEngine sideA, sideB;
  private Predicate filter;

  public SearchSolver(Strategy current, SolutionLimiter constraints, SearchState state, AlnonoParameters parameters, ScoreBound[] bounds) {
    this.partner = current;
    this.filter = constraints;
    this.state = state;
    this.parameters = parameters;
    this.bounds = bounds;

    this.memory = new MoveStack();
    // The transposition node takes the shared move stack, so the stack must exist before the node
    // and the engines are created.
    this.transpositions = new SearchNode(current.settings.positions, memory, parameters, current.settings.options);
    this.pool = BitSet192.create();
    this.bitboard = new GroupIndex();
    this.counters = new AttackLookup();
    this.slotsA = (Node[]) Array.newInstance(Node.class, 16);
    this.slotsB = (Node[]) Array.newInstance(Node.class, 16);

    // createSide reads the fields, so every shared object and the filter must be assigned before
    // these calls; bounds needs entries 0 and 1.
    this.sideA = createSide(current, 0);
    this.sideB = createSide(current, 1);
    sideA.partner = sideB;
    sideB.partner = sideA;

  }

  private SearchEngine createSide(Strategy current, int whiteSide) {
    return new SearchEngine(current,
            whiteSide,
            slotsA,
            slotsB,
            transpositions,
            pool,
            memory,
            filter,
            bitboard,
            counters,
            state,
            parameters,
            bounds[whiteSide]);
  }

  public boolean tryApply(AnalysisContext prev) {
    // Searches only once sideA's node count has reached parameters.startAtStrategyNr; otherwise
    // nothing runs and the result is false.
    if (parameters.startAtStrategyNr <= sideA.countNode()) {
      sideA.search(prev);
      sideB.search(prev);
      return true;
    } else {
      return false;
    }
  }

  public void reset() {
    state.dirty = false;
    sideA.finish();
  }

  public MoveStack getMemory() {
    return memory;
  }

  public HashedPositionStore getTable() {
    return transpositions.getStore();
  }

}
