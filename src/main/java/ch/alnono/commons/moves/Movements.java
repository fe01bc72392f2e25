package ch.alnono.commons.moves;

/**
 * The movement of each piece kind, [side][kind] (1 K, 2 Q, 3 R, 4 B, 5 S, 6 P; 7 an open
 * promotion, shown as X).
 */
public final class Movements {

    private static final char[] LETTERS = {'?', 'K', 'Q', 'R', 'B', 'S', 'P', 'X'};

    public static final Movement[][] table = new Movement[2][LETTERS.length];

    static {
        for (int side = 0; side <= 1; side++) {
            for (int kind = 0; kind < LETTERS.length; kind++) {
                // Each side gets its own Movement objects, equal in kind and letter to the other
                // side's; kind 0 gets '?'.
                table[side][kind] = new Movement(kind, LETTERS[kind]);
            }
        }
    }

    private Movements() {
    }
}
