/*
 * Holds the sorted entries for one row and type and narrows them as the search proceeds. The
 * constructor builds entries from the value matrix, sorts them, and derives the column flags, the
 * thresholds and a bit mask from the first entry. removeSatisfied, prune and filterByColumn null
 * out entries and pass the count to compact, which rebuilds the array, recomputes mask and
 * thresholds, and throws when nothing would remain. applyAssignment and retractAssignment set and
 * clear position bits in matching entries and refresh them, so minMatchAll and minMcAll stay
 * current for later prune calls.
 */
package ch.alnono.solver.pass;

import ch.alnono.commons.board.PieceKind;
import ch.alnono.commons.names.TypeNames;
import ch.alnono.commons.strategy.InvalidStrategyException;
import ch.alnono.commons.strategy.lookup.Targets;
import ch.alnono.commons.tables.TableRegistry;
import ch.alnono.commons.tables.Tables;
import ch.alnono.engine.solver.assignment.AssignmentBase;
import ch.alnono.engine.solver.assignment.PassComparators;
import ch.alnono.a.a.merge.SolverContext;
import ch.alnono.engine.solver.problem.Problem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;

/**
 * Container list for {@link PassEntry PassEntries} of one pass and type.
 */
public class Pass extends AssignmentBase {
  
  /**
   * Per position p of the reference entry passes[0], up to three bits: p, p+16 and p+32, each
   * cleared by computeMask when some entry breaks the rule that bit stands for.
   */
  public long mask;
  /**
   * OR of the columnMask of every current entry; copyWithout rebuilds it from the survivors only.
   */
  public int flags;
  /**
   * Lowest matchCount over the current entries, 2222 if none remain, 0 when there are no columns.
   */
  public int minMatchAll;
  /**
   * Lowest mcCount over the current entries, 3333 if none remain, 0 when there are no columns.
   */
  public int minMcAll;
  /**
   * Allocated only for type 0; slots 1, 2 and 4 hold the lowest matchCount of entries whose cell
   * at positions[0] is 0, 25 or 24 respectively.
   */
  public int[] thresholds;
  
  public Pass(int row, int type, int[] columns,
    short[][] values, Problem problem, SolverContext solver, int numOpenQueue, int numOpenSupport) {
    super(row, type, columns, problem, solver);
    // Create the list of entries based on
    // given matrix of cell combinations:
    List<PassEntry> list = new ArrayList<PassEntry>(values.length);
        
    // Rows for which PassEntry.create returns null are dropped, so passes can be shorter than
    // values.
    for (int v = 0; v < values.length; v++) {
      PassEntry entry = PassEntry.create(row, values[v], this, numOpenQueue, numOpenSupport);
      if (entry != null) {
        list.add(entry);
      }
    }
    
    // Must be assigned before recomputeThresholds runs below, which fills it only when it is
    // non-null.
    thresholds = (type == 0 ? new int[5] : null);
    
    // Sorting fixes which entry is passes[0], the reference that computeMask and toString read
    // positions from.
    Collections.sort(list, PassComparators.ORDER);
    passes = list.toArray(new PassEntry[0]);
    
    // combined column mask of all entries
    for (PassEntry e : passes) {
      flags |= e.columnMask;
    }
    
    recomputeThresholds();
    computeMask();
  }
   
  /**
   * Refreshes all entries and removes those that reached the match or mc
   * limit.
   * 
   * @return the mask of changed bits if any entry changed, else 0
   */
  public final long removeSatisfied() {
    boolean changed = false;
    int removed = 0;
    int i = 0;
    for (; i < passes.length; i++) {
      PassEntry e = passes[i];
      // Every entry is refreshed, including those about to be dropped, before its counts are
      // compared with the limits.
      changed |= e.refresh(this);
      if (e.matchCount >= 2222 || e.mcCount >= 3333) {
        passes[i] = null;
        removed++;
      }
    }
      
    // Nulled entries are always compacted away, even when no entry reported a change.
    return (changed || removed > 0) ? compact(removed) : 0;
  }
  
