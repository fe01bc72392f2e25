/*
 * Snapshots a BoardView's 2 by 16 grid of path states into PathData records and compares or prints
 * them by value. fromSource packs each state's flags, lengths and step chain into the bit layout
 * that PathData.applyTo unpacks, two steps per entry.
 */
package ch.alnono.engine.strategy.data.store;

import ch.alnono.commons.indexed.Node;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.io.Serializable;
import java.util.Arrays;

public final class StrategyData implements Serializable {

    /**
     * Indexed as [i][j] exactly like BoardView.pathAt(i, j); the constructor fills all 32 cells,
     * so none is null.
     */
    public final PathData[][] pathData = new PathData[2][16];

    public StrategyData() {
        for (int i = 0; i <= 1; ++i) {
            for (int j = 0; j <= 15; ++j) {
                this.pathData[i][j] = new PathData();
            }
        }
    }

    public static StrategyData fromSource(BoardView source) {
        StrategyData data = new StrategyData();
        for (int i = 0; i <= 1; ++i) {
            for (int j = 0; j <= 15; ++j) {
                PathState state = source.pathAt(i, j);
                PathData src = data.pathData[i][j];
                src.flags = 0;
                // maxLength goes in the low half and length in the high half; applyTo keeps only 7
                // bits of each, so values 0 to 127 round-trip.
                src.extra = state.getMaxLength() + (state.getLength() << 16);
                Arrays.fill(src.moves, 0);
                // getVMt is stored unmasked, so it must stay below 512 or it runs into the 0x200
                // side bit.
                src.flags = state.getVMt();
                if (state.getDepth() >= 0) {
                    // A depth of 0 to 15 fits the four bits at 0x3C00; 0x4000 records that a depth
                    // is present, since applyTo reads -1 otherwise.
                    src.flags |= state.getDepth() << 10;
                    src.flags |= 0x4000;
                }
                if (state.isMarked()) {
                    src.flags |= 0x8000;
                }
                if (state.getSquare() == 1) {
                    src.flags |= 0x200;
                }
                // The do-while reads the first node before any check, so getFirst must not return
                // null.
                Node node = state.getFirst();
                boolean set = false;
                int idx = 0;
                // two steps are packed into each entry: the first in the low half, the second in the high half
                do {
                    int square = ((PssNode)node.value).square;
                    int sign = ((PssNode)node.value).vMt;
                    int resting = ((PssNode)node.value).sign;
                    // set flips on each node: true for odd-numbered nodes, which go in the low
                    // half, false for even ones, after which idx advances. Three nodes fill entry
                    // 0 fully and the low half of entry 1.
                    if (set = !set) {
                        int packed = square;
                        if (sign > 0) {
                            packed |= sign << 8;
                        }
                        if (resting == 2) {
                            packed |= 0x4000;
                        }
                        data.pathData[i][j].moves[idx] = packed;
                    } else {
                        int vMt = data.pathData[i][j].moves[idx] | square << 16;
                        if (sign > 0) {
                            vMt |= sign << 24;
                        }
                        if (resting == 2) {
                            vMt |= 0x40000000;
                        }
                        data.pathData[i][j].moves[idx] |= vMt;
                    }
                    node = node.getNext();
                    if (!set) {
                        ++idx;
                    }
                } while (node != null);
                // An odd count leaves a half-filled entry, marked with 0x800000; an even count
                // writes the 0x80 end entry after the last full one. This needs 1 to 17 steps:
                // with 18, idx reaches 9 and the write throws ArrayIndexOutOfBoundsException.
                if (set) {
                    data.pathData[i][j].moves[idx] |= 0x800000;
                } else {
                    data.pathData[i][j].moves[idx] = 128;
                }
            }
        }
        return data;
    }

    @Override
    public final boolean equals(Object o) {
        StrategyData data;
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        StrategyData strategyData = data = (StrategyData)o;
        return Arrays.deepEquals(this.pathData, strategyData.pathData);
    }

    @Override
    public final int hashCode() {
        return Arrays.deepHashCode(this.pathData);
    }

    @Override
    public final String toString() {
        StringBuilder sb2;
        StringBuilder sb = sb2 = new StringBuilder();
        sb2.append("StrategyData{");
        sb.append(Arrays.deepToString(this.pathData[0])).append("\n");
        sb.append(Arrays.deepToString(this.pathData[1])).append("\n");
        sb.append("}");
        return sb.toString();
    }
}
