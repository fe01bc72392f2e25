/*
 * Buffers strategies and serializes them in batches to files named S_<workerId>_<counter>.dat.
 * These files sit in the board's strategy directory, where StrategyFileReader picks them up. A
 * threshold of zero or less disables saving entirely. Each worker needs its own id so that file
 * names do not collide. flush must be called at the end so a partial batch is still written.
 */
package ch.alnono.solver.io;

import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.engine.strategy.data.store.StrategyData;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.parameter.AlnonoParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class StrategyFileWriter {

	private final List<StrategyData> pending;
	private int fileCounter;
	private final AlnonoParameters alnonoParameters;
	private final int workerId;
	private final String directory;

	public StrategyFileWriter(AlnonoParameters parameters, int workerId, Board startBoard) {
		alnonoParameters = parameters;
		this.workerId = workerId;
		pending = new ArrayList<>();
		directory = ConfigLoader.strategyDirectory(startBoard);
	}

	public final void add(BoardView strategy) {
		if (alnonoParameters.saveEveryXStrategiesToFile > 0) {
			pending.add(StrategyData.fromSource(strategy));

			// Writing exactly at the threshold keeps each file at that many strategies. For
			// example, a threshold of 100 writes on the 100th add.
			if (pending.size() == alnonoParameters.saveEveryXStrategiesToFile)
				writeBatchToFile();
		}
	}

	private void writeBatchToFile() {
		// The counter advances even when the write fails, so a later batch never reuses a name.
		String file = directory + File.separator + "S_" + workerId + "_" + fileCounter++ + ".dat";
		FileOutputStream f = null;
		ObjectOutputStream obj = null;
		try {
			f = new FileOutputStream(file);
			obj = new ObjectOutputStream(f);
			obj.writeObject(pending);
		} catch (IOException e) {
			new ChessUtils(alnonoParameters).println("Error writing to file: " + file);
			e.printStackTrace();
		} finally {
			try {
				if (obj != null)
					obj.close();
			} catch (IOException e) {
				throw new RuntimeException("", e);
			}
		}
		// The buffer is cleared after every attempt, whether or not the write succeeded.
		pending.clear();
	}

	/**
	 * Writes any remainder smaller than the threshold. Nothing is written when the buffer is
	 * empty.
	 */
	public final void flush() {
		if (pending.size() > 0)
			writeBatchToFile();
	}
}
