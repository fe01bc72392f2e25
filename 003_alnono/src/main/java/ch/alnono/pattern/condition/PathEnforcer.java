/*
 * Applies fixed per-piece path patterns to the strategy board's paths and returns a mask of the
 * victims those patterns capture. For one piece index, enforce walks slots 0 to 15 of its
 * PpmPattern. For each filled slot it checks the pattern path against the board path in the same
 * slot, copies the capture tag, makes the capturer pass the capture square, merges the rank and
 * steps, and then recomputes costs. mergePaths copies pattern steps onto a board path, and
 * markCapture, called for each copied step, makes the victim path end on the capture square. Board
 * paths are edited in place, and any conflict throws IllegalStateException, which leaves edits
 * from earlier slots in place.
 */
package ch.alnono.pattern.condition;

import ch.alnono.chess.moves.PlacementRef;
import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.board.Board;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.search.strategy.paths.cache.SetPath;
import ch.alnono.pending.PendingState;
import ch.alnono.pending.VmtInfo;
import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * Enforces the paths of a pattern on the paths of the strategy board.
 */
public class PathEnforcer
{
    /**
     * Keeps three references: the pattern array indexed by piece index, the analysis whose
     * per-side placements decide how paths in slot 8 and up are merged, and the board whose paths
     * this class edits.
     */
    public PathEnforcer(PpmPattern[] aPatterns, StrategyAnalysis aBoard, Board aStrategy)
    {
        paths = aPatterns;
        board = aBoard;
        strategy = aStrategy;
    }

