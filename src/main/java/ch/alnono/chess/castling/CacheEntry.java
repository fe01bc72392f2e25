/*
 * One reusable cache slot: a piece, its name, keys and update time.
 */
package ch.alnono.chess.castling;

import ch.alnono.engine.core.search.task.BaseEncoder;

public final class CacheEntry {
	public BaseEncoder piece;
	public String kind;
	public String key;
	public String text;
	public long updatedAt;
}
