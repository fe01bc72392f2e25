/*
 * Merges, for one side, each man's strategy path into that man's enforced path in a NodeGrid,
 * checks that the two agree, and transfers capture and promotion data. mergeEnforcedPaths walks
 * the 16 man slots of the side's PpmContext. For each strategy path present, it validates flags,
 * hints and last squares and combines the two rule indexes through Encoding.table. It then either
 * updates the other side's capturing path or records a pending promotion choice on the Position.
 * Captures are copied onto the enforced path by propagateCaptures, or for fixed pieces by matching
 * squares in order, and markCaptureVictim makes each captured man's enforced path end on its
 * capture square. All changes are made in place on the grid's nodes, and any inconsistency throws
 * IllegalStateException, leaving the changes already made in place.
 */
package ch.alnono.search.state.condition;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.lists.Link;
import ch.alnono.pss.state.PathStep;
import ch.alnono.engine.seek.solver.grid.NodeGrid;
import ch.alnono.search.node.CapturePathState;
import ch.alnono.search.node.Node;
import ch.alnono.pending.VmtInfo;
import ch.alnono.chess.state.Position;

public final class PathMerger{

    /**
     * One PpmContext per side index; a null entry means that side has no strategy paths, and
     * mergeEnforcedPaths returns 0 for it.
     */
    private final PpmContext[] seekParts;
    private final PositionAnalyzer board;
    /**
     * Enforced paths indexed by side, then by man slot; a merge writes into the merged side's
     * nodes and, for captures, into the other side's nodes.
     */
    private final NodeGrid enforcedPaths;

    public PathMerger(PpmContext[] seekParts, PositionAnalyzer board, NodeGrid enforcedPaths){
        this.seekParts = seekParts;
        this.board = board;
        this.enforcedPaths = enforcedPaths;
    }

