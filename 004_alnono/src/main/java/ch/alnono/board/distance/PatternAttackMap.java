/*
 * Precomputes distances for an attacker that must first pass through one fixed square on a back
 * rank and then move on. The victim graph supplies the cost of reaching that square, and the
 * attacker graph supplies the cost from it onward. fillFrom builds all four tables, and
 * DistanceMap reads them for systematic positions.
 */
package ch.alnono.board.distance;

import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.chess.tables.BoardTables;
import ch.alnono.commons.geometry.Tables;
import java.io.Serializable;

public final class PatternAttackMap implements Serializable {

	private PieceMoveGraph attacked;

	private int square;

	public final int[][] distances;

	public final int[][] captures;

	public final int[][] rows;
	
	public final int[][] rowCaptures;
	
	public PatternAttackMap(PieceMoveGraph attacker,
			PieceMoveGraph victim, int dstCol) {

		attacked = attacker;
		// The pattern square is in the given column on row 7 when the attacker's square is 0, and
		// on row 0 otherwise.
		square = Tables.lines[ (attacker.piece.square == 0 ? 7 : 0)][dstCol];
		distances = new int[64][64];
		captures = new int[64][64];
		// Rows are not allocated here: fillFrom points each one at a shared row from BoardTables,
		// so these rows must not be written to.
		rows = new int[64][];
		rowCaptures = new int[64][64];
		
		fillFrom(victim);
	}

	public final void fillFrom(PieceMoveGraph graph) {
		for (int src = 0; src <= 63; src++) {
			// from every incoming square
			int numVictims;
			// The lower bound to the pattern square selects a row from levelTable. The value 3333
			// selects the default row, and any other value past the end of the table throws.
			if ((numVictims = graph.lowerBounds[src][square]) < BoardTables.levelTable.length) {
				rows[src] = BoardTables.levelTable[numVictims];
			} else {
				if (numVictims == 3333) {
					rows[src] = BoardTables.defaultRow;
				} else {
					throw new IllegalStateException("Wrong captures: " + numVictims);
				}
			}
			// Both leg costs are read once per source, because every destination reuses them.
			int moveDistance = graph.distances[src][square];
			int captureDistance = graph.pathDistances[src][square];

			for (int dst = 0; dst <= 63; dst++) {
				// to every destination
				if (dst == square) {
					// target is the pattern square
					rowCaptures[src][dst] = graph.upperBounds[src][dst];
					distances[src][dst] = moveDistance;
					captures[src][dst] = captureDistance;
				} else {
					// target is somewhere else
					rowCaptures[src][dst] = rows[src][dst];
					// Example: reaching the pattern square takes 3 steps and the attacker needs 2
					// more from there, so the entry is 5. For these destinations captures simply
					// copies distances.
					distances[src][dst] = moveDistance
							+ attacked.distances[square][dst];
					captures[src][dst] = distances[src][dst];
				}
			}
		}
	}

	@Override
	public final String toString() {
		return "PAPM [p=" + attacked.piece + ", pS=" + Tables.describe(square) + "]";
	}
}
