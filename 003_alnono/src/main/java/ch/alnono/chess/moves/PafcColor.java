/*
 * Tracks, for one color, how many moves and captures the pieces on the board must have spent,
 * split over six PassTable partitions indexed by bid type, and keeps the rest in freeMoves and
 * freeCaptures. The constructor builds the partitions in the order 5, 0, 1, 2, 3, 4, passes each
 * the budget left by the earlier ones, and throws BoardException when either budget goes negative.
 * Later, evaluateState, updateState and resolve (through propagate and assignManTypes) narrow the
 * partitions' passes until a round reports no change, while sumMoves, recalculate and
 * processDeferred turn removed options into move costs. addMoves must run before collectMoves,
 * because it creates the MoveGenerator that collectMoves uses; buildTables enumerates
 * ProtectionPatterns over levels 8 to 15.
 */
package ch.alnono.chess.moves;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.analysis.cache.UnionTable;
import ch.alnono.cmo.CandidateBuilder;
import ch.alnono.cmo.Mboa;
import ch.alnono.cmo.Result;
import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.chess.feature.MoveGenerator;
import ch.alnono.chess.moves.graph.ManNode;
import ch.alnono.chess.moves.graph.PathNode;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.bidding.model.pass.PassTable;
import ch.alnono.chess.pattern.BoardPattern;
import ch.alnono.pattern.BitMask;
import ch.alnono.pattern.CastleSide;
import ch.alnono.pattern.EdgeMask;
import ch.alnono.pattern.PawnShelter;
import ch.alnono.pattern.SquareAnalyzer;
import ch.alnono.pattern.SquareGroup;
import ch.alnono.chess.moves.rule.slot.SlotRestriction;
import ch.alnono.bidding.rule.SlotTable;
import ch.alnono.commons.Colors;
import ch.alnono.commons.bits.Rays;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.BoardException;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.chess.PositionException;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.geometry.Layout;
import ch.alnono.commons.geometry.Squares;
import ch.alnono.commons.indexed.IntArrays;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.LongHolder2;
import ch.alnono.commons.moves.MoveTables;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.PathLink;
import ch.alnono.commons.paths.PathTables;
import ch.alnono.commons.types.Geometry;
import ch.alnono.protection.plan.ProtectionPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.ObjectUtility;

public class PafcColor {
   public final int color;
   private final AlnonoParameters parameters;
   private final ChessUtils logger;

   private final Board board;
   /**
    * Free capture slots of the mirror pattern; checkCaptureCount and evaluateState start their
    * capture total from it, and permuteWorker charges file distances against it.
    */
   private int startCaptures;

   public final PawnShelter options;
   public final AnalysisFrame tables;
   public final EdgeMask restrictions;
   public final SlotTable slotTable;
   private SquareGroup squareGroup;
   public final CastleSide solverContext;
   public final int reservedCaptures;
   /**
    * Bits per level and state: starts from the analyzer's occupied bits, gains 16 and 32 for the
    * left and right matches in opts, and gains every bit collectMoves reports. A set level bit
    * removes that level from the capture pool, the permutation pool and recalculate's groups, and
    * matchesPattern tests its higher bits.
    */
   public int colorFlags;
   private Mboa state;
   /**
    * Bits 0 to 7 hold types that sumMoves deferred because a restriction needs fewer captures;
    * recalculate moves a type's bit up by 16 when its group cannot be paid for, and
    * processDeferred clears those raised bits after handling them.
    */
   private int pendingMask;
   /**
    * Squares whose assignment succeeded in processPartition or that updateState found still on
    * their start square; recalculate skips them and the MoveGenerator receives the mask.
    */
   public long capturedMask;
   /**
    * Six partitions indexed by bid type: 5 from the mirror pattern, 0 for king and rooks, 1 for
    * piece kind 2, 2 and 3 for the kind-4 pieces split by square side, 4 for piece kind 5.
    */
   public final PassTable[] partitions;
   /**
    * Moves still unclaimed after every partition's minimum; propagate, processDeferred and
    * applyDelta change it by deltas, evaluateState recomputes it from scratch.
    */
   public int freeMoves;
   public int freeCaptures;
   /**
    * Per card 0 to 15, the bid type of the partition that must hold it, or -1 while open;
    * assignManTypes fills entries and throws on a conflict, and search lets a level stay
    * unassigned only while its entry is -1.
    */
   public final int[] manTypes;
   /**
    * Null until addMoves creates it, so collectMoves must not run earlier.
    */
   private MoveGenerator solutionWriter;
   /**
    * Filled by recalculate with the first and last squares of groups that cannot be paid for;
    * collectMoves drains it and turns entries with equal squares into used bits.
    */
   private List<FeaturePoint> pendingEntries;
   /**
    * Cleared by evaluateState and set by processPartition whenever refreshAll reports a consumed
    * change.
    */
   public boolean changed;
   /**
    * Per card, the forced placement assignManTypes found when the card has exactly one path to its
    * mirror target; a difference from the previous round makes assignManTypes report instability.
    */
   public final PositionKey[] placements;
   /**
    * Sorted anchor targets of the last assignManTypes call, kept only to detect a change between
    * rounds.
    */
   private int[] sortedIndices;

   /**
    * Bits 1, 4 and 2 record whether some king-rook pass has card 0, 24 or 25 at position 0;
    * rebuilt by deriveContextInfo and used as the column into Symbol.castlingCards.
    */
   public int pieceFlags;
   /**
    * Five entries; deriveContextInfo only ORs bits into entries 2 and 4 and never clears them, so
    * the bits persist across calls.
    */
   public final int[] promotionFlags;

   /**
    * Per file, the squares passed by this color's advanced pawns, from computePawnFiles.
    */
   public final long[] lineMasks;

   /**
    * Per level 8 to 15, the partitions whose passes hold a card of that level; built at the start
    * of buildTables and read by search.
    */
   private PassTable[][] groupedPartitions;
   /**
    * Card lists per level and reach, built by buildSquarePaths over two card ranges in
    * buildTables.
    */
   public int[][][] secondaryCoverage;
   public int[][][] rowCoverage;
   /**
    * Every assignment of levels 8 to 15 to partitions that search accepted; buildTables throws
    * when it stays empty.
    */
   public List<ProtectionPattern> validPpms;

