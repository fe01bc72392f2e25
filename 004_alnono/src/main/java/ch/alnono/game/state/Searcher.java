/*
 * Drives a fixed-point search over both colours for one board. The constructor builds per-side
 * helpers and seeds both ColorState objects with their known moves into one shared BitBoard. It
 * then runs searchAlgorithm until nothing changes, and only then builds each side's tables. Each
 * pass collects newly resolved pieces, marks them in flags and refreshes both attack groups. It
 * re-runs a side's recalculation whenever that side's moves, search data or assignments changed.
 */
package ch.alnono.game.state;

import ch.alnono.chess.attacks.AttackGroups;
import ch.alnono.chess.moves.Move;
import ch.alnono.board.solver.BitBoard;
import ch.alnono.board.solver.BoardSolver;
import ch.alnono.board.solver.OppositeAttacks;
import ch.alnono.board.solver.ShiftTable;
import ch.alnono.board.solver.SideInfo;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.result.Result;
import ch.alnono.commons.collections.IntStack;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;

public final class Searcher {

  public final Result board;

  private OppositeAttacks[] lines;
  private ShiftTable[] masks;

  public final boolean[] flags;
  public final ColorState[] sides;

  public Searcher(Result board) {
    this.board = board;
    // Each AttackGroups receives the otherCount of its own colour's SideInfo.
    SideInfo bs = new SideInfo(board, 0);
    SideInfo ws = new SideInfo(board, 1);
    AttackGroups wk = new AttackGroups(board, 0, bs.otherCount);
    AttackGroups bk = new AttackGroups(board, 1, ws.otherCount);
    BoardSolver ss = new BoardSolver(board, wk, bk);
    // flags is the solver's own array, so setFlags also updates ss.solved.
    this.flags = ss.solved;

    final int home = 0, away = 1;
    this.sides = new ColorState[2];
    this.sides[home] = new ColorState(board, home, ss, wk, bk, bs);
    this.sides[away] = new ColorState(board, away, ss, bk, wk, ws);

    this.lines = new OppositeAttacks[2];
    // Both helpers are keyed by the other colour's colorCounts value, used as a square.
    this.lines[home] = new OppositeAttacks(home, board.deal.colorCounts[away]);
    this.lines[away] = new OppositeAttacks(away, board.deal.colorCounts[home]);

    this.masks = new ShiftTable[2];
    this.masks[home] = new ShiftTable(home, board.deal.colorCounts[away]);
    this.masks[away] = new ShiftTable(away, board.deal.colorCounts[home]);

    // One mask is shared by both sides; each side clears only its own primary and secondary bits
    // before recalculating.
    BitBoard fMask = new BitBoard();
    this.sides[home].applyMoves(this.flags, fMask, wk.getMoves());
    this.sides[away].applyMoves(this.flags, fMask, bk.getMoves());

    List<Move> combined = CollectionUtility.combine(wk.getMoves(), bk.getMoves());
    // work on a copy, the search adds to this list
    List<Move> processed = new ArrayList<>(combined);
    searchAlgorithm(this, processed, fMask, home, away);

    this.sides[home].buildTables();
    this.sides[away].buildTables();
  }

  /**
   * Search data applies only when the other side has at most 3 free moves left and hasBit holds
   * for it.
   */
  private boolean isAvailable(int side) {

    // if more than 3 moves are free, return.
    if (this.sides[RowMap.opposite[side]].remainingFor(0) > 3)
      return false;

    return hasBit(RowMap.opposite[side]);
  }

  private boolean hasBit(int side) {
    // check whether the square of this side lies in the mask of the opposite side.
    int square = this.board.deal.colorCounts[side];
    if ((OppositeAttacks.masks[RowMap.opposite[side]] & (1L << square)) != 0L)
      return true;
    return false;
  }

  public final String toString() {
    StringBuilder str = new StringBuilder(board.toString());
    str.append(
        "\n//   freeM(" + this.sides[0].moveCount + "," + this.sides[1].moveCount + ").");
    str.append(" freeC(" + this.sides[0].captureCount + "," + this.sides[1].captureCount
        + ")");
    return str.toString();
  }

