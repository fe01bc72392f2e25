/*
 * Keeps a fixed 2 by 16 grid of PathData, indexed by slot and sequence, and fills it from a Graph
 * by packing each cell's flags, costs and step chain into the matching PathData. Comparison,
 * hashing and text all go through the PathData entries, so they share PathData's rule of ignoring
 * extent.
 */
package ch.alnono.b.c.b.pathdata;

import ch.alnono.commons.lists.Link;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;

import java.io.Serializable;
import java.util.Arrays;

public final class StrategyData implements Serializable
{
    /**
     * Every entry is non-null from construction, and fromSource only writes into the existing
     * entries.
     */
    public final PathData[][] paths;

    public StrategyData()
    {
        this.paths = new PathData[2][16];
        for (int slot = 0; slot <= 1; slot++)
        {
            for (int sequence = 0; sequence <= 15; sequence++)
            {
                this.paths[slot][sequence] = new PathData();
            }
        }
    }

    public static StrategyData fromSource(final Graph source)
    {
        final StrategyData strategyData = new StrategyData();
        for (int i = 0; i <= 1; ++i)
        {
            for (int j = 0; j <= 15; ++j)
            {
                final Cell src = source.cellAt(i, j);
                final PathData dst = strategyData.paths[i][j];
                dst.flags = 0;
                // Low bits go in the low half and high bits are shifted up 16, which matches the
                // cost and extraCost fields that fillPath reads.
                dst.extent = (src.getLowBits() + (src.getHighBits() << 16));
                Arrays.fill(dst.commands, 0);
                dst.flags = src.getFlags();
                // A non-negative extra is stored from bit 10 upward together with flag 0x4000, and
                // fillPath turns it into the hint; a negative extra leaves the hint at -1.
                if (src.getExtra() >= 0)
                {
                    dst.flags |= src.getExtra() << 10;
                    dst.flags |= 0x4000;
                }
                if (src.isSpecial())
                {
                    dst.flags |= 0x8000;
                }
                if (src.getSide() == 1)
                {
                    // Side 1 sets bit 9, which PathData.toString reads to choose the capture
                    // argument.
                    dst.flags |= 0x200;
                }
                int index = 0;
                boolean even = false;
                // The loop reads the first link before any null test, so the chain must hold at
                // least one link.
                Link link = src.getChain();
                // Steps are packed two per word: first into the low half, then into the high half.
                do
                {
                    final int sequence = ((PssState) link.value).sequence;
                    final int vmt = ((PssState) link.value).vMt;
                    final int sign = ((PssState) link.value).sign;
                    // even flips on every step. True means the step opens a new word in the low
                    // half; false means it fills the high half and index moves on. For steps with
                    // sequences 5, 7 and 9, commands[0] gets 5 and then 7<<16, and commands[1]
                    // gets 9.
                    if (even = !even)
                    {
                        int word = sequence;
                        if (vmt > 0)
                        {
                            word |= vmt << 8;
                        }
                        if (sign == 2)
                        {
                            word |= 0x4000;
                        }
                        dst.commands[index] = word;
                    }
                    else
                    {
                        int word = sequence << 16;
                        if (vmt > 0)
                        {
                            word |= vmt << 24;
                        }
                        if (sign == 2)
                        {
                            word |= 0x40000000;
                        }
                        dst.commands[index] |= word;
                    }
                    link = link.next();
                    if (!even)
                    {
                        ++index;
                    }
                }
                while (link != null);
                // An odd step count leaves the last word half full, so 0x800000 marks its high
                // half unused; in the example above, commands[1] becomes 9|0x800000. An even count
                // ends with a word of 128 (bit 0x80), and fillPath stops there without reading it
                // as a step.
                if (even)
                {
                    dst.commands[index] |= 0x800000;
                }
                else
                {
                    dst.commands[index] = 128;
                }
            }
        }
        return strategyData;
    }

    @Override
    public final boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || this.getClass() != o.getClass())
        {
            return false;
        }
        final StrategyData strategyData = (StrategyData) o;
        return Arrays.deepEquals(this.paths, strategyData.paths);
    }

    @Override
    public final int hashCode()
    {
        return Arrays.deepHashCode(this.paths);
    }

    @Override
    public final String toString()
    {
        String result = "StrategyData{";
        String text = result + Arrays.deepToString(this.paths[0]) + "\n";
        text = text + Arrays.deepToString(this.paths[1]) + "\n";
        result = text + "}";
        return result;
    }
}
