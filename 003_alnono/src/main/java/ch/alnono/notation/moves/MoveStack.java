/*
 * Keeps the half moves of the current line as a fixed pool of 127 reusable HalfMove objects, with
 * top pointing at the last filled slot. Push overwrites a pooled object instead of allocating, and
 * reset only rewinds top, so entries past top hold stale values.
 */
package ch.alnono.notation.moves;

/**
 * Stack of the half moves played (push and pop)
 */
public final class MoveStack
{
	private int top = -1;
	/**
	 * Filled once by the initializer below; pushing a 128th entry without popping throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private HalfMove[] entries = new HalfMove[127];

	{
		for (int i = 0; i < entries.length; i++)
			entries[i] = new HalfMove();
	}


	// ------------------------------------------------------------------------------------------------
	public final void reset(){
		top = -1;
	}

	// ------------------------------------------------------------------------------------------------
	public final void push(int piece, int square){
		// Pre-increment moves top to the next free slot before writing, so top always names the
		// last pushed half move.
		entries[++top].piece = piece;
		entries[top].square = square;
	}

	// ------------------------------------------------------------------------------------------------
	public final void pop(){
		// No bounds check: callers must pop only what they pushed, or size() drops below zero.
		top--;
	}

	// ------------------------------------------------------------------------------------------------
	public final int size(){
		return top + 1;  // return number of entries, so we can loop from 0 to size-1
	}

	// ------------------------------------------------------------------------------------------------
	public final HalfMove get(int index){
		// Returns the pooled object itself, so a later push into the same slot changes what the
		// caller holds.
		return entries[index];
	}

	// ------------------------------------------------------------------------------------------------
	public final HalfMove[] getEntries(){
		return entries;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final String toString(){
		return formatLimited(Integer.MAX_VALUE);
	}

	// ------------------------------------------------------------------------------------------------
	public final String formatLimited(int movesLimit){
		StringBuilder result = new StringBuilder("PaS: ");
		// movesLimit counts half moves, not full moves; toString passes Integer.MAX_VALUE to print
		// everything up to top.
		for (int i = 0; i <= top && i < movesLimit; i++){
			// Even indexes are white and get a move number: i = 0 prints "1.", i = 2 prints "2.",
			// while i % 2 also picks the colour for format.
			if (i % 2 == 0)
				result.append(i / 2 + 1).append(".");
			result.append(entries[i].format(i % 2)).append(" ");
		}
		return result.toString();
	}
}
