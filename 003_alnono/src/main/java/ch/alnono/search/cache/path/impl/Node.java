package ch.alnono.search.cache.path.impl;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.engine.strategy.state.path.Chain;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.board.Board;

public class Node extends AbstractPath
{    
    private final AnalysisFrame table;

    private Node(final int kind, final int depth, final AnalysisFrame table)
    {
        super(kind, depth);

        this.table = table;
        
        // Depth must lie in 8..15. createEmpty passes its rank here as the depth, so that rank
        // must also be 8..15.
        assert (8 <= depth && depth <= 15);
    }

    private Node(final int kind, final int depth, final int rank, final int tag, final boolean finished,
                 final boolean complete, final Chain chain, final int costA, final int costB, final AnalysisFrame table)
    {
        super(kind, depth, rank, tag, finished, complete, chain, costA, costB);
        
        this.table = table;
    }
    
    private PieceAttacks currentTable()
    {
        // Step-cost and distance lookups read analyzer slot 6. With no frame this returns null, so
        // a node made by createEmpty cannot compute costs or be peeked.
        return (table == null)? null : table.analyzers[6];
    }
    
    public static Node create(final int kind, final int depth, final AnalysisFrame table)
    {
        return new Node(kind, depth, table);
    }
    
    public static Node createWithBoard(final int kind, final int rank, final AnalysisFrame table)
    {
        // A one-slot chain: the start square is both head and tail. The path is marked finished
        // and complete, with tag -1 and zero costs.
        final Chain chain = new Chain(1);
        final PssNode node = (PssNode) chain.first().value;
        
        node.square = StartPosition.START.squareTable[kind][rank];
        node.vMt = -1;
        node.sign = 0;
        node.state.upper.bits = 0;
        node.state.lower.bits = 0;
        // The rank is passed in the depth position too, so the constructor's 8..15 range applies
        // to it.
        return new Node(kind, rank, rank, -1, true, true, chain, 0, 0, table);
    }
    
    public static Node createEmpty(final int kind, final int rank)
    {
        return new Node(kind, rank, null);
    }

    @Override
    public final int computeHeight()
    {
        return computeCost(rank);
    }
    
    @Override
    public final int computeCost(final int rank)
    {
        // Ranks up to 23 sum every step. Ranks 290..329 cost nothing. All other ranks cost steps
        // up to the passing slot, plus one for each later qualifying slot.
        int dist = 0;
        int i;
        
        ch.alnono.commons.indexed.Node node = chain.head;
        final PieceAttacks table = currentTable();
        
        // sum the step costs along the whole chain
        
        if (rank <= 23)
        {
            for (; node.getNext() != null; node = node.getNext())
            {
                assert (((PssNode) node.value).sign == 0);
                
                // The target slot's vMt picks the table. A negative vMt other than -2 uses
                // pathCost; -2 or any non-negative value uses pathCostAlt.
                i = (((PssNode) node.getNext().value).vMt != -2
                        && ((PssNode) node.getNext().value).vMt < 0) ?
                        
                        table.pathCost[((PssNode) node.value).square][((PssNode) node.getNext().value).square]
                                      :
                        table.pathCostAlt[((PssNode) node.value).square][((PssNode) node.getNext().value).square];
                
                dist += i;
            }
            
            return dist;
        }
        else if (rank >= 290 && rank <= 329)
            return 0;
        
        // step costs up to the passing slot
        
        while (((PssNode) node.value).sign != 2)
        {
            // This loop has no end-of-chain check, so for these ranks the chain must hold a slot
            // with sign 2 (see isSingleOpen).
            i = (((PssNode) node.getNext().value).vMt != -2
                  && ((PssNode) node.getNext().value).vMt < 0) ?
                  
                  table.pathCost[((PssNode) node.value).square][((PssNode) node.getNext().value).square]
                                :
                  table.pathCostAlt[((PssNode) node.value).square][((PssNode) node.getNext().value).square];
                  
            dist += i;
            node = node.getNext();
        }
        
        // count the remaining slots with vMt of -2 or non-negative
        
        for (; node.getNext() != null; node = node.getNext())
        {
            // After the passing slot, each slot whose vMt is -2 or non-negative adds exactly 1,
            // whatever the squares. Example: vMt values -1, 0, -2 after the pass add 2.
            if (((PssNode) node.getNext().value).vMt == -2 ||
                ((PssNode) node.getNext().value).vMt >= 0)
                
                dist += 1;
        }
        
        return dist;
    }
    
