/*
 * Reads back the strategy batches written by StrategyFileWriter for one position, one file per
 * readNextBatch call. The file list is taken once, at construction, from the position's strategy
 * directory, keeping names ending in "dat". Each call deserializes the next file's list. An empty
 * list marks the end and is also returned when a file cannot be read, after the error is printed.
 */
package ch.alnono.a.search;

import ch.alnono.commons.evaluation.Evaluation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

public final class StrategyFileReader {
  private final File[] files;
  private int fileno;

  public StrategyFileReader(Evaluation e) {
    String strategyDir = ParameterLoader.strategyDirectory(e);
    // listFiles returns null when the directory is missing; readNextBatch then reports no files.
    files = new File(strategyDir).listFiles(pathname -> pathname.getName().endsWith("dat"));
    // Starting at -1 lets the first readNextBatch increment to index 0.
    fileno = -1;
  }

  public final List readNextBatch() {
    fileno++;
    // File.listFiles gives no guaranteed order, so batches may come back in any order.
    if (files == null || fileno >= files.length) return Collections.emptyList();

    File f = files[fileno];

    ObjectInputStream ois = null;
    try {
      FileInputStream fis = new FileInputStream(f.getAbsolutePath());
      ois = new ObjectInputStream(fis);
      return (List) ois.readObject();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      if (ois != null) {
        try {
          ois.close();
        }
        catch (IOException ioEx) {
          ioEx.printStackTrace();
        }
      }
    }
    return Collections.emptyList();
  }
}
