package ch.alnono.seeker.choice;

import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.commons.moves.PieceNames;

import java.util.Arrays;

/**
 * The victim paths of one side: one int row per fixed piece, sized to its squares (003's
 * seek/choice/VictimPaths over 002's PositionKey).
 */
public final class SeekPart {

	/** The lower four bits of an entry index PieceNames.names. */
	public final int[][] paths;

	/** Every slot starts at zero. */
	public SeekPart(PositionKey[] pieces) {
		paths = new int[pieces.length][];
		for (int i = 0; i < pieces.length; i++) {
			paths[i] = new int[pieces[i].pieceSquares.length];
		}
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return Arrays.deepEquals(paths, ((SeekPart) o).paths);
	}

	@Override
	public final int hashCode() {
		return Arrays.deepHashCode(paths);
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append("{victims: ");
		for (int i = 0; i < paths.length; i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append("Path ").append(i).append(": ");
			for (int j = 0; j < paths[i].length; j++) {
				if (j > 0) {
					b.append(", ");
				}
				b.append(PieceNames.names[paths[i][j] & 0xf]);
			}
		}
		b.append("}");
		return b.toString();
	}
}
