/*
 * Builds the pattern attack maps for one square, indexed by piece node and destination column,
 * with node 6 of the tree always acting as the victim graph. Only rows 2 to 5 and 7 are filled;
 * rows 0, 1 and 6 stay null, so a DistanceMap looking up one of those sizes would get null.
 */
package ch.alnono.board.distance;

import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.app.pathing.PieceMoveGraph;
import java.io.Serializable;

public class PatternSet implements Serializable {

	private final int index;
	public final PatternAttackMap[][] maps;

	public PatternSet(int index, PieceAttacks tree) {
		this.index = index;
		maps = new PatternAttackMap[8][8];
		assert (tree.square == index);
		PieceMoveGraph victim = tree.nodes[6];
		for (int p = 2; p <= 5; p++) {
			PieceMoveGraph a = tree.nodes[p];
			for (int dstCol = 0; dstCol <= 7; dstCol++) {
				maps[p][dstCol] = new PatternAttackMap(a, victim, dstCol);
			}
		}
		PieceMoveGraph a = tree.nodes[7];
		for (int dstCol = 0; dstCol <= 7; dstCol++) {
			maps[7][dstCol] = new PatternAttackMap(a, victim, dstCol);
		}
	}

	@Override
	public String toString() {
		return "PAPM [c=" + index + "]";
	}
}
