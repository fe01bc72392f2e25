package ch.alnono.commons.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class AlnonoParametersTest {

    private static HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    void iniValuesOverrideDefaultsAndAreClamped() {
        AlnonoParameters p = AlnonoParameters.fromMap(map("inputFileName", "mine.txt", "numStrategySeekers", "3",
                "numStrategyPlayers", "250", "pgnOutput", "TRUE", "stopAfterXCooks", "-9"), false);
        assertEquals("mine.txt", p.inputFileName);
        // Keys that are not set keep their defaults.
        assertEquals("problems_out.txt", p.outputFileName);
        assertEquals(3, p.numStrategySeekers);
        // 250 is clamped down to 100.
        assertEquals(100, p.numStrategyPlayers);
        // "TRUE" is read regardless of case.
        assertEquals(true, p.pgnOutput);
        // -9 is clamped up to -1.
        assertEquals(-1, p.stopAfterXCooks);
        assertEquals(4, p.numSlavePlayersPerStrategy);
        assertEquals(AlnonoParameters.speculativeSplitterModeNone, p.speculativeSplitterMode);
        assertEquals(AlnonoParameters.retractionModeKingInCheck, p.retractionMode);
    }

    @Test
    void histogramModeHasNoPlayersAndSingleSlaveHasNoSyncDepth() {
        AlnonoParameters p = AlnonoParameters.fromMap(map("histogramMode", "true", "numStrategyPlayers", "5",
                "numSlavePlayersPerStrategy", "1"), false);
        // histogramMode forces the player count to 0 whatever was set.
        assertEquals(0, p.numStrategyPlayers);
        // With one slave per strategy the sync depth becomes -100.
        assertEquals(-100, p.slavePlayerHalfMoveSyncDepth);
    }

    @Test
    void savingAndReadingStrategiesTogetherIsRefused() {
        // Setting both options at once throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> AlnonoParameters.fromMap(
                map("saveEveryXStrategiesToFile", "10", "readStrategiesFromFile", "true"), false));
    }

    @Test
    void onlyTheStartAndEndRangesRestrictTheVerdict() {
        // SolutionReport says "The problem is correct" only when nothing is restricted
        assertFalse(AlnonoParameters.fromMap(map("numStrategySeekers", "3", "stopAfterXCooks", "4"), false).hasRestrictions());
        assertFalse(AlnonoParameters.defaults().hasRestrictions());
        assertTrue(AlnonoParameters.fromMap(map("startAtStrategyNr", "5"), false).hasRestrictions());
        assertTrue(AlnonoParameters.fromMap(map("endAtBlackPawnPartitionMatchingNr", "3"), false).hasRestrictions());
        assertTrue(AlnonoParameters.fromMap(map("maxTotalFreeMovesInclusive", "4"), false).hasRestrictions());
        // Setting a bound counts as a restriction even when its value is 0.
        assertTrue(AlnonoParameters.fromMap(map("minWhiteFreeMovesInclusive", "0"), false).hasRestrictions());
    }
}
