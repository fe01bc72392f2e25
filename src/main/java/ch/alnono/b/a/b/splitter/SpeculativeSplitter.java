package ch.alnono.b.a.b.splitter;

import ch.alnono.commons.bitboards.PathIntersections;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.chess.analysis.query.PieceSource;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.MoveSearcher;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.b.a.b.search2.Line;

/**
 * The speculative splitter.
 */
public final class SpeculativeSplitter
{

    /**
     * The order in which are examined the sequences.
     */
    private static int[] order = 
    {
         2,  3,  4,  5,
         8,  9, 10, 11,
        12, 13, 14, 15,
         6,  7
    };
    
    /**
     * The board.
     */
    private final Position board;
    
    /**
     * The write stack.
     */
    private final FrameStack sink;
    private final PieceSource restorer;
    private final MoveSearcher writer;

    /**
     * The splitter mode. Possible values are:
     * <ul>
     * <li><code>none</code> to deactivate the splitter.</li>
     * <li><code>always[nn]</code> to activate the splitter. The number indicates
     *     how many times the node can be split.</li>
     * <li>any other value for an unlimited number of splits.</li>
     * </ul>
     */
    private final String mode;

    /**
     * The remaining number of possible splits
     */
    private int splitBudget;
    
    /**
     * The side at which the search starts.
     */
    private int phase;
    
    /**
     * The current index in the order
     */
    private int index;
    
    /**
     * The PSS node of the saved speculation.
     */
    private PssState savedNode;

    /**
     * The pending result: -1 if none, -1000 if the values differ.
     */
    private int pendingResult;

    /**
     * Initialize the class.
     *
     * @param parameters the parameters object
     * @param board the board
     * @param sink the write stack
     * @param restorer the backup to restore
     */
    public SpeculativeSplitter(AlnonoParameters parameters, Position board, FrameStack sink, PieceSource restorer)
    {
        super();
        this.board = board;
        this.sink = sink;
        this.restorer = restorer;
        this.mode = parameters.speculativeSplitterMode;
        // For "always12" the budget is 12, and a bare "always" gives 0, which disables splitting
        // like "none" but without restoring.
        if(parameters.speculativeSplitterMode.startsWith("always"))
        {
        	String s = parameters.speculativeSplitterMode.substring(6);
        	this.splitBudget = s.length() == 0 ? 0 : Integer.parseInt(s);
        }
        else if(parameters.speculativeSplitterMode.equals("none"))
        {
        	// MIN_VALUE keeps the budget far from positive even though it is incremented and
        	// decremented in step.
        	this.splitBudget = Integer.MIN_VALUE;
        }
        else
        {
        	this.splitBudget = Integer.MAX_VALUE;
        }
        this.writer = new MoveSearcher(board, sink);
        reset();
    }
    
    /**
     * Reset the state machine.
     */
    public void reset()
    {
    	phase = 0;
    	index = 0;
    	pendingResult = -1;
    	savedNode = null;
    }
    
    /**
     * Advance the state machine for one split.
     */
    public void step()
    {
    	// phase and index are restored at the end, so each step starts again from the same
    	// position in the order, unless a conflict moved past its sequence.
    	int savedPhase = phase;
    	int savedIndex = index;
    	if(mode.equals("none"))
    		// deactivated, just restore the backup
    		restorer.accept(board);
    	else if(savedNode != null)
    	{
    		// With a saved node, searches without a snapshot continue until the results conflict
    		// (-1000).
    		if(pendingResult != -1000)
    		{
	    		search(null);
    		}
    	}
    	else if(splitBudget > 0)
        {
    		// we use split budget, so decrement it
        	splitBudget--;
        	Snapshot snapshot = new Snapshot();
        	if(search(snapshot))
        	{
        		// all positions searched, restore the backup
        		restorer.accept(board);
        	}
        	else
        	{
        		if(pendingResult >= 0)
        		{
        			PssState node = savedNode;
        			int value = pendingResult;
            		savedNode = null;
            		pendingResult = -1;
            		// All searched positions agreed on one destination, so it is played directly
            		// as a switchback with the saved side and sequence.
            		writer.playSwitchback(savedK, savedL, node, value);
        		}
        		else if(pendingResult == -1000)
        		{
	        		savedNode = null;
	        		pendingResult = -1;
	        		// Moves past the conflicting sequence; after the last entry for side 0 the
	        		// search carries on with side 1 from the start.
	        		if(phase == 0 && index == order.length - 1)
	        		{
	        			phase = 1;
	        			index = 0;
	        		}
	        		else
	        			index++;
	            	sink.board.run();
	            	savedPhase = phase;
	            	savedIndex = index;
        		}
        		// savedL stays -1 unless play ran with this snapshot, so the values saved at the
        		// first play are copied back.
        		if(snapshot.savedL != -1)
        		{
        			// the snapshot saved some data, so copy it
        			savedK = snapshot.savedK;
        			savedL = snapshot.savedL;
        			savedM = snapshot.savedM;
        			savedNode = snapshot.node;
        		}
        	}
        	splitBudget++;
        }
        else 
        {
        	if(search(null)) 
        	{
        		// all positions searched, restore the backup
        		restorer.accept(board);
        	}
        }
    	this.phase = savedPhase;
    	this.index = savedIndex;
    }
    
    private int savedK;
    private int savedL;
    private int savedM;
    
