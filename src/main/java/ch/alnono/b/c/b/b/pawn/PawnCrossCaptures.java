/*
 * Scans path nodes named by set bits of stats.pendingDepth and compares bitboards built from end
 * squares and SlidingPaths.rayMasks, looking for one path's squares contained in another's. Level
 * 1 of crossCaptureDetectionLevel checks the straight span of nodes 8 to 15 against each step of
 * this colour's nodes 2 and 3. Any other level walks the steps of nodes 2 and 3 and checks them
 * against a node picked by file on either side. The first containment calls performCapture and
 * leaves the labeled block, skipping its closing drain, which otherwise runs once. performCapture
 * drains with a straight-move Assignment or a pushed table entry, each undone afterwards.
 */
package ch.alnono.b.c.b.b.pawn;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.pss.state.PssState;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.search.node.Node;

public class PawnCrossCaptures extends BaseEncoder {

    /**
     * Fixed to colour; passed with its opposite to tryCaptureSquare, where the parameter of the
     * same name shadows it.
     */
    private final int rank;

    public PawnCrossCaptures(SeekController owner, int colour) {
        super(19, owner, colour);
        rank = colour;
    }

    @Override
    public final void run() {
        assert copyBoard();
        // stats.pendingDepth bits are cleared as they are consumed and restored from target at the end,
        // whatever the exit.
        final int target = stats.pendingDepth;
        // a performed capture leaves the whole search, skipping the final drain
        search: {
            if (settings.parameters.crossCaptureDetectionLevel == 1) {
                for (int i = 8; i <= 15; i++) {
                    if ((stats.pendingDepth & (1 << i)) != 0) {
                        stats.pendingDepth &= ~(1 << i);
                        Node path;
                        path = pieceList.params[colour][i];
                        if (path.flagged && path.closed == false
                                && path.hint == -1 && path.extraCost == 0
                                && board.freeCaptures >= 2) {
                            final int stopRank = Squares.rankOf[((PssState) path.chain.first.value).sequence];
                            final int kingRank = Squares.rankOf[((PssState) path.chain.last.value).sequence];
                            // Example: end ranks 1 and 5 give dy 4, accepted even with no free
                            // moves; dy 2 or 3 needs freeMoves above 0; dy 0 or 1 is rejected.
                            final int dy = Math.abs(stopRank - kingRank);
                            if (dy > 1 && (board.freeMoves > 0 || dy >= 4)) {
                                final int stopSquare = ((PssState) path.chain.first.value).sequence;
                                final int kingSquare = ((PssState) path.chain.last.value).sequence;
                                // real holds both end squares and every square on the ray between
                                // them.
                                final long real = 1L << stopSquare | SlidingPaths.rayMasks[stopSquare][kingSquare] | 1L << kingSquare;
                                final PieceAttacks d = board.tables.matrices[3];
                                for (int op = 2; op <= 3; op++) {
                                    final Node opPath = pieceList.params[rank][op];
                                    if (opPath.ruleIndex == 32
                                            || opPath.ruleIndex == 33
                                            || opPath.chain.first == opPath.chain.last) {
                                        continue;
                                    }
                                    // Reads consecutive link pairs (x, y) by advancing node
                                    // between the two reads; the loop ends when the current link
                                    // has no successor.
                                    for (Link node = opPath.chain.first; node != null
                                            && node.getNext() != null;) {
                                        final int x = ((PssState) node.value).sequence;
                                        node = node.getNext();
                                        final int y = ((PssState) node.value).sequence;
                                        if (x != y) {
                                            // A unit step whose squares cover all of real performs
                                            // a capture costing 2.
                                            if (d.distance[x][y] == 1) {
                                                final long pawn = 1L << x | SlidingPaths.rayMasks[x][y] | 1L << y;
                                                if ((pawn & real) == real) {
                                                    performCapture(path, 2);
                                                    break search;
                                                }
                                            } else if (d.distance[x][y] == 2) {
                                                final int xFile = Squares.fileOf[x];
                                                final int yFile = Squares.fileOf[y];
                                                final int xRank = Squares.rankOf[x];
                                                final int yRank = Squares.rankOf[y];
                                                // firstPass takes x's rank and y's file, secondPass
                                                // y's rank and x's file: the two corners of a
                                                // two-step route.
                                                final int firstPass = Squares.squareAt[xRank][yFile];
                                                final int secondPass = Squares.squareAt[yRank][xFile];
                                                // When the route through secondPass is two unit
                                                // steps, only its leg x to secondPass is tested, and
                                                // only if the route through firstPass is not also
                                                // two unit steps. Otherwise the leg firstPass to y
                                                // is tested. Either match costs 1.
                                                if (d.distance[x][secondPass] == 1
                                                        && d.distance[secondPass][y] == 1) {
                                                    if (d.distance[x][firstPass] != 1 || d.distance[firstPass][y] != 1) {
                                                        final long pawn = 1L << x | SlidingPaths.rayMasks[x][secondPass] | 1L << secondPass;
                                                        if ((pawn & real) == real) {
                                                            performCapture(path, 1);
                                                            break search;
                                                        }
                                                    }
                                                } else {
                                                    final long pawn = 1L << firstPass | SlidingPaths.rayMasks[firstPass][y] | 1L << y;
                                                    if ((pawn & real) == real) {
                                                        performCapture(path, 1);
                                                        break search;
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
                // No match: the search drains once without any added capture.
                position.drain();
            } else {
                final PieceAttacks d = board.tables.matrices[3];
                // Only bits 2 and 3 are read here, selecting this colour's nodes 2 and 3, whose
                // steps are walked.
                for (int i = 2; i <= 3; i++) {
                    if ((stats.pendingDepth & (1 << i)) != 0) {
                        stats.pendingDepth &= ~(1 << i);
                        final Node path = pieceList.params[colour][i];
                        if (path.ruleIndex == 32 || path.ruleIndex == 33
                                || path.chain.first == path.chain.last) {
                            continue;
                        }
                        for (Link node = path.chain.first; node != null
                                && node.getNext() != null;) {
                            final int x = ((PssState) node.value).sequence;
                            node = node.getNext();
                            final int y = ((PssState) node.value).sequence;
                            if (x != y) {
                                // For each step, mask, kingFile and incomingTypeZZ describe the
                                // leg to match and its cost; mask stays 0 when no leg applies.
                                int incomingColour;
                                int kingFile = 0;
                                long mask = 0;
                                int incomingTypeZZ = 0;
                                if (d.distance[x][y] == 1) {
                                    final int xFile = Squares.fileOf[x];
                                    final int yFile = Squares.fileOf[y];
                                    // A unit step counts only along a file; it then gives the full
                                    // step as mask with cost 2.
                                    if (xFile == yFile) {
                                        mask = 1L << x | SlidingPaths.rayMasks[x][y] | 1L << y;
                                        kingFile = Squares.fileOf[x];
                                        incomingTypeZZ = 2;
                                    }
                                } else if (d.distance[x][y] == 2) {
                                    // Same corner choice as level 1; kingFile is the file of the
                                    // leg's start square, x for the secondPass leg and firstPass
                                    // for the other, with cost 1.
                                    final int xFile = Squares.fileOf[x];
                                    final int yFile = Squares.fileOf[y];
                                    final int xRank = Squares.rankOf[x];
                                    final int yRank = Squares.rankOf[y];
                                    final int firstPass = Squares.squareAt[xRank][yFile];
                                    final int secondPass = Squares.squareAt[yRank][xFile];
                                    if (d.distance[x][secondPass] == 1
                                            && d.distance[secondPass][y] == 1) {
                                        if (d.distance[x][firstPass] != 1
                                                || d.distance[firstPass][y] != 1) {
                                            mask = 1L << x | SlidingPaths.rayMasks[x][secondPass] | 1L << secondPass;
                                            kingFile = Squares.fileOf[x];
                                            incomingTypeZZ = 1;
                                        }
                                    } else {
                                        mask = 1L << firstPass | SlidingPaths.rayMasks[firstPass][y] | 1L << y;
                                        kingFile = Squares.fileOf[firstPass];
                                        incomingTypeZZ = 1;
                                    }
                                }
                                // Skips unit steps off a file, other distances, and two-step
                                // routes where both corners qualify.
                                if (mask == 0) {
                                    continue;
                                }
                                // A side is tried only when its file mask lies entirely within
                                // mask; this colour is tried before the opposite one, and either
                                // success leaves the search.
                                final long sideMask = settings.sides[rank].fileMasks[kingFile];
                                if ((sideMask & mask) == sideMask
                                        && tryCaptureSquare(kingFile, mask,
                                                incomingTypeZZ, rank, i)) {
                                    break search;
                                }
                                incomingColour = Indexes.opposite[rank];
                                final long incomingMask = settings.sides[incomingColour].fileMasks[kingFile];
                                if ((incomingMask & mask) == incomingMask
                                        && tryCaptureSquare(kingFile, mask,
                                                incomingTypeZZ, incomingColour, i)) {
                                    break search;
                                }
                            }
                        }
                    }
                }
                position.drain();
            }
        }
        stats.pendingDepth = target;
        assert isUnchanged();
    }

    /**
     * Can drain twice: first with a straight move of path when board.freeMoves covers cost, then
     * with a pushed table entry when the seeker in path.direction has two free captures and the
     * rank span passes the same test as run.
     */
    private void performCapture(Node path, int cost) {
        if (board.freeMoves >= cost) {
            performStraightPawnMove(path);
        }
        final int a = ((PssState) path.chain.first.value).sequence;
        final int b = ((PssState) path.chain.last.value).sequence;
        final int dist = Math.abs(Squares.rankOf[a] - Squares.rankOf[b]);
        if (position.seekers[path.direction].freeCaptures >= 2 && dist > 1
                && (position.seekers[path.direction].freeMoves > 0 || dist >= 4)) {
            // save and restore bracket the pushed entry, so the table is back to its prior
            // contents after the drain.
            history.table.save();
            history.table.pushPmtWicpl(path.label, ((PssState) path.chain.first.value).sequence, ((PssState) path.chain.last.value).sequence);
            position.drain();
            history.table.restore();
        }
    }

    /**
     * Drains once with an Assignment for path's straight move appended to board.history, removing
     * it afterwards and restoring the first link's mt, which is set to 3 meanwhile.
     */
    private void performStraightPawnMove(Node path) {
        // Requires a chain of more than one link and no extra cost; anything else is rejected with
        // an exception.
        if (path.chain.first == path.chain.last || path.extraCost > 0) {
            throw new IllegalStateException("Pawn Path should be straight, but got: " + path);
        }
        final int x = ((PssState) path.chain.first.value).sequence;
        final int y = ((PssState) path.chain.last.value).sequence;
        final int savedDepth = ((PssState) path.chain.first.value).mt;
        ((PssState) path.chain.first.value).mt = 3;
        int cost;
        // Cost comes from the difference of the end sequences: 1 gives 1; 2 gives 1 if the
        // direction's seeker has no free moves, else 4; any other gives 4. Example: 8 and 24 give
        // 4.
        if (Math.abs(x - y) == 1) {
            cost = 1;
        } else if (Math.abs(x - y) == 2) {
            cost = (position.seekers[path.direction].freeMoves == 0 ? 1 : 4);
        } else {
            cost = 4;
        }
        // history is finished into board.history before the Assignment is appended, and the
        // removal takes only that last entry.
        history.finish(board.history);
        board.history.add(new Assignment(path.direction, path.label, x, y, cost, 0L, 6));
        position.drain();
        board.history.remove(board.history.size() - 1);
        ((PssState) path.chain.first.value).mt = savedDepth;
    }

    /**
     * Looks up node Symbol.group8[file] on the given side; it is refused if it has extra cost, a
     * ruleIndex other than that index, or hint equal to flag (the bit number of the walked node),
     * or if it is closed or not flagged.
     */
    private boolean tryCaptureSquare(int file, long mask, int incomingTypeZZ,
                                     int rank, int flag) {
        final int piece = Symbol.group8[file];
        final Node path = pieceList.params[rank][piece];
        if (path.extraCost != 0 || path.ruleIndex != piece || path.hint == flag
                || path.closed || !path.flagged) {
            return false;
        }
        // After isSafeForCapture, the node's straight span from first to last link must lie within
        // mask; on success performCapture runs with incomingTypeZZ as cost and true ends the
        // search.
        if (isSafeForCapture(path)) {
            final int a = ((PssState) path.chain.first.value).sequence;
            final int b = ((PssState) path.chain.last.value).sequence;
            final long traceb = 1L << a | SlidingPaths.rayMasks[a][b] | 1L << b;
            if ((mask & traceb) == traceb) {
                performCapture(path, incomingTypeZZ);
                return true;
            }
        }
        return false;
    }

    /**
     * Decides by depth: -1 passes and below 8 fails. Otherwise the node at the opposite square
     * index and the same depth must have that exact depth and label -1, be open, and end in a link
     * whose sign equals cPath's label.
     */
    private boolean isSafeForCapture(Node cPath) {
        int fromDepth;
        if ((fromDepth = cPath.getDepth()) == -1) {
            return true;
        }
        if (fromDepth < 8) {
            return false;
        }
        final int oppositeSquare = Indexes.opposite[cPath.getSquare()];
        Node oppositeRoot = pieceList
                .getState(oppositeSquare, fromDepth);
        if (oppositeRoot.getDepth() != fromDepth) {
            return false;
        }
        if (oppositeRoot.getLabel() == -1
                && ((PssState) oppositeRoot.getLast().value).sign == cPath
                .getLabel() && oppositeRoot.isOpen() == true) {
            return true;
        }
        return false;
    }

    @Override
    public final String getName() {
        return "Pawn cross captures";
    }

    @Override
    public final String getChoiceType() {
        return " ";
    }

    @Override
    public final String getProgressType() {
        return "UNUSED";
    }

}
