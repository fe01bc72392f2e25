package ch.alnono.chess.movegen.state;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.solver.model.pattern.PatternGroup;

/**
 * A pair of men of one side on their squares at the end that hinder each other for a castling: one
 * of the two must have moved away and back. Each man's square must lie within its distance limits
 * for the operation to apply.
 */
final class Operation {

    /** The castlings (bits 1 none, 2 short, 4 long) the pair hinders. */
    final int group;
    private final int side;
    final int fromSquare;
    final int fromSlot;
    private final int[] fromLimits;
    private final int fromPartition;
    final int toSquare;
    final int toSlot;
    private final int[] toLimits;
    private final int toPartition;

    Operation(int side, int fromSquare, int fromSlot, int[] fromLimits, int toSquare, int toSlot, int[] toLimits, int group) {
        this.side = side;
        this.fromSquare = fromSquare;
        this.fromSlot = fromSlot;
        this.fromLimits = fromLimits;
        this.toSquare = toSquare;
        this.toSlot = toSlot;
        this.toLimits = toLimits;
        this.group = group;
        this.fromPartition = PieceTypes.PARTITION_OF_MAN[side][fromSlot];
        this.toPartition = PieceTypes.PARTITION_OF_MAN[side][toSlot];
    }

    /** Extended when either man stands off the side's back rank. */
    boolean isExtended() {
        int home = side == 0 ? 0 : 7;
        return Squares.rank[fromSquare] != home || Squares.rank[toSquare] != home;
    }

    /**
     * Applies for the castling (a bit of group) when both men are known to stand on their squares
     * and are within their distance limits for it.
     */
    boolean isApplicable(Pafc pafc, int castling) {
        if ((group & castling) == 0) {
            return false;
        }
        if ((pafc.flags & 1 << fromSlot) != 0 || (pafc.flags & 1 << toSlot) != 0) {
            return false;
        }
        if (!placed(pafc.partitions[fromPartition], fromSlot, fromSquare)
                || !placed(pafc.partitions[toPartition], toSlot, toSquare)) {
            return false;
        }
        int fromStart = StartPosition.squareTable[pafc.color][fromSlot];
        int fromTarget = fromStart;
        if (castling == 2 && (fromSlot == 3 || fromSlot == 0) || castling == 4 && (fromSlot == 2 || fromSlot == 0)) {
            fromTarget = Symbol.bitsTable[side][fromSlot][castling];
        }
        if (pafc.pieceGraph.matrices[Symbol.lengthsA[fromSlot]].distance[fromTarget][fromSquare] > fromLimits[castling]) {
            return false;
        }
        int toStart = StartPosition.squareTable[pafc.color][toSlot];
        int toTarget = toStart;
        if (castling == 2 && (toSlot == 3 || toSlot == 0) || castling == 4 && (toSlot == 2 || toSlot == 0)) {
            toTarget = Symbol.bitsTable[side][toSlot][castling];
        }
        if (pafc.pieceGraph.matrices[Symbol.lengthsA[toSlot]].distance[toTarget][toSquare] > toLimits[castling]) {
            return false;
        }
        // a man known to be released on its own start square cannot take part
        if (pafc.usedMask != 0L) {
            if ((pafc.usedMask & 1L << fromSquare) != 0L && fromSquare == fromStart) {
                return false;
            }
            return (pafc.usedMask & 1L << toSquare) == 0L || toSquare != toStart;
        }
        return true;
    }

    /**
     * The king (slot 0) needs nothing more; another man must stand on the square and be assigned
     * there in every unit; a man with a fixed extra cost does not count.
     */
    private static boolean placed(PatternGroup group, int slot, int square) {
        byte position = group.entries[0].slots[slot];
        int value = position < 0 ? -1 : group.segments[position];
        if (slot != 0 && (square != value || (group.assigned & 1L << slot) == 0L || (group.assigned & 1L << slot + 16) == 0L)
                || group.changeCounts[slot] > 0) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 31 + group;
        result = 31 * result + side;
        result = 31 * result + fromSquare;
        result = 31 * result + fromSlot;
        result = 31 * result + toSquare;
        result = 31 * result + toSlot;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Operation other = (Operation) obj;
        return group == other.group && side == other.side && fromSquare == other.fromSquare && fromSlot == other.fromSlot
                && toSquare == other.toSquare && toSlot == other.toSlot;
    }

    @Override
    public String toString() {
        return (isExtended() ? "Ex" : "") + "OP(" + group + "): " + NameTable.encodings[side][fromSlot] + "-" + Squares.name(fromSquare)
                + ". " + NameTable.encodings[side][toSlot] + "-" + Squares.name(toSquare);
    }
}
