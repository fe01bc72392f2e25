/*
 * Decides, for a Position and a BaselineCollisionIndex, whether a proposed piece leaves a king
 * node unthreatened (isSafe), and searches for a node pair that contradicts a king's route
 * (generateMoves), writing any find into a CheckProtectionPreRequest. Both public methods
 * recompute the material field from the two side counts before any other step, and generateMoves
 * reads it in its in-edge test. generateMoves walks each side's king list, scans the opposing
 * lists for candidates on a clear straight or diagonal line, and confirms a hit through
 * isAttackedBy, which relies on isLegalAfter, isUnsafeFor, attacksEachOther and isDiscovered.
 * computeRange turns a node's edges into the KingInterval that these timing tests compare against.
 */
package ch.alnono.protection.plan;

import ch.alnono.chess.moves.StateFlags;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.MoveTable;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.flow.graph.InEdge;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.search.Position;
import ch.alnono.baseline.collision.search.BaselineCollisionIndex;
import ch.alnono.baseline.collision.search.RouteNode;

/**
 * A generator of move proposals.
 */
public final class MoveGenerator {
  /**
   * Filter used when a king node has neither a forward nor a backward edge; being static, it is
   * shared by every instance, so no path may alter it.
   */
  private static final BitSet256 defaultTarget = BitSet256.createEmpty();
  private final Position position;
  /**
   * Material mask from AttackLookup.materialMask over both side counts; each public method
   * recomputes it first, so it reflects the counts at the latest call, and concurrent calls on one
   * instance would overwrite each other's value.
   */
  private int material;
  /**
   * Source of firstColorSet and secondColorSet, the index sets that the requiredBack and causeHelp
   * tests consult.
   */
  private final BaselineCollisionIndex attacks;

  /**
   * Keeps both references as given, so later changes to the Position are seen by each call.
   */
  public MoveGenerator(final Position position, final BaselineCollisionIndex attacks) {
    this.position = position;
    this.attacks = attacks;
  }

  /**
   * Verifies whether the piece of the proposal leaves the king unattacked.
   * @param proposition the check protection proposal to evaluate.
   * @return {@code true} when the proposed piece does not endanger the king, {@code false} otherwise.
   */
  public final boolean isSafe(final CheckProtectionAddition proposition) {
    material = AttackLookup.materialMask(position.counts[0], position.counts[1]);
    // Slot 0 is the king slot, the same slot generateMoves reads from position.squares; the
    // proposal's own cage, piece and square locate the other node.
    final SppNode king = ProtectionPattern.findSpp(
      proposition.request.kingColor, 0, proposition.request.kingPss, position
    );
    final SppNode stake = ProtectionPattern.findSpp(
      proposition.cage, proposition.piece, proposition.position, position
    );
    // The king's window comes from its own edges; the proposal counts as endangering when its node
    // and the king's edges reach each other, or its edge timing falls outside that window.
    final KingInterval locus = computeRange(king);
    return !isUnsafeFor(king, stake, locus);
  }

