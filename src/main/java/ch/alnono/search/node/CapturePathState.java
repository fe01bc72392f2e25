package ch.alnono.search.node;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.tables.sequence.Sequences;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pss.state.Chain;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.core.tree.state.SearchState;
import ch.alnono.search.pss.solver.visit.PssVisitor;

/**
 * A path node: chain holds PssState slots from head to tail, ruleIndex is its rank, and mask is
 * either a stamp (1 or 1 << 8) or a square range with flag bits 16, 24, 32 or 40 that visit reads.
 */
public final class CapturePathState extends Node
{    
    /**
     * copy passes this same reference on; only withTable gives a node a different one, and it may
     * be null.
     */
    private final ChessStateSet table;

    private CapturePathState(final int direction, final int label, final ChessStateSet table)
    {
        super(direction, label);

        this.table = table;
        
        // Depth must lie in 8..15. createCapture passes its rank here as the depth, so that rank
        // must also be 8..15.
        assert (8 <= label && label <= 15);
    }

    private CapturePathState(final int direction, final int label, final int rank, final int hint, final boolean closed,
                 final boolean flagged, final Chain chain, final int cost, final int extraCost, final ChessStateSet table)
    {
        // Unlike the three-argument constructor, this one asserts nothing about label; rank lands
        // in ruleIndex, as withTable and copy pass ruleIndex in this place.
        super(direction, label, rank, hint, closed, flagged, chain, cost, extraCost);
        
        this.table = table;
    }
    
    private PieceAttacks currentTable()
    {
        // Step-cost and distance lookups read analyzer slot 6. With no frame this returns null, so
        // a node made by createCapture cannot compute costs or be peeked.
        return (table == null)? null : table.analyzers[6];
    }
    
    public static CapturePathState create(final int direction, final int label, final ChessStateSet table)
    {
        return new CapturePathState(direction, label, table);
    }
    
    public static CapturePathState createWithBoard(final int direction, final int rank, final ChessStateSet table)
    {
        // A one-slot chain: the start square is both head and tail. The path is marked finished
        // and complete, with tag -1 and zero costs.
        final Chain chain = new Chain(1);
        // This slot is both head and tail, so a flagged path made here takes the single-slot
        // branch of prepare when it first moves to a front rank.
        final PssState node = (PssState) chain.append().value;
        
        // direction and rank both index Sequences.initial, so they must lie within its bounds.
        node.sequence = Sequences.initial[direction][rank];
        node.vMt = -1;
        node.sign = 0;
        // The rank is passed in the depth position too, so the constructor's 8..15 range applies
        // to it.
        return new CapturePathState(direction, rank, rank, -1, true, true, chain, 0, 0, table);
    }
    
    public static CapturePathState createCapture(final int direction, final int rank)
    {
        // withTable can later give such a node a frame while keeping all its other fields.
        return new CapturePathState(direction, rank, null);
    }

    /**
     * A node with every field of the given one (the chain shared) and the given tables, as
     * chess/notation/SanParser calls it.
     */
    public static CapturePathState withTable(final CapturePathState node, final ChessStateSet table)
    {
        // Because the chain is shared, prepare on either node changes the other's slots; copy
        // gives a separate chain. marked is not passed on here, unlike in copy.
        return new CapturePathState(node.direction, node.label, node.ruleIndex, node.hint, node.closed, node.flagged,
                node.chain, node.cost, node.extraCost, table);
    }

    /** Other names of addCounts and addLinkAtEnd, as the pawn capture search calls them. */
    public final void addCost(final int cost, final int extraCost)
    {
        addCounts(cost, extraCost);
    }

    public final Link insertAfter(final Link pre, final int sequence, final int node, final int cost, final int weight)
    {
        return addLinkAtEnd(pre, sequence, node, cost, weight);
    }

    @Override
    public final int maxCost()
    {
        // The upper bound reads the pathCost tables and minCost the distance tables, both at the
        // current ruleIndex.
        return countMarkedFor(ruleIndex);
    }
    
