/*
 * Carries what the expander needs about one check: the strategy index, cage, king colour, and the
 * king's and checker's position nodes. The planner builds it, and toString names the strategy and
 * the checking man.
 */
package ch.alnono.protection.plan;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.engine.strategy.state.path.PssNode;

public final class CheckProtectionRequest {
	/**
	 * Indexed by the strategy value, so toString supports only the values 0 to 2.
	 */
	public final static String[] strategyNames = new String[3];

	static {
		strategyNames[0] = "byEdges";
		strategyNames[1] = "byEarliestLatest";
		strategyNames[2] = "byFixedPath";
	}

	private int strategy;
	public final int cage;
	public final int kingColor;
	public final PssNode kingPss;
	/**
	 * Null when the pre-request had no checking node.
	 */
	public final PssNode checkingPss;
	/**
	 * Indexes the opponent's row of PieceTable.pieces, because the checker belongs to the side
	 * opposite kingColor.
	 */
	private int checkingManType;

	public CheckProtectionRequest(int strategy, int kingColor, PssNode kingPss, PssNode checkingPss, int checkingManType, int cage) {
		this.strategy = strategy;
		this.cage = cage;
		this.kingColor = kingColor;
		this.kingPss = kingPss;
		this.checkingPss = checkingPss;
		this.checkingManType = checkingManType;
	}

	@Override
	public final String toString() {
		return "CheckProtectionRequest{" +
			"type=" + strategyNames[strategy] +
			", cage=" + cage +
			", kingColor=" + BoardConstants.colorName(kingColor) +
			", kingPss=" + kingPss +
			", checkingPss=" + checkingPss +
			", checkingManType=" + PieceTable.pieces[BoardConstants.opponent[kingColor]][this.checkingManType].plain() +
			'}';
	}
}
