package ch.alnono.cmo;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.bidding.model.pass.Pass;

/**
 * A man standing between king and rook of a castling at the end (knight, bishop, queen): if it is
 * the man that started there, it must have left before the castling and come back, which costs at
 * least one extra move.
 */
public final class CmoConstraint {

    final int side;
    /** The square the man stands on at the end. */
    final int square;
    /** The man (slot). */
    public final int type;
    /** The castling it stands in the way of: 4 long (O-O-O), 2 short (O-O). */
    private final int castling;

    public CmoConstraint(int side, int square, int type) {
        this.side = side;
        this.square = square;
        this.type = type;
        // Slots 5 and 7 hinder the short castling (bit 2). Every other slot is taken as hindering
        // the long one (bit 4).
        this.castling = type == 5 || type == 7 ? 2 : 4;
    }

    /** True for the castling it hinders when the man is known to stand on its square. */
    public boolean checkActivation(Pafc cluster, int moveType) {
        if ((moveType & castling) == 0) {
            return false;
        }
        PatternGroup group = cluster.partitions[PieceTypes.PARTITION_OF_MAN[side][type]];
        // Both tests must pass before entries[0] is read, so an empty group never activates. Bit
        // type + 16 of assigned must also be set.
        if (group.entries.length == 0 || (group.assigned & 1L << type + 16) == 0L) {
            return false;
        }
        Pass unit = group.entries[0];
        byte slot = unit.slots[type];
        // A negative slot byte means no position is known for the man, which never activates.
        return slot >= 0 && group.segments[slot] == square;
    }

    @Override
    public String toString() {
        return "CMO[man=" + type + ", square=" + square + ", castling=" + castling + "]";
    }
}
