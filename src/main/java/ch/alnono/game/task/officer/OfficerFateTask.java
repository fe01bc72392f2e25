/*
 * Runs two searches on one officer node chosen by setOfficerIndex: first with its hint set to -2,
 * shown as "dead", then with hint -1, shown as "alive". When the node is flagged, the session
 * prepares it before the second search. After both searches the hint is left at -3. getChoiceKey
 * and getProgressKey read the hint, so they show which search is running. setOfficerIndex must be
 * called before run or any of the string methods.
 */
package ch.alnono.game.task.officer;

import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.search.node.Node;

public final class OfficerFateTask extends BaseEncoder {

  public OfficerFateTask(SeekController controller, int index) {
    super(12, controller, index);
  }

  /**
   * Set only by setOfficerIndex; run, toString, getChoiceKey and getProgressKey all dereference
   * it.
   */
  private Node officer;

  public final void setOfficerIndex(int value) {
    this.officer = this.header.castleMaskC.castleMaskA[this.index][value];
  }

  // searches with the officer dead first, then alive
  @Override
  public final void run() {
    OfficerFateTask that = this;

    that.writer.clear();
    // The officer's id and current hint are written to the cleared writer before the hint is
    // overwritten.
    that.writer.record(that.officer.id, that.officer.hint);
    that.officer.hint = -2;

    if (that.state.search(that.writer, that.officer, 32, false)) {
      that.header.report();
    }
    that.state.release(that.writer);
    that.state.restore(that.writer);

    // Cleared again so the second search records only its own changes.
    that.writer.clear();
    that.officer.hint = -1;
    if (that.officer.flagged) {
      that.session.prepareOfficer(
          that.officer.id,
          that.writer,
          that.context,
          that.state.freeMoves,
          that.state.parent.freeMoves);
    }

    if (that.state.search(that.writer, that.officer, 32, false)) {
      that.header.report();
    }
    that.state.release(that.writer);
    that.state.restore(that.writer);

    // After run, getChoiceKey reads "alive" and getProgressKey "(2/2)", since only -2 counts as
    // the first search.
    that.officer.hint = -3;
  }

  @Override
  public final String toString() {
    return "OFSP [p=" + this.officer + "]";
  }

  @Override
  public final String getName() {
    return "Officer fate";
  }

  @Override
  public final String getChoiceKey() {
    StringBuilder buff = new StringBuilder();
    buff.append(NameTable.pieces[this.index][this.officer.id].getName()).append(" -> ");
    buff.append(this.officer.hint == -2 ? "dead" : "alive");
    return buff.toString();
  }

  @Override
  public final String getProgressKey() {
    // Hint -2 gives "(1/2)"; any other value, including -1 and -3, gives "(2/2)".
    int cnt = this.officer.hint == -2 ? 1 : 2;

    return "(" + cnt + "/2)";
  }

}
