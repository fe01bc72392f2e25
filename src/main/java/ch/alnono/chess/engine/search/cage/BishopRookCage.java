/*
 * Search step of type 18 that acts only while stats.phase is nonzero. The phase value 1 or 2
 * becomes side, which indexes the slot tables, masks and corners. It looks at the home path (slot
 * bB) and the target path (slot bA). It then either drains the scheduler or explores: first the
 * home piece (stage 4) via runTimed, then the target via the castling mask or searchFrom. Fields
 * it changes for the duration (phase, hint, flagged) are put back before returning. stage feeds
 * getChoiceType and getProgressType.
 */
package ch.alnono.chess.engine.search.cage;

import ch.alnono.search.node.Node;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.search.attack.AttackSearch;
import ch.alnono.pss.state.PssState;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;

public class BishopRookCage extends AttackSearch {

  private static int[] bA, bB;
  private static long[][] masks;
  private static int[][] shifts;

  private Node target;
  /**
   * side holds the phase value during run. stage is 0 until a branch sets 4 for the home piece or
   * 3 in searchFrom.
   */
  private int side, stage;

  static {
    // path slot indices, indexed by side
    BishopRookCage.bA = new int[3];
    BishopRookCage.bA[1] = 2;
    BishopRookCage.bA[2] = 3;
    BishopRookCage.bB = new int[3];
    BishopRookCage.bB[1] = 4;
    BishopRookCage.bB[2] = 5;

    // for bitwise testing of cage violations
    BishopRookCage.masks = new long[2][3];
    // Bit n of a mask covers square n and is tested through sequence in isPathClear. The outer
    // index is colour, the inner index is side.
    BishopRookCage.masks[0][1] = 259L;
    BishopRookCage.masks[1][1] = 32960L;
    BishopRookCage.masks[0][2] = 216454257090494464L;
    BishopRookCage.masks[1][2] = -4575657221408423936L;

    // corner squares, indexed by level and side
    BishopRookCage.shifts = new int[2][3];
    BishopRookCage.shifts[0][1] = 0;
    BishopRookCage.shifts[1][1] = 7;
    BishopRookCage.shifts[0][2] = 56;
    BishopRookCage.shifts[1][2] = 63;
  }

  public BishopRookCage(SeekController scheduler, int color) {
    super(18, scheduler, color);
  }

  @Override
  public final void run() {
    assert this.copyBoard();
    if (this.stats.phase > 0) {

      this.side = this.stats.phase;
      // Zeroed during the nested search, so anything reading stats.phase meanwhile sees 0.
      this.stats.phase = 0;
      this.stage = 0;
      Node home = (Node) this.pieceList.squares[this.colour][BishopRookCage.bB[this.side]];
      // A single-link home path that is flagged and has hint -2 or a non-negative hint needs no
      // search, so the scheduler is drained.
      if (home.chain.head == home.chain.tail && home.flagged
          && (home.hint == -2 || home.hint >= 0)) {
        this.position.drain();
      } else {
        this.target = (Node) this.pieceList.squares[this.colour][BishopRookCage.bA[this.side]];

        // Explore when the target's hint is negative other than -2, when it is unflagged, or when
        // its path leaves the cage mask. Otherwise drain.
        if ((this.target.hint != -2 && this.target.hint < 0) || !this.target.flagged || !this.isPathClear()) {

          this.setSlot(BishopRookCage.bB[this.side]);
          if (this.currentCell.chain.head == this.currentCell.chain.tail) {
            int oldTag;
            // A hint of -3 becomes -2 only for the timed run and is then restored. A hint of -2
            // runs unchanged. Any other hint skips the run.
            if ((oldTag = this.currentCell.hint) == -3) {
              this.currentCell.hint = -2;
              this.stage = 4;
              this.runTimed();
              this.currentCell.hint = oldTag;
            } else if (oldTag == -2) {
              this.stage = 4;
              this.runTimed();
            }
          }
          this.setSlot(BishopRookCage.bA[this.side]);
          if (this.isPathClear()) {
            // Java masks the shift count to six bits, so only ruleIndex mod 64 selects the bit
            // tested.
            if (((1L << this.currentCell.ruleIndex) & 0x33c000000L) != 0) {
              this.header.sidePieces[this.colour].applyCastlingMask(this.handler, this.currentCell.ruleIndex);
            } else {
              this.searchFrom(0, this.currentCell.lookup);
            }
          }
        } else {
          this.position.drain();
        }
      }

      this.stats.phase = this.side; // restore
    } else {
      this.position.drain();
    }
    assert this.isUnchanged();
  }

