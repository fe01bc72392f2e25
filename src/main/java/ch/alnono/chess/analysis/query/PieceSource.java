package ch.alnono.chess.analysis.query;

/**
 * Receives each condition (a finished position of a strategy) that a search produces.
 */
public interface PieceSource {

	/**
	 * The argument is the read-only view that StrategyConditions.matches tests the query tree
	 * against.
	 */
	void accept(Condition condition);
}
