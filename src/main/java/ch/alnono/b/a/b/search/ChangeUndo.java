/*
 * Saves a copy of one PssHistory before a ChangeRecord is applied, and later writes the copy back,
 * re-adding the count that types 3, 4 and 5 subtracted.
 */
package ch.alnono.b.a.b.search;

import ch.alnono.trellis.Position;
import ch.alnono.pss.state.PssHistory;

public final class ChangeUndo {
    private final PssHistory saved = new PssHistory(null);

    public final void restore(PssHistory history) {
        history.copyTo(this.saved);
    }

    public final void undoRecord(ChangeRecord record, Position position) {
        if (record.type == 4 || record.type == 5 || record.type == 3) {
            position.counts[record.side] += record.amount;
        }
        this.saved.copyTo(record.piece);
    }
}
