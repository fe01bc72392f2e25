package ch.alnono.commons.bitboard;

import ch.alnono.commons.bitboards.BetweenMasks;

/**
 * masks[a][b]: the squares strictly between a and b on a common rank, file or diagonal (0 when
 * there is no common line).
 */
public final class Between {

    /**
     * The BetweenMasks array itself. Reading it runs BetweenMasks' static block first, so the
     * array is filled before use.
     */
    public static final long[][] masks = BetweenMasks.betweenMasks;

    private Between() {
    }
}
