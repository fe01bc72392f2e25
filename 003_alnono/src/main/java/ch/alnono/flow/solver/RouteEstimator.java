/*
 * Adds ordering edges to a constraint graph for the steps stored in the per-side route lists of
 * grid.squares, where each route is a linked chain of Node<SppNode>. prepare() has to run first,
 * after the caller sets pathFlags: it pushes pathFlags into the MoveGenerator and builds allMasks
 * and slotIndex, which the later lookups read. cost() is the entry point and hands each selected
 * route to chainCost, bendChainCost or an inline walk; these fan out through evaluateEvent,
 * overlapCost, bundleCost and slotCost down to edgeCost, assignEdge and EdgePropagator.addEdge.
 * Helpers pass the codes -1 and -2 straight up, while other results are folded into a 0 or 1
 * "something was added" flag. segmentCost2 fills the shared PendingEntry reference (owner, node,
 * from, to), and edgeCost and assignEdge read it right after calling it, so nothing may run
 * between those two steps that calls segmentCost2 again.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.adapter.KnightAdapter;
import ch.alnono.commons.board.PositionTables;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.solver.graph.PatternTables;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.engine.flow.core.graph.edges.EdgeGroup;
import ch.alnono.engine.flow.search.Position;
import ch.alnono.baseline.collision.search.RegisterUsage;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.analysis.frame.AnalysisFrameHolder;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.solver.cache.Strategy;

/** Evaluates flow routes by checking for blocked cells and pinned pieces, then generating edges. */
public final class RouteEstimator {
  /**
   * Supplies lockedSlots for the holder-chain test in segmentCost2, and game.board.sideAt, which
   * bundleCost uses to find which side owns a square.
   */
  private final Strategy context;
  private final Position grid;
  /**
   * Built in the constructor around the same scratch list, so it and this class work on one
   * candidate queue; its evaluate* methods return MoveGenerator.emptyResult or illegalResult,
   * which are mapped to -1 and -2.
   */
  private final MoveGenerator chainBuilder;
  private final AttackLookup layout;
  private final EdgePropagator collisionChecker;
  private final AlnonoParameters parameters;
  /**
   * Indexed by square position in bundleCost: it gives the route slot tied to that square, and -1
   * means there is none. The array is stored as given, so later changes by the caller are seen
   * here.
   */
  private final int[] layerIndex;
  private final RegisterUsage cellTable;
  /**
   * Per side, one bit for the square (variant) that ends each of the 16 routes; rebuilt in each
   * prepare() call.
   */
  private final long[] layerMasks;
  /**
   * Per side, Symbol.stepB of route 0's move type; it serves as the direction index into
   * MoveTables.promoRanks, startSquares and stepSizes.
   */
  private final int[] slotIndex;
  /**
   * Union of both layerMasks entries; a step whose square bit is set here is on a square where
   * some route ends, and that triggers a bundleCost check.
   */
  private long allMasks;
  /**
   * Two-buffer candidate queue shared with chainBuilder; count and spareIndex hold the last used
   * index, and -1 means empty.
   */
  private final CandidateList scratch;
  /**
   * Caller-set graph-id mask: it is copied into chainBuilder by prepare() and ANDed into nearly
   * every flag mask passed to addEdge, so a zero value suppresses most edges.
   */
  public int pathFlags;
  private final AnalysisFrameHolder reporter;
  /**
   * Written by segmentCost2 and read right after it by edgeCost and assignEdge: owner is the node
   * whose backward edges start the edge, node is its route, from narrows the flag mask and to is
   * ORed into the addEdge tag.
   */
  private final PendingEntry reference;

  /**
   * Two-entry mask tables indexed by side; each is tested only as a whole (every bit present)
   * against grid.status.flags or a computed occupancy in portCost and canSplit.
   */
  private static final long[] pinMaskA = {
    2207646744576L, 70644695826432L
  };
  private static final long[] pinMaskB = {
    1103823372288L, 141289391652864L
  };
  private static final long[] pinMaskC = {
    565157600296960L, 18085043209502720L
  };
  private static final long[] pinMaskD = {
    282578800148480L, 36170086419005440L
  };
  private static final long[] pinMaskE = {
    144680345676153344L, 4629771061636907008L
  };

  /**
   * Sizes the per-side arrays to 2 and creates the scratch list before the MoveGenerator, because
   * the generator receives that same list and queues its candidates into it.
   */
  public RouteEstimator(
      Strategy context,
      Position grid,
      AttackLookup layout,
      EdgePropagator collisionChecker,
      AlnonoParameters parameters,
      int[] pinnedIndex,
      AnalysisFrameHolder reporter,
      RegisterUsage cellTable) {
    this.slotIndex = new int[2];
    this.context = context;
    this.grid = grid;
    this.layout = layout;
    this.collisionChecker = collisionChecker;
    this.parameters = parameters;
    this.reporter = reporter;
    this.layerIndex = pinnedIndex;
    this.cellTable = cellTable;
    this.scratch = new CandidateList();
    this.layerMasks = new long[2];
    this.chainBuilder =
        new MoveGenerator(
            grid.generators, grid, layout, reporter, this.scratch);
    this.reference = new PendingEntry();
  }

  /** Precomputes the occupancy masks and the per-side slot indices. */
  public final void prepare() {
    // Must run after pathFlags is set and before cost(); the masks are reset and ORed again, so
    // calling it twice gives the same result. Example: if side 0's route 3 ends on variant 12, bit
    // 12 (4096) is set in layerMasks[0] and therefore in allMasks.
    chainBuilder.enabledMask = pathFlags;
    for (int side = 0; side <= 1; side++) {
      layerMasks[side] = 0;
      for (int col = 0; col <= 15; col++) {
        int slot = grid.squares[side][col].lastNode().value.variant;
        layerMasks[side] |= (1L << slot);
      }
    }
    allMasks = layerMasks[0] | layerMasks[1];
    // Only route 0 of each side sets the direction used by evaluateEvent, overlapCost, bendCost2
    // and sideCost.
    slotIndex[0] = Symbol.stepB[grid.squares[0][0].moveType()];
    slotIndex[1] = Symbol.stepB[grid.squares[1][0].moveType()];
  }