  /**
   * Rebuilds this.mask and returns the newly gained bits: the AND of all entry masks shifted up by
   * 48, ORed with the new mask, minus the previous this.mask; returns 0 with no columns or no
   * entries.
   */
  private long computeMask() {
    if (columns.length > 0 && passes.length > 0) {
      int col = 0;
      int position;
      PassEntry defEntry = passes[0];
      long defMask = 0;
      for (short cell : defEntry.cells) {
        position = Tables.position[cell];
        // Seeds all three bits for each position of the reference entry; position 3, for example,
        // sets bits 3, 19 and 35.
        defMask |= 1L << position | 1L << position + 32 | 1L << position + 16;
      }
      
      long prepareMask = defEntry.mask;
      long mask = 0;
      int mMask;
      for (PassEntry entry : passes) {
        prepareMask &= entry.mask;
        
        for (col = 0; col < entry.cells.length; col++) {
          mMask = Tables.position[defEntry.cells[col]];
          
          // Once the low bit p is cleared, later entries no longer touch p+16 or p+32 for that
          // column.
          if ((defMask & (1L << mMask)) == 0) {
            continue;
          }
          
          if (defEntry == entry) {
            continue;
          }
          
          short cellDef = defEntry.cells[col];
          position = Tables.position[entry.cells[col]];
          
          if (cellDef == entry.cells[col]) {
            continue;
          }
          
          if (position == mMask) {
            // same position but another cell: clear the bit of the upper group
            defMask &= ~(1L << mMask + 32);
            continue;
          }
          
          // The entry has a different position in this column, so p+16, which requires the same
          // position in every entry, is cleared.
          defMask &= ~(1L << mMask + 16);
          
          boolean subsumed = false;
          boolean contained = false;
          
          // Searches the whole entry: the reference cell anywhere keeps p and p+32; only its
          // position keeps p alone.
          for (int pos = 0; pos < entry.cells.length; pos++) {
            if (entry.cells[pos] == cellDef) {
              contained = subsumed = true;
              break;
            }
            if (Tables.position[entry.cells[pos]] == mMask) {
              subsumed = true;
              break;
            }
          }
          
          if (!subsumed) {
            // neither the cell nor its position occurs in this entry
            defMask &= ~(1L << mMask | 1L << mMask + 32);
            continue;
          }
          
          if (!contained) {
            // the position occurs, but not the cell itself
            defMask &= ~(1L << mMask + 32);
          }
        }
      }
      
      mask = defMask;
      // The local mask shadows the field, so this.mask still holds the previous value and the
      // result marks only bits that were not already set.
      prepareMask = ((prepareMask << 48) | mask) & ~this.mask;
      this.mask = mask;
      return prepareMask;
    }
    return 0L;
  }
  
  /**
   * Starts from 2222 and 3333 and lowers both to the smallest counts among non-null entries; null
   * slots are skipped, so it can run on a partly nulled array.
   */
  private void recomputeThresholds() {
    if (columns.length == 0) {
      minMatchAll = 0;
      minMcAll = 0;
      return;
    }
    
    int mAll = 2222;
    int mcAll = 3333;
    
    if (thresholds != null) {
      thresholds[1] = 2222;
      thresholds[2] = 2222;
      thresholds[4] = 2222;
    }
    
    for (int i = 0; i < passes.length; i++) {
      PassEntry entry = passes[i];
      if (entry == null)
        continue;
      
      mAll = (mAll > entry.matchCount ? entry.matchCount : mAll);
      mcAll = (mcAll > entry.mcCount ? entry.mcCount : mcAll);
      
      if (thresholds != null) {
        if (entry.cells[entry.positions[0]] == 24
            && entry.matchCount < thresholds[4]) {
          thresholds[4] = entry.matchCount;
        } else if (entry.cells[entry.positions[0]] == 25
          && entry.matchCount < thresholds[2]) {
          thresholds[2] = entry.matchCount;
        } else if (entry.cells[entry.positions[0]] == 0
          && entry.matchCount < thresholds[1]) {
          thresholds[1] = entry.matchCount;
        }
      }
    }
    
    minMatchAll = mAll;
    minMcAll = mcAll;
  }
  
