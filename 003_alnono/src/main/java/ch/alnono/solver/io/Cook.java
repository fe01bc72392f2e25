/*
 * Records one cooked strategy: a snapshot of the board together with the alternative solutions
 * found for it.
 */
package ch.alnono.solver.io;

import ch.alnono.engine.seek.api.model.StrategyView;
import ch.alnono.notation.moves.Variation;

import java.util.Arrays;

public final class Cook
{
	public final Variation[] solutions;
	public final StrategyView strategy;


	// ------------------------------------------------------------------------------------------------
	public Cook(StrategyView pattern, Variation[] solutionList){
		this.solutions = solutionList;
		this.strategy = pattern;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final String toString(){
		// deepToString prints each Variation through its own toString; the strategy is left out of
		// the text.
		return "Cook [" + Arrays.deepToString(solutions) + "]";
	}
}
