/*
 * Holds the run settings of the search as final fields: input and output files, strategy and
 * partition-matching ranges, position-cache tuning, threading counts and print flags. defaults()
 * and fromMap both start from the built-in values in create, and fromMap then overwrites named
 * fields by reflection from string values. fromArgs instead reads positional command-line options
 * through parse. describe and toString both list every instance field sorted by name.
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

/**
 * Parameters derived from command-line arguments or from a parameter map.
 */
public class AlnonoParameters {

  public final boolean printPpmIndexPair;
  public final boolean printPartitionAnalysisInfo;
  public final boolean prioritizeResolvingOfficerPawnOpposition;

  public final boolean unitTestContext;
  public final boolean printStrategyMetrics;
  public final boolean printStrategies;
  public final int saveEveryXStrategiesToFile;
  /**
   * Value that both create and parse pass as saveEveryXStrategiesToFile.
   */
  public static final int saveNoStrategiesToFile = -1;

  /**
   * Strategy number at which the search starts.
   * Defaults to 1.
   */
  public final int startAtStrategyNr;

  /** Optional start interval used when partitioning */
  public final int startAtWhitePawnPartitionMatchingNr;
  public final int endAtWhitePawnPartitionMatchingNr;
  public final int startAtBlackPawnPartitionMatchingNr;
  public final int endAtBlackPawnPartitionMatchingNr;

  public final boolean analyzeCollisionDetectorEnabled;

  public final String inputFileName;
  public final String outputFileName;

  public final boolean pgnOutput;
  public final boolean histogramMode;
  /**
   * Both factories set the kingInCheck constant below, but fromMap stores any string it is given
   * without checking it against the three constants.
   */
  public final String retractionMode;
  public final static String retractionModeNone = "none";
  public final static String retractionModeKingInCheck = "kingInCheck";
  public final static String retractionModeAlways = "always";

  public final boolean positionCachePrintMetrics;
  public final int positionCacheMinOverallExponent;
  public final int positionCacheMaxOverallExponent;
  public final int positionCacheSplitExponent;
  public final int positionCacheMaxChainLength;
  public final float positionCacheFullEvictionThreshold;

  /** Adjust the size of the position cache */
  public final int positionCacheSizeAdjustment;

  public final boolean parallelize;

  /** Interval at which strategies are published */
  public final int publishStrategiesInterval;

  public final int numStrategySeekers;
  public final int numStrategyPlayers;
  public final int strategyQueueSize;
  public final int maxSolutionsPerCook;
  public final boolean printCookStrategy;
  public final int stopAfterXCooks;

