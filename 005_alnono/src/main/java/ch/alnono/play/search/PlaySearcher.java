/*
 * Searches move sequences for two sides that take turns, using one PlaySearcher per seat linked
 * through partner: each searcher generates its own seat's moves and hands the reply to the other
 * by calling partner.step with the result of checkingPiece for the move just made. Each piece
 * carries a list of Node entries, its line, and a running budget kept in winnerMask. Following the
 * line is free or earns credit, while leaving it charges a cost and is tried only while winnerMask
 * plus the piece's margin stays zero or more. Every tried move applies to the shared playState,
 * pushes on resultTracker, ORs vertex masks into maskSet, recurses, then restores each field and
 * reverts. Apply codes 3 and 4 end a branch with an Outcome sent to the callback, and a false
 * answer sets shared.stopped, which unwinds both searchers.
 */
package ch.alnono.play.search;

import ch.alnono.commons.Sides;
import ch.alnono.commons.layout.Orientation;
import ch.alnono.commons.layout.Squares;
import ch.alnono.commons.lines.Attacks;
import ch.alnono.commons.lines.Lines;
import ch.alnono.commons.lines.Rays;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.pieces.Pieces;
import ch.alnono.commons.pieces.StartSquares;
import ch.alnono.commons.steps.Step;
import ch.alnono.commons.util.ListNode;
import ch.alnono.commons.util.NodeList;
import ch.alnono.core.board.Board;
import ch.alnono.a.b.moves.MoveList;
import ch.alnono.core.game.moves.ResultTracker;
import ch.alnono.engine.cache.store.cells.Cell;
import ch.alnono.engine.cache.store.cells.CellData;
import ch.alnono.engine.cache.store.table.CellTable;
import ch.alnono.engine.model.position.Position;
import ch.alnono.engine.model.position.graph.Domain;
import ch.alnono.engine.model.position.graph.Node;
import ch.alnono.engine.model.position.graph.Square;
import ch.alnono.engine.model.position.graph.masks.MaskSet;
import ch.alnono.engine.model.position.graph.masks.Vertex;
import ch.alnono.engine.model.position.tables.BoardMasks;
import ch.alnono.engine.model.position.tables.PatternTable;
import ch.alnono.engine.play.search.state.PlayState;
import ch.alnono.engine.play.search.state.outcome.Outcome;

import java.util.function.Predicate;

public class PlaySearcher {
   /**
    * Supplies publishStrategiesInterval, which sets how many eligible calls to step pass between
    * copies of the search tables into shared.
    */
   private AlnonoParameters parameters;

   /**
    * Either 0 or 1. It picks this searcher's rows in the position arrays, and it decides which
    * instance reloads the shared state in prepare and which one publishes in step: only seat 0
    * does both.
    */
   private int seat;
   /**
    * The opposing seat, taken from Sides.other; every lookup of the other side's pieces, squares,
    * coverage and piece 0 square goes through it.
    */
   private int partnerSeat;

   /**
    * The searcher for partnerSeat. It must be set before search or countNode runs, since every
    * applied move recurses through partner.step and captures write partner.candidateMask.
    */
   public PlaySearcher partner;

   /**
    * Its activeMask limits which of the 16 pieces can enter candidateMask in prepare.
    */
   private PieceState trickState;

   /**
    * Its blocked array removes this seat's blocked pieces from candidateMask in prepare.
    */
   private Board handState;
   private Position currentPosition;
   /**
    * Mask tables of this seat in the current position; tables[k] is the PatternTable used to step
    * and price a piece of kind k.
    */
   private BoardMasks currentNode;
   /**
    * tables[6] of currentNode; used for unpromoted pieces 8 to 15, both for their line step and
    * for the column-only blocking steps in interpose.
    */
   private PatternTable suitTable;
   /**
    * tables[1] of currentNode; every step of piece 0, lined or not, is generated and priced from
    * it.
    */
   private PatternTable partnerTable;
   /**
    * Pieces.castling for piece 0's kind. A value of 1 disables castling, 2 castles with piece 3
    * and any other value with piece 2, as searchCastling and searchPieces show.
    */
   private int contractSuit;
   /**
    * Indexed by seat: pathCounts[seat] is rankCounts and pathCounts[partnerSeat] is suitCounts, so
    * Outcome always receives both seats' kinds in seat order whichever searcher records it.
    */
   private int[][] pathCounts;
   /**
    * Current kind of each of this seat's 16 pieces, from Pieces.kindOf; for a promoted piece 8 to
    * 15 it selects the PatternTable and the check rules.
    */
   private int[] rankCounts;
   /**
    * Current kind of each opposing piece; step reads it for the checking piece, and opponentKind
    * reads it for promoted opposing pieces.
    */
   private int[] suitCounts;
   /**
    * This seat's Square per piece; each holds the piece's Node list from head to tail, and isFixed
    * marks pieces recorded in tricksWon.
    */
   private Square[] seatCards;
   /**
    * The opposing seat's Square per piece; linkedPiece on it names the own piece set to capture
    * that piece.
    */
   private Square[] partnerCards;
   /**
    * Square stored in each piece's tail node; beginBranch drops a lineless piece that already
    * stands there from candidateMask.
    */
   private final int[] lowestRanks;
   /**
    * Square stored in the tail node of each opposing piece, filled in prepare.
    */
   private final int[] partnerRanks;

   /**
    * Board shared by both searchers; every apply call below is matched by its revert before the
    * calling method returns, so the board is unchanged after each search call.
    */
   private PlayState playState;
   /**
    * Per piece, the next unconsumed Node of its line, or null once the line is used up. Replays
    * advance it to line.next() and put it back after the reply. The partner holds the same array
    * as partnerTrickCards.
    */
   private ListNode[] trickCards;
   /**
    * Bit per piece set while that piece is off its line after exploreMove or explorePawnMove, and
    * cleared while a replay follows the line; isAllowed and currentLine change behaviour on it.
    */
   private int playedMask;
   /**
    * The opposing seat's line pointers; a null entry means that piece's line is used up, which
    * captures in captureMovedPiece and the follow methods require.
    */
   private ListNode[] partnerTrickCards;
   /**
    * Bit per piece that may still move. The partner clears the bit of a piece it captures for the
    * length of the reply, and beginBranch can clear pieces resting on their tail square.
    */
   private int candidateMask;
   /**
    * Bit per piece whose Square isFixed in prepare; replayPawnMove uses it to hand the reply to
    * tryRecapture instead of step.
    */
   private int tricksWon;
   /**
    * Running budget. It starts at this seat's tricks minus alternativeState.counts[seat]. Detours
    * add their negative cost and scoring replays add credit, and each change is undone right after
    * the recursion.
    */
   private int winnerMask;

   /**
    * This seat's SeatStrategy, reset in prepare; margins[piece] is added to winnerMask in every
    * budget test.
    */
   private SeatStrategy strategyTable;
   private SeatStrategy partnerStrategyTable;

   /**
    * Stack of the moves on the current path. Each push is matched by a pop, and recordOutcome and
    * extendOutcome read the stack to build an Outcome.
    */
   private ResultTracker resultTracker;

   /**
    * Receives the moves of each Outcome; a false answer stops the search. It also receives
    * MoveList.EMPTY once search returns.
    */
   private final Predicate callback;

   /**
    * Union of the vertex masks of the line nodes played on the current path, tested by vertex
    * conditions. Each change is saved and written back around the recursion.
    */
   private final MaskSet maskSet;

   /**
    * level picks which vertex condition and which filter mask isAllowed and accepts test. It is
    * recomputed from both searchers' winnerMask, seat 0 first, whenever a budget changes, and
    * restored afterwards.
    */
   private CutoffState cutoffState;

   /**
    * Per-seat prune bits. A set bit makes activeLine skip one node and waives vertex conditions in
    * isAllowed and accepts. beginBranch sets it on a detour, and a replay of the piece's line
    * clears it for the reply.
    */
   private PruneState pruneState;

   /**
    * One per piece: count, square, depth, next and locked hold where the piece is heading and how
    * many moves it has made on the way; limit and cost price steps from them.
    */
   private BranchState[] branchState;

   /**
    * counts[seat] lowers the starting winnerMask in prepare.
    */
   private AlternativeState alternativeState;

   /**
    * Holds the position base and maps the two budgets, seat 0 first, to cutoffState.level.
    */
   private final Domain scoreCalculator;

   /**
    * nodeCount grows through countNode; lastPublishCount keeps nodeCount as of the last publish,
    * so step waits for new nodes before publishing again.
    */
   private long nodeCount, lastPublishCount;
   /**
    * Counts eligible steps between publishes. Starting at interval - 1 makes the first eligible
    * step publish at once.
    */
   private int publishCountdown;
   /**
    * Shared with the partner and with outside readers. stopped halts both searchers, and
    * publishStrategies fills its arrays while holding its lock.
    */
   private final StrategyTable shared;

   /**
    * Wires both searchers to the same board, tracker, masks and states. The two line arrays come
    * in seat order, seat 0's first, and are swapped for seat 1, so trickCards is always this
    * searcher's own lines.
    */
   public PlaySearcher(Board handState, int seat, ListNode[] trickCards,
            ListNode[] partnerTrickCards, PlayState playState,
            MaskSet maskSet, ResultTracker resultTracker, Predicate callback,
            AlternativeState alternativeState, SeatStrategy[] table,
            CutoffState cutoffState, Domain scoreCalculator,
            StrategyTable shared, AlnonoParameters parameters, PieceState trickState) {
      this.handState = handState;
      this.seat = seat;

      this.playState = playState;
      this.trickState = trickState;
      this.callback = callback;
      this.resultTracker = resultTracker;
      this.maskSet = maskSet;
      this.alternativeState = alternativeState;
      this.cutoffState = cutoffState;

      this.scoreCalculator = scoreCalculator;
      this.shared = shared;

      this.parameters = parameters;

      // Each searcher gets its own PruneState, so prune bits are kept per seat while cutoffState
      // is shared.
      pruneState = new PruneState();

      partnerSeat = Sides.other[this.seat];

      lowestRanks = new int[16];
      partnerRanks = new int[16];

      if (this.seat == 0) {
         this.trickCards = trickCards;
         this.partnerTrickCards = partnerTrickCards;
      } else {
         this.partnerTrickCards = trickCards;
         this.trickCards = partnerTrickCards;
      }

      pathCounts = new int[2][];
      rankCounts = new int[16];
      suitCounts = new int[16];

      // Each searcher places its own kind array in its own seat slot of pathCounts, which keeps
      // the two arrays in seat order for Outcome.
      pathCounts[this.seat] = rankCounts;
      pathCounts[partnerSeat] = suitCounts;

      strategyTable = table[this.seat];
      partnerStrategyTable = table[partnerSeat];

      // One BranchState for each piece index from 0 to 15.
      branchState = new BranchState[16];
      for (int i = 0; i <= 15; ++i)
         branchState[i] = new BranchState();

      // Example: with an interval of 3 the countdown starts at 2. The first eligible step raises
      // it to 3 and publishes, and after that every third eligible step publishes.
      publishCountdown = parameters.publishStrategiesInterval - 1;
      lastPublishCount = 0L;
   }

   /**
    * Counts one node for both searchers: the partner's counter and this one's rise together, and
    * this searcher's new total is returned.
    */
   public final long countNode() {
      ++partner.nodeCount;

      return ++nodeCount;
   }

   /**
    * Loads a position for this seat and rebuilds every per-piece array from the Square lists, then
    * returns nodeCount unchanged.
    */
   public final long prepare(Position current) {
      currentPosition = current;

      currentNode = current.getMasks()[seat];

      suitTable = currentNode.tables[6];
      partnerTable = currentNode.tables[1];

      // Only seat 0 reloads the shared playState, score base, cutoff level, tracker and maskSet.
      // Seat 0 must therefore be prepared for a position before either searcher searches it.
      if (seat == 0) {
         playState.load(current, nodeCount);
         scoreCalculator.base = current.getBase();
         cutoffState.level = scoreCalculator.level(current.getTricks(0), current.getTricks(1));
         resultTracker.reset();
         maskSet.clear();
      }

      seatCards = current.getSquares()[seat];
      partnerCards = current.getSquares()[partnerSeat];

      // One bit for each of the 16 pieces: pieces blocked in handState or outside
      // trickState.activeMask never move.
      candidateMask = 0xffff & ~handState.blocked[seat] & trickState.activeMask;
      contractSuit = Pieces.castling[seatCards[0].kind()];

      // Example: 5 tricks and an alternative count of 2 give a starting budget of 3.
      winnerMask = current.getTricks(seat) - alternativeState.counts[seat];
      // No piece starts off its line, and the prune bits and tricksWon start empty.
      playedMask = 0;

      strategyTable.reset();

      PruneState prune = pruneState;
      prune.active.bits = 0;
      tricksWon = 0;

      // Lineless pieces stay movers only when this seat has more than one trick; this is checked
      // per piece below.
      int spareWinners = current.getTricks(seat);
      for (int rank = 0; rank <= 15; ++rank) {

         Square sq = seatCards[rank];
         int start = StartSquares.entries[seat][rank].square;

         int kind;
         int level;
         int depth;
         boolean path = false;
         BranchState branch = branchState[rank];

         // Head equal to tail means an empty line: the branch stays on the start square with depth
         // 0 and no lock.
         if (sq.head() == sq.tail()) {
            kind = level = start;
            depth = 0;
         } else {
            // Otherwise the first node's successor gives the next square, the node's depth becomes
            // the branch depth, and a LOCKED flag locks the branch.
            Node node = (Node) sq.head().value;
            kind = start;
            level = ((Node) node.successor.value).square;
            depth = node.depth;

            if ((node.flags & Node.LOCKED) != 0)
               path = true;
         }

         branch.set(kind, level, depth, path);

         // The line pointer starts at the node after head, and lowestRanks takes the tail node's
         // square.
         trickCards[rank] = sq.head().next();
         lowestRanks[rank] = ((Node) sq.tail().value).square;

         if (seatCards[rank].isFixed()) {
            tricksWon |= 1 << rank;
         }

         // Example: with 1 trick, a piece whose line is empty loses its candidate bit and is never
         // moved from this position.
         if (spareWinners <= 1 && sq.head() == sq.tail())
            candidateMask &= ~(1 << rank);

         Square partnerSq = partnerCards[rank];
         partnerRanks[rank] = ((Node) partnerSq.tail().value).square;

         rankCounts[rank] = Pieces.kindOf[seatCards[rank].kind()];
         suitCounts[rank] = Pieces.kindOf[partnerCards[rank].kind()];
      }

      return nodeCount;
   }

