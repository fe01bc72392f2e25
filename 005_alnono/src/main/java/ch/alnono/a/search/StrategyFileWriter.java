/*
 * Buffers strategy boards in serializable form and writes each full batch as one serialized list
 * to the position's strategy directory, which ensureStrategyDirectory must have created. Files are
 * named S_runId_n.dat, with n counting up per writer, so parallel runs with distinct ids do not
 * overwrite each other. flush writes the remaining partial batch and must be called at the end of
 * a run. For example, with a batch size of 100, 250 boards give files _0 and _1 while adding, and
 * flush writes _2 with 50 boards.
 */
package ch.alnono.a.search;

import ch.alnono.analysis.strategy.io.serial.BoardSerializer;
import ch.alnono.analysis.strategy.model.position.Board;
import ch.alnono.commons.evaluation.Evaluation;
import ch.alnono.commons.parameter.AlnonoParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class StrategyFileWriter {
  private final AlnonoParameters parameters;
  private final int runId;
  private String directory;

  private final List buffer;
  private int fileCounter;

  public StrategyFileWriter(AlnonoParameters p, int runId, Evaluation e) {
    this.parameters = p;
    this.runId = runId;
    this.buffer = new ArrayList<>();
    this.directory = ParameterLoader.strategyDirectory(e);
  }

  public final void addStrategy(Board board) {
    if (parameters.saveEveryXStrategiesToFile <= 0) return;

    buffer.add(BoardSerializer.toSerializable(board));
    // The equality check fires exactly when the buffer reaches the batch size, because writeBuffer
    // empties it each time.
    if (buffer.size() == parameters.saveEveryXStrategiesToFile) writeBuffer();
  }

  private void writeBuffer() {
    String filename = directory + File.separator + "S_" + runId + "_" + fileCounter++ + ".dat";
    ObjectOutputStream oos = null;
    try {
      FileOutputStream fos = new FileOutputStream(filename);
      oos = new ObjectOutputStream(fos);
      oos.writeObject(buffer);
    }
    catch (IOException ex) {
      System.out.println("Error writing to file: " + filename);
      ex.printStackTrace();
    }
    finally {
      if (oos != null) {
        try {
          oos.close();
        }
        catch (IOException ioEx) {
          // A failure to close is rethrown, while a failed write is only logged.
          throw new RuntimeException("", ioEx);
        }
      }
    }
    // The buffer is cleared after every attempt, whether or not the write succeeded.
    buffer.clear();
  }

  public final void flush() {
    if (buffer.size() > 0) {
      writeBuffer();
    }
  }

}
