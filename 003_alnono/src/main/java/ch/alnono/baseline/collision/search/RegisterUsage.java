package ch.alnono.baseline.collision.search;

import ch.alnono.baseline.collision.engine.Position;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves.Symbol;

/**
 * Per-side summary of routes 8 to 15, filled lazily by computeMasks; arrays are indexed by side 0
 * or 1.
 */
public final class RegisterUsage {
   private final Position model;
   public final int[] bankMask;
   public final int[][] regBits;
   public final int[] pinnedRegs;
   public final boolean[] hasCall;
   public final boolean[] hasBarrier;
   public final int[] conflicts;
   public final int[] usedRegs;

   public RegisterUsage(Position model) {
      this.model = model;
      this.bankMask = new int[2];
      this.conflicts = new int[2];
      this.usedRegs = new int[2];
      // -1 marks a side whose masks are not computed yet; computeMasks resets it to 0 first.
      this.bankMask[0] = -1;
      this.bankMask[1] = -1;
      this.hasCall = new boolean[2];
      this.hasBarrier = new boolean[2];
      this.regBits = new int[2][8];
      this.pinnedRegs = new int[2];
   }

   // Computed once per side; -1 marks a side that has not been computed yet.
   public final void computeMasks(int side) {
      if (this.bankMask[side] == -1) {
         this.bankMask[side] = 0;
         int used = 0;

         for(int slot = 8; slot <= 15; ++slot) {
            RouteNode entry;
            int current;
            // Only entries whose slot differs from their index are counted.
            if ((current = (entry = this.model.squares[side][slot]).getIndex()) != slot) {
               int paired = Symbol.pairTable[side][current];
               int bank = Squares.rankOf[paired];
               // A bank reached twice is recorded in conflicts; used keeps the first occurrence.
               if ((used & 1 << bank) != 0) {
                  this.conflicts[side] |= 1 << bank;
               } else {
                  used |= 1 << bank;
               }

               int lastBank = Squares.rankOf[((SppNode)entry.current.previous().value).variant];
               // When the paired square and the variant of the node before the current one share
               // a rank, the low byte marks the bank, bits 8 to 15 mark an unsettled length-4
               // entry and bits 16 to 23 an unsettled length-2 entry; for bank 3 these are bits 3,
               // 11 and 19.
               if (bank == lastBank) {
                  this.bankMask[side] |= 1 << bank;
                  this.regBits[side][bank] |= 1 << slot;
                  int length;
                  boolean settled;
                  if ((length = Symbol.lengthsB[current]) == 4) {
                     // Settled means the current node ends the route and the entry has a
                     // non-negative track.
                     settled = entry.current.next() == null && entry.getTrack() >= 0;
                     if (!settled) {
                        this.bankMask[side] |= 1 << bank + 8;
                     }
                  } else if (length == 2) {
                     settled = entry.current.next() == null && entry.getTrack() >= 0;
                     if (!settled) {
                        this.bankMask[side] |= 1 << bank + 16;
                     }
                  }
               } else if (lastBank == 4 && Symbol.lengthsB[entry.getIndex()] <= 3) {
                  this.pinnedRegs[side] |= 1 << slot;
               }

               if (lastBank == 3) {
                  this.hasCall[side] = true;
               }

               if (lastBank == 5) {
                  this.hasBarrier[side] = true;
               }
            }
         }

         this.usedRegs[side] = used;
      }

   }
}
