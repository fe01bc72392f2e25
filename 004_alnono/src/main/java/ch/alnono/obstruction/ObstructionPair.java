/*
 * Describes two positions that may obstruct each other, each tied to an expected value (firstKind,
 * secondKind) and per-kind limits, for the kinds in allowedMask. isFeasible tests these against a
 * ColorState. isBalanced decides whether ObstructionAnalyzer also requires canPlace before using
 * the pair. The typeTable groups of the two positions are resolved once, in the constructor.
 */
package ch.alnono.obstruction;

import ch.alnono.commons.board.Sides;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.code.PieceNames;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.kinds.MoveKinds;
import ch.alnono.commons.setup.Positions;
import ch.alnono.commons.tables.MoveTable;
import ch.alnono.game.state.ColorState;
import ch.alnono.a.a.plan.pass.PassSet;

public final class ObstructionPair {
    private final int side;
    protected final int firstKind;
    protected final int firstPos;
    private int[] firstLimits;
    /**
     * Group index of firstPos, looked up once.
     */
    private int firstTable;

    protected final int secondKind;
    protected final int secondPos;
    private int[] secondLimits;
    private int secondTable;
    protected final int allowedMask;

    protected ObstructionPair(int side, int initKind, int initPos, int[] initLimits, int kind, int pos, int[] limits,
            int allowedMask) {
        this.side = side;
        this.firstKind = initKind;
        this.firstPos = initPos;
        this.firstLimits = initLimits;
        this.secondKind = kind;
        this.secondPos = pos;
        this.secondLimits = limits;
        this.allowedMask = allowedMask;
        this.firstTable = MoveTable.typeTable[side][initPos];
        this.secondTable = MoveTable.typeTable[side][pos];
    }

    protected final boolean isBalanced() {
        // False only when the side's file offset equals that of both firstKind and secondKind;
        // toString prefixes "Ex" when true.
        return (Sides.fileOffset[side] == Squares.fileOffsets[firstKind]
                && Sides.fileOffset[side] == Squares.fileOffsets[secondKind]) ? false : true;
    }

    protected final boolean isFeasible(ColorState state, int kind) {
        // The kind must be among allowedMask's bits.
        if ((allowedMask & kind) == 0) return false;
        // A flagged position in state.flags rules the pair out.
        if ((state.flags & (1 << firstPos)) != 0 || (state.flags & (1 << secondPos)) != 0) return false;
        PassSet g = state.moveGroups[firstTable];
        // For positions other than 0, the current value must equal the expected one and both
        // previousMask bits (pos and pos+16) must be set; the counter test below applies to
        // position 0 too.
        if (firstPos != 0
                && (firstKind != g.passes[0].valueIndex[firstPos] || (g.previousMask & (1L << firstPos)) == 0
                        || (g.previousMask & (1L << (firstPos + 16))) == 0))
            return false;
        if (g.counters[firstPos] > 0) return false;
        g = state.moveGroups[secondTable];
        if (secondPos != 0
                && (secondKind != g.passes[0].valueIndex[secondPos] || (g.previousMask & (1L << secondPos)) == 0
                        || (g.previousMask & (1L << (secondPos + 16))) == 0))
            return false;
        if (g.counters[secondPos] > 0) return false;
        int home1 = Positions.START.neighbours[state.color][firstPos];
        int k1 = home1;
        // Kind 2 at positions 0 or 3 and kind 4 at positions 0 or 2 use kind-specific tables,
        // matching evaluateCell's cases.
        if ((kind == 2 && (firstPos == 3 || firstPos == 0)) || (kind == 4 && (firstPos == 2 || firstPos == 0)))
            k1 = SymbolInfo.bitPositions[side][firstPos][kind];
        // A table value above the limit for this kind makes the pair infeasible.
        if (state.groups.byState[SymbolInfo.stateCount[firstPos]].values[k1][firstKind] > firstLimits[kind])
            return false;
        int home2 = Positions.START.neighbours[state.color][secondPos];
        int k2 = home2;
        if ((kind == 2 && (secondPos == 3 || secondPos == 0)) || (kind == 4 && (secondPos == 2 || secondPos == 0)))
            k2 = SymbolInfo.bitPositions[side][secondPos][kind];
        if (state.groups.byState[SymbolInfo.stateCount[secondPos]].values[k2][secondKind] > secondLimits[kind])
            return false;
        if (state.usedMask != 0) {
            // An expected value that is marked used and equals the home entry rules the pair out.
            if ((state.usedMask & (1L << firstKind)) != 0 && firstKind == home1) return false;
            if ((state.usedMask & (1L << secondKind)) != 0 && secondKind == home2) return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 1;
        result = 31 * result + allowedMask;
        result = 31 * result + side;
        result = 31 * result + firstKind;
        result = 31 * result + firstPos;
        result = 31 * result + secondKind;
        result = 31 * result + secondPos;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ObstructionPair other = (ObstructionPair) obj;
        if (allowedMask != other.allowedMask) return false;
        if (side != other.side) return false;
        if (firstKind != other.firstKind) return false;
        if (firstPos != other.firstPos) return false;
        if (secondKind != other.secondKind) return false;
        if (secondPos != other.secondPos) return false;
        return true;
    }

    @Override
    public final String toString() {
        return (isBalanced() ? "Ex" : "") + "OP(" + MoveKinds.labels[allowedMask] + "): "
                + PieceNames.names[side][firstPos] + "-" + Squares.squareName(firstKind) + ". "
                + PieceNames.names[side][secondPos] + "-" + Squares.squareName(secondKind);
    }
}
