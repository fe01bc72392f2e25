package ch.alnono.pathing;

import ch.alnono.commons.Layers;
import ch.alnono.movegen.PathMask;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Position;
import ch.alnono.baseline.collision.segment.SegmentDetour;
import ch.alnono.baseline.collision.segment.DetourSolutionSet;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollisionSolutions;
import ch.alnono.baseline.collision.segment.BaselineSegmentCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollision;
import ch.alnono.pss.state.PssState;

import org.eclipse.scout.rt.platform.util.Assertions;

public final class CollisionSolver {
  // Fields
  private final Position board;

  // Constants
  private static int[] bitTable = new int[64];
  static {
    bitTable[0x10] = 0;
    bitTable[0x17] = 0;
    bitTable[0x18] = 2;
    bitTable[0x1F] = 2;
    bitTable[0x30] = 0;
    bitTable[0x37] = 0;
    bitTable[0x28] = 3;
    bitTable[0x2F] = 3;
  }

  /**
   * @param board
   *    The board the handler should operate on
   */
  public CollisionSolver(Position board) {
    this.board = board;
  }

  /**
   * Produces the changes needed to handle the given threat.
   */
  public final BaselineSwitchbackCollisionSolutions evaluateSegment(BaselineSwitchbackCollision signal) {
    final BaselineSwitchbackCollisionSolutions result = new BaselineSwitchbackCollisionSolutions();
    final PathSegmentInfo info = signal.segment;
    final int hIndex = ((Spp) info.cursor.value).layer;
    final int file = Encoding.kindOf[info.origin.low()];
    final AttackPosition partition = board.generators[hIndex].boards[file];

    Spp first = null, last = null;
    first = info.findLeadingMeasure();
    last = info.findTrailingMeasure();

    // Only when the threatened square is none of the segment's end points
    if (first.gIndex != signal.manTypeIndex && last.gIndex != signal.manTypeIndex) {
      final PathMask m = measureCosts(first);
      m.setBit(signal.manTypeIndex);
      final boolean side = (info.flags & 0x10) != 0;
      // This reads the same 0x10 bit as side, so side and corner always hold the same value.
      final boolean corner = (info.flags & 0x10) != 0;
      final int potential = partition.evaluate(
        first.gIndex, last.gIndex, m.bits, side, corner, m.mask, first.chain.history.lastMove
        );
      // The bound is relative to the chain's history start, for example 12 - 9 = 3.
      final int bound   = potential - first.chain.history.lastMove;
      // The bound is at least 1 even when the potential is not above the start.
      final int filter  = Math.max(1, this.clampBound(info, bound));
      final int nLines  = board.counts[hIndex];
      // Check if we need to set a boundary for the segment
      if (nLines >= filter) {
        result.segmentDetour = new SegmentDetour(hIndex, first.chain, filter);
      }
    }

    // Squares flagged for the bit table use its fixed values
    final int move = signal.immobile ? bitTable[signal.manTypeIndex] : RuleSet.instance.bit[signal.manTypeIndex];

    result.switchbackColor = signal.colorIndex;
    // Each of these is -1 when its layer has fewer than two lines; ResultApplier skips any
    // negative value.
    if (board.counts[signal.colorIndex] >= 2) {
      result.switchbackManType = move;
    } else {
      result.switchbackManType = -1;
    }
    if (signal.switchbackAtStart && board.counts[Layers.mirror[signal.colorIndex]] >= 2) {
      // The secondary value is looked up with the primary value as the slot column, so it relies
      // on move being a valid index even when primary was set to -1.
      int xCenter = board.slots[signal.colorIndex][move].high();
      result.segmentColor = xCenter;
    } else {
      result.segmentColor = -1;
    }

    return result;
  }