  /**
   * Verifies if exists a move able to contradict the flow of the king.
   * @param retort the object that stores the move information (in case of positive result)
   * @param binding the squares whose pieces are not examined.
   * @return 1 when a move was stored in {@code retort}, -1 when the move table marks a checking
   *    piece as able to reach the king's square, 0 otherwise.
   */
  public final int generateMoves(final CheckProtectionPreRequest retort, final long binding) {
    // Reset so that a return of 0 or -1 leaves type at 0; the other retort fields are written only
    // on the paths that return 1.
    retort.type = 0;
    material = AttackLookup.materialMask(position.counts[0], position.counts[1]);
    // Men counts indexed by a node's level; a count above 1 is what notSingleCs and
    // enemyNoSingleCs test.
    final int[] enemyTypeCountCs = position.counts;
    // SCAN FOR EVERY KING.
    for (int i = 0; i <= 1; i++) {
      final RouteNode topKingZero = position.squares[i][0];
      final Node u0 = topKingZero.head();
      // A KING STANDING STILL WITH 2 FIGHTING MEN OR MORE IS SKIPPED.
      if (u0.getNext() == null && enemyTypeCountCs[i] >= 2) {
        continue;
      }
      for (Node u = u0; u != null; u = u.getNext()) {
        // A node's variant is its square index; squares set in binding are left out of both the
        // candidate scan and the castling test below.
        if ((binding & (1L << ((SppNode) u.value).variant)) != 0) {
          continue;
        }
        // Only king nodes whose iffMax reaches this threshold enter the candidate scan;
        // candidates, and the nodes isAttackedBy meets, are filtered by the same value.
        if (((SppNode) u.value).iffMax >= 2147483547) {
          final SppNode other = (SppNode) u.value;
          final int v1 = other.level;
          final int v0 = other.variant;
          // Candidates come from the side opposite the king node's own level, taken from the node
          // rather than from i.
          final int enemyLevel = BoardConstants.opposite[v1];
          final boolean notSingleCs =
            enemyTypeCountCs[v1] > 1;
          final boolean enemyNoSingleCs =
            enemyTypeCountCs[BoardConstants.opposite[v1]] > 1;
          // FIND THE KING STAY RANGE.
          final KingInterval kingLegalHalfMoves = computeRange(other);
          final BitSet256 filter; // Final filter to apply, null disables it.
          // Filter choice: with both edges, the intersection of forward candidates and backward
          // blocked; forward only, the forward candidates unless the king's side has several men,
          // where null turns the causeQ test off; backward only, backward blocked; neither, the
          // empty default.
          if (other.forwardEdges.index != -1) {
            final BitSet256 filt0 = other.forwardEdges.candidates;
            if (other.backwardEdges.index != -1) {
              filter = BitSet256.intersect(filt0, other.backwardEdges.blocked);
            } else {
              if (notSingleCs) {
                filter = null;
              } else {
                filter = filt0;
              }
            }
          } else if (other.backwardEdges.index != -1) {
            filter = other.backwardEdges.blocked;
          } else {
            // The king stays put.
            if (enemyTypeCountCs[v1] >= 2) {
              throw new IllegalStateException("Should have not called this method with king staying put and more than 2 fm");
            }
            filter = defaultTarget;
          }
          // SCAN FOR EVERY PIECE IN THE ENEMY PIECE LISTS.
          for (int tegerS = 1; tegerS <= 15; tegerS++) {
            final RouteNode route = position.squares[enemyLevel][tegerS];
            final Node ui = route.head();
            // Piece class of slot tegerS, compared against 2, 3 and 4 below: class 3 goes with
            // straight lines, class 4 with diagonals, and class 2 with both.
            int highestPieceCs = Symbol.lengthsA[tegerS];
            for (Node u1 = ui; u1 != null; u1 = u1.getNext()) {
              final SppNode candidate = (SppNode) u1.value;
              // Candidates below the threshold are skipped; one with no backward edge is kept only
              // when its route state is negative and its square is free in the target occupancy.
              if (candidate.iffMax < 2147483547) {
                continue;
              }
              if (candidate.backwardEdges.index == -1 && route.state() >= 0) {
                continue;
              }
              if (candidate.backwardEdges.index == -1
                  && route.state() < 0
                  && (position.config.target.occupied & (1L << candidate.variant)) != 0) {
                continue;
              }
              // The replacement class from lengthsB stays in highestPieceCs for the rest of this
              // route's list, since the variable is declared once per route.
              if (candidate.promotion == 2) {
                // A promoted piece moves as its promotion type.
                final int pawnS = route.kind();
                highestPieceCs = Symbol.lengthsB[pawnS];
              }
              // v0 is the king node's square; these bits say whether the candidate stands on one
              // of its straight or diagonal lines.
              final boolean attackerStraight =
                (RayAttacks.straightLines[v0] & (1L << candidate.variant)) != 0;
              final boolean attackerDiag =
                (RayAttacks.diagonalLines[v0] & (1L << candidate.variant)) != 0;
              if ((attackerStraight
                  && (highestPieceCs == 3 || highestPieceCs == 2))
                    || (attackerDiag
                      && (highestPieceCs == 4 || highestPieceCs == 2))) {
                // The squares between king and candidate must hold no obstacle, so a blocked line
                // never yields a proposal.
                if ((SlidingPaths.rayMasks[v0][candidate.variant]
                      & position.config.obstacles) == 0) {
                  // requiredBack holds when the king's side has a single man, the candidate's
                  // backward index lies in firstColorSet, and the king's forward or backward
                  // candidate set contains that index.
                  final boolean requiredBack =
                    !notSingleCs
                      && candidate.backwardEdges.index != -1
                      && attacks.firstColorSet.get(candidate.backwardEdges.index)
                      && ((other.forwardEdges.index != -1
                            && other.forwardEdges.candidates.get(
                              candidate.backwardEdges.index))
                          || (other.backwardEdges.index != -1
                              && other.backwardEdges.candidates.get(
                                candidate.backwardEdges.index)));
                  // causeHelp is tested only when requiredBack failed and both sides have a single
                  // man; the candidate's forward index must lie in secondColorSet, and its forward
                  // candidates must contain the king's forward index.
                  final boolean causeHelp =
                    !requiredBack
                      && !notSingleCs
                      && !enemyNoSingleCs
                      && candidate.forwardEdges.index != -1
                      && attacks.secondColorSet.get(
                        candidate.forwardEdges.index)
                      && other.forwardEdges.index != -1
                      && candidate.forwardEdges.candidates.get(
                        other.forwardEdges.index);
                  boolean causeQ = false;
                  // causeQ first asks whether the candidate's backward index passes the filter;
                  // failing that, a forward index in the filter counts only if one of the king's
                  // in-edges fits.
                  if (!causeHelp && filter != null) {
                    if (candidate.backwardEdges.index != -1
                        && filter.get(candidate.backwardEdges.index)) {
                      causeQ = true;
                    } else if (filter.get(candidate.forwardEdges.index)
                        && other.backwardEdges.index != -1) {
                      // Look for an in-edge of the king that the candidate's route can use.
                      for (Node b1 = other.backwardEdges.getInEdgePool().head; b1 != null; b1 = b1.getNext()) {
                        final InEdge edge = (InEdge) b1.value;
                        // An in-edge fits when it has a positive count, shares a bit with the
                        // material mask, and its source reaches the candidate's forward index; a
                        // count of 2 or more suffices, while a count of exactly 1 also needs the
                        // source to be neither the candidate's forward vertex nor that vertex's
                        // edges.
                        if (edge.count > 0
                            && (edge.materialMask & material) != 0
                            && edge.source.reach.get(candidate.forwardEdges.index)) {
                          if (edge.count != 1) {
                            causeQ = true;
                            break;
                          }
                          if (edge.source != candidate.forwardEdges
                              && edge.source.edges != candidate.forwardEdges) {
                            causeQ = true;
                            break;
                          }
                        }
                      }
                    }
                  }
                  final boolean qCauseCollisionSamPre;
                  if (!causeQ) {
                    final int firstContactHalfMoveFm;
                    // FmE is the candidate's forward level, or enemyLevel when it has no forward
                    // edge.
                    final int firstContactHalfMoveFmE =
                      candidate.forwardEdges.index == -1
                        ? enemyLevel
                        : candidate.forwardEdges.level;
                    // Fm is the backward edge count; with no backward edge it becomes the forward
                    // edge count plus 2 (or enemyLevel) when the side opposite the king's level
                    // has two or more men, and Integer.MAX_VALUE otherwise, so that only the FmE
                    // bound decides.
                    if (candidate.backwardEdges.index == -1) {
                      if (position.counts[BoardConstants.opposite[v1]] >= 2) {
                        firstContactHalfMoveFm =
                          (candidate.forwardEdges.index == -1)
                            ? enemyLevel
                            : (candidate.forwardEdges.edgeCount + 2);
                      } else {
                        firstContactHalfMoveFm = Integer.MAX_VALUE;
                      }
                    } else {
                      firstContactHalfMoveFm =
                        candidate.backwardEdges.edgeCount;
                    }
                    final boolean kingStaysWithin;

                    // All three branches evaluate the same test, Fm above arrivalLatest and FmE
                    // below departureEarliestAdj; for example, with arrivalLatest 3 and
                    // departureEarliestAdj 7, Fm 5 and FmE 4 give true, while FmE 7 gives false.
                    if (kingLegalHalfMoves.arrivalLatestHalfMove
                        < kingLegalHalfMoves.departureEarliestHalfMoveAdj) {
                      kingStaysWithin =
                        (firstContactHalfMoveFm
                              > kingLegalHalfMoves.arrivalLatestHalfMove)
                          && (firstContactHalfMoveFmE
                            < kingLegalHalfMoves.departureEarliestHalfMoveAdj);
                    } else {
                      if (kingLegalHalfMoves.arrivalLatestHalfMove
                          == kingLegalHalfMoves.departureEarliestHalfMoveAdj) {
                        kingStaysWithin =
                          (firstContactHalfMoveFm
                                > kingLegalHalfMoves.arrivalLatestHalfMove)
                            && (firstContactHalfMoveFmE
                              < kingLegalHalfMoves.departureEarliestHalfMoveAdj);
                      } else {
                        kingStaysWithin = (firstContactHalfMoveFmE
                          <
                          kingLegalHalfMoves
                            .departureEarliestHalfMoveAdj
                                && kingLegalHalfMoves.arrivalLatestHalfMove
                                  < firstContactHalfMoveFm);
                      }
                    }
                    qCauseCollisionSamPre =
                      kingStaysWithin;
                  } else {
                    qCauseCollisionSamPre = false;
                  }
                  final boolean qProvokeCauseKingPawnPawnCollision;
                  // The two-node collision test runs only when the window test failed and the
                  // route state is negative.
                  if (!qCauseCollisionSamPre && route.state() < 0) {
                    final int variant = other.variant;
                    final int pieceType =
                      Symbol.lengthsA[candidate.typeIndex];
                    // It applies only when the candidate's own side has no men and the candidate's
                    // slot class is 2, 3 or 4.
                    final boolean isKingConfined =
                      enemyTypeCountCs[candidate.level] == 0
                        && (pieceType == 2
                          || pieceType == 3
                          || pieceType == 4);
                    if (isKingConfined) {
                      // Here the candidate is the first of exactly two nodes in its list, and it
                      // must carry lowerBound 1 with flag bit 2 clear.
                      if (u1.getPrev() == null
                        && (u1.getNext() != null)
                        && (u1.getNext().getNext() == null)) {
                        if ((candidate.lowerBound == 1)
                          && ((candidate.flags & 2) == 0)) {
                          final boolean causesCollision;
                          final int variant1 = candidate.variant;
                          final int variant2 = ((SppNode) u1.getNext().value).variant;
                          // A collision needs two distinct squares, where the second either equals
                          // the king square, or neighbours it while the king square lies in
                          // rayMasks of the pair.
                          if ((variant1 != variant2)
                            && ((
                              variant2 == variant
                                || ((Squares.neighbours[variant2] & (1L << variant)) != 0L
                                && (SlidingPaths.rayMasks[variant1][variant2]
                                      & (1L << variant))
                                  != 0L))
                            )) {
                            /* Collision between the 2 SPA destination is found.*/
                            causesCollision = true;
                          } else {
                            causesCollision = false;
                          }
                          qProvokeCauseKingPawnPawnCollision =
                            causesCollision;
                        } else {
                          qProvokeCauseKingPawnPawnCollision =
                            false;
                        }
                      } else if (
                        (u1.getNext() == null)
                          && (u1.getPrev() != null
                            && (u1.getPrev().getPrev() == null)
                            && ((((SppNode) u1.getPrev().value).lowerBound == 1)
                              && (((((SppNode) u1.getPrev().value).flags & 2) == 0))))) {
                        final boolean causesCollision;
                        final int variant1 = ((SppNode) u1.getPrev().value).variant;
                        final int variant2 = candidate.variant;
                        if ((variant1 != variant2)
                          && ((variant2 == variant
                            || ((Squares.neighbours[variant2] & (1L << variant)) != 0
                            && (SlidingPaths
                                .rayMasks[variant1][variant2] & (1L << variant))
                              != 0L))
                          )) {
                          /* Collision between the 2 SPA destination is found.*/
                          causesCollision = true;
                        } else {
                          causesCollision = false;
                        }
                        qProvokeCauseKingPawnPawnCollision =
                          causesCollision;
                      } else {
                        qProvokeCauseKingPawnPawnCollision =
                          false;
                      }
                    } else {
                      qProvokeCauseKingPawnPawnCollision =
                        false;
                    }
                  } else {
                    qProvokeCauseKingPawnPawnCollision = false;
                  }
                  // Any one of the five reasons leads to the move-table check and, if that passes,
                  // to isAttackedBy.
                  if (causeHelp
                      || requiredBack
                      || causeQ
                      || qCauseCollisionSamPre
                      || qProvokeCauseKingPawnPawnCollision) {
                    // A true entry in the move table ends the whole search at once with -1, even
                    // when other king nodes or sides are still unscanned.
                    if (MoveTable.reachable[v0][enemyLevel][highestPieceCs][candidate.variant]) {
                      return -1;
                    }
                    // The king-to-candidate path is searched for an interposing node, with the
                    // candidate as distal, so interposers that reach the candidate or are
                    // discovered against it do not count.
                    if (!isAttackedBy(other, attackerStraight, candidate,
                              candidate.variant, kingLegalHalfMoves, 0)) {
                      retort.kingSpp = other;
                      retort.checkingSpp = candidate;
                      retort.priority = candidate.typeIndex;
                      // type 0 marks causeQ, causeHelp or requiredBack; 1 marks the window test
                      // alone; 2 marks the two-node collision alone, in that order of precedence.
                      retort.type =
                        (causeQ)
                          || (causeHelp)
                          || (requiredBack)
                          ? 0
                          : (qCauseCollisionSamPre)
                            ? 1
                            : 2;
                      retort.cage = 0;
                      return 1;
                    }
                  }
                }
              }
            }
          }
        }
        // Second test for each king node not skipped by binding, reached whether or not the
        // candidate scan ran: the node must sit on entry 2 of rowSquares for the side's row, the
        // top king route must be of kind 24, the node must be second in its list, and the castling
        // bit for side i must be set.
        if (((SppNode) u.value).variant
              == Squares.rowSquares[Layout.rowIndex[i]][2]
            && topKingZero.kind() == 24
            && u.getPrev().getPrev() == null
            && (position.config.state.castling & StateFlags.shifts[i]) != 0) {
          final int tS = i;
          // Since u is second in its list, ui is u itself, so protectedPawn0 is the node that
          // passed the test above.
          final Node ui = position.squares[tS][0].head().getNext();
          final SppNode protectedPawn0 = ((SppNode) ui.value);
          final int upS, attackerS, eatinS, originS, squareK;
          // Side-specific square indexes used by the checks that follow; side 1 takes the second
          // set.
          if (tS == 0) {
            upS = 25;
            attackerS = 18;
            eatinS = 11;
            originS = 34;
            squareK = 9;
          } else {
            upS = 30;
            attackerS = 21;
            eatinS = 12;
            originS = 37;
            squareK = 14;
          }
          final RouteNode attackerR = position.squares[tS][6];
          final int menCount = enemyTypeCountCs[tS];
          // Three cases by the initial board: attackerS and upS both occupied, attackerS empty, or
          // attackerS occupied with upS empty; each continue in this block moves on to the next
          // node of the same king list.
          if (position.config.initial.board.cells[attackerS] != 0
              && position.config.initial.board.cells[upS] != 0) {
            final RouteNode eating = position.squares[tS][11];
            // This case fails unless slot 11 is a single node with negative state, or slot 6 is a
            // two-node route ending on upS with negative state and the side has at most one man.
            if ((eating.head() != eating.tail() || eating.state() >= 0)
                && (((SppNode) attackerR.tail().value).variant != upS
                  || attackerR.head().getNext() != attackerR.tail()
                  || attackerR.state() >= 0
                  || menCount > 1)) {
              continue;
            }
            final RouteNode adj = position.squares[tS][10];
            final SppNode adjS = (SppNode) adj.tail().value;
            // The case also needs slot 10 to end on attackerS with forward candidates containing
            // the protected node's forward index, or slot 6 to be a two-node route ending on
            // attackerS with negative state and at most one man.
            if ((adjS.variant != attackerS
                  || !adjS.forwardEdges.candidates.get(
                    protectedPawn0.forwardEdges.index))
                && (((SppNode) attackerR.tail().value).variant != attackerS
                  || attackerR.head().getNext() != attackerR.tail()
                  || attackerR.state() >= 0
                  || menCount > 1)) {
              continue;
            }
          } else if (position.config.initial.board.cells[attackerS] == 0) {
            // With attackerS empty, the side must have no men, and slot 6 must be two nodes on one
            // square with negative state.
            if (menCount != 0
                || attackerR.state() >= 0
                || attackerR.head().getNext() != attackerR.tail()
                || ((SppNode) attackerR.head().value).variant
                  != ((SppNode) attackerR.tail().value).variant) {
              continue;
            }
            final RouteNode attackerV0 = position.squares[tS][2];
            final RouteNode attackerV1;
            // Slot 2 or slot 3 must end on squareK with negative state and a level of at most 2.
            if ((attackerV0.state() >= 0
                  || ((SppNode) attackerV0.tail().value).variant != squareK
                  || attackerV0.level > 2)
                && ((attackerV1 = position.squares[tS][3]).state() >= 0
                  || ((SppNode) attackerV1.tail().value).variant != squareK
                  || attackerV1.level > 2)) {
              continue;
            }
            final RouteNode attackerV2 = position.squares[tS][4];
            // Slot 4 must end outside the side's check mask, while slot 0 must end inside it and
            // hold exactly three nodes.
            if ((StateFlags.checkMasks[tS]
                  & (1L << ((SppNode) attackerV2.tail().value).variant))
                != 0) {
              continue;
            }
            final RouteNode attackerV3 = position.squares[tS][0];
            if ((StateFlags.checkMasks[tS]
                  & (1L << ((SppNode) attackerV3.tail().value).variant))
                == 0
                || attackerV3.head().getNext().getNext() != attackerV3.tail()) {
              continue;
            }
          } else {
            // With upS empty, slot 6 must again be two nodes on one square with negative state,
            // now allowing at most one man, and slot 10 must end on attackerS and reach the
            // protected node.
            if (menCount > 1
                || attackerR.state() >= 0
                || attackerR.head().getNext() != attackerR.tail()
                || ((SppNode) attackerR.head().value).variant
                  != ((SppNode) attackerR.tail().value).variant) {
              continue;
            }
            final SppNode adjS = (SppNode) position.squares[tS][10].tail().value;
            if (adjS.variant != attackerS
                || !adjS.forwardEdges.candidates.get(
                  protectedPawn0.forwardEdges.index)) {
              continue;
            }
            final RouteNode origin = position.squares[tS][12];
            final Vertex eatingBack =
              ((SppNode) position.squares[tS][11].head().value).backwardEdges;
            final SppNode originSpp = (SppNode) origin.tail().value;
            // Slot 12 must end on originS, and its forward candidates must contain either the
            // protected node's forward index or the backward index of slot 11's first node.
            if (originSpp.variant != originS) {
              continue;
            }
            if (!originSpp.forwardEdges.candidates.get(protectedPawn0.forwardEdges.index)
                && (eatingBack.index == -1
                  || !originSpp.forwardEdges.candidates.get(eatingBack.index))) {
              continue;
            }
          }
          // All three cases share this last route test: slot 9 must end on eatinS and reach the
          // protected node.
          final SppNode eater = (SppNode) position.squares[tS][9].tail().value;
          if (eater.variant != eatinS
              || !eater.forwardEdges.candidates.get(protectedPawn0.forwardEdges.index)) {
            continue;
          }
          // A squareReason0 equal to the side's shift lets isAttackedBy pass over slot 4 while the
          // matching initial-board cell is empty; type 2 or 5 picks the path end by side.
          if (isAttackedBy(protectedPawn0, false, null,
                tS == 0 ? 2 : 5,
                computeRange(protectedPawn0),
                StateFlags.shifts[tS])) {
            continue;
          }
          final SppNode c1b0 =
            (SppNode) position.squares[BoardConstants.opposite[tS]][5].tail().value;
          // Priority is 5 when the opposing slot 5 route ends inside the check mask; otherwise it
          // is the first opposing slot from 8 to 15 whose kind has class 4, ends inside the mask
          // and has negative state, and when none matches, the field keeps whatever value it
          // already had.
          if ((StateFlags.checkMasks[tS] & (1L << c1b0.variant)) == 0) {
            for (int u3C = 8; u3C <= 15; u3C++) {
              final RouteNode attackerR1 =
                    position.squares[BoardConstants
                      .opposite[tS]][u3C];
              if (Symbol.lengthsB[attackerR1.kind()] == 4
                  && (StateFlags.checkMasks[tS]
                      & (1L << ((SppNode) attackerR1.tail().value).variant))
                    != 0
                  && attackerR1.state() < 0) {
                retort.priority = u3C;
                break;
              }
            }
          } else {
            retort.priority = 5;
          }
          // cage carries the side's shift and checkingSpp is null, which sets this result apart
          // from the candidate-scan result, where cage is 0.
          retort.cage = StateFlags.shifts[tS];
          retort.type = 0;
          retort.kingSpp = protectedPawn0;
          retort.checkingSpp = null;
          return 1;
        }
      }
    } // for i
    // 0 means no king node of either side produced a proposal.
    return 0;
  }

