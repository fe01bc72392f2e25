/*
 * Holds the settings for one solver run as public final fields, with named constants for the
 * allowed mode strings and levels. Instances are built in three ways, and each one goes through
 * create or fromArgs into the private constructor. createDefault uses fixed values from create.
 * fromMap starts from create and then overwrites, by reflection, every instance field whose name
 * is a map key. createWithoutArgs parses positional string arguments with fallbacks. describe and
 * toString list every instance field by reflection, sorted by field name.
 */
package ch.alnono.commons.parameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * Fields are public and final, but fromMap writes them again after construction, so a field's
 * final value depends on the factory used.
 */
public class AlnonoParameters {

    /**
     * Negative marker that the constructor stores in saveEveryXStrategiesToFile.
     */
    public static final int    saveNoStrategiesToFile                     = -1;

    /**
     * Three accepted values for retractionMode; create and fromArgs both pick
     * retractionModeKingInCheck, and the constructor stores the value untouched.
     */
    public static final String retractionModeNone                         = "none";
    public static final String retractionModeKingInCheck                  = "kingInCheck";
    public static final String retractionModeAlways                       = "always";

    /**
     * The constructor matches these after trimming, ignoring case; any text other than "default"
     * or "on" becomes expensiveCollisionDetectionModeOff.
     */
    public static final String expensiveCollisionDetectionModeDefault     = "default";
    public static final String expensiveCollisionDetectionModeOn          = "on";
    public static final String expensiveCollisionDetectionModeOff         = "off";
    public static final int    expensiveCollisionDetectionModeDefaultThreshold = 28;

    /**
     * Normalized in the constructor the same way as the collision detection modes: "default",
     * "on", and otherwise "off".
     */
    public static final String advancedCycleDetectionModeDefault          = "default";
    public static final String advancedCycleDetectionModeOn               = "on";
    public static final String advancedCycleDetectionModeOff              = "off";
    public static final int    advancedCycleDetectionModeDefaultThreshold = 28;

    /**
     * Levels run from 0 to 4 in increasing detail; create passes printPpmIndexPairLevelNone and
     * fromArgs passes printPpmIndexPairLevelPpmOnly.
     */
    public static final int    printPpmIndexPairLevelNone                 = 0;
    public static final int    printPpmIndexPairLevelWhitePpmOnly         = 1;
    public static final int    printPpmIndexPairLevelPpmOnly              = 2;
    public static final int    printPpmIndexPairLevelPpmHalf              = 3;
    public static final int    printPpmIndexPairLevelPpmFull              = 4;

    /**
     * The first three values are for strategySeekerDistanceTableMode and the two "Trigger" values
     * are for strategySeekerDistanceTableModeTrigger; the constructor copies both strings as
     * given.
     */
    public static final String strategySeekerDistanceTableModeDefault           = "default";
    public static final String strategySeekerDistanceTableModeOff               = "off";
    public static final String strategySeekerDistanceTableModeOn                = "on";
    public static final String strategySeekerDistanceTableModeTriggerByPawnsOnly     = "byPawnsOnly";
    public static final String strategySeekerDistanceTableModeTriggerByAll           = "byAll";
    public static final int    strategySeekerDistanceTableModePieceThreshold         = 27;
    public static final int    strategySeekerDistanceTableModeHalfMoveThreshold      = 34;

    /**
     * The constructor stores crossCaptureDetectionLevelDefault whatever level it is given; only
     * fromMap can set another value afterwards.
     */
    public static final int    crossCaptureDetectionLevelAggressive       = 2;
    public static final int    crossCaptureDetectionLevelDefault          = 1;
    public static final int    crossCaptureDetectionLevelOff              = 0;

