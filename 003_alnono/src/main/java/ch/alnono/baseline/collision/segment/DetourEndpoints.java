package ch.alnono.baseline.collision.segment;

import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * Immutable detour described by both its start and its end node.
 */
public final class DetourEndpoints {

    public final int color;
    public final PssNode startPss;
    public final int moveDelta;
    public final PssNode endPss;

    public DetourEndpoints(int color, PssNode startPss, int moveDelta, PssNode endPss) {
        this.color = color;
        this.startPss = startPss;
        this.moveDelta = moveDelta;
        this.endPss = endPss;
    }
}
