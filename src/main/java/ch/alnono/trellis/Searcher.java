package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.search.graph.Spp;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.bitboard.Between;
import ch.alnono.commons.lists.Link;
import ch.alnono.pss.state.PssState;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.pss.state.Cell;

/**
 * Looks for pin and move-extension patterns in the slot lines of a position and records the
 * chosen reservation in the search frame.
 */
public final class Searcher
{
   /**
    * Order in which the slots of a side are visited.
    */
   private static final int[] ORDER = new int[] { 2, 1, 3 };

   private final Position board;
   private final Frame context;
   private final ConflictMasks ordering;

   /**
    * @param board Position whose slots are searched
    * @param context Search frame that receives the reservations
    * @param ordering Masks that are filled before the castling search
    */
   public Searcher(Position board, Frame context, ConflictMasks ordering)
   {
      this.board = board;
      this.context = context;
      this.ordering = ordering;
   }

   /**
    * Searches both sides for a pin pattern and then for a move extension.
    * @return -2 if a reservation was made, -1 if one was found but could not be afforded, zero otherwise
    */
   public final int findMove()
   {
      for (int side = 0; side <= 1; ++side)
      {
         // Slots are tried in the order 2, 1, 3; the first slot that yields a nonzero result ends
         // the whole search.
         for (int i = 0; i <= 2; ++i)
         {
            int slot = ORDER[i];
            Line pinLine;
            // A pin is only looked for where the node's piece on side A matches this side's entry
            // in Geometry.offset07.
            for (Link second = (pinLine = board.slots[side][slot]).getFirst(); second != null; second = second.getNext())
            {
               if (BoardTables.sideAPieces[((Spp) second.value).gIndex] == Geometry.offset07[side])
               {
                  int level = ((Spp) second.value).level;
                  int piece = BoardTables.sideBPieces[((Spp) second.value).gIndex];
                  int home = Encoding.homeSlot[piece];
                  int result;
                  pin:
                  {
                     Link next;
                     Line besideRange;
                     // The pattern needs a following node with hIndex from 8 up that carries the
                     // same B piece, a first node with exactly one spp, and a home line on the
                     // node's level whose first and second nodes differ.
                     if ((next = second.getNext()) != null && ((Spp) next.value).hIndex >= 8
                        && BoardTables.sideBPieces[((Spp) next.value).gIndex] == piece
                        && ((Spp) second.value).sppCount == 1
                        && (besideRange = board.slots[level][home]).getFirst() != besideRange.getSecond())
                     {
                        int topFlag = ((Spp) besideRange.getSecond().value).gIndex;
                        // topFlag starts at the home line's second node and moves to the first
                        // later node that either has an hIndex (the node before it is taken) or is
                        // of kind 2.
                        for (Link bb = besideRange.getFirst().getNext(); bb != null; bb = bb.getNext())
                        {
                           if (((Spp) bb.value).hIndex >= 0)
                           {
                              topFlag = ((Spp) bb.getAfter().value).gIndex;
                              break;
                           }
                           if (((Spp) bb.value).kind == 2)
                           {
                              topFlag = ((Spp) bb.value).gIndex;
                              break;
                           }
                        }
                        int g2 = ((Spp) next.value).gIndex;
                        int g3 = Indexes.opposite[level];
                        // Level 0 needs topFlag above g2 and level 1 needs it below, so the
                        // comparison flips with the level.
                        if (topFlag > g2 && level == 0 || topFlag < g2 && level == 1)
                        {
                           if (((Spp) next.value).hIndex == home)
                           {
                              // The opposite level's line at home must start at home with a graph
                              // of status zero; the home line must also lack a high end, start
                              // elsewhere, or end on a piece matching the opposite side.
                              if (board.slots[g3][((Spp) next.value).hIndex].getLow() == home
                                 && board.state.root.get(g3, home).count() == 0
                                 && (besideRange.getHigh() < 0
                                 || besideRange.getLow() != home
                                 || BoardTables.sideAPieces[topFlag] == Geometry.offset16[g3]))
                              {
                                 boolean blocked = false;
                                 // Any node with an hIndex before the first piece of the opposite
                                 // side blocks the pin.
                                 for (Link cur = besideRange.getFirst(); cur != null; cur = cur.getNext())
                                 {
                                    if (((Spp) cur.value).hIndex >= 0)
                                    {
                                       blocked = true;
                                       break;
                                    }
                                    if (BoardTables.sideAPieces[((Spp) cur.value).gIndex] == Geometry.offset16[g3]) break;
                                 }
                                 if (!blocked)
                                    result = checkPin(level, pinLine, second, scoreNode(second, piece));
                                 else
                                    result = 0;
                              }
                              else
                                 result = 0;
                           }
                           else
                           {
                              Line flagRange;
                              // The home line must have no high end, start at home, and end on the
                              // same B piece, and the opposite line at the next node's slot must
                              // start at that slot.
                              if (besideRange.getHigh() < 0
                                 && besideRange.getLow() == home
                                 && BoardTables.sideBPieces[((Spp) besideRange.getSecond().value).gIndex] == piece
                                 && board.state.root.get(level, home).count() == 0
                                 && (flagRange = board.slots[g3][((Spp) next.value).hIndex]).getLow() == ((Spp) next.value).hIndex)
                              {
                                 // The pin holds only when topFlag is reached walking back from
                                 // the second node before any node with an hIndex.
                                 for (Link cur = flagRange.getSecond(); cur != null; cur = cur.getAfter())
                                 {
                                    if (((Spp) cur.value).gIndex == topFlag)
                                    {
                                       result = checkPin(level, pinLine, second, scoreNode(second, piece));
                                       break pin;
                                    }
                                    if (((Spp) cur.value).hIndex >= 0) break;
                                 }
                                 result = 0;
                              }
                              else
                                 result = 0;
                           }
                        }
                        else
                           result = 0;
                     }
                     else
                        result = 0;
                  }
                  // Zero means no pattern; -1 and -2 both end the search so no later pattern is
                  // tried.
                  if (result != 0)
                     return result;
               }
            }
         }
         // Move extension
         int out = 8;
         int found;
         extension:
         while (true)
         {
            // Move extensions are only looked for in slots 8 to 15.
            if (out > 15)
            {
               found = 0;
               break;
            }
            Line transferBy;
            // A slot qualifies when its graph has status zero, it has a high end, and it starts at
            // its own slot.
            if (board.state.root.get(side, out).count() == 0
               && (transferBy = board.slots[side][out]).getHigh() != -1
               && transferBy.getLow() == out)
            {
               int opponent = Indexes.indexOf(side);
               Cell intersections = board.state.root.get(opponent, transferBy.getHigh());
               final int p = ((Spp) transferBy.getFirst().value).gIndex;
               final int q = ((Spp) transferBy.getSecond().value).gIndex;
               // r covers both end squares of the slot's line and every square between them; for p
               // = 0 and q = 3 that is bits 0 to 3.
               long r = 1L << p | Between.masks[p][q] | 1L << q;
               // Only opponent graphs with index -1 are considered.
               if (intersections.getHint() == -1)
               {
                  long graphicSquare = 0L;
                  final int eff = ((PssState) intersections.getTail().value).sequence;
                  // When the first vertex already targets this slot, only its own square is
                  // marked; otherwise the span back to the first vertex that targets the slot is
                  // marked, and the walk stops at any other target.
                  if (((PssState) intersections.getTail().value).vMt == out) graphicSquare = 1L << eff;
                  else if (intersections.index() >= 8 && intersections.getRuleIndex() == intersections.index()
                     && (r & 1L << eff) != 0L)
                  {
                     for (Link coord = intersections.getTail(); coord != null; coord = coord.getAfter())
                     {
                        if (((PssState) coord.value).vMt == out)
                        {
                           graphicSquare = 1L << ((PssState) coord.value).sequence
                              | Between.masks[((PssState) coord.value).sequence][eff] | 1L << eff;
                           break;
                        }
                        if (((PssState) coord.value).vMt != -1) break;
                     }
                  }
                  if (graphicSquare != 0L)
                  {
                     for (int gr = 0; gr <= 1; ++gr)
                        for (int s = Math.max(8, out - 2); s <= Math.min(15, out + 2); ++s)
                           if ((gr != side || s != out) && (gr != opponent || s != intersections.index()))
                           {
                              Cell other;
                              Link path = (other = board.state.root.get(gr, s)).getChain().getNext();
                              // The square of the other graph's first vertex is removed from r
                              // before the path is walked.
                              long er = r & ~(1L << ((PssState) other.getChain().value).sequence);
                              for (; path != null; path = path.getNext())
                              {
                                 long left;
                                 // Each path step takes out the squares between consecutive
                                 // vertices; once nothing of r is left the opponent's move is
                                 // reserved.
                                 if ((left = er
                                    & ~Between.masks[((PssState) path.value).sequence][((PssState) path.getAfter().value).sequence])
                                    == 0L)
                                 {
                                    found = reserveSquareFor(intersections);
                                    break extension;
                                 }
                                 // The walk stops at a kind-2 vertex, or at a targeted vertex once
                                 // q has been covered.
                                 if (((PssState) path.value).sign == 2
                                    || (left & 1L << q) == 0L && ((PssState) path.value).vMt != -1)
                                    break;
                                 er = left & ~(1L << ((PssState) path.value).sequence);
                                 // Reaching the end of the path with graphicSquare uncovered and
                                 // an index of -1 also triggers the reservation.
                                 if (path.getNext() == null && (er & graphicSquare) == 0L && other.getHint() == -1)
                                 {
                                    found = reserveSquareFor(intersections);
                                    break extension;
                                 }
                              }
                           }
                  }
               }
            }
            out++;
         }
         if (found != 0)
            return found;
      }
      return 0;
   }

