package ch.alnono.solver.search.state.position;

import ch.alnono.commons.lists.Link;

/**
 * What one expansion of a path changed, kept in SearchBuffer.cache so PositionState can undo it:
 * the slot of the path, its rule index, its tail before the expansion (null when the path was not
 * expanded), and its cost and extra cost before.
 */
public final class StateChange {
    public int slot;
    public int ruleIndex;
    public Link saved;
    /**
     * Holds the cost before the expansion; toString prints it as cost, and captureDelta as
     * extraCost.
     */
    public int moveDelta;
    public int captureDelta;

    @Override
    public String toString() {
        return "StateChange{slot=" + slot + ", ruleIndex=" + ruleIndex + ", cost=" + moveDelta + ", extraCost=" + captureDelta + '}';
    }
}
