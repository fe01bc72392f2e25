/*
 * One level of the analysis stack. A caller fills it with landmark requests, pending square
 * changes, up to two switchback requests and king-inaccessible masks per color before descending.
 * The backup area is where AnalysisSearch stores what it must restore on the way back. The request
 * and change counters start at -1 and are pre-incremented by the two new methods, so after n calls
 * the count is n-1 and valid indices run from 0 to count. reset puts both counters back to -1 and
 * marks both switchbacks unset.
 */
package ch.alnono.b.a.b.analysis;

import ch.alnono.search.SwitchbackRequest;

import java.util.Arrays;

public final class AnalysisFrame {

  public final AnalysisFrameState backup;
  public final SwitchbackRequest switchbackRequest1;
  public final SwitchbackRequest switchbackRequest2;
  public final long[] kingInaccessibleSquaresByColor;

  public int requestCount;
  private final LandmarkRequest[] landmarkRequests;

  public int changeCount;
  private final SquareChange[] pendingChanges;

  public AnalysisFrame() {
    this.backup = new AnalysisFrameState();
    this.switchbackRequest1 = new SwitchbackRequest();
    this.switchbackRequest2 = new SwitchbackRequest();
    this.kingInaccessibleSquaresByColor = new long[2];

    this.requestCount = -1;
    this.landmarkRequests = new LandmarkRequest[12];
    for (int i = 0; i < landmarkRequests.length; i++) {
      landmarkRequests[i] = new LandmarkRequest();
    }

    this.changeCount = -1;
    this.pendingChanges = new SquareChange[30];
    for (int i = 0; i < pendingChanges.length; i++) {
      pendingChanges[i] = new SquareChange();
    }
  }

  public final LandmarkRequest newLandmarkRequest() {
    // The pool holds 12 requests, so at most 12 calls are valid between resets. The slot is
    // reused, so stale squares are cleared here.
    LandmarkRequest r = landmarkRequests[++this.requestCount];
    // Kind -3 marks the slot as unset, which toString reports as "unset".
    r.kind = -3;
    r.squares.clear();
    return r;
  }

  public final LandmarkRequest getLandmarkRequest(int idx) {
    return landmarkRequests[idx];
  }

  public final SquareChange newPendingChange() {
    // Same pre-increment scheme over a pool of 30 changes.
    SquareChange s = pendingChanges[++this.changeCount];
    s.clear();
    return s;
  }

  public final SquareChange getPendingChange(int idx) {
    return pendingChanges[idx];
  }

  public final void reset() {
    this.kingInaccessibleSquaresByColor[0] = 0L;
    this.kingInaccessibleSquaresByColor[1] = 0L;
    // AnalysisSearch only applies a switchback whose kind is at least 0, so -3 disables both.
    this.switchbackRequest1.kind = -3;
    this.switchbackRequest2.kind = -3;
    this.changeCount = -1;
    this.requestCount = -1;
  }

  @Override
  public String toString() {
    return "AnalysisChangeFrame{" +
        "backup=" + backup +
        ", 1-switchbackRequest=" + switchbackRequest1 +
        ", 2-switchbackRequest=" + switchbackRequest2 +
        ", kingInaccessibleSquaresByColor=" + Arrays.toString(kingInaccessibleSquaresByColor) +
        ", additionalLandmarkSquareRequests=" + Arrays.toString(landmarkRequests) +
        '}';
  }
}