   /**
    * Reserves the move of the given graph unless its length and side coincide from slot 8 on.
    * @param it Graph of the opponent
    * @return -2 if the move was reserved, -1 otherwise
    */
   private int reserveSquareFor(Cell it)
   {
      // This is the same length-equals-side test, from 8 on, that admits the multi-vertex span in
      // findMove.
      if (it.index() >= 8
         && it.getRuleIndex() == it.index())
         return -1;
      return reserveMove(it.side(), it.index());
   }

   /**
    * Weight of a node.
    * @param coord Node of a slot line
    * @param outlyingKnight Piece class of the node
    * @return 1 or 2, or the weight from {@link Patterns#weigh} for piece class 3
    */
   private int scoreNode(Link coord, int outlyingKnight)
   {
      final int ofs = ((Spp) coord.value).fIndex;
      // Weight is 1 with zero iffMax, 2 when fIndex is not 1, otherwise the Patterns weight for
      // piece class 3 and 1 for any other.
      return ((Spp) coord.value).iffMax == 0 ? 1
         : ofs != 1 ? 2
         : outlyingKnight == 3 ? MaskTable.classify(board, coord.getNext()) : 1;
   }

   /**
    * Reserves the first chained node at or before the given one and, when that node directly
    * follows the line's last node on a line without a high end, also pushes the line's first node.
    * @param g Side
    * @param highChain Line holding the node
    * @param node Node of the line
    * @param nodeWeight Result of {@link #scoreNode(Link, int)} for the node
    * @return -2 if the reservation was made, -1 if the side cannot afford it
    */
   private int checkPin(int g, Line highChain, Link node, int nodeWeight)
   {
      // When the node sits just before the line's second node and the line has no high end, two
      // more points are needed for the extra push.
      boolean adjacent = node.getNext() == highChain.getSecond() && highChain.getHigh() < 0;
      int needed = adjacent ? nodeWeight + 2 : nodeWeight;
      // Counts are checked before anything is recorded, so an unaffordable pin leaves the frame
      // unchanged.
      if (board.counts[g] < needed) return -1;
      // Walk back to the first node that carries a chain
      Link tr = node;
      while (((Spp) tr.value).chain == null) tr = tr.getAfter();
      ChangeRecord reg = context.requests.nextChangeRecord();
      reg.setRemove(((Spp) tr.value).chain.history, g, nodeWeight);
      if (adjacent)
      {
         context.requests.newChange().set(g, ((Spp) highChain.getFirst().value).fIndex, false, 2);
      }
      return -2;
   }

