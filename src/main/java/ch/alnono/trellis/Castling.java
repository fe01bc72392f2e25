package ch.alnono.trellis;

import ch.alnono.checkprotection.CageCounts;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.graph.Spp;

/**
 * Detects the two castling patterns of the start setup and dispatches the moves for both sides.
 */
public final class Castling
{
   private final Position state;
   private final MoveSearcher helper;
   private final int flags;

   public Castling(Position state, FrameStack frames)
   {
      this.state = state;
      ch.alnono.commons.chess.Position setup = this.state.context.context.board;
      int castles = 0;
      // The first pattern needs a piece on one of its four squares, 4-pieces on squares 16 and 47
      // with opposite colours, and one of its two square pairs fully empty.
      if ((this.state.context.occupied & 0x40004002000200L) != 0L
         && setup.colors[16] == 1
         && setup.colors[47] == 0
         && setup.pieces[16] == 4
         && setup.pieces[47] == 4
         && ((this.state.context.occupied & 0x40000002000000L) == 0L
         || (this.state.context.occupied & 0x4000000200L) == 0L))
         castles = KING_MIDDLE;
      // The second pattern mirrors the first on squares 23 and 40; both bits may be set, and the
      // first one is tried first.
      if ((this.state.context.occupied & 0x2000240004000L) != 0L
         && setup.colors[23] == 0
         && setup.colors[40] == 1
         && setup.pieces[23] == 4
         && setup.pieces[40] == 4
         && ((this.state.context.occupied & 0x2000040000000L) == 0L
         || (this.state.context.occupied & 0x200004000L) == 0L))
         castles |= KING_RIGHT;
      flags = castles;
      helper = new MoveSearcher(state, frames);
   }

   /**
    * Attempts the first pattern, then the second one.
    * @return True if moves were dispatched
    */
   public final boolean apply()
   {
      if (flags != 0)
      {
         if ((flags & KING_MIDDLE) != 0)
         {
            final Line a = state.slots[0][4];
            final Line b = state.slots[1][5];
            // Both lines must end on the pattern's king squares and have no high end.
            if (((Spp) a.getSecond().value).gIndex == 47 && a.getHigh() == -1
               && ((Spp) b.getSecond().value).gIndex == 16 && b.getHigh() == -1)
            {
               // passing holds when either square pair is fully occupied; only then may a mode-3
               // line qualify through moveRook.
               final boolean passing = (state.context.occupied & 0x40000002000000L) == 18014398543036416L
                  || (state.context.occupied & 0x4000000200L) == 274877907456L;
               boolean a2 = a.depth == 2 || passing && moveRook(a, 22527086859127296L);
               boolean b2 = b.depth == 2 || passing && moveRook(b, 22527086859127296L);
               if (a2 && b2)
               {
                  swapKingRook(4, 5, passing);
                  return true;
               }
            }
         }
         if ((flags & KING_RIGHT) != 0)
         {
            final Line a = state.slots[0][5];
            final Line b = state.slots[1][4];
            if (((Spp) a.getSecond().value).gIndex == 23
               && a.getHigh() == -1
               && ((Spp) b.getSecond().value).gIndex == 40
               && b.getHigh() == -1)
            {
               final boolean passing = (state.context.occupied & 0x2000040000000L) == 562951027163136L
                  || (state.context.occupied & 0x200004000L) == 8589950976L;
               boolean a2 = a.depth == 2
                  || passing && moveRook(a, 2832489123434496L);
               boolean b2 = b.depth == 2
                  || passing && moveRook(b, 2832489123434496L);
               if (a2 && b2)
               {
                  swapKingRook(5, 4, passing);
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Checks whether the line's graph ends on a square of the given set.
    * @param a Line to check
    * @param s Bit set of allowed squares
    * @return True if the line qualifies
    */
   private boolean moveRook(Line a, long s)
   {
      Cell c;
      // A mode-3 line qualifies when neither of its first two chains has flags 0x27 and its graph
      // holds exactly two chain vertices, the second ending in the given set.
      if (a.depth == 3
         && (((Spp) a.getFirst().value).chain.history.flags & 0x27) == 0
         && (((Spp) a.getFirst().getNext().value).chain == null
         || (((Spp) a.getFirst().getNext().value).chain.history.flags & 0x27) == 0)
         && (c = state.state.root.get(((Spp) a.getFirst().value).level, a.getLow())).getChain().getNext().getNext()
         == c.getTail())
      {
         if ((s & 1L << ((PssState) c.getChain().getNext().value).sequence) != 0L)
            return true;
         return false;
      }
      return false;
   }

   /**
    * Dispatches the moves of both sides, each inside its own request.
    * @param js Slot of side 0
    * @param sj Slot of side 1
    * @param passing Whether the pattern's squares are all occupied
    */
   private void swapKingRook(int js, int sj, boolean passing)
   {
      final Cell j = state.state.root.get(0, js);
      final Cell c = state.state.root.get(1, sj);
      // A graph counts as moved when the vertex after its chain head is not its links head.
      final boolean b = j.getChain().getNext() != j.getTail();
      final boolean h = c.getChain().getNext() != c.getTail();
      final int ay = state.slots[1][sj].depth == 2 ? 1 : 0;
      final CageCounts first = helper.newRequest();
      // The context is reset between the two requests so the second side starts from an empty
      // frame.
      helper.getContext().reset();
      if (state.slots[0][js].depth == 2)
         relocateRook(j, passing, b);
      else helper.playCapture(0, ((PssState) j.getChain().value).history, ((PssState) j.getChain().getNext().value).history, 1);
      helper.dispatch(first);
      helper.getContext().reset();
      final CageCounts second = helper.newRequest();
      if (ay != 0) relocateRook(c, passing, h);
      else
         helper.playCapture(1, ((PssState) c.getChain().value).history,
            ((PssState) c.getChain().getNext().value).history, 1);
      helper.dispatch(second);
   }

   /**
    * Dispatches the graph's move when it has more than one link, otherwise reserves its first node.
    * @param b Graph to move
    * @param passing Whether the reservation gets weight 2 instead of 1
    * @param moved Whether the graph has more than one link
    */
   private void relocateRook(Cell b, boolean passing, boolean moved)
   {
      final int h = b.getSide();
      if (moved)
      {
         helper.playCapture(h, ((PssState) b.getChain().value).history, ((PssState) b.getChain().getNext().value).history, 3);
         return;
      }
      // Without a move only the first node is reserved, with weight 2 when passing.
      final int weight = passing ? 2 : 1;
      helper.getContext().nextChangeRecord().setRemove(((PssState) b.getChain().value).history, h, weight);
   }

   /**
    * Bits of {@link #flags}: the first and the second castling pattern.
    */
   private static final int KING_MIDDLE = 1, KING_RIGHT = 2;
}
