/*
 * Holds one run's settings as public final fields, built three ways: defaults() and fromMap both
 * start from createDefaults, fromMap then overwrites fields by name through reflection, and
 * fromArgs reads a positional argument array. Every path goes through the private constructor,
 * which clamps some values and fixes others whatever it is passed. describe and toString print
 * every instance field sorted by name, one per line.
 */
package ch.alnono.commons.parameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;

import lombok.SneakyThrows;

public class AlnonoParameters {

	// source file
	public final String inputFileName;

	// output file
	public final String outputFileName;

	public final boolean printStrategyMetrics;
	
	public final boolean printStrategies;
	
	public final boolean analyzeStrategies;

	public final int startAtStrategyNr;

	/**
	 * Through the constructor only these two strings ever reach positionCacheEvictionType; fromMap
	 * can store any text.
	 */
	public static final String evictionTypeFull = "full";
	public static final String evictionTypeByHalfMove = "byHalfMove";

	public final boolean prioritizeResolvingOfficerPawnOpposition;
	
	public final boolean analyzeCollisionDetectorEnabled;
	
	/**
	 * Callers must keep the exact parameter order, since neighbouring parameters share types and a
	 * swapped pair still compiles.
	 */
	private AlnonoParameters(String inputFileName, String outputFileName,
			boolean printStrategyMetrics, boolean printStrategies, boolean prioritizeResolvingOfficerPawnOpposition,
			boolean dummyParam4, boolean dummyParam6, boolean histogramMode,
			int startAtStrategyNr, boolean printCacheMetrics, int simCacheThreshold, int collapseThreshold,
			int positionCacheSplitExponent, int positionCacheMaxChainLength,
			boolean positionCacheEvictionAllAtOnce,
			float positionCacheEvictionSliceStartupThreshold, float positionCacheChainsMaxedOutEvictionThreshold,
			float positionCacheFullEvictionThreshold, int positionCacheEvictionSliceExponent,
			String positionCacheEvictionType, int publishStrategiesInterval,
			boolean separateThreadsForSeekingAndPlaying, int startAtWhitePawnPartitionMatchingNr,
			int endAtWhitePawnPartitionMatchingNr, int startAtBlackPawnPartitionMatchingNr,
			int endAtBlackPawnPartitionMatchingNr, int maxSolutionPerCook, boolean printCookStrategy,
			int stopAfterXCooks, int positionCacheSizeAdjustment) {

		this.separateThreadsForSeekingAndPlaying = separateThreadsForSeekingAndPlaying;

		this.inputFileName = inputFileName;

		this.outputFileName = outputFileName;

		this.printStrategyMetrics = printStrategyMetrics;
 
		this.printStrategies = printStrategies;
 
		this.prioritizeResolvingOfficerPawnOpposition = prioritizeResolvingOfficerPawnOpposition;  

		// Both analysis flags are fixed to true here; only fromMap can turn them off afterwards.
		this.analyzeStrategies = true;
		this.analyzeCollisionDetectorEnabled = true;

		this.startAtStrategyNr = startAtStrategyNr;

		this.histogramMode = histogramMode;

		this.printCacheMetrics = printCacheMetrics;

		// Both overall exponents are -1 on every construction path; fromMap is the only way to
		// give them other values.
		this.positionCacheMinOverallExponent = -1 ;

		this.positionCacheMaxOverallExponent = -1;

		this.positionCacheSplitExponent = positionCacheSplitExponent;

		this.positionCacheMaxChainLength = positionCacheMaxChainLength;

		this.positionCacheEvictionAllAtOnce = positionCacheEvictionAllAtOnce;

		this.positionCacheEvictionSliceStartupThreshold = positionCacheEvictionSliceStartupThreshold;

		this.positionCacheChainsMaxedOutEvictionThreshold = positionCacheChainsMaxedOutEvictionThreshold;

		this.positionCacheFullEvictionThreshold = positionCacheFullEvictionThreshold ;

		this.positionCacheEvictionSliceExponent = positionCacheEvictionSliceExponent;

		this.startAtWhitePawnPartitionMatchingNr = startAtWhitePawnPartitionMatchingNr;
		this.endAtWhitePawnPartitionMatchingNr = endAtWhitePawnPartitionMatchingNr;

		this.startAtBlackPawnPartitionMatchingNr = startAtBlackPawnPartitionMatchingNr;
		this.endAtBlackPawnPartitionMatchingNr = endAtBlackPawnPartitionMatchingNr;

		this.publishStrategiesInterval = publishStrategiesInterval;

		// Clamped to at least 1, so 0 or a negative count becomes 1; stopAfterXCooks below gets
		// the same clamp.
		this.maxSolutionsPerCook = Math.max(1, maxSolutionPerCook);
		
		// Set to true whatever the caller passes.
		this.printCookStrategy = true ;
		
		this.stopAfterXCooks = Math.max(1, stopAfterXCooks);

		// Matched case-insensitively: "FULL" or "Full" store evictionTypeFull, and any other text
		// stores evictionTypeByHalfMove.
		this.positionCacheEvictionType = StringUtility.equalsIgnoreCase(positionCacheEvictionType, evictionTypeFull) ?
				evictionTypeFull : evictionTypeByHalfMove;

		// Clamped into -1..1, so 5 becomes 1 and -3 becomes -1.
		this.positionCacheSizeAdjustment = Math.max(-1, Math.min(1, positionCacheSizeAdjustment)) ;
	}

