/*
 * Runs a depth-first search over the moves of one side of a chess position in which each of 16
 * piece indices may follow a planned list of Candidate entries, with a balance of spare moves
 * paying for unplanned ones. Two instances, linked through partner, take turns: each played move
 * is applied to History, pushed on the MoveStack log and folded into the occupancy bits, then
 * partner.searchMoves runs with the check the move gives, and every change is undone when that
 * call returns. evaluateSide must run on both instances before search; the side-0 call also resets
 * the history, log, occupancy and hash index. A History result of 3 or 4 turns the log into a
 * PathGraph that is recorded and passed to the stop predicate, which can halt the whole search
 * through sharedState.stopped.
 */
package ch.alnono.search2;

import ch.alnono.commons.Sides;
import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.geometry.SideGeometry;
import ch.alnono.commons.geometry.Squares;
import ch.alnono.commons.lines.Attacks;
import ch.alnono.commons.lines.Lines;
import ch.alnono.commons.lines.Rays;
import ch.alnono.commons.lists.ListNode;
import ch.alnono.commons.collections.NodeList;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.pieces.Pieces;
import ch.alnono.commons.pieces.StartPositions;
import ch.alnono.solver.SolutionFormatter;
import ch.alnono.core.trace.stack.MoveStack;
import ch.alnono.core.trace.stack.SearchSignals;
import ch.alnono.search.api.SearchContext;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.ModeTable;
import ch.alnono.search.model.SearchNode;
import ch.alnono.flow.network.QuadBitSet;
import ch.alnono.flow.network.Vertex;
import ch.alnono.search.memo.SapFactory;
import ch.alnono.search.memo.SapTable;
import ch.alnono.pss.events.source.PssProvider;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssState;
import ch.alnono.cache.History;
import ch.alnono.cache.hash.paths.PathGraph;

import java.util.function.Predicate;

/**
 * Fields called own and opponent are seen from this instance's side. history, log, occupancy,
 * hashKey, hasher and sharedState are handed in by the caller, and only the side-0 instance resets
 * them in evaluateSide.
 */
public class MoveSearch {
  private AlnonoParameters parameters;
  private int side;
  private int opponentSide;
  /**
   * The instance for the other side. It must be assigned before search or incrementNodes runs,
   * because every played move recurses into it and the hash index is computed from
   * partner.balance.
   */
  public MoveSearch partner;

  private SolutionFormatter board;
  private SearchContext position;
  private SapFactory state;

  /**
   * Pawn table (type 6) and the type-1 table used for the king's moves in moveKing and
   * tryKingMove, both bound from the side's SapFactory in evaluateSide.
   */
  private SapTable pawnTable;
  private SapTable knightTable;

  /**
   * Castling class looked up from the king's piece type. With 1 the king's first plan entry is an
   * ordinary move; otherwise it is castling, with 2 selecting the castling that moves rook index 3
   * and any other value the one that moves rook index 2.
   */
  private int moveClass;

  /**
   * Indexed by side number, so sideValues[side] is ownTargets and sideValues[opponentSide] is
   * opponentTargets; PathGraph gets both when a solution is built.
   */
  private int[][] sideValues;

  /**
   * Promotion type per piece index, taken from Pieces.PROMOTION_TYPE of each plan's piece type. It
   * chooses the SapTable and check rules of a promoted pawn and, for the opponent, the checker
   * kinds that searchMoves treats specially.
   */
  private int[] ownTargets;
  private int[] opponentTargets;
  /**
   * Plan lists per piece index for this side and the opponent, refreshed from the context in
   * evaluateSide.
   */
  private SearchNode[] ownMoves;
  private SearchNode[] opponentMoves;
  /**
   * Target square of the last entry of each piece's plan. A piece without a plan passes it as the
   * return square of its free moves, and detour compares it with a piece's current square.
   */
  private final int[] ownCaptureIds;
  private final int[] opponentCaptureIds;

  private History history;

  /**
   * Cursor into each piece's plan: the next entry to play, or null once the plan is used up.
   * Planned moves advance it to node.next() and put it back afterwards. The constructor swaps the
   * two arrays for side 1, so callers pass them in side-0 order.
   */
  private ListNode[] ownPieces;
  /**
   * Bit per piece that has made an unplanned move since its last planned one; any planned move
   * clears it. canMove passes touched pieces without a test, and nextNode resolves their next
   * entry differently.
   */
  private int touchedMask;
  private ListNode[] opponentPieces;
  /**
   * Bit per piece that may move at all. Fixed pieces start cleared, the capturing side clears a
   * captured piece's bit in its owner's mask for the subtree, and detour may clear pieces that
   * have finished their plan.
   */
  private int activeMask;
  /**
   * Bits for pieces whose plan node isMarked. When such a pawn reaches the passing rank, the
   * partner may only reply with en passant.
   */
  private int flagMask;

  /**
   * Spare moves of this side: moves left minus the reserve. A free move is admitted only when
   * balance + ownLimits.offsets[piece] + cost is not negative, and balance carries that cost
   * during the recursive call.
   */
  private int balance;

  /**
   * Per-piece offsets added to balance in every budget test; evaluateSide resets this side's
   * buffer.
   */
  private ResetBuffer ownLimits;
  private ResetBuffer opponentLimits;
  /**
   * Move log shared by the recursion: every applied move pushes (index, target) before recursing
   * and pops it afterwards, so at any depth it holds the current line of play.
   */
  private MoveStack log;
  /**
   * Gets the final FINISHED signal from search and each solution's result from report; a false
   * result from report stops the search.
   */
  private final Predicate stopCondition;
  /**
   * Four 64-bit words of occupancy that played entries OR in their move or rest vertex masks;
   * every play method saves the words first and writes them back after the recursion.
   */
  private final QuadBitSet occupancy;
  /**
   * Its index selects the vertex condition and group blockers used by canMove and isAllowed. Play
   * methods recompute it from both balances, ordered by side, whenever a balance changes, and put
   * the saved value back afterwards.
   */
  private GroupId hashKey;
  /**
   * scratch.current.flags holds a bit per piece that is on a detour: detour sets it and every
   * planned move clears it. A set bit makes isAllowed and canMove pass and makes currentNode
   * return the cursor's anchor.
   */
  private Bitboard scratch;
  /**
   * One LastReference per piece holding square, budget, anchorSquare, moveCount and locked;
   * reference and cost on it price free moves, and each play method saves and restores the fields
   * it changes.
   */
  private LastReference[] slots;
  private Buffers pieceStats;
  /**
   * Maps a pair of balances, side 0 first, to the index stored in hashKey.
   */
  private final ModeTable hasher;

  /**
   * Node counter. incrementNodes raises this counter and the partner's together, and
   * publishStrategies compares it with lastCheckNode.
   */
  private long nodeCount;
  private long lastCheckNode;
  /**
   * Counts eligible searchMoves calls between publications; starting at interval - 1 makes the
   * first eligible call publish.
   */
  private int publishCountdown;
  /**
   * Shared stop flag and publication target; publishStrategies writes into it only while holding
   * its monitor.
   */
  private final Tables sharedState;

  /**
   * Stores the collaborators and allocates arrays of 16, one entry per piece index. Each instance
   * gets its own Bitboard scratch and slots, so detour bits and per-piece budgets belong to one
   * side.
   */
  public MoveSearch(
      SolutionFormatter board,
      int side,
      ListNode[] ownPieces,
      ListNode[] opponentPieces,
      History history,
      QuadBitSet occupancy,
      MoveStack log,
      Predicate stopCondition,
      Buffers pieceStats,
      ResetBuffer[] limits,
      GroupId hashKey,
      ModeTable hasher,
      Tables sharedState,
      AlnonoParameters parameters) {
    this.board = board;
    this.side = side;
    this.history = history;
    this.stopCondition = stopCondition;
    this.log = log;
    this.occupancy = occupancy;
    this.pieceStats = pieceStats;
    this.hashKey = hashKey;
    this.hasher = hasher;
    this.sharedState = sharedState;
    this.parameters = parameters;
    scratch = new Bitboard();
    // Sides.OPPONENT maps each side number to the other one; the pair indexes sideValues and
    // limits.
    opponentSide = Sides.OPPONENT[side];
    ownCaptureIds = new int[16];
    opponentCaptureIds = new int[16];
    if (side == 0) {
      this.ownPieces = ownPieces;
      this.opponentPieces = opponentPieces;
    } else {
      this.opponentPieces = ownPieces;
      this.ownPieces = opponentPieces;
    }
    sideValues = new int[2][];
    ownTargets = new int[16];
    opponentTargets = new int[16];
    sideValues[side] = ownTargets;
    sideValues[opponentSide] = opponentTargets;
    ownLimits = limits[side];
    opponentLimits = limits[opponentSide];
    slots = new LastReference[16];
    for (int slot = 0; slot <= 15; slot++) {
      slots[slot] = new LastReference();
    }
    // With an interval of 5 the countdown starts at 4, so the first searchMoves call that sees a
    // changed node count raises it to 5 and publishes at once.
    publishCountdown = parameters.publishStrategiesInterval - 1;
    lastCheckNode = 0L;
  }

  /**
   * Raises both instances' counters by one, so they stay equal as long as they start equal;
   * returns this instance's new count.
   */
  public final long incrementNodes() {
    partner.nodeCount += 1L;
    return nodeCount += 1L;
  }

  /**
   * Loads a position before search: binds the side's SapFactory and tables, sets up each piece's
   * slot, plan cursor, final square, promotion type and mark, and derives activeMask and balance.
   * Returns the node count so far.
   */
  public final long evaluateSide(SearchContext context) {
    position = context;
    state = context.factories()[side];
    pawnTable = state.tables[6];
    knightTable = state.tables[1];
    if (side == 0) {
      history.start(context, nodeCount);
      hasher.modes = context.modeData();
      // The first index comes from both sides' raw moves left; later recomputations use the
      // balances.
      hashKey.index = hasher.indexOf(context.movesLeft(0), context.movesLeft(1));
      log.clear();
      occupancy.clearAll();
    }
    ownMoves = context.nodes()[side];
    opponentMoves = context.nodes()[opponentSide];
    // Bits 0 to 15 cover the 16 piece indices; fixed pieces never get a move generated.
    activeMask = 0xffff & ~board.fixedPieces[side];
    // ownMoves[0] is the king's plan, so the castling class comes from the king's piece type.
    moveClass = Pieces.CASTLING_CLASS[ownMoves[0].pieceType()];
    // Example: 7 moves left with a reserve of 3 gives a balance of 4.
    balance = context.movesLeft(side) - pieceStats.reserves[side];
    touchedMask = 0;
    ownLimits.reset();
    scratch.current.flags = 0;
    flagMask = 0;
    int sideMoves = context.movesLeft(side);
    for (int index = 0; index <= 15; index++) {
      SearchNode node = ownMoves[index];
      int from = StartPositions.ENTRIES[side][index].startSquare;
      LastReference reference;
      int fixIndex;
      int fixPoint;
      int referenceSquare;
      boolean black;
      // head() == tail() marks an empty plan; the slot is then anchored on the start square with 0
      // and false for the last two arguments. Otherwise the head entry's anchor target, anchor
      // distance and lock flag seed it.
      if (node.head() == node.tail()) {
        reference = slots[index];
        fixIndex = fixPoint = from;
        referenceSquare = 0;
        black = false;
      } else {
        Candidate candidate = (Candidate) node.head().value;
        reference = slots[index];
        fixIndex = from;
        fixPoint = ((Candidate) candidate.anchor.value).targetSquare;
        referenceSquare = candidate.anchorDistance;
        black = (candidate.flags & Candidate.FLAG_LOCKED) != 0;
      }
      reference.init(fixIndex, fixPoint, referenceSquare, black);
      // The cursor skips the head and starts at the entry after it.
      ownPieces[index] = node.head().next();
      // The tail is the plan's final entry, so its target is the square the plan finishes on.
      ownCaptureIds[index] = ((Candidate) node.tail().value).targetSquare;
      if (ownMoves[index].isMarked()) {
        flagMask |= 1 << index;
      }
      // With at most one move left, a piece without a plan is taken out of play.
      if (sideMoves <= 1 && node.head() == node.tail()) {
        activeMask &= ~(1 << index);
      }
      SearchNode opponentNode = opponentMoves[index];
      opponentCaptureIds[index] = ((Candidate) opponentNode.tail().value).targetSquare;
      ownTargets[index] = Pieces.PROMOTION_TYPE[ownMoves[index].pieceType()];
      opponentTargets[index] = Pieces.PROMOTION_TYPE[opponentMoves[index].pieceType()];
    }
    return nodeCount;
  }

