/*
 * Describes one check-protection query: the king colour, the start states of both kings and the
 * checking man, the cage, and an optional interceptor. The cage, colour and state fields are
 * final. The interceptor fields chain, fIndex, level and gIndex are public and mutable; the
 * expander reads them to decide between one fixed emission and a full sink search.
 */
package ch.alnono.checkprotection;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.search.graph.Spp;
import ch.alnono.pss.state.PssState;

final public class CheckProtectionRequest {

    /**
     * Indexed by type, read as a bit set: 1, 2 and 4 name single rules and their sums name
     * combinations, for example 3 = 1 + 2. Index 0 is left null.
     */
    static public final String[] TYPE_NAMES = new String[8];

    static {
        TYPE_NAMES[1] = "byEdges";
        TYPE_NAMES[3] = "byEdges/earliestLatest";
        TYPE_NAMES[5] = "byEdges/fixedPath";
        TYPE_NAMES[2] = "byEarliestLatest";
        TYPE_NAMES[6] = "byEarliestLatest/fixedPath";
        TYPE_NAMES[4] = "byFixedPath";
        TYPE_NAMES[7] = "byEdges/EarliestLatest/fixedPath";
    }

    private int type;
    final public int cage;
    final public int color;
    final public PssState kingStartPss;
    final public PssState otherStartPss;
    final public PssState checkingPss;
    private int manType;
    public PssState chain;
    public int fIndex;
    public int level;
    public int gIndex;
    public PssState chainEnd;


    public CheckProtectionRequest(int type, int color,
            PssState kingStartPss, PssState otherKingStartPss,
            PssState checkingPss, int manType, int cage, Spp lastSpp, PssState chainEnd) {
        this.type = type;
        this.cage = cage;
        this.color = color;
        this.kingStartPss = kingStartPss;
        this.otherStartPss = otherKingStartPss;
        this.checkingPss = checkingPss;
        this.manType = manType;
        this.chainEnd = chainEnd;
        // With a lastSpp, its fIndex, level, gIndex and chain define the interceptor. Otherwise
        // fIndex is -1 while level and gIndex stay 0 and chain stays null, which the expander
        // treats as having no interceptor.
        if (lastSpp != null) {
        this.fIndex = lastSpp.fIndex;
        this.level = lastSpp.level;
        this.gIndex = lastSpp.gIndex;
        this.chain = lastSpp.chain;
        }
        else this.fIndex = -1;
    }


    /**
     * The checking man's name comes from NameTable at row Indexes.levels[color] and column
     * manType.
     */
    public String toString() {
        return "CheckProtectionRequest{" +
        "type=" + TYPE_NAMES[type] +
        ", cage=" + cage +
        ", kingColor=" + Indexes.colorName(color) +
        ", kingStartPss=" + kingStartPss +
        ", checkingPss=" + checkingPss +
        ", checkingManType=" + NameTable.entries[Indexes.levels[color]][manType].name() +
        '}';
    }

}