  /**
   * Adds the edges for the pieces in the attacker mask; returns -1 or -2 on failure, else 1 if any
   * edge was added and 0 otherwise.
   */
  public final int cost(int attackedSlot, int attackerMask) {
    // Marks both buffers empty so the drain loop at the end sees only candidates queued during
    // this call.
    scratch.spareIndex = -1;
    scratch.count = -1;
    int cost = 0;

    // First phase: routes on the squares listed in Symbol.families3 are scored one step at a time
    // by chainCost.
    for (int square : Symbol.families3) {
      // attackerMask selects routes by bit; for example, 0x104 selects squares 2 and 8, and every
      // other square is skipped.
      if ((attackerMask & (1 << square)) == 0) continue;

      RouteNode route = grid.squares[attackedSlot][square];
      Node<SppNode> head = route.firstNode();
      // A route whose first node has no successor has no steps, so it adds nothing.
      if (head.getNext() == null) continue;

      int squareCost = chainCost(head);
      // A -1 or -2 from any route aborts the whole call with that code and drops the partial cost.
      if (squareCost == -1 || squareCost == -2) return squareCost;
      cost += squareCost;
    }

    // Second phase: squares 1 to 5 are scored in consecutive pairs by bendChainCost, which also
    // runs overlapCost between the two nodes of each pair.
    for (int square = 1; square < 6; square++) {
      if ((attackerMask & (1 << square)) == 0) continue;

      RouteNode route = grid.squares[attackedSlot][square];
      Node<SppNode> head = route.firstNode();
      if (head.getNext() == null) continue;

      int squareCost = bendChainCost(head);
      if (squareCost == -1 || squareCost == -2) return squareCost;
      cost += squareCost;
    }

    // Third phase: slots 8 to 15 are walked step by step inline; inner collects the edge results
    // of one route and is reduced to 0 or 1 when the walk ends.
    for (int kindSlot = 8; kindSlot <= 15; kindSlot++) {
      if ((attackerMask & (1 << kindSlot)) == 0) continue;

      RouteNode headNode = grid.squares[attackedSlot][kindSlot];
      Node<SppNode> head = headNode.firstNode();
      if (head.getNext() == null) continue;

      int side = head.value.level;
      int invSide = BoardConstants.opposite[side];
      Node<SppNode> square = head.getNext();
      int inner = 0;
      // The labeled block "walk" works as a jump: every failure sets result and leaves the block,
      // while a finished walk falls through to the shared result handling below; "continue"
      // re-enters the block with the next step and keeps inner.
      while (true) {
        int result;
        walk:
        {
          // A step takes the first branch unless its rank equals PositionTables.sideMask of the
          // opposite side; a null step (route exhausted) always goes to the second branch, which
          // closes the walk.
          if (square != null
              && PositionTables.sideMask[invSide] != Squares.rankOf[square.value.variant]) {
            // the first step may also reach the offset register
            if (Squares.rankOf[square.value.variant]
                    == PositionTables.bitByIndex[square.value.level]
                && square == head.getNext()) {
              // The register is the route's starting variant plus the side's startOffset, and it
              // matters only if some route ends there, as recorded in allMasks.
              int enPassantReg = head.value.variant + PositionTables.startOffset[side];
              if ((allMasks & (1L << enPassantReg)) != 0L) {
                Node<SppNode> parkedNode = square.getPrev();
                // The predecessor is passed as head and as both anchors, so bundleCost uses it for
                // its spacing checks instead of searching backwards from the step.
                int adjCost =
                    bundleCost(parkedNode, square, enPassantReg, parkedNode, parkedNode);
                if (adjCost == -1 || adjCost == -2) {
                  result = adjCost;
                  break walk;
                }
                inner += adjCost;
              }
            }

            // The final step gets no bundle check; setting square to null sends the next pass into
            // the second branch, which returns the 0 or 1 summary.
            if (square.getNext() == null) {
              square = square.getNext();
              continue;
            }

            int escapeReg = square.value.variant;
            if ((allMasks & (1L << escapeReg)) == 0L) {
              square = square.getNext();
              continue;
            }

            // A step on an occupied square adds an edge between it and its predecessor through
            // bundleCost; the walk then goes on to the next step.
            Node<SppNode> advNode = square.getPrev();
            int blockCost = bundleCost(advNode, square, escapeReg, advNode, advNode);
            if (blockCost != -1 && blockCost != -2) {
              inner += blockCost;
              square = square.getNext();
              continue;
            }
            result = blockCost;
          } else {
            while (true) {
              if (square != null) {
                // knightTable maps the step's square to a slot, and the opposite side's route in
                // that slot is the shadow; an edge is needed unless that route ends on this very
                // square with this piece index.
                int kingReg = KnightAdapter.instance.knightTable[square.value.variant];
                RouteNode shadowNode = grid.squares[invSide][kingReg];
                if (shadowNode.pieceIndex() != square.value.typeIndex
                    || shadowNode.lastNode().value.variant != square.value.variant) {
                  int edgeCost =
                      edgeCost(square.getPrev(), square, shadowNode, pathFlags, true);
                  if (edgeCost == -1 || edgeCost == -2) {
                    result = edgeCost;
                    break;
                  }
                  inner += edgeCost;
                }

                // The last step stops at the bundle check; the next pass sees null and reports the
                // summary.
                if (square.getNext() == null) {
                  square = square.getNext();
                  continue;
                }

                int piecePos = square.value.variant;
                if ((allMasks & (1L << piecePos)) != 0L) {
                  Node<SppNode> parkedNode = square.getPrev();
                  int adjCost =
                      bundleCost(parkedNode, square, piecePos, parkedNode, parkedNode);
                  if (adjCost == -1 || adjCost == -2) {
                    result = adjCost;
                    break;
                  }
                  inner += adjCost;
                }

                // The walk also stops after a step whose promotion is 2, and reports what it has
                // gathered so far.
                if (square.value.promotion != 2) {
                  square = square.getNext();
                  continue;
                }
              }
              result = inner == 0 ? 0 : 1;
              break;
            }
          }
        }

        if (result == -1 || result == -2) return result;
        cost += result;

        // Routes with a move type of 34 or more get two extra passes: a promotion cross-link and a
        // rescore starting from headNode.head.
        if (headNode.moveType() >= 34) {
          Node<SppNode> last = headNode.head;
          // Applies only when the file of the node before headNode.head matches the slot's column;
          // for example, slot 10 needs file 2.
          if (Squares.fileOf[last.getPrev().value.variant] == kindSlot - 8) {
            Node<SppNode> lowestPromo = headNode.firstNode().getNext();
            // The labeled block "search" skips steps whose targetSlot is -1. It stops with 0 at
            // the first step that has a targetSlot set, or, on reaching headNode.head, links the
            // opposite route named by its typeIndex.
            while (true) {
              int promoResult;
              search:
              {
                if (lowestPromo != last) {
                  if (lowestPromo.value.targetSlot == -1) {
                    lowestPromo = lowestPromo.getNext();
                    continue;
                  }
                } else {
                  int pattern = lowestPromo.value.typeIndex;
                  int promoSide = headNode.firstNode().value.level;
                  RouteNode targetNode = grid.squares[BoardConstants.opposite[promoSide]][pattern];
                  // In the opposite route, each step with a targetSlot names a predecessor; the
                  // first such predecessor whose square also appears on this route gets one edge
                  // with mode 1 and tag 16, and the search then ends.
                  for (Node<SppNode> demotedNode = targetNode.firstNode().getNext();
                      demotedNode != null;
                      demotedNode = demotedNode.getNext()) {
                    if (demotedNode.value.targetSlot != -1) {
                      SppNode demoted = demotedNode.getPrev().value;
                      for (Node<SppNode> entry = headNode.firstNode().getNext();
                          entry != last && entry != null;
                          entry = entry.getNext()) {
                        if (entry.value.variant == demoted.variant) {
                          promoResult =
                              collisionChecker.addEdge(
                                  demoted.backwardEdges,
                                  entry.value.forwardEdges,
                                  1,
                                  pathFlags,
                                  16,
                                  null);
                          break search;
                        }
                      }
                    }
                  }
                }
                promoResult = 0;
              }
              if (promoResult == -1 || promoResult == -2) return promoResult;
              cost += promoResult;
              break;
            }
          }

          // The attack table of the attacked side, picked by this route's global coefficient
          // index, decides the rescore: piece kind 5 uses the single-step chainCost, any other
          // kind uses the paired bendChainCost.
          AttackPosition attacker =
              grid.generators[attackedSlot].attacks[Symbol.globalCoeffIndex[headNode.moveType()]];
          int slotExit;
          if (attacker.piece.kind == 5) {
            slotExit = chainCost(last);
          } else {
            slotExit = bendChainCost(last);
          }
          if (slotExit == -1 || slotExit == -2) return slotExit;
          cost += slotExit;
        }
        break;
      }
    }

    // Drain the queued candidates, swapping the buffers each round
    while (scratch.count >= 0) {
      CandidateEntry[] tempRef = scratch.spare;
      scratch.spare = scratch.entries;
      scratch.entries = tempRef;

      scratch.spareIndex = scratch.count;
      scratch.count = -1;

      for (int cursor = 0; cursor <= scratch.spareIndex; cursor++) {
        CandidateEntry entry = scratch.spare[cursor];
        // Each candidate carries its own edge ends, its mask (offset) and its analyze choice
        // (cost); the route is found from the level and typeIndex of the candidate's next node.
        int ruleCost =
            edgeCost(
                entry.fromEdge,
                entry.toEdge,
                grid.squares[entry.next.value.level][entry.next.value.typeIndex],
                entry.offset,
                entry.cost);
        if (ruleCost == -1 || ruleCost == -2) return ruleCost;
        cost += ruleCost;
      }
    }

    // The summed results are reduced to a flag, so callers only learn whether any edge was added.
    return cost == 0 ? 0 : 1;
  }

  /**
   * Scores a route one step at a time. head stays on the first node unless its upperBound is
   * positive; in that case the loop condition moves head to the node after cursor and cursor to
   * the node after that, so the walk jumps two nodes per pass.
   */
  private int chainCost(Node<SppNode> head) {
    Node<SppNode> cursor = head.getNext();
    int cost = 0;
    for (;
        cursor != null
            && (head.value.upperBound <= 0
                || (cursor = (head = cursor.getNext()).getNext()) != null);
        cursor = cursor.getNext()) {
      // Failure codes from evaluateEvent end the walk; any other value adds to cost, which is
      // reduced to 0 or 1 at the end.
      int eventCost = evaluateEvent(cursor);
      if (eventCost == -1 || eventCost == -2) return eventCost;
      cost += eventCost;

      int side = head.value.level;
      RouteNode parentNode = grid.squares[side][0];

      // The extra neighbour handling runs only while head is still the route's first node (no
      // predecessor) with typeIndex 0, and only when route 0 of that side has a non-zero move
      // type.
      if (head.value.typeIndex == 0 && head.getPrev() == null && parentNode.moveType() != 0) {
        // The neighbour square is the farthest step (MoveTables.maxSteps) in route 0's direction;
        // knightTable turns it into the slot of the neighbour route.
        int direction = Symbol.stepB[parentNode.moveType()];
        int neighborSquare = MoveTables.maxSteps[side][direction];
        int neighborSlot = KnightAdapter.instance.knightTable[neighborSquare];
        RouteNode neighborNode = grid.squares[side][neighborSlot];

        int assignCost = assignEdge(head, cursor, neighborNode, pathFlags);
        if (assignCost == -1 || assignCost == -2) return assignCost;
        int edgeCost = cost + assignCost;
        // A neighbour square where some route ends also needs a bundle edge between head and
        // cursor.
        if ((allMasks & (1L << neighborSquare)) != 0L) {
          int bundleResult = bundleCost(head, cursor, neighborSquare, null, null);
          if (bundleResult == -1 || bundleResult == -2) return bundleResult;
          edgeCost += bundleResult;
        }
        // bendCost takes the same direction and adds the opposite side's register-based edges; the
        // sum from this block replaces cost.
        int guardCost = bendCost(direction, side);
        if (guardCost == -1) return guardCost;
        cost = edgeCost + guardCost;
      }
    }

    return cost == 0 ? 0 : 1;
  }

  /** Refreshes the opponent's register masks and adds the edges for the selected pair of them. */
  private int bendCost(int direction, int side) {
    // cellTable.computeMasks has to run before regBits is read, so the opposite side's masks match
    // the current grid.
    int invSide = BoardConstants.opposite[side];
    cellTable.computeMasks(invSide);
    int[] maskList = cellTable.regBits[invSide];

    // Direction 4 picks register masks 1 and 2; any other direction picks masks 6 and 7.
    if (direction == 4) {
      return assignFlags(side, invSide, maskList[1] | maskList[2]);
    }

    return assignFlags(side, invSide, maskList[6] | maskList[7]);
  }

  /**
   * Adds edges in two passes around route 0 of the given side, and reduces the result to 0 or 1.
   * Only a -1 from addEdge stops it early.
   */
  private int assignFlags(int side, int invSide, int mask) {
    int cost = 0;
    RouteNode parentNode = grid.squares[side][0];

    // The first pass needs a non-zero mask and a route 0 with exactly one step after its first
    // node; each selected opposite route in slots 8 to 15 then gets an edge into route 0's first
    // node, with mode 1, tag 4 and only the flags of pattern level 1.
    if (mask != 0 && parentNode.firstNode().getNext() == parentNode.lastNode()) {
      for (int attackSlot = 8; attackSlot <= 15; attackSlot++) {
        if ((mask & (1 << attackSlot)) == 0) continue;

        RouteNode effNode = grid.squares[invSide][attackSlot];
        Node<SppNode> head = effNode.head;
        if (head.getNext() == null) continue;

        int localMask = pathFlags & PatternTables.patternWeights[side][1];

        int edgeCost =
            collisionChecker.addEdge(
                head.value.backwardEdges,
                parentNode.firstNode().value.backwardEdges,
                1,
                localMask,
                4,
                null);
        if (edgeCost == -1) return edgeCost;
        cost += edgeCost;
      }
    }

    // The second pass does not depend on mask: opposite routes flagged in register mask 4 or in
    // pinnedRegs get an edge from route 0's first node to their tail node (the node before head),
    // using the full pathFlags.
    int defensePhase = cellTable.regBits[invSide][4] | cellTable.pinnedRegs[invSide];
    if (defensePhase != 0) {
      for (int housePos = 8; housePos <= 15; housePos++) {
        if ((defensePhase & (1 << housePos)) == 0) continue;

        RouteNode houseNode = grid.squares[invSide][housePos];
        Node<SppNode> tail = houseNode.head.getPrev();

        int housePatternMask = pathFlags;

        int edgeCost =
            collisionChecker.addEdge(
                parentNode.firstNode().value.backwardEdges,
                tail.value.forwardEdges,
                1,
                housePatternMask,
                4,
                null);
        if (edgeCost == -1) return edgeCost;
        cost += edgeCost;
      }
    }

    return cost == 0 ? 0 : 1;
  }

