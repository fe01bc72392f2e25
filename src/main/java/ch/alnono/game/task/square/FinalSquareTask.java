/*
 * For the target node chosen by setPathIndex, tries each reachable square in its route's path
 * cache. For a different square it adds a step from the target's tail square, costed from a
 * distance matrix, then searches and undoes. The matrix depends on the case: path indices below 8
 * use the target's lookup column, route 5 uses takeChanged() with a risk limit and a session
 * prepare step, and others use Encoding.pieceSlots by ruleIndex. When the candidate square equals
 * the tail square, no step is added. moveCounter is a field so getProgressKey can show the current
 * position.
 */
package ch.alnono.game.task.square;

import ch.alnono.cache.pass.SearchNode;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.pss.state.PssState;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.search.node.Node;
import ch.alnono.engine.core.search.task.BaseEncoder;

public final class FinalSquareTask extends BaseEncoder {

  public FinalSquareTask(SeekController controller, int index) {
    super(13, controller, index);
  }

  private Node targetSquare;
  private int pathIndex;

  public final void setPathIndex(int value) {
    this.pathIndex = value;
    // The same path index also selects the route through header.pool and the row of pathsCache.
    this.targetSquare = this.header.castleMaskC.castleMaskA[this.index][value];
  }

  private int moveCounter;

  @Override
  public final void run() {
    FinalSquareTask fast = this;
    // pool maps this side's path index to a route index in state.routes.
    int pidx = fast.header.pool[fast.index][fast.pathIndex];

    SearchNode ply = fast.state.routes[pidx];
    // the first eight paths use the target's own matrix column
    if (fast.pathIndex < 8) {
      fast.moveToSquares(ply, fast.targetSquare.lookup);
      return;
    }

    if (pidx == 5) {
      final SearchNode sply = ply;
      final FinalSquareTask sks = fast;
      // route 5 is checked against the changed matrix, with a risk limit as well
      Matrix koMatx = sks.takeChanged();

      // The field moveCounter is the loop counter, so progress can be read while a search runs.
      for (sks.moveCounter = 0; sks.moveCounter < sply.pathsCache[sks.pathIndex].length;
          sks.moveCounter++) {
        int possi = sply.pathsCache[sks.pathIndex][sks.moveCounter];
        if (sply.canReach(sks.pathIndex, possi)) {
          if (((PssState) sks.targetSquare.context.tail.value).sequence != possi) {
            byte cost = koMatx.distances[((PssState) sks.targetSquare.context.tail.value).sequence][possi];
            byte risk = koMatx.pathCost[((PssState) sks.targetSquare.context.tail.value).sequence][possi];
            // Both limits are strict: cost 62 or risk 16 skips the square.
            if (cost < 62 && risk < 16) {
              Link step = sks.targetSquare.addStep(possi, -3, cost, risk, 0);
              // The hint is saved, held at -1 during the search and put back afterwards, on both
              // branches.
              int hint =
                  sks.targetSquare.hint;
              sks.targetSquare.hint = -1;

              sks.targetSquare.flagged = true;
              sks.writer.clear();
              // Route 5 alone prepares the target through the session, after the writer is cleared
              // and before the search.
              sks.session.prepareTarget(
                      sks.targetSquare.id,
                      sks.index, sks.writer,
                      sks.context,
                      sks.state.freeMoves,
                      sks.state.parent.freeMoves
              );

              // Route-5 searches pass false as the last argument, while moveToSquares passes true.
              if (sks.state.search(
                  sks.writer, sks.targetSquare, 64, false)) {
                sks.header.report();
              }
              sks.state.release(sks.writer);
              // The step is removed with the same cost and risk it was added with, between release
              // and restore.
              sks.targetSquare.removeStep(step, cost, risk);
              sks.state.restore(sks.writer);
              sks.targetSquare.flagged = false;
              sks.targetSquare.hint = hint;
            }
          } else {
            // the target is already on this square, so no step is added
            int hint = sks.targetSquare.hint;
            sks.targetSquare.hint = -1;

            sks.targetSquare.flagged = true;
            sks.writer.clear();
            sks.session.prepareTarget(
                    sks.targetSquare.id,
                    sks.index, sks.writer,
                    sks.context,
                    sks.state.freeMoves,
                    sks.state.parent.freeMoves
            );

            if (sks.state.search(sks.writer, sks.targetSquare, 64, false)) {
              sks.header.report();
            }
            sks.state.release(sks.writer);
            sks.state.restore(sks.writer);

            sks.targetSquare.flagged = false;
            sks.targetSquare.hint = hint;
          }
        }
      }

      return;
    }

    // the remaining routes take their column from the encoding table
    fast.moveToSquares(ply, Encoding.pieceSlots[fast.targetSquare.ruleIndex]);
  }

  private void moveToSquares(SearchNode sply, int ruffkColmn) {
    // Only the distance limit applies here; there is no risk check, and addMove/removeMove take
    // the place of addStep/removeStep.
    Matrix koMatx = this.state.tables.matrices[ruffkColmn];

    for (this.moveCounter = 0;
        this.moveCounter < sply.pathsCache[this.pathIndex].length;
        ++this.moveCounter) {
      int possi = sply.pathsCache[this.pathIndex][this.moveCounter];
      if (sply.canReach(this.pathIndex, possi)) {
        if (((PssState) this.targetSquare.context.tail.value).sequence != possi) {
          byte cost = koMatx.distances[((PssState) this.targetSquare.context.tail.value).sequence][possi];
          // Squares at distance 62 or more are skipped.
          if (cost < 62) {
            Link step =
                this.targetSquare.addMove(possi, -3, cost, 0);
            int hint = this.targetSquare.hint;

            this.targetSquare.hint = -1;
            this.targetSquare.flagged = true;

            if (this.state.search(this.writer, this.targetSquare, 64, true)) {
              this.header.report();
            }
            this.state.release(this.writer);
            // Removed with the same cost that was added, between release and restore.
            this.targetSquare.removeMove(step, cost);
            this.state.restore(this.writer);
            this.targetSquare.flagged = false;
            this.targetSquare.hint = hint;
          }
        } else {
          int hint = this.targetSquare.hint;
          this.targetSquare.hint = -1;
          this.targetSquare.flagged = true;

          if (this.state.search(this.writer, this.targetSquare, 64, true)) {
            this.header.report();
          }
          this.state.release(this.writer);
          this.state.restore(this.writer);

          this.targetSquare.flagged = false;
          this.targetSquare.hint = hint;
        }
      }
    }
  }

  @Override
  public final String getName() {
    return "Final square";
  }

  @Override
  public final String getChoiceKey() {
    StringBuilder buff = new StringBuilder();
    buff.append(NameTable.pieces[this.index][this.targetSquare.id].getName());
    buff.append(" -> ");
    buff.append(BoardTables.squareName(((PssState) this.targetSquare.context.tail.value).sequence));
    return buff.toString();
  }

  @Override
  public final String getProgressKey() {
    int pidx = this.header.pool[this.index][this.pathIndex];
    SearchNode sply = this.state.routes[pidx];
    int cnt = sply.pathsCache[this.pathIndex].length;

    // Example: moveCounter 2 with 5 cached squares gives "(3/5)".
    return "(" + (this.moveCounter + 1) + "/" + cnt + ")";
  }
}
