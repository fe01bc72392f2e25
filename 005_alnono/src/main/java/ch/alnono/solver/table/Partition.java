/*
 * Precomputes, for one type and evaluation, the candidate assignment rows over that type's columns
 * and the facts that hold across all of them. collectSolutions builds the rows from per-column
 * candidates, cut by cost when the order is below 5. The constructor then flags columns whose
 * value is the same in every row, derives fixedMask and openMask, keeps a row/column pair per
 * fixed column, and records an AssignmentDiff for each pair whose squares differ. isConflicting
 * tests a new pair against those kept pairs.
 */
package ch.alnono.solver.table;

import ch.alnono.commons.Types;
import ch.alnono.commons.board.HomeRanks;
import ch.alnono.commons.board.PieceKind;
import ch.alnono.commons.conflict.Conflicts;
import ch.alnono.commons.evaluation.Evaluation;
import ch.alnono.commons.tables.Candidates;
import ch.alnono.commons.tables.Paths;
import ch.alnono.commons.tables.TableRegistry;
import ch.alnono.commons.tables.Tables;
import ch.alnono.commons.util.IntArrays;
import ch.alnono.commons.util.NodeList;
import ch.alnono.commons.log.DebugPrinter;
import ch.alnono.engine.solver.diff.AssignmentDiff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The datastructure supporting an assignment configuration, storing the already
 * known facts about this configuration.
 */
public final class Partition {
  
  /**
   * One row per combination, each ordered like columns; empty when there are no columns.
   */
  public final short[][] assignments;
  /**
   * Bits of the row-0 values in columns that every row agrees on.
   */
  public final int fixedMask;
  /**
   * Bits of piece files that occur on two or more columns lying on either home rank.
   */
  public final int openMask;
  private final int order;
  private final int columns[];
  /**
   * Per column: starts at 7; bit 2 is cleared when some row differs from row 0 there, and the
   * value becomes 0 when row 0's value is also absent from that row.
   */
  private final int[] columnFlags;
  private int[] rowIndex;
  private int[] colIndex;
  private List differences;
    
  public Partition(Evaluation evaluation, int type, int config) {
    // Order grows as the count for this type and config shrink; collectSolutions uses it as the
    // cost limit.
    order = 16 - evaluation.position.counts[Types.countIndex[type]] - config;
    columns = evaluation.position.squares[type][6];
    int order = this.order;
    int type2 = type;
    this.assignments = (columns.length == 0 ? IntArrays.emptyTables : collectSolutions(order, type2));
    Partition self = this;
        
    Partition self2 = self;
    int[] is;
    if(self2.assignments.length == 0) {
      is = IntArrays.emptyInts;
    } else {
      is = new int[self2.assignments[0].length];
      Arrays.fill(is, 7);
      short[] fc = self2.assignments[0];
      short[][] all;
      int count = (all = self2.assignments).length;
      short[] ts;
      for (int row = 0; row < count; row++) {
        ts = (all[row]);
        for (int col = 0; col < ts.length; col++) {
          // A 0 flag is final; fc == ts compares references, skipping row 0 itself. Example: rows
          // {3,5} and {5,3} give 7 & ~2 = 5 for both columns, since 3 and 5 each still occur in
          // the second row.
          if ((is[col] == 0) || (fc == ts)) {
            continue;
          }
          short first = fc[col];
          short col2 = ts[col];
          
          if (col2 != first) {
            is[col] &= ~2;
            int i = 0;
            for (int other = 0; other < ts.length; other++) {
              if (ts[other] == first) {
                i = 1;
                break;
              }
            }
            if (i == 0) {
              is[col] = 0;
            }
          }
        }
      }
    }
    
    this.columnFlags = is;
    int fixedMask = 0;
    
    Partition as = this;
    if (as.assignments.length > 0) {
      short[] fc = as.assignments[0];
      for (int col = 0; col < as.columnFlags.length; col++) {
        if ((as.columnFlags[col] & 2) != 0) {
          fixedMask |= 1 << fc[col];
        }
      }
    }

    this.fixedMask = fixedMask;
    int openMask = 0;
    int closeMask = 0;
    int pieceKind;
    int firstRank = HomeRanks.first[type];
    int secondRank = HomeRanks.second[type];
    
    // A file seen a second time goes into closeMask, which is what the openMask field receives.
    for (int columnIndex : this.columns) {
      if (PieceKind.rank[columnIndex] == firstRank
        || PieceKind.rank[columnIndex] == secondRank) {
        pieceKind = PieceKind.file[columnIndex];
        if ((openMask & (1 << pieceKind)) != 0) {
          closeMask |= 1 << pieceKind;
        } else {
          openMask |= 1 << pieceKind;
        }
      }
    }
    
    this.openMask = closeMask;
    
    int type3 = type;
    Partition self4 = this;
        
    NodeList rows = new NodeList(64);
    NodeList columns = new NodeList(64);
    NodeList valueList = new NodeList(64);
    Tables delta;
    for (int column = 0; column < self4.columnFlags.length; column++) {
      if ((self4.columnFlags[column] & 2) != 0) {
        int in = self4.columns[column];
        int value = self4.assignments[0][column];
        
        delta = TableRegistry.tables[type3][value];
        // With && binding tighter than ||, a pair is kept when the file matches and ranks are one
        // apart, when the file matches and order is at most 1, or when exactly one route exists.
        if (PieceKind.file[delta.square] != PieceKind.file[in]
          || Math.abs(PieceKind.rank[delta.square]
            - PieceKind.rank[in])
          != 1 && self4.order > 1) {
          if (Paths.routes[delta.square][in].length != 1) {
            continue;
          }
        }
        rows.add(delta.square);
        columns.add(in);
        valueList.add(value);
      }
    }
    
    self4.rowIndex = rows.toArray();
    self4.colIndex = columns.toArray();
    
    self4.differences = new ArrayList(self4.colIndex.length);
    for (int index = 0; index < self4.rowIndex.length; index++) {
      // A pair whose square already equals its column needs no diff, though it still counts for
      // isConflicting.
      if (self4.rowIndex[index] == self4.colIndex[index]) {
        continue;
      }
      self4.differences.add(AssignmentDiff.create(type3, valueList.get(index), self4.rowIndex[index], self4.colIndex[index]));
    }
  }
  
