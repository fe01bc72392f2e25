package ch.alnono.commons.bitboards;

import ch.alnono.commons.chesstables.ThreatPatterns;

/**
 * Square geometry on one line (file, rank or diagonal), no occupancy (003 ThreatPatterns):
 * <ul>
 * <li>triples[a][b][c], and its names blocks, blocked, aligned: c lies on the segment a-b, both
 * ends included;</li>
 * <li>quads[a][b][c][d], and overlapping: c and d are two different squares of the segment a-b;</li>
 * <li>permutedQuads[a][b][c][d], and between, crossing: the four squares follow each other in this
 * order along one line.</li>
 * </ul>
 */
public final class Blockers {

    /**
     * Every name in a group is the ThreatPatterns array itself, not a copy. A write through one
     * changes the table for all readers.
     */
    public static final boolean[][][] triples = ThreatPatterns.triples;
    public static final boolean[][][] blocks = triples;
    public static final boolean[][][] blocked = triples;
    public static final boolean[][][] aligned = triples;

    public static final boolean[][][][] quads = ThreatPatterns.quads;
    public static final boolean[][][][] overlapping = quads;

    /**
     * permutedQuads, between and crossing are one array. This between differs from
     * BetweenMasks.between.
     */
    public static final boolean[][][][] permutedQuads = ThreatPatterns.permutedQuads;
    public static final boolean[][][][] between = permutedQuads;
    public static final boolean[][][][] crossing = permutedQuads;

    private Blockers() {
    }
}
