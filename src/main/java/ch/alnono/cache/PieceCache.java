package ch.alnono.cache;

import ch.alnono.pawns.forbidden.ForbiddenPawnSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Boards of a side's king, queen, rook and bishop, by the footprints they were built for, so
 * that a Slice finds a Board again for footprints it has seen.
 */
public final class PieceCache {

	private final int color;

	/** Total number of Boards kept over the four kinds. */
	private final int capacity;

	/** Index 1 king, 2 queen, 3 rook, 4 bishop; 0 stays null. */
	private final Map<ForbiddenPawnSet, Board>[] maps;

	private int size;

	@SuppressWarnings("unchecked")
	public PieceCache(int playerColor, int capacity) {
		this.color = playerColor;
		this.capacity = capacity;
		maps = new Map[5];
		for (int type = 1; type <= 4; type++) {
			maps[type] = new HashMap<>();
		}
	}

	/** The Board of the kind (1 to 4) built for these footprints, or null. */
	public final Board find(ForbiddenPawnSet pieces, int type) {
		return maps[type].get(pieces);
	}

	/**
	 * Keeps the Board under its footprints; once the cache is full, an entry of the same kind makes
	 * room for it.
	 */
	public final void store(Board analyzer) {
		Map<ForbiddenPawnSet, Board> map = maps[analyzer.piece.level];
		if (size < capacity) {
			map.put(analyzer.board, analyzer);
			size++;
		} else if (map.size() > 0) {
			Iterator<ForbiddenPawnSet> it = map.keySet().iterator();
			it.next();
			it.remove();
			map.put(analyzer.board, analyzer);
		}
	}

	@Override
	public final String toString() {
		return "PieceCache{color=" + color + ", kingMap=" + maps[1].size() + ", queenMap=" + maps[2].size()
				+ ", rookMap=" + maps[3].size() + ", bishopMap=" + maps[4].size() + "}";
	}
}
