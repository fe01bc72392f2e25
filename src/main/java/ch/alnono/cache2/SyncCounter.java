/*
 * Keeps two values under one lock, a sync counter that may only step forward by one and a node
 * count fixed by its first report, so that paired strategies can detect when they drift apart.
 * resetCounters returns both values to zero.
 */
package ch.alnono.cache2;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.sync.BoardHelper;

/**
 * A counter which accepts values in the strictly increasing order
 */
public final class SyncCounter {

	private final Object lock;
	private final BoardHelper logger;

	private long maxNodesForSyncCounter;
	private long nodeCount;

	public SyncCounter(AlnonoParameters parameters) {
		this.logger = new BoardHelper(parameters);
		lock = new Object();
	}

	/**
	 * Example, with the maximum at 4: 5 is accepted and becomes the new maximum; 4 or lower
	 * returns false; 6 or higher is logged and throws IllegalStateException.
	 */
	public final boolean tryAdvance(long syncNodeCounter) {
		synchronized (lock) {
			if (syncNodeCounter > maxNodesForSyncCounter + 1) {
				logger.log("Strategy playing sync error, maxNodesForSyncCounter = " + maxNodesForSyncCounter + ". syncNodeCounter: " + syncNodeCounter);
				throw new IllegalStateException("Strategy playing sync error, maxNodesForSyncCounter = " + maxNodesForSyncCounter + ". syncNodeCounter: " + syncNodeCounter);
			} else if (maxNodesForSyncCounter >= syncNodeCounter) {
				return false;
			} else {
				maxNodesForSyncCounter = syncNodeCounter;
				return true;
			}
		}
	}

	/**
	 * Zero means no count has been recorded yet, so the first call sets the value. Once a nonzero
	 * count is stored, any different value, including 0, is logged and throws.
	 */
	public final void checkNodeCount(long nodeCount) {
		synchronized (lock) {
			if (this.nodeCount == 0) {
				this.nodeCount = nodeCount;
			} else if (this.nodeCount != nodeCount) {
				logger.log("Strategy playing sync error, wrong node count, got " + this.nodeCount + ", but received: " + nodeCount);
				throw new IllegalStateException("Strategy playing sync error, wrong node count, got " + this.nodeCount + ", but received: " + nodeCount);
			}
		}
	}

	public final void resetCounters() {
		synchronized (lock) {
			maxNodesForSyncCounter = 0l;
			nodeCount = 0l;
		}
	}

}
