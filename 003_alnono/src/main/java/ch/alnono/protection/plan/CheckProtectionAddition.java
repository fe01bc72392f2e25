/*
 * Records one interception presumed to be made while a king is in check: the request it answers,
 * the interceptor's cage and piece indices, the node it lands on, and the king squares covered so
 * far. The expander pushes one onto the planner's additions around each board run.
 */
package ch.alnono.protection.plan;

import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.engine.strategy.state.path.PssNode;

/**
 * An addition executed (i.e. presumed to be done) to protect the king while it is being checked.
 */
public final class CheckProtectionAddition {
	public final CheckProtectionRequest request;
	public final PssNode position;
	public final Bitboard previousKingSquares;
	public final int cage;
	public final int piece;

	public CheckProtectionAddition(CheckProtectionRequest request, int cage, int piece, PssNode position, long previousBitboard) {
		this.request = request;
		this.cage = cage;
		this.piece = piece;
		this.position = position;
		// Wraps the raw long so that latestTime can read it back through value.
		this.previousKingSquares = new Bitboard(previousBitboard);
	}

	@Override
	public final String toString() {
		return "CheckProtectionAddition{ " +
			"request: " + request + ". " +
			"Interceptor: " + PieceTable.pieces[this.cage][this.piece].plain() + " at :  " + this.position + ". " +
			"previousCheckProtectionKingSquares: " + previousKingSquares +
			" }";
	}
}
