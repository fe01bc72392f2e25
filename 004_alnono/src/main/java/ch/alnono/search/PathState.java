/*
 * Plain mutable holder of four long arrays, two long words, a SapTable, three ints and a done
 * flag.
 */
package ch.alnono.search;

import ch.alnono.search.memo.SapTable;

final class PathState {

    long[] mask0;
    long[] mask1;
    long[] mask2;
    long[] mask3;

    long lowWord;
    long highWord;

    SapTable table;

    int start;

    int end;
    int count;

    boolean done;
}
