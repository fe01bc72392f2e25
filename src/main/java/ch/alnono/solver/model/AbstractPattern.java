package ch.alnono.solver.model;

import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.cache.pass.Placement;

import java.io.Serializable;
import java.util.Arrays;

public abstract class AbstractPattern implements Serializable {

    public final int kind;
    public final int variant;
    public final int[] segments;
    public Pass[] entries;
    public final ChessStateSet ruleSet;
    public int[] changeCounts;
    /** Other names of variant (the partition), segments and changeCounts, as Pafc reads them. */
    public final int type;
    public final int[] squares;
    public final int[] targets;
    /** Other names of kind (the side), segments and ruleSet, as the cache/pass patterns read them. */
    public final int side;
    public final int color;
    public final int[] squareMap;
    public final ChessStateSet patternStates;

    public AbstractPattern(int kind, int variant, int[] segments, ChessStateSet ruleSet) {
        this.kind = kind;
        this.variant = variant;
        this.segments = segments;
        this.ruleSet = ruleSet;
        // Both constructors allocate changeCounts, which takeChanged relies on.
        this.changeCounts = new int[8];
        this.type = variant;
        this.squares = segments;
        this.targets = changeCounts;
        this.side = kind;
        this.color = kind;
        this.squareMap = segments;
        this.patternStates = ruleSet;
    }

    public AbstractPattern(int kind, int variant, int[] segments, Placement[] entries, ChessStateSet ruleSet) {
        this.kind = kind;
        this.variant = variant;
        this.segments = segments;
        this.entries = entries;
        this.ruleSet = ruleSet;
        this.changeCounts = new int[8];
        this.type = variant;
        this.squares = segments;
        this.targets = changeCounts;
        this.side = kind;
        this.color = kind;
        this.squareMap = segments;
        this.patternStates = ruleSet;
    }

    // clears all change counters and reports whether any of them was set
    public final boolean takeChanged() {
        boolean changed = false;
        for (int i = 0; i < changeCounts.length; i++) {
            if (changeCounts[i] > 0) {
                changed = true;
                changeCounts[i] = 0;
            }
        }
        return changed;
    }

    @Override
    public int hashCode() {
        int h = 31 + kind;
        h = 31 * h + Arrays.hashCode(segments);
        // Arrays.hashCode hashes the Pass elements, so a stable hash needs Pass to implement
        // hashCode consistently with its equals.
        h = 31 * h + Arrays.hashCode(entries);
        h = 31 * h + variant;
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        return contentEquals(obj);
    }

    protected final boolean contentEquals(Object obj) {
        final AbstractPattern other = (AbstractPattern) obj;
        if (kind != other.kind) return false;
        if (!Arrays.equals(segments, other.segments)) return false;
        if (!Arrays.equals(entries, other.entries)) return false;
        if (variant != other.variant) return false;
        return true;
    }
}