   /**
    * Order matters here: slotTable feeds squareGroup, reservedCaptures feeds the capture pool, and
    * allowedSets must exist before any createPartition or buildKingRookPass call because
    * enumeratePermutations reads it. Each partition is built with freeMoves and freeCaptures
    * already reduced by the partitions before it, so reordering the steps changes the budgets the
    * later partitions receive.
    */
   public PafcColor(Board b, int color, SquareAnalyzer cache, BoardPattern mPat, BoardPattern kPat, PawnShelter opts,
         AlnonoParameters parameters) {
      this.board = b;
      this.color = color;
      this.options = opts;
      this.parameters = parameters;
      this.logger = new ChessUtils(parameters);
      this.promotionFlags = new int[5];
      this.pendingEntries = new ArrayList<>();
      this.colorFlags = cache.occupiedBits[color];
      this.slotTable = new SlotTable(b, color, cache.solved);
      this.squareGroup = new SquareGroup(b, color, this.slotTable);
      this.solverContext = new CastleSide(b, color);
      if (opts.leftMatch) {
         // Bits 16 and 32 lie above the level bits 8 to 15 that the pool builders test, so they do
         // not remove any level.
         this.colorFlags |= 16;
      }
      if (opts.rightMatch) {
         this.colorFlags |= 32;
      }
      this.restrictions = new EdgeMask(color, cache.solved);
      this.startCaptures = mPat.getFreeSlots();
      // Captures left after paying for doubled pawns; the value is not clamped and can be
      // negative.
      this.reservedCaptures = countReserved(b, color, this.startCaptures);
      this.tables = cache.sideMasks[color];
      prepareAnalyzers(this.tables, this.startCaptures, mPat, kPat);
      // The Mboa state is read and updated by updateState, refreshAll, movesForType and
      // rejectedMovesFor.
      this.state = new CandidateBuilder(color, b, this.tables, cache.solved).build();
      this.allowedSets = buildCapturePool(color, mPat.fixedMask, this.reservedCaptures, this.colorFlags,
            this.restrictions, this.tables);
      this.partitions = new PassTable[6];
      this.manTypes = new int[16];
      Arrays.fill(this.manTypes, -1);
      this.placements = new PositionKey[16];
      linkPathNodes(this.tables);
      this.tables.buildNodes(this.reservedCaptures);
      this.tables.buildNodesMasked(this.colorFlags, this.reservedCaptures);
      this.lineMasks = computePawnFiles(b, color);
      // this.freeMoves does not exist yet, so the mirror pass gets the full move count and, as
      // capture budget, 16 minus the side's piece count minus opts' mismatch count.
      this.partitions[5] = buildMirrorPass(color, mPat, this.tables, b.moves[color],
            16 - b.position.sideCounts[Colors.sideIndex[color]] - opts.mismatchCount);
      if (this.parameters.printPartitionAnalysisInfo) {
         this.logger.println("Created PAP for color " + color + " partition: " + "P");
      }
      // Example: 12 pieces of this side on the board, a mirror pass needing at least 2 captures
      // and a mismatch count of 1 give 16 - 12 - 2 - 1 = 1 free capture.
      this.freeCaptures = 16 - b.position.sideCounts[Colors.sideIndex[color]]
            - this.partitions[5].minSideCount - opts.mismatchCount;
      this.freeMoves = b.moves[color] - this.partitions[5].minMainCount;
      this.partitions[0] = this.buildKingRookPass(cache.solved, b.position.squaresByPiece);
      if (this.parameters.printPartitionAnalysisInfo) {
         this.logger.println("Created PAP for color " + color + " partition: " + "KR");
      }
      this.freeCaptures -= this.partitions[0].minSideCount;
      this.freeMoves -= this.partitions[0].minMainCount;
      this.partitions[1] = this.createPartition(1, b.position.squaresByPiece[color][2], new int[]{1});
      if (this.parameters.printPartitionAnalysisInfo) {
         this.logger.println("Created PAP for color " + color + " partition: " + "Q");
      }
      this.freeCaptures -= this.partitions[1].minSideCount;
      this.freeMoves -= this.partitions[1].minMainCount;
      int[][] bishopBySide = Squares.splitBySide(b.position.squaresByPiece[color][4]);
      // The partition of the first side's kind-4 pieces gets pass key 5 for color 0 and 4
      // otherwise; the other side's partition gets the opposite key.
      int whitePromo = color == 0 ? 5 : 4;
      this.partitions[2] = this.createPartition(2, bishopBySide[0], new int[]{whitePromo});
      if (this.parameters.printPartitionAnalysisInfo) {
         this.logger.println("Created PAP for color " + color + " partition: " + "WSB");
      }
      this.freeCaptures -= this.partitions[2].minSideCount;
      this.freeMoves -= this.partitions[2].minMainCount;
      int blackPromo = color == 0 ? 4 : 5;
      this.partitions[3] = this.createPartition(3, bishopBySide[1], new int[]{blackPromo});
      if (this.parameters.printPartitionAnalysisInfo) {
         this.logger.println("Created PAP for color " + color + " partition: " + "BSB");
      }
      this.freeCaptures -= this.partitions[3].minSideCount;
      this.freeMoves -= this.partitions[3].minMainCount;
      this.partitions[4] = this.createPartition(4, b.position.squaresByPiece[color][5], new int[]{6, 7});
      if (this.parameters.printPartitionAnalysisInfo) {
         this.logger.println("Created PAP for color " + color + " partition: " + "S");
      }
      this.freeCaptures -= this.partitions[4].minSideCount;
      this.freeMoves -= this.partitions[4].minMainCount;
      // Both budgets are checked only after all six partitions exist, moves first, so a position
      // short of both reports missing moves.
      if (this.freeMoves < 0) {
         throw new BoardException("Not enough moves for color: " + color);
      } else if (this.freeCaptures < 0) {
         throw new BoardException("Not enough captures for color: " + color);
      } else {
         assert this.checkMoveCount();
         assert this.checkCaptureCount();
         // assignManTypes needs the finished partitions and its stability result is ignored here;
         // deriveContextInfo then sets pieceFlags from the king-rook partition.
         assignManTypes();
         deriveContextInfo();
         assert this.checkMoveCount();

         if (parameters.printPartitionAnalysisInfo) {
            logger.println("Finished initializing PAFC for color " + color);
         }
      }
   }

   // Doubled, tripled etc. pawns on a file need captures to get there.
   private static int countReserved(Board b, int color, int captures) {
      int left = captures;
      int[] pawns = b.position.squaresByPiece[color][6];
      int[] perFile = new int[8];

      for (int sq : pawns) {
         ++perFile[Squares.files[sq]];
      }

      // Subtracts 1, 2, 4, 6 or 9 for 2 to 6 pawns on one file; other counts subtract nothing.
      // Example: 5 captures with two pawns on one file and three on another give 5 - 1 - 2 = 2.
      for (int i = 0; i < 8; ++i) {
         int count = perFile[i];
         switch (count) {
            case 2:
               --left;
               break;
            case 3:
               left -= 2;
               break;
            case 4:
               left -= 4;
               break;
            case 5:
               left -= 6;
               break;
            case 6:
               left -= 9;
         }
      }

      return left;
   }

   /**
    * Runs generateMoves on analyzers 1 to 6 with the features of both patterns, skipping analyzer
    * 0; analyzer 7 is then cast to UnionTable and merged, so it must be of that type and its merge
    * comes after the others have generated.
    */
   private static void prepareAnalyzers(AnalysisFrame frame, int freeCaptures, BoardPattern mPat, BoardPattern kPat) {
      List features = CollectionUtility.combine(new Collection[]{mPat.getFeatures(), kPat.getFeatures()});

      for (int t = 0; t <= 6; ++t) {
         if (t != 0) {
            frame.analyzers[t].generateMoves(freeCaptures, features);
         }
      }

      ((UnionTable) frame.analyzers[7]).mergeTables();
   }

   private int[][][] allowedSets;

   /**
    * For capture levels 8 to 15 and partitions 0 to 5, lists the Symbol.captureMatrix cards a
    * capture there could become. Type 5 and levels set in colorFlags or fixedMask get an empty
    * array; other cards pass only if their own level bit is clear in colorFlags, the file of their
    * suffix square lies in cageMask, and both Symbol.diffs and the pawn analyzer's capture count
    * stay within reserved. Rows 0 to 7 stay null, and enumeratePermutations only reads rows 8 to
    * 15.
    */
   private static int[][][] buildCapturePool(
      int color, int fixedMask, int reserved, int colorFlags, EdgeMask edgeMask, AnalysisFrame tables) {
      int[][][] pool = new int[16][6][];
      IntList buffer = new IntList(8);
      PieceAttacks pawnAnalyzer = tables.analyzers[6];

      for (int cSlot = 8; cSlot <= 15; ++cSlot) {
         for (int t = 0; t <= 5; ++t) {
            if ((t == 5 || (colorFlags & 1 << cSlot) != 0 || (fixedMask & 1 << cSlot) != 0)) {
               pool[cSlot][t] = IntArrays.EMPTY;
            } else {
               for (int m : Symbol.captureMatrix[color][cSlot][t]) {
                  Symbol p = PieceTable.pieces[color][m];
                  if ((colorFlags & 1 << Symbol.levels[m]) == 0 && (edgeMask.cageMask & 1 << Squares.files[p.suffix])
                        != 0 && Symbol.diffs[m] <= reserved) {
                     int pawnDist = pawnAnalyzer.captureCounts[p.text][p.suffix];
                     if (pawnDist <= reserved) {
                        buffer.push(m);
                     }
                  }
               }

               // The buffer is copied out and cleared so the next cell starts empty.
               pool[cSlot][t] = buffer.toArray();
               buffer.clear();
            }
         }
      }

      return pool;
   }

