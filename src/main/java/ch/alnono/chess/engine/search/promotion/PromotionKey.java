/*
 * Value key of sixteen piece codes for one side, used for a promotion variant. Equality and hash
 * depend only on the codes, so keys of different sides with equal arrays are equal.
 */
package ch.alnono.chess.engine.search.promotion;

import ch.alnono.commons.moves.PieceTable;

import java.util.Arrays;

public class PromotionKey
{
	public final int[] pieces;
	private final int side;
	
	
	public PromotionKey(int side, int[] pieces) {
		this.side = side;
		// Copies the array, so the caller may keep reusing and clearing its buffer.
		this.pieces = Arrays.copyOf(pieces, pieces.length);
	}

	
	public PromotionKey(int side) {
		this.side = side;
		this.pieces = new int[16];
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(pieces);
		return result;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		PromotionKey other = (PromotionKey) obj;
		
		return Arrays.equals(pieces, other.pieces);
	}


	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append("{");
		
		boolean no1st = true;
		
		// Only entries 8 to 15 with a code of 34 or more are listed, each shown as the side's
		// PieceTable entry.
		for (int ro = 8; ro <= 15; ro++) {
			if (pieces[ro] >= 34) {
				if (no1st) {
					no1st = false;
				} else {
					b.append(", ");
				}
				
				b.append(PieceTable.pieces[side][pieces[ro]].toString());
			}
		}
		
		b.append("}");
		
		return b.toString();
	}
}
