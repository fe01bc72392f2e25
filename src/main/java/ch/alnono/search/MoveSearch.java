/*
 * Tests each side and each length, 4 then 2, for a pattern in the config mask and the root cell's
 * path, and charges an extra cost to that side when it matches. findBestMove picks a target square
 * from a path of one to three states. It then combines baseCost, alternateCost, countSlots and
 * isEligible into a cost, which applyCost, requestSwitchback or an inline branch record in the
 * frame's change list. Results are 0 for no charge, -1 when the side's counts cannot cover the
 * cost, and -2 when a change was recorded. Side 0 is tried fully before side 1, and the first
 * nonzero result is returned.
 */
package ch.alnono.search;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.trellis.Position;

public final class MoveSearch {

  /**
   * These lengths also index the second table dimension, which is why the tables below have five
   * slots.
   */
  private static final int[] levels = new int[]{4, 2};

  /**
   * A side and length pair is considered only when every firstTable bit is set in the config mask
   * and the path's last square has its secondTable bit.
   */
  private static final long[][] firstTable = new long[2][5];
  private static final long[][] secondTable = new long[2][5];

  static {
    firstTable[0][4] = 8623620610L;
    firstTable[0][2] = 144680345642467328L;
    firstTable[1][4] = 275955859520L;
    firstTable[1][2] = 4629771060558954496L;
  }

  static {
    secondTable[0][4] = 4311810305L;
    secondTable[0][2] = 72340172821233664L;
    secondTable[1][4] = 551911719040L;
    secondTable[1][2] = -9187201952591642624L;
  }

  /**
   * Indexed by side, length and square; entries not set below stay zero, and with zero bits
   * hasSetBit is false for every list.
   */
  private static final long[][][] bitTable = new long[2][5][64];

  static {
    bitTable[0][4][0] = 0L;
    bitTable[0][4][8] = 1L;
    bitTable[0][4][16] = 257L;
    bitTable[0][4][24] = 65793L;
    bitTable[0][4][32] = 16843009L;
    bitTable[0][4][40] = 4311810305L;
    bitTable[0][4][48] = 1103823438081L;
    bitTable[0][4][56] = 282578800148737L;
    bitTable[0][2][56] = 0L;
    bitTable[0][2][48] = 72057594037927936L;
    bitTable[0][2][40] = 72339069014638592L;
    bitTable[0][2][32] = 72340168526266368L;
    bitTable[0][2][24] = 72340172821233664L;
    bitTable[0][2][16] = 72340172838010880L;
    bitTable[0][2][8] = 72340172838076416L;
    bitTable[0][2][0] = 72340172838076672L;
    bitTable[1][4][7] = 0L;
    bitTable[1][4][15] = 128L;
    bitTable[1][4][23] = 32896L;
    bitTable[1][4][31] = 8421504L;
    bitTable[1][4][39] = 2155905152L;
    bitTable[1][4][47] = 551911719040L;
    bitTable[1][4][55] = 141289400074368L;
    bitTable[1][4][63] = 36170086419038336L;
    bitTable[1][2][63] = 0L;
    bitTable[1][2][55] = Long.MIN_VALUE;
    bitTable[1][2][47] = -9187343239835811840L;
    bitTable[1][2][39] = -9187202502347456512L;
    bitTable[1][2][31] = -9187201952591642624L;
    bitTable[1][2][23] = -9187201950444158976L;
    bitTable[1][2][15] = -9187201950435770368L;
    bitTable[1][2][7] = -9187201950435737600L;
  }

  /**
   * Squares whose mask bits countSlots walks in order for each side and length.
   */
  private static final int[][][] shiftTable = new int[2][5][];

  static {
    shiftTable[0][4] = new int[]{41, 49};
    shiftTable[0][2] = new int[]{25, 17, 9};
    shiftTable[1][4] = new int[]{46, 54};
    shiftTable[1][2] = new int[]{30, 22, 14};
  }

  /**
   * maskA and maskB must be fully present in the config for the middle-square choices and
   * evaluateChoice's one-point charge; hasSevenBits counts maskC.
   */
  private static long[] maskA = new long[]{2207646876162L, 70644700037184L};
  private static long[] maskB = new long[]{144680345676021760L, 4629771061632696320L};
  private static long[] maskC = new long[]{144680345676153346L, 4629771061636907072L};

  private final Position state;
  private final Frame context;

  public MoveSearch(Position state, Frame context) {
    this.state = state;
    this.context = context;
  }

