/*
 * Request to insert one or more squares into a landmark chain right after the path square
 * offsetPss. Instances are pooled in AnalysisFrame, where kind -3 marks an unused slot. set
 * overwrites every field and leaves squares holding exactly one entry. AnalysisSearch looks up the
 * chain by color and kind, and in two of its three cases it uses only the first square.
 */
package ch.alnono.b.a.b.analysis;

import ch.alnono.commons.collections.IntList;
import ch.alnono.commons.geometry.SquareNames;
import ch.alnono.commons.tables.LandmarkKinds;
import ch.alnono.engine.landmark.model.chain.PathSquare;

/**
 * A request for additional landmark squares inserted after a path square.
 */
public final class LandmarkRequest {

  public int color;
  public int kind;
  public PathSquare offsetPss;
  public final IntList squares;

  public LandmarkRequest() {
    this.squares = new IntList(7);
  }

  public final void set(int color, int kind, PathSquare offsetPss, int square) {
    this.color = color;
    this.kind = kind;
    this.offsetPss = offsetPss;
    this.squares.clear();
    this.squares.add(square);
  }

  public String toString() {
    if (kind == -3) {
      return "AdditionalLandmarkSquareRequest{unset";
    }
    // Label lookup indexes by kind, so it relies on the unset case being handled above.
    StringBuilder tmp = new StringBuilder(LandmarkKinds.byColorAndKind[this.color][kind].label());
    tmp.append(", offsetPss=").append(offsetPss);
    tmp.append(", squares=");
    // Square names are appended with no separator between them.
    for (int i = 0; i < squares.size(); i++) {
      tmp.append(SquareNames.name(squares.get(i)));
    }
    tmp.append('}');
    return "AdditionalLandmarkSquareRequest{" + tmp.toString();
  }
}