  /**
   * Produces the changes to be applied to the board for a collision.
   * 
   * @param mask
   *    The prepared and validated information about
   *    the collision
   * @return
   *    A list of changes to be applied to the board
   */
  public final DetourSolutionSet evaluateCollision(BaselineSegmentCollision mask) {
    // Each case number is a single bit, so mask.color must hold exactly one known bit; any
    // combination falls to default and throws.
    switch (mask.color) {
      case 8:
        Assertions.assertTrue(
          (mask.second.isBounded() && mask.second.isDoubleBounded()) && (((Spp) mask.second.cursor.value).sppCount == 1)
        );
        return resolvePair(mask.first, mask.second, true);
      case 16:
      case 32:
        return resolvePair(mask.first, mask.second, false);
      case 2048:
      case 4096:
        return resolvePair(mask.first, mask.second, false);
      case 1024:
        final PathSegmentInfo south;
        final PathSegmentInfo north;
        // Type 1024 puts the double-bounded element first, which matters because only el1 can be
        // evaluated straight.
        if (mask.first.isBounded() && mask.first.isDoubleBounded()) {
          south = mask.first; north = mask.second;
        } else {
          south = mask.second; north = mask.first;
        }
        return resolvePair(south, north, false);
      case 8192:
        return resolvePair(mask.first, mask.second, false);
      case 16384:
        return resolvePair(mask.first, mask.second, false);
      case 262144:
        return resolvePair(mask.first, mask.second, true);
      case 524288:
        return resolvePair(mask.first, mask.second, true);
      default:
        throw new IllegalStateException("Unknown collision type: " + mask.color);
    }
  }

  /**
   * Evaluates both elements of a collision against each other.
   * 
   * @param el1
   *    The first pattern sub-element
   * @param el2
   *    The second pattern sub-element
   * @param bounded
   *    If true, el1 is evaluated by the straight generator when el2
   *    is double bounded
   * @return
   *    A list of changes required to resolve the collision
   */
  private DetourSolutionSet resolvePair(
      final PathSegmentInfo el1,
      final PathSegmentInfo el2,
      boolean bounded) {
    final DetourSolutionSet changes = new DetourSolutionSet();
    // Only the first direction may use the straight evaluation; the reverse direction always uses
    // the fallback.
    final int applyCount1 = evaluateDirection(el1, el2, changes, bounded);
    final int applyCount2 = evaluateDirection(el2, el1, changes, false);

    // Each element's secondary marks depend on whether the other direction returned exactly 1.
    markSecondary(el1, el2, applyCount2 == 1, changes);
    markSecondary(el2, el1, applyCount1 == 1, changes);

    // A pair change is added only when one side added nothing (-1) and the other side did not
    // settle at a count of 1.
    if ((applyCount1 == -1 && applyCount2 != 1) || (applyCount2 == -1 && applyCount1 != 1)) {
      int layer1 = el1.getLayer();
      int layer2 = el2.getLayer();
      if (board.counts[layer1] > 0 && board.counts[layer2] > 0) {
        // Using one layer for both sides needs at least two lines on that layer.
        if (layer1 != layer2 || board.counts[layer2] >= 2) {
          PssState segment1 = el1.findLeadingMeasure().chain;
          PssState segment2 = el2.findLeadingMeasure().chain;
          changes.setDetourPair(layer1, segment1, layer2, segment2);
        }
      }
    }
    return changes;
  }

  private int evaluateDirection(
      final PathSegmentInfo el1,
      final PathSegmentInfo el2,
      final DetourSolutionSet changes,
      boolean bounded) {
    if (bounded && el2.isBounded() && el2.isDoubleBounded()) {
      return evaluateStraight(el1, el2, changes);
    } else {
      return evaluateFallback(el1, el2, changes);
    }
  }

  /**
   * Evaluates el1 against a double bounded segment.
   * 
   * @param el1
   *    The element to evaluate
   * @param el2
   *    The double bounded element
   * @param changes
   *    The arrays to store the changes in
   * @return
   *    The resulting count, or -1 if nothing was added
   */
  private int evaluateStraight(
      PathSegmentInfo el1,
      PathSegmentInfo el2,
      DetourSolutionSet changes) {
    Assertions.assertTrue(el2.isBounded() && el2.isDoubleBounded());
    int file = Encoding.kindOf[el1.origin.low()];
    final Spp first = el1.findLeadingMeasure();
    final Spp last  = el1.findTrailingMeasure();
    int value = clampBoundPair(el2, el1,
        this.measureSpread(board.generators[el1.getLayer()].boards[file], first, last, el2));

    // Zero or a negative spread adds no chain and reports -1, the same as too few lines.
    if (value > 0 && board.counts[el1.getLayer()] >= value) {
      changes.addDetour(el1.getLayer(), first.chain, value);
      return value;
    } else {
      return -1;
    }
  }