  /**
   * Drops entries whose counts exceed the current minimum by more than moveMM or moveMC, or that
   * use a position prevs gives to another type, with -1 meaning free. Example: minMatchAll 3 and
   * moveMM 1 remove an entry with matchCount 5 and keep one with 4.
   */
  public final long prune(int moveMM, int moveMC, int[] prevs) {
    if (columns.length == 0 || passes.length == 0) {
      return 0;
    }
    
    int iRMM;
    PassEntry pe;
    boolean remove;
    int removed = 0;
    for (int i = 0; i < passes.length; i++) {
      pe = passes[i];
      remove = false;
      // The minimums from before this call are used for every entry; compact recomputes them after
      // removal.
      iRMM = minMatchAll + moveMM;
      if (pe.matchCount > iRMM) {
        remove = true;
      } else if (pe.mcCount > minMcAll + moveMC) {
        remove = true;
      }
      
      if (!remove && prevs != null) {
        withValues: for (short cell : pe.cells) {
          int value = Tables.position[cell];
          if (prevs[value] == -1) {
            continue;
          }
          if (prevs[value] != type) {
            remove = true;
            break withValues;
          }
        }
      }
      
      if (remove) {
        passes[i] = null;
        removed++;
      }
    }
    
    return (removed > 0 ? compact(removed) : 0);
  }
  
  /**
   * Throws when every entry was removed; otherwise rebuilds the array first, since computeMask and
   * recomputeThresholds read passes.
   */
  private long compact(int removed) {
    long compactResult = 0;
    
    if (passes.length == removed) {
      throw new InvalidStrategyException("No assignments possible for: " + TypeNames.names[type]);
    }
    
    passes = copyWithout(removed);
    compactResult = computeMask();
    recomputeThresholds();
    
    // Bit 60 is always set, so the result is nonzero after any compaction even when the mask
    // gained no bits.
    return (0x1000000000000000L | compactResult);
  }
    
  /**
   * Removes the entries before the first one with a non-zero mc count that is
   * supported by {@code accumulated}.
   * 
   * @param accumulated
   *          -- bit set of known positions.
   */
  public final long filterByColumn(int accumulated) {
    assert type == 5;
    int removed = 0;
    int match;
    // Every entry is nulled until the first one with nonzero mcCount has a column whose target
    // square's file is one below the column's file and whose position is set in accumulated; later
    // entries are kept, and if none qualifies compact throws.
    entries: for (int vi = 0; vi < passes.length; vi++) {
      PassEntry pe = passes[vi];
      if (pe.mcCount != 0) {
        for (int ci = 0; ci < columns.length; ci++) {
          int offerPocketType = PieceKind.file[columns[ci]];
          int position = Tables.position[pe.cells[ci]];
          match = Targets.square[index][position];
          int matchPocketType = PieceKind.file[match];
          if (matchPocketType == offerPocketType - 1 && (accumulated & (1 << position)) != 0) {
            break entries;
          }
        }
      }
      removed++;
      passes[vi] = null;
    }
    
    return (removed > 0 ? compact(removed) : 0);
  }

