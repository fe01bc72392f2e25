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
		return run(dir, "", ini, problems, results);
	}

	/** jvmOptions go to the program's JVM (e.g. "-Xmx8g"); the screen's text stays in dir/screen.txt. */
	static String run(Path dir, String jvmOptions, String ini, String problems, int results) throws IOException, InterruptedException {
		Files.writeString(dir.resolve("AlnonoUI.ini"), "inputFileName=problems.txt\noutputFileName=out.txt\n" + ini);
		Files.writeString(dir.resolve("problems.txt"), problems);
		Files.deleteIfExists(dir.resolve("out.txt"));
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		String command = java + " " + jvmOptions + " -Djava.awt.headless=true -cp " + System.getProperty("java.class.path")
				+ " ch.alnono.ui.AlnonoUIMain AlnonoUI.ini";
		Process process = new ProcessBuilder("script", "-qec", command, "/dev/null")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("screen.txt").toFile()).start();
		File out = dir.resolve("out.txt").toFile();
		OutputStream keys = process.getOutputStream();
		long end = System.currentTimeMillis() + 120_000;
		String text = "";
		while (System.currentTimeMillis() < end && process.isAlive()) {
			if (!out.exists()) {
				// the screen asks the terminal for its size (the program makes out.txt after it): a cursor report
				// answers at once, where script(1) gives none and the screen waits 5 seconds for each query
				keys.write("\033[50;200R".getBytes(StandardCharsets.US_ASCII));
				keys.flush();
			}
			text = out.exists() ? Files.readString(out.toPath(), StandardCharsets.UTF_8) : "";
			if (text.split("Solving time", -1).length > results) {
				break;
			}
			Thread.sleep(200);
		}
		try (keys) {
			keys.write('q');
		} catch (IOException e) {
			// the program has ended already
		}
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return out.exists() ? Files.readString(out.toPath(), StandardCharsets.UTF_8) : "";
	}
}
