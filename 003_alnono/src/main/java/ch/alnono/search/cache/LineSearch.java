/*
 * Extends and checks chains of path nodes for one side (ply), and records what they need into a
 * StateCheckpoint or SearchBuffer. expandNode and enterNode mark a node complete and, when depth,
 * rank and capture allow, enter it with a cost code; for piece 5 they then call walkPath to extend
 * the chain along a known route. enterNode also logs a PathEntry and may start walkLine or
 * expandOne. walkLine, scanRanks, expandMask and expandOne all end in collectPairs, which uses
 * pathsConflict to add conflicting pairs of opposing paths to buffer.table. All methods read slot
 * (board.sides[ply]) and the PieceAttacks tables fetched from the supplier.
 */
package ch.alnono.search.cache;

import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.chess.moves.PafcColor;
import ch.alnono.pattern.PawnShelter;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.search.core.paths.records.PathEntry;
import ch.alnono.pending.StateCheckpoint;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.board.Board;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.Sides;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.MoveTables;
import ch.alnono.commons.moves.Symbol;

import java.util.function.Supplier;

public class LineSearch {
    private final int ply;
    /**
     * Fixed at construction to board.sides[ply]; its freeCaptures and restrictions are read on
     * every call.
     */
    private final PafcColor slot;
    private final StrategyAnalysis board;
    /**
     * Raw supplier; each use calls get() again and casts the result to PieceAttacks, so nothing
     * from it is cached here.
     */
    private final Supplier tables;
    
    public LineSearch(int ply, StrategyAnalysis board, Supplier tables) {
      this.ply = ply;
      this.board = board;
      this.tables = tables;
      slot = board.sides[this.ply];
    }
    
    public final void expandNode(AbstractPath node, int side, int piece, StateCheckpoint t) {
      // True when the first chain node's square equals the square passed as side.
      boolean capture = ((PssNode)(node.chain.next.value)).square == side;
      // Example: depth 8, capture, piece 3, rank 20 gives true; the same with piece 5 gives false;
      // a node that is already complete never qualifies, so a repeated call enters nothing.
      boolean add = !node.complete && ((node.depth >= 8 && (capture == false || piece != 5 && node.rank <= 23)) || 
              (node.depth < 8 && capture == false));
      // Runs whether or not the node is added, so the node is closed either way.
      node.complete = true; node.tag = -1;

      if (add) {
        if (node.depth >= 8) {
          boolean ha = ((Sides.targetRank[ply] == Squares.rank[side]) && (piece != 5) &&
                  ((node.rank <= 23) || (node.rank >= 290 && node.rank <= 329)));
          // Code -1 only when there are no free captures and pathCost from the first chain square
          // to side is zero; otherwise -3.
          node.enter(side, slot.freeCaptures == 0 && 
                  ((PieceAttacks)tables.get()).pathCost[((PssNode)(node.chain.next.value)).square][side] == 0 ? -1 : -3,
                  0, 0, ha);
          // Costs are recomputed after entering because entering changes the chain they are
          // derived from.
          node.costA = node.computeCostA();
          node.costB = node.computeHeight();
          // The step walked is from the node before the first chain node to the first chain node.
          if (piece == 5) walkPath(node, node.chain.next.getPrev(), ((PssNode)node.chain.next.value), t, -1);
        } else {
          node.enterPlain(side, slot.freeCaptures == 0 ? -1 : -3, 0, 0);
          node.costA = node.computeCostA();
          node.costB = node.computeHeight();
        }
      }
    }
    
