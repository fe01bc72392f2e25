package ch.alnono.commons.board;

public interface Geometry {

  /**
   * Maps '1'..'8' to 0..7 and anything else to null, so callers must check before unboxing.
   */
  static Integer parseRank(char rank) {
    final int index;
    if ((index = rank - '1') >= 0 && index <= 7) {
      return index;
    }
    return null;
  }

  int[] offset70 = {7, 0};
  int[] offset07 = {0, 7};
  int[] offset16 = {1, 6};
  int[] offset25 = {2, 5};
  int[] offset52 = {5, 2};
  int[] offset34 = {3, 4};
  int[] offset1m1 = {1, -1};

}