    @Override
    public final int countMarkedFor(final int rank)
    {
        // Ranks up to 23 sum every step. Ranks 290..329 cost nothing. All other ranks cost steps
        // up to the passing slot, plus one for each later qualifying slot.
        int dist = 0;
        int i;
        
        Link node = chain.head;
        // The table is read only when a step exists, so a one-slot chain gives 0 at every rank
        // even with a null table.
        final PieceAttacks table = currentTable();
        
        // sum the step costs along the whole chain
        
        if (rank <= 23)
        {
            // The assert covers every slot but the tail, so ranks up to 23 expect no passing slot
            // before the last slot.
            for (; node.getNext() != null; node = node.getNext())
            {
                assert (((PssState) node.value).sign == 0);
                
                // The target slot's vMt picks the table. A negative vMt other than -2 uses
                // pathCost; -2 or any non-negative value uses pathCostAlt.
                i = (((PssState) node.getNext().value).vMt != -2
                        && ((PssState) node.getNext().value).vMt < 0) ?
                        
                        table.pathCost[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence]
                                      :
                        table.pathCostAlt[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence];
                
                dist += i;
            }
            
            return dist;
        }
        else if (rank >= 290 && rank <= 329)
            return 0;
        
        // step costs up to the passing slot
        
        while (((PssState) node.value).sign != 2 && node.getNext() != null)
        {
            // Like costOf, this stops at the chain end if no slot with sign 2 exists (see
            // isSingleOpen), and then the counting loop adds nothing.
            i = (((PssState) node.getNext().value).vMt != -2
                  && ((PssState) node.getNext().value).vMt < 0) ?
                  
                  table.pathCost[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence]
                                :
                  table.pathCostAlt[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence];
                  
            dist += i;
            node = node.getNext();
        }
        
        // count the remaining slots with vMt of -2 or non-negative
        
        for (; node.getNext() != null; node = node.getNext())
        {
            // After the passing slot, each slot whose vMt is -2 or non-negative adds exactly 1,
            // whatever the squares. Example: vMt values -1, 0, -2 after the pass add 2.
            if (((PssState) node.getNext().value).vMt == -2 ||
                ((PssState) node.getNext().value).vMt >= 0)
                
                dist += 1;
        }
        
        return dist;
    }
    
    @Override
    public final int minCost()
    {
        return costOf(ruleIndex);
    }
    
    @Override
    public final int costOf(final int rank)
    {
        int dist = 0;
        int i;
        
        // Same rank split as computeCost, but using the distance tables. From the passing slot
        // onward, distances come from the analyzer chosen by Symbol.lengthsB[rank].
        Link node = chain.head;
        final PieceAttacks table = currentTable();
        
        // sum the distances along the whole chain
        
        if (rank <= 23)
        {
            for (; node.getNext() != null; node = node.getNext())
            {
                // The same vMt test as countMarkedFor: a negative vMt other than -2 reads
                // distance, anything else pawnDistance.
                i = (((PssState) node.getNext().value).vMt != -2 
                      && ((PssState) node.getNext().value).vMt < 0) ?
                      
                      table.distance[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence]
                                    :
                      table.pawnDistance[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence];
                
                dist += i;
            }
            
            return dist;
        }
        else if (rank >= 290 && rank <= 329)
            return 0;
        
        // distances up to the passing slot
        
        while (((PssState) node.value).sign != 2 && node.getNext() != null)
        {
            // Like computeCost, this stops at the chain end if no passing slot exists, and then
            // the analyzer loop adds nothing.
            i = (((PssState) node.getNext().value).vMt != -2
                  && ((PssState) node.getNext().value).vMt < 0) ?
                  
                  table.distance[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence]
                                :
                  table.pawnDistance[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence];
                  
            dist += i;
            node = node.getNext();
        }
        
        // remaining slots use the analyzer selected by the rank

        final PieceAttacks analyzer = this.table.analyzers[Symbol.lengthsB[rank]];

        // This loop ignores vMt: every step from the passing slot to the tail reads the chosen
        // analyzer's distance table.
        for (; node.getNext() != null; node = node.getNext())
        {
            // rank must index Symbol.lengthsB, and its entry must index analyzers.
            i = analyzer.distance[((PssState) node.value).sequence][((PssState) node.getNext().value).sequence];
            dist += i;
        }
        
        return dist;
    }

