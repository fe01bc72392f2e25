package ch.alnono.engine.analysis.trellis.rules.segments.pathing.results;

/**
 * A switchback of the man target of side square together with one of the man to of side from
 * (003's SwitchbackSolution): flag and count tell whether each sits at the start of its path.
 */
public final class Update {
    public final int square;
    public final int target;
    public final boolean flag;
    public final int from;
    public final int to;
    public final boolean count;

    public Update(int square, int target, boolean flag, int from, int to, boolean count) {
        this.square = square;
        this.target = target;
        this.flag = flag;
        this.from = from;
        this.to = to;
        this.count = count;
    }
}
