package ch.alnono.encoder.search;

/**
 * Plain holder; col is used as the active graph-id mask by the propagator and row as the base
 * threat mask by the evaluator.
 */
public final class Position {
	public int col;
	public int row;
}
