package ch.alnono.solver.strategy;

/** Strategy execution counters */
public final class Counts {
	
	public long unfilteredCount;
	public long filteredCount;
	public long analyzedCount;
	
	/** @return Filtered strategies that were not analyzed */
	public final long remaining() {
		// Counts filtered strategies that were skipped, e.g. by a null context or with analysis
		// off.
		return filteredCount - analyzedCount;
	}
}
