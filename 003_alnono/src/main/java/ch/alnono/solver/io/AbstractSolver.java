/*
 * Gives every solver the same base: its id, its parameters, a fresh SearchContext for its own
 * state, a ChessUtils used for printing, and the shared abort flag. Subclasses put their work loop
 * in solve() and poll strategySource.value to stop early.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.VolatileBooleanHolder;
import ch.alnono.commons.parameter.AlnonoParameters;

public abstract class AbstractSolver
{
	public final SearchContext state;
	public final AlnonoParameters parameters;
	public final int id;
	public final ChessUtils strategyGenerator;
	/**
	 * Holds the abort flag passed to the constructor; subclasses read its value field in their
	 * loops.
	 */
	public final VolatileBooleanHolder strategySource;


	public AbstractSolver(int id, AlnonoParameters parameters, VolatileBooleanHolder abortFlag){
		this.parameters = parameters;
		this.id = id;
		this.strategySource = abortFlag;
		// Each solver gets its own context, so results and buffers are not shared between solver
		// instances.
		state = new SearchContext();
		strategyGenerator = new ChessUtils(parameters);
	}

	// --------------------------------------------------------------------------------------------
	public abstract void solve();
}
