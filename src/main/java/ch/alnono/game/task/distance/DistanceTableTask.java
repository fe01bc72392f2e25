/*
 * Looks up a per-side table set keyed by the state's pawn key, building and caching one on a miss,
 * then runs a full search with that set swapped into the state and swaps the previous set back
 * afterwards. On a miss, matrices 5 to 7 and the maps of columns 5 and 7 come from the current
 * tables. Matrices 1 to 4 come from the shared PiecesCache when it has an entry for the key filled
 * for that column, or are built and added to that cache. Free moves are then applied, and entries
 * 330–393 plus the shared-entry indices are copied over. A lookup that returns TableStore.NONE
 * reports without searching.
 */
package ch.alnono.game.task.distance;

import ch.alnono.commons.paths.Encoding;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.analysis.cache.CacheEntry;
import ch.alnono.analysis.cache.PiecesCache;
import ch.alnono.pawns.tables.combined.TableStore;
import ch.alnono.pawns.tables.maps.DistanceMap;

public final class DistanceTableTask extends BaseEncoder {

  /**
   * Same array reference as controller.frameCaches, indexed by this.index, so a set stored here is
   * seen by every holder of that array.
   */
  private final TableStore[] tables;

  public DistanceTableTask(SeekController controller, int index) {
    super(20, controller, index);

    this.tables = controller.frameCaches;
  }

  /**
   * Checked before anything else in run; when true, run only reports and never builds tables or
   * searches.
   */
  public boolean skip;

  @Override
  public final void run() {
    // The pending flag the controller dispatched on is kept so every path can put it back before returning.
    boolean enabled = this.stats.pendingFlag;

    // When skipped, the report is made with the flag cleared, then the flag is restored.
    if (this.skip) {
      this.stats.pendingFlag = false;
      this.header.report();
      this.stats.pendingFlag = enabled;
      return;
    }

    if (enabled) {
      // The lookup can give the NONE sentinel, null for a miss, or a cached set; the two special
      // cases are told apart by identity below.
      ChessStateSet tabl = this.tables[this.index].lookup(this.state.pawnKey);
      this.stats.pendingFlag = false;

      if (tabl == TableStore.NONE) {
        this.header.report();
      } else {
        if (tabl == null) {
          DistanceTableTask fast = this;

          ChessStateSet newTabl = new ChessStateSet(fast.index, false, fast.state.pawnKey);
          PiecesCache encoder = fast.tables[fast.index].shared;
          ForbiddenPawnSet master = new ForbiddenPawnSet();

          // The column-6 matrix is kept in a local because it is also passed into every merged
          // DistanceMap built for columns 2 to 4.
          Matrix kingMatx = fast.state.tables.matrices[7];
          Matrix ruffkMatx = fast.state.tables.matrices[6];

          // columns 5 to 7 are taken over from the current tables
          newTabl.matrices[7] = kingMatx;
          newTabl.matrices[6] = ruffkMatx;
          newTabl.matrices[5] = fast.state.tables.matrices[5];

          // Maps are copied only for columns 5 and 7, all eight entries of each.
          for (int h = 0; h <= 7; ++h) {
            newTabl.maps[5][h] = fast.state.tables.maps[5][h];
            newTabl.maps[7][h] = fast.state.tables.maps[7][h];
          }

          // columns 1 to 4 are reused from the shared tables or built anew
          for (int cnum = 1; cnum <= 4; ++cnum) {
            // Fills master with the key for this column, built from the pawn key and side.
            Matrix.fillKey(fast.state.pawnKey, fast.index, cnum, master);

            // On a hit the cached matrix object itself is put in the new set, so nothing is
            // rebuilt.
            CacheEntry shard = encoder.find(master, cnum);
            if (shard != null) {
              newTabl.matrices[cnum] = shard.matrix;
              // Column 1 never carries maps, on a hit or on a build; for columns 2 to 4 exactly
              // eight maps are copied from the entry.
              if (cnum != 1) {
                System.arraycopy(shard.maps, 0, newTabl.maps[cnum], 0, 8);
              }
              continue;
            }

            // The new matrix is built from the current matrix of this column under the filled key;
            // build() must finish before it is stored or merged.
            Matrix kingAt = new Matrix(
                    fast.state.tables.matrices[cnum], master);
            kingAt.build();

            newTabl.matrices[cnum] = kingAt;
            DistanceMap[] pieceMaps = new DistanceMap[8];

            if (cnum != 1) {
              for (int h = 0; h <= 7; ++h) {
                DistanceMap player = fast.state.tables.maps[cnum][h];
                // Each merged map combines the current map for this slot with the new matrix and
                // the column-6 matrix.
                DistanceMap mergd = new DistanceMap(player, kingAt, ruffkMatx);
                pieceMaps[h] = mergd;
                newTabl.maps[cnum][h] = mergd;
              }
            }

            // For column 1 pieceMaps stays all null, which matches the hit path never reading maps
            // for that column.
            encoder.add(kingAt, pieceMaps);

            // the next column gets a new key
            if (cnum != 4) {
              master = new ForbiddenPawnSet();
            }
          }

          // Free moves are applied only after every matrix of the new set is in place.
          newTabl.applyFreeMoves(fast.config.sides[fast.index].freeMoves);

          // Copies the 64 entries from 330 to 393 inclusive.
          for (int rbz = 330; rbz <= 393; ++rbz) {
            newTabl.entries[rbz] = fast.state.tables.entries[rbz];
          }

          for (int fback = 0; fback < Encoding.sharedEntries.length; ++fback) {
            int i = Encoding.sharedEntries[fback];
            newTabl.entries[i] = fast.state.tables.entries[i];
          }

          tabl = newTabl;
          // Stored under the pawn key, so the next run with the same key finds it and skips the
          // build.
          fast.tables[fast.index].store(fast.state.pawnKey, tabl);
        }

        // search with the adjusted tables, then put the previous ones back
        BaseEncoder that = this;

        // Cleared so the restore and release below undo only what this search recorded.
        that.writer.clear();
        ChessStateSet prev = that.state.tables;
        that.state.tables = tabl;
        if (that.state.searchAll(that.writer)) {
          that.header.report();
        }
        that.state.restore(that.writer);
        that.state.release(that.writer);
        // The previous set goes back only after restore and release, so both still run against the
        // adjusted set.
        that.state.tables = prev;
      }

      this.stats.pendingFlag = enabled;
      return;
    }
    this.header.report();
  }

  @Override
  public final String getName() {
    return "Adjust distance tables";
  }

  @Override
  public final String getChoiceKey() {
    return "";
  }

  @Override
  public final String getProgressKey() {
    return "UNUSED";
  }

}