   /**
    * Starts with step(-1), the case without check, which tries piece 0, pieces 1 to 7 and pieces 8
    * to 15. It passes MoveList.EMPTY to the callback once the whole tree has returned.
    */
   public final void search() {
      step(-1);

      callback.test(MoveList.EMPTY);
   }

   /**
    * -1 searches every piece; Integer.MAX_VALUE only lets the first piece
    * answer.
    */
   private void step(int step) {
      // shared.stopped is set when the callback rejects an outcome. Every deeper step then returns
      // at once, so the recursion unwinds while each caller still reverts its move.
      if (shared.stopped) {
         return;
      }

      // Only seat 0 publishes, and only once nodeCount has moved since the last publish. An
      // interval of zero or less turns publishing off.
      if ((parameters.publishStrategiesInterval > 0) && (seat == 0)
               && (publishCountdown < parameters.publishStrategiesInterval)
               && (nodeCount != lastPublishCount)) {
         ++publishCountdown;
         if (publishCountdown == parameters.publishStrategiesInterval) {
            publishCountdown = 0;
            publishStrategies();
         }
      }

      // Any other value is the index of the single opposing piece giving check. Piece 0 may move,
      // the checking piece may be captured, and for checker kinds other than 5 and 6 the squares
      // between may be blocked.
      if (step != -1) {
         if (step != Integer.MAX_VALUE) {
            // Piece 0 is skipped only when castling is enabled and its line pointer is a node with
            // no predecessor.
            if ((candidateMask & 1) != 0
                     && (contractSuit == 1 || trickCards[0] == null || trickCards[0]
                              .previous() != null)) {
               searchKing(step);
            }
            captureMovedPiece(step);

            // suitCounts holds the opposing kinds, so a checker of kind 5 or 6 ends the reply here
            // without trying interpose.
            if (suitCounts[step] == 5 || suitCounts[step] == 6) {
               return;
            }

            interpose(step);

         } else {
            // Integer.MAX_VALUE means two pieces give check, so only piece 0 is tried.
            if ((candidateMask & 1) != 0
                     && (contractSuit == 1 || trickCards[0] == null || trickCards[0]
                              .previous() != null))
               searchKing(step);
         }
      } else {
         // No check: all three groups are tried in this order, each under the same budget and
         // candidate rules.
         searchKing(-1);
         searchPieces();
         searchPawns();
      }

   }

   /**
    * Copies into shared, for both seats, the trick count and, for all 16 entries, the cell's depth
    * and best, the entry count and the cell's node chain. Holding the lock on shared keeps readers
    * from seeing a half-filled table.
    */
   private void publishStrategies() {
      lastPublishCount = nodeCount;
      synchronized (shared) {

         for (int i = 0; i <= 1; ++i) {
            shared.tricks[i] = currentPosition.getTricks(i);

            for (int j = 0; j <= 15; ++j) {
               NodeList head = shared.lines[i][j];
               head.clear();

               CellTable cells = currentPosition.getCellTable();
               Cell cell = cells.cell(i, j);
               shared.depths[i][j] = cell.getDepth();
               shared.bests[i][j] = cell.getBest();
               shared.counts[i][j] = currentPosition.getEntry(i, j).getCount();

               ListNode ref = cell.first();
               ListNode end = cell.last();

               // Copies the nodes after cell.first() up to and including cell.last(). The first
               // node itself is not copied, and a null first, or first equal to last, copies
               // nothing.
               while (ref != null && ref != end) {
                  ref = ref.next();
                  // Each copied node gets source, target and value in a fresh node appended to the
                  // cleared shared list.
                  ListNode copy = head.append();
                  ((CellData) copy.value).source = ((CellData) ref.value).source;
                  ((CellData) copy.value).target = ((CellData) ref.value).target;
                  ((CellData) copy.value).value = ((CellData) ref.value).value;
               }
            }
         }
      }
   }

   /**
    * Runs on the partner instead of step after a replayPawnMove to markRow by a piece in
    * tricksWon. The only reply tried is capturing that piece with the own piece linked to it,
    * replayed through applyRecapture.
    */
   private void tryRecapture(int targetRank) {
      Square sq;
      // linkedPiece of the opposing Square names the own piece that is to capture it.
      int path = (sq = partnerCards[targetRank]).linkedPiece();

      if (isAllowed(path)) {
         int targetSuit = playState.squareOf(seat, 0);
         int targetRankLevel = playState.pawnSquareOf(seat, path);
         // pinMask keeps the capture on piece 0's line when the capturing piece shields it; -1
         // allows any square.
         long masks = pinMask(targetRankLevel, targetSuit);

         ListNode node = activeLine(path);

         // The active line node's square must be in the allowed mask and its vertex accepted
         // before the capture is replayed with reason 0.
         if ((masks & 1L << ((Node) node.value).square) != 0
                  && accepts(path, ((Node) node.value).vertex)) {
            replayPawnCapture(path, targetRankLevel, 0, node, true);
         }

      }
   }

   /**
    * When checked by piece targetRank, tries capturing it with the own piece linked to it. This
    * requires that the checker has used up its line and stands on its tail square, and that the
    * own piece's active line node records targetRank as captured.
    */
   private void captureMovedPiece(int targetRank) {
      Square target = partnerCards[targetRank];

      // A linkedPiece of zero or below names no capturing piece, and a non-null opposing line
      // means the checker has moves left on its line.
      if (target.linkedPiece() <= 0 || partnerTrickCards[targetRank] != null)
         return;

      if ((targetRank < 8
               && playState.squareOf(partnerSeat, targetRank) == ((Node) target.tail().value).square)
               || (targetRank >= 8 && playState.pawnSquareOf(partnerSeat,
                        targetRank) == ((Node) target.tail().value).square)) {
         int step = target.linkedPiece();
         ListNode node = activeLine(step);

         // The capture must be the next planned node of the linked piece; any other node leaves
         // this reply to the other generators.
         if (((Node) node.value).captured == targetRank) {
            if (step < 8) {
               int suit = playState.squareOf(seat, step);
               int safeTable = Pieces.baseKind[step];
               PatternTable table = currentNode.tables[safeTable];

               int targetSquare = ((Node) target.tail().value).square;

               // Reach 1 in the piece's kind table plus a clear path between the two squares make
               // the target reachable in one move.
               if (table.reach[suit][targetSquare] == 1
                        && playState.isClear(Lines.between[suit][targetSquare])) {
                  // If the capturing piece stands on a clear line from piece 0 and isShielded
                  // finds an opposing line attacker behind it, moving it would open that line, so
                  // no capture is tried.
                  int primus = playState.squareOf(seat, 0);
                  if (((Rays.reach[primus] & 1L << suit) != 0
                           && playState.isClear(Lines.between[primus][suit]) && isShielded(
                           suit, primus))) {
                     return;
                  }

                  if (!isAllowed(step))
                     return;

                  if (!accepts(0, ((Node) node.value).vertex))
                     return;

                  replayCapture(step, suit, node);

               }

            } else {
               int execRank;
               int searchRank;

               // Promoted: the promoted kind's table with reason 3. Otherwise tables[6], with
               // reason 1 when the line node's kind is 2 and reason 0 otherwise.
               if (playState.isPromoted(seat, step)) {
                  execRank = rankCounts[step];
                  searchRank = 3;
               } else {
                  execRank = 6;
                  searchRank = ((Node) node.value).kind == 2 ? 1 : 0;
               }

               int laterLevel = playState.pawnSquareOf(seat, step);

               PatternTable table = currentNode.tables[execRank];

               int targetSquare = ((Node) target.tail().value).square;

               if (table.reach[laterLevel][targetSquare] == 1
                        && playState.isClear(Lines.between[laterLevel][targetSquare])) {
                  int primus = playState.squareOf(seat, 0);
                  if (((Rays.reach[primus] & 1L << laterLevel) != 0
                           && playState.isClear(Lines.between[primus][laterLevel]) && isShielded(
                           laterLevel, primus))) {
                     return;
                  }

                  if (!isAllowed(step))
                     return;

                  if (!accepts(0, ((Node) node.value).vertex))
                     return;

                  // Reason 1 replays as a promotion capture; reasons 0 and 3 go to
                  // replayPawnCapture as an ordinary capture.
                  if (searchRank == 1) {
                     replayPromotionCapture(step, laterLevel, node);
                     return;
                  }

                  replayPawnCapture(step, laterLevel, searchRank, node, false);

               }
            }
         }
      }
   }

