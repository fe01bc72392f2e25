/*
 * Holds up to 64 FeaturePoint footprints in an IndexedSet plus a forbidden-squares bitboard, and
 * derives per-square long masks in which bit i stands for the footprint at index i. Adding,
 * clearing or truncating footprints marks the masks stale, and each mask getter rebuilds them
 * through recompute, which delegates to FeaturePoint.computeBitsets, before returning the shared
 * arrays. At most one temporary footprint, marked by flag 128, may sit at the end of the set;
 * addTempFootprint pushes it and removeTempFootprint pops it. Equality and hashing use only the
 * footprints and the forbidden squares.
 */
package ch.alnono.chess.feature;

import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.moves.Symbol;

import java.util.List;

public final class FootprintSet {
   /**
    * Insertion order gives each footprint its bit position in the masks, so a footprint's index in
    * the set and its mask bit must stay in step.
    */
   private IndexedSet footprints;
   public final Bitboard forbiddenSquares;
   /**
    * The per-square arrays are indexed by square 0..63 and hold one bit per footprint; the getters
    * hand out these arrays themselves, so a later rebuild changes what a caller already holds.
    */
   private final long[] attackMasks = new long[64];
   private final long[] fileMasks = new long[64];
   private final long[] pinMasks = new long[64];
   private final long[][] kingZoneMasks = new long[2][5];
   private final long[] diagonalMasks = new long[64];
   private final long[] extraMasks = new long[2];
   private long mobilityMask;
   /**
    * False whenever the footprints have changed since the last recompute; every mask getter checks
    * it before returning.
    */
   private boolean cacheValid;
   private boolean hasTempFootprint;

   public FootprintSet() {
      this.footprints = new IndexedSet();
      this.forbiddenSquares = new Bitboard(0L);
   }

   /**
    * Copies the bitboard value and builds a new IndexedSet from the other's footprints, but copies
    * none of the masks; cacheValid starts false, so the copy rebuilds its masks on first read.
    */
   private FootprintSet(FootprintSet other) {
      this.forbiddenSquares = new Bitboard(0L);
      this.forbiddenSquares.bits = other.forbiddenSquares.bits;
      FootprintSet source = other;
      this.footprints = new IndexedSet(other.footprints);
      this.hasTempFootprint = other.hasTempFootprint;
   }

   public FootprintSet(List footprints) {
      this();

      for(int index = 0; index < footprints.size(); ++index) {
         this.addFootprint((FeaturePoint)footprints.get(index));
      }

   }

   public final FootprintSet copy() {
      return new FootprintSet(this);
   }

   public final IndexedSet getFootprints() {
      return this.footprints;
   }

   public final boolean addFootprint(FeaturePoint footprint) {
      // The cap of 64 keeps every footprint index a valid shift for a long mask; if the set
      // rejects the footprint, false is returned and the cache flag is left as it was.
      if (this.footprints.size() >= 64) {
         throw new IllegalStateException("Max fp reached");
      } else {
         if (this.footprints.add(footprint)) {
            this.cacheValid = false;
            return true;
         } else {
            return false;
         }
      }
   }

   public final FeaturePoint createFootprint(int side, int pieceIndex, int fromSquare, int toSquare, int flags, int lowBound, int highBound, long mask, int pieceType) {
      if (this.footprints.size() >= 64) {
         throw new IllegalStateException("Max fp reached");
      } else {
         FeaturePoint footprint = new FeaturePoint(side, pieceIndex, fromSquare, toSquare, flags, lowBound, highBound, mask, pieceType);
         this.addFootprint(footprint);
         return footprint;
      }
   }

   public final FeaturePoint createTempFootprint(int side, int pieceIndex, int fromSquare, int toSquare, int flags) {
      if (this.footprints.size() >= 64) {
         throw new IllegalStateException("Max fp reached");
      } else {
         // Flag bit 128 marks the footprint as temporary; getTempFootprint tests that bit on the
         // last element.
         FeaturePoint footprint = new FeaturePoint(side, pieceIndex, fromSquare, toSquare, flags | 128, 0L, Symbol.lengthsA[pieceIndex]);
         this.addTempFootprint(footprint);
         return footprint;
      }
   }

   public final void addTempFootprint(FeaturePoint footprint) {
      // Only one temporary footprint may exist at a time; a second call, or a call on a full set,
      // throws.
      if (this.footprints.size() < 64 && !this.hasTempFootprint) {
         if (this.addFootprint(footprint)) {
            // The new footprint is last, so its bit is size minus one: with three footprints
            // already present, the temporary one gets 1L << 3, value 8.
            int bitIndex = this.footprints.size() - 1;
            if ((footprint.flags & 1) != 0) {
               this.pinMasks[footprint.fromSquare] |= 1L << bitIndex;
            }

            int[] path;
            if ((path = SlidingPaths.pathSquares[footprint.fromSquare][footprint.toSquare]) != null && path.length > 0) {
               for(int step = 0; step < path.length; ++step) {
                  int square = path[step];
                  this.attackMasks[square] |= 1L << bitIndex;
               }
            }

            this.attackMasks[footprint.fromSquare] |= 1L << bitIndex;
            this.attackMasks[footprint.toSquare] |= 1L << bitIndex;
            this.fileMasks[footprint.fromSquare] |= 1L << bitIndex;
            this.diagonalMasks[footprint.toSquare] |= 1L << bitIndex;
            this.hasTempFootprint = true;
         }

      } else {
         throw new IllegalStateException(this.hasTempFootprint ? "Already added temp FP!" : "Max fp reached");
      }
   }