  public final int findBestMove() {
    for (int side = (0); side <= (1); side++) {
      for (int it = 0; it < levels.length; it++) {
        int length = levels[it];
        if ((firstTable[side][length] & state.config.mask) != firstTable[side][length]) continue;
        Cell path = state.state.root.getCell(side, 0);
        Line table = state.squares[side][0];
        int node = ((PssState) path.getLast().value).sequence;
        if ((secondTable[side][length] & (1L << node)) == 0) continue;
        int result;
        // For a single-state path the cost is 2*(countSlots+1), plus 2 when isEligible holds,
        // unless both cost probes return 0; for example 1 slot gives 4, or 6 when eligible.
        if ((path.getFirst() == path.getLast())) {
          int startSq = ((PssState) path.getFirst().value).sequence;
          long bits = bitTable[side][length][startSq];
          int focased = baseCost(side, length, 1, bits);
          int regional = alternateCost(side, length, 1, bits);
          if (focased == 0 && regional == 0) {
            result = 0;
          } else {
            int multiplyBy100 = ((countSlots(side, length, startSq) + 1) << 1);
            multiplyBy100 += (isEligible(side, focased) ? 2 : 0);
            result = requestSwitchback(side, multiplyBy100);
          }
        } else {
          int stepA = Symbol.stepB[table.getLow()];
          PssHistory sector = ((PssState) path.getFirst().value).history;
          // A path is skipped if its first history has any flag bit of 0x27 set or if its second
          // square is not owned by this side.
          if ((sector.flags & 0x27) != 0) continue;
          if (Squares.owners[((PssState) path.getFirst().getNext().value).sequence] != Layout.sides[side]) continue;
          if ((path.getFirst().getNext() == path.getLast())) {
            if (stepA != 1) {
              int endSq = ((PssState) path.getLast().value).sequence;
              long bits = bitTable[side][length][endSq];
              int multBy10 = baseCost(side, length, stepA, bits);
              int multBy9 = alternateCost(side, length, stepA, bits);
              // Addition binds tighter than the shift, so this tests the bit one forward offset
              // away from endSq.
              if ((multBy10 == 0 && multBy9 == 0)
                  || (state.config.mask & (1L << endSq + Layout.forwardOffsets[side]))
                  == 0) {
                result = 0;
              } else {
                int multBy100 = ((countSlots(side, length, endSq) + 1) << 1);
                multBy100 += isEligible(side, multBy10) ? 2 : 0;
                result = requestSwitchback(side, multBy100);
              }
            } else {
              PssState root = (PssState) path.getFirst().value;
              int rootSq = root.sequence;
              long bits = bitTable[side][length][rootSq];
              int endSq = ((PssState) path.getLast().value).sequence;
              boolean checkedBy1 = root.sequence == endSq;
              result = evaluateChoice(side, length, 1, bits, root.sequence, endSq, root.history, checkedBy1);
            }
          } else if ((path.getFirst().getNext().getNext() == path.getLast())
              && ((((PssState) path.getFirst().getNext().value).history.flags & 0x27) == 0)) {
            if (stepA != 1) {
              PssState mid = (PssState) path.getFirst().getNext().value;
              int midSq = mid.sequence;
              int endSq = ((PssState) path.getLast().value).sequence;
              int targetSq;
              // When the length equals the step, the larger square is used for length 4 and the
              // smaller for length 2; otherwise the middle square is used only if maskB (length 2)
              // or maskA (length 4) is fully set.
              if (length == stepA) {
                if (length == 4) {
                  targetSq = Math.max(midSq, endSq);
                } else {
                  targetSq = Math.min(midSq, endSq);
                }
              } else if ((length == (2)) && ((state.config.mask & maskB[side]) == maskB[side])) {
                targetSq = midSq;
              } else if ((length == (4)) && ((state.config.mask & maskA[side]) == maskA[side])) {
                targetSq = midSq;
              } else {
                continue;
              }
              long bits = bitTable[side][length][targetSq];
              result = evaluateChoice(side, length, stepA, bits, targetSq, endSq, mid.history, midSq == endSq);
            } else {
              PssState root = (PssState) path.getFirst().getNext().value;
              if (Squares.owners[root.sequence] != Layout.sides[side]) continue;
              int rootSq = ((PssState) path.getFirst().value).sequence;
              int endSq = ((PssState) path.getLast().value).sequence;
              int targetSq;
              // The nested comparisons give the maximum of the three squares for length 4 and the
              // minimum for length 2; for example 10, 18 and 12 give 18 for length 4.
              if (length == 4) {
                if (rootSq > root.sequence) {
                  targetSq = Math.max(rootSq, endSq);
                } else {
                  targetSq = Math.max(root.sequence, endSq);
                }
              } else {
                if (rootSq < root.sequence) {
                  targetSq = Math.min(rootSq, endSq);
                } else {
                  targetSq = Math.min(root.sequence, endSq);
                }
              }
              // If that extreme is the middle square and it equals the first or last square, the
              // target moves by 8 away from the others, so 18 becomes 26 for length 4.
              boolean checkedBy1 = root.sequence == targetSq && (rootSq == root.sequence || endSq == root.sequence);
              if (checkedBy1) {
                targetSq += length == 4 ? 8 : -8;
              }
              long bits = bitTable[side][length][targetSq];
              int multBy10 = baseCost(side, length, stepA, bits);
              int multBy9 = alternateCost(side, length, stepA, bits);
              if (multBy10 == 0 && multBy9 == 0) continue;
              if ((state.config.mask & (1L << targetSq + Layout.forwardOffsets[side])) == 0) continue;
              int multBy100 = ((countSlots(side, length, targetSq) + 1) << 1);
              multBy100 += isEligible(side, multBy10) ? 2 : 0;
              // Unlike evaluateChoice, this branch marks the first history with the cost plus both
              // lastMove values and records a move on the middle history.
              if (state.counts[side] < multBy100) {
                return -1;
              }
              PssHistory first = ((PssState) path.getFirst().value).history;
              PssHistory last = ((PssState) path.getFirst().getNext().value).history;
              context.current.nextChangeRecord().setMarkDouble(first, multBy100 + first.lastMove + last.lastMove);
              context.current.nextChangeRecord().setMove(last, side, 0);
              return -2;
            }
          } else {
            continue;
          }
        }
        if (result != 0) {
          return result;
        }
      }
    }
    return 0;
  }

