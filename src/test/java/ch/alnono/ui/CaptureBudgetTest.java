package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The captures of a man that is taken count against its side's captures, also when no man of its kind is left. */
class CaptureBudgetTest {

	@TempDir
	Path dir;

	@Test
	void solvesAGameWhereATakenBishopTakesTwice() throws Exception {
		// the white bishop takes on a6 and c8 and is taken there, so no light-square bishop is left (issue 14)
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"#Sol: 1.a3 b6 2.e4 Na6 3.Bxa6 e5 4.Bxc8 Qxc8 5.a4 Qd8 6.Qf3 h5 7.Qe3 Qe7\n\n", 1);
		assertTrue(out.contains("4.Bxa6 h5 5.Bxc8 Qxc8 6.Qa3 Qd8 7.Qe3 Qe7"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}
}
