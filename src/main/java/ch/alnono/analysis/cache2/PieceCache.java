package ch.alnono.analysis.cache2;

import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The PieceCache class for a player's pieces.
 */
public final class PieceCache {

  private final int color;

  private final int capacity;

  private final Map kingMap;

  private final Map queenMap;

  private final Map rookMap;

  private final Map bishopMap;

  private final Map[] maps;

  private int size;

  /**
   * Slot 0 of maps stays null, so find and store accept only types 1 to 4. capacity is a limit on
   * the total across all four maps, not per map.
   */
  public PieceCache(int playerColor, int capacity) {
    color = playerColor;
    this.capacity = capacity;
    kingMap = new HashMap();
    queenMap = new HashMap();
    rookMap = new HashMap();
    bishopMap = new HashMap();
    maps = (Map[]) Array.newInstance(Map.class, 5);
    maps[1] = kingMap;
    maps[2] = queenMap;
    maps[3] = rookMap;
    maps[4] = bishopMap;
  }

  public final AttackPosition find(ForbiddenPawnSet pieces, int type) {
    Map map = maps[type];

    return (AttackPosition) map.get(pieces);
  }

  public final void store(AttackPosition analyzer) {
    // The map is chosen by analyzer.piece.level and keyed by analyzer.board, so both must match the
    // type and set that find will be given.
    Map map = maps[analyzer.piece.level];

    if (size < capacity) {
      map.put(analyzer.board, analyzer);
      size++;
    } else if (map.size() > 0) {
      Iterator it;

      // Once full, replace one existing entry of the same piece map
      for (it = map.keySet().iterator(); it.hasNext(); ) {
        // Evicts whatever key the HashMap iterator yields first, not the oldest or least used
        // entry.
        it.next();
        it.remove();
        break;
      }

      map.put(analyzer.board, analyzer);
    }
  }

  @Override
  public final String toString() {
    return "StrategyAnalysisPiecesCache"
           +
           "{"
           +
           "color="
           +
           color
           +
           ", kingMap="
           +
           kingMap.size()
           +
           ", queenMap="
           +
           queenMap.size()
           +
           ", rookMap="
           +
           rookMap.size()
           +
           ", bishopMap="
           +
           bishopMap.size()
           +
           "}";
  }
}