   public final void removeTempFootprint() {
      if (this.hasTempFootprint) {
         // The temporary footprint is always the last one, so its index is also its mask bit, and
         // each mask it was set in is cleared with that same bit.
         int bitIndex = this.footprints.size() - 1;
         FeaturePoint footprint = (FeaturePoint)this.footprints.remove(bitIndex);
         this.pinMasks[footprint.fromSquare] &= ~(1L << bitIndex);
         int[] path;
         if ((path = SlidingPaths.pathSquares[footprint.fromSquare][footprint.toSquare]) != null && path.length > 0) {
            for(int step = 0; step < path.length; ++step) {
               int square = path[step];
               this.attackMasks[square] &= ~(1L << bitIndex);
            }
         }

         this.attackMasks[footprint.fromSquare] &= ~(1L << bitIndex);
         this.attackMasks[footprint.toSquare] &= ~(1L << bitIndex);
         this.fileMasks[footprint.fromSquare] &= ~(1L << bitIndex);
         this.diagonalMasks[footprint.toSquare] &= ~(1L << bitIndex);
         this.hasTempFootprint = false;
      }

   }

   /**
    * Returns null on an empty set or when the last footprint lacks flag 128.
    */
   public final FeaturePoint getTempFootprint() {
      FeaturePoint last;
      return this.footprints.size() > 0 && ((last = (FeaturePoint)this.footprints.get(this.footprints.size() - 1)).flags & 128) != 0 ? last : null;
   }

   public final void clear() {
      this.footprints.clear();
      this.cacheValid = false;
      this.forbiddenSquares.bits = 0L;
      this.hasTempFootprint = false;
   }

   public final long[] getAttackMasks() {
      if (!this.cacheValid) {
         this.recompute();
      }

      return this.attackMasks;
   }

   public final long[] getFileMasks() {
      if (!this.cacheValid) {
         this.recompute();
      }

      return this.fileMasks;
   }

   public final long[] getDiagonalMasks() {
      if (!this.cacheValid) {
         this.recompute();
      }

      return this.diagonalMasks;
   }

   public final long[] getPinMasks() {
      if (!this.cacheValid) {
         this.recompute();
      }

      return this.pinMasks;
   }

   public final long[][] getKingZoneMasks() {
      if (!this.cacheValid) {
         this.recompute();
      }

      return this.kingZoneMasks;
   }

   public final long getMobilityMask() {
      if (!this.cacheValid) {
         this.recompute();
      }

      return this.mobilityMask;
   }

   public final long[] getExtraMasks() {
      if (!this.cacheValid) {
         this.recompute();
      }

      return this.extraMasks;
   }

   private void recompute() {
      // Sets the flag first, then zeroes the arrays that computeBitsets fills; kingZoneMasks is
      // not zeroed here, and only the four entries below are overwritten.
      this.cacheValid = true;

      for(int square = 0; square <= 63; ++square) {
         this.attackMasks[square] = 0L;
         this.fileMasks[square] = 0L;
         this.diagonalMasks[square] = 0L;
         this.pinMasks[square] = 0L;
      }

      this.extraMasks[0] = 0L;
      this.extraMasks[1] = 0L;
      // computeBitsets fills the zeroed arrays passed to it, and its return value becomes the
      // mobility mask.
      this.mobilityMask = FeaturePoint.computeBitsets(this.footprints, this.attackMasks, this.fileMasks, this.diagonalMasks, this.pinMasks, this.extraMasks);
      // Each king-zone entry is the union of the footprint bits in pinMasks at the listed squares.
      this.kingZoneMasks[0][4] = this.pinMasks[8] | this.pinMasks[16] | this.pinMasks[24];
      this.kingZoneMasks[1][4] = this.pinMasks[15] | this.pinMasks[23] | this.pinMasks[31];
      this.kingZoneMasks[0][2] = this.pinMasks[40] | this.pinMasks[48];
      this.kingZoneMasks[1][2] = this.pinMasks[47] | this.pinMasks[55];
   }

   public final void removeFootprint(int index) {
      // truncate takes an index and drops the footprint there and all later ones (the temp one
      // too); the masks are rebuilt on the next read.
      if (this.hasTempFootprint && index < this.footprints.size()) {
         // The temporary footprint is last, so any index below the size drops it, while truncating
         // at the size removes nothing and keeps the flag. With five footprints and the temporary
         // one at index 4, index 4 clears the flag and index 5 does not.
         this.hasTempFootprint = false;
      }

      this.footprints.truncate(index);
      this.cacheValid = false;
   }

   @Override
   public final String toString() {
      return "FPS: " + this.footprints + ", forbiddenSquares: " + this.forbiddenSquares;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         FootprintSet that = (FootprintSet)other;
         if (!this.forbiddenSquares.equals(that.forbiddenSquares)) {
            return false;
         } else {
            return this.footprints.equals(that.footprints);
         }
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      int hash;
      return hash = this.footprints.hashCode() * 31 + this.forbiddenSquares.hashCode();
   }
}