   /**
    * Searches both sides for a castling pattern.
    * @return -2 if a reservation was made, -1 if one was found but could not be afforded, zero otherwise
    */
   public final int findCastleMove()
   {
      for (int side = 0; side <= 1; ++side)
      {
         for (int out = 8; out <= 15; ++out)
         {
            final Line highChain;
            int g;
            int a;
            // Only slots whose low end is above 15 and of kind 2 or 3, with no high end, are
            // castling candidates.
            if ((g = (highChain = board.slots[side][out]).getLow()) > 15
               && ((a = Encoding.kinds[g]) == 3 || a == 2)
               && highChain.getHigh() < 0)
            {
               final Spp e = (Spp) highChain.getSecond().getAfter().value;
               final int f = ((Spp) highChain.getSecond().value).gIndex;
               // The link before the second node must be of kind 2, have a chain with status 1, and
               // carry the same B piece as the second node.
               if (e.kind != 2 || e.chain.history.lastMove != 1
               || BoardTables.sideBPieces[e.gIndex] != BoardTables.sideBPieces[f])
                  continue;
               final int h = e.gIndex;
               long g2 = BetweenMasks.betweenMasks[h][f];
               // The pair mask of the two squares must meet the setup's attack set 6 of this side
               // before other lines are searched.
               if ((g2 & board.context.context.board.bitboardsByPiece[side][6]) != 0L)
                  for (int i = 8; i <= 15; ++i)
                     if (i != out)
                     {
                        Line other;
                        int last = ((Spp) (other = board.slots[side][i]).getSecond().value).gIndex;
                        // Another line qualifies when it has no high end and its last square lies
                        // in the pair mask; f must be met before any node with an hIndex.
                        if (other.getHigh() < 0 && (g2 & 1L << last) != 0L)
                           for (Link s = other.getSecond(); s != null; s = s.getAfter())
                           {
                              if (((Spp) s.value).gIndex == f) return checkPinFor(side, a, e, f, s);
                              if (((Spp) s.value).hIndex >= 0) break;
                           }
                     }
               // The masks are filled only here, right before they are read.
               ordering.fillMasks(side);
               int piece = BoardTables.sideBPieces[h];
               if ((ordering.deferredMasks[side] & 1 << piece) != 0)
               {
                  int home = Encoding.homeSlot[piece];
                  int opponent = Indexes.opposite[side];
                  Line rival;
                  // The opponent's home line must end at out, start at home, and have a graph of
                  // status zero.
                  if ((rival = board.slots[opponent][home]).getHigh() != out
                     || rival.getLow() != home
                     || board.state.root.get(opponent, home).count() != 0)
                     continue;
                  Link eclos = highChain.getSecond().getAfter();
                  boolean reached = false;
                  for (; eclos != null; eclos = eclos.getAfter())
                  {
                     if (((Spp) eclos.value).hIndex == home)
                     {
                        reached = true;
                        break;
                     }
                     else if (((Spp) eclos.value).hIndex >= 0) break;
                  }
                  if (!reached) continue;
                  for (int r = 8; r <= 15; ++r)
                  {
                     Line other;
                     if (r != out && (other = board.slots[side][r]).getLow() != r
                        && Encoding.targets[side][other.getLow()] == h)
                     {
                        // Skip to the first node of kind 2
                        for (eclos = other.getSecond(); ((Spp) eclos.value).kind != 2; eclos = eclos.getAfter());
                        for (; eclos != null; eclos = eclos.getAfter())
                        {
                           if (((Spp) eclos.value).gIndex == f)
                              return checkPinFor(side, a, e, f, eclos);
                           else if (((Spp) eclos.value).hIndex >= 0) break;
                        }
                        // When the walk runs out without meeting a node with an hIndex, the pin is
                        // taken from the line's first node.
                        if (eclos == null)
                           return checkPinFor(side, a, e, f, other.getFirst());
                     }
                  }
               }
            }
         }
      }
      return 0;
   }