    public final boolean enterNode(AbstractPath node, int side, int piece, SearchBuffer buffer, 
            Board board, int minCA, int minCB) {
      // Precondition: the node must not be complete yet.
      assert !node.complete;

      boolean capture = ((PssNode)(node.chain.next.value)).square == side;
      // Unlike expandNode, a non-5 capture here also qualifies for ranks 290 to 329, not only for
      // ranks up to 23.
      boolean add = ((node.depth >= 8 && (capture == false || piece != 5 && (node.rank <= 23 || (node.rank >= 290 && node.rank <= 329)))) || 
              (node.depth < 8 && capture == false));
      // An entry is appended on every call; electionCode stays null when the node is not added.
      PathEntry entry = (PathEntry) buffer.entries.append().value;
      entry.electionCode = add ? node.chain.next : null; 
      entry.fastPathCost = node.depth; entry.slot = node.rank; 
      entry.mMax = node.costA; entry.mCount = node.costB;
      // Only the first tag seen at a depth is kept, and it must be read before the next line
      // resets the tag.
      if (buffer.values[node.depth] == -1000) buffer.values[node.depth] = node.tag;
      node.complete = true; node.tag = -1;

      if (add) {
        // Only this shallow branch returns true; the deep branch and the not-added case fall
        // through to false.
        if (!(node.depth >= 8)) {
          int code = slot.freeCaptures > 0 ? -3 : -1;
          
          // matching pawns of the opponent's shelter force the costly code
          int ma = BoardConstants.opponent[ply]; PawnShelter p = this.board.sides[ma].options;
          if ((side == PawnShelter.leftSquares[ma] && p.leftMatch) || 
                  (side == PawnShelter.rightSquares[ma] && p.rightMatch)) code = -3;
          
          node.enterPlain(side, code, 0, 0);
          // The line walk starts at this node's own row, after entering but before its costs are
          // recomputed.
          walkLine(node.depth, buffer, board, minCA, minCB);
          node.costA = node.computeCostA();
          node.costB = node.computeHeight();
          return true;
        } else {
          boolean ha = ((Sides.targetRank[ply] == Squares.rank[side]) && (piece != 5) &&
                  ((node.rank <= 23) || (node.rank >= 290 && node.rank <= 329)));
          node.enter(side, slot.freeCaptures == 0 && 
                  ((PieceAttacks)tables.get()).pathCost[((PssNode)(node.chain.next.value)).square][side] == 0 ? -1 : -3,
                  0, 0, ha);
          // expandOne uses node.depth as the row on ply's own side, and only runs when ha is
          // false.
          if (ha == false) expandOne(node.depth, ply, buffer, board, minCA, minCB);
          node.costA = node.computeCostA();
          node.costB = node.computeHeight();
          // Here the buffer's table serves as the checkpoint that walkPath records into.
          if (piece == 5) walkPath(node, node.chain.next.getPrev(), ((PssNode)node.chain.next.value), buffer.table, -1);
        }
      }
      return false;
    }
    