  /**
   * Tells if a piece can attack {@code proximal} from one of the squares on its path to {@code type}.
   * @param proximal      the attacked spp.
   * @param proximalRange {@code true} for a straight line, {@code false} for a diagonal.
   * @param distal        the spp that must not be disturbed by the attacker, or {@code null}.
   * @param type          the square whose path from {@code proximal} is examined.
   * @param interval      the stay range of {@code proximal}.
   * @param squareReason0 the flag that excludes index 4 while the corner square is empty.
   * @return {@code true} if an attack is possible or {@code false} if it is not.
   */
  private boolean isAttackedBy(
      final SppNode proximal,
      final boolean proximalRange,
      final SppNode distal,
      final int type,
      final KingInterval interval,
      final int squareReason0) {
    final int proximalVariant = proximal.variant;
    final int proximalLevel = proximal.level;
    // pathSquares gives the squares on the way from proximal's square to type; each one is checked
    // first against proximal's own side, then against the other side.
    final int[] link = SlidingPaths.pathSquares[proximalVariant][type];
    for (int i = 0; i < link.length; i++) {
      final int currentVariant = link[i];
      for (int t = 1; t <= 15; t++) {
        // When squareReason0 equals the shift of proximal's level, slot 4 is examined only if
        // initial-board cell 21 (level 1) or 18 (other levels) is occupied, the same cells
        // generateMoves uses as attackerS.
        if (squareReason0 == StateFlags.shifts[proximalLevel]
          && t == 4) {
          final boolean isConflict;
          if (proximalLevel == 1) {
            isConflict = position.config.initial.board.cells[21] != 0;
          } else {
            isConflict = position.config.initial.board.cells[18] != 0;
          }
          if (!isConflict) {
            continue;
          }
        }
        final RouteNode route = position.squares[proximalLevel][t];
        final Node u1 = route.head();
        for (Node u = u1; u != null; u = u.getNext()) {
          final SppNode candidate = (SppNode) u.value;
          if (candidate.variant == currentVariant) {
            // A node on the square that is below the threshold counts at once; otherwise
            // isLegalAfter decides, with distal as the node that must stay undisturbed.
            if (candidate.iffMax < 2147483547) {
              return true;
            }
            if (isLegalAfter(proximal, interval, distal, candidate)) {
              return true;
            }
          }
        }
      }
      // The other side's lists are scanned from slot 0; slot 1 is left out, and slot 0 too when
      // the square neighbours proximal's square.
      final int boardLevel = BoardConstants.opposite[proximalLevel];
      for (int t0 = 0; t0 <= 15; t0++) {
        // FILTER OUT KING.
        if (t0 == 1) {
          continue;
        }
        if (t0 == 0
          && (Squares.neighbours[currentVariant] & (1L << proximalVariant))
                != 0L) {
          continue;
        }
        // highType may be reassigned by the promotion test further down, and the new class then
        // applies to the rest of this list.
        int highType = Symbol.lengthsA[t0];
        // Class 3 is skipped for straight lines and class 4 for diagonals, since a piece of that
        // class standing on the line would check along it, not block it.
        if ((proximalRange && highType == 3)
          || ((!proximalRange) && highType == 4)) {
          continue;
        }
        final RouteNode route = position.squares[boardLevel][t0];
        Node u = route.head();
        while (u != null) {
          final SppNode candidate = (SppNode) u.value;
          if (candidate.variant == currentVariant) {
            // A class-6 node on a diagonal is passed over when its rank plus its side's pawnStep
            // equals proximal's rank, e.g. rank 3 plus step 1 against rank 4.
            if (highType == 6
                && !proximalRange
                && ((Squares.rank[currentVariant]
                  + Layout.pawnStep[boardLevel])
                    == Squares.rank[proximalVariant])) {
              u = u.getNext();
              continue;
            }
            if (candidate.iffMax < 2147483547) {
              u.getNext();
              return true;
            }
            if (isLegalAfter(proximal, interval, distal, candidate)) {
              return true;
            }
            u = u.getNext();
            continue;
          }
          u = u.getNext();
          // A promoted piece ends the scan when its promotion type blocks the line.
          if (u != null
              && candidate.promotion == 2
              && ((highType = Symbol.lengthsB[route.kind()]) == 2
                || (proximalRange && highType == 3)
                || (!proximalRange && highType == 4))) {
            break;
          }
        }
      }
    }
    return false;
  }