    /**
     * Examine positions and return if the search has been exhausted.
     */
    private boolean search(Snapshot snapshot)
    {
        int bit, j1, s, s1, pIdx, sideB;
        Link n, link;
        Spp spp, next;
        int[] squares;
        PssState node;
        Line line;
        Cell cell;
        
        // foreach side
        for(bit = phase; bit <= 1; bit++)
        {
            // Only sides whose count is zero are examined.
            if(board.counts[bit] != 0)
                continue;
            // foreach sequence
            for(pIdx = index; pIdx < order.length; pIdx++)
            {
            	s1 = order[pIdx];
            	line = board.slots[bit][s1];
                n = line.getFirst();
            	
                while(n.next() != null)
                {
                	spp = (Spp) n.value;
                	next = (Spp) n.next().value;
                	// A pair qualifies only when both nodes are chained, the first has sppCount 2,
                	// the squares differ, flag bit 2 is clear, the piece kind is 3, 4 or 5, and,
                	// for sequences 8 and above, the next node has kind 3.
                	if(spp.chain == null || next.chain == null)
                	{
                		n = n.next();
                		continue;
                	}
                	if(spp.sppCount != 2)
                	{
                		n = n.next();
                		continue;
                	}
                	if(spp.gIndex == next.gIndex)
                	{
                		n = n.next();
                		continue;
                	}
                	if((spp.flags & 2) != 0)
                	{
                		n = n.next();
                		continue;
                	}
                	s = Encoding.pieceKind[line.getLow()];
                	if(s != 5 && s != 4 && s != 3)
                	{
                		n = n.next();
                		continue;
                	}
                	if(s1 >= 8 && next.kind != 3)
                	{
                		n = n.next();
                		continue;
                	}
            		int savedPhase = phase;
            		int savedIndex = index;
            		phase = bit;
            		index = pIdx;
                	// Once the first qualifying pair is found, every intermediate square is
                	// enqueued and the method returns false; phase and index are only restored
                	// after that.
                	node = spp.chain;
                	// get the intermediate squares
                	squares = PathIntersections.intersections[s][spp.gIndex][next.gIndex];
                    if(s == 3 && spp.kind == 2)
                    {
                    	sideB = BoardTables.sideBPieces[spp.gIndex];
                    	nextSquare:
                    	for(int sq : squares)
                    	{
                    		// When a cell count above 15 shows a leading chain entry of sign 2
                    		// among those with negative vMt, the square is skipped.
                    		if(sideB == BoardTables.sideBPieces[sq]
                    				&& (BoardTables.sideAPieces[sq] == Geometry.offset07[bit]
                    				|| BoardTables.sideAPieces[sq] == Geometry.offset16[bit]))
                    		{
                    			j1 = Encoding.pieceOnFile[sideB];
                    			if(j1 != s1)
                    			{
                    				cell = board.state.condition.getCell(bit, j1);
                    				if(cell.getCount() > 15)
                    				{
                    					// skip the square if a leading pss node has sign 2
                    					for(link = cell.getChain().next(); link != null && ((PssState) link.value).vMt < 0; link = link.next())
                    					{
                    						if(((PssState) link.value).sign == 2)
                    							continue nextSquare;
                    					}
                    				}
                    			}
                    		}
                        	enqueue(bit, s1, sq, node, snapshot);
                    	}
                    }
                    else
                    {
                    	for(int sq : squares)
                    	{
                    		enqueue(bit, s1, sq, node, snapshot);
                    	}
                    }
                    index = savedIndex;
                    phase = savedPhase;
                    return false;
                }
                // After side 0's final sequence, 7, the next side is searched from index 0.
                if(bit == 0 && s1 == 7)
                {
                	phase = 1;
                	index = 0;
                }
            }
        }
        // An exhausted search records savedM; if an earlier search recorded a different value, the
        // result becomes -1000.
        if(pendingResult == -1)
        	pendingResult = savedM;
        else if(pendingResult != savedM)
        	pendingResult = -1000;
        return true;
    }

    /**
     * Play the node in the PSS.
     *
     * @param bit the side
     * @param s1 the sequence index
     * @param s2 the destination square
     * @param node the PSS node
     * @param snapshot the snapshot to update the first time
     */
    private void enqueue(int bit, int s1, int s2, PssState node, Snapshot snapshot)
    {
        // Without a snapshot, a move is skipped only when a node is saved and the pending result
        // already equals savedM.
        if(snapshot != null
           || pendingResult != savedM
           || savedNode == null)
            play(bit, s1, s2, node, snapshot);
    }

    /**
     * Play the node in the PSS.
     *
     * @param bit the side
     * @param s1 the sequence index
     * @param s2 the destination square
     * @param node the PSS node
     * @param snapshot the snapshot to update the first time
     */
    private void play(int bit, int s1, int s2, PssState node, Snapshot snapshot)
    {
        if(snapshot != null)
        {
            // save the last known position only once
            if(snapshot.savedL == -1)
            {
                snapshot.savedK = savedK;
                snapshot.savedL = savedL;
                snapshot.savedM = savedM;
                snapshot.node = savedNode;
            }
        	savedK = bit;
        	savedL = s1;
        	savedM = s2;
        	savedNode = node;
        }
        writer.playSwitchback(bit, s1, node, s2);
    }
}
