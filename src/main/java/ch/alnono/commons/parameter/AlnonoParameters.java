/*
 * Gathers the tunable settings of a solver run into one object whose public final fields other
 * code reads directly. An instance comes from createDefaults (directly or through defaults and
 * create), from positional command-line strings through fromEmptyArgs and fromArgs, or from a
 * name-to-string map in fromMap. fromMap starts from the defaults, overwrites matching fields by
 * reflection, and then clamps a few numeric fields into range. The private constructor normalizes
 * the mode strings and ends by rejecting a file save and a file read requested together.
 * isRestricted reports whether any strategy, partition or free-move bound narrows the run, and
 * describe and toString list all instance fields sorted by name.
 */
package ch.alnono.commons.parameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;

import lombok.SneakyThrows;

public class AlnonoParameters {

    /**
     * Sentinel for saveEveryXStrategiesToFile: checkFileStrategyOptions treats only values above
     * zero as an active save interval, so -1 means no saving.
     */
    public static final int saveNoStrategiesToFile = -1;

    /**
     * The constructor stores Math.max(5, this constant) as strategySeekingSyncDepth, which gives
     * 12.
     */
    public static final int strategySeekingSyncDepthDefault = 12;

    /**
     * Accepted speculativeSplitterMode values, matched ignoring case; any other text, including
     * null or a value with surrounding spaces, becomes none.
     */
    public static final String speculativeSplitterModeNone = "none";
    public static final String speculativeSplitterModeAlways = "always";
    public static final String speculativeSplitterModeProbe = "probe";

    /**
     * Retraction mode strings; both factories pass kingInCheck, and the constructor stores the
     * value without normalizing it, so text set through fromMap is kept exactly as given.
     */
    public static final String retractionModeNone = "none";
    public static final String retractionModeKingInCheck = "kingInCheck";
    public static final String retractionModeAlways = "always";

    /**
     * Mode names for expensive collision detection; the constructor trims the input and compares
     * it ignoring case, falling back to off, so "ON " becomes on and "maybe" becomes off.
     */
    public static final String expensiveCollisionDetectionModeDefault = "default";
    public static final String expensiveCollisionDetectionModeOn = "on";
    public static final String expensiveCollisionDetectionModeOff = "off";
    public static final int expensiveCollisionDetectionModeDefaultThreshold = 28;

    /**
     * Same three-way normalization as the expensive collision modes, applied to
     * advancedCycleDetectionMode.
     */
    public static final String advancedCycleDetectionModeDefault = "default";
    public static final String advancedCycleDetectionModeOn = "on";
    public static final String advancedCycleDetectionModeOff = "off";
    public static final int advancedCycleDetectionModeDefaultThreshold = 28;

    /**
     * Print levels for printPpmIndexPairLevel, numbered 0 to 4; createDefaults uses 0 and fromArgs
     * uses 2.
     */
    public static final int printPpmIndexPairLevelNone = 0;
    public static final int printPpmIndexPairLevelWhitePpmOnly = 1;
    public static final int printPpmIndexPairLevelPpmOnly = 2;
    public static final int printPpmIndexPairLevelPpmHalf = 3;
    public static final int printPpmIndexPairLevelPpmFull = 4;

    /**
     * Distance table mode and trigger strings; both factories pick default with the byPawnsOnly
     * trigger, and the constructor stores both as given.
     */
    public static final String strategySeekerDistanceTableModeDefault = "default";
    public static final String strategySeekerDistanceTableModeOff = "off";
    public static final String strategySeekerDistanceTableModeOn = "on";
    public static final String strategySeekerDistanceTableModeTriggerByPawnsOnly = "byPawnsOnly";
    public static final String strategySeekerDistanceTableModeTriggerByAll = "byAll";
    public static final int strategySeekerDistanceTableModePieceThreshold = 27;
    public static final int strategySeekerDistanceTableModeHalfMoveThreshold = 34;

    /**
     * Levels for crossCaptureDetectionLevel; the constructor stores
     * crossCaptureDetectionLevelDefault (1), and fromMap can set another value by field name.
     */
    public static final int crossCaptureDetectionLevelAggressive = 2;
    public static final int crossCaptureDetectionLevelDefault = 1;
    public static final int crossCaptureDetectionLevelOff = 0;

