package ch.alnono.solver;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.b.c.b.pathdata.StrategyData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Buffers strategies and serialises them in batches of saveEveryXStrategiesToFile per file; the
 * class has no synchronisation.
 */
public final class StrategyFileWriter {

  private final List buffer;
  private final AlnonoParameters parameters;
  private final int runId;
  private final String directory;
  private int fileCounter;

  /**
   * Creates a new StrategyFileWriter.
   *
   * @param parameters runtime parameters used by the solver
   * @param runId number used in the names of the written files
   * @param targetScore score whose strategy directory is used
   */
  public StrategyFileWriter(AlnonoParameters parameters, int runId, Score targetScore) {
    this.parameters = parameters;
    this.runId = runId;
    this.buffer = new ArrayList<>();
    this.directory = StrategyFiles.getStrategyDirectory(targetScore);
  }

  /**
   * Buffers a strategy and writes the buffer to a file once it holds the configured number of
   * strategies.
   *
   * @param solution Data structure representing a solution strategy
   */
  public final void record(Graph solution) {
    if (parameters.saveEveryXStrategiesToFile > 0) {
      addToBuffer(solution);
      // If enough strategies are buffered, flush to file
      if (buffer.size() == parameters.saveEveryXStrategiesToFile) {
        flushToFile();
      }
    }
  }

  /**
   * Adds a strategy to the buffer.
   *
   * @param solution Data structure representing the strategy.
   */
  public final void addToBuffer(Graph solution) {
    // Create a StrategyData object from the graph
    StrategyData data = StrategyData.fromSource(solution);
    buffer.add(data);
  }

  /**
   * Flushes the buffered strategies to a file.
   */
  private void flushToFile() {
    // Names are S_runId_counter.dat, so runs with different ids do not overwrite each other, and
    // the reader's filter picks these files up.
    String fileName = directory + File.separator + "S_" + runId + "_" + fileCounter++ + ".dat";
    ObjectOutputStream out = null;
    try {
      FileOutputStream fos = new FileOutputStream(fileName);
      out = new ObjectOutputStream(fos);
      out.writeObject(buffer);
    } catch (IOException e) {
      // On a write error the batch is still cleared below, so those strategies are lost.
      final var logger = new BoardHelper(parameters);
      logger.log("Error writing to file: " + fileName);
      e.printStackTrace();
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ex) {
          throw new RuntimeException("", ex);
        }
      }
    }
    // Clear the buffer after writing
    buffer.clear();
  }

  /** Flushes remaining strategies in the buffer to the file. */
  public final void flush() {
    // Flush any remaining strategies in the buffer
    if (buffer.size() > 0) {
      // Call once at the end of the run to write a final partial batch.
      flushToFile();
    }
  }
}
