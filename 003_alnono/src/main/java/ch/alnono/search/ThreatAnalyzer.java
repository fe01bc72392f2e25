/*
 * Works per side on the route lists of the shared Position, in three passes. markPins walks each
 * route backwards from its last square to find a node where the route bends off one line. It then
 * checks whether any route of either side can reach the segment from that node to the route's
 * second-to-last square. If so, it files one landmark request per found route into the analysis
 * frame. checkedSides and pieceGrid persist between calls, so reset must run before a new position
 * is analysed.
 */
package ch.alnono.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.analysis.frame.AnalysisFrameHolder;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.baseline.collision.search.RouteNode;

/**
 * Finds routes whose last steps run along one line and can be crossed by the
 * route of another piece, and requests the remaining squares of those routes
 * as landmarks.
 */
public final class ThreatAnalyzer {
  private final Position board;

  private final AnalysisFrameHolder analysis;

  /**
   * Bit 0 or bit 1 is set once markPins has examined that side; only reset clears it.
   */
  private int checkedSides;

  /**
   * For each side and each of its 16 route slots, this holds the node chosen by the backward walk,
   * or null; the second and third passes read it.
   */
  private final SppNode[][] pieceGrid;

  public ThreatAnalyzer(Position positionState,
                        AnalysisFrameHolder attackLines) {
    board = positionState;
    analysis = attackLines;
    pieceGrid = new SppNode[2][16];
  }

  /**
   * Must run before markPins on a new position; it clears both side bits and every recorded node.
   */
  public final void reset() {
    checkedSides = 0;

    for (int i = 0; i <= 15; i++) {
      pieceGrid[0][i] = null;
      pieceGrid[1][i] = null;
    }
  }

