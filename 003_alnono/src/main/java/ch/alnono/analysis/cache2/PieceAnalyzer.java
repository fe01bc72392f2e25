package ch.alnono.analysis.cache2;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.chess.feature.FootprintSet;
import ch.alnono.analysis.cache.AnalysisFrame;
import java.util.ArrayList;
import java.util.List;

/**
 * Sorts a player's footprints into per-piece sets and looks up the matching
 * attack positions in the cache.
 */
public final class PieceAnalyzer {

  private final AnalysisFrame position;

  private final Board context;

  private int color;

  public final AttackPosition[] analyses;

  private final FootprintSet kingPieces;

  private final FootprintSet queenPieces;

  private final FootprintSet rookPieces;

  private final FootprintSet bishopPieces;

  public final List moves;

  private final PieceCache cache;

  private final MoveDataContext pool;

  private final MoveMaskContext sorter;

  public PieceAnalyzer(AnalysisFrame analysisFrame, PieceCache cache, Board board) {
    position = analysisFrame;
    context = board;
    sorter = new MoveMaskContext();
    pool = new MoveDataContext();
    color = analysisFrame.color;
    // Slots 5 and 6 are built once here with empty sets and are never replaced by load; load fills
    // only slots 1 to 4, and slot 0 stays null.
    analyses = new AttackPosition[7];

    analyses[5] =
        new AttackPosition(
            analysisFrame.analyzers[5],
            new FootprintSet(),
            pool,
            sorter,
            board);
    analyses[6] =
        new AttackPosition(
            analysisFrame.analyzers[6],
            new FootprintSet(),
            pool,
            sorter,
            board);

    kingPieces = new FootprintSet();
    queenPieces = new FootprintSet();
    rookPieces = new FootprintSet();
    bishopPieces = new FootprintSet();

    moves = new ArrayList();

    this.cache = cache;
  }

  /**
   * Rebuilds the four per-piece footprint sets from moveSet and points analyses[1..4] at cached or
   * newly built attack positions. It must run before analyses[1..4] are read, since until then
   * those slots are null.
   */
  public final void load(FootprintSet moveSet) {
    kingPieces.clear();
    queenPieces.clear();
    rookPieces.clear();
    bishopPieces.clear();
    moves.clear();

    // Each set takes the forbidden squares of moveSet, so a cache lookup by set also matches on
    // these bits, not only on the footprints.
    kingPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
    queenPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
    rookPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
    bishopPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;

    IndexedSet list = moveSet.getFootprints();

    for (int n = 0; n < list.size(); n++) {
      FeaturePoint item = (FeaturePoint) list.get(n);
      moves.add(item);

      boolean pieceIsValidAttacker = item.piece == color;
      // A footprint with flag 8 set and flag 0x100 clear counts as type 0 for the own-side tests,
      // so it never matches types 1 to 4 and is not excluded by them.
      int ownType =
          (item.flags & 8) != 0 && (item.flags & 0x100) == 0
              ? 0
              : item.sideIndex;
      // Piece type of the opponent, packed into bits 24..26 of the flags
      int opponentType = (item.flags & 0x7000000) >> 24;

      // The king set keeps a footprint unless it is an own-side type 1 without flag 0x40, or an
      // opponent footprint whose packed type is 1. With flag 0x40 set, only the king set can
      // receive the footprint.
      if ((!pieceIsValidAttacker || ownType != 1
           || (item.flags & 0x40) != 0)
          && (pieceIsValidAttacker || opponentType != 1)) {
        kingPieces.addFootprint(item);
      }

      if ((item.flags & 0x40) == 0) {
        if ((!pieceIsValidAttacker || ownType != 2)
            && (pieceIsValidAttacker || opponentType != 2)) {
          queenPieces.addFootprint(item);
        }
        int attackBase = item.getKind();
        // The rook set also needs flag 1 or a kind of 4, 0 or 1, while the bishop set below needs
        // flag 1 or a kind of 4, 3 or 2. Kind 4 and flag 1 reach both.
        if ((!pieceIsValidAttacker || ownType != 3)
            && ((item.flags & 1) != 0
                || attackBase == 4
                || attackBase == 0
                || attackBase == 1)
            && (pieceIsValidAttacker || opponentType != 3)) {
          rookPieces.addFootprint(item);
        }

        if ((!pieceIsValidAttacker || ownType != 4)
            && ((item.flags & 1) != 0
                || attackBase == 4
                || attackBase == 3
                || attackBase == 2)
            && (pieceIsValidAttacker || opponentType != 4)) {
          bishopPieces.addFootprint(item);
        }
      }
    }

    // The lookup key is the live set, but a new entry stores a copy. The next load clears the live
    // sets, so storing them directly would corrupt the cached entries.
    AttackPosition analyzer = cache.find(kingPieces, 1);

    if (analyzer == null) {
      analyzer =
          new AttackPosition(
              position.analyzers[1],
              kingPieces.copy(),
              pool,
              sorter,
              context);
      cache.store(analyzer);
    }

    analyses[1] = analyzer;

    analyzer = cache.find(queenPieces, 2);

    if (analyzer == null) {
      analyzer =
          new AttackPosition(
              position.analyzers[2],
              queenPieces.copy(),
              pool,
              sorter,
              context);
      cache.store(analyzer);
    }

    analyses[2] = analyzer;

    analyzer = cache.find(rookPieces, 3);

    if (analyzer == null) {
      analyzer =
          new AttackPosition(
              position.analyzers[3],
              rookPieces.copy(),
              pool,
              sorter,
              context);
      cache.store(analyzer);
    }

    analyses[3] = analyzer;

    analyzer = cache.find(bishopPieces, 4);

    if (analyzer == null) {
      analyzer =
          new AttackPosition(
              position.analyzers[4],
              bishopPieces.copy(),
              pool,
              sorter,
              context);
      cache.store(analyzer);
    }

    analyses[4] = analyzer;
  }
}
