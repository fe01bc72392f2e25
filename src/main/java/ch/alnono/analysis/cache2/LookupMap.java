package ch.alnono.analysis.cache2;

import java.util.HashMap;

/**
 * Results of the transposition table for one origin square, by key.
 */
final class LookupMap extends HashMap<CacheKey, Integer> {
}