    @Override
    public final int computeCostA()
    {
        return computeCostFor(rank);
    }
    
    @Override
    public final int computeCostFor(final int rank)
    {
        int dist = 0;
        int i;
        
        // Same rank split as computeCost, but using the distance tables. From the passing slot
        // onward, distances come from the analyzer chosen by Symbol.lengthsB[rank].
        ch.alnono.commons.indexed.Node node = chain.head;
        final PieceAttacks table = currentTable();
        
        // sum the distances along the whole chain
        
        if (rank <= 23)
        {
            for (; node.getNext() != null; node = node.getNext())
            {
                i = (((PssNode) node.getNext().value).vMt != -2 
                      && ((PssNode) node.getNext().value).vMt < 0) ?
                      
                      table.distance[((PssNode) node.value).square][((PssNode) node.getNext().value).square]
                                    :
                      table.pawnDistance[((PssNode) node.value).square][((PssNode) node.getNext().value).square];
                
                dist += i;
            }
            
            return dist;
        }
        else if (rank >= 290 && rank <= 329)
            return 0;
        
        // distances up to the passing slot
        
        while (((PssNode) node.value).sign != 2 && node.getNext() != null)
        {
            // Unlike computeCost, this stops at the chain end if no passing slot exists, and then
            // the analyzer loop adds nothing.
            i = (((PssNode) node.getNext().value).vMt != -2
                  && ((PssNode) node.getNext().value).vMt < 0) ?
                  
                  table.distance[((PssNode) node.value).square][((PssNode) node.getNext().value).square]
                                :
                  table.pawnDistance[((PssNode) node.value).square][((PssNode) node.getNext().value).square];
                  
            dist += i;
            node = node.getNext();
        }
        
        // remaining slots use the analyzer selected by the rank

        final PieceAttacks analyzer = this.table.analyzers[Symbol.lengthsB[rank]];

        for (; node.getNext() != null; node = node.getNext())
        {
            i = analyzer.distance[((PssNode) node.value).square][((PssNode) node.getNext().value).square];
            dist += i;
        }
        
        return dist;
    }

    @Override
    public final ch.alnono.commons.indexed.Node resetRank(final int rank)
    {
        if (rank != this.rank)
        {
            // The "front" ranks are 34..289 and 330..393. Only those ranks carry a passing slot
            // (sign 2, vMt -3). Crossing into or out of that set inserts or removes one.
            final boolean front = (rank >= 34 && rank <= 289) || (rank >= 330 && rank <= 393);
            final boolean back = (this.rank >= 34 && this.rank <= 289) || (this.rank >= 330 && this.rank <= 393);
        
            if (front && !back)
            {
                ch.alnono.commons.indexed.Node node;
                ch.alnono.commons.indexed.Node next;

                // single-slot complete path: add a passing slot followed by a new tail slot

                if (complete && chain.head == chain.tail)
                {
                    // The passing slot goes on the suffix square of the piece entry. A new tail on
                    // the entry's text square follows it, so the path grows from one slot to
                    // three.
                    node = chain.insertAfter(chain.tail);

                    ((PssNode) node.value).sign = 2;
                    ((PssNode) node.value).vMt = -3;
                    ((PssNode) node.value).square = PieceTable.pieces[kind][rank].suffix;

                    next = chain.insertAfter(node);

                    ((PssNode) next.value).sign = 0;
                    ((PssNode) next.value).vMt = -1;
                    ((PssNode) next.value).square = PieceTable.pieces[kind][rank].text;
                }
                
                // add a passing slot after the tail (complete) or before it

                else
                {
                    // On a complete path the passing slot follows the tail. Otherwise it goes just
                    // before the open tail, so the tail stays last.
                    node = (complete) ? chain.insertAfter(chain.tail) : chain.insertBefore(chain.tail);

                    ((PssNode) node.value).sign = 2;
                    ((PssNode) node.value).vMt = -3;
                    ((PssNode) node.value).square = PieceTable.pieces[kind][rank].suffix;
                }
                
                // The rank must be updated before the assert, because isSingleOpen checks the new
                // rank.
                super.resetRank(rank);
                assert (isSingleOpen());
                // Stamp 1 asks the next peek to recompute its marks, since the chain shape
                // changed.
                stamp = 1;

                // Only this branch returns the inserted passing slot. Every other change of rank
                // returns null.
                return node;
            }
            else
            if (!front && back)
            {
                ch.alnono.commons.indexed.Node node;

                // complete path whose head and tail share a square around a single middle slot

                if (complete && ((PssNode) chain.head.value).square == ((PssNode) chain.tail.value).square
                  && chain.head.getNext() == chain.tail.getPrev())
                {
                    chain.collapseTail();
                    stamp = 1;
                }
                
                // remove the first passing slot

                else
                {
                    node = chain.head.getNext();

                    // Only the first sign-2 slot is removed. The stamp is reset only when one is
                    // found.
                    while (node != null)
                    {
                        if (((PssNode) node.value).sign == 2)
                        {
                            node.remove();
                            stamp = 1;
                            break;
                        }

                        node = node.getNext();
                    }
                }
                
                super.resetRank(rank);
                assert (isSingleOpen());
            }
            else
                super.resetRank(rank);
        }
        
        return null;
    }
    
