/*
 * Holds four castling flags for one color, copied once in the constructor from the PawnStructure
 * options of the matching PositionAnalyzer side. equals, hashCode and toString read only these
 * fields, and Position uses isEmpty to decide whether to print them.
 */
package ch.alnono.chess.state;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.attacks.PawnStructure;
import ch.alnono.commons.Indexes;

import java.io.Serializable;

/**
 * Castling-Status einer Farbe: vier Flags, uebernommen aus den Optionen der
 * zugehoerigen Seite im {@link PositionAnalyzer}.
 */
public final class CastlingRights implements Serializable {
    private int index;
    public boolean canKingside;
    public boolean canQueenside;
    public boolean rookKingside;
    public boolean rookQueenside;

    public CastlingRights(final int index, final PositionAnalyzer pafc) {
        this.index = index;
        // The side is looked up through Indexes.toIndex[index], not through index directly. The
        // left values go to the kingside fields and the right values to the queenside ones.
        PawnStructure po = pafc.sides[Indexes.toIndex[index]].options;
        canKingside = po.leftCandidate;
        canQueenside = po.rightCandidate;
        rookKingside = po.leftStructure;
        rookQueenside = po.rightStructure;
    }

    /** Keines der vier Flags ist gesetzt. */
    public final boolean isEmpty() {
        return !canKingside && !canQueenside && !rookKingside && !rookQueenside;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CastlingRights that)) return false;
        // index takes part in equality, so two colors with the same four flags are not equal.
        return index == that.index
            && canKingside == that.canKingside
            && canQueenside == that.canQueenside
            && rookKingside == that.rookKingside
            && rookQueenside == that.rookQueenside;
    }

    @Override
    public final int hashCode() {
        int hash = index;
        hash = 31 * hash + Boolean.hashCode(canKingside);
        hash = 31 * hash + Boolean.hashCode(canQueenside);
        hash = 31 * hash + Boolean.hashCode(rookKingside);
        hash = 31 * hash + Boolean.hashCode(rookQueenside);
        return hash;
    }

    @Override
    public final String toString() {
        // Shows only the two can flags: both set gives [cf] after the prefix, and neither gives
        // [].
        return "EBToBeCAH [" + (canKingside ? "c" : "") + (canQueenside ? "f" : "") + "]";
    }

}