   /**
    * Gives kinds 2 to 5 and the union analyzer 7 eight PathNodes each, every node paired with pawn
    * analyzer 6; kinds 0, 1 and 6 get none here.
    */
   private static void linkPathNodes(AnalysisFrame frame) {
      PieceAttacks pawnAnalyzer = frame.analyzers[6];

      for (int kind = 2; kind <= 5; ++kind) {
         PieceAttacks analyzer = frame.analyzers[kind];
         for (int i = 0; i <= 7; ++i) {
            frame.pathNodes[kind][i] = new PathNode(analyzer, pawnAnalyzer, i);
         }
      }

      PieceAttacks unionAnalyzer = frame.analyzers[7];
      for (int i = 0; i <= 7; ++i) {
         frame.pathNodes[7][i] = new PathNode(unionAnalyzer, pawnAnalyzer, i);
      }
   }

   // Per file, the squares a pawn has passed through since leaving its start rank.
   private static long[] computePawnFiles(Board b, int color) {
      long[] masks = new long[8];
      int startRank = Layout.pawnStartRanks[color];

      for (int sq : b.position.squaresByPiece[color][6]) {
         int file = Squares.files[sq];
         // Pawns still on their start rank add nothing; for an advanced pawn the start square, the
         // squares between and the pawn's square are ORed, so two pawns on one file merge into one
         // mask.
         if (Squares.ranks[sq] != startRank) {
            int startSq = Squares.squareByFile[startRank][file];
            masks[file] |= 1L << startSq | Rays.between[startSq][sq] | 1L << sq;
         }
      }

      return masks;
   }

   private static PassTable buildMirrorPass(
      int color, BoardPattern mPat, AnalysisFrame cache, int freeMoves, int freeCaptures) {
      PassTable mirrorPass;
      // With no squares the pass gets an empty variant list instead of mPat.variants; otherwise
      // both calls are identical.
      if (mPat.getSquares().length == 0) {
         mirrorPass = new PassTable(color, 5, mPat.getSquares(), List.of(), cache, freeMoves, freeCaptures);
      } else {
         mirrorPass = new PassTable(color, 5, mPat.getSquares(), mPat.variants, cache, freeMoves, freeCaptures);
      }

      return mirrorPass;
   }

   /**
    * Partition 0 covers the king's square first (so a king entry must exist) and then the rook
    * squares. With rooks, every permutation gets a leading 0; if needKR7 a copy with leading 25
    * whose first 3 becomes 31 is added, then if needKR0 a copy with leading 24 whose first 2
    * becomes 30. Example: {3, 2} yields {0, 3, 2}, {25, 31, 2} and {24, 3, 30}. Without rooks the
    * three one-card combos 0, 24 and 25 are used whatever solved holds.
    */
   private PassTable buildKingRookPass(boolean[] solved, int[][][] pieces) {
      int[] kIdx = pieces[this.color][1];
      int[] rIdx = pieces[this.color][3];
      int[] all = IntArrays.concat(new int[]{kIdx[0]}, rIdx);
      PassTable kRook;
      if (rIdx.length > 0) {
         List<short[]> groupA = this.enumeratePermutations(rIdx.length, 0, new int[]{2, 3});
         // totalLen only sizes the combined list for the families about to be added.
         int totalLen = groupA.size();
         boolean needKR0 = !solved[PieceTable.pieces[this.color][4].text];
         boolean needKR7 = !solved[PieceTable.pieces[this.color][5].text];
         if (needKR0) {
            totalLen += groupA.size();
         }

         if (needKR7) {
            totalLen += groupA.size();
         }

         List<short[]> combined = new ArrayList<>(totalLen);
         Iterator<short[]> it = groupA.iterator();

         while (it.hasNext()) {
            short[] groupB = it.next();
            short[] groupC = new short[groupB.length + 1];
            groupC[0] = 0;
            System.arraycopy(groupB, 0, groupC, 1, groupB.length);
            combined.add(groupC);
         }

         int front;
         if (needKR7) {
            it = groupA.iterator();

            while (it.hasNext()) {
               short[] groupB = it.next();
               short[] groupC = new short[groupB.length + 1];
               groupC[0] = 25;
               System.arraycopy(groupB, 0, groupC, 1, groupB.length);

               for (front = 0; front < groupC.length; ++front) {
                  if (groupC[front] == 3) {
                     groupC[front] = 31;
                     break;
                  }
               }

               combined.add(groupC);
            }
         }

         if (needKR0) {
            it = groupA.iterator();

            while (it.hasNext()) {
               short[] groupB = it.next();
               short[] groupC = new short[groupB.length + 1];
               groupC[0] = 24;
               System.arraycopy(groupB, 0, groupC, 1, groupB.length);

               for (front = 0; front < groupC.length; ++front) {
                  if (groupC[front] == 2) {
                     groupC[front] = 30;
                     break;
                  }
               }

               combined.add(groupC);
            }
         }

         kRook = new PassTable(this.color, 0, all, combined, this.tables, this.freeMoves, this.freeCaptures);
      } else {
         List<short[]> combos = List.of(new short[]{0}, new short[]{24}, new short[]{25});
         kRook = new PassTable(this.color, 0, all, combos, this.tables, this.freeMoves, this.freeCaptures);
      }

      return kRook;
   }

   /**
    * ORs every partition's assignedMask; for a non-mirror partition passing the constant
    * prefilter, each slot 8 to 15 with both its bit and the bit 32 higher set adds the pair card
    * of the first pass's card to requests. The masked union is charged through sumMoves and the
    * result added, so a rise in some minMainCount lowers freeMoves. resolve then settles the
    * partitions, and only afterwards is the MoveGenerator built from them.
    */
   public final void addMoves(BitMask requests, List points) {
      int currentFreeMoves = this.freeMoves;
      long planned = 0L;

      for (PassTable partition : this.partitions) {
         planned |= partition.assignedMask;
         if (partition.bidType != 5 && (partition.assignedMask & 281470681743360L) != 0L) {
            for (int sq = 8; sq <= 15; ++sq) {
               if ((partition.assignedMask & 1L << sq) != 0L && (partition.assignedMask & 1L << sq + 32) != 0L) {
                  Pass pass = partition.passes[0];
                  short target = pass.cardIndices[pass.positions[sq]];
                  requests.bits |= 1L << Symbol.pairTable[this.color][target];
               }
            }
         }
      }

      long consumed = planned & -65281L;
      this.freeMoves = currentFreeMoves + (consumed != 0L ? this.sumMoves(consumed) : 0);

      assert this.checkMoveCount();

      // The exposure result of resolve is not used here; requests may still have gained home-rank
      // squares through markAttacks.
      this.resolve(requests);

      assert this.checkMoveCount();
      assert this.checkCaptureCount();

      this.solutionWriter = new MoveGenerator(this.color, this.tables, this.partitions, this.colorFlags, points);
   }