  /**
   * Needs baseCost 3 or 4 and exactly seven maskC bits; a baseCost of 4 also needs hasExtraBits.
   */
  private boolean isEligible(int side, int multBy10) {
    return multBy10 >= 2 && hasSevenBits(side) && (multBy10 == 3 || hasExtraBits(side));
  }

  private boolean hasSevenBits(int side) {
    return ((Long.bitCount(state.config.mask & maskC[side]) == 7));
  }

  /**
   * True unless both bits of the side's fixed pair are set.
   */
  private boolean hasExtraBits(int side) {
    if (side == 0) {
      return ((state.config.mask & 0x200000000000002L) != 0x200000000000002L);
    } else {
      return ((state.config.mask & 0x4000000000000040L) != 0x4000000000000040L);
    }
  }

  /**
   * With the forward bit set, the charge is 2*(countSlots+1), plus 2 if eligible, minus 2 if
   * checkedBy1, so no slots, no eligibility and a check give 0 and nothing is charged. With the
   * forward bit clear, a charge of 1 is possible only for an unchecked choice with alternateCost 1
   * and a step that differs from both 1 and the length.
   */
  private int evaluateChoice(int side, int length, int stepA, long bits, int targetSq, int endSq, PssHistory sector, boolean checkedBy1) {
    int multBy10 = baseCost(side, length, stepA, bits);
    int multBy9 = alternateCost(side, length, stepA, bits);
    if (multBy10 == 0 && multBy9 == 0) return 0;
    if ((state.config.mask & (1L << targetSq + Layout.forwardOffsets[side])) != 0) {
      int multBy100 = ((countSlots(side, length, targetSq) + 1) << 1);
      multBy100 += isEligible(side, multBy10) ? 2 : 0;
      multBy100 -= checkedBy1 ? 2 : 0;
      if (multBy100 > 0) {
        return applyCost(side, sector, multBy100);
      }
    } else if (!checkedBy1 && (multBy9 == 1) && (stepA != 1) && (stepA != length)) {
      if ((stepA == 4) && (Squares.files[endSq] > 2) && ((state.config.mask & maskB[side]) == maskB[side])) {
        return applyCost(side, sector, 1);
      }
      if ((stepA == (2)) && (Squares.files[endSq] < 6) && ((state.config.mask & maskA[side]) == maskA[side])) {
        return applyCost(side, sector, 1);
      }
    }
    return 0;
  }

