/*
 * Preallocates, for one side, fixed-size arrays of reusable task objects plus single search and
 * stage objects, and hands the pooled ones out in stack order. Each pool has a counter in usage
 * starting at -1; a next method pre-increments it and returns that element, and releaseSlot with
 * the same counter number steps it back, so the most recently taken element is the next one handed
 * out again. Elements are reused, not recreated, so they keep state from earlier use; taking more
 * than an array holds throws ArrayIndexOutOfBoundsException.
 */
package ch.alnono.pss.tasks;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.setup.Material;
import ch.alnono.game.state.Line;
import ch.alnono.solver.pss.engine.state.Position;
import ch.alnono.assassin.seek.AssignAssassinOnSquareSeekPart;
import ch.alnono.assassin.seek.PromotionTask;
import ch.alnono.pathing.assign.PCPAssignSimple;
import ch.alnono.pathing.assign.PCPAssignVSP;
import ch.alnono.pathing.assign.PMtWithICPSP;
import ch.alnono.solver.pss.engine.tasks.captures.CaptureTask;
import ch.alnono.engine.moves.CaptureStage;
import ch.alnono.engine.moves.MoveStage;
import ch.alnono.engine.moves.SavedLevelStage;
import ch.alnono.b.c.b.a.partition.PartitionSearch;
import ch.alnono.solver.pss.engine.tasks.pawns.PawnPathSearch;
import ch.alnono.solver.pss.engine.tasks.pawns.PawnSmtFpspPart;
import ch.alnono.engine.phases.ChainStage;
import ch.alnono.engine.phases.PageStage;
import ch.alnono.b.c.b.a.position.MoveExecutor;
import ch.alnono.b.c.b.a.position.PositionSpecial;
import ch.alnono.solver.pss.engine.tasks.squares.AssassinSquareSearch;

import java.util.Arrays;

public final class PssPool {
  private final PartitionSearch partitionSearch;
  private final PawnPathSearch pawnPathSearch;

  private final PromotionTask[] promotionStates;
  private final PCPAssignSimple[] pssEntries;
  private final AssignAssassinOnSquareSeekPart[] phaseTasks;
  private final PCPAssignVSP[] checkTasks;
  private final PMtWithICPSP[] resultTasks;

  private final PositionSpecial[] sharedTasks;

  private final AssassinSquareSearch[] indexTasks;

  private final SavedLevelStage headerTask;
  private final MoveStage footerTask;
  private final CaptureStage trailerTask;
  private final PageStage[] markTasks;

  private final CaptureTask[] copyTasks;
  private final PawnSmtFpspPart[] flipTasks;
  private final ChainStage[] moveTasks;
  private final MoveExecutor[] valueTasks;

  // per pool the index of the last handed out element, -1 when none is in use
  private final int[] usage = new int[18];