    @Override
    public final Link prepare(final int rank)
    {
        // For the same rank nothing changes, super.prepare is not called and null is returned.
        if (rank != this.ruleIndex)
        {
            // The "front" ranks are 34..289 and 330..393. Only those ranks carry a passing slot
            // (sign 2, vMt -3). Crossing into or out of that set inserts or removes one.
            final boolean front = (rank >= 34 && rank <= 289) || (rank >= 330 && rank <= 393);
            final boolean back = (this.ruleIndex >= 34 && this.ruleIndex <= 289) || (this.ruleIndex >= 330 && this.ruleIndex <= 393);
        
            if (front && !back)
            {
                Link node;
                Link next;

                // single-slot complete path: add a passing slot and a new head slot before it

                if (flagged && chain.head == chain.tail)
                {
                    // The passing slot goes on the suffix square of the piece entry. A new head on
                    // the entry's text square (the start square) comes before it, so the path
                    // grows from one slot to three.
                    node = chain.insertBefore(chain.tail);

                    ((PssState) node.value).sign = 2;
                    ((PssState) node.value).vMt = -3;
                    ((PssState) node.value).sequence = PieceTable.pieces[direction][rank].suffix;

                    // Inserted before node, not before the tail, so the order becomes new head,
                    // passing slot, original slot.
                    next = chain.insertBefore(node);

                    ((PssState) next.value).sign = 0;
                    ((PssState) next.value).vMt = -1;
                    ((PssState) next.value).sequence = PieceTable.pieces[direction][rank].text;
                }
                
                // add a passing slot before the tail (complete) or after it

                else
                {
                    // On a complete path the passing slot goes just before the tail, so the tail
                    // stays last. On an open path it becomes the new tail.
                    node = (flagged) ? chain.insertBefore(chain.tail) : chain.insertAfter(chain.tail);

                    ((PssState) node.value).sign = 2;
                    ((PssState) node.value).vMt = -3;
                    ((PssState) node.value).sequence = PieceTable.pieces[direction][rank].suffix;
                }
                
                // The rank must be updated before the assert, because isSingleOpen checks the new
                // rank.
                super.prepare(rank);
                assert (isSingleOpen());
                // Stamp 1 asks the next peek to recompute its marks, since the chain shape
                // changed.
                mask = 1;

                // Only this branch returns the inserted passing slot. Every other change of rank
                // returns null.
                return node;
            }
            else
            if (!front && back)
            {
                Link node;

                // complete path whose head and tail share a square around a single middle slot

                if (flagged && ((PssState) chain.head.value).sequence == ((PssState) chain.tail.value).sequence
                  && chain.head.getNext() == chain.tail.getPrev())
                {
                    chain.truncate(chain.head.getNext());
                    mask = 1;
                }
                
                // remove the first passing slot

                else
                {
                    // The search starts after the head, so a sign-2 head slot is never removed.
                    node = chain.head.getNext();

                    // Only the first sign-2 slot is removed. The stamp is reset only when one is
                    // found.
                    while (node != null)
                    {
                        if (((PssState) node.value).sign == 2)
                        {
                            node.remove();
                            mask = 1;
                            break;
                        }

                        node = node.getNext();
                    }
                }
                
                super.prepare(rank);
                assert (isSingleOpen());
            }
            else
                super.prepare(rank);
        }
        
        return null;
    }
    
    private boolean isSingleOpen()
    {
        // For front ranks there must be exactly one passing slot. Any other rank always passes.
        if ((ruleIndex >= 34 && ruleIndex <= 289) || (ruleIndex >= 330 && ruleIndex <= 393))
        {
            int count = 0;
            // Counting starts at the head, so a sign-2 head counts here although prepare's removal
            // search skips it.
            Link node = chain.head;
            
            while (node != null)
            {
                if (((PssState) node.value).sign == 2)
                    count++;
                
                node = node.getNext();
            }
            
            if (count == 1)
                return true;
            else
                return false;
        }
        else
            return true;
    }

