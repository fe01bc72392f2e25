package ch.alnono.b.a.b.analysis;

import ch.alnono.engine.landmark.model.chain.SquareState;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo record for one landmark request; mode tells the undo code which squares' states to restore.
 */
public final class EdgeState {

  // Saved state of the neighbouring square.
  public final SquareState squareState;
  // Offset of the changed square before the change.
  public int startValue;
  // Chain delta used when removing the inserted links.
  public int delta;
  // 1 or 2 if flag 0x20 is set on the offset square or on the next square, else 0.
  public int mode;
  // Links inserted into the chain.
  public final List paths;
  // Saved state of the offset square.
  public final SquareState resultState;

  public EdgeState() {
    this.squareState = new SquareState();
    // Holds one inserted link in modes 1 and 2, and all inserted links in mode 0.
    this.paths = new ArrayList(5);
    this.resultState = new SquareState();
  }

}