    public final String inputFileName;
    public final String outputFileName;
    public final boolean pgnOutput;
    public final boolean histogramMode;
    public final int printPpmIndexPairLevel;
    public final boolean printPartitionAnalysisInfo;
    public final boolean unitTestContext;
    public final boolean includeTestWithHalfMoveLess;
    public final boolean printStrategyMetrics;
    public final boolean printStrategies;
    public final boolean printSolutionStrategyForDebug;
    public final int saveEveryXStrategiesToFile;
    public final int collectSeekPartMetricsAfterXCycles;
    public final String strategySeekerDistanceTableMode;
    public final String strategySeekerDistanceTableModeTrigger;
    public final int pieceFrameCacheSize;
    public final int crossCaptureDetectionLevel;
    public final boolean readStrategiesFromFile;
    public final int startAtStrategyNr;
    public final int startAtWhitePawnPartitionMatchingNr;
    public final int endAtWhitePawnPartitionMatchingNr;
    public final int startAtBlackPawnPartitionMatchingNr;
    public final int endAtBlackPawnPartitionMatchingNr;
    public final boolean analyzeCollisionDetectorEnabled;
    public final String retractionMode;
    public final String expensiveCollisionDetectionMode;
    public final String advancedCycleDetectionMode;
    public final int pieceCacheSize;
    public final boolean positionCachePrintMetrics;
    public final int positionCacheMinOverallExponent;
    public final int positionCacheMaxOverallExponent;
    public final int positionCacheSplitExponent;
    public final int positionCacheMaxChainLength;
    /**
     * The only float field, so it is the only one fromMap parses with Float.valueOf.
     */
    public final float positionCacheFullEvictionThreshold;
    public final int positionCacheSizeAdjustment;
    public final int numStrategySeekers;
    public final int numStrategyPlayers;
    public final int strategyQueueSize;
    public final int maxSolutionsPerCook;
    public final boolean printCookStrategy;
    public final int stopAfterXCooks;
    public final int publishStrategiesInterval;

    /**
     * Takes over forty positional arguments, many of the same type, so a caller that swaps two int
     * or boolean arguments still compiles; check the order against this list when adding a field.
     */
    private AlnonoParameters(final String inputFileName, final String outputFileName, final boolean printStrategyMetrics,
            final boolean printStrategies, final boolean printSolutionStrategyForDebug,
            final boolean analyzeCollisionDetectorEnabled, final int pieceCacheSize,
            final String expensiveCollisionDetectionMode, final String advancedCycleDetectionMode,
            final boolean histogramMode, final int startAtStrategyNr, final boolean positionCachePrintMetrics, final int positionCacheMinOverallExponent,
            final int positionCacheMaxOverallExponent, final int positionCacheSplitExponent,
            final int positionCacheMaxChainLength, final float positionCacheFullEvictionThreshold,
            final int publishStrategiesInterval, final int startAtWhitePawnPartitionMatchingNr,
            final int endAtWhitePawnPartitionMatchingNr,
            final int startAtBlackPawnPartitionMatchingNr, final int endAtBlackPawnPartitionMatchingNr,
            final int numStrategyPlayers, final boolean printCookStrategy, final int stopAfterXCooks,
            final int positionCacheSizeAdjustment, final boolean pgnOutput, final int numStrategySeekers,
            final int collectSeekPartMetricsAfterXCycles, final int strategyQueueSize, final int printPpmIndexPairLevel,
            final boolean printPartitionAnalysisInfo, final boolean unitTestContext,
            final int maxSolutionsPerCook, final int crossCaptureDetectionLevel, final boolean includeTestWithHalfMoveLess,
            final String retractionMode, final boolean readStrategiesFromFile, final String strategySeekerDistanceTableMode,
            final String strategySeekerDistanceTableModeTrigger, final int pieceFrameCacheSize, final int saveEveryXStrategiesToFile) {
        // Fields assigned a literal below keep that literal whatever argument is passed, so
        // changing the matching argument in create or fromArgs does not change them.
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
        // Evaluates to 2, so maxSolutionsPerCook is 2 even though both factories pass -1.
        this.maxSolutionsPerCook = Math.max(2, 2);
        this.printCookStrategy = true;
        // Clamps the cook limit to at least 1: 0 becomes 1, -5 becomes 1, and 100 stays 100.
        this.stopAfterXCooks = Math.max(1, stopAfterXCooks);
        // Clamps the literal 0 into the range -1 to 1, which leaves 0.
        this.positionCacheSizeAdjustment = Math.max(-1, Math.min(1, 0));
        this.pgnOutput = false;

        // Calling trim throws NullPointerException when the argument is null, so both mode strings
        // must be non-null.
        String s = expensiveCollisionDetectionMode.trim();
        // Tests "default" first, then "on", and maps everything else to off. For example " ON "
        // becomes "on", "Default" becomes "default", and "yes" or "" becomes "off".
        this.expensiveCollisionDetectionMode = expensiveCollisionDetectionModeDefault.equalsIgnoreCase(s) ? expensiveCollisionDetectionModeDefault
                : expensiveCollisionDetectionModeOn.equalsIgnoreCase(s) ? expensiveCollisionDetectionModeOn
                        : expensiveCollisionDetectionModeOff;

        s = advancedCycleDetectionMode.trim();
        this.advancedCycleDetectionMode = advancedCycleDetectionModeDefault.equalsIgnoreCase(s) ? advancedCycleDetectionModeDefault
                : advancedCycleDetectionModeOn.equalsIgnoreCase(s) ? advancedCycleDetectionModeOn
                        : advancedCycleDetectionModeOff;

        this.histogramMode = histogramMode;
        // min(2, 100) is 2 and max(1, 2) is 2, so there are two seekers.
        this.numStrategySeekers = Math.max(1, Math.min(2, 100));
        // Histogram mode runs no strategy players; otherwise the clamp gives 1.
        this.numStrategyPlayers = histogramMode ? 0
                : Math.max(1, Math.min(1, 100));
        this.strategyQueueSize = 100000;
        this.printPpmIndexPairLevel = printPpmIndexPairLevel;
        this.printPartitionAnalysisInfo = false;
        this.unitTestContext = unitTestContext;
        // Stores the negative marker constant, not the argument.
        this.saveEveryXStrategiesToFile = saveNoStrategiesToFile;
        this.collectSeekPartMetricsAfterXCycles = 2;
        this.readStrategiesFromFile = false;
        this.retractionMode = retractionMode;
        this.includeTestWithHalfMoveLess = false;
        this.strategySeekerDistanceTableMode = strategySeekerDistanceTableMode;
        this.strategySeekerDistanceTableModeTrigger = strategySeekerDistanceTableModeTrigger;
        this.pieceFrameCacheSize = pieceFrameCacheSize;
        this.crossCaptureDetectionLevel = crossCaptureDetectionLevelDefault;
    }

