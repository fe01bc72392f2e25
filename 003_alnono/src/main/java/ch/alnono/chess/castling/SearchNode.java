/*
 * Tracks one side's search state: six SearchState slots plus budgets of free moves and free
 * captures, which are always derived from the per-side limits minus what the slots have allocated.
 * applyMove, applyMoves and commit score the affected slots and report failure (false) as soon as
 * the combined flags carry bit 2; when bits 4 or 8 are set they hand over to resolve, which
 * repeats a state pass over all slots until nothing changes. restore and rollback undo a branch
 * using a SearchBuffer filled during these calls: restore reinstates slot checkpoints, counts and
 * history length, while rollback writes back saved path tags and cuts paths back to their
 * snapshots. isConsistent, run through assertions, checks that allocated moves plus freeMoves
 * equal moveLimit and that allocated captures plus freeCaptures plus captureSlots equal
 * captureLimit.
 */
package ch.alnono.chess.castling;

import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.bidding.model.pass.PassTable;
import ch.alnono.board.Board;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.search.cache.LineSearch;
import ch.alnono.pattern.condition.PpmPattern;
import ch.alnono.pending.LastElementInfo;
import ch.alnono.pending.PendingState;
import ch.alnono.search.state.BackFilters;
import ch.alnono.search.state.ColorSearchState;
import ch.alnono.chess.engine.search.state.SearchState;
import ch.alnono.search.state.ValidPassState;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.LogLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchNode implements Serializable
{
   private int index;
   private int moveLimit;
   /**
    * Computed as 16 minus the side count from the position; a side count of 10 gives 6.
    */
   private int captureLimit;
   /**
    * Counted against captureLimit alongside freeCaptures; applyMove with limit bit 4 moves one
    * unit from here to freeCaptures, and restore puts the saved value back.
    */
   private int captureSlots;
   public final SearchState[] slots;
   public int freeMoves;
   public int freeCaptures;
   public final Board board;
   public final PendingState context;
   // Maps a move's depth to the index of its slot.
   private final int[] slotIndex;
   public SearchNode parent;
   public List history;
   public int reservedCount;
   public AnalysisFrame counters;
   /**
    * When true, resolve also runs refreshAll after the line search update.
    */
   private final boolean deferred;
   private transient LineSearch moveCache;

   private static final Logger logger = LoggerFactory.getLogger(SearchNode.class);

   /**
    * Slots are chosen by table size and the free budgets start from the side's totals, so the
    * consistency assertion at the end expects those totals to match the limits.
    */
   public SearchNode(StrategyAnalysis h, Board tr, int index, PendingState context, int[] sssIndex, java.util.List history)
   {
      this.board = tr;
      this.index = index;
      moveLimit = h.position.moveLimits[index];
      captureLimit = 16 - h.position.position.sideCounts[BoardConstants.SIDE_INDEX[index]];
      captureSlots = h.sides[BoardConstants.SIDE_INDEX[index]].titleColor.count;
      this.context = context;
      this.slotIndex = sssIndex;

      this.slots = new SearchState[6];

      PassTable[] layout = h.sides[index].passTables;
      for (int i = 0; i < 6; ++i)
      {
         PassTable l = layout[i];
         // A table with 64 squares gets a ValidPassState and one with 65 gets a ColorSearchState.
         this.slots[i] = l.squares.length <= 64 ? new ValidPassState(l, h, this) : new ColorSearchState(l, h, this);
      }

      freeMoves = h.sides[index].totalMoves;
      freeCaptures = h.sides[index].totalCaptures;
      counters = h.sides[index].counters;
      this.history = history;
      // The lambda reads the counters field on each call, so a later reassignment of counters is
      // seen by the LineSearch.
      moveCache = new LineSearch(index, h, () -> counters.analyzers[6]);
      deferred = h.distanceTableEnabled;
      assert isConsistent();
   }

   /**
    * Returns 2 as soon as any slot's scoreChoice returns exactly 2; any other value, even one with
    * bit 2 set among others, is ignored, and 0 is returned when no slot returns 2.
    */
   public final long evaluate(PpmPattern p, int limit)
   {
      for (int i = 0; i <= 5; ++i)
      {
         long flags = this.slots[i].scoreChoice(p, limit);
         if (flags == 2)
         {
            return 2;
         }
      }
      return 0;
   }

   public final boolean applyMoves(SearchBuffer buffer, AbstractPath[] moves, int limit)
   {
      // Free-move count before any scoring; resolve compares against it to decide whether the line
      // search runs.
      int mAt = freeMoves;
      long flags = 0;
      int capturesSeen = 0;
      java.util.List<SearchState> capsToEval = new java.util.ArrayList<>(moves.length);
      for (AbstractPath mt : moves)
      {
         // The bitmask makes each slot scored once, in first-seen order: depths that map to slots
         // 2, 2 and 4 give a mask of 0b10100 and two slots.
         if ((capturesSeen & (1 << this.slotIndex[mt.depth])) == 0)
         {
            capturesSeen |= (1 << slotIndex[mt.depth]);
            capsToEval.add(slots[slotIndex[mt.depth]]);
         }
      }
      for (SearchState sss : capsToEval)
      {
         flags |= sss.scoreMoveSet(moves, buffer);
         flags |= sss.scoreMoves(board.squares[this.index], buffer);
      }
      if ((flags & 2L) != 0)
      {
         assert isConsistent();
         return false;
      }
      // Bit 1 marks a dead path; bits 2 and 3 call for a resolve pass.
      if ((flags & (8L | 4L)) != 0)
      {
         int statusCaptures = resolve(buffer, mAt);
         if (statusCaptures == 2)
         {
            assert isConsistent();
            return false;
         }
      }
      assert isConsistent();
      return true;
   }

   public final boolean applyMove(SearchBuffer buffer, AbstractPath move, int limit, boolean restore)
   {
      assert move.kind == this.index && limit != 0;
      int mAt = freeMoves;
      int vmNumber = move.depth;
      // A restoring call clears the buffer first, so the checkpoints, saved tags, entries and
      // history size recorded below belong to this move only.
      if (restore)
      {
         buffer.reset();
      }
      long flags = 0;
      SearchState sc = slots[slotIndex[vmNumber]];
      // Each bit of limit selects one update of the move's slot.
      if ((limit & 4) != 0)
      {
         // Post-decrement stores the old count for restore; raising freeCaptures by one keeps the
         // capture invariant while captureSlots drops by one.
         buffer.unaBlockedCount = captureSlots--;
         freeCaptures++;
      }
      if ((limit & 8) != 0)
      {
         flags |= sc.scoreMovesWithBudget(board.squares[index], buffer);
      }
      if ((limit & 0x20) != 0)
      {
         flags |= sc.scoreMove(move, buffer);
      }
      if ((limit & 1) != 0)
      {
         assert move.tag != -1 && move.tag != -3;
         flags |= sc.scoreIndex(vmNumber, buffer);
      }
      if ((limit & 0x40) != 0)
      {
         flags |= sc.scoreMoveWithBudget(move, buffer);
      }
      if ((limit & 0x400) != 0)
      {
         flags |= sc.scoreIndexWithBudget(move.depth, buffer);
      }
      if ((flags & 2L) != 0)
      {
         assert isConsistent();
         return false;
      }
      // The mask covers every limit bit shown here except 0x20 and 0x400; with limit 0x20 alone
      // the full rescore is skipped and scoreState runs only if flag 16 was returned.
      if ((limit & 0x3df) != 0)
      {
         flags |= sc.scoreMoves(board.squares[index], buffer);
      }
      else if ((flags & 16) != 0)
      {
         AbstractPath[] m = board.squares[index];
         flags |= sc.scoreState(buffer);
      }
      if ((flags & 2L) != 0)
      {
         assert isConsistent();
         return false;
      }
      if ((flags & (8L | 4L)) != 0)
      {
         int statusCaptures = resolve(buffer, mAt);
         if (statusCaptures == 2)
         {
            assert isConsistent();
            return false;
         }
      }
      assert isConsistent();
      return true;
   }

   /**
    * Loops until a full pass over all six slots returns no flags, returning 2 on the first slot
    * that reports bit 2. When the starting count was at least 2 and freeMoves is now below 2, the
    * line search is updated, which reads parent, so parent must be set on that path.
    */
   private int resolve(SearchBuffer vmSSS, int capturesAtStart)
   {
      long status;
      do
      {
         status = 0;
         for (SearchState sss : slots)
         {
            status |= sss.scoreStateFlag(vmSSS, true);
            if ((status & 2L) != 0)
            {
               return 2;
            }
         }
      }
      while (status != 0);
      // Run the line search once the free moves have dropped below two.
      if (capturesAtStart >= 2 && freeMoves < 2)
      {
         moveCache.update(vmSSS, board, freeMoves, parent.freeMoves);
         if (deferred)
         {
            this.refreshAll(vmSSS, capturesAtStart);
         }
      }
      assert isConsistent();
      return 0;
   }

   /**
    * Adds candidates for slots 0 through 4 with the starting free-move count.
    */
   private void refreshAll(SearchBuffer vmSSS, int capturesAtStart)
   {
      slots[0].addCandidates(vmSSS, capturesAtStart);
      slots[1].addCandidates(vmSSS, capturesAtStart);
      slots[2].addCandidates(vmSSS, capturesAtStart);
      slots[3].addCandidates(vmSSS, capturesAtStart);
      slots[4].addCandidates(vmSSS, capturesAtStart);
   }

   /**
    * Rescores all six slots against this side's paths; failure and resolve are handled as in
    * applyMove, with the free-move count before scoring passed to resolve.
    */
   public final boolean commit(SearchBuffer vmSSS)
   {
      int status = 0;
      int statusCaptures = freeMoves;
      for (int i = 0; i < slots.length; ++i)
      {
         // The cast keeps the low bits, which hold the 2, 4 and 8 flags tested below.
         status |= (int) slots[i].scoreMoves(this.board.squares[this.index], vmSSS);
      }
      if ((status & 2) != 0)
      {
         assert isConsistent();
         return false;
      }
      if ((status & (8 | 4)) != 0)
      {
         int resolveStatus = resolve(vmSSS, statusCaptures);
         if (resolveStatus == 2)
         {
            assert isConsistent();
            return false;
         }
      }
      return true;
   }

   /**
    * Undoes the tag and path changes recorded in the buffer, leaving its values back at -1000 so
    * the next branch starts empty; each recorded index must be a valid index into this side's
    * paths.
    */
   public final void rollback(SearchBuffer vmSSS)
   {
      for (int i = 0; i < vmSSS.values.length; ++i)
      {
         int val = vmSSS.values[i];
         if (val != -1000)
         {
            this.board.squares[this.index][i].tag = val;
         }
         // Reset buffer entry
         vmSSS.values[i] = -1000;
      }
      for (Node node = vmSSS.entries.head; node != null; node = node.getNext())
      {
         LastElementInfo lei = (LastElementInfo) node.value;
         // Each snapshot names its path by index and holds the last kept cell plus the cost
         // amounts to take off.
         AbstractPath mt = this.board.squares[this.index][lei.mtIndex];
         if (lei.lastElement != null)
         {
            // Cut the path back to its saved cell and costs.
            mt.removeCell(lei.lastElement.getNext(), mt.costA - lei.mMax,
                  mt.costB - lei.mCount);
         }
         // The rank comes back from the snapshot and the path is marked incomplete; the asserts
         // confirm that the cut costs match a recomputation.
         mt.rank = lei.slot;
         mt.complete = false;
         assert mt.computeHeight() == mt.costB;
         assert mt.computeCostA() == mt.costA;
      }

   }

   /**
    * Recomputes both free counts from the slot allocations and returns 2 if either is negative,
    * for example moveLimit 10 with 12 allocated moves gives freeMoves -2.
    */
   public final long init()
   {
      int totMoves = 0;
      int totCaptures = 0;
      for (SearchState ss : this.slots)
      {
         totMoves += ss.allocatedMoves;
         totCaptures += ss.allocatedCaptures;
      }
      this.freeMoves = moveLimit - totMoves;
      this.freeCaptures = captureLimit - captureSlots - totCaptures;
      // Logged only when assertions are enabled.
      if (SearchNode.class.desiredAssertionStatus())
      {
         ChessUtils.log(logger, LogLevel.INFO, "Init freeM: {}. freeC: {}", freeMoves, freeCaptures);
      }
      if (this.freeMoves < 0 || this.freeCaptures < 0)
      {
         return 0x2;
      }
      return 0x0;
   }

   
   /**
    * Checks the move and capture invariants by summing the allocations of all slots.
    */
   private boolean isConsistent()
   {
      int totM = 0;
      int totC = 0;
      for (SearchState ss : this.slots)
      {
         totM += ss.allocatedMoves;
         totC += ss.allocatedCaptures;
      }
      if ((totM + this.freeMoves != this.moveLimit) || (totC + this.freeCaptures + captureSlots != captureLimit))
      {
         return false;
      }
      return true;
   }


   /**
    * An unaBlockedCount of -1, set by reset, means captureSlots was not changed in this branch.
    * Slots without a checkpoint keep their current state, and the free counts are recomputed from
    * the totals instead of reversing each change.
    */
   public final void restore(SearchBuffer buffer)
   {
      if (buffer.unaBlockedCount >= 0)
      {
         this.captureSlots = buffer.unaBlockedCount;
      }
      int totalMoves = 0;
      int totalCaptures = 0;
      BackFilters[] active = buffer.getActive();
      for (int i = 0; i < 6; ++i)
      {
         BackFilters checkpoint = active[i];
         SearchState ss = this.slots[i];
         if (checkpoint != null)
         {
            ss.restoreFrom(checkpoint);
         }
         totalMoves += ss.allocatedMoves;
         totalCaptures += ss.allocatedCaptures;
      }
      // Logged only when assertions are enabled.
      if (SearchNode.class.desiredAssertionStatus())
      {
         ChessUtils.log(logger, LogLevel.INFO, "Restore freeM: {}->{}. freeC: {}->{}", this.freeMoves, moveLimit - totalMoves, this.freeCaptures, captureLimit - captureSlots - totalCaptures);
      }
      this.freeMoves = moveLimit - totalMoves;
      this.freeCaptures = captureLimit - captureSlots - totalCaptures;
      // Pairs with the table save done in the buffer's reset.
      buffer.table.restore();
      if (buffer.savedSize != -1)
      {
         // Removing from the end avoids shifting elements; size 7 with savedSize 4 removes indexes
         // 6, 5 and 4.
         for (int i = history.size() - 1; i >= buffer.savedSize; --i)
         {
            this.history.remove(i);
         }
      }
      assert this.freeMoves >= 0;
      assert this.freeCaptures >= 0;
   }

   @Override
   public String toString()
   {
      return "SSS [freeMoves=" + freeMoves + ", freeCaptures=" + freeCaptures + ", numUnaBAtHC=" + captureSlots + "]";
   }

   /**
    * Built from the same fields equals compares, so parent, history, counters, reservedCount and
    * the move cache do not take part.
    */
   @Override
   public int hashCode()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + this.index;
      result = prime * result + freeCaptures;
      result = prime * result + freeMoves;
      result = prime * result + captureLimit;
      result = prime * result + moveLimit;
      result = prime * result + captureSlots;
      result = prime * result + Arrays.hashCode(slotIndex);
      result = prime * result + Arrays.hashCode(slots);
      result = prime * result + ((context == null) ? 0 : context.hashCode());
      result = prime * result + ((board == null) ? 0 : board.hashCode());
      return result;
   }

   /**
    * Compares scalars first, then the slot index arrays, the slots element by element and the
    * null-aware context and board.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      if (this.getClass() != obj.getClass())
      {
         return false;
      }
      SearchNode other = (SearchNode) obj;
      if (this.index != other.index)
      {
         return false;
      }
      if (freeCaptures != other.freeCaptures)
      {
         return false;
      }
      if (freeMoves != other.freeMoves)
      {
         return false;
      }
      if (captureLimit != other.captureLimit)
      {
         return false;
      }
      if (moveLimit != other.moveLimit)
      {
         return false;
      }
      if (captureSlots != other.captureSlots)
      {
         return false;
      }
      if (!Arrays.equals(slotIndex, other.slotIndex))
      {
         return false;
      }
      if (!Arrays.equals(slots, other.slots))
      {
         return false;
      }
      if (this.context == null)
      {
         if (other.context != null)
         {
            return false;
         }
      }
      else if (!context.equals(other.context))
      {
         return false;
      }
      if (this.board == null)
      {
         if (other.board != null)
         {
            return false;
         }
      }
      else if (!board.equals(other.board))
      {
         return false;
      }
      return true;
   }

}
