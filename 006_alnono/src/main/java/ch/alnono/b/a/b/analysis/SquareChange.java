/*
 * One reversible edit to a SquareState, chosen by a mark or set method and later carried out by
 * apply against a Position. Kinds 1 and 2 set flag bits and the offset. Kinds 3 to 5 add cost and
 * charge the color's budget. Kinds 6 to 8 edit the square's bitset with a long mask.
 * AnalysisSearch snapshots the target state before apply and undoes it through ChangeRecord, which
 * also refunds kinds 3 to 5.
 */
package ch.alnono.b.a.b.analysis;

import ch.alnono.search.Position;
import ch.alnono.engine.landmark.model.chain.SquareState;

public final class SquareChange {

  public SquareState state;
  public int kind;
  protected int colorIndex;
  protected int value;
  private long longValue;

  /**
   * colorIndex is left as is; only kinds 3 to 5 read it and their setters write it. After clear,
   * kind 0 makes apply throw.
   */
  public final void clear() {
    this.state = null;
    this.kind = 0;
    this.longValue = 0L;
    this.value = 0;
  }

  public final void markAdded(SquareState s, int mask) {
    this.state = s;
    this.kind = 1;
    this.value = mask;
  }

  public final void markRemoved(SquareState s, int mask) {
    this.state = s;
    this.kind = 2;
    this.value = mask;
  }

  public final void markMixed(SquareState s, int colorIndex, int mask) {
    this.state = s;
    this.colorIndex = colorIndex;
    this.value = mask;
    this.kind = 3;
  }

  public final void setAddedLong(SquareState s, long mask) {
    this.state = s;
    this.longValue = mask;
    this.kind = 6;
  }

  public final void setRemovedLong(SquareState s, long mask) {
    this.state = s;
    this.longValue = mask;
    this.kind = 7;
  }

  public final void setReplacedLong(SquareState s, long mask) {
    this.state = s;
    this.longValue = mask;
    this.kind = 8;
  }

  public final void setCountedRemove(SquareState s, int color, int value) {
    this.state = s;
    this.colorIndex = color;
    this.value = value;
    this.kind = 4;
  }

  public final void setCountedReplace(SquareState s, int color, int value) {
    this.state = s;
    this.colorIndex = color;
    this.kind = 5;
    this.value = value;
  }

  public final void apply(Position strategy) {
    // Example: kind 5 with value 3 adds 3 to total and replacedCost, sets flags 0x4 and 0x8, and
    // takes 3 from the color's budget, which recordChange later refunds.
    switch (kind) {
      case 1:
        state.flags |= 1;
        state.offset = value;
        break;
      case 2:
        // 3 sets both bit 0x1 and bit 0x2.
        state.flags |= 3;
        state.offset = value;
        break;
      case 3:
        state.add(value);
        state.flags |= 0x20;
        strategy.budget[colorIndex] -= value;
        break;
      case 4:
        state.add(value);
        strategy.budget[colorIndex] -= value;
        break;
      case 5:
        int newBase = value;
        state.total += newBase;
        state.replacedCost += newBase;
        state.flags |= 0xc;
        strategy.budget[colorIndex] -= value;
        break;
      case 6:
        state.include(longValue);
        break;
      case 7:
        state.exclude(longValue);
        break;
      case 8:
        // Kind 8 overwrites the whole bitset instead of combining with it.
        state.squares.bits = longValue;
        break;
      default:
        throw new RuntimeException("Unknown: " + kind);
    }
  }
}
