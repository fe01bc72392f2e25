/*
 * Mutable pointer to the frame currently open for filling; AnalysisSearch repoints it on each
 * descent and return.
 */
package ch.alnono.b.a.b.analysis;

public final class FrameHolder {

  public AnalysisFrame frame;

  @Override
  public String toString() {
    return "AnalysisFrameHolder{" +
        frame +
        '}';
  }
}
