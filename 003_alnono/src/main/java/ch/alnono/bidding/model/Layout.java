/*
 * Holds a layout keyed by id, bidType and symbols, with an array of passes, an analysis frame and
 * eight int flags. Subclasses fill passes, either through the second constructor or after the
 * first one leaves it null. Equality and hashing use only id, symbols, passes and bidType; shape
 * and flags take no part in either.
 */
package ch.alnono.bidding.model;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.search.core.pass.variant.PassVariant;

import java.io.Serializable;
import java.util.Arrays;

public abstract class Layout implements Serializable {
  public final int id;
  public final int bidType;
  public final int[] symbols;
  public Pass[] passes;
  public final AnalysisFrame shape;
  public int[] flags;

  /**
   * Leaves passes null, so the subclass must assign it before anything reads it.
   */
  public Layout(int rank, int api, int[] occupied, AnalysisFrame analysis) {
    id = rank;
    bidType = api;
    symbols = occupied;
    shape = analysis;
    // Both constructors allocate flags of the same size.
    flags = new int[8];
  }

  /**
   * The given array is stored as passes itself, not copied.
   */
  public Layout(int rank, int api, int[] occupied, PassVariant[] freePassSquares, AnalysisFrame analysis) {
    id = rank;
    bidType = api;
    symbols = occupied;
    passes = freePassSquares;
    shape = analysis;
    flags = new int[8];
  }

  /**
   * Returns whether any entry was positive and resets only those entries to zero; zero and
   * negative entries stay. Example: {0, 3, -1, ...} returns true and leaves {0, 0, -1, ...}.
   */
  public final boolean consumeFlags() {
    boolean any = false;
    for(int i = 0; i < flags.length; ++i) {
      if (flags[i] > 0) {
        any = true;
        flags[i] = 0;
      }
    }
    return any;
  }

  /**
   * Mixes the same four fields that sameFields compares, so equal layouts hash alike.
   */
  @Override
  public int hashCode() {
    int result = 31 + id;
    result = 31 * result + Arrays.hashCode(symbols);
    result = 31 * result + Arrays.hashCode(passes);
    return 31 * result + bidType;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (this.getClass() != obj.getClass()) {
      return false;
    } else {
      return sameFields(obj);
    }
  }

  /**
   * Casts without checking, so obj must already be a Layout.
   */
  protected final boolean sameFields(Object obj) {
    Layout other = (Layout)obj;
    if (id != other.id) {
      return false;
    } else if (!Arrays.equals(symbols, other.symbols)) {
      return false;
    } else if (!Arrays.equals(passes, other.passes)) {
      return false;
    } else {
      return bidType == other.bidType;
    }
  }
}
