/*
 * Starts the terminal UI: it loads parameters from the command-line arguments, and the parallelize
 * flag picks the multi-threaded or single-threaded variant.
 */
package ch.alnono.ui;

import ch.alnono.a.search.ParameterLoader;
import ch.alnono.commons.parameter.AlnonoParameters;

/**
 * UI entry point.
 */
public class AlnonoUIMain {

    public static void main(String[] args) {
        AlnonoParameters parms = ParameterLoader.loadParameters(false, args);
        var ui = parms.parallelize ? new MultiThreadedUI(parms) : new SingleThreadedUI(parms);
        ui.run();
    }
}