    /**
     * Merge the strategy paths of one side into the enforced paths of that side and transfer the capture and
     * promotion information to the paths involved.
     * @param idx index of side whose strategy paths are merged
     * @param position position receiving pending promotion choices
     * @return bit mask of the man types captured along the merged strategy paths
     */
    public final int mergeEnforcedPaths(int idx, Position position) {
        // Returned as it stands: 0 when the side has no context or when no step of any strategy
        // path records a captured man type.
        int withPendingVariantUsl = 0;

        if(seekParts[idx] == null){
            return 0;
        }

        // Side index read from Indexes.squareIndex; it selects the paths of the hinted capturing
        // man and of the captured men below.
        int oppositeIdx = Indexes.squareIndex[idx];

        // Man slots 0 to 15 inclusive; empty slots are skipped and leave their enforced path
        // untouched.
        for (int mansIdx = 0; mansIdx <= 15; mansIdx++){
            Node strategyPath;
            if ((strategyPath=seekParts[idx].slots[mansIdx]) != null) {

                Node strategy = strategyPath;

                //Collect the man types captured along the strategy path
                int bb = 0;
                // Every link is scanned, the head included; a step with vMt 3 and another with vMt
                // 5 give bb = 8 | 32 = 40.
                for (Link l = strategy.chain.head; l!=null; l=l.next()){
                    if(((PathStep) l.value).vMt >= 0){
                        bb |= 1 << ((PathStep) l.value).vMt;
                    }
                }
                withPendingVariantUsl |= bb;


                //Where a strategy path exists, the enforced must logically be similar
                Node enforcedPath = enforcedPaths.nodes[idx][mansIdx];
                Node enforced = enforcedPath;
                // A closed enforced path can only merge with a closed strategy path; the reverse
                // combination passes and later takes over the strategy's closed flag.
                if(enforced.closed && !strategy.closed){
                    throw new IllegalStateException("Enforced path has wrong immobile state: "+strategy);
                }
                // When both paths are flagged, their last squares must already agree; the
                // comparison is repeated after the rule step below.
                if(enforced.flagged && strategy.flagged && ((PathStep) enforced.chain.tail.value).sequence!=((PathStep) strategy.chain.tail.value).sequence){
                    throw new IllegalStateException("Both enforced and strategyPath are not reachedFinalSquare but " +
                            "have different last squares: "+enforced+", "+strategy);
                }

                // The value -1 must match on both paths: -1 against -2 or any non-negative hint
                // throws in either direction, while other negative values are not compared here.
                if ((enforced.hint  == -2
                        || enforced.hint  >= 0)
                        && strategy.hint == -1) {
                    throw new IllegalStateException("Enforced path has wrong capturedByManType state: " + strategy);
                }

                if ((strategy.hint  == -2
                        || strategy.hint  >= 0)
                        && enforced.hint  == -1) {
                    throw new IllegalStateException("Enforced path has wrong capturedByManType state: " + strategy);
                }

                int resultingRuleInex;
                // Encoding.table combines the two rule indexes into one; -3 marks a pair that
                // cannot be combined, and any other value becomes the enforced path's rule.
                if((resultingRuleInex =Encoding.table[enforcedPath.ruleIndex][strategyPath.ruleIndex]) == -3){
                    throw new IllegalStateException("Incompatible superManType combination for enforced path and real path: "
                            +strategyPath+". "+enforcedPath);
                }


                //pass the manType that captured this one
                enforcedPath.hint = strategyPath.hint;
                // Last square of the strategy path, where the capture by the hinted man or the
                // promotion choice is placed.
                int reachedFinalSquare = ((PathStep) strategyPath.chain.tail.value).sequence;
                //Transmit info if a new manType is used for promotion choice or capture choice if not already done
                if(enforcedPath.hint>=0){
                    // For a non-negative hint, the other side's enforced path in slot hint must
                    // reach reachedFinalSquare and record mansIdx there as the man type it
                    // captures.
                    Node victim = enforcedPaths.nodes[oppositeIdx][enforcedPath.hint];
                    // Its tail step may already name a captured man type only if it is this one,
                    // so a tail capture is never overwritten with another man.
                    if(((PathStep) victim.chain.tail.value).vMt>=0 && ((PathStep) victim.chain.tail.value).vMt!=mansIdx){
                        throw new IllegalStateException("Not allowed to define more than one capture by a mantype for the moment (unsupported): "
                                +victim+". Additional capture of mt: "+strategyPath.hint);
                    }
                    if(victim.closed){
                        throw new IllegalStateException("Immobile manType may not capture: "+victim);
                    }
                    Link l;
                    // The search starts after the head, so the first square is never matched; l
                    // ends on the first link with the capture square, or null if there is none.
                    for (l = victim.chain.head; (l=l.next())!=null && ((PathStep) l.value).sequence!=reachedFinalSquare;){
                    }
                    if(l==null){
                        // A flagged path gets the step through addLinkAtEnd after its tail, an
                        // unflagged one through newLinkDefault; both then recompute costs and
                        // reject a path with cost 62 or more or extraCost 16 or more.
                        if(victim.flagged){
                            victim.addLinkAtEnd(victim.chain.tail, reachedFinalSquare, mansIdx,0,0);
                            victim.cost = victim.minCost();
                            victim.extraCost = victim.maxCost();
                            if(victim.cost>=62 || victim.extraCost>= 16){
                                throw new IllegalStateException("Invalid path enforced, not enough moves/captures: "+victim);
                            }

                        }else{
                            victim.newLinkDefault(reachedFinalSquare, mansIdx,0,0);
                            victim.cost = victim.minCost();
                            victim.extraCost = victim.maxCost();
                            if(victim.cost>=62 || victim.extraCost>= 16){
                                throw new IllegalStateException("Invalid path enforced, not enough moves/captures: "+victim);
                            }
                        }
                    }else{
                        // The square is already on the path: a different captured man there or a
                        // vMt of -1 throws; otherwise mansIdx is written in and only extraCost is
                        // recomputed.
                        if(((PathStep) l.value).vMt >= 0  && ((PathStep) l.value).vMt != mansIdx){
                            throw new IllegalStateException("Capturer already has other victim on capturing square: "
                                    +victim+". square: "+reachedFinalSquare);
                        }
                        if(((PathStep) l.value).vMt == -1){
                            throw new IllegalStateException("Capturer may not capture on square: "
                                    +victim+". square: "+reachedFinalSquare);
                        }
                        ((PathStep) l.value).vMt = mansIdx;
                        victim.extraCost = victim.maxCost();
                    }

                    //Transmit info about promotion choice
                }else if(enforcedPath.hint==-2){
                    // Hint -2: a flagged strategy path fills the next entry of
                    // position.pendingVmtl with this man and its final square, while an unflagged
                    // one only queues the man index in pendingVmtUsl.
                    if(strategyPath.flagged){
                        Link l;
                        l = position.pendingVmtl.next();
                        ((VmtInfo) l.value).mtIndex = mansIdx;
                        ((VmtInfo) l.value).stateCode = reachedFinalSquare;
                    }else{
                        position.pendingVmtUsl.add(mansIdx);
                    }
                }

                // If the combined rule differs and the enforced path already ends on that rule's
                // lastSquare, the rule is swapped in and the tail step gets sign 2; otherwise the
                // path goes through prepare with the new rule.
                int seekPartBestRule = NameTable.entries[idx][resultingRuleInex].lastSquare;
                if(enforcedPath.ruleIndex!=resultingRuleInex){
                    if(((PathStep) enforcedPath.chain.tail.value).sequence==seekPartBestRule){
                        enforcedPath.ruleIndex=resultingRuleInex;
                        ((PathStep) enforced.chain.tail.value).sign = 2;
                    }else{
                        enforcedPath.prepare(resultingRuleInex);
                    }
                }

                // Read after the rule step, so the comparison sees the enforced tail as it now
                // stands.
                int strategySquare = ((PathStep) strategyPath.chain.tail.value).sequence;
                int enforcedSquare = ((PathStep) enforcedPath.chain.tail.value).sequence;
                if(enforcedPath.flagged && strategyPath.flagged && strategySquare != enforcedSquare){
                    throw new IllegalStateException("Incompatible enforcedPath/strategyPath last square: "+strategyPath+". "+enforcedPath);
                }

                //Capture paths carry labels from 8 upwards
                if(strategyPath.label<8){
                    propagateCaptures(oppositeIdx, strategyPath, enforcedPath);
                }
                else{
                    PositionKey key;
                    CapturePathState captureStrategy = (CapturePathState)strategyPath;
                    CapturePathState captureEnforced = (CapturePathState)enforcedPath;
                    // For a label with a fixed piece, each strategy step after the head must match
                    // an enforced step in the same order, searching only forward, and only vMt is
                    // copied; strategy squares 10, 20 against enforced 10, 15, 20 match, while 20,
                    // 10 throws.
                    if((key=board.sides[Indexes.squareIndex[oppositeIdx]].fixedPieces[captureStrategy.label])!=null){
                        Link newEnforced=captureStrategy.chain.head.next();
                        for (Link oldEnforced=captureEnforced.chain.head.next(); newEnforced!= null; newEnforced = newEnforced.next()){
                            while (oldEnforced != null && ((PathStep) oldEnforced.value).sequence != ((PathStep) newEnforced.value).sequence){
                                oldEnforced = oldEnforced.next();
                            }
                            if(oldEnforced== null || ((PathStep) oldEnforced.value).sequence != ((PathStep) newEnforced.value).sequence){
                                throw new IllegalStateException("Incompatible captures: "+captureStrategy+". "+captureEnforced);
                            }
                            ((PathStep) oldEnforced.value).vMt = ((PathStep) newEnforced.value).vMt;
                            markCaptureVictim(oppositeIdx, captureStrategy, ((PathStep) oldEnforced.value).vMt, ((PathStep) newEnforced.value).sequence);
                        }
                    } else {
                        propagateCaptures(oppositeIdx, captureStrategy, captureEnforced);
                    }
                }

                //Recompute costs of the merged enforced path
                enforcedPath.cost = enforcedPath.minCost();
                // Costs are recomputed after all insertions, then flagged and closed are taken
                // from the strategy path.
                enforcedPath.extraCost = enforcedPath.maxCost();
                enforcedPath.flagged = strategy.flagged;
                enforcedPath.closed = strategy.closed;
            }
        }

        return withPendingVariantUsl;

    }

