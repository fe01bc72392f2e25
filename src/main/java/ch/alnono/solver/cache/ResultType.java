/*
 * Possible outcomes of a solve, each carrying a numeric code that steps by ten; copyValues returns
 * a new array of the constants.
 */
package ch.alnono.solver.cache;

public enum ResultType {
    NoSolution (10),
    Correct    (20),
    Cooked     (30),
    Exception  (40),
    Aborted    (50);

    private int value;

    public static ResultType[] copyValues() {
        return (ResultType[]) values().clone();
    }

    private ResultType(int value) {
        this.value = value;
    }
}
