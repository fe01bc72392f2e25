/*
 * Builds, for each of two colors and sixteen lines, a list of spp entries from the context graph's
 * cells, then numbers them in a per-color pool and threads their forward and backward arcs into
 * one chain per line. search runs searchRow once per color, or twice if the pool overflows 64
 * entries; searchRow turns each cell's chain of PssState links into spps and lets the encoder
 * expand or optimize each run while summing a depth. setContext must come before search, because
 * searchRow reads every cell from the context. computeLinks and propagateMasks then work on the
 * lists and arc chains that search leaves in the grid's walkers.
 */
package ch.alnono.trellis;

import ch.alnono.b.a.b.search.Frame;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.moves.Engine;
import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.SppList;
import ch.alnono.search.graph.SppPool;
import ch.alnono.search.graph.Walker;
import ch.alnono.solver.core.model.graph.arcs.InArc;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.MoveCostSolver;

public final class TrellisSearch2
{
  private final Position grid;
  private final TrellisSearch encoder;
  private final SppPool[] paths;
  private final ThreatDetector pruner;
  private final Frame bounds;
  /**
   * Set only through setContext; searchRow calls getCell on it, so it must be set before search
   * runs.
   */
  private Graph context;
  private final MoveCostSolver checker;

  public TrellisSearch2(Position grid,
                        TrellisSearch encoder,
                        SppPool[] paths,
                        Frame bounds)
  {
    this.grid = grid;
    this.paths = paths;
    this.encoder = encoder;
    this.bounds = bounds;
    this.pruner = new ThreatDetector(grid);
    this.checker = new MoveCostSolver(grid.generators, bounds);
  }

  public final void setContext(Graph context)
  {
    // The encoder gets the same graph, so both read the same cells.
    this.context = context;
    this.encoder.setStrategy(context);
  }

  // Builds and links the spp pools of both colors; returns 1, or the
  // negative status of the step that failed.
  public final int search()
  {
    // Colors are handled one after the other; a failure status from either color ends the search
    // at once, before the other color's lists are numbered.
    for (int color = 0;
         color <= 1;
         ++color)
    {
      int status = searchRow(color);
      if (status == -1 || status == -2)
        return status;

      final SppPool ref = paths[color];
      // Exactly 64 entries fill every bit of the pool's long masks, which only raises the changed
      // flag; more than 64 triggers a second searchRow after the encoder is told the excess, e.g.
      // 70 entries pass 6.
      if (ref.sppCount == 64)
      {
        bounds.analysis.changed = true;
      }
      else if (ref.sppCount > 64)
      {
        final int limit = ref.sppCount - 64;
        {
          encoder.setSppCounts(color, limit);
          status = searchRow(color);
          if (status == -1 || status == -2)
            return status;
        }
      }

      // Numbering runs over all sixteen lines into the same pool, so pool.index keeps rising
      // across lines while mask0 starts again at zero for each line.
      for (int line = 0; line <= 15; ++line)
      {
        final Walker square = grid.slots[color][line];
        final Bucket slot = square.getSpp();
        SppPool pool = ref;
        long mask0 = 0L;
        Arc2 prev = null;
        for (Link cell = slot.head; cell != null; cell = cell.next())
        {
          final Spp spp = (Spp) cell.item;
          final boolean after = cell == slot.tail;

          // cost is the spp's 1-based position in the pool and also the bit it owns in every mask,
          // e.g. the third spp of the color gets cost 3 and bit 1L << 3.
          spp.cost = ++pool.index;
          if (prev == null)
          {
            // first element of the list
            spp.forwardArcs.node = -1;
            spp.forwardArcs.prev = null;
            spp.backwardArcs.prev = null;
          }
          else
          {
            // Arrival arcs are chained after the previous spp's departure arc, giving the order
            // forward, backward, forward, backward along the line.
            spp.forwardArcs.node = (spp.level << 7) + (spp.cost);
            prev.next = spp.forwardArcs;
            spp.forwardArcs.prev = prev;
          }
          if (after)
          {
            // last element of the list
            spp.backwardArcs.node  = -1;
            spp.forwardArcs.next = null;
            spp.backwardArcs.next  = null;
          }
          else
          {
            // Backward arcs (departure) get level*128 + 64 + cost and forward arcs level*128 + cost. With
            // cost at most 63, the two kinds never collide within a level. For example, level 1
            // and cost 5 give forward slot 133 and backward slot 197.
            spp.backwardArcs.node  = (spp.level << 7) + 64 + (spp.cost);
            spp.forwardArcs.next = spp.backwardArcs;
            spp.backwardArcs.prev  = spp.forwardArcs;
          }
          // blockingMask holds only the bits of earlier spps on the same line; blockedMask, set
          // below, also holds the spp's own bit.
          spp.blockingMask = mask0;
          if (cell != slot.head)
          {
            // The head of a line has no forward arc (arrival), so it never enters mask0 or the arc array.
            // Likewise the tail has no backward arc (departure) and stays out of mask1.
            pool.mask0 |= 1L << pool.index;
            pool.arcArray[spp.forwardArcs.node] = spp.forwardArcs;
          }
          if (cell != slot.tail)
          {
            pool.mask1 |= 1L << pool.index;
            pool.arcArray[spp.backwardArcs.node] = spp.backwardArcs;
          }
          mask0 |= 1L << pool.index;
          spp.blockedMask = mask0;
          pool.sppArray[pool.index] = spp;
          prev = spp.backwardArcs;
        }
      }

      // Threat detection runs only after all lines of this color are linked; a threat returns -1
      // and skips clearing the pool tail.
      if (pruner.isThreatened(color))
        return -1;
      {
        // clear the unused pool entries
        for (int i = ref.index + 1; i < 64; ++i)
          ref.sppArray[i] = null;
      }
    }

    // Reached only when both colors built without a -1 or -2 status.
    return 1;
  }