    /**
     * Callers read these fields directly, but fromMap still overwrites them through reflection
     * after construction, matching map keys against these exact field names.
     */
    public final String inputFileName;
    public final String outputFileName;
    public final boolean pgnOutput;
    public final boolean histogramMode; // special case for histogram analysis - only runs strategy seekers, no strategy player
    public final int printPpmIndexPairLevel; // see the printPpmIndexPairLevel* constants
    public final boolean printPartitionAnalysisInfo;
    public final boolean unitTestContext;
    public final boolean includeTestWithHalfMoveLess;
    public final boolean printStrategyMetrics;
    public final boolean printStrategies;
    public final boolean printSolutionStrategyForDebug;
    /**
     * A positive value is a save interval, and saveNoStrategiesToFile (-1) turns saving off; a
     * positive value together with readStrategiesFromFile is rejected with an exception.
     */
    public final int saveEveryXStrategiesToFile;
    public final int collectSeekPartMetricsAfterXCycles; // default 2
    public final String strategySeekerDistanceTableMode;
    public final String strategySeekerDistanceTableModeTrigger;
    /**
     * createDefaults passes 1000 and fromArgs passes 2000; the constructor stores the value
     * unchanged.
     */
    public final int pieceFrameCacheSize;
    public final int crossCaptureDetectionLevel; // default 1
    public final boolean readStrategiesFromFile;
    public final int strategySeekingSyncDepth;

    // analysis restricted up to a part/cycle/eventually strategy nr
    public final int startAtStrategyNr;
    /**
     * A start of 1 and an end of Integer.MAX_VALUE mean the partition range is open, which is the
     * case isRestricted tests for.
     */
    public final int startAtWhitePawnPartitionMatchingNr;
    public final int endAtWhitePawnPartitionMatchingNr;
    public final int startAtBlackPawnPartitionMatchingNr;
    public final int endAtBlackPawnPartitionMatchingNr;
    /**
     * Free-move bounds are inclusive, and any negative value means the bound is unset, because
     * isRestricted checks each one with < 0; the constructor starts all six at -1.
     */
    public final int minWhiteFreeMovesInclusive;
    public final int minBlackFreeMovesInclusive;
    public final int minTotalFreeMovesInclusive;
    public final int maxWhiteFreeMovesInclusive;
    public final int maxBlackFreeMovesInclusive;
    public final int maxTotalFreeMovesInclusive;

    // analyze collision detector 
    public final boolean analyzeCollisionDetectorEnabled;
    public final String retractionMode;
    public final String expensiveCollisionDetectionMode;
    public final String advancedCycleDetectionMode;
    public final int pieceCacheSize;
    public final String speculativeSplitterMode;

    // Position Cache
    public final boolean positionCachePrintMetrics;
    public final int positionCacheMinOverallExponent;
    public final int positionCacheMaxOverallExponent;
    public final int positionCacheSplitExponent;
    public final int positionCacheMaxChainLength;
    /**
     * fromArgs defaults this to 0.85 and fromMap parses it with Float.valueOf.
     */
    public final float positionCacheFullEvictionThreshold;
    /**
     * The constructor stores 0; fromMap clamps the overridden value into -1..1, so a mapped 5 ends
     * as 1 and -3 ends as -1.
     */
    public final int positionCacheSizeAdjustment;

    // Operating modes based on Strategy Processing (simple)
    public final int numStrategySeekers;
    /**
     * The count is 0 when histogramMode is set, because histogram runs use no strategy player;
     * otherwise fromMap clamps it to -1..100.
     */
    public final int numStrategyPlayers;
    public final int strategyQueueSize;
    // Operating modes based on Cook Processing (complex)
    public final int numSlavePlayersPerStrategy;
    public final int slavePlayerHalfMoveSyncDepth;
    public final boolean simulatePlaying;
    /**
     * Two-slot array that the constructor creates with both slots null; fromMap cannot set it
     * because it handles only boolean, String, int and float fields.
     */
    public final PathSplitInfo[] pathSplitInfoByColor;

    public final int maxSolutionsPerCook;
    public final boolean printCookStrategy;
    public final int stopAfterXCooks;
    /**
     * createDefaults and fromArgs pass -1 in a unit-test context and 200000 otherwise.
     */
    public final int publishStrategiesInterval;

