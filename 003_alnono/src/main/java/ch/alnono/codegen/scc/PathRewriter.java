/*
 * Searches the graph of input.moves[0] and input.moves[1] for cycles and applies at most one state
 * change per call. applyFixes counts, in each cycle, the edges whose mask shares no bit with the
 * mask derived from input.counts. Exactly one such edge leads to guard checks on its endpoints;
 * more than one leads to doABLogic only for five-edge cycles where either count is at most 1. The
 * first nonzero result returns at once: -2 after a bit set was changed, -1 when a check rejects
 * without changing state, 0 when no cycle yields anything.
 */
package ch.alnono.codegen.scc;

import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves.PieceMovements;
import ch.alnono.commons.tables.LengthTables;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.OutEdge;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.search.Position;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.util.List;

public final class PathRewriter
{
   private final Position input;
   private final CycleFinder finder;
   
   public PathRewriter(Position input)
   {
      this.input = input;
      // The finder keeps references to both move graphs and rebuilds its Graph on each findCycles,
      // so later calls see their current contents.
      this.finder = new CycleFinder(input.moves[0], input.moves[1]);
   }
   
   public final int applyFixes()
   {
      int presentMask = AttackLookup.maskFor(input.counts[0], input.counts[1]);
      List<List<OutEdge>> cycles = finder.findCycles();
      MAIN_LOOP:
      for (List<OutEdge> cycle : cycles)
      {
         // find the single edge sharing no bit with the present mask
         OutEdge otherEdge = null;
         for (OutEdge x : cycle)
         {
            // An edge qualifies when its mask and presentMask share no bit, e.g. mask 0b100
            // against presentMask 0b011.
            if ((x.mask & presentMask) == 0)
               if (otherEdge == null)
                  otherEdge = x;
               else
               {
                  // a second such edge: only the five edge pattern is handled
                  if (cycle.size() == 5 && (input.counts[0] <= 1 || input.counts[1] <= 1))
                  {
                     int ab = doABLogic(cycle);
                     // A zero result falls through to the next cycle, so the single-edge rewrite
                     // below is never tried on this cycle.
                     if (ab != 0)
                        return ab;
                  }
                  continue MAIN_LOOP; // skip to next cycle
               }
         }
         // Null means every edge shares a bit with presentMask, and the cycle is passed over.
         if (otherEdge != null)
         {
            Vertex out = otherEdge.outVertex;
            Vertex owner = otherEdge.owner;
            SppNode onode = out.node;
            SppNode inode = owner.node;
            int b_type = onode.typeIndex;
            int b_src = onode.level;
            int p_seq = inode.level;
            int s_pos = inode.typeIndex;
            // The loop runs at most once and acts as a block of guards: each break drops this
            // cycle and moves to the next, and only the returns leave the method.
            while (true)
            {
               // arrival moves are never used
               if (owner.arrival)
                  break;
               if (out.arrival)
                  break;
               
               if ((onode.flags & 2) != 0 || onode.cookingState == null)
                  break;
               
               if (owner.predecessor.index != -1)
                  break;

               // Continues only when the source typeIndex is at least 8 or the count for the
               // source level is below 2.
               if (!(s_pos >= 8 || input.counts[p_seq] < 2))
                  break;

               RouteNode route = input.squares[b_src][b_type];
               int rte_ver = route.routeType();

               if ((out.predecessor == null || out.predecessor.index == -1) && (rte_ver == 24 || rte_ver == 25 || rte_ver == 30 || rte_ver == 31))
                  break;

               // pick the length table by promotion
               int lengtB = (onode.promotion == 2 || onode.promotion == 3) ?
                  LengthTables.promotedLengths[route.routeType()] :
                  LengthTables.lengths[route.routeType()];

               AttackPosition old = input.generators[b_src].positions[lengtB];
               
               boolean isBlock = (out.next.next == null && route.blockOffset() < 0);
               // Candidate bits add the source variant to the current bits, e.g. current 0b0001
               // with variant 3 gives 0b1001; they are stored only once every check below passes.
               long newBoWi = onode.cookingState.state.current.bits | 1L << inode.variant;
               long oldBoWi = onode.cookingState.state.initial.bits;

               int runN1 = old.computeLength(onode.variant,
                        out.next.node.variant,
                        newBoWi,
                        isBlock,
                        oldBoWi,
                        onode.lowerBound);
               
               // A length not above lowerBound gains nothing, so the cycle is left as is.
               if (runN1 <= onode.lowerBound)
                  break;

               // The required count is the length increase when the next node's iffMax is at or
               // above 0x7FFFFF9B, else 1; runN1 5 with lowerBound 3 needs 2.
               int bready = (out.next.node.iffMax >= 0x7FFFFF9B) ? (runN1 - onode.lowerBound) : 1;
               if (input.counts[b_src] < bready)
                  return -1;
               
               onode.cookingState.state.current.bits = newBoWi;
               return -2;
            }
         }
      } 
      return 0;
   }
   
   
   /**
    * Matches a fixed pattern of four consecutive edges, wrapping around the cycle, starting at the
    * first edge that passes the start checks. Returns 0 on any mismatch, -1 when both yTo and c
    * reach the iffMax threshold, and -2 after setting yTo's variant bit in the initial bits of the
    * PssNode found on its route.
    */
   private int doABLogic(List<OutEdge> cycle)
   {
      // These placeholders are only read after a start edge has been found and has overwritten
      // them.
      int ABcut = -3;
      int Bcut = -3;
      int Acut = 2;
      int start = -1;
      int size = cycle.size();
      // find the edge that starts the pattern
      for (int d=0; d< size; ++d)
      {
         OutEdge x = cycle.get(d);
         SppNode xFrom = x.owner.node;
         SppNode xTo = x.outVertex.node;
         // guarded clause
         if (x.owner.arrival || !x.outVertex.arrival || xFrom.variant != xTo.variant)
            continue;
         // only phase check
         if (xFrom.typeIndex != 6 && xFrom.typeIndex != 7)
            continue;
         // guard clause
         if (xFrom.lowerBound != 1 || xTo.typeIndex < 8 || Squares.rank[xTo.variant] != Layout.homeRank[xTo.level] + Layout.direction[xTo.level] || x.outVertex.predecessor.predecessor.index != -1)
            continue;
         if (input.counts[xFrom.level] > 1)
            continue;
         ABcut = xTo.typeIndex;
         Acut = xTo.level;
         start = d;
         Bcut = xFrom.typeIndex;
         break;
      }
      if (start < 0)
         return 0;
      // the next edge has to reach the same type index on the home rank
      int pos = (start + 1) % size;
      // Indices wrap modulo the cycle size, so a start at 4 in a five-edge cycle continues at 0.
      OutEdge x = cycle.get(pos);
      SppNode xTo = x.outVertex.node;
      if (x.outVertex.arrival || xTo.typeIndex != ABcut || Squares.rank[xTo.variant] != Layout.homeRank[xTo.level])
         return 0;
      pos = (pos + 1) % size;
      OutEdge y = cycle.get(pos);
      SppNode yFrom = y.owner.node;
      SppNode yTo = y.outVertex.node;
      if (y.outVertex.arrival || (yTo.flags & 2) != 0 || //guarded
            yTo.lowerBound != 1 || Squares.rank[yTo.variant] != Layout.targetRank[Acut] || (Squares.links[yTo.variant] & (1L << yFrom.variant)) == 0L
            || input.counts[yTo.level] > 1)
         return 0;
      if (yTo.typeIndex != 2 && yTo.typeIndex != 3 && yTo.typeIndex != 4 && yTo.typeIndex != 5)
         return 0;
      // C position is what we want now
      SppNode c = y.outVertex.next.node;
      if (!PieceMovements.reachable[yTo.variant][c.variant][yFrom.variant])
         return 0;
      // the edge after that has to return to the arrival vertex
      OutEdge y2 = cycle.get((pos + 1) % size);
      SppNode last = y2.outVertex.node;
      // The fourth edge must end on an arrival vertex with typeIndex equal to the start edge's
      // source typeIndex and the same variant as yTo.
      if (!y2.outVertex.arrival || last.typeIndex != Bcut || last.variant != yTo.variant)
         return 0;
      if (yTo.iffMax >= 0x7FFFFF9B && c.iffMax >= 0x7FFFFF9B)
         return -1;
      if (yTo.iffMax != 0 || c.iffMax < 0x7FFFFF9B)
         return 0;
      RouteNode route = input.squares[yTo.level][yTo.typeIndex];
      PssNode s = ProtectionPattern.findSppOnPath(route, yTo, input.info);
      s.state.initial.bits |= 1L << yTo.variant;
      return -2;
   }
   
}