   /**
    * Tries moving an own piece onto a square between piece 0 and the checking piece laterFlag by
    * walking Lines.squares for that pair. Pieces 1 to 7 use their kind table, and promoted pieces
    * 8 to 15 their current kind's table. Unpromoted pieces with a line use straight column steps
    * in tables[6].
    */
   private void interpose(int laterFlag) {
      int path;
      if (laterFlag < 8) {
         path = playState.squareOf(partnerSeat, laterFlag);
      } else {
         path = playState.pawnSquareOf(partnerSeat, laterFlag);
      }

      int primus = playState.squareOf(seat, 0);

      long mask;
      // An empty between mask leaves no square to block, so the check can only be met by moving
      // piece 0 or capturing.
      if ((mask = Lines.between[primus][path]) == 0)
         return;

      for (int rank = 1; rank < 8; ++rank) {
         if ((candidateMask & 1 << rank) != 0) {
            int masks = playState.squareOf(seat, rank);
            ListNode node = activeLine(rank);

            PatternTable table = currentNode.tables[Pieces.baseKind[rank]];

            for (int j : Lines.squares[primus][path]) {
               if (table.reach[masks][j] == 1) {

                  // A piece that shields piece 0 from an opposing line attacker may not leave its
                  // square, so its remaining blocking squares are skipped with break.
                  if ((Rays.reach[primus] & 1L << masks) != 0
                           && playState.isClear(Lines.between[primus][masks])
                           && isShielded(masks, primus))
                     break;

                  // Lineless piece: blocking is a detour priced by cost from limit, and it is
                  // allowed only while winnerMask plus margin plus cost stays zero or more.
                  // Example: budget 2, margin 0 and cost -3 give -1, so the square is skipped.
                  if (node == null) {

                     int alsoTook = lowestRanks[rank];

                     int limit = branchState[rank].limit(table, masks, false);
                     int level = branchState[rank].cost(table, limit, j, false);

                     if (winnerMask + strategyTable.margins[rank] + level < 0
                              || !playState.isClear(Lines.between[masks][j]))
                        continue;

                     winnerMask += level;
                     // The budget change is undone after the recursion, so the next blocking
                     // square starts from the same winnerMask.
                     exploreMove(rank, masks, j, level, alsoTook);
                     winnerMask -= level;

                  } else {

                     int suitLevel = ((Node) node.value).square;
                     int limit = branchState[rank].limit(table, masks, true);

                     // The one case skipped is no slack at all: budget plus margin exactly 0,
                     // limit 1, an unlocked branch and j not the line square. Then only the line
                     // square itself may be used.
                     if (winnerMask + strategyTable.margins[rank] != 0
                              || suitLevel == j || limit != 1
                              || branchState[rank].locked) {

                        if (suitLevel != j) {

                           // j is off the line square: a detour priced as a lined step, with the
                           // line node's fallback as the square to head for next.
                           int level = branchState[rank].cost(table, limit, j, true);

                           if (winnerMask + strategyTable.margins[rank] + level >= 0
                                    && playState.isClear(Lines.between[masks][j])
                                    && isAllowed(rank)) {
                              winnerMask += level;
                              exploreMove(rank, masks, j, level,
                                       ((Node) node.value).fallback);
                              winnerMask -= level;
                           }

                        } else {

                           // j is the line square: a non-capturing line node is replayed as
                           // planned.
                           if (((Node) node.value).captured == -1) {
                              if (playState.isClear(Lines.between[masks][j])
                                       && isAllowed(rank)
                                       && accepts(rank, ((Node) node.value).vertex)) {
                                 replayMove(rank, masks, node);
                              }
                           } else {

                              // A capturing line node cannot be replayed on an empty blocking
                              // square, so stopping there is a detour costing 2 and needs budget
                              // plus margin of at least 2.
                              if (winnerMask + strategyTable.margins[rank] < 2
                                       || !playState.isClear(Lines.between[masks][j])
                                       || !isAllowed(rank))
                                 continue;

                              winnerMask -= 2;

                              exploreMove(rank, masks, j, -2,
                                       ((Node) node.value).fallback);

                              winnerMask += 2;

                           }

                        }
                     }
                  }

               }
            }
         }
      }

      for (int rank = 8; rank <= 15; ++rank) {

         if ((candidateMask & 1 << rank) != 0) {

            // Pieces 8 to 15 go on when they are off their line or have no line, or when the
            // parent vertex of their current node is accepted.
            if ((playedMask & 1 << rank) != 0
                     || trickCards[rank] == null
                     || accepts(rank,
                              ((Node) trickCards[rank].previous().value).parent)) {
               int masks = playState.pawnSquareOf(seat, rank);
               ListNode node = activeLine(rank);

               // Promoted pieces block like pieces 1 to 7, through explorePawnMove with reason 3
               // so the promoted kind's table is used for pricing.
               if (playState.isPromoted(seat, rank)) {

                  PatternTable table = currentNode.tables[rankCounts[rank]];

                  for (int j : Lines.squares[primus][path]) {
                     if (table.reach[masks][j] == 1) {

                        if ((Rays.reach[primus] & 1L << masks) != 0
                                 && playState.isClear(Lines.between[primus][masks])
                                 && isShielded(masks, primus))
                           break;

                        if (node == null) {

                           int alsoTook = lowestRanks[rank];

                           int limit = branchState[rank].limit(table, masks, false);
                           int level = branchState[rank].cost(table, limit, j, false);

                           if (winnerMask + strategyTable.margins[rank] + level < 0
                                    || !playState.isClear(Lines.between[masks][j]))
                              continue;

                           winnerMask += level;
                           explorePawnMove(rank, masks, j, 3, level, alsoTook);
                           winnerMask -= level;

                        } else {

                           int suitLevel = ((Node) node.value).square;

                           if (winnerMask + strategyTable.margins[rank] != 0
                                    || suitLevel == j || table.reach[masks][suitLevel] != 1
                                    || branchState[rank].locked) {

                              int limit = branchState[rank].limit(table, masks, true);

                              if (suitLevel != j) {

                                 int level = branchState[rank].cost(table, limit, j, true);

                                 if (winnerMask + strategyTable.margins[rank] + level >= 0
                                          && playState.isClear(Lines.between[masks][j])
                                          && isAllowed(rank)) {
                                    winnerMask += level;
                                    explorePawnMove(rank, masks, j, 3,
                                             level,
                                             ((Node) node.value).fallback);
                                    winnerMask -= level;
                                 }

                              } else {

                                 if (((Node) node.value).captured == -1) {
                                    if (playState.isClear(Lines.between[masks][j])
                                             && isAllowed(rank)
                                             && accepts(rank,
                                                      ((Node) node.value).vertex)) {
                                       replayPawnMove(rank, masks, 3, node);
                                    }
                                 } else {

                                    if (winnerMask + strategyTable.margins[rank] < 2
                                             || !playState.isClear(Lines.between[masks][j])
                                             || !isAllowed(rank))
                                       continue;

                                    winnerMask -= 2;

                                    explorePawnMove(rank, masks, j, 3,
                                             -2, ((Node) node.value).fallback);

                                    winnerMask += 2;

                                 }
                              }
                           }
                        }
                     }
                  }

               } else if (node != null) {

                  // Unpromoted pieces with a line may block only along their own column in
                  // tables[6]; unpromoted pieces without a line are not tried.
                  for (int j : Lines.squares[primus][path]) {
                     if (suitTable.reach[masks][j] == 1 && Squares.column[masks] == Squares.column[j]) {

                        if ((Rays.reach[primus] & 1L << masks) != 0
                                 && playState.isClear(Lines.between[primus][masks])
                                 && isShielded(masks, primus))
                           break;

                        int suitLevel = ((Node) node.value).square;

                        // The same no-slack skip as for pieces, except that reach from the current
                        // square to the line square stands in for limit.
                        if (winnerMask + strategyTable.margins[rank] != 0
                                 || suitLevel == j
                                 || suitTable.reach[masks][suitLevel] != 1) {
                           if (suitLevel != j) {

                              // Stopping short of the line square costs 1. It needs positive
                              // slack, a line square one tables[6] step away from j, and a piece
                              // that is not fixed.
                              if (winnerMask + strategyTable.margins[rank] > 0
                                       && suitTable.reach[j][suitLevel] == 1
                                       && !seatCards[rank].isFixed()
                                       && isAllowed(rank)) {
                                 --winnerMask;
                                 explorePawnMove(rank, masks, j, 0, -1,
                                          ((Node) node.value).fallback);
                                 ++winnerMask;
                              }

                           } else {

                              // On the line square, a non-capturing node is replayed, as a
                              // promotion when its kind is 2.
                              if (((Node) node.value).captured == -1
                                       && playState.isClear(Lines.between[masks][j])
                                       && isAllowed(rank)
                                       && accepts(rank, ((Node) node.value).vertex)) {

                                 if (((Node) node.value).kind == 2)
                                    replayPromotion(rank, masks, node);
                                 else
                                    replayPawnMove(rank, masks, 0, node);

                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Generates moves of piece 0 from tables[1]. Without a line it may step to any empty, uncovered
    * square within budget. With a line it either castles at the line's first node or follows the
    * line, taking detours when the budget allows.
    */
   private void searchKing(int laterFlag) {
      if ((candidateMask & 1) != 0) {

         if (!isAllowed(0))
            return;

         int primus = playState.squareOf(seat, 0);
         ListNode node;

         if ((node = activeLine(0)) == null) {

            int love = lowestRanks[0];

            int limit = branchState[0].limit(partnerTable, primus, false);

            // Each step must pass the stepMasks direction filter, the budget test, an empty target
            // and a target not covered by the opposing seat; piece 0 never captures on this path.
            Step[] allowed = partnerTable.steps[primus];

            for (Step pair : allowed) {

               if ((partnerTable.stepMasks[primus] & 1 << pair.direction) != 0) {
                  int level = branchState[0].cost(partnerTable, limit,
                           pair.to, false);
                  if (winnerMask + strategyTable.margins[0] + level < 0)
                     continue;

                  if (!playState.isEmpty(pair.to))
                     continue;

                  if (playState.isCovered(partnerSeat, pair.to, 1L << pair.from))
                     continue;

                  winnerMask += level;
                  exploreMove(0, pair.from, pair.to, level, love);
                  winnerMask -= level;

               }
            }

            return;
         }

         // At the line's first node with castling enabled, castling is the only move. It is tried
         // only without check (laterFlag -1) and when both piece 0's node and its castling
         // partner's node are accepted.
         if (contractSuit != 1 && node.previous().previous() == null) {

            if (laterFlag == -1) {
               ListNode trump = activeLine(Pieces.castlingPartner[contractSuit]);

               if (accepts(0, ((Node) node.value).vertex)
                        && isAllowed(Pieces.castlingPartner[contractSuit])
                        && accepts(0, ((Node) trump.value).vertex))
                  searchCastling();
            }
            return;
         }

         int masks = branchState[0].limit(partnerTable, primus, true);
         int targetRank = ((Node) node.value).square;

         // No slack: budget plus margin exactly 0, limit 1 and an unlocked branch allow only the
         // step to the line square, and only when that square is not covered.
         if (winnerMask + strategyTable.margins[0] == 0
                  && masks == 1 && !branchState[0].locked) {

            if (!playState.isCovered(partnerSeat, targetRank, 1L << primus)) {
               Step finesse;
               if ((finesse = partnerTable.stepTo[primus][targetRank]) != null) {
                  followKingLine(node, finesse);
               }
            }

         } else {

            // Otherwise every filtered step is tried: the line square through followKingLine,
            // other squares as priced detours with the line node's fallback as the next square.
            Step[] pairs = partnerTable.steps[primus];
            for (Step pair : pairs) {

               if ((partnerTable.stepMasks[primus] & 1 << pair.direction) != 0) {

                  if (pair.to == targetRank) {
                     if (!playState.isCovered(partnerSeat, pair.to, 1L << pair.from))
                        followKingLine(node, pair);

                  } else {

                     int level = branchState[0].cost(partnerTable, masks, pair.to,
                              true);
                     if (winnerMask + strategyTable.margins[0] + level < 0)
                        continue;
                     if (!playState.isEmpty(pair.to))
                        continue;
                     if (playState.isCovered(partnerSeat, pair.to, 1L << pair.from))
                        continue;

                     winnerMask += level;
                     exploreMove(0, pair.from, pair.to, level,
                              ((Node) node.value).fallback);
                     winnerMask -= level;
                  }
               }
            }
         }
      }
   }

   /**
    * Castles piece 0 with piece 3 when contractSuit is 2 and with piece 2 otherwise, after
    * checking that the squares between are clear and the passing squares are not guarded. On code
    * 1 both pieces' lines advance by one node and the reply is searched; codes 3 and 4 end the
    * branch with an outcome.
    */
   private void searchCastling() {

      int lead = Orientation.homeIndex[seat];
      int secondItr = Squares.castlingSquares[lead][4];
      if (contractSuit == 2) {
         int entryCard = Squares.castlingSquares[lead][5];
         int thirdItr = Squares.castlingSquares[lead][6];
         int fourthItr = Squares.castlingSquares[lead][7];

         // The squares at castling indices 5 and 6 must be empty and not guarded by the opposing
         // seat.
         if (!playState.isClear(1L << entryCard | 1L << thirdItr))
            return;

         if (playState.isGuarded(partnerSeat, entryCard)
                  || playState.isGuarded(partnerSeat, thirdItr))
            return;

         switch (playState.applyCastling(seat, 2)) {
            case 1: {

               // The five mask words are saved here and written back once the reply returns.
               long repeat = maskSet.primary.bits;
               long dstArmy = maskSet.secondary.bits;
               long interimArmy = maskSet.tertiary.bits;
               long leadArmy = maskSet.quaternary.bits;
               long rereturnArmy = maskSet.quinary.bits;

               // Only piece 0's target square is pushed on the tracker; the partner piece's move
               // has no entry of its own.
               resultTracker.push(0, ((Node) trickCards[0].value).square);

               ListNode followerReturnCard = trickCards[0];
               ListNode followSaysCard = trickCards[3];
               final Node followerNode = (Node) followerReturnCard.value;
               final Node followSaysNode = (Node) followSaysCard.value;

               // Both pieces' node vertex masks join maskSet, then both line pointers advance past
               // their nodes.
               maskSet.primary.bits |= followerNode.vertex.masks.primary.bits
                        | followSaysNode.vertex.masks.primary.bits;
               maskSet.secondary.bits |= followerNode.vertex.masks.secondary.bits
                        | followSaysNode.vertex.masks.secondary.bits;
               maskSet.tertiary.bits |= followerNode.vertex.masks.tertiary.bits
                        | followSaysNode.vertex.masks.tertiary.bits;
               maskSet.quaternary.bits |= followerNode.vertex.masks.quaternary.bits
                        | followSaysNode.vertex.masks.quaternary.bits;
               maskSet.quinary.bits |= followerNode.vertex.masks.quinary.bits
                        | followSaysNode.vertex.masks.quinary.bits;

               trickCards[0] = trickCards[0].next();
               trickCards[3] = trickCards[3].next();

               // Check is computed as if piece 3 moved from castling index 7 to index 5; piece 0's
               // move is not tested for check.
               int v = checkingPiece(3, fourthItr, entryCard, 0, false);

               // Branch states are set for the squares after castling. A used-up line leaves depth
               // 0 with next equal to the square itself, otherwise next is the following node's
               // fallback.
               branchState[0].square = thirdItr;
               if (trickCards[0] == null) {
                  branchState[0].depth = 0;
                  branchState[0].next = thirdItr;
               } else {
                  branchState[0].depth = followerNode.depth;
                  branchState[0].next = ((Node) trickCards[0].value).fallback;
               }

               branchState[3].square = entryCard;
               if (trickCards[3] == null) {
                  branchState[3].depth = 0;
                  branchState[3].next = entryCard;
               } else {
                  branchState[3].depth = followSaysNode.depth;
                  branchState[3].next = ((Node) trickCards[3].value).fallback;
               }

               if (alternativeState.counts[this.seat] > 0
                        || alternativeState.counts[3] > 0) {
                  int kingIndex = alternativeState.indices[this.seat][0];
                  int rookIndex = alternativeState.indices[this.seat][3];
                  Vertex out = followerNode.vertex;
                  Vertex rookOut = followSaysNode.vertex;
               }

               partner.step(v);

               maskSet.primary.bits = repeat;
               maskSet.secondary.bits = dstArmy;
               maskSet.tertiary.bits = interimArmy;
               maskSet.quaternary.bits = leadArmy;
               maskSet.quinary.bits = rereturnArmy;

               if (alternativeState.counts[this.seat] <= 0) {
                  int count = alternativeState.counts[3];
               }

               playState.revertCastling(seat, 2);

               resultTracker.pop();

               trickCards[0] = followerReturnCard;
               trickCards[3] = followSaysCard;

               // The branch states are reset to fixed castling-square values, not to saved copies:
               // piece 0 at index 4 with depth 1 and next index 6, and piece 3 at index 7 with
               // depth 0 and next index 5.
               branchState[0].square = secondItr;
               branchState[0].depth = 1;
               branchState[0].next = thirdItr;

               branchState[3].square = fourthItr;
               branchState[3].depth = 0;
               branchState[3].next = entryCard;

               return;

            }

            case 3:

               resultTracker.push(0, ((Node) trickCards[0].value).square);

               extendOutcome();

               resultTracker.pop();

               playState.revertCastling(seat, 2);

               return;

            case 4:

               resultTracker.push(0, ((Node) trickCards[0].value).square);

               recordOutcome();

               resultTracker.pop();
               playState.revertCastling(seat, 2);

               break;

            default:
               break;
         }

      } else {

         int partnerPipe = Squares.castlingSquares[lead][0];
         int entryCard = Squares.castlingSquares[lead][2];
         int levelItr = Squares.castlingSquares[lead][3];

         // Here the squares between indices 4 and 0 must be clear, and the squares at indices 2
         // and 3 must not be guarded.
         if (!playState.isClear(Lines.between[secondItr][partnerPipe]))
            return;

         if (playState.isGuarded(partnerSeat, entryCard)
                  || playState.isGuarded(partnerSeat, levelItr))
            return;

         switch (playState.applyCastling(seat, 4)) {
            case 1: {

               long repeat = maskSet.primary.bits;
               long dstArmy = maskSet.secondary.bits;
               long interimArmy = maskSet.tertiary.bits;
               long leadArmy = maskSet.quaternary.bits;
               long rereturnArmy = maskSet.quinary.bits;

               resultTracker.push(0, ((Node) trickCards[0].value).square);

               ListNode followerReturnCard = trickCards[0];
               ListNode followSaysCard = trickCards[2];
               final Node followerNode = (Node) followerReturnCard.value;
               final Node followSaysNode = (Node) followSaysCard.value;

               maskSet.primary.bits |= followerNode.vertex.masks.primary.bits
                        | followSaysNode.vertex.masks.primary.bits;
               maskSet.secondary.bits |= followerNode.vertex.masks.secondary.bits
                        | followSaysNode.vertex.masks.secondary.bits;
               maskSet.tertiary.bits |= followerNode.vertex.masks.tertiary.bits
                        | followSaysNode.vertex.masks.tertiary.bits;
               maskSet.quaternary.bits |= followerNode.vertex.masks.quaternary.bits
                        | followSaysNode.vertex.masks.quaternary.bits;
               maskSet.quinary.bits |= followerNode.vertex.masks.quinary.bits
                        | followSaysNode.vertex.masks.quinary.bits;

               trickCards[0] = trickCards[0].next();
               trickCards[2] = trickCards[2].next();

               // Check is computed as if piece 2 moved from castling index 0 to index 3.
               int v = checkingPiece(2, partnerPipe, levelItr, 0, false);

               branchState[0].square = entryCard;
               if (trickCards[0] == null) {
                  branchState[0].depth = 0;
                  branchState[0].next = entryCard;
               } else {
                  branchState[0].depth = followerNode.depth;
                  branchState[0].next = ((Node) trickCards[0].value).fallback;
               }

               branchState[2].square = levelItr;
               if (trickCards[2] == null) {
                  branchState[2].depth = 0;
                  branchState[2].next = levelItr;
               } else {
                  branchState[2].depth = followSaysNode.depth;
                  branchState[2].next = ((Node) trickCards[2].value).fallback;
               }

               if (alternativeState.counts[this.seat] > 0
                        || alternativeState.counts[3] > 0) {
                  int kingIndex = alternativeState.indices[this.seat][0];
                  int rookIndex = alternativeState.indices[this.seat][2];
                  Vertex out = followerNode.vertex;
                  Vertex rookOut = followSaysNode.vertex;
               }

               partner.step(v);

               maskSet.primary.bits = repeat;
               maskSet.secondary.bits = dstArmy;
               maskSet.tertiary.bits = interimArmy;
               maskSet.quaternary.bits = leadArmy;
               maskSet.quinary.bits = rereturnArmy;

               if (alternativeState.counts[this.seat] <= 0) {
                  int count = alternativeState.counts[3];
               }

               playState.revertCastling(seat, 4);

               resultTracker.pop();

               trickCards[0] = followerReturnCard;
               trickCards[2] = followSaysCard;

               // Reset to fixed values: piece 0 at index 4 with depth 1 and next index 2, and
               // piece 2 at index 0 with depth 0 and next index 3.
               branchState[0].square = secondItr;
               branchState[0].depth = 1;
               branchState[0].next = entryCard;

               branchState[2].square = partnerPipe;
               branchState[2].depth = 0;
               branchState[2].next = levelItr;

               return;

            }

            case 3: {

               resultTracker.push(0, ((Node) trickCards[0].value).square);

               extendOutcome();

               resultTracker.pop();

               playState.revertCastling(seat, 4);

               return;

            }
            case 4: {

               resultTracker.push(0, ((Node) trickCards[0].value).square);

               recordOutcome();

               resultTracker.pop();
               playState.revertCastling(seat, 4);

               break;
            }

            default:
               break;
         }

      }

   }

   /**
    * Generates moves for pieces 1 to 7 when there is no check, following lines or taking priced
    * detours under pin limits.
    */
   private void searchPieces() {

      int primus = playState.squareOf(seat, 0);

      for (int rank = 1; rank < 8; ++rank) {
         if ((candidateMask & 1 << rank) != 0) {

            if (!isAllowed(rank))
               continue;

            // Piece 0's castling partner, piece 2 for contractSuit 4 or piece 3 for 2, is not
            // moved on its own while the node two back from its line pointer is null.
            if (contractSuit == 4 && rank == 2
                     && trickCards[rank] != null
                     && trickCards[rank].previous().previous() == null)
               continue;

            if (contractSuit == 2 && rank == 3
                     && trickCards[rank] != null
                     && trickCards[rank].previous().previous() == null)
               continue;

            int masks = playState.squareOf(seat, rank);
            ListNode node = activeLine(rank);

            long mask;
            // pinMask gives the squares this piece may reach without opening a line onto piece 0;
            // -1 allows all of them.
            if ((mask = pinMask(masks, primus)) == 0)
               continue;

            PatternTable table = currentNode.tables[Pieces.baseKind[rank]];

            // Lineless: every filtered, pin-legal step with a clear path and within budget is
            // explored as a detour heading for lowestRanks.
            if (node == null) {

               int alsoTook = lowestRanks[rank];

               int limit = branchState[rank].limit(table, masks, false);

               Step[] allowed = table.steps[masks];
               Step pair;

               for (int i = 0; i < allowed.length; ++i) {

                  pair = allowed[i];

                  if ((table.stepMasks[masks] & 1 << pair.direction) != 0) {
                     int level = branchState[rank].cost(table, limit,
                              pair.to, false);
                     if (winnerMask + strategyTable.margins[rank] + level < 0)
                        continue;
                     if ((mask & 1L << pair.to) == 0)
                        continue;
                     if (!playState.isClear(pair.path))
                        continue;
                     winnerMask += level;
                     exploreMove(rank, pair.from, pair.to, level, alsoTook);
                     winnerMask -= level;

                  }

               }

            } else {

               int suitLevel = ((Node) node.value).square;

               int limit = branchState[rank].limit(table, masks, true);

               // No slack: only the step to the line square is tried, and only if it is pin-legal
               // and present in stepTo.
               if (winnerMask + strategyTable.margins[rank] == 0
                        && limit == 1 && !branchState[rank].locked) {

                  if ((mask & 1L << suitLevel) == 0)
                     continue;

                  Step indicator;
                  if ((indicator = table.stepTo[masks][suitLevel]) == null)
                     continue;

                  assert (table.stepMasks[indicator.from] & 1 << indicator.direction) != 0;

                  followPieceLine(rank, node, indicator);

               } else {

                  // Otherwise the line square is followed, and every other pin-legal step is a
                  // priced detour with the node's fallback as next.
                  Step[] pairs = table.steps[masks];
                  Step pair;

                  for (int i = 0; i < pairs.length; ++i) {

                     pair = pairs[i];

                     if ((table.stepMasks[masks] & 1 << pair.direction) != 0
                              && (mask & 1L << pair.to) != 0) {

                        if (pair.to == suitLevel) {

                           followPieceLine(rank, node, pair);

                        } else {

                           int level = branchState[rank].cost(table, limit,
                                    pair.to, true);
                           if (winnerMask + strategyTable.margins[rank] + level < 0)
                              continue;
                           if (!playState.isClear(pair.path))
                              continue;

                           winnerMask += level;
                           exploreMove(rank, pair.from, pair.to, level,
                                    ((Node) node.value).fallback);
                           winnerMask -= level;
                        }

                     }
                  }

               }
            }

         }

      }

   }

   /**
    * Generates moves for pieces 8 to 15 when there is no check. Unpromoted pieces without a line
    * never move, and unpromoted pieces with a line take only their line square or stop one forward
    * step short of it.
    */
   private void searchPawns() {

      int primus = playState.squareOf(seat, 0);

      for (int rank = 8; rank <= 15; ++rank) {
         if ((candidateMask & 1 << rank) != 0) {

            if (!isAllowed(rank))
               continue;

            ListNode node = activeLine(rank);

            int masks = playState.pawnSquareOf(seat, rank);

            long mask;
            if ((mask = pinMask(masks, primus)) == 0)
               continue;

            if (node == null) {

               // Lineless and promoted: moves like a piece through the promoted kind's table,
               // explored with reason 3.
               if (playState.isPromoted(seat, rank)) {
                  PatternTable table = currentNode.tables[rankCounts[rank]];
                  int alsoTook = lowestRanks[rank];

                  int limit = branchState[rank].limit(table, masks, false);

                  Step[] allowed = table.steps[masks];
                  Step pair;

                  for (int i = 0; i < allowed.length; ++i) {

                     pair = allowed[i];

                     if ((table.stepMasks[masks] & 1 << pair.direction) != 0) {
                        int level = branchState[rank].cost(table, limit,
                                 pair.to, false);
                        if (winnerMask + strategyTable.margins[rank] + level < 0)
                           continue;
                        if ((mask & 1L << pair.to) == 0)
                           continue;
                        if (!playState.isClear(pair.path))
                           continue;
                        winnerMask += level;
                        explorePawnMove(rank, pair.from, pair.to, 3, level,
                                 alsoTook);
                        winnerMask -= level;

                     }

                  }

               }

            } else {

               // The line node's square drives both branches below: promoted pieces follow or
               // leave it, unpromoted ones replay it.
               int suitLevel = ((Node) node.value).square;

               if (playState.isPromoted(seat, rank)) {

                  PatternTable table = currentNode.tables[rankCounts[rank]];

                  int limit = branchState[rank].limit(table, masks, true);

                  // No slack for a promoted piece: only the line square is tried, through the
                  // single stepTo entry.
                  if (winnerMask + strategyTable.margins[rank] == 0
                           && limit == 1 && !branchState[rank].locked) {

                     if ((mask & (1L << suitLevel)) == 0)
                        continue;

                     // Uses the line node's square as the target when looking up the single
                     // step.
                     Step indicator;
                     if ((indicator = table.stepTo[masks][suitLevel]) == null)
                        continue;
                     followPawnLine(rank, node, indicator);

                  } else {

                     // With slack, the line square is followed and every other pin-legal step is a
                     // priced detour.
                     Step[] pairs = table.steps[masks];
                     Step pair;

                     for (int i = 0; i < pairs.length; ++i) {

                        pair = pairs[i];

                        if ((table.stepMasks[masks] & 1 << pair.direction) != 0
                                 && (mask & 1L << pair.to) != 0) {

                           if (pair.to == suitLevel) {

                              followPawnLine(rank, node, pair);

                           } else {

                              int level = branchState[rank].cost(table, limit,
                                       pair.to, true);
                              if (winnerMask + strategyTable.margins[rank] + level < 0)
                                 continue;
                              if (!playState.isClear(pair.path))
                                 continue;

                              winnerMask += level;
                              explorePawnMove(rank, pair.from, pair.to, 3,
                                       level, ((Node) node.value).fallback);
                              winnerMask -= level;
                           }

                        }
                     }
                  }

               } else {

                  // Unpromoted: the line square must be pin-legal, and the tables[6].stepTo entry
                  // supplies the path to check.
                  if ((mask & (1L << suitLevel)) == 0)
                     continue;

                  Step clac = suitTable.stepTo[masks][suitLevel];

                  if (((Node) node.value).captured == -1) {
                     if (playState.isClear(clac.path)
                              && accepts(rank, ((Node) node.value).vertex)) {
                        if (((Node) node.value).kind == 2)
                           replayPromotion(rank, masks, node);
                        else
                           replayPawnMove(rank, masks, 0, node);
                     }
                  } else {
                     // A capture needs the captured piece to have used up its line and to stand on
                     // the line square.
                     int captured = ((Node) node.value).captured;

                     if (partnerTrickCards[captured] == null
                              && ((captured < 8 && playState
                                       .squareOf(partnerSeat, captured) == suitLevel)
                                       || (captured >= 8 && playState
                                                .pawnSquareOf(partnerSeat, captured) == suitLevel))
                              && accepts(rank, ((Node) node.value).vertex)) {

                        if (((Node) node.value).kind == 2)
                           replayPromotionCapture(rank, masks, node);
                        else
                           replayPawnCapture(rank, masks, 0, node, false);
                     }

                  }

                  // two-square advance from the start row
                  if (winnerMask + strategyTable.margins[rank] > 0
                           && Squares.row[masks] == Orientation.startRow[seat]
                           && Squares.row[suitLevel] == Orientation.markRow[seat]) {

                     // Fixed pieces do not take the shorter step.
                     if (seatCards[rank].isFixed())
                        continue;

                     // The square one forward step ahead must be pin-legal and empty. Taking it
                     // costs 1 from the budget and is explored with reason 0 and the line node's
                     // fallback as next.
                     int entryCard = masks + Orientation.forward[seat];
                     if ((mask & (1L << entryCard)) == 0
                              || !playState.isEmpty(entryCard))
                        continue;

                     --winnerMask;
                     explorePawnMove(rank, masks, entryCard, 0, -1,
                              ((Node) node.value).fallback);
                     ++winnerMask;

                  }

               }

            }

         }
      }

   }

   /**
    * Plays the line step of a promoted piece 8 to 15. A plain node is replayed with reason 3. For
    * a capturing node, an empty target means the victim is gone, so going there anyway is a detour
    * costing 2; an occupied target is captured only if it holds that victim with its line used up.
    */
   private void followPawnLine(int step, ListNode shouldNode, Step pair) {
      assert (suitTable.stepMasks[pair.from] & 1 << pair.direction) != 0;

      int alternativeRank;
      if ((alternativeRank = ((Node) shouldNode.value).captured) == -1) {
         if (playState.isClear(pair.path)
                  && accepts(step, ((Node) shouldNode.value).vertex)) {
            replayPawnMove(step, pair.from, 3, shouldNode);
         }
         return;
      }

      if (playState.isEmpty(pair.to)) {
         if (winnerMask + strategyTable.margins[step] >= 2
                  && playState.isClear(pair.clearance)) {
            winnerMask -= 2;

            explorePawnMove(step, pair.from, pair.to, 3, -2,
                     ((Node) shouldNode.value).fallback);

            winnerMask += 2;
         }

      } else {
         if (partnerTrickCards[alternativeRank] != null)
            return;

         if (!playState.isClear(pair.clearance))
            return;

         if ((alternativeRank < 8 && playState.squareOf(partnerSeat,
                  alternativeRank) != pair.to)
                  || (alternativeRank >= 8 && playState.pawnSquareOf(partnerSeat,
                           alternativeRank) != pair.to))
            return;

         if (!accepts(step, ((Node) shouldNode.value).vertex))
            return;

         replayPawnCapture(step, pair.from, 3, shouldNode, false);

      }

   }

   /**
    * The same three cases as followPawnLine for pieces 1 to 7, using replayMove, exploreMove and
    * replayCapture.
    */
   private void followPieceLine(int step, ListNode shouldNode, Step pair) {
      int alternativeRank;
      if ((alternativeRank = ((Node) shouldNode.value).captured) == -1) {
         if (playState.isClear(pair.path)
                  && accepts(step, ((Node) shouldNode.value).vertex)) {
            replayMove(step, pair.from, shouldNode);
         }
         return;
      }

      if (playState.isEmpty(pair.to)) {
         if (winnerMask + strategyTable.margins[step] >= 2
                  && playState.isClear(pair.clearance)) {
            winnerMask -= 2;

            exploreMove(step, pair.from, pair.to, -2,
                     ((Node) shouldNode.value).fallback);

            winnerMask += 2;
         }
      } else {
         if (partnerTrickCards[alternativeRank] != null)
            return;

         if (!playState.isClear(pair.clearance))
            return;

         if ((alternativeRank < 8 && playState.squareOf(partnerSeat,
                  alternativeRank) != pair.to)
                  || (alternativeRank >= 8 && playState.pawnSquareOf(partnerSeat,
                           alternativeRank) != pair.to))
            return;

         if (!accepts(step, ((Node) shouldNode.value).vertex))
            return;

         replayCapture(step, pair.from, shouldNode);

      }

   }

   /**
    * Line step of piece 0. Plain nodes need an empty target rather than a clear path, and neither
    * the detour nor the capture tests clearance; callers test coverage first.
    */
   private void followKingLine(ListNode shouldNode, Step pair) {
      assert (partnerTable.stepMasks[pair.from] & 1 << pair.direction) != 0;

      int alternativeRank;
      if ((alternativeRank = ((Node) shouldNode.value).captured) == -1) {
         if (playState.isEmpty(pair.to)
                  && accepts(0, ((Node) shouldNode.value).vertex)) {
            replayMove(0, pair.from, shouldNode);
         }
         return;
      }

      if (playState.isEmpty(pair.to)) {
         if (winnerMask + strategyTable.margins[0] >= 2) {
            winnerMask -= 2;

            exploreMove(0, pair.from, pair.to, -2,
                     ((Node) shouldNode.value).fallback);

            winnerMask += 2;
         }
      } else {
         if (partnerTrickCards[alternativeRank] != null)
            return;

         if ((alternativeRank < 8 && playState
                  .squareOf(partnerSeat, alternativeRank) != pair.to)
                  || (alternativeRank >= 8 && playState.pawnSquareOf(
                           partnerSeat, alternativeRank) != pair.to))
            return;

         if (!accepts(0, ((Node) shouldNode.value).vertex))
            return;

         replayCapture(0, pair.from, shouldNode);
      }

   }

   /**
    * Plays a move off the line for a piece 0 to 7 and searches the reply. A negative level starts
    * a new branch toward orderRank, while zero or more only counts one more move on the current
    * branch.
    */
   private void exploreMove(int executor, int entryRank, int orderRank,
            int level, int nextSquare) {
      switch (playState.applyMove(seat, executor, entryRank, orderRank)) {
      case 1: {
         resultTracker.push(executor, orderRank);

         int mask = playedMask;
         long savedPrimary = 0L;
         long savedSecondary = 0L;
         long savedTertiary = 0L;
         long savedQuaternary = 0L;
         long savedQuinary = 0L;
         // Only a piece that still has a line changes maskSet here, so the masks are saved and
         // restored only in that case; the parent masks of its current node are added.
         if (trickCards[executor] != null) {
            savedPrimary = maskSet.primary.bits;
            savedSecondary = maskSet.secondary.bits;
            savedTertiary = maskSet.tertiary.bits;
            savedQuaternary = maskSet.quaternary.bits;
            savedQuinary = maskSet.quinary.bits;

            final Node followerNode = (Node) trickCards[executor]
                     .previous().value;

            maskSet.primary.bits |= followerNode.parent.masks.primary.bits;
            maskSet.secondary.bits |= followerNode.parent.masks.secondary.bits;
            maskSet.tertiary.bits |= followerNode.parent.masks.tertiary.bits;
            maskSet.quaternary.bits |= followerNode.parent.masks.quaternary.bits;
            maskSet.quinary.bits |= followerNode.parent.masks.quinary.bits;
         }

         // Marks the piece as off its line; isAllowed then skips its condition test, and
         // currentLine reads its node by bound.
         playedMask |= 1 << executor;

         int savedCutoff = cutoffState.level;
         int savedCandidates = candidateMask;
         int savedPruned = pruneState.active.bits;

         int savedCount = 0;
         int savedSquare = 0;
         int savedDepth = 0;
         int savedNext = 0;

         BranchState branch = branchState[executor];
         // beginBranch changes candidateMask, the cutoff level and the prune bits, which are saved
         // above and restored only on this path. Depth is the larger of the old remaining depth
         // and the table distance from orderRank to nextSquare: depth 5 with count 2 leaves 3, and
         // a distance of 4 gives 4.
         if (level < 0) {
            savedCount = branch.count;
            savedSquare = branch.square;
            savedDepth = branch.depth;
            savedNext = branch.next;

            beginBranch(executor, orderRank, level, Math.max(savedDepth - savedCount,
                     currentNode.tables[Pieces.baseKind[executor]].distance[orderRank][nextSquare]),
                     nextSquare);

         } else {
            ++branch.count;
         }

         // checkingPiece with reason 0 tells the partner which of this seat's pieces now gives
         // check, choosing its reply generators.
         partner.step(checkingPiece(executor, entryRank, orderRank, 0, false));

         if (level < 0) {
            candidateMask = savedCandidates;
            cutoffState.level = savedCutoff;
            pruneState.active.bits = savedPruned;

            branch.count = savedCount;
            branch.square = savedSquare;
            branch.depth = savedDepth;
            branch.next = savedNext;
         } else {
            --branch.count;
         }

         if (trickCards[executor] != null) {
            maskSet.primary.bits = savedPrimary;
            maskSet.secondary.bits = savedSecondary;
            maskSet.tertiary.bits = savedTertiary;
            maskSet.quaternary.bits = savedQuaternary;
            maskSet.quinary.bits = savedQuinary;
         }

         playedMask = mask;

         // playState is reverted and the tracker popped last, mirroring the apply and push at the
         // start.
         playState.revertMove(seat, executor, entryRank, orderRank);

         resultTracker.pop();

         return;
      }

      // Code 3 extends the last stored outcome and code 4 records a new one; other codes do
      // nothing.
      case 3: {
         resultTracker.push(executor, orderRank);
         extendOutcome();
         resultTracker.pop();
         playState.revertMove(seat, executor, entryRank, orderRank);
         return;
      }

      case 4: {
         resultTracker.push(executor, orderRank);
         recordOutcome();
         resultTracker.pop();
         playState.revertMove(seat, executor, entryRank, orderRank);
         break;
      }

      default:
         break;
      }

   }

   /**
    * Plays the next node of a piece's line as planned and searches the reply. The line pointer
    * moves to line.next(), the node's vertex masks join maskSet, and the piece's prune bit and
    * off-line bit are cleared; everything is restored afterwards.
    */
   private void replayMove(final int executor, int entryRank, ListNode line) {

      Node sourcenode = (Node) line.value;

      int targetRank = sourcenode.square;

      switch (playState.applyMove(this.seat, executor, entryRank, targetRank)) {

      case 1: {
         BranchState branch = branchState[executor];
         // Remaining depth after this move: depth 4 with count 1 gives 2. A scoring node credits
         // that amount to winnerMask and recomputes the cutoff level for the reply.
         int incr = branch.depth - (branch.count + 1);

         int savedCutoff = 0;
         boolean incrementing = incr > 0
                  && sourcenode.isScoring();
         if (incrementing) {
            savedCutoff = cutoffState.level;
            winnerMask += incr;
            cutoffState.level = this.seat == 0 ? scoreCalculator.level(
                     winnerMask, partner.winnerMask) : scoreCalculator
                     .level(partner.winnerMask, winnerMask);
         }

         int savedCount = branch.count;
         int savedSquare = branch.square;
         int savedDepth = branch.depth;
         int savedNext = branch.next;

         boolean savedLocked = branch.locked;

         int savedPruned = pruneState.active.bits;
         pruneState.active.bits &= ~(1 << executor);

         branch.locked = (sourcenode.flags & Node.LOCKED) != 0;

         // A REPEATED node counts one more move on the current branch. Any other node starts a
         // branch at its square, with its depth and its successor's square as next.
         if ((sourcenode.flags & Node.REPEATED) != 0) {
            ++branch.count;
         } else {
            branch.count = 0;
            branch.square = targetRank;
            branch.depth = sourcenode.depth;
            branch.next = ((Node) sourcenode.successor.value).square;
         }

         ListNode savedLine = trickCards[executor];
         int savedPlayed = playedMask;

         long savedPrimary = maskSet.primary.bits;
         long savedSecondary = maskSet.secondary.bits;
         long savedTertiary = maskSet.tertiary.bits;
         long savedQuaternary = maskSet.quaternary.bits;
         long savedQuinary = maskSet.quinary.bits;

         maskSet.primary.bits |= sourcenode.vertex.masks.primary.bits;
         maskSet.secondary.bits |= sourcenode.vertex.masks.secondary.bits;
         maskSet.tertiary.bits |= sourcenode.vertex.masks.tertiary.bits;
         maskSet.quaternary.bits |= sourcenode.vertex.masks.quaternary.bits;
         maskSet.quinary.bits |= sourcenode.vertex.masks.quinary.bits;
         trickCards[executor] = line.next();

         playedMask &= ~(1 << executor);

         resultTracker.push(executor, targetRank);

         if (alternativeState.counts[seat] > 0 || alternativeState.counts[3] > 0) {
            int index = alternativeState.indices[seat][sourcenode.vertex.origin.index];
            Vertex out = sourcenode.vertex;
         }

         partner.step(checkingPiece(executor, entryRank, targetRank, 0, false));

         if (incrementing) {
            winnerMask -= incr;
            cutoffState.level = savedCutoff;
         }

         if (alternativeState.counts[seat] <= 0) {
            int count = alternativeState.counts[3];
         }

         maskSet.primary.bits = savedPrimary;
         maskSet.secondary.bits = savedSecondary;
         maskSet.tertiary.bits = savedTertiary;
         maskSet.quaternary.bits = savedQuaternary;
         maskSet.quinary.bits = savedQuinary;

         playedMask = savedPlayed;

         playState.revertMove(seat, executor, entryRank, targetRank);

         resultTracker.pop();

         trickCards[executor] = savedLine;

         branch.locked = savedLocked;
         pruneState.active.bits = savedPruned;

         // For a REPEATED node only count changed, so decrementing it restores the branch.
         if ((sourcenode.flags & Node.REPEATED) != 0) {
            --branch.count;
            return;
         }

         branch.count = savedCount;
         branch.square = savedSquare;
         branch.depth = savedDepth;
         branch.next = savedNext;

         return;
      }

      case 3: {
         resultTracker.push(executor, targetRank);
         extendOutcome();
         resultTracker.pop();

         playState.revertMove(seat, executor, entryRank, targetRank);

         return;
      }

      case 4: {
         resultTracker.push(executor, targetRank);
         recordOutcome();
         resultTracker.pop();

         playState.revertMove(seat, executor, entryRank, targetRank);
         break;
      }

      default:
         break;
      }
   }

   /**
    * Like replayMove, but applies a capture of the opposing piece named by sourcenode.captured.
    */
   private void replayCapture(final int executor, int entryRank, ListNode line) {
      Node sourcenode = (Node) line.value;

      int targetRank = sourcenode.square;
      int alternativeRank = sourcenode.captured;

      switch (playState.applyCapture(this.seat, executor, entryRank, targetRank,
               alternativeRank)) {

      case 1: {
         BranchState branch = branchState[executor];
         int overcall = branch.depth - (branch.count + 1);

         int savedCutoff = 0;
         boolean incrementing = overcall > 0
                  && sourcenode.isScoring();
         if (incrementing) {
            savedCutoff = cutoffState.level;
            winnerMask += overcall;
            cutoffState.level = this.seat == 0 ? scoreCalculator.level(
                     winnerMask, partner.winnerMask) : scoreCalculator
                     .level(partner.winnerMask, winnerMask);
         }

         int savedCount = branch.count;
         int savedSquare = branch.square;
         int savedDepth = branch.depth;
         int savedNext = branch.next;

         boolean savedLocked = branch.locked;

         int savedPruned = pruneState.active.bits;
         pruneState.active.bits &= ~(1 << executor);

         branch.locked = (sourcenode.flags & Node.LOCKED) != 0;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            ++branch.count;
         } else {
            branch.count = 0;
            branch.square = targetRank;
            branch.depth = sourcenode.depth;
            branch.next = ((Node) sourcenode.successor.value).square;
         }

         ListNode savedLine = trickCards[executor];
         int savedPlayed = playedMask;

         long savedPrimary = maskSet.primary.bits;
         long savedSecondary = maskSet.secondary.bits;
         long savedTertiary = maskSet.tertiary.bits;
         long savedQuaternary = maskSet.quaternary.bits;
         long savedQuinary = maskSet.quinary.bits;

         maskSet.primary.bits |= sourcenode.vertex.masks.primary.bits;
         maskSet.secondary.bits |= sourcenode.vertex.masks.secondary.bits;
         maskSet.tertiary.bits |= sourcenode.vertex.masks.tertiary.bits;
         maskSet.quaternary.bits |= sourcenode.vertex.masks.quaternary.bits;
         maskSet.quinary.bits |= sourcenode.vertex.masks.quinary.bits;
         trickCards[executor] = line.next();

         playedMask &= ~(1 << executor);

         resultTracker.push(executor, targetRank);

         // the captured piece cannot move in the reply
         int alternativemask = partner.candidateMask;
         partner.candidateMask &= ~(1 << alternativeRank);

         if (alternativeState.counts[seat] > 0 || alternativeState.counts[3] > 0) {
            int index = alternativeState.indices[seat][sourcenode.vertex.origin.index];
            Vertex out = sourcenode.vertex;
         }

         partner.step(checkingPiece(executor, entryRank, targetRank, 0, false));

         if (incrementing) {
            winnerMask -= overcall;
            cutoffState.level = savedCutoff;
         }

         if (alternativeState.counts[seat] <= 0) {
            int count = alternativeState.counts[3];
         }

         maskSet.primary.bits = savedPrimary;
         maskSet.secondary.bits = savedSecondary;
         maskSet.tertiary.bits = savedTertiary;
         maskSet.quaternary.bits = savedQuaternary;
         maskSet.quinary.bits = savedQuinary;

         playedMask = savedPlayed;
         // The partner's candidate bit for the captured piece is put back once the reply returns.
         partner.candidateMask = alternativemask;

         playState.revertCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);

         resultTracker.pop();

         trickCards[executor] = savedLine;

         branch.locked = savedLocked;
         pruneState.active.bits = savedPruned;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            --branch.count;
            return;
         }

         branch.count = savedCount;
         branch.square = savedSquare;
         branch.depth = savedDepth;
         branch.next = savedNext;

         return;
      }

      case 3: {
         resultTracker.push(executor, targetRank);
         extendOutcome();
         resultTracker.pop();

         playState.revertCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);

         return;
      }

      case 4: {
         resultTracker.push(executor, targetRank);
         recordOutcome();
         resultTracker.pop();

         playState.revertCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);
         break;
      }

      default:
         break;
      }

   }

   /**
    * exploreMove for pieces 8 to 15. Reason 0 prices the branch with tables[6] and reason 3 with
    * the promoted kind's table; the reason is also passed on to checkingPiece.
    */
   private void explorePawnMove(int executor, int entryRank, int orderRank,
            int reason, int level, int nextSquare) {
      assert reason == 3 || reason == 0;

      switch (playState.applyPawnMove(seat, executor, entryRank, orderRank)) {
      case 1: {
         resultTracker.push(executor, orderRank);

         int mask = playedMask;
         long savedPrimary = 0L;
         long savedSecondary = 0L;
         long savedTertiary = 0L;
         long savedQuaternary = 0L;
         long savedQuinary = 0L;
         if (trickCards[executor] != null) {
            savedPrimary = maskSet.primary.bits;
            savedSecondary = maskSet.secondary.bits;
            savedTertiary = maskSet.tertiary.bits;
            savedQuaternary = maskSet.quaternary.bits;
            savedQuinary = maskSet.quinary.bits;

            final Node followerNode = (Node) trickCards[executor]
                     .previous().value;

            maskSet.primary.bits |= followerNode.parent.masks.primary.bits;
            maskSet.secondary.bits |= followerNode.parent.masks.secondary.bits;
            maskSet.tertiary.bits |= followerNode.parent.masks.tertiary.bits;
            maskSet.quaternary.bits |= followerNode.parent.masks.quaternary.bits;
            maskSet.quinary.bits |= followerNode.parent.masks.quinary.bits;
         }

         playedMask |= 1 << executor;

         int savedCutoff = cutoffState.level;
         int savedCandidates = candidateMask;
         int savedPruned = pruneState.active.bits;

         int savedCount = 0;
         int savedSquare = 0;
         int savedDepth = 0;
         int savedNext = 0;

         BranchState branch = branchState[executor];
         if (level < 0) {
            savedCount = branch.count;
            savedSquare = branch.square;
            savedDepth = branch.depth;
            savedNext = branch.next;

            beginBranch(executor, orderRank, level, Math.max(savedDepth - savedCount,
                     currentNode.tables[reason == 0 ? 6 : rankCounts[executor]].distance[orderRank][nextSquare]),
                     nextSquare);

         } else {
            ++branch.count;
         }

         partner.step(checkingPiece(executor, entryRank, orderRank, reason, false));

         if (level < 0) {
            candidateMask = savedCandidates;
            cutoffState.level = savedCutoff;
            pruneState.active.bits = savedPruned;

            branch.count = savedCount;
            branch.square = savedSquare;
            branch.depth = savedDepth;
            branch.next = savedNext;
         } else {
            --branch.count;
         }

         if (trickCards[executor] != null) {
            maskSet.primary.bits = savedPrimary;
            maskSet.secondary.bits = savedSecondary;
            maskSet.tertiary.bits = savedTertiary;
            maskSet.quaternary.bits = savedQuaternary;
            maskSet.quinary.bits = savedQuinary;
         }

         playedMask = mask;

         playState.revertPawnMove(seat, executor, entryRank, orderRank);

         resultTracker.pop();

         return;
      }

      case 3: {
         resultTracker.push(executor, orderRank);
         extendOutcome();
         resultTracker.pop();
         playState.revertPawnMove(seat, executor, entryRank, orderRank);
         return;
      }

      case 4: {
         resultTracker.push(executor, orderRank);
         recordOutcome();
         resultTracker.pop();
         playState.revertPawnMove(seat, executor, entryRank, orderRank);
         break;
      }

      default:
         break;
      }

   }

   /**
    * replayMove for pieces 8 to 15 with reason 0 or 3; the same depth credit, branch update and
    * restore order apply.
    */
   private void replayPawnMove(final int executor, int entryRank, int reason, ListNode line) {
      assert reason == 3 || reason == 0;

      Node sourcenode = (Node) line.value;

      int targetRank = sourcenode.square;

      switch (playState.applyPawnMove(this.seat, executor, entryRank, targetRank)) {

      case 1: {
         BranchState branch = branchState[executor];
         int incr = branch.depth - (branch.count + 1);

         int savedCutoff = 0;
         boolean incrementing = incr > 0
                  && sourcenode.isScoring();
         if (incrementing) {
            savedCutoff = cutoffState.level;
            winnerMask += incr;
            cutoffState.level = this.seat == 0 ? scoreCalculator.level(
                     winnerMask, partner.winnerMask) : scoreCalculator
                     .level(partner.winnerMask, winnerMask);
         }

         int savedCount = branch.count;
         int savedSquare = branch.square;
         int savedDepth = branch.depth;
         int savedNext = branch.next;

         boolean savedLocked = branch.locked;

         int savedPruned = pruneState.active.bits;
         pruneState.active.bits &= ~(1 << executor);

         branch.locked = (sourcenode.flags & Node.LOCKED) != 0;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            ++branch.count;
         } else {
            branch.count = 0;
            branch.square = targetRank;
            branch.depth = sourcenode.depth;
            branch.next = ((Node) sourcenode.successor.value).square;
         }

         ListNode savedLine = trickCards[executor];
         int savedPlayed = playedMask;

         long savedPrimary = maskSet.primary.bits;
         long savedSecondary = maskSet.secondary.bits;
         long savedTertiary = maskSet.tertiary.bits;
         long savedQuaternary = maskSet.quaternary.bits;
         long savedQuinary = maskSet.quinary.bits;

         maskSet.primary.bits |= sourcenode.vertex.masks.primary.bits;
         maskSet.secondary.bits |= sourcenode.vertex.masks.secondary.bits;
         maskSet.tertiary.bits |= sourcenode.vertex.masks.tertiary.bits;
         maskSet.quaternary.bits |= sourcenode.vertex.masks.quaternary.bits;
         maskSet.quinary.bits |= sourcenode.vertex.masks.quinary.bits;
         trickCards[executor] = line.next();

         playedMask &= ~(1 << executor);

         resultTracker.push(executor, targetRank);

         if (alternativeState.counts[seat] > 0 || alternativeState.counts[3] > 0) {
            int index = alternativeState.indices[seat][sourcenode.vertex.origin.index];
            Vertex out = sourcenode.vertex;
         }

         // A fixed piece reaching markRow hands the reply to the partner's tryRecapture instead of
         // a full step, and only when the move opens no line from this seat to the opposing piece
         // 0.
         if ((tricksWon & 1 << executor) != 0
                  && Orientation.markRow[seat] == Squares.row[targetRank]) {
            if (!revealsCheck(entryRank, targetRank)) {
               partner.tryRecapture(executor);
            }
         } else {
            partner.step(checkingPiece(executor, entryRank, targetRank, reason, false));
         }

         if (incrementing) {
            winnerMask -= incr;
            cutoffState.level = savedCutoff;
         }

         if (alternativeState.counts[seat] <= 0) {
            int count = alternativeState.counts[3];
         }

         maskSet.primary.bits = savedPrimary;
         maskSet.secondary.bits = savedSecondary;
         maskSet.tertiary.bits = savedTertiary;
         maskSet.quaternary.bits = savedQuaternary;
         maskSet.quinary.bits = savedQuinary;

         playedMask = savedPlayed;

         playState.revertPawnMove(seat, executor, entryRank, targetRank);

         resultTracker.pop();

         trickCards[executor] = savedLine;

         branch.locked = savedLocked;
         pruneState.active.bits = savedPruned;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            --branch.count;
            return;
         }

         branch.count = savedCount;
         branch.square = savedSquare;
         branch.depth = savedDepth;
         branch.next = savedNext;

         return;
      }

      case 3: {
         resultTracker.push(executor, targetRank);
         extendOutcome();
         resultTracker.pop();

         playState.revertPawnMove(seat, executor, entryRank, targetRank);

         return;
      }

      case 4: {
         resultTracker.push(executor, targetRank);
         recordOutcome();
         resultTracker.pop();

         playState.revertPawnMove(seat, executor, entryRank, targetRank);
         break;
      }

      default:
         break;
      }
   }

   /**
    * Replays a promotion node. Unlike the other replays it gives no depth credit, and
    * checkingPiece gets reason 1 so the promoted kind is tested.
    */
   private void replayPromotion(final int executor, int entryRank, ListNode line) {
      Node sourcenode = (Node) line.value;

      int targetRank = sourcenode.square;

      switch (playState.applyPromotion(this.seat, executor, entryRank, targetRank)) {

      case 1: {
         BranchState branch = branchState[executor];

         int savedCount = branch.count;
         int savedSquare = branch.square;
         int savedDepth = branch.depth;
         int savedNext = branch.next;

         boolean savedLocked = branch.locked;

         branch.locked = (sourcenode.flags & Node.LOCKED) != 0;

         int savedPruned = pruneState.active.bits;
         pruneState.active.bits &= ~(1 << executor);

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            ++branch.count;
         } else {
            branch.count = 0;
            branch.square = targetRank;
            branch.depth = sourcenode.depth;
            branch.next = ((Node) sourcenode.successor.value).square;
         }

         ListNode savedLine = trickCards[executor];
         int savedPlayed = playedMask;

         long savedPrimary = maskSet.primary.bits;
         long savedSecondary = maskSet.secondary.bits;
         long savedTertiary = maskSet.tertiary.bits;
         long savedQuaternary = maskSet.quaternary.bits;
         long savedQuinary = maskSet.quinary.bits;

         maskSet.primary.bits |= sourcenode.vertex.masks.primary.bits;
         maskSet.secondary.bits |= sourcenode.vertex.masks.secondary.bits;
         maskSet.tertiary.bits |= sourcenode.vertex.masks.tertiary.bits;
         maskSet.quaternary.bits |= sourcenode.vertex.masks.quaternary.bits;
         maskSet.quinary.bits |= sourcenode.vertex.masks.quinary.bits;
         trickCards[executor] = line.next();

         playedMask &= ~(1 << executor);

         resultTracker.push(executor, targetRank);

         if (alternativeState.counts[seat] > 0 || alternativeState.counts[3] > 0) {
            int index = alternativeState.indices[seat][sourcenode.vertex.origin.index];
            Vertex out = sourcenode.vertex;
         }

         partner.step(checkingPiece(executor, entryRank, targetRank, 1, false));

         if (alternativeState.counts[seat] <= 0) {
            int count = alternativeState.counts[3];
         }

         maskSet.primary.bits = savedPrimary;
         maskSet.secondary.bits = savedSecondary;
         maskSet.tertiary.bits = savedTertiary;
         maskSet.quaternary.bits = savedQuaternary;
         maskSet.quinary.bits = savedQuinary;

         playedMask = savedPlayed;

         playState.revertPromotion(seat, executor, entryRank, targetRank);

         resultTracker.pop();

         trickCards[executor] = savedLine;

         branch.locked = savedLocked;
         pruneState.active.bits = savedPruned;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            --branch.count;
            return;
         }

         branch.count = savedCount;
         branch.square = savedSquare;
         branch.depth = savedDepth;
         branch.next = savedNext;

         return;
      }

      case 3: {
         resultTracker.push(executor, targetRank);
         extendOutcome();
         resultTracker.pop();

         playState.revertPromotion(seat, executor, entryRank, targetRank);

         return;
      }

      case 4: {
         resultTracker.push(executor, targetRank);
         recordOutcome();
         resultTracker.pop();

         playState.revertPromotion(seat, executor, entryRank, targetRank);
         break;
      }

      default:
         break;
      }
   }

   /**
    * Replays a capturing node for pieces 8 to 15. recapture picks applyRecapture and
    * revertRecapture over the pawn-capture pair, and it is passed to checkingPiece as its flag.
    */
   private void replayPawnCapture(final int executor, int entryRank, int reason,
            ListNode line, boolean recapture) {
      assert reason == 3 || reason == 0;

      Node sourcenode = (Node) line.value;

      int targetRank = sourcenode.square;
      int alternativeRank = sourcenode.captured;

      switch (recapture
               ? playState.applyRecapture(this.seat, executor, entryRank, targetRank, alternativeRank)
               : playState.applyPawnCapture(this.seat, executor, entryRank, targetRank, alternativeRank)) {

      case 1: {
         BranchState branch = branchState[executor];
         int overcall = branch.depth - (branch.count + 1);

         int savedCutoff = 0;
         boolean incrementing = overcall > 0
                  && sourcenode.isScoring();
         if (incrementing) {
            savedCutoff = cutoffState.level;
            winnerMask += overcall;
            cutoffState.level = this.seat == 0 ? scoreCalculator.level(
                     winnerMask, partner.winnerMask) : scoreCalculator
                     .level(partner.winnerMask, winnerMask);
         }

         int savedCount = branch.count;
         int savedSquare = branch.square;
         int savedDepth = branch.depth;
         int savedNext = branch.next;

         boolean savedLocked = branch.locked;

         branch.locked = (sourcenode.flags & Node.LOCKED) != 0;

         int savedPruned = pruneState.active.bits;
         pruneState.active.bits &= ~(1 << executor);

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            ++branch.count;
         } else {
            branch.count = 0;
            branch.square = targetRank;
            branch.depth = sourcenode.depth;
            branch.next = ((Node) sourcenode.successor.value).square;
         }

         ListNode savedLine = trickCards[executor];
         int savedPlayed = playedMask;

         long savedPrimary = maskSet.primary.bits;
         long savedSecondary = maskSet.secondary.bits;
         long savedTertiary = maskSet.tertiary.bits;
         long savedQuaternary = maskSet.quaternary.bits;
         long savedQuinary = maskSet.quinary.bits;

         maskSet.primary.bits |= sourcenode.vertex.masks.primary.bits;
         maskSet.secondary.bits |= sourcenode.vertex.masks.secondary.bits;
         maskSet.tertiary.bits |= sourcenode.vertex.masks.tertiary.bits;
         maskSet.quaternary.bits |= sourcenode.vertex.masks.quaternary.bits;
         maskSet.quinary.bits |= sourcenode.vertex.masks.quinary.bits;
         trickCards[executor] = line.next();

         playedMask &= ~(1 << executor);

         resultTracker.push(executor, targetRank);

         int alternativemask = partner.candidateMask;
         partner.candidateMask &= ~(1 << alternativeRank);

         if (alternativeState.counts[seat] > 0 || alternativeState.counts[3] > 0) {
            int index = alternativeState.indices[seat][sourcenode.vertex.origin.index];
            Vertex out = sourcenode.vertex;
         }

         partner.step(checkingPiece(executor, entryRank, targetRank, reason, recapture));

         if (incrementing) {
            winnerMask -= overcall;
            cutoffState.level = savedCutoff;
         }

         if (alternativeState.counts[seat] <= 0) {
            int count = alternativeState.counts[3];
         }

         maskSet.primary.bits = savedPrimary;
         maskSet.secondary.bits = savedSecondary;
         maskSet.tertiary.bits = savedTertiary;
         maskSet.quaternary.bits = savedQuaternary;
         maskSet.quinary.bits = savedQuinary;

         playedMask = savedPlayed;
         partner.candidateMask = alternativemask;

         if (recapture) {
            playState.revertRecapture(seat, executor, entryRank, targetRank,
                     alternativeRank);
         } else {
            playState.revertPawnCapture(seat, executor, entryRank, targetRank,
                     alternativeRank);
         }

         resultTracker.pop();

         trickCards[executor] = savedLine;

         branch.locked = savedLocked;
         pruneState.active.bits = savedPruned;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            --branch.count;
            return;
         }

         branch.count = savedCount;
         branch.square = savedSquare;
         branch.depth = savedDepth;
         branch.next = savedNext;

         return;
      }

      case 3: {
         resultTracker.push(executor, targetRank);
         extendOutcome();
         resultTracker.pop();

         // Each exit reverts with the same pair that applied the move, so the board stays
         // consistent for either kind.
         if (recapture) {
            playState.revertRecapture(seat, executor, entryRank, targetRank,
                     alternativeRank);
            return;
         }
         playState.revertPawnCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);

         return;
      }