   /**
    * Copies the Mboa evaluation's blocking types, flags and minimum cost into state, noting each
    * difference. For each type with a positive cost whose partition flag differs, if the first
    * pass still puts the type on its start square, every pass gets the match bit for that position
    * and the square joins capturedMask; otherwise the cost is stored in the partition's flags.
    */
   public final boolean updateState() {
      Result swin = this.state.evaluate(this);
      boolean changed = false;
      if (this.state.acceptedMt != swin.blockingMt) {
         this.state.acceptedMt = swin.blockingMt;
         changed = true;
      }

      if (this.state.rejectedMt != swin.flags) {
         this.state.rejectedMt = swin.flags;
         changed = true;
      }

      if (this.state.minEM != swin.minCost) {
         this.state.minEM = swin.minCost;
         changed = true;
      }

      for (int t = 0; t < 8; ++t) {
         if (swin.minCostByMt[t] > 0) {
            PassTable partition = this.partitions[Geometry.bidTypes[this.color][t]];
            if (partition.flags[t] != swin.minCostByMt[t]) {
               Pass pass = partition.passes[0];
               byte target = pass.positions[t];
               int currSquare = target < 0 ? -1 : partition.symbols[target];
               if (currSquare == StartPosition.START.squareTable[this.color][t]) {
                  assert swin.minCostByMt[t] == 2 || swin.minCostByMt[t] > 2 && t == 0;

                  for (Pass p : partition.passes) {
                     assert currSquare == StartPosition.START.squareTable[this.color][t];

                     p.matchFlags |= 1 << p.positions[t];
                     this.capturedMask |= 1L << currSquare;
                  }
               } else {
                  partition.flags[t] = swin.minCostByMt[t];
               }

               changed = true;
            }
         }
      }

      // Example: freeMoves 3 against a minimum cost of 5 leaves -2 and throws.
      if (this.freeMoves - this.state.minEM < 0) {
         throw new BoardException("Not enough moves for color " + Colors.colorName(this.color));
      } else {
         return changed;
      }
   }

   /**
    * Needs settled partitions and pieceFlags. Per partition, the smallest and largest pass cost
    * bound how many levels search may give it; a partition without passes gets 0 and 0. Throws
    * PositionException when search finds no pattern; only after success are the analyzers' path
    * tables reset.
    */
   public final void buildTables() {
      this.groupedPartitions = this.buildCardBuckets();

      this.secondaryCoverage = this.buildSquarePaths(34, 289, 32);
      this.rowCoverage = this.buildSquarePaths(330, 393, 8);
      int usedMoves = this.computeMinUsedMoves();
      // The pawn move budget is the color's move count minus the lower bound from
      // computeMinUsedMoves.
      int pawnMoveBudget = this.board.moves[this.color] - usedMoves;
      List<ProtectionPattern> found = new ArrayList<>();
      int[] minPerType = new int[6];
      int[] maxPerType = new int[6];

      for (int idx = 0; idx < this.partitions.length; ++idx) {
         PassTable partition = this.partitions[idx];
         int min;
         if (partition.passes.length == 0) {
            min = 0;
         } else {
            min = Integer.MAX_VALUE;
            for (Pass pass : partition.passes) {
               if (pass.cost() < min) {
                  min = pass.cost();
               }
            }
         }
         minPerType[idx] = min;

         int max;
         if (partition.passes.length == 0) {
            max = 0;
         } else {
            max = 0;
            for (Pass pass : partition.passes) {
               if (pass.cost() > max) {
                  max = pass.cost();
               }
            }
         }
         maxPerType[idx] = max;
      }

      // search may place at most a fifth of the pawn budget, by integer division, on partitions of
      // bid type other than 5 or -1: a budget of 14 allows 2.
      this.search(8, minPerType, maxPerType, new int[16], new int[6], pawnMoveBudget / 5, found);
      this.validPpms = found;
      if (this.validPpms.isEmpty()) {
         throw new PositionException("No valid PPM");
      }

      this.preprocessPathTables();
   }

   /**
    * For each level 8 to 15, ORs the index of every partition having a pass with a card of that
    * level into a bit mask, so a partition appears once per level however many passes match; the
    * masks are expanded in index order. Entries 0 to 7 stay null, and search starts at 8.
    */
   private PassTable[][] buildCardBuckets() {
      PassTable[][] buckets = new PassTable[16][];
      LongHolder2[] holders = new LongHolder2[16];

      for (int level = 8; level <= 15; ++level) {
         holders[level] = LongHolder2.create();
      }

      for (int idx = 0; idx < this.partitions.length; ++idx) {
         for (Pass pass : this.partitions[idx].passes) {
            for (short card : pass.cardIndices) {
               int level;
               if ((level = Symbol.levels[card]) >= 8) {
                  holders[level].value |= 1L << idx;
               }
            }
         }
      }

      List<PassTable> list = new ArrayList<>(6);

      for (int level = 8; level <= 15; ++level) {
         list.clear();
         LongHolder2 holder = holders[level];
         for (int idx = 0; idx < this.partitions.length; ++idx) {
            if ((holder.value & 1L << idx) != 0L) {
               list.add(this.partitions[idx]);
            }
         }

         buckets[level] = list.toArray(new PassTable[0]);
      }

      return buckets;
   }

   /**
    * Each card in from..to whose node distance at its own symbol squares is below 62 is pushed
    * into lists[level][reach] for every reach from its node's minimum level to 15, so
    * paths[level][reach] holds the cards of that level whose minimum is at most reach. Example: a
    * level-9 card with minimum 12 lands in [9][12] through [9][15]. Only levels 8 to 15 are copied
    * out, missing lists becoming empty arrays; capacity only sizes each list.
    */
   private int[][][] buildSquarePaths(int from, int to, int capacity) {
      int[][][] paths = new int[16][16][];
      IntList[][] lists = new IntList[16][16];

      for (int card = from; card <= to; ++card) {
         ManNode node;
         if ((node = this.tables.manNodes[card]).distances[node.symbol.text][node.symbol.suffix] < 62) {
            byte minLevel = node.minLevels[node.symbol.text][node.symbol.suffix];
            int level = Symbol.levels[card];
            for (int reach = minLevel; reach <= 15; ++reach) {
               IntList list;
               if ((list = lists[level][reach]) == null) {
                  list = new IntList(capacity);
                  lists[level][reach] = list;
               }

               list.push(card);
            }
         }
      }

      for (int level = 8; level <= 15; ++level) {
         IntList[] row = lists[level];
         for (int reach = 0; reach < row.length; ++reach) {
            IntList list = row[reach];
            paths[level][reach] = list == null ? IntArrays.EMPTY : list.toArray();
         }
      }

      return paths;
   }

   /**
    * Adds three lower bounds: the king card's distance to the king square, for types 1 to 7 whose
    * assignedMask bit (type plus 16) is set the card's distance to the first pass's target, and
    * the pawn moves. Both card choices use pieceFlags as the column, so deriveContextInfo must
    * have run.
    */
   private int computeMinUsedMoves() {
      int kingCard = Symbol.castlingCards[0][this.pieceFlags];
      int kingMoves = this.tables.manNodes[kingCard].distanceTo(this.board.position.kingSquares[this.color]);
      int pieceMoves = 0;

      for (int t = 1; t < 8; ++t) {
         PassTable partition = this.partitions[Geometry.bidTypes[this.color][t]];
         if ((partition.assignedMask & 1 << t + 16) != 0L) {
            byte position = partition.passes[0].positions[t];
            int target = position < 0 ? -1 : partition.symbols[position];
            int card = Symbol.castlingCards[t][this.pieceFlags];
            pieceMoves += this.tables.manNodes[card].distanceTo(target);
         }
      }

      int pawnMoves = 0;

      for (int sq : this.board.position.squaresByPiece[this.color][6]) {
         // Example: a pawn four ranks from its start rank counts 3 moves, one rank counts 1.
         int dist = Math.abs(Squares.ranks[sq] - Layout.pawnStartRanks[this.color]);
         // a double step covers two ranks in one move
         pawnMoves += dist <= 1 ? dist : dist - 1;
      }

      return kingMoves + pawnMoves + pieceMoves;
   }

