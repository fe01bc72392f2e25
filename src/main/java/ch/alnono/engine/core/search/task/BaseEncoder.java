package ch.alnono.engine.core.search.task;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.pss.state.PssState;
import ch.alnono.chess.castling.CastlingTables;
import ch.alnono.chess.castling.PositionState;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.search.node.MoveExpander;
import ch.alnono.search.node.Node;
import ch.alnono.engine.seek.board.strategy.Strategy;
import ch.alnono.chess.state.Position;
import ch.alnono.chess.state.PositionSnapshot;

import org.eclipse.scout.rt.platform.util.CloneUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;
import org.slf4j.LoggerFactory;

/**
 * Base of the per-slot search tasks; every field is taken from the controller for the slot given.
 */
public abstract class BaseEncoder
{
    static
    {
        LoggerFactory.getLogger(BaseEncoder.class);
    }

    public final int mode;
    /** Other name of mode: the pool the task is released to. */
    public final int poolSlot;
    public final SeekController header;
    public final int index;
    public final PositionAnalyzer config;
    public final Pafc tables;
    public final Strategy context;
    /** Other name of context. */
    public final Strategy searchContext;
    public final PositionState state;
    public final Position stats;
    /** Other names of stats and tables. */
    public final Position seek;
    public final Pafc ruleSet;
    public final SearchBuffer writer;
    public final PositionSnapshot cursor;
    protected final MoveExpander session;
    /** Other name of session. */
    protected final MoveExpander stack;

    /**
     * Other names of the fields above, as the tasks written for the older engine (003's
     * AbstractPieceSearch) read them: moveType = mode, colour = index, position = header, settings =
     * config, pieceList = context, board = state, square = stats, moves = cursor, history = writer,
     * evaluator = session.
     */
    public final int moveType, colour;
    public final SeekController position;
    public final PositionAnalyzer settings;
    public final Strategy pieceList;
    public final PositionState board;
    public final Position square;
    public final PositionSnapshot moves;
    /** Other name of cursor, as the assassin task passes it to the session. */
    protected final PositionSnapshot depth;
    public final SearchBuffer history;
    protected final MoveExpander evaluator;
    /** The state saved by copyBoard, compared by isUnchanged (both only run inside asserts). */
    private PositionState savedBoard;

    /**
     * Uses the castling tables of the seeker in that slot.
     */
    public BaseEncoder(final int mode, final SeekController header, final int slot)
    {
        this(mode, header, header.seekers[slot].castlingTables, slot);
    }

    public BaseEncoder(final int mode, final SeekController header, final CastlingTables castlingTables, final int slot)
    {
        this.mode = mode;
        this.poolSlot = mode;
        this.header = header;
        this.index = slot;
        this.config = header.data;
        this.tables = this.config.sides[slot];
        this.context = header.strategy;
        this.searchContext = this.context;
        this.state = header.seekers[slot];
        this.stats = header.sides[slot];
        this.seek = this.stats;
        this.ruleSet = this.tables;
        this.writer = new SearchBuffer(slot, castlingTables, header.sides[slot]);
        this.cursor = this.writer.trail;
        // The supplier reads matrices[6] on each call, so it sees a matrix swapped in later.
        this.session = new MoveExpander(slot, this.config, () -> state.tables.matrices[6]);
        this.stack = this.session;
        this.moveType = mode;
        this.colour = slot;
        this.position = header;
        this.settings = this.config;
        this.pieceList = this.context;
        this.board = this.state;
        this.square = this.stats;
        this.moves = this.cursor;
        this.depth = this.cursor;
        this.history = this.writer;
        this.evaluator = this.session;
    }

    protected final Matrix getSlot()
    {
        return this.state.tables.matrices[6];
    }

    /** Other name of getSlot. */
    protected final Matrix distanceTable()
    {
        return getSlot();
    }

    /** Other name of getSlot, as FinalSquareTask calls it. */
    protected final Matrix takeChanged()
    {
        return getSlot();
    }

    /** Other name of getSlot, as the older engine's tasks call it. */
    protected final Matrix getBoardTable()
    {
        return getSlot();
    }

    /**
     * Only ever called inside assert, so the deep copy is made only with assertions enabled; it
     * returns true on success so the assert never fires, and on a failed copy the error is logged and
     * savedBoard keeps its old value.
     */
    protected final boolean copyBoard()
    {
        try
        {
            this.savedBoard = CloneUtility.createDeepCopyBySerializing(this.state);
            return true;
        }
        catch (Exception e)
        {
            LoggerFactory.getLogger(BaseEncoder.class).error("", e);
        }
        return false;
    }

    /** Compares against the snapshot of copyBoard, so it must follow a successful copyBoard. */
    protected final boolean isUnchanged()
    {
        return this.savedBoard.equals(this.state);
    }

    public abstract void run();

    protected final void trackCapture(final Node node)
    {
        // Only applies at detection level 2 and only to nodes labelled 2 or 3.
        if (this.config.parameters.crossCaptureDetectionLevel == 2 && (node.label == 2 || node.label == 3))
        {
            final Matrix pieceGraph = this.tables.pieceGraph.matrices[3];
            final int firstSequence = ((PssState) node.chain.tail.previous().value).sequence;
            final int headSequence = ((PssState) node.chain.tail.value).sequence;
            // Records a capture when the piece-graph value between the chain's first and head
            // sequences is at most 2 and the two differ.
            if (pieceGraph.values[firstSequence][headSequence] <= 2 && firstSequence != headSequence)
            {
                this.writer.trail.recordCapture(node.label);
            }
        }
    }

    /** Other name of trackCapture. */
    protected final void register(final Node node)
    {
        trackCapture(node);
    }

    /** Other name of trackCapture, as the victim search calls it. */
    protected final void prepareNode(final Node node)
    {
        trackCapture(node);
    }

    /** Other name of trackCapture, as the assassin task calls it. */
    protected final void updateCost(final Node node)
    {
        trackCapture(node);
    }

    /** Other name of trackCapture, as the older engine's tasks call it. */
    protected final void recordCapture(final Node node)
    {
        trackCapture(node);
    }

    public String getName()
    {
        // Names are cut to 18 characters.
        return StringUtility.substring(this.getClass().getSimpleName(), 0, 18);
    }

    public String getProgressKey()
    {
        return getProgressType();
    }

    public String getChoiceKey()
    {
        return getChoiceType();
    }

    /** The older engine's tasks override these under these names; getProgressKey and getChoiceKey read them. */
    public String getProgressType()
    {
        return "progress";
    }

    public String getChoiceType()
    {
        return "choice";
    }
}
