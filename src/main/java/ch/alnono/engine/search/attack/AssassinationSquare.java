/*
 * For one square popped from the stats square stack, generates the attack moves of the piece
 * standing there and emits, through header.emit, each position the state accepts. A piece with a
 * nonnegative hint leaves piece null and emits once. From square 8 upward, the rule index selects
 * a rider search, a walk toward promotion, or, for indexes 16 to 23, a walk with the pawn part
 * followed by moves via reachable entry squares. Below square 8, a bit mask sends some rules to an
 * opener and the rest to a plain search. Each trial move is bracketed by writer.mark and a state
 * restore and release, with the piece put back.
 */
package ch.alnono.engine.search.attack;

import ch.alnono.commons.Sides;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.pss.state.PssState;
import ch.alnono.pawns.combined.Matrix;

/**
 * Generates the attacks on the pieces of a given level.
 */
public final class AssassinationSquare extends AttackSearch {
    /**
     * Distance table for rule 7, giving the steps from an entry square to each further square.
     */
    private final Matrix squareTable;

    public AssassinationSquare(final SeekController searchContext, final int level) {
        super(8, searchContext, level);
        squareTable = state.tables.byRule[7];
    }

    @Override
    public final void run() {
        // Popped here and pushed back at the end, so the stack is as it was found once run returns
        // normally.
        final int handle = stats.squareStack.pop();
        if (searchContext.parameters[kind][handle].hint >= 0) {
            piece = null;
            header.emit();
        } else {
            selectSquare(handle);

            if (square >= 8) {
                // Two ruleIndex ranges search with the rider rule from Encoding, and indexes up to
                // 15 walk toward promotion. Any other index must lie in 16 to 23, or an exception
                // ends the search.
                if (piece.ruleIndex >= 330 && piece.ruleIndex <= 393 || piece.ruleIndex >= 34 && piece.ruleIndex <= 289) {
                    searchFrom(0, Encoding.riderRule[piece.ruleIndex]);
                } else if (piece.ruleIndex <= 15) {
                    attackAdjacent();
                } else {
                    if (piece.ruleIndex < 16 || piece.ruleIndex > 23) {
                        throw new IllegalStateException("Combined SMT piece fix should become victim. Should not happen");
                    }
                    // attack with the pawn part of the combination
                    final int oldRCC = piece.ruleIndex;
                    // The pawn part replaces ruleIndex only for the attackAdjacent call and is put
                    // back straight after.
                    piece.ruleIndex = Encoding.pawnPart[piece.ruleIndex];
                    attackAdjacent();
                    piece.ruleIndex = oldRCC;

                    // Runs only if the piece is not flagged; it gathers this side's squares that
                    // the piece's last square reaches within both budgets.
                    if (!piece.flagged) {
                        final Link pie = piece.chain.last;
                        final int pieceSquare = ((PssState) pie.data).sequence;

                        // collect the entry squares reachable within the budgets
                        final IntStack squaresToAvoid = new IntStack(8);
                        final Matrix attackTable = distanceTable();

                        for (final int s : Squares.bySide[kind]) {
                            final int d1 = attackTable.steps[pieceSquare][s];
                            final int dRight = attackTable.pathCost[pieceSquare][s];
                            // For example, steps 2 and path cost 1 qualify when 3 free moves and 1
                            // free capture remain.
                            if (d1 <= state.freeMoves && dRight <= state.freeCaptures) {
                                squaresToAvoid.add(s);
                            }
                        }
                        final int oldPieRCC = piece.ruleIndex;

                        for (int i = 0; i < squaresToAvoid.size(); i++) {
                            writer.mark();
                            piece.flagged = true;
                            final int dest = squaresToAvoid.get(i);
                            // The rule used from the entry square depends on the attacked square
                            // and the entry square's file.
                            final int pie2Fake = Encoding.combinedPawnRule[this.square][Squares.file[dest]];

                            piece.ruleIndex = pie2Fake;

                            final int d1 = attackTable.steps[pieceSquare][dest];
                            final int dRight = attackTable.pathCost[pieceSquare][dest];
                            // Both budgets are charged for the leg to dest, and the piece is
                            // placed on the stack and bound. Moves are then processed with the
                            // state check, after which the state is restored before the piece, and
                            // ruleIndex and the flag are reset.
                            final Link attackingPieceChain = piece.moveTo(dest, -3, d1, dRight, 2);

                            stack.place(piece, pie, ((PssState) attackingPieceChain.data), cursor, -1);
                            stack.bind(piece.label, kind, writer, searchContext, state.freeMoves, state.parent.freeMoves);

                            processMoves(true);

                            state.restore(writer);
                            state.release(writer);
                            piece.restore(pie.snapshot(), d1, dRight);

                            piece.ruleIndex = oldPieRCC;
                            piece.flagged = false;

                            if (d1 < state.freeMoves) {// continue from dest to the other squares
                                for (int promSquare = 0; promSquare <= 63; promSquare++) {
                                    if (promSquare == dest) {
                                        continue;
                                    }

                                    final int promASDistance = squareTable.steps[dest][promSquare];

                                    // A further square is tried only if d1 plus its rule-7 steps
                                    // from dest fits freeMoves; for example, with d1 2 and
                                    // freeMoves 4, squares 1 or 2 steps from dest are tried. Each
                                    // try redoes the entry placement because the previous one was
                                    // undone.
                                    if (d1 + promASDistance > state.freeMoves) {
                                        continue;
                                    }

                                    writer.mark();
                                    piece.flagged = true;
                                    piece.ruleIndex = pie2Fake;
                                    final Link attackingPieceChain2 = piece.moveTo(dest, -3, d1, dRight, 2);
                                    stack.place(piece, pie, ((PssState) attackingPieceChain2.data), cursor, -1);
                                    stack.bind(piece.label, kind, writer, searchContext, state.freeMoves, state.parent.freeMoves);

                                    writer.marks.move(square, promSquare);
                                    piece.moveTo(promSquare, -3, promASDistance, 0);

                                    if (state.accept(writer, piece, 16, false)) {
                                        header.emit();
                                    }

                                    // Restored with the steps spent on both legs together.
                                    piece.restore(pie.snapshot(), d1 + promASDistance, dRight);
                                    state.restore(writer);
                                    state.release(writer);

                                    piece.ruleIndex = oldPieRCC;
                                    piece.flagged = false;
                                }
                            }
                        }
                    }
                }
            } else if ((0x33c000000L & 1L << piece.ruleIndex) != 0L) {
                header.openers[kind].open(handler, piece.ruleIndex);
            } else {
                searchFrom(0, Encoding.kinds[piece.ruleIndex]);
            }
        }

        stats.squareStack.push(handle);
    }

