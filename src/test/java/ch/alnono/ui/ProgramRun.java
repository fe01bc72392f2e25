package ch.alnono.ui;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program as a user does (AlnonoUIMain with an AlnonoUI.ini in a folder of its own),
 * on a pseudo terminal from script(1), since the screen needs one. Waits until the output file
 * holds a result for every problem, then presses a key, which ends the program.
 */
final class ProgramRun {

	static String run(Path dir, String ini, String problems, int results) throws IOException, InterruptedException {
		Files.writeString(dir.resolve("AlnonoUI.ini"), "inputFileName=problems.txt\noutputFileName=out.txt\n" + ini);
		Files.writeString(dir.resolve("problems.txt"), problems);
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		String command = java + " -Djava.awt.headless=true -cp " + System.getProperty("java.class.path")
				+ " ch.alnono.ui.AlnonoUIMain AlnonoUI.ini";
		Process process = new ProcessBuilder("script", "-qec", command, "/dev/null")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("screen.txt").toFile()).start();
		File out = dir.resolve("out.txt").toFile();
		long end = System.currentTimeMillis() + 120_000;
		String text = "";
		while (System.currentTimeMillis() < end && process.isAlive()) {
			text = out.exists() ? Files.readString(out.toPath(), StandardCharsets.UTF_8) : "";
			if (text.split("Solving time", -1).length > results) {
				break;
			}
			Thread.sleep(200);
		}
		try (OutputStream key = process.getOutputStream()) {
			key.write('q');
		} catch (IOException e) {
			// the program has ended already
		}
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return out.exists() ? Files.readString(out.toPath(), StandardCharsets.UTF_8) : "";
	}
}
