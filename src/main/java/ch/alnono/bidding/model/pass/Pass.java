/*
 * Builds and scores one candidate pass. create sums per-card move and capture costs against a
 * PatternGroup and returns null when a card or the total is out of range. The constructor derives
 * the level-to-index slots, the level mask and packed side and high-card data, and update later
 * rescores the same cards as assignments change. Several public fields refer to the same array
 * objects, so a change to an element through one field shows through all of them.
 */
package ch.alnono.bidding.model.pass;

import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.solver.model.pattern.PatternGroup;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A pass describes one variation of squares by which a square on a recommended path can be passed,
 * together with its main and side counts, by which the variations are sorted.
 */
public class Pass implements Serializable {
    public final short[] pieceCodes;
    /** Other names of pieceCodes. */
    public final short[] codes, squares;
    public final byte[] slots;
    /** Other names of slots. */
    public final byte[] indexMap, variants;
    /** Other names of slots and pieceCodes, as the 003 chess/feature/MoveGenerator reads them. */
    public final byte[] positions;
    public final short[] cardIndices;
    public final int flags;
    /** Other name of flags. */
    public final int castleMaskC;
    private final int packedInfo;
    /**
     * Rewritten by update and used in hashCode and equals, so a pass's hash changes whenever
     * update changes these counts.
     */
    public int moveCount;
    public int captureCount;
    /**
     * Bit i marks slot i as assigned; bit i+16 adds the default surcharge in update.
     */
    public int assignedBits;

    private static boolean assertionsDisabled = !Pass.class.desiredAssertionStatus();

    /**
     * prevSlots, when given, are the slots of the pass before (the same men) and are shared.
     */
    protected Pass(int suit, short[] indices, byte[] prevSlots, int mainCount, int sideCount) {
        this.pieceCodes = indices;
        this.codes = indices;
        this.squares = indices;
        byte[] positions = prevSlots;
        // The fresh table has 16 entries, with -1 meaning no card at that level; a level of 16 or
        // more would throw ArrayIndexOutOfBoundsException when it is filled.
        if (positions == null) {
            positions = new byte[16];
            Arrays.fill(positions, (byte) -1);
        }
        int mask = 0;
        int high = 0;
        // packedInfo layout: bits 0 to 7 low flags, bits 18 to 22 the high count, bit 24 the suit;
        // only suits 0 and 1 survive getSide's mask.
        int info = suit << 24;
        for (int i = 0; i < this.pieceCodes.length; i++) {
            short card = this.pieceCodes[i];
            int level = Symbol.levels[card];
            // Cards at level 8 or above are counted into high, which is stored in bits 18 to 22
            // and so holds up to 31.
            if (level >= 8) {
                high++;
            }
            if (prevSlots == null) {
                positions[level] = (byte) i;
            }
            mask |= 1 << level;
            // Cards at level 8 or above with index 34 or more set the low bit for the file of
            // their paired (promotion) square.
            if (level >= 8 && card >= 34 && Symbol.pairTable[suit][card] >= 0) {
                info |= 1 << BoardTables.fileOf[Symbol.pairTable[suit][card]];
            }
        }
        this.slots = positions;
        this.indexMap = positions;
        this.variants = positions;
        this.positions = positions;
        this.cardIndices = this.pieceCodes;
        this.packedInfo = info | high << 18;
        // Bitmask of the levels present: cards at levels 0 and 9 give 513.
        this.flags = mask;
        this.castleMaskC = mask;
        this.moveCount = mainCount;
        this.captureCount = sideCount;
    }

    /** A copy sharing the arrays (for subclasses). */
    protected Pass(Pass u) {
        this.pieceCodes = u.pieceCodes;
        this.codes = u.codes;
        this.squares = u.squares;
        this.slots = u.slots;
        this.indexMap = u.indexMap;
        this.variants = u.variants;
        this.positions = u.slots;
        this.cardIndices = u.pieceCodes;
        this.flags = u.flags;
        this.castleMaskC = u.flags;
        this.packedInfo = u.packedInfo;
        this.moveCount = u.moveCount;
        this.captureCount = u.captureCount;
        this.assignedBits = u.assignedBits;
    }

    public final long stateMask() {
        // Bits 0 to 7 of packedInfo, the file bits set in the constructor.
        return this.packedInfo & 255;
    }

    public final int getSide() {
        // 16777216 is 1 << 24.
        return (this.packedInfo & 16777216) >> 24;
    }

    public final int manCount() {
        // 8126464 is 0x7C0000, bits 18 to 22, the high-card count.
        return (this.packedInfo & 8126464) >> 18;
    }