    /**
     * Returns a bit mask of the victim indices named by capture nodes of the enforced paths, or 0
     * when the piece has no pattern. The board paths are updated as a side effect.
     */
    public final int enforce(int manType, PendingState pending)
    {
        if (paths[manType] == null)
            return 0;

        // Collects 1 << vMt for every capture node across all slots; for example, victims 3 and 9
        // give 8 | 512 = 520.
        int allowedVmtil = 0;
        int side = BoardConstants.sideOf[manType];

        for (int depth = 0; depth <= 15; depth++)
        {
            AbstractPath enforcedPath;
            if ((enforcedPath = paths[manType].squares[depth]) != null)
            {
                // Collect the captured manTypes of the enforced path
                int mask = 0;
                // The walk starts at the chain head, so a capture on the start node also counts;
                // negative vMt values are skipped.
                for (ch.alnono.commons.indexed.Node where = enforcedPath.chain.head; where != null; where = where.getNext())
                    if (((PssNode) where.value).vMt >= 0)
                        mask |= 1 << ((PssNode) where.value).vMt;

                allowedVmtil |= mask;

                // This is the board path for the same piece index and slot, and it is edited in
                // place below; a null here would throw NullPointerException in the checks that
                // follow.
                AbstractPath strategyPath = strategy.squares[manType][depth];

                // Consistency checks
                if (strategyPath.finished && (!enforcedPath.finished))
                    throw new IllegalStateException("Enforced path has wrong immobile state: " + enforcedPath);

                // Last squares must agree only when both paths are complete; an incomplete path on
                // either side is not checked here.
                if (strategyPath.complete && (enforcedPath.complete)
                        && (((PssNode) strategyPath.chain.tail.value).square
                        != ((PssNode) enforcedPath.chain.tail.value).square))
                    throw new IllegalStateException("Both enforced and strategyPath are not reachedFinalSquare but have different last squares: " + strategyPath + ", " + enforcedPath);

                // Tags -2 and >= 0 form one group and -1 forms the other, and a pair split across
                // the groups is rejected in either direction; for example, board tag 5 with
                // pattern tag -1 throws.
                if (((strategyPath.tag == -2) || (strategyPath.tag >= 0)) && (enforcedPath.tag == -1))
                    throw new IllegalStateException("Enforced path has wrong capturedByManType state: " + enforcedPath);

                if (((enforcedPath.tag == -2) || (enforcedPath.tag >= 0)) && (strategyPath.tag == -1))
                    throw new IllegalStateException("Enforced path has wrong capturedByManType state: " + enforcedPath);

                // Merge manType if necessary by calculating a superManType
                int adjacency;
                // Symbol.adjacency gives the merged rank for the two ranks, or -3 when they cannot
                // be combined.
                if ((adjacency = Symbol.adjacency[strategyPath.rank][enforcedPath.rank]) == -3)
                    throw new IllegalStateException("Incompatible superManType combination for enforced path and real path: " + enforcedPath + ". " + strategyPath);

                // The pattern's tag replaces the board's; the checks above reject any change
                // between -1 and the other group.
                strategyPath.tag = enforcedPath.tag;

                int enforcedPathEnd = ((PssNode) enforcedPath.chain.tail.value).square;
                // A tag >= 0 is the slot of the capturer, whose board path is
                // strategy.squares[side][tag]. That path must reach the square where this path
                // ends, and the node on that square must name this slot.
                if (strategyPath.tag >= 0)
                {
                    AbstractPath capturingPath;
                    // The capturer's last node may carry no victim or this slot only; a different
                    // victim there is rejected.
                    if ((((PssNode) (capturingPath = strategy.squares[side][strategyPath.tag]).chain.tail.value).vMt >= 0) && (((PssNode) capturingPath.chain.tail.value).vMt != depth))
                        throw new IllegalStateException("Not allowed to define more than one capture by a mantype for the moment (unsupported): " + capturingPath + ". Additional capture of mt: " + enforcedPath.tag);

                    if (capturingPath.finished)
                        throw new IllegalStateException("Immobile manType may not capture: " + capturingPath);

                    ch.alnono.commons.indexed.Node capturingPathNode = capturingPath.chain.head;
                    // Searches the capturer's nodes after the head for the capture square and
                    // stops at the first match; null means the path does not pass it.
                    while (((capturingPathNode = capturingPathNode.getNext()) != null) && (((PssNode) capturingPathNode.value).square != enforcedPathEnd))
                        ;

                    if (capturingPathNode == null) // Capturing path does not pass the square
                    {
                        // A complete capturer gets the capture square pushed after its tail, while
                        // an incomplete one is extended with enterPlain. Both calls record this
                        // slot on the new step, and the recomputed costs must stay below 62 and
                        // 16.
                        if (capturingPath.complete)
                        {
                            capturingPath.pushStep(capturingPath.chain.tail, enforcedPathEnd, depth, 0, 0);
                            capturingPath.costA = capturingPath.computeCostA();
                            capturingPath.costB = capturingPath.computeHeight();

                            if ((capturingPath.costA >= 62) || (capturingPath.costB >= 16))
                                throw new IllegalStateException("Invalid path enforced, not enough moves/captures: " + capturingPath);
                        } else
                        {
                            capturingPath.enterPlain(enforcedPathEnd, depth, 0, 0);
                            capturingPath.costA = capturingPath.computeCostA();
                            capturingPath.costB = capturingPath.computeHeight();

                            if ((capturingPath.costA >= 62) || (capturingPath.costB >= 16))
                                throw new IllegalStateException("Invalid path enforced, not enough moves/captures: " + capturingPath);
                        }
                    } else // Capturing path passes the square
                    {
                        // On an existing node, a victim equal to this slot is kept and -1 forbids
                        // the capture. Any other negative value is replaced by this slot. Only the
                        // height is recomputed, since no step was added.
                        if (((PssNode) capturingPathNode.value).vMt >= 0)
                        {
                            if (((PssNode) capturingPathNode.value).vMt == depth)
                                ; // ok
                            else
                                throw new IllegalStateException("Capturer already has other victim on capturing square: " + capturingPath + ". square: " + enforcedPathEnd);
                        } else if (((PssNode) capturingPathNode.value).vMt == -1)
                            throw new IllegalStateException("Capturer may not capture on square: " + capturingPath + ". square: " + enforcedPathEnd);
                        else
                            ((PssNode) capturingPathNode.value).vMt = depth;

                        capturingPath.costB = capturingPath.computeHeight();
                    }
                } else if (strategyPath.tag == -2)
                {
                    if (enforcedPath.complete)
                    {
                        ch.alnono.commons.indexed.Node vmtNode;

                        vmtNode = pending.pendingVmtl.getNext();
                        ((VmtInfo) vmtNode.value).mtIndex = depth;
                        ((VmtInfo) vmtNode.value).stateCode = enforcedPathEnd;
                    } else
                    {
                        pending.vmtUsl.add(depth);
                    }
                }

                // The piece table entry for this piece and the merged rank supplies a square. When
                // the board path already ends there, the rank is switched in place and the tail's
                // sign goes from 1 to 2; otherwise resetRank is applied with the new rank.
                final int superRank = PieceTable.pieces[manType][adjacency].suffix;
                if (strategyPath.rank != adjacency)
                {
                    if (((PssNode) strategyPath.chain.tail.value).square == superRank)
                    {
                        strategyPath.rank = adjacency;

                        assert (((PssNode) strategyPath.chain.tail.value).sign == 1);
                        ((PssNode) strategyPath.chain.tail.value).sign = 2;
                    } else
                    {
                        strategyPath.resetRank(adjacency);
                    }
                }

                // Add captures from pattern to board

                AbstractPath target = strategyPath;
                AbstractPath source = enforcedPath;
                int pathSide = side;
                PathEnforcer enforcer = this;

                // The last-square check is repeated because the rank change above may have altered
                // the board path's tail.
                int di = ((PssNode) source.chain.tail.value).square;
                int dj = ((PssNode) target.chain.tail.value).square;
                if (target.complete && source.complete)
                    if (di != dj)
                        throw new IllegalStateException("Incompatible enforcedPath/strategyPath last square: " + source + ". " + target);

                // Pattern paths below slot 8 are merged step by step. Slots 8 and up are cast to
                // SetPath; when the analysis holds a placement for that slot on this side, only
                // their victims are copied onto matching board nodes, and otherwise they are
                // merged step by step as well.
                if (source.depth < 8)
                    enforcer.mergePaths(pathSide, source, target);
                else
                {
                    SetPath pathSet = (SetPath) source;
                    SetPath targetSet = (SetPath) target;
                    int placementSide = pathSide;
                    ch.alnono.commons.indexed.Node pathSetNode = pathSet.chain.head.getNext();
                    PlacementRef placement;
                    if ((placement = enforcer.board.sides[placementSide].placements[pathSet.depth]) != null)
                    {
                        assert (targetSet.rank <= 15);
                        assert (targetSet.complete);
                        assert (targetSet.tag == -1);
                        ch.alnono.commons.indexed.Node targetNode = targetSet.chain.head.getNext();
                        while (pathSetNode != null)
                        {
                            // The board cursor only moves forward, so pattern squares must appear
                            // on the board path in the same order; a square not found ahead
                            // throws.
                            while ((targetNode != null) && (((PssNode) targetNode.value).square != ((PssNode) pathSetNode.value).square))
                                targetNode = targetNode.getNext();

                            if ((targetNode == null) || (((PssNode) targetNode.value).square != ((PssNode) pathSetNode.value).square))
                                throw new IllegalStateException("Incompatible captures: " + pathSet + ". " + targetSet);

                            ((PssNode) targetNode.value).vMt = ((PssNode) pathSetNode.value).vMt;
                            enforcer.markCapture(pathSide, pathSet, ((PssNode) targetNode.value).vMt, ((PssNode) pathSetNode.value).square);
                            pathSetNode = pathSetNode.getNext();
                        }
                    } else
                        enforcer.mergePaths(pathSide, pathSet, targetSet);
                }

                // Recalculate costs
                strategyPath.costA = strategyPath.computeCostA();
                // Costs are recomputed after all edits, and then completeness and the finished
                // state are copied from the pattern, so both always end equal to the pattern's.
                strategyPath.costB = strategyPath.computeHeight();

                strategyPath.complete = enforcedPath.complete;
                strategyPath.finished = enforcedPath.finished;
            }
        }

        return allowedVmtil;
    }

