/*
 * Base class for a search step bound to one colour. The constructor pulls that colour's views out
 * of the shared scheduler, builds a private SearchBuffer whose table is exposed as moves, and
 * gives the LineSearch a supplier for the board's attack table. Subclasses supply generate.
 * copyBoard and isUnchanged form a pair: the snapshot must be taken before the comparison.
 * recordCapture marks cross captures in the buffer's table.
 */
package ch.alnono.chess.engine.search;

import ch.alnono.chess.moves.PafcColor;
import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.board.Board;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.search.cache.LineSearch;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.chess.castling.SearchNode;
import ch.alnono.pending.PendingState;
import ch.alnono.pending.StateCheckpoint;

import org.eclipse.scout.rt.platform.util.CloneUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPieceSearch {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractPieceSearch.class);

  public final int moveType, colour;

  public final PieceScheduler position;
  public final StrategyAnalysis settings;
  public final PafcColor tables;
  public final Board pieceList;

  /**
   * Snapshot of board taken by copyBoard; it is null until copyBoard succeeds once.
   */
  private SearchNode savedBoard;

  public final SearchNode board;
  public final PendingState square;
  public final StateCheckpoint moves;
  public final SearchBuffer history;

  protected final LineSearch evaluator;

  public AbstractPieceSearch(int type, PieceScheduler scheduler, int color) {
    moveType = type;
    position = scheduler;
    colour = color;
    settings = position.reader;
    tables = settings.sides[color];
    pieceList = position.layout;
    board = position.seekers[color];
    square = position.sides[color];
    history = new SearchBuffer(color, settings.sides[color].partitions, position.sides[color]);
    moves = history.table;
    // The lambda reads board.counters.attacks[6] on every call, so the evaluator sees whatever
    // table sits in that slot at the time, not the one present at construction.
    evaluator = new LineSearch(color, this.settings, () -> AbstractPieceSearch.this.board.counters.attacks[6]);
  }

  /**
   * Same slot the evaluator's supplier reads.
   */
  protected final PieceAttacks getBoardTable() {
    return this.board.counters.attacks[6];
  }

  public abstract void generate();

  /**
   * Returns a boolean so callers can run it inside an assert. A serialization failure is logged
   * and gives false, and savedBoard keeps its earlier value.
   */
  protected final boolean copyBoard() {
    try {
      this.savedBoard = CloneUtility.createDeepCopyBySerializing(this.board);
      return true;
    } catch (Exception e) {
      AbstractPieceSearch.LOG.error("", e);
    }
    return false;
  }

  /**
   * Example: with detection level 2 and a path of depth 3 whose last two squares differ and lie at
   * distance 1 in attack table 3, depth 3 is marked. A depth of 4, or a level other than 2, marks
   * nothing.
   */
  protected final void recordCapture(AbstractPath path) {
    if (this.settings.parameters.crossCaptureDetectionLevel == 2
        && (path.depth == 2 || path.depth == 3)) {
      PieceAttacks attacks = this.tables.tables.attacks[3];
      // Needs at least two links in the chain, since it reads the tail's predecessor.
      int from = path.chain.tail.getPrev().value.square;
      int to = path.chain.tail.value.square;
      if (attacks.distance[from][to] <= 2 && from != to) {
        this.history.table.markCrossCapture(path.depth);
      }
    }
  }

  /**
   * Throws NullPointerException if copyBoard never succeeded. The result depends on
   * SearchNode.equals.
   */
  protected final boolean isUnchanged() {
    return this.savedBoard.equals(this.board);
  }

  /**
   * Keeps at most the first 18 characters of the runtime class's simple name.
   */
  public String getName() {
    return StringUtility.substring(this.getClass().getSimpleName(), 0, 18);
  }

  public String getProgressType() {
    return "progress";
  }

  public String getChoiceType() {
    return "choice";
  }
}
