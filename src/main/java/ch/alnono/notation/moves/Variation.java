/*
 * Holds a line of play as two lists, the white and the black moves, where the k-th black move
 * answers the k-th white one. It can cut the first half moves off, append another line, and print
 * itself in numbered move notation.
 */
package ch.alnono.notation.moves;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Variation
{
	/**
	 * One instance shared by every caller.
	 */
	public static final Variation EMPTY = new Variation(Collections.emptyList(), Collections.emptyList());
	private final List whiteMoves;
	private final List blackMoves;


	// ------------------------------------------------------------------------------------------------
	public Variation(List whiteMoves, List blackMoves){
		// Both lists are copied, so later changes to the arguments do not affect this variation.
		this.whiteMoves = new ArrayList(whiteMoves);
		this.blackMoves = new ArrayList(blackMoves);
	}

	// ------------------------------------------------------------------------------------------------
	public final int size(){
		return whiteMoves.size() + blackMoves.size();
	}

	// ------------------------------------------------------------------------------------------------
	public final List getWhiteMoves(){
		// Returns the internal list itself, so changes to it change this variation.
		return whiteMoves;
	}

	// ------------------------------------------------------------------------------------------------
	public final List getBlackMoves(){
		return blackMoves;
	}

	// ------------------------------------------------------------------------------------------------
	public final Variation subLine(int i){
		// Drops the first i half moves: for i = 3, white starts at index 2 and black at index 1,
		// which removes W1, B1 and W2; an i past the end throws IndexOutOfBoundsException.
		int to = (i + 1) / 2;
		int to2 = i / 2;
		List startWhite = whiteMoves.subList(to, whiteMoves.size());
		List startBlack = blackMoves.subList(to2, blackMoves.size());
		// The subList views are copied by the constructor, so the new line does not share storage
		// with this one.
		return new Variation(startWhite, startBlack);
	}

	// ------------------------------------------------------------------------------------------------
	public final void append2(Variation var){
		// Changes this variation in place, adding the other's white and black moves at the end.
		whiteMoves.addAll(var.whiteMoves);
		blackMoves.addAll(var.blackMoves);
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final String toString(){
		Variation var = this;
		StringBuilder result = new StringBuilder();
		// One numbered pair is printed per black move, with a newline after every fourth pair.
		for (int i = 0; i < var.blackMoves.size(); i++){
			result.append(i + 1).append(".");
			if (i < var.whiteMoves.size())
				result.append(var.whiteMoves.get(i));
			result.append(" ").append(var.blackMoves.get(i)).append(" ");
			if ((i + 1) % 4 == 0)
				result.append("\n");
		}
		// A final white move with no reply gets its own number: white [a, b] and black [x] print
		// as "1.a x 2.b".
		if (var.whiteMoves.size() > var.blackMoves.size()){
			int i = var.whiteMoves.size();
			result.append(i).append(".");
			result.append(var.whiteMoves.get(i - 1));
		}
		return result.toString().trim();
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final int hashCode(){
		int prime = 31;
		// Both lists take part in order, matching equals below.
		int result = 31 + (blackMoves == null ? 0 : blackMoves.hashCode());
		result = prime * result + (whiteMoves == null ? 0 : whiteMoves.hashCode());
		return result;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Variation other = (Variation)obj;
		// Two variations are equal only when both move lists are equal element by element in
		// order.
		if (blackMoves == null){
			if (other.blackMoves != null)
				return false;
		} else if (!blackMoves.equals(other.blackMoves))
			return false;
		if (whiteMoves == null){
			if (other.whiteMoves != null)
				return false;
		} else if (!whiteMoves.equals(other.whiteMoves))
			return false;
		return true;
	}
}
