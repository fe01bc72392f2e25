/*
 * Keeps a fixed table of 80 snapshots of the encoders on a search stack; update rewrites it from
 * the stack and forEachActive reads it in order. Both methods synchronize on the cache, so a
 * reader never sees a half-written refresh. Slots are created once and reused, and a slot with a
 * null piece ends the active run.
 */
package ch.alnono.chess.castling;

import ch.alnono.engine.core.search.task.BaseEncoder;

import java.util.function.Consumer;

public final class PieceCache {
	private final CacheEntry[] entries;
	/**
	 * Set to the caller's cycleBase on each update.
	 */
	public long lastUpdate;
	
	public PieceCache() {
		entries = new CacheEntry[80];

		for(int index = 0; index < entries.length; index++) {
			entries[index] = new CacheEntry();
		}
	}
	
	/**
	 * Keeps unchanged slots at the front and rewrites the first slot whose piece differs by
	 * identity or whose progress key changed. It then refreshes every later slot up to depth and
	 * clears the rest. Example: depth 2 with a new piece in slot 1 rewrites slot 1, refreshes slot
	 * 2 and clears slots 3 to 79.
	 */
	public final synchronized void update(BaseEncoder[] pieces, int depth, long cycleBase) {
			lastUpdate = cycleBase;
			int elapsed = 0;

			long now = System.currentTimeMillis();

			for(; (elapsed <= depth) && pieces[elapsed] != null; elapsed++) {
				String key = pieces[elapsed].getProgressKey();

				if(pieces[elapsed] != entries[elapsed].piece) {
					entries[elapsed].piece = pieces[elapsed];
					entries[elapsed].kind = pieces[elapsed].getName();
					entries[elapsed].key = key;
					entries[elapsed].text = (key == "UNUSED") ? "" : pieces[elapsed].getChoiceKey();
					entries[elapsed].updatedAt = now;
					break;
				}

				if(!entries[elapsed].key.equals(key)) {
					entries[elapsed].key = key;
					entries[elapsed].text = (key == "UNUSED") ? "" : pieces[elapsed].getChoiceKey();
					entries[elapsed].updatedAt = now;
					break;
				}
			}

			// Skips the slot just written, or marks inactive and skips the null slot that ended
			// the scan. The loop below refreshes only the slots after it.
			if(elapsed <= depth) {
				if(pieces[elapsed] == null) {
					entries[elapsed].piece = null;
				}
				elapsed++;
			}

			for(; elapsed < entries.length; elapsed++) {
				if((elapsed <= depth) && entries[elapsed] != null) {
					String key = pieces[elapsed].getProgressKey();
					entries[elapsed].piece = pieces[elapsed];
					entries[elapsed].kind = pieces[elapsed].getName();
					entries[elapsed].key = key;
					entries[elapsed].text = (key == "UNUSED") ? "" : pieces[elapsed].getChoiceKey();
					entries[elapsed].updatedAt = now;
				} else {
					entries[elapsed].piece = null;
				}
			}
	}
	
	public final synchronized void forEachActive(Consumer c, int x, int y) {
			// Stops at the first inactive slot and never passes 24 entries, even when more are
			// active.
			for(int index = 0; (index < entries.length) && (index < 24) && (entries[index].piece != null); index++) {
				c.accept(entries[index]);
			}
	}
}