  private int measureSpread(AttackPosition candidate, Spp first, Spp last, final PathSegmentInfo el) {
    final PathMask m0 = measureCosts(first);
    final int dirFile  = Encoding.kindOf[el.origin.low()];
    // An fIndex of 8 or more is replaced by the base index of the direction's kind.
    final int file = ((Spp) el.cursor.value).fIndex >= 8 ? Encoding.baseIndex[dirFile] : ((Spp) el.cursor.value).fIndex;
    final int bit  = candidate.search(first.gIndex, last.gIndex, false, false,
        el.getLayer(), file, el.getStartPos(), el.getEndPos(), false, m0.bits, m0.mask);
    // The result is relative to the chain's history start, like the bound in evaluateSegment.
    return (bit - first.chain.history.lastMove);
  }

  private int evaluateFallback(
      PathSegmentInfo el1,
      PathSegmentInfo el2,
      DetourSolutionSet changes) {
    int file = Encoding.kindOf[el1.origin.low()];
    int apply;
    // Kind 3 gives a count from 1 to 3, growing with each passed condition. A count of 3 needs
    // mode 1 and both squares next to the ends occupied on the side's direction.
    if (file == 3) {
      apply = 1;
      if (!el2.isLeaning() || el2.isBounded()) {
        if (!el2.isSideFlagged() || el2.isDoubleBounded()) {
          apply = 2;
          if (el1.mode == 1) {
            final long pawns = board.pieces.occupied;
            // Side 0 looks one square up in index, any other side one square down; squares at
            // index 0 or 63 would shift outside the board.
            int side = BoardTables.side[el1.getStartPos()] == 0 ? 1 : -1; 
            int n1 = el1.getStartPos() + side;
            int n2 = el1.getEndPos() + side;
            if ((pawns & (1L << n1)) != 0 && (pawns & (1L << n2)) != 0) {
              apply = 3;
            }
          }
        }
      }
    } else if (file == 2 && el1.mode == 1) {
      if (!el2.isLeaning() || el2.isBounded()) {
        if (!el2.isSideFlagged() || el2.isDoubleBounded()) {
          apply = this.countPhases(el1);
        } else {
          apply = 1;
        }
      } else {
        apply = 1;
      }
    } else if (file == 1) {
      if (el1.mode == 1) {
        apply = this.countParity(el1);
      } else {
        apply = 1;
      }
    } else {
      apply = 1;
    }

    // The count is clamped by the segment's own bound before it is checked against the layer's
    // line count.
    int bound = this.clampBound(el1, apply);

    final int level  = el1.getLayer();

    if (board.counts[level] >= bound) {
      changes.addDetour(level, el1.findLeadingMeasure().chain, bound);
      return bound;
    }

    return -1;
  }

  /**
   * Adds the changes for the mirrored layer of el1.
   */
  private void markSecondary(
      final PathSegmentInfo el1,
      final PathSegmentInfo el2,
      boolean bounded,
      DetourSolutionSet changes) {
    int side  = Layers.mirror[el1.getLayer()];
    int level = el2.getLayer();

    final int sQty = board.counts[side];
    // The mirrored layer needs at least two lines before anything is marked.
    if (sQty >= 2) {
      final int f1 = el1.getStartPos(); 
      final int t1 = el1.getEndPos();
      final int f2 = el2.getStartPos();
      final int t2 = el2.getEndPos();
      if (el1.isAligned() && el1.isLeaning()) {
        if (el2.mode == 1 && (isMinimal(f1, f2, t2)
            || isMaximal(f1, f2, t2))) {
          if (!bounded) {
            // A shared layer needs a third line, since the switchback already takes two;
            // otherwise level must have lines.
            if (side == level ? sQty >= 3 : board.counts[level] > 0) {
              changes.addStartSwitchbackWithDetour(side, ((Spp) el1.cursor.value).hIndex,
                                level, el2.findLeadingMeasure().chain);
            }
          }
        } else {
          changes.addStartSwitchback(side, ((Spp) el1.cursor.value).hIndex);
        }
      }
      if (el1.isAnchored() && el1.isSideFlagged()) {
        if (el2.mode == 1 && (isMinimal(t1, f2, t2)
            || isMaximal(t1, f2, t2))) {
          if (!bounded) {
            if (side == level ? sQty >= 3 : board.counts[level] > 0) {
              changes.addEndSwitchbackWithDetour(side, el1.origin.high(),
                                level, el2.findLeadingMeasure().chain);
            }
          }
        } else {
          changes.addEndSwitchback(side, el1.origin.high());
        }
      }
      // Placement needs el1 to start where el2 ends, and at least four lines in total across the
      // two layers.
      if (f1 == t2 && el1.isAligned() && el2.isAnchored()) {
        final int mirrorLayer = Layers.mirror[level];
        if (board.counts[mirrorLayer] + board.counts[side] >= 4) {
          changes.setSwitchbackSolution(
            mirrorLayer, el2.origin.high(), false,
            side, ((Spp) el1.cursor.value).hIndex, true
          );
        }
      }
    }
  }

