/*
 * Applies the current frame's requests to the shared Position and descends into a fresh frame if
 * everything stays feasible, then undoes the same changes. A caller fills the frame reachable
 * through frameHolder.frame, then calls search, which at depth > 0 applies that frame. The nested
 * step runs the callback or searchContext.search(). Budget, kingInaccessibleSquares and the
 * landmark chains of the Position are shared by all levels; each frame's backup records what must
 * be restored. resetDepth sets depth 0, where nothing is applied or undone.
 */
package ch.alnono.b.a.b.analysis;

import ch.alnono.commons.collections.Link;
import ch.alnono.commons.tables.Squares;
import ch.alnono.search.Position;
import ch.alnono.search.SearchEngine;
import ch.alnono.search.SwitchbackRequest;
import ch.alnono.engine.landmark.model.chain.LandmarkChain;
import ch.alnono.engine.landmark.model.chain.PathSquare;
import ch.alnono.engine.landmark.model.chain.SquareState;
import ch.alnono.rules.core.distance.DistanceTable;

public final class AnalysisSearch {

  // Immutable.
  public final SearchEngine searchContext;
  /**
   * Frames indexed by depth and reused across branches; search applies frames[depth] and opens
   * frames[depth + 1] for the nested step.
   */
  private final AnalysisFrame[] frames;

  // Per strategy/context.
  private final Position strategy;

  // Per branch state.
  private int depth;

  // Points to the current frame.
  public final FrameHolder frameHolder;

