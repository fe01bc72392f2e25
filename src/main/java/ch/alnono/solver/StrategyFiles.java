package ch.alnono.solver;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.scoring.Score;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.eclipse.scout.rt.platform.util.IOUtility;

/**
 * Utility class for strategy file management.
 * Provides file operations with directories, reading INI configuration files.
 */
public class StrategyFiles {

  /**
   * Reads and returns the current configuration parameter settings from INI file.
   *
   * @param isTest test mode flag, not used
   * @param args arguments passed to application main method
   * @return AlnonoParameters from AlnonoUI.ini file if found else from default parameters
   */
  public static AlnonoParameters loadParameters(boolean isTest, String[] args) {
    // The capitalised file name is tried first, then the lower-case one as a fallback for
    // case-sensitive file systems.
    File iniFile = findIniFile(args, "AlnonoUI.ini");
    if (iniFile == null) {
      iniFile = findIniFile(args, "alnonoUI.ini");
    }
    if (iniFile != null && iniFile.exists()) {
      // Lines starting with # are comments. Any other line must contain exactly one '='; lines
      // with no '=' or with several are silently skipped, and keys and values are trimmed.
      final var lines = IOUtility.readLines(iniFile, "UTF-8");
      var paraMap = new HashMap<String, String>();
      for (String line : lines) {
        if (!line.startsWith("#")) {
          String[] parts = line.split("=");
          if (parts.length == 2) {
            paraMap.put(parts[0].trim(), parts[1].trim());
          }
        }
      }
      // Reached only if a file exists; otherwise the built-in defaults are returned.
      return AlnonoParameters.fromMap(paraMap, false);
    } else {
      return AlnonoParameters.defaults();
    }
  }

  /**
   * Finds and returns the INI configuration file if found else null.
   *
   * @param args arguments passed to application main method
   * @param defaultName configuration file name
   * @return configuration file if found else null
   */
  private static File findIniFile(String[] args, String defaultName) {
    // A first program argument overrides the name and is checked relative to the working
    // directory. When that argument is given, defaultName is used only for the lookup next to the
    // code location.
    File file = new File(args.length > 0 ? args[0] : defaultName);
    if (file.exists()) {
      return file;
    }
    try {
      // The parent of the code source location is the directory holding the jar or the class
      // folder.
      String currentDirectoryPath = new File(
        StrategyFiles.class.getProtectionDomain().getCodeSource().getLocation().toURI()
      ).getParent();
      file = new File(currentDirectoryPath + File.separator + defaultName);
      if (file.exists()) {
        return file;
      }
    } catch (Exception e) {
      // Any failure while resolving the code location counts as not found.
      return null;
    }
    return null;
  }
  /**
   * Ensures the directory for storing strategies exists.
   * Creates directory if it does not exist.
   *
   * @param parameters user defined configuration parameters
   * @param targetScore target score
   */
  public static void ensureStrategyDirectory(AlnonoParameters parameters, Score targetScore) {
    // A value of zero or less disables saving, so the directory is not created.
    if (parameters.saveEveryXStrategiesToFile > 0) {
      String directoryPath = getStrategyDirectory(targetScore);
      try {
        Files.createDirectories(Path.of(directoryPath));
      } catch (IOException e) {
        throw new RuntimeException("Error creating strategy directory", e);
      }
    }
  }

  /**
   * Returns the directory path for the given target score.
   * 
   * @param targetScore target score for which the directory path is to be returned
   * @return directory path for the given score
   */
  public static String getStrategyDirectory(Score targetScore) {
    // A slash in the score name would otherwise create a nested directory, so it is replaced with
    // an underscore.
    return "strategies" + File.separator + "s_" + targetScore.notation.name.replace("/", "_");
  }
}