  // True if value is not above either bound
  private static boolean isMinimal(int value, int min, int max) {
    // With value 3 and bounds 5 and 7 this is true; with 6 it is false.
    if (value <= min && value <= max) return true;
    return false;
  }

  // True if value is not below either bound
  private static boolean isMaximal(int value, int min, int max) {
    if (value >= min && value >= max) return true;
    return false;
  }

  private int countPhases(PathSegmentInfo el) {
    final int from = el.getStartPos();
    final int to   = el.getEndPos();
    final int min, max;
    if (to > from) {
      min = from; max = to;
    } else {
      min = to; max = from;
    }
    int side = BoardTables.side[from] == 0 ? 1 : -1; 
    
    // File delta between the squares
    int delta = BoardTables.file[max] - BoardTables.file[min];
    
    // Check the occupancy of both neighbor field pairs
    int n1 = min + side, n2 = n1 + 8;
    int n3 = max + side, n4 = n3 - 8;
    if ((board.pieces.occupied & ((1L << n1) | (1L << n4))) == 0) {
      return 1;
    }
    if ((board.pieces.occupied & ((1L << n2) | (1L << n3))) == 0) {
      return 1;
    }
    
    // With an even delta one more pair has to be occupied
    if (delta % 2 == 1) {
      return 2;
    }
    if ((board.pieces.occupied & ((1L << n2) | (1L << n4))) == 0) {
      return 1;
    }
    
    return 2;
  }

  private int countParity(PathSegmentInfo el1) {
    final int hFrom = el1.getStartPos();
    final int hTo   = el1.getEndPos();
    int delta = BoardTables.file[hFrom] - BoardTables.file[hTo];
    // Only ends one file apart can give 2; both neighbor squares must be occupied.
    if (Math.abs(delta) != 1) return 1;
    int side = BoardTables.side[hFrom] == 0 ? 1 : -1; 
    final int n1 = hFrom + side;
    final int n2 = hTo   + side;
    final long required = (1L << n1) | (1L << n2);
    if ((board.pieces.occupied & required) == required) {
      return 2;
    } else {
      return 1;
    }
  }

  // Limits the value by the segment's bound if that bound is below 2
  private static int clampBound(final PathSegmentInfo el, int minBound) {
    // Only bounds of 0 or 1 clamp. With bound 1 and a value of 5 the result is 2; with a bound of
    // 2 or more the value passes through.
    if (el.bound < 2 && el.bound + 1 < minBound) {
      return el.bound + 1;
    }
    return minBound;
  }

  // Limits the value by the bounds of both segments
  private static int clampBoundPair(
      final PathSegmentInfo el1,
      final PathSegmentInfo el2,
      int minBound) {
    int result = minBound;
    if (el1.bound < 2 && el1.bound + 1 < result) {
      result = el1.bound + 1;
    }
    if (el2.bound < 2 && el2.bound + 1 < result) {
      result = el2.bound + 1;
    }
    return result;
  }

  private static PathMask measureCosts(Spp el1) {
    long mask = 0;
    long others = 0;
    // With no chain both masks stay 0.
    if (el1.chain != null) {
      mask |= el1.chain.history.lowBits();
      others |= el1.chain.history.highBits();
    }
    return new PathMask(mask, others);
  }
}
