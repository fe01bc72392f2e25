/*
 * Holds one packed search path: flags carry a rule index and capture details, extent carries two
 * costs, and commands carry up to two steps per int word. fillPath unpacks all of it into a
 * SearchNode or a CapturePathState, choosing by the kind Encoding.kindTable gives for the rule
 * index, and refills that cell's chain. toString builds a fresh cell and unpacks into it the same
 * way, while equals and hashCode look only at flags and commands.
 */
package ch.alnono.b.c.b.pathdata;

import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.node.CapturePathState;
import ch.alnono.search.node.SearchNode;

import java.io.Serializable;
import java.util.Arrays;

public final class PathData implements Serializable {
    /**
     * Nine words are read in order by fillPath until a word with bit 0x80 set, or a high half
     * flagged 0x800000, ends the path, so at most 18 steps fit.
     */
    public final int[] commands;
    public int flags;
    public int extent;

    public PathData() {
        this.commands = new int[9];
    }

    public final void fillPath(Cell cell) {
        int kind;
        int hint;
        Bucket chain;
        int idx;
        boolean marked;
        SearchNode searchNode;
        // Bits 0 to 8 give the rule index (0 to 511). Bits 10 to 13 give a piece count, which
        // becomes the hint only when bit 14 is set; otherwise the hint is -1.
        int ruleIndex = flags & 0x1FF;
        boolean isCapture = ((flags & 0x4000) != 0);
        if (isCapture) {
            int pieceCount = (flags & 0x3C00) >> 10;
            hint = pieceCount;
        } else {
            hint = (-1);
        }
        // Kinds below 8 need a SearchNode cell and all others a CapturePathState; the wrong cell
        // type fails the cast with ClassCastException.
        kind = Encoding.kindTable[ruleIndex];
        if (kind < 8) {
            searchNode = (SearchNode) cell;
            searchNode.ruleIndex = ruleIndex;
            searchNode.hint = hint;
            chain = searchNode.chain;
            // Only the low 7 bits and bits 16 to 22 of extent are read. For extent 0x00030005,
            // cost is 5 and extraCost is 3.
            searchNode.cost = extent & 0x7F;
            searchNode.extraCost = (extent & 0x7F0000) >> 16;
            searchNode.flagged = true;
        } else {
            CapturePathState cpn = (CapturePathState) cell;
            cpn.ruleIndex = ruleIndex;
            cpn.hint = hint;
            marked = (flags & 0x8000) != 0;
            cpn.marked = marked;
            chain = cpn.chain;
            cpn.cost = extent & 0x7F;
            cpn.extraCost = (extent & 0x7F0000) >> 16;
            cpn.flagged = true;
        }

        // The chain is emptied first, so its entries come only from this path's steps, acquired in
        // command order.
        chain.reset();

        // Each command word holds up to two steps: one in the low 16 bits, one in the high 16 bits.
        for (int i = 0; i < this.commands.length; ++i) {
            idx = this.commands[i];
            if ((idx & 0x80) != 0) {
                break;
            }

            int seqA = idx & 0x7F;
            int mtA = ((idx & 0xF00) >> 8);
            marked = ((idx & 0x4000) != 0);
            PssState stateA = (PssState) chain.acquire().value;
            stateA.mt = kind;
            stateA.sequence = seqA;
            stateA.sign = marked ? 2 : 0;
            // A packed vMt of 0 decodes to -1, so a zero or negative vMt given to
            // StrategyData.fromSource comes back as -1.
            stateA.vMt = mtA > 0 ? mtA : (-1);

            // The high half of this word is unused
            if ((idx & 0x800000) != 0) {
                break;
            }

            int seqB = ((idx & 0x7F0000) >> 16);
            int mtB = ((idx & 0xF000000) >> 24);
            boolean signB = ((idx & 0x40000000) != 0);
            PssState stateB = (PssState) chain.acquire().value;
            stateB.mt = kind;
            stateB.sequence = seqB;
            stateB.vMt = mtB > 0 ? mtB : (-1);
            stateB.sign = signB ? 2 : 0;
        }

    }

    /**
     * extent is not compared, so paths that differ only in cost are equal; hashCode agrees by also
     * leaving it out.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            PathData pathData = (PathData) obj;
            if (this.flags != pathData.flags) {
                return false;
            } else {
                return Arrays.equals(this.commands, pathData.commands);
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        int hashCode = this.flags;
        hashCode = hashCode * 31 + Arrays.hashCode(this.commands);
        return hashCode;
    }

    @Override
    public final String toString() {
        int ruleIndex = flags & 0x1FF;
        int kind = Encoding.kindTable[ruleIndex];
        // Bit 9, not bit 14, picks the capture argument here; the new cell is filled and printed,
        // and this object is left unchanged.
        boolean capture = ((flags & 0x200) != 0);
        Cell cell;
        if (kind < 8) {
            cell = SearchNode.create(capture ? 1 : 0, kind, null);
        } else {
            cell = CapturePathState.createCapture(capture ? 1 : 0, kind);
        }
        this.fillPath(cell);
        return "PathData{" + cell + "}";
    }
}
