/*
 * Preallocates, for one colour, fixed-size pools of move and tactic objects and hands them out
 * like stacks. Pool sizes come from the scheduler's position and the opponent's placements. Each
 * next method pre-increments that pool's counter in moveCounts and returns the slot at the new
 * index. releaseSlot steps the counter back, so taking and releasing must nest last-in-first-out
 * per pool. Taking more objects than a pool holds throws ArrayIndexOutOfBoundsException. The three
 * tables and the two state objects are single shared instances returned by getters.
 */
package ch.alnono.chess.engine.search;

import ch.alnono.chess.moves.PlacementRef;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.assassin.Assassin;
import ch.alnono.assassin.CastleMove;
import ch.alnono.game.distancetables.DistanceTablesAction;
import ch.alnono.chess.engine.core.search.enpassant.EnPassantMove;
import ch.alnono.game.finalsquare.FinalSquareAction;
import ch.alnono.game.officers.OfficerFateAction;
import ch.alnono.game.officers.OfficerTrappedAction;
import ch.alnono.chess.tactics.pawncapture.PawnCaptureTactic;
import ch.alnono.chess.tactics.pawncapture.PcpAssignFixed;
import ch.alnono.chess.tactics.pawncapture.PcpAssignVSP;
import ch.alnono.chess.engine.search.pawn.PawnMatching;
import ch.alnono.chess.tactics.pawnopposition.PawnOppositionTactic;
import ch.alnono.chess.engine.search.promotion.PromotionMove;
import ch.alnono.chess.engine.search.promotion.PromotionVariant;
import ch.alnono.chess.engine.core.search.tables.AttackTable;
import ch.alnono.chess.engine.core.search.tables.MaskTable;
import ch.alnono.chess.engine.core.search.tables.SlideTable;
import ch.alnono.tactics.AssassinSquare;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.chess.Position;

import java.util.Arrays;

public final class SearchPools {

  private final PawnMatching state;
  private final PromotionVariant pieceState;
  private final CastleMove[] kingMoves;
  private final PcpAssignFixed[] pawnMoves;
  private final Assassin[] bishopMoves;
  private final PcpAssignVSP[] rookMoves;
  private final PawnCaptureTactic[] queenMoves;
  private final PawnOppositionTactic[] slideMoves;
  private final AssassinSquare[] sliders;
  private final SlideTable slideTable;
  private final AttackTable attackTable;
  private final MaskTable maskTable;
  private final OfficerFateAction[] knightMoves;
  private final FinalSquareAction[] pawnSteps;
  private final PromotionMove[] castleMoves;
  private final OfficerTrappedAction[] promotions;
  private final EnPassantMove[] enPassantMoves;
  private final DistanceTablesAction[] checkMoves;
  // index of the last element handed out per pool, -1 while none is in use
  private final int[] moveCounts;

