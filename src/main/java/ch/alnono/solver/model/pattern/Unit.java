package ch.alnono.solver.model.pattern;

import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.combined.ChessStateSet;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One assignment of a partition: which man (code) goes to each target square of the pattern, with
 * the moves and captures it costs at least (003's bidding/model/pass/Pass). Units are sorted
 * cheapest first (EntryOrder).
 */
public class Unit implements Serializable {

    /** The code of each target square of the pattern, in the order of its segments. */
    public final short[] pieceCodes;
    /** Other names of pieceCodes. */
    public final short[] codes;
    public final short[] squares;
    /** Per slot (man 0 to 15) the index of its code in pieceCodes, -1 if the slot is not used. */
    public final byte[] slots;
    /** Other names of slots. */
    public final byte[] indexMap;
    public final byte[] variants;
    /** A bit per slot used. */
    public final int flags;
    /** Other name of flags. */
    public final int castleMaskC;
    /** Bits 0 to 7: low flags (files of the squares pawns promote on); bits 18 to 22: the number of pawn slots; bit 24: the side. */
    private final int packedInfo;
    public int moveCount;
    public int captureCount;
    /** Bit i: the code of square i is assigned; bit i + 16: it is assigned for good. */
    public int assignedBits;

    protected Unit(int side, short[] codes, byte[] prevSlots, int moveCount, int captureCount) {
        this.pieceCodes = codes;
        this.codes = codes;
        this.squares = codes;
        int mask = 0;
        int high = 0;
        int info = side << 24;
        byte[] positions = prevSlots;
        if (positions == null) {
            positions = new byte[16];
            Arrays.fill(positions, (byte) -1);
        }
        for (int i = 0; i < codes.length; i++) {
            short code = codes[i];
            int level = Encoding.level[code];
            if (level >= 8) {
                high++;
            }
            if (prevSlots == null) {
                positions[level] = (byte) i;
            }
            mask |= 1 << level;
            // a promoted pawn marks the file of its promotion square
            if (level >= 8 && code >= 34 && Encoding.targetSquares[side][code] >= 0) {
                info |= 1 << BoardTables.fileOf[Encoding.targetSquares[side][code]];
            }
        }
        this.slots = positions;
        this.indexMap = positions;
        this.variants = positions;
        this.packedInfo = info | high << 18;
        this.flags = mask;
        this.castleMaskC = mask;
        this.moveCount = moveCount;
        this.captureCount = captureCount;
    }

    /** A copy sharing the arrays (for subclasses). */
    protected Unit(Unit u) {
        this.pieceCodes = u.pieceCodes;
        this.codes = u.codes;
        this.squares = u.squares;
        this.slots = u.slots;
        this.indexMap = u.indexMap;
        this.variants = u.variants;
        this.flags = u.flags;
        this.castleMaskC = u.flags;
        this.packedInfo = u.packedInfo;
        this.moveCount = u.moveCount;
        this.captureCount = u.captureCount;
        this.assignedBits = u.assignedBits;
    }

    /** The low flags (bits 0 to 7). */
    public final long stateMask() {
        return this.packedInfo & 255;
    }

    public final int getSide() {
        return (this.packedInfo & 16777216) >> 24;
    }

    /** The number of pawn slots used. */
    public final int manCount() {
        return (this.packedInfo & 8126464) >> 18;
    }

    /**
     * Recomputes both counts from the assignments; true when one of them changed. An assigned code
     * still on its start square costs 2 (3 for a castled king), plus 2 when assigned for good.
     */
    public final boolean update(PatternGroup table) {
        int moves = 0;
        int captures = 0;
        int side = getSide();
        ChessStateSet frame = table.ruleSet;
        for (int i = 0; i < table.segments.length; i++) {
            short code = this.pieceCodes[i];
            int level = Encoding.level[code];
            int square = table.segments[i];
            if ((this.assignedBits & 1 << i) != 0 && Encoding.squares[side][code] == square) {
                moves += (code != 24 && code != 25) ? 2 : 3;
                if ((this.assignedBits & 1 << (i + 16)) != 0) {
                    moves += 2;
                }
            } else {
                Entry entry = frame.entries[code];
                moves += entry.distanceFrom(square);
                if (level < 8) {
                    moves += table.changeCounts[level];
                }
                captures += entry.levels[Encoding.squares[side][code]][square];
            }
        }
        if (this.moveCount == moves && this.captureCount == captures) {
            return false;
        }
        this.moveCount = moves;
        this.captureCount = captures;
        return true;
    }

    /**
     * The unit of the codes for the target squares of the pattern, or null when a code needs 62
     * moves or 16 captures or more, or the totals exceed maxMoves or maxCaptures. prevSlots, when
     * given, are the slots of the unit before (the same men) and are shared.
     */
    public static Unit create(int side, short[] codes, PatternGroup table, int maxMoves, int maxCaptures, byte[] prevSlots) {
        int moves = 0;
        int captures = 0;
        ChessStateSet frame = table.ruleSet;
        for (int i = 0; i < table.segments.length; i++) {
            short code = codes[i];
            if (code > 289) {
                continue;
            }
            int square = table.segments[i];
            Entry entry = frame.entries[code];
            int m = entry.distanceFrom(square);
            int c = entry.levels[Encoding.squares[side][code]][square];
            if (m >= 62 || c >= 16) {
                return null;
            }
            moves += m;
            captures += c;
        }
        if (maxMoves < moves || maxCaptures < captures) {
            return null;
        }
        return new Unit(side, codes, prevSlots, moves, captures);
    }

    @Override
    public int hashCode() {
        int result = 31 + Arrays.hashCode(this.slots);
        result = 31 * result + this.captureCount;
        return 31 * result + this.moveCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Unit other = (Unit) obj;
        return this.flags == other.flags && this.packedInfo == other.packedInfo && Arrays.equals(this.slots, other.slots)
                && this.captureCount == other.captureCount && this.moveCount == other.moveCount
                && Arrays.equals(this.pieceCodes, other.pieceCodes);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Unit [mM=" + this.moveCount + ", mC=" + this.captureCount + "]  {");
        for (int i = 0; i < this.pieceCodes.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(ch.alnono.commons.paths.NameTable.entries[getSide()][this.pieceCodes[i]]);
        }
        return builder.append("}\n").toString();
    }
}
