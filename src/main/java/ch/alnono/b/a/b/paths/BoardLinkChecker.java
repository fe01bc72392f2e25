/*
 * Scans each square in grid.pairs for both colors and, where this file's line or a neighbouring
 * file's line ends on that square with status -1, tries to queue a fixed path request joining the
 * two lines. check picks which line pairs to try, and tryRequest filters each pair by reachability
 * and by the fixed paths of the start line's level. If the pair passes, tryRequest takes a
 * LandmarkRequest slot from frames.current and fills in the two squares. The returned code tells
 * the caller whether any request was queued.
 */
package ch.alnono.b.a.b.paths;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.solver.StrategyState;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search.LandmarkRequest;

public final class BoardLinkChecker {
    private final Position position;
    private final StrategyState grid;
    private final Frame frames;

    public BoardLinkChecker(Position position, StrategyState grid, Frame frames) {
        this.position = position;
        this.grid = grid;
        this.frames = frames;
    }

    /** The name TorrentEngine runs the check by. */
    public final int verify() {
        return check();
    }

    // Returns -2 when fixed path requests between neighbouring files were added, else 0.
    public final int check() {
        boolean conflict = false;
        for (int color = 0; color <= 1; ++color) {
            for (int k = 0; k < this.grid.pairs[color].length; ++k) {
                int square = this.grid.pairs[color][k];
                int column = Squares.files[square];
                Line line = this.position.lines[color][Encoding.fileOrder[column]];
                // A left-neighbour line that ends on this square is tried as the end, with this
                // file's line as the start.
                if (column > 0) {
                    int prevColumn = Encoding.fileOrder[column - 1];
                    Line other = this.position.lines[color][prevColumn];
                    if (((Spp)other.last().value).gIndex == square && other.status() == -1) {
                        conflict |= this.tryRequest(line, other);
                    }
                }
                // When this file's own line ends on the square, it is tried as the end, with each
                // existing neighbour's line as the start.
                if (((Spp)line.last().value).gIndex == square && line.status() == -1) {
                    if (column > 0) {
                        int prevColumn = Encoding.fileOrder[column - 1];
                        conflict |= this.tryRequest(this.position.lines[color][prevColumn], line);
                    }
                    // column <= 6 keeps column + 1 at most 7 for the right-neighbour lookup.
                    if (column <= 6) {
                        int nextColumn = Encoding.fileOrder[column + 1];
                        conflict |= this.tryRequest(this.position.lines[color][nextColumn], line);
                    }
                }
                // This mirrors the left-hand test: a right-neighbour line ending here is the end,
                // and this file's line is the start.
                if (column > 6) continue;
                int nextColumn = Encoding.fileOrder[column + 1];
                Line other = this.position.lines[color][nextColumn];
                if (((Spp)other.last().value).gIndex != square || other.status() != -1) continue;
                conflict |= this.tryRequest(line, other);
            }
        }
        if (conflict) {
            return -2;
        }
        return 0;
    }

    /**
     * Returns true only when a request from the first node of line1 to the last node of line2 was
     * queued. A line1 whose first and last node are the same is rejected, and so is a pair where
     * line1's start node is not in the reachable set of line2's end node.
     */
    private boolean tryRequest(Line line1, Line line2) {
        if (line1.first() == line1.last()) {
            return false;
        }
        if (!((Spp)line2.last().value).backwardArcs.reachable.contains(((Spp)line1.first().value).forwardArcs.node)) {
            return false;
        }
        int level = ((Spp)line1.first().value).level;
        int from = ((Spp)line1.first().value).gIndex;
        int to = ((Spp)line2.last().value).gIndex;
        // accepts reads only the edges already stored in fixedPaths[level], not requests queued
        // earlier in this pass.
        if (this.position.state.fixedPaths[level].accepts(from, to)) {
            LandmarkRequest request = this.frames.current.nextRequest(level);
            request.from = from;
            request.to = to;
            return true;
        }
        return false;
    }
}
