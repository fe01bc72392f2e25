/*
 * Walks chains 2 to 15 of each side whose side flag is 0, finds the first step pair that qualifies
 * for splitting and applies one split per square on the path between them through its own
 * SplitApplier. In "always" mode every call with a hit applies the current step's splits, and the
 * sink gets the board once none qualify. In "probe" mode a test pass records the side, chain, node
 * and last square applied; each empty scan moves pendingValue from -1 to the saved square and then
 * to -1000, at which point the cursor moves one chain on and owner.sequence advances. findSplit
 * restores the cursor after a hit, so only advance moves it past a step.
 */
package ch.alnono.search.split;

import ch.alnono.engine.core.model.chain.Step;
import ch.alnono.engine.core.model.SplitHandler;
import ch.alnono.engine.core.search.SplitApplier;
import ch.alnono.engine.core.search.control.SplitContext;
import ch.alnono.search.builder.Chain;
import ch.alnono.search.SearchState;
import ch.alnono.engine.graph.cell.model.Cell;
import ch.alnono.engine.graph.cell.model.Node;
import ch.alnono.commons.board.SideRanks;
import ch.alnono.commons.piece.PieceInfo;
import ch.alnono.commons.geometry.Paths;
import ch.alnono.commons.parameter.AlnonoParameters;

/**
 * Generates speculative splits, either probing them one at a time or always.
 */
public final class SpeculativeSplitter {
  
  private final SearchState board;
  private final SplitContext owner;
  private final SplitHandler sink;
  
  private final SplitApplier tracker; // Created and owned by this splitter.
  private final String mode; // The operating regime: "probe" or "always".
  
  /**
   * Scan cursor: findSplit starts from this side and chain; reset puts it at side 0, chain 2.
   */
  private int side;
  private int column;
  private Node pending; // The split we are "testing".
  private int pendingValue; // Value of the pending split; -1 when unset, -1000 when none is left.
  
  /**
   * Side, chain and path square of the last split applied in test mode; the square becomes
   * pendingValue when a probe scan finds nothing.
   */
  private int savedSide;
  private int savedDepth;
  private int savedValue;
  
  public SpeculativeSplitter(
      final AlnonoParameters parameters,
      final SearchState board,
      final SplitContext owner,
      final SplitHandler sink) {
    this.board = board;
    this.owner = owner;
    this.sink = sink;
    mode = parameters.speculativeSplitterMode;
    tracker = new SplitApplier(board, owner);
    reset();
  }
  
  /**
   * Make the counters and splits state fresh.
   */
  public final void reset() {
    side = 0;
    column = 2;
    pendingValue = -1;
    pending = null;
  }
  
  /**
   * Applies the next speculative split, or hands the state on to the sink.
   */
  public final void advance() {
    
    if (mode.equals("probe")) {
      
      // With a split pending, the current step's splits are reapplied outside test mode until
      // pendingValue reaches -1000.
      if (pending != null) {
        if (pendingValue != -1000) {
          findSplit(false);
          return;
        }
        return;
      }
      
      // findSplit returns false on a hit, so this block runs when a qualifying step was found in
      // test mode; an empty scan falls through to the sink.
      if (!findSplit(true)) {
        
        // A value kept from an earlier empty scan replays the saved side, chain and square through
        // the tracker and clears the pending state.
        if (pendingValue >= 0) {
          
          final Node ii = pending;
          final int ti = pendingValue;
          pending = null;
          pendingValue = -1;
          tracker.apply(savedSide, savedDepth, ii, ti);
          return;
          
        }
        
        if (pendingValue == -1000) {
          
          pending = null;
          pendingValue = -1;
          
          // Moves the cursor one chain on, wrapping from side 0 chain 15 to side 1 chain 2.
          if (side == 0 && column == 15) {
            side = 1;
            column = 2;
          } else {
            column++;
          }
          owner.sequence.advance();
          return;
        }
        // The split recorded by the test-mode search is no longer pending once it has been played.
        pending = null;
        return;
      }
      
    } else if (mode.equals("always") && !findSplit(false)) {
      return;
    }
    
    sink.handle(board);
  }
  
