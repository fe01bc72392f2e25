package ch.alnono.trellis;

import ch.alnono.analysis.cache2.AttackPosition;

/**
 * The scratch state of one path search of TrellisSearch (003 PathSearcher's state): the masks
 * of the run searched, read from its Board and the forbidden pawns, and the blocker pushed for it.
 */
final class SearchState {
    /** The board of the piece kind searched. */
    AttackPosition board;
    /** Squares that must stay free on the way, and squares that must not be reached. */
    long occupied;
    long attacked;
    /** Per square masks of the forbidden pawns (occupancy, from, to, flag squares). */
    long[] cellMasks;
    long[] lowMasks;
    long[] highMasks;
    long[] squareMask;
    /** Per castling kind masks of the side. */
    long[] kindMasks;
    /** Mask of the forbidden pawns that count only as a whole. */
    long exclude;
    int fromIndex;
    int toIndex;
    /** Number of steps of the paths looked for. */
    int remaining;
    /** Test the squares of the path against the forbidden pawns. */
    boolean relaxed;
    /** Do not exclude the squares of the high masks. */
    boolean allowAll;
    /** First step of a king castling queen side: its squares are refused. */
    boolean firstRank;
    /** Stop at the first path found. */
    boolean restricted;
    /** Squares of the blocker pushed for the run (-1 if none), and its number among the pawns. */
    int blockA = -1;
    /**
     * blockB and lastIndex start at -1 like blockA, so a state that never had a blocker pushed
     * reads as having none.
     */
    int blockB = -1;
    int lastIndex = -1;
}