    /**
     * Copies each pattern step after the head onto the board path, moving a cursor along the board
     * chain, and passes each step's victim to markCapture. The last step is handled separately so
     * that it can reuse the board path's existing tail.
     */
    private void mergePaths(int side, AbstractPath enforcedPath, AbstractPath strategyPath)
    {
        ch.alnono.commons.indexed.Node sourceNode = enforcedPath.chain.head.getNext();
        ch.alnono.commons.indexed.Node destinationNode = strategyPath.chain.head;

        // Evaluated before any step is added: when chain.isOpen() returns 1 and the path is
        // complete, the path is brought back to its start square at the end if the merge moved it
        // away.
        boolean immobileStateCleared = (strategyPath.chain.isOpen() == 1) && (strategyPath.complete);

        while ((sourceNode != null) && (sourceNode.getNext() != null))
        {
            int captureTag = ((PssNode) sourceNode.value).vMt;
            // A sign of 2 marks a step the board tail already holds, so only its victim is copied
            // and the cursor jumps to the tail.
            if (((PssNode) sourceNode.value).sign == 2)
            {
                // Add capture to the last node of the strategy path
                assert (((PssNode) strategyPath.chain.tail.value).square == ((PssNode) sourceNode.value).square);
                ((PssNode) strategyPath.chain.tail.value).vMt = captureTag;
                destinationNode = strategyPath.chain.tail;
            } else
                destinationNode = strategyPath.advance(destinationNode, ((PssNode) sourceNode.value).square, captureTag, 0, 0, ((PssNode) sourceNode.value).sign);

            markCapture(side, enforcedPath, captureTag, ((PssNode) sourceNode.value).square);
            sourceNode = sourceNode.getNext();
        }

        // The final pattern step reuses the board tail when it is on the same square; otherwise
        // advance is called from the cursor.
        if ((sourceNode != null) && (sourceNode.getNext() == null)) // Last node
        {
            int captureTag = ((PssNode) sourceNode.value).vMt;

            if (((PssNode) sourceNode.value).square == ((PssNode) strategyPath.chain.tail.value).square)
                ((PssNode) strategyPath.chain.tail.value).vMt = captureTag;
            else
                strategyPath.advance(destinationNode, ((PssNode) sourceNode.value).square, captureTag, 0, 0, ((PssNode) sourceNode.value).sign);

            markCapture(side, enforcedPath, captureTag, ((PssNode) sourceNode.value).square);
        }

        // Move back to the start square if the path has moved away from it
        if ((immobileStateCleared) && (((PssNode) strategyPath.chain.tail.value).square != ((PssNode) strategyPath.chain.head.value).square))
        {
            // The return step passes -3 in the position where the steps above pass their capture
            // tag, matching the steps that markCapture adds.
            strategyPath.enterPlain(((PssNode) strategyPath.chain.head.value).square, -3, 0, 0);
        }
    }

