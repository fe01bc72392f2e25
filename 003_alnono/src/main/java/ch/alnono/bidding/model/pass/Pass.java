package ch.alnono.bidding.model.pass;

import ch.alnono.distances.BaseDistances;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A pass describes one variation of squares by which a square on a recommended path can be passed,
 * together with its main and side counts, by which the variations are sorted.
 */
public class Pass implements Serializable {
    public final short[] cardIndices;
    public final byte[] positions;
    public final int usedMask;
    private final int packedInfo;
    public int mainCount;
    public int sideCount;
    public int matchFlags;

    /**
     * Assertions run only when enabled for this class.
     */
    private static boolean assertionsDisabled = !Pass.class.desiredAssertionStatus();

    protected Pass(int suit, short[] indices, int mainCount, int sideCount) {
        this.cardIndices = indices;
        this.positions = new byte[16];
        Arrays.fill(this.positions, (byte) -1);
        int mask = 0;
        int high = 0;
        // packedInfo layout: bits 0 to 7 low flags, bits 18 to 22 the high count, bit 24 the suit;
        // only suits 0 and 1 survive getSuit's mask.
        int info = suit << 24;
        for (int i = 0; i < this.cardIndices.length; i++) {
            short card = this.cardIndices[i];
            int level = Symbol.levels[card];
            if (level >= 8) {
                high++;
            }
            this.positions[level] = (byte) i;
            mask |= 1 << level;
            // Cards at level 8 or above with index 34 or more set the low bit for the level of
            // their paired square.
            if (level >= 8 && card >= 34) {
                info |= 1 << Squares.levelOf[Symbol.pairTable[suit][card]];
            }
        }
        this.packedInfo = info | high << 18;
        this.usedMask = mask;
        this.mainCount = mainCount;
        this.sideCount = sideCount;
    }

    public final int getLowCount() {
        return this.packedInfo & 255;
    }

    public final int getSuit() {
        return (this.packedInfo & 16777216) >> 24;
    }

    public final int getHighCount() {
        // 8126464 is 0x7C0000, five bits from 18, so at most 31 high cards are read back.
        return (this.packedInfo & 8126464) >> 18;
    }

    /**
     * Recomputes both counts from the match flags and returns true only when either changed.
     */
    public final boolean update(PassTable table) {
        int mMI = 0;
        int mCI = 0;
        for (int i = 0; i < table.symbols.length; i++) {
            short card = this.cardIndices[i];
            int level = Symbol.levels[card];
            if ((this.matchFlags & 1 << i) != 0 && PieceTable.pieces[getSuit()][this.cardIndices[i]].text == table.symbols[i]) {
                if (!assertionsDisabled && table.flags[level] != 0) {
                    throw new AssertionError();
                }
                // Matched cards cost 2, or 3 for cards 24 and 25, plus 2 more when the match was
                // set as a default.
                mMI += (this.cardIndices[i] != 24 && this.cardIndices[i] != 25) ? 2 : 3;
                if ((this.matchFlags & 1 << (i + 16)) != 0) {
                    mMI += 2;
                }
            } else {
                BaseDistances dB = table.shape.nodes[card];
                int symbol = table.symbols[i];
                // An unmoved card below 34 costs nothing, except cards 24 and 25, which cost 1.
                if (card < 34 && symbol == StartPosition.START.squareTable[getSuit()][card]) {
                    mMI += (card != 24 && card != 25) ? 0 : 1;
                } else {
                    mMI += dB.distanceForward(symbol);
                }
                if (level < 8) {
                    // Flags count only for levels below 8.
                    mMI += table.flags[level];
                }
                mCI += dB.captureCounts[dB.position.index][symbol];
            }
        }
        if (this.mainCount == mMI && this.sideCount == mCI) {
            return false;
        }
        this.mainCount = mMI;
        this.sideCount = mCI;
        return true;
    }

    /**
     * Returns null when any card reaches 62 moves or 16 captures, or the totals exceed maxMI or
     * maxCI.
     */
    public static Pass create(int suit, short[] squareIndices, PassTable table, int maxMI, int maxCI) {
        int mMI = 0;
        int mCI = 0;
        for (int i = 0; i < table.symbols.length; i++) {
            short card = squareIndices[i];
            int symbol = table.symbols[i];
            // Cards 34 to 289 are summed first; cards below 34 follow in a second loop, so both
            // totals cover each card once.
            if (card >= 34 && card <= 289) {
                BaseDistances dB = table.shape.nodes[card];
                int mMO = dB.distanceForward(symbol);
                byte mCO = dB.captureCounts[dB.position.index][symbol];
                if (mMO >= 62 || mCO >= 16) {
                    return null;
                }
                mMI += mMO;
                mCI += mCO;
            }
        }
        for (int i = 0; i < table.symbols.length; i++) {
            short card = squareIndices[i];
            if (card < 34) {
                int symbol = table.symbols[i];
                BaseDistances dB = table.shape.nodes[card];
                // Example: card 24 still on its start square adds 1, card 5 adds 0.
                int mMO = symbol == StartPosition.START.squareTable[suit][card] ? (card != 24 && card != 25) ? 0 : 1 : dB.distanceForward(symbol);
                byte mCO = dB.captureCounts[dB.position.index][symbol];
                if (mMO >= 62 || mCO >= 16) {
                    return null;
                }
                mMI += mMO;
                mCI += mCO;
            }
        }
        if (maxMI < mMI || maxCI < mCI) {
            return null;
        }
        return new Pass(suit, squareIndices, mMI, mCI);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal passes hash alike.
        int result = 31 + Arrays.hashCode(this.positions);
        result = 31 * result + this.sideCount;
        return 31 * result + this.mainCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            return sameFields((Pass) obj);
        }
    }

    protected final boolean sameFields(Pass other) {
        if (this.usedMask != other.usedMask) {
            return false;
        } else if (this.packedInfo != other.packedInfo) {
            return false;
        } else if (!Arrays.equals(this.positions, other.positions)) {
            return false;
        } else if (this.sideCount != other.sideCount) {
            return false;
        } else if (this.mainCount != other.mainCount) {
            return false;
        } else {
            return Arrays.equals(this.cardIndices, other.cardIndices);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Pass [mM=" + this.mainCount + ", mC=" + this.sideCount + "]  {");
        int num = 0;
        for (short card : this.cardIndices) {
            if (num++ > 0) {
                builder.append(", ");
            }
            builder.append(PieceTable.pieces[getSuit()][card]);
        }
        builder.append("\n");
        return builder.toString();
    }
}