    // Follows the step from lastConsumed to next and records the squares it needs
    public final void walkPath(AbstractPath node, Node lastConsumed, PssNode next, StateCheckpoint t, int p) {
      // d is the distance from the PieceAttacks table, and neighborDiag means the ranks differ by
      // exactly one.
      int oldSq = ((PssNode)(lastConsumed.value)).square, newSq = next.square;
      byte d = ((PieceAttacks)tables.get()).distance[oldSq][newSq];
      boolean neighborDiag = Math.abs(Squares.rank[oldSq] - Squares.rank[newSq]) == 1;
      
      // capture?
      if (d == 1 && neighborDiag) {
        // Only an unresolved code of -3 is settled: the same file gives -1, and another file gives
        // -2 and records newSq alone.
        if (next.vMt == -3) {
          if (Squares.file[oldSq] == Squares.file[newSq]) next.vMt = -1;
          else {next.vMt = -2; t.addPcpl(node.depth, new int[] {newSq});}
          
          node.resetStamp();
        }
      } else {
        int[] cp = null;
        // On the target rank the route comes from findTargetSquare and may be null; pruneType
        // settles an unresolved code.
        if (Squares.rank[newSq] == Sides.targetRank[ply]) {
          cp = findTargetSquare(oldSq, newSq, next.vMt);
          int rowDiff = Math.abs(Squares.rank[oldSq] - Squares.rank[newSq]);

          if (next.vMt == -3) {
            next.vMt = pruneType(lastConsumed.getNext(), Squares.file[newSq], rowDiff);
            node.resetStamp();
          } 
        } else {
          // Elsewhere the lookup table depends on the code: -2 or non-negative uses
          // castlingRookMoves, and -1 or -3 uses singleSquarePaths.
          if (next.vMt == -2 || next.vMt >= 0) cp = MoveTables.castlingRookMoves[oldSq][newSq];
          else cp = MoveTables.singleSquarePaths[oldSq][newSq];

          // A found route is replaced by the castlingRookMoves entry up to its second-to-last
          // square, so it needs at least two entries.
          if (cp != null) cp = MoveTables.castlingRookMoves[oldSq][cp[cp.length - 2]];
        }

        // a known route: advance the path along it
        if (cp != null) {
          Node itr = lastConsumed;
          // A route starting with 9999 is the two-entry form findTargetSquare builds; cp[1] is the
          // single square advanced to.
          if (cp[0] == 9999) {
            int ourSq = cp[1];
            // Code -1 when that square is on the same file and one rank away from the current
            // node; otherwise -3.
            itr = node.advance(itr, ourSq, Squares.file[((PssNode)itr.value).square] == Squares.file[ourSq] && 
                    Math.abs(Squares.rank[((PssNode)itr.value).square] - Squares.rank[ourSq]) == 1 ? -1 : -3, 0, 0, 0);
            if (((PieceAttacks)tables.get()).pathCost[oldSq][ourSq] > 0) t.addPmtWicpl(node.depth, oldSq, ourSq);
          } else {
            // Every square of the route is advanced with code -2, then the whole route is
            // recorded.
            for (int i = 0; i < cp.length; i++) itr = node.advance(itr, cp[i], -2, 0, 0, 0);
            t.addPcpl(node.depth, cp);
          }

          if (next.vMt == -3) {
            // A -3 code is settled by comparing the file of the last advanced node with newSq.
            next.vMt = Squares.file[((PssNode)itr.value).square] == Squares.file[newSq] ? -1 : -2;
            node.resetStamp();
          }
          // The return skips the fallback recording below once a route was used.
          return;
        }

        // Fallback: record the square pair when the cost table matching the code is high enough,
        // or record newSq alone when the code is -2.
        if (((next.vMt == -1 || next.vMt == -3) && ((PieceAttacks)tables.get()).pathCost[oldSq][newSq] > 0) ||
                ((next.vMt == -2 || next.vMt >= 0) && ((PieceAttacks)tables.get()).pathCostAlt[oldSq][newSq] > 1)) {
          t.addPmtWicpl(node.depth, oldSq, newSq);
        } else if (next.vMt == -2) t.addPcpl(node.depth, new int[] {newSq});
      }
    }

    
    private int[] findTargetSquare(int sq, int side, int state) {
      // Precondition: side is a square on ply's target rank.
      assert Squares.rank[side] == Sides.targetRank[ply];
      
      // a candidate stays only while exactly one square qualifies
      int feasible = -1;
      PieceAttacks t = ((PieceAttacks)tables.get());
      if (state == -2 || state >= 0 || state == -3) {
        // A pawn-attack square qualifies when its distance is below 62 and it is not forced; for
        // example, two qualifying squares set feasible and then reset it to -1.
        for (int c : MoveTables.pawnAttacks[ply][side]) {
          if (t.distance[sq][c] < 62 && board.forcedSquares[c] == false) feasible = feasible == -1 ? c : -1;
        }
      }
      
      if (state == -1 || state == -3) {
        // The square one step back from side, moving by Sides.step[ply].
        int target = side - Sides.step[ply];
        if (t.distance[sq][target] < 62 && board.forcedSquares[target] == false) feasible = feasible == -1 ? target : -1;
      }
      
      if (feasible != -1) {
        int[][] p = MoveTables.paths[sq][feasible];
        // A single stored path is returned as is; if there are several and the files differ, the
        // marker form {9999, feasible} is returned instead.
        if (p.length == 1) return p[0];
        if (Squares.file[feasible] != Squares.file[side]) return new int[] {9999, feasible};
      }
      return null;
    }
    
