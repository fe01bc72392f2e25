package ch.alnono.b.c.b.b.pawnmatching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import ch.alnono.chess.castling.PieceCache;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.util.sync.VolatileFlag;

/**
 * A pawn pattern gives each of the side's six slices, as its target men, the men of its partition
 * (003 PieceScheduler.requestPiece): the officers by their place, a pawn by the partition the pattern
 * gives it, a pawn that leaves the board with the pawns; a man fixed at home in none.
 */
class PawnMatchingSearchTest {

	@Test
	void givesEachSliceTheMenOfItsPartitionUnderThePattern() {
		// 1.f4 f6 2.g3 e5 3.fxe5 fxe5 4.c4 Ba3 5.Nc3 Bxb2 6.Bg2 Bxc1
		AlnonoParameters parameters = AlnonoParameters.create(true);
		PositionAnalyzer analyzer = new PositionAnalyzer(new Score("rsbqk1sr/pppp2pp/8/4p3/2P5/2S3P1/P2PP1BP/R1bQK1SR", 12), parameters);
		VolatileFlag fastMode = new VolatileFlag();
		// the search below the pawn matching stops at once
		fastMode.flag = true;
		SeekController controller = new SeekController(analyzer, null, null, null, new PieceCache(), fastMode, parameters);
		// With fastMode set the run stops right after the pawn matching, so costs and seekers are
		// left holding each side's last pattern.
		controller.run();

		// white's last pattern: the b- and c-pawns (9, 10) stay pawns, the f- and g-pawns (13, 14) leave
		// the board; the pawns a2, d2, e2 and h2 are fixed at home
		assertArrayEquals(new int[] {5, 5, 5, 5, 5, -1, -1, 5}, Arrays.copyOfRange(controller.costs[0].moves, 8, 16));
		// Slice 5 holds every pawn that moves, including those that leave the board. The pawns
		// fixed at home are in no slice.
		int[][] white = {{0, 2, 3}, {1}, {5}, {4}, {6, 7}, {9, 10, 13, 14}};
		for (int slice = 0; slice < 6; slice++) {
			assertArrayEquals(white[slice], controller.seekers[0].slices[slice].targetSquares, "white slice " + slice);
		}

		// black's last pattern: the e-pawn (12) stays a pawn, the f-pawn (13) becomes a dark-squared
		// bishop (partition 3, with the f8 bishop); the c8 bishop and the pawns a7 to d7, g7 and h7 are
		// fixed at home
		assertArrayEquals(new int[] {5, 5, 5, 5, 5, 3, 5, 5}, Arrays.copyOfRange(controller.costs[1].moves, 8, 16));
		// Slice 2 stays empty because its only man, the c8 bishop, is fixed at home.
		int[][] black = {{0, 2, 3}, {1}, {}, {5, 13}, {6, 7}, {12}};
		for (int slice = 0; slice < 6; slice++) {
			assertArrayEquals(black[slice], controller.seekers[1].slices[slice].targetSquares, "black slice " + slice);
		}
	}

	@Test
	void whiteStepsItsPatternAndBlackStartsAgain() {
		// the sync at depth 0 takes each white pattern once, with black's index back at 0, so
		// printPpmIndexPairLevel 1 logs each white pattern (SeekSync: once per white index) but the
		// first, whose pair (0, 0) is where SeekSync's progress starts
		HashMap<String, String> map = new HashMap<>();
		map.put("strategySeekingSyncDepth", "1");
		map.put("printPpmIndexPairLevel", "1");
		AlnonoParameters parameters = AlnonoParameters.fromMap(map, true);
		PositionAnalyzer analyzer = new PositionAnalyzer(new Score("rsbqk1sr/pppp2pp/8/4p3/2P5/2S3P1/P2PP1BP/R1bQK1SR", 12), parameters);
		VolatileFlag fastMode = new VolatileFlag();
		fastMode.flag = true;
		SeekController controller = new SeekController(analyzer, null, null, null, new PieceCache(), fastMode, parameters);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The log is caught from System.out. The finally block puts the stream back even if the
		// run throws.
		System.setOut(new PrintStream(log, true));
		try {
			controller.run();
		} finally {
			System.setOut(out);
		}
		int white = analyzer.sides[0].patterns.size();
		int black = analyzer.sides[1].patterns.size();
		StringBuilder expected = new StringBuilder();
		StringBuilder logged = new StringBuilder();
		// The log counts from 1. The first white pattern pairs (0, 0), where progress starts, so
		// it is not logged and the loop starts at 2.
		for (int i = 2; i <= white; i++) {
			expected.append("w: (" + i + "/" + white + "), b: (1/" + black + ")\n");
		}
		for (String line : log.toString().split("\n")) {
			if (line.contains("Seeker take: ")) {
				// 13 is the length of "Seeker take: ", so only the pair that follows it is kept.
				logged.append(line.substring(line.indexOf("Seeker take: ") + 13).trim()).append("\n");
			}
		}
		assertEquals(expected.toString(), logged.toString());
	}
}
