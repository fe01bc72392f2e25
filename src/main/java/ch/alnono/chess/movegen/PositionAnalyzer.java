/*
 * Builds a two-sided analysis of a position by running one Pafc per side until neither side
 * reports anything new, then packs the result into a StrategyState. The constructor rejects
 * positions where the MoveGenerator reports the wrong king in check or where SpecialPositions
 * counts too many pieces. It then builds pawn structures, SideStates and a FixedSquareAnalyzer
 * whose fixedSquares array becomes reachable. Both sides share one lastMoveEntry bitboard, and
 * init alternates updates between them until a pass changes nothing. Only after init do
 * computePartitions and the piece-square bitboard run, and toPartitionResult reads all of these
 * fields.
 */
package ch.alnono.chess.movegen;

import ch.alnono.chess.movegen.attacks.FixedSquareAnalyzer;
import ch.alnono.attacks.OppositeKingAttacks;
import ch.alnono.attacks.PawnStructure;
import ch.alnono.attacks.SquareFlagTable;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.chess.movegen.sides.state.SideStates;
import ch.alnono.solver.StrategyState;
import ch.alnono.commons.Sides;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.game.GameStateException;
import ch.alnono.commons.game.tables.PieceIndex;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.util.sync.BoardHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;

public final class PositionAnalyzer {

   // Initial parameters
   public final Score position;
   public final AlnonoParameters parameters;
   /**
    * One table per side, built from the other side's king square; init reads masks from it indexed
    * by the opponent's phaseFlags and move count.
    */
   private OppositeKingAttacks[] pieceStates;
   /**
    * Built like pieceStates from the opposing king square; init reads it through lookup with the
    * same two indices.
    */
   private SquareFlagTable[] pieceSets;

   // Main results
   public final boolean[] reachable;
   public final Pafc[] sides;

   /**
    * Built once from the position and only handed on to the StrategyState.
    */
   private SquareIndex analysisCache;
   /**
    * Bitboard of the side-to-move's piece squares, filled at the end of the constructor.
    */
   private Bitboard partitionSet;

   // Cached values for computation
   public final boolean isSpecial;
   /**
    * The list init returns: both sides' partitions combined, plus whatever flushResults adds
    * during the loop.
    */
   public final List partitionList;
   public final boolean distanceTableEnabled;
   public final boolean distanceTableForAll;

   public PositionAnalyzer(Score position) {
      this(position, AlnonoParameters.create(true));
   }