  public AnalysisSearch(SearchEngine engine, Position position) {
    this.searchContext = engine;
    this.strategy = position;
    this.frameHolder = new FrameHolder();

    this.frames = new AnalysisFrame[50];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = new AnalysisFrame();
    }
  }

  public final void resetDepth() {
    this.depth = 0;
  }

  /**
   * Every request is applied even after one turns infeasible, since result is only and-ed, never
   * used to stop early. That is what lets the undo block revert all of them whenever depth > 0,
   * whether or not the nested step ran.
   */
  public final void search(Runnable callback) {
    boolean result = true;
    if (this.depth > 0) {
      // With 50 frames, depth 49 is the last usable index, so descending further is reported as a
      // loop in the plan.
      if (this.depth >= 49) {
        throw new RuntimeException("Loop found for strategy: " + this.strategy.landmarkPlan);
      }

      AnalysisFrame parentFrame = frames[this.depth];
      // Zeroing is required because activeCounts is accumulated with += below and added back to
      // the budget on undo; values left from an earlier use of this pooled frame would skew the
      // budget.
      parentFrame.backup.kingSquares[0] = 0L;
      parentFrame.backup.kingSquares[1] = 0L;
      parentFrame.backup.activeCounts[0] = 0;
      parentFrame.backup.activeCounts[1] = 0;

      // Apply switchbacks.
      if (parentFrame.switchbackRequest1.kind >= 0) {
        result &= applySwitchback(parentFrame.switchbackRequest1);
        if (parentFrame.switchbackRequest2.kind >= 0) {
          result &= applySwitchback(parentFrame.switchbackRequest2);
        }
      }

      // Apply paths.
      for (int i = 0; i <= parentFrame.requestCount; i++) {
        LandmarkRequest req = parentFrame.getLandmarkRequest(i);

        // Update paths.
        EdgeState pi = parentFrame.backup.edgeStates[i];
        // Pooled edge states are cleared so undo sees only this application's links and mode.
        pi.paths.clear();
        pi.resultState.reset();
        pi.mode = 0;
        pi.delta = 0;
        pi.startValue = 0;

        boolean allFree = true;
        boolean tmpResult = true;
        {
          LandmarkChain landmarkChain = strategy.landmarkPlan.chain(req.color, req.kind);
          // Kept so undo passes the same delta to remove for each inserted link.
          pi.delta = landmarkChain.delta();

          // Find starting point.
          Link root = landmarkChain.first();
          // Finds the chain link whose value is the offset path square itself (identity
          // comparison).
          while (root.value != req.offsetPss) {
            root = root.next();
          }
          // A chain of 8 or more links whose offset square is its first link uses table 6;
          // otherwise the table for the chain's kind.
          DistanceTable squareInfo = strategy.model.distanceSets[req.color].tables[landmarkChain.length() >= 8 &&
            root.previous() == null ? 6 : Squares.tableIndex[landmarkChain.kind()]];

          // Perform walking.
          Link orig = root;
          Link next = orig.next();

          // Mode 1, offset square flagged 0x20: the square before it and the offset square are
          // saved and re-costed, and one new square is inserted after the offset. Example: steps 2
          // (previous to offset), 1 (offset to new), 3 (new to next) and saved offset 1 give sum
          // 2+1+3-1 = 5 charged to the budget.
          if ((req.offsetPss.state.flags & 0x20) != 0) {
            pi.mode = 1;
            PathSquare pSq = (PathSquare) orig.previous().value;
            SquareState originalBorderState = pSq.state;
            pi.startValue = originalBorderState.offset;
            originalBorderState.copyTo(pi.squareState);
            originalBorderState.reset();
            originalBorderState.total = squareInfo.steps[pSq.square][req.offsetPss.square];
            SquareState pathState = req.offsetPss.state;
            pathState.copyTo(pi.resultState);
            pathState.reset();
            int toSquare = req.squares.get(0);
            pathState.total = squareInfo.steps[req.offsetPss.square][toSquare];

            // Modes 1 and 2 insert only the first requested square.
            Link path = landmarkChain.insert(orig, toSquare, -1);
            pi.paths.add(path);
            SquareState borderState = ((PathSquare) path.value).state;
            borderState.reset();
            borderState.total = squareInfo.steps[toSquare][((PathSquare) next.value).square];

            int sum = 0;
            sum += originalBorderState.total;
            sum += pathState.total;
            sum += borderState.total;
            sum -= pi.startValue;
            allFree = true;

            strategy.budget[req.color] -= sum;
            parentFrame.backup.activeCounts[req.color] += sum;
          } else {
            // Mode 2, next square flagged 0x20: the offset square and the next square are saved,
            // and one square is inserted between them.
            if (next != null && ((((PathSquare) next.value).state.flags & 0x20) != 0)) {
              pi.mode = 2;
              SquareState pathState = req.offsetPss.state;
              pi.startValue = pathState.offset;
              pathState.copyTo(pi.resultState);
              pathState.reset();
              int toSquare = req.squares.get(0);
              pathState.total = squareInfo.steps[req.offsetPss.square][toSquare];

              Link path = landmarkChain.insert(orig, toSquare, -1);
              pi.paths.add(path);
              SquareState borderState = ((PathSquare) path.value).state;
              borderState.reset();
              borderState.total = squareInfo.steps[toSquare][((PathSquare) next.value).square];

              SquareState nextBorderState = ((PathSquare) next.value).state;
              // The next square falls back to its base cost, for example total 7 with replacedCost
              // 2 and addedCost 1 becomes 4.
              int oldValue = nextBorderState.total - (nextBorderState.replacedCost + nextBorderState.addedCost);
              nextBorderState.copyTo(pi.squareState);
              nextBorderState.reset();
              nextBorderState.total = oldValue;

              int sum = 0;
              sum += pathState.total;
              sum += borderState.total;
              sum += nextBorderState.total;
              sum -= pi.startValue;
              allFree = true;

              strategy.budget[req.color] -= sum;
              parentFrame.backup.activeCounts[req.color] += sum;
            } else {
              pi.mode = 0;

              boolean hasNext;
              // A fixed chain still gets its squares inserted, but allFree false makes this
              // request infeasible.
              allFree = !landmarkChain.isFixed();
              hasNext = next != null;

              // Take off the old value.
              int sum = 0;
              int sq = ((PathSquare) root.value).square;
              SquareState borderState = req.offsetPss.state;
              // Mode 0 charges only the difference: the offset square's old total comes off before
              // the new segment costs are added.
              sum -= borderState.total;

              borderState.copyTo(pi.resultState);
              borderState.reset();

              // Start.
              int toSquare = req.squares.get(0);
              borderState.total = squareInfo.steps[sq][toSquare];

              // With no following link the path goes offset, new square, then back to the offset
              // square in a zero-cost link. Example: old total 2 and steps of 3 each way give sum
              // -2 + 3 + 3 = 4.
              if (!hasNext) {
                Link path = landmarkChain.insert(orig, toSquare, -1);
                pi.paths.add(path);
                SquareState origBorderState = ((PathSquare) path.value).state;
                origBorderState.reset();
                origBorderState.total = squareInfo.steps[toSquare][((PathSquare) root.value).square];
                sum += origBorderState.total;

                orig = path;
                Link tmp = landmarkChain.insert(orig, ((PathSquare) root.value).square, -1);
                ((PathSquare) tmp.value).state.reset();
                pi.paths.add(tmp);
              } else {
                // Requested squares are chained in order and the last one links to the existing
                // next square. Example: squares x, y cost steps[x][y] + steps[y][next], plus
                // steps[offset][x] on the offset square.
                orig = root;
                int num = req.squares.size();
                for (int j = 0; j < num; j++) {
                  toSquare = req.squares.get(j);
                  Link path = landmarkChain.insert(orig, toSquare, -1);
                  pi.paths.add(path);
                  SquareState rootBorderState = ((PathSquare) path.value).state;
                  rootBorderState.reset();
                  if (j < num - 1) {
                    rootBorderState.total = squareInfo.steps[toSquare][req.squares.get(j + 1)];
                  } else {
                    rootBorderState.total = squareInfo.steps[toSquare][((PathSquare) next.value).square];
                  }
                  sum += rootBorderState.total;
                  orig = path;
                }
              }

              sum += borderState.total;
              // The net charge is recorded in activeCounts so undo refunds exactly this amount.
              strategy.budget[req.color] -= sum;
              parentFrame.backup.activeCounts[req.color] += sum;
            }
          }
          // Non-short-circuit and: the request fails if its chain was fixed (mode 0 only) or the
          // color's budget went negative.
          tmpResult = allFree & strategy.budget[req.color] >= 0;
        }

        result &= tmpResult;
      }


      // Save the king-inaccessible squares and add the frame's ones.
      parentFrame.backup.kingSquares[0] = strategy.kingInaccessibleSquares[0];
      parentFrame.backup.kingSquares[1] = strategy.kingInaccessibleSquares[1];
      strategy.kingInaccessibleSquares[0] |= parentFrame.kingInaccessibleSquaresByColor[0];
      strategy.kingInaccessibleSquares[1] |= parentFrame.kingInaccessibleSquaresByColor[1];

      if (parentFrame.changeCount >= 0) {
        for (int i = 0; i <= parentFrame.changeCount; i++) {
          SquareChange pc = parentFrame.getPendingChange(i);
          // Each target state is snapshotted into backup slot i before apply changes it.
          parentFrame.backup.moveSlots[i].copyTo(pc.state);
          pc.apply(strategy);
        }
      }
    }

    // Only a feasible frame descends; frameHolder points at the fresh frame during the nested step
    // and is then set back to this frame.
    if (result) {
      AnalysisFrame currentFrame = frames[++this.depth];
      currentFrame.reset();
      frameHolder.frame = currentFrame;
      if (callback != null) {
        callback.run();
      } else {
        searchContext.search();
      }
      frameHolder.frame = frames[--this.depth];
    }

    if (this.depth > 0) {
      // Undo.
      AnalysisFrame parentFrame = frames[this.depth];
      // Undo restores the masks, then the requests last-first, reversing the insertion order in
      // each chain, then the budgets, switchbacks and pending changes.
      strategy.kingInaccessibleSquares[0] = parentFrame.backup.kingSquares[0];
      strategy.kingInaccessibleSquares[1] = parentFrame.backup.kingSquares[1];

      for (int i = parentFrame.requestCount; i >= 0; i--) {
        LandmarkRequest req = parentFrame.getLandmarkRequest(i);

        EdgeState pi = parentFrame.backup.edgeStates[i];
        LandmarkChain landmarkChain = strategy.landmarkPlan.chain(req.color, req.kind);
        // In mode 1 the inserted link's two predecessors are the saved previous square and the
        // offset square; both are restored before the link is removed.
        if (pi.mode == 1) {
          Link aPath = (Link) pi.paths.get(0);
          PathSquare pSq = (PathSquare) aPath.previous().previous().value;
          PathSquare cPSq = (PathSquare) aPath.previous().value;
          pi.squareState.copyTo(pSq.state);
          pi.resultState.copyTo(cPSq.state);
          landmarkChain.remove(aPath, pi.delta);
        } else if (pi.mode == 2) {
          Link aPath = (Link) pi.paths.get(0);
          PathSquare pSq = (PathSquare) aPath.previous().value;
          PathSquare cPSq = (PathSquare) aPath.next().value;
          pi.resultState.copyTo(pSq.state);
          pi.squareState.copyTo(cPSq.state);
          landmarkChain.remove(aPath, pi.delta);
        } else {
          // Mode 0 links are removed newest first, then the offset square gets back its saved
          // state.
          for (int j = pi.paths.size() - 1; j >= 0; j--) {
            Link path = (Link) pi.paths.get(j);
            landmarkChain.remove(path, pi.delta);
          }
          pi.resultState.copyTo(req.offsetPss.state);
        }
      }

      // Adds back what the apply step charged, including charges from requests that drove the
      // budget negative.
      strategy.budget[0] += parentFrame.backup.activeCounts[0];
      strategy.budget[1] += parentFrame.backup.activeCounts[1];

      if (parentFrame.switchbackRequest1.kind >= 0) {
        revertSwitchback(parentFrame.switchbackRequest1);
        if (parentFrame.switchbackRequest2.kind >= 0) {
          revertSwitchback(parentFrame.switchbackRequest2);
        }
      }

      if (parentFrame.changeCount >= 0) {
        for (int i = 0; i <= parentFrame.changeCount; i++) {
          SquareChange pc = parentFrame.getPendingChange(i);
          // Restores each target state from its snapshot and refunds the budget for kinds 3, 4 and
          // 5.
          parentFrame.backup.moveSlots[i].recordChange(pc, strategy);
        }
      }
    }
  }

  /**
   * A fixed chain is refused without a charge; a round trip costs 2 and a detour costs sr.moves.
   */
  private boolean applySwitchback(SwitchbackRequest sr) {
    LandmarkChain lc = strategy.landmarkPlan.chain(sr.color, sr.kind);
    if (lc.isFixed()) {
      return false;
    }
    if (sr.roundTrip) {
      lc.addRoundTrip();
      strategy.budget[sr.color] -= 2;
    } else {
      lc.addDetour(sr.moves);
      strategy.budget[sr.color] -= sr.moves;
    }
    return true;
  }

  /**
   * Skips fixed chains as applySwitchback does, so only what was charged is refunded.
   */
  private void revertSwitchback(SwitchbackRequest sr) {
    LandmarkChain lc = strategy.landmarkPlan.chain(sr.color, sr.kind);
    if (!lc.isFixed()) {
      if (sr.roundTrip) {
        lc.removeRoundTrip();
        strategy.budget[sr.color] += 2;
      } else {
        lc.removeDetour();
        strategy.budget[sr.color] += sr.moves;
      }
    }
  }

}
