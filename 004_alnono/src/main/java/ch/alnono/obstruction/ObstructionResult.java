/*
 * Holds analyze's output: minEm, per-position minima, flagged positions, and one dependency bit
 * per move group.
 */
package ch.alnono.obstruction;

import java.util.Arrays;

public final class ObstructionResult {
    public int minEm;
    public int acceptedObstructing;
    public int dependencyMask;
    public final int[] minEmByMt = new int[8];

    @Override
    public final String toString() {
        return "RR [minEM=" + minEm + ", allAcceptedObstructingMT=" + acceptedObstructing + ", minEMByMt="
                + Arrays.toString(minEmByMt) + "]";
    }
}
