/*
 * For each piece type in PieceTypes.all and each pair of squares, lists every third square that
 * the type attacks from the first square and from which it attacks the second, read from
 * AttackTable.attacks[0]. Each unordered pair, including a square with itself, is computed once
 * and the same array is stored under both orders. Pairs with no such square get IntArrays.EMPTY.
 */
package ch.alnono.commons.bitboards;

import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;

public final class PathIntersections {

  public static final int[][][][] intersections = new int[7][64][64][];

  static {
    final IntStack stack = new IntStack(64);
    for (final int pieceType : PieceTypes.all) {
      for (int from = 0; from <= 63; ++from) {
        for (int to = from; to <= 63; ++to) {
          for (int move = 0; move <= 63; ++move) {
            if (move != from && move != to &&
                AttackTable.attacks[0][pieceType][from][move] &&
                AttackTable.attacks[0][pieceType][move][to]) {
              stack.push(move);
            }
          }
          if (stack.size() > 0) {
            final int[] current = stack.toArray();
            PathIntersections.intersections[pieceType][from][to] = current;
            PathIntersections.intersections[pieceType][to][from] = current;
            stack.clear();
            continue;
          }
          PathIntersections.intersections[pieceType][from][to] = IntArrays.EMPTY;
          PathIntersections.intersections[pieceType][to][from] = IntArrays.EMPTY;
        }
      }
    }
  }

}