    private void attackAdjacent() {
        processMoves(false);
        // A flagged piece only processes moves in place; otherwise the flag is held for the walk
        // and cleared at the end.
        if (piece.flagged) {
            return;
        }
        piece.flagged = true;

        // walk towards the promotion rank within the budgets
        final int walkDir = Sides.walkDirection[kind];
        final Link pie = piece.chain.last;
        final int pieceSquare = ((PssState) pie.data).sequence;

        final int px = Squares.file[pieceSquare];
        final int py = Squares.rank[pieceSquare];

        // A piece on its base rank gets one extra step of range, and dist stops one rank short of
        // promotion. For example, with promotion rank 7 and the piece on rank 1, dist is 5.
        final int pieceRank = (py == Sides.baseRank[kind]) ? 1 : 0;
        final int dist = Math.abs(Sides.promotionRank[kind] - py) - 1;
        final Matrix potentialAttack = distanceTable();
        for (int i = 1; i <= dist && i <= state.freeMoves + pieceRank; i++) {
            final int ay = py + (i * walkDir);
            // File offsets run from -min(freeCaptures, i) to min(freeCaptures, i). Files left of
            // the board are skipped, and the loop stops past file 7; for example, i 2 with
            // freeCaptures 1 gives offsets -1 to 1.
            for (int ox = -Math.min(state.freeCaptures, i); ox <= i && ox <= state.freeCaptures; ox++) {
                final int ax = px + ox;
                if (ax < 0) {
                    continue;
                }
                if (ax > 7) {
                    break;
                }

                final int finishSquare = Squares.at[ay][ax];

                final int pathDist = potentialAttack.steps[pieceSquare][finishSquare];
                final int prCount = potentialAttack.pathCost[pieceSquare][finishSquare];
                // Candidates whose distance-table steps or path cost exceed either budget are
                // skipped.
                if (pathDist > state.freeMoves || prCount > state.freeCaptures) {
                    continue;
                }

                writer.mark();
                cursor.move(this.square, finishSquare);
                final Link attackingPieceChain = piece.moveTo(finishSquare, -3, pathDist, prCount);
                stack.place(piece, pie, (PssState) attackingPieceChain.data, cursor, -1);

                if (state.accept(writer, piece, 16, false)) {
                    header.emit();
                }

                state.restore(writer);
                piece.restore(pie.snapshot(), pathDist, prCount);
                state.release(writer);
            }
        }

        piece.flagged = false;
    }

