/*
 * Splits one player's assignment set into four filtered sets and resolves each set to an
 * AttackPosition. Cached positions from PieceCache are reused, and a new one is built and stored
 * on a miss. load refills analyses slots 1 to 4 on every call, while slots 5 and 6 are built once
 * in the constructor from empty sets. Slot 0 is never set.
 */
package ch.alnono.analysis.cache2;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.cache.MdrcState;
import ch.alnono.cache.MmrcState;
import java.util.ArrayList;
import java.util.List;

/**
 * Sorts a player's footprints into per-piece sets and looks up the matching
 * attack positions in the cache.
 */
public final class PieceAnalyzer {

  private final ChessStateSet position;

  private final Board context;

  private int color;

  /**
   * Slots 1 to 6 are indexed by code. The five aliases declared below are this same array, so a
   * write through any of them is seen by all.
   */
  public final AttackPosition[] analyses;

  /** Other names of analyses, as 002's searches read it. */
  public final AttackPosition[] boards, byType, cells, tables, calculators;

  private final ForbiddenPawnSet kingPieces;

  private final ForbiddenPawnSet queenPieces;

  private final ForbiddenPawnSet rookPieces;

  private final ForbiddenPawnSet bishopPieces;

  /**
   * Holds every assignment of the last load, in the order of moveSet.
   */
  public final List moves;

  private final PieceCache cache;

  private final MdrcState pool;

  private final MmrcState sorter;

  /**
   * pool and sorter are shared by every AttackPosition this analyzer builds.
   */
  public PieceAnalyzer(ChessStateSet analysisFrame, PieceCache cache, Board board) {
    position = analysisFrame;
    context = board;
    sorter = new MmrcState();
    pool = new MdrcState();
    color = analysisFrame.color;
    analyses = new AttackPosition[7];
    boards = byType = cells = tables = calculators = analyses;

    analyses[5] =
        new AttackPosition(
            analysisFrame.matrices[5],
            new ForbiddenPawnSet(),
            pool,
            sorter,
            board);
    analyses[6] =
        new AttackPosition(
            analysisFrame.matrices[6],
            new ForbiddenPawnSet(),
            pool,
            sorter,
            board);

    kingPieces = new ForbiddenPawnSet();
    queenPieces = new ForbiddenPawnSet();
    rookPieces = new ForbiddenPawnSet();
    bishopPieces = new ForbiddenPawnSet();

    moves = new ArrayList();

    this.cache = cache;
  }

  public final void apply(ForbiddenPawnSet moveSet) {
    load(moveSet);
  }

  /**
   * Each set starts empty and takes moveSet's forbidden squares, so the four sets differ only in
   * which assignments pass their filters.
   */
  public final void load(ForbiddenPawnSet moveSet) {
    kingPieces.clear();
    queenPieces.clear();
    rookPieces.clear();
    bishopPieces.clear();
    moves.clear();

    kingPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
    queenPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
    rookPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
    bishopPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;

    IndexedSet list = moveSet.getPawns();

    for (int n = 0; n < list.size(); n++) {
      Assignment item = (Assignment) list.get(n);
      moves.add(item);

      // An assignment of this analyzer's color is filtered by ownType; an assignment of any other
      // color is filtered by opponentType.
      boolean pieceIsValidAttacker = item.piece == color;
      // ownType is 0 when flag 8 is set and flag 0x100 is clear, otherwise it is sideIndex.
      int ownType =
          (item.flags & 8) != 0 && (item.flags & 0x100) == 0
              ? 0
              : item.sideIndex;
      // Piece type of the opponent, packed into bits 24..26 of the flags
      int opponentType = (item.flags & 0x7000000) >> 24;

      // The king set takes every assignment except an own one of ownType 1 without flag 0x40, and
      // an other-color one of opponentType 1. For example, flags 0x1000000 on another color give
      // opponentType 1, so that assignment is left out.
      if ((!pieceIsValidAttacker || ownType != 1
           || (item.flags & 0x40) != 0)
          && (pieceIsValidAttacker || opponentType != 1)) {
        kingPieces.addPawn(item);
      }

      // Assignments carrying flag 0x40 can only enter the king set.
      if ((item.flags & 0x40) == 0) {
        if ((!pieceIsValidAttacker || ownType != 2)
            && (pieceIsValidAttacker || opponentType != 2)) {
          queenPieces.addPawn(item);
        }
        int attackBase = item.getKind();
        // The rook and bishop sets also need flag 1 or a kind from their own list: 4, 0 or 1 for
        // the rook set, and 4, 3 or 2 for the bishop set.
        if ((!pieceIsValidAttacker || ownType != 3)
            && ((item.flags & 1) != 0
                || attackBase == 4
                || attackBase == 0
                || attackBase == 1)
            && (pieceIsValidAttacker || opponentType != 3)) {
          rookPieces.addPawn(item);
        }

        if ((!pieceIsValidAttacker || ownType != 4)
            && ((item.flags & 1) != 0
                || attackBase == 4
                || attackBase == 3
                || attackBase == 2)
            && (pieceIsValidAttacker || opponentType != 4)) {
          bishopPieces.addPawn(item);
        }
      }
    }

    // Each set is looked up by content under its code. On a miss, the new AttackPosition is given
    // kingPieces.copy() rather than the working set, which the next load clears, and is stored in
    // the cache.
    AttackPosition analyzer = cache.find(kingPieces, 1);

    if (analyzer == null) {
      analyzer =
          new AttackPosition(
              position.matrices[1],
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
              position.matrices[2],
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
              position.matrices[3],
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
              position.matrices[4],
              bishopPieces.copy(),
              pool,
              sorter,
              context);
      cache.store(analyzer);
    }

    analyses[4] = analyzer;
  }
}