    /**
     * Rescores every slot against table.segments and reports whether either count changed. An
     * assigned slot costs 2 moves, or 3 for cards 24 and 25, plus 2 when its default bit is set,
     * so card 24 assigned as default costs 5. Any other slot costs its entry's distance, or 0 (1
     * for cards 24 and 25) for a card below 34 on its start square, plus changeCounts for levels
     * below 8; its capture cost comes from the entry's levels table.
     */
    public final boolean update(PatternGroup table) {
        int mMI = 0;
        int mCI = 0;
        for (int i = 0; i < table.segments.length; i++) {
            short card = this.pieceCodes[i];
            int level = Symbol.levels[card];
            if ((this.assignedBits & 1 << i) != 0 && PieceTable.pieces[getSide()][this.pieceCodes[i]].text == table.segments[i]) {
                // With assertions on, an assigned slot's level must have no pending change count.
                if (!assertionsDisabled && table.changeCounts[level] != 0) {
                    throw new AssertionError();
                }
                mMI += (this.pieceCodes[i] != 24 && this.pieceCodes[i] != 25) ? 2 : 3;
                if ((this.assignedBits & 1 << (i + 16)) != 0) {
                    mMI += 2;
                }
            } else {
                Entry dB = table.ruleSet.entries[card];
                int symbol = table.segments[i];
                if (card < 34 && symbol == StartPosition.START.squareTable[getSide()][card]) {
                    mMI += (card != 24 && card != 25) ? 0 : 1;
                } else {
                    mMI += dB.distanceFrom(symbol);
                }
                if (level < 8) {
                    mMI += table.changeCounts[level];
                }
                mCI += dB.levels[dB.encoding.from][symbol];
            }
        }
        // PassTable.filterPasses uses a false result to skip recomputing forced bits and minimums.
        if (this.moveCount == mMI && this.captureCount == mCI) {
            return false;
        }
        this.moveCount = mMI;
        this.captureCount = mCI;
        return true;
    }

    /**
     * Costs cards 34 to 289 first, then cards below 34; cards above 289 add nothing. A single card
     * with distance 62 or more or capture 16 or more rejects the pass, and so does a total above
     * maxMI or maxCI: with maxMI 10, a move total of 11 gives null.
     */
    public static Pass create(int suit, short[] squareIndices, PatternGroup table, int maxMI, int maxCI, byte[] prevSlots) {
        int mMI = 0;
        int mCI = 0;
        for (int i = 0; i < table.segments.length; i++) {
            short card = squareIndices[i];
            int symbol = table.segments[i];
            if (card >= 34 && card <= 289) {
                Entry dB = table.ruleSet.entries[card];
                int mMO = dB.distanceFrom(symbol);
                byte mCO = dB.levels[dB.encoding.from][symbol];
                if (mMO >= 62 || mCO >= 16) {
                    return null;
                }
                mMI += mMO;
                mCI += mCO;
            }
        }
        for (int i = 0; i < table.segments.length; i++) {
            short card = squareIndices[i];
            if (card < 34) {
                int symbol = table.segments[i];
                Entry dB = table.ruleSet.entries[card];
                // A card already on its start square costs 0 moves, or 1 for cards 24 and 25.
                int mMO = symbol == StartPosition.START.squareTable[suit][card] ? (card != 24 && card != 25) ? 0 : 1 : dB.distanceFrom(symbol);
                byte mCO = dB.levels[dB.encoding.from][symbol];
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
        return new Pass(suit, squareIndices, prevSlots, mMI, mCI);
    }

    @Override
    public int hashCode() {
        // Uses slots and both counts, which sameFields also compares, so equal passes hash alike.
        int result = 31 + Arrays.hashCode(this.slots);
        result = 31 * result + this.captureCount;
        return 31 * result + this.moveCount;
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

    /**
     * The alias fields are not compared separately, since they refer to the same arrays as slots
     * and pieceCodes.
     */
    protected final boolean sameFields(Pass other) {
        if (this.flags != other.flags) {
            return false;
        } else if (this.packedInfo != other.packedInfo) {
            return false;
        } else if (!Arrays.equals(this.slots, other.slots)) {
            return false;
        } else if (this.captureCount != other.captureCount) {
            return false;
        } else if (this.moveCount != other.moveCount) {
            return false;
        } else {
            return Arrays.equals(this.pieceCodes, other.pieceCodes);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Pass [mM=" + this.moveCount + ", mC=" + this.captureCount + "]  {");
        int num = 0;
        for (short card : this.pieceCodes) {
            if (num++ > 0) {
                builder.append(", ");
            }
            builder.append(PieceTable.pieces[getSide()][card]);
        }
        builder.append("\n");
        return builder.toString();
    }
}