  private int searchRow(int color)
  {
    // Budgets are reset on each call, so the rerun after an overflow starts from fresh budgets as
    // well as a zero sppCount.
    encoder.initBudgets();

    final SppPool pool = paths[color];
    pool.sppCount = 0;

    final Cell segment = context.getCell(color, 0);
    final Walker square = grid.slots[color][0];
    final int state = segment.getStart();
    square.setRange(state, segment.getEnd(), false);
    final Link chain1 = segment.getChain();
    final Link chain2 = chain1.next();
    final SppList spp = square.getSpp();
    // The first chain link only gets an spp, with no run evaluated before it.
    final Spp s0 = (Spp) pool.newSppFromChain(0, chain1, spp).item;
    s0.flags |= 1;
    s0.chain = (PssState) chain1.item;

    int depth = 0;
    final AttackPosition knightBoard = grid.generators[color].boards[1];

    for (Link chain = chain2; chain != null; chain = chain.next())
    {
      Link s2 = pool.newSppFromChain(0, chain, spp);
      final Spp bpp = (Spp) s2.item;
      bpp.flags |= 1;
      bpp.chain = (PssState) chain.item;
      final Link s3 = s2.twin();
      // Each later link is handled by one of four cases: history flags 3 on the twin extend the
      // path over two links, flag 0x10 expands a trellis with a preset count, no flags in 0xb on
      // the link itself asks the checker for a conflict, and only the first two cases skip
      // optimizeRun.
      if (state == 0 || s2.twin().twin() != null)
      {
        int factor = 1;
        if ((((PssState) chain.twin().item).history.flags & 3) != 0)
        {
          factor = 0;
          final PssState state3 = (PssState) chain.twin().item;
          depth += state3.history.count;
          final int length = state3.history.count;
          s2 = extendPath(length, 0, chain, s3, s2, knightBoard, spp);
          // extendPath already made the spp for the next link, so that link is skipped here.
          chain = chain.next();
        }
        else if ((((PssState) chain.twin().item).history.flags & 0x10) != 0)
        {
          factor = 0;
          ((Spp) s3.item).sppCount = ((PssState) chain.twin().item).history.lastMove;
          depth += ((PssState) chain.twin().item).history.lastMove;
          ((Spp) s3.item).flags |= 2;
          encoder.expandTrellis(color, 0, s3,
                                chain.next() == null,
                                true,
                                ((PssState) chain.item).history.mask);
        }
        else if ((((PssState) chain.item).history.flags & 0xb) == 0)
        {
          if (checker.checkConflict(state, color, chain.twin(), segment))
          {
            // A conflict stops the whole build with -2, leaving the pool partly filled.
            return -2;
          }
        }

        if (factor != 0)
        {
          depth += encoder.optimizeRun(color, 0, s2.twin(), 0,
                                       chain.next() == null,
                                       true);
        }
      }
      else
      {
        // With a nonzero start and no second twin, the run costs exactly one step and its attack
        // masks come straight from the masksA table instead of the encoder.
        depth++;
        final Spp spp3 = (Spp) s3.item;
        spp3.sppCount = 1;
        spp3.nCount = 0;
        spp3.oCount = 0;
        final long mask = Engine.masksA[color][Encoding.kindSlots[state]];
        spp3.ats0.values[0].value = bpp.ats1.values[0].value = mask;
        spp3.ats2.values[0].value = mask;
      }

      // The depth limit is checked after each link, so one run may push depth past 62 before -1 is
      // returned.
      if (depth >= 62)
      {
        return -1;
      }

      // A strategy index set by any callee aborts the row with -2 at the next link.
      if (bounds.analysis.strategyIndex >= 0)
        return -2;
    }

    square.setDepth(depth);

    for (int line = 1; line < 6; ++line)
    {
      depth = 0;
      final Cell ray = context.getCell(color, line);
      final Walker cell = grid.slots[color][line];
      final int status = ray.getStart();
      cell.setRange(status, ray.getEnd(), false);
      final Link rayChain1 = ray.getChain();
      final Link rayChain2 = rayChain1.next();
      final SppList rayPool = cell.getSpp();
      final Spp r1 = (Spp) pool.newSppFromChain(line, rayChain1, rayPool).item;
      r1.flags |= 1;
      r1.chain = (PssState) rayChain1.item;
      final AttackPosition lineBoard = grid.generators[color].boards[Encoding.lineIndex[line]];
      // A negative end marks the ray's final run for the encoder.
      final boolean last = ray.getEnd() < 0;

      for (Link rayChain = rayChain2; rayChain != null; rayChain = rayChain.next())
      {
        Link s1 = pool.newSppFromChain(line, rayChain, rayPool);
        final Link s2 = rayChain.twin();
        final Spp spp1 = (Spp) s1.item;
        spp1.flags |= 1;
        spp1.chain = (PssState) rayChain.item;
        final Link s3 = s1.twin();
        if ((status == 30 || status == 31) &&
            s1.twin().twin() == null)
        {
          final Spp spp3 = (Spp) s3.item;
          spp3.sppCount = 0;
          spp3.nCount = 0;
          spp3.oCount = 0;
          final long mask = Engine.masksB[color][Encoding.kindSlots[status]];
          spp3.ats0.values[0].value = mask;
          ((Spp) s1.item).ats1.values[0].value = mask;
          spp3.ats2.values[0].value = mask;
        }
        else
        {
          int factor = 1;
          if ((((PssState) rayChain.twin().item).history.flags & 3) != 0)
          {
            factor = 0;
            final PssState rayState3 = (PssState) rayChain.twin().item;
            depth += rayState3.history.count;
            final int length = rayState3.history.count;
            s1 = extendPath(length, line, rayChain, s3, s1, lineBoard, rayPool);
            rayChain = rayChain.next();
          }
          else if ((((PssState) rayChain.twin().item).history.flags & 0x10) != 0)
          {
            factor = 0;
            ((Spp) s3.item).sppCount = ((PssState) rayChain.twin().item).history.lastMove;
            depth += ((PssState) rayChain.twin().item).history.lastMove;
            ((Spp) s3.item).flags |= 2;
            encoder.expandTrellis(color, status, s3,
                                  Move.isLast(rayChain, ray, grid),
                                  last,
                                  ((PssState) rayChain.item).history.mask);
          }
          else if ((((PssState) rayChain.item).history.flags & 0xb) == 0)
          {
            if (checker.checkConflict(status, color, s2, ray))
            {
              return -2;
            }
          }

          if (factor != 0)
          {
            depth += encoder.optimizeRun(color, status, s1.twin(), 0,
                                         Move.isLast(rayChain, ray, grid), last);
          }
        }
        if (depth >= 62)
        {
          return -1;
        }
        if (bounds.analysis.strategyIndex >= 0)
          return -2;
      }

      cell.setDepth(depth);
    }

    for (int line = 6; line <= 7; ++line)
    {
      depth = 0;
      final Cell side = context.getCell(color, line);
      final Walker node = grid.slots[color][line];
      node.setRange(side.getStart(), side.getEnd(), false);
      final Link node1 = side.getChain();
      final Link node2 = node1.next();
      final SppList node_pool = node.getSpp();
      final Link t1 = pool.newSppFromChain(line, node1, node_pool);
      final Spp spp1  = (Spp) t1.item;
      spp1.flags |= 1;
      spp1.chain = (PssState) node1.item;

      final boolean end = side.getEnd() < 0;

      Link node_prev = node1;
      for (Link node_current = node2; node_current != null; node_current = node_current.next())
      {
        final Link t2 = pool.newSppFromChain(line, node_current, node_pool);
        final Spp spp2  = (Spp) t2.item;
        spp2.flags |= 1;
        spp2.chain = (PssState) node_current.item;
        final Link t3 = t2.twin();
        if ((((PssState) node_prev.item).history.flags & 0x10) != 0)
        {
          final Spp spp3  = (Spp) t3.item;
          spp3.sppCount = ((PssState) node_prev.item).history.lastMove;
          depth += ((PssState) node_prev.item).history.lastMove;
          spp3.flags |= 2;
          encoder.expandTrellis(color, line, t3,
                                Move.isLast(node_current, side, grid),
                                end,
                                ((PssState) node_current.item).history.mask);
        }
        else
        {
          depth += (encoder.optimizeRun(color, line, t2.twin(), 0,
                                        Move.isLast(node_current, side, grid),
                                        end));
          // The depth limit is tested only after optimizeRun here; trellis expansion adds lastMove
          // unchecked.
          if (depth >= 62)
            return -1;
        }
        if (bounds.analysis.strategyIndex >= 0)
          return -2;
        node_prev = node_current;
      }
      node.setDepth(depth);
    }

    for (int line = 8; line <= 15; ++line)
    {
      depth = 0;
      final Cell line_cell = context.getCell(color, line);
      final boolean end = line_cell.getEnd() < 0;
      final ch.alnono.b.a.b.search2.Line pawn = grid.slots[color][line];
      final int status = line_cell.getStart();
      pawn.setRange(status, line_cell.getEnd(), line_cell.isMarked());
      final Link pawn_first = line_cell.getChain();
      final Link pawn_second = pawn_first.next();

      final SppList pawn_pool = pawn.getSpp();
      final Link s1 = pool.newSppFromChain(line, pawn_first, pawn_pool);
      final Spp p0   = (Spp) s1.item;
      p0.flags |= 1;
      p0.chain = (PssState) pawn_first.item;
      p0.sppCount = 1;
      // The first spp's attack bit is its sequence shifted by a per-color offset, with a count of
      // one.
      final long mask = 1L << (((PssState) pawn_first.item).sequence + Geometry.offset1m1[color]);
      p0.ats0.values[0].value = p0.ats2.values[0].value = mask;

      Link pawn_first_1 = pawn_first;
      Link pawn_current = pawn_second;

      // initial part of the path, up to the first stationary element
      while (pawn_current != null)
      {
        final int kind = line_cell.getKind();
        depth += encoder.buildInitialPath(color, kind, pawn_first_1, pawn_pool);
        if (((PssState) pawn_current.item).sign == 2)
        {
          pawn_first_1 = pawn_current;
          pawn_current = pawn_current.next();
          pawn.marker = pawn_pool.tail;
          break;
        }
        pawn_first_1 = pawn_current;
        pawn_current = pawn_current.next();
      }

      while (pawn_current != null)
      {
        final int kind = 3;
        // After the marker every spp is made with kind 3 from the link's sequence and vMt rather
        // than from the chain.
        final Link t1 = pool.newSpp(line,
                                    ((PssState) pawn_current.item).sequence,
                                    ((PssState) pawn_current.item).vMt,
                                    kind, pawn_pool);

        ((Spp)t1.item).flags |= 1;
        ((Spp)t1.item).chain = (PssState) pawn_current.item;
        final Link t2 = t1.twin();

        if ((((PssState) pawn_first_1.item).history.flags & 0x10) != 0)
        {
          final Spp spp2 = (Spp) t2.item;
          spp2.sppCount = ((PssState) pawn_first_1.item).history.lastMove;
          depth += ((PssState) pawn_first_1.item).history.lastMove;
          spp2.flags |= 2;
          encoder.expandTrellis(color, status, t2,
                                Move.isLast(pawn_current, line_cell, grid),
                                end,
                                ((PssState) pawn_current.item).history.mask);
        }
        else
        {
          depth += encoder.optimizeRun(color, status, t1.twin(), kind,
                                       Move.isLast(pawn_current, line_cell, grid),
                                       end);
          if (depth >= 62)
            return -1;
        }

        if (bounds.analysis.strategyIndex >= 0)
          return -2;

        pawn_first_1 = pawn_current;
        pawn_current = pawn_current.next();
      }
      // Depth is stored in the field directly, unlike the other lines, which use setDepth.
      pawn.depth = depth;
    }

    return 1;
  }