	public final int positionCacheMinOverallExponent;
	public final int positionCacheMaxOverallExponent;

	public final int positionCacheSplitExponent;

	public final int positionCacheMaxChainLength;
	
	public final boolean positionCacheEvictionAllAtOnce;
	public final int positionCacheEvictionSliceExponent;
	public final float positionCacheEvictionSliceStartupThreshold;
	public final float positionCacheChainsMaxedOutEvictionThreshold;
	public final float positionCacheFullEvictionThreshold;
	public final String positionCacheEvictionType;	
	public final int positionCacheSizeAdjustment;

	public final int maxSolutionsPerCook;

	public final boolean printCookStrategy;
	public final int stopAfterXCooks;
	
	public final int publishStrategiesInterval;
	
	public final boolean separateThreadsForSeekingAndPlaying;

	// at which partition-nr the matching should start
	public final int startAtWhitePawnPartitionMatchingNr;
	// at which partition-nr the matching should end
	public final int endAtWhitePawnPartitionMatchingNr;

	// at which partition-nr the matching should start
	public final int startAtBlackPawnPartitionMatchingNr;
	// at which partition-nr the matching should end
	public final int endAtBlackPawnPartitionMatchingNr;

	public final boolean histogramMode ;
	
	public final boolean printCacheMetrics ;

	/**
	 * ignoreArgs only changes publishStrategiesInterval: -1 for defaults(), 200000 for fromMap.
	 * These values differ from fromArgs. Here the split exponent is 8 instead of 2, cache and
	 * strategy metrics are printed, and stopAfterXCooks is 1 instead of 100.
	 */
	private static AlnonoParameters createDefaults(boolean ignoreArgs) {

		String inputFileName = "problems.txt" ;
		String outputFileName = "problems_out.txt" ;
		boolean printStrategyMetrics = true ;
		boolean printStrategies = false ;
		boolean prioritizeResolvingOfficerPawnOpposition = false ;
		// this actually always true
		boolean analyzeCollisionDetectorEnabled = true ;
		// this actually always true
		boolean analyzeStrategies = true ;
		boolean allAtOnce = true ;
		float positionCacheEvictionSliceStartupThreshold = 0.82f ;
		float positionCacheChainsMaxedOutEvictionThreshold = 0.08f ;
		float positionCacheFullEvictionThreshold = 0.85f ;
		int positionCacheEvictionSliceExponent = 3 ;
		String positionCacheEvictionType = evictionTypeByHalfMove ;  
		boolean histogramMode = false ;
		int startAtStrategyNr ;
		int publishStrategiesInterval = ignoreArgs ? -1 : 200000 ;
		boolean separateThreadsForSeekingAndPlaying = false;
		int startAtWhitePawnPartitionMatchingNr = 1;
		int endAtWhitePawnPartitionMatchingNr = Integer.MAX_VALUE;
		int startAtBlackPawnPartitionMatchingNr = 1 ;
		int endAtBlackPawnPartitionMatchingNr = Integer.MAX_VALUE ;
		int maxSolutionPerCook = 2;
		boolean printCookStrategy = true;
		int stopAfterXCooks = 1;
		int positionCacheMinOverallExponent = -1;
		int positionCacheMaxOverallExponent = -1 ;
		int positionCacheSplitExponent = 8 ;
		int positionCacheMaxChainLength = 500 ;
		int positionCacheSizeAdjustment = 0;

		startAtStrategyNr = ignoreArgs ? 1 : 1 ;

		// The literal true fills the printCacheMetrics slot, so both defaults() and fromMap start
		// with cache metrics on.
		return new AlnonoParameters(inputFileName, outputFileName, printStrategyMetrics, printStrategies, prioritizeResolvingOfficerPawnOpposition,
				analyzeCollisionDetectorEnabled, analyzeStrategies, histogramMode, startAtStrategyNr,
				true ,
				positionCacheMinOverallExponent ,
				positionCacheMaxOverallExponent ,
				positionCacheSplitExponent , positionCacheMaxChainLength,
				allAtOnce, positionCacheEvictionSliceStartupThreshold, 
				positionCacheChainsMaxedOutEvictionThreshold, 
				positionCacheFullEvictionThreshold,				
				positionCacheEvictionSliceExponent, positionCacheEvictionType,
				publishStrategiesInterval, separateThreadsForSeekingAndPlaying, startAtWhitePawnPartitionMatchingNr,
				endAtWhitePawnPartitionMatchingNr, startAtBlackPawnPartitionMatchingNr, endAtBlackPawnPartitionMatchingNr,
				maxSolutionPerCook, printCookStrategy, stopAfterXCooks, positionCacheSizeAdjustment) ;
	}

