/*
 * Filters exchange candidates given as list links and writes each accepted one into secondPool,
 * whose 50 entries are allocated up front and overwritten in place.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Spp;

public final class ExchangeCandidates {

	public PendingEntry[] firstPool;

	public PendingEntry[] secondPool;

	public int poolIndex = -1;

	public int lastIndex = -1;

	public ExchangeCandidates() {
		this.firstPool = new PendingEntry[50];
		this.secondPool = new PendingEntry[50];

		for (int i = 0; i < 50; ++i) {
			this.firstPool[i] = new PendingEntry();
			this.secondPool[i] = new PendingEntry();
		}
	}

	/**
	 * Rejects a null or pending pickup, a chain whose history has any bit of 39 set, a dropoff on
	 * chainEnd's level and slot, and a chainEnd preceded by an entry with flag bit 2; dropoff and
	 * chainEnd must not be null.
	 */
	public final void enqueueCandidate(final Link pickup, final Link dropoff, final Link chainEnd, final int flags, final int piece, final int threat) {
		if (pickup == null || ((Spp) pickup.value).pendingCount != 0) {
			return;
		}

		if (((Spp) pickup.value).chain != null && (((Spp) pickup.value).chain.history.flags & 39) != 0) {
			return;
		}

		if (((Spp) dropoff.value).level == ((Spp) chainEnd.value).level
				&& ((Spp) dropoff.value).slot == ((Spp) chainEnd.value).slot) {
			return;
		}

		if (chainEnd.previous() != null && (((Spp) chainEnd.previous().value).flags & 2) != 0) {
			return;
		}

		if (((Spp) dropoff.value).level == ((Spp) chainEnd.value).level && pickup.previous() == null
				&& ((Spp) dropoff.value).slot == 0 && !(piece == 24 && ((Spp) chainEnd.value).slot != 2)
				&& !(piece == 25 && ((Spp) chainEnd.value).slot != 3)) {
			return;
		}
		// poolIndex starts at -1, so the first accepted candidate lands in slot 0; it must be
		// below 49 before a call, and piece only feeds the filter above.
		PendingEntry entry;
		(entry = this.secondPool[++this.poolIndex]).pickup = pickup;
		entry.dropoff = dropoff;
		entry.chainEnd = chainEnd;
		entry.flags = flags;
		entry.threat = threat;
	}
}