    private boolean isSingleOpen()
    {
        // For front ranks there must be exactly one passing slot. Any other rank always passes.
        if ((rank >= 34 && rank <= 289) || (rank >= 330 && rank <= 393))
        {
            int count = 0;
            ch.alnono.commons.indexed.Node node = chain.head;
            
            while (node != null)
            {
                if (((PssNode) node.value).sign == 2)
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
    public final long peek(final boolean tailLocked)
    {
        // Stamp 1 means the marks are stale. The value 1 << 8 means they were computed and nothing
        // was marked. evaluate must not be called in that state.
        if (stamp == 1)
        {
            stamp = 1 << 8;

            if (finished || chain.tail.getPrev() == null)
                // do not expand closed or single-slot path

                ;
            else if (rank >= 290 && rank <= 329)

                // nothing is marked for this rank range

                ;
            else if (rank >= 34)
            {
                ch.alnono.commons.indexed.Node node = chain.head;
                PieceAttacks table;

                // advance to the first slot in the side's zone or to the passing slot

                while (Squares.zoneOf[((PssNode) node.value).square]
                       != Layout.sideLayout[BoardConstants.sideByKind[kind]] &&
                       ((PssNode) node.value).sign != 2)

                    node = node.getNext();

                // The zone walk stops at a side-zone slot or at the passing slot. That slot needs
                // a predecessor, so the head must be neither.
                if ((table = currentTable()).pathCost[((PssNode) node.getPrev().value).square][((PssNode) node.value).square] == 0)
                {
                    // When the stop slot is the passing slot, the range ends one step back from
                    // it: its square minus stepByKind for this kind.
                    int target = (((PssNode) node.value).sign == 2) ? ((PssNode) node.value).square - Layout.stepByKind[kind]
                                                                   : ((PssNode) node.value).square;

                    setRange((PssNode) node.getPrev().value, target, false);
                    // Flag bits sit above the square bits that setRange writes. Setting one
                    // afterwards keeps the square range and records why it was marked.
                    stamp |= 1L << 32;
                }

                // This runs only when the tail is not locked. The range then reaches the
                // shiftTable square on the same file as the predecessor.
                if (!tailLocked && ((PssNode) node.value).sign == 2 && table.pathCost[((PssNode) node.getPrev().value).square]
                  [((PssNode) node.value).square] == 1)
                {
                    int target = Squares.shiftTable[Layout.sideLayout[BoardConstants.sideByKind[kind]]]
                            [Squares.fileOf[((PssNode) node.getPrev().value).square]];

                    setRange((PssNode) node.getPrev().value, target, false);
                    stamp |= 1L << 32;
                }
            }
            else if (((PssNode) chain.tail.value).vMt == -1 || ((PssNode) chain.tail.value).vMt == -3)
            {
                final int end = ((PssNode) chain.tail.value).square;
                final PssNode start = (PssNode) chain.tail.getPrev().value;
                final PieceAttacks table;

                if ((table = currentTable()).pathCost[start.square][end] == 0)
                {
                    // the last step has no path cost

                    if (Squares.zoneOf[end] == Layout.sideLayout[BoardConstants.sideByKind[kind]])
                    {
                        // the last slot lies in the side's zone

                        setRange(start, end, true);
                        stamp |= 1L << 24;
                    }
                    else if (complete)
                    {
                        // the path is complete

                        setRange(start, end, true);
                        stamp |= 1L << 16;
                    }
                }
            }
        }
        
        return stamp;
    }
    
    private void setRange(final PssNode first, final int last, final boolean last8)
    {
        // Stamp is rebuilt from scratch: one bit per square over the inclusive range. Kind 0 runs
        // upward and other kinds run downward. Example: first 10, last 26 sets bits 10 through 26.
        stamp = 0;

        if (kind == 0)
        {
            assert (first.square < last);
            
            for (int i = first.square; i <= last; i++)
                stamp |= 1L << i;
        }
        else
        {
            assert (last < first.square);
            
            for (int i = last; i <= first.square; i++)
                stamp |= 1L << i;
        }
        
        // Bit 40 is added only on request, and only when the first slot's vMt equals group8 for
        // its file.
        if (last8 && first.vMt == ch.alnono.commons.moves.Symbol.group8[Squares.fileOf[first.square]])
            stamp |= 1L << 40;
    }

    @Override
    public final int evaluate(final Board board, final int front, final int back)
    {
        assert (stamp != (1L << 8));
        
        AbstractPath way;
        AbstractPath root;

        // Bit 16 is set by peek only for complete paths whose last step has no path cost. Results
        // range from 1 to 3 and depend on the linked path found through tag.
        if ((stamp & (1 << 16)) != 0)
        {
            switch (tag)
            {
                case -1:
                    return 3;

                case -3:
                case -2:
                    return 1;

                default:
                    // The tag indexes the other side's squares table. Its linked path is followed
                    // one more step back to this kind's side through way.tag.
                    way = board.squares[BoardConstants.sideByKind[kind]][tag];

                    if (way.complete
                      && ((PssNode) way.chain.tail.value).square == ((PssNode) chain.tail.value).square

                        // the other path's tail has this path's depth as vMt
                        
                      && ((PssNode) way.chain.tail.value).vMt == depth
                          
                      && (back < 2 || (8 <= way.rank && way.rank <= 15)))
                    {
                        switch (way.tag)
                        {
                            case -1:
                                return 3;
                            
                            case -3:
                            case -2:
                                return 1;
                                
                            default:
                                root = board.squares[kind][way.tag];
                                
                                if (root.complete
                                  && root.tag == -1
                                  && ((PssNode) root.chain.tail.value).square == ((PssNode) chain.tail.value).square
                                  && ((PssNode) root.chain.tail.value).vMt == way.depth
                                  && (front < 2 || (8 <= root.rank && root.rank <= 15)))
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
                      && (stamp & 0xffL) != 0 && way.depth == 2
                      || (stamp & ~0x00ffffffffffffffL) != 0 && way.depth == 3
                      || back == 0
                      && (stamp & 0xff000000L) != 0 && way.depth == 1)

                        return 2;
                    else

                        return 1;
            }
        }
        
        else if ((stamp & (1 << 24)) != 0 || (stamp & (1L << 32)) != 0)
        {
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
    public final AbstractPath copy()
    {
        final Node node = new Node(kind, depth, rank, tag, finished, complete, chain.copy(),
                                   costA, costB, table);
        
        // The copy shares the analysis frame but gets its own chain. Temporary state is cleared on
        // it.
        node.clearTemporary();
        
        return node;
    }
}