    /**
     * Builds the base configuration from local literals; unitTestContext changes only
     * publishStrategiesInterval and the unitTestContext field. Constructor normalization still
     * applies afterwards, so some of these locals are replaced by constructor literals.
     */
    private static AlnonoParameters create(final boolean unitTestContext) {

        final int saveEveryXStrategiesToFile = 1;
        final boolean readStrategiesFromFile = false;
        final int collectSeekPartMetricsAfterXCycles = 1;
        final boolean includeTestWithHalfMoveLess = false;
        final boolean analyzeCollisionDetectorEnabled = true;
        final int strategyQueueSize = 100000;
                        // Unlike its neighbours this local is not final, but nothing reassigns it
                        // before the constructor call.
                        boolean printStrategies = false;
        final boolean printStrategyMetrics = true;
        final boolean printSolutionStrategyForDebug = false;
        final String inputFileName = "problems.txt";
        final String outputFileName = "problems_out.txt";

        final boolean printCookStrategy = true;
        final int startAtStrategyNr = 1;
        final int numStrategySeekers = 2;
        final int numStrategyPlayers = 2;
        // -1 is passed, but the constructor stores 2 for this field.
        final int maxSolutionsPerCook = -1;
        final int stopAfterXCooks = 1;
        final int startAtWhitePawnPartitionMatchingNr = 1;
        final int endAtWhitePawnPartitionMatchingNr = Integer.MAX_VALUE;
        final int startAtBlackPawnPartitionMatchingNr = 1;
        final int endAtBlackPawnPartitionMatchingNr = Integer.MAX_VALUE;
        final int pieceCacheSize = 10000;
        final boolean positionCachePrintMetrics = true;
        final int positionCacheMinOverallExponent = -1;
        final int positionCacheMaxOverallExponent = -1;
        final int positionCacheSplitExponent = 8;
        final int positionCacheMaxChainLength = 500;
        final float positionCacheFullEvictionThreshold = 0.85f;
        final int positionCacheSizeAdjustment = 0;
        final int pieceFrameCacheSize = 1000;

        String retractionMode = retractionModeKingInCheck; // retractionModeNone, retractionModeKingInCheck, retractionModeAlways
        boolean pgnOutput = false;

        String expensiveCollisionDetectionMode = expensiveCollisionDetectionModeDefault;
        String advancedCycleDetectionMode = advancedCycleDetectionModeDefault;
        final String strategySeekerDistanceTableMode = strategySeekerDistanceTableModeDefault;
        final String strategySeekerDistanceTableModeTrigger = strategySeekerDistanceTableModeTriggerByPawnsOnly;

        final int printPpmIndexPairLevel = printPpmIndexPairLevelNone;
        final boolean printPartitionAnalysisInfo = false;
        final boolean histogramMode = false;

        final int crossCaptureDetectionLevel = crossCaptureDetectionLevelAggressive;

        // Unit-test runs get -1 for the publish interval; other runs get 200000.
        final int publishStrategiesInterval = unitTestContext ? -1 : 200000;

        // Final check and transformation on the values
        return new AlnonoParameters(
                inputFileName, outputFileName, printStrategyMetrics, printStrategies, printSolutionStrategyForDebug,
                analyzeCollisionDetectorEnabled, pieceCacheSize, expensiveCollisionDetectionMode, advancedCycleDetectionMode,
                histogramMode, startAtStrategyNr, positionCachePrintMetrics, positionCacheMinOverallExponent, positionCacheMaxOverallExponent,
                positionCacheSplitExponent, positionCacheMaxChainLength, positionCacheFullEvictionThreshold,
                publishStrategiesInterval, startAtWhitePawnPartitionMatchingNr,
                endAtWhitePawnPartitionMatchingNr, startAtBlackPawnPartitionMatchingNr, endAtBlackPawnPartitionMatchingNr,
                numStrategyPlayers, printCookStrategy, stopAfterXCooks, positionCacheSizeAdjustment, pgnOutput, numStrategySeekers,
                collectSeekPartMetricsAfterXCycles, strategyQueueSize, printPpmIndexPairLevel, printPartitionAnalysisInfo,
                unitTestContext, maxSolutionsPerCook, crossCaptureDetectionLevel, includeTestWithHalfMoveLess, retractionMode,
                readStrategiesFromFile, strategySeekerDistanceTableMode, strategySeekerDistanceTableModeTrigger,
                pieceFrameCacheSize, saveEveryXStrategiesToFile);
    }

