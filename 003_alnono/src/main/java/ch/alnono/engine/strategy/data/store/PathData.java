/*
 * Holds one path in packed integers and unpacks it into a PathState. StrategyData.fromSource fills
 * flags, extra and moves; applyTo writes them into a SimplePath or a PawnPath, chosen by the
 * Symbol.levels length of the index in flags, and toString rebuilds a fresh path the same way to
 * print it.
 */
package ch.alnono.engine.strategy.data.store;

import ch.alnono.commons.indexed.RecyclingList;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.engine.strategy.data.cache.PawnPath;
import ch.alnono.search.cache.SimplePath;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.io.Serializable;
import java.util.Arrays;

public final class PathData
implements Serializable {
    /**
     * Bit layout: 0x1FF index, 0x200 side read by toString, 0x3C00 a 4-bit depth, 0x4000 depth
     * present, 0x8000 flipped (PawnPath only).
     */
    public int flags;
    /**
     * Two 7-bit costs: costA in bits 0-6 and costB in bits 16-22; higher bits are dropped when
     * unpacked.
     */
    public int extra;
    public final int[] moves = new int[9];

    public final void applyTo(PathState state) {
        int baseTag;
        RecyclingList list;
        int index = this.flags & 0x1FF;
        boolean tagged = (this.flags & 0x4000) != 0;
        // Without the 0x4000 bit the depth is -1 even if bits 0x3C00 are set; with it, flags
        // 0x4C00 give depth 3.
        int depth = tagged ? (this.flags & 0x3C00) >> 10 : -1;
        int length = Symbol.levels[index];
        // Short paths (level below 8) must be a SimplePath and the rest a PawnPath; a state of the
        // other kind fails the cast with ClassCastException.
        if (length < 8) {
            SimplePath simplePath = (SimplePath)state;
            simplePath.rank = index;
            simplePath.tag = depth;
            list = simplePath.chain;
            simplePath.costA = this.extra & 0x7F;
            simplePath.costB = (this.extra & 0x7F0000) >> 16;
            simplePath.complete = true;
        } else {
            PawnPath node = (PawnPath)state;
            node.rank = index;
            node.tag = depth;
            node.flipped = (this.flags & 0x8000) != 0;
            list = node.chain;
            node.costA = this.extra & 0x7F;
            node.costB = (this.extra & 0x7F0000) >> 16;
            node.complete = true;
        }
        list.clear();
        // each entry packs two steps; bit 0x80 ends the list, bit 0x800000 marks a missing second step
        for (int idx = 0; idx < this.moves.length && ((baseTag = this.moves[idx]) & 0x80) == 0; ++idx) {
            int square1 = baseTag & 0x7F;
            int name1 = (baseTag & 0xF00) >> 8;
            boolean resting1 = (baseTag & 0x4000) != 0;
            // Entry 0x215 yields square 0x15 (21), vMt 2 and sign 0; a zero name field gives vMt
            // -1 and bit 0x4000 gives sign 2.
            PssNode src2 = (PssNode) list.acquire().value;
            src2.square = square1;
            int sign1 = 0;
            if (resting1) {
                sign1 = 2;
            }
            src2.sign = sign1;
            src2.vMt = name1 > 0 ? name1 : -1;
            if ((baseTag & 0x800000) != 0) break;
            int square2 = (baseTag & 0x7F0000) >> 16;
            int name2 = (baseTag & 0xF000000) >> 24;
            boolean resting2 = (baseTag & 0x40000000) != 0;
            PssNode src = (PssNode) list.acquire().value;
            src.square = square2;
            src.vMt = name2 > 0 ? name2 : -1;
            int sign2 = 0;
            if (resting2) {
                sign2 = 2;
            }
            src.sign = sign2;
        }
    }

    @Override
    public final boolean equals(Object o) {
        PathData pathData;
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        // extra is not compared, so instances that differ only in costs are equal; hashCode
        // likewise uses only flags and moves.
        if (this.flags != (pathData = (PathData)o).flags) {
            return false;
        }
        return Arrays.equals(this.moves, pathData.moves);
    }

    @Override
    public final int hashCode() {
        return this.flags * 31 + Arrays.hashCode(this.moves);
    }

    @Override
    public final String toString() {
        AbstractPath path;
        int index = this.flags & 0x1FF;
        int length = Symbol.levels[index];
        // Bit 0x200 picks the side passed to the factory, and the level decides which path type is
        // built before applyTo fills it.
        int blacksTurn = (this.flags & 0x200) != 0 ? 1 : 0;
        if (length < 8) {
            path = SimplePath.create(blacksTurn, length, null);
        } else {
            path = PawnPath.createEmpty(blacksTurn, length);
        }
        this.applyTo(path);
        return "PathData{" + path + "}";
    }
}
