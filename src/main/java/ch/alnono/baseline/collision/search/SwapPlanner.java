/*
 * Sets per-side flags once in the constructor, from context.config.mask and the piece kinds, piece
 * sides, occupancy and king squares on the board. plan() then checks those flags against the Line
 * rows in context.squares and either reports nothing, reports a block, or records one action on
 * graph.current. The first side is checked before the second, and every block or action returns at
 * once, so one call records at most one action. Each action first checks context.counts and
 * returns -1 instead when the needed count is missing.
 */
package ch.alnono.baseline.collision.search;

import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.search.graph.Spp;
import ch.alnono.pss.state.PssState;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.lists.Link;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.commons.moves.Symbol;

public final class SwapPlanner {
   /**
    * The constructor tests a side only when config.mask contains every bit of LOW_MASKS for that
    * side.
    */
   private static final long[] LOW_MASKS = new long[]{565157600297472L, 18085043209519104L};
   /**
    * Checked only after the LOW_MASKS test has passed; if every bit is present as well, the side
    * gets flag 2 or 32 and its board squares are never looked at.
    */
   private static final long[] HIGH_MASKS = new long[]{1099511693312L, 140737496743936L};
   /**
    * Gives the constructor config and board, and gives plan() squares (indexed by side, then slot)
    * and counts (indexed by side).
    */
   private final Position context;
   /**
    * Only graph.current is used; every action plan() takes is recorded there.
    */
   private final Frame graph;
   // Bits 0x1-0x8 and 0x100 concern the first side, bits 0x10-0x80 and 0x200 the second side.
   private int flags;

   /**
    * Each side ends with at most one of its flags, or none when a branch finds no match; the first
    * side can assign flags directly because flags is still 0 when it runs.
    */
   public SwapPlanner(Position context, Frame graph) {
      this.context = context;
      this.graph = graph;
      ch.alnono.commons.chess.Position board = context.config.context.board;
      if ((context.config.mask & LOW_MASKS[0]) == LOW_MASKS[0]) {
         if ((context.config.mask & HIGH_MASKS[0]) == HIGH_MASKS[0]) {
            this.flags = 2;
         } else if (board.kindAt[16] == 4 || board.kindAt[40] == 4) {
            // Bit 16 of the mask selects the test on square 40; without it, bit 40 of the mask may
            // select the matching test on square 16 below.
            if ((context.config.mask & 65536L) != 0L) {
               if ((board.kindAt[40] == 3 || board.kindAt[40] == 2) && board.sideAt[40] == 1) {
                  int kingSquare;
                  // King square 32 is accepted at once; 24 is accepted only when occupancy bit 32
                  // is clear and neither square 26 nor square 42 holds a kind-5 piece of side 1.
                  if ((kingSquare = board.kingSquares[0]) == 32) {
                     this.flags = 4;
                  } else if (kingSquare == 24 && (board.occupancy & 4294967296L) == 0L && (board.kindAt[26] != 5 || board.sideAt[26] != 1) && (board.kindAt[42] != 5 || board.sideAt[42] != 1)) {
                     this.flags = 4;
                  }
               }

               // Any failure of the square-40 test leaves flags at 0, so this branch always ends
               // with either 4 or 256.
               if (this.flags != 4) {
                  this.flags = 256;
               }
            } else if ((context.config.mask & 1099511627776L) != 0L && (board.kindAt[16] == 3 || board.kindAt[16] == 2) && board.sideAt[16] == 1) {
               // Mirrors the test above: king square 24 is accepted at once, and 32 only when
               // occupancy bit 24 is clear and squares 18 and 34 hold no kind-5 piece of side 1;
               // otherwise flags stays 0.
               int kingSquare = board.kingSquares[0];
               if (kingSquare == 24) {
                  this.flags = 8;
               } else if (kingSquare == 32 && (board.occupancy & 16777216L) == 0L && (board.kindAt[18] != 5 || board.sideAt[18] != 1) && (board.kindAt[34] != 5 || board.sideAt[34] != 1)) {
                  this.flags = 8;
               }
            }
         } else {
            // Neither square 16 nor square 40 holds kind 4, so the first side gets the plain flag
            // 1.
            this.flags = 1;
         }
      }

      // The same decision tree for the second side uses squares 23 and 47, pieces of side 0,
      // kingSquares[1], and the mask and occupancy bits that go with those squares.
      if ((context.config.mask & LOW_MASKS[1]) == LOW_MASKS[1]) {
         if ((context.config.mask & HIGH_MASKS[1]) == HIGH_MASKS[1]) {
            this.flags |= 32;
         } else if (board.kindAt[23] == 4 || board.kindAt[47] == 4) {
            int kingSquare;
            if ((context.config.mask & 8388608L) != 0L) {
               if ((board.kindAt[47] == 3 || board.kindAt[47] == 2) && board.sideAt[47] == 0) {
                  if ((kingSquare = board.kingSquares[1]) == 39) {
                     this.flags |= 64;
                  } else if (kingSquare == 31 && (board.occupancy & 549755813888L) == 0L && (board.kindAt[29] != 5 || board.sideAt[29] != 0) && (board.kindAt[45] != 5 || board.sideAt[45] != 0)) {
                     this.flags |= 64;
                  }
               }

               if ((this.flags & 64) == 0) {
                  // Or-ed in like the other second-side bits, so any first-side bits already set
                  // are kept for plan().
                  this.flags |= 512;
               }
            } else if ((context.config.mask & 140737488355328L) != 0L && (board.kindAt[23] == 3 || board.kindAt[23] == 2) && board.sideAt[23] == 0) {
               if ((kingSquare = board.kingSquares[1]) == 31) {
                  this.flags |= 128;
               } else if (kingSquare == 39 && (board.occupancy & 2147483648L) == 0L && (board.kindAt[21] != 5 || board.sideAt[21] != 0) && (board.kindAt[37] != 5 || board.sideAt[37] != 0)) {
                  this.flags |= 128;
               }
            }
         } else {
            // Neither square 23 nor square 47 holds kind 4.
            this.flags |= 16;
         }
      }

   }

