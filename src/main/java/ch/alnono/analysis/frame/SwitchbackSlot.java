package ch.alnono.analysis.frame;

import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * Names the counters to charge, the amount added to their cost, and the counts index from which
 * AnalysisStack subtracts that amount.
 */
public final class SwitchbackSlot {
    public PssCounters square;
    public int side;
    public int index;

    public final void set(final PssNode square, final int index, final int side) {
        this.square = square.state;
        this.index = index;
        this.side = side;
    }
}
