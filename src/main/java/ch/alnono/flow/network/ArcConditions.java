/*
 * Names the seven arc conditions as one shared constant string array.
 */
package ch.alnono.flow.network;

public interface ArcConditions {
    String[] CONDITION_NAMES = {
        "byPath", "byCapture", "byRoadBlockOnDestinationSquare", "byRoadBlockOnStartSquare",
        "byCheck", "byFrontPressure", "byBackPressure"
    };
}