    /**
     * Copy the captures of the strategy path onto the enforced path and mark the captured victims.
     * @param idx index of the victims' side
     * @param strategyPath path to take the captures from
     * @param enforcedPath enforced path where the captures are added
     */
    private void propagateCaptures(int idx, Node strategyPath, Node enforcedPath){
        int c;
        // The strategy head is skipped; oldEnforced is the insertion cursor, starting at the
        // enforced head so the first new step goes right after it.
        Link newEnforced = strategyPath.chain.head.next();
        Link oldEnforced = enforcedPath.chain.head;
        // Computed before any insertion: true only for a flagged path of a single square.
        boolean cancelPreFlag = enforcedPath.chain.size()==1 && enforcedPath.flagged;
        // All strategy steps but the last: a sign-2 step writes its captured type onto the
        // enforced tail and moves the cursor there, and any other step is inserted after the
        // cursor, which then moves to it, keeping strategy order.
        for (; newEnforced!=null && newEnforced.next() != null; newEnforced = newEnforced.next()){
            c = ((PathStep) newEnforced.value).vMt;
            if(((PathStep) newEnforced.value).sign==2){
                ((PathStep) enforcedPath.chain.tail.value).vMt = c;
                oldEnforced = enforcedPath.chain.tail;
            }else{
                oldEnforced = enforcedPath.addLinkWithValue(oldEnforced, ((PathStep) newEnforced.value).sequence, c, 0, 0, ((PathStep) newEnforced.value).sign);
            }
            // Each step's capture also updates the captured man's path; a negative c is ignored
            // there.
            markCaptureVictim(idx, strategyPath, c, ((PathStep) newEnforced.value).sequence);
        }
        // The last step merges into the enforced tail when both end on the same square, for
        // example 36, instead of adding a second step for that square; a strategy path of only its
        // head adds nothing.
        if(newEnforced != null && newEnforced.next() == null){
            //transfer last capture
            c = ((PathStep) newEnforced.value).vMt;
            if(((PathStep) newEnforced.value).sequence == ((PathStep) enforcedPath.chain.tail.value).sequence){
                ((PathStep) enforcedPath.chain.tail.value).vMt = c;
            }
            else{
                enforcedPath.addLinkWithValue(oldEnforced, ((PathStep) newEnforced.value).sequence, c, 0, 0, ((PathStep) newEnforced.value).sign);
            }
            markCaptureVictim(idx, strategyPath, c, ((PathStep) newEnforced.value).sequence);
        }

        //A flagged single-square path that got extended returns to its first square
        if(cancelPreFlag && ((PathStep) enforcedPath.chain.tail.value).sequence != ((PathStep) enforcedPath.chain.head.value).sequence){
            // The return step carries vMt -3, the same value markCaptureVictim gives to steps it
            // appends.
            enforcedPath.newLinkDefault(((PathStep) enforcedPath.chain.head.value).sequence, -3, 0, 0);
        }
    }

