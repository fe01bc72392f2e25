/*
 * Saved state for one landmark request: kind picks the undo case, links holds the inserted path
 * nodes, and the counters keep the replaced states.
 */
package ch.alnono.analysis.frame;

import ch.alnono.commons.indexed.Node;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.util.ArrayList;
import java.util.List;

public final class SquareAnalysis {
    public final PssCounters remainingCount = new PssCounters();

    public int kingValue;
    public int score;

    public int kind;

    public final List<Node<PssNode>> links = new ArrayList<>(5);
    public final PssCounters scratch = new PssCounters();
}
