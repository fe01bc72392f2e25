/*
 * Pooled record for one candidate in a layer. NodeBuilder's create methods fill its level, column,
 * rowNext and kind and clear part of its per-use state. NodeBuilder.link then numbers it, chains
 * its forward and backward vertices to its neighbours and sets its bit masks. Equality and hashing
 * use only threshold, kind, column and rowNext, so candidates that differ only in block, level,
 * vertices or masks compare equal. A threshold at or above 2147483547 counts as unset, and
 * Integer.MAX_VALUE, which the builder stores, is above it.
 */
package ch.alnono.search.model;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.collections.Item;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.notation.Tables;
import ch.alnono.flow.network.Vertex;
import ch.alnono.search.pss.events.state.PhaseTable;
import ch.alnono.pss.events.state.PssData;

/**
 * Вариант.
 */
@SuppressWarnings("rawtypes")
public final class Candidate implements Item {
    /**
     * Single-bit flags. isUnbounded tests FLAG_C against flagsV, so each flag must stay a distinct
     * power of two.
     */
    public static int FLAG_A = 1;
    public static int FLAG_B = 2;
    public static int FLAG_C = 4;

    /**
     * СПП, представленное данным вариантом.
     */
    public PssData source;

    /**
     * Порог; значения от 2147483547 и выше означают, что порог не задан.
     */
    public int threshold;

    /**
     * Номер узла в слое.
     */
    public int index;

    /**
     * Битовая маска узлов, предшествующих этому, в слое.
     */
    public long bitsBefore;

    /**
     * Битовая маска этого узла и всех, предшествующих ему, в слое.
     */
    public long bitsUpTo;

    public int level;

    public int column;

    /**
     * Номер клетки взятия или -1.
     */
    public int rowNext;

    public int kind;

    public int block;

    /**
     * link in NodeBuilder makes the forward vertex the target of the previous candidate's backward
     * vertex, and makes the backward vertex the source of the next candidate's forward vertex.
     */
    public Vertex forward = new Vertex(this, true);

    public Vertex backward = new Vertex(this, false);

    /**
     * The create methods in NodeBuilder zero only freeMovesB and freeMovesC. freeMovesA and
     * freeMovesD keep whatever a pooled candidate last held.
     */
    public int freeMovesA, freeMovesB, freeMovesC, freeMovesD;

    public Node link;

    public int flagsU;

    public int flagsV;

    public final AtsTable ats0;

    public final AtsTable ats1;

    public final AtsTable ats2;

    /**
     * Calls linkSource on the forward vertex with the backward one, then allocates the three ATS
     * tables once. Later reuse only clears them through reset.
     */
    public Candidate() {
        this.forward.linkSource(this.backward);
        this.ats0 = new AtsTable();
        this.ats1 = new AtsTable();
        this.ats2 = new AtsTable();
    }

    /**
     * Расстояние между вершинами по их порядку.
     */
    public final int distanceTo(Candidate that) {
        // Uses this candidate's backward order and the other's forward order, counting both ends.
        // For example, backward order 7 and forward order 5 give 7 - 5 + 1 = 3.
        return this.backward.order - that.forward.order + 1;
    }

    public final void reset() {
        this.forward.reset();
        this.backward.reset();
    }

    public final boolean isUnbounded() {
        // Both conditions must hold. A threshold of 2147483547 with FLAG_C set in flagsV still
        // counts as bounded.
        return this.threshold >= 2147483547 && (this.flagsV & FLAG_C) == 0;
    }

    /**
     * Looks up level in this block's DirectionTable row and rowNext in the opposite block's row. A
     * negative rowNext prints "-", and kind 0, 1 or any other value selects the empty,
     * possiblyPromoting or promoting suffix.
     */
    public final String describeKey() {
        return "[" + DirectionTable.ENTRIES[this.block][this.level].notation() + "]" +
                (this.rowNext >= 0 ? "x[" + DirectionTable.ENTRIES[RowMap.OPPOSITE[this.block]][this.rowNext].notation() + "]" : "-") +
                Tables.format(this.column) +
                (this.kind == 0 ? "" :
                        this.kind == 1 ? ".possiblyPromoting" :
                                ".promoting");
    }

    @Override
    public final String toString() {
        // Prints the threshold only when it is below the unset sentinel. PhaseTable.NAME is
        // indexed by kind, so kind must be a valid index there.
        return RowMap.prefix(this.block) + "SPP [" + (this.threshold < 2147483547 ?
                "iffM <= " + this.threshold + ", " : "") +
                "[" + DirectionTable.ENTRIES[this.block][this.level].notation() + "]" +
                (this.rowNext >= 0 ? "x[" + DirectionTable.ENTRIES[RowMap.OPPOSITE[this.block]][this.rowNext].notation() + "]" : "-") +
                Tables.format(this.column) + " " + PhaseTable.NAME[this.kind] +
                ". " + this.forward.describe() + ", " + this.backward.describe() + "]";
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the same four fields that equals compares, so equal candidates always get equal
        // hashes.
        result = prime * result + this.threshold;
        result = prime * result + this.kind;
        result = prime * result + this.column;
        result = prime * result + this.rowNext;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Candidate other = (Candidate) obj;
        if (this.threshold != other.threshold)
            return false;
        if (this.kind != other.kind)
            return false;
        if (this.column != other.column)
            return false;
        if (this.rowNext != other.rowNext)
            return false;
        return true;
    }

    @Override
    public final void accept(Item item) {
        // The cast runs first, so a non-Candidate argument fails with ClassCastException, while
        // any Candidate reaches the UnsupportedOperationException.
        Candidate spp = (Candidate) item;
        throw new UnsupportedOperationException();
    }
}
