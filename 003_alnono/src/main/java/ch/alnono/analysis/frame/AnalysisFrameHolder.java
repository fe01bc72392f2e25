package ch.alnono.analysis.frame;

/**
 * Holds the current {@link AnalysisChangeFrame} of an {@link AnalysisStack}.
 */
public final class AnalysisFrameHolder {
    /**
     * Updated by AnalysisStack.analyze to the frame of the current depth.
     */
    public AnalysisChangeFrame frame;

    @Override
    public String toString() {
        return "AnalysisFrameHolder{" +
                frame +
                '}';
    }
}
