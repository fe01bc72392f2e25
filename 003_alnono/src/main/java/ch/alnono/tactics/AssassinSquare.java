/*
 * Expands one piece slot of a recursive search, trying every square the piece could reach within
 * the board's move and path budgets and recursing through position.generate after each trial move.
 * generate reads the slot from the square history mark and only expands cells whose tag is
 * negative. The cell's rank and the slot pick the route: table moves through applyMove, forward
 * scans through scanAdjacent, a one- or two-hop expansion for ranks 16 to 23, or the side's
 * castling listeners. Each trial enters the cell, applies it, recurses, then reverts, unlinks and
 * releases in that order. The cell's complete flag keeps a recursive call from running the same
 * expansion again while the outer one is still running.
 */
package ch.alnono.tactics;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.SquarePair;

public class AssassinSquare extends BaseTactic {
    /**
     * Distance table from the board's byPiece entry 7, used only for the second hop in generate;
     * the first hop uses getBoardTable instead.
     */
    private final PieceAttacks attackTable;
    /**
     * Separate buffer for the second hop, so it can be applied and reverted on its own while the
     * first hop's changes stay in history.
     */
    private final SearchBuffer scratchMover;

    public AssassinSquare(final PieceScheduler scheduler, final int level) {
        super(8, scheduler, level);
        this.attackTable = this.board.moves.byPiece[7];
        // Built from this level's PssNode table and the scheduler's side for the same level.
        this.scratchMover = new SearchBuffer(level, PssNode.nodes[level].table,
                                             scheduler.sides[level]);
    }

