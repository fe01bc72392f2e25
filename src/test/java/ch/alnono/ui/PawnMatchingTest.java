package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pawn patterns of both sides, matched before the men's paths are searched. */
class PawnMatchingTest {

	@TempDir
	Path dir;

	@Test
	void solvesAGameWhereABishopMayStandForAPromotedPawn() throws Exception {
		// black's bishop on c1 may be the f8 bishop or a promoted f-pawn: the pawn patterns differ in
		// the partition of the f-pawn
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n",
				"#Sol: 1.f4 f6 2.g3 e5 3.fxe5 fxe5 4.c4 Ba3 5.Nc3 Bxb2 6.Bg2 Bxc1\n\n", 1);
		assertFalse(out.contains("internal failure"), out);
		// 4...Bxc1 5.g3 f6 and 4...f6 5.g3 Bxc1 both reach the position
		assertTrue(out.contains("The problem is cooked."), out);
	}
}