   public PositionAnalyzer(Score position, AlnonoParameters parameters) {
      this.position = position;
      this.parameters = parameters;

      MoveGenerator mg = new MoveGenerator(this.position);
      if (mg.isInCheck()) {
         throw new GameStateException("Wrong king in check");
      }

      if (SpecialPositions.hasManyPieces(this.position)) {
         throw new GameStateException("Too many officers");
      }
      this.isSpecial = SpecialPositions.isSimpleEnding(this.position);
      // && binds tighter than ||, so mode "on" always enables it, while "default" also needs at
      // least 34 half moves and weight at most 27; for example "default" with 40 half moves and
      // weight 30 gives false.
      this.distanceTableEnabled = parameters.strategySeekerDistanceTableMode.equalsIgnoreCase("on") || parameters.strategySeekerDistanceTableMode.equalsIgnoreCase("default") && position.halves >= 34 && position.notation.weight() <= 27;
      this.distanceTableForAll = this.distanceTableEnabled && parameters.strategySeekerDistanceTableModeTrigger.equalsIgnoreCase("byAll");

      // Built once here and only passed on to the StrategyState.
      this.analysisCache = new SquareIndex(position);
      PawnStructure pawnStructureA = new PawnStructure(position, 0);
      PawnStructure pawnStructureB = new PawnStructure(position, 1);
      // Each side's SideStates gets the rightCount of its own pawn structure.
      SideStates stateA = new SideStates(position, 0, pawnStructureA.rightCount);
      SideStates stateB = new SideStates(position, 1, pawnStructureB.rightCount);
      final FixedSquareAnalyzer noPieces = new FixedSquareAnalyzer(this.position, stateA, stateB);
      // This is the same array object as fixedSquares, so the flags init sets in reachable also
      // show in the analyzer's array.
      this.reachable = noPieces.fixedSquares;

      this.sides = new Pafc[2];
      // Each Pafc takes its own SideStates first and the opponent's second, so the two calls swap
      // stateA and stateB.
      this.sides[0] = new Pafc(position, 0, noPieces, stateA, stateB, pawnStructureA, parameters, isSpecial);
      this.sides[1] = new Pafc(position, 1, noPieces, stateB, stateA, pawnStructureB, parameters, isSpecial);

      this.pieceStates = new OppositeKingAttacks[2];
      this.pieceStates[0] = new OppositeKingAttacks(0, this.position.notation.kingSquares[1]);
      this.pieceStates[1] = new OppositeKingAttacks(1, this.position.notation.kingSquares[0]);

      this.pieceSets = new SquareFlagTable[2];
      this.pieceSets[0] = new SquareFlagTable(0,  this.position.notation.kingSquares[1]);
      this.pieceSets[1] = new SquareFlagTable(1, this.position.notation.kingSquares[0]);

      // Starts empty and is shared by both sides; init clears one side's mask bits before that
      // side rebuilds them.
      final Bitboard lastMoveEntry = new Bitboard(0L);
      this.sides[0].applyState(lastMoveEntry, stateA.partitions());
      this.sides[1].applyState(lastMoveEntry, stateB.partitions());

      final List partitions = CollectionUtility.combine(stateA.partitions(), stateB.partitions());
      // init must finish before computePartitions, which works on the partitions init settled.
      this.partitionList = init(lastMoveEntry, this.sides[0], this.sides[1], partitions);
      sides[0].computePartitions();
      sides[1].computePartitions();

      // halves % 2 picks the side to move; each square sets its bit, e.g. squares 0 and 9 give
      // mask 0x201, and an empty stack falls back to Bitboard.initial().
      IntStack pieceSquares = BoardHelper.pieceSquares(position, this.position.halves % 2);
      Bitboard bits;
      if (pieceSquares.size() == 0) {
         bits = Bitboard.initial();
      } else {
         long mask = 0L;
         for (int i = 0; i < pieceSquares.size(); i++) {
            mask |= 1L << pieceSquares.get(i);
         }
         bits = new Bitboard(mask);
      }
      this.partitionSet = bits;
      if (parameters.printPartitionAnalysisInfo) {
         new BoardHelper(parameters).print("Finished PA");
      }
   }

