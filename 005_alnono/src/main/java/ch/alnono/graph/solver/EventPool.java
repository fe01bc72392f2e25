/*
 * Keeps two arrays of 50 preallocated PoolEntry objects with indices starting at -1 for empty, so
 * entries are reused rather than allocated per call. addConflict pools an event only when its
 * fromVertex node is present, its status is 0 and its owner slot is not excluded, filling the next
 * dPool entry in place.
 */
package ch.alnono.graph.solver;

import ch.alnono.commons.util.ListNode;
import ch.alnono.engine.board.model.slots.Slot;
import ch.alnono.engine.graph.model.structure.Event;

public final class EventPool {
   public int bIndex = -1;
   public PoolEntry[] bPool;
   public int dIndex = -1;
   public PoolEntry[] dPool;

   public EventPool() {
      this.bPool = new PoolEntry[50];
      this.dPool = new PoolEntry[50];

      for(int i = 0; i < 50; ++i) {
         this.bPool[i] = new PoolEntry();
         this.dPool[i] = new PoolEntry();
      }

   }

   public final void addConflict(ListNode fromVertex, ListNode backVertex, ListNode fromNext, int eventFlags) {
      if (fromVertex == null) {
         return;
      }

      Event fromEvent;

      // Only events whose status is 0 are pooled.
      if ((fromEvent = (Event)fromVertex.value).status != 0) {
         return;
      }

      // Events whose owner slot carries the excluded flag are not pooled
      if (fromEvent.owner != null && (fromEvent.owner.slot.flags
         & Slot.EXCLUDED)
         != 0) {
         return;
      }

      PoolEntry entry;

      (entry = this.dPool[++this.dIndex]).fromNode = fromVertex;
      entry.backNode = backVertex;
      entry.nextNode = fromNext;
      entry.flags = eventFlags;
      return;
   }
}