  /**
   * Starts the alternating search with no check pending, then signals FINISHED to the stop
   * predicate whether or not a stop was requested.
   */
  public final void search() {
    searchMoves(-1);
    stopCondition.test(SearchSignals.FINISHED);
  }

  // checker: -1 when not in check, Integer.MAX_VALUE for a double check, else the checking piece
  private void searchMoves(int checker) {
    // report sets this when the stop predicate returns false; every nested call then returns at
    // once, unwinding the recursion on both sides.
    if (sharedState.stopped) {
      return;
    }
    // Only the side-0 instance publishes, and only on calls where the node count differs from the
    // one stored at the last publication; every interval-th such call copies the current plans
    // into sharedState.
    if (parameters.publishStrategiesInterval > 0 && side == 0) {
      if (publishCountdown < parameters.publishStrategiesInterval && nodeCount != lastCheckNode) {
        ++publishCountdown;
        if (publishCountdown == parameters.publishStrategiesInterval) {
          publishCountdown = 0;
          publishStrategies();
        }
      }
    }
    // Double check: only a king move can answer it, so captures and blocks are not tried.
    if (checker != -1) {
      if (checker == Integer.MAX_VALUE) {
        if ((activeMask & 1) != 0) {
          // The king is tried only if its cursor passes the same test that keeps castling out of
          // moveKing's other branches; castling itself is never tried in check.
          if (moveClass == 1 || ownPieces[0] == null || ownPieces[0].previous() != null) {
            moveKing(checker);
            return;
          }
        }
      } else {
        if ((activeMask & 1) != 0) {
          if (moveClass == 1 || ownPieces[0] == null || ownPieces[0].previous() != null) {
            moveKing(checker);
          }
        }
        // Single check: a king move, a capture of the checker and a block are tried in turn, each
        // undoing its own changes before the next starts.
        captureChecker(checker);
        // For a checker whose promotion-type entry is 5 or 6 no block is tried; blockCheck also
        // does nothing when king and checker share no between squares.
        if (opponentTargets[checker] == 5 || opponentTargets[checker] == 6) {
          return;
        }
        blockCheck(checker);
      }
    } else {
      // Not in check: the king, then pieces 1 to 7, then pawns 8 to 15; this order fixes the order
      // in which solutions are found.
      moveKing(-1);
      moveOfficers();
      movePawns();
    }
  }

  /**
   * Copies, for both sides and all 16 pieces, the moves left, the bounds and entry chain from the
   * PSS state and the piece's current location into sharedState. The work runs under the
   * sharedState monitor, so code that also synchronizes on it cannot see a half-written copy.
   */
  private void publishStrategies() {
    // Storing the count keeps searchMoves from advancing the countdown until the node count moves
    // on.
    lastCheckNode = nodeCount;
    synchronized (sharedState) {
      for (int side = 0; side <= 1; ++side) {
        sharedState.movesLeft[side] = position.movesLeft(side);
        for (int index = 0; index <= 15; ++index) {
          NodeList list;
          (list = sharedState.strategies[side][index]).removeAll();
          PssProvider provider;
          // An override provider, when present, takes precedence over the default one.
          if ((provider = position.overrideProvider()) == null) {
            provider = position.defaultProvider();
          }
          PssState pssState = provider.state(side, index);
          sharedState.lowerBounds[side][index] = pssState.lowerBound();
          sharedState.upperBounds[side][index] = pssState.upperBound();
          sharedState.squares[side][index] = position.piece(side, index).location();
          ListNode first = pssState.first();
          ListNode last = pssState.last();
          // Copies the entries after first up to and including last: with first, A, B where B is
          // last, the loop copies A, then B; if first equals last nothing is copied. Each copy is
          // a fresh node appended to the target list.
          while (first != null && first != last) {
            first = first.next();
            ListNode copy;
            ((PssData) (copy = list.append()).value).location = ((PssData) first.value).location;
            ((PssData) copy.value).arrival = ((PssData) first.value).arrival;
            ((PssData) copy.value).departure = ((PssData) first.value).departure;
          }
        }
      }
    }
  }

  /**
   * Called on the partner after a marked pawn of the other side has reached its passing rank;
   * index names that pawn, and its plan node names the pawn of this side that captures it. The
   * capture is played only if the capturer may move, its target lies in its pin mask and its move
   * vertex condition holds.
   */
  private void tryEnPassant(int index) {
    SearchNode node;
    int capturer = (node = opponentMoves[index]).capturedBy();
    if (canMove(capturer)) {
      int kingSquare = history.squareOf(side, 0);
      int from = history.pawnSquareOf(side, capturer);
      long allowed = pinMask(from, kingSquare);
      ListNode current = currentNode(capturer);
      // pinMask is all ones for a pawn that is not pinned, so only a pinned pawn is held to its
      // pin line.
      if ((allowed & 1L << ((Candidate) current.value).targetSquare) != 0L) {
        if (isAllowed(capturer, ((Candidate) current.value).moveVertex)) {
          playPawnCapture(capturer, from, 0, current, true);
        }
      }
    }
  }

  /**
   * Tries to take the checking piece with the own piece its plan names. The checker must have
   * finished its plan and stand on the plan's final square, and the capturer's current entry must
   * name the checker as captured.
   */
  private void captureChecker(int index) {
    SearchNode node;
    // capturedBy() > 0 also leaves out index 0, so the king never captures through here; king
    // captures go through moveKing and tryKingMove.
    if ((node = opponentMoves[index]).capturedBy() > 0 && opponentPieces[index] == null
        && (index < 8 && history.squareOf(opponentSide, index) == ((Candidate) node.tail().value).targetSquare
            || index >= 8 && history.pawnSquareOf(opponentSide, index) == ((Candidate) node.tail().value).targetSquare)) {
      int capturer = node.capturedBy();
      ListNode current;
      if (((Candidate) (current = currentNode(capturer)).value).capturedIndex == index) {
        if (capturer < 8) {
          int from = history.squareOf(side, capturer);
          int type = Pieces.TYPE[capturer];
          SapTable table = state.tables[type];
          int target = ((Candidate) node.tail().value).targetSquare;
          // The target must be marked adjacent to from in the capturer's table and the squares
          // between must be empty.
          if (table.adjacency[from][target] == 1 && history.isFree(Lines.BETWEEN[from][target])) {
            int kingSquare = history.squareOf(side, 0);
            // The capturer is refused only when it lies on a line from its king with nothing
            // between them and isPinned finds an opposing line piece behind it.
            if (((Rays.LINES[kingSquare] & 1L << from) == 0L
                    || !history.isFree(Lines.BETWEEN[kingSquare][from])
                    || !isPinned(from, kingSquare))
                && canMove(capturer)
                && isAllowed(capturer, ((Candidate) current.value).moveVertex)) {
              playCapture(capturer, from, current);
            }
          }
          // Officers end here; the code below handles pawns, promoted or not.
          return;
        }
        int type;
        int mode;
        // A promoted pawn moves like its promotion type in mode 3; a pawn not promoted uses the
        // pawn table, with mode 1 when its entry is a promotion (moveKind 2) and mode 0 otherwise.
        if (history.isPromoted(side, capturer)) {
          type = ownTargets[capturer];
          mode = 3;
        } else {
          type = 6;
          mode = ((Candidate) current.value).moveKind == 2 ? 1 : 0;
        }
        int from = history.pawnSquareOf(side, capturer);
        SapTable table = state.tables[type];
        int target = ((Candidate) node.tail().value).targetSquare;
        if (table.adjacency[from][target] == 1 && history.isFree(Lines.BETWEEN[from][target])) {
          int kingSquare = history.squareOf(side, 0);
          if (((Rays.LINES[kingSquare] & 1L << from) == 0L
                  || !history.isFree(Lines.BETWEEN[kingSquare][from])
                  || !isPinned(from, kingSquare))
              && canMove(capturer)
              && isAllowed(capturer, ((Candidate) current.value).moveVertex)) {
            // Mode 1 promotes while capturing; modes 0 and 3 go through playPawnCapture, which
            // asserts one of them.
            if (mode == 1) {
              playPromotionCapture(capturer, from, current);
              return;
            }
            playPawnCapture(capturer, from, mode, current, false);
          }
        }
      }
    }
  }

