package ch.alnono.commons;

/**
 * Side indices: white is 0, black is 1.
 */
public final class Indexes {

    /** The other side. */
    public static final int[] opposite = {1, 0};
    /**
     * All array fields in this class are the same {1, 0} array, so a write through one name shows
     * through all of them.
     */
    public static final int[] opponent = opposite;
    public static final int[] OPPONENT = opposite;
    public static final int[] OPPOSITE = opposite;
    public static final int[] opponents = opposite;
    public static final int[] oppositeSide = opposite;
    public static final int[] otherSides = opposite;
    public static final int[] sides = opposite;
    public static final int[] colors = opposite;
    public static final int[] sideOf = opposite;
    public static final int[] slots = opposite;
    public static final int[] squareIndex = opposite;
    public static final int[] next = opposite;
    /** The side of the lines that a node's captured piece (hIndex) indexes (MaskPropagator.hasBridge). */
    public static final int[] rowOf = opposite;

    /**
     * The other side under trellis/MoveSelector's names (its only reader): the opposing lines it
     * scans against a king's route (scanTrappedOrCastleMoves tests the lines of slots[sideIndexes
     * [side]] captured by capturer 0, the king of side; sumWeightedAdjacent, scanAttackLines).
     */
    public static final int[] sideIndexes = opposite;
    /** The side whose shut-in bishops a side's CastlingRights (003 EbToBeCahFlags) hold: the other one. */
    public static final int[] toIndex = opposite;

    /**
     * The opposing side of a king, whose man checks it (checkprotection: CheckProtectionRequest,
     * CheckProtectionRules.isInInterval, as 003 protection/plan reads BoardConstants.opposite).
     */
    public static final int[] levels = opposite;
    /**
     * The side of a man's victims: TrellisSearch.findCandidate picks a captured man's footprint
     * (SwitchbackGenerator) by the victims' bits (vMt) of the man's history mask (003
     * PathSearcher.findOverride reads BoardConstants.groups, InterceptorTable).
     */
    public static final int[] table = opposite;

    /**
     * Indexed by side directly, so name and colorName throw ArrayIndexOutOfBoundsException for
     * anything but 0 or 1.
     */
    private static final String[] NAMES = {"white", "black"};

    private Indexes() {
    }

    /**
     * This is the arithmetic form of the table, with no range check: side 2 gives -1 where
     * opposite[2] would throw.
     */
    public static int opposite(int side) {
        return 1 - side;
    }

    public static int otherSide(int side) {
        return 1 - side;
    }

    public static int sideOf(int side) {
        return 1 - side;
    }

    public static int indexOf(int side) {
        return 1 - side;
    }

    public static int mirror(int side) {
        return 1 - side;
    }

    public static int forSide(int side) {
        return 1 - side;
    }

    /** The other side, as trellis/MoveSelector names it (see sideIndexes). */
    public static int indexFor(int side) {
        return 1 - side;
    }

    /**
     * Unlike every other method here, this returns side unchanged.
     */
    public static int of(int side) {
        return side;
    }

    public static String name(int side) {
        return NAMES[side];
    }

    public static String colorName(int side) {
        return NAMES[side];
    }

    /** One letter for the side: "W" or "B". */
    public static String squareName(int side) {
        // Any value other than 0 gives "B".
        return side == 0 ? "W" : "B";
    }
}
