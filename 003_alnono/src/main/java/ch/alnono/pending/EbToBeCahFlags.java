/*
 * Holds two flags, c and f, copied from the opponent's options in a StrategyAnalysis. Callers may
 * change them later because they are public. Equality, hashing and the text form depend only on
 * these two flags, so instances built for different sides are equal when their flags match.
 */
package ch.alnono.pending;

import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.commons.BoardConstants;

import java.io.Serializable;

public final class EbToBeCahFlags implements Serializable {
    private int sideIndex;
    
    public boolean cFlag;
    
    public boolean fFlag;
    
    /**
     * Both flags come from the opponent of sideI, found through BoardConstants.opponent, not from
     * sideI itself.
     */
    public EbToBeCahFlags(int sideI, StrategyAnalysis analysis) {
        sideIndex = sideI;
        cFlag = analysis.sides[BoardConstants.opponent[sideI]].options.cEnabled;
        fFlag = analysis.sides[BoardConstants.opponent[sideI]].options.fEnabled;
    }
    
    @Override
    public final int hashCode() {
        final int l = 31;
        int h = 1;
        
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        h = l * h + (cFlag ? 1231 : 1237);
        h = l * h + (fFlag ? 1231 : 1237);
        return h;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EbToBeCahFlags other = (EbToBeCahFlags) obj;
        if (cFlag != other.cFlag) {
            return false;
        }
        if (fFlag != other.fFlag) {
            return false;
        }
        return true;
    }
    
    @Override
    public final String toString() {
        // Each set flag adds its letter, so both set gives "EBToBeCAH [cf]" and neither gives
        // "EBToBeCAH []".
        return "EBToBeCAH [" + (cFlag ? "c" : "") + (fFlag ? "f" : "") + "]"; //$NON-NLS-1$
    }
}