    /**
     * Only tags >= 0 name a victim; any other tag changes nothing. The victim path
     * strategy.squares[side][tag] must not have tag -1, and if its tag is >= 0 it must equal the
     * attacker's slot.
     */
    private void markCapture(int side, AbstractPath attackingPath, int tag, int square)
    {
        if (tag >= 0)
        {
            AbstractPath capturedPath;
            if (((capturedPath = strategy.squares[side][tag]).tag == -1) || (capturedPath.tag >= 0) && (capturedPath.tag != attackingPath.depth))
                throw new IllegalStateException("Incompatible captures: " + attackingPath + ". " + capturedPath);

            // If the victim already ends on the square, nothing is added. An incomplete victim is
            // extended to that square within the cost limits, and a complete victim ending
            // elsewhere is rejected.
            if (((PssNode) capturedPath.chain.tail.value).square == square)
            {
                // Victim already ends on the capture square
            } else if (!capturedPath.complete)
            {
                capturedPath.enterPlain(square, -3, 0, 0);
                capturedPath.costA = capturedPath.computeCostA();
                capturedPath.costB = capturedPath.computeHeight();

                if ((capturedPath.costA >= 62) || (capturedPath.costB >= 16))
                    throw new IllegalStateException("Victimpath may not end at capture square: " + capturedPath + ". Capturing path: " + attackingPath);
            } else
                throw new IllegalStateException("Victimpath may not end at capture square: " + capturedPath + ". Capturing path: " + attackingPath);

            // Afterwards the victim is complete and tagged with the attacker's slot, so a later
            // capture of it by a different slot fails the check above.
            capturedPath.complete = true;
            capturedPath.tag = attackingPath.depth;
        }
    }

    /**
     * Supplies the per-side placements that choose between step merging and victim copying for
     * slots 8 and up.
     */
    private final StrategyAnalysis board;
    /**
     * Holds the board paths indexed by piece index or side, then slot; every edit in this class
     * lands here.
     */
    private final Board strategy;

    /**
     * Holds one pattern per piece index; a null entry makes enforce return 0.
     */
    private final PpmPattern[] paths;
}