    private AlnonoParameters(final String inputFileName,
                              final String outputFileName,
                              final boolean printStrategyMetrics,
                              final boolean printStrategies,
                              final boolean restricted,
                              final boolean analyzeCollisionDetectorEnabled,
                              final int pieceCacheSize,
                              final String expensiveCollisionDetectionMode,
                              final String advancedCycleDetectionMode,
                              final boolean histogramMode,
                              final int startAtStrategyNr,
                              final boolean positionCachePrintMetrics,
                              final int positionCacheMinOverallExponent,
                              final int positionCacheMaxOverallExponent,
                              final int positionCacheSplitExponent,
                              final int positionCacheMaxChainLength,
                              final float positionCacheFullEvictionThreshold,
                              final int publishStrategiesInterval,
                              final int startAtWhitePawnPartitionMatchingNr,
                              final int endAtWhitePawnPartitionMatchingNr,
                              final int startAtBlackPawnPartitionMatchingNr,
                              final int endAtBlackPawnPartitionMatchingNr,
                              final int maxSolutionsPerCook,
                              final boolean printCookStrategy,
                              final int stopAfterXCooks,
                              final int positionCacheSizeAdjustment,
                              final boolean pgnOutput,
                              final int numStrategySeekers,
                              final int numStrategyPlayers,
                              final int strategyQueueSize,
                              final int printPpmIndexPairLevel,
                              final boolean printPartitionAnalysisInfo,
                              final boolean unitTestContext,
                              final int saveEveryXStrategiesToFile,
                              final int collectSeekPartMetricsAfterXCycles,
                              final boolean readStrategiesFromFile,
                              final String retractionMode,
                              final boolean includeTestWithHalfMoveLess,
                              final String strategySeekerDistanceTableMode,
                              final String strategySeekerDistanceTableModeTrigger,
                              final int pieceFrameCacheSize,
                              final int crossCaptureDetectionLevel,
                              final int strategySeekingSyncDepth,
                              final int startAtWhiteFreeMovesInclusive,
                              final int endAtWhiteFreeMovesInclusive,
                              final int startAtBlackFreeMovesInclusive,
                              final int endAtBlackFreeMovesInclusive,
                              final int startAtTotalFreeMovesInclusive,
                              final int endAtTotalFreeMovesInclusive,
                              final int numSlavePlayersPerStrategy,
                              final int slavePlayerHalfMoveSyncDepth,
                              final String speculativeSplitterMode) {
        // Copies the caller's file names, print flags, ranges and cache settings, and fills the
        // remaining fields with fixed values or values derived from the class constants.
        this.inputFileName = inputFileName;
        this.outputFileName = outputFileName;
        this.printStrategyMetrics = printStrategyMetrics;
        this.printStrategies = printStrategies;
        this.printSolutionStrategyForDebug = false;

        this.analyzeCollisionDetectorEnabled = true;
        this.pieceCacheSize = 10000;
        this.startAtStrategyNr = startAtStrategyNr;

        this.positionCachePrintMetrics = positionCachePrintMetrics;
        this.positionCacheMinOverallExponent = -1;
        this.positionCacheMaxOverallExponent = -1;
        this.positionCacheSplitExponent = positionCacheSplitExponent;
        this.positionCacheMaxChainLength = positionCacheMaxChainLength;
        this.publishStrategiesInterval = publishStrategiesInterval;
        this.positionCacheFullEvictionThreshold = positionCacheFullEvictionThreshold;

        this.startAtWhitePawnPartitionMatchingNr = startAtWhitePawnPartitionMatchingNr;
        this.endAtWhitePawnPartitionMatchingNr = endAtWhitePawnPartitionMatchingNr;
        this.startAtBlackPawnPartitionMatchingNr = startAtBlackPawnPartitionMatchingNr;
        this.endAtBlackPawnPartitionMatchingNr = endAtBlackPawnPartitionMatchingNr;

        this.maxSolutionsPerCook = Math.max(2, 2);

        this.printCookStrategy = true;
        // The value is raised to at least one cook, so 0 or a negative count becomes 1 and the 100
        // from fromArgs passes through unchanged.
        this.stopAfterXCooks = Math.max(1, stopAfterXCooks);

        this.positionCacheSizeAdjustment = Math.max(-1, Math.min(1, 0));

        this.pgnOutput = pgnOutput;

        String localMode;
        // trim() dereferences the argument, so neither mode string may be null; both factories
        // pass constants.
        localMode = expensiveCollisionDetectionMode.trim();
        this.expensiveCollisionDetectionMode = expensiveCollisionDetectionModeDefault.equalsIgnoreCase(localMode) ? expensiveCollisionDetectionModeDefault : expensiveCollisionDetectionModeOn.equalsIgnoreCase(localMode) ? expensiveCollisionDetectionModeOn : expensiveCollisionDetectionModeOff;
        localMode = advancedCycleDetectionMode.trim();
        this.advancedCycleDetectionMode = advancedCycleDetectionModeDefault.equalsIgnoreCase(localMode) ? advancedCycleDetectionModeDefault : advancedCycleDetectionModeOn.equalsIgnoreCase(localMode) ? advancedCycleDetectionModeOn : advancedCycleDetectionModeOff;

        this.histogramMode = histogramMode;
        this.numStrategySeekers = Math.max(1, Math.min(2, 100));
        // Math.max(1, Math.min(1, 100)) yields 1 player outside histogram mode.
        this.numStrategyPlayers = this.histogramMode ? 0 : Math.max(1, Math.min(1, 100));
        this.strategyQueueSize = 100000;
        this.printPpmIndexPairLevel = printPpmIndexPairLevel;
        this.printPartitionAnalysisInfo = false;
        this.unitTestContext = unitTestContext;
        this.saveEveryXStrategiesToFile = -1;
        this.collectSeekPartMetricsAfterXCycles = 2;
        this.readStrategiesFromFile = false;
        this.retractionMode = retractionMode;
        this.includeTestWithHalfMoveLess = false;
        this.strategySeekerDistanceTableMode = strategySeekerDistanceTableMode; // Advanced Settings
        this.strategySeekerDistanceTableModeTrigger = strategySeekerDistanceTableModeTrigger; // Advanced Settings
        this.pieceFrameCacheSize = pieceFrameCacheSize; // Advanced Settings
        this.crossCaptureDetectionLevel = crossCaptureDetectionLevelDefault; // Advanced Settings

        // Math.max(5, 12) gives 12; fromMap later clamps a mapped value only from below, at -1.
        this.strategySeekingSyncDepth = Math.max(5, strategySeekingSyncDepthDefault);

        this.minWhiteFreeMovesInclusive = -1;
        this.minBlackFreeMovesInclusive = -1;
        this.minTotalFreeMovesInclusive = -1;
        this.maxWhiteFreeMovesInclusive = -1;
        this.maxBlackFreeMovesInclusive = -1;
        this.maxTotalFreeMovesInclusive = -1;
        this.numSlavePlayersPerStrategy = 4;
        this.slavePlayerHalfMoveSyncDepth = 6;
        this.simulatePlaying = false;
        this.pathSplitInfoByColor = new PathSplitInfo[2];

        // The value is not trimmed: " probe" falls through to none, while "PROBE" becomes probe;
        // null also yields none because equalsIgnoreCase(null) is false.
        this.speculativeSplitterMode = speculativeSplitterModeAlways.equalsIgnoreCase(speculativeSplitterMode) ? speculativeSplitterModeAlways : speculativeSplitterModeProbe.equalsIgnoreCase(speculativeSplitterMode) ? speculativeSplitterModeProbe : speculativeSplitterModeNone;

        // Runs after every field is assigned; fromMap repeats the check because map values can
        // turn on both options after construction.
        checkFileStrategyOptions(this.saveEveryXStrategiesToFile, this.readStrategiesFromFile);
    }

