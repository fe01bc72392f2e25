package ch.alnono.solver.graph;

/**
 * A set of graph ids, one bit per id, printed as the list of its ids.
 */
public final class EdgeFlags {

    private final int bits;

    public EdgeFlags(int bits) {
        this.bits = bits;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if ((bits & 1 << i) != 0) {
                if (b.length() > 0) {
                    b.append(",");
                }
                b.append(i);
            }
        }
        return b.toString();
    }
}