  /**
   * Handles a run marked by history flags 3: it creates the spp for the link after chain, so that
   * link must exist, and splits the run length between two table lookups. The middle spp gets the
   * table cost from its index to the next link's sequence, the run's far spp gets the cost between
   * the two indexes, and oCount holds what is left, e.g. length 5 with costs 2 and 1 leaves 2.
   */
  private Link extendPath(int length,
                          int line,
                          Link chain,
                          Link s3,
                          Link s2,
                          AttackPosition knightBoard,
                          SppList spp)
  {
    final int point_index = ((Spp) s3.item).level;
    // The pool is chosen by the far spp's level, not by a color argument.
    final SppPool pool = paths[point_index];
    final Link chainx = chain.next();
    final Link w1 = pool.newSppFromChain(line, chainx, spp);

    ((Spp) w1.item).chain = (PssState) chainx.item;
    ((Spp) w1.item).flags |= 1;
    ((Spp) w1.item).nCount = 0;

    ((Spp) s2.item).sppCount = knightBoard.table[((Spp) s2.item).gIndex]
                                                [((PssState) chainx.item).sequence];
    ((Spp) s2.item).flags |= 6;
    ((Spp) s2.item).nCount = 0;

    ((Spp) s3.item).sppCount = knightBoard.table[((Spp) s3.item).gIndex]
                                                [((Spp) s2.item).gIndex];
    ((Spp) s3.item).nCount = length;
    ((Spp) s3.item).oCount = length
                             - ((Spp) s3.item).sppCount
                             - ((Spp) s2.item).sppCount;
    ((Spp) s3.item).flags |= 2;
    // The new spp is returned so the caller can continue the path from it.
    return w1;
  }

