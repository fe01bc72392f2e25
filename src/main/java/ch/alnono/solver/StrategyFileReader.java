package ch.alnono.solver;

import ch.alnono.commons.scoring.Score;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads strategy files one at a time, in sorted name order; readNext is synchronized so that
 * concurrent callers each take a different file.
 */
public final class StrategyFileReader {

  private final File[] files;
  private int index;

  /**
   * Constructor initializes reader for specified score's strategies.
   *
   * @param score score for which strategies are to be read
   */
  public StrategyFileReader(Score score) {
    final var directoryPath = StrategyFiles.getStrategyDirectory(score);
    final var dir = new File(directoryPath);

    // Ensure the directory path exists
    if (!dir.exists()) {
      // Fails when the strategy directory for the score does not exist.
      throw new SolverException();
    }

    // Get all files in the directory with the specified extension
    files = dir.listFiles(f -> f.getName().endsWith("dat"));

    // Sort the files if needed
    if (files != null) {
      Arrays.sort(files);
    }

    // Initialize index
    index = -1;
  }

  /**
   * Reads the strategies stored in the next file if available.
   * 
   * @return the list read from the next file, or an empty list if there is none or reading fails
   */
  public final synchronized List readNext() {
    index++;
    // Once all files are consumed, every further call returns an empty list, so callers can loop
    // until they get an empty result.
    if (index >= files.length) {
      return Collections.emptyList();
    }
    final var theFile = files[index];
    ObjectInputStream in = null;
    try {
      FileInputStream fis = new FileInputStream(theFile.getAbsolutePath());
      in = new ObjectInputStream(fis);
      // The index has already advanced, so a file that fails to read is skipped, not retried.
      return (List) in.readObject();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    return Collections.emptyList();
  }
}
