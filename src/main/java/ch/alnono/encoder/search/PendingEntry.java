package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Link;

/**
 * Plain mutable holder reused across calls by ExchangeCandidates: a queued route request, the
 * pickup and dropoff links of the move, the chain end whose line is routed, the colour mask and
 * the edge flags (ChannelRouter.slotRouteCost's).
 */
public final class PendingEntry
{
  /**
   * Fields start as null and 0, and nothing here resets them between uses.
   */
  public Link pickup;
  public Link dropoff;
  public Link chainEnd;
  public int flags;
  public int threat;
}
