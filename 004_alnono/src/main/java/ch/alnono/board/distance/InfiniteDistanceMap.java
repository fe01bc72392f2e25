/*
 * Represents a piece that can reach nothing: every table entry reads 2222 for distances and
 * captures and 3333 for the two minimum tables. The tables are static and shared by all instances,
 * so no per-instance memory is allocated.
 */
package ch.alnono.board.distance;

import ch.alnono.commons.code.SymbolInfo;
import java.util.Arrays;

public final class InfiniteDistanceMap extends DistanceMap {

	private static final int[] infiniteDistance = new int[64];
	private static final int[][] infiniteDistanceTable = new int[64][64];
	private static final int[] infiniteCaptures = new int[64];
	private static final int[][] infiniteCaptureTable = new int[64][64];
	
	static {
		Arrays.fill(infiniteDistance, 2222);
		// Filling with a single row array puts the same array reference in all 64 rows, so writing
		// one cell would change that column in every row and in every instance.
		Arrays.fill(infiniteDistanceTable, infiniteDistance);
		Arrays.fill(infiniteCaptures, 3333);
		Arrays.fill(infiniteCaptureTable, infiniteCaptures);
	}

	public InfiniteDistanceMap(SymbolInfo position) {
		super(position);
		distances = infiniteDistanceTable;
		captures = infiniteDistanceTable;
		minCaptures = infiniteCaptureTable;
		minDistances = infiniteCaptureTable;
	}
}
