package ch.alnono.trellis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.notation.ParseResult;
import ch.alnono.chess.notation.SanParser;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.pawns.forbidden.Assignment;

/**
 * The blocker of a man's path search is the footprint of one of its victims, a man of the other
 * side, picked by the victims' bits of the man's history mask (003 PathSearcher.findOverride).
 */
class TrellisSearchTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	@Test
	void picksTheFootprintOfTheMansVictim() throws Exception {
		// the white f1 bishop (5) takes the black b8 knight (6), which made one move, on c6
		ParseResult game = SanParser.parse("1.e4 Nc6 2.Bb5 a6 3.Bxc6", "none");
		Position position = new Position(new PositionAnalyzer(game.fen, AlnonoParameters.create(true)).toPartitionResult(),
				new PieceCache(0, 1), new PieceCache(1, 1));
		position.state.setRoot(game.board);
		// collectLegal must come before computeSwitchbacks, and both before the search reads the
		// footprints.
		SwitchbackGenerator footprints = new SwitchbackGenerator(position);
		footprints.collectLegal();
		footprints.computeSwitchbacks();
		// findCandidate is private, so it is reached by reflection.
		Method findCandidate = TrellisSearch.class.getDeclaredMethod("findCandidate", int.class, int.class);
		findCandidate.setAccessible(true);

		// the bishop's mask holds the bit of its victim, the knight
		Assignment blocker = (Assignment) findCandidate.invoke(new TrellisSearch(position, footprints, null), 0, 1 << 6);
		assertNotNull(blocker);
		assertEquals(1, blocker.side);
		// castleMaskB carries the victim's man number here.
		assertEquals(6, blocker.castleMaskB);
		assertEquals(sq("b8"), blocker.from);
		// The footprint is the knight's one move, b8 to c6, where it is taken.
		assertEquals(sq("c6"), blocker.to);
	}
}
