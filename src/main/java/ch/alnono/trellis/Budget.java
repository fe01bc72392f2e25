package ch.alnono.trellis;

/**
 * A side's budget of exact path searches in TrellisSearch: remaining searches, and the primary and
 * secondary counts of the pawn squares that may be folded into a trail.
 */
final class Budget {
    /**
     * All three start at zero and are not bounded here.
     */
    int remaining;
    int primary;
    int secondary;
}
