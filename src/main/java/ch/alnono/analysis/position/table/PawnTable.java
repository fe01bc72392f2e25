package ch.alnono.analysis.position.table;

import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pawns.tables.combined.TableStore;

import java.util.List;

/**
 * The distance-table store of one side as the seek controller makes it; load puts in the tables
 * of the position analysis for its footprints.
 */
public final class PawnTable extends TableStore {

    /**
     * Both the side and sizeLimit go to TableStore unchanged.
     */
    public PawnTable(int color, int sizeLimit) {
        super(color, sizeLimit);
    }

    /** Stores the tables under the footprints they were built for (store). */
    public void load(List key, ChessStateSet tables) {
        // The list is the key the tables are stored under.
        store(key, tables);
    }
}
