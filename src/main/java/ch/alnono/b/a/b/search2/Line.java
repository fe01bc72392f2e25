package ch.alnono.b.a.b.search2;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.symbols.PieceSymbols;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.SppList;
import ch.alnono.search.graph.Walker;

/**
 * Holds the list of SPP nodes of one line.
 */
public final class Line implements Walker
{

	/**
	 * The list of nodes
	 */
    private final SppList nodeList = new SppList(30);
	
    /**
     * The marker node associated with the line.  
     */
    public Link marker;
    
    /**
     * The depth associated with the line
     */
    public int depth;
    
    /**
     * The piece index of the line, returned by getLow().
     */
    private int piece;
   
    /**
     * The opposing piece index, -1 if none; returned by getHigh().
     */
    private int square;
   
    /**
     * The flag returned by isActive().
     */
    private boolean terminal;

    /* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#setRange(int, int, boolean)
	 */
    @Override
	public final void setRange(int r1, int r2, boolean isActive)
    {
    	// Resets the line for reuse; the node list and marker are cleared, so any previously held
    	// Link references become stale.
    	this.piece = r1;
        this.square = r2;
        this.depth = 0;
        this.terminal = isActive;
        nodeList.clear();
        marker = null;
    }
   
	/**
	 * Returns the index of the marker node in the list.
	 *
	 * @return the index
	 */
	public final int indexOfMarker()
    {
		// Counts only nodes with hIndex >= 0 before the marker, so the result is the marker's
		// position among those nodes, not among all nodes.
		int i;
		Link node;
    	
    	if(marker != null)
    	{
	    	for(node = nodeList.head.next(), i = 0; node != null; node = node.next())
	    	{
				if(node == marker)
					return i;
				if(((Spp) node.value).hIndex >= 0)
					i++;
	    	}
    	}
    	// Returns 0 both when there is no marker and when the marker is not in the list, which is
    	// the same value as a marker at the first counted position.
    	return 0;
    }
    
    /**
     * Search a nodes with a given index.
     *
     * @param index the index
     * @return the SPP node or <code>null</code> if no node is found
     */
    public final Spp findNodeByIndex(int index)
    {
    	// The scan starts after the head node, so the head is never matched; the first match in
    	// list order is returned.
    	for(Link node = nodeList.head.next(); node != null; node = node.next())
    	{
			if(((Spp) node.value).hIndex == index)
				return (Spp) node.value;
    	}
    	return null;
    }
    
    /**
     * Search a link with a given index. 
     *
     * @param index the index
     * @return the link or <code>null</code> if no node is found
     */
    public final Link findLinkByIndex(int index)
    {
    	// Same search as findNodeByIndex but returns the Link, so callers can walk neighbours from
    	// it.
    	for(Link node = nodeList.head.next(); node != null; node = node.next())
    	{
			if(((Spp) node.value).hIndex == index)
				return node;
    	}
    	return null;
    }
    
    //-----------------------------------------------------------
    // Getters and setters
    //
    
    /* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#isActive()
	 */
    @Override
	public final boolean isActive()
	{
		return terminal;
	}

    /* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#getDepth()
	 */
	@Override
	public final int getDepth() 
	{
		return depth;
	}

	/* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#setDepth(int)
	 */
	@Override
	public final void setDepth(int depth) 
	{
		this.depth = depth;
	}

	/* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#getLow()
	 */
	@Override
	public final int getLow()
    {
    	return piece;
    }

	/* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#getHigh()
	 */
	@Override
	public final int getHigh()
    {
    	return square;
    }

	/* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#getFirst()
	 */
	@Override
	public final Link getFirst()
	{
		return nodeList.head;
	}

	/* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#getSecond()
	 */
	@Override
	public final Link getSecond()
	{
		return nodeList.tail;
	}

	/* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#getSpp()
	 */
	@Override
	public final SppList getSpp()
	{
		return nodeList;
	}

	/** The names of 003 baseline/collision/search's stages (SwapPlanner ...): first and last node, opposing piece, piece. */
	public final Link head() { return getFirst(); }
	public final Link tail() { return getSecond(); }
	public final int target() { return getHigh(); }
	public final int slot() { return getLow(); }

	//-----------------------------------------------------------
    // Utility methods
    
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		// Uses square, nodeList and piece; depth, marker and terminal are ignored, matching equals
		// below.
		final int prime = 31;
		int result = 1;
		result = prime * result + square;
		result = prime * result + ((nodeList == null) ? 0 : nodeList.hashCode());
		result = prime * result + piece;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Line other = (Line) obj;
		if (square != other.square)
			return false;
		if (nodeList == null)
		{
			if (other.nodeList != null)
				return false;
		}
		else if (!nodeList.equals(other.nodeList))
			return false;
		if (piece != other.piece)
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see ch.alnono.search.graph.Walker#appendTo(java.lang.StringBuilder)
	 */
	@Override
	public final void appendTo(StringBuilder result)
	{
		Link node, last;
		Encoding nameEntry;
		int level; 
		int idx;
		int lastSquare;
		
		// The head node supplies the level used to choose the name table for this line and the
		// opposite table for captured names.
		level = ((Spp) nodeList.head.value).level;
		nameEntry = NameTable.table[level][piece];
		// Pads one-digit depths with a space so depths up to 99 line up in columns.
		if(depth < 10)
			result.append(" ");
	    result.append(depth).append(" ");
	    result.append(nameEntry.name());

		node = nodeList.head.next();
		last = nodeList.tail;
        // For piece values 24, 25, 30 and 31 the start square is not used, so the "-??-" repeat
        // marker cannot fire on the first printed node.
        if(piece == 24 || piece == 25 || piece == 30 || piece == 31)
		{
			lastSquare = -1;
		}
		else
		{
			lastSquare = nameEntry.startSquare;
		}
	    while(node != null)
	    {
	    	if(((Spp) node.value).hIndex >= 0)
	    		result.append('x').append(NameTable.table[Indexes.opposite[level]][((Spp) node.value).hIndex].name()).append('|');
			else if(lastSquare == ((Spp) node.value).gIndex)
				result.append("-??-");
			else if(node != last && ((Spp) node.value).kind != 2 && (piece <= 15 || piece >= 34 || node.prev().prev() != null))
			{
				// skip nodes that are not printed
				node = node.next();
				continue;
			}
			else
				result.append('-');
			result.append(BoardTables.squareName(((Spp) node.value).gIndex));
			if(((Spp) node.value).kind == 2)
			{
				idx = Encoding.pieceKind[piece];
				result.append('=').append(PieceSymbols.symbols[0][idx]);
			}
			// Stops at the tail explicitly; lastSquare is not updated for the last node.
			if(node == last)
				break;
			lastSquare = ((Spp) node.value).gIndex;
			node = node.next();
	    }
		
		if(square != -1)
		{
			result.append(" (");
			result.append(NameTable.table[Indexes.opposite[level]][square].name()).append(")");
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
    {
        StringBuilder result;
        Link node;
        
        result = new StringBuilder();
        // The first name comes from the head node, then every later node is prefixed with "x" for
        // a capture (hIndex >= 0) or "-".
        result.append(PieceSymbols.symbols[0][Encoding.pieceLevel[piece]]);
        node = nodeList.head;
        while(true)
        {
            result.append(BoardTables.squareName(((Spp) node.value).gIndex));
            node = node.next();
            if(node == null)
                break;
            result.append(((Spp) node.value).hIndex >= 0 ? "x" : "-");
        }
        return result.toString();
    }

}
