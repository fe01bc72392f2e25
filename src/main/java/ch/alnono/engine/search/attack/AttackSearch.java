package ch.alnono.engine.search.attack;

import ch.alnono.commons.lists.Link;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.pending.VmtInfo;
import ch.alnono.search.node.Node;
import ch.alnono.pss.state.PssState;

/**
 * Base class of the encoders that attack a square of a given level.
 */
public abstract class AttackSearch extends BaseEncoder {
    protected final int level;
    /** Other name of level. */
    protected final int kind;
    protected final AttackAction handler;

    protected final Node rootPiece;
    protected Node piece;
    protected int square;// attack square
    /** Other name of piece, as the older engine's tasks (003 BaseTactic) read it; set by selectSquare. */
    protected Node currentCell;

    public AttackSearch(final int kind, final SeekController searchContext, final int level) {
        super(kind, searchContext, level);
        this.level = level;
        this.kind = level;
        this.handler = new AttackAction(this);

        // Entry 0 of this level's parameters is taken as the root piece that AttackAction searches
        // from.
        rootPiece = this.searchContext.parameters[level][0];
    }

    /**
     * Sets the square to be attacked and its occupying piece as the current one.
     *
     * @param square
     *            square to be attacked.
     */
    protected final void selectSquare(final int square) {
        this.square = square;
        this.piece = searchContext.parameters[level][square];
        this.currentCell = this.piece;
    }

    /** Other name of selectSquare, as the older engine's tasks call it. */
    protected final void setSlot(final int slot) {
        selectSquare(slot);
    }

    /**
     * processMoves without the state check, under the older engine's name (003 BaseTactic.runTimed);
     * a task may override it to check the state itself first.
     */
    protected void runTimed() {
        processMoves(false);
    }

    /** Other name of attackSquare, as the older engine's tasks call it. */
    protected final void performMove(final int flags, final int cell, final int cost) {
        attackSquare(flags, cell, cost);
    }

    /**
     * Emits the moves for the current piece.
     *
     * @param guardedCheck
     *            true if the position must be accepted by the state first; false to emit unconditionally.
     */
    protected void processMoves(final boolean guardedCheck) {
        // The link is taken from the pool and released at the end of this method; its entry
        // carries the piece square and the attacked square for the emitted move.
        final Link pie = stats.linkPool.obtain();
        ((VmtInfo) pie.data).stateCode = ((PssState) piece.chain.last.data).sequence;
        ((VmtInfo) pie.data).mtIndex = square;

        final boolean oldPieInLPS = piece.flagged;
        piece.flagged = true;
        // Sets the flag for the duration of the state check so the piece is seen as in use, then
        // restores the saved value rather than clearing it, since callers may already hold it set.
        if (!guardedCheck || state.accept(writer, piece, 16, false)) {
            header.emit();
        }
        piece.flagged = oldPieInLPS;
        pie.release();
    }

    /**
     * Moves the current piece to the target square and emits the resulting position if accepted.<br>
     * Precondition: current piece is set.
     *
     * @param target
     *            the target square.
     */
    protected final void attackSquare(final int lpsLevel, final int target, final int pieceCost) {
        // Mark, move, accept, then restore, undo and release in reverse order, so the writer, the
        // piece chain and the state end as they were before the call.
        writer.mark();
        cursor.move(square, target);
        final Link attackingPieceChain = piece.moveTo(target, -3, pieceCost, 0);

        register(piece);
        // The caller's level flags are combined with 16, the flag that processMoves also passes on
        // its own.
        if (state.accept(writer, piece, lpsLevel | 16, false)) {
            header.emit();
        }

        state.restore(writer);
        piece.undoMove(attackingPieceChain, pieceCost);
        state.release(writer);
    }

    /**
     * Generate moves from current piece to the squares reachable under the given rule.
     *
     * @param rkind
     *            rule index of the distance table to use.
     * @param lpsLevel
     *            level flags passed on to the state check
     */
    protected abstract void searchFrom(final int lpsLevel, final int rkind);
}