  @Override
  protected final void runTimed() {
    // commit runs even when applyMove rejects the move; only the deeper search is skipped.
    this.history.reset();
    if (this.board.applyMove(this.history, this.currentCell, 32, false)) {
      super.runTimed();
    }
    this.board.commit(this.history);
  }

  @Override
  protected final void searchFrom(int flags, int second) {
    // Nothing happens unless ruleIndex equals label.
    if (this.currentCell.ruleIndex == this.currentCell.label) {
      int savedEpIdx;
      boolean savedComplete;
      savedEpIdx = this.currentCell.hint;
      savedComplete = this.currentCell.flagged;
      // Drains with flagged forced to true; the final restore undoes that.
      if (savedEpIdx == -2 || savedEpIdx >= 0) {
        this.currentCell.flagged = true;
        this.position.drain();
      } else if (savedEpIdx == -3) {
        int targetSquare = ((PssState) this.currentCell.chain.tail.value).sequence;
        this.currentCell.hint = -2;
        this.stage = 3;

        // The flagged path with free moves adds flag 0x20. Example: level 0, side 1, target on
        // corner 0 gives moves to 0 plus step[0], and to 8. A non-corner target moves to the
        // corner. With two or more free moves it also makes a 2-count move to the target shifted
        // by the level step, either forward or backward depending on shade match, and by one rank.
        if (this.board.freeMoves != 0 && (!this.currentCell.flagged)) {
          flags |= 0x20;
          this.currentCell.flagged = true;
          if (this.board.freeMoves == 1) {
            this.runTimed();
            if (targetSquare == BishopRookCage.shifts[this.level][this.side]) {
              this.performMove(flags, targetSquare + Layout.step[this.level], 1);
              this.performMove(flags, targetSquare + (this.side == 1 ? 8 : -8), 1);
            } else {
              this.performMove(flags, BishopRookCage.shifts[this.level][this.side], 1);
            }
          } else {
            int tmp;
            this.runTimed();
            if (targetSquare == BishopRookCage.shifts[this.level][this.side]) {
              this.performMove(flags, targetSquare + Layout.step[this.level], 1);
              this.performMove(flags, targetSquare + (this.side == 1 ? 8 : -8), 1);
            } else {
              this.performMove(flags, BishopRookCage.shifts[this.level][this.side], 1);
              if (Layout.shade[this.level] == Squares.shade[targetSquare]) {
                tmp = targetSquare + Layout.step[this.level] + (this.side == 1 ? -8 : 8);
                this.performMove(flags, tmp, 2);
              } else {
                tmp = targetSquare - Layout.step[this.level] + (this.side == 1 ? 8 : -8);
                this.performMove(flags, tmp, 2);
              }
            }
          }
        } else {
          // With no free moves, or when already flagged, only the timed run happens.
          this.runTimed();
        }

        this.currentCell.hint = savedEpIdx; // restore
      }
      // Also restores flagged after the drain branch. For any other hint, nothing was changed.
      this.currentCell.flagged = savedComplete; // restore
    }
  }

  // true when every square after the head of the target path lies inside the cage mask
  private boolean isPathClear() {
    // Starts after the head, so the head square is never checked and a single-link path counts as
    // clear.
    for (Link tmpNode = this.target.chain.head.getNext(); tmpNode != null; tmpNode = tmpNode.getNext()) {
      if ((BishopRookCage.masks[this.colour][this.side] & (1L << ((PssState) tmpNode.value).sequence)) == 0L) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final String getName() {
    return "Bishop rook cage";
  }

  @Override
  public final String getChoiceType() {
    // Stages 0 and 3 both report the rook case.
    if (this.stage == 4) {
      return "Bishop captured at home";
    }
    return "Rook captured in cage";
  }

  @Override
  public final String getProgressType() {
    // Stage 4 is step 1 of 2 and stage 3 is step 2 of 2.
    if (this.stage == 0) {
      return "UNUSED";
    }
    return "(" + (this.stage == 4 ? 1 : 2) + "/2)";
  }
}