  /**
   * Scores a route in consecutive pairs: each pass runs evaluateEvent on cursor and overlapCost
   * between previous and cursor. When previous has a positive upperBound, the condition skips
   * ahead so previous becomes the node after cursor and cursor the node after that.
   */
  private int bendChainCost(Node<SppNode> head) {
    Node<SppNode> previous = head;
    Node<SppNode> cursor = head.getNext();
    // grid.counts for the route's side serves as the overlap mask; overlapCost begins its level
    // scan at AttackLookup.topIndex of it.
    int mask = grid.counts[previous.value.level];
    int cost = 0;
    for (;
        cursor != null
            && (previous.value.upperBound <= 0
                || (cursor = (previous = cursor.getNext()).getNext()) != null);
        previous = cursor, cursor = cursor.getNext()) {
      int eventCost = evaluateEvent(cursor);
      if (eventCost == -1 || eventCost == -2) return eventCost;
      int partial = cost + eventCost;
      int overlap = overlapCost(previous, cursor, mask);
      if (overlap == -1 || overlap == -2) return overlap;
      cost = partial + overlap;
    }
    return cost == 0 ? 0 : 1;
  }

  /**
   * Scores one step: first an edge against the route that knightTable assigns to the step's
   * square, then two start-of-route checks tied to route 0 and the promoRanks route, and last a
   * bundle edge if the square is occupied. It returns 0 or 1, or a failure code.
   */
  private int evaluateEvent(Node<SppNode> event) {
    int side = event.value.level;
    int invSide = BoardConstants.opposite[side];
    int slot = KnightAdapter.instance.knightTable[event.value.variant];
    int cost = 0;
    int square = event.value.variant;

    // A slot of -1 means no route is tied to this square, so only the bundle check at the end
    // applies.
    if (slot != -1) {
      // When the square belongs to the step's own side (KnightAdapter.sideOf), the own route in
      // that slot is compared; otherwise the opposite side's route is.
      if (side == KnightAdapter.instance.sideOf[event.value.variant]) {
        RouteNode refNode = grid.squares[side][slot];
        int refType;
        // the move types 24, 25, 30 and 31 need no edge for their own piece on the home rank
        if (slot != event.value.typeIndex
            && ((refType = refNode.moveType()) != 24
                || event.value.typeIndex != 2
                || Squares.rankOf[square] != PositionTables.primarySquares[side]
                || Squares.fileOf[square] != 4)
            && (refType != 25
                || event.value.typeIndex != 3
                || Squares.rankOf[square] != PositionTables.primarySquares[side]
                || Squares.fileOf[square] != 4)
            && (refType != 30
                || event.value.typeIndex != 0
                || Squares.rankOf[square] != PositionTables.primarySquares[side]
                || Squares.fileOf[square] != 0)
            && (refType != 31
                || event.value.typeIndex != 0
                || Squares.rankOf[square] != PositionTables.primarySquares[side]
                || Squares.fileOf[square] != 7)) {
          int chainEdgeCost = edgeCost(null, event, refNode, pathFlags, true);
          if (chainEdgeCost == -1 || chainEdgeCost == -2) return chainEdgeCost;
          cost = chainEdgeCost + 0;
        }

        // The two checks below apply only to the third node of a route, which has exactly two
        // predecessors. For example, in first to a to event, event's predecessor is a, a's
        // predecessor is first, and first has none.
        int typeIndex = event.value.typeIndex;
        int direction = slotIndex[side];
        if (MoveTables.promoRanks[direction] == typeIndex
            && event.getPrev() != null
            && event.getPrev().getPrev() != null
            && event.getPrev().getPrev().getPrev() == null) {
          RouteNode effNode = grid.squares[side][0];
          if (event.value.variant == MoveTables.startSquares[side][direction]) {
            // If route 0 has just one step after its first node and the event's iffMax is at least
            // 2147483547, the case is charged instead of linked: -1 when the side's count is below
            // 2, otherwise 2 is recorded in the trace and -2 is returned.
            if (effNode.firstNode().getNext() == effNode.lastNode()) {
              if (event.value.iffMax >= 2147483547) {
                if (grid.counts[side] < 2) {
                  return -1;
                }

                reporter.frame.trace.record(side, 0, false, 2);

                return -2;
              }
            } else {
              // If route 0 has more steps, its second node is linked to the event with mode 2 and
              // tag 8, using the pattern weights of the event's bucket.
              int bucket = layout.bucketOf(side, event.value.iffMax);
              int patternMask = PatternTables.patternWeights[side][bucket] & pathFlags;

              int localCost =
                  collisionChecker.addEdge(
                      effNode.firstNode().getNext().value.backwardEdges,
                      event.value.forwardEdges,
                      2,
                      patternMask,
                      8,
                      null);
              if (localCost == -1 || localCost == -2) return localCost;
            }
          }
        }
        // Same two outcomes for the route at promoRanks[direction], but only when the event sits
        // on stepSizes for that rank and has typeIndex 0; the charge branch also needs that
        // route's pieceIndex to be negative.
        if (typeIndex == 0
            && MoveTables.promoRanks[direction] > 0
            && event.value.variant == MoveTables.stepSizes[side][MoveTables.promoRanks[direction]]
            && event.getPrev() != null
            && event.getPrev().getPrev() != null
            && event.getPrev().getPrev().getPrev() == null) {
          RouteNode effNode = grid.squares[side][MoveTables.promoRanks[direction]];
          if (effNode.firstNode().getNext() == effNode.lastNode()) {
            if (event.value.iffMax >= 2147483547 && effNode.pieceIndex() < 0) {
              if (grid.counts[side] < 2) {
                return -1;
              }

              reporter.frame.trace.record(side, MoveTables.promoRanks[direction], false, 2);

              return -2;
            }
          } else {
            int bucket = layout.bucketOf(side, event.value.iffMax);
            int patternMask = PatternTables.patternWeights[side][bucket] & pathFlags;

            int localCost =
                collisionChecker.addEdge(
                    effNode.firstNode().getNext().value.backwardEdges,
                    event.value.forwardEdges,
                    2,
                    patternMask,
                    8,
                    null);
            if (localCost == -1 || localCost == -2) return localCost;
          }
        }
      } else {
        // For a square on the opposite side, an edge is skipped only when that route ends on this
        // exact square with the same piece index.
        RouteNode refNode = grid.squares[invSide][slot];
        if (refNode.pieceIndex() != event.value.typeIndex
            || refNode.lastNode().value.variant != event.value.variant) {
          int chainEdgeCost = edgeCost(null, event, refNode, pathFlags, true);
          if (chainEdgeCost == -1 || chainEdgeCost == -2) return chainEdgeCost;
          cost = chainEdgeCost + 0;
        }
      }
    }

    // The last step of a route gets no bundle check, since there getNext() is null.
    if (event.getNext() != null && (allMasks & (1L << square)) != 0L) {
      int chainEdgeCost = bundleCost(event.getPrev(), event, square, null, null);
      if (chainEdgeCost == -1 || chainEdgeCost == -2) return chainEdgeCost;
      cost += chainEdgeCost;
    }
    return cost == 0 ? 0 : 1;
  }

