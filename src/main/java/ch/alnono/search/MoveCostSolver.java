/*
 * Compares the summed lastMove of two consecutive linked states with a level count found by
 * flooding a precomputed move graph one level at a time. checkConflict picks the analysis for the
 * piece and side, seeds the shared MinMoveContext at the start square and calls propagate.
 * propagate returns the first level at which the target square is reached, or 62 when the frontier
 * dies out. When that level exceeds the summed cost, a mark is queued in the frame's change
 * record. The single workspace is reset on each call, so one solver serves one call at a time.
 */
package ch.alnono.search;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.pss.state.PssState;
import ch.alnono.pss.state.Cell;
import ch.alnono.b.a.b.search.Frame;

public final class MoveCostSolver {

  private final PieceAnalyzer[] graphs;
  private final MinMoveContext workspace;
  private final Frame frame;

  public MoveCostSolver(PieceAnalyzer[] graphs, Frame frame) {
    this.graphs = graphs;
    this.frame = frame;
    this.workspace = new MinMoveContext();
  }

  /**
   * Returns true, after recording setMarkSingle on the rover's history with the level, when the
   * level exceeds the cost; for example lastMove values 2 and 1 against level 5 give true, while
   * level 3 gives false.
   */
  public final boolean checkConflict(int piece, int side, Link rover, Cell path) {
    boolean outflanking = path.getEnd() < 0;
    Link tail = rover.getNext();
    int idx = Symbol.lengthsA[piece];
    AttackPosition graph = graphs[side].analyses[idx];
    PssState old = (PssState) rover.value;
    // With flag bit 0 clear, the check runs only if two successors exist and the successor's
    // square has a nonzero attack mask; otherwise there is no conflict.
    if ((old.history.flags & 1) == 0) {
      if (tail != null && tail.getNext() != null) {
        if (graph.board.getAttackMasks()[((PssState) tail.value).sequence] == 0L) {
          return false;
        }
      } else {
        return false;
      }
    }
    int target = ((PssState) tail.getNext().value).sequence;
    int from = ((PssState) rover.value).sequence;
    int to = ((PssState) tail.value).sequence;
    // Strict mode needs a negative cell end and exactly three links counted from the rover.
    outflanking = outflanking && tail.getNext().getNext() == null;
    int cost = ((PssState) rover.value).history.lastMove + ((PssState) tail.value).history.lastMove;
    // The middle square becomes the root row and the third square the target column that propagate
    // must reach.
    workspace.reset(to, target, graph.board, graph, outflanking);
    // Level 1 reads the snapshots directly, so the start square's masks are seeded there rather
    // than in the work arrays.
    workspace.snapshotD[from] = graph.board.getFileMasks()[from];
    workspace.snapshotE[from] = graph.board.getDiagonalMasks()[from];
    workspace.snapshotF[from] = graph.board.getFlagMasks()[from];
    // Pieces 30 and 24 add extended mask slot 4 of the graph's piece kind, and pieces 31 and 25
    // add slot 2.
    if (piece == 30 || piece == 24) {
      workspace.snapshotF[from] |= graph.board.getExtendedMasks()[graph.piece.kind][4];
    } else if (piece == 31 || piece == 25) {
      workspace.snapshotF[from] |= graph.board.getExtendedMasks()[graph.piece.kind][2];
    }
    long sq = 1L << from;
    int result = propagate(sq, 1, graph);
    // A found route yields at least 2, because both exits in propagate need a level above 1.
    boolean switchback = (cost < result);
    if (switchback) {
      frame.current.nextChangeRecord().setMarkSingle(old.history, result);
      cost = result;
    }
    return switchback;
  }

