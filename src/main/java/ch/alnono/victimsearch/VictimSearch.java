/*
 * Searches for victims that a capturing piece's route can take. It takes the first square in
 * route.pieceSquares without a victim and tries each eligible piece of side (indexes 1 to 15): it
 * prices the piece's way to that square and, where the free move and capture budget allows,
 * assigns it there for the time of the search. The route comes either from the position's pending
 * pool through initialize or from assignPath, and run gives any pooled link back. searchMoves
 * picks and prices candidates, tryMove appends a temporary link to the victim's path, and
 * applyMove records the capture on the capturing path, places the victim and either continues
 * through header.continueFrom or flushes once the route is complete. Every change to the victim,
 * the path and the state is undone before the next candidate.
 */
package ch.alnono.victimsearch;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.lists.Link;
import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.search.node.Node;
import ch.alnono.cache.pass.Placement;
import ch.alnono.cache.pass.SearchNode;
import ch.alnono.chess.state.Position;
import ch.alnono.pss.state.PssState;

public class VictimSearch extends BaseEncoder {
   /**
    * Side whose pieces are tried as victims; it indexes context.nodes and header.pathIds.
    */
   private int side;
   /**
    * Side of the capturing piece, looked up through Indexes.colors for this task's index.
    */
   protected final int pieceIndex;
   private final Matrix moveTable;
   protected final Position gameState;
   protected PositionKey route;
   protected Node move;
   /**
    * Link borrowed from pendingPcpl by initialize and given back by run; null when the route came
    * from assignPath.
    */
   protected Link savedNode;
   /**
    * Current link on the capturing path; searchMoves leaves it on the square being filled.
    */
   protected Link node;
   protected int step;
   /**
    * Victim index being tried, kept in a field so getChoiceKey can name it.
    */
   private int direction;
   private final int maxAttempts;
   /**
    * Zero-based count of victims that passed the eligibility checks; -1 reads as UNUSED.
    */
   private int candidate;

   public VictimSearch(SeekController controller, int side) {
      this(5, controller, side);
   }

   public VictimSearch(int type, SeekController controller, int side) {
      super(type, controller, side);
      this.side = side;
      this.pieceIndex = Indexes.colors[this.index];
      this.gameState = controller.positions[this.pieceIndex];
      // Matrix 7 prices the last leg from a promotion target square to the capture square.
      this.moveTable = this.state.tables.matrices[7];
      this.maxAttempts = 16 - Integer.bitCount(this.tables.flags);
   }

   public void initialize() {
      this.savedNode = this.gameState.pendingPcpl.take();
      this.route = (PositionKey)this.savedNode.value;
      this.move = this.context.nodes[this.pieceIndex][this.route.entryIndex];
      this.node = this.move.chain.head.next();
      this.step = 0;
   }

   public void assignPath(PositionKey route, Link node, int side, int step) {
      this.savedNode = null;
      this.route = route;
      this.step = step;
      this.node = node;
      this.move = this.context.nodes[this.pieceIndex][this.route.entryIndex];
   }

   /**
    * A negative slot tells searchMoves and applyMove not to write into the header trace;
    * subclasses return a slot index.
    */
   protected int getSide() {
      return -1;
   }

   @Override
   public void run() {
      this.searchMoves();
      if (this.savedNode != null) {
         this.gameState.pendingPcpl.give(this.savedNode);
      }

   }

