package ch.alnono.trellis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.notation.ParseResult;
import ch.alnono.chess.notation.SanParser;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.pss.state.Cell;

/**
 * A captured man's path chains to its capturer when the capturer's last square takes this man (its
 * slot, as isChainableLine reads Spp.fIndex), not the capturer's own number.
 */
class MoveTest {

	@Test
	void aManTakenByAnUncapturedManChains() throws Exception {
		// the black b8 knight (6) is taken on c6 by the white f1 bishop (5), which stays there
		ParseResult game = SanParser.parse("1.e4 Nc6 2.Bb5 a6 3.Bxc6", "none");
		// Each side gets its own PieceCache.
		Position position = new Position(new PositionAnalyzer(game.fen, AlnonoParameters.create(true)).toPartitionResult(),
				new PieceCache(0, 1), new PieceCache(1, 1));
		position.state.setRoot(game.board);
		// Side 1 is black; man 6 is the b8 knight.
		Cell knight = position.state.condition.cellAt(1, 6);
		// tail is the knight's last cell, the one the bishop takes; the bishop is never taken, so
		// only its last square can link the two.
		assertTrue(Move.isChainableCell(knight.tail(), knight, position));
	}
}