    /**
     * Generate moves from current piece to the squares reachable under the given rule.<br>
     * Precondition: current piece is set.
     *
     * @param lpsLevel
     *            level flags passed on to the state check
     */
    @Override
    protected final void searchFrom(final int lpsLevel, final int rcc) {
        final int currentSquare = ((PssState) piece.chain.last.data).sequence;

        // With no free moves left, only the current position is processed, even if the piece is
        // flagged.
        if (state.freeMoves == 0) {
            processMoves(false);
            return;
        }

        // A flagged piece adds nothing here; the flag is held during the search and cleared at the
        // end.
        if (piece.flagged) {
            return;
        }

        piece.flagged = true;

        // With one free move, the table's direct move edges give the targets at cost 1. With more,
        // every square within freeMoves steps is tried at its step count, and the current square
        // processes moves in place.
        if (state.freeMoves == 1) {

            processMoves(false);

            final Matrix attackTable = state.tables.byRule[rcc];
            for (final Edge potentialPathBundle : attackTable.moves[currentSquare]) {
                if (potentialPathBundle != null) {
                    attackSquare(lpsLevel, potentialPathBundle.target, 1);
                }
            }
        } else {
            final Matrix table = state.tables.byRule[rcc];
            for (int sq = 0; sq <= 63; sq++) {
                if (sq == currentSquare) {
                    processMoves(false);
                } else {
                    final int distance = table.steps[currentSquare][sq];
                    if (distance > state.freeMoves) {
                        continue;
                    }
                    attackSquare(lpsLevel, sq, distance);
                }
            }
        }

        piece.flagged = false;
    }

    @Override
    public final String getName() {
        return "Assassination square";
    }

    @Override
    public final String getProgressKey() {
        // Shows the last square plus one over 64, or UNUSED when no piece is selected.
        return (piece == null) ? "UNUSED" : "(" + (((PssState) piece.chain.last.data).sequence + 1) + "/64)";
    }

    @Override
    public final String getChoiceKey() {
        if (piece == null) {
            return "";
        } else {
            final StringBuilder res = new StringBuilder();
            // A negative ruleIndex falls back to the label when choosing the name.
            final int rcc = (piece.ruleIndex >= 0) ? piece.ruleIndex : piece.label;
            res.append(NameTable.names[kind][rcc].shortName());
            res.append(" -> ");
            res.append(Squares.name(((PssState) piece.chain.last.data).sequence));
            res.append(':');
            return res.toString();
        }
    }

    @Override
    public final String toString() {
        return "ASSVSP: " + piece;
    }
}
