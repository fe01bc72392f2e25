package ch.alnono.b.a.b.search;

/**
 * The frame of the current search depth of a FrameStack: the changes a stage records here are
 * applied before the nested search and undone after it. The callers name the one reference
 * differently (current, sink, context, board ...); setCurrent keeps all of them on the same
 * frame.
 */
public final class Frame {

    /**
     * Assigning any one of these directly leaves the names pointing at different frames;
     * setCurrent is the only place that moves them together.
     */
    public AnalysisFrame current;
    public AnalysisFrame sink;
    public AnalysisFrame stack;
    public AnalysisFrame context;
    public AnalysisFrame board;
    public AnalysisFrame changes;
    public AnalysisFrame solver;
    public AnalysisFrame requests;
    public AnalysisFrame records;
    public AnalysisFrame analysis;
    public AnalysisFrame journal;
    public AnalysisFrame frame;
    public AnalysisFrame sinkPool;
    public AnalysisFrame backup;

    /** Makes frame the current one, under every name. */
    public final void setCurrent(AnalysisFrame frame) {
        this.current = frame;
        this.sink = frame;
        this.stack = frame;
        this.context = frame;
        this.board = frame;
        this.changes = frame;
        this.solver = frame;
        this.requests = frame;
        this.records = frame;
        this.analysis = frame;
        this.journal = frame;
        this.frame = frame;
        this.sinkPool = frame;
        this.backup = frame;
    }
}
