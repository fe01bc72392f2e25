/*
 * Keeps 50 prebuilt UndoLogs used as a stack: acquire pre-increments depth and resets that log, so
 * the first acquire returns index 1; release steps back.
 */
package ch.alnono.trellis;

final class UndoLogPool {
   private final UndoLog[] pool = new UndoLog[50];
   private int depth;

   UndoLogPool() {
      for(int i = 0; i < this.pool.length; ++i) {
         this.pool[i] = new UndoLog();
      }

   }

   protected final UndoLog acquire() {
      UndoLog undoLog;
      (undoLog = this.pool[++this.depth]).reset();
      return undoLog;
   }

   protected final void release() {
      --this.depth;
   }
}