	public static AlnonoParameters defaults() {
		return createDefaults(true) ;
	}
	
	// values are parsed according to the type of the field with the same name
	@SneakyThrows
	public static AlnonoParameters fromMap(HashMap<String, String> settings) {
		// Fields that the map does not mention keep these defaults, including a
		// publishStrategiesInterval of 200000.
		AlnonoParameters p = createDefaults(false) ;
		// Loops over declared fields, not map keys, so keys naming no field are ignored and keys
		// must match field names exactly, including case.
		for (Field f : CollectionUtility.arrayList(AlnonoParameters.class.getDeclaredFields())) {
			if (settings.containsKey(f.getName())) {
				// Reflective writes bypass the constructor, so its clamps and fixed values no
				// longer apply: "0" for maxSolutionsPerCook stays 0, and any string is kept as
				// positionCacheEvictionType.
				f.setAccessible(true);
				String valueStr = settings.get(f.getName());
				if (f.getType().equals(boolean.class)) {					
					// Only "true" in any case gives true; "yes", "1" or an empty value give false.
					f.set(p, "true".equalsIgnoreCase(valueStr));
				} else if (f.getType().equals(String.class)) {					
					f.set(p, valueStr);
				} else if (f.getType().equals(int.class)) {					
					// A malformed number throws NumberFormatException out of fromMap;
					// @SneakyThrows also lets checked reflection exceptions escape undeclared.
					f.set(p, Integer.valueOf(valueStr)); 
				} else if (f.getType().equals(float.class)) {					
					f.set(p, Float.valueOf(valueStr));
				}
			}
		}
		return p ;
	}