    /**
     * Let the enforced path of the captured man type end on the capture square and record its capturer.
     */
    private void markCaptureVictim(int idx, Node capturer, int c, int square){
        // A negative c means the step captures nothing, so no path changes.
        if(c>=0){
            Node victim = enforcedPaths.nodes[idx][c];
            // The captured man's hint must not be -1 and, if it already holds a label, that label
            // must be this capturer's; -2 and other negative values pass.
            if(victim.hint == -1 || victim.hint >= 0 && victim.hint != capturer.label){
                throw new IllegalStateException("Incompatible captures: "+capturer+". "+victim);
            }
            // A victim already ending on the square is left as it is; a flagged one ending
            // elsewhere throws, and an unflagged one gets the square appended and is held to the
            // same 62 and 16 cost limits.
            if(((PathStep) victim.chain.tail.value).sequence != square){
                if(victim.flagged){
                    throw new IllegalStateException("Victimpath may not end at capture square: "+victim+". Capturing path: "+capturer);
                }
                victim.newLinkDefault(square, -3, 0, 0);
                victim.cost = victim.minCost();
                victim.extraCost = victim.maxCost();
                if(victim.cost>=62 || victim.extraCost>= 16){
                    throw new IllegalStateException("Victimpath may not end at capture square: "+victim+". Capturing path: "+capturer);
                }
            }
            // The victim ends flagged, with its hint set to the capturer's label, so a later
            // capture by another label fails the check above.
            victim.flagged = true;
            victim.hint = capturer.label;
        }
    }
}
