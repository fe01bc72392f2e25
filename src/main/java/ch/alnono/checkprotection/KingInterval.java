/*
 * Holds a king's earliest and latest arrival and departure values and derives the span they cover.
 * start is the smaller of the two earliest values and end is the larger of the two latest.
 */
package ch.alnono.checkprotection;

public final class KingInterval {
    /**
     * start and end are final and set only in the constructor, so they always reflect the four
     * bounds passed in.
     */
    final int departureEarliest;

    final int start;

    private int arrivalEarliest;

    final int arrivalLatest;

    private int departureLatest;

    final int end;

    public KingInterval(int arrivalEarliest, int arrivalLatest, int departureEarliest, int departureLatest) {
        this.arrivalEarliest = arrivalEarliest;
        this.arrivalLatest = arrivalLatest;
        this.departureEarliest = departureEarliest;
        this.departureLatest = departureLatest;

        // Example: arrivals 3..9 and departures 5..12 give start 3 and end 12.
        this.start = Math.min(arrivalEarliest, departureEarliest);
        this.end = Math.max(arrivalLatest, departureLatest);
    }

    @Override
    public final String toString() {
        return "KingInterval{"
                + "arrivalEarliestHalfMove=" + arrivalEarliest
                + ", arrivalLatestHalfMove=" + arrivalLatest
                + ", departureEarliestHalfMoveAdj=" + departureEarliest
                + ", departureLatestHalfMoveAdj=" + departureLatest
                + ", start=" + start
                + ", end=" + end
                + '}';
    }
}