    @Override
    public final long maskFor(final boolean tailLocked)
    {
        // Stamp 1 means the marks are stale. The value 1 << 8 means they were computed and nothing
        // was marked. evaluate must not be called in that state.
        if (mask == 1)
        {
            // A later setRange rebuilds mask from 0, so 1 << 8 survives only when no range is set.
            mask = 1 << 8;

            // The branches below read the predecessor of the tail or of the stop slot, which needs
            // at least two slots.
            if (closed || chain.tail.getPrev() == null)
                // do not expand closed or single-slot path

                ;
            else if (ruleIndex >= 290 && ruleIndex <= 329)

                // nothing is marked for this rank range

                ;
            else if (ruleIndex >= 34)
            {
                // At least one slot must lie in the side's zone or have sign 2, or the walk runs
                // past the tail.
                Link node = chain.head;
                PieceAttacks table;

                // advance to the first slot in the side's zone or to the passing slot

                while (Squares.zoneOf[((PssState) node.value).sequence]
                       != Layout.sideLayout[BoardConstants.sideByKind[direction]] &&
                       ((PssState) node.value).sign != 2)

                    node = node.getNext();

                // The zone walk stops at a side-zone slot or at the passing slot. That slot needs
                // a predecessor, so the head must be neither.
                if ((table = currentTable()).pathCost[((PssState) node.getPrev().value).sequence][((PssState) node.value).sequence] == 0)
                {
                    // When the stop slot is the passing slot, the range ends one step back from
                    // it: its square minus stepByKind for this kind.
                    int target = (((PssState) node.value).sign == 2) ? ((PssState) node.value).sequence - Layout.stepByKind[direction]
                                                                   : ((PssState) node.value).sequence;

                    // last8 is false here, so bit 40 is never set on this branch.
                    setRange((PssState) node.getPrev().value, target, false);
                    // Flag bits sit above the square bits that setRange writes. Setting one
                    // afterwards keeps the square range and records why it was marked.
                    mask |= 1L << 32;
                }

                // This runs only when the tail is not locked. The range then reaches the
                // shiftTable square on the same file as the predecessor.
                if (!tailLocked && ((PssState) node.value).sign == 2 && table.pathCost[((PssState) node.getPrev().value).sequence]
                  [((PssState) node.value).sequence] == 1)
                {
                    // The same pathCost entry cannot be both 0 and 1, so at most one of the two
                    // ranges is set per call.
                    int target = Squares.shiftTable[Layout.sideLayout[BoardConstants.sideByKind[direction]]]
                            [Squares.fileOf[((PssState) node.getPrev().value).sequence]];

                    setRange((PssState) node.getPrev().value, target, false);
                    mask |= 1L << 32;
                }
            }
            else if (((PssState) chain.tail.value).vMt == -1 || ((PssState) chain.tail.value).vMt == -3)
            {
                // Ranks below 34 reach here; the tail has a predecessor because single-slot paths
                // stopped at the first check.
                final int end = ((PssState) chain.tail.value).sequence;
                final PssState start = (PssState) chain.tail.getPrev().value;
                final PieceAttacks table;

                if ((table = currentTable()).pathCost[start.sequence][end] == 0)
                {
                    // the last step has no path cost

                    if (Squares.zoneOf[end] == Layout.sideLayout[BoardConstants.sideByKind[direction]])
                    {
                        // the last slot lies in the side's zone

                        setRange(start, end, true);
                        // The zone test comes first, so a path whose last slot is in the zone gets
                        // bit 24 even when complete, never bit 16.
                        mask |= 1L << 24;
                    }
                    else if (flagged)
                    {
                        // the path is complete

                        setRange(start, end, true);
                        // visit gives bit 16 its own hint-driven result, while bits 24 and 32
                        // always give 3.
                        mask |= 1L << 16;
                    }
                }
            }
        }
        
        return mask;
    }
    
