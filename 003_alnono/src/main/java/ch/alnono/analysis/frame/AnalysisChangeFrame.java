/*
 * Holds one depth's worth of changes for AnalysisStack.analyze to apply, together with the backup
 * that analyze fills so it can undo them. The changes are two switchback requests, a king and a
 * queen switchback slot, per-color king-inaccessible bitmasks, and a fixed pool of 12
 * landmark-square requests handed out in order by acquire. reset makes the frame empty again: it
 * zeroes the masks, gives both switchback requests column -3, nulls the slots and rewinds the pool
 * cursor, so the next acquire returns request 0.
 */
package ch.alnono.analysis.frame;

import ch.alnono.search.SwitchbackRequest;

import java.util.Arrays;

public final class AnalysisChangeFrame {
    public final FrameSquareState backup = new FrameSquareState();

    public final SwitchbackRequest switchbackRequest1 = new SwitchbackRequest();
    public final SwitchbackRequest switchbackRequest2 = new SwitchbackRequest();

    public final SwitchbackSlot kingSwitchbackSlot = new SwitchbackSlot();
    public final SwitchbackSlot queenSwitchbackSlot = new SwitchbackSlot();

    public final long[] kingInaccessibleSquaresByColor = new long[2];

    /**
     * Index of the last acquired request, or -1 when there is none; analyze walks requests 0
     * through currentIndex, and a 13th acquire without a reset runs past the 12-slot array.
     */
    public int currentIndex = -1;

    private final AdditionalLandmarkSquareRequest[] additionalLandmarkSquareRequests = new AdditionalLandmarkSquareRequest[12];

    public AnalysisChangeFrame() {
        for (int i = 0; i < 12; i++) {
            additionalLandmarkSquareRequests[i] = new AdditionalLandmarkSquareRequest();
        }
    }

    /**
     * Returns the next pooled request cleared and marked unset by cellIndex -3; callers must fill it
     * via set() before analyze runs.
     */
    public final AdditionalLandmarkSquareRequest acquire() {
        final AdditionalLandmarkSquareRequest req = additionalLandmarkSquareRequests[++currentIndex];
        req.cellIndex = -3;
        req.squares.clear();
        return req;
    }

    public final AdditionalLandmarkSquareRequest getRequest(final int index) {
        return additionalLandmarkSquareRequests[index];
    }

    public final void reset() {
        kingInaccessibleSquaresByColor[0] = 0;
        kingInaccessibleSquaresByColor[1] = 0;

        // Column -3 fails analyze's column >= 0 test, so neither request is applied or undone.
        switchbackRequest1.column = -3;
        switchbackRequest2.column = -3;

        kingSwitchbackSlot.square = null;
        queenSwitchbackSlot.square = null;

        currentIndex = -1;
    }

    @Override
    public String toString() {
        return "AnalysisChangeFrame{" +
                "backup=" + backup +
                ", 1-switchbackRequest=" + switchbackRequest1 +
                ", 2-switchbackRequest=" + switchbackRequest2 +
                ", kingInaccessibleSquaresByColor=" + Arrays.toString(kingInaccessibleSquaresByColor) +
                ", additionalLandmarkSquareRequests=" + Arrays.toString(additionalLandmarkSquareRequests) +
                '}';
    }

}