    /**
     * Throws IllegalArgumentException for a positive save interval combined with reading from
     * file; 0 or -1 with reading on is accepted.
     */
    private static void checkFileStrategyOptions(int saveEveryXStrategiesToFile, boolean readStrategiesFromFile) {
        if (saveEveryXStrategiesToFile > 0 && readStrategiesFromFile)
            throw new IllegalArgumentException("Not both saveStrategies and readStrategies can be set");
    }

    /**
     * Baseline for defaults, create and fromMap, with fixed file names; only
     * publishStrategiesInterval and unitTestContext depend on the flag, so false gives an interval
     * of 200000.
     */
    private static AlnonoParameters createDefaults(boolean unitTestContext) {
        String inputFileName = "problems.txt";
        String outputFileName = "problems_out.txt";

        return new AlnonoParameters(inputFileName,
                                     outputFileName,
                                     true, // printStrategyMetrics
                                     false, // printStrategies
                                     false, // restricted,
                                     true, //  analyzeCollisionDetectorEnabled,
                                     10000, // pieceCacheSize,
                                     expensiveCollisionDetectionModeDefault,
                                     advancedCycleDetectionModeDefault,
                                     false, // histogramMode,
                                     1, // startAtStrategyNr,
                                     true, // positionCachePrintMetrics,
                                     -1, // positionCacheMinOverallExponent,
                                     -1, // positionCacheMaxOverallExponent,
                                     8, // positionCacheSplitExponent,
                                     500, // positionCacheMaxChainLength,
                                     0.85f, // positionCacheFullEvictionThreshold,
                                     unitTestContext ? -1 : 200000, // publishStrategiesInterval
                                     1, // startAtWhitePawnPartitionMatchingNr,
                                     Integer.MAX_VALUE, // endAtWhitePawnPartitionMatchingNr,
                                     1, // startAtBlackPawnPartitionMatchingNr,
                                     Integer.MAX_VALUE, // endAtBlackPawnPartitionMatchingNr,
                                     2, // maxSolutionsPerCook,
                                     true, // printCookStrategy,
                                     1, // stopAfterXCooks,
                                     0, // positionCacheSizeAdjustment,
                                     true, // pgnOutput,
                                     2, // numStrategySeekers,
                                     1, // numStrategyPlayers,
                                     100000, // strategyQueueSize,
                                     0, // printPpmIndexPairLevel,
                                     false, // printPartitionAnalysisInfo,
                                     unitTestContext, // unitTestContext,
                                     saveNoStrategiesToFile, // saveEveryXStrategiesToFile,
                                     2, // collectSeekPartMetricsAfterXCycles, default 2
                                     false, // readStrategiesFromFile,
                                     retractionModeKingInCheck, // retractionMode,
                                     false, // includeTestWithHalfMoveLess,
                                     strategySeekerDistanceTableModeDefault,
                                     strategySeekerDistanceTableModeTriggerByPawnsOnly,
                                     1000, // pieceFrameCacheSize,
                                     1, // crossCaptureDetectionLevel,
                                     12, // strategySeekingSyncDepth,
                                     -1, // startAtWhiteFreeMovesInclusive,
                                     -1, // endAtWhiteFreeMovesInclusive,
                                     -1, // startAtBlackFreeMovesInclusive,
                                     -1, // endAtBlackFreeMovesInclusive,
                                     -1, // startAtTotalFreeMovesInclusive,
                                     -1, // endAtTotalFreeMovesInclusive,
                                     4, // numSlavePlayersPerStrategy,
                                     6, // slavePlayerHalfMoveSyncDepth,
                                     speculativeSplitterModeNone);
    }

