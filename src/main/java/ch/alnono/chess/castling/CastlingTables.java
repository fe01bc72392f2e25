package ch.alnono.chess.castling;

import java.io.Serializable;

/**
 * Zwei Tabellen zu je sechs Eintraegen.
 */
public final class CastlingTables implements Serializable{
    /**
     * Both tables have a fixed length of six entries.
     */
    public int[] attackTableA = new int[6];
    public int[] attackTableB = new int[6];
    /** Other name of attackTableB: the placements of the current slices. */
    public final int[] cache = attackTableB;

}
