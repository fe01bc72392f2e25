package ch.alnono.a.search;

/**
 * Represents the outcome of a solving run.
 */
public enum Verdict {
  NoSolution(10),
  Correct(20),
  Cooked(30),
  Exception(40),
  Aborted(50);

  /**
   * The code is stored, but nothing here reads it.
   */
  private int code;

  /**
   * Returns a fresh array, so callers may change it without affecting values().
   */
  public static Verdict[] copyValues() {
    return (Verdict[]) values().clone();
  }

  Verdict(int code) {
    this.code = code;
  }
}