    /**
     * Defaults for a unit-test context, so publishStrategiesInterval is -1.
     */
    public static AlnonoParameters defaults() {
        return createDefaults(true);
    }

    /**
     * Same defaults as defaults(), but the caller chooses the unit-test flag.
     */
    public static AlnonoParameters create(boolean unitTestContext) {
        return createDefaults(unitTestContext);
    }

    @SneakyThrows
    public static AlnonoParameters fromMap(HashMap varMap, boolean unitTestContext) {
        AlnonoParameters parameters = createDefaults(unitTestContext);
        ArrayList<Field> Fields = CollectionUtility.arrayList(parameters.getClass().getDeclaredFields());

        for (Field field : Fields) {
            if (varMap.containsKey(field.getName())) {
                field.setAccessible(true);

                // The cast requires each matched map value to be a String; any other type raises
                // ClassCastException.
                String s = (String)varMap.get(field.getName());
                // Boolean.TYPE matches only primitive boolean fields; any value other than "true"
                // in any letter case, including null, stores false.
                if (field.getType().equals(Boolean.TYPE)) {
                    field.set(parameters, "true".equalsIgnoreCase(s) ? true : false);
                }
                else if (field.getType().equals(String.class)) {
                    field.set(parameters, s);
                }
                else if (field.getType().equals(Integer.TYPE)) {
                    // Integer.valueOf throws NumberFormatException for text like "12a" or for
                    // null; fields of types not listed here are left unchanged.
                    field.set(parameters, Integer.valueOf(s));
                }
                else if (field.getType().equals(Float.TYPE)) {
                    field.set(parameters, Float.valueOf(s));
                }
            }
        }

        // Clamping runs after all overrides so that mapped values are bounded too; for example, a
        // stopAfterXCooks of -7 becomes -1.
        clampToMinimum(parameters, fieldNamed("stopAfterXCooks"));

        Field positionCacheSizeAdjustment = fieldNamed("positionCacheSizeAdjustment"); // default = 0

        // The minimum clamp runs before the maximum clamp, and both act on the value after the map
        // override.
        clampToMinimum(parameters, positionCacheSizeAdjustment);
        clampToMaximum(parameters, positionCacheSizeAdjustment, 1);

        clampToMinimum(parameters, fieldNamed("maxSolutionsPerCook"));

        Field numStrategyPlayers = fieldNamed("numStrategyPlayers");

        // Histogram mode forces zero players whatever count was mapped; otherwise the count is
        // clamped to -1..100, so 250 becomes 100.
        if (parameters.histogramMode) {
            numStrategyPlayers.setInt(parameters, 0);
        } else {
            clampToMinimum(parameters, numStrategyPlayers);
            clampToMaximum(parameters, numStrategyPlayers, 100);
        }

        Field numStrategySeekers = fieldNamed("numStrategySeekers");

        // Seekers get the same -1..100 range as players, with no histogram exception.
        clampToMinimum(parameters, numStrategySeekers);
        clampToMaximum(parameters, numStrategySeekers, 100);

        clampToMinimum(parameters, fieldNamed("strategySeekingSyncDepth"));

        Field slavePlayerHalfMoveSyncDepth = fieldNamed("slavePlayerHalfMoveSyncDepth");

        // With at most one slave player per strategy, the sync depth is replaced by -100,
        // overriding any mapped value; the player count checked here may itself come from the map.
        if (parameters.numSlavePlayersPerStrategy <= 1) {
            slavePlayerHalfMoveSyncDepth.setInt(parameters,  -100);
        }

        // Repeated because the map may have turned on both saving and reading after the
        // constructor's check passed.
        checkFileStrategyOptions(parameters.saveEveryXStrategiesToFile, parameters.readStrategiesFromFile);
        return parameters;
    }

