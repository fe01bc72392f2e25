package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the expensive modes, trellis/MoveSelector's rules run on the king routes the seekers try, here
 * the black king's e8-d7-c6-b5-xa4-d6 (it takes the queen on a4): a king square counts when it is on
 * the opposing back rank (BoardTables.ranks), where a man starts, not on the a- or h-file.
 * stopAfterXCooks keeps the search going to that route (at the first cook it may stop before it).
 */
class KingOnBackRankTest {

	@TempDir
	Path dir;

	@Test
	void solvesAGameWhereAKingWalksFarWithTheExpensiveModes() throws Exception {
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\nstopAfterXCooks=100\n"
				+ "expensiveCollisionDetectionMode=on\nadvancedCycleDetectionMode=on\n",
				"#Sol: 1.e3 Nc6 2.a3 g6 3.Qg4 Nb8 4.Ke2 Bg7 5.Qxd7+ Kxd7 6.g4 g5 7.Kf3 Nh6 8.c4 Kd6 9.Ke4 e6 10.d4 Ng8 11.Kd3 f5 12.Kc2 Bf6\n\n", 1);
		assertTrue(out.contains("Ke1-c2, Qd1xPd7|d7, Pa2-a3, Pc2-c4, Pd2-d4, Pe2-e3, Pg2-g4"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}
}
