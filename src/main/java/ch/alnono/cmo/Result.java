/*
 * Holds what Mboa.evaluate computes: the remaining minimum cost, per-slot costs, blocking slots as
 * a bitmask and partition flags.
 */
package ch.alnono.cmo;

import java.util.Arrays;

public final class Result {
        public int minCost;
        public int blockingMt;
        public int flags;
        public final int[] minCostByMt = new int[8];

        @Override
        public final String toString() {
            return "RR [minEM=" + this.minCost + ", allAcceptedObstructingMT=" + this.blockingMt + ", minEMByMt=" + Arrays.toString(this.minCostByMt) + "]";
        }
    }