    /**
     * Raises values below -1 to -1 and leaves -1 and above unchanged; getInt throws
     * IllegalArgumentException if the field is not an int-compatible type.
     */
    private static void clampToMinimum(AlnonoParameters parameters, Field field)
            throws IllegalAccessException {
        if (field.getInt(parameters) < -1)
            field.setInt(parameters, -1);
    }

    /**
     * Lowers values above the given ceiling to that ceiling; with a ceiling of 1, a stored 3
     * becomes 1 and a stored 0 stays 0.
     */
    private static void clampToMaximum(AlnonoParameters parameters, Field field, int value)
            throws IllegalAccessException {
        if (field.getInt(parameters) > value)
            field.setInt(parameters, value);
    }

    /**
     * Looks up a field by its literal name and makes it accessible; renaming a field without
     * updating these strings makes fromMap throw NoSuchFieldException.
     */
    private static Field fieldNamed(String fieldName) throws NoSuchFieldException {
        Field f = AlnonoParameters.class.getDeclaredField(fieldName);

        f.setAccessible(true);
        return f;
    }

    /**
     * With no arguments, the result uses problems.txt, problems_out.txt and each argument's
     * default, outside a unit-test context.
     */
    public static AlnonoParameters fromEmptyArgs() {
        return fromArgs(new String[0], false);
    }

