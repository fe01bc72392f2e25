/*
 * Shared base for searches that expand one piece slot: setSlot picks the cell for this level from
 * pieceList, and subclasses expand it through applyMove. runTimed recurses without moving and
 * performMove recurses after one move. Both restore the complete flag, the appended node, the
 * board history and the cell entry before returning, so calls can nest.
 */
package ch.alnono.tactics;

import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.pending.VmtInfo;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.commons.indexed.Node;

public abstract class BaseTactic extends AbstractPieceSearch {

	protected final int level;

	protected final ExtraMoveHandler handler;

	/**
	 * This level's slot 0 entry, read by ExtraMoveHandler for its step lookup.
	 */
	protected final AbstractPath startCell;

	protected int slot;

	protected AbstractPath currentCell;

	public BaseTactic(final int pieceType, final PieceScheduler scheduler, final int level) {
		super(pieceType, scheduler, level);
		this.level = level;
		this.handler = new ExtraMoveHandler(this);
		this.startCell = pieceList.params[level][0];
	}

	/**
	 * Keeps slot and currentCell in step; the helpers below use both.
	 */
	protected final void setSlot(final int slot) {
		this.slot = slot;
		this.currentCell = this.pieceList.params[this.level][slot];
	}

	// Registers the current cell as pending and generates with the cell marked complete.
	protected void runTimed() {
		final Node node = this.square.moves.append();
		((VmtInfo) node.value).stateCode = ((PssNode) this.currentCell.chain.head.value).square;
		((VmtInfo) node.value).mtIndex = slot;
		// complete is saved and put back rather than cleared, so callers that set it themselves
		// keep it set.
		final boolean wasComplete = this.currentCell.complete;
		this.currentCell.complete = true;
		position.generate();
		this.currentCell.complete = wasComplete;
		node.remove();
	}

	protected final void performMove(final int flags, final int cell, final int cost) {
		this.history.reset();
		this.moves.place(this.slot, cell);
		final Node enterNode = this.currentCell.enterPlain(cell, -3, cost, 0);
		this.recordCapture(this.currentCell);
		// Flag 16 is always added to the caller's flags; the move is undone whether or not apply
		// accepts it.
		if (this.board.apply(this.history, this.currentCell, flags | 16, false)) {
			this.position.generate();
		}
		this.board.revert(this.history);
		this.currentCell.unlink(enterNode, cost);
		this.board.release(this.history);
	}

	protected abstract void applyMove(final int flags, final int pieceSlot);
}
