package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Proof games with a man that captures and is captured, or that captures twice. */
class CaptureProofGameTest {

	@TempDir
	Path dir;

	@Test
	void findsABishopTakenByThePawnThatShieldedTheKing() throws Exception {
		// the d-pawn stands between the bishop on b5 and the king until it takes the bishop on c6
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"#Sol: 1.e4 Nc6 2.Bb5 a6 3.Bxc6 dxc6\n\n", 1);
		assertTrue(out.contains("1.e4 Nc6 2.Bb5 a6 3.Bxc6 dxc6"), out);
		// Black's two moves also come in the other order, so the game is cooked.
		assertTrue(out.contains("1.e4 a6 2.Bb5 Nc6 3.Bxc6 dxc6"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}

	@Test
	void findsAPawnThatCapturesTwice() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"#Sol: 1.e4 d5 2.exd5 c6 3.dxc6\n\n", 1);
		// The e-pawn takes on d5 and again on c6.
		assertTrue(out.contains("1.e4 d5 2.exd5 c6 3.dxc6"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void findsAQueenThatCapturesOnTheVictimsStartSquareWithExpensiveCollisionDetection() throws Exception {
		// The queen takes the h7 pawn on its start square; the expensive collision mode is
		// switched on for this run only.
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nexpensiveCollisionDetectionMode=on\n",
				"#Sol: 1.c4 c6 2.Qc2 a6 3.Qxh7\n\n", 1);
		assertTrue(out.contains("1.c4 c6 2.Qc2 a6 3.Qxh7"), out);
		// Black's c6 and a6 swap as well.
		assertTrue(out.contains("1.c4 a6 2.Qc2 c6 3.Qxh7"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}

	@Test
	void solvesALongGameWithManyCaptures() throws Exception {
		// a slice of more than 64 placements in the pawn matching's fill
		String game = "1.d3 d5 2.a3 c5 3.d4 cxd4 4.Qxd4 Qa5+ 5.b4 Bf5 6.bxa5 f6 7.Qxf6 Nxf6 8.a6 bxa6 9.f4 Bxc2"
				+ " 10.e4 dxe4 11.Kf2 Bxb1 12.Bxa6 g6 13.Be2 Na6 14.Bxa6 Rg8";
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n", "#Sol: " + game + "\n\n", 1);
		// Only the verdict is checked, not the games.
		assertTrue(out.contains("The problem is cooked."), out);
	}
}