  private boolean isLegalAfter(
    final SppNode king,
    final KingInterval interval,
    final SppNode bottom,
    final SppNode sppRegistered) {
    // A candidate that endangers the king disqualifies the path; otherwise it counts, unless
    // bottom is given and the two nodes reach each other or one leaves before the other arrives.
    if (isUnsafeFor(king, sppRegistered, interval)) {
      return false;
    } else {
      if (bottom == null || (
        !(attacksEachOther(sppRegistered, bottom)
          || isDiscovered(sppRegistered, bottom)))) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Tells whether the edge levels of one piece come before the edge counts of the other.
   * @param sppCheckpoint the first piece.
   * @param spp2 the second piece.
   * @return true if one of the two pieces leaves before the other one arrives.
   */
  private static boolean isDiscovered(
    final SppNode sppCheckpoint, final SppNode spp2) {
    // Each comparison reads only edges whose index is not -1: spp2's backward level against
    // sppCheckpoint's forward edge count, and sppCheckpoint's backward level against spp2's
    // forward edge count; a backward level of 3 against a forward count of 5 gives true.
    final boolean q0 = (spp2.forwardEdges.index == -1);
    final boolean q1 = (spp2.backwardEdges.index == -1);
    final boolean q2 = (sppCheckpoint.forwardEdges.index == -1);
    final boolean q3 = (sppCheckpoint.backwardEdges.index == -1);
    if (q0) {
      // With neither edge on spp2, no comparison applies and the result is false.
      if (q1) {
        return false;
      } else {
        if (!q2
          && (spp2.backwardEdges.level
            < sppCheckpoint.forwardEdges.edgeCount)) {
          return true;
        } else {
          return false;
        }
      }
    } else {
      if (q1) {
        if (!q3
          && (sppCheckpoint.backwardEdges.level
            < spp2.forwardEdges.edgeCount)) {
          return true;
        } else {
          return false;
        }
      } else {
        if (
          (!q2
            && (spp2.backwardEdges.level
              < sppCheckpoint.forwardEdges.edgeCount))
            ||
          (!q3
            && (sppCheckpoint.backwardEdges.level
            < spp2.forwardEdges.edgeCount))) {
          return true;
        } else {
          return false;
        }
      }
    }
  }

  /**
   * Tells whether a piece endangers another one.
   * @param proximal the endangered piece.
   * @param distal the attacking piece.
   * @param interval the stay range of {@code proximal}.
   * @return true if the first piece is attacked by the second one.
   */
  private boolean isUnsafeFor(
    final SppNode proximal,
    final SppNode distal,
    final KingInterval interval) {
    if (attacksEachOther(proximal, distal)) { // DIRECT THREAT.
      return true;
    } else if ((distal.backwardEdges.index != -1)
      && (distal.backwardEdges.level
        < interval.start)
        || (distal.forwardEdges.index != -1)
        && (interval.end < distal.forwardEdges.edgeCount)) {
      return true;
    }
    return false;
  }

  /**
   * Tells whether the edges of one piece reach the edges of the other one.
   */
  private static boolean attacksEachOther(final SppNode first, final SppNode second) {
    // Swapping the arguments yields the same pair of tests, so the result does not depend on
    // order; an index of -1 on either side skips that test.
    if (second.backwardEdges.index != -1
        && first.forwardEdges.index != -1
        && second.backwardEdges.candidates.get(first.forwardEdges.index)) {
      return true;
    }
    if (second.forwardEdges.index != -1
        && first.backwardEdges.index != -1
        && first.backwardEdges.candidates.get(second.forwardEdges.index)) {
      return true;
    }
    return false;
  }

  /**
   * Computes the stay range of a piece from its edges; 1000 stands for an open bound.
   */
  private KingInterval computeRange(final SppNode spp) {
    final boolean noForward = spp.forwardEdges.index == -1;
    final boolean noBackward = spp.backwardEdges.index == -1;
    final boolean several = position.counts[spp.level] > 1;
    // Arrival and departure come from the forward edge's count and level, and are 0 when there is
    // no forward edge.
    final int arrival = noForward ? 0 : spp.forwardEdges.edgeCount;
    final int departure = noForward ? 0 : spp.forwardEdges.level;
    final int start;
    final int end;
    if (noBackward) {
      // With no backward edge and several men on the side, start is the node's level when it also
      // lacks a forward edge, or its forward edge count when it has one; a single man gets 1000,
      // and end is 1000 in every such case.
      if (noForward) {
        if (several) {
          start = spp.level;
        } else {
          start = 1000;
        }
      } else if (several) {
        start = spp.forwardEdges.edgeCount;
      } else {
        start = 1000;
      }
      end = 1000;
    } else {
      // With a backward edge, both bounds are the backward count or level minus 2, but never below
      // the node's level: level 1, count 6 and backward level 9 give start 4 and end 7.
      start = Math.max(spp.level, spp.backwardEdges.edgeCount - 2);
      end = Math.max(spp.level, spp.backwardEdges.level - 2);
    }
    return new KingInterval(arrival, departure, start, end);
  }
}
