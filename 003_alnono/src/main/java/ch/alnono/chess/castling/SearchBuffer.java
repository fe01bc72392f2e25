package ch.alnono.chess.castling;

import ch.alnono.bidding.model.Layout;
import ch.alnono.bidding.model.pass.PassTable;
import ch.alnono.pending.LastElementInfo;
import ch.alnono.pending.PendingState;
import ch.alnono.pending.StateCheckpoint;
import ch.alnono.search.state.BackFilters;
import ch.alnono.commons.indexed.RecyclingList;

/**
 * Undo buffer for one search frame: per-slot {@link BackFilters} checkpoints, the path tags
 * saved before they were changed, and {@link LastElementInfo} cell snapshots.
 * <p>
 * {@link #unaBlockedCount} and {@link #savedSize} are -1 until set in this branch.
 */
public final class SearchBuffer
   {
      /**
       * Count saved by {@link SearchNode#applyMove}; {@link SearchNode#restore(SearchBuffer)}
       * writes it back when it is set.
       */
      public int unaBlockedCount;
      /**
       * History size at the first save in this branch. {@link SearchNode#restore(SearchBuffer)}
       * truncates the history back to it.
       */
      public int savedSize;
      private int depth;
      /** Index 0..5, null if the slot was never saved during this branch. */
      private final BackFilters[] active;
      /**
       * One pre-allocated checkpoint per slot, reused each branch so binding a slot needs no
       * allocation or copy.
       */
      private final BackFilters[] defaults; // eagerly materialized
      public final StateCheckpoint table;
      /** Per-path cell snapshots. */
      public final RecyclingList entries;
      /**
       * One saved tag per path, indexed like board.squares; -1000 means nothing is saved.
       */
      public final int[] values;

      public SearchBuffer(final int maxVMDepth, final PassTable[] layouts, final PendingState context)
      {
         this.depth = maxVMDepth;
         this.active = new BackFilters[6];
         this.defaults = new BackFilters[6];

         this.table = new StateCheckpoint(context);

         for(int i=0; i <= 5; ++i)
         {
            Layout vl = layouts[i];
            BackFilters defaultMS = new BackFilters(vl.squares.length);
            defaults[i] = defaultMS; // eager slot; acquire/slot bind it on demand
         }
         this.values = new int[16];
         java.util.Arrays.fill(values, -1000);
         this.entries = new RecyclingList(16, LastElementInfo::new);
      }

  
      /**
       * Returns every active checkpoint to its empty state and unbinds it, clears the -1 markers,
       * saved tags and entries, then saves the state table for the new branch.
       */
      public final void reset()
      {
         unaBlockedCount = -1; // default not set
         if (active[0] != null)
         {
            active[0].reset(); active[0] = null;
         }
         if (active[1] != null)
         {
            active[1].reset(); active[1] = null;
         }
         if (active[2] != null)
         {
            active[2].reset(); active[2] = null;
         }
         if (active[3] != null)
         {
            active[3].reset(); active[3] = null;
         }
         if (active[4] != null)
         {
            active[4].reset(); active[4] = null;
         }
         if (active[5] != null)
         {
            active[5].reset(); active[5] = null;
         }
         savedSize = -1; // history size
         clearValues(); // values + entries
         // Saving last makes the table snapshot the start of the new branch.
         table.save();
      }

      /**
       * Resets the saved tags and the entries; the slot checkpoints are left alone.
       */
      public final void clearValues()
      {
         for (int i = 0; i < 16; ++i)
         {
            values[i] = -1000;
         }
         entries.clear();
      }

      /**
       * The first call in a branch binds the default checkpoint and returns it. Later calls return
       * it only while allocatedMWP is still -1; otherwise null, so the caller saves the slot no
       * more than once.
       */
      public final BackFilters acquire(final int slot)
      {
         BackFilters current = active[slot];
         if (current == null)
         {
            current = defaults[slot]; // pre-allocated, no Copy needed
            active[slot] = current;
            return current;
         }
         // allocatedMWP of -1 is taken to mean the checkpoint holds no saved state yet.
         if (current.allocatedMWP == -1)
         {
            return current;
         }
         return null;
      }

      /**
       * Returns the slot's active checkpoint, binding the pre-allocated one if none is active.
       */
      public final BackFilters slot(final int slot)
      {
         BackFilters m = active[slot];
         if (m == null)
         {
            m = defaults[slot];
            active[slot] = m;
         }
         return m;
      }

      /**
       * The live array is returned, not a copy; restore reads slots 0..5 from it and treats null
       * as untouched.
       */
      public final BackFilters[] getActive()
      {
	   		return active;
	   }

      /**
       * Removes the path from the {@link StateCheckpoint} and records tag0 into
       * {@code values[index]} unless a value was already recorded (first write wins).
       */
      public final void removeAndRecord(final int index, final int tag0)
      {
         this.table.removeVmtIndex(index);
         // First write wins, so rollback restores the tag from before the branch and not an
         // intermediate one.
         if (this.values[index] == -1000)
         {
            this.values[index] = tag0;
         }
      }

      /**
       * Records tag0 into {@code values[index]} unless a value was already recorded
       * (first write wins).
       */
      public final void recordIfAbsent(final int index, final int tag0)
      {
         if (this.values[index] == -1000)
         {
            this.values[index] = tag0;
         }
      }

      /**
       * Marks the checkpoint and, on the first call in this branch, records the history size.
       */
      public final void finish(final java.util.List history)
      {
         this.table.markPendingFlag();
		 if (savedSize == -1)
         {
            // restore() truncates the history back to this length.
            savedSize = history.size();
         }
      }

      public final String toString()
      {
          return "SSSB [numUnaBAtHC=" + unaBlockedCount + java.util.Arrays.toString(active) + "]";
      }
   }