  /**
   * Tries to put an own piece on a square between the king and a line checker. A square counts
   * only if the piece's table marks it adjacent. Pieces without a plan pay a slot-priced cost, a
   * planned square is played as planned, and other squares are priced free moves; pawns not
   * promoted only push along their file.
   */
  private void blockCheck(int index) {
    int checkerSquare = index < 8 ? history.squareOf(opponentSide, index) : history.pawnSquareOf(opponentSide, index);
    int kingSquare = history.squareOf(side, 0);
    long between;
    // King and checker side by side give an empty between mask, so no block is tried.
    if ((between = Lines.BETWEEN[kingSquare][checkerSquare]) != 0L) {
      for (int piece = 1; piece < 8; piece++) {
        if ((activeMask & 1 << piece) != 0) {
          int from = history.squareOf(side, piece);
          ListNode current = currentNode(piece);
          SapTable table = state.tables[Pieces.TYPE[piece]];
          int[] squares;
          int length = (squares = Lines.BETWEEN_SQUARES[kingSquare][checkerSquare]).length;
          for (int position = 0; position < length; position++) {
            int target = squares[position];
            if (table.adjacency[from][target] == 1) {
              // A pin does not depend on the target square, so once a pin is found the loop for
              // this piece ends at its first adjacent square.
              if ((Rays.LINES[kingSquare] & 1L << from) != 0L
                  && history.isFree(Lines.BETWEEN[kingSquare][from])
                  && isPinned(from, kingSquare)) {
                break;
              }
              // No plan left: the block is a free move priced by the slot, with the plan's final
              // square passed as the return square.
              if (current == null) {
                int captureId = ownCaptureIds[piece];
                int reference = slots[piece].reference(table, from, false);
                int cost = slots[piece].cost(table, reference, target, false);
                if (balance + ownLimits.offsets[piece] + cost >= 0 && history.isFree(Lines.BETWEEN[from][target])) {
                  balance += cost;
                  playFreeMove(piece, from, target, cost, captureId);
                  balance -= cost;
                }
              } else {
                int planned = ((Candidate) current.value).targetSquare;
                int reference = slots[piece].reference(table, from, true);
                // With no spare balance and a reference of 1, only the planned square is tried;
                // any other between square is then skipped.
                if (balance + ownLimits.offsets[piece] != 0 || planned == target || reference != 1) {
                  // On the planned square a non-capturing entry is played as planned. A planned
                  // capture cannot happen there, since between squares are empty, so the piece may
                  // go there freely for 2 of the balance instead.
                  if (planned == target) {
                    if (((Candidate) current.value).capturedIndex == -1) {
                      if (history.isFree(Lines.BETWEEN[from][target]) && canMove(piece)
                          && isAllowed(piece, ((Candidate) current.value).moveVertex)) {
                        playMove(piece, from, current);
                      }
                    } else if (balance + ownLimits.offsets[piece] >= 2
                        && history.isFree(Lines.BETWEEN[from][target])
                        && canMove(piece)) {
                      balance -= 2;
                      playFreeMove(piece, from, target, -2, ((Candidate) current.value).returnSquare);
                      balance += 2;
                    }
                  } else {
                    // Any other between square is priced by the slot from the current reference
                    // and paid from the balance for the subtree.
                    int cost = slots[piece].cost(table, reference, target, true);
                    if (balance + ownLimits.offsets[piece] + cost >= 0
                        && history.isFree(Lines.BETWEEN[from][target])
                        && canMove(piece)) {
                      balance += cost;
                      playFreeMove(piece, from, target, cost, ((Candidate) current.value).returnSquare);
                      balance -= cost;
                    }
                  }
                }
              }
            }
          }
        }
      }
      // A pawn takes part only when touched, without a plan, or when the rest vertex of its last
      // played entry still holds.
      for (int piece = 8; piece <= 15; piece++) {
        if ((activeMask & 1 << piece) != 0
            && ((touchedMask & 1 << piece) != 0
                || ownPieces[piece] == null
                || isAllowed(piece, ((Candidate) ownPieces[piece].previous().value).restVertex))) {
          int from = history.pawnSquareOf(side, piece);
          ListNode current = currentNode(piece);
          // A promoted pawn blocks like an officer, with its promotion type's table and mode 3.
          if (history.isPromoted(side, piece)) {
            SapTable table = state.tables[this.ownTargets[piece]];
            int[] squares;
            int length = (squares = Lines.BETWEEN_SQUARES[kingSquare][checkerSquare]).length;
            for (int position = 0; position < length; position++) {
              int target = squares[position];
              if (table.adjacency[from][target] == 1) {
                if ((Rays.LINES[kingSquare] & 1L << from) != 0L
                    && history.isFree(Lines.BETWEEN[kingSquare][from])
                    && isPinned(from, kingSquare)) {
                  break;
                }
                if (current == null) {
                  int captureId = ownCaptureIds[piece];
                  int reference = slots[piece].reference(table, from, false);
                  int cost = slots[piece].cost(table, reference, target, false);
                  if (balance + ownLimits.offsets[piece] + cost >= 0 && history.isFree(Lines.BETWEEN[from][target])) {
                    balance += cost;
                    playFreePawnMove(piece, from, target, 3, cost, captureId);
                    balance -= cost;
                  }
                } else {
                  int planned = ((Candidate) current.value).targetSquare;
                  // Instead of the reference test, a promoted pawn with no spare balance keeps to
                  // its plan unless the planned square is the target, is not adjacent, or the slot
                  // is locked.
                  if (balance + ownLimits.offsets[piece] != 0
                      || planned == target
                      || table.adjacency[from][planned] != 1
                      || slots[piece].locked) {
                    int reference = slots[piece].reference(table, from, true);
                    if (planned == target) {
                      if (((Candidate) current.value).capturedIndex == -1) {
                        if (history.isFree(Lines.BETWEEN[from][target]) && canMove(piece)
                            && isAllowed(piece, ((Candidate) current.value).moveVertex)) {
                          playPawnMove(piece, from, 3, current);
                        }
                      } else if (balance + ownLimits.offsets[piece] >= 2
                          && history.isFree(Lines.BETWEEN[from][target])
                          && canMove(piece)) {
                        balance -= 2;
                        playFreePawnMove(piece, from, target, 3, -2, ((Candidate) current.value).returnSquare);
                        balance += 2;
                      }
                    } else {
                      int cost = slots[piece].cost(table, reference, target, true);
                      if (balance + ownLimits.offsets[piece] + cost >= 0
                          && history.isFree(Lines.BETWEEN[from][target])
                          && canMove(piece)) {
                        balance += cost;
                        playFreePawnMove(piece, from, target, 3, cost, ((Candidate) current.value).returnSquare);
                        balance -= cost;
                      }
                    }
                  }
                }
              }
            }
          } else if (current != null) {
            // A pawn not promoted blocks only with a plan, and only by a push along its own file.
            int[] squares;
            int length = (squares = Lines.BETWEEN_SQUARES[kingSquare][checkerSquare]).length;
            for (int position = 0; position < length; position++) {
              int target = squares[position];
              // The same-file test rules out diagonal pawn moves, which would need a piece to
              // capture on an empty between square.
              if (pawnTable.adjacency[from][target] == 1 && Squares.FILE[from] == Squares.FILE[target]) {
                if ((Rays.LINES[kingSquare] & 1L << from) != 0L
                    && history.isFree(Lines.BETWEEN[kingSquare][from])
                    && isPinned(from, kingSquare)) {
                  break;
                }
                int planned = ((Candidate) current.value).targetSquare;
                if (balance + ownLimits.offsets[piece] != 0 || planned == target || pawnTable.adjacency[from][planned] != 1) {
                  if (planned == target) {
                    if (((Candidate) current.value).capturedIndex == -1
                        && history.isFree(Lines.BETWEEN[from][target])
                        && canMove(piece)
                        && isAllowed(piece, ((Candidate) current.value).moveVertex)) {
                      if (((Candidate) current.value).moveKind == 2) {
                        playPromotion(piece, from, current);
                      } else {
                        playPawnMove(piece, from, 0, current);
                      }
                    }
                  } else if (balance + ownLimits.offsets[piece] > 0
                      && pawnTable.adjacency[target][planned] == 1
                      && !ownMoves[piece].isMarked()
                      && canMove(piece)) {
                    // A push to a square from which the planned square is still adjacent costs 1
                    // of the balance and is refused to a marked pawn.
                    balance--;
                    playFreePawnMove(piece, from, target, 0, -1, ((Candidate) current.value).returnSquare);
                    balance++;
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
   * Generates king moves from the type-1 table. With no plan left each allowed direction is a
   * priced free move to an empty, unattacked square. With a plan, the first entry may be castling;
   * otherwise the planned square goes through tryKingMove and, when balance, reference or lock
   * allow, other squares are free moves.
   */
  private void moveKing(int checker) {
    if ((activeMask & 1) != 0 && canMove(0)) {
      int kingSquare = history.squareOf(side, 0);
      ListNode current;
      if ((current = currentNode(0)) == null) {
        int captureId = ownCaptureIds[0];
        int reference = slots[0].reference(knightTable, kingSquare, false);
        SquarePair[] moves;
        int length = (moves = knightTable.movesFrom[kingSquare]).length;
        for (int position = 0; position < length; position++) {
          SquarePair move = moves[position];
          // directionMasks filters the table's moves per source square; a cleared bit drops that
          // direction.
          if ((knightTable.directionMasks[kingSquare] & 1 << move.direction) != 0) {
            int cost = slots[0].cost(knightTable, reference, move.to, false);
            if (balance + ownLimits.offsets[0] + cost >= 0
                && history.isFree(move.to)
                && !history.isAttacked(opponentSide, move.to, 1L << move.from)) {
              balance += cost;
              playFreeMove(0, move.from, move.to, cost, captureId);
              balance -= cost;
            }
          }
        }
        return;
      }
      // current.previous().previous() is null when current is the entry right after the list head,
      // the king's first planned move; unless moveClass is 1 that entry is castling. In check it
      // is not tried and the king makes no move.
      if (moveClass != 1 && current.previous().previous() == null) {
        if (checker == -1) {
          // Both vertex tests go through isAllowed with index 0, so the king's detour bit decides
          // whether each is checked.
          ListNode rook = currentNode(Pieces.CASTLING_ROOK[moveClass]);
          if (isAllowed(0, ((Candidate) current.value).moveVertex)
              && canMove(Pieces.CASTLING_ROOK[moveClass])
              && isAllowed(0, ((Candidate) rook.value).moveVertex)) {
            tryCastling();
          }
          return;
        }
      } else {
        int reference = slots[0].reference(knightTable, kingSquare, true);
        int planned = ((Candidate) current.value).targetSquare;
        // No spare balance, reference 1 and no lock: only the planned square is tried; if it is
        // attacked the king makes no move.
        if (balance + ownLimits.offsets[0] == 0 && reference == 1 && !slots[0].locked) {
          if (!history.isAttacked(opponentSide, planned, 1L << kingSquare)) {
            SquarePair move;
            if ((move = knightTable.moveTo[kingSquare][planned]) != null) {
              tryKingMove(current, move);
            }
            return;
          }
        } else {
          // Otherwise every allowed direction is scanned: the planned square goes through
          // tryKingMove, other squares are free moves priced from the reference and sent back
          // toward the plan's return square.
          SquarePair[] moves;
          int length = (moves = knightTable.movesFrom[kingSquare]).length;
          for (int position = 0; position < length; position++) {
            SquarePair move = moves[position];
            if ((knightTable.directionMasks[kingSquare] & 1 << move.direction) != 0) {
              if (move.to == planned) {
                if (!history.isAttacked(opponentSide, move.to, 1L << move.from)) {
                  tryKingMove(current, move);
                }
              } else {
                int cost = slots[0].cost(knightTable, reference, move.to, true);
                if (balance + ownLimits.offsets[0] + cost >= 0
                    && history.isFree(move.to)
                    && !history.isAttacked(opponentSide, move.to, 1L << move.from)) {
                  balance += cost;
                  playFreeMove(0, move.from, move.to, cost, ((Candidate) current.value).returnSquare);
                  balance -= cost;
                }
              }
            }
          }
        }
      }
      return;
    }
  }

  /**
   * Plays castling as the king's first planned entry together with the rook's, advancing both
   * cursors and folding both move vertices into the occupancy. For moveClass 2 the king goes from
   * castling-row index 4 to 6 and rook 3 from 7 to 5; otherwise the king goes from 4 to 2 and rook
   * 2 from 0 to 3. Called only when not in check, so the king's start square is not tested for
   * control.
   */
  private void tryCastling() {
    int row = SideGeometry.CASTLING_ROW[side];
    int kingStart = Squares.CASTLING_SQUARES[row][4];
    if (moveClass == 2) {
      int rookTarget = Squares.CASTLING_SQUARES[row][5];
      int kingTarget = Squares.CASTLING_SQUARES[row][6];
      int rookStart = Squares.CASTLING_SQUARES[row][7];
      // Indices 5 and 6 are all the squares between the king at 4 and the rook at 7, and the king
      // crosses the rook's target, so both must be empty and uncontrolled.
      if (history.isFree(1L << rookTarget | 1L << kingTarget)
          && !history.isControlled(opponentSide, rookTarget)
          && !history.isControlled(opponentSide, kingTarget)) {
        // History result 1 continues the search with the partner; 3 extends the last recorded path
        // and 4 records a new one; any other result plays nothing.
        switch (history.castle(side, 2)) {
          case 1: {
            long savedFirst = occupancy.first.bits;
            long savedSecond = occupancy.second.bits;
            long savedThird = occupancy.third.bits;
            long savedFourth = occupancy.fourth.bits;
            // The log records castling as a king move to the king's planned target.
            log.push(0, ((Candidate) ownPieces[0].value).targetSquare);
            ListNode king = ownPieces[0];
            ListNode rook = ownPieces[3];
            Candidate kingMove = (Candidate) king.value;
            Candidate rookMove = (Candidate) rook.value;
            occupancy.first.bits |= kingMove.moveVertex.occupied.first.bits | rookMove.moveVertex.occupied.first.bits;
            occupancy.second.bits |= kingMove.moveVertex.occupied.second.bits | rookMove.moveVertex.occupied.second.bits;
            occupancy.third.bits |= kingMove.moveVertex.occupied.third.bits | rookMove.moveVertex.occupied.third.bits;
            occupancy.fourth.bits |= kingMove.moveVertex.occupied.fourth.bits | rookMove.moveVertex.occupied.fourth.bits;
            ownPieces[0] = ownPieces[0].next();
            ownPieces[3] = ownPieces[3].next();
            // Castling checks only through the rook, so its move from rookStart to rookTarget is
            // classified as an ordinary mode-0 move.
            int checker = checkingPiece(3, rookStart, rookTarget, 0, false);
            // Each slot moves to its piece's new square. With a plan left, its budget becomes the
            // castling entry's anchor distance and its anchor the next entry's return square;
            // otherwise budget 0, anchored on the new square.
            slots[0].square = kingTarget;
            if (ownPieces[0] == null) {
              slots[0].budget = 0;
              slots[0].anchorSquare = kingTarget;
            } else {
              slots[0].budget = kingMove.anchorDistance;
              slots[0].anchorSquare = ((Candidate) ownPieces[0].value).returnSquare;
            }
            slots[3].square = rookTarget;
            if (ownPieces[3] == null) {
              slots[3].budget = 0;
              slots[3].anchorSquare = rookTarget;
            } else {
              slots[3].budget = rookMove.anchorDistance;
              slots[3].anchorSquare = ((Candidate) ownPieces[3].value).returnSquare;
            }
            if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
              int kingReserve = pieceStats.pieceReserves[side][0];
              int rookReserve = pieceStats.pieceReserves[side][3];
              Vertex kingVertex = kingMove.moveVertex;
              Vertex rookVertex = rookMove.moveVertex;
            }
            partner.searchMoves(checker);
            occupancy.first.bits = savedFirst;
            occupancy.second.bits = savedSecond;
            occupancy.third.bits = savedThird;
            occupancy.fourth.bits = savedFourth;
            if (pieceStats.reserves[side] <= 0) {
              int reserve = pieceStats.reserves[3];
            }
            // Undo follows the reverse of the changes: occupancy, history, log, cursors, then
            // slots.
            history.undoCastle(side, 2);
            log.pop();
            ownPieces[0] = king;
            ownPieces[3] = rook;
            slots[0].square = kingStart;
            slots[0].budget = 1;
            slots[0].anchorSquare = kingTarget;
            slots[3].square = rookStart;
            slots[3].budget = 0;
            slots[3].anchorSquare = rookTarget;
            return;
          }
          case 3:
            log.push(0, ((Candidate) ownPieces[0].value).targetSquare);
            extendSolution();
            log.pop();
            history.undoCastle(side, 2);
            return;
          case 4:
            log.push(0, ((Candidate) ownPieces[0].value).targetSquare);
            recordSolution();
            log.pop();
            history.undoCastle(side, 2);
            break;
          default:
            break;
        }
      }
      return;
    }
    // Other castling: rook from index 0 to 3, king from 4 to 2. Three squares lie between king and
    // rook, so the whole between mask must be empty, while control is tested only on the king's
    // target and the square it crosses.
    int rookStart = Squares.CASTLING_SQUARES[row][0];
    int kingTarget = Squares.CASTLING_SQUARES[row][2];
    int rookTarget = Squares.CASTLING_SQUARES[row][3];
    if (history.isFree(Lines.BETWEEN[kingStart][rookStart])
        && !history.isControlled(opponentSide, kingTarget)
        && !history.isControlled(opponentSide, rookTarget)) {
      switch (history.castle(side, 4)) {
        case 1: {
          long savedFirst = occupancy.first.bits;
          long savedSecond = occupancy.second.bits;
          long savedThird = occupancy.third.bits;
          long savedFourth = occupancy.fourth.bits;
          log.push(0, ((Candidate) ownPieces[0].value).targetSquare);
          ListNode king = ownPieces[0];
          ListNode rook = ownPieces[2];
          Candidate kingMove = (Candidate) king.value;
          Candidate rookMove = (Candidate) rook.value;
          occupancy.first.bits |= kingMove.moveVertex.occupied.first.bits | rookMove.moveVertex.occupied.first.bits;
          occupancy.second.bits |= kingMove.moveVertex.occupied.second.bits | rookMove.moveVertex.occupied.second.bits;
          occupancy.third.bits |= kingMove.moveVertex.occupied.third.bits | rookMove.moveVertex.occupied.third.bits;
          occupancy.fourth.bits |= kingMove.moveVertex.occupied.fourth.bits | rookMove.moveVertex.occupied.fourth.bits;
          ownPieces[0] = ownPieces[0].next();
          ownPieces[2] = ownPieces[2].next();
          int checker = checkingPiece(2, rookStart, rookTarget, 0, false);
          slots[0].square = kingTarget;
          if (ownPieces[0] == null) {
            slots[0].budget = 0;
            slots[0].anchorSquare = kingTarget;
          } else {
            slots[0].budget = kingMove.anchorDistance;
            slots[0].anchorSquare = ((Candidate) ownPieces[0].value).returnSquare;
          }
          slots[2].square = rookTarget;
          if (ownPieces[2] == null) {
            slots[2].budget = 0;
            slots[2].anchorSquare = rookTarget;
          } else {
            slots[2].budget = rookMove.anchorDistance;
            slots[2].anchorSquare = ((Candidate) ownPieces[2].value).returnSquare;
          }
          if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
            int kingReserve = pieceStats.pieceReserves[side][0];
            int rookReserve = pieceStats.pieceReserves[side][2];
            Vertex kingVertex = kingMove.moveVertex;
            Vertex rookVertex = rookMove.moveVertex;
          }
          partner.searchMoves(checker);
          occupancy.first.bits = savedFirst;
          occupancy.second.bits = savedSecond;
          occupancy.third.bits = savedThird;
          occupancy.fourth.bits = savedFourth;
          if (pieceStats.reserves[side] <= 0) {
            int reserve = pieceStats.reserves[3];
          }
          history.undoCastle(side, 4);
          log.pop();
          ownPieces[0] = king;
          ownPieces[2] = rook;
          slots[0].square = kingStart;
          slots[0].budget = 1;
          slots[0].anchorSquare = kingTarget;
          slots[2].square = rookStart;
          slots[2].budget = 0;
          slots[2].anchorSquare = rookTarget;
          return;
        }
        case 3:
          log.push(0, ((Candidate) ownPieces[0].value).targetSquare);
          extendSolution();
          log.pop();
          history.undoCastle(side, 4);
          return;
        case 4:
          log.push(0, ((Candidate) ownPieces[0].value).targetSquare);
          recordSolution();
          log.pop();
          history.undoCastle(side, 4);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Tries pieces 1 to 7 that are active and may move, with all targets limited to the pin mask. A
   * piece without a plan gets each allowed direction as a priced free move; a piece with a plan
   * gets its planned move through tryOfficerMove and, when balance, reference or lock allow,
   * priced free moves elsewhere.
   */
  private void moveOfficers() {
    int kingSquare = history.squareOf(side, 0);
    for (int index = 1; index < 8; ++index) {
      // A castling rook whose next entry is its first is left to tryCastling: index 2 under
      // moveClass 4 and index 3 under moveClass 2.
      if ((activeMask & 1 << index) != 0
          && canMove(index)
          && (moveClass != 4 || index != 2 || ownPieces[index] == null || ownPieces[index].previous().previous() != null)
          && (moveClass != 2 || index != 3 || ownPieces[index] == null || ownPieces[index].previous().previous() != null)) {
        int from = history.squareOf(side, index);
        ListNode current = currentNode(index);
        long allowed;
        // pinMask is all ones for a piece that is not pinned; a pinned one keeps only the squares
        // of its pin line, the pinner's square included.
        if ((allowed = pinMask(from, kingSquare)) != 0L) {
          SapTable table = state.tables[Pieces.TYPE[index]];
          if (current == null) {
            int captureId = ownCaptureIds[index];
            int reference = slots[index].reference(table, from, false);
            SquarePair[] moves;
            int length = (moves = table.movesFrom[from]).length;
            for (int position = 0; position < length; ++position) {
              SquarePair move = moves[position];
              if ((table.directionMasks[from] & 1 << move.direction) != 0) {
                int cost = slots[index].cost(table, reference, move.to, false);
                if (balance + ownLimits.offsets[index] + cost >= 0
                    && (allowed & 1L << move.to) != 0L
                    && history.isFree(move.path)) {
                  balance += cost;
                  playFreeMove(index, move.from, move.to, cost, captureId);
                  balance -= cost;
                }
              }
            }
          } else {
            int planned = ((Candidate) current.value).targetSquare;
            int reference = slots[index].reference(table, from, true);
            // No spare balance, reference 1 and no lock: only the planned move is looked up, and
            // nothing is played if the table has no move to it.
            if (balance + ownLimits.offsets[index] == 0 && reference == 1 && !slots[index].locked) {
              SquarePair move;
              if ((allowed & 1L << planned) != 0L && (move = table.moveTo[from][planned]) != null) {
                assert (table.directionMasks[move.from] & 1 << move.direction) != 0;
                tryOfficerMove(index, current, move);
              }
            } else {
              SquarePair[] moves;
              int length = (moves = table.movesFrom[from]).length;
              for (int position = 0; position < length; ++position) {
                SquarePair move = moves[position];
                if ((table.directionMasks[from] & 1 << move.direction) != 0 && (allowed & 1L << move.to) != 0L) {
                  if (move.to == planned) {
                    tryOfficerMove(index, current, move);
                  } else {
                    // Free moves away from the plan pay the slot's cost and carry the plan's
                    // return square, so detour can aim the piece back.
                    int cost = slots[index].cost(table, reference, move.to, true);
                    if (balance + ownLimits.offsets[index] + cost >= 0 && history.isFree(move.path)) {
                      balance += cost;
                      playFreeMove(index, move.from, move.to, cost, ((Candidate) current.value).returnSquare);
                      balance -= cost;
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
   * Tries pawns 8 to 15 that are active and may move, limited to the pin mask. A promoted pawn
   * moves like an officer with its promotion type's table and mode 3; a pawn not promoted follows
   * only its plan, plus a single step when a double step is planned. Without a plan only a
   * promoted pawn moves.
   */
  private void movePawns() {
    int kingSquare = history.squareOf(side, 0);
    for (int index = 8; index <= 15; ++index) {
      if ((activeMask & 1 << index) != 0 && canMove(index)) {
        ListNode current = currentNode(index);
        int from = history.pawnSquareOf(side, index);
        long allowed;
        if ((allowed = pinMask(from, kingSquare)) != 0L) {
          if (current == null) {
            if (history.isPromoted(side, index)) {
              SapTable table = state.tables[ownTargets[index]];
              int captureId = ownCaptureIds[index];
              int reference = slots[index].reference(table, from, false);
              SquarePair[] moves;
              int length = (moves = table.movesFrom[from]).length;
              for (int position = 0; position < length; ++position) {
                SquarePair move = moves[position];
                if ((table.directionMasks[from] & 1 << move.direction) != 0) {
                  int cost = slots[index].cost(table, reference, move.to, false);
                  if (balance + ownLimits.offsets[index] + cost >= 0
                      && (allowed & 1L << move.to) != 0L
                      && history.isFree(move.path)) {
                    balance += cost;
                    playFreePawnMove(index, move.from, move.to, 3, cost, captureId);
                    balance -= cost;
                  }
                }
              }
            }
          } else {
            int planned = ((Candidate) current.value).targetSquare;
            if (history.isPromoted(side, index)) {
              SapTable table = state.tables[ownTargets[index]];
              int reference = slots[index].reference(table, from, true);
              if (balance + ownLimits.offsets[index] == 0 && reference == 1 && !slots[index].locked) {
                SquarePair move;
                // The move is looked up toward the planned square.
                if ((allowed & 1L << planned) != 0L && (move = table.moveTo[from][planned]) != null) {
                  tryPromotedMove(index, current, move);
                }
              } else {
                SquarePair[] moves;
                int length = (moves = table.movesFrom[from]).length;
                for (int position = 0; position < length; ++position) {
                  SquarePair move = moves[position];
                  if ((table.directionMasks[from] & 1 << move.direction) != 0 && (allowed & 1L << move.to) != 0L) {
                    if (move.to == planned) {
                      tryPromotedMove(index, current, move);
                    } else {
                      int cost = slots[index].cost(table, reference, move.to, true);
                      if (balance + ownLimits.offsets[index] + cost >= 0 && history.isFree(move.path)) {
                        balance += cost;
                        playFreePawnMove(index, move.from, move.to, 3, cost, ((Candidate) current.value).returnSquare);
                        balance -= cost;
                      }
                    }
                  }
                }
              }
            } else if ((allowed & 1L << planned) != 0L) {
              // The pin mask must allow the planned square; the table's move to it supplies the
              // path tested for a non-capture.
              SquarePair move = pawnTable.moveTo[from][planned];
              int captured = ((Candidate) current.value).capturedIndex;
              // capturedIndex -1 is a plain push or promotion; otherwise the victim must have
              // finished its plan and stand on the planned square.
              if (captured == -1) {
                if (history.isFree(move.path) && isAllowed(index, ((Candidate) current.value).moveVertex)) {
                  if (((Candidate) current.value).moveKind == 2) {
                    playPromotion(index, from, current);
                  } else {
                    playPawnMove(index, from, 0, current);
                  }
                }
              } else if (opponentPieces[captured] == null
                  && (captured < 8 && history.squareOf(opponentSide, captured) == planned
                      || captured >= 8 && history.pawnSquareOf(opponentSide, captured) == planned)
                  && isAllowed(index, ((Candidate) current.value).moveVertex)) {
                if (((Candidate) current.value).moveKind == 2) {
                  playPromotionCapture(index, from, current);
                } else {
                  playPawnCapture(index, from, 0, current, false);
                }
              }
              // a planned double step may also be played as a single step
              if (balance + ownLimits.offsets[index] > 0
                  && Squares.RANK[from] == SideGeometry.START_RANK[side]
                  && Squares.RANK[planned] == SideGeometry.PASSING_RANK[side]
                  && !ownMoves[index].isMarked()) {
                // Example: with a FORWARD of 8 and from at 12, the step lands on 20; it costs 1 of
                // the balance and keeps the plan's return square.
                int step = from + SideGeometry.FORWARD[side];
                if ((allowed & 1L << step) != 0L && history.isFree(step)) {
                  balance--;
                  playFreePawnMove(index, from, step, 0, -1, ((Candidate) current.value).returnSquare);
                  balance++;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Plays a promoted pawn's planned move in mode 3. A planned capture whose target turns out empty
   * becomes a free move there for 2 of the balance; otherwise the victim must have finished its
   * plan and stand on the target.
   */
  private void tryPromotedMove(int index, ListNode current, SquarePair move) {
    assert (pawnTable.directionMasks[move.from] & 1 << move.direction) != 0;
    int captured;
    if ((captured = ((Candidate) current.value).capturedIndex) == -1) {
      if (history.isFree(move.path) && isAllowed(index, ((Candidate) current.value).moveVertex)) {
        playPawnMove(index, move.from, 3, current);
        return;
      }
    } else if (history.isFree(move.to)) {
      // The target was found empty just above, so only the between squares remain to be tested.
      if (balance + ownLimits.offsets[index] >= 2 && history.isFree(move.between)) {
        balance -= 2;
        playFreePawnMove(index, move.from, move.to, 3, -2, ((Candidate) current.value).returnSquare);
        balance += 2;
        return;
      }
    } else if (opponentPieces[captured] == null
        && history.isFree(move.between)
        && (captured < 8 && history.squareOf(opponentSide, captured) == move.to
            || captured >= 8 && history.pawnSquareOf(opponentSide, captured) == move.to)
        && isAllowed(index, ((Candidate) current.value).moveVertex)) {
      playPawnCapture(index, move.from, 3, current, false);
    }
  }

  /**
   * Same shape for officers: planned move, planned capture on an empty square paid as a 2-point
   * free move, or the planned capture itself.
   */
  private void tryOfficerMove(int index, ListNode current, SquarePair move) {
    int captured;
    if ((captured = ((Candidate) current.value).capturedIndex) == -1) {
      if (history.isFree(move.path) && isAllowed(index, ((Candidate) current.value).moveVertex)) {
        playMove(index, move.from, current);
        return;
      }
    } else if (history.isFree(move.to)) {
      if (balance + ownLimits.offsets[index] >= 2 && history.isFree(move.between)) {
        balance -= 2;
        playFreeMove(index, move.from, move.to, -2, ((Candidate) current.value).returnSquare);
        balance += 2;
        return;
      }
    } else if (opponentPieces[captured] == null
        && history.isFree(move.between)
        && (captured < 8 && history.squareOf(opponentSide, captured) == move.to
            || captured >= 8 && history.pawnSquareOf(opponentSide, captured) == move.to)
        && isAllowed(index, ((Candidate) current.value).moveVertex)) {
      playCapture(index, move.from, current);
    }
  }

  /**
   * King version of tryOfficerMove: only the target square is tested, with no between squares.
   */
  private void tryKingMove(ListNode current, SquarePair move) {
    assert (knightTable.directionMasks[move.from] & 1 << move.direction) != 0;
    int captured;
    if ((captured = ((Candidate) current.value).capturedIndex) == -1) {
      if (history.isFree(move.to) && isAllowed(0, ((Candidate) current.value).moveVertex)) {
        playMove(0, move.from, current);
        return;
      }
    } else if (history.isFree(move.to)) {
      if (balance + ownLimits.offsets[0] >= 2) {
        balance -= 2;
        playFreeMove(0, move.from, move.to, -2, ((Candidate) current.value).returnSquare);
        balance += 2;
        return;
      }
    } else if (opponentPieces[captured] == null
        && (captured < 8 && history.squareOf(opponentSide, captured) == move.to
            || captured >= 8 && history.pawnSquareOf(opponentSide, captured) == move.to)
        && isAllowed(0, ((Candidate) current.value).moveVertex)) {
      playCapture(0, move.from, current);
    }
  }

  /**
   * Plays an unplanned move. The cursor stays where it is; the piece is marked touched and, if a
   * plan remains, the occupancy gains the rest vertex of its last played entry. A negative cost
   * starts a detour toward returnSquare; otherwise the slot's move count rises by one. Everything
   * is undone after the partner's search.
   */
  private void playFreeMove(int index, int from, int to, int cost, int returnSquare) {
    // History result 1 applies the move and continues with the partner; 3 extends the last
    // recorded path and 4 records a new one from the log; any other result plays nothing.
    switch (history.move(side, index, from, to)) {
      case 1: {
        log.push(index, to);
        int touched = touchedMask;
        long savedFirst = 0L;
        long savedSecond = 0L;
        long savedThird = 0L;
        long savedFourth = 0L;
        // Occupancy is saved only when a plan remains, and detour widens it only in that same
        // case, so the restore below matches.
        if (ownPieces[index] != null) {
          savedFirst = occupancy.first.bits;
          savedSecond = occupancy.second.bits;
          savedThird = occupancy.third.bits;
          savedFourth = occupancy.fourth.bits;
          Candidate candidate = (Candidate) ownPieces[index].previous().value;
          occupancy.first.bits |= candidate.restVertex.occupied.first.bits;
          occupancy.second.bits |= candidate.restVertex.occupied.second.bits;
          occupancy.third.bits |= candidate.restVertex.occupied.third.bits;
          occupancy.fourth.bits |= candidate.restVertex.occupied.fourth.bits;
        }
        touchedMask |= 1 << index;
        int hashVal = hashKey.index;
        int activeVal = activeMask;
        int scratchVal = scratch.current.flags;
        int moveCount = 0;
        int square = 0;
        int budget = 0;
        int anchorSquare = 0;
        LastReference slot = slots[index];
        if (cost < 0) {
          moveCount = slot.moveCount;
          square = slot.square;
          budget = slot.budget;
          anchorSquare = slot.anchorSquare;
          // The detour budget is the larger of the budget the slot has left and the table distance
          // back to returnSquare: budget 3 with 1 move made and a distance of 4 gives 4.
          detour(index, to, cost, Math.max(budget - moveCount, state.tables[Pieces.TYPE[index]].distances[to][returnSquare]), returnSquare);
        } else {
          slot.moveCount++;
        }
        // The check is classified after History applied the move, so from reads as empty and to as
        // occupied.
        partner.searchMoves(checkingPiece(index, from, to, 0, false));
        if (cost < 0) {
          activeMask = activeVal;
          hashKey.index = hashVal;
          scratch.current.flags = scratchVal;
          slot.moveCount = moveCount;
          slot.square = square;
          slot.budget = budget;
          slot.anchorSquare = anchorSquare;
        } else {
          slot.moveCount--;
        }
        if (ownPieces[index] != null) {
          occupancy.first.bits = savedFirst;
          occupancy.second.bits = savedSecond;
          occupancy.third.bits = savedThird;
          occupancy.fourth.bits = savedFourth;
        }
        touchedMask = touched;
        history.undoMove(side, index, from, to);
        log.pop();
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        history.undoMove(side, index, from, to);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        history.undoMove(side, index, from, to);
        break;
      default:
        break;
    }
  }

  /**
   * Plays the cursor's planned non-capturing move: may refund unused budget, clears the detour and
   * touched bits, updates the slot, widens the occupancy with the move vertex, advances the cursor
   * and recurses into the partner, then undoes each change.
   */
  private void playMove(int index, int from, ListNode node) {
    Candidate candidate;
    int to = (candidate = (Candidate) node.value).targetSquare;
    switch (history.move(side, index, from, to)) {
      case 1: {
        LastReference slot;
        // Unused budget of the slot: budget 4 with moveCount 1 gives 4 - 2 = 2. If the candidate
        // restoresBudget, those 2 go back to balance for this subtree and the hash index is
        // recomputed from both balances in side order.
        int bonus = (slot = slots[index]).budget - (slot.moveCount + 1);
        int savedHash = 0;
        boolean refunded = bonus > 0 && candidate.restoresBudget();
        if (refunded) {
          savedHash = hashKey.index;
          balance += bonus;
          hashKey.index = side == 0 ? hasher.indexOf(balance, partner.balance) : hasher.indexOf(partner.balance, balance);
        }
        int moveCount = slot.moveCount;
        int square = slot.square;
        int budget = slot.budget;
        int anchorSquare = slot.anchorSquare;
        boolean locked = slot.locked;
        int scratchBits = scratch.current.flags;
        // A planned move ends any detour; the bit is restored after the recursion.
        scratch.current.flags &= ~(1 << index);
        slot.locked = (candidate.flags & Candidate.FLAG_LOCKED) != 0;
        // A chained entry continues the current leg and only counts a move; any other entry starts
        // a new leg at to, with the candidate's anchor distance as budget and its anchor's target
        // as anchor square.
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount++;
        } else {
          slot.moveCount = 0;
          slot.square = to;
          slot.budget = candidate.anchorDistance;
          slot.anchorSquare = ((Candidate) candidate.anchor.value).targetSquare;
        }
        ListNode saved = ownPieces[index];
        int touched = touchedMask;
        long savedFirst = occupancy.first.bits;
        long savedSecond = occupancy.second.bits;
        long savedThird = occupancy.third.bits;
        long savedFourth = occupancy.fourth.bits;
        occupancy.first.bits |= candidate.moveVertex.occupied.first.bits;
        occupancy.second.bits |= candidate.moveVertex.occupied.second.bits;
        occupancy.third.bits |= candidate.moveVertex.occupied.third.bits;
        occupancy.fourth.bits |= candidate.moveVertex.occupied.fourth.bits;
        ownPieces[index] = node.next();
        // Clearing touched makes canMove test the new rest vertex on this piece's next turn.
        touchedMask &= ~(1 << index);
        log.push(index, to);
        if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
          int reserve = pieceStats.pieceReserves[side][candidate.moveVertex.origin.pieceIndex];
          Vertex vertex = candidate.moveVertex;
        }
        partner.searchMoves(checkingPiece(index, from, to, 0, false));
        if (refunded) {
          balance -= bonus;
          hashKey.index = savedHash;
        }
        if (pieceStats.reserves[side] <= 0) {
          int reserve = pieceStats.reserves[3];
        }
        occupancy.first.bits = savedFirst;
        occupancy.second.bits = savedSecond;
        occupancy.third.bits = savedThird;
        occupancy.fourth.bits = savedFourth;
        touchedMask = touched;
        history.undoMove(side, index, from, to);
        log.pop();
        ownPieces[index] = saved;
        slot.locked = locked;
        scratch.current.flags = scratchBits;
        // A chained move only incremented moveCount, so decrementing it undoes the slot; other
        // moves restore the four saved fields.
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount--;
          return;
        }
        slot.moveCount = moveCount;
        slot.square = square;
        slot.budget = budget;
        slot.anchorSquare = anchorSquare;
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        history.undoMove(side, index, from, to);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        history.undoMove(side, index, from, to);
        break;
      default:
        break;
    }
  }

  /**
   * Same steps as playMove for a planned capture, and in addition the captured piece's bit is
   * cleared in the partner's activeMask for the subtree so it cannot move.
   */
  private void playCapture(int index, int from, ListNode node) {
    Candidate candidate;
    int to = (candidate = (Candidate) node.value).targetSquare;
    int captured = candidate.capturedIndex;
    switch (history.capture(side, index, from, to, captured)) {
      case 1: {
        LastReference slot;
        int bonus = (slot = slots[index]).budget - (slot.moveCount + 1);
        int savedHash = 0;
        boolean refunded = bonus > 0 && candidate.restoresBudget();
        if (refunded) {
          savedHash = hashKey.index;
          balance += bonus;
          hashKey.index = side == 0 ? hasher.indexOf(balance, partner.balance) : hasher.indexOf(partner.balance, balance);
        }
        int moveCount = slot.moveCount;
        int square = slot.square;
        int budget = slot.budget;
        int anchorSquare = slot.anchorSquare;
        boolean locked = slot.locked;
        int scratchBits = scratch.current.flags;
        scratch.current.flags &= ~(1 << index);
        slot.locked = (candidate.flags & Candidate.FLAG_LOCKED) != 0;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount++;
        } else {
          slot.moveCount = 0;
          slot.square = to;
          slot.budget = candidate.anchorDistance;
          slot.anchorSquare = ((Candidate) candidate.anchor.value).targetSquare;
        }
        ListNode saved = ownPieces[index];
        int touched = touchedMask;
        long savedFirst = occupancy.first.bits;
        long savedSecond = occupancy.second.bits;
        long savedThird = occupancy.third.bits;
        long savedFourth = occupancy.fourth.bits;
        occupancy.first.bits |= candidate.moveVertex.occupied.first.bits;
        occupancy.second.bits |= candidate.moveVertex.occupied.second.bits;
        occupancy.third.bits |= candidate.moveVertex.occupied.third.bits;
        occupancy.fourth.bits |= candidate.moveVertex.occupied.fourth.bits;
        ownPieces[index] = node.next();
        touchedMask &= ~(1 << index);
        log.push(index, to);
        int partnerActive = partner.activeMask;
        partner.activeMask &= ~(1 << captured);
        if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
          int reserve = pieceStats.pieceReserves[side][candidate.moveVertex.origin.pieceIndex];
          Vertex vertex = candidate.moveVertex;
        }
        partner.searchMoves(checkingPiece(index, from, to, 0, false));
        if (refunded) {
          balance -= bonus;
          hashKey.index = savedHash;
        }
        if (pieceStats.reserves[side] <= 0) {
          int reserve = pieceStats.reserves[3];
        }
        occupancy.first.bits = savedFirst;
        occupancy.second.bits = savedSecond;
        occupancy.third.bits = savedThird;
        occupancy.fourth.bits = savedFourth;
        touchedMask = touched;
        partner.activeMask = partnerActive;
        history.undoCapture(side, index, from, to, captured);
        log.pop();
        ownPieces[index] = saved;
        slot.locked = locked;
        scratch.current.flags = scratchBits;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount--;
          return;
        }
        slot.moveCount = moveCount;
        slot.square = square;
        slot.budget = budget;
        slot.anchorSquare = anchorSquare;
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        history.undoCapture(side, index, from, to, captured);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        history.undoCapture(side, index, from, to, captured);
        break;
      default:
        break;
    }
  }

  /**
   * Pawn counterpart of playFreeMove: mode 0 prices the detour with the pawn table (type 6) and
   * mode 3 with the promotion type's table; the mode also reaches checkingPiece.
   */
  private void playFreePawnMove(int index, int from, int to, int mode, int cost, int returnSquare) {
    assert mode == 3 || mode == 0;
    switch (history.movePawn(side, index, from, to)) {
      case 1: {
        log.push(index, to);
        int touched = touchedMask;
        long savedFirst = 0L;
        long savedSecond = 0L;
        long savedThird = 0L;
        long savedFourth = 0L;
        if (ownPieces[index] != null) {
          savedFirst = occupancy.first.bits;
          savedSecond = occupancy.second.bits;
          savedThird = occupancy.third.bits;
          savedFourth = occupancy.fourth.bits;
          Candidate candidate = (Candidate) ownPieces[index].previous().value;
          occupancy.first.bits |= candidate.restVertex.occupied.first.bits;
          occupancy.second.bits |= candidate.restVertex.occupied.second.bits;
          occupancy.third.bits |= candidate.restVertex.occupied.third.bits;
          occupancy.fourth.bits |= candidate.restVertex.occupied.fourth.bits;
        }
        touchedMask |= 1 << index;
        int hashVal = hashKey.index;
        int activeVal = activeMask;
        int scratchVal = scratch.current.flags;
        int moveCount = 0;
        int square = 0;
        int budget = 0;
        int anchorSquare = 0;
        LastReference slot = slots[index];
        if (cost < 0) {
          moveCount = slot.moveCount;
          square = slot.square;
          budget = slot.budget;
          anchorSquare = slot.anchorSquare;
          detour(
              index,
              to,
              cost,
              Math.max(budget - moveCount, state.tables[mode == 0 ? 6 : this.ownTargets[index]].distances[to][returnSquare]),
              returnSquare);
        } else {
          slot.moveCount++;
        }
        partner.searchMoves(checkingPiece(index, from, to, mode, false));
        if (cost < 0) {
          activeMask = activeVal;
          hashKey.index = hashVal;
          scratch.current.flags = scratchVal;
          slot.moveCount = moveCount;
          slot.square = square;
          slot.budget = budget;
          slot.anchorSquare = anchorSquare;
        } else {
          slot.moveCount--;
        }
        if (ownPieces[index] != null) {
          occupancy.first.bits = savedFirst;
          occupancy.second.bits = savedSecond;
          occupancy.third.bits = savedThird;
          occupancy.fourth.bits = savedFourth;
        }
        touchedMask = touched;
        history.undoPawnMove(side, index, from, to);
        log.pop();
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        history.undoPawnMove(side, index, from, to);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        history.undoPawnMove(side, index, from, to);
        break;
      default:
        break;
    }
  }

  /**
   * Pawn counterpart of playMove for modes 0 and 3; a marked pawn landing on the passing rank
   * restricts the partner's reply to tryEnPassant.
   */
  private void playPawnMove(int index, int from, int mode, ListNode node) {
    assert mode == 3 || mode == 0;
    Candidate candidate;
    int to = (candidate = (Candidate) node.value).targetSquare;
    switch (history.movePawn(side, index, from, to)) {
      case 1: {
        LastReference slot;
        int bonus = (slot = slots[index]).budget - (slot.moveCount + 1);
        int savedHash = 0;
        boolean refunded = bonus > 0 && candidate.restoresBudget();
        if (refunded) {
          savedHash = hashKey.index;
          balance += bonus;
          hashKey.index = side == 0 ? hasher.indexOf(balance, partner.balance) : hasher.indexOf(partner.balance, balance);
        }
        int moveCount = slot.moveCount;
        int square = slot.square;
        int budget = slot.budget;
        int anchorSquare = slot.anchorSquare;
        boolean locked = slot.locked;
        int scratchBits = scratch.current.flags;
        scratch.current.flags &= ~(1 << index);
        slot.locked = (candidate.flags & Candidate.FLAG_LOCKED) != 0;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount++;
        } else {
          slot.moveCount = 0;
          slot.square = to;
          slot.budget = candidate.anchorDistance;
          slot.anchorSquare = ((Candidate) candidate.anchor.value).targetSquare;
        }
        ListNode saved = ownPieces[index];
        int touched = touchedMask;
        long savedFirst = occupancy.first.bits;
        long savedSecond = occupancy.second.bits;
        long savedThird = occupancy.third.bits;
        long savedFourth = occupancy.fourth.bits;
        occupancy.first.bits |= candidate.moveVertex.occupied.first.bits;
        occupancy.second.bits |= candidate.moveVertex.occupied.second.bits;
        occupancy.third.bits |= candidate.moveVertex.occupied.third.bits;
        occupancy.fourth.bits |= candidate.moveVertex.occupied.fourth.bits;
        ownPieces[index] = node.next();
        touchedMask &= ~(1 << index);
        log.push(index, to);
        if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
          int reserve = pieceStats.pieceReserves[side][candidate.moveVertex.origin.pieceIndex];
          Vertex vertex = candidate.moveVertex;
        }
        // a marked pawn reaching this rank leaves the opponent only the en passant capture
        if ((flagMask & 1 << index) != 0 && SideGeometry.PASSING_RANK[side] == Squares.RANK[to]) {
          // The en passant-only reply is searched only when the push uncovers no line check on the
          // partner's king.
          if (!discoversCheck(from, to)) {
            partner.tryEnPassant(index);
          }
        } else {
          partner.searchMoves(checkingPiece(index, from, to, mode, false));
        }
        if (refunded) {
          balance -= bonus;
          hashKey.index = savedHash;
        }
        if (pieceStats.reserves[side] <= 0) {
          int reserve = pieceStats.reserves[3];
        }
        occupancy.first.bits = savedFirst;
        occupancy.second.bits = savedSecond;
        occupancy.third.bits = savedThird;
        occupancy.fourth.bits = savedFourth;
        touchedMask = touched;
        history.undoPawnMove(side, index, from, to);
        log.pop();
        ownPieces[index] = saved;
        slot.locked = locked;
        scratch.current.flags = scratchBits;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount--;
          return;
        }
        slot.moveCount = moveCount;
        slot.square = square;
        slot.budget = budget;
        slot.anchorSquare = anchorSquare;
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        history.undoPawnMove(side, index, from, to);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        history.undoPawnMove(side, index, from, to);
        break;
      default:
        break;
    }
  }

  /**
   * Plays a planned promotion. Unlike playMove it grants no budget refund, and it classifies check
   * in mode 1, where the promotion type may check directly and the vacated square may uncover a
   * line.
   */
  private void playPromotion(int index, int from, ListNode node) {
    Candidate candidate;
    int to = (candidate = (Candidate) node.value).targetSquare;
    switch (history.promote(side, index, from, to)) {
      case 1: {
        LastReference slot;
        int moveCount = (slot = slots[index]).moveCount;
        int square = slot.square;
        int budget = slot.budget;
        int anchorSquare = slot.anchorSquare;
        boolean locked = slot.locked;
        slot.locked = (candidate.flags & Candidate.FLAG_LOCKED) != 0;
        int scratchBits = scratch.current.flags;
        scratch.current.flags &= ~(1 << index);
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount++;
        } else {
          slot.moveCount = 0;
          slot.square = to;
          slot.budget = candidate.anchorDistance;
          slot.anchorSquare = ((Candidate) candidate.anchor.value).targetSquare;
        }
        ListNode saved = ownPieces[index];
        int touched = touchedMask;
        long savedFirst = occupancy.first.bits;
        long savedSecond = occupancy.second.bits;
        long savedThird = occupancy.third.bits;
        long savedFourth = occupancy.fourth.bits;
        occupancy.first.bits |= candidate.moveVertex.occupied.first.bits;
        occupancy.second.bits |= candidate.moveVertex.occupied.second.bits;
        occupancy.third.bits |= candidate.moveVertex.occupied.third.bits;
        occupancy.fourth.bits |= candidate.moveVertex.occupied.fourth.bits;
        ownPieces[index] = node.next();
        touchedMask &= ~(1 << index);
        log.push(index, to);
        if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
          int reserve = pieceStats.pieceReserves[side][candidate.moveVertex.origin.pieceIndex];
          Vertex vertex = candidate.moveVertex;
        }
        partner.searchMoves(checkingPiece(index, from, to, 1, false));
        if (pieceStats.reserves[side] <= 0) {
          int reserve = pieceStats.reserves[3];
        }
        occupancy.first.bits = savedFirst;
        occupancy.second.bits = savedSecond;
        occupancy.third.bits = savedThird;
        occupancy.fourth.bits = savedFourth;
        touchedMask = touched;
        history.undoPromote(side, index, from, to);
        log.pop();
        ownPieces[index] = saved;
        slot.locked = locked;
        scratch.current.flags = scratchBits;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount--;
          return;
        }
        slot.moveCount = moveCount;
        slot.square = square;
        slot.budget = budget;
        slot.anchorSquare = anchorSquare;
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        history.undoPromote(side, index, from, to);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        history.undoPromote(side, index, from, to);
        break;
      default:
        break;
    }
  }

  /**
   * Plays a planned pawn capture, ordinary or en passant; the flag picks the History capture and
   * undo calls and lets checkingPiece also test the line opened by the captured pawn's square.
   */
  private void playPawnCapture(int index, int from, int mode, ListNode node, boolean enPassant) {
    assert mode == 3 || mode == 0;
    Candidate candidate;
    int to = (candidate = (Candidate) node.value).targetSquare;
    int captured = candidate.capturedIndex;
    switch (enPassant
        ? history.captureEnPassant(side, index, from, to, captured)
        : history.capturePawn(side, index, from, to, captured)) {
      case 1: {
        LastReference slot;
        int bonus = (slot = slots[index]).budget - (slot.moveCount + 1);
        int savedHash = 0;
        boolean refunded = bonus > 0 && candidate.restoresBudget();
        if (refunded) {
          savedHash = hashKey.index;
          balance += bonus;
          hashKey.index = side == 0 ? hasher.indexOf(balance, partner.balance) : hasher.indexOf(partner.balance, balance);
        }
        int moveCount = slot.moveCount;
        int square = slot.square;
        int budget = slot.budget;
        int anchorSquare = slot.anchorSquare;
        boolean locked = slot.locked;
        slot.locked = (candidate.flags & Candidate.FLAG_LOCKED) != 0;
        int scratchBits = scratch.current.flags;
        scratch.current.flags &= ~(1 << index);
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount++;
        } else {
          slot.moveCount = 0;
          slot.square = to;
          slot.budget = candidate.anchorDistance;
          slot.anchorSquare = ((Candidate) candidate.anchor.value).targetSquare;
        }
        ListNode saved = ownPieces[index];
        int touched = touchedMask;
        long savedFirst = occupancy.first.bits;
        long savedSecond = occupancy.second.bits;
        long savedThird = occupancy.third.bits;
        long savedFourth = occupancy.fourth.bits;
        occupancy.first.bits |= candidate.moveVertex.occupied.first.bits;
        occupancy.second.bits |= candidate.moveVertex.occupied.second.bits;
        occupancy.third.bits |= candidate.moveVertex.occupied.third.bits;
        occupancy.fourth.bits |= candidate.moveVertex.occupied.fourth.bits;
        ownPieces[index] = node.next();
        touchedMask &= ~(1 << index);
        log.push(index, to);
        int partnerActive = partner.activeMask;
        partner.activeMask &= ~(1 << captured);
        if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
          int reserve = pieceStats.pieceReserves[side][candidate.moveVertex.origin.pieceIndex];
          Vertex vertex = candidate.moveVertex;
        }
        partner.searchMoves(checkingPiece(index, from, to, mode, enPassant));
        if (refunded) {
          balance -= bonus;
          hashKey.index = savedHash;
        }
        if (pieceStats.reserves[side] <= 0) {
          int reserve = pieceStats.reserves[3];
        }
        occupancy.first.bits = savedFirst;
        occupancy.second.bits = savedSecond;
        occupancy.third.bits = savedThird;
        occupancy.fourth.bits = savedFourth;
        touchedMask = touched;
        partner.activeMask = partnerActive;
        // The undo must match the call that applied the capture, so the en passant flag chooses it
        // again.
        if (enPassant) {
          history.undoEnPassant(side, index, from, to, captured);
        } else {
          history.undoPawnCapture(side, index, from, to, captured);
        }
        log.pop();
        ownPieces[index] = saved;
        slot.locked = locked;
        scratch.current.flags = scratchBits;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount--;
          return;
        }
        slot.moveCount = moveCount;
        slot.square = square;
        slot.budget = budget;
        slot.anchorSquare = anchorSquare;
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        if (enPassant) {
          history.undoEnPassant(side, index, from, to, captured);
          return;
        }
        history.undoPawnCapture(side, index, from, to, captured);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        if (enPassant) {
          history.undoEnPassant(side, index, from, to, captured);
          return;
        }
        history.undoPawnCapture(side, index, from, to, captured);
        break;
      default:
        break;
    }
  }

  /**
   * Promotion with capture: playPromotion's slot handling without refund, plus playCapture's
   * clearing of the victim in the partner's activeMask.
   */
  private void playPromotionCapture(int index, int from, ListNode node) {
    Candidate candidate;
    int to = (candidate = (Candidate) node.value).targetSquare;
    int captured = candidate.capturedIndex;
    switch (history.promoteCapture(side, index, from, to, captured)) {
      case 1: {
        LastReference slot;
        int moveCount = (slot = slots[index]).moveCount;
        int square = slot.square;
        int budget = slot.budget;
        int anchorSquare = slot.anchorSquare;
        boolean locked = slot.locked;
        int scratchBits = scratch.current.flags;
        scratch.current.flags &= ~(1 << index);
        slot.locked = (candidate.flags & Candidate.FLAG_LOCKED) != 0;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount++;
        } else {
          slot.moveCount = 0;
          slot.square = to;
          slot.budget = candidate.anchorDistance;
          slot.anchorSquare = ((Candidate) candidate.anchor.value).targetSquare;
        }
        ListNode saved = ownPieces[index];
        int touched = touchedMask;
        long savedFirst = occupancy.first.bits;
        long savedSecond = occupancy.second.bits;
        long savedThird = occupancy.third.bits;
        long savedFourth = occupancy.fourth.bits;
        occupancy.first.bits |= candidate.moveVertex.occupied.first.bits;
        occupancy.second.bits |= candidate.moveVertex.occupied.second.bits;
        occupancy.third.bits |= candidate.moveVertex.occupied.third.bits;
        occupancy.fourth.bits |= candidate.moveVertex.occupied.fourth.bits;
        ownPieces[index] = node.next();
        touchedMask &= ~(1 << index);
        log.push(index, to);
        int partnerActive = partner.activeMask;
        partner.activeMask &= ~(1 << captured);
        if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
          int reserve = pieceStats.pieceReserves[side][candidate.moveVertex.origin.pieceIndex];
          Vertex vertex = candidate.moveVertex;
        }
        partner.searchMoves(checkingPiece(index, from, to, 1, false));
        if (pieceStats.reserves[side] <= 0) {
          int reserve = pieceStats.reserves[3];
        }
        occupancy.first.bits = savedFirst;
        occupancy.second.bits = savedSecond;
        occupancy.third.bits = savedThird;
        occupancy.fourth.bits = savedFourth;
        touchedMask = touched;
        partner.activeMask = partnerActive;
        history.undoPromoteCapture(side, index, from, to, captured);
        log.pop();
        ownPieces[index] = saved;
        slot.locked = locked;
        scratch.current.flags = scratchBits;
        if ((candidate.flags & Candidate.FLAG_CHAINED) != 0) {
          slot.moveCount--;
          return;
        }
        slot.moveCount = moveCount;
        slot.square = square;
        slot.budget = budget;
        slot.anchorSquare = anchorSquare;
        return;
      }
      case 3:
        log.push(index, to);
        extendSolution();
        log.pop();
        history.undoPromoteCapture(side, index, from, to, captured);
        return;
      case 4:
        log.push(index, to);
        recordSolution();
        log.pop();
        history.undoPromoteCapture(side, index, from, to, captured);
        break;
      default:
        break;
    }
  }

  /**
   * Whether a piece may leave its resting state. Touched pieces, pieces without a plan and pieces
   * on a detour pass; for the rest, the rest vertex of the last played entry must hold for the
   * current hash index against the occupancy and the group's blockers.
   */
  private boolean canMove(int index) {
    if ((touchedMask & 1 << index) == 0 && ownPieces[index] != null && (scratch.current.flags & 1 << index) == 0) {
      Vertex vertex = ((Candidate) ownPieces[index].previous().value).restVertex;
      return vertex.conditions[hashKey.index].holds(occupancy, position.groupTable().groups[hashKey.index].blockers);
    }
    return true;
  }

  /**
   * Tests a move vertex's condition for the current hash index; a piece on a detour passes every
   * test.
   */
  private boolean isAllowed(int index, Vertex vertex) {
    if ((scratch.current.flags & 1 << index) == 0
        && !vertex.conditions[hashKey.index].holds(occupancy, position.groupTable().groups[hashKey.index].blockers)) {
      return false;
    }
    return true;
  }

  /**
   * Starts a detour for a free move that spent balance: re-anchors the slot at square with a fresh
   * move count, budget and anchor, marks the piece in scratch, recomputes the hash index and adds
   * the next entry's move vertex to the occupancy. The caller restores activeMask, hash index,
   * scratch and slot; the returned value is null.
   */
  private ResetBuffer detour(int index, int square, int cost, int budget, int anchorSquare) {
    slots[index].moveCount = 0;
    slots[index].square = square;
    slots[index].budget = budget;
    slots[index].anchorSquare = anchorSquare;
    scratch.current.flags |= 1 << index;
    // balance already includes the negative cost, so balance - cost is the value before the move.
    // When it drops from 2 or more to 1 or less, for example 3 with cost -2 leaving 1, every other
    // piece that has finished its plan and stands on its final square is taken out of play.
    if (balance <= 1 && balance - cost >= 2) {
      for (int other = 0; other <= 15; ++other) {
        if (other != index
            && ownPieces[other] == null
            && (other < 8 ? history.squareOf(side, other) : history.pawnSquareOf(side, other)) == ownCaptureIds[other]) {
          activeMask &= ~(1 << other);
        }
      }
    }
    ResetBuffer limits = null;
    if (pieceStats.reserves[side] > 0 || pieceStats.reserves[3] > 0) {
      limits = null;
    }
    hashKey.index = side == 0 ? hasher.indexOf(balance, partner.balance) : hasher.indexOf(partner.balance, balance);
    ListNode next;
    if ((next = nextNode(index)) != null) {
      occupancy.first.bits |= ((Candidate) next.value).moveVertex.occupied.first.bits;
      occupancy.second.bits |= ((Candidate) next.value).moveVertex.occupied.second.bits;
      occupancy.third.bits |= ((Candidate) next.value).moveVertex.occupied.third.bits;
      occupancy.fourth.bits |= ((Candidate) next.value).moveVertex.occupied.fourth.bits;
    }
    return limits;
  }

  // limits of 2147483547 and above are never exceeded by the balance
  private ListNode nextNode(int index) {
    // Finds the entry whose move vertex detour adds. For a touched piece: the cursor if its limit
    // reaches the sentinel, else its anchor. Otherwise: the first entry from the cursor whose
    // balanceLimit is at least balance plus offset; with balance 3 and offset 0, entries limited 1
    // and 2 are skipped and one limited 5 is returned.
    ListNode node;
    if ((node = ownPieces[index]) == null) {
      return null;
    }
    if ((touchedMask & 1 << index) != 0) {
      if (((Candidate) node.value).balanceLimit >= 2147483547) {
        return node;
      }
      return ((Candidate) node.value).anchor;
    }
    for (; balance + ownLimits.offsets[index] > ((Candidate) node.value).balanceLimit; node = node.next()) {
    }
    return node;
  }

  /**
   * Entry a move generator aims at: the cursor, or the cursor's anchor while the piece is on a
   * detour and the cursor's limit is below the sentinel; null when the plan is done.
   */
  private ListNode currentNode(int index) {
    ListNode node;
    if ((node = ownPieces[index]) == null) {
      return null;
    }
    if ((scratch.current.flags & 1 << index) != 0 && ((Candidate) node.value).balanceLimit < 2147483547) {
      return ((Candidate) node.value).anchor;
    }
    return node;
  }

  // occupants are encoded with the side in bit 9 and the piece index in the low five bits
  private boolean isPinned(int square, int kingSquare) {
    // Looks past square along the king's line; callers first check that square is on such a line
    // with nothing between. The first occupied square decides: an own piece means no pin, an
    // opposing one pins if its type is 2, 4 on a diagonal or 3 on an orthogonal line. An empty ray
    // means no pin.
    long ray = Rays.RAY_MASK[kingSquare][square];
    if (!history.isFree(ray)) {
      boolean diagonal = (Rays.DIAGONAL[kingSquare] & 1L << square) != 0L;
      int[] squares;
      int length = (squares = Rays.RAY_SQUARES[kingSquare][square]).length;
      for (int position = 0; position < length; ++position) {
        int behind = squares[position];
        if (!history.isFree(behind)) {
          int occupant = history.occupant(behind);
          int piece;
          if (side != (occupant & 0x200) >> 9 && (piece = occupant & 0x1f) >= 0) {
            int type;
            if ((type = opponentType(piece)) != 2 && (!diagonal || type != 4) && (diagonal || type != 3)) {
              return false;
            }
            return true;
          }
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Squares a piece on square may move to without exposing its king: all bits (-1L) unless it is
   * pinned, else the squares between it and the king plus those outward up to the pinner. Example:
   * a type-3 pinner two squares beyond the piece on a file gives the empty square between them,
   * the pinner's square and the squares toward the king.
   */
  private long pinMask(int square, int kingSquare) {
    if ((Rays.LINES[kingSquare] & 1L << square) != 0L && history.isFree(Lines.BETWEEN[kingSquare][square])) {
      long ray = Rays.RAY_MASK[kingSquare][square];
      if (!history.isFree(ray)) {
        boolean diagonal = (Rays.DIAGONAL[kingSquare] & 1L << square) != 0L;
        long passed = 0L;
        int[] squares;
        int length = (squares = Rays.RAY_SQUARES[kingSquare][square]).length;
        for (int position = 0; position < length; ++position) {
          int behind = squares[position];
          passed |= 1L << behind;
          if (!history.isFree(behind)) {
            int occupant = history.occupant(behind);
            // An own piece behind shields the line, so there is no pin.
            if (side == (occupant & 0x200) >> 9) {
              return -1L;
            }
            int piece;
            if ((piece = occupant & 0x1f) != -2) {
              int type;
              if ((type = opponentType(piece)) != 2 && (!diagonal || type != 4) && (diagonal || type != 3)) {
                return -1L;
              }
              return passed | Lines.BETWEEN[square][kingSquare];
            }
          }
        }
      }
      return -1L;
    }
    return -1L;
  }

  /**
   * Type used for an opposing piece in pin tests: the fixed type for indices below 8 and for pawns
   * not promoted, the promotion type for promoted pawns.
   */
  private int opponentType(int index) {
    if (index < 8) {
      return Pieces.TYPE[index];
    }
    if (history.isPromoted(opponentSide, index)) {
      return opponentTargets[index];
    }
    return Pieces.TYPE[index];
  }

  // returns the checking piece, -1 for none or Integer.MAX_VALUE for a double check
  private int checkingPiece(int index, int from, int to, int mode, boolean enPassant) {
    // Classifies the check this side's move, already applied to history, gives the opposing king:
    // the mover when it attacks the king from to, a piece whose line the vacated from opens, or
    // Integer.MAX_VALUE when both happen. Mode 0 uses the piece's own type, 3 its promotion type,
    // and 1 a promotion on to.
    int kingSquare = history.squareOf(opponentSide, 0);
    // Promotion: the new type checks along its line from to when the line is clear, or through the
    // reach table for type 5; a check uncovered through from is added.
    if (mode == 1) {
      assert index >= 8;
      int checker = -1;
      int type;
      if ((type = ownTargets[index]) == 2
              && ((Rays.ORTHOGONAL[kingSquare] & 1L << to) != 0L || (Rays.DIAGONAL[kingSquare] & 1L << to) != 0L)
              && (Lines.BETWEEN[to][kingSquare] == 0L || history.isFree(Lines.BETWEEN[to][kingSquare]))
          || type == 3
              && (Rays.ORTHOGONAL[kingSquare] & 1L << to) != 0L
              && (Lines.BETWEEN[to][kingSquare] == 0L || history.isFree(Lines.BETWEEN[to][kingSquare]))
          || type == 4
              && (Rays.DIAGONAL[kingSquare] & 1L << to) != 0L
              && (Lines.BETWEEN[to][kingSquare] == 0L || history.isFree(Lines.BETWEEN[to][kingSquare]))
          || type == 5 && Attacks.REACH[kingSquare][0][5][to]) {
        checker = index;
      }
      int discovered;
      // The vacated square matters only if it lies on a line from the king with nothing between;
      // adjacent squares have an empty between mask, which is tested explicitly first.
      if ((Rays.ORTHOGONAL[kingSquare] & 1L << from) == 0L && (Rays.DIAGONAL[kingSquare] & 1L << from) == 0L
          || Lines.BETWEEN[from][kingSquare] != 0L && !history.isFree(Lines.BETWEEN[from][kingSquare])
          || (discovered = discoveredChecker(from, to, kingSquare)) == -1) {
        return checker;
      }
      if (checker != -1) {
        return Integer.MAX_VALUE;
      }
      return discovered;
    }
    int type = mode == 0 ? Pieces.TYPE[index] : ownTargets[index];
    switch (type) {
      // Type 1 gives no direct check in this method; only a discovered one is sought.
      case 1:
        if ((Rays.ORTHOGONAL[kingSquare] & 1L << from) == 0L && (Rays.DIAGONAL[kingSquare] & 1L << from) == 0L
            || !history.isFree(Lines.BETWEEN[from][kingSquare])) {
          return -1;
        }
        return discoveredChecker(from, to, kingSquare);
      // Type 2 checks along both line kinds from to; this branch returns without seeking a
      // discovered check.
      case 2:
        if ((Rays.ORTHOGONAL[kingSquare] & 1L << to) == 0L && (Rays.DIAGONAL[kingSquare] & 1L << to) == 0L
            || Lines.BETWEEN[to][kingSquare] != 0L && !history.isFree(Lines.BETWEEN[to][kingSquare])) {
          return -1;
        }
        return index;
      // Type 3 checks along orthogonal lines; a discovered check is sought only when from lies on
      // one of the king's diagonals.
      case 3: {
        int checker = -1;
        if ((Rays.ORTHOGONAL[kingSquare] & 1L << to) != 0L
            && (Lines.BETWEEN[to][kingSquare] == 0L || history.isFree(Lines.BETWEEN[to][kingSquare]))) {
          checker = index;
        }
        int discovered;
        if ((Rays.DIAGONAL[kingSquare] & 1L << from) != 0L
            && (Lines.BETWEEN[from][kingSquare] == 0L || history.isFree(Lines.BETWEEN[from][kingSquare]))
            && (discovered = discoveredChecker(from, to, kingSquare)) != -1) {
          if (checker != -1) {
            return Integer.MAX_VALUE;
          }
          return discovered;
        }
        return checker;
      }
      // Type 4 checks along diagonals; a discovered check is sought only when from lies on one of
      // the king's orthogonal lines.
      case 4: {
        int checker = -1;
        if ((Rays.DIAGONAL[kingSquare] & 1L << to) != 0L
            && (Lines.BETWEEN[to][kingSquare] == 0L || history.isFree(Lines.BETWEEN[to][kingSquare]))) {
          checker = index;
        }
        int discovered;
        if ((Rays.ORTHOGONAL[kingSquare] & 1L << from) != 0L
            && (Lines.BETWEEN[from][kingSquare] == 0L || history.isFree(Lines.BETWEEN[from][kingSquare]))
            && (discovered = discoveredChecker(from, to, kingSquare)) != -1) {
          if (checker != -1) {
            return Integer.MAX_VALUE;
          }
          return discovered;
        }
        return checker;
      }
      // Type 5 checks through the reach table with side 0 for either colour, then the general
      // discovered test follows.
      case 5: {
        int checker = -1;
        if (Attacks.REACH[kingSquare][0][5][to]) {
          checker = index;
        }
        int discovered;
        if ((Rays.ORTHOGONAL[kingSquare] & 1L << from) == 0L && (Rays.DIAGONAL[kingSquare] & 1L << from) == 0L
            || Lines.BETWEEN[from][kingSquare] != 0L && !history.isFree(Lines.BETWEEN[from][kingSquare])
            || (discovered = discoveredChecker(from, to, kingSquare)) == -1) {
          return checker;
        }
        if (checker != -1) {
          return Integer.MAX_VALUE;
        }
        return discovered;
      }
      // Pawns check through the reach table indexed by side, since pawn attacks depend on
      // direction.
      default: {
        int checker = -1;
        if (Attacks.REACH[kingSquare][side][6][to]) {
          checker = index;
        }
        int discovered;
        if ((Rays.ORTHOGONAL[kingSquare] & 1L << from) == 0L && (Rays.DIAGONAL[kingSquare] & 1L << from) == 0L
            || Lines.BETWEEN[from][kingSquare] != 0L && !history.isFree(Lines.BETWEEN[from][kingSquare])
            || (discovered = discoveredChecker(from, to, kingSquare)) == -1) {
          if (enPassant) {
            // the captured pawn's square may open a line as well
            int passed = to - SideGeometry.FORWARD[side];
            // Example: with a FORWARD of 8 and the capture landing on 43, the captured pawn stood
            // on 35.
            int behind;
            if (((Rays.ORTHOGONAL[kingSquare] & 1L << passed) != 0L || (Rays.DIAGONAL[kingSquare] & 1L << passed) != 0L)
                && (Lines.BETWEEN[passed][kingSquare] == 0L || history.isFree(Lines.BETWEEN[passed][kingSquare]))
                && (behind = discoveredChecker(passed, to, kingSquare)) != -1) {
              if (checker != -1) {
                return Integer.MAX_VALUE;
              }
              return behind;
            }
          }
          return checker;
        }
        if (checker != -1) {
          return Integer.MAX_VALUE;
        }
        return discovered;
      }
    }
  }

  /**
   * Whether moving from to uncovers a line check on the opposing king, using the same line and
   * between tests as checkingPiece; the move must already be applied to history.
   */
  private boolean discoversCheck(int from, int to) {
    int kingSquare = history.squareOf(opponentSide, 0);
    if ((Rays.ORTHOGONAL[kingSquare] & 1L << from) == 0L && (Rays.DIAGONAL[kingSquare] & 1L << from) == 0L
        || Lines.BETWEEN[from][kingSquare] != 0L && !history.isFree(Lines.BETWEEN[from][kingSquare])) {
      return false;
    }
    if (discoveredChecker(from, to, kingSquare) != -1) {
      return true;
    }
    return false;
  }

  /**
   * Walks outward from the king past from and stops at the first occupied square. It returns that
   * piece's index when it is this side's and attacks along that kind of line: index 1 on any line,
   * 4 or 5 on diagonals, 2 or 3 on orthogonals, or a promoted pawn whose promotion type 2, 3 or 4
   * fits. Otherwise -1.
   */
  private int discoveredChecker(int from, int to, int kingSquare) {
    boolean diagonal = (Rays.DIAGONAL[kingSquare] & 1L << from) != 0L;
    int[] squares;
    int length = (squares = Rays.OUTWARD_SQUARES[kingSquare][from]).length;
    int position = 0;
    while (position < length) {
      int square = squares[position];
      if (history.isFree(square)) {
        position++;
        continue;
      }
      // A mover that landed on the same line still blocks it, so no check is uncovered.
      if (square != to) {
        int occupant = history.occupant(square);
        if (side == (occupant & 0x200) >> 9) {
          int piece;
          if ((piece = occupant & 0x1f) == 1
              || diagonal && (piece == 4 || piece == 5)
              || !diagonal && (piece == 2 || piece == 3)) {
            return piece;
          }
          if (piece >= 8
              && ownTargets[piece] >= 2
              && ownTargets[piece] <= 4
              && history.isPromoted(side, piece)
              && (ownTargets[piece] == 2 || diagonal == (ownTargets[piece] == 4))) {
            return piece;
          }
        }
      }
      break;
    }
    return -1;
  }

  /**
   * Builds a new path from the whole log and both promotion-type tables, stores it in history and
   * reports it.
   */
  private void recordSolution() {
    PathGraph path = PathGraph.create(log, sideValues);
    history.record(path);
    report(path);
  }

  /**
   * Extends the last path history recorded with the current log, then stores and reports it like
   * recordSolution.
   */
  private void extendSolution() {
    PathGraph previous = history.lastPath();
    PathGraph path = PathGraph.extend(log, previous, sideValues);
    history.record(path);
    report(path);
  }

  private void report(PathGraph path) {
    // A false result ends the search: setting sharedState.stopped makes every pending searchMoves
    // call, on both sides, return at once.
    if (!stopCondition.test(path.result())) {
      sharedState.stopped = true;
    }
  }

  @Override
  public String toString() {
    // Debug text: the history's text, a newline, then the move log.
    return history.toString() + "\n" + log.toString();
  }
}
