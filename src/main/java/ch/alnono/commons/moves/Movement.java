package ch.alnono.commons.moves;

/**
 * How a piece kind moves, shown by its letter.
 */
public final class Movement {

    public final int kind;
    public final char symbol;

    public Movement(int kind, char symbol) {
        this.kind = kind;
        this.symbol = symbol;
    }

    /**
     * Prints only the letter; kind never appears in the text.
     */
    @Override
    public String toString() {
        return String.valueOf(symbol);
    }
}
