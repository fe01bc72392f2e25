/*
 * Three bit boards, l0 to l2, allocated once and zeroed in place by reset, so a pooled Candidate
 * reuses the same BitBoard objects.
 */
package ch.alnono.search.model;

import ch.alnono.commons.bitset.BitBoard;

public final class AtsTable {
    public BitBoard[] values = new BitBoard[3];

    public AtsTable() {
        values[0] = new BitBoard(0L);
        values[1] = new BitBoard(0L);
        values[2] = new BitBoard(0L);
    }

    @Override
    public String toString() {
        return "ATS:\n" +
                "l0:\n" + values[0] + "\n\n" +
                "l1:\n" + values[1] + "\n\n" +
                "l2:\n" + values[2] + "\n\n";
    }

    public void reset() {
        // Clears by writing bits rather than replacing objects, so existing references to these
        // BitBoards stay valid.
        values[0].bits = 0L;
        values[1].bits = 0L;
        values[2].bits = 0L;
    }
}