    private int pruneType(Node ptr, int ccol, int rowDiff) {
      assert Squares.rank[((PssNode)ptr.value).square] == Sides.targetRank[ply];
      
      // Code -1 when the step into ptr has no pathCost and there are no free captures.
      if ((((PieceAttacks)tables.get()).pathCost[((PssNode)(ptr.getPrev().value)).square]
              [((PssNode)ptr.value).square] == 0 && slot.freeCaptures == 0)) return -1;

      // ccol selects a bit, for example file 3 tests 1 << 3 in assuredFiles and then in
      // pendingFiles.
      if (rowDiff == 1 || (slot.restrictions.assuredFiles & (1 << ccol)) != 0) return -1;
      if ((slot.restrictions.pendingFiles & (1 << ccol)) != 0) return -2;
      return -3;
    }
    
    public final void walkLine(int lastXChecked, SearchBuffer buffer, Board board, int minCA, int minCB) {
      // When both minima are at least 2, there is nothing to walk.
      if (minCA >= 2 && minCB >= 2) {
        return;
      }
      
      AbstractPath p = board.squares[ply][lastXChecked]; 
      int sq = ((PssNode)(p.chain.next.value)).square;

      // Each step follows the first node's code as a row index on the opposite side, alternating
      // sides while paths are complete, untagged by -2 or -3 and start on the same square.
      while (p.complete && p.tag != -3 && p.tag != -2 && ((PssNode)(p.chain.next.value)).square == sq) {
        int code = ((PssNode)(p.chain.next.value)).vMt;
        
        if (code >= 8) {
          // For a path of the other side the minima are passed swapped, so they stay relative to
          // that path's side.
          if (p.kind == ply) expandOne(code, p.kind, buffer, board, minCA, minCB);
          else expandOne(code, p.kind, buffer, board, minCB, minCA);
          return;
        }

        // A negative code ends the walk without expanding anything.
        if (code < 0) break;
        p = board.squares[BoardConstants.opponent[p.kind]][code];
      }
    }
    
    public final void scanRanks(SearchBuffer buffer, Board board, int minCA, int minCB) {
      // Precondition: minCA below 2.
      assert minCA < 2;
      int otherSide = BoardConstants.opponent[ply];
      
      // Opponent rows 8 to 15 with a mask, a tag from 0 to 7 and an evaluation other than 1 are
      // paired.
      for (int i = 8; i <= 15; i++)
        if (board.squares[otherSide][i].peek(true) != 256L)
          if (board.squares[otherSide][i].tag >= 0 && board.squares[otherSide][i].tag < 8) 
            if (board.squares[otherSide][i].evaluate(board, minCA, minCB) != 1) 
              collectPairs(board.squares[otherSide][i], buffer, board, minCA, minCB);
      
      for (int column = 8; column <= 15; column++) {
        int lead, follow = -1;
        if (board.squares[ply][column].peek(true) == 256L) continue;
        // Own rows are paired only when their tag points to a complete, tagged opponent path that
        // starts on the same square.
        if ((lead = board.squares[ply][column].tag) < 0) continue;
        if ((follow = board.squares[otherSide][lead].tag) < 0) continue;
        if (board.squares[otherSide][lead].complete == false) continue;
      
        if (board.squares[otherSide][lead].tag < 8 && (((PssNode)board.squares[otherSide][lead].chain.next.value).square == 
                ((PssNode)board.squares[ply][column].chain.next.value).square)) {
          if (board.squares[ply][column].evaluate(board, minCA, minCB) != 1) 
            collectPairs(board.squares[ply][column], buffer, board, minCA, minCB);
        }
      }
    }
    
