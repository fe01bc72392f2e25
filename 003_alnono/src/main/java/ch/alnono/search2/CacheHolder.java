/*
 * Holds one Cache, created by Cache.create() when the holder is constructed.
 */
package ch.alnono.search2;

import ch.alnono.commons.indexed.cache.Cache;

public final class CacheHolder {

  public final Cache cache = Cache.create();

}
