/*
 * Runs the victim search with its route taken from the position's piece list at pendingFpcpIndex
 * rather than from a pooled link, and reports a slot through getSide so that every victim assigned
 * or already present is written into the header trace.
 */
package ch.alnono.victimsearch;

import ch.alnono.commons.lists.Link;
import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.chess.castling.SeekController;

public final class AssignVictimSearch extends VictimSearch {
   private int assignedSide;

   public AssignVictimSearch(SeekController controller, int side) {
      super(2, controller, side);
   }

   @Override
   public final void initialize() {
      this.route = this.gameState.pieces[this.gameState.pendingFpcpIndex];
      this.move = this.context.nodes[this.pieceIndex][this.route.entryIndex];
      this.node = this.move.chain.head.next();
      this.step = 0;
      this.move = this.context.nodes[this.pieceIndex][this.route.entryIndex];
   }

   @Override
   public final void assignPath(PositionKey route, Link node, int side, int step) {
      this.assignedSide = side;
      this.savedNode = null;
      this.route = route;
      this.step = step;
      this.node = node;
      this.move = this.context.nodes[this.pieceIndex][this.route.entryIndex];
   }

   @Override
   public final void run() {
      int savedIndex = this.gameState.pendingFpcpIndex;
      if (this.step == 0) {
         // On a fresh start the slot is the current pending index, which is advanced while
         // searchMoves runs and put back afterwards, so calls nested inside the search read the
         // next index.
         this.assignedSide = savedIndex;
         ++this.gameState.pendingFpcpIndex;
      }

      this.searchMoves();
      this.gameState.pendingFpcpIndex = savedIndex;
   }

   @Override
   protected final int getSide() {
      return this.assignedSide;
   }
}