    private void setRange(final PssState first, final int last, final boolean last8)
    {
        // Stamp is rebuilt from scratch: one bit per square over the inclusive range. Kind 0 runs
        // upward and other kinds run downward. Example: first 10, last 26 sets bits 10 through 26.
        mask = 0;

        if (direction == 0)
        {
            // The inequality is strict, so a range of one square fails the assert in either
            // direction.
            assert (first.sequence < last);
            
            // Squares must be 0..63 so each shift lands on its own bit.
            for (int i = first.sequence; i <= last; i++)
                mask |= 1L << i;
        }
        else
        {
            assert (last < first.sequence);
            
            for (int i = last; i <= first.sequence; i++)
                mask |= 1L << i;
        }
        
        // Bit 40 is added only on request, and only when the first slot's vMt equals group8 for
        // its file.
        if (last8 && first.vMt == ch.alnono.commons.moves.Symbol.group8[Squares.fileOf[first.sequence]])
            mask |= 1L << 40;
    }

    @Override
    public final int visit(final PssVisitor visitor, final int front, final int back)
    {
        assert (mask != (1L << 8));
        // The visitor must be a SearchState, or the cast throws ClassCastException.
        final SearchState board = (SearchState) visitor;
        
        Node way;
        Node root;

        // Bit 16 is set by peek only for complete paths whose last step has no path cost. Results
        // range from 1 to 3 and depend on the linked path found through tag.
        if ((mask & (1 << 16)) != 0)
        {
            // At each level a hint of -1 gives 3 and -2 or -3 give 1; any other hint indexes a
            // squares table.
            switch (hint)
            {
                case -1:
                    return 3;

                case -3:
                case -2:
                    return 1;

                default:
                    // The tag indexes the other side's squares table. Its linked path is followed
                    // one more step back to this kind's side through way.tag.
                    way = board.squares[BoardConstants.sideByKind[direction]][hint];

                    // The linked path counts only if it is complete, ends on this tail's square
                    // with this label as vMt, and has a rank in 8..15 unless back is below 2.
                    if (way.flagged
                      && ((PssState) way.chain.tail.value).sequence == ((PssState) chain.tail.value).sequence

                        // the other path's tail has this path's depth as vMt
                        
                      && ((PssState) way.chain.tail.value).vMt == label
                          
                      && (back < 2 || (8 <= way.ruleIndex && way.ruleIndex <= 15)))
                    {
                        switch (way.hint)
                        {
                            case -1:
                                return 3;
                            
                            case -3:
                            case -2:
                                return 1;
                                
                            default:
                                // One level further back, on this kind's own squares table, with
                                // front in back's role.
                                root = board.squares[direction][way.hint];
                                
                                // Here hint must be exactly -1, so a root with any other hint
                                // gives 1.
                                if (root.flagged
                                  && root.hint == -1
                                  && ((PssState) root.chain.tail.value).sequence == ((PssState) chain.tail.value).sequence
                                  && ((PssState) root.chain.tail.value).vMt == way.label
                                  && (front < 2 || (8 <= root.ruleIndex && root.ruleIndex <= 15)))
                                {
                                    return 3;
                                }
                                else
                                {
                                    return 1;
                                }
                        }
                    }
                    else if (back < 2
                      && (mask & 0xffL) != 0 && way.label == 2
                      || (mask & ~0x00ffffffffffffffL) != 0 && way.label == 3
                      || back == 0
                      && (mask & 0xff000000L) != 0 && way.label == 1)

                        return 2;
                    else

                        return 1;
            }
        }
        
        else if ((mask & (1 << 24)) != 0 || (mask & (1L << 32)) != 0)
        {
            // Bit 24 or 32 gives 3 whatever the visitor, front and back are.
            return 3;
        }
        
        else
        {
            // one of the flags above is always set here
            assert (false) ;
            
            return 3;
        }
    }
    
    @Override
    public final Node copy()
    {
        // Passing chain.copy() keeps prepare on the copy from changing this node's slots.
        final CapturePathState node = new CapturePathState(direction, label, ruleIndex, hint, closed, flagged, chain.copy(),
                                   cost, extraCost, table);
        
        // The copy shares the analysis frame but gets its own chain and the marked bit. Temporary
        // state is cleared on it.
        node.marked = marked;
        node.clearMarks();
        
        return node;
    }
}