  /**
   * Private, so instances come only from create or parse, which pass arguments by position.
   * Several fields receive a constant or clamped value in this body instead of their argument, so
   * read the body before relying on a passed value.
   */
  private AlnonoParameters(
      String inputFileName, String outputFileName, boolean printStrategyMetrics, boolean printStrategies,
      boolean prioritizeResolvingOfficerPawnOpposition, boolean analyzeCollisionDetector, boolean histogramMode, int
      startAtStrategyNr, boolean positionCachePrintMetrics, int positionCacheMinOverallExponent, int
                                positionCacheMaxOverallExponent, int positionCacheSplitExponent, int
                                positionCacheMaxChainLength, float positionCacheFullEvictionThreshold, int
                                publishStrategiesInterval, int startAtWhitePawnPartitionMatchingNr, int
                                endAtWhitePawnPartitionMatchingNr, int startAtBlackPawnPartitionMatchingNr, int
                                endAtBlackPawnPartitionMatchingNr, int maxSolutionsPerCook, boolean
                                printCookStrategy, int stopAfterXCooks, int positionCacheSizeAdjustment,
      boolean pgnOutput, boolean parallelize, int numStrategyCalculators, int numStrategyPlayers, int
      strategyQueueSize,
      boolean printPpmIndexPair, boolean printPartitionAnalysisInfo, boolean unitTestContext, int
          saveEveryXStrategiesToFile, boolean readStrategiesFromFile, String retractionMode) {

    this.inputFileName = inputFileName;
    this.outputFileName = outputFileName;
    this.printStrategyMetrics = printStrategyMetrics;
    this.printStrategies = printStrategies;
    this.prioritizeResolvingOfficerPawnOpposition = prioritizeResolvingOfficerPawnOpposition;
    this.analyzeCollisionDetectorEnabled = true;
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
    // Clamped to at least 1, so 0 or -5 become 1.
    this.stopAfterXCooks = Math.max(1, stopAfterXCooks);
    this.positionCacheSizeAdjustment = Math.max(-1, Math.min(1, 0));
    this.pgnOutput = false;
    this.histogramMode = histogramMode;
    this.parallelize = parallelize;
    // Math.max(1, Math.min(2, 100)) evaluates to 2.
    this.numStrategySeekers = Math.max(1, Math.min(2, 100));
    // Histogram mode gets no strategy players, otherwise exactly one.
    this.numStrategyPlayers = histogramMode ? 0 : Math.max(1, Math.min(1, 100));
    this.strategyQueueSize = 100000;
    this.printPpmIndexPair = false;
    this.printPartitionAnalysisInfo = false;
    this.unitTestContext = unitTestContext;
    this.saveEveryXStrategiesToFile = -1;
    this.readStrategiesFromFile = false;
    this.retractionMode = retractionMode;
  }

  /**
   * Declared after the constructor but still assigned there, because it is a final field; fromMap
   * may overwrite it by name.
   */
  public final boolean readStrategiesFromFile;

  /**
   * Built-in defaults shared by defaults() and fromMap. Of the passed values, only
   * publishStrategiesInterval depends on the flag: it is -1 in a unit-test context and 200000
   * otherwise.
   */
  private static AlnonoParameters create(boolean unitTestContext) {
    String inputFile = "problems.txt";
    String outputFile = "problems_out.txt";
    return new AlnonoParameters(
        inputFile,
        outputFile,
        /*printStrategyMetrics*/ true,
        /*printStrategies*/ false,
        /*prioritizeResolvingOfficerPawnOpposition*/ false,
        /*analyzeCollisionDetector*/ true,
        /*histogramMode*/ false,
        /*startAtStrategyNr*/ 1,
        /*positionCachePrintMetrics*/ true,
        /*positionCacheMinOverallExponent*/ -1,
        /*positionCacheMaxOverallExponent*/ -1,
        /*positionCacheSplitExponent*/ 8,
        /*positionCacheMaxChainLength*/ 500,
        /*positionCacheFullEvictionThreshold*/ 0.85f,
        /*publishStrategiesInterval*/ unitTestContext ? -1 : 200000,
        /*startAtWhitePawnPartitionMatchingNr*/ 1,
        /*endAtWhitePawnPartitionMatchingNr*/ Integer.MAX_VALUE,
        /*startAtBlackPawnPartitionMatchingNr*/ 1,
        /*endAtBlackPawnPartitionMatchingNr*/ Integer.MAX_VALUE,
        /*maxSolutionsPerCook*/ 2,
        /*printCookStrategy*/ true,
        /*stopAfterXCooks*/ 1,
        /*positionCacheSizeAdjustment*/ 0,
        /*pgnOutput*/ false,
        /*parallelize*/ false,
        /*calculators*/ 2,
        /*players*/ 1,
        /*queueSize*/ 100000,
        /*printPpmIndexPair*/ false,
        /*printPartitionAnalysisInfo*/ false,
        /*unitTestContext*/ unitTestContext,
        /*saveEveryXStrategiesToFile*/ saveNoStrategiesToFile,
        /*readStrategiesFromFile*/ false,
        /*retractionMode*/ retractionModeKingInCheck);
  }