    public final boolean expandMask(int mask, int codeAfter, SearchBuffer buffer, Board board, 
            int minCA, int minCB) {
      boolean result = false;
      // Eight slots are enough because only bits 8 to 15 are tested.
      AbstractPath[] collection = new AbstractPath[8];
      int count = 0;
      
      for (int i = 8; i <= 15; i++) {
        if ((mask & (1 << i)) != 0 && board.squares[codeAfter][i].peek(true) != 256L)
          if (board.squares[codeAfter][i].evaluate(board, minCA, minCB) != 1) 
            collection[count++] = board.squares[codeAfter][i];
      }
      
      if (count > 0) {
        for (AbstractPath p : collection) {
          // The countdown stops after the filled slots; |= lets every collectPairs call run even
          // after one returns true.
          if (count-- == 0 || p == null) break;
          result |= collectPairs(p, buffer, board, minCA, minCB);
        }
      }
      return result;
    }
    
    public final boolean expandOne(int targetSquare, int codeAfter, SearchBuffer buffer, Board board, int minCA, int minCB) {
      // targetSquare is used as the row index on side codeAfter; a row whose mask is 256L or whose
      // evaluation is 1 is skipped.
      if (board.squares[codeAfter][targetSquare].peek(true) != 256L && 
              board.squares[codeAfter][targetSquare].evaluate(board, minCA, minCB) != 1) 
        return collectPairs(board.squares[codeAfter][targetSquare], buffer, board, minCA, minCB);
      return false;
    }

    public final boolean hasForcedReply(Board board, int minCA, int minCB) {
      // reset tags
      for (int c = 8; c <= 15; c++) board.squares[1][c].cycleStamp();
      
      // For each side-0 row: a conflict with any side-1 row returns true, and so do the mask and
      // chain checks below.
      for (int column = 8; column <= 15; column++) {
        AbstractPath p1, p2;
        (p1 = board.squares[0][column]).cycleStamp();

        long ma, pb, pb2;
        if ((ma = p1.peek(false)) != 256L) {
          int eval = p1.evaluate(board, minCA, minCB);
          
          if (eval != 1) for (int blk = 8; blk <= 15; blk++) {
            if (pathsConflict(p1, board.squares[1][blk], minCA, minCB, board, false))
              return true;
          }
          if (eval == 3 && (ma & 0x10000000000L) != 0) {
            // Both masks are compared with the 0x10101010101L bits cleared; another side-0 row
            // covering all of mc counts only if the side-1 row at group8 of p1's file has costB 0.
            long mc = ma & (~0x10101010101L);
            
            for (int row = 8; row <= 15; row++) if (row != column)
              if ((pb = board.squares[0][row].peek(false)) != 256L)
                if (p1.evaluate(board, minCA, minCB) == 3)
                  if (((pb2 = (pb & ~0x10101010101L)) & mc) == mc)
                    if ((p2 = board.squares[1][Symbol.group8[Squares.file[((PssNode)p1.chain.next.value).square]]]).costB == 0) return true;
          }
        }
        
        // The two rows point at each other by tag; the path with rank at least 34 wins outright at
        // costB 0, otherwise its chain is scanned.
        if ((p2 = board.squares[1][column]).tag == column && p2.costB == 0 && p1.rank >= 34) {
          if (p1.costB == 0) return true;
          Node itr = p1.chain.prev;
          // walk forward until a blocking node or a node of sign 2
          while (true) {
            // The scan stops at the first node with a non-negative code and a sign other than 2,
            // and returns true if a node of sign 2 comes first.
            if (((PssNode)itr.value).vMt >= 0 && ((PssNode)itr.value).sign != 2) break;
            itr = itr.getNext();
            if (((PssNode)itr.value).sign == 2) return true;
          }
        } else if (p1.tag == column && p1.costB == 0 && p2.rank >= 34) {
          if (p2.costB == 0) return true;
          Node itr = p2.chain.prev;
          while (true) {
            if (((PssNode)itr.value).vMt >= 0 && ((PssNode)itr.value).sign != 2) break;
            itr = itr.getNext();
            if (((PssNode)itr.value).sign == 2) return true;
          }
        }
      }
      
      // Mirror of the mask check for side 1, with the minima swapped.
      for (int column = 8; column <= 15; column++) {
        AbstractPath p1, p2; long mb, pb;
        if ((mb = (p1 = board.squares[1][column]).peek(false)) == 256L) continue;
        if ((mb & 0x10000000000L) == 0 || p1.evaluate(board, minCB, minCA) != 3) continue;
        mb = mb & (~0x10101010101L);
        
        for (int row = 8; row <= 15; row++) if (row != column) {
          if ((pb = board.squares[1][row].peek(false)) != 256L) {
            if (p1.evaluate(board, minCB, minCA) == 3) {
              if ((pb & mb) == mb) {
                if ((p2 = board.squares[0][Symbol.group8[Squares.file[((PssNode)p1.chain.next.value).square]]]).costB == 0) return true;
              }
            }
          }
        }
      }
      return false;
    }
    
