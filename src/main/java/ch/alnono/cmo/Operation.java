/*
 * Relates two slots, each with an expected square and distance limits per activation, for the node
 * types in group. isApplicable decides for one activation whether the relation holds in a
 * position. It checks slot flags, current symbols, assignment bits, change counts, cost-table
 * distances and used squares. isExtended reports whether either square lies off the home rank
 * chosen by kind. Equality and hashing cover the six identifying ints but not the limit arrays.
 */
package ch.alnono.cmo;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;

public final class Operation {
    /**
     * Bitmask of activations; isApplicable rejects any activation it does not overlap.
     */
    protected final int group;
    /**
     * Set from the constructor's dimension; 0 picks rank 0 and anything else rank 7 in isExtended,
     * and it is the row used in Symbol.bitsTable and PieceTable.pieces.
     */
    private final int kind;
    protected final int toPiece;
    /**
     * Partition of fromSquare, cached by the constructor; toGlobal does the same for toSquare.
     */
    private int fromGlobal;
    /**
     * A square value, compared with the symbol at slot fromSquare and used as a column in the
     * distance table.
     */
    protected final int fromPiece;
    /**
     * Indexed by activation, so it must be longer than the largest activation passed in, for
     * example 5 for activation 4.
     */
    private int[] toLimits;
    protected final int toSquare;
    private int toGlobal;
    protected final int fromSquare;
    private int[] fromLimits;

    protected Operation(int dimension, int from, int fromIdx, int[] fromBounds, int to, int toIdx, int[] toBounds,
                        int group) {
        this.kind = dimension;
        this.fromPiece = from;
        this.fromSquare = fromIdx;
        this.fromLimits = fromBounds;
        this.toPiece = to;
        this.toSquare = toIdx;
        this.toLimits = toBounds;
        this.group = group;
        this.fromGlobal = PieceTypes.PARTITION_OF_MAN[dimension][fromIdx];
        this.toGlobal = PieceTypes.PARTITION_OF_MAN[dimension][toIdx];
    }

    protected final boolean isExtended() {
        // For example, kind 0 with both squares on rank 0 gives false, and either square elsewhere
        // gives true.
        return (Squares.rank[this.fromPiece] != (this.kind == 0 ? 0 : 7) || Squares.rank[this.toPiece] != (this.kind == 0 ? 0 : 7));
    }


    protected final boolean isApplicable(Pafc pafcColor, int activation) {
        if ((this.group & activation) == 0) return false;

        // Either slot being flagged in pafcColor.flags rules the operation out.
        if ((pafcColor.flags & 1 << this.fromSquare) != 0 ||
                (pafcColor.flags & 1 << this.toSquare) != 0) return false;

        PatternGroup fromLayout;
        int fromValue;
        byte fromPos;
        if ((fromPos = (fromLayout = pafcColor.partitions[this.fromGlobal]).entries[0].positions[this.fromSquare]) < 0) fromValue = -1;
        else fromValue = fromLayout.symbols[fromPos];


        // A nonzero slot must hold fromPiece and have assigned bits fromSquare and fromSquare + 16
        // set, the shift taking the sum. Slot 0 skips these, but any slot with a pending change
        // count fails.
        if ((this.fromSquare != 0 && (this.fromPiece != fromValue || (fromLayout.assigned & 1L << this.fromSquare) == 0L || (fromLayout.assigned & 1L << this.fromSquare + 16) == 0L)) || fromLayout.changeCounts[this.fromSquare] > 0)
            return false;

        PatternGroup toLayout;
        int toValue;
        byte toPos;
        if ((toPos = (toLayout = pafcColor.partitions[this.toGlobal]).entries[0].positions[this.toSquare]) < 0) toValue = -1;
        else toValue = toLayout.symbols[toPos];

        if ((this.toSquare != 0 && (this.toPiece != toValue || (toLayout.assigned & 1L << this.toSquare) == 0L || (toLayout.assigned & 1L << this.toSquare + 16) == 0L)) || toLayout.changeCounts[this.toSquare] > 0)
            return false;

        // Measured from the start square, looked up here by pafcColor.color, or from the bitsTable
        // target for slots 0 and 3 under activation 2 and slots 0 and 2 under activation 4.
        int fromStart = StartPosition.squareTable[pafcColor.color][this.fromSquare];
        int fromTarget = fromStart;
        if ((activation == 2 && (this.fromSquare == 3 || this.fromSquare == 0)) || (activation == 4 && (this.fromSquare == 2 || this.fromSquare == 0)))
            fromTarget = Symbol.bitsTable[this.kind][this.fromSquare][activation];
        if (pafcColor.tables.costTables[Symbol.lengthsA[this.fromSquare]].distances[fromTarget][this.fromPiece] > this.fromLimits[activation])
            return false;
        int toStart = StartPosition.squareTable[pafcColor.color][this.toSquare];
        int toTarget = toStart;
        if ((activation == 2 && (this.toSquare == 3 || this.toSquare == 0)) || (activation == 4 && (this.toSquare == 2 || this.toSquare == 0)))
            toTarget = Symbol.bitsTable[this.kind][this.toSquare][activation];
        if (pafcColor.tables.costTables[Symbol.lengthsA[this.toSquare]].distances[toTarget][this.toPiece] > this.toLimits[activation])
            return false;

        // When any used square is set, an end on a used square equal to its own start square rules
        // the operation out.
        if (pafcColor.usedMask != 0L) {
            if ((pafcColor.usedMask & 1L << this.fromPiece) != 0L && this.fromPiece == fromStart) {
                return false;
            }
            return ((pafcColor.usedMask & 1L << this.toPiece) == 0L || this.toPiece != toStart);
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Limits and cached partitions are left out of hashing and equals, so operations differing
        // only in limits compare equal.
        int result = 31 + this.group;
        result = 31 * result + this.kind;
        result = 31 * result + this.fromPiece;
        result = 31 * result + this.fromSquare;
        result = 31 * result + this.toPiece;
        result = 31 * result + this.toSquare;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null) return false;

        if (getClass() != obj.getClass()) {
            return false;
        }
        Operation other = (Operation) obj;
        if (this.group != other.group) return false;

        if (this.kind != other.kind) return false;

        if (this.fromPiece != other.fromPiece) return false;

        if (this.fromSquare != other.fromSquare) return false;

        if (this.toPiece != other.toPiece) return false;

        if (this.toSquare != other.toSquare) return false;

        return true;
    }

    @Override
    public final String toString() {
        // group must be a valid index into castleNames.
        return (isExtended() ? "Ex" : "") + "OP(" + MoveTables.castleNames[this.group] + "): " + PieceTable.pieces[this.kind][this.fromSquare] + "-" + Squares.name(this.fromPiece) + ". " + PieceTable.pieces[this.kind][this.toSquare] + "-" + Squares.name(this.toPiece);
    }
}