  /**
   * Returns true when at least one side reached the request pass. A side is only examined when its
   * count in the Position is 0 and it has not been examined since the last reset.
   */
  public final boolean markPins() {
    boolean marked = false;

    for (int sideIndex = 0; sideIndex <= 1; sideIndex++) {
      if ((checkedSides & 1 << sideIndex) != 0) {
        continue;
      }

      boolean hasCircuits = false;

      if (board.counts[sideIndex] != 0) {
        continue;
      }

      int enemySide = BoardConstants.opponentSide[sideIndex];
      int ecount = board.counts[enemySide];

      checkedSides = checkedSides |= 1 << sideIndex;

      // First pass: look for a qualifying node on each of this side's 16 routes.
      for (int index = 0; index <= 15; index++) {
        RouteNode rail = board.squares[sideIndex][index];
        Node head = rail.firstNode();
        // A route with a single node has no step to walk.
        if (head == rail.lastNode()) {
          continue;
        }

        if (((SppNode) rail.lastNode().value).promotion == 2) {
          continue;
        }

        // These three skips only apply to a route of exactly two nodes, since head differs from
        // the last node and has no second successor.
        if (index == 2 && rail.squareIndex() == 30 &&
            head.getNext().getNext() == null) {
          continue;
        }
        if (index == 3 && rail.squareIndex() == 31 &&
            head.getNext().getNext() == null) {
          continue;
        }
        if (index == 0 && rail.squareIndex() != 0 &&
            head.getNext().getNext() == null) {
          continue;
        }

        int xpiece = Symbol.lengthsB[rail.squareIndex()];

        if (xpiece == 6 ||
            xpiece == 5) {
          continue;
        }

        int xpsq = rail.opposingIndex();

        // A route facing an enemy route is kept only if that enemy route faces nothing and its
        // last xIndex points back at this slot. The enemy route must also be code 6 whenever the
        // enemy count is above 1.
        if (xpsq >= 0) {
          RouteNode erail = board.squares[enemySide][xpsq];
          if (erail.opposingIndex() >= 0 ||
              ((SppNode) erail.lastNode().value).xIndex != index) {
            continue;
          }

          if (Symbol.lengthsB[erail.squareIndex()]
              != 6 && ecount > 1) {
            continue;
          }
        }

        // p0 is the square the walk last came from, prevOffset the square difference of the
        // previous step, and opos the 1-based step number.
        int p0 = ((SppNode) rail.lastNode().value).variant;
        int prevOffset = 0;
        int opos = 1;
        Node n = rail.lastNode().getPrev();

        boolean emptySq = false;
        boolean crossStep = false;
        boolean sqPinned = false;
        int piecePos = 0;

        // Walk the route backwards from its last square
        while (n != null && ((SppNode) n.value).lowerBound <= 1 &&
               (((SppNode) n.value).flags & 2) == 0) {
          // The walk stops at the first node with lowerBound above 1 or with flag 2 set. emptySq
          // stays true once any visited node has no cooking state.
          emptySq |= ((SppNode) n.value).cookingState == null;

          SppNode axisPiece = (SppNode) n.value;

          int offset = 0;

          piecePos = axisPiece.variant;

          int diff = p0 - piecePos;
          // Each step must lie on a diagonal or straight line from RayAttacks; a step on neither
          // throws. offset is 7 for a diagonal step and 8 for a straight one.
          if ((RayAttacks.diagonalLines[piecePos] &
               1L << p0)
              != 0L) {
            offset = 7;
          } else if ((RayAttacks.straightLines[piecePos] &
                      1L << p0)
                     != 0L) {
            offset = 8;
          } else {
            throw new IllegalStateException();
          }

          // The first step only records whether it was straight.
          if (opos == 1) {
            crossStep = offset == 8;
          } else {
            // A later step stays on the same line when both differences fall in the same
            // divisibility class of offset; for example, diffs 8 then 16 with offset 8 both divide
            // evenly. From step 3 on, or when the straightness matches step 1, a change of sign
            // means the walk turned back, which ends it.
            if (((prevOffset % offset == 0) ==
                 (diff % offset == 0))
                && (opos > 2 ||
                    (crossStep ==
                     (offset == 8)))) {
              if ((prevOffset > 0) != (diff > 0)) {
                break;
              }
            } else if (axisPiece.lowerBound == 1 && opos == 2) {
              sqPinned = true;
            } else {
              break;
            }

            boolean valid = true;

            // A node at the start of the route is valid. Any other node needs an xIndex naming a
            // one-node enemy route, which must be code 6 whenever the enemy count is above 1.
            if (n.getPrev() == null) {
            } else if (axisPiece.xIndex >= 0) {
              RouteNode xrail =
                  board.squares[enemySide][axisPiece.xIndex];

              if (xrail.firstNode() != xrail.lastNode() ||
                  ecount > 1 &&
                  Symbol.lengthsB[xrail.squareIndex()] !=
                  6) {
                valid = false;
              }
            } else {
              valid = false;
            }

            // Later qualifying nodes overwrite earlier ones, so the slot keeps the qualifying node
            // farthest back from the route's end.
            if (valid && emptySq && sqPinned) {
              pieceGrid[sideIndex][index] = axisPiece;
              hasCircuits = true;
            }

            // After an empty node has been seen, the first node that has a cooking state ends the
            // walk.
            if (emptySq &&
                ((SppNode) n.value).cookingState != null) {
              break;
            }
          }

          // A promotion-2 node is the last one the walk visits.
          if (axisPiece.promotion == 2) {
            break;
          }

          opos++;
          p0 = piecePos;
          n = n.getPrev();
          prevOffset = diff;
        }
      }

      // Second pass: for each recorded node, test whether any other route of either side can reach
      // the segment.
      if (hasCircuits) {
        boolean opInLines = false;

        scanCircuits:
        for (int j = 0; j <= 15; j++) {
          SppNode axisPiece = pieceGrid[sideIndex][j];
          if (axisPiece == null) {
            continue;
          }

          RouteNode rail = board.squares[sideIndex][j];
          int p0 = axisPiece.variant;
          // p2 is the route's second-to-last square. Recording starts only from step 2 of the
          // walk, so the recorded node is never that second-to-last node.
          int p2 =
              ((SppNode) rail.lastNode().getPrev().value)
                  .variant;

          // blocked covers p0, p2 and the ray squares between them from SlidingPaths.rayMasks.
          long blocked = 1L << p0 | SlidingPaths.rayMasks[p0][p2] |
                         1L << p2;

          boolean isBishopAxis =
              (RayAttacks.straightLines[p0] & 1L << p2) !=
              0L;

          for (int eside = 0; eside <= 1; eside++)
            for (int index2 = 0; index2 <= 15; index2++) {
              // The route's own slot and slots 6 and 7 are never tested. Slot 0 is tested only
              // when p0 and p2 are aligned in Squares.alignedMasks.
              if (eside == sideIndex && index2 == j ||
                  index2 == 6 ||
                  index2 == 7) {
                continue;
              }

              if (index2 == 0 &&
                  (Squares.alignedMasks[p0] & 1L << p2) ==
                  0L) {
                continue;
              }

              int xpiece =
                  Symbol.lengthsB[board.squares[eside][index2].squareIndex()];
              if (xpiece == 6 ||
                  xpiece == 5) {
                continue;
              }

              // Code 4 routes are tested only when isBishopAxis is false, and code 3 routes only
              // when it is true.
              if (xpiece == 4
                  && isBishopAxis) {
                continue;
              }
              if (xpiece == 3
                  && !isBishopAxis) {
                continue;
              }

              AttackPosition posData =
                  board.generators[eside].analyses[xpiece];

              rail = board.squares[eside][index2];

              // Slots below 8 start at firstNode; the others start at the route's head field.
              Node head =
                  index2 < 8 ? rail.firstNode() : rail.head;

              for (Node next = head;
                   next.getNext() != null; next = next.getNext()) {
                int v1 = ((SppNode) next.value).variant;
                int v2 = ((SppNode) next.getNext().value)
                    .variant;

                // A lowerBound-1 step counts when the precomputed move for it in the piece's
                // AttackPosition covers every blocked square. The final step of a route is never
                // tested this way.
                if (((SppNode) next.value).lowerBound == 1) {
                  if (next.getNext().getNext() != null) {
                    SquarePair data = posData.pieceMoves[v1][v2];
                    if (data != null) {
                      if ((data.bothMask &
                           blocked) == blocked) {
                        opInLines = true;
                        break scanCircuits;
                      }
                    }
                  }
                } else {
                  // attacks is true when either end of the step is p0 or p2.
                  boolean attacks = v1 == p0 || v1 == p2 ||
                                    v2 == p0 || v2 == p2;

                  if (((SppNode) next.value).lowerBound == 2) {
                    if (xpiece == 1) {
                      if (attacks) {
                        opInLines = true;
                        break scanCircuits;
                      }
                    } else if (xpiece == 3) {
                      int r1 = Squares.rankOf[v1];
                      int r2 = Squares.rankOf[v2];
                      int f1 = Squares.fileOf[v1];
                      int f2 = Squares.fileOf[v2];

                      SquarePair data;

                      data =
                          posData.pieceMoves[v1][Squares.squareAt[f1][r2]];
                      if (data != null) {
                        if ((data.bothMask &
                             blocked) == blocked) {
                          opInLines = true;
                          break scanCircuits;
                        }
                      }

                      data =
                          posData.pieceMoves[Squares.squareAt[f1][r2]][v2];
                      if (data != null) {
                        if ((data.bothMask &
                             blocked) == blocked) {
                          opInLines = true;
                          break scanCircuits;
                        }
                      }

                      data =
                          posData.pieceMoves[v1][Squares.squareAt[f2][r1]];
                      if (data != null) {
                        if ((data.bothMask &
                             blocked) == blocked) {
                          opInLines = true;
                          break scanCircuits;
                        }
                      }

                      data =
                          posData.pieceMoves[Squares.squareAt[f2][r1]][v2];
                      if (data != null) {
                        if ((data.bothMask &
                             blocked) == blocked) {
                          opInLines = true;
                          break scanCircuits;
                        }
                      }
                    } else if (xpiece == 2 || xpiece == 4) {
                      // For codes 2 and 4, a lowerBound-2 step also counts when
                      // ThreatPatterns.onLine links either end of the step with p0 and p2 in
                      // either order.
                      if (attacks
                          || ThreatPatterns.onLine[v1][p0][p2]
                          || ThreatPatterns.onLine[v1][p2][p0]
                          || ThreatPatterns.onLine[v2][p0][p2]
                          || ThreatPatterns.onLine[v2][p2][p0]) {
                        opInLines = true;
                        break scanCircuits;
                      }
                    }
                  } else if (xpiece == 1) {
                    break scanCircuits;
                  } else if (xpiece == 2) {
                    opInLines = true;
                    break scanCircuits;
                  } else if (xpiece == 3) {
                    if (Squares.rankOf[v1] ==
                        Squares.rankOf[p0] ||
                        Squares.rankOf[v1] ==
                        Squares.rankOf[p2] ||
                        Squares.rankOf[v2] ==
                        Squares.rankOf[p0] ||
                        Squares.rankOf[v2] ==
                        Squares.rankOf[p2]) {
                      opInLines = true;
                      break scanCircuits;
                    }

                    if (Squares.fileOf[v1] ==
                        Squares.fileOf[p0] ||
                        Squares.fileOf[v1] ==
                        Squares.fileOf[p2] ||
                        Squares.fileOf[v2] ==
                        Squares.fileOf[p0] ||
                        Squares.fileOf[v2] ==
                        Squares.fileOf[p2]) {
                      opInLines = true;
                      break scanCircuits;
                    }
                  } else if (xpiece == 4) {
                    if (attacks) {
                      opInLines = true;
                      break scanCircuits;
                    }

                    if ((RayAttacks.diagonalLines[v1] &
                         1L << p0) != 0L
                        ||
                        (RayAttacks.diagonalLines[v1] &
                         1L << p2) != 0L
                        ||
                        (RayAttacks.diagonalLines[v2] &
                         1L << p0) != 0L
                        ||
                        (RayAttacks.diagonalLines[v2] &
                         1L << p2) != 0L) {
                      opInLines = true;
                      break scanCircuits;
                    }
                  }
                }
              }
            }
        }

        // Third pass: one request per recorded slot, with file set to the side and rank set to the
        // slot.
        if (opInLines) {
          marked = true;

          for (int j = 0; j <= 15; j++) {
            SppNode axisPiece = pieceGrid[sideIndex][j];
            if (axisPiece == null) {
              continue;
            }

            RouteNode rail = board.squares[sideIndex][j];

            // When the recorded node has no cooking state, ProtectionPattern.findSppOnPath
            // supplies one from the route.
            PssNode lastSpp = axisPiece.cookingState != null
                              ? axisPiece.cookingState :
                              ProtectionPattern
                              .findSppOnPath(rail, axisPiece,
                                             board.info);

            AdditionalLandmarkSquareRequest path =
                analysis.frame.linkSquares();
            path.file = sideIndex;
            path.rank = j;
            path.offsetPss = lastSpp;

            // Skip ahead to the node that carries the found state
            Node next;
            // This loop has no end check, so lastSpp must be non-null and carried by some node of
            // the route.
            for (next = rail.firstNode();
                 ((SppNode) next.value).cookingState
                 == null ||
                 ((SppNode) next.value).cookingState !=
                 lastSpp;
                 next = next.getNext()) {
            }

            // From that node on, every node without a cooking state adds its square to the request
            // in route order; the matched node itself is not added.
            while (next != null) {
              if (((SppNode) next.value).cookingState ==
                  null) {
                path.squares
                    .add(((SppNode) next.value).variant);
              }

              next = next.getNext();
            }
          }

          marked = true;
        }
      }
    }

    return marked;
  }
}