  /**
   * Fills, for each line, a prefix union of mask0 into mask1 and, for each spp before the second
   * marker, the next unbounded spp with its distance. It relies on the list from getFirst reaching
   * getSecond and on an unbounded spp after each bounded one; e.g. with bounded A, unbounded B,
   * then second, A points to B and takes B's gIndex as pCount.
   */
  public final void computeLinks()
  {
    for (int color = 0; color <= 1; ++color)
    {
      for (int line = 0; line <= 15; ++line)
      {
        final Walker cell = grid.slots[color][line];
        final Link second = cell.getSecond();
        ((Spp) second.item).nextSpp = second;
        ((Spp) second.item).pCount = ((Spp) second.item).gIndex;
        ((Spp) second.item).rCount = 0;
        ((Spp) second.item).nCount = -1;

        Link nextSpp = null;
        long mask = 0;
        Link current = cell.getFirst();
        for (; current != second; current = current.next())
        {
          mask |= ((Spp) current.item).mask0;
          ((Spp) current.item).mask1 = mask;
          // The search for the next unbounded spp is repeated only once the walk reaches the one
          // found before, so each stretch is scanned once.
          if (nextSpp == null || nextSpp == current)
          {
            // find the next unbounded spp after the current one
            Link candidate = current.next();
            while (candidate != null && !((Spp) candidate.item).isUnbounded())
              candidate = candidate.next();
            nextSpp = candidate;
          }

          ((Spp) current.item).rCount = ((Spp) current.item).distanceTo((Spp) nextSpp.item);
          ((Spp) current.item).nextSpp = nextSpp;
          ((Spp) current.item).pCount = ((Spp) current.item).isUnbounded() ? ((Spp) current.item).gIndex : ((Spp) nextSpp.item).gIndex;
        }
        ((Spp) current.item).mask1 = mask | ((Spp) current.item).mask0;
      }
    }
  }