  /**
   * Always a unit-test context, so DebugPrinter output is enabled and publishStrategiesInterval is
   * -1.
   */
  public static AlnonoParameters defaults() {
    return create(true);
  }

  public static AlnonoParameters fromMap(HashMap parameterMap, boolean unitTestContext) {
    AlnonoParameters target = create(unitTestContext);
    // getDeclaredFields also returns private and static fields, so any declared name can be
    // matched.
    ArrayList<Field> fields = CollectionUtility.arrayList(AlnonoParameters.class.getDeclaredFields());

    for (Field field : fields) {
      // Keys must equal field names exactly, including case; keys that name no field are ignored.
      if (parameterMap.containsKey(field.getName())) {
        try {
          field.setAccessible(true);
          // Each value must be a String, or the cast throws ClassCastException. A key whose value
          // is null gives false for a boolean field and null for a String field, and throws for
          // int and float fields.
          String value = (String) parameterMap.get(field.getName());
          if (field.getType().equals(boolean.class)) {
            // "TRUE" and "True" give true; any other text, such as "yes" or "1", gives false.
            field.set(target, "true".equalsIgnoreCase(value));
          }
          else if (field.getType().equals(String.class)) {
            field.set(target, value);
          }
          else if (field.getType().equals(int.class)) {
            // A non-numeric value throws NumberFormatException, which is not caught here and
            // leaves the fields set so far changed.
            field.set(target, Integer.valueOf(value));
          }
          else if (field.getType().equals(float.class)) {
            field.set(target, Float.valueOf(value));
          }
        } catch (IllegalAccessException e) {
          // A key naming a static final constant makes Field.set throw IllegalAccessException,
          // which is rethrown unchecked through rethrow.
          throw rethrow(e);
        }
      }
    }
    return target;
  }

  public static AlnonoParameters fromArgs() {
    // With no arguments every option takes its default, so input is problems.txt and output is
    // problems_out.txt.
    AlnonoParameters parameters = parse(new String[] {}, false);
    return parameters;
  }

  private static AlnonoParameters parse(String[] args, boolean unitTestContext) {
    // A missing or blank first argument falls back to problems.txt.
    String inputFile = args.length > 0 && StringUtility.hasText(args[0]) ? args[0] : "problems.txt";
    int dot = inputFile.lastIndexOf('.');
    // Without an explicit second argument, "_out" goes before the last dot: "games.txt" becomes
    // "games_out.txt", and "games" becomes "games_out".
    String outputFile = args.length > 1 && StringUtility.hasText(args[1]) ? args[1]
        : dot < 0 ? inputFile + "_out" : inputFile.substring(0, dot) + "_out" + inputFile.substring(dot);

    // Later options are read by fixed position from the third argument on. Supplying a later one,
    // such as index 8 for histogramMode, requires every earlier position to be present.
    int startAtStrategyNr = intOption(args, 2, 1);
    float positionCacheFullEvictionThreshold = floatOption(args, 3, 0.85f);
    int startAtWhitePawnPartitionMatchingNr = intOption(args, 4, 1);
    int endAtWhitePawnPartitionMatchingNr = intOption(args, 5, Integer.MAX_VALUE);
    int startAtBlackPawnPartitionMatchingNr = intOption(args, 6, 1);
    int endAtBlackPawnPartitionMatchingNr = intOption(args, 7, Integer.MAX_VALUE);
    boolean histogramMode = boolOption(args, 8, false);
    boolean positionCachePrintMetrics = boolOption(args, 9, unitTestContext);
    int positionCacheSplitExponent = intOption(args, 10, 2);
    int positionCacheMaxChainLength = intOption(args, 11, 500);
    int publishStrategiesInterval = intOption(args, 13, unitTestContext ? -1 : 200000);
    // The value read at position 15 becomes the constructor's printStrategyMetrics argument.
    boolean printSolution = boolOption(args, 15, unitTestContext);
    boolean printStrategies = boolOption(args, 16, false);
    boolean prioritizeResolvingOfficerPawnOpposition = boolOption(args, 17, false);
    // Unlike create, this path passes parallelize true and stopAfterXCooks 100.
    AlnonoParameters parameters = new AlnonoParameters(
        inputFile,
        outputFile,
        printSolution,
        printStrategies,
        prioritizeResolvingOfficerPawnOpposition,
        /*analyzeCollisionDetector*/true,
        histogramMode,
        startAtStrategyNr,
        positionCachePrintMetrics,
        -1,
        -1,
        positionCacheSplitExponent,
        positionCacheMaxChainLength,
        positionCacheFullEvictionThreshold,
        publishStrategiesInterval,
        startAtWhitePawnPartitionMatchingNr,
        endAtWhitePawnPartitionMatchingNr,
        startAtBlackPawnPartitionMatchingNr,
        endAtBlackPawnPartitionMatchingNr,
        /*maxSolutionsPerCook*/2,
        /*printCookStrategy*/true,
        /*stopAfterXCooks*/100,
        /*positionCacheSizeAdjustment*/0,
        /*pgnOutput*/false,
        /*parallelize*/true,
        /*calculators*/2,
        /*players*/1,
        /*queueSize*/100000,
        /*printPpmIndexPair*/false,
        /*printPartitionAnalysisInfo*/false,
        /*unitTestContext*/false,
        /*saveEveryXStrategiesToFile*/saveNoStrategiesToFile,
        /*readStrategiesFromFile*/false,
        /*retract*/AlnonoParameters.retractionModeKingInCheck);
    return parameters;
  }

