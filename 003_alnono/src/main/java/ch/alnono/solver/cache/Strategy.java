/*
 * Immutable record of one search strategy: it keeps the board, state flags, starting bitboard,
 * levels, parts and cells passed to its constructor, and packs a 64-entry boolean cell array into
 * one long mask. toString returns the label given at construction. Two static helpers write
 * progress counts and a variation to a ChessUtils display.
 */
package ch.alnono.solver.cache;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.chess.moves.StateFlags;
import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.pattern.PawnShelter;
import ch.alnono.notation.moves.Variation;

public class Strategy {
  
  public static void printStrategyCount(final SearchStats stats,final int cook,final ChessUtils display) {
    // Starts a new header line whenever the count is a multiple of 20000, including zero, and
    // otherwise appends a short item. For example, a count of 40000 with cook 3 prints "Strategy
    // count:(3) 40k ", while 41000 prints "41k, ".
    if(stats.strategyCount%20000l==0){
      display.println("");
      display.print(("Strategy count:"+((cook!=-1)?(("("+cook+")")):(""))+" "+(stats.strategyCount/1000)+"k "));
      }
    else display.print((""+(stats.strategyCount/1000)+"k, "));
    }
  
  public static void printStrategy(final Variation strategy,final ChessUtils display) {
    display.println("");
    display.printValue(strategy);
    display.println("");
    }

  public final Board settings;
  public final StateFlags sourceData;
  public final Bitboard node;
  public final int[] levels;
  public final long mask;
  public final PawnShelter[] parts;
  private final String name;
  public final AnalysisFrame[] cells;

  public Strategy(final Board settings, final StateFlags sourceData, final Bitboard startingPoint, final int[] levels, final boolean[] cellMask,
      final PawnShelter[] parts, final AnalysisFrame[] cells,final String label) {
    this.settings=settings;
    this.sourceData=sourceData;
    this.node=startingPoint;
    this.levels=levels;
    this.parts=parts;
    this.name=label;

    long maskValue=0l;
    // Bit i is set exactly when cellMask[i] is true, so cellMask needs at least 64 entries. The 1l
    // literal keeps the shift in long, which lets index 63 set the sign bit.
    for(int index=0;index<=63;++index) if(cellMask[index]) maskValue|=1l<<index;

    this.mask=maskValue;
    this.cells=cells;
    }

  @Override public String toString() {return this.name;}
  }