   /**
    * For analyzers 1 to 6, copies each row of baseDistances over distances, zeroes the diagonal,
    * replaces a null link array by PathLink.EMPTY, enters every link into linkGrid by its from and
    * to squares, and rebuilds any link array that held nulls without them.
    */
   private void preprocessPathTables() {
      AnalysisFrame frame = this.tables;

      for (int kind = 1; kind <= 6; ++kind) {
         PieceAttacks analyzer = frame.analyzers[kind];

         for (int sq = 0; sq <= 63; ++sq) {
            System.arraycopy(analyzer.baseDistances[sq], 0, analyzer.distances[sq], 0, 64);
         }

         for (int sq = 0; sq <= 63; ++sq) {
            analyzer.distances[sq][sq] = 0;
            if (analyzer.links[sq] == null) {
               analyzer.links[sq] = PathLink.EMPTY;
            } else {
               int nulls = 0;

               for (PathLink link : analyzer.links[sq]) {
                  if (link != null) {
                     analyzer.linkGrid[link.from][link.to] = link;
                  } else {
                     ++nulls;
                  }
               }

               if (nulls > 0) {
                  CollectionUtility.arrayListWithoutNullElements(Arrays.asList(analyzer.links[sq]))
                        .toArray(PathLink.EMPTY);
                  PathLink[][] links = analyzer.links;
                  links[sq] = CollectionUtility.arrayListWithoutNullElements(Arrays.asList(links[sq]))
                        .toArray(PathLink.EMPTY);
               }
            }
         }
      }
   }

   /**
    * For each type among bits 0 to 7 of passes with slot restrictions, a restriction needing fewer
    * captures is deferred into pendingMask while more than one free capture remains; every other
    * restriction is applied through processPartition and its move delta summed. Bit 32 then
    * applies the squares of one path table row chosen by the king-rook first pass's card at
    * position 0, 24 or 25; for 24 only squares inside squareGroup count. These are real
    * assignments, so capturedMask and changed may move.
    */
   private int sumMoves(long passes) {
      int required = 0;

      for (int t = 0; t < 8; ++t) {
         SlotRestriction[] restrictions;
         if ((passes & 1L << t) != 0L && (restrictions = this.slotTable.byType[t]) != null && restrictions.length > 0) {
            for (SlotRestriction restriction : restrictions) {
               if (this.freeCaptures > 1 && restriction.needsFcSmaller) {
                  this.pendingMask |= 1 << t;
               } else {
                  required += this.processPartition(restriction.keyCard, restriction.level, false);
               }
            }
         }
      }

      if ((passes & 1L << 32) != 0L) {
         Pass pass = this.partitions[0].passes[0];
         short target = pass.cardIndices[pass.positions[0]];
         if (target == 24) {
            for (int square : PathTables.pathSquares[this.color][4]) {
               if (this.squareGroup.slotOf[square] >= 0) {
                  required += this.processPartition(square, StartPosition.START.knightTable[square], false);
               }
            }
         } else if (target == 25) {
            for (int square : PathTables.pathSquares[this.color][2]) {
               required += this.processPartition(square, StartPosition.START.knightTable[square], false);
            }
         }
      }

      return required;
   }

   /**
    * Applies every changed piece square of this color that belongs to squareGroup, at its
    * knightTable level, and adds the summed deltas to freeMoves.
    */
   public final void applyDelta(BitMask changedSquares) {
      int requiredMoves = 0;

      for (int square : Squares.pieceSquares[this.color]) {
         if ((changedSquares.bits & 1L << square) != 0L && this.squareGroup.slotOf[square] >= 0) {
            requiredMoves += this.processPartition(square, StartPosition.START.knightTable[square], false);
         }
      }

      this.freeMoves += requiredMoves;
   }

   /**
    * The partition comes from the level through Geometry.bidTypes. The result is the drop in
    * minMainCount caused by addAssignment, so a rise from 4 to 6 returns -2. A dry run calls
    * removeAssignment straight after but still returns the delta measured with the assignment in
    * place, and touches neither capturedMask nor changed; a successful real add records the square
    * and refreshes every change flag.
    */
   private int processPartition(int keyCard, int level, boolean dryRun) {
      boolean matchesPieceFlags = this.matchesPattern(level);
      int ptIndex = Geometry.bidTypes[this.color][level];
      PassTable pt = this.partitions[ptIndex];
      int movesBeforeAdd = pt.minMainCount;
      boolean success = pt.addAssignment(keyCard, matchesPieceFlags);
      int requiredMoves = movesBeforeAdd - pt.minMainCount;
      if (dryRun) {
         pt.removeAssignment(keyCard);
      } else if (success) {
         this.capturedMask |= 1L << keyCard;
         this.changed |= this.refreshAll();
      }

      return requiredMoves;
   }

   /**
    * Uses |= rather than ||, so consumeFlags runs on every partition even after an earlier one
    * reported a change.
    */
   protected final boolean refreshAll() {
      boolean changed = this.state.consumeChanges();

      for (PassTable pt : this.partitions) {
         changed |= pt.consumeFlags();
      }

      return changed;
   }