    /**
     * Reads positional arguments: 0 is the input file, 1 the output file, 2 the start strategy, 3
     * the eviction threshold, 4 to 7 the white and black partition ranges, 8 histogram mode, 9
     * cache metrics, 10 the split exponent, 11 the chain length, 13 the publish interval, and 15
     * and 16 the print flags; indices 12 and 14 are not read.
     */
    private static AlnonoParameters fromArgs(final String[] args,
                                             final boolean unitTestContext) {
        // command line
        String inputFileName = args.length > 0 && StringUtility.hasText(args[0]) ? args[0] : "problems.txt";
        // output filename is same as inputFileName but with suffix "_out" before the file extension
        int posPoint = inputFileName.lastIndexOf('.');
        // When args[1] is absent or blank, the name is built around the last dot: "problems.txt"
        // gives "problems_out.txt", and "data" with no dot gives "data_out".
        String outputFileName = args.length > 1 && StringUtility.hasText(args[1]) ? args[1]
                : posPoint < 0 ? inputFileName + "_out"
                : inputFileName.substring(0, posPoint) + "_out" + inputFileName.substring(posPoint);

        // A missing index falls back to the default given here, so fewer arguments leave the later
        // settings at their defaults.
        int startAtStrategyNr = intArgOrDefault(args, 2, 1);
        float positionCacheFullEvictionThreshold = floatArgOrDefault(args, 3, 0.85f);

        int startAtWhitePawnPartitionMatchingNr = intArgOrDefault(args, 4, 1);
        int endAtWhitePawnPartitionMatchingNr = intArgOrDefault(args, 5, Integer.MAX_VALUE);

        int startAtBlackPawnPartitionMatchingNr = intArgOrDefault(args, 6, 1);
        int endAtBlackPawnPartitionMatchingNr = intArgOrDefault(args, 7, Integer.MAX_VALUE);

        // A present argument that is not "true" yields false rather than the default.
        boolean histogramMode = booleanArgOrDefault(args, 8, false);
        // Metric printing defaults to on only in a unit-test context; fromEmptyArgs passes false.
        boolean positionCachePrintMetrics = booleanArgOrDefault(args, 9, unitTestContext);

        int positionCacheSplitExponent = intArgOrDefault(args, 10, 8);
        int positionCacheMaxChainLength = intArgOrDefault(args, 11, 500);

        // Publishing
        int publishStrategiesInterval = intArgOrDefault(args, 13, unitTestContext ? -1 : 200000);

        // Logging
        boolean printStrategyMetrics = booleanArgOrDefault(args, 15, unitTestContext);
        boolean printStrategies = booleanArgOrDefault(args, 16, false);

        // default Advanced Settings
        int strategySeekingSyncDepth = 12;
        // These advanced settings have no command-line position; only fromMap can change their
        // fields afterwards.
        int pieceCacheSize = 10000;
        String retractionMode = retractionModeKingInCheck;

        String expensiveCollisionDetectionMode = expensiveCollisionDetectionModeDefault;
        String advancedCycleDetectionMode = advancedCycleDetectionModeDefault;

        String strategySeekerDistanceTableMode = strategySeekerDistanceTableModeDefault;
        String strategySeekerDistanceTableModeTrigger = strategySeekerDistanceTableModeTriggerByPawnsOnly;
        int pieceFrameCacheSize = 2000;

        // The arguments are positional and must follow the constructor's parameter order exactly;
        // the trailing comments name each slot.
        return new AlnonoParameters(inputFileName,
                                     outputFileName,
                                     printStrategyMetrics, // printStrategyMetrics
                                     printStrategies, // printStrategies
                                     false, // restricted,
                                     true, // analyzeCollisionDetectorEnabled,
                                     pieceCacheSize,
                                     expensiveCollisionDetectionMode,
                                     advancedCycleDetectionMode,
                                     histogramMode,
                                     startAtStrategyNr,
                                     positionCachePrintMetrics,
                                     -1,
                                     -1,
                                     positionCacheSplitExponent,
                                     positionCacheMaxChainLength,
                                     positionCacheFullEvictionThreshold,
                                     publishStrategiesInterval, // publishStrategiesInterval - 200000 default
                                     startAtWhitePawnPartitionMatchingNr,
                                     endAtWhitePawnPartitionMatchingNr,
                                     startAtBlackPawnPartitionMatchingNr,
                                     endAtBlackPawnPartitionMatchingNr,
                                     2, // maxSolutionsPerCook,
                                     true, // printCookStrategy,
                                     100, // stopAfterXCooks,
                                     0, // positionCacheSizeAdjustment,
                                     false, // pgnOutput,
                                     2, // numStrategySeekers,
                                     1, // numStrategyPlayers,
                                     100000, // strategyQueueSize,
                                     2, // printPpmIndexPairLevel,
                                     false, // printPartitionAnalysisInfo,
                                     false, // unitTestContext
                                     saveNoStrategiesToFile, // saveEveryXStrategiesToFile,
                                     2, // collectSeekPartMetricsAfterXCycles, default 2
                                     false, // readStrategiesFromFile,
                                     retractionMode, // retractionMode,
                                     false, // includeTestWithHalfMoveLess,
                                     strategySeekerDistanceTableMode,
                                     strategySeekerDistanceTableModeTrigger,
                                     pieceFrameCacheSize, // pieceFrameCacheSize,
                                     1, // crossCaptureDetectionLevel,
                                     strategySeekingSyncDepth,
                                     -1, // startAtWhiteFreeMovesInclusive,
                                     -1, // endAtWhiteFreeMovesInclusive,
                                     -1, // startAtBlackFreeMovesInclusive,
                                     -1, // endAtBlackFreeMovesInclusive,
                                     -1, // startAtTotalFreeMovesInclusive,
                                     -1, // endAtTotalFreeMovesInclusive,
                                     4, // numSlavePlayersPerStrategy,
                                     6, // slavePlayerHalfMoveSyncDepth,
                                     speculativeSplitterModeNone);
    }