  public final int getOrder() {
    return order;
  }
   
  public final int[] getColumns() {
    return columns;
  }
  
  /**
   * Returns true at the first kept pair the conflict table marks against (rowIndex, colIndex);
   * false when there are no kept pairs.
   */
  public final boolean isConflicting(int rowIndex, int colIndex) {
    for (int idx = 0; idx < this.rowIndex.length; idx++) {
      int oldRowIndex = this.rowIndex[idx];
      int oldColIndex = this.colIndex[idx];
      if (Conflicts.table[rowIndex][colIndex][oldRowIndex][oldColIndex]) {
        return true;
      }
    }
    return false;
  }
  
  public final List getDifferences() {
    return differences;
  }
  
  private short[][] collectSolutions(int swings, int type) {
    List names = new ArrayList(this.columns.length);
    List solutions = new ArrayList(this.columns.length);
    Map solutionNamesMap = new HashMap(this.columns.length);
    
    // Obtain mapped solutions:
    int matchIt;
    int idx = 0;
    for (int column : this.columns) {
      int[] name = Candidates.origins[type][column];
      int[] sol = Candidates.costs[type][column];
      boolean isGenuine = false;
      
      // Only below 5 swings, and only if some cost exceeds swings, are the candidates cut to those
      // costing at most swings; otherwise the full arrays are used.
      if (swings < 5) {
        for (matchIt = 0; matchIt < sol.length; matchIt++) {
          if (sol[matchIt] > swings) {
            isGenuine = true;
            break;
          }
        }
      }
      
      if (isGenuine) {
        NodeList selectedNamesL = new NodeList(name.length);
        NodeList selectedSolsL = new NodeList(name.length);
        for (int i = 0; i < name.length; i++) {
          if ((matchIt = sol[i]) <= swings) {
            selectedNamesL.add(name[i]);
            selectedSolsL.add(matchIt);
          }
        }
        
        Integer solid = idx;
        name = selectedNamesL.toArray();
        // Keys are int arrays, so the map matches by reference and the lookup below finds only
        // this exact array.
        solutionNamesMap.put(name, solid);
        names.add(name);
        solutions.add(selectedSolsL.toArray());
      } else {
        Integer solid = idx;
        solutionNamesMap.put(name, solid);
        names.add(name);
        solutions.add(sol);
      }
      idx++;
    }
    
    // inverse mapping
    Collections.sort(names, new RowOrder(this));
    Collections.sort(solutions, new ColumnOrder(this));
    int[] indexMapping = new int[names.size()];
    for (int i = 0; i < names.size(); i++) {
      indexMapping[i] = (Integer) solutionNamesMap.get(names.get(i));
    }
    
    // The table solutions:
    boolean[] usedPieces = new boolean[16];
    int[] ctrlArray = new int[this.columns.length];
    List tableSolutions = new ArrayList(usedPieces.length);
    DebugPrinter.collectCombinations(names, solutions, swings, 0, usedPieces, ctrlArray, 0, tableSolutions);
    
    short[][] assignements = new short[tableSolutions.size()][];
    for (int i = 0; i < tableSolutions.size(); i++) {
      int[] solution = (int[]) tableSolutions.get(i);
      short[] combination = new short[solution.length];
      for (int rndAddr = 0; rndAddr < solution.length; rndAddr++) {
        int rndVal = solution[rndAddr];
        // Example: if column 2's names sort first, indexMapping[0] is 2 and solution[0] lands in
        // combination[2].
        combination[indexMapping[rndAddr]] = (short) rndVal;
      }
      assignements[i] = combination;
    }
    return assignements;
  }
  
}