  /**
   * Enqueues the splits of the first matching step from the current side and
   * column on. Returns false when such a step was found, true when none is left.
   */
  private boolean findSplit(final boolean testMode) {
    
    for (int s = side; s <= 1; s++) {
      if (board.sideFlags[s] == 0) {
        
        for (int whichCh = column; whichCh <= 15; whichCh++) {
          
          final Chain chu = board.chains[s][whichCh];
          
          for (ch.alnono.commons.list.ListNode node = chu.getHead(); node.next() != null; node = node.next()) {
            
            int osplit_real;
            
            // A pair qualifies when both steps have nodes, the first has state 2, flag bit 2 clear
            // and a square different from the next, the chain kind's piece type is 3, 4 or 5, and
            // for chains 8 and up the next step has moveType 3.
            if (((Step) node.value).node != null
                && ((Step) node.next().value).node != null
                && ((Step) node.value).state == 2
                && ((Step) node.value).square != ((Step) node.next().value).square
                && (((Step) node.value).flags & 2) == 0
                && ((osplit_real = PieceInfo.type[chu.getKind()]) == 5
                || osplit_real == 4
                || osplit_real == 3)
                && (whichCh < 8 || ((Step) node.next().value).moveType == 3)) {
              
              // The cursor is set to the hit while enqueuing and restored afterwards, so the next
              // call finds the same step again.
              final int previousSide = side;
              final int previousColumn = column;
              side = s;
              column = whichCh;
              final Node ii = ((Step) node.value).node;
              final int[] splitboard_real = Paths.squares[osplit_real][((Step) node.value).square][((Step) node.next().value).square];
              
              // For type 3 with moveType 2, a path square on the start square's file and on the
              // side's primary or secondary rank is skipped when the cell of chain byFile[file],
              // other than this chain, has getCount above 15 and one of its leading nodes with
              // negative level has type 2.
              if (osplit_real == 3
                  && ((Step) node.value).moveType == 2) {
                final int sq0row = ch.alnono.commons.board.Squares.file[((Step) node.value).square];
                
                candidates: for (final int spx : splitboard_real) {
                  int otherwhere;
                  Cell otherstuff;
                  if (sq0row == ch.alnono.commons.board.Squares.file[spx]
                      && (ch.alnono.commons.board.Squares.rank[spx] == SideRanks.primary[s]
                      || ch.alnono.commons.board.Squares.rank[spx] == SideRanks.secondary[s])
                      && (otherwhere = PieceInfo.byFile[sq0row]) != whichCh
                      && (otherstuff = board.model.cells.get(s, otherwhere)).getCount() > 15) {
                    for (ch.alnono.commons.list.ListNode link = otherstuff.getNodes().first();
                        link != null && ((Node) link.value).level < 0; link = link.next()) {
                      if (((Node) link.value).type == 2) {
                        continue candidates;
                      }
                    }
                  }
                  enqueue(s, whichCh, spx, ii, testMode);
                }
              } else {
                for (final int spx : splitboard_real) {
                  enqueue(s, whichCh, spx, ii, testMode);
                }
              }
              
              column = previousColumn;
              side = previousSide;
              return false;
            }
            
          }
          
          // After side 0's last chain the cursor moves to side 1, chain 2.
          if (s == 0 && whichCh == 15) {
            side = 1;
            column = 2;
          }
          
        }
        
      }
    }
    
    // The first empty scan after a reset turns -1 into the saved square; any later one marks the
    // probe exhausted with -1000.
    if (pendingValue == -1) {
      pendingValue = savedValue;
    } else {
      pendingValue = -1000;
    }
    
    return true;
    
  }
  
  private void enqueue(final int s, final int whichCh,
      final int spx, final Node ii, final boolean testMode) {
    // Test passes and always mode apply every square; a non-test probe pass applies nothing while
    // pendingValue equals savedValue.
    if (testMode
        || pendingValue != savedValue
        || mode.equals("always")) {
      applySplit(s, whichCh, spx, ii, testMode);
    }
  }
  
  private void applySplit(final int side, final int depth, final int value,
      final Node savedNode,
      final boolean testMode) {
    // Each square overwrites the saved fields, so after a pass they hold the last path square
    // applied.
    if (testMode) {
      savedSide = side;
      savedDepth = depth;
      savedValue = value;
      pending = savedNode;
    }
    tracker.apply(side, depth, savedNode, value);
  }
  
}