      case 4: {
         resultTracker.push(executor, targetRank);
         recordOutcome();
         resultTracker.pop();

         if (recapture) {
            playState.revertRecapture(seat, executor, entryRank, targetRank,
                     alternativeRank);
            return;
         }
         playState.revertPawnCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);
         break;
      }

      default:
         break;
      }

   }

   /**
    * Replays a promotion that also captures: no depth credit, reason 1, and the captured piece's
    * candidate bit in the partner is cleared for the reply.
    */
   private void replayPromotionCapture(final int executor, int entryRank, ListNode line) {
      Node sourcenode = (Node) line.value;

      int targetRank = sourcenode.square;
      int alternativeRank = sourcenode.captured;

      switch (playState.applyPromotionCapture(this.seat, executor, entryRank, targetRank,
               alternativeRank)) {

      case 1: {
         BranchState branch = branchState[executor];

         int savedCount = branch.count;
         int savedSquare = branch.square;
         int savedDepth = branch.depth;
         int savedNext = branch.next;

         boolean savedLocked = branch.locked;

         int savedPruned = pruneState.active.bits;
         pruneState.active.bits &= ~(1 << executor);

         branch.locked = (sourcenode.flags & Node.LOCKED) != 0;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            ++branch.count;
         } else {
            branch.count = 0;
            branch.square = targetRank;
            branch.depth = sourcenode.depth;
            branch.next = ((Node) sourcenode.successor.value).square;
         }

         ListNode savedLine = trickCards[executor];
         int savedPlayed = playedMask;

         long savedPrimary = maskSet.primary.bits;
         long savedSecondary = maskSet.secondary.bits;
         long savedTertiary = maskSet.tertiary.bits;
         long savedQuaternary = maskSet.quaternary.bits;
         long savedQuinary = maskSet.quinary.bits;

         maskSet.primary.bits |= sourcenode.vertex.masks.primary.bits;
         maskSet.secondary.bits |= sourcenode.vertex.masks.secondary.bits;
         maskSet.tertiary.bits |= sourcenode.vertex.masks.tertiary.bits;
         maskSet.quaternary.bits |= sourcenode.vertex.masks.quaternary.bits;
         maskSet.quinary.bits |= sourcenode.vertex.masks.quinary.bits;
         trickCards[executor] = line.next();

         playedMask &= ~(1 << executor);

         resultTracker.push(executor, targetRank);

         int alternativemask = partner.candidateMask;
         partner.candidateMask &= ~(1 << alternativeRank);

         if (alternativeState.counts[seat] > 0 || alternativeState.counts[3] > 0) {
            int index = alternativeState.indices[seat][sourcenode.vertex.origin.index];
            Vertex out = sourcenode.vertex;
         }

         partner.step(checkingPiece(executor, entryRank, targetRank, 1, false));

         if (alternativeState.counts[seat] <= 0) {
            int count = alternativeState.counts[3];
         }

         maskSet.primary.bits = savedPrimary;
         maskSet.secondary.bits = savedSecondary;
         maskSet.tertiary.bits = savedTertiary;
         maskSet.quaternary.bits = savedQuaternary;
         maskSet.quinary.bits = savedQuinary;

         playedMask = savedPlayed;
         partner.candidateMask = alternativemask;

         playState.revertPromotionCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);

         resultTracker.pop();

         trickCards[executor] = savedLine;

         branch.locked = savedLocked;
         pruneState.active.bits = savedPruned;

         if ((sourcenode.flags & Node.REPEATED) != 0) {
            --branch.count;
            return;
         }

         branch.count = savedCount;
         branch.square = savedSquare;
         branch.depth = savedDepth;
         branch.next = savedNext;

         return;
      }

      case 3: {
         resultTracker.push(executor, targetRank);
         extendOutcome();
         resultTracker.pop();

         playState.revertPromotionCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);

         return;
      }

      case 4: {
         resultTracker.push(executor, targetRank);
         recordOutcome();
         resultTracker.pop();

         playState.revertPromotionCapture(seat, executor, entryRank, targetRank,
                  alternativeRank);
         break;
      }

      default:
         break;
      }
   }

   /**
    * Returns true without testing when the piece is off its line, has no line, or is pruned.
    * Otherwise the parent vertex of its current node must pass the condition for the current
    * cutoff level against maskSet and that level's filter mask.
    */
   private boolean isAllowed(int entryRank) {
      if (((playedMask & 1 << entryRank) != 0)
               || trickCards[entryRank] == null
               || (pruneState.active.bits & 1 << entryRank) != 0)
         return true;

      Vertex out = ((Node) trickCards[entryRank].previous().value).parent;

      return out.conditions[cutoffState.level].test(maskSet,
               currentPosition.getFilters().levels[cutoffState.level].mask);
   }

   /**
    * A pruned piece always passes; any other piece needs the given vertex's condition at the
    * current cutoff level.
    */
   private boolean accepts(int executor, Vertex alternativeNode) {
      if ((pruneState.active.bits & 1 << executor) == 0 && !alternativeNode.conditions[cutoffState.level]
               .test(maskSet, currentPosition.getFilters().levels[cutoffState.level].mask))
         return false;

      return true;
   }

   /**
    * Starts a detour branch for executor: its BranchState heads for square level with depth ref
    * and next meline, and its prune bit is set. counter is the negative cost already added to
    * winnerMask.
    */
   private SeatStrategy beginBranch(int executor, int level, int counter, int ref,
            int meline) {
      branchState[executor].count = 0;
      branchState[executor].square = level;
      branchState[executor].depth = ref;
      branchState[executor].next = meline;

      pruneState.active.bits |= (1 << executor);

      // When the detour drops the budget from 2 or more to 1 or less, lineless pieces resting on
      // their tail square lose their candidate bit. Example: winnerMask 0 after a cost of -2 gives
      // 0 - (-2) = 2, so those pieces are frozen.
      if (winnerMask <= 1 && winnerMask - counter >= 2) {
         for (int ri = 0; ri <= 15; ++ri) {
            if (ri == executor)
               continue;
            if (trickCards[ri] == null) {
               int rank;
               if (ri < 8) {
                  rank = playState.squareOf(seat, ri);
               } else {
                  rank = playState.pawnSquareOf(seat, ri);
               }

               if (rank == lowestRanks[ri])
                  candidateMask &= ~(1 << ri);
            }
         }
      }

      SeatStrategy table = null;
      if (alternativeState.counts[this.seat] > 0 || alternativeState.counts[3] > 0) {
         table = null;
      }

      // The cutoff level always takes seat 0's budget first, whichever searcher calls.
      cutoffState.level = this.seat == 0 ? scoreCalculator.level(
               winnerMask, partner.winnerMask) : scoreCalculator
               .level(partner.winnerMask, winnerMask);

      ListNode node;
      // The vertex masks of the node currentLine now selects are added; exploreMove restores
      // maskSet afterwards when the piece has a line.
      if ((node = currentLine(executor)) != null) {
         maskSet.primary.bits |= ((Node) node.value).vertex.masks.primary.bits;
         maskSet.secondary.bits |= ((Node) node.value).vertex.masks.secondary.bits;
         maskSet.tertiary.bits |= ((Node) node.value).vertex.masks.tertiary.bits;
         maskSet.quaternary.bits |= ((Node) node.value).vertex.masks.quaternary.bits;
         maskSet.quinary.bits |= ((Node) node.value).vertex.masks.quinary.bits;
      }

      return table;
   }

   /**
    * For an off-line piece, returns the node itself if its bound is at or above 2147483547 and its
    * successor otherwise. For other pieces it skips forward while budget plus margin exceeds the
    * node's bound. Returns null when the line is used up.
    */
   private ListNode currentLine(int rank) {
      ListNode node;
      if ((node = trickCards[rank]) == null) {
         return null;
      }

      if ((playedMask & 1 << rank) != 0) {
         if (((Node) node.value).bound >= 2147483547)
            return node;

         return ((Node) node.value).successor;
      }

      while (winnerMask + strategyTable.margins[rank] > ((Node) node.value).bound) {
         node = node.next();
      }

      return node;
   }

   /**
    * For a pruned piece whose current node's bound is below 2147483547, returns that node's
    * successor. Otherwise returns the current node, or null when the line is used up.
    */
   private ListNode activeLine(int rank) {
      ListNode node;
      if ((node = trickCards[rank]) == null) {
         return null;
      }

      if ((pruneState.active.bits & 1 << rank) != 0
               && ((Node) node.value).bound < 2147483547) {
         return ((Node) node.value).successor;
      }

      return node;
   }

   /**
    * True when, walking Rays.paths from suit past card, the first occupied square holds an
    * opposing piece whose opponentKind is 2, or 4 on a diagonal, or 3 on a straight line. An empty
    * blockers mask, or an own piece as first occupant, gives false.
    */
   private boolean isShielded(int card, int suit) {
      long masks = Rays.blockers[suit][card];
      if (playState.isClear(masks))
         return false;

      boolean chk = (Rays.diagonal[suit] & 1L << card) != 0;

      for (int cmp : Rays.paths[suit][card]) {
         if (playState.isEmpty(cmp))
            continue;

         int play = playState.occupant(cmp);

         int cmpLevel;
         // Occupant encoding read here: bit 9 is the seat and the low five bits are the piece
         // index.
         if (seat != ((play & 0x200) >> 9) && (cmpLevel = play & 0x1f) >= 0) {
            cmpLevel = opponentKind(cmpLevel);

            if (cmpLevel == 2 || (chk && cmpLevel == 4) || (!chk && cmpLevel == 3))
               return true;

            return false;
         }

         return false;

      }

      return false;

   }

   /**
    * Returns the squares a piece on card may move to while piece 0 stands on suit. It is -1, all
    * squares, when card is not on a clear ray from suit or nothing pins the piece; otherwise it is
    * the squares from the pinning attacker back to piece 0.
    */
   private long pinMask(int card, int suit) {
      if ((Rays.reach[suit] & 1L << card) != 0
               && playState.isClear(Lines.between[suit][card])) {
         long masks = Rays.blockers[suit][card];
         if (playState.isClear(masks))
            return -1L;

         boolean chk = (Rays.diagonal[suit] & 1L << card) != 0;

         long work = 0L;
         for (int cmp : Rays.paths[suit][card]) {

            work |= 1L << cmp;

            if (playState.isEmpty(cmp))
               continue;

            int play = playState.occupant(cmp);

            if (seat == ((play & 0x200) >> 9)) {
               return -1L;
            }

            int cmpLevel;
            if ((cmpLevel = play & 0x1f) == -2)
               continue;

            cmpLevel = opponentKind(cmpLevel);

            // The walked squares, attacker included, plus the squares between card and piece 0, so
            // the piece may capture the attacker or move along the line.
            if (cmpLevel == 2 || (chk && cmpLevel == 4) || (!chk && cmpLevel == 3))
               return work | Lines.between[card][suit];

            return -1L;

         }

         return -1L;

      }

      return -1L;

   }

   /**
    * Kind of an opposing piece: Pieces.baseKind for pieces 0 to 7 and for unpromoted 8 to 15, and
    * the partner's current kind from suitCounts once promoted.
    */
   private int opponentKind(int piece) {
      if (piece < 8)
         return Pieces.baseKind[piece];

      if (playState.isPromoted(partnerSeat, piece)) {
         return suitCounts[piece];
      } else {
         return Pieces.baseKind[piece];
      }

   }

   /**
    * @return the checking piece, -1 for none or Integer.MAX_VALUE for more than one
    */
   private int checkingPiece(int chance, int secondItr, int thirdItr, int code,
            boolean flag) {
      // partnerFlag is the square of the opposing piece 0, the target of every check test below.
      int partnerFlag = playState.squareOf(partnerSeat, 0);

      // Reason 1 is a promotion. A direct check uses the new kind from rankCounts: 2 on either
      // line, 3 straight, 4 diagonal, 5 through Attacks.table. A line opened from the vacated
      // square is added, and both at once give Integer.MAX_VALUE.
      if (code == 1) {
         assert chance >= 8;

         int entryCard;
         int kind;
         if ((kind = rankCounts[chance]) == 2
                  && ((Rays.straight[partnerFlag] & 1L << thirdItr) != 0 || (Rays.diagonal[partnerFlag] & 1L << thirdItr) != 0)
                  && (Lines.between[thirdItr][partnerFlag] == 0 || playState
                           .isClear(Lines.between[thirdItr][partnerFlag]))
                  || kind == 3
                  && (Rays.straight[partnerFlag] & 1L << thirdItr) != 0
                  && (Lines.between[thirdItr][partnerFlag] == 0 || playState
                           .isClear(Lines.between[thirdItr][partnerFlag]))
                  || kind == 4
                  && (Rays.diagonal[partnerFlag] & 1L << thirdItr) != 0
                  && (Lines.between[thirdItr][partnerFlag] == 0 || playState
                           .isClear(Lines.between[thirdItr][partnerFlag]))
                  || kind == 5
                  && Attacks.table[partnerFlag][0][5][thirdItr]) {
            entryCard = chance;
         } else {
            entryCard = -1;
         }

         if (((Rays.straight[partnerFlag] & 1L << secondItr) == 0 && (Rays.diagonal[partnerFlag] & 1L << secondItr) == 0)
                  || (Lines.between[secondItr][partnerFlag] != 0 && !playState
                           .isClear(Lines.between[secondItr][partnerFlag])))
            return entryCard;

         int branchCard = discoveredAttacker(secondItr, thirdItr, partnerFlag);

         if (branchCard == -1)
            return entryCard;

         if (entryCard != -1)
            return Integer.MAX_VALUE;

         return branchCard;
      }

      int card;

      // Reason 0 uses the base kind, other reasons the current kind from rankCounts.
      switch (card = code == 0 ? Pieces.baseKind[chance] : rankCounts[chance]) {
      // Kind 1 gives no direct check here; only a line opened from the vacated square counts.
      case 1:
         if (((Rays.straight[partnerFlag] & 1L << secondItr) == 0 && (Rays.diagonal[partnerFlag] & 1L << secondItr) == 0)
                  || !playState
                           .isClear(Lines.between[secondItr][partnerFlag]))
            return -1;

         return discoveredAttacker(secondItr, thirdItr, partnerFlag);

      // Kind 2 checks directly along any clear line, and no opened line is tested.
      case 2:

         if (((Rays.straight[partnerFlag] & 1L << thirdItr) == 0 && (Rays.diagonal[partnerFlag] & 1L << thirdItr) == 0)
                  || (Lines.between[thirdItr][partnerFlag] != 0 && !playState
                           .isClear(Lines.between[thirdItr][partnerFlag])))
            return -1;

         return chance;

      // Kind 3 checks along a straight line, and an opened line is looked for only on a diagonal
      // through the vacated square.
      case 3: {
         int entryCard = -1;
         if ((Rays.straight[partnerFlag] & 1L << thirdItr) != 0
                  && (Lines.between[thirdItr][partnerFlag] == 0
                           || playState
                                    .isClear(Lines.between[thirdItr][partnerFlag]))) {
            entryCard = chance;
         }

         int sayCard;
         if ((Rays.diagonal[partnerFlag] & 1L << secondItr) != 0
                  && (Lines.between[secondItr][partnerFlag] == 0
                           || playState
                                    .isClear(Lines.between[secondItr][partnerFlag]))
                  && (sayCard = discoveredAttacker(secondItr, thirdItr, partnerFlag)) != -1) {

            if (entryCard != -1)
               return Integer.MAX_VALUE;

            return sayCard;
         }

         return entryCard;
      }

      // Kind 4 swaps the two: a direct check on a diagonal, an opened line only on a straight
      // line.
      case 4: {
         int entryCard = -1;
         if (((Rays.diagonal[partnerFlag] & 1L << thirdItr) != 0)
                  && (Lines.between[thirdItr][partnerFlag] == 0 || playState
                           .isClear(Lines.between[thirdItr][partnerFlag]))) {
            entryCard = chance;
         }

         int sayCard;
         if (((Rays.straight[partnerFlag] & 1L << secondItr) != 0)
                  && (Lines.between[secondItr][partnerFlag] == 0 || playState
                           .isClear(Lines.between[secondItr][partnerFlag]))
                  && (sayCard = discoveredAttacker(secondItr, thirdItr, partnerFlag)) != -1) {

            if (entryCard != -1)
               return Integer.MAX_VALUE;

            return sayCard;
         }

         return entryCard;
      }

      // Kind 5 checks through Attacks.table, and an opened line may run either way.
      case 5: {
         int entryCard = -1;

         if (Attacks.table[partnerFlag][0][5][thirdItr]) {
            entryCard = chance;
         }

         int sayCard;
         if (((Rays.straight[partnerFlag] & 1L << secondItr) == 0 && (Rays.diagonal[partnerFlag] & 1L << secondItr) == 0)
                  || (Lines.between[secondItr][partnerFlag] != 0 && !playState
                           .isClear(Lines.between[secondItr][partnerFlag]))
                  || (sayCard = discoveredAttacker(secondItr, thirdItr, partnerFlag)) == -1) {
            return entryCard;
         }

         if (entryCard != -1)
            return Integer.MAX_VALUE;

         return sayCard;
      }

      // Other kinds check through Attacks.table for this seat. With flag set, the square one
      // forward step behind the target is also tested for an opened line.
      default: {
         int entryCard = -1;
         if (Attacks.table[partnerFlag][seat][6][thirdItr]) {
            entryCard = chance;
         }

         int sayCard;
         if (((Rays.straight[partnerFlag] & 1L << secondItr) == 0 && (Rays.diagonal[partnerFlag] & 1L << secondItr) == 0)
                  || (Lines.between[secondItr][partnerFlag] != 0 && !playState
                           .isClear(Lines.between[secondItr][partnerFlag]))
                  || (sayCard = discoveredAttacker(secondItr, thirdItr, partnerFlag)) == -1) {

            if (flag) {
               int behind = thirdItr - Orientation.forward[seat];
               int behindCard;

               if (((Rays.straight[partnerFlag] & 1L << behind) != 0 || (Rays.diagonal[partnerFlag] & 1L << behind) != 0)
                        && (Lines.between[behind][partnerFlag] == 0 || playState
                                 .isClear(Lines.between[behind][partnerFlag]))
                        && (behindCard = discoveredAttacker(behind, thirdItr, partnerFlag)) != -1) {

                  if (entryCard != -1)
                     return Integer.MAX_VALUE;

                  return behindCard;
               }
            }

            return entryCard;
         }

         if (entryCard != -1)
            return Integer.MAX_VALUE;

         return sayCard;
      }
      }

   }

   /**
    * True when level lies on a clear line to the opposing piece 0 and discoveredAttacker finds an
    * own line attacker behind it.
    */
   private boolean revealsCheck(int level, int raw) {

      int partnerFlag = playState.squareOf(partnerSeat, 0);

      if (((Rays.straight[partnerFlag] & 1L << level) == 0 && (Rays.diagonal[partnerFlag] & 1L << level) == 0)
               || (Lines.between[level][partnerFlag] != 0 && !playState.isClear(Lines.between[level][partnerFlag])))
         return false;

      int routeposCard = discoveredAttacker(level, raw, partnerFlag);

      if (routeposCard == -1)
         return false;

      return true;
   }

   /**
    * Walks Rays.rays from alpha through xtreme and returns the first own piece there that attacks
    * along that line, or -1. Reaching direction, the moved piece's new square, ends the walk with
    * -1, as does an opposing piece or an own piece that cannot attack on that line.
    */
   private int discoveredAttacker(int xtreme, int direction, int alpha) {
      boolean chk = (Rays.diagonal[alpha] & 1L << xtreme) != 0;

      for (int cmp : Rays.rays[alpha][xtreme]) {

         if (playState.isEmpty(cmp))
            continue;

         if (cmp == direction) {
            break;
         }

         int play = playState.occupant(cmp);

         if (seat != ((play & 0x200) >> 9)) {
            break;
         }

         int cmpLevel;

         // Index 1 counts on any line, 4 and 5 on a diagonal, and 2 and 3 on a straight line.
         // Promoted pieces 8 to 15 count by rankCounts: kind 2 on any line, 4 on a diagonal, 3 on
         // a straight one.
         if ((cmpLevel = play & 0x1f) == 1)
            return cmpLevel;

         if (chk) {
            if (cmpLevel == 4 || cmpLevel == 5)
               return cmpLevel;

         } else {
            if (cmpLevel == 2 || cmpLevel == 3)
               return cmpLevel;

         }

         if (cmpLevel >= 8 && rankCounts[cmpLevel] >= 2
                  && rankCounts[cmpLevel] <= 4
                  && playState.isPromoted(seat, cmpLevel)) {
            if (rankCounts[cmpLevel] == 2
                     || chk == (rankCounts[cmpLevel] == 4)) {
               return cmpLevel;
            }
         }

         break;

      }

      return -1;
   }

   /**
    * Builds a new Outcome from the move stack and both seats' kinds, stores it in playState and
    * sends it to the callback.
    */
   private void recordOutcome() {
      final Outcome talon = Outcome.of(resultTracker,
               pathCounts);

      playState.record(talon);

      publish(talon);
   }

   /**
    * Builds an Outcome by extending playState's last one with the current move stack, then stores
    * and publishes it like recordOutcome.
    */
   private void extendOutcome() {
      Outcome base = playState.lastOutcome();
      final Outcome talon = Outcome.extend(resultTracker, base,
               pathCounts);

      playState.record(talon);

      publish(talon);
   }

   /**
    * A false answer from the callback sets shared.stopped, so every later step of either searcher
    * returns at once.
    */
   private void publish(final Outcome move) {
      if (!callback.test(move.moves())) {
         shared.stopped = true;
      }
   }

   /**
    * Board state, then the move stack, separated by a line break.
    */
   @Override
   public String toString() {
      return playState.toString() + "\n" + resultTracker.toString();
   }
}
