/*
 * Holds four 64 by 64 tables, indexed [source][destination], for the piece described by position,
 * and answers distance queries from that piece's own square. The tables are not computed here: the
 * second constructor assigns references to tables from either a pattern attack map or a piece move
 * graph, so several maps can share the same arrays. Subclasses either fill the tables themselves
 * or override the queries.
 */
package ch.alnono.board.distance;

import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.geometry.Tables;
import java.io.Serializable;

/**
 * Basic structure for distance maps, indexed by source and destination square.
 */
public class DistanceMap implements Serializable {
	public final SymbolInfo position;

	public int[][] distances;

	public int[][] captures;

	public int[][] minCaptures;

	public int[][] minDistances;

	public DistanceMap(SymbolInfo position) {
		this.position = position;
	}

	public DistanceMap(SymbolInfo position, PieceMoveGraph moves,
			PatternSet attackMaps) {
		this.position = position;
		// For systematic positions the pattern table is picked by size and by the premask looked
		// up from the partner. Note the crossed mapping: minDistances takes rowCaptures and
		// minCaptures takes rows.
		if (position.systematic) {
			int premask = Tables.stateIndices[position.partner];
			PatternAttackMap patternMap = attackMaps.maps[position.size][premask];
			minDistances = patternMap.rowCaptures;
			distances = patternMap.distances;
			captures = patternMap.captures;
			minCaptures = patternMap.rows;
		} else {
			// Otherwise the move graph supplies the tables directly; captures takes pathDistances
			// and the two minimum tables take the lower and upper bounds.
			this.captures = moves.pathDistances;
			this.distances = moves.distances;
			this.minCaptures = moves.lowerBounds;
			this.minDistances = moves.upperBounds;
		}
	}

	/**
	 * Indices 24 and 25 add one extra step to every lookup and count their own square as 1.
	 * Indices 30 and 31, and any index below 34, report 0 for their own square. Larger indices
	 * always read the table, even for their own square.
	 */
	public int attackDistance(int dst) {
		if (position.index == 24 || position.index == 25) {
			if (dst == position.code) {
				return 1;
			}
			return 1 + distances[position.code][dst];
		}
		if ((position.index == 31 || position.index == 30)
				&& dst == position.code) {
			return 0;
		}
		if (dst == position.code && position.index < 34) {
			return 0;
		}
		return distances[position.code][dst];
	}

	/**
	 * Same as attackDistance except that the rule giving 0 on the own square for indices below 34
	 * is absent here; only 30 and 31 get that shortcut.
	 */
	public int moveDistance(int dst) {
		if (position.index == 24 || position.index == 25) {
			if (dst == position.code) {
				return 1;
			}
			return 1 + distances[position.code][dst];
		}
		if ((position.index == 31 || position.index == 30)
				&& dst == position.code) {
			return 0;
		}
		return distances[position.code][dst];
	}

	@Override
	public String toString() {
		SymbolInfo h = position;
		StringBuilder builder = new StringBuilder();
		builder.append("Distances: \n");
		builder.append("**************************\n");
		// Rows print from y = 7 down to 0, so the top line of the grid is row 7. Values of 2222 or
		// more print as "-".
		for (int y = 7; y >= 0; y--) {
			builder.append("*");
			for (int x = 0; x <= 7; x++) {
				int z = Tables.lines[y][x];
				int i = attackDistance(z);
				String step = " "
						+ (i < 2222 ? String.valueOf(i) : "-")
						+ " ";
				builder.append(step);
			}
			builder.append("*\n");
		}
		builder.append("**************************");

		// The min-captures grid is added only when the piece kind is 6, and it reads the raw table
		// row for the own square without the adjustments made in attackDistance.
		if (position.type.kind == 6) {
			builder.append("\n\nMin captures: \n");
			builder.append("**************************\n");
			for (int y = 7; y >= 0; y--) {
				builder.append("*");
				for (int x = 0; x <= 7; x++) {
					int z = Tables.lines[y][x];
					int i = minCaptures[position.code][z];
					String path = " "
							+ (i < 2222 ? String.valueOf(i) : "-")
							+ " ";
					builder.append(path);
				}
				builder.append("*\n");
			}
			builder.append("**************************");
		}

		return "PASM [" + h + "]\n" + builder.toString();
	}
}
