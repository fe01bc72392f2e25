package ch.alnono.pawns.tables.combined;

import ch.alnono.analysis.cache.PieceFrameCache;
import ch.alnono.analysis.cache.PiecesCache;
import ch.alnono.pawns.combined.ChessStateSet;

import java.util.List;

/**
 * 002's name of 003 analysis/cache/PieceFrameCache: the distance tables of one side built for other
 * sets of pawn footprints, by the set of footprints, up to a number of sets. Only the other names
 * 002's callers use are added here.
 */
public class TableStore extends PieceFrameCache {

    /** Other name of EMPTY_FRAME: returned once the store is full, no tables are to be built. */
    public static final ChessStateSet NONE = (ChessStateSet) EMPTY_FRAME;

    /** Other name of pieceCache: the tables of single kinds shared between the sets. */
    public final PiecesCache shared;

    public TableStore(int color, int sizeLimit) {
        super(color, sizeLimit);
        // The same object as pieceCache, not a copy, so tables put through either name are shared.
        this.shared = pieceCache;
    }

    /** find: the tables stored for the key, null while there is room for new ones, else NONE. */
    public ChessStateSet lookup(List key) {
        // Three outcomes: a stored ChessStateSet to reuse, null to build one and store it, or NONE
        // when the store is full and nothing is to be built.
        return (ChessStateSet) find(key);
    }

    /** put. */
    public void store(List key, ChessStateSet value) {
        put(key, value);
    }
}
