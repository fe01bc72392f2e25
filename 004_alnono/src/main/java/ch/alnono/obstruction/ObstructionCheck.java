/*
 * Describes a single-stage condition for kind 2 or 4 that ObstructionAnalyzer counts as forced
 * when allows holds. allows compares the stage's current value and group flags in the state with
 * toIndex. It also latches a one-way consumed flag, after which the instance never allows again.
 * equals and hashCode ignore consumed and slot.
 */
package ch.alnono.obstruction;

import ch.alnono.commons.board.Sides;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.code.PieceNames;
import ch.alnono.commons.kinds.MoveKinds;
import ch.alnono.commons.setup.Positions;
import ch.alnono.commons.tables.MoveTable;
import ch.alnono.game.state.ColorState;
import ch.alnono.a.a.plan.pass.PassSet;

public class ObstructionCheck {
    private final int fromIndex;
    private int toIndex;
    protected final int stage;
    private int slot;
    private int mask;
    private boolean consumed;

    protected ObstructionCheck(int fromIndex, int toIndex, int stage) {
        // Stages 0, 2 and 3 are rejected, so evaluateCell's special cases never apply to a check's
        // own stage.
        assert (stage != 0 && stage != 2 && stage != 3);
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
        this.stage = stage;
        // Stages 5 and 7 match kind 2; every other stage matches kind 4.
        this.mask = stage == 5 || stage == 7 ? 2 : 4;
        // fromIndex serves as the side row of typeTable here.
        this.slot = MoveTable.typeTable[fromIndex][stage];
    }

    protected final boolean allows(ColorState state, int kind) {
        if (consumed || mask != kind) return false;
        PassSet group = state.moveGroups[slot];
        // The stage's current value in the first pass must equal toIndex.
        if (toIndex != group.passes[0].valueIndex[stage]) return false;
        // Both the stage bit and the bit 16 above it must be set in previousMask.
        if ((group.previousMask & (1L << stage)) == 0) return false;
        if ((group.previousMask & (1L << (16 + stage))) == 0) return false;
        if (group.counters[stage] > 0) return false;
        // If toIndex is marked used and equals the stage's start neighbour, the check is consumed
        // for good.
        if (state.usedMask != 0 && (state.usedMask & (1L << toIndex)) != 0
                && toIndex == Positions.START.neighbours[state.color][stage]) {
            consumed = true;
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + mask;
        result = 31 * result + fromIndex;
        result = 31 * result + toIndex;
        result = 31 * result + stage;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ObstructionCheck other = (ObstructionCheck) obj;
        if (mask != other.mask) return false;
        if (fromIndex != other.fromIndex) return false;
        if (toIndex != other.toIndex) return false;
        if (stage != other.stage) return false;
        return true;
    }

    @Override
    public String toString() {
        return (Sides.fileOffset[fromIndex] != Squares.fileOffsets[toIndex] ? "Ex" : "") + "CMO("
                + MoveKinds.labels[mask] + "): "
                + PieceNames.names[fromIndex][stage]
                + "-" + Squares.squareName(toIndex);
    }
}
