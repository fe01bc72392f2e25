/*
 * Keeps the mutable working data of one search run: three 64-entry row arrays with a saved copy of
 * each, three masks, the rows of a ForbiddenPawnSet and the run's parameters. reset loads the
 * parameters and zeroes every array, so it goes before each run, and saveState then snapshots the
 * current rows into the saved arrays.
 */
package ch.alnono.trellis;

import ch.alnono.engine.solver.search.cache.Strategy;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;

final class MinMoveRecContext {
    final long[] savedPrimaryRows = new long[64];
    final long[] savedSecondaryRows = new long[64];
    final long[] savedTertiaryRows;
    final long[] primaryRows = new long[64];
    final long[] secondaryRows = new long[64];
    final long[] tertiaryRows;
    long primaryMask, secondaryMask, tertiaryMask;
    /**
     * Hold the arrays the forbidden set's getters return; reset replaces these references but
     * never clears their contents.
     */
    long[] vRow, sRow, cRow;
    Strategy strategy;
    int color;
    int maxMoves;
    boolean primaryFlag, secondaryFlag;
    long forbiddenTotal;

    MinMoveRecContext() {
        this.savedTertiaryRows = new long[64];
        this.tertiaryRows = new long[64];
    }

    /**
     * Overwrites all 64 entries of each saved array and leaves the current arrays as they were.
     */
    final void saveState() {
        System.arraycopy(this.primaryRows, 0, this.savedPrimaryRows, 0, 64);
        System.arraycopy(this.secondaryRows, 0, this.savedSecondaryRows, 0, 64);
        System.arraycopy(this.tertiaryRows, 0, this.savedTertiaryRows, 0, 64);
    }

    @Override
    public final String toString() {
        return "MinMoveRecContext";
    }

    public final void reset(int color, int maxMoves, ForbiddenPawnSet forbidden, Strategy strategy, boolean primaryFlag, boolean secondaryFlag) {
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
        this.primaryMask = 0L;
        this.secondaryMask = 0L;
        this.tertiaryMask = 0L;
        this.vRow = forbidden.getOccupancy();
        this.sRow = forbidden.getFileMasks();
        this.cRow = forbidden.getEdgeMasks();
        this.forbiddenTotal = forbidden.getTotal();
        this.color = color;
        this.maxMoves = maxMoves;
        this.strategy = strategy;

        // Zeroes both the current and the saved rows so nothing from an earlier run carries into
        // this one.
        for(int i = 0; i < 64; ++i) {
            this.savedPrimaryRows[i] = 0L;
            this.savedSecondaryRows[i] = 0L;
            this.primaryRows[i] = 0L;
            this.secondaryRows[i] = 0L;
            this.savedTertiaryRows[i] = 0L;
            this.tertiaryRows[i] = 0L;
        }

    }
}
