/*
 * Describes a keyed store that records a score with a Bitboard and exposes its key and two bit
 * words; the default empty key is -1.
 */
package ch.alnono.cache.position;

public interface HashedPositionStore {

  boolean store(int score, Bitboard pos);

  void setKey(long key);

  long getKey();

  long getLowBits();

  long getHighBits();

  default long getEmptyKey() {
    return -1L;
  }
}