  /**
   * Must run after search, because it walks the arc chains search linked. Each arc set's value is
   * first added to the source of its arcs, then the five castle masks are ORed forward along each
   * line's chain, so every arc's source holds the union of all earlier ones; e.g. bits 1, 2 and 4
   * become 1, 3 and 7.
   */
  public final void propagateMasks(ArcSet arcLists)
  {
    // The bound is inclusive, so arcs[size] is read as well.
    for (int i = 0; i <= arcLists.size; i++)
    {
      final InArc set = arcLists.arcs[i];
      for (int x = 0; x < set.entries.length; x++) {
        final Arc2 arc2 = set.entries[x];
        // A null entry ends the set's used entries.
        if (arc2 == null) break;
        arc2.source.add(set.value);
      }
    }

    // accumulate the masks along each forward arc chain
    for (int color = 0; color <= 1; ++color)
    {
      for (int line = 0; line <= 15; ++line)
      {
        final Walker cell = grid.slots[color][line];
        // The walk starts at the first spp's departure arc, whose source seeds the running masks;
        // a one-element line has no next arc and changes nothing.
        Arc2 prev = ((Spp) cell.getFirst().item).backwardArcs;
        long m0 = prev.source.castleMaskA.bits;
        long m1 = prev.source.castleMaskB.bits;
        long m2 = prev.source.castleMaskC.bits;
        long m3 = prev.source.castleMaskD.bits;
        long m4 = prev.source.castleMaskE.bits;
        while (prev.next != null)  {
          prev = prev.next;
          prev.source.castleMaskA.bits |= m0;
          prev.source.castleMaskB.bits |= m1;
          prev.source.castleMaskC.bits |= m2;
          prev.source.castleMaskD.bits |= m3;
          prev.source.castleMaskE.bits |= m4;
          // The running masks are reloaded from the merged source, so bits already present further
          // on are also carried forward.
          m0 = prev.source.castleMaskA.bits;
          m1 = prev.source.castleMaskB.bits;
          m2 = prev.source.castleMaskC.bits;
          m3 = prev.source.castleMaskD.bits;
          m4 = prev.source.castleMaskE.bits;
        }
      }
    }
  }

}
