package ch.alnono.search;

import java.util.Arrays;

import ch.alnono.engine.solver.request.ExchangeListener;
import ch.alnono.engine.solver.request.RequestSink;
import ch.alnono.engine.strategy.path.board.BoardView;

/**
 * Passes a listener downstream only when the current snapshot has not been seen since the last
 * reset. Clean models always pass.
 */
public final class UniqueRequestSink implements RequestSink {

	private final Position model;
	private final RequestSink downstream;
	private BoardView[] seen = new BoardView[200];
	private int size;

	public UniqueRequestSink(Position model, RequestSink downstream) {
		this.model = model;
		this.downstream = downstream;
	}

	@Override
	public final void accept(ExchangeListener listener) {
		boolean isUnique = true;
		if (model.dirty) {
			BoardView current = model.info.snapshot();

			// Slots run 0..size inclusive, so reset must set size to -1 before first use. The
			// array starts with room for 200 snapshots and grows when full.
			for (int i = 0; i <= this.size; i++) {
				if (current.equals(seen[i])) {
					isUnique = false;
					break;
				}
			}

			if (isUnique) {
				if (this.size + 1 >= this.seen.length) {
					this.seen = Arrays.copyOf(this.seen, this.seen.length * 2);
				}
				this.seen[++this.size] = current;
			}
		}

		if (isUnique) {
			downstream.accept(listener);
		}
	}

	public final void reset() {
		// A size of -1 means empty; the next stored snapshot goes to slot 0.
		this.size = -1;
	}

}