  private static float floatOption(String[] args, int idx, float dflt) {
    return args.length > 3 ? Float.valueOf(args[3]) : 0.85f;
  }

  private static int intOption(String[] args, int idx, int dflt) {
    // Any argument that is present must parse as an int; "abc" throws NumberFormatException.
    return args.length > idx ? Integer.valueOf(args[idx]) : dflt;
  }

  private static boolean boolOption(String[] args, int idx, boolean dflt) {
    // Only "true", in any case, gives true; any other present text gives false rather than the
    // default.
    return args.length > idx ? args[idx].equalsIgnoreCase("true") : dflt;
  }

  public final String describe() {
    StringBuilder builder = new StringBuilder();
    List<Field> fields = CollectionUtility.arrayList(getClass().getDeclaredFields());
    // Sorting by name keeps the output order stable, because getDeclaredFields returns fields in
    // no guaranteed order.
    fields.sort(Comparator.comparing(Field::getName));
    for (Field field : fields) {
      // Static constants such as the retraction modes are skipped.
      if (!Modifier.isStatic(field.getModifiers())) {
        try {
          field.setAccessible(true);
          // If reading fails, the name and colon are already appended, so the line is left without
          // a value.
          builder.append("\n  ").append(field.getName()).append(": ").append(field.get(this));
        } catch (IllegalArgumentException | IllegalAccessException e) {
        }
      }
    }
    return builder.toString();
  }

  @Override
  public String toString() {
    // Gives the same listing as describe, with a prefix and with static fields filtered out before
    // sorting.
    StringBuilder builder = new StringBuilder("Parameters: ");
    for (Field field : Arrays.stream(getClass()
        .getDeclaredFields())
        .filter(f -> !Modifier.isStatic(f.getModifiers()))
        .sorted(Comparator.comparing(Field::getName))
        .collect(Collectors.toList())) {
      field.setAccessible(true);
      try {
        builder.append("\n  ").append(field.getName()).append(": ").append(field.get(this));
      } catch (IllegalArgumentException | IllegalAccessException ignored) {
      }
    }
    return builder.toString();
  }

  /** Rethrows the given throwable unchanged without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so a checked exception leaves the
    // method without being declared. Writing "throw rethrow(e)" tells the compiler that control
    // ends there.
    throw (T) thrown;
  }
}
