package ch.alnono.commons.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A man's role is the kind it moves as until it promotes (ConflictResolver reads it for a capture
 * made before the promotion, as 003 ConflictChecker reads baseTypes), its kind the one it ends as.
 */
class EncodingTest {

	@Test
	void aPromotingPawnTakesAsAPawn() {
		// code 34: the a-pawn promoting to a queen on the a-file
		assertEquals(6, Encoding.pieceRoles[34]);
		// Role 6 is the pawn and kind 2 the queen.
		assertEquals(2, Encoding.pieceKinds[34]);
		// code 330: the a-pawn promoting on the a-file to a kind still open
		assertEquals(6, Encoding.pieceRoles[330]);
		// an officer keeps its kind
		assertEquals(4, Encoding.pieceRoles[5]);
	}
}
