package ch.alnono.chess.notation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The "#Sol:" lines of the problems file: a game in SAN, replayed from the start position.
 * Placements are written with 'S' for knights.
 */
class SanParserTest {

	/**
	 * Fails on any parse error and returns the board and the half-move count, e.g. 14 after
	 * "7.Bxf7+ Kxf7", which is seven moves for each side.
	 */
	private static String placement(String game) {
		ParseResult result = SanParser.parse(game, "none");
		assertNull(result.error, game);
		return result.fen.notation.board + " " + result.fen.halves;
	}

	/**
	 * Fails if the game is accepted; callers match only the start of the message.
	 */
	private static String error(String game) {
		ParseResult result = SanParser.parse(game, "none");
		assertTrue(result.error != null, game + " was accepted");
		return result.error.getMessage();
	}

	@Test
	void replaysGamesWithCapturesCastlingPromotionAndEnPassant() {
		// Nge2: the c3 knight reaches e2 as well; Nbd7: so does the f6 knight; '+' is ignored
		assertEquals("r4b1r/pppspkpp/5s2/q7/6b1/2S5/PPPPSPPP/R1BQ1RK1 14",
				placement("1.e4 d5 2.exd5 Qxd5 3.Nc3 Qa5 4.Bc4 Nf6 5.Nge2 Bg4 6.O-O Nbd7 7.Bxf7+ Kxf7"));
		assertEquals("2kr1bsr/pppqpppp/2s5/3p1b2/3P1B2/2S5/PPPQPPPP/2KR1BSR 10",
				placement("1.d4 d5 2.Nc3 Nc6 3.Bf4 Bf5 4.Qd2 Qd7 5.O-O-O O-O-O"));
		assertEquals("rsbqkb1Q/pppp1p2/4ps2/7p/8/8/PPPPPPP1/RSBQKBSR 9",
				placement("1.h4 g5 2.hxg5 h5 3.g6 Nf6 4.g7 e6 5.gxh8=Q"));
		// en passant right after the double step: the d5 pawn leaves the board
		assertEquals("rsbqkbsr/1pp1pppp/p2P4/8/8/8/PPPP1PPP/RSBQKBSR 5", placement("1.e4 a6 2.e5 d5 3.exd6"));
		// of two knights that reach e2 the one pinned by Bb4 (c3) stays
		assertEquals("rsbqk2r/pppp1ppp/5s2/4p3/1b1PP3/2S5/PPP1SPPP/R1BQKB1R 7",
				placement("1.e4 e5 2.d4 Bb4+ 3.Nc3 Nf6 4.Ne2"));
	}

	@Test
	void castlesOnlyWithTheRightsAndAFreeUnattackedPath() {
		// f1 and g1 occupied
		assertTrue(error("1.e4 e5 2.O-O").startsWith("Cannot castle"));
		// the a6 bishop attacks f1, which the king crosses
		assertTrue(error("1.e4 b6 2.Nf3 Ba6 3.g3 e6 4.Bh3 d6 5.O-O").startsWith("Cannot castle"));
		// the king has moved and come back
		assertTrue(error("1.e4 e5 2.Nf3 Nc6 3.Bc4 Bc5 4.Ke2 Nf6 5.Ke1 d6 6.O-O").startsWith("Cannot castle"));
		// the h1 rook has moved and come back
		assertTrue(error("1.e4 e5 2.Nf3 Nc6 3.Bc4 Bc5 4.Rg1 Nf6 5.Rh1 d6 6.O-O").startsWith("Cannot castle"));
	}

	@Test
	void takesEnPassantOnlyThePawnThatJustMadeItsDoubleStep() {
		// the d-pawn stepped two squares a move ago
		assertTrue(error("1.e4 d5 2.e5 a6 3.exd6").startsWith("Illegal ep capture"));
		// the last double step was the f-pawn's
		assertTrue(error("1.e4 d5 2.e5 f5 3.exd6").startsWith("Illegal ep capture"));
		// Here f5 was the last double step, so exf6 is legal: the f5 pawn leaves and the e5 pawn
		// lands on f6.
		assertEquals("rsbqkbsr/ppp1p1pp/5P2/3p4/8/8/PPPP1PPP/RSBQKBSR 5", placement("1.e4 d5 2.e5 f5 3.exf6"));
	}

	@Test
	void rejectsMovesThatCannotBePlayed() {
		// Moving f5 opened the e8-h5 diagonal, so a6 leaves the king in check; the message names
		// the move.
		assertTrue(error("1.e4 f5 2.Qh5+ a6").startsWith("King in check after: a6"));
		// No white knight reaches d4 in one move, so no from square is found.
		assertTrue(error("1.Nd4").startsWith("Unidentified fromSquare: Nd4"));
		// the c3 knight stands in the pawn's way
		assertTrue(error("1.Nc3 c5 2.c4").startsWith("Unidentified fromSquare: c4"));
		// The b1 knight does reach d2, but its own pawn stands there, so the error differs from
		// the Nd4 case.
		assertTrue(error("1.Nd2").startsWith("Cannot play move: Nd2"));
		// A rank beyond 8 fails on the target square.
		assertTrue(error("1.e9").startsWith("Unidentified toSquare: e9"));
	}

	@Test
	void reportsTheCheckingLastMoveInKingInCheckMode() {
		ParseResult result = SanParser.parse("1.e4 f5 2.Qh5+", "kingInCheck");
		assertNull(result.error);
		// the queen went d1 (24) - h5 (60)
		assertEquals(2, result.move.piece);
		// Squares are file * 8 + rank: d1 = 3 * 8 + 0 = 24, h5 = 7 * 8 + 4 = 60. Piece 2 is the
		// queen.
		assertEquals(24, result.move.from);
		assertEquals(60, result.move.to);
		// In "none" mode no last move is kept.
		assertNull(SanParser.parse("1.e4 f5 2.Qh5+", "none").move);
	}
}