   /**
    * True only for level 0 with colorFlags bits 2048, 4096 and 8192 all set, level 24 with 512,
    * 1024 and 2048, or level 25 with 8192, 16384 and 32768; every other level gives false.
    */
   private boolean matchesPattern(int level) {
      if ((level != 0 || (this.colorFlags & 2048) == 0 || (this.colorFlags & 4096) == 0 || (this.colorFlags & 8192) == 0)
            && (level != 24 || (this.colorFlags & 512) == 0 || (this.colorFlags & 1024) == 0 || (this.colorFlags & 2048) == 0)
            && (level != 25 || (this.colorFlags & 8192) == 0 || (this.colorFlags & 16384) == 0
                  || (this.colorFlags & 32768) == 0)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Requires addMoves first. Pending entries whose two squares are equal add the knightTable
    * level bit of that square and are not forwarded; the rest go to extras, and the list is
    * cleared. Castling moves use the allowance of type 0, piece moves that of types 1 to 7, pawn
    * moves the raw budgets. The returned bits, used bits included, are also ORed into colorFlags.
    */
   public final int collectMoves(ArrayList<FeaturePoint> extras) {
      int usedBits = 0;

      for (FeaturePoint e : this.pendingEntries) {
         if (e.fromSquare == e.toSquare) {
            usedBits |= 1 << StartPosition.START.knightTable[e.fromSquare];
            continue;
         }

         extras.add(e);
      }

      this.pendingEntries.clear();
      int generated = usedBits | this.solutionWriter.generateCastlingMoves(this.movesForType(0), this.capturedMask,
            extras);

      for (int t = 1; t < 8; ++t) {
         generated |= this.solutionWriter.generatePieceMoves(t, this.movesForType(t), this.capturedMask, extras);
      }

      this.solutionWriter.generatePawnMoves(this.freeMoves, this.freeCaptures, extras);
      this.colorFlags |= generated;
      return generated;
   }

   /**
    * Assertion helper: the color's move count minus every partition's minMainCount must equal
    * freeMoves.
    */
   private boolean checkMoveCount() {
      int y = this.board.moves[this.color];

      for (PassTable t : this.partitions) {
         y -= t.minMainCount;
      }

      if (y == this.freeMoves) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same check for captures, starting from startCaptures and subtracting minSideCount.
    */
   private boolean checkCaptureCount() {
      int y = this.startCaptures;

      for (PassTable t : this.partitions) {
         y -= t.minSideCount;
      }

      if (y == this.freeCaptures) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * A type not accepted in the state may only use the moves left after the state's minimum cost:
    * with freeMoves 7 and minEM 3, an unaccepted type gets 4 and an accepted one 7.
    */
   public final int movesForType(int bidType) {
      return (this.state.acceptedMt & 1 << bidType) == 0 ? this.freeMoves - this.state.minEM : this.freeMoves;
   }

   /**
    * Same rule keyed on rejectedMt; propagate passes it to removeMatching as the move limit.
    */
   private int rejectedMovesFor(int bidType) {
      return (this.state.rejectedMt & 1 << bidType) == 0 ? this.freeMoves - this.state.minEM : this.freeMoves;
   }

   /**
    * A partition without pieces gets no combinations; permuteWorker needs at least one piece,
    * since it writes the first chosen element before checking the length.
    */
   private PassTable createPartition(int bidType, int[] frontCards, int[] passGroup) {
      if (frontCards.length == 0) {
         return new PassTable(this.color, bidType, frontCards, List.of(), this.tables, this.freeMoves, this.freeCaptures);
      } else {
         List<short[]> combos = this.enumeratePermutations(frontCards.length, bidType, passGroup);
         return new PassTable(this.color, bidType, frontCards, combos, this.tables, this.freeMoves,
               this.freeCaptures);
      }
   }

   /**
    * The pool is the pass keys followed by the capture-pool cards of every level 8 to 15 whose
    * colorFlags bit is clear. A card below 8 costs nothing; any other costs the file distance
    * between its symbol's text and suffix squares, so files 1 and 4 cost 3, charged against
    * startCaptures in permuteWorker.
    */
   private List<short[]> enumeratePermutations(int pieceCount, int bidType, int[] passKeys) {
      List<short[]> result = new ArrayList<>();
      IntList luftCards = new IntList(64);

      for (int s = 8; s <= 15; ++s) {
         if ((this.colorFlags & 1 << s) == 0) {
            luftCards.pushAll(this.allowedSets[s][bidType]);
         }
      }

      int[] frontCards = IntArrays.concat(passKeys, luftCards.toArray());
      int[] maxCount = new int[frontCards.length];

      for (int i = 0; i < frontCards.length; ++i) {
         int card = frontCards[i];
         if (card < 8) {
            maxCount[i] = 0;
         } else {
            Symbol p = PieceTable.pieces[this.color][card];
            maxCount[i] = Math.abs(Squares.files[p.text] - Squares.files[p.suffix]);
         }
      }

      permuteWorker(frontCards, maxCount, new boolean[frontCards.length], 0, new short[pieceCount], 0,
            this.startCaptures, result);
      if (this.parameters.printPartitionAnalysisInfo) {
         this.logger.println("Found " + result.size() + " permutations for pType " + Geometry.pTypeNames[bidType]);
      }

      return result;
   }

   /**
    * Builds ordered selections of chosen.length pool entries depth first, never taking one pool
    * slot twice or two cards of the same level, and only while the summed costs fit captureBudget.
    * Each full selection is copied because chosen is reused. Example: pool {a, b} with distinct
    * levels and zero costs, two pieces, yields {a, b} and {b, a}. The finally block frees the slot
    * for the next branch.
    */
   private static void permuteWorker(
      int[] pool,
      int[] maxCount,
      boolean[] used,
      int usedLevels,
      short[] chosen,
      int startIndex,
      int captureBudget,
      List<short[]> result) {
      for (int slot = 0; slot < pool.length; ++slot) {
         int pieceCap;
         if ((pieceCap = maxCount[slot]) <= captureBudget) {
            int sq = pool[slot];
            int lvl = Symbol.levels[sq];
            if (!used[slot] && (usedLevels & 1 << lvl) == 0) {
               try {
                  chosen[startIndex] = (short) sq;
                  used[slot] = true;
                  if (startIndex == chosen.length - 1) {
                     result.add(Arrays.copyOf(chosen, chosen.length));
                  } else {
                     permuteWorker(pool, maxCount, used, usedLevels | 1 << lvl, chosen, startIndex + 1,
                           captureBudget - pieceCap, result);
                  }
               } finally {
                  used[slot] = false;
               }
            }
         }
      }
   }

   /**
    * Walks levels 8 to 15 depth first. A level whose manTypes entry is -1 may stay empty, recorded
    * as -1; it may also go to any bucket partition still under its maximum, but a partition of bid
    * type other than 5 or -1 uses up one of maxMinRunners. At level 15 the counts are checked
    * against the minimum and maximum per partition and a copy of the assignment is stored. Counts
    * are restored after each branch, and deeper levels overwrite their entries before any copy.
    */
   private void search(
      int level,
      int[] minPerType,
      int[] maxPerType,
      int[] mtCountsOnBoard,
      int[] partitionCounts,
      int maxMinRunners,
      List<ProtectionPattern> out) {
      if (this.manTypes[level] == -1) {
         mtCountsOnBoard[level] = -1;
         if (level == 15) {
            if (inRange(minPerType, maxPerType, partitionCounts)) {
               out.add(new ProtectionPattern(Arrays.copyOf(mtCountsOnBoard, mtCountsOnBoard.length)));
            }
         } else {
            this.search(level + 1, minPerType, maxPerType, mtCountsOnBoard, partitionCounts, maxMinRunners, out);
         }
      }

      for (PassTable pt : this.groupedPartitions[level]) {
         boolean freeChange = pt.bidType != -1 && pt.bidType != 5;
         if (partitionCounts[pt.bidType] < maxPerType[pt.bidType] && (maxMinRunners > 0 || !freeChange)) {
            partitionCounts[pt.bidType]++;
            mtCountsOnBoard[level] = pt.bidType;
            if (level == 15) {
               if (inRange(minPerType, maxPerType, partitionCounts)) {
                  out.add(new ProtectionPattern(Arrays.copyOf(mtCountsOnBoard, mtCountsOnBoard.length)));
               }
            } else {
               this.search(level + 1, minPerType, maxPerType, mtCountsOnBoard, partitionCounts,
                     maxMinRunners - (freeChange ? 1 : 0), out);
            }

            partitionCounts[pt.bidType]--;
         }
      }

   }

   /**
    * Each of the six partition counts must lie within its bounds; one miss rejects the pattern.
    */
   private static boolean inRange(int[] min, int[] max, int[] actual) {
      for (int i = 5; i >= 0; --i) {
         if (actual[i] < min[i] || actual[i] > max[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Repeats propagate while its result carries the change constant and assignManTypes reports
    * instability (0); because of &&, assignManTypes runs only after a changing round. Returns
    * whether any round carried the other constant, which propagate sets when markAttacks added
    * squares to pending.
    */
   public final boolean resolve(BitMask pending) {
      boolean exposure = false;

      long lastLoop;
      do {
         lastLoop = this.propagate(pending);
         if ((lastLoop & 2305843009213693952L) != 0L) {
            exposure = true;
         }
      } while ((lastLoop & 1152921504606846976L) != 0L && this.assignManTypes() == 0);

      return exposure;
   }

   /**
    * Returns 1 when no manTypes entry, placement or anchor changed, 0 otherwise. In the mirror
    * partition each slot's first-pass card with its card-plus-16 bit assigned and a single path to
    * the target becomes a forced placement; without that bit the target becomes an anchor if the
    * card has one path and no other pass puts a card with several paths there. Other partitions
    * key on each slot card's level. A card or level already bound to another partition throws
    * BoardException.
    */
   private int assignManTypes() {
      int stable = 1;
      PositionKey[] candidates = new PositionKey[16];
      ArrayList<Integer> anchors = new ArrayList<>();

      for (int idx = 0; idx <= 5; ++idx) {
         PassTable pt;
         if ((pt = this.partitions[idx]).passes.length != 0) {
            Pass pass0 = pt.passes[0];
            if (pt.bidType == 5) {
               long mask = pt.assignedMask;

               for (int slot = 0; slot < pt.symbols.length; ++slot) {
                  int target = pt.symbols[slot];
                  short card = pass0.cardIndices[slot];
                  if ((mask & 1L << card + 16) != 0L) {
                     Symbol p = PieceTable.pieces[this.color][card];
                     int[][] paths;
                     if ((paths = MoveTables.paths[p.text][target]).length == 1) {
                        candidates[card] = new PositionKey(card, paths[0]);
                     }
                  } else {
                     Symbol p = PieceTable.pieces[this.color][card];
                     int[][] paths;
                     if ((paths = MoveTables.paths[p.text][target]).length == 1) {
                        boolean localAnchor = true;

                        for (Pass localPass : pt.passes) {
                           short altCard;
                           if ((altCard = localPass.cardIndices[slot]) != card) {
                              Symbol altPiece = PieceTable.pieces[this.color][altCard];
                              int[][] altPaths;
                              if ((altPaths = MoveTables.paths[altPiece.text][target]).length > 1) {
                                 localAnchor = false;
                                 break;
                              }
                           }
                        }

                        if (localAnchor) {
                           anchors.add(target);
                        }
                     }
                  }

                  if ((mask & 1L << card) != 0L) {
                     if (this.manTypes[card] == -1) {
                        this.manTypes[card] = pt.bidType;
                        stable = 0;
                     } else if (this.manTypes[card] != pt.bidType) {
                        throw new BoardException("ManType always assigned in multiple partitions " + PieceTable.pieces[this.color][card] + ", partitions: " + Geometry.passNames[this.manTypes[card]] + ", " + Geometry.passNames[pt.bidType]);
                     }
                  }
               }
            } else {
               long mask = pt.assignedMask;

               for (int slot = 0; slot < pt.symbols.length; ++slot) {
                  int slotLevel = Symbol.levels[pass0.cardIndices[slot]];
                  if ((mask & 1L << slotLevel) != 0L) {
                     if (this.manTypes[slotLevel] == -1) {
                        this.manTypes[slotLevel] = pt.bidType;
                        stable = 0;
                     } else if (this.manTypes[slotLevel] != pt.bidType) {
                        throw new BoardException("ManType always assigned in multiple partitions " + PieceTable.pieces[this.color][pt.bidType] + ", partitions: " + Geometry.passNames[this.manTypes[slotLevel]] + ", " + Geometry.passNames[pt.bidType]);
                     }
                  }
               }
            }
         }
      }

      // Anchors are sorted before being compared with the previous round's array.
      Collections.sort(anchors);
      if (ObjectUtility.notEquals(candidates, this.placements)) {
         System.arraycopy(candidates, 0, this.placements, 0, 16);
         stable = 0;
      }

      int[] localSorted;
      if (ObjectUtility.notEquals(localSorted = IntArrays.toIntArray(anchors), this.sortedIndices)) {
         this.sortedIndices = localSorted;
         stable = 0;
      }

      return stable;
   }

   /**
    * Runs rounds until one changes nothing, throwing IllegalStateException when a 1001st round
    * starts. Each partition calls removeMatching with its rejectedMovesFor limit, freeCaptures and
    * manTypes; on a change the budgets gain the drop in its minimum counts (minMainCount 5 to 7
    * gives -2), markAttacks may extend pending, and the masked change bits are charged through
    * sumMoves. The returned value ORs the flags of every round.
    */
   private long propagate(BitMask pending) {
      int loopCounter = 0;
      long minEM = 0L;

      while (true) {
         long changeFlag = 0L;
         if (loopCounter++ == 1000) {
            throw new IllegalStateException("Loop detection");
         }

         for (PassTable partition : this.partitions) {
            int previousMainCount = partition.minMainCount;
            int previousSideCount = partition.minSideCount;
            int limit = this.rejectedMovesFor(partition.bidType);
            long partitionChanges;
            if ((partitionChanges = partition.removeMatching(limit, this.freeCaptures, this.manTypes)) != 0L) {
               changeFlag = 1152921504606846976L;
               minEM |= 1152921504606846976L;
               int freeMoveDelta = previousMainCount - partition.minMainCount;
               int freeCapsDelta = previousSideCount - partition.minSideCount;
               long covered = partitionChanges & 0xefffffff000000ffL;
               if (partition.bidType != 5 && this.markAttacks(partitionChanges, pending)) {
                  changeFlag = 3458764513820540928L;
                  minEM |= 2305843009213693952L;
               }

               long rmMovesMask;
               if ((rmMovesMask = covered & -65281L) != 0L) {
                  freeMoveDelta += this.sumMoves(rmMovesMask);
               }

               this.freeMoves += freeMoveDelta;
               this.freeCaptures += freeCapsDelta;
               // The king-rook context is rebuilt only when pieceFlags is not exactly one of 1, 2
               // or 4, so zero or several targets were still possible.
               if (partition.bidType == 0 && this.pieceFlags != 1 && this.pieceFlags != 2 && this.pieceFlags != 4) {
                  this.deriveContextInfo();
               }
            }
         }

         this.recalculate();
         // After a changing round the deferred low bits are retried through sumMoves, which defers
         // them again while more than one free capture remains.
         if ((changeFlag & 1152921504606846976L) != 0L && this.pendingMask > 0) {
            this.freeMoves += this.sumMoves((long) this.pendingMask);
         }

         // Raised bits set by recalculate are handled by processDeferred, after which context and
         // recalculation are redone on the changed mirror partition.
         if ((this.pendingMask & -65536) != 0) {
            long deferred = this.processDeferred();
            changeFlag |= deferred;
            minEM |= deferred;
            this.deriveContextInfo();
            this.recalculate();
         }

         if (changeFlag == 0L) {
            return minEM;
         }
      }
   }

   /**
    * For each file whose bit (file plus 48) is set in rowMask, adds that file's home-rank square
    * to pending; returns true only when a square was new, which feeds the exposure result.
    */
   private boolean markAttacks(long rowMask, BitMask pending) {
      boolean changed = false;
      if ((rowMask & 71776119061217280L) != 0L) {
         for (int col = 0; col <= 7; ++col) {
            if ((rowMask & 1L << col + 48) != 0L) {
               int homeSq = Squares.squareByFile[Layout.homeRanks[this.color]][col];
               if ((pending.bits & 1L << homeSq) == 0L) {
                  pending.bits |= 1L << homeSq;
                  changed = true;
               }
            }
         }
      }

      return changed;
   }

   /**
    * Works only when moves are scarce: with 3 group squares the threshold is 2 * 3 + 2 = 8. Each
    * square not yet captured gets its dry-run cost, floored at -2. Groups are tried once each,
    * counts remembering explored ones; a group is blocked if a member was singled out earlier in
    * this call, is captured, or has its level bit in colorFlags. When freeMoves plus the group's
    * costs is negative, e.g. 1 - 2, the group goes to pendingEntries and its type's pendingMask
    * bit is raised by 16.
    */
   private void recalculate() {
      if (this.freeMoves < 2 * this.squareGroup.squares.length + 2) {
         int[] localCosts = new int[this.squareGroup.squares.length];

         for (int idx = 0; idx < this.squareGroup.squares.length; ++idx) {
            int sq = this.squareGroup.squares[idx];
            if ((this.capturedMask & 1L << sq) == 0L) {
               localCosts[idx] = Math.max(-2,
                     this.processPartition(sq, StartPosition.START.knightTable[sq], true));
            }
         }

         int initialBits = 0;

         // Example: freeMoves 5 starts at group size 2, and a freeMoves of 1 or less starts at 1.
         for (int groupSize = Math.max(this.freeMoves / 2, 1); groupSize <= this.squareGroup.squares.length;
               ++groupSize) {
            int[][] siblings = this.squareGroup.groups[groupSize];
            int explored = this.squareGroup.counts[groupSize];

            for (int gIdx = 0; gIdx < siblings.length; ++gIdx) {
               if ((explored & 1 << gIdx) == 0) {
                  int[] members = siblings[gIdx];
                  boolean blocked = false;

                  for (int member : members) {
                     int sq = this.squareGroup.squares[member];
                     if ((initialBits & 1 << member) != 0 || (this.capturedMask & 1L << sq) != 0L
                           || (this.colorFlags & 1 << StartPosition.START.knightTable[sq]) != 0) {
                        this.squareGroup.counts[groupSize] |= 1 << gIdx;
                        blocked = true;
                        break;
                     }
                  }

                  if (!blocked) {
                     int remainingMin = 0;

                     for (int member = 0; member < members.length; ++member) {
                        remainingMin += localCosts[members[member]];
                     }

                     if (this.freeMoves + remainingMin < 0) {
                        this.squareGroup.counts[groupSize] |= 1 << gIdx;
                        if (members.length == 1) {
                           initialBits |= 1 << members[0];
                        }

                        this.pendingEntries.add(FeaturePoint.ofSquarePair(
                              this.squareGroup.squares[members[0]],
                              this.squareGroup.squares[members[members.length - 1]]));
                        int manType;
                        PassTable partition;
                        // The pending bit moves to the raised half only when the group maps to a
                        // type whose partition has that type's bit assigned.
                        if ((manType = this.squareGroup.findGroup(members, this.capturedMask)) >= 0
                              && ((partition = this.partitions[Geometry.passIndexOf[this.color][manType]]).assignedMask
                                    & 1L << manType) != 0L) {
                           this.pendingMask &= ~(1 << manType);
                           this.pendingMask |= 1 << manType + 16;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * For each raised type, ORs the bits of its restrictions that need fewer captures and calls
    * removeUnusable with them on the mirror partition, adjusting both budgets by the drop in
    * minimum counts and clearing the raised bit. Without such bits it sets freeMoves to -62 and
    * reports a change, so propagate runs another round.
    */
   private long processDeferred() {
      long changed = 0L;

      for (int type = 0; type < 8; ++type) {
         if ((this.pendingMask & 1 << type + 16) != 0) {
            SlotRestriction[] restrictions = this.slotTable.byType[type];
            int supportMask = 0;

            for (SlotRestriction restriction : restrictions) {
               if (restriction.needsFcSmaller) {
                  supportMask |= restriction.bits;
               }
            }

            if (supportMask != 0) {
               PassTable pt = this.partitions[5];
               int oldMainCount = pt.minMainCount;
               int oldSideCount = pt.minSideCount;
               long result = pt.removeUnusable(supportMask);
               this.freeMoves += oldMainCount - pt.minMainCount;
               this.freeCaptures += oldSideCount - pt.minSideCount;
               if ((result & 1152921504606846976L) != 0L) {
                  changed = 1152921504606846976L;
               }

               this.pendingMask &= ~(1 << type + 16);
            } else {
               changed = 1152921504606846976L;
               this.freeMoves = -62;
            }
         }
      }

      return changed;
   }

   /**
    * Rebuilds the budgets from scratch: the color's move count and startCaptures minus each
    * partition's minimums after filterPasses, matching checkMoveCount and checkCaptureCount before
    * sumMoves charges the masked change bits. markAttacks may extend pending, which is the return
    * value, and a changed king-rook partition refreshes pieceFlags; recalculate runs last.
    */
   public final boolean evaluateState(BitMask pending) {
      this.changed = false;
      boolean played = false;
      int fm = this.board.moves[this.color];
      int fc = this.startCaptures;
      long minEM = 0L;

      for (PassTable partition : this.partitions) {
         long emDiff = partition.filterPasses();
         if (partition.bidType != 5 && this.markAttacks(emDiff, pending)) {
            played = true;
         }

         if (partition.bidType == 0 && (emDiff & 1152921504606846976L) != 0L) {
            this.deriveContextInfo();
         }

         minEM |= emDiff;
         fm -= partition.minMainCount;
         fc -= partition.minSideCount;
      }

      this.freeMoves = fm;
      this.freeCaptures = fc;
      long covered = minEM & 0xefffffff000000ffL;
      if ((covered &= -65281L) != 0L) {
         this.freeMoves += this.sumMoves(covered);
      }

      this.recalculate();
      return played;
   }

   /**
    * Fills the analysis frame, then links squares, then resets links, in that order.
    */
   public final void emit(boolean delta, ArrayList changes, long[] skipArray, int skipArrayLength) {
      this.tables.fillAll(delta, this.startCaptures, changes, skipArray, skipArrayLength);
      this.tables.linkSquares();
      this.tables.resetLinks();
   }

   /**
    * Rebuilds pieceFlags as the OR over king-rook passes of the card at position 0: 0 gives 1, 24
    * gives 4, 25 gives 2, others nothing, so passes with 0 and 25 give 3. For 24 and 25 it also
    * ORs bits into promotionFlags[4] or [2] when this color has a piece of a given kind on a given
    * square, the squares depending on color.
    */
   private void deriveContextInfo() {
      this.pieceFlags = 0;
      PassTable guardNode = this.partitions[0];

      for (Pass pass : guardNode.passes) {
         int mt = pass.cardIndices[pass.positions[0]];
         switch (mt) {
            case 0:
               this.pieceFlags |= 1;
               break;
            case 24:
               this.pieceFlags |= 4;
               Position pos = this.board.position;
               if (this.color == 0) {
                  if (pos.kindAt[8] == 5 && pos.sideAt[8] == this.color) {
                     this.promotionFlags[4] |= 64;
                  }

                  if (pos.kindAt[16] == 4 && pos.sideAt[16] == this.color) {
                     this.promotionFlags[4] |= 16;
                  }

                  if (pos.kindAt[24] == 2 && pos.sideAt[24] == this.color) {
                     this.promotionFlags[4] |= 2;
                  }
               } else {
                  if (pos.kindAt[15] == 5 && pos.sideAt[15] == this.color) {
                     this.promotionFlags[4] |= 64;
                  }

                  if (pos.kindAt[23] == 4 && pos.sideAt[23] == this.color) {
                     this.promotionFlags[4] |= 16;
                  }

                  if (pos.kindAt[31] == 2 && pos.sideAt[31] == this.color) {
                     this.promotionFlags[4] |= 2;
                  }
               }
               break;
            case 25:
               this.pieceFlags |= 2;
               pos = this.board.position;
               if (this.color == 0) {
                  if (pos.kindAt[48] == 5 && pos.sideAt[48] == this.color) {
                     this.promotionFlags[2] |= 128;
                  }

                  if (pos.kindAt[40] == 4 && pos.sideAt[40] == this.color) {
                     this.promotionFlags[2] |= 32;
                  }
               } else {
                  if (pos.kindAt[55] == 5 && pos.sideAt[55] == this.color) {
                     this.promotionFlags[2] |= 128;
                  }

                  if (pos.kindAt[47] == 4 && pos.sideAt[47] == this.color) {
                     this.promotionFlags[2] |= 32;
                  }
               }
         }
      }

   }

   @Override
   public String toString() {
      // fM and fC are freeMoves and freeCaptures at the time of the call.
      return "PAFC [color=" + Colors.colorName(this.color) + ", fM=" + this.freeMoves + ", fC=" + this.freeCaptures + "]";
   }
}