  private static Searcher searchAlgorithm(Searcher ss, List<Move> processed, BitBoard fMask,
      int home, int away) {

    var hs = ss.sides[home];
    var as = ss.sides[away];

    hs.addForcedMoves(fMask);
    as.addForcedMoves(fMask);

    // Initialization.
    int moveCount = processed.size();

    boolean hSearch = ss.isAvailable(home);
    boolean aSearch = ss.isAvailable(away);

    int hMoveCount = hs.moveCount;
    int aMoveCount = as.moveCount;

    int hPhase = hs.phase;
    int aPhase = as.phase;

    boolean hAssign = hs.updateAssignments();
    boolean aAssign = as.updateAssignments();

    boolean mvCh;
    do {

      // Join moves and update model.
      int hmv = hs.collectResults(processed);
      // Each result is a bit set over that side's eight start slots; bit i maps to
      // StartPosition.pieceIndex[side][i].
      int amv = as.collectResults(processed);

      boolean isNew = hmv > 0 || amv > 0;
      // The list also counts as changed when the previous pass appended moves, even if no pieces
      // were newly resolved.
      mvCh = isNew || processed.size() != moveCount;

      if (mvCh) {

        if (isNew) {
          ss.setFlags(hmv, amv, home, away);

          IntStack stack = new IntStack(16);

          if (hmv > 0) {
            for (int i = 0; i < 8; i++)
              if ((hmv & (1 << i)) != 0)
                stack.push(StartPosition.pieceIndex[home][i]);
          }

          if (amv > 0) {
            for (int i = 0; i < 8; i++)
              if ((amv & (1 << i)) != 0)
                stack.push(StartPosition.pieceIndex[away][i]);
          }

          int[] updated = stack.toArray();
          // Both groups get the same indices, drawn from both sides.
          hs.groups.refresh(updated);
          as.groups.refresh(updated);
        }

        hs.anyChanged();
        as.anyChanged();
      }

      // These flags record whether either side changed in this pass; the move index that follows
      // is rebuilt each pass from the current processed list.
      boolean hUpdated = false;
      boolean aUpdated = false;

      // check moves
      long[] moveMatrix = Move.buildIndex(processed);

      // Home is handled before away within one pass, so away already sees the bits that home put
      // into fMask.
      if (mvCh || hSearch || hAssign) {

        fMask.bits &= ~(Tables.primaryMasks[home] | Tables.secondaryMasks[home]);

        long[] openTo = null;
        int hStart = 0;
        if (hSearch) {
          int free = as.remainingFor(0);
          if (free <= 3) {
            // The other side's phase serves as the first index of reach and of lookup, and free as
            // the second; the check keeps free within 0 to 3.
            openTo = ss.lines[home].reach[as.phase][free];
            hStart = ss.masks[home].lookup(as.phase, free);
          }
        }

        hs.rebuildTables(isNew, processed, moveMatrix, openTo, hStart);
        do {
          // The non-short-circuit | runs both recalcAll and advance on every turn; the loop
          // repeats while the side reports a change.
          hUpdated |= hs.recalcAll(fMask) | hs.advance(fMask);
        } while (hs.changed);
      }

      if (mvCh || aSearch || aAssign) {

        fMask.bits &= ~(Tables.primaryMasks[away] | Tables.secondaryMasks[away]);

        long[] openTo = null;
        int aStart = 0;
        if (aSearch) {
          int free = hs.remainingFor(0);
          if (free <= 3) {
            openTo = ss.lines[away].reach[hs.phase][free];
            aStart = ss.masks[away].lookup(hs.phase, free);
          }
        }

        as.rebuildTables(isNew, processed, moveMatrix, openTo, aStart);
        do {
          aUpdated |= as.recalcAll(fMask) | as.advance(fMask);
        } while (as.changed);
      }

      if (hUpdated)
        hs.addForcedMoves(fMask);
      if (aUpdated)
        as.addForcedMoves(fMask);

      hAssign = hs.updateAssignments();
      aAssign = as.updateAssignments();

      // Search data is reapplied only when availability holds and that side's move count or phase
      // has moved since the last pass, which lets the loop settle.
      hSearch = ss.isAvailable(home) && (hMoveCount != hs.moveCount || hPhase != hs.phase);
      hPhase = hs.phase;
      aSearch = ss.isAvailable(away) && (aMoveCount != as.moveCount || aPhase != as.phase);
      aPhase = as.phase;

      hMoveCount = hs.moveCount;
      aMoveCount = as.moveCount;

      moveCount = processed.size();

    } while (mvCh || aSearch || hSearch || aAssign || hAssign);

    return ss;
  }

  /**
   * Marks every resolved slot of both sides and keeps the marks from earlier passes.
   */
  private void setFlags(int hmv, int amv, int home, int away) {
    boolean[] set = this.flags;
    for (int i = 0; i < 8; i++)
      if ((hmv & (1 << i)) != 0)
        set[StartPosition.pieceIndex[home][i]] = true;
    for (int i = 0; i < 8; i++)
      if ((amv & (1 << i)) != 0)
        set[StartPosition.pieceIndex[away][i]] = true;
  }

}