  /**
   * Finds the pieces that head's and tail's boards touch and adds one edge for each, then handles
   * the bucket gap between the two steps and the bundle edges. It returns 0 or 1, or a failure
   * code.
   */
  private int overlapCost(Node<SppNode> head, Node<SppNode> tail, int mask) {
    int resultFlags = 0;
    SppNode headValue = head.value;
    long pieceMask =
        headValue.stateC.boards[0].bits
            | headValue.stateC.boards[1].bits
            | headValue.stateC.boards[2].bits;
    int side = head.value.level;
    SppNode tailValue = tail.value;
    int bucketLimit = layout.bucketOf(side, tailValue.iffMax);

    // The per-level scan runs only when at least one of head's stateC boards 0 to 2 has a bit set.
    if (pieceMask != 0L) {
      int invSide = BoardConstants.opposite[head.value.level];
      long bucket = 0L;
      long cached = 0L;

      // Levels are scanned from AttackLookup.topIndex(mask) down to 0. Own-side squares already
      // used are gathered in "bucket" and opposite-side ones in "cached", and both are masked out
      // of the later sources.
      for (int levelIdx = AttackLookup.topIndex(mask); levelIdx >= 0; levelIdx--) {
        // The first source is head's stateA board for the level, limited to squareMasks of head's
        // square; a hit links head itself to the piece's route through assignEdge.
        long compassBits =
            Squares.squareMasks[headValue.variant] & headValue.stateA.boards[levelIdx].bits;
        long localTailRest = compassBits & KnightAdapter.instance.sideMasks[side] & ~bucket;
        long remoteRest = compassBits & KnightAdapter.instance.sideMasks[invSide] & ~cached;

        if (localTailRest != 0L) {
          // A square bit is mapped to a route by testing each of the 16 pieces of the side; for
          // example, if bit 20 is set and piece 9 stands on square 20, route 9 gets the edge. The
          // tail's own piece is skipped.
          for (int pieceId = 0; pieceId <= 15; pieceId++) {
            if (pieceId != tailValue.typeIndex
                && (localTailRest & (1L << PieceTable.pieces[side][pieceId].square)) != 0L) {
              int edgeCost =
                  assignEdge(
                      head,
                      tail,
                      grid.squares[side][pieceId],
                      PatternTables.patternWeights[side][levelIdx]);
              if (edgeCost == -1 || edgeCost == -2) return edgeCost;
              resultFlags += edgeCost;
            }
          }
          bucket |= localTailRest;
        }

        if (remoteRest != 0L) {
          for (int pieceId = 0; pieceId <= 15; pieceId++) {
            if ((remoteRest & (1L << PieceTable.pieces[invSide][pieceId].square)) != 0L) {
              int edgeCost =
                  assignEdge(
                      head,
                      tail,
                      grid.squares[invSide][pieceId],
                      PatternTables.patternWeights[side][levelIdx]);
              if (edgeCost == -1 || edgeCost == -2) return edgeCost;
              resultFlags += edgeCost;
            }
          }
          cached |= remoteRest;
        }

        // The second source is tail's stateB board; a hit links only the tail (head is passed as
        // null) through edgeCost.
        long tailBits = tailValue.stateB.boards[levelIdx].bits;
        long localFacingHits = tailBits & KnightAdapter.instance.sideMasks[side] & ~bucket;
        remoteRest = tailBits & KnightAdapter.instance.sideMasks[invSide] & ~cached;

        if (localFacingHits != 0L) {
          for (int pieceId = 0; pieceId <= 15; pieceId++) {
            if (pieceId != tailValue.typeIndex
                && (localFacingHits & (1L << PieceTable.pieces[side][pieceId].square)) != 0L) {
              int edgeCost =
                  edgeCost(
                      null,
                      tail,
                      grid.squares[side][pieceId],
                      PatternTables.patternWeights[side][levelIdx],
                      true);
              if (edgeCost == -1 || edgeCost == -2) return edgeCost;
              resultFlags += edgeCost;
            }
          }
          bucket |= localFacingHits;
        }

        if (remoteRest != 0L) {
          for (int pieceId = 0; pieceId <= 15; pieceId++) {
            if ((remoteRest & (1L << PieceTable.pieces[invSide][pieceId].square)) != 0L) {
              int edgeCost =
                  edgeCost(
                      null,
                      tail,
                      grid.squares[invSide][pieceId],
                      PatternTables.patternWeights[side][levelIdx],
                      true);
              if (edgeCost == -1 || edgeCost == -2) return edgeCost;
              resultFlags += edgeCost;
            }
          }
          cached |= remoteRest;
        }

        // The third source, head's stateC board, is used only for levels up to the tail's bucket;
        // a hit links both head and tail.
        if (levelIdx <= bucketLimit) {
          long stateBits = headValue.stateC.boards[levelIdx].bits;
          long innerFacingHits = stateBits & KnightAdapter.instance.sideMasks[side] & ~bucket;
          remoteRest = stateBits & KnightAdapter.instance.sideMasks[invSide] & ~cached;

          if (innerFacingHits != 0L) {
            for (int pieceId = 0; pieceId <= 15; pieceId++) {
              if (pieceId != tailValue.typeIndex
                  && (innerFacingHits & (1L << PieceTable.pieces[side][pieceId].square)) != 0L) {
                int edgeCost =
                    edgeCost(
                        head,
                        tail,
                        grid.squares[side][pieceId],
                        PatternTables.patternWeights[side][levelIdx],
                        true);
                if (edgeCost == -1 || edgeCost == -2) return edgeCost;
                resultFlags += edgeCost;
              }
            }
            bucket |= innerFacingHits;
          }
        }

        if (remoteRest != 0L) {
          for (int pieceId = 0; pieceId <= 15; pieceId++) {
            if ((remoteRest & (1L << PieceTable.pieces[invSide][pieceId].square)) != 0L) {
              int edgeCost =
                  edgeCost(
                      head,
                      tail,
                      grid.squares[invSide][pieceId],
                      PatternTables.patternWeights[side][levelIdx],
                      true);
              if (edgeCost == -1 || edgeCost == -2) return edgeCost;
              resultFlags += edgeCost;
            }
          }
          cached |= remoteRest;
        }
      }

      int sideCost;
      // sideCost applies only when head's typeIndex is the promotion rank for this side's
      // direction, and adjacencyCost only to a first node with typeIndex 1 when the side's
      // direction is 4; only their failure codes are used.
      if (MoveTables.promoRanks[slotIndex[side]] == headValue.typeIndex
          && ((sideCost = sideCost(head, tail)) == -1 || sideCost == -2)) {
        return sideCost;
      }

      int adjacencyCost;
      if (headValue.typeIndex == 1
          && head.getPrev() == null
          && slotIndex[side] == 4
          && ((adjacencyCost = adjacencyCost(head, tail)) == -1 || adjacencyCost == -2)) {
        return adjacencyCost;
      }
    }

    // Bucket gap: when the tail sits in a higher bucket than head, earlier steps in between are
    // found by walking back from the tail's predecessor, and their stateC reach is linked through
    // bendCost2.
    int headBucket = layout.bucketOf(side, headValue.iffMax);
    Node<SppNode> pendingTail = null;
    Node<SppNode> effTail = null;

    buckets:
    if (headBucket < bucketLimit) {
      Node<SppNode> advNode = tail.getPrev();

      // For a tail bucket other than 1, nodes at or below head's bucket are skipped. The first
      // node found with iffMax of 2147483547 or more becomes effTail (bucket 2) and ends the
      // search, and only the first lower one becomes pendingTail (bucket 1).
      if (bucketLimit != 1) {
        boolean pendingFound = false;
        while (true) {
          if (layout.bucketOf(side, advNode.value.iffMax) <= headBucket) {
            advNode = advNode.getPrev();
            continue;
          }
          if (advNode.value.iffMax >= 2147483547) {
            effTail = advNode;
            int bendCost = bendCost2(advNode, tail, 2);
            if (bendCost == -1 || bendCost == -2) return bendCost;
            resultFlags += bendCost;
            break buckets;
          }
          if (!pendingFound) {
            pendingTail = advNode;
            int bendCost = bendCost2(advNode, tail, 1);
            if (bendCost == -1 || bendCost == -2) return bendCost;
            resultFlags += bendCost;
            pendingFound = true;
          }
          advNode = advNode.getPrev();
        }
      }

      // For tail bucket 1 the nearest earlier node with non-zero iffMax becomes pendingTail; the
      // while(true) above leaves only by break or return, so only this case gets here.
      while (advNode.value.iffMax == 0) {
        advNode = advNode.getPrev();
      }
      pendingTail = advNode;
      int bendCost = bendCost2(advNode, tail, 1);
      if (bendCost == -1 || bendCost == -2) return bendCost;
      resultFlags += bendCost;
    }

    // Bundle edges go to every square in head's stateC board at the tail bucket, plus the tail's
    // own square, or only to the tail square if that board is empty. The anchors found above are
    // passed on, so bundleCost does not search again.
    if (headValue.stateC.boards[bucketLimit].bits == 0L) {
      int bundleCost = bundleCost(head, tail, tailValue.variant, pendingTail, effTail);

      if (bundleCost == -1 || bundleCost == -2) return bundleCost;
      resultFlags += bundleCost;
    } else {
      long overlapMask =
          headValue.stateC.boards[bucketLimit].bits | (1L << tailValue.variant);

      int localHigh = Squares.highestBit(overlapMask);
      // Scans from the lowest to the highest set bit and skips clear ones; for example, bits 3 and
      // 10 give calls for squares 3 and 10 only.
      for (int pieceId = Squares.lowestBit(overlapMask); pieceId <= localHigh; pieceId++) {
        if ((overlapMask & (1L << pieceId)) == 0L) continue;
        int bundleCost = bundleCost(head, tail, pieceId, pendingTail, effTail);
        if (bundleCost == -1 || bundleCost == -2) return bundleCost;
        resultFlags += bundleCost;
      }
    }

    return resultFlags == 0 ? 0 : 1;
  }

  /**
   * For a one-node route that is tied to a piece, the edge group comes from the opposite route's
   * step whose targetSlot names this route's typeIndex; in every other case, and when no step
   * matches, the route's own first node supplies it.
   */
  private EdgeGroup resolveEdges(RouteNode route) {
    if (route.firstNode() == route.lastNode() && route.pieceIndex() >= 0) {
      for (Node<SppNode> entry =
              grid.squares[BoardConstants.opposite[route.firstNode().value.level]][route.pieceIndex()]
                  .firstNode()
                  .getNext();
          entry != null;
          entry = entry.getNext()) {
        if (entry.value.targetSlot == route.firstNode().value.typeIndex) {
          return entry.value.backwardEdges;
        }
      }
    }
    return route.firstNode().value.backwardEdges;
  }

  /**
   * Tests head's stateC board 0 against two fixed square patterns that depend on side and links
   * routes 10 and 11 to route 0. Its return is 0 unless addEdge reports -1; callers only check it
   * for -1 and -2.
   */
  private int adjacencyCost(Node<SppNode> head, Node<SppNode> tail) {
    int side = head.value.level;
    int tailSquare = tail.value.variant;
    Bitboard reach = head.value.stateC.boards[0];

    // For side 0 the pattern needs square 17, plus square 18 or 26 in the board or as the tail
    // square; side 1 uses 22 with 21 and 29.
    int pivot = side == 0 ? 17 : 22;
    int[] guards = side == 0 ? new int[] {18, 26} : new int[] {21, 29};
    if ((reach.bits & (1L << pivot)) != 0L
        && ((reach.bits & (1L << guards[0] | 1L << guards[1])) != 0L
            || tailSquare == guards[0]
            || tailSquare == guards[1])) {
      RouteNode kingNode = grid.squares[side][0];
      EdgeGroup edges = resolveEdges(grid.squares[side][10]);
      // An edge group index of -1 means there is no group to link, so the edge is skipped; the
      // final argument hands head's backward edges to addEdge.
      if (edges.index != -1) {
        int patternMask = pathFlags & PatternTables.patternWeights[side][0];
        int edgeCost =
            collisionChecker.addEdge(
                edges,
                kingNode.firstNode().value.backwardEdges,
                2,
                patternMask,
                8,
                head.value.backwardEdges);
        if (edgeCost == -1) return edgeCost;
      }
    }

    int farPivot = side == 0 ? 25 : 30;
    int[] farGuards = side == 0 ? new int[] {26, 34} : new int[] {29, 37};
    if ((reach.bits & (1L << farPivot)) != 0L
        && ((reach.bits & (1L << farGuards[0] | 1L << farGuards[1])) != 0L
            || tailSquare == farGuards[0]
            || tailSquare == farGuards[1])) {
      RouteNode kingNode = grid.squares[side][0];
      EdgeGroup edges = resolveEdges(grid.squares[side][11]);
      if (edges.index != -1) {
        int patternMask = pathFlags & PatternTables.patternWeights[side][0];
        int edgeCost =
            collisionChecker.addEdge(
                edges,
                kingNode.firstNode().value.backwardEdges,
                2,
                patternMask,
                8,
                head.value.backwardEdges);
        if (edgeCost == -1) return edgeCost;
      }
    }
    return 0;
  }

