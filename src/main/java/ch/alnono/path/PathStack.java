/*
 * Fixed-capacity stack of target/source pairs whose entries are all allocated up front. Push fills
 * the next slot in place, and pop or reset only move the top index, so stale entries are simply
 * overwritten later.
 */
package ch.alnono.path;

public final class PathStack {

  private int topIndex;
  private PathEntry[] entries;

  public PathStack() {
    topIndex = -1;

    // Holds at most 127 pushed pairs; push itself does no range check.
    entries = new PathEntry[127];

    for (int i = 0; i < entries.length; ++i)
      entries[i] = new PathEntry();
  }

  public void reset() {
    topIndex = -1; //we overwrite
  }

  public void push(final int first, final int second) {
    ++topIndex;
    entries[topIndex].target = first;
    entries[topIndex].source = second;
  }

  public int size() {
    return topIndex + 1;
  }

  public void pop() {
    topIndex--; // no truncation required, just overwritten
  }

  public int depth() {
    return topIndex + 1;
  }

  public PathEntry getEntry(final int i) {
    return entries[i];
  }

  public PathEntry[] getEntries() {
    return entries;
  }

  public PathEntry[] lastMoves() {
    return entries;
  }

  @Override
  public String toString() {
    return describe(Integer.MAX_VALUE);
  }

  public String describe(final int maxElements) {
    final StringBuilder s = new StringBuilder("PaS: ");

    // Entries alternate between two sides: each even index starts a numbered pair, and format
    // receives 0 or 1 for the side, e.g. i=2 prints "2." followed by entry 2 formatted with 0.
    for (int i = 0; i <= topIndex && i < maxElements; ++i) {
      if (i % 2 == 0)
        s.append(i / 2 + 1).append(".");

      s.append(entries[i].format(i % 2)).append(" ");
    }

    return s.toString();
  }
}
