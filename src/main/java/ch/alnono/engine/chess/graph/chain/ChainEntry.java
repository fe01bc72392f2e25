package ch.alnono.engine.chess.graph.chain;

/**
 * The payload of a link of a piece's path: the square (sequence), the sign of the step and the
 * kind of move that reaches it (vMt: -1 a plain move, -3 a move whose capture is open, others a
 * capture); PathStep, and so PssState, are such entries.
 */
public abstract class ChainEntry {
	// square
	public int sequence;
	// 0 = negative, 1 = open, otherwise positive
	public int sign;
	/**
	 * Only -1 and -3 mark a move with no capture made; any other value counts as a capture.
	 */
	public int vMt;
}
