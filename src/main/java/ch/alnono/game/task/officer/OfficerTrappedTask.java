/*
 * Takes the lowest officer bit set in seek.pieceMask and clears that bit while it works. From the
 * officer's escape patterns it gathers up to six candidate nodes that have not moved. It then
 * nests searches through recursive tryTrap, where each level adds a step to one candidate and uses
 * its own SearchBuffer. A report is made when every search down to the last candidate succeeds, or
 * at once when no candidate is found. The officer's bit is set again at the end of run.
 */
package ch.alnono.game.task.officer;

import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.pss.state.PssState;
import ch.alnono.commons.lists.Link;
import ch.alnono.search.node.Node;
import ch.alnono.a.a.pattern.ChannelPattern;

public final class OfficerTrappedTask extends BaseEncoder {

  public OfficerTrappedTask(SeekController search, int index) {
    super(15, search, index);

    // Level 0 reuses the task's writer and levels 1 to 5 get their own buffers with this side's
    // budget, one for each of the six slots tryTrap can reach.
    this.searchers[0] = this.writer;
    this.searchers[1] = new SearchBuffer(index, search.players[index].budget, this.seek);
    this.searchers[2] = new SearchBuffer(index, search.players[index].budget, this.seek);
    this.searchers[3] = new SearchBuffer(index, search.players[index].budget, this.seek);
    this.searchers[4] = new SearchBuffer(index, search.players[index].budget, this.seek);
    this.searchers[5] = new SearchBuffer(index, search.players[index].budget, this.seek);
  }

  private Node officer;
  private int officerIndex;

  private ChannelPattern[] escapeMoves;

  // one search buffer for each level of tryTrap
  private final SearchBuffer[] searchers = new SearchBuffer[6];

  @Override
  public final void run() {
    // take the lowest officer still set in the mask
    for (int i = 0; i < 8; ++i) {
      // Example: mask 0b00100100 gives officerIndex 2; with no bit in 0–7 set, officerIndex keeps
      // its previous value.
      if ((this.seek.pieceMask & 1 << i) != 0) {
        this.officerIndex = i;
        break;
      }
    }

    this.officer = this.context.pieces[this.index][this.officerIndex];

    this.escapeMoves = this.ruleSet.escapeTable.byOfficer[this.officerIndex];

    // the officer is left out of the mask while it is examined
    this.seek.pieceMask &= ~(1 << this.officerIndex);
    OfficerTrappedTask that = this;

    // squares on the officer's path after its first link
    long collid = 0L;
    for (Link lk = that.officer.context.head.next(); lk != null; lk = lk.next()) {
      // Each sequence is used as a bit index in a long, so it must lie in 0–63.
      collid |= 1L << ((PssState) lk.value).sequence;
    }

    Node[] sib =
        new Node[6];
    int sibctr = 0;

    for (ChannelPattern esc : that.escapeMoves) {
      if (sibctr == sib.length) {
        break;
      }

      // A pattern counts only if the officer's path has at least one square outside the pattern's
      // square mask.
      if ((collid & ~esc.squareMask) != 0L) {
        Node cellar = that.context.pieces[that.index][esc.target];
        // The candidate must have a single-link path and hint -1.
        if (cellar.context.head == cellar.context.tail) {
          if (cellar.hint == -1) {
            if (esc.guarded) {
              boolean casted = false;
              // A guarded pattern is dropped when any pawn slot 8–15 named in its pawnMask has
              // extraCost above zero.
              for (int boardSeek = 8; boardSeek <= 15; boardSeek++) {
                if ((esc.pawnMask & 1 << boardSeek) != 0) {
                  Node gen = that.context.pieces[that.index][boardSeek];
                  if (gen.extraCost > 0) {
                    casted = true;
                    break;
                  }
                }
              }
              if (casted) {
                continue;
              }
              // sib holds six slots; candidates past six are not kept, and a null slot or the end
              // of the array ends the chain.
              sib[sibctr++] = cellar;
            } else {
              sib[sibctr++] = cellar;
            }
          }
        }
      }
    }

    if (sibctr > 0) {
      that.tryTrap(sib, 0);
    } else {
      that.header.report();
    }

    that.seek.pieceMask |= 1 << that.officerIndex;
  }

  private void tryTrap(Node[] sib, int nx) {
    Node trapped = sib[nx];
    SearchBuffer src = this.searchers[nx];

    // A candidate that is closed, or has cost 0 while fewer than two free moves remain, is passed
    // over and the chain ends without a report.
    if (!trapped.closed && (trapped.cost > 0 || this.state.freeMoves >= 2)) {
      // The step goes from the candidate's first square with cost 2; it is removed with the same
      // cost at the end.
      Link step = trapped.addStep(((PssState) trapped.context.head.value).sequence, -1, 2, 0, 0);

      if (this.state.search(src, trapped, 512, true)) {
        // the last candidate reports, otherwise the next one is tried on top
        if (nx + 1 == sib.length || sib[nx + 1] == null) {
          this.header.report();
        } else {
          this.tryTrap(sib, nx + 1);
        }
      }
      // Release comes before the step is removed, and restore after it.
      this.state.release(src);

      trapped.removeStep(step, 2, 0);
      this.state.restore(src);
    }
  }

  @Override
  public final String getName() {
    return "Officer trapped";
  }
}