   protected final void searchMoves() {
      // Starting at the current step, route squares already holding a victim (vMt of 0 or more)
      // are skipped, each traced with bit 32 when a slot is set, until a square with a negative
      // vMt is found.
      int square = this.route.pieceSquares[this.step];
      this.candidate = -1;
      // Walk the path, recording squares already assigned, until a square without a victim is found
      do {
         if (((PssState)this.node.value).sequence == square) {
            if (((PssState)this.node.value).vMt < 0) {
               break;
            }

            int slot;
            if ((slot = this.getSide()) >= 0) {
               this.header.trace.entries[this.index].slots[slot][this.step] = ((PssState)this.node.value).vMt | 32;
            }

            // When the last link or the last route square is already filled, the route is complete
            // and is flushed as it is.
            if (this.node.next() == null || this.step == this.route.pieceSquares.length - 1) {
               this.header.flush();
               return;
            }

            ++this.step;
            square = this.route.pieceSquares[this.step];
         }

         this.node = this.node.next();
      } while (this.node != null);

      // Every route square must lie on the capturing path, so reaching the end of the path without
      // finding it is an error.
      if (this.node == null) {
         throw new IllegalStateException("Could not find assassinationSquare square " + BoardTables.squareName(square) + " on path: " + this.move);
      }

      boolean onHomeFile = Geometry.backFiles[this.side] == BoardTables.rankOf[square];
      int[] blocked = this.tables.blocked;

      // A victim qualifies when it is not the capturing path's hint, is unblocked and unflagged,
      // and has a hint below -1.
      for (this.direction = 1; this.direction < 16; ++this.direction) {
         Node victim;
         if (this.move.hint != this.direction && blocked[this.direction] == -1 && !(victim = this.context.nodes[this.side][this.direction]).flagged && victim.hint != -1 && victim.hint < 0) {
            ++this.candidate;
            int pathId = this.header.pathIds[this.side][this.direction];
            SearchNode searchNode;
            // The victim's search node must either have no placements or report the victim index
            // as occupied.
            if (((Placement[])(searchNode = this.state.nodes[pathId]).placements).length <= 0 || searchNode.isOccupied(this.direction)) {
               int from;
               // When the victim's path already ends on the capture square, it is assigned there
               // with flag 64; a rule in 16..23 is mapped through Encoding.baseRules for that call
               // only. The pricing below still runs, though most branches need from != square.
               if ((from = ((PssState)victim.chain.tail.value).sequence) == square) {
                  this.writer.begin();
                  int rule = victim.ruleIndex;
                  if (victim.ruleIndex >= 16 && victim.ruleIndex <= 23) {
                     victim.ruleIndex = Encoding.baseRules[rule];
                  }

                  this.applyMove(square, square, victim, 64);
                  victim.ruleIndex = rule;
               }

               Entry costTable = this.state.tables.entries[victim.ruleIndex];
               // Indexes 8 and up are priced by rule range: up to 15 with entry distances and
               // levels, 34 and up with a matrix cost only, and 16..33 through promotions and then
               // the slot matrix.
               if (this.direction >= 8) {
                  if (victim.ruleIndex <= 15) {
                     if (!onHomeFile && from != square) {
                        byte extra = costTable.levels[from][square];
                        byte cost;
                        if ((cost = costTable.distances[from][square]) <= this.state.freeMoves && extra <= this.state.freeCaptures) {
                           this.writer.begin();
                           this.tryMove(square, square, victim, cost, extra, 128);
                        }

                        // En passant case: the victim index minus 8 must equal the square's ranks
                        // value, the square must lie on the en passant file for the capturing
                        // side, and the victim's chain must hold one link. The victim then moves
                        // to the square plus one pawn step at cost 1, while the capture is
                        // recorded on the route square.
                        if (BoardTables.ranks[square] == this.direction - 8 && BoardTables.files[square] == Geometry.enPassantFiles[Indexes.colors[this.index]]) {
                           Link head = victim.chain.head;
                           if (head == victim.chain.tail && this.state.freeMoves > 0) {
                              int captureSquare = square + Geometry.pawnSteps[this.index];
                              this.writer.begin();
                              this.tryMove(captureSquare, square, victim, 1, 0, 256);
                           }
                        }
                     }
                  } else if (victim.ruleIndex >= 34) {
                     Matrix matrix;
                     byte cost;
                     if (from != square && (cost = (matrix = this.state.tables.matrices[Encoding.matrixIndexes[victim.ruleIndex]]).costs[from][square]) <= this.state.freeMoves) {
                        this.writer.begin();
                        this.tryMove(square, square, victim, cost, 0, 512);
                     }
                  } else {
                     int file = BoardTables.rankOf[from];
                     // min is 7 minus the coordinate for side 0, or the coordinate itself
                     // otherwise, capped at 5; for example side 0 on coordinate 2 gives 5, so 6
                     // free moves are needed, or 5 on the home file.
                     int min = Math.min(5, this.side == 0 ? 7 - file : file);
                     int rule = victim.ruleIndex;
                     int[] promotions;
                     if ((this.state.freeMoves >= min + 1 || this.state.freeMoves >= min && onHomeFile) && (promotions = this.tables.pathTable[this.direction][15]) != null) {
                        // Saved before any link is added, so tail.next() below is the link
                        // appended for the promotion target.
                        Link tail = victim.chain.tail;

                        for (int k = 0; k < promotions.length; ++k) {
                           int promotedRule = promotions[k];
                           Entry promotedTable;
                           byte cost = (promotedTable = this.state.tables.entries[promotedRule]).distances[from][square];
                           byte extra = promotedTable.levels[from][square];
                           if (cost <= this.state.freeMoves && extra <= this.state.freeCaptures) {
                              int target = Encoding.targetSquares[this.side][promotedRule];
                              Matrix slotMatrix;
                              byte targetCost = (slotMatrix = this.getSlot()).costs[from][target];
                              byte targetExtra = slotMatrix.pathCost[from][target];
                              this.writer.begin();
                              if (targetExtra > 0) {
                                 this.writer.trace.record(victim.label, ((PssState)victim.chain.tail.value).sequence, target);
                              }

                              // The victim is extended to the promoted rule's target square; it is
                              // assigned there directly when the target is the capture square,
                              // otherwise moved on at moveTable cost. Flags are 1 << (k + 13) or 1
                              // << (k + 22), so k = 1 gives 16384 or 8388608.
                              victim.addLink(target, -3, targetCost, targetExtra, 2);
                              victim.ruleIndex = promotedRule;
                              if (target == square) {
                                 this.applyMove(square, square, victim, 1 << k + 13);
                              } else {
                                 this.tryMove(square, square, victim, this.moveTable.costs[target][square], 0, 1 << k + 22);
                              }

                              victim.ruleIndex = rule;
                              // The rule and the appended target link are handed back before the
                              // next promotion is tried.
                              victim.updateLink(tail.next(), targetCost, targetExtra);
                           }
                        }
                     }

                     // Without promotion the victim is priced with the slot matrix, under its base
                     // rule set only around the tryMove call.
                     if (!onHomeFile && from != square) {
                        byte extra = this.getSlot().pathCost[from][square];
                        byte cost;
                        if ((cost = this.getSlot().costs[from][square]) <= this.state.freeMoves && extra <= this.state.freeCaptures) {
                           this.writer.begin();
                           victim.ruleIndex = Encoding.baseRules[rule];
                           this.tryMove(square, square, victim, cost, extra, 2048);
                           victim.ruleIndex = rule;
                        }

                        if (BoardTables.ranks[square] == this.direction - 8 && BoardTables.files[square] == Geometry.enPassantFiles[Indexes.colors[this.index]]) {
                           Link head = victim.chain.head;
                           if (head == victim.chain.tail && this.state.freeMoves > 0) {
                              int captureSquare = square + Geometry.pawnSteps[this.index];
                              victim.ruleIndex = Encoding.baseRules[rule];
                              this.writer.begin();
                              this.tryMove(captureSquare, square, victim, 1, 0, 1024);
                              victim.ruleIndex = rule;
                           }
                        }
                     }
                  }
               } else if (from != square) {
                  // Index 4 may only be taken on squares whose sides value is 1 when side is 0 (0
                  // otherwise), index 5 the reverse; other squares skip to the next victim.
                  if (this.direction == 4) {
                     int squareSide = BoardTables.sides[square];
                     int expectedSide;
                     if ((expectedSide = this.side == 0 ? 1 : 0) != squareSide) {
                        continue;
                     }
                  } else if (this.direction == 5) {
                     int squareSide = BoardTables.sides[square];
                     int expectedSide;
                     if ((expectedSide = this.side == 0 ? 0 : 1) != squareSide) {
                        continue;
                     }
                  }

                  int cost;
                  // A victim whose chain has one link is priced with distanceFrom the square,
                  // otherwise by the distance from its tail square.
                  if ((cost = victim.chain.head == victim.chain.tail ? costTable.distanceFrom(square) : (int)costTable.distances[from][square]) <= this.state.freeMoves) {
                     this.writer.begin();
                     this.tryMove(square, square, victim, cost, 0, 4096);
                  }
               }
            }
         }
      }
   }