    @Override
    public final void generate() {
        // copyBoard and the closing isUnchanged run only with assertions enabled and bracket the
        // whole method.
        assert this.copyBoard();
        // The mark selects the slot, and restoring it at the end drops whatever the history gained
        // during the expansion.
        final int mark = this.square.history.mark();
        // A non-negative tag means the slot needs no expansion, so the else branch only recurses
        // to the next level.
        if (this.pieceList.params[this.colour][mark].tag < 0) {
            this.setSlot(mark);
            assert this.currentCell.tag == -2;
            // Slots 8 and up are split by rank below; lower slots go to the castling listeners or
            // move using the cell's limit.
            if (this.slot >= 8) {
                // Ranks in these two ranges pass their lengthsB entry as the piece slot to
                // applyMove, with no extra flags.
                if (this.currentCell.rank >= 330 && this.currentCell.rank <= 393
                    || this.currentCell.rank >= 34 && this.currentCell.rank <= 289) {
                    this.applyMove(0, Symbol.lengthsB[this.currentCell.rank]);
                } else if (this.currentCell.rank <= 15) {
                    this.scanAdjacent();
                } else {
                    // Only ranks 16 to 23 get past this check; any other rank reaching here
                    // throws.
                    if (this.currentCell.rank < 16 || this.currentCell.rank > 23) {
                        assert this.currentCell.rank >= 290 && this.currentCell.rank <= 329;
                        throw new IllegalStateException(
                                "Combined SMT piece fix should become victim. Should not happen");
                    }
                    // During the scan the rank is replaced by its Symbol.levels entry and then put
                    // back; the costB asserts check that the cell height still matches after each
                    // change.
                    final int saved = this.currentCell.rank;
                    this.currentCell.rank = Symbol.levels[this.currentCell.rank];
                    assert this.currentCell.costB == this.currentCell.computeHeight();
                    this.scanAdjacent();
                    this.currentCell.rank = saved;
                    assert this.currentCell.costB == this.currentCell.computeHeight();
                    assert this.currentCell.rank >= 16 && this.currentCell.rank <= 23;
                    // The one- and two-hop expansion runs once per cell: complete stays set while
                    // it runs, so nested calls reaching this cell skip it.
                    if (!this.currentCell.complete) {
                        this.currentCell.complete = true;
                        final Node chainHead;
                        // The piece starts on the square held at the head of the cell's chain;
                        // chainHead is kept so entries after it can be linked and removed.
                        final int pieceSquare = ((PssNode) (chainHead = this.currentCell.chain.head).value).square;
                        final IntList reachable = new IntList(8);
                        final PieceAttacks attacks = this.getBoardTable();
                        final int[] cells;
                        // First hops are this side's bySide squares that fit both budgets; e.g.
                        // with moveBudget 2 and pathBudget 1, a square at distance 2 and path cost
                        // 1 is kept, but one at path cost 2 is dropped.
                        final int length = (cells = Squares.bySide[this.colour]).length;

                        for (int sq = 0; sq < length; ++sq) {
                            final int cell = cells[sq];
                            final byte cost = attacks.distance[pieceSquare][cell];
                            final byte pathCost = attacks.pathCost[pieceSquare][cell];
                            if (cost <= this.board.moveBudget && pathCost <= this.board.pathBudget) {
                                reachable.push(cell);
                            }
                        }

                        // The loop overwrites rank for every hop, so the outer value is saved here
                        // and restored after the loop.
                        final int outerRank = this.currentCell.rank;

                        for (int idx = 0; idx < reachable.size(); ++idx) {
                            this.history.reset();
                            final int from = reachable.get(idx);
                            // Each hop's rank comes from pick16x8, indexed by slot and by the
                            // destination's file.
                            final int pick = Symbol.pick16x8[this.slot][Squares.files[from]];
                            this.currentCell.rank = pick;
                            final byte cost = attacks.distance[pieceSquare][from];
                            final byte pathCost = attacks.pathCost[pieceSquare][from];
                            final Node enterNode = this.currentCell
                                                           .enter(from, -3, cost, pathCost, 2);
                            // The hop is linked after the chain head, and the evaluator is updated
                            // with both budget limits before any recursion.
                            this.evaluator.link(this.currentCell, chainHead,
                                                (PssNode) enterNode.value, this.moves, -1);
                            this.evaluator.update(this.currentCell.sign, this.colour, this.history,
                                                  this.pieceList, this.board.moveBudget,
                                                  this.board.settings.maxMoves);
                            assert this.currentCell.costB == this.currentCell.computeHeight();
                            // A first hop that uses the whole move budget leaves nothing for a
                            // second hop, so it only recurses in place.
                            if (cost == this.board.moveBudget) {
                                this.runTimed();
                            } else {

                                for (int target = 0; target <= 63; ++target) {
                                    // Choosing the first hop's own square means no second hop, so
                                    // the search just recurses.
                                    if (target == from) {
                                        this.runTimed();
                                    } else {
                                        this.scratchMover.reset();
                                        final byte costAlt = this.attackTable.distance[from][target];
                                        // Both hops together must fit the budget; e.g. with budget
                                        // 3 and a first hop of cost 1, a second hop of cost 2 is
                                        // tried but one of cost 3 is not. Its path cost is entered
                                        // as 0.
                                        if (cost + costAlt <= this.board.moveBudget) {
                                            this.scratchMover.table.place(this.slot, target);
                                            final Node node = this.currentCell
                                                                  .enterPlain(target, -3, costAlt,
                                                                              0);
                                            // Revert, unlink and release run whether apply
                                            // succeeds or not, so the second hop is undone before
                                            // the next target.
                                            if (this.board
                                                        .apply(this.scratchMover, this.currentCell, 16,
                                                               false)) {
                                                this.position.generate();
                                            }
                                            this.board.revert(this.scratchMover);
                                            this.currentCell.unlink(node, costAlt);
                                            this.board.release(this.scratchMover);
                                        }
                                    }
                                }
                            }

                            // The first hop is undone last: its history is reverted and released,
                            // then the entry after chainHead is removed using the costs it was
                            // entered with.
                            this.board.revert(this.history);
                            this.board.release(this.history);
                            this.currentCell.removeCell(chainHead.getNext(), cost, pathCost);
                        }

                        // Restores the rank and clears complete, so a later visit can expand this
                        // cell again.
                        this.currentCell.rank = outerRank;
                        this.currentCell.complete = false;
                        assert this.currentCell.costB == this.currentCell.computeHeight();
                    }
                }
            } else if ((0x33c000000L & 1L << this.currentCell.rank) != 0x0L) {
                // piece types in this mask are handled through the side's castling listeners
                this.position.castlers[this.colour].visit(this.handler, this.currentCell.rank);
            } else {
                // Slots below 8 outside the mask use the cell's own limit as the piece slot.
                this.applyMove(0, this.currentCell.limit);
            }
        } else {
            this.position.generate();
        }
        this.square.history.restore(mark);
        assert this.isUnchanged();
    }