  /**
   * Links every piece reached by head's stateC board at the given bucket. Own pieces other than
   * the tail's are linked first, and sideCost runs only if at least one own piece was hit. It
   * returns the raw sum, not a 0 or 1 flag; callers add it to their own totals.
   */
  private int bendCost2(Node<SppNode> head, Node<SppNode> tail, int bucket) {
    int cost = 0;
    int side = head.value.level;
    int invSide = BoardConstants.opposite[side];
    long reach = head.value.stateC.boards[bucket].bits;
    long ownHits = reach & KnightAdapter.instance.sideMasks[side];
    long otherHits = reach & KnightAdapter.instance.sideMasks[invSide];

    if (ownHits != 0L) {
      int tailSlot = tail.value.typeIndex;
      for (int pieceId = 0; pieceId <= 15; pieceId++) {
        if (pieceId != tailSlot
            && (ownHits & (1L << PieceTable.pieces[side][pieceId].square)) != 0L) {
          // analyze is false, so edgeCost uses chainBuilder.evaluateExchange for its analysis edge
          // rather than evaluateRecapture.
          int edgeCost =
              edgeCost(
                  head,
                  tail,
                  grid.squares[side][pieceId],
                  PatternTables.patternWeights[side][bucket],
                  false);
          if (edgeCost == -1 || edgeCost == -2) return edgeCost;
          cost += edgeCost;
        }
      }
      int sideCost;
      if (MoveTables.promoRanks[slotIndex[side]] == head.value.typeIndex
          && ((sideCost = sideCost(head, tail)) == -1 || sideCost == -2)) {
        return sideCost;
      }
    }

    if (otherHits != 0L) {
      for (int pieceId = 0; pieceId <= 15; pieceId++) {
        if ((otherHits & (1L << PieceTable.pieces[invSide][pieceId].square)) != 0L) {
          int edgeCost =
              edgeCost(
                  head,
                  tail,
                  grid.squares[invSide][pieceId],
                  PatternTables.patternWeights[side][bucket],
                  false);
          if (edgeCost == -1 || edgeCost == -2) return edgeCost;
          cost += edgeCost;
        }
      }
    }
    return cost;
  }

  /**
   * Applies only to a route's second node whose typeIndex is the side's promotion rank, and only
   * when head's stateC at the tail bucket reaches the square of route 0's second node. The charge
   * or link rules then match evaluateEvent's route 0 case.
   */
  private int sideCost(Node<SppNode> head, Node<SppNode> tail) {
    SppNode headValue = head.value;
    int side = headValue.level;
    if (MoveTables.promoRanks[slotIndex[side]] == headValue.typeIndex
        && head.getPrev() != null
        && head.getPrev().getPrev() == null) {
      RouteNode rookNode = grid.squares[side][0];
      long pawnOccupancy =
          head.value.stateC.boards[layout.bucketOf(side, tail.value.iffMax)].bits;

      if ((pawnOccupancy & (1L << rookNode.firstNode().getNext().value.variant)) != 0L) {
        if (rookNode.firstNode().getNext() == rookNode.lastNode()) {
          if (tail.value.iffMax >= 2147483547) {
            if (grid.counts[side] < 2) {
              return -1;
            }

            reporter.frame.trace.record(side, 0, false, 2);
            return -2;
          }
        } else {
          int bucket = layout.bucketOf(side, tail.value.iffMax);
          int patternMask = PatternTables.patternWeights[side][bucket] & pathFlags;

          int localFlags =
              collisionChecker.addEdge(
                  rookNode.firstNode().getNext().value.backwardEdges,
                  tail.value.forwardEdges,
                  2,
                  patternMask,
                  8,
                  null);
          if (localFlags == -1 || localFlags == -2) return localFlags;
        }
      }
    }
    return 0;
  }

  /**
   * Links tail to the owner that segmentCost2 picks for parentNode, and adds a second edge from
   * the analysis step when that is enabled. It returns 0 or 1, or a failure code; head may be
   * null, in which case the bucket comes from the fixed value 2147483547 instead of head's iffMax.
   */
  private int edgeCost(
      Node<SppNode> head, Node<SppNode> tail, RouteNode parentNode, int mask, boolean analyze) {
    int side = tail.value.level;
    // On the same side, move type 24 with typeIndex 2 or move type 25 with typeIndex 3 needs no
    // edge.
    if (side == parentNode.firstNode().value.level && isEdgeAligned(tail, parentNode)) {
      return 0;
    }

    int segmentCost = segmentCost2(head == null ? null : head.value, tail, parentNode, mask);
    // segmentCost2 returns 1 only after setting reference; 0 means no edge is needed, and -1 or -2
    // are failure codes, all of which are passed back unchanged.
    if (segmentCost != 1) {
      return segmentCost;
    }

    // Mode 2 marks an edge within one side (tail and owner on the same level) and mode 1 an edge
    // across sides.
    int edgeMode = side == reference.owner.value.level ? 2 : 1;
    int spacingMask = head == null ? 2147483547 : head.value.iffMax;
    int localFlags =
        PatternTables.patternWeights[side][layout.bucketBetween(side, spacingMask, tail.value.iffMax)]
            & pathFlags
            & reference.from;
    // reference.to is ORed into tag 8; for example, a holder-chain owner sets to = 1024, which
    // gives tag 1032.
    int edgeFlags =
        collisionChecker.addEdge(
            reference.owner.value.backwardEdges,
            tail.value.forwardEdges,
            edgeMode,
            localFlags,
            8 | reference.to,
            null);

    if (edgeFlags == -1 || edgeFlags == -2) return edgeFlags;

    int resultFlags = edgeFlags + 0;

    if (parameters.analyzeCollisionDetectorEnabled) {
      ConstraintEdge analysisEdge = null;
      // With analyze, chainBuilder.evaluateRecapture is asked for an extra edge; without it,
      // evaluateExchange is used, but only when head is present.
      if (analyze) {
        analysisEdge =
            chainBuilder.evaluateRecapture(
                tail,
                reference.owner,
                reference.node,
                localFlags,
                reference.to);
      } else if (head != null) {
        analysisEdge =
            chainBuilder.evaluateExchange(
                head,
                tail.value,
                reference.owner,
                reference.node,
                localFlags);
      }
      if (analysisEdge != null) {
        // The two sentinel objects are compared by identity and turned into the same -1 and -2
        // codes used everywhere else.
        if (analysisEdge == MoveGenerator.emptyResult) return -1;
        if (analysisEdge == MoveGenerator.illegalResult) return -2;
        int analysisMode = analysisEdge.from.node.level == analysisEdge.to.node.level ? 2 : 1;
        edgeFlags =
            collisionChecker.addEdge(
                analysisEdge.from,
                analysisEdge.to,
                analysisMode,
                analysisEdge.graphIds,
                8 | reference.to,
                reference.owner.value.backwardEdges);

        if (edgeFlags == -1 || edgeFlags == -2) return edgeFlags;

        resultFlags += edgeFlags;
      }
    }

    if (resultFlags == 0) return 0;
    return 1;
  }

  /**
   * Works like edgeCost, except that the edge ends at head's backward edges instead of tail's
   * forward edges, the bucket comes from head's iffMax alone, and the analysis step always asks
   * evaluateRecapture about the node after head.
   */
  private int assignEdge(Node<SppNode> head, Node<SppNode> tail, RouteNode parentNode, int mask) {
    int side = head.value.level;
    if (side == parentNode.firstNode().value.level && isEdgeAligned(tail, parentNode)) {
      return 0;
    }

    int segmentCost = segmentCost2(head.value, tail, parentNode, mask);
    if (segmentCost != 1) {
      return segmentCost;
    }

    SppNode owner = reference.owner.value;
    int edgeMode = side == reference.owner.value.level ? 2 : 1;
    int localFlags =
        PatternTables.patternWeights[side][layout.bucketOf(side, head.value.iffMax)]
            & pathFlags
            & reference.from;
    int edgeFlags =
        collisionChecker.addEdge(
            owner.backwardEdges,
            head.value.backwardEdges,
            edgeMode,
            localFlags,
            8 | reference.to,
            null);

    if (edgeFlags == -1 || edgeFlags == -2) return edgeFlags;

    int resultFlags = edgeFlags + 0;
    ConstraintEdge analysisEdge;
    if (parameters.analyzeCollisionDetectorEnabled
        && (analysisEdge =
                chainBuilder.evaluateRecapture(
                    head.getNext(), reference.owner, reference.node, localFlags, reference.to))
            != null) {
      if (analysisEdge == MoveGenerator.emptyResult) return -1;
      if (analysisEdge == MoveGenerator.illegalResult) return -2;
      int analysisMode = analysisEdge.from.node.level == analysisEdge.to.node.level ? 2 : 1;
      edgeFlags =
          collisionChecker.addEdge(
              analysisEdge.from,
              analysisEdge.to,
              analysisMode,
              analysisEdge.graphIds,
              8 | reference.to,
              owner.backwardEdges);

      if (edgeFlags == -1 || edgeFlags == -2) return edgeFlags;

      resultFlags += edgeFlags;
    }

    if (resultFlags == 0) return 0;
    return 1;
  }

  /**
   * True only for move type 24 with typeIndex 2, or move type 25 with typeIndex 3; edgeCost and
   * assignEdge use it to skip same-side edges.
   */
  private static boolean isEdgeAligned(Node<SppNode> tail, CoefficientCoder parentNode) {
    int moveType;
    if ((moveType = parentNode.moveType()) == 24 && tail.value.typeIndex == 2
        || moveType == 25 && tail.value.typeIndex == 3) {
      return true;
    }
    return false;
  }

