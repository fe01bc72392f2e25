/*
 * Saves history objects with their lastMove values on a 90-entry stack; restore writes them back
 * newest first, so a history pushed twice ends with its oldest value.
 */
package ch.alnono.trellis;

import ch.alnono.pss.state.PssHistory;

public final class UndoLog {
   private final PssHistory[] stack = new PssHistory[90];
   private final int[] savedValues = new int[90];
   private int top;

   protected final void reset() {
      this.top = -1;
   }

   protected final void push(PssHistory history) {
      this.stack[++this.top] = history;
      this.savedValues[this.top] = history.lastMove;
   }

   protected final void restore() {
      for(int index = this.top; index >= 0; --index) {
         this.stack[index].lastMove = this.savedValues[index];
      }
   }
}
