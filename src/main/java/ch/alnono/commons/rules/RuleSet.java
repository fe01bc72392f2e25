package ch.alnono.commons.rules;

import ch.alnono.commons.chess.StartPosition;

/**
 * Tables of the start position: which man stands on a square, its side, and the start square of
 * each piece code. Callers reach the tables through the names instance, rays, squares, rules,
 * start and table as well; all of them are this one set.
 */
public final class RuleSet {

    /**
     * The instance has no state of its own; every table is static, and each alias below is this
     * same object.
     */
    public static final RuleSet instance = new RuleSet();
    public static final RuleSet rays = instance;
    public static final RuleSet squares = instance;
    public static final RuleSet rules = instance;
    public static final RuleSet start = instance;
    public static final RuleSet table = instance;

    /** Man index (0 king ... 15 h-pawn) of the piece on each square at the start, -1 if empty. */
    public static final int[] pieceAt = StartPosition.START.knightTable.clone();
    public static final int[] startSquares = pieceAt;
    public static final int[] bit = pieceAt;
    public static final int[] sideOf = pieceAt;
    public static final int[] slotIndex = pieceAt;

    /** Side of the piece on each square at the start, 2 if empty. */
    public static final int[] colorAt = StartPosition.START.sideAt.clone();
    public static final int[] ranks = colorAt;
    public static final int[] state = colorAt;

    /** [side] the squares of the side's pieces at the start (encoder/search/ChannelRouter). */
    public static final long[] sideMasks = StartPosition.START.sideOccupancy.clone();

    /** Kind of the piece on each square at the start, 0 if empty. */
    public static final int[] types = StartPosition.START.kindAt.clone();
    /** The same kinds, as chess/notation/SanParser reads them (the kind shown on each square). */
    public static final int[] flags = types;

    /** [side][piece code] start square of the piece a code stands for. */
    public static final int[][] allPaths = StartPosition.squareTable;
    /** The same table: [side][slot] start square of a piece (trellis/ThreatDetector). */
    public static final int[][] adjacency = allPaths;
    /** trellis/MoveSelector's name: the start square of [side][slot] (castleSquaresA[side][0] is the king's). */
    public static final int[][] castleSquaresA = allPaths;

    private RuleSet() {
    }
}