  /**
   * Decides which node an edge should start from and stores it in reference; it returns 1 to go
   * ahead, 0 to skip, or -1 or -2 when the case is charged instead. from and to are reset first,
   * so every call starts from mask and no tag bits.
   */
  private int segmentCost2(SppNode head, Node<SppNode> tail, CoefficientCoder parentNode, int mask) {
    reference.from = mask;
    reference.to = 0;
    int side = tail.value.level;
    int tailSlot = tail.value.typeIndex;
    int parentSide = parentNode.firstNode().value.level;

    // A route tied to a piece, when it has only one node, is resolved through its holder (the
    // opposite side's route at pieceIndex); longer tied routes use their own first node.
    if (parentNode.pieceIndex() != -1) {
      if (parentNode.firstNode() == parentNode.lastNode()) {
        int holderSide = BoardConstants.opposite[parentSide];
        CoefficientCoder holder = grid.squares[holderSide][parentNode.pieceIndex()];
        // No edge is needed when the holder's first node is the tail's own slot on the tail's
        // side.
        if (holder.firstNode().value.typeIndex == tailSlot && holderSide == side) {
          return 0;
        }
        Node<SppNode> link = holder.firstNode().getNext();
        int parentSlot;
        // Flags are narrowed to pattern level 1 unless the parent typeIndex is 8 or more, or it is
        // slot 4 or 5 with its bit set in context.lockedSlots.
        if (parentNode.firstNode().value.typeIndex < 8
            && ((parentSlot = parentNode.firstNode().value.typeIndex) != 4 && parentSlot != 5
                || (context.lockedSlots[parentSide] & 1 << parentSlot) == 0)) {
          reference.from &= PatternTables.patternWeights[parentSide][1];
        }
        int targetSlot = parentNode.firstNode().value.typeIndex;
        // Searches the holder for the step that targets the parent slot. If that step is the
        // holder's last one and the holder is itself tied to a piece, the search moves to that
        // next holder, switching sides each time.
        while (link != null) {
          if (link.value.targetSlot == targetSlot) {
            // follow the chain of holders to the next route
            if (link.getNext() == null && holder.pieceIndex() != -1) {
              // Before switching, the slot to look for becomes the current holder's typeIndex, and
              // flags are narrowed to level 1 unless the holder's global coefficient index is 6.
              targetSlot = holder.firstNode().value.typeIndex;
              if (Symbol.globalCoeffIndex[holder.moveType()] != 6) {
                reference.from &= PatternTables.patternWeights[holderSide][1];
              }
              holderSide = BoardConstants.opposite[holderSide];
              holder = grid.squares[holderSide][holder.pieceIndex()];
              link = holder.firstNode().getNext();
              if (link.value.typeIndex == tailSlot && link.value.level == side) {
                return 0;
              }
              continue;
            }
            // A matching step without an edge group (index -1), or with no following step, ends
            // with 0; otherwise it becomes the owner and to gets 1024.
            if (link.value.backwardEdges.index == -1) {
              return 0;
            }
            if (link.getNext() != null) {
              reference.owner = link;
              reference.node = holder;
              reference.to = 1024;
              return 1;
            }
            return 0;
          }
          link = link.getNext();
        }
        // If no holder step targets the slot, the parent route's own first node is used.
        reference.node = parentNode;
        reference.owner = parentNode.firstNode();
        return 1;
      }
      reference.node = parentNode;
      reference.owner = parentNode.firstNode();
      return 1;
    }

    // An untied one-node route is handled by routeCost, which either charges the case or returns 0
    // and never sets reference.
    if (parentNode.firstNode() == parentNode.lastNode()) {
      return routeCost(head, tail, parentNode, mask);
    }

    int parentSlot;
    // Special charge: a typeIndex-0 tail on the other side that ends on the square of a two-node
    // parent route whose start and end match, with stepCount 2, threshold iffMax, a mask covering
    // pathFlags, and parent slot 6, 7 or 0.
    if (tailSlot == 0
        && side != parentSide
        && parentNode.firstNode().getNext() == parentNode.lastNode()
        && parentNode.firstNode().value.variant == parentNode.lastNode().value.variant
        && parentNode.lastNode().value.variant == tail.value.variant
        && parentNode.firstNode().value.stepCount == 2
        && tail.value.iffMax >= 2147483547
        && (pathFlags & mask) == pathFlags
        && parentNode.pieceIndex() == -1
        && ((parentSlot = parentNode.firstNode().value.typeIndex) == 6
            || parentSlot == 7
            || parentSlot == 0)) {
      if (grid.counts[parentSide] < 2) {
        return -1;
      }
      // The charge of 2 is taken only when the PssNode counters of the parent slot are in state 2;
      // it comes off both grid.counts and the counters. In other states the code goes on to the
      // checks below.
      PssNode pss = (PssNode) grid.pssIndex.get(parentSide, parentSlot).entry().value;
      PssCounters counters = pss.counters;
      if (counters.state == 2) {
        grid.counts[parentSide] -= 2;
        counters.reduce(2);
        return -2;
      }
    }

    int portCost;
    // Routes whose first typeIndex is 0 also go through portCost when head is known, and only its
    // failure codes stop the normal owner choice.
    if (head != null
        && parentNode.firstNode().value.typeIndex == 0
        && ((portCost = portCost(head, tail.value, parentNode, mask)) == -2 || portCost == -1)) {
      return portCost;
    }
    reference.node = parentNode;
    reference.owner = parentNode.firstNode();
    return 1;
  }

  /**
   * Charges a two-node, stepCount-2 route at threshold only when grid.status.flags contains every
   * bit of pinMaskA for the side and the counters are in state 2. Tiers are tried in order (6,
   * then 4, then 2); the first matching tier either deducts its charge from counts and counters
   * and returns -2, or returns -1 if counts are too low.
   */
  private int portCost(SppNode head, SppNode tail, CoefficientCoder coder, int mask) {
    int side = coder.firstNode().value.level;
    if (coder.firstNode().getNext() == coder.lastNode()
        && coder.firstNode().value.variant == coder.lastNode().value.variant
        && coder.firstNode().value.stepCount == 2
        && (grid.status.flags & pinMaskA[side]) == pinMaskA[side]
        && head.iffMax >= 2147483547
        && tail.iffMax >= 2147483547
        && (pathFlags & mask) == pathFlags) {
      // Occupancy joins head's square, head's stateC reach at its own bucket and the tail's
      // square.
      long occupancy =
          1L << head.variant
              | head.stateC.boards[layout.bucketOf(head.level, head.iffMax)].bits
              | 1L << tail.variant;
      PssCounters counters = ((PssNode) grid.pssIndex.get(side, 0).entry().value).counters;
      if (counters.state == 2) {
        if ((grid.status.flags & pinMaskE[side]) == pinMaskE[side]
            && (Squares.fileOf[head.variant] >= 4 || Squares.fileOf[tail.variant] >= 4)) {
          // For example, with counts at 5 a matching first tier returns -1; the cheaper tiers are
          // not tried.
          if (grid.counts[side] < 6) {
            return -1;
          }
          grid.counts[side] -= 6;
          counters.reduce(6);
          return -2;
        }
        if ((grid.status.flags & pinMaskC[side]) == pinMaskC[side]
            && (tail.targetSlot == 5 || (occupancy & pinMaskD[side]) == pinMaskD[side])) {
          if (grid.counts[side] < 4) {
            return -1;
          }
          grid.counts[side] -= 4;
          counters.reduce(4);
          return -2;
        }
        if ((occupancy & pinMaskB[side]) == pinMaskB[side]) {
          if (grid.counts[side] < 2) {
            return -1;
          }
          grid.counts[side] -= 2;
          counters.reduce(2);
          return -2;
        }
      }
    }
    return 0;
  }

  /**
   * Links the piece standing on square piecePos to the head and tail steps, then adds spacing
   * edges from earlier anchor steps when the tail sits in a higher bucket than head. head2 and
   * tail2 are optional anchors; when null they are found by walking back from the tail.
   */
  private int bundleCost(
      Node<SppNode> head, Node<SppNode> tail, int piecePos, Node<SppNode> head2, Node<SppNode> tail2) {
    SppNode headValue = head.value;
    SppNode tailValue = tail.value;
    int side = tail.value.level;
    int headBucket = layout.bucketOf(side, headValue.iffMax);
    int tailBucket = layout.bucketOf(side, tailValue.iffMax);
    int tailSlot = tail.value.typeIndex;
    int cost = 0;
    int pinnedSlot = layerIndex[piecePos];
    int pinnedSide = context.game.board.sideAt[piecePos];

    // Nothing happens when no route is tied to the square, or when the tied route is the tail's
    // own route on the tail's side.
    if (pinnedSlot != -1 && (pinnedSlot != tailSlot || side != pinnedSide)) {
      RouteNode pinnedNode = grid.squares[pinnedSide][pinnedSlot];
      if (side == pinnedSide) {
        // A same-side route needs pieceIndex -1, and it is skipped in the move-type 24, 25, 30 and
        // 31 cases that match the home-slot exceptions, but only while head is a first node.
        if (pinnedSlot != tailSlot
            && pinnedNode.pieceIndex() == -1
            && (pinnedNode.moveType() != 25 || tailSlot != 3 || head.getPrev() != null)
            && (pinnedNode.moveType() != 24 || tailSlot != 2 || head.getPrev() != null)
            && (tailSlot != 0
                || head.getPrev() != null
                || pinnedNode.moveType() != 31 && pinnedNode.moveType() != 30)) {
          int slotCost = slotCost(head, tail, pinnedNode, pathFlags, 0);
          if (slotCost == -1 || slotCost == -2) return slotCost;
          cost = slotCost + 0;
        }
      } else if (pinnedNode.lastNode().value.targetSlot != tailSlot) {
        int slotCost = slotCost(head, tail, pinnedNode, pathFlags, 0);
        if (slotCost == -1 || slotCost == -2) return slotCost;
        cost = slotCost + 0;
      }

      if (headBucket < tailBucket) {
        // When the tail is in bucket 1, the anchor is head2, or else the nearest earlier node with
        // non-zero iffMax.
        if (tailBucket == 1) {
          Node<SppNode> anchor = head2;
          if (head2 == null) {
            Node<SppNode> cursor;
            for (cursor = tail.getPrev(); cursor.value.iffMax == 0; cursor = cursor.getPrev()) {}
            anchor = cursor;
          }
          int spacing = spacingCheck(anchor.value, tailValue, pinnedNode, pathFlags);
          if (spacing == -1 || spacing == -2) return spacing;
          cost += spacing;
        } else {
          // For higher buckets, upper is the first earlier node above head's bucket that reaches
          // the 2147483547 threshold, and lower is the first one above head's bucket that does
          // not. When both refer to the same node it is checked only once.
          Node<SppNode> upper = tail2;
          Node<SppNode> lower = head2;
          if (upper == null) {
            Node<SppNode> cursor = tail.getPrev();
            boolean lowerFound = false;
            while (true) {
              if (layout.bucketOf(side, cursor.value.iffMax) <= headBucket) {
                cursor = cursor.getPrev();
                continue;
              }
              if (cursor.value.iffMax >= 2147483547) {
                upper = cursor;
                break;
              }
              if (!lowerFound) {
                lower = cursor;
                lowerFound = true;
              }
              cursor = cursor.getPrev();
            }
          }
          if (lower != null) {
            int spacing = spacingCheck(lower.value, tailValue, pinnedNode, pathFlags);
            if (spacing == -1 || spacing == -2) return spacing;
            cost += spacing;
          }
          if (upper != null && upper != lower) {
            int spacing = spacingCheck(upper.value, tailValue, pinnedNode, pathFlags);
            if (spacing == -1 || spacing == -2) return spacing;
            cost += spacing;
          }
        }
      }
    }
    return cost == 0 ? 0 : 1;
  }

