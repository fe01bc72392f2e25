/*
 * Reads back serialized strategy batches, one file per call. It reads the .dat files found in the
 * board's strategy directory at construction time. A missing directory aborts the search
 * immediately.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.board.Board;
import ch.alnono.engine.strategy.data.store.StrategyData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

public final class StrategyFileReader {

	private final File[] files;
	private int index;

	public StrategyFileReader(Board startBoard) {
		String strategyDir = ConfigLoader.strategyDirectory(startBoard);
		File directory = new File(strategyDir);
		if (!directory.exists())
			throw new SearchAbortException();

		// The order of listFiles is not defined, so batches come back in no guaranteed sequence.
		files = directory.listFiles((dir, name) -> name.endsWith("dat"));
		index = -1;
	}

	@SuppressWarnings("unchecked")
	public final List<StrategyData> readNextBatch() {
		// The index starts at -1 and is incremented before the check, so the first call reads
		// files[0]. Every call after the last file returns an empty list.
		if (++index >= files.length)
			return Collections.emptyList();

		File fileToRead = files[index];
		ObjectInputStream ois = null;
		try {
			FileInputStream fis = new FileInputStream(fileToRead.getAbsolutePath());
			ois = new ObjectInputStream(fis);
			return (List<StrategyData>)ois.readObject();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try { ois.close();
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
		// A file that fails to open or deserialize also yields an empty list, which cannot be told
		// apart from the end of the files.
		return Collections.emptyList();
	}

}
