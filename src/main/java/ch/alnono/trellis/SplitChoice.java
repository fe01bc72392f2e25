/*
 * Accumulates one candidate split for a color: a switchback cost per slot, a stack of double-hop
 * slots and a list of extra pass states. Choices edits it in place while SplitChooser backtracks,
 * and SplitChooser.applyChoice reads it to write requests. equals and hashCode cover the color and
 * all three parts, relying on the stack's and list's own equality.
 */
package ch.alnono.trellis;

import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.pss.state.PssState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SplitChoice {
    private final int color;
    /**
     * Indexed by slot 0 to 15; each entry is the total switchback cost charged to that slot, and
     * zero when the slot is unused.
     */
    final int[] switchbackCounts = new int[16];
    final IntStack doubleHopSet = new IntStack(8);
    final List<PssState> extraPasses = new ArrayList<>(4);

    SplitChoice(int colorIndex) {
        this.color = colorIndex;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof SplitChoice)) {
            return false;
        } else {
            SplitChoice other = (SplitChoice) obj;
            if (this.color == other.color && Arrays.equals(this.switchbackCounts, other.switchbackCounts) && this.doubleHopSet.equals(other.doubleHopSet) && this.extraPasses.equals(other.extraPasses)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final int hashCode() {
        int hash = this.color;
        hash = hash * 31 + Arrays.hashCode(this.switchbackCounts);
        hash = hash * 31 + this.doubleHopSet.hashCode();
        hash = hash * 31 + this.extraPasses.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SplitChoice:\n");

        // Lists only slots with a positive count.
        for (int i = 0; i <= 15; ++i) {
            if (this.switchbackCounts[i] > 0) {
                sb.append("   Switchback(").append(this.switchbackCounts[i]).append("): ")
                        .append(NameTable.names[this.color][i].name()).append("\n");
            }
        }

        for (final PssState pss : this.extraPasses) {
            sb.append("   ChosenPss for extra moves: ").append(pss).append("\n");
        }

        for (int i = 0; i < this.doubleHopSet.size(); ++i) {
            int slot;
            // Prints only double-hop slots of 8 or more; lower values are left out of the text.
            if ((slot = this.doubleHopSet.get(i)) >= 8) {
                sb.append("   DoubleHop-Split: ").append(NameTable.names[this.color][slot].name()).append("\n");
            }
        }

        return sb.toString();
    }
}
