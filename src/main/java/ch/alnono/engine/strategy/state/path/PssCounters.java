/*
 * Mutable per-node counters: five ints, a flags word and three BitMask costs. reset zeroes them,
 * copyTo copies them into another instance, and the phase and cost methods advance countA and
 * countC together; equals and hashCode cover every field.
 */
package ch.alnono.engine.strategy.state.path;

import ch.alnono.commons.indexed.bits.BitMask;

import java.io.Serializable;

public final class PssCounters implements Serializable {

    public final BitMask primaryCost = new BitMask(0L);
    public final BitMask secondaryCost = new BitMask(0L);
    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public int countE;
    public final BitMask tertiaryCost = new BitMask(0L);
    public int flags;

    public final void reset() {
        this.flags = 0;
        this.countA = 0;
        this.countB = 0;
        this.countC = 0;
        this.countD = 0;
        this.countE = 0;
        this.primaryCost.bits = 0L;
        this.secondaryCost.bits = 0L;
        this.tertiaryCost.bits = 0L;
    }

    /**
     * Copies mask bits rather than BitMask references, so each instance keeps its own masks.
     */
    public final void copyTo(PssCounters other) {
        other.flags = this.flags;
        other.countA = this.countA;
        other.countB = this.countB;
        other.countC = this.countC;
        other.countD = this.countD;
        other.countE = this.countE;
        other.primaryCost.bits = this.primaryCost.bits;
        other.secondaryCost.bits = this.secondaryCost.bits;
        other.tertiaryCost.bits = this.tertiaryCost.bits;
    }

    /**
     * Restarts only countA at 2 and countC at 0; countB, countD, countE, flags and the masks are
     * left as they are.
     */
    public final void startPhase(int countedPhaseA) {
        this.countA = 2;
        this.countC = 0;
    }

    /**
     * Adds to both counters and ORs 0x14 into flags, keeping bits already set: after startPhase,
     * addCost(3) gives countA 5 and countC 3, and flags 0x1 becomes 0x15.
     */
    public final void addCost(int cost) {
        this.countA += cost;
        this.countC += cost;
        this.flags |= 0x14;
    }

    /**
     * Unlike addCost, this replaces flags outright.
     */
    public final void addCostAndFlags(int cost, int flags) {
        this.countA += cost;
        this.countC += cost;
        this.flags = flags;
    }

    @Override
    public final boolean equals(Object o) {
        PssCounters other;
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        if (this.countA != (other = (PssCounters) o).countA) {
            return false;
        }
        if (this.countB != other.countB) {
            return false;
        }
        if (this.countC != other.countC) {
            return false;
        }
        if (this.countD != other.countD) {
            return false;
        }
        if (this.countE != other.countE) {
            return false;
        }
        if (this.flags != other.flags) {
            return false;
        }
        if (!this.primaryCost.equals(other.primaryCost)) {
            return false;
        }
        if (!this.secondaryCost.equals(other.secondaryCost)) {
            return false;
        }
        return this.tertiaryCost.equals(other.tertiaryCost);
    }

    /**
     * Uses every field that equals compares, so equal counters hash alike.
     */
    @Override
    public final int hashCode() {
        int result;
        result = (this.primaryCost.hashCode());
        result = result * 31 + (this.secondaryCost.hashCode());
        result = result * 31 + this.countA;
        result = result * 31 + this.countB;
        result = result * 31 + this.countC;
        result = result * 31 + this.countD;
        result = result * 31 + this.countE;
        result = result * 31 + (this.tertiaryCost.hashCode());
        result = result * 31 + this.flags;
        return result;
    }
}
