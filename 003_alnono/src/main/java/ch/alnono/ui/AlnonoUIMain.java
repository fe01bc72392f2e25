package ch.alnono.ui;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.solver.io.ConfigLoader;

/**
 * The Class AlnonoUIMain.
 */
public class AlnonoUIMain {

	/**
	 * Execute Alnono in UI mode using the lanterna library.
	 * 
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
	
		// Loads the parameters from the command line; the false flag is passed through to the
		// loader unchanged.
		AlnonoParameters params = ConfigLoader.load(false, args);
		ScreenRunner s = new ScreenRunner(params);
		s.run();
	}
}