  /**
   * Links tail (and head, when needed) to the last step of parentNode, choosing between a
   * same-square edge, a capture or quiet reach from the tail, or a reach from head's stateC
   * boards. An analysis edge may follow. promoSlot is ORed into tag 4.
   */
  private int slotCost(
      Node<SppNode> head, Node<SppNode> tail, RouteNode parentNode, int mask, int promoSlot) {
    SppNode target = parentNode.lastNode().value;
    // A one-node route has no separate target step, so routeCost decides whether to charge or
    // skip.
    if (parentNode.firstNode().value == target) {
      return routeCost(head == null ? null : head.value, tail, parentNode, mask);
    }

    int portResult;
    if (target.typeIndex == 0
        && target.variant == parentNode.firstNode().value.variant
        && parentNode.firstNode().getNext() == parentNode.lastNode()
        && ((portResult = portCost(head.value, tail.value, parentNode, mask)) == -2
            || portResult == -1)) {
      return portResult;
    }

    int targetSide = target.level;
    SppNode tailValue = tail.value;
    int side = tailValue.level;
    // Promotion values 2 and 3 pick the global coefficient table and other values the local one;
    // kind 6 keeps pathFlags, while other kinds use level 0 or 1 weights of the target side,
    // picked by flag bit 2 of the target's predecessor.
    int kind =
        target.promotion != 2 && target.promotion != 3
            ? Symbol.localCoeffIndex[parentNode.moveType()]
            : Symbol.globalCoeffIndex[parentNode.moveType()];
    int sideFlags = pathFlags;
    if (kind != 6) {
      SppNode previous = parentNode.lastNode().getPrev().value;
      // A predecessor whose origin summary counts more than one primary plus secondary entry ends
      // the call with no edge.
      if (previous.origin != null
          && previous.origin.summary.primaryCount + previous.origin.summary.secondaryCount > 1) {
        return 0;
      }
      int level = (previous.flags & 2) != 0 ? 0 : 1;
      sideFlags = PatternTables.patternWeights[targetSide][level];
    }

    boolean ownPiece =
        tailValue.typeIndex >= 8 && tailValue.promotion != 2 && tailValue.promotion != 3;
    int targetSquare = target.variant;
    int tailSquare = tailValue.variant;
    int cost = 0;
    int edgeMode = side == targetSide ? 2 : 1;
    boolean sameSquare = targetSquare == tailSquare;
    int tailBucket = layout.bucketOf(side, tailValue.iffMax);
    int baseFlags;
    if ((baseFlags = sideFlags & mask & pathFlags) == 0) {
      return 0;
    }
    // Spacing narrowing is used only when the tail is not one of its own side's pieces (typeIndex
    // 8 or more without promotion 2 or 3) and the target is on another square.
    int spacing =
        !ownPiece && target.variant != tailSquare
            ? spacingFlags(head.value, tail.value, target)
            : pathFlags;

    if (sameSquare) {
      if (tailValue.backwardEdges.index == -1) {
        return 0;
      }
      int edgeFlags;
      if ((edgeFlags = baseFlags & spacing & PatternTables.patternWeights[side][tailBucket]) == 0) {
        return 0;
      }
      int edgeCost =
          collisionChecker.addEdge(
              tailValue.backwardEdges, target.forwardEdges, edgeMode, edgeFlags, 4 | promoSlot, null);
      if (edgeCost == -1 || edgeCost == -2) return edgeCost;
      cost = edgeCost + 0;
    } else {
      int reachCost = 0;
      // A reach from the tail's stateB board 0 first tries a capture edge, which needs the target
      // inside squareMasks of the tail and a positive captureBucket. The quiet level-0 edge is
      // added when the capture edge was not added or returned 0.
      if ((tailValue.stateB.boards[0].bits & (1L << targetSquare)) != 0L) {
        int captureFlags;
        if ((Squares.squareMasks[tailValue.variant] & (1L << targetSquare)) != 0L
            && tailValue.captureBucket > 0
            && (captureFlags =
                    baseFlags & spacing & PatternTables.patternWeights[side][tailValue.captureBucket])
                != 0) {
          if ((reachCost =
                      collisionChecker.addEdge(
                          tailValue.forwardEdges,
                          target.forwardEdges,
                          edgeMode,
                          captureFlags,
                          4 | promoSlot,
                          null))
                  == -1
              || reachCost == -2) {
            return reachCost;
          }
          cost = reachCost + 0;
        }
        int quietFlags;
        if (reachCost == 0
            && (quietFlags = baseFlags & spacing & PatternTables.patternWeights[side][0]) != 0) {
          int edgeCost =
              collisionChecker.addEdge(
                  tailValue.forwardEdges,
                  target.forwardEdges,
                  edgeMode,
                  quietFlags,
                  4 | promoSlot,
                  null);
          if (edgeCost == -1 || edgeCost == -2) return edgeCost;
          cost += edgeCost;
        }
      }
      // Without a tail edge, head's stateC boards are tried from head's bucket downward; for
      // example, with headBucket 2 the boards 2, 1 and 0 are checked in that order, and the first
      // one holding the target sets the level.
      if (reachCost == 0) {
        SppNode headValue = head.value;
        int headBucket = layout.bucketOf(side, headValue.iffMax);
        int level = -1;
        if ((headValue.stateC.boards[headBucket].bits & (1L << targetSquare)) != 0L) {
          level = headBucket;
        } else if (headBucket > 0
            && (headValue.stateC.boards[headBucket - 1].bits & (1L << targetSquare)) != 0L) {
          level = headBucket - 1;
        } else if (headBucket == 2
            && (headValue.stateC.boards[0].bits & (1L << targetSquare)) != 0L) {
          level = 0;
        }
        int levelFlags;
        if (level >= 0
            && (levelFlags = baseFlags & spacing & PatternTables.patternWeights[side][level]) != 0) {
          int edgeCost =
              collisionChecker.addEdge(
                  headValue.backwardEdges,
                  target.forwardEdges,
                  edgeMode,
                  levelFlags,
                  4 | promoSlot,
                  null);
          if (edgeCost == -1 || edgeCost == -2) return edgeCost;
          cost += edgeCost;
        }
      }
    }

    // The analysis edge is skipped when head has flag bit 2, and its graph ids are limited by
    // mask.
    if (parameters.analyzeCollisionDetectorEnabled && (head.value.flags & 2) == 0) {
      int analysisFlags =
          sideFlags & mask & PatternTables.patternWeights[side][tailBucket] & pathFlags;
      ConstraintEdge analysisEdge;
      if ((analysisEdge = chainBuilder.evaluateMove(tail, parentNode, analysisFlags, promoSlot))
          != null) {
        if (analysisEdge == MoveGenerator.emptyResult) return -1;
        if (analysisEdge == MoveGenerator.illegalResult) return -2;
        int analysisMode = analysisEdge.from.node.level == analysisEdge.to.node.level ? 2 : 1;
        EdgeGroup origin = head != null ? head.value.backwardEdges : tail.value.forwardEdges;
        int edgeCost =
            collisionChecker.addEdge(
                analysisEdge.from,
                analysisEdge.to,
                analysisMode,
                analysisEdge.graphIds & mask,
                4 | promoSlot,
                origin);
        if (edgeCost == -1 || edgeCost == -2) return edgeCost;
        cost += edgeCost;
      }
    }
    return cost == 0 ? 0 : 1;
  }

  /**
   * Returns pathFlags when level-0 weights already cover it; otherwise it may measure the step
   * count between head and tail and map the extra steps to a pattern level.
   */
  private int spacingFlags(SppNode head, SppNode tail, SppNode piece) {
    int side = head.level;
    int kind = Symbol.globalCoeffIndex[grid.squares[side][head.typeIndex].moveType()];
    if ((PatternTables.patternWeights[side][0] & pathFlags) == pathFlags) {
      return pathFlags;
    }
    // The step count is measured unless kind is 3, 4 or 5 while level-1 weights still cover
    // pathFlags; in that case pathFlags is returned unchanged.
    if (kind != 5 && kind != 4 && kind != 3
        || (PatternTables.patternWeights[side][1] & pathFlags) != pathFlags) {
      AttackPosition attacks = grid.generators[side].attacks[kind];
      long sourceBits = head.origin == null ? 0L : head.origin.summary.sourceMask.bits;
      long targetBits = head.origin == null ? 0L : head.origin.summary.targetMask.bits;
      int steps =
          attacks.stepsBetween(
              head.variant, tail.variant, sourceBits | 1L << piece.variant, false, targetBits, 1);
      // extra = steps - stepCount; for example, 5 steps against a stepCount of 3 gives 2, which is
      // level 1 unless 2 exceeds grid.counts for the side, in which case it is level 2. Exactly 1
      // extra step gives level 0.
      int extra = steps - head.stepCount;
      int level = extra == 1 ? 0 : extra > grid.counts[side] ? 2 : 1;
      return PatternTables.patternWeights[side][level];
    }
    return pathFlags;
  }