  /**
   * Returns 3 as soon as any of the opponent's lists 0 to 3 touches bits, then 1 for the own lists
   * that depend on length and step. It then scans lists 8 to 15, where an opponent list whose low
   * symbol has lengthsB 2 or 3 gives 4 and a matching own list gives 1; at each index the opponent
   * is checked first.
   */
  private int baseCost(int side, int length, int target, long bits) {
    int id = BoardConstants.opponent[side];
    if (hasSetBit(state.squares[id][2], bits)
        || hasSetBit(state.squares[id][3], bits)
        || hasSetBit(state.squares[id][1], bits)
        || hasSetBit(state.squares[id][0], bits)) {
      return 3;
    }
    if (length == 4) {
      if (target == 4 && hasSetBit(state.squares[id][2], bits)) {
        return 1;
      }
      if (target != 2 && (hasSetBit(state.squares[id][3], bits))) {
        return 1;
      }
    } else {
      if (target == 2 && (hasSetBit(state.squares[id][3], bits))) {
        return 1;
      }
      if (target != 4 && hasSetBit(state.squares[side][2], bits)) {
        return 1;
      }
      if (hasSetBit(state.squares[side][1], bits)) {
        return 1;
      }
    }
    for (int i = 8; (i <= 15); i++) {
      int m = Symbol.lengthsB[state.squares[id][i].getLow()];
      if ((m == 3 || m == 2) && (hasSetBit(state.squares[id][i], bits))) {
        return 4;
      }
      m = Symbol.lengthsB[state.squares[side][i].getLow()];
      if ((m == 3 || m == 2) && (hasSetBit(state.squares[side][i], bits))) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Looks for own lists with an element outside bits: for length 4, list 2 gives 1 unless the step
   * is 4, then list 1 gives 2; for length 2, list 3 gives 1 unless the step is 2.
   */
  private int alternateCost(int side, int length, int i, long bits) {
    if (length == 4) {
      if (i != (4) && (hasUnsetBit(state.squares[side][2], bits))) {
        return 1;
      }
      if ((hasUnsetBit(state.squares[side][1], bits))) {
        return 2;
      }
      return 0;
    }
    if (i != (2) && (hasUnsetBit(state.squares[side][3], bits))) {
      return 1;
    }
    return 0;
  }

  /**
   * True if any element's gIndex bit is clear in targetBits; an empty list gives false.
   */
  private static boolean hasUnsetBit(Line info, long targetBits) {
    Link ptr = info.head();
    while (ptr != null) {
      if ((targetBits & (1L << (((Spp) ptr.value).gIndex))) == 0) {
        return true;
      }
      ptr = ptr.getNext();
    }
    return false;
  }

  /**
   * True if any element's gIndex bit is set in targetBits; an empty list gives false.
   */
  private static boolean hasSetBit(Line info, long targetBits) {
    Link ptr = info.head();
    while (ptr != null) {
      if ((targetBits & (1L << (((Spp) ptr.value).gIndex))) != 0) {
        return true;
      }
      ptr = ptr.getNext();
    }
    return false;
  }

  /**
   * Starts from the file's distance past 4 on the side matching the length, then adds one for each
   * consecutive set bit along shiftTable. For example length 4 and file 2 start at 2 and reach 4
   * when both listed bits are set. Other files start uncounted.
   */
  private int countSlots(int side, int length, int square) {
    int pivot = Squares.files[square];
    int[] checkPieces = shiftTable[side][length];
    int offset = 0;
    boolean steady = false;
    if (pivot == 4) {
      steady = true;
      offset = 0;
    } else if (length == 4) {
      if (pivot < 4) {
        steady = true;
        offset = 4 - pivot;
      } else {
        steady = false;
        offset = 0;
      }
    } else {
      if (pivot > 4) {
        steady = true;
        offset = pivot - 4;
      } else {
        steady = false;
        offset = 0;
      }
    }
    for (int j = 0; (j < checkPieces.length); j++) {
      int i = checkPieces[j];
      if (steady) {
        if ((state.config.mask & (1L << i)) == 0) {
          break;
        }
        offset++;
      } else {
        // counting starts once a square of the pivot's rank is passed
        steady = Squares.files[i] == pivot;
      }
    }
    return offset;
  }

  /**
   * Records removal of cost from the side on the given history and returns -2, or returns -1
   * without recording when the counts fall short.
   */
  private int applyCost(int side, PssHistory sector, int cost) {
    if (state.counts[side] < cost) {
      return -1;
    }
    context.current.nextChangeRecord().setRemove(sector, side, cost);
    return -2;
  }

  /**
   * Uses the same counts check but opens a new change for the side instead of a removal tied to a
   * history.
   */
  private int requestSwitchback(int side, int cost) {
    if (state.counts[side] < cost) {
      return -1;
    }
    context.current.newChange().set(side, 0, false, cost);
    return -2;
  }
}