  public final boolean applyAssignment(int assignment, boolean isRound) {
    // Value index to compare: 0 for type 0 when the assignment's file is neither 0 nor 7,
    // otherwise Targets.slot of the assignment.
    int valueIt = (type == 0 && PieceKind.file[assignment] != 0 && PieceKind.file[assignment] != 7
      ? 0 : Targets.slot[assignment]);
    int callResult = 0;
    
    for (PassEntry entry : passes) {
      if (entry.values[valueIt] == assignment) {
        // Bit p marks the position as assigned; bit p+16 is added below when isRound.
        entry.flags |= 1 << entry.positions[valueIt];
        
        // Checked before refresh: minMatchAll 5 and matchCount 8 give 5 <= 5, so thresholds are
        // recomputed after the loop.
        if ((entry.matchCount - 3) <= minMatchAll) {
          callResult |= 4;
        }
        if(isRound) {
          entry.flags |= 1 << (entry.positions[valueIt] + 16);
        }
        callResult |= 2;
        entry.refresh(this);
      }
    }
    if ((callResult & 4) != 0) {
      recomputeThresholds();
    }
    
    // True exactly when some entry held the assignment, since bit 2 is set on every match.
    return (callResult != 0 ? true : false);
  }

  public final void retractAssignment(int pc) {
    // Same index rule as applyAssignment; thresholds are recomputed afterwards even if no entry
    // matched.
    int vi = (type == 0 && PieceKind.file[pc] != 0 && PieceKind.file[pc] != 7 ? 0 : Targets.slot[pc]);
    
    for (PassEntry entry : passes) {
      if (entry.values[vi] == pc) {
        int pos = entry.positions[vi];
        // Clears both the position bit p and the round bit p+16.
        entry.flags &= ~((1 << pos) | (1 << (pos + 16)));
        entry.refresh(this);
      }
    }
    recomputeThresholds();
  }
  
  /**
   * Copies the non-null entries into a new array and rebuilds the column flags.
   * 
   * @param rem
   *          -- number of removed (null) entries.
   */
  private PassEntry[] copyWithout(int rem) {
    assert CollectionUtility.arrayListWithoutNullElements(Arrays.asList(passes)).size() == passes.length - rem;
    
    // Reset so bits that only removed entries contributed disappear.
    flags = 0;
    PassEntry[] result = new PassEntry[passes.length - rem];
    int i = 0;
    
    for (PassEntry e : passes) {
      if (e != null) {
        result[i++] = e;
        flags |= e.columnMask;
      }
    }
    
    return result;
  }
  
  @Override
  public String toString() {
    StringBuilder toString = new StringBuilder();
    
    toString.append("P [" + TypeNames.names[type] + "]\n");
    if (columns.length == 0) {
      toString.append("  Empty");
      return toString.toString();
    }
    
    toString.append("  MMOverAll: " + minMatchAll + ", MCOverAll: " + minMcAll);
    toString.append("\n  EPS: {" + PieceKind.names(columns) + "}\n");
    toString.append("  DefA: {");
    int matchIt;
    boolean firstCall = true;
    if (passes != null && passes.length > 0) {
      PassEntry firstEntry = passes[0];
      long rndCol = this.mask;
      for (int pIndex = 0; pIndex < columns.length; pIndex++) {
        matchIt = Tables.position[firstEntry.cells[pIndex]];
        // DefA lists columns whose position keeps bit p+16, that is, the same position in every
        // entry.
        if ((rndCol & (1L << (matchIt + 16))) != 0) {
          if (firstCall) {
            firstCall = false;
          } else {
            toString.append(", ");
          }
          toString.append(TableRegistry.tables[index][matchIt].toString() + "->" + PieceKind.name(columns[pIndex]));
        }
      }
    }
    toString.append("}\n  AddAlwAss: {");
    firstCall = true;
    PassEntry firstEntry = passes[0];
    long defCol = this.mask;
    for (int pIndex = 0; pIndex < columns.length; pIndex++) {
      matchIt = Tables.position[firstEntry.cells[pIndex]];
      // AddAlwAss lists columns whose position keeps the low bit p.
      if ((defCol & (1L << matchIt)) != 0) {
        if (firstCall) {
          firstCall = false;
        } else {
          toString.append(", ");
        }
        toString.append(TableRegistry.tables[index][matchIt].toString());
      }
    }
    
    toString.append("}\n");
    toString.append("  PASS count: " + passes.length + "\n");
    
    return toString.toString();
  }
}