    /**
     * Recurses once without moving, then tries forward squares, one rank at a time, within both
     * budgets.
     */
    private void scanAdjacent() {
        // This in-place recursion comes before the complete check, so a cell that is re-entered
        // still recurses once.
        this.runTimed();
        if (this.currentCell.complete) {
            return;
        }
        this.currentCell.complete = true;
        final int step = Layout.direction[this.colour];
        final Node chainHead;
        final int pieceSquare = ((PssNode) (chainHead = this.currentCell.chain.head).value).square;
        final int file = Squares.files[pieceSquare];
        final int endRank;
        // one extra step is allowed from the pawn rank
        final int extra = ((endRank = Squares.ranks[pieceSquare])
                == Layout.pawnRank[this.colour]) ? 1 : 0;
        // steps counts the ranks strictly between the piece and the last rank; e.g. a piece on
        // rank 1 with last rank 7 gives 5.
        final int steps = Math.abs(Layout.lastRank[this.colour] - endRank) - 1;
        final PieceAttacks attacks = this.getBoardTable();
        // Distance is also capped at moveBudget, with one more step from the pawn rank; e.g.
        // budget 1 on the pawn rank allows dist 1 and 2.
        for (int dist = 1; dist <= steps && dist <= this.board.moveBudget + extra; ++dist) {
            final int rank = endRank + dist * step;
            // The file offset ranges from -min(pathBudget, dist) to min(dist, pathBudget); e.g.
            // pathBudget 1 and dist 2 give -1, 0 and 1.
            for (int df = -Math.min(this.board.pathBudget, dist);
                 df <= dist && df <= this.board.pathBudget; ++df) {
                final int f;
                // Negative files are skipped, and a file past 7 ends the row because df only
                // grows.
                if ((f = file + df) >= 0) {
                    if (f > 7) {
                        break;
                    }
                    final int cell = Squares.at[rank][f];
                    final byte cost = attacks.distance[pieceSquare][cell];
                    final byte pathCost = attacks.pathCost[pieceSquare][cell];
                    if (cost <= this.board.moveBudget && pathCost <= this.board.pathBudget) {
                        this.history.reset();
                        this.moves.place(this.slot, cell);
                        final Node enterNode = this.currentCell.enterPlain(cell, -3, cost,
                                                                           pathCost);
                        this.evaluator.link(this.currentCell, chainHead, (PssNode) enterNode.value,
                                            this.moves, -1);
                        // Flag 16 is passed; a rejected apply skips the recursion, but the undo
                        // steps below still run.
                        if (this.board.apply(this.history, this.currentCell, 16, false)) {
                            this.position.generate();
                        }
                        this.board.revert(this.history);
                        this.currentCell.removeCell(chainHead.getNext(), cost, pathCost);
                        this.board.release(this.history);
                    }
                }
            }
        }
        this.currentCell.complete = false;
    }

    @Override
    protected final void applyMove(final int flags, final int pieceSlot) {
        // Ranks in the mask go to the castling listeners, never here.
        assert (0x33c000000L & 1L << this.currentCell.rank) == 0x0L;
        final int pieceSquare = ((PssNode) this.currentCell.chain.head.value).square;
        // A zero budget allows no move, and this check runs before the complete guard, so the
        // in-place recursion always happens.
        if (this.board.moveBudget == 0) {
            this.runTimed();
            return;
        }
        if (this.currentCell.complete) {
            return;
        }
        this.currentCell.complete = true;

        if (this.board.moveBudget == 1) {

            this.runTimed();
            final PieceAttacks attacks;
            final SquarePair[] moveList = (attacks = this.board.moves.byPiece[pieceSlot]).moves[pieceSquare];
            final SquarePair[] movesLoop = moveList;
            final int length = moveList.length;

            for (int cell = 0; cell < length; ++cell) {
                final SquarePair move;
                if ((move = movesLoop[cell]) != null) {
                    this.performMove(flags, move.to, 1);
                }
            }

        } else {
            final PieceAttacks attacks = this.board.moves.byPiece[pieceSlot];

            // On larger budgets all 64 squares are scanned; the piece's own square means staying
            // put.
            for (int sq = 0; sq <= 63; ++sq) {
                if (sq == pieceSquare) {
                    this.runTimed();
                } else {
                    final byte cost;
                    if ((cost = attacks.distance[pieceSquare][sq]) <= this.board.moveBudget) {
                        this.performMove(flags, sq, cost);
                    }
                }
            }
        }
        this.currentCell.complete = false;
    }

    @Override
    public final String getName() {
        return "Assassination square";
    }

    @Override
    public final String getProgressType() {
        // Shows the head square counted from 1 out of 64, e.g. square 0 shows (1/64).
        if (this.currentCell == null) {
            return "UNUSED";
        }
        final AbstractPath cell;
        return "(" + (((PssNode) (cell = this.currentCell).chain.head.value).square + 1) + "/64)";
    }

    @Override
    public final String getChoiceType() {
        final StringBuilder builder = new StringBuilder();
        // A negative rank falls back to the cell's sign when choosing the piece name.
        final int type = (this.currentCell.rank >= 0) ? this.currentCell.rank : this.currentCell.sign;
        builder.append(PieceTable.pieces[this.colour][type].plain());
        builder.append(" -> ");
        final AbstractPath cell;
        builder.append(Squares.toName(((PssNode) (cell = this.currentCell).chain.head.value).square));
        builder.append(":");
        return builder.toString();
    }
}
