/*
 * Builds a weighted move graph for both sides from the route chains held in a Position, then asks
 * a RouteEstimator to cost it. evaluate() first links each route's consecutive nodes with forward
 * and reverse arcs carrying edge counts, levels, markers, ranks and phases, handing the non-pawn
 * tails to linkChain. It then adds cross-route arcs through EdgePropagator.addEdge for paired
 * routes, king lines, check-protection requests and board state flags. slotIndex, the flags mask
 * and the vertex fields written here are shared with the RouteEstimator built in the constructor,
 * so prepare() and cost() run only after the graph is complete. The result is -1 or -2 on failure,
 * otherwise 1 or 0.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.MoveTable;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.Position;
import ch.alnono.engine.analysis.search.collision.PieceRoute;
import ch.alnono.baseline.collision.search.RegisterUsage;
import ch.alnono.analysis.frame.AnalysisFrameHolder;
import ch.alnono.protection.plan.CheckProtectionAddition;
import ch.alnono.protection.plan.CheckProtectionPlanner;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.solver.graph.LevelTable;
import ch.alnono.solver.graph.PatternTables;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.chess.moves.StateFlags;
import ch.alnono.solver.cache.Strategy;

import java.util.Arrays;

public class PathEvaluator {
   /**
    * Per-side analyzers taken from the Position; their analyses arrays are indexed by the codes
    * Symbol.lengthsA or Symbol.lengthsB give for a slot or piece kind.
    */
   private final PieceAnalyzer[] segmentGroups;

   private final Position layout;
   /**
    * Maps a board square (0..63) to the slot of the unpaired route whose twin node sits on it, or
    * -1; the RouteEstimator gets the same array object, so it sees each refill.
    */
   private final int[] slotIndex;
   public BoardView shape;
   private final EdgePropagator rules;
   private final LevelTable weights;
   private final CheckProtectionPlanner pairs;
   private final RouteEstimator scorer;
   /**
    * Pattern mask chosen from both sides' counts at the start of evaluate(); every arc added here
    * is ANDed with it, and the scorer is handed the same value.
    */
   private int flags;
   private final Strategy grid;
   private final AttackLookup tileMapper;
   /**
    * Code of the two counts together, passed to every addOrUpdateArc call made for the king's
    * first step.
    */
   private int pivot;
   /**
    * Standard Java idiom: true when assertions are off for this class, so the check in linkChain
    * is skipped.
    */
   private static boolean assertionsDisabled = !PathEvaluator.class.desiredAssertionStatus();

   public PathEvaluator(
      Strategy board,
      Position nodeMap,
      EdgePropagator arcLedger,
      AttackLookup interpreter,
      AlnonoParameters limits,
      LevelTable scoreTables,
      AnalysisFrameHolder reachQueries,
      RegisterUsage outputs,
      CheckProtectionPlanner checkPairs
   ) {
      this.grid = board;
      this.layout = nodeMap;
      this.pairs = checkPairs;
      this.segmentGroups = nodeMap.generators;
      // Created once and filled by evaluate(); the RouteEstimator below holds the same reference
      // instead of a copy.
      this.slotIndex = new int[64];
      this.rules = arcLedger;
      this.tileMapper = interpreter;
      this.weights = scoreTables;
      this.scorer = new RouteEstimator(board, nodeMap, interpreter, arcLedger, limits, this.slotIndex, reachQueries, outputs);
   }

   public final int evaluate() {
      // Clears the square-to-slot map so that only routes of this position are found by the
      // scorer.
      Arrays.fill(this.slotIndex, -1);
      int leftIndex = AttackLookup.squareCode(this.layout.counts[0]);
      int rightIndex = AttackLookup.squareCode(this.layout.counts[1]);


      // patternSteps is indexed by the square codes of the two counts, so both counts must map
      // into that table's range.
      this.flags = PatternTables.patternSteps[leftIndex][rightIndex];
      this.pivot = AttackLookup.pairCode(this.layout.counts[0], this.layout.counts[1]);
      this.scorer.pathFlags = this.flags;

      for (int side = 0; side <= 1; side++) {
         // Base for level values of this side; e.g. a pieceLimits value of 8 gives 2*7+0 = 14 for
         // side 0 and 15 for side 1.
         int mainSideWeight = 2 * (this.grid.settings.pieceLimits[side] - 1) + side;
         int limit = this.layout.counts[side];
         // The king's kind code picks the branches below: 1 leaves slot 0 to linkChain alone, 4
         // pairs slot 0 with slot 2, any other value pairs it with slot 3 (and 2 also gives slot 3
         // its own first step).
         int king = Symbol.stepB[this.layout.squares[side][0].kind()];

         for (int slot = 0; slot < 8; slot++) {
            CoefficientCoder sq = this.layout.squares[side][slot];
            AttackPosition gen = this.segmentGroups[side].analyses[Symbol.lengthsA[slot]];
            Node currentNode = sq.node();
            // Only routes without a partner are entered in slotIndex, keyed by the square of their
            // twin node.
            if (sq.partner() == -1) {
               this.slotIndex[sq.twin().value.variant] = slot;
            }

            // Starting edge count: slots 0..5 start at 2, slots 6 and 7 at 0; the branches below
            // may raise it.
            int edgeCap = slot < 6 ? 2 : 0;
            // sentinel values on the forward edges of the first node
            currentNode.value.forwardEdges.edgeCount = -1000;
            currentNode.value.forwardEdges.level = 1000;
            currentNode.value.forwardEdges.marker = 2000;
            currentNode.value.forwardEdges.rank = 3000;
            currentNode.value.forwardEdges.phase = 3000;
            int edgesLeft;
            int totalEdges;
            // edgesLeft counts down as steps are linked, while totalEdges keeps the route's full
            // weight so rank and phase can be derived as totalEdges minus edgesLeft.
            edgesLeft = totalEdges = sq.weight();
            // The king's first step is built by hand, tied to the first step of the alternate
            // route, and then linkChain continues from the king's second node.
            if (slot == 0 && king != 1) {
               CoefficientCoder altSq;
               int altEdges;
               CoefficientCoder liftingSq;
               CoefficientCoder guidingSq;
               CoefficientCoder supportSq;
               // King code 4 uses slots 2, 6, 4 and 1; other codes use slots 3, 7 and 5 with no
               // support route.
               if (king == 4) {
                  altEdges = (altSq = this.layout.squares[side][2]).weight();
                  liftingSq = this.layout.squares[side][6];
                  guidingSq = this.layout.squares[side][4];
                  supportSq = this.layout.squares[side][1];
                  edgeCap = 8;
               } else {
                  altEdges = (altSq = this.layout.squares[side][3]).weight();
                  liftingSq = this.layout.squares[side][7];
                  guidingSq = this.layout.squares[side][5];
                  supportSq = null;
                  edgeCap = 6;
               }

               SppNode liftingNode = liftingSq.node().value;
               SppNode guidingNode = guidingSq.node().value;
               Node altNode = altSq.node();
               int startCount = side + edgeCap;
               // E.g. side 0 with mainSideWeight 14, a king weight of 3 and an alternate weight of
               // 2 gives 14 - 2*(3+2-1) = 6.
               int startLevel = mainSideWeight - 2 * (edgesLeft + altEdges - 1);
               Vertex forwardCarrier = currentNode.value.backwardEdges;
               Vertex reverseCarrier = currentNode.getNext().value.forwardEdges;
               // The two carriers of the king's first step are marked as each other's pending
               // partner, as at other zero-cost steps.
               forwardCarrier.pending = reverseCarrier;
               reverseCarrier.pending = forwardCarrier;
               Vertex altForward = altNode.value.backwardEdges;
               Vertex altReverse = altNode.getNext().value.forwardEdges;
               // Zero-cost arcs join the king's first step, both ways, to both ends of the
               // alternate route's first step, so either route's opening move reaches the other.
               forwardCarrier.connect(reverseCarrier, 0, this.flags);
               forwardCarrier.connect(altForward, 0, this.flags);
               forwardCarrier.connect(altReverse, 0, this.flags);
               reverseCarrier.connect(forwardCarrier, 0, this.flags);
               altForward.connect(forwardCarrier, 0, this.flags);
               altReverse.connect(forwardCarrier, 0, this.flags);
               forwardCarrier.edgeCount = startCount;
               forwardCarrier.level = startLevel;
               // Only this branch uses up one edge before linkChain; e.g. weight 3 gives marker 2,
               // phase 1 and rank 0 on both carriers.
               edgesLeft--;
               forwardCarrier.marker = edgesLeft;
               forwardCarrier.phase = totalEdges - forwardCarrier.marker;
               forwardCarrier.rank = forwardCarrier.phase - 1;
               reverseCarrier.edgeCount = startCount;
               reverseCarrier.level = startLevel;
               reverseCarrier.marker = edgesLeft;
               reverseCarrier.rank = forwardCarrier.rank;
               reverseCarrier.phase = forwardCarrier.phase;
               Vertex liftingCarrier = liftingNode.backwardEdges;
               Vertex guidingCarrier = guidingNode.backwardEdges;
               // Arcs of cost 2 from routes 6, 4 and 1 into the king's first step are added only
               // for routes that have no partner.
               if (liftingSq.partner() == -1) {
                  liftingCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               if (guidingSq.partner() == -1) {
                  guidingCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               if (supportSq != null && supportSq.partner() == -1) {
                  Vertex supportCarrier = supportSq.node().value.backwardEdges;
                  supportCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               // linkChain starts at the king's second node; with code 4 edgeCap goes from 8 to
               // 10, so it receives side + 10.
               currentNode = currentNode.getNext();
               edgeCap += 2;
            } else if (slot == 2 && king == 4) {
               int kingLevel = this.layout.squares[side][0].level;
               edgeCap = 8;
               int startCount = side + edgeCap;
               // Uses the king route's level field where the slot 0 branch used the alternate
               // route's weight.
               int startLevel = mainSideWeight - 2 * (edgesLeft + kingLevel - 1);
               SppNode liftingNode = this.layout.squares[side][6].node().value;
               SppNode guidingNode = this.layout.squares[side][4].node().value;
               SppNode supportNode = this.layout.squares[side][1].node().value;
               Vertex forwardCarrier = currentNode.value.backwardEdges;
               Vertex reverseCarrier = currentNode.getNext().value.forwardEdges;
               forwardCarrier.pending = reverseCarrier;
               reverseCarrier.pending = forwardCarrier;
               forwardCarrier.connect(reverseCarrier, 0, this.flags);
               forwardCarrier.edgeCount = startCount;
               forwardCarrier.level = startLevel;
               forwardCarrier.marker = edgesLeft;
               forwardCarrier.rank = 0;
               forwardCarrier.phase = 0;
               reverseCarrier.edgeCount = startCount;
               reverseCarrier.level = startLevel;
               reverseCarrier.marker = edgesLeft;
               reverseCarrier.rank = 0;
               reverseCarrier.phase = 0;
               Vertex liftingCarrier = liftingNode.backwardEdges;
               Vertex guidingCarrier = guidingNode.backwardEdges;
               Vertex supportCarrier = supportNode.backwardEdges;
               if (this.layout.squares[side][6].partner() == -1) {
                  liftingCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               if (this.layout.squares[side][4].partner() == -1) {
                  guidingCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               if (this.layout.squares[side][1].partner() == -1) {
                  supportCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               currentNode = currentNode.getNext();
               edgeCap += 2;
            } else if (slot == 3 && king == 2) {
               int kingLevel = this.layout.squares[side][0].level;
               edgeCap = 6;
               int startCount = side + edgeCap;
               SppNode liftingNode = this.layout.squares[side][7].node().value;
               SppNode guidingNode = this.layout.squares[side][5].node().value;
               int startLevel = mainSideWeight - 2 * (edgesLeft + kingLevel - 1);
               Vertex forwardCarrier = currentNode.value.backwardEdges;
               Vertex reverseCarrier = currentNode.getNext().value.forwardEdges;
               forwardCarrier.pending = reverseCarrier;
               reverseCarrier.pending = forwardCarrier;
               forwardCarrier.connect(reverseCarrier, 0, this.flags);
               forwardCarrier.edgeCount = startCount;
               forwardCarrier.level = startLevel;
               forwardCarrier.marker = edgesLeft;
               forwardCarrier.rank = 0;
               forwardCarrier.phase = 0;
               reverseCarrier.edgeCount = startCount;
               reverseCarrier.level = startLevel;
               reverseCarrier.marker = edgesLeft;
               reverseCarrier.rank = 0;
               reverseCarrier.phase = 0;
               Vertex liftingCarrier = liftingNode.backwardEdges;
               Vertex guidingCarrier = guidingNode.backwardEdges;
               if (this.layout.squares[side][7].partner() == -1) {
                  liftingCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               if (this.layout.squares[side][5].partner() == -1) {
                  guidingCarrier.addOrUpdateArc(
                     forwardCarrier, 2, this.flags, this.pivot, 8, this.weights, null
                  );
               }

               currentNode = currentNode.getNext();
               edgeCap += 2;
            }

            // Every slot 0..7 passes through here; for slots not handled above, currentNode is
            // still the first node and edgesLeft the full weight.
            this.linkChain(currentNode, side, side + edgeCap, mainSideWeight, limit, edgesLeft, totalEdges, gen);
         }

         // Slots 8..15 are handled apart: a kind up to 15 is linked step by step here, a larger
         // kind only up to its change node and then through linkChain.
         for (int slot = 8; slot <= 15; slot++) {
            CoefficientCoder sq = this.layout.squares[side][slot];
            if (sq.partner() == -1) {
               this.slotIndex[sq.twin().value.variant] = slot;
            }

            int edgesLeft;
            int totalEdges;
            edgesLeft = totalEdges = sq.weight();
            Node currentNode = sq.node();
            currentNode.value.forwardEdges.edgeCount = -1000;
            currentNode.value.forwardEdges.level = 1000;
            currentNode.value.forwardEdges.marker = 2000;
            currentNode.value.forwardEdges.rank = 3000;
            currentNode.value.forwardEdges.phase = 3000;
            // Each step gets a zero-cost forward arc and a reverse arc; with weight 3 the steps
            // get edge counts side+0 and side+2 and levels mainSideWeight-4 and mainSideWeight-2.
            if (sq.kind() <= 15) {
               int columnOffset = 0;
               int levelOffset = 2 * (edgesLeft - 1);
               currentNode = sq.node();

               for (int stepIndex = 0; currentNode.getNext() != null; currentNode = currentNode.getNext()) {
                  Vertex forward = currentNode.value.backwardEdges;
                  Vertex reverse = currentNode.getNext().value.forwardEdges;
                  forward.connect(reverse, 0, this.flags);
                  forward.edgeCount = side + columnOffset;
                  forward.level = mainSideWeight - levelOffset;
                  edgesLeft--;
                  forward.marker = edgesLeft;
                  forward.phase = totalEdges - edgesLeft;
                  forward.rank = forward.phase - 1;
                  reverse.edgeCount = forward.edgeCount;
                  reverse.level = forward.level;
                  reverse.marker = edgesLeft;
                  reverse.rank = forward.rank;
                  reverse.phase = forward.phase;
                  int blockedMask = this.flags;
                  // Only the first step, when this side has a nonzero count and the reached
                  // square's rank index is neither 2 nor 5, gets a reverse arc narrowed by column
                  // 0 of patternWeights and no pending pairing.
                  if (stepIndex++ == 0 && limit != 0 && Squares.ranks[reverse.node.variant] != 2 && Squares.ranks[reverse.node.variant] != 5) {
                     blockedMask &= PatternTables.patternWeights[side][0];
                  } else {
                     forward.pending = reverse;
                     reverse.pending = forward;
                  }

                  reverse.connect(forward, 0, blockedMask);
                  columnOffset += 2;
                  levelOffset -= 2;
               }

               // A chain of a single node skips the loop, so these sentinels then land on that
               // first node.
               currentNode.value.backwardEdges.edgeCount = -1000;
               currentNode.value.backwardEdges.level = 1000;
               currentNode.value.backwardEdges.marker = 2000;
               currentNode.value.backwardEdges.rank = 3000;
               currentNode.value.backwardEdges.phase = 3000;
            } else {
               // Routes of kind above 15 use the analyzer picked by lengthsB, which is passed to
               // linkChain for the part after the change.
               AttackPosition gen = this.segmentGroups[side].analyses[Symbol.lengthsB[sq.kind()]];
               int columnOffset = 0;
               int levelOffset = 2 * (edgesLeft - 1);
               currentNode = sq.node();

               // walk up to the node where the route changes its piece
               for (int stepIndex = 0; currentNode.value.promotion != 2; currentNode = currentNode.getNext()) {
                  Vertex forward = currentNode.value.backwardEdges;
                  Vertex reverse = currentNode.getNext().value.forwardEdges;
                  forward.connect(reverse, 0, this.flags);
                  forward.edgeCount = side + columnOffset;
                  edgesLeft--;
                  forward.marker = edgesLeft;
                  forward.phase = totalEdges - edgesLeft;
                  forward.rank = forward.phase - 1;
                  forward.level = mainSideWeight - levelOffset;
                  reverse.edgeCount = forward.edgeCount;
                  reverse.level = forward.level;
                  reverse.marker = edgesLeft;
                  reverse.rank = forward.rank;
                  reverse.phase = forward.phase;
                  int blockedMask = this.flags;
                  if (stepIndex++ == 0 && limit != 0 && Squares.ranks[reverse.node.variant] != 2 && Squares.ranks[reverse.node.variant] != 5) {
                     blockedMask &= PatternTables.patternWeights[side][0];
                  } else {
                     forward.pending = reverse;
                     reverse.pending = forward;
                  }

                  reverse.connect(forward, 0, blockedMask);
                  columnOffset += 2;
                  levelOffset -= 2;
               }

               // The edge count carries on from the steps already linked, so linkChain continues
               // the same numbering.
               this.linkChain(currentNode, side, side + columnOffset, mainSideWeight, limit, edgesLeft, totalEdges, gen);
            }
         }
      }

      // link every paired route to the matching node of its partner's route
      for (int side = 0; side <= 1; side++) {
         // Any addEdge failure here or in the later loops ends evaluate() at once with -1, leaving
         // the scorer uncalled.
         int opponentPerspective = BoardConstants.opposite[side];

         for (int slot = 0; slot <= 15; slot++) {
            CoefficientCoder sqx = this.layout.squares[side][slot];
            if (sqx.partner() >= 0) {
               Node partnerNode = this.layout.squares[opponentPerspective][sqx.partner()].node();

               // Starts after the partner route's first node and stops at the node whose xIndex
               // equals this slot; such a node must exist in the partner route.
               for (partnerNode = partnerNode.getNext(); partnerNode.value.xIndex != slot; partnerNode = partnerNode.getNext()) {
               }

               SppNode twinNode = sqx.twin().value;
               // When the twin node is the route's own first node, the twin-to-partner arc is not
               // added.
               if (twinNode != sqx.node().value) {
                  Vertex twinForward = twinNode.forwardEdges;
                  Vertex partnerForward = partnerNode.value.forwardEdges;
                  if (this.rules.addEdge(twinForward, partnerForward, 1, this.flags, 2, null) == -1) {
                     return -1;
                  }
               }

               // Paired routes also get an arc from the node before the partner's meeting node
               // into this route's first step.
               if (sqx.isPaired()) {
                  Vertex sqForward = sqx.node().value.backwardEdges;
                  Vertex partnerBackward = partnerNode.getPrev().value.forwardEdges;
                  if (this.rules.addEdge(partnerBackward, sqForward, 1, this.flags, 2, null) == -1) {
                     return -1;
                  }
               }
            }
         }
      }

      // Adds arcs between each king and the interior nodes of every enemy route whose square is
      // linked to the king's start or end square in MoveTable.reachable.
      for (int side = 0; side <= 1; side++) {
         int opponent = BoardConstants.opposite[side];
         Node kingNode = this.layout.squares[side][0].node();
         // A king route with one node has no move to order against, so it is skipped.
         if (kingNode.getNext() == null) {
            continue;
         }

         Node kingTwin = this.layout.squares[side][0].twin();
         int kingSquare = kingNode.value.variant;
         int kingTwinSquare = kingTwin.value.variant;

         for (int slot = 0; slot <= 15; slot++) {
            PieceRoute route = this.layout.squares[opponent][slot];
            Node course = route.node();
            int pieceType = Symbol.lengthsA[route.kind()];

            // Visits every node except the first and the last; a route of one or two nodes adds
            // nothing here.
            for (course = course.getNext(); course != null && course.getNext() != null; course = course.getNext()) {
               // Only nodes whose iffMax is at or above this large threshold take part.
               if (course.value.iffMax >= 2147483547) {
                  if (MoveTable.reachable[kingSquare][opponent][pieceType][course.value.variant]
                     && this.rules.addEdge(kingNode.value.backwardEdges, course.value.backwardEdges, 1, this.flags, 32, null) == -1) {
                     return -1;
                  }

                  // The arc toward the king's final node is added only when this side's count is
                  // below 2 and the node before the king's twin lacks flag bit 2.
                  if (MoveTable.reachable[kingTwinSquare][opponent][pieceType][course.value.variant]
                     && this.layout.counts[side] < 2
                     && (kingTwin.getPrev().value.flags & 2) == 0
                     && this.rules.addEdge(course.value.backwardEdges, kingTwin.value.forwardEdges, 1, this.flags, 32, null) == -1) {
                     return -1;
                  }
               }

               // From the node after a change node on, the piece type comes from lengthsB instead
               // of lengthsA.
               if (course.getNext().value.promotion == 2) {
                  pieceType = Symbol.lengthsB[route.kind()];
               }
            }
         }
      }

      // Each planned protection joins the request's node and the target node, in each direction
      // whose vertex has an index other than -1.
      for (int i = 0; i < this.pairs.additions.size(); i++) {
         CheckProtectionAddition addition = this.pairs.additions.get(i);
         SppNode targetNode = ProtectionPattern.findSpp(addition.cage, addition.piece, addition.position, this.layout);
         SppNode requestNode = ProtectionPattern.findSpp(addition.request.from, 0, addition.request.to, this.layout);
         if (requestNode.forwardEdges.index != -1
            && this.rules.addEdge(requestNode.forwardEdges, targetNode.backwardEdges, 1, this.flags, 32, null) == -1) {
            return -1;
         }

         if (requestNode.backwardEdges.index != -1
            && this.rules.addEdge(targetNode.forwardEdges, requestNode.backwardEdges, 1, this.flags, 32, null) == -1) {
            return -1;
         }
      }

      // Each set bit of the state flags names two squares; the routes ending there are joined by
      // one arc of kind 4.
      if (this.grid.sourceData.flags > 0) {
         flagLoop:
         for (int bitIndex = 0; bitIndex < StateFlags.bitValues.length; bitIndex++) {
            int bit = StateFlags.bitValues[bitIndex];
            if ((this.grid.sourceData.flags & bit) != 0) {
               // Both tables are indexed by the bit value itself, not by its position in
               // bitValues.
               int secondSquare = StateFlags.rightMasks[bit];
               int firstSquare = StateFlags.leftMasks[bit];
               int firstSide = this.grid.settings.squareTables.sideOfSquare[firstSquare];
               int secondSide = this.grid.settings.squareTables.sideOfSquare[secondSquare];
               int index = 0;
               // Looks first at slots 6 and 7, then at slots 8..15 with lengthsB code 5; if none
               // ends on firstSquare, index stays 0 and the king's route is used.
               if (this.layout.squares[firstSide][6].twin().value.variant == firstSquare) {
                  index = 6;
               } else if (this.layout.squares[firstSide][7].twin().value.variant == firstSquare) {
                  index = 7;
               } else {
                  for (int slot = 8; slot <= 15; slot++) {
                     PieceRoute candidate = this.layout.squares[firstSide][slot];
                     if (candidate.twin().value.variant == firstSquare
                        && Symbol.lengthsB[candidate.kind()] == 5) {
                        // A matching route that ends on a change node makes the whole bit be
                        // skipped.
                        if (candidate.twin().value.promotion == 2) {
                           continue flagLoop;
                        }

                        index = slot;
                        break;
                     }
                  }
               }

               PieceRoute firstRoute = this.layout.squares[firstSide][index];
               // Rank index 0 counts as side 0, any other rank as side 1.
               int homeSide = Squares.ranks[firstSquare] == 0 ? 0 : 1;
               PieceRoute secondRoute = null;
               if (homeSide != secondSide) {
                  for (int slot = 8; slot <= 15; slot++) {
                     PieceRoute candidate = this.layout.squares[secondSide][slot];
                     if (candidate.twin().value.variant == secondSquare
                        && Symbol.lengthsB[candidate.kind()] == 6
                        && candidate.partner() < 0) {
                        secondRoute = candidate;
                        break;
                     }
                  }
               } else {
                  // On the same side the slot comes from the first square's file through group8;
                  // if that route does not end on secondSquare unpaired, the slot for the second
                  // square's file is taken without a further check.
                  int slot = Symbol.group8[Squares.files[firstSquare]];
                  PieceRoute candidate = this.layout.squares[secondSide][slot];
                  if (candidate.twin().value.variant == secondSquare
                     && candidate.partner() < 0) {
                     secondRoute = candidate;
                  } else {
                     slot = Symbol.group8[Squares.files[secondSquare]];
                     secondRoute = this.layout.squares[secondSide][slot];
                  }
               }

               Vertex firstEdges = firstRoute.twin().value.forwardEdges;
               Vertex secondEdges = secondRoute.twin().value.forwardEdges;
               // Weight 2 when both squares belong to the same side, else 1.
               if (this.rules.addEdge(firstEdges, secondEdges, firstSide == secondSide ? 2 : 1, this.flags, 4, null) == -1) {
                  return -1;
               }
            }
         }
      }

      // prepare() must follow all arc building, since the scorer reads the vertices and slotIndex
      // filled above.
      this.scorer.prepare();
      int invalidMoveWhite;
      // Side 0 is costed first; a result of -1 or -2 is returned at once and side 1 is not costed.
      if ((invalidMoveWhite = this.scorer.cost(0, 0xFFFF)) == -1 || invalidMoveWhite == -2) {
         return invalidMoveWhite;
      }

      int invalidMoveBlack;
      if ((invalidMoveBlack = this.scorer.cost(1, 0xFFFF)) == -1 || invalidMoveBlack == -2) {
         return invalidMoveBlack;
      }

      // E.g. costs 0 and 3 give 1, costs 0 and 0 give 0.
      return invalidMoveWhite + invalidMoveBlack > 0 ? 1 : 0;
   }

   /**
    * Links a route from firstNode to its end: forward arcs costed by each node's lowerBound,
    * reverse arcs on zero-cost steps, bridges over lifted nodes, and shortcut arcs from earlier
    * qualifying nodes when the side's count (enemyPiecesOnOpponentSide) is above zero.
    */
   private void linkChain(
      Node firstNode, int firstNodeDirection, int edgeCap, int mainSideWeight, int enemyPiecesOnOpponentSide, int edgesLeft, int totalEdges, AttackPosition gen
   ) {
      // The starting node must have flags above zero.
      if (!assertionsDisabled && firstNode.value.flags <= 0) {
         throw new AssertionError();
      } else {
         // With a single node no arcs are added and only the end sentinels below are written.
         if (firstNode.getNext() != null) {
            Node pendingNode = firstNode;
            Node lastNode = firstNode;
            SppNode liftedNode = null;
            // E.g. totalEdges 3 and edgesLeft 3 give rank 0 and levelCap 4; with edgeCap 2 and
            // mainSideWeight 14 the first vertex gets edge count 2 and level 10.
            int rank = totalEdges - edgesLeft;
            int levelCap = 2 * (edgesLeft - 1);
            int edgesToTheLeftOfCurrentNode = 0;
            int edgesSincePending = 0;

            while (firstNode.getNext() != null) {
               Node succ = firstNode.getNext();
               SppNode node = firstNode.value;
               SppNode succNode = succ.value;
               Vertex current = node.backwardEdges;
               Vertex succiee = succ.value.forwardEdges;
               int liftExtra = 0;
               // a lifted node bridges over to the successor
               if (liftedNode != null && (succNode.flags & 4) == 0) {
                  // The bridge costs 2*(upperBound-1) and its mask comes from the pattern cell for
                  // the lifted node's and successor's iffMax; a lifted node stays pending across
                  // successors that carry flag bit 4, unless a later node replaces it.
                  int liftCell = this.tileMapper.lookupCell(firstNodeDirection, liftedNode.iffMax, succNode.iffMax);
                  int liftMask = PatternTables.patternWeights[firstNodeDirection][liftCell] & this.flags;
                  liftedNode.backwardEdges.connect(succiee, 2 * (liftedNode.upperBound - 1), liftMask);
                  liftExtra = liftedNode.extra;
                  liftedNode = null;
               }

               if (node.upperBound > 0) {
                  liftedNode = node;
               }

               // Steps spanning several edges cost more: lowerBound 1 gives cost 0, lowerBound 3
               // gives cost 4.
               int span = node.lowerBound;
               edgesSincePending += span;
               edgesToTheLeftOfCurrentNode += span;
               int stepCost = 2 * (span - 1);
               int cell = this.tileMapper.lookupCell(firstNodeDirection, current.node.iffMax, succiee.node.iffMax);
               current.connect(succiee, stepCost, PatternTables.patternWeights[firstNodeDirection][cell] & this.flags);
               current.marker = edgesLeft - 1;
               current.rank = rank;
               current.phase = current.rank + 1;
               // Vertices whose iffMax is below the count get the out-of-range pair -1000 and 1000
               // instead of real values.
               if (current.node.iffMax >= enemyPiecesOnOpponentSide) {
                  current.edgeCount = edgeCap;
                  current.level = mainSideWeight - levelCap;
               } else {
                  current.edgeCount = -1000;
                  current.level = 1000;
               }

               edgesLeft -= node.lowerBound;
               int nextRank = rank + node.lowerBound;
               int liftLevel = 0;
               // A node that starts a lift also uses up its extra edges: extra 1 removes one more
               // edge and lowers levelCap by 2.
               if (liftedNode == node) {
                  liftLevel = node.extra << 1;
                  edgesLeft -= liftedNode.extra;
                  levelCap -= liftLevel;
               }

               // Rank skips ahead by the extra of a lifted node bridged in this step.
               rank = nextRank + liftExtra;
               succiee.marker = edgesLeft;
               succiee.rank = rank - 1;
               succiee.phase = rank;
               if (succiee.node.iffMax >= enemyPiecesOnOpponentSide) {
                  succiee.edgeCount = edgeCap + stepCost;
                  // The lift level is added after levelCap was lowered by it, so a lifting step's
                  // successor level rises by twice that amount.
                  succiee.level = mainSideWeight - levelCap + stepCost + liftLevel;
               } else {
                  succiee.edgeCount = -1000;
                  succiee.level = 1000;
               }

               // Reverse arcs are added only on zero-cost steps from nodes without flag bit 2.
               if (stepCost == 0 && (node.flags & 2) == 0) {
                  int mask = this.flags;
                  // blocked can be true only when the count is 1; a count of 0 or a blocked step
                  // pairs the vertices as pending with the full mask, any other case narrows the
                  // mask by column 0 of patternWeights.
                  boolean blocked = enemyPiecesOnOpponentSide == 1 && isAdjacencyBlocked(gen, firstNode);
                  if (enemyPiecesOnOpponentSide != 0 && (!blocked || enemyPiecesOnOpponentSide != 1)) {
                     mask &= PatternTables.patternWeights[firstNodeDirection][blocked ? 1 : 0];
                  } else {
                     current.pending = succiee;
                     succiee.pending = current;
                  }

                  succiee.connect(current, 0, mask);
               }

               // pendingNode is the last node whose iffMax reached the count, lastNode the last
               // with iffMax above zero; each may shortcut to the successor at 2*(edges since it -
               // 1), e.g. two single steps cost 2.
               if (enemyPiecesOnOpponentSide > 0) {
                  if (firstNode != pendingNode && succNode.iffMax >= enemyPiecesOnOpponentSide) {
                     pendingNode.value.backwardEdges.connect(succiee, 2 * (edgesSincePending - 1), this.flags);
                  }

                  if (firstNode != lastNode && succNode.iffMax > 0 && succNode.iffMax < enemyPiecesOnOpponentSide) {
                     lastNode.value.backwardEdges.connect(succiee, 2 * (edgesToTheLeftOfCurrentNode - 1), PatternTables.patternWeights[firstNodeDirection][1] & this.flags);
                  }
               }

               // Each step raises the edge count and lowers levelCap by its cost plus 2, so the
               // next node starts 2 further on for a single step.
               edgeCap += stepCost + 2;
               levelCap -= stepCost + 2;
               firstNode = succ;
               // The shortcut origins move to the new node only when its iffMax is above zero, and
               // pendingNode only when it also reaches the count.
               if (enemyPiecesOnOpponentSide > 0 && succNode.iffMax > 0) {
                  lastNode = firstNode;
                  edgesToTheLeftOfCurrentNode = 0;
                  if (succNode.iffMax >= enemyPiecesOnOpponentSide) {
                     pendingNode = firstNode;
                     edgesSincePending = 0;
                  }
               }
            }
         }

         // The final node's backward vertex gets the same sentinels as a route's first forward
         // vertex, so the ends stay out of range.
         SppNode lastValue = firstNode.value;
         lastValue.backwardEdges.edgeCount = -1000;
         lastValue.backwardEdges.level = 1000;
         lastValue.backwardEdges.marker = 2000;
         lastValue.backwardEdges.rank = 3000;
         lastValue.backwardEdges.phase = 3000;
      }
   }

   /**
    * Reports whether the step from firstNode to its successor counts as blocked for the analyzed
    * piece: always for family 5, never unless both nodes pass the iffMax threshold, and otherwise
    * only when no alternative square qualifies.
    */
   private static boolean isAdjacencyBlocked(AttackPosition gen, Node firstNode) {
      if (gen.piece.family == 5) {
         return true;
      } else if (firstNode.value.iffMax >= 2147483547 && firstNode.getNext().value.iffMax >= 2147483547) {
         int from = firstNode.value.variant;
         int to = firstNode.getNext().value.variant;
         SquarePair[] list = gen.moveTable[from];

         // An entry other than the target square whose side bit is set in blockedBits for the
         // origin, and whose squareBuffers value toward the target is 1, makes the step not
         // blocked.
         for (int i = 0; i < list.length; i++) {
            SquarePair target;
            if ((target = list[i]).to != to
               && (gen.blockedBits[from] & 1 << target.side) != 0
               && gen.squareBuffers[target.to][to] == 1) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Passes both arguments straight to the RouteEstimator; evaluate() calls the same cost with
    * 0xFFFF, so the scorer state it relies on is set up there.
    */
   public final int scoreRange(int var1, int var2) {
      return this.scorer.cost(var1, var2);
   }
}
