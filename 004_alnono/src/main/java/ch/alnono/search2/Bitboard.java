/*
 * Holds one public Evaluator, created by Evaluator.createDefault when the object is constructed.
 */
package ch.alnono.search2;

import ch.alnono.commons.collections.bitset.Evaluator;

public final class Bitboard {

  public Evaluator evaluator = Evaluator.createDefault();
}
