/*
 * Collects the changes one search level asks for, which FrameStack.runSearch applies before
 * running the next level. These are pooled change records, switchback requests, landmark square
 * requests, fixed path requests per color, king inaccessible masks and a changed flag. The pools
 * are preallocated and handed out through pre-incremented indices that start at -1, so the first
 * call returns slot 0 and each index equals the last slot used. reset sets the indices back
 * without clearing the pooled objects, and backup is where runSearch keeps what it needs to undo
 * the frame.
 */
package ch.alnono.b.a.b.search;

import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.trellis.SwitchbackRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AnalysisFrame {
    public final AnalysisBackup backup = new AnalysisBackup();
    /**
     * Unlike the pools, this list gets a new SwitchbackRequest on each newChange call and is
     * emptied by reset.
     */
    public final List changes = new ArrayList();
    public final long[] kingInaccessibleSquaresByColor = new long[2];
    /**
     * Same array object as kingInaccessibleSquaresByColor, not a copy.
     */
    public final long[] reserved = kingInaccessibleSquaresByColor;
    public int landmarkRequestIndex = -1;
    private final AdditionalLandmarkSquareRequest[] landmarkRequests;
    public int strategyIndex = -1;
    private final ChangeRecord[] changeRecords = new ChangeRecord[30];
    public int[] requestIndex;
    private final LandmarkRequest[][] requests;
    public boolean changed;

    public AnalysisFrame() {
        for (int i = 0; i < 30; ++i) {
            this.changeRecords[i] = new ChangeRecord();
        }
        this.landmarkRequests = new AdditionalLandmarkSquareRequest[12];
        for (int i = 0; i < 12; ++i) {
            this.landmarkRequests[i] = new AdditionalLandmarkSquareRequest();
        }
        this.requestIndex = new int[]{-1, -1};
        this.requests = new LandmarkRequest[2][8];
        for (int i = 0; i < this.requests[0].length; ++i) {
            this.requests[0][i] = new LandmarkRequest();
            this.requests[1][i] = new LandmarkRequest();
        }
    }

    public final SwitchbackRequest newChange() {
        SwitchbackRequest request = new SwitchbackRequest();
        this.changes.add(request);
        return request;
    }

    public final AdditionalLandmarkSquareRequest nextLandmarkRequest() {
        // At most twelve requests fit between resets. Here cellIndex is set to -3 and squares is
        // emptied; the other fields are not touched.
        AdditionalLandmarkSquareRequest sink = this.landmarkRequests[++this.landmarkRequestIndex];
        AdditionalLandmarkSquareRequest result = sink;
        AdditionalLandmarkSquareRequest other = sink;
        sink.cellIndex = -3;
        other.squares.clear();
        return result;
    }

    public final AdditionalLandmarkSquareRequest landmarkRequest(int index) {
        return this.landmarkRequests[index];
    }

    public final ChangeRecord nextChangeRecord() {
        ChangeRecord record;
        (record = this.changeRecords[++this.strategyIndex]).clear();
        return record;
    }

    // the names the trellis stages use for these allocators
    public final ChangeRecord changes() { return nextChangeRecord(); }
    /**
     * Each alias takes a new slot, like the method it calls; to read a slot again, use
     * changeRecord or landmarkRequest with its index.
     */
    public final ChangeRecord nextChange() { return nextChangeRecord(); }
    public final SwitchbackRequest switchback() { return newChange(); }
    public final AdditionalLandmarkSquareRequest routes() { return nextLandmarkRequest(); }
    public final AdditionalLandmarkSquareRequest acquire() { return nextLandmarkRequest(); }
    public final AdditionalLandmarkSquareRequest getPlan() { return nextLandmarkRequest(); }
    public final AdditionalLandmarkSquareRequest newSink() { return nextLandmarkRequest(); }
    public final AdditionalLandmarkSquareRequest nextVariation() { return nextLandmarkRequest(); }
    public final ChangeRecord getChanges() { return nextChangeRecord(); }
    public final ChangeRecord getChangeRecord() { return nextChangeRecord(); }
    public final SwitchbackRequest nextSwitchback() { return newChange(); }
    public final SwitchbackRequest getRecords() { return newChange(); }
    public final ChangeRecord getCurrent() { return nextChangeRecord(); }

    public final ChangeRecord changeRecord(int index) {
        return this.changeRecords[index];
    }

    public final LandmarkRequest nextRequest(int index) {
        // index picks the color row and must be 0 or 1. Each row has eight slots, and from and to
        // are not cleared here.
        return this.requests[index][++this.requestIndex[index]];
    }

    public final LandmarkRequest request(int index, int index2) {
        return this.requests[index][index2];
    }

    /**
     * The backup and the pooled objects are left as they are; FrameStack.save clears the backup
     * when the frame is applied.
     */
    public final void reset() {
        this.kingInaccessibleSquaresByColor[0] = 0L;
        this.kingInaccessibleSquaresByColor[1] = 0L;
        this.changes.clear();
        this.strategyIndex = -1;
        this.landmarkRequestIndex = -1;
        this.requestIndex[0] = -1;
        this.requestIndex[1] = -1;
        this.changed = false;
    }

    @Override
    public final String toString() {
        return "AnalysisChangeFrame{backup=" + this.backup + ", kingInaccessibleSquaresByColor=" + Arrays.toString(this.kingInaccessibleSquaresByColor) + ", additionalLandmarkSquareRequests=" + Arrays.toString(this.landmarkRequests) + '}';
    }
}
