package ch.alnono.pathing;

import ch.alnono.trellis.Position;
import ch.alnono.baseline.collision.segment.DetourSolutionSet;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollisionSolutions;
import ch.alnono.baseline.collision.segment.BaselineSegmentCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollision;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.b.a.b.search2.ConflictMasks;

/**
 * Main class for collision resolution.
 *
 */
public final class CollisionResolver {

  private final PatternFinder detector;
  private final CollisionSolver solver;
  private final ResultApplier applier;

  /**
   * @param board
   *    The current state of the board
   * @param state
   *    The frame stack that records the changes to the board
   * @param calc
   *    Helper passed on to the pattern finder
   */
  public CollisionResolver(Position board, FrameStack state, ConflictMasks calc) {
    detector = new PatternFinder(board, calc);
    solver = new CollisionSolver(board);
    applier = new ResultApplier(board, state);
  }

  /**
   * @return
   *    True if a pattern was found and handled, false when
   *    none was found
   */
  public final boolean resolve() {
    final CollisionSolver solver = this.solver;
    final ResultApplier applier = this.applier;

    // Candidates are populated once per call, before any finder runs; every find below reads that
    // same snapshot.
    detector.populateCandidates();

    // Threats are handled first
    final BaselineSwitchbackCollision signal;
    // The order of the checks is a priority: only the first match is handled, so at most one kind
    // of change is applied per call.
    if ((signal = detector.findNextThreat()) != null) {
      final BaselineSwitchbackCollisionSolutions change = solver.evaluateSegment(signal);
      applier.applyOutcome(change);
      return true;
    }

    // Then collisions between two segments
    final BaselineSegmentCollision collision;
    if ((collision = detector.findPattern()) != null) {
      final DetourSolutionSet changes = solver.evaluateCollision(collision);
      applier.applyBundle(changes);
      return true;
    }

    final int cand;
    // Here -1 means no square, while the finder after it uses 0 as its empty value; the sentinels
    // differ per finder.
    if ((cand = detector.findMateSquare()) != -1) {
      applier.applyAt(cand);
      return true;
    }

    final int move;
    // Zero means nothing was found, and applyRightEdge reads move - 1 as a slot index, so a hit is
    // expected to be at least 1.
    if ((move = detector.findLateMate()) != 0) {
      applier.applyRightEdge(move);
      return true;
    }

    final int capture;
    if ((capture = detector.findFirstCaptureSquare()) != -1) {
      applier.applyPair(capture);
      return true;
    }

    return false;
  }
}