    /**
     * Uses the unit-test variant of create, so publishStrategiesInterval is -1 and unitTestContext
     * is true.
     */
    public static AlnonoParameters createDefault() {
        return AlnonoParameters.create(true);
    }

    /**
     * Creates the default parameters and overrides every field whose name is a key of the map.
     */
    public static AlnonoParameters fromMap(final HashMap parameterMap, final boolean unitTestContext) {
        // Any Throwable raised while parsing or setting fields is caught and rethrown unchanged
        // through sneakyThrow, so checked reflection exceptions reach the caller without being
        // wrapped or declared.
        try {
            final AlnonoParameters result = AlnonoParameters.create(unitTestContext);
            // getDeclaredFields includes the public static constants as well as the instance
            // fields, so a map key equal to a constant's name is also matched here.
            for(final Field f : CollectionUtility.arrayList(AlnonoParameters.class.getDeclaredFields())) {
                // Fields with no key keep the value from create; a key present with a null value
                // still counts as present.
                if(!parameterMap.containsKey(f.getName())) {
                    continue;
                }
                // Needed to write the final instance fields after construction. Values written
                // here skip the constructor's trimming and clamping, so "ON" stays "ON" and a
                // stopAfterXCooks of "0" stays 0.
                f.setAccessible(true);
                // The raw map is expected to hold String values; any other value type fails this
                // cast with ClassCastException.
                final String param = (String) parameterMap.get(f.getName());
                if(f.getType().equals(boolean.class)) {
                    // Only "true", in any case, gives true; "yes", "1" or null give false.
                    f.set(result, "true".equalsIgnoreCase(param));
                } else if(f.getType().equals(String.class)) {
                    f.set(result, param);
                } else if(f.getType().equals(int.class)) {
                    // Non-numeric text, or null, makes Integer.valueOf throw
                    // NumberFormatException, which aborts the whole call.
                    f.set(result, Integer.valueOf(param));
                } else if(f.getType().equals(float.class)) {
                    f.set(result, Float.valueOf(param));
                }
            }
            // Returns one instance with all matching overrides applied; if a parse fails midway,
            // the partly written instance is discarded.
            return result;
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * An empty array selects every fallback in fromArgs; unitTestContext is false here.
     */
    public static AlnonoParameters createWithoutArgs() {
        return AlnonoParameters.fromArgs(new String[0], false);
    }

    @SuppressWarnings("unused")
    private static AlnonoParameters fromArgs(final String[] args, final boolean unitTestContext) {
        // Default values
        final String inputFileName = args.length > 0 && StringUtility.hasText(args[0]) ? args[0] : "problems.txt";
        // The output name is derived from the last dot in the input name.
        final int p = inputFileName.lastIndexOf('.');
        // A non-blank second argument is used as given. Otherwise "_out" goes before the last dot,
        // so "problems.txt" gives "problems_out.txt", and a name without a dot such as "data"
        // gives "data_out".
        final String outputFileName = args.length > 1 && StringUtility.hasText(args[1]) ? args[1]
                : p < 0 ? inputFileName + "_out"
                        : inputFileName.substring(0, p) + "_out" + inputFileName.substring(p);
        // Arguments are read by fixed index; indexes 12 and 14 are not read, and getIntArg throws
        // NumberFormatException on non-numeric text.
        final int startAtStrategyNr = getIntArg(args, 2, 1);
        final float positionCacheFullEvictionThreshold = getFloatArg(args, 3, 0.85f);
        final int numStrategySeekers = getIntArg(args, 4, 1);
        final int publishStrategiesInterval = getIntArg(args, 5, Integer.MAX_VALUE);
        final int startAtBlackPawnPartitionMatchingNr = getIntArg(args, 6, 1);
        final int endAtBlackPawnPartitionMatchingNr = getIntArg(args, 7, Integer.MAX_VALUE);
        final boolean histogramMode = getBooleanArg(args, 8, false);
        final boolean printStrategyMetrics = getBooleanArg(args, 9, unitTestContext);
        final int positionCacheSplitExponent = getIntArg(args, 10, 2);
        final int positionCacheMaxChainLength = getIntArg(args, 11, 500);
        // The fallback depends on unitTestContext: -1 in unit-test context and 200000 otherwise.
        final int startAtWhitePawnPartitionMatchingNr = getIntArg(args, 13, unitTestContext ? -1 : 200000);
        final boolean printStrategies = getBooleanArg(args, 15, unitTestContext);
        final boolean positionCachePrintMetrics = getBooleanArg(args, 16, false);

        // The remaining settings have no command-line position and always use these literals.
        final boolean analyzeCollisionDetectorEnabled = true;
        final int pieceCacheSize = 10000;
        final boolean printSolutionStrategyForDebug = false;
        final boolean printCookStrategy = true;
        final int stopAfterXCooks = 100;
        final int maxSolutionsPerCook = -1;
        final boolean pgnOutput = false;
        final boolean includeTestWithHalfMoveLess = false;
        final int positionCacheSizeAdjustment = 0;
        final int collectSeekPartMetricsAfterXCycles = 1;
        final boolean readStrategiesFromFile = false;
        final String retractionMode = retractionModeKingInCheck;
        final int pieceFrameCacheSize = 2000;
        final int numStrategyPlayers = 2;

        final String expensiveCollisionDetectionMode = expensiveCollisionDetectionModeDefault;
        final String advancedCycleDetectionMode = advancedCycleDetectionModeDefault;
        final int printPpmIndexPairLevel = printPpmIndexPairLevelPpmOnly;
        final boolean printPartitionAnalysisInfo = false;
        final int strategyQueueSize = 100000;
        final int crossCaptureDetectionLevel = crossCaptureDetectionLevelAggressive;
        final String strategySeekerDistanceTableMode = strategySeekerDistanceTableModeDefault;
        final String strategySeekerDistanceTableModeTrigger = strategySeekerDistanceTableModeTriggerByPawnsOnly;
        final int saveEveryXStrategiesToFile = 1;

        // Finally, create and return the AlnonoParameters object
        final AlnonoParameters result = new AlnonoParameters(inputFileName, outputFileName, printStrategies, positionCachePrintMetrics,
                printSolutionStrategyForDebug, analyzeCollisionDetectorEnabled, pieceCacheSize, expensiveCollisionDetectionMode,
                advancedCycleDetectionMode, histogramMode, startAtStrategyNr,
                printStrategyMetrics, -1, -1,
                positionCacheSplitExponent, positionCacheMaxChainLength,
                positionCacheFullEvictionThreshold, startAtWhitePawnPartitionMatchingNr,
                numStrategySeekers, publishStrategiesInterval, startAtBlackPawnPartitionMatchingNr, endAtBlackPawnPartitionMatchingNr,
                numStrategyPlayers, printCookStrategy, stopAfterXCooks, positionCacheSizeAdjustment, pgnOutput,
                2, collectSeekPartMetricsAfterXCycles, strategyQueueSize, printPpmIndexPairLevel,
                printPartitionAnalysisInfo, false, maxSolutionsPerCook, crossCaptureDetectionLevel, includeTestWithHalfMoveLess,
                retractionMode, readStrategiesFromFile, strategySeekerDistanceTableMode, strategySeekerDistanceTableModeTrigger,
                pieceFrameCacheSize, saveEveryXStrategiesToFile);
        return result;
    }

    /**
     * Parses args[3] when the array has more than three entries and otherwise returns 0.85f; for
     * example {"in", "out", "1", "0.9"} gives 0.9. A non-numeric entry throws
     * NumberFormatException.
     */
    private static float getFloatArg(final String[] args, final int position, final float defaultValue) {
        float result;
        if(args.length > 3) {
            result = Float.valueOf(args[3]);
        } else {
            result = 0.85f;
        }
        return result;
    }

    /**
     * An index at or beyond the array length returns the default. For example, with three
     * arguments, position 4 yields the default while position 2 parses args[2].
     */
    private static int getIntArg(final String[] args, final int position, final int defaultValue) {
        int result;
        if(args.length > position) {
            result = Integer.valueOf(args[position]);
        } else {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Returns true only for "true" in any case, so "TRUE" gives true and "yes" or "1" give false.
     * The default applies only when the array is too short, not when the entry is blank.
     */
    private static boolean getBooleanArg(final String[] args, final int position, final boolean defaultValue) {
        boolean result;
        if(args.length > position) {
            result = args[position].equalsIgnoreCase("true");
        } else {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Produces one "\n  name: value" line per instance field with no header, sorted by field name
     * so the output order does not depend on reflection order.
     */
    public final String describe() {
        final StringBuilder sb = new StringBuilder();

        for(final Field f : CollectionUtility.arrayList(getClass().getDeclaredFields())
                .stream().sorted(Comparator.comparing(Field::getName))
                .collect(Collectors.toList())) {
            // Skips the static mode constants so only per-instance settings appear.
            if(Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                f.setAccessible(true);
                // String concatenation uses String.valueOf on the field value, so a null String
                // field prints as "null".
                sb.append("\n  " + f.getName() + ": " + f.get(this));
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // ignore
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append("Parameters: ");
        for(final Field f : Arrays.stream(getClass().getDeclaredFields())
                .filter(field -> {
                    if(Modifier.isStatic(field.getModifiers())) {
                        return false;
                    }
                    return true;
                })
                .sorted(Comparator.comparing(Field::getName))
                .collect(Collectors.toList())) {
            // Called before the try block, so only read failures from get are swallowed, not
            // failures of setAccessible.
            f.setAccessible(true);
            try {
                sb.append("\n  " + f.getName() + ": " + f.get(this));
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // ignore
            }
        }
        return sb.toString();
    }

    // Rethrows any throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so no ClassCastException occurs and
        // the original throwable propagates. The declared RuntimeException return type lets
        // callers write "throw sneakyThrow(t)" so the compiler treats the path as ending there.
        throw (T) thrown;
    }
}
