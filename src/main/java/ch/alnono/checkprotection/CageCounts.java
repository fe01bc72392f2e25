/*
 * Takes a snapshot of the two entries of a Position's counts array so that the expander can write
 * them back after each emitted sink.
 */
package ch.alnono.checkprotection;

import ch.alnono.trellis.Position;

final public class CageCounts {

    private int firstCount;
    private int secondCount;


    public void set(int firstCount, int secondCount) {
        this.firstCount = firstCount;
        this.secondCount = secondCount;
    }

    public void apply(Position position) {
        position.counts[0] = this.firstCount;
        position.counts[1] = this.secondCount;
    }
}
