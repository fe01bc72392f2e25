package ch.alnono.commons.board;

/**
 * File letters, as Geometry.parseRank reads rank digits.
 */
public final class Files {

    /**
     * Maps 'a'..'h' to 0..7 and anything else to null, so callers must check before unboxing.
     */
    public static Integer parseFile(char file) {
        final int index;
        // Characters below 'a' give a negative index and fail the first test, so 'A' maps to null.
        if ((index = file - 'a') >= 0 && index <= 7) {
            return index;
        }
        return null;
    }

    private Files() {
    }
}