   /**
    * Runs both sides to a fixed point. Each pass flushes new flags, marks them reachable, feeds
    * the new piece indices to both piece graphs and refreshes partitions. It then reworks a side
    * if anything changed, the side is active, or its state changed. The loop stops on the first
    * pass with no new flags, no new partitions, no active side and no state change.
    */
   private List init(Bitboard lastMoveEntry, Pafc sideA, Pafc sideB, List combined) {
      int prevMovesA;
      int prevMovesB;
      boolean activeA;
      boolean activeB;
      boolean stateChangedA;
      boolean stateChangedB;
      int oldFlagsSize;
      int oldFlagsA;
      int oldFlagsB;
      List partitions;

      {// Init
         // Capture moves are added before the first updateState, so the first pass already sees
         // them.
         sideA.addCaptureMoves(lastMoveEntry);
         sideB.addCaptureMoves(lastMoveEntry);
         partitions = new ArrayList(combined);

         oldFlagsA = sideA.phaseFlags;
         oldFlagsB = sideB.phaseFlags;
         activeA = isPlayable(0);
         activeB = isPlayable(1);

         prevMovesA = sideA.remainingMoves;
         // Baseline size; a pass that grows the list counts as an update even when no flags are
         // new.
         oldFlagsSize = partitions.size();
         prevMovesB = sideB.remainingMoves;

         stateChangedA = sideA.updateState();
         stateChangedB = sideB.updateState();
      }

      while (true) {
         // Flush possible new information
         int newFlagsA = sideA.flushResults(partitions);
         int newFlagsB = sideB.flushResults(partitions);

         // Evaluate if we compute anything interesting
         boolean flagsChanged = newFlagsA != 0 || newFlagsB != 0;
         boolean doUpdates = flagsChanged || partitions.size() != oldFlagsSize;

         if (doUpdates) {
            if (flagsChanged) {
               int newPiecesBitsA = newFlagsA;
               int newPiecesBitsB = newFlagsB;

               // Bit i maps to PieceIndex.indices[side][i]; for example newFlagsA = 0b101 marks
               // indices[0][0] and indices[0][2].
               for (int i = 0; i < 8; i++) {
                  if ((newFlagsA & 1 << i) != 0) {
                     reachable[PieceIndex.indices[0][i]] = true;
                  }
                  if ((newFlagsB & 1 << i) != 0) {
                     reachable[PieceIndex.indices[1][i]] = true;
                  }
               }

               // One stack collects side A's indices first and then side B's, and both piece
               // graphs receive the same array.
               IntStack pieceIdxAstack = new IntStack(16);
               if (newPiecesBitsA != 0)
                  for (int i = 0; i < 8; i++) {
                     if ((newPiecesBitsA & 1 << i) != 0) {
                        pieceIdxAstack.push(PieceIndex.indices[0][i]);
                     }
                  }
               if (newPiecesBitsB != 0)
                  for (int i = 0; i < 8; i++) {
                     if ((newPiecesBitsB & 1 << i) != 0) {
                        pieceIdxAstack.push(PieceIndex.indices[1][i]);
                     }
                  }
               int[] pieceIdxArray = pieceIdxAstack.toArray();
               sideA.pieceGraph.addSquares(pieceIdxArray);
               sideB.pieceGraph.addSquares(pieceIdxArray);
            }

            sideA.updateAllPartitions();
            sideB.updateAllPartitions();
         }

         // Update sides if possible
         {
            boolean potChangeA = false;
            if (doUpdates || activeA || stateChangedA) {
               // Clears side 0's primary and secondary masks from the shared entry so side A
               // rebuilds only its own bits.
               lastMoveEntry.bits = lastMoveEntry.bits & ~(Squares.primaryMasks[0] | Squares.secondaryMasks[0]);

               long[] pieceStatesBits = null;
               int pieceSetsBits = 0;
               {
                  // The king-attack masks are used only when side A is active and side B reports
                  // at most 3 moves; otherwise null and 0 are passed.
                  int oppositePiece = 0;
                  if (activeA) {
                     int numMovesB = sideB.movesFor(0);
                     if (numMovesB <= 3) {
                        int oppositeMovesIndex = sideB.phaseFlags;
                        pieceStatesBits = pieceStates[oppositePiece].masks[oppositeMovesIndex][numMovesB];
                        pieceSetsBits = pieceSets[oppositePiece].lookup(oppositeMovesIndex, numMovesB);
                     }
                  }
               }

               sideA.updateWith(flagsChanged, partitions, pieceStatesBits, pieceSetsBits);
               // Repeats while the side reports a change. potChangeA collects the results of all
               // passes.
               do {
                  boolean changedUpdates = sideA.updateFromState(lastMoveEntry);
                  boolean changedApplication = sideA.applyUntilStable(lastMoveEntry);
                  potChangeA |= changedUpdates | changedApplication;
               } while (sideA.changed);
            }
            boolean potChangeB = false;
            if (doUpdates || activeB || stateChangedB) {
               // Mirrors the side A block with the roles swapped, clearing side 1's masks and
               // reading table 1 indexed by side A's phaseFlags.
               lastMoveEntry.bits = lastMoveEntry.bits & ~(Squares.primaryMasks[1] | Squares.secondaryMasks[1]);

               long[] pieceStatesBits = null;
               int pieceSetsBits = 0;
               {
                  int oppositePiece = 1;
                  if (activeB) {
                     int numMovesA = sideA.movesFor(0);
                     if (numMovesA <= 3) {
                        int oppositeMovesIndex = sideA.phaseFlags;
                        pieceStatesBits = pieceStates[oppositePiece].masks[oppositeMovesIndex][numMovesA];
                        pieceSetsBits = pieceSets[oppositePiece].lookup(oppositeMovesIndex, numMovesA);
                     }
                  }
               }

               sideB.updateWith(flagsChanged, partitions, pieceStatesBits, pieceSetsBits);
               do {
                  boolean changedUpdates = sideB.updateFromState(lastMoveEntry);
                  boolean changedApplication = sideB.applyUntilStable(lastMoveEntry);
                  potChangeB |= changedUpdates | changedApplication;
               } while (sideB.changed);
            }

            // Capture moves are added again only for a side whose passes reported a change.
            if (potChangeA) {
               sideA.addCaptureMoves(lastMoveEntry);
            }
            if (potChangeB) {
               sideB.addCaptureMoves(lastMoveEntry);
            }
         }

         // Check update state
         stateChangedA = sideA.updateState();
         stateChangedB = sideB.updateState();

         // A side stays active only if it is still playable and its remaining moves or phaseFlags
         // moved since the stored values; oldFlags is refreshed at once, prevMoves only when the
         // loop continues.
         activeA = isPlayable(0) && (prevMovesA != sideA.remainingMoves || oldFlagsA != sideA.phaseFlags);
         oldFlagsA = sideA.phaseFlags;
         activeB = isPlayable(1) && (prevMovesB != sideB.remainingMoves || oldFlagsB != sideB.phaseFlags);
         oldFlagsB = sideB.phaseFlags;

         // Evaluate if another iteration is necessary
         if (doUpdates || activeA || activeB || stateChangedA || stateChangedB) {
            // Records the baselines the next pass compares against.
            prevMovesA = sideA.remainingMoves;
            prevMovesB = sideB.remainingMoves;
            oldFlagsSize = partitions.size();
            continue; // LOOP
         }

         break; // LOOP
      }
      return partitions;
   }

