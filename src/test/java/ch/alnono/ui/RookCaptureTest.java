package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rook leaves through its pawn's vacated square and is captured where the pawn passed before it came. */
class RookCaptureTest {

	@TempDir
	Path dir;

	@Test
	void solvesAGameWhoseCapturedRookStandsOnASquareAPawnPassed() throws Exception {
		// a5 passes a6, where bxa6 takes the rook: the rook's queued route is the one of a man standing on a
		// passed square (ChannelRouter.slotRouteCost), not of a man leaving its start, which closed a cycle
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n", "#Sol: 1.b4 a5 2.b5 Ra6 3.bxa6\n\n", 1);
		assertTrue(out.contains("\n   1.b4 a5 2.b5 Ra6 3.bxa6\n"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}
}
