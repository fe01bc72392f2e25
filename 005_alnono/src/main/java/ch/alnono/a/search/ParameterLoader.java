/*
 * Loads solver parameters from a key=value ini file and derives the per-position directory that
 * saved strategy batches go into. The file is the first argument, or AlnonoUI.ini in the working
 * directory. Failing that, AlnonoUI.ini beside the location the code was loaded from is tried, and
 * defaults are returned if no file is found. The strategy directory path is shared with
 * StrategyFileWriter and StrategyFileReader, so writer and reader agree on where batches live.
 */
package ch.alnono.a.search;

import ch.alnono.commons.evaluation.Evaluation;
import ch.alnono.commons.parameter.AlnonoParameters;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.eclipse.scout.rt.platform.util.IOUtility;

public class ParameterLoader {

  public static AlnonoParameters loadParameters(boolean isTest, String[] args) {
    String filename = "AlnonoUI.ini";
    if (args.length > 0) filename = args[0];
    File file = new File(filename);
    if (!file.exists()) {
      try {
        URI root = ParameterLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        // The parent of the code source location is used, so the ini next to a jar is found. This
        // fallback always looks for AlnonoUI.ini, even when a different name was passed.
        file = new File(new File(root).getParent() + File.separator + "AlnonoUI.ini");
      }
      catch (Exception ignored) {}
    }
    if (!file.exists()) {
      return AlnonoParameters.defaults();
    }

    List<String> lines = IOUtility.readLines(file, StandardCharsets.UTF_8.toString());
    HashMap parameters = new HashMap<>();
    for (String line : lines) {
      if (line.startsWith("#")) continue;
      String[] split = line.split("=");
      // Lines that do not split into exactly two parts are ignored. For example, "a=b=c" gives
      // three parts and "key=" gives only ["key"], so both are skipped.
      if (split.length != 2) continue;
      parameters.put(split[0].trim(), split[1].trim());
    }

    return AlnonoParameters.fromMap(parameters, false);
  }

  public static void ensureStrategyDirectory(AlnonoParameters p, Evaluation e) {
    // No directory is created when saving strategies is switched off (zero or negative).
    if (p.saveEveryXStrategiesToFile <= 0) return;
    String dir = strategyDirectory(e);
    try {
      Files.createDirectories(Path.of(dir));
    }
    catch (IOException ex) {
      throw new RuntimeException("Error creating strategy directory", ex);
    }
  }

  public static String strategyDirectory(Evaluation e) {
    // Slashes in the FEN become underscores so the position forms a single path segment, e.g.
    // "8/8/3k4" gives "s_8_8_3k4".
    return "strategies" + File.separator + "s_" + e.position.fen.replace("/", "_");
  }
}