   /**
    * Chooses the weight of the castling reservation and reserves the link.
    * @param g Side
    * @param kind Kind of the slot's low end
    * @param link Spp to reserve
    * @param h Square index of the defended node
    * @param node Node where the search stopped
    * @return -2 if the reservation was made, -1 if the side cannot afford it
    */
   private int checkPinFor(int g, int kind, Spp link, int h, Link node)
   {
      int castleType = 0;
      // A node on the piece's home slot with no later node having an hIndex counts as castle type
      // 1.
      if (((Spp) node.value).fIndex == Encoding.homeSlot[BoardTables.sideBPieces[h]])
      {
         castleType = 1;
         for (Link coord = node; coord != null; coord = coord.getAfter())
            if (((Spp) coord.value).hIndex >= 0)
            {
               castleType = 0;
               break;
            }
      }
      if (castleType == 0)
      {
         int targetSq = BoardTables.offset70[Geometry.offset16[g]][BoardTables.sideBPieces[h]];
         // An empty target square, or a blocking node more than one square from it, gives weight
         // 1.
         if ((board.context.occupied & 1L << targetSq) == 0L)
            return reserveSquare(g, link, 1);
         Link bb = node;
         while (bb != null)
         {
            if (((Spp) bb.value).hIndex >= 0)
            {
               if (Math.abs(((Spp) bb.value).gIndex - targetSq) > 1)
                  return reserveSquare(g, link, 1);
               break;
            }
            bb = bb.getAfter();
         }
      }
      // Kind 2 gets weight 2 only with the whole zone occupied; other kinds always get 2.
      if (kind == 2)
      {
         // Full weight only when the whole zone is occupied
         final boolean aa = (MaskTable.masks[g][h] & board.context.occupied)
            == MaskTable.masks[g][h];
         return
            reserveSquare(g, link, aa ? 2 : 1);
      }
      return reserveSquare(g, link, 2);
   }

   /**
    * Reserves the chain of a link.
    * @param g Side
    * @param link Spp whose chain is reserved
    * @param weight Cost of the reservation
    * @return -2 if the reservation was made, -1 if the side cannot afford it
    */
   private int reserveSquare(int g, Spp link, int weight)
   {
      // Weight is checked against the side's count before a reserve is created.
      if (board.counts[g] < weight) return -1;
      final ChangeRecord reg = context.requests.nextChangeRecord();
      reg.setRemove(link.chain.history, g, weight);
      return -2;
   }

   /**
    * Pushes a move onto the frame's stack.
    * @param side Side
    * @param slot Slot of the move
    * @return -2 if the move was pushed, -1 if the side cannot afford it
    */
   private int reserveMove(int side, int slot)
   {
      if (board.counts[side] < 2) return -1;
      context.requests.newChange().set(side, slot, false, 2);
      return -2;
   }
}