  /**
   * A spacing edge from head to the last step of parentNode is added only if head's stateC at its
   * own bucket reaches that step's square. The flags are built as in slotCost, and the addEdge
   * result is returned as is.
   */
  private int spacingCheck(SppNode head, SppNode tail, RouteNode parentNode, int mask) {
    SppNode target = parentNode.lastNode().value;
    if (parentNode.firstNode().value == target) {
      return 0;
    }
    int side = head.level;
    int bucket = layout.bucketOf(side, head.iffMax);
    if ((head.stateC.boards[bucket].bits & (1L << target.variant)) != 0L) {
      int edgeMode = side == target.level ? 2 : 1;
      int kind =
          target.promotion != 2 && target.promotion != 3
              ? Symbol.localCoeffIndex[parentNode.moveType()]
              : Symbol.globalCoeffIndex[parentNode.moveType()];
      int sideFlags = pathFlags;
      if (kind != 6) {
        int parentSide = parentNode.firstNode().value.level;
        SppNode previous = parentNode.lastNode().getPrev().value;
        if (previous.origin != null
            && previous.origin.summary.primaryCount + previous.origin.summary.secondaryCount > 1) {
          return 0;
        }
        int level = (previous.flags & 2) != 0 ? 0 : 1;
        sideFlags = PatternTables.patternWeights[parentSide][level];
      }
      boolean ownPiece = tail.typeIndex >= 8 && tail.promotion != 2 && tail.promotion != 3;
      int edgeFlags;
      if ((edgeFlags =
              sideFlags
                  & mask
                  & (!ownPiece && target.variant != tail.variant
                      ? spacingFlags(head, tail, target)
                      : pathFlags)
                  & PatternTables.patternWeights[side][bucket]
                  & pathFlags)
          != 0) {
        return collisionChecker.addEdge(
            head.backwardEdges, target.forwardEdges, edgeMode, edgeFlags, 4, null);
      }
    }
    return 0;
  }

  /**
   * Decides whether a one-node route's case is charged (-2, with the charge recorded in the
   * trace), rejected (-1) or needs nothing (0). It never writes to reference.
   */
  private int routeCost(SppNode head, Node<SppNode> tail, CoefficientCoder coder, int mask) {
    SppNode target = coder.lastNode().value;
    int side = target.level;
    int startSlot;
    // First rule: a start slot of 8 or more equal to the move type, tied to a holder whose last
    // step has promotion 2, and a head without flag bit 2.
    if ((startSlot = coder.firstNode().value.typeIndex) >= 8
        && coder.moveType() == startSlot
        && coder.pieceIndex() >= 0
        && grid.squares[BoardConstants.opposite[side]][coder.pieceIndex()].lastNode().value.promotion
            == 2
        && (head.flags & 2) == 0) {
      int headMove = grid.squares[head.level][head.typeIndex].moveType();
      // That rule charges 2 only when head's route has coefficient kind 3, its side count is at
      // most 1, every node from tail back to head has non-zero iffMax and flag bit 2 clear, and no
      // holder step after the one targeting startSlot has its own targetSlot.
      if ((head.promotion != 2 && head.promotion != 3
                  ? Symbol.localCoeffIndex[headMove]
                  : Symbol.globalCoeffIndex[headMove])
              == 3
          && grid.counts[head.level] <= 1) {
        for (Node<SppNode> cursor = tail; cursor.value != head; cursor = cursor.getPrev()) {
          if (cursor.value.iffMax == 0 || (cursor.value.flags & 2) != 0) {
            return 0;
          }
        }
        RouteNode holder = grid.squares[BoardConstants.opposite[side]][coder.pieceIndex()];
        for (Node<SppNode> cursor = holder.lastNode();
            cursor.value.targetSlot != startSlot;
            cursor = cursor.getPrev()) {
          if (cursor.value.targetSlot != -1) {
            return 0;
          }
        }
        reporter.frame.trace.record(
            holder.firstNode().value.level, holder.lastNode().value.typeIndex, false, 2);
        return -2;
      }
    }

    int tailSquare = tail.value.variant;
    int targetSquare = target.variant;
    boolean sameSquare = targetSquare == tailSquare;
    // Further charges need both ends at the 2147483547 threshold (a null head counts as being
    // there) and a mask that covers pathFlags.
    if ((head == null || head.iffMax >= 2147483547)
        && tail.value.iffMax >= 2147483547
        && (pathFlags & mask) == pathFlags) {
      if (coder.pieceIndex() == -1) {
        if (sameSquare) {
          // Same-square charge: 4 for a typeIndex-0 tail on the other side when the start slot is
          // 0, 6 or 7, otherwise 2. For example, a charge of 4 with counts at 3 gives -1.
          int charge =
              tail.value.typeIndex == 0
                      && side != tail.value.level
                      && (startSlot == 0 || startSlot == 6 || startSlot == 7)
                  ? 4
                  : 2;
          if (!(grid.counts[side] >= charge
              && target.typeIndex < 8
              && (grid.status.blockedSlots[side] & 1 << startSlot) == 0)) {
            return -1;
          }
          reporter.frame.trace.record(
              coder.firstNode().value.level, coder.lastNode().value.typeIndex, false, charge);
          return -2;
        }
        if (head != null) {
          // A head whose reach does not cover the target square (see isFree) needs nothing;
          // otherwise slot 0 goes through canSplit's tiers and other slots record a charge of 2.
          if (isFree(head, targetSquare)) {
            return 0;
          }
          if (!(grid.counts[side] >= 2 && target.typeIndex < 8)) {
            return -1;
          }
          if (startSlot == 0) {
            if (!canSplit(head, tail, coder)) {
              return -1;
            }
          } else {
            reporter.frame.trace.record(
                coder.firstNode().value.level, coder.lastNode().value.typeIndex, false, 2);
          }
          return -2;
        }
      } else {
        int holderSide = BoardConstants.opposite[side];
        RouteNode holder = grid.squares[holderSide][coder.pieceIndex()];
        // A tied route is charged only when the holder's last step targets the start slot and
        // either the holder's side count is at most 1 or that step is a slot of 8 or more equal to
        // the holder's move type.
        if (holder.lastNode().value.targetSlot == startSlot
            && (grid.counts[holderSide] <= 1
                || holder.lastNode().value.typeIndex >= 8
                    && holder.lastNode().value.typeIndex == holder.moveType())) {
          if (sameSquare) {
            // In the tied case a charge of 4 applies only to start slots 6 and 7.
            int charge =
                tail.value.typeIndex == 0
                        && side != tail.value.level
                        && (startSlot == 6 || startSlot == 7)
                    ? 4
                    : 2;
            if (!(grid.counts[side] >= charge
                && target.typeIndex < 8
                && (grid.status.blockedSlots[side] & 1 << startSlot) == 0)) {
              return -1;
            }
            reporter.frame.trace.record(
                coder.firstNode().value.level, coder.lastNode().value.typeIndex, false, charge);
            return -2;
          }
          if (head != null) {
            boolean affordable =
                grid.counts[side] >= 2
                    && target.typeIndex < 8
                    && (grid.status.blockedSlots[side] & 1 << startSlot) == 0;
            if (isFree(head, targetSquare)) {
              return 0;
            }
            if (!affordable) {
              return -1;
            }
            reporter.frame.trace.record(
                coder.firstNode().value.level, coder.lastNode().value.typeIndex, false, 2);
            return -2;
          }
        }
      }
    }
    return 0;
  }

  /**
   * Picks the first matching tier (8, 6, 4, then 2 as the fallback) and records it in the trace
   * without changing grid.counts; it returns false only when the side's count is below the matched
   * tier.
   */
  private boolean canSplit(SppNode head, Node<SppNode> tail, CoefficientCoder coder) {
    int side = coder.firstNode().value.level;
    if ((grid.status.flags & pinMaskE[side]) == pinMaskE[side]
        && (Squares.fileOf[head.variant] >= 4 || Squares.fileOf[tail.value.variant] >= 4)) {
      if (grid.counts[side] < 8) {
        return false;
      }
      reporter.frame.trace.record(side, 0, false, 8);
      return true;
    }
    long occupancy =
        1L << head.variant
            | head.stateC.boards[layout.bucketOf(head.level, head.iffMax)].bits
            | 1L << tail.value.variant;
    if ((grid.status.flags & pinMaskC[side]) == pinMaskC[side]
        && (tail.value.targetSlot == 5 || (occupancy & pinMaskD[side]) == pinMaskD[side])) {
      if (grid.counts[side] < 6) {
        return false;
      }
      reporter.frame.trace.record(side, 0, false, 6);
      return true;
    }
    if ((grid.status.flags & pinMaskA[side]) == pinMaskA[side]
        && (occupancy & pinMaskB[side]) == pinMaskB[side]) {
      if (grid.counts[side] < 4) {
        return false;
      }
      reporter.frame.trace.record(side, 0, false, 4);
      return true;
    }
    reporter.frame.trace.record(side, 0, false, 2);
    return true;
  }

  /**
   * A head that is one of its own side's pieces (typeIndex 8 or more without promotion 2 or 3), or
   * that has flag bit 2, never counts as free; any other head is free when its stateC reach at its
   * own bucket misses piecePos.
   */
  private boolean isFree(SppNode head, int piecePos) {
    if (((head.typeIndex >= 8)
            && (head.promotion != 2)
            && (head.promotion != 3))
        || ((head.flags
                & 2)
            != 0)) {
      return false;
    }

    return (head.stateC.boards[layout.bucketOf(head.level, head.iffMax)].bits
            & (1L << piecePos))
        == 0;
  }
}
