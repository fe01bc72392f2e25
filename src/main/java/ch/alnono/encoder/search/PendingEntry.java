package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Link;

/**
 * A queued route request of {@link ExchangeCandidates}: the pickup and dropoff links of the move,
 * the chain end whose line is routed, the colour mask and whether the snapshot follows the dropoff.
 */
final class PendingEntry {

    Link pickup;
    Link dropoff;
    Link chainEnd;
    int flags;
    int threat;
}
