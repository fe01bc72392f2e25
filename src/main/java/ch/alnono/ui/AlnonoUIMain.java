/*
 * Loads the parameters from the command-line arguments, with false as the first argument, and runs
 * a SimulationScreen built from them.
 */
package ch.alnono.ui;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.solver.StrategyFiles;

public class AlnonoUIMain {

	public static void main(String[] args) {
		AlnonoParameters parameters = StrategyFiles.loadParameters(false, args);
		SimulationScreen solver = new SimulationScreen(parameters);
		solver.run();
	}
}