  public SearchPools(int colour, PieceScheduler scheduler) {
    // Twenty-one counters cover every index the next methods use; the highest is 20.
    this.moveCounts = new int[21];
    Arrays.fill(this.moveCounts, -1);

    this.state = new PawnMatching(scheduler, colour, scheduler.availability);

    this.pieceState = new PromotionVariant(scheduler, colour);

    // The pawnMoves pool gets one slot per square over all of the opponent's placements. For
    // example, placements with 3 and 5 squares give 8 slots.
    PlacementRef[] tmp = scheduler.sides[BoardConstants.opposite[colour]].placements;
    int len = 0;
    for (PlacementRef outpost : tmp) {
      len += outpost.squares.length;
    }
    this.pawnMoves = new PcpAssignFixed[len];
    for (int i = 0; i < this.pawnMoves.length; i++) {
      this.pawnMoves[i] = new PcpAssignFixed(scheduler, colour);
    }

    this.kingMoves = new CastleMove[2];
    this.kingMoves[0] = new CastleMove(scheduler, colour);
    this.kingMoves[1] = new CastleMove(scheduler, colour);

    Position p = scheduler.reader.game.position;
    // Each side's count of missing pieces: 16 minus its sideCounts. With a count of 13 the result
    // is 3. A count above 16 would make the array sizes below negative and throw.
    int len1 = 16 - p.sideCounts[colour];
    int len2 = 16 - p.sideCounts[BoardConstants.opposite[colour]];
    // One object per missing opponent piece.
    this.bishopMoves = new Assassin[len2];
    for (int i = 0; i < this.bishopMoves.length; i++) {
      this.bishopMoves[i] = new Assassin(scheduler, colour);
    }

    // Ten more slots than this colour's missing pieces.
    this.rookMoves = new PcpAssignVSP[len1 + 10];
    for (int i = 0; i < this.rookMoves.length; i++) {
      this.rookMoves[i] = new PcpAssignVSP(scheduler, colour);
    }

    this.queenMoves = new PawnCaptureTactic[len2 + 10];
    for (int i = 0; i < this.queenMoves.length; i++) {
      this.queenMoves[i] = new PawnCaptureTactic(scheduler, colour);
    }

    // Eighteen slots.
    this.slideMoves = new PawnOppositionTactic[2 + (8 * 2)];
    for (int i = 0; i < this.slideMoves.length; i++) {
      this.slideMoves[i] = new PawnOppositionTactic(scheduler, colour);
    }

    this.sliders = new AssassinSquare[len1];
    for (int i = 0; i < this.sliders.length; i++) {
      this.sliders[i] = new AssassinSquare(scheduler, colour);
    }

    this.slideTable = new SlideTable(scheduler, colour);

    this.maskTable = new MaskTable(scheduler, colour);

    this.attackTable = new AttackTable(scheduler, colour);

    this.knightMoves = new OfficerFateAction[7];
    for (int i = 0; i < this.knightMoves.length; i++) {
      this.knightMoves[i] = new OfficerFateAction(scheduler, colour);
    }

    this.pawnSteps = new FinalSquareAction[15];
    for (int i = 0; i < this.pawnSteps.length; i++) {
      this.pawnSteps[i] = new FinalSquareAction(scheduler, colour);
    }

    // The size shrinks as pieceCounts[colour][6] grows; for example, 3 gives 5 slots.
    this.castleMoves = new PromotionMove[8 - p.pieceCounts[colour][6]];
    for (int i = 0; i < this.castleMoves.length; i++) {
      this.castleMoves[i] = new PromotionMove(scheduler, colour);
    }

    this.promotions = new OfficerTrappedAction[4];
    for (int i = 0; i < this.promotions.length; i++) {
      this.promotions[i] = new OfficerTrappedAction(scheduler, colour);
    }

    this.enPassantMoves = new EnPassantMove[10];
    for (int i = 0; i < this.enPassantMoves.length; i++) {
      this.enPassantMoves[i] = new EnPassantMove(scheduler, colour);
    }

    this.checkMoves = new DistanceTablesAction[16];
    for (int i = 0; i < this.checkMoves.length; i++) {
      this.checkMoves[i] = new DistanceTablesAction(scheduler, colour);
    }
  }

  /**
   * Clears only the state object's entries. The pool counters keep their values.
   */
  public final void clearAll() {
    this.state.entries.clear();
  }

  public final PawnMatching getState() {
    return this.state;
  }

  public final PromotionVariant getPieceState() {
    return this.pieceState;
  }

  public final SlideTable getSlideTable() {
    return this.slideTable;
  }

  public final AttackTable getAttackTable() {
    return this.attackTable;
  }

  public final MaskTable getMaskTable() {
    return this.maskTable;
  }

  /**
   * The first call after construction returns index 0, because the counter starts at -1.
   */
  public final PcpAssignFixed nextPawnMove() {
    return this.pawnMoves[++this.moveCounts[2]];
  }

  /**
   * Holds only two objects, so at most two can be out at once.
   */
  public final CastleMove nextCastleMove() {
    return this.kingMoves[++this.moveCounts[3]];
  }

  public final Assassin nextBishopMove() {
    return this.bishopMoves[++this.moveCounts[4]];
  }

  public final PcpAssignVSP nextRookMove() {
    return this.rookMoves[++this.moveCounts[5]];
  }

  public final PawnCaptureTactic nextQueenMove() {
    return this.queenMoves[++this.moveCounts[7]];
  }

  /**
   * This pool's counter is index 6, while nextQueenMove uses index 7.
   */
  public final PawnOppositionTactic nextKingMove() {
    return this.slideMoves[++this.moveCounts[6]];
  }

  public final AssassinSquare nextSlideMove() {
    return this.sliders[++this.moveCounts[8]];
  }

  public final OfficerFateAction nextKnightMove() {
    return this.knightMoves[++this.moveCounts[12]];
  }

  public final OfficerTrappedAction nextPromotion() {
    return this.promotions[++this.moveCounts[15]];
  }

  public final FinalSquareAction nextPawnStep() {
    return this.pawnSteps[++this.moveCounts[13]];
  }

  public final PromotionMove nextCastleStep() {
    return this.castleMoves[++this.moveCounts[14]];
  }

  public final EnPassantMove nextEnPassant() {
    return this.enPassantMoves[++this.moveCounts[19]];
  }

  public final DistanceTablesAction nextCheckMove() {
    return this.checkMoves[++this.moveCounts[20]];
  }

  /**
   * type is the counter index of a pool, for example 2 for nextPawnMove. Releasing more than was
   * taken drops the counter below -1, and the next take then indexes a negative slot and throws.
   */
  public final void releaseSlot(int type) {
    --this.moveCounts[type];
  }
}
