/*
 * Loads solver parameters from an ini file of key=value lines, or uses defaults when none is
 * found. It also derives the per-board strategy directory shared by the strategy writer and
 * reader. createStrategyDirectory has to run before any batch is written, because the writer never
 * creates the directory.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.parameter.AlnonoParameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.eclipse.scout.rt.platform.util.IOUtility;

public class ConfigLoader {

	/**
	 * Both lookups try the upper-case name first and then the lower-case one. Lines starting with
	 * # are skipped, and a line must split into exactly two parts on '=': "k = v" gives key "k"
	 * and value "v", while "a=b=c" is dropped. A repeated key keeps its last value.
	 */
	public static AlnonoParameters load(boolean useUi, String[] args) {
		File alnonoUiIni = findIniFile(args, "AlnonoUI.ini");
		if (alnonoUiIni == null)
			alnonoUiIni = findIniFile(args, "alnonoUI.ini");
		if (alnonoUiIni != null && alnonoUiIni.exists())
			return AlnonoParameters.fromMap(IOUtility.readLines(alnonoUiIni, "UTF-8").stream()
					.filter(t -> !t.startsWith("#"))
					.map(t -> t.split("="))
					.filter(t -> t.length == 2)
					.collect(Collectors.toMap(t -> t[0].trim(), t -> t[1].trim(), (first, second) -> second, HashMap::new)), false);
		else
			return AlnonoParameters.createWithoutArgs();
	}

	private static File findIniFile(String[] args, String defaultIniFilename) {
		// A first argument replaces the file name, so both calls from load test that same path
		// before falling back to the folder of the running code source. Any failure resolving that
		// folder yields null.
		File iniFile = new File(args.length > 0 ? args[0] : defaultIniFilename);
		if (iniFile.exists())
			return iniFile;
		try {
			File jarLocation = new File(ConfigLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String f2s = jarLocation.getParent() + File.separator + defaultIniFilename;
			iniFile = new File(f2s);
			return iniFile.exists() ? iniFile : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static void createStrategyDirectory(AlnonoParameters parameters, Board board) {
		if (parameters.saveEveryXStrategiesToFile > 0) {
			String directoryName = strategyDirectory(board);
			try {
				Files.createDirectories(Path.of(directoryName));
			}
			catch (IOException e) {
				throw new RuntimeException("Error creating strategy directory", e);
			}
		}
	}

	public static String strategyDirectory(Board board) {
		// A board name "x/y" gives strategies/s_x_y, relative to the working directory.
		return "strategies" + File.separator + "s_" + board.info.name.replace("/", "_");
	}
}