   /**
    * False when the opponent's movesFor(0) is above 3; for example side 0 with an opponent at 4
    * moves is not playable. Otherwise the opponent's king square is tested.
    */
   private boolean isPlayable(int i) {
      if (sides[Sides.opponent[i]].movesFor(0) > 3) {
         return false;
      } else {
         return isFreeForSide(Sides.opponent[i]);
      }
   }

   /**
    * @param i Side index.
    * @return True iff the king square of side i is in the opponent's edge mask.
    */
   private boolean isFreeForSide(int i) {
      int kingIdx = position.notation.kingSquares[i];
      long atkSq = OppositeKingAttacks.edgeMasks[Sides.opponent[i]];
      // The 1L literal makes the shift 64-bit, so king squares above 31 test the right bit.
      return (atkSq & 1L << kingIdx) != 0;
   }

   /**
    * Every per-side array is ordered side 0 then side 1, and the toString text is stored with the
    * result.
    */
   public final StrategyState toPartitionResult() {
      Pafc A = sides[0], B = sides[1];
      return new StrategyState(position,
            analysisCache, partitionSet,
            new int[] { A.flags, B.flags },
            reachable,
            new ChessStateSet[] { A.pieceGraph, B.pieceGraph },
            new PawnStructure[] { A.options, B.options },
            new int[][] { A.ownSquares, B.ownSquares },
            toString());
   }

   @Override
   public final String toString() {
      // Prints the position followed by each side's remaining moves and remaining captures.
      return position + "\n" + "//   freeM(" + sides[0].remainingMoves + "," + sides[1].remainingMoves + "). freeC(" + sides[0].remainingCaptures + "," + sides[1].remainingCaptures + ")";
   }
}
