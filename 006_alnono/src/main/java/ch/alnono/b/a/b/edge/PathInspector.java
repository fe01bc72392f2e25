/*
 * Collects, per color, the squares holding a piece of type 6 of that color, then checks the
 * Position's per-file node chains around each one. When a chain on that file or a neighbouring
 * file ends on such a square with exit square -1, checkPair tests whether the other chain's target
 * can reach the first chain's source. A reachable pair is recorded in edgePathsByColor, which must
 * be set before detectConflicts. The result is -2 if any recorded edge was new, else 0.
 */
package ch.alnono.b.a.b.edge;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.collections.IntList;
import ch.alnono.commons.geometry.SquareNames;
import ch.alnono.commons.tables.Squares;
import ch.alnono.engine.core.model.pieces.NodeData;
import ch.alnono.search.Position;
import ch.alnono.engine.core.search.nodes.SquareNode;

public final class PathInspector {

  private final Position strategy;
  private final int[][] fixedPaths;
  public EdgePaths[] edgePathsByColor;

  public PathInspector(Position position) {
    this.strategy = position;
    this.fixedPaths = new int[2][];
    Board squares = position.model.setup.board;
    IntList tmpList = new IntList(8);
    for (int color = 0; color <= 1; color++) {
      tmpList.clear();
      // Starts at 2 for color 0 and 5 for color 1 and steps by 8; color 1 checks 5, 13, up to 61.
      for (int sq = 2 + color * 3; sq <= 63; sq += 8) {
        if (squares.pieceTypes[sq] == 6 && squares.colors[sq] == color) {
          tmpList.add(sq);
        }
      }
      fixedPaths[color] = tmpList.toArray();
    }
  }

  public final int[] getFixedPaths(int color) {
    return fixedPaths[color];
  }

  public final int detectConflicts() {
    boolean conflict = false;
    for (int color = 0; color <= 1; color++) {
      for (int pathsIdx = 0; pathsIdx < fixedPaths[color].length; pathsIdx++) {
        int pathSq = fixedPaths[color][pathsIdx];
        int pathSNi = SquareNames.fileOf[pathSq];
        SquareNode sNode = this.strategy.nodes[color][Squares.nodeIndexByFile[pathSNi]];
        // Check west.
        if (pathSNi > 0) {
          SquareNode wNode = this.strategy.nodes[color][Squares.nodeIndexByFile[pathSNi - 1]];
          // Neighbour chain ending on this square with no exit: this file's chain is tested as the
          // source into it.
          if (((NodeData) wNode.tail().value).square == pathSq && wNode.exitSquare() == -1) {
            conflict |= checkPair(sNode, wNode);
          }
        }
        // Check direct
        if (((NodeData) sNode.tail().value).square == pathSq && sNode.exitSquare() == -1) {
          // To west.
          if (pathSNi > 0) {
            // When this file's own chain ends here, each existing neighbour is tested as a source
            // into it.
            SquareNode wNode = this.strategy.nodes[color][Squares.nodeIndexByFile[pathSNi - 1]];
            conflict |= checkPair(wNode, sNode);
          }
          // To east.
          if (pathSNi <= 6) {
            SquareNode eNode = this.strategy.nodes[color][Squares.nodeIndexByFile[pathSNi + 1]];
            conflict |= checkPair(eNode, sNode);
          }
        }
        // Check east
        if (pathSNi <= 6) {
          // pathSNi <= 6 keeps pathSNi + 1 within the eight files.
          SquareNode eNode = this.strategy.nodes[color][Squares.nodeIndexByFile[pathSNi + 1]];
          if (((NodeData) eNode.tail().value).square == pathSq && eNode.exitSquare() == -1) {
            conflict |= checkPair(sNode, eNode);
          }
        }
      }
    }
    // conflict is only true when some addEdge set a direction bit for the first time.
    if (conflict) {
      return -2;
    }
    return 0;
  }

  private boolean checkPair(SquareNode from, SquareNode to) {
    // A source chain whose head and tail are the same link is never recorded.
    if (from.head() == from.tail()) {
      return false;
    }
    // The source chain head's color picks the EdgePaths; the edge runs from that head square to
    // the target chain's tail square.
    if (((NodeData) to.tail().value).target.reachable.contains(((NodeData) from.head().value).source.square)) {
      int color = ((NodeData) from.head().value).color;
      return edgePathsByColor[color].addEdge(((NodeData) from.head().value).square, ((NodeData) to.tail().value).square);
    }
    return false;
  }
}
