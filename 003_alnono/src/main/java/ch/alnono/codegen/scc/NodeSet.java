/*
 * Holds a fixed membership bitset of node indices, filled once from an IntList; CycleFinder tests
 * edge targets against it to keep its search inside one component.
 */
package ch.alnono.codegen.scc;

import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.collections.bits.LongBitSet;

public final class NodeSet
{

   private LongBitSet members;

   NodeSet(IntList l)
   {
      this.members = new LongBitSet(256L, 0L);
      for (int j = 0; j < l.size(); j++)
      {
         this.members.set(l.get(j));
      }
   }

   public final boolean contains(int i2)
   {
      return this.members.get(i2);
   }

   @Override
   public final String toString()
   {
      return "SG: " + this.members;
   }
}
