/*
 * Sorts free-move counts into group 0, 1 or 2 for each side, using per-side thresholds in values:
 * values[0] for the first side and values[1] for the second. Two groups combine as 3 * first +
 * second, giving an index from 0 to 8 that matches LookupTable.SIZES.
 */
package ch.alnono.search.model;

/**
 * Таблица порогов для разбиения на группы по числу свободных ходов.
 */
public class ModeTable {
    /**
     * Пороги для двух сторон.
     */
    public int[] values;

    public static int index(int xn, int xp) {
        // Clamps each count to at most 2 before combining. For example, (5, 1) gives 3 * 2 + 1 =
        // 7, and lookup then returns SIZES[7], which is 0x200. Negative counts are not clamped and
        // give a negative index.
        return 3 * (xn < 2 ? xn : 2) + (xp < 2 ? xp : 2);
    }

    public static int lookup(int xn, int xp) {
        return LookupTable.SIZES[index(xn, xp)];
    }

    public static int clamp(int x) {
        return x < 2 ? x : 2;
    }

    /**
     * Threshold 0 gives digit 0, and threshold 1 gives 1 for any nonzero count. Any threshold of 2
     * or more maps a count of 1 to 1 and larger counts to 2 without comparing them to the
     * threshold. So with values[0] equal to 3 and xn equal to 2 this digit is 2, while
     * valueFor0(2) returns 1.
     */
    public final int computeValue(int xn, int xp) {
        // группа первой стороны — старшая цифра по основанию 3, второй — младшая
        return
                (xn == 0 || values[0] == 0
                        ? 0
                        : values[0] == 1
                        ? 1
                        : xn == 1 ? 1 : 2) * 3 +
                (xp == 0 || values[1] == 0
                        ? 0
                        : values[1] == 1
                        ? 1
                        : xp == 1 ? 1 : 2);
    }

    /**
     * Группа стороны m по меньшему из двух значений.
     */
    public final int evaluate(int m, int unorderedNeighbors, int additionalFreeEdgeFactors) {
        // m equal to 0 uses values[0], and any other m uses values[1].
        return computeFor(m, Math.min(unorderedNeighbors, additionalFreeEdgeFactors));
    }

    public final int computeFor(int rn, int fm) {
        return rn == 0 ? valueFor0(fm) : valueFor1(fm);
    }

    /**
     * With threshold t = values[0]: fm 0 or t 0 gives 0, and t 1 gives 1. t 2 gives fm clamped to
     * 2. Above 2, an fm at or over t gives 2 and a smaller nonzero fm gives 1; for example, t 4
     * maps fm 3 to 1 and fm 4 to 2.
     */
    private int valueFor0(int fm) {
        return fm == 0 || values[0] == 0 ? 0 :
                values[0] == 1 ? 1 :
                        values[0] == 2 ? clamp(fm) :
                                fm >= values[0] ? 2
                                        : 1;
    }

    /**
     * Same rules as valueFor0, with values[1] as the threshold.
     */
    private int valueFor1(int fm) {
        return fm == 0 || values[1] == 0 ? 0 :
                values[1] == 1 ? 1 :
                        values[1] == 2 ? clamp(fm) :
                                fm >= values[1] ? 2
                                        : 1;
    }
}
