/*
 * Base for one side's search tasks over a shared Position: the constructor picks that side's board
 * state, position state and context out of it and builds a fresh move context and pass cache.
 * Subclasses implement run; calling cloneTemplate before it and isUnchanged after it checks that
 * run left the template state equal to its starting value.
 */
package ch.alnono.pss.tasks;

import ch.alnono.game.state.ColorState;
import ch.alnono.game.state.Searcher;
import ch.alnono.game.state.groups.PieceGroup;
import ch.alnono.cache.paging.PassCache;
import ch.alnono.solver.pss.engine.context.Context;
import ch.alnono.solver.pss.engine.context.PropagationLog;
import ch.alnono.solver.pss.engine.paths.PathTable;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.solver.pss.engine.state.Position;
import ch.alnono.engine.state.PositionState;

import org.eclipse.scout.rt.platform.util.CloneUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPssTask {
  private static final Logger log = LoggerFactory.getLogger(AbstractPssTask.class);

  public final int depth;

  public final Position context;
  public final Searcher sharedData;
  public final ColorState entry;

  public final PathTable pssSource;
  public final PositionState template;
  private PositionState working;

  public final Context slot;
  public final PropagationLog buffer;
  public final MoveContext helper;

  protected final PieceGroup aux;
  protected final PassCache cursor;
  public final int index;

  public AbstractPssTask(int depth, Position context, int side) {
    this.depth = depth;
    this.context = context;
    // side selects the entry in each per-side array and is kept as index.
    index = side;

    sharedData = context.board;
    entry = sharedData.sides[side];
    pssSource = context.state;
    template = context.sides[side];
    slot = context.pieces[side];

    // buffer is read from this new helper, so both fields refer to one move list.
    helper = new MoveContext(side, sharedData.sides[side].moveGroups, context.pieces[side]);
    buffer = helper.moveList;

    aux = entry.groups.entries[6];
    cursor = new PassCache(side, sharedData);
  }

  public abstract void run();

  protected final boolean cloneTemplate() {
    try {
      // Deep copy through serialization; any failure is logged and returns false, which fails an
      // enclosing assert.
      working = (PositionState) CloneUtility.createDeepCopyBySerializing(template);
    } catch (Exception e1) {
      log.error("", e1);
      return false;
    }
    return true;
  }

  /**
   * Needs a prior successful cloneTemplate; compares through PositionState.equals.
   */
  protected final boolean isUnchanged() {
    return working.equals(template);
  }

}
