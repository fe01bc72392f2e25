/*
 * Builds, for one variant, an array of 394 distance maps, one for each symbol index. Each map is a
 * plain map from the move graphs or pattern set, an infinite map when the index's distance-table
 * value exceeds enPrisoned, or a composite of maps already built. The three loops must run in
 * order, because the composite maps read earlier entries of distanceMaps during their own
 * construction. Entries that no loop assigns stay null.
 */
package ch.alnono.board.distance;

import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.app.pathing.PieceMoveGraph;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatternMap implements Serializable {

  private final int variant;
	public final DistanceMap[] distanceMaps = new DistanceMap[394];

	public PatternMap(int variant) {
     this.variant = variant;
	}

	public final void build(PieceAttacks tree, PatternSet patternMaps, int occupied,
			int enPrisoned) {
		
		// Node 6 of the tree supplies the move graph for every index of 34 or more.
		PieceMoveGraph npcMoves = tree.nodes[6];
		for (int i = 0; i <= 289; i++) {
			if (SymbolInfo.distanceTable[i] > enPrisoned) {
				distanceMaps[i] = new InfiniteDistanceMap(
						DirectionTable.symbols[variant][i]);
			} else {
				// Indices 26 to 29, 32 and 33 fail this test and are left null. Every other index
				// up to 289 gets a plain map.
				if (i >= 34 || i <= 23
						|| (i != 26 && i != 29
								&& i != 28 && i != 27
								&& i != 32 && i != 33)) {
				  
					int piece = SymbolInfo.stateCount[i];
					if (i >= 34) {
						int index = SymbolInfo.blockSize[i];
						SymbolInfo code = DirectionTable.symbols[variant][i];
						PieceMoveGraph pieceMoves = tree.nodes[index];
						distanceMaps[i] = new DistanceMap(
                code, npcMoves,
                patternMaps);
					} else {
						// Indices below 34 use the move graph chosen by their state count.
						distanceMaps[i] = new DistanceMap(
								DirectionTable.symbols[variant][i],
								tree.nodes[piece], patternMaps);
					}
				}
			}
		}

		for (int i = 330; i <= 393; i++) {
			if (SymbolInfo.distanceTable[i] > enPrisoned) {
				distanceMaps[i] = new InfiniteDistanceMap(
						DirectionTable.symbols[variant][i]);
			} else {
				int righteousFlank = SymbolInfo.groupTable[i];
				DistanceCaptureMap map;
				// When the index's group bit is set in occupied, the map gets no children and
				// keeps only sentinel values. Otherwise it takes the minimum over its listed
				// neighbors, which must all belong to the same group.
				if ((occupied & (1 << righteousFlank)) != 0) {
					map = new DistanceCaptureMap(
							DirectionTable.symbols[variant][i],
							new DistanceMap[0]);
				} else {
					int[] children = SymbolInfo.neighborLists[variant][i];
					List<DistanceMap> neighbors = new ArrayList<DistanceMap>();
					for (int ci = 0; ci < children.length; ci++) {
						int c = children[ci];
						assert (righteousFlank == SymbolInfo.groupTable[c]);
						neighbors.add(distanceMaps[c]);
					}
					map = new DistanceCaptureMap(
							DirectionTable.symbols[variant][i],
							neighbors.toArray(new DistanceMap[0]));
				}
				distanceMaps[i] = map;
			}
		}

		// Runs last, so that every child map it reads is already set; it replaces whatever entry
		// the earlier loops stored at each fixed index.
		for (int i : SymbolInfo.fixedIndices) {
			int[] children = SymbolInfo.neighborLists[variant][i];
			DistanceMap[] rc = new DistanceMap[children.length];
			for (int cix = 0; cix < children.length; cix++) {
				int c = children[cix];
				rc[cix] = distanceMaps[c];
			}
			MinDistanceMap allMap = new MinDistanceMap(
					DirectionTable.symbols[variant][i], rc);
			distanceMaps[i] = allMap;
		}
	}
}