	/**
	 * The argument array is empty, so every intArg and booleanArg call returns its default and the
	 * eviction threshold stays 0.85; indices 0 and 1 are never read.
	 */
	public static AlnonoParameters fromArgs() {
		String[] args = {};
		String[] actualArgs = args;
		String inputFileName = "problems.txt" ;
		int extensionIndex = inputFileName.lastIndexOf('.');
		// Inserts _out before the last dot: "problems.txt" has its dot at index 8, giving
		// "problems_out.txt".
		String outputFileName = inputFileName.substring(0, extensionIndex) + "_out" + inputFileName.substring(extensionIndex);

		int startAtStrategyNr = intArg(actualArgs, 2, 1);

		float positionCacheFullEvictionThreshold = 0.85f ;

		// Position 3 holds a float, so it is parsed here rather than through intArg.
		if (actualArgs.length > 3) {
			positionCacheFullEvictionThreshold = Float.valueOf(actualArgs[3]) ;
		}

		int startAtWhitePawnPartitionMatchingNr = intArg(actualArgs, 4, 1);
		int endAtWhitePawnPartitionMatchingNr = intArg(actualArgs, 5, Integer.MAX_VALUE);

		int startAtBlackPawnPartitionMatchingNr = intArg(actualArgs, 6, 1);
		int endAtBlackPawnPartitionMatchingNr = intArg(actualArgs, 7, Integer.MAX_VALUE);

		boolean histogramMode = booleanArg(actualArgs, 8, false);

		boolean printCacheMetrics = booleanArg(actualArgs, 9, false);

		int positionCacheSplitExponent = intArg(actualArgs, 10, 2) ;
		int positionCacheMaxChainLength = intArg(actualArgs, 11, 500) ;

		boolean allAtOnce = booleanArg(actualArgs, 12, true);
		int publishStrategiesInterval = intArg(actualArgs, 13, 200000);

		boolean separateThreadsForSeekingAndPlaying = booleanArg(actualArgs, 14, false);

		boolean printStrategyMetrics = booleanArg(actualArgs, 15, false);

		boolean printStrategies = booleanArg(actualArgs, 16, false);

		boolean prioritizeResolvingOfficerPawnOpposition = booleanArg(actualArgs, 17, false);

		// These four are never read from arguments, but the constructor still clamps them.
		int maxSolutionPerCook = 2;

		boolean printCookStrategy = true;

		int stopAfterXCooks = 100;
		
		int positionCacheSizeAdjustment = 0;

		return new AlnonoParameters(inputFileName, outputFileName, printStrategyMetrics, printStrategies, prioritizeResolvingOfficerPawnOpposition,
				true, true,
				histogramMode, startAtStrategyNr,
				printCacheMetrics,
				-1 , -1 ,
				positionCacheSplitExponent , positionCacheMaxChainLength,
				allAtOnce, 0.82f /* positionCacheEvictionSliceStartupThreshold */,
						0.08f /* positionCacheChainsMaxedOutEvictionThreshold */, positionCacheFullEvictionThreshold,
				3,  // positionCacheEvictionSliceExponent,
				evictionTypeByHalfMove, // positionCacheEvictionType,
				publishStrategiesInterval, separateThreadsForSeekingAndPlaying, startAtWhitePawnPartitionMatchingNr,
				endAtWhitePawnPartitionMatchingNr, startAtBlackPawnPartitionMatchingNr, endAtBlackPawnPartitionMatchingNr,
				maxSolutionPerCook, printCookStrategy, stopAfterXCooks, positionCacheSizeAdjustment);
	}

	/**
	 * Parses args[i] when the array is long enough, else returns the default; a non-numeric entry
	 * throws NumberFormatException.
	 */
	private static int intArg(String[] args, int i, int defaultVal) {
		if (args.length > i) {
			return Integer.valueOf(args[i]);
		}
		return defaultVal;
	}

	/**
	 * A present entry is true only when it equals "true" ignoring case; any other text gives
	 * false, not the default.
	 */
	private static boolean booleanArg(String[] args, int i, boolean defaultVal) {
		if (args.length > i) {
			return args[i].equalsIgnoreCase("true");
		}
		return defaultVal;
	}

	/**
	 * Lists each non-static field on a new line as two spaces, name, colon and value, for example
	 * "\n  analyzeStrategies: true". Fields are sorted by name because getDeclaredFields has no
	 * fixed order. Unlike toString, the listing has no heading.
	 */
	public final String describe() {

		StringBuilder parameterDescription = new StringBuilder();
		List<Field> allParams = CollectionUtility.arrayList(getClass().getDeclaredFields());
		allParams.sort(Comparator.comparing(Field::getName));
		for (Field f : allParams) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					f.setAccessible(true);
					parameterDescription.append("\n  ").append(f.getName()).append(": ").append(f.get(this));
				} catch (IllegalArgumentException | IllegalAccessException e) {
					// not possible
				}
			}
		}
		return parameterDescription.toString();

	}
	
	/**
	 * Same listing as describe but prefixed with "Parameters: "; static constants such as
	 * evictionTypeFull are filtered out first.
	 */
	@Override
	public String toString() {
		StringBuilder parameterDescription = new StringBuilder("Parameters: ");
		for (Field f : Arrays.stream(getClass().getDeclaredFields()).filter((Field s) -> {
			if (Modifier.isStatic(s.getModifiers())) {
				return false ;
			} else {
				return true ;
			}
		}).sorted(Comparator.comparing(Field::getName)).collect(Collectors.toList())) {
			f.setAccessible(true);
			try {
				parameterDescription.append("\n  ").append(f.getName()).append(": ").append(f.get(this));
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// not possible
			}
		}
		return parameterDescription.toString();

	}

}