   // Returns 0 when nothing applies, -1 when blocked and -2 when an action was taken.
   public final int plan() {
      // No flag is set on either side, so no line is read.
      if (this.flags == 0) {
         return 0;
      } else {
         boolean pending;
         // pending is true for flag 2, or for flag 4 (or 8) when a tail of the other side's rows
         // 1, 2, 3 or 8 to 15 has hIndex 5 (or 4).
         if ((this.flags & 2) != 0) {
            pending = true;
         } else {
            firstSide: {
               if ((this.flags & 4) != 0) {
                  if (((Spp)this.context.squares[1][2].tail().value).hIndex != 5 && ((Spp)this.context.squares[1][3].tail().value).hIndex != 5 && ((Spp)this.context.squares[1][1].tail().value).hIndex != 5) {
                     for(int slot = 8; slot <= 15; ++slot) {
                        if (((Spp)this.context.squares[1][slot].tail().value).hIndex == 5) {
                           pending = true;
                           break firstSide;
                        }
                     }
                  } else {
                     pending = true;
                     break firstSide;
                  }
               } else if ((this.flags & 8) != 0) {
                  if (((Spp)this.context.squares[1][2].tail().value).hIndex != 4 && ((Spp)this.context.squares[1][3].tail().value).hIndex != 4 && ((Spp)this.context.squares[1][1].tail().value).hIndex != 4) {
                     for(int slot = 8; slot <= 15; ++slot) {
                        if (((Spp)this.context.squares[1][slot].tail().value).hIndex == 4) {
                           pending = true;
                           break firstSide;
                        }
                     }
                  } else {
                     pending = true;
                     break firstSide;
                  }
               }

               // Reached by every path that does not break out with pending set, including when
               // neither flag 4 nor flag 8 is set.
               pending = false;
            }
         }

         boolean lastPending = pending;
         // A pending side blocks unless the head and tail of its own row 1 are the same node.
         if (pending && this.context.squares[0][1].head() != this.context.squares[0][1].tail()) {
            return -1;
         } else {
            Line route;
            Line sideRoute;
            Line castleRoute;
            Link node;
            Link scan;
            PssState moverState;
            Spp nextNode;
            Spp afterNext;
            int target;
            int linked;
            int length;
            int cost;
            boolean found;
            // Flag 256 never records anything. It blocks when the line reached through row 5's
            // target has length 3 or 2 and its tail does not have hIndex 5 with a non-negative
            // target, unless row 1 is a single node whose target line has length 5.
            if ((this.flags & 256) != 0) {
               target = this.context.squares[0][5].target();
               route = this.context.squares[1][target];
               length = Symbol.lengthsB[route.slot()];
               if ((length == 3 || length == 2) && (((Spp)route.tail().value).hIndex != 5 || route.target() < 0)) {
                  sideRoute = this.context.squares[0][1];
                  if (sideRoute.head() != sideRoute.tail() || sideRoute.target() < 0) {
                     return -1;
                  }

                  linked = sideRoute.target();
                  castleRoute = this.context.squares[1][linked];
                  if (Symbol.lengthsB[castleRoute.slot()] != 5) {
                     return -1;
                  }
               }
            }

            // Flag 1 goes on only when row 1 does not point to 6, to 7 or to a length-5 line at 8
            // or above, or when its head differs from its tail, and only when rows 4 and 5 share a
            // target, which then indexes the other side's row.
            if ((this.flags & 1) != 0 && ((route = this.context.squares[0][1]).target() != 6 && route.target() != 7 && (route.target() < 8 || Symbol.lengthsB[this.context.squares[1][route.target()].slot()] != 5) || route.head() != route.tail()) && (target = this.context.squares[0][4].target()) == this.context.squares[0][5].target()) {
               sideRoute = this.context.squares[1][target];
               length = Symbol.lengthsB[sideRoute.slot()];
               if (length == 3 || length == 2) {
                  // Walks from the head to the first node with hIndex 4, blocking if an hIndex 5
                  // comes first; node keeps that hIndex-4 node for every step below.
                  for(node = sideRoute.head(); node != null && ((Spp)node.value).hIndex != 4; node = node.getNext()) {
                     if (((Spp)node.value).hIndex == 5) {
                        return -1;
                     }
                  }

                  castleRoute = this.context.squares[0][6];
                  // When row 6 has the same target and is a single node, an hIndex 6 anywhere
                  // after node leads to a set(0, 6, true, 2) change, provided counts[0] is at
                  // least 2.
                  if (castleRoute.target() == target && castleRoute.head() == castleRoute.tail()) {
                     found = false;

                     for(scan = node.getNext(); scan != null; scan = scan.getNext()) {
                        if (((Spp)scan.value).hIndex == 6) {
                           found = true;
                           break;
                        }
                     }

                     if (found) {
                        if (this.context.counts[0] < 2) {
                           return -1;
                        }

                        this.graph.current.newChange().set(0, 6, true, 2);
                        return -2;
                     }
                  }

                  // Only a mover with status 1 whose next node has a state and lies on rank 0 is
                  // charged here.
                  if ((moverState = ((Spp)node.value).chain).history.lastMove == 1 && (nextNode = (Spp)node.getNext().value).chain != null && Squares.rankOf[nextNode.gIndex] == 0) {
                     // gIndex 40 or 56 costs 3 and 48 costs 4; any other value from 40 up costs 0,
                     // so the counter check always passes. For example, 48 needs counts[1] to be
                     // at least 4.
                     if (nextNode.gIndex >= 40) {
                        cost = nextNode.gIndex != 40 && nextNode.gIndex != 56 ? (nextNode.gIndex == 48 ? 4 : 0) : 3;
                        if (this.context.counts[1] < cost) {
                           return -1;
                        }

                        // First-side removals are charged to counts[1] and recorded with side 1.
                        this.graph.current.nextChangeRecord().setRemove(moverState.history, 1, cost);
                        return -2;
                     }

                     // These two values share a fixed cost of 3 and are not looked past.
                     if (nextNode.gIndex == 24 || nextNode.gIndex == 32) {
                        if (this.context.counts[1] < 3) {
                           return -1;
                        }

                        this.graph.current.nextChangeRecord().setRemove(moverState.history, 1, 3);
                        return -2;
                     }

                     // Reached only when nextNode matched neither case above; the node two steps
                     // after node decides what follows.
                     afterNext = (Spp)node.getNext().getNext().value;
                     // 2147483547 is 100 below Integer.MAX_VALUE, so only iffMax values near the
                     // top of the int range pass.
                     if (nextNode.chain.history.lastMove == 1 && afterNext.iffMax >= 2147483547) {
                        if (afterNext.gIndex == 48 || afterNext.gIndex == 56) {
                           // Example: nextNode at 0 and afterNext at 48 give 2 + 1 = 3; nextNode
                           // elsewhere with afterNext at 48 gives 4; afterNext at 56 keeps 2 or 3.
                           cost = nextNode.gIndex == 0 ? 2 : 3;
                           if (afterNext.gIndex == 48) {
                              ++cost;
                           }

                           if (this.context.counts[1] < cost) {
                              return -1;
                           }

                           // This removes the next node's history, not the mover's as in the cases
                           // above.
                           this.graph.current.nextChangeRecord().setRemove(nextNode.chain.history, 1, cost);
                           return -2;
                        }

                        if (afterNext.gIndex == 40 && afterNext.hIndex == 5) {
                           // Unlike the removals, which check the other side's counter, the swap
                           // checks counts for side 0 itself.
                           return this.markSwap(0, ((Spp)node.value).chain, ((Spp)node.getNext().value).chain);
                        }
                     }
                  }
               }
            }

            // Reached only when the first side neither blocked nor acted, so first-side actions
            // always come first within one call.
            if ((this.flags & 32) != 0) {
               pending = true;
            } else {
               secondSide: {
                  if ((this.flags & 64) != 0) {
                     if (((Spp)this.context.squares[0][2].tail().value).hIndex != 5 && ((Spp)this.context.squares[0][3].tail().value).hIndex != 5 && ((Spp)this.context.squares[0][1].tail().value).hIndex != 5) {
                        for(int slot = 8; slot <= 15; ++slot) {
                           if (((Spp)this.context.squares[0][slot].tail().value).hIndex == 5) {
                              pending = true;
                              break secondSide;
                           }
                        }
                     } else {
                        pending = true;
                        break secondSide;
                     }
                  } else if ((this.flags & 128) != 0) {
                     if (((Spp)this.context.squares[0][2].tail().value).hIndex != 4 && ((Spp)this.context.squares[0][3].tail().value).hIndex != 4 && ((Spp)this.context.squares[0][1].tail().value).hIndex != 4) {
                        for(int slot = 8; slot <= 15; ++slot) {
                           if (((Spp)this.context.squares[0][slot].tail().value).hIndex == 4) {
                              pending = true;
                              break secondSide;
                           }
                        }
                     } else {
                        pending = true;
                        break secondSide;
                     }
                  }

                  pending = false;
               }
            }

            lastPending = pending;
            // Same row-1 rule as for the first side, now applied to the second side's row 1.
            if (pending && this.context.squares[1][1].head() != this.context.squares[1][1].tail()) {
               return -1;
            } else if ((this.flags & 512) != 0 && ((length = Symbol.lengthsB[(route = this.context.squares[0][target = this.context.squares[1][5].target()]).slot()]) == 3 || length == 2) && (((Spp)route.tail().value).hIndex != 5 || route.target() < 0) && ((route = this.context.squares[1][1]).head() != route.tail() || route.target() < 0 || Symbol.lengthsB[this.context.squares[0][route.target()].slot()] != 5)) {
               return -1;
            } else {
               // Mirrors the flag-1 rule with the rows swapped; the shared target of rows 4 and 5
               // now indexes the first side's row.
               if ((this.flags & 16) != 0 && ((route = this.context.squares[1][1]).target() != 6 && route.target() != 7 && (route.target() < 8 || Symbol.lengthsB[this.context.squares[0][route.target()].slot()] != 5) || route.head() != route.tail()) && (target = this.context.squares[1][4].target()) == this.context.squares[1][5].target()) {
                  sideRoute = this.context.squares[0][target];
                  length = Symbol.lengthsB[sideRoute.slot()];
                  if (length == 3 || length == 2) {
                     for(node = sideRoute.head(); node != null && ((Spp)node.value).hIndex != 4; node = node.getNext()) {
                        if (((Spp)node.value).hIndex == 5) {
                           return -1;
                        }
                     }

                     castleRoute = this.context.squares[1][6];
                     if (castleRoute.target() == target && castleRoute.head() == castleRoute.tail()) {
                        found = false;

                        for(scan = node.getNext(); scan != null; scan = scan.getNext()) {
                           if (((Spp)scan.value).hIndex == 6) {
                              found = true;
                              break;
                           }
                        }

                        if (found) {
                           if (this.context.counts[1] < 2) {
                              return -1;
                           }

                           this.graph.current.newChange().set(1, 6, true, 2);
                           return -2;
                        }
                     }

                     // The second side checks rank 7 where the first side checked rank 0.
                     if ((moverState = ((Spp)node.value).chain).history.lastMove == 1 && (nextNode = (Spp)node.getNext().value).chain != null && Squares.rankOf[nextNode.gIndex] == 7) {
                        if (nextNode.gIndex >= 47) {
                           // Mirror of the first side on rank 7: 47 or 63 cost 3, 55 costs 4,
                           // other variants from 47 up cost 0.
                           cost = nextNode.gIndex != 47 && nextNode.gIndex != 63 ? (nextNode.gIndex == 55 ? 4 : 0) : 3;
                           if (this.context.counts[0] < cost) {
                              return -1;
                           }

                           // Second-side removals are charged to counts[0] and recorded with side
                           // 0.
                           this.graph.current.nextChangeRecord().setRemove(moverState.history, 0, cost);
                           return -2;
                        }

                        if (nextNode.gIndex == 31 || nextNode.gIndex == 39) {
                           if (this.context.counts[0] < 3) {
                              return -1;
                           }

                           this.graph.current.nextChangeRecord().setRemove(moverState.history, 0, 3);
                           return -2;
                        }

                        afterNext = (Spp)node.getNext().getNext().value;
                        if (nextNode.chain.history.lastMove == 1 && afterNext.iffMax >= 2147483547) {
                           if (afterNext.gIndex == 55 || afterNext.gIndex == 63) {
                              // Mirror cost: nextNode at 7 starts at 2, any other position at 3,
                              // plus 1 when afterNext is 55.
                              cost = nextNode.gIndex == 7 ? 2 : 3;
                              if (afterNext.gIndex == 55) {
                                 ++cost;
                              }

                              if (this.context.counts[0] < cost) {
                                 return -1;
                              }

                              this.graph.current.nextChangeRecord().setRemove(nextNode.chain.history, 0, cost);
                              return -2;
                           }

                           if (afterNext.gIndex == 47 && afterNext.hIndex == 5) {
                              // The swap checks counts[1], the second side's own counter.
                              return this.markSwap(1, ((Spp)node.value).chain, ((Spp)node.getNext().value).chain);
                           }
                        }
                     }
                  }
               }

               // Flags were set, but no rule blocked or acted, so the caller gets the same 0 as
               // with no flags.
               return 0;
            }
         }
      }
   }

   // Marks both nodes of the swap; needs at least two units on the given side's counter.
   private int markSwap(int side, PssState mover, PssState partner) {
      if (this.context.counts[side] < 2) {
         return -1;
      } else {
         // Two records are added: a double mark with 4 on the mover's history, then a move of the
         // partner's history for side with 0.
         this.graph.current.nextChangeRecord().setMarkDouble(mover.history, 4);
         this.graph.current.nextChangeRecord().setMove(partner.history, side, 0);
         return -2;
      }
   }
}
