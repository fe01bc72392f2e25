/*
 * Looks for one fixed pattern in the last three steps of chains 2 and 3 of each side and reports
 * it to the evaluator. findShortcut checks side 0 before side 1 and chain 2 before chain 3, and
 * returns on the first match. A match whose side flag is 0 can return -1 without touching any
 * table; other matches add a split node or set a switch and return -2. It reads chains, cells and
 * side flags from the shared SearchState and writes only to the evaluator's tables.
 */
package ch.alnono.search.builder;

import ch.alnono.engine.core.model.chain.Step;
import ch.alnono.engine.core.search.NodeFactory;
import ch.alnono.search.SearchState;
import ch.alnono.engine.graph.cell.model.Cell;
import ch.alnono.engine.graph.cell.model.Node;
import ch.alnono.commons.Sides;

/**
 * Detects the shortcut case on the chains 2 and 3 of each side and registers
 * it with the evaluator.
 */
public final class Shortcut {
  
  private final SearchState board;
  private final ch.alnono.engine.core.search.control.Evaluator evaluator;
  
  public Shortcut(final SearchState state,
      final ch.alnono.engine.core.search.control.Evaluator eval) {
    board = state;
    evaluator = eval;
  }
  
  /**
   * Returns -1 or -2 when a shortcut was found, 0 otherwise.
   */
  public final int findShortcut() {
    ch.alnono.commons.list.ListNode m1node;
    ch.alnono.commons.list.ListNode m2node;
    
    for (int s = 0; s <= 1; s++) {
      for (int wh = 2; wh <= 3; wh++) {

        final Chain ci = board.chains[s][wh];

        // An index of at least 8 is needed because index - 8 is later compared with a file;
        // position must be at least 2 and the tail needs two predecessors.
        if (ci.getIndex() >= 8 && ci.position >= 2) {
          m1node = ci.getTail().prev();
          m2node = m1node.prev();
          if (m2node != null) {
            if (((Step) m1node.value).state == 1) {
              if (((Step) m1node.value).node == null) {
                if (((Step) m2node.value).state == 1) {

                  final int m2g = ((Step) m2node.value).square;
                  final int m1g = ((Step) m1node.value).square;
                  final int m0g = ((Step) ci.getTail().value).square;

                  // The last two steps must share a rank with square numbers exactly 8 apart, and
                  // the step before them must lie on the side's primary rank and on m1's file.
                  if (ch.alnono.commons.board.Squares.rank[m1g] == ch.alnono.commons.board.Squares.rank[m0g]) {

                    final int lm1g = Math.abs(m1g - m0g);

                    if (lm1g == 8) {

                      if (ch.alnono.commons.board.Squares.rank[m2g] == ch.alnono.commons.board.SideRanks.primary[s]) {

                        if (ch.alnono.commons.board.Squares.file[m2g] == ch.alnono.commons.board.Squares.file[m1g]) {

                          final Cell c = board.model.cells.get(s, ci.getIndex());
                          // Example: index 11 gives fr 3, so m1 must stand on file 3 and the cell
                          // must have link -1.
                          final int fr = ci.getIndex() - 8;

                          if (c.getLink() == -1 && fr == ch.alnono.commons.board.Squares.file[m1g]) {

                            // An empty node list fits at once; otherwise the first node must be on
                            // file fr beyond m0's rank in the side's direction (higher for side 0,
                            // lower for side 1), or on the opposite side's primary rank.
                            boolean fits = c.getNodes().first() == null ? true : false;

                            if (!fits) {

                              final Node ne = (Node) c.getNodes().first().value;

                              if (ch.alnono.commons.board.Squares.file[ne.square] == fr
                                  && ((s == 0 && ch.alnono.commons.board.Squares.rank[ne.square] > ch.alnono.commons.board.Squares.rank[m0g])
                                  || (s == 1 && ch.alnono.commons.board.Squares.rank[ne.square] < ch.alnono.commons.board.Squares.rank[m0g]))) {
                                fits = true;
                              } else {
                                if (ch.alnono.commons.board.Squares.rank[ne.square] == ch.alnono.commons.board.SideRanks.primary[Sides.opposite[s]]) {
                                  fits = true;
                                }
                              }
                            }

                            if (fits) {

                              final Chain c1 = board.chains[Sides.opposite[s]][ci.getIndex()];
                              ch.alnono.commons.list.ListNode mlset;

                              // Skip to the first step of the opposing chain that captures.
                              for (mlset = c1.getHead().next();
                                  ((Step) mlset.value).captured < 0;
                                  mlset = mlset.next()) {
                              }

                              // Continues only when the opposing chain with this index first
                              // captures the piece index wh being examined.
                              if (((Step) mlset.value).captured == wh) {

                                if (board.sideFlags[s] == 0) {
                                  return -1;
                                }

                                if (((Step) m2node.value).node == null) {
                                  // A score within 100 of Integer.MAX_VALUE turns m2 into a new
                                  // node, registered as a split for side s and chain wh at m2's
                                  // square.
                                  if (((Step) m2node.value).score >= 2147483547) {
                                    final Node ii = NodeFactory.create(ci, (Step) 
                                        m2node.value, board.model.cells);
                                    evaluator.tables.splits().add(s, wh, ii, ((Step) m2node.value).square);
                                    return -2;
                                  }

                                  // Otherwise a step before m2 that already has a node and state 1
                                  // gets its switch set for side s.
                                  final Step extraDropover = m2node.prev() == null ? null : (Step) m2node.prev().value;
                                  if (extraDropover != null && extraDropover.node != null && extraDropover.state == 1) {
                                    final ch.alnono.engine.core.search.control.SwitchTable sw = evaluator.tables.switches();
                                    sw.set(extraDropover.node.id, s, 1);
                                    return -2;
                                  }
                                }
                              }
                              // Also reached when the capture check fails, or when m2 had no node
                              // and neither branch above fired; without a node nothing is set and
                              // the scan goes on.
                              if (((Step) m2node.value).node != null) {
                                final ch.alnono.engine.core.search.control.SwitchTable sw = evaluator.tables.switches();
                                sw.set(((Step) m2node.value).node.id, s, 1);
                                return -2;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return 0;
  }
  
}