    /**
     * Alias of isRestricted.
     */
    public final boolean hasRestrictions() {
        return isRestricted();
    }

    /**
     * Returns false only when every bound is open: strategy and partition starts at most 1,
     * partition ends at Integer.MAX_VALUE, and all six free-move bounds negative. A
     * startAtStrategyNr of 5 or an endAtWhitePawnPartitionMatchingNr of 40 makes it true, while
     * the values from createDefaults give false.
     */
    public final boolean isRestricted() {
        return this.startAtStrategyNr <= 1
            && this.startAtWhitePawnPartitionMatchingNr <= 1 && this.startAtBlackPawnPartitionMatchingNr <= 1
            && this.endAtWhitePawnPartitionMatchingNr >= Integer.MAX_VALUE && this.endAtBlackPawnPartitionMatchingNr >= Integer.MAX_VALUE
            && this.minWhiteFreeMovesInclusive < 0 && this.minBlackFreeMovesInclusive < 0 && this.minTotalFreeMovesInclusive < 0
            && this.maxWhiteFreeMovesInclusive < 0 && this.maxBlackFreeMovesInclusive < 0 && this.maxTotalFreeMovesInclusive < 0 ? false : true;
    }

    /**
     * Parses with Float.valueOf, which throws NumberFormatException on non-numeric text.
     */
    private static float floatArgOrDefault(String[] args,
                                           int index,
                                           float defaultValue) {
        return args.length > 3 ? Float.valueOf(args[3]) : 0.85f;
    }

    /**
     * Returns the default only when the array is too short; an index that holds text like "abc"
     * throws NumberFormatException instead.
     */
    private static int intArgOrDefault(String[] args,
                                       int index,
                                       int defaultValue) {
        return args.length > index ? Integer.valueOf(args[index]) : defaultValue;
    }

    /**
     * Only "true" in any letter case gives true; other present text, such as "yes", gives false
     * rather than the default.
     */
    private static boolean booleanArgOrDefault(String[] args,
                                               int index,
                                               boolean defaultValue) {
        return args.length > index ? args[index].equalsIgnoreCase("true") : defaultValue;
    }

    /**
     * Lists each instance field on its own indented "name: value" line, sorted by name, with no
     * heading; static constants are left out.
     */
    public final String describe() {
        StringBuilder sb = new StringBuilder();
        List<Field> fields = CollectionUtility.arrayList(getClass().getDeclaredFields());

        // Sorting by name keeps the order stable, since getDeclaredFields returns fields in no
        // particular order.
        fields.sort(Comparator.comparing(Field::getName));

        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    // Values are appended through String.valueOf, so the PathSplitInfo array
                    // prints as its type and identity hash rather than its elements.
                    sb.append("\n  ").append(field.getName()).append(": ").append(field.get(this));
                }
                catch (IllegalArgumentException | IllegalAccessException iae) {
                    // inaccessible fields are skipped
                }
            }
        }
        return sb.toString();
    }

    /**
     * Same listing as describe, prefixed with "Parameters: ", built by a stream that drops static
     * fields before sorting.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Parameters: ");
        Arrays.stream(getClass().getDeclaredFields())
            .filter(f -> !Modifier.isStatic(f.getModifiers()))
            .sorted(Comparator.comparing(Field::getName))
            .collect(Collectors.toList())
            .forEach(f -> {
                f.setAccessible(true);
                try {
                    sb.append("\n  ").append(f.getName()).append(": ").append(f.get(this));
                }
                catch (IllegalArgumentException | IllegalAccessException iae) {
                    // inaccessible fields are skipped
                }
            });
        return sb.toString();
    }
}