    private boolean collectPairs(AbstractPath p, SearchBuffer buffer, Board board, int minCA, int minCB) {
      AbstractPath q;
      boolean result = false;
      assert p.peek(true) != 256L && p.evaluate(board, minCA, minCB) != 1;
      int otherSide = BoardConstants.opponent[p.kind];
      
      // Each conflicting opponent row is recorded with the side-0 path's depth and counts first,
      // whichever side p belongs to.
      for (int check = 8; check <= 15; check++) 
        if (pathsConflict(p, (q = board.squares[otherSide][check]), minCA, minCB, board, true)) {
          result = true;
          if (p.kind == 0) buffer.table.addPol(p.depth, p.countLeft(), p.countRight(), 
                  check, q.countLeft(), q.countRight());
          else buffer.table.addPol(check, q.countLeft(), q.countRight(), p.depth, p.countLeft(), p.countRight());
        }
      return result;
    }
    
    private static boolean pathsConflict(AbstractPath p, AbstractPath q, int minCA, int minCA2, Board board, 
            boolean parented) {
      long mask = p.peek(parented) & (~0x10101010101L), mask2;
      assert mask != 256L;
      // An opposing path with no bits left after masking can never conflict.
      if ((mask2 = q.peek(parented) & (~0x10101010101L)) == 0) return false;
      
      int eval = q.evaluate(board, minCA2, minCA);
      // Both paths must evaluate to 3, or to 2 while the other path has costB 0; q is evaluated
      // with the minima swapped.
      if (eval == 3 || ((eval == 2 && p.costB == 0))) {
        int eval2 = p.evaluate(board, minCA, minCA2);
        if (!(eval2 == 3 || ((eval2 == 2 && q.costB == 0)))) return false;
      } else return false;
      
      int bits;
      if ((bits = Long.bitCount(mask & mask2)) > 1) {
        // overlap of more than one square: neither mask contains the other, or one contains the other at no cost
        if ((mask & ~(mask2)) != 0 && (mask2 & ~(mask)) != 0 && 
                (mask2 & (1L << ((PssNode)p.chain.next.value).square)) != 0) return true;
        // With exactly six shared squares and partial overlap, the pair conflicts only when p's
        // first square is outside q's mask.
        if ((mask & ~(mask2)) != 0 && (mask2 & ~(mask)) != 0 && bits == 6 &&
                (mask2 & (1L << ((PssNode)p.chain.next.value).square)) == 0) return true;
        // Example: mask {a,b} inside mask2 {a,b,c} conflicts when p.costB is 0.
        return ((mask & mask2) == mask) && (p.costB == 0) || ((mask2 & mask) == mask2) && (q.costB == 0);
      }
      return false;
    }
}