   /**
    * Appends victimSquare to the victim's path with the given cost, traces it when extra is
    * positive, assigns the victim through applyMove, then removes the link with the same cost and
    * extra.
    */
   private void tryMove(int victimSquare, int routeSquare, Node victim, int cost, int extra, int flags) {
      Link added = victim.addLink(victimSquare, -3, cost, extra, 0);
      this.prepareNode(victim);
      if (extra > 0) {
         this.writer.trace.record(victim.label, ((PssState)victim.chain.tail.previous().value).sequence, victimSquare);
      }

      this.applyMove(victimSquare, routeSquare, victim, flags);
      victim.removeLink(added, cost, extra);
   }

   /**
    * Marks the victim as taken by this route and writes its label into the capturing path at
    * routeSquare. If state.applyMove accepts, it records label | flags and recurses to the next
    * route square or flushes. The victim fields, the path flag and the mask are restored
    * afterwards.
    */
   private void applyMove(int victimSquare, int routeSquare, Node victim, int flags) {
      int hint = victim.hint;
      boolean flagged = victim.flagged;
      victim.flagged = true;
      victim.hint = this.route.entryIndex;
      boolean marked = victim.marked;
      // marked is set only when the victim ends on a square other than the route square, as in the
      // en passant calls.
      victim.marked = victimSquare != routeSquare;

      Link link;
      // routeSquare must be on the path after the head, which searchMoves has already checked.
      for(link = this.move.chain.head.next(); ((PssState)link.value).sequence != routeSquare; link = link.next()) {
      }

      int previous = ((PssState)link.value).vMt;
      long mask = this.move.takeMask();
      ((PssState)link.value).vMt = victim.label;
      if (victim.label < 8) {
         this.session.place(victim.label, this.writer, this.context, this.state.freeMoves, this.state.parent.freeMoves);
      } else {
         this.session.placeUnion(victim.label, this.index, this.writer, this.context, this.state.freeMoves, this.state.parent.freeMoves);
      }

      if (this.state.applyMove(this.writer, victim, 1, false)) {
         int slot;
         if ((slot = this.getSide()) >= 0) {
            this.header.trace.entries[this.index].slots[slot][this.step] = victim.label | flags;
         }

         if (this.node.next() != null && this.step != this.route.pieceSquares.length - 1) {
            // The next step continues from the following link; the slot passed is -1 in the base
            // class.
            this.header.continueFrom(this.side, this.route, this.node.next(), slot, this.step + 1);
         } else {
            this.header.flush();
         }
      }

      this.state.restore(this.writer);
      this.state.apply(this.writer);
      ((PssState)link.value).vMt = previous;
      this.move.restoreMask(mask);
      victim.flagged = flagged;
      victim.hint = hint;
      victim.marked = marked;
   }

   @Override
   public final String getName() {
      return "Victim";
   }

   @Override
   public final String getProgressKey() {
      return this.candidate == -1 ? "UNUSED" : "(" + (this.candidate + 1) + "/" + this.maxAttempts + ")";
   }

   @Override
   public final String getChoiceKey() {
      // Reads as square: capturer x[victim]square, using the current step and victim index.
      int square = this.route.pieceSquares[this.step];
      StringBuilder builder;
      (builder = new StringBuilder()).append(BoardTables.squareName(square)).append(": ");
      builder.append(NameTable.names[Indexes.colors[this.index]][this.route.entryIndex].text());
      builder.append("x[");
      builder.append(NameTable.names[this.side][this.direction].text());
      builder.append("]");
      builder.append(BoardTables.squareName(square));
      return builder.toString();
   }

   @Override
   public String toString() {
      return "PCPAssignVSP [pCapturingPB=" + this.route + "]";
   }
}
