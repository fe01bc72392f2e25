package ch.alnono.pawns.tables.combined;

import ch.alnono.pawns.combined.ChessStateSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The distance tables of one side built for other sets of pawn footprints, by the set of
 * footprints (the order of the list does not matter), up to a number of sets.
 */
public class TableStore {

    /** Returned once the store is full: no tables are to be built for the key. */
    public static final ChessStateSet NONE = new ChessStateSet(0, false, List.of());

    private final int color;
    private final int sizeLimit;
    private final Map<HashSet<Object>, ChessStateSet> tables;

    /** The tables of single kinds shared between the sets. */
    public final SharedTables shared;

    public TableStore(int color, int sizeLimit) {
        this.color = color;
        this.sizeLimit = sizeLimit;
        this.tables = new HashMap<>();
        this.shared = new SharedTables(color);
    }

    /** The tables stored for the key, null while there is room for new ones, else NONE. */
    public ChessStateSet lookup(List key) {
        ChessStateSet found = tables.get(new HashSet<Object>(key));
        if (found != null) {
            return found;
        }
        if (tables.size() < sizeLimit) {
            return null;
        }
        return NONE;
    }

    public void store(List key, ChessStateSet value) {
        tables.put(new HashSet<Object>(key), value);
    }

    @Override
    public String toString() {
        return "TableStore{color=" + color + ", sizeLimit=" + sizeLimit + ", size=" + tables.size() + "}";
    }
}