  /**
   * Breadth-first expansion in which bit is the frontier and level is its distance from the start.
   * Each reached square carries three masks, and a move is taken only if none of its line masks
   * meet its source's snapshot masks. When several sources reach a square on one level, its masks
   * are intersected. The next frontier is every square whose masks were set or narrowed.
   */
  private int propagate(long bit, int level, AttackPosition data) {
    long addition;
    while (true) {
      // From level 2 on, the snapshots take the previous level's output, so reads stay stable
      // while this level writes the work arrays.
      if (level > 1) {
        workspace.saveSnapshot();
      }
      long changed = 0L;
      long mv = 0L;
      addition = 0L;
      int blockedMask;
      long rookLines, bishopLines, pieceLines;
      long rookCross, bishopCross, pieceCross;
      long knightAccess, flagPoints;
      for (int ptr = 0; ptr <= 63; ptr++) {
        if ((bit & (1L << ptr)) != 0) {
          SquarePair[] us = workspace.state.moveTable[ptr];
          blockedMask = workspace.state.blockedBits[ptr];
          for (SquarePair move : us) {
            // Moves whose side bit is clear in the source's blocked bits are skipped, as are
            // targets already marked complete.
            if ((blockedMask & (1 << move.side)) == 0) continue;
            if ((workspace.completeMask & (1L << move.to)) != 0) continue;
            // A lineA value of -1 means the move's lines are not computed yet; computeAttacks
            // fills them on first use.
            if (data.lineA[move.kind] == -1) {
              data.computeAttacks(move);
            }
            rookLines = data.lineA[move.kind];
            rookCross = workspace.snapshotE[ptr] & rookLines;
            if (rookCross != 0) continue;
            bishopLines = data.lineB[move.kind];
            bishopCross = workspace.snapshotD[ptr] & bishopLines;
            if (bishopCross != 0) continue;
            pieceLines = data.lineD[move.kind];
            pieceCross = workspace.snapshotF[ptr] & pieceLines;
            if (pieceCross != 0) continue;
            // A move from the root row reaching the target on a later level ends the search at
            // this level, but in strict mode only if the target's low mask avoids both lineB and
            // the source's E snapshot.
            if ((move.from == workspace.rootRow) && (level > 1)) {
              if (move.to == workspace.rootCol) {
                if (!workspace.strictMode
                    ||
                    ((workspace.lowMasks[move.to] & (bishopLines | workspace.snapshotE[ptr]))
                        == 0)) {
                  return level;
                }
              }
              mv |= 1L << move.to;
            }
            // The same exit applies to moves leaving any square already in visitedMask.
            if ((level > 1) && (move.to == workspace.rootCol)
                && ((workspace.visitedMask & (1L << move.from)) != 0)) {
              if (!workspace.strictMode
                  ||
                  ((workspace.lowMasks[move.to] & (bishopLines | workspace.snapshotE[ptr]))
                      == 0)) {
                return level;
              }
            }
            if ((workspace.visitedMask & (1L << move.from)) != 0) {
              mv |= 1L << move.to;
            }
            // New masks keep the move's own lines plus the source masks filtered by the target's
            // low mask, while F adds lineC to the source's F.
            rookCross = workspace.lowMasks[move.to] & (workspace.snapshotD[ptr]);
            bishopCross = workspace.lowMasks[move.to] & (workspace.snapshotE[ptr]);
            pieceCross = workspace.snapshotF[ptr] | (data.lineC[move.kind]);
            // For a target never changed before, the first predecessor on this level assigns and
            // later ones intersect.
            if ((workspace.changedMask & (1L << move.to)) == 0) {
              if ((addition & (1L << move.to)) == 0) {
                workspace.workD[move.to] = rookLines | rookCross;
                workspace.workE[move.to] = bishopLines | bishopCross;
                workspace.workF[move.to] = pieceCross;
                addition |= 1L << move.to;
              } else {
                workspace.workD[move.to] &= rookLines | rookCross;
                workspace.workE[move.to] &= bishopLines | bishopCross;
                workspace.workF[move.to] &= pieceCross;
              }
              changed |= 1L << move.to;
              // A target is complete when all three masks fall inside its high or extra masks and
              // it is in mv or visited; after that no move enters it again.
              knightAccess = workspace.workD[move.to] & (~workspace.highMasks[move.to]);
              if (knightAccess == 0) {
                knightAccess = workspace.workE[move.to] & (~workspace.extraMasks[move.to]);
                if (knightAccess == 0) {
                  knightAccess = workspace.workF[move.to] & (~workspace.highMasks[move.to]);
                  if (knightAccess == 0) {
                    flagPoints = (mv | workspace.visitedMask) & (1L << move.to);
                    if (flagPoints != 0) {
                      workspace.completeMask |= 1L << move.to;
                    }
                  }
                }
              }
            } else {
              // A target changed on an earlier level is intersected with its snapshot and requeued
              // only if a mask shrank or it newly joined mv.
              if ((addition & (1L << move.to)) == 0) {
                workspace.workD[move.to] = workspace.snapshotD[move.to] & (rookLines | rookCross);
                workspace.workE[move.to] = workspace.snapshotE[move.to] & (bishopLines | bishopCross);
                workspace.workF[move.to] = workspace.snapshotF[move.to] & pieceCross;
                addition |= (1L << move.to);
              } else {
                workspace.workD[move.to] &= workspace.snapshotD[move.to] & (rookLines | rookCross);
                workspace.workE[move.to] &= workspace.snapshotE[move.to] & (bishopLines | bishopCross);
                workspace.workF[move.to] &= workspace.snapshotF[move.to] & pieceCross;
              }
              if ((workspace.snapshotD[move.to] != workspace.workD[move.to])
                  ||
                  (workspace.snapshotE[move.to] != workspace.workE[move.to])
                  || (workspace.snapshotF[move.to] != workspace.workF[move.to])
                  || (((mv & (1L << move.to)) != 0)
                  && ((workspace.visitedMask & (1L << move.to)) == 0))) {
                changed |= 1L << move.to;
                knightAccess = workspace.workD[move.to] & (~workspace.highMasks[move.to]);
                if (knightAccess == 0) {
                  knightAccess = workspace.workE[move.to] & (~workspace.extraMasks[move.to]);
                  if (knightAccess == 0) {
                    knightAccess = workspace.workF[move.to] & (~workspace.highMasks[move.to]);
                    if (knightAccess == 0) {
                      flagPoints = (mv | workspace.visitedMask) & (1L << move.to);
                      if (flagPoints != 0) {
                        workspace.completeMask |= 1L << move.to;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // An empty frontier means the target was never reached, and 62 is returned as the no-route
      // value.
      if (changed == 0) {
        return 62;
      }
      // Commit this level's changed and mv squares, then expand from the changed squares at the
      // next level.
      workspace.changedMask |= changed;
      workspace.visitedMask |= mv;
      level++;
      bit = changed;
    }
  }
}
