/*
 * Lays one color's split options out as a single index range: switchback squares first, then pass
 * states, then double-hop squares, with choiceCount their sum. tryChoice applies the option at an
 * index to a SplitChoice and charges its cost to a shared counter, and undoChoice reverts it given
 * the cost tryChoice returned. Calls must nest last-in, first-out, because undoing a pass or a
 * double hop removes the most recent entry rather than a named one.
 */
package ch.alnono.trellis;

import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.util.mutable.IntHolder;
import ch.alnono.pss.state.PssState;

import java.util.Arrays;

public final class Choices {
    private final int colorIndex;
    private final int[] switchbackIndices;
    private final PssState[] passes;
    private final long passMask;
    private final int[] doubleHopIndices;
    final int choiceCount;

    public Choices(int colorIndex, int[] mtSwitchback, PssState[] pss, long splitMtPromotion, int[] doubleHopSplitMt) {
        this.colorIndex = colorIndex;
        this.switchbackIndices = mtSwitchback;
        this.passes = pss;
        // Bit i set means pass i costs 2 instead of 1.
        this.passMask = splitMtPromotion;
        this.doubleHopIndices = doubleHopSplitMt;
        this.choiceCount = mtSwitchback.length + pss.length + doubleHopSplitMt.length;
    }

    /**
     * Returns the cost charged, 1 or 2, or -1 when the option is refused; a refusal leaves both
     * the choice and the counter untouched.
     */
    public final int tryChoice(SplitChoice choice, int index, IntHolder counter) {
        int cost;
        if (index < this.switchbackIndices.length) {
            int square = this.switchbackIndices[index];
            int slot = Encoding.slotOf[square];
            int lastCount = choice.switchbackCounts[slot];
            // A slot's first switchback costs 2, and a repeat costs 1 unless the piece kind at the
            // square is 5. Example: picking the same square twice with kind 3 charges 2, then 1.
            cost = lastCount != 0 && Encoding.pieceKind[square] != 5 ? 1 : 2;
            if (cost == 2 && counter.value < 2) {
                return -1;
            }
            choice.switchbackCounts[slot] += cost;
        } else if (index < this.switchbackIndices.length + this.passes.length) {
            int selectionId = index - this.switchbackIndices.length;
            cost = (this.passMask & 1L << selectionId) == 0L ? 1 : 2;
            if (cost == 2 && counter.value < 2) {
                return -1;
            }
            choice.extraPasses.add(this.passes[selectionId]);
        } else {
            index -= this.switchbackIndices.length + this.passes.length;
            // Each double-hop square may be taken only once; a second add is refused with -1.
            if (!choice.doubleHopSet.addIfAbsent(this.doubleHopIndices[index])) {
                return -1;
            }
            cost = 1;
        }

        counter.value -= cost;
        return cost;
    }

    /**
     * remove must be the cost tryChoice returned for this index; the counter is not restored here,
     * so the caller has to reset it.
     */
    public final void undoChoice(SplitChoice choice, int index, int remove) {
        if (index < this.switchbackIndices.length) {
            int square = this.switchbackIndices[index];
            int slot = Encoding.slotOf[square];
            choice.switchbackCounts[slot] -= remove;
        } else if (index < this.switchbackIndices.length + this.passes.length) {
            choice.extraPasses.remove(choice.extraPasses.size() - 1);
        } else {
            choice.doubleHopSet.removeLast();
        }

    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Choices: (" + this.choiceCount + ")\n  SwitchbackMt: ");
        Arrays.stream(this.switchbackIndices).forEach(square -> {
            builder.append(NameTable.names[this.colorIndex][Encoding.slotOf[square]].name()).append(", ");
        });
        builder.append("\n  allPss: \n");
        Arrays.stream(this.passes).forEach(pss -> builder.append("    ").append(pss).append(",\n "));
        builder.append("  allDoubleHopSplitMt: ");
        Arrays.stream(this.doubleHopIndices).forEach(square -> builder.append(NameTable.names[this.colorIndex][Encoding.slotOf[square]].name()).append(", "));
        return builder.toString();
    }
}
