/*
 * Abstract search node over a layout. It owns a set of PathState passes, tracks how many moves and
 * captures it has taken from a shared SearchBudget, and writes feature points into the budget's
 * history. The constructor binds every pass to this node and merges their used masks.
 * updateFreeCounts and applyDeltas charge increases against the budget's free moves and captures
 * and return a flag: 4 when moves changed, 8 when captures changed, 2 when a free count went below
 * zero. saveTo, restoreFrom and copyFrom move the allocation and each pass's costs through a
 * BackFilters for undo. Subclasses supply the scoring and validity checks.
 */
package ch.alnono.search.state;

import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.bidding.model.Layout;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.commons.geometry.Geometry;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.LogLevel;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.pss.PssOps;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.chess.castling.CastlingRestorer;
import ch.alnono.search.engine.node.buffer.SearchBudget;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.pattern.condition.PpmPattern;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.search.cache.LineSearch;
import ch.alnono.pending.PendingState;
import ch.alnono.search.pattern.path.base.AbstractPathPattern;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SearchNode extends Layout
{
    
    private static final Logger logger = LoggerFactory.getLogger(SearchNode.class);
    
    // Trace logging is only active when assertions are enabled
    private static final boolean TRACE = SearchNode.class.desiredAssertionStatus();
    
    private           boolean               pruned          = false;
    
    /**
     * Not set by the constructor; it stays null until assigned. Each entry indexes both
     * budget.board.paths[id] and the passes' positions. addCandidates and PathState.updateCosts
     * iterate it without a null check, while toString checks for null.
     */
    public int[] assignedIndices;
    
    /**
     * Moves charged against budget.freeMoves so far; raised by updateFreeCounts and applyDeltas
     * and rolled back by restoreFrom.
     */
    public int allocatedMoves;
    
    public int allocatedCaptures;
    
    /**
     * Same type as int[][]; the constructor creates 16 rows that are all null.
     */
    public final int[] scratch[];
    
    protected final SearchBudget                  budget;
    
    /**
     * Derived once from combinedFlags through PssOps.bitsOf.
     */
    protected final int[]               captureMasks;
    
    /**
     * Created only when bidType is 0; otherwise it is null.
     */
    protected final CastlingRestorer   strategy;
    
    protected final PendingState history;
    
    /**
     * OR of the usedMask of every pass given to the constructor.
     */
    protected final   int               combinedFlags;
    
    protected transient LineSearch     evaluator;
    
    /**
     * Gates the first part of recordCrossCapture, recordMoveCandidate and all of addCandidates.
     */
    private   boolean             useAdvancedChecks = false;
    
    protected final boolean             strict;
    
    /**
     * Level 1 enables the fallback marking in recordCrossCapture; level 2 enables
     * recordCheckCandidate.
     */
    private   int                 crossCaptureLevel;
    
    public SearchNode(final int layoutId, final int bidType, final int[] symbols, final PathState[] passes, final AnalysisFrame shape, final boolean pruned, final int mwp, final int cwp, final SearchBudget budget, final StrategyAnalysis config)
    {
        super(layoutId, bidType, symbols, passes, shape);
        
        // Initializes base fields
        this.pruned = pruned;
        this.allocatedMoves = mwp;
        this.allocatedCaptures = cwp;
        this.budget = budget;
        this.strategy = bidType == 0 ? new CastlingRestorer(layoutId, this.budget.board) : null;
        // The supplier reads budget.counters.values[6] each time it is called, so the evaluator
        // sees the current counter and not a copy taken here.
        this.evaluator = new LineSearch(layoutId, config, () -> (this.budget.counters.values[6]));
        this.history = budget.context;
        
        // Assigns all paths to us
        
        int permMask = 0;
        for (final PathState pathState : passes)
        {
            final Pass pass = pathState;
            // Binding here is what lets PathState.updateCosts reach this node's indices and
            // tables.
            pathState.setSearchNode(this);
            permMask |= pass.usedMask;
        }
        this.combinedFlags = permMask;
        
        this.captureMasks = PssOps.bitsOf(permMask);
        
        scratch = new int[16][];
        
        // advanced checks are only applied
        // if this is true
        this.useAdvancedChecks = config.distanceTableEnabled;
        
        // used to allow strict checks if true
        this.strict = config.distanceTableForAll;
        
        this.crossCaptureLevel = config.parameters.crossCaptureDetectionLevel;
        
    }
    
    public abstract long evaluateFor(final AbstractPathPattern p, final SearchBuffer buffer);

    public abstract void applyMoves(final AbstractPath[] allPaths);
    
    public abstract long scoreMoves(final AbstractPath[] paths, final SearchBuffer buffer);
    
    public abstract long scoreState(final SearchBuffer dba);
    
    public abstract long scoreChoice(final PpmPattern permission, final int unixts);
    
    public abstract long scoreIndex(final int i, final SearchBuffer buffer);
    
    public abstract long scoreMovesWithBudget(final AbstractPath[] pairs, final SearchBuffer buffer);
    
    public abstract long scoreIndexWithBudget(final int i, final SearchBuffer buffer);
    
    public abstract long scoreMove(final AbstractPath pair, final SearchBuffer buffer);
    
    public abstract long scoreMoveWithBudget(final AbstractPath pair, final SearchBuffer buffer);
    
    public abstract long scoreMoveSet(final AbstractPath[] a, final SearchBuffer buffer);
    
    public abstract long scoreStateFlag(final SearchBuffer buffer, final boolean allowEmptyPathA);
    
    public abstract boolean isValidIndex(int i);
    
    public abstract boolean isValidPair(int a, int b);
    
    public abstract Collection collectPairs(AbstractPath[] pathNodes, int startSquare, int destSquare);
    
    protected abstract void updateBudget(final SearchBuffer buffer);
    
    protected abstract boolean isCapturing(final int index);
    
    protected abstract boolean isCapturingPair(final int index, final int index2);
    
    /**
     * Takes new totals, not deltas, and charges only increases. Example: allocatedMoves 3, mwp 5,
     * freeMoves 4 gives freeMoves 2, allocatedMoves 5 and flag 4. A total at or below the current
     * allocation changes nothing.
     */
    protected final long updateFreeCounts(final boolean updateCosts, final int mwp, final int cwp)
    {
        long scoreModified = 0;
        if (mwp > this.allocatedMoves)
        {
            if (TRACE)
            {
                ChessUtils.log(logger, LogLevel.INFO, "Setting freeMoves: ({} -> {})", this.budget.freeMoves, (this.budget.freeMoves - (mwp - this.allocatedMoves)));
            }
            this.budget.freeMoves -= mwp - this.allocatedMoves;
            if (this.budget.freeMoves < 0)
            {
                // Returns at once with freeMoves already lowered but allocatedMoves unchanged; the
                // capture check is skipped.
                return 2L;
            }
            this.allocatedMoves = mwp;
            scoreModified |= 4L;
        }
        if (cwp > this.allocatedCaptures)
        {
            if (TRACE)
            {
                ChessUtils.log(logger, LogLevel.INFO, "Setting freeCaptures: ({} -> {})", this.budget.freeCaptures, (this.budget.freeCaptures - (cwp - this.allocatedCaptures)));
            }
            
            // Same rule as for moves; flag 8 marks a capture change.
            this.budget.freeCaptures -= cwp - this.allocatedCaptures;
            if (this.budget.freeCaptures < 0)
            {
                return 2L;
            }
            this.allocatedCaptures = cwp;
            scoreModified |= 8L;
        }
        
        return scoreModified;
    }
    
    /**
     * Takes deltas and calls updateBudget first. Unlike updateFreeCounts, the allocation is raised
     * before the negative check. For example, with freeMoves 1 and dmp 2, freeMoves becomes -1 and
     * allocatedMoves rises by 2 before 2 is returned and the earlier flags are dropped.
     */
    protected final long applyDeltas(final int dmp, final int dcp, final SearchBuffer buffer, int scoreModified)
    {
        this.updateBudget(buffer);
        
        if (dmp > 0)
        {
            // The incoming int flags widen to long on return.
            scoreModified |= 4;
            
            this.budget.freeMoves -= dmp;
            if (TRACE)
            {
                ChessUtils.log(logger, LogLevel.INFO, "Modified freeM: {}->{}", this.budget.freeMoves + dmp, this.budget.freeMoves);
            }
            this.allocatedMoves += dmp;
            
            if (this.budget.freeMoves < 0)
            {
                return 2L;
            }
        }
        if (dcp > 0)
        {
            scoreModified |= 8;
            this.budget.freeCaptures -= dcp;
            if (TRACE)
            {
                ChessUtils.log(logger, LogLevel.INFO, "Modified freeC: {}->{}", this.budget.freeCaptures + dcp, this.budget.freeCaptures);
            }
            this.allocatedCaptures += dcp;
            if (this.budget.freeCaptures < 0)
            {
                return 2L;
            }
        }
        return scoreModified;
    }
    
    /**
     * Acts only for paths whose depth equals their rank. Let dx be the file distance from chain
     * head to tail. With costB 0, the move is accepted when freeCaptures is at most 1 or the rank
     * distance is 1, and only then does captureHandled become true. With another costB it is
     * accepted when the path is diagonal (rank distance equals dx).
     */
    protected final void recordCrossCapture(AbstractPath path, final SearchBuffer buffer)
    {
        boolean captureHandled = false;
        if (this.useAdvancedChecks && path.depth == path.rank)
        {
            
            final int sourceSquare = path.chain.head.value.square;
            final int destSquare   = path.chain.tail.value.square;
            final int dx           = Math.abs(Squares.files[sourceSquare] - Squares.files[destSquare]);

            final boolean handled;

            if (path.costB == 0)
            {
                handled = (this.budget.freeCaptures <= 1 || Math.abs(Squares.ranks[sourceSquare] - Squares.ranks[destSquare]) == 1);
                captureHandled = handled;
            }
            else
            {
                final int dy = Math.abs(Squares.ranks[sourceSquare] - Squares.ranks[destSquare]);
                handled = (dy == dx);
            }

            if (handled)
            {
                // Cost 1 for a one-file step, or a two-file step when no free moves remain;
                // otherwise 4. For example, b2 to c3 has dx 1 and cost 1.
                final int cost = (dx == 1 || (this.budget.freeMoves == 0 && dx == 2)) ? 1 : 4;

                // finish is called on the history before each point is added; every recorder here
                // does the same.
                buffer.finish(this.budget.history);

                this.budget.history.add(new FeaturePoint(this.id, path.depth, sourceSquare, destSquare, cost, 0L, 6));
            }
        }
        // The fallback can mark only when costB is 0, rank equals depth, and the check above did
        // not accept the path.
        if (!captureHandled && this.crossCaptureLevel == 1)
        {
            if (path.costB == 0 && path.rank == path.depth)
            {
                buffer.table.mark(path.depth);
            }
        }
    }
    
    /**
     * Adds a cost-1 point when costA is 1 and no free moves remain, or when costA is 0 and at most
     * one free move remains; only paths whose depth equals their rank qualify.
     */
    protected final void recordMoveCandidate(AbstractPath path, final SearchBuffer buffer)
    {
        if (this.useAdvancedChecks && path.depth == path.rank)
        {
            final int sourceIndex = path.chain.head.value.square;
            final int destIndex   = path.chain.tail.value.square;
            if (path.costA == 1 && this.budget.freeMoves == 0)
            {
                buffer.finish(this.budget.history);
                this.budget.history.add(new FeaturePoint(this.id, path.depth, sourceIndex, destIndex, 1, 0L, PssOps.lengthsA[path.depth]));
            }
            else if (path.costA == 0 && this.budget.freeMoves <= 1)
            {
                buffer.finish(this.budget.history);
                this.budget.history.add(new FeaturePoint(this.id, path.depth, sourceIndex, destIndex, 1, 0L, PssOps.lengthsA[path.depth]));
            }
        }
    }
    
    /**
     * Looks only at the last hop, from the node before the tail to the tail, so the chain needs at
     * least two nodes. It marks the depth when the shape's position[3] table gives a distance of
     * at most 2 between two different squares.
     */
    protected final void recordCheckCandidate(AbstractPath path, final SearchBuffer buffer)
    {
        if (this.crossCaptureLevel == 2 && (path.depth == 2 || path.depth == 3))
        {
            final PieceAttacks attacks = shape.position[3];
            final int sourceIndex = path.chain.tail.getPrev().value.square;
            final int destIndex = path.chain.tail.value.square;
            
            if (attacks.distance[sourceIndex][destIndex] <= 2 && sourceIndex != destIndex)
            {
                buffer.table.mark(path.depth);
            }
        }
    }
    
    /**
     * Only assigned indices below 8 that isCapturing accepts are considered. Each point records
     * the index, not path.depth, and uses the chain's head and tail squares.
     */
    public final void addCandidates(final SearchBuffer buffer, final int mode)
    {
        if (!this.useAdvancedChecks) return;
        
        for (int x = 0; x < this.assignedIndices.length; x++)
        {
            final int index = this.assignedIndices[x];
            if (index < 8 && isCapturing(index))
            {
                final AbstractPath path = this.budget.board.paths[this.id][index];
                
                // Applies with no free moves (for bidType 4 only when mode is above 1), or with
                // bidType 4 and exactly one free move. For example, bidType 4, mode 1 and
                // freeMoves 0 fails both sides.
                if ((this.budget.freeMoves == 0 && (this.bidType != 4 || mode > 1)) || (this.bidType == 4 && this.budget.freeMoves == 1))
                {
                    if (path.depth == path.rank && path.tag == -1)
                    {
                        if (path.costA == 1)
                        {
                            if (path.complete)
                            {
                                buffer.finish(this.budget.history);
                                this.budget.history.add(new FeaturePoint(this.id, index, path.chain.head.value.square, path.chain.tail.value.square, 1, 0L, PssOps.lengthsA[index]));
                            }
                        }
                    }
                }
                
                // Requires mode of at least 2 and a capturing pair with the index's start square.
                // Because this block needs costA 0 and the one above needs costA 1, an index adds
                // at most one point per call.
                if (mode >= 2 && (isCapturingPair(index, StartPosition.squareTable[this.id][index])))
                {
                    if (path.depth == path.rank && path.tag == -1)
                    {
                        if (path.costA == 0)
                        {
                            buffer.finish(this.budget.history);
                            this.budget.history.add(new FeaturePoint(this.id, index, path.chain.head.value.square, path.chain.tail.value.square, 1, 0L, PssOps.lengthsA[index]));
                        }
                    }
                }
                
            }
        }
    }
    
    /**
     * Overwrites the allocation and every pass's costs by position. The getters bind the default
     * arrays, so peek later returns them, and they must hold at least passes.length entries.
     */
    public void saveTo(final BackFilters back)
    {
        back.allocatedMWP = this.allocatedMoves;
        back.allocatedCWP = this.allocatedCaptures;
        
        final int[] moveIdx = back.getMoveIndices();
        final int[] captureIdx = back.getCaptureIndices();
        for (int i = 0; i < super.passes.length; i++)
        {
            final PathState pass = ((PathState[]) super.passes)[i];
            moveIdx[i] = pass.moveCost;
            captureIdx[i] = pass.captureCost;
        }
    }

    /**
     * -1 in any field means nothing was recorded there, so only recorded values are restored. Slot
     * i goes back to passes[i], matching PathState.pathIndex.
     */
    public void restoreFrom(final BackFilters back)
    {
        // Restore MWP / CWP
        if (back.allocatedMWP != -1) this.allocatedMoves = back.allocatedMWP;
        if (back.allocatedCWP != -1) this.allocatedCaptures = back.allocatedCWP;

        // Restore move map
        final int[] moveIndexCopy = back.peekMoveIndices();

        // Restore capture map
        final int[] captureIndexCopy = back.peekCaptureIndices();

        // When only one of the arrays is bound, just that one is restored before returning; when
        // neither is bound, only the allocation is restored.
        if (moveIndexCopy == null || captureIndexCopy == null)
        {
            if (moveIndexCopy != null)
            {
                for (int i = 0; i < super.passes.length; i++)
                {
                    if (moveIndexCopy[i] != -1)
                    {
                        ((PathState[]) super.passes)[i].moveCost = moveIndexCopy[i];
                    }
                }
            }
            else if (captureIndexCopy != null)
            {
                for (int i = 0; i < super.passes.length; i++)
                {
                    if (captureIndexCopy[i] != -1)
                    {
                        ((PathState[]) super.passes)[i].captureCost = captureIndexCopy[i];
                    }
                }
            }

            return;
        }

        // Both arrays are bound here, for example after PathState.updateCosts, which binds both at
        // once.
        for (int i = 0; i < super.passes.length; i++)
        {
            if (moveIndexCopy[i] != -1)
            {
                ((PathState[]) super.passes)[i].moveCost = moveIndexCopy[i];
            }
            if (captureIndexCopy[i] != -1)
            {
                ((PathState[]) super.passes)[i].captureCost = captureIndexCopy[i];
            }
        }
    }

    /**
     * Copies everything without checking for -1 or null. It expects a BackFilters filled by
     * saveTo, since after reset the peeked arrays are null.
     */
    public void copyFrom(final BackFilters back)
    {
        // Restore MWP / CWP
        this.allocatedMoves = back.allocatedMWP;
        this.allocatedCaptures = back.allocatedCWP;

        // Restore move map
        final int[] moveIndexCopy = back.peekMoveIndices();

        // Restore capture map
        final int[] captureIndexCopy = back.peekCaptureIndices();

        for (int i = 0; i < super.passes.length; i++)
        {
            ((PathState[]) super.passes)[i].moveCost = moveIndexCopy[i];
            ((PathState[]) super.passes)[i].captureCost = captureIndexCopy[i];
        }
    }
    
    /**
     * The header uses the bid type's name; an empty symbols array prints only the header and "E".
     */
    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder();
        b.append("P [").append(Geometry.names[this.bidType]).append("]\n");
        if (super.symbols.length == 0)
        {
            b.append("  E\n");
            return b.toString();
            
        }
        b.append("EPS: {").append(Squares.format(super.symbols)).append("}\n");
        
        // Smallest pass costs
        int mcC = Integer.MAX_VALUE;
        // Minimum mainCount and sideCount over all passes.
        int mcP = Integer.MAX_VALUE;
        for (final Pass pass : super.passes)
        {
            if (mcC > pass.mainCount)
            {
                mcC = pass.mainCount;
            }
            if (mcP > pass.sideCount)
            {
                mcP = pass.sideCount;
            }
        }
        // Prints the allocation, then its slack above the cheapest pass. For example,
        // allocatedMoves 6 with a smallest mainCount of 4 prints +{2, …}.
        b.append("allMCWPaths: {").append(this.allocatedMoves).append(", ").append(this.allocatedCaptures).append("}.  ")
         .append("+{").append(this.allocatedMoves - mcC).append(", ").append(this.allocatedCaptures - mcP).append("}\n");
        
        // The path list appears only after assignedIndices has been set.
        if (this.assignedIndices != null)
        {
            b.append("Allass mt: {");
            for (int i = 0; i < this.assignedIndices.length; i++)
            {
                if (i > 0)
                {
                    b.append(", ");
                }
                b.append(PieceTable.pieces[this.id][this.assignedIndices[i]].formatFlag(true));
            }
            b.append("}\n");
            b.append("p:\n");
            for (final int i2 : this.assignedIndices)
            {
                final AbstractPath path = this.budget.board.paths[this.id][i2];
                b.append("  ").append(path).append("\n");
            }
        }
        
        return b.toString();
    }
    
    /**
     * Covers the same fields that equals compares, on top of the base hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + this.combinedFlags;
        result = prime * result + Arrays.hashCode(this.captureMasks);
        result = prime * result + Arrays.hashCode(this.assignedIndices);
        result = prime * result + this.allocatedCaptures;
        result = prime * result + this.allocatedMoves;
        return result;
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Requires the exact same class, then base fields through sameFields, then this class's
        // fields.
        if (this.getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.sameFields(obj))
        {
            return false;
        }
        final SearchNode other = (SearchNode) obj;
        if (this.combinedFlags != other.combinedFlags)
        {
            return false;
        }
        if (!Arrays.equals(this.captureMasks, other.captureMasks))
        {
            return false;
        }
        if (!Arrays.equals(this.assignedIndices, other.assignedIndices))
        {
            return false;
        }
        if (this.allocatedCaptures != other.allocatedCaptures)
        {
            return false;
        }
        if (this.allocatedMoves != other.allocatedMoves)
        {
            return false;
        }
        return true;
    }
    
}
