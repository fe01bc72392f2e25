/*
 * Holds one solver's working state: its move buffer, search table, move stack, frames and
 * statistics, plus the cooking flag and the results it collects. PlayingSolver fills the table and
 * move stack; SeekingSolver fills the frames.
 */
package ch.alnono.solver.io;

import ch.alnono.engine.search.core.frame.SearchFrame;
import ch.alnono.engine.seek.core.scheduler.SeekerStatistics;
import ch.alnono.engine.verify.search.MoveBuffer;
import ch.alnono.engine.verify.search.table.SearchTable;
import ch.alnono.notation.moves.MoveStack;

public final class SearchContext
{
	public final MoveBuffer moveBuffer = new MoveBuffer();

	public SearchTable problemSolver2;
	public MoveStack moveStack;

	public final SeekerStatistics statistics = new SeekerStatistics();
	/**
	 * volatile, so a change to it made on one thread is seen by other threads.
	 */
	public volatile boolean cooking;
	public final SolvingResults results = new SolvingResults();
	public SearchFrame[] positions;
}
