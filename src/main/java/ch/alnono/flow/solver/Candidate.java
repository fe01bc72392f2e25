/*
 * Mutable candidate holding a kind, a symbol and a cost; it prints as its piece's plain text and
 * cost, and copies field by field.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.moves.PieceTable;

final class Candidate implements Copyable {
    int kind;
    int symbol;
    int cost;

    @Override
    public final String toString() {
        return PieceTable.pieces[kind][symbol].plain() + ":" + cost;
    }

    @Override
    public final void copyTo(final Copyable other) {
        // Throws ClassCastException unless other is a Candidate.
        final Candidate target = (Candidate) other;
        target.kind = this.kind;
        target.symbol = this.symbol;
        target.cost = this.cost;
    }
}