  public PssPool(int side, Position context) {
    Arrays.fill(usage, -1);

    // Single instances returned by the getters below without any counter, so every caller gets the
    // same object.
    partitionSearch = new PartitionSearch(context, side);
    pawnPathSearch = new PawnPathSearch(context, side);

    int movCount = 0;
    // pssEntries gets one element per cell over all lines of the opposite side's piece table;
    // lines with 3, 2 and 1 cells give 6.
    Line[] data = context.pieces[RowMap.opposite[side]].pieceTable;

    for (Line action : data) {
      movCount += action.cells.length;
    }
    pssEntries = new PCPAssignSimple[movCount];
    for (int i = 0; i < pssEntries.length; i++) {
      pssEntries[i] = new PCPAssignSimple(context, side);
    }

    // Two promotion tasks, so at most two can be in use at once before a release.
    promotionStates = new PromotionTask[2];
    promotionStates[0] = new PromotionTask(context, side);
    promotionStates[1] = new PromotionTask(context, side);

    final Material p = context.board.parameters.material;
    // Sized 16 minus the opposite side's kingSquares entry; with that entry 2 the pool holds 14.
    this.phaseTasks = new AssignAssassinOnSquareSeekPart[16 - p.kingSquares[RowMap.opposite[side]]];
    for (int i = 0; i < phaseTasks.length; i++) {
      phaseTasks[i] = new AssignAssassinOnSquareSeekPart(context, side);
    }
    this.valueTasks = new MoveExecutor[12];
    for (int i = 0; i < valueTasks.length; i++) {
      valueTasks[i] = new MoveExecutor(context, side);
    }
    // Ten more than 16 minus this side's kingSquares entry, so 24 when that entry is 2;
    // resultTasks below uses the opposite side's entry instead.
    checkTasks = new PCPAssignVSP[10 + 16 - p.kingSquares[side]];
    for (int i = 0; i < checkTasks.length; i++) {
      checkTasks[i] = new PCPAssignVSP(context, side);
    }
    resultTasks = new PMtWithICPSP[10 + 16 - p.kingSquares[RowMap.opposite[side]]];
    for (int i = 0; i < resultTasks.length; i++) {
      resultTasks[i] = new PMtWithICPSP(context, side);
    }
    sharedTasks = new PositionSpecial[18];
    for (int i = 0; i < sharedTasks.length; i++) {
      sharedTasks[i] = new PositionSpecial(context, side);
    }
    this.indexTasks = new AssassinSquareSearch[16 - p.kingSquares[side]];
    for (int i = 0; i < indexTasks.length; i++) {
      indexTasks[i] = new AssassinSquareSearch(context, side);
    }
    headerTask = new SavedLevelStage(context, side);
    trailerTask = new CaptureStage(context, side);
    footerTask = new MoveStage(context, side);
    markTasks = new PageStage[7];
    for (int i = 0; i < markTasks.length; i++) {
      markTasks[i] = new PageStage(context, side);
    }
    copyTasks = new CaptureTask[15];
    for (int i = 0; i < copyTasks.length; i++) {
      copyTasks[i] = new CaptureTask(context, side);
    }

    // 8 minus this side's typeCounts entry 6; with 3 there, 5 tasks.
    flipTasks = new PawnSmtFpspPart[8 - p.typeCounts[side][6]];
    for (int i = 0; i < flipTasks.length; i++) {
      flipTasks[i] = new PawnSmtFpspPart(context, side);
    }
    moveTasks = new ChainStage[4];
    for (int i = 0; i < moveTasks.length; i++) {
      moveTasks[i] = new ChainStage(context, side);
    }
  }

  public PartitionSearch getPartitionSearch() {
    return partitionSearch;
  }

  public PawnPathSearch getPawnPathSearch() {
    return pawnPathSearch;
  }

  public SavedLevelStage getHeader() {
    return headerTask;
  }

  public MoveStage getFooter() {
    return footerTask;
  }

  public CaptureStage getTrailer() {
    return trailerTask;
  }

  /**
   * Counters per method: pssEntries 2, promotionStates 3, phaseTasks 4, checkTasks 5, sharedTasks
   * 6, resultTasks 7, indexTasks 8, markTasks 12, copyTasks 13, flipTasks 14, moveTasks 15,
   * valueTasks 16; pass that number to releaseSlot.
   */
  public PCPAssignSimple nextPssEntry() {
    return pssEntries[++usage[2]];
  }

  /**
   * Returns from promotionStates with counter 3; nextPromotionTask below returns phaseTasks.
   */
  public PromotionTask nextPhaseTask() {
    return promotionStates[++usage[3]];
  }

  public AssignAssassinOnSquareSeekPart nextPromotionTask() {
    return phaseTasks[++usage[4]];
  }

  public PCPAssignVSP nextCheckTask() {
    return checkTasks[++usage[5]];
  }

  public PMtWithICPSP nextResultTask() {
    return resultTasks[++usage[7]];
  }

  public PositionSpecial nextIndexTask() {
    return sharedTasks[++usage[6]];
  }

  public AssassinSquareSearch nextMoveTask() {
    return indexTasks[++usage[8]];
  }

  public PageStage nextMarkTask() {
    return markTasks[++usage[12]];
  }

  public ChainStage nextFlipTask() {
    return moveTasks[++usage[15]];
  }

  public CaptureTask nextCopyTask() {
    return copyTasks[++usage[13]];
  }

  public PawnSmtFpspPart nextFooterTask() {
    return flipTasks[++usage[14]];
  }

  public MoveExecutor nextValueTask() {
    return valueTasks[++usage[16]];
  }

  /**
   * Steps counter i back by one so the element just returned is handed out again next; releases
   * must match takes per counter, in reverse order of taking.
   */
  public void releaseSlot(int i) {
    usage[i]--;
  }
}
