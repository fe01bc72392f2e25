/*
 * Turns each SolveStatus constant's ordinal into a fixed case number from 1 to 5, filled once when
 * the class loads, so a switch can branch on those numbers.
 */
package ch.alnono.ui;

import ch.alnono.core.solver.SolveStatus;

/**
 * Maps each {@link SolveStatus} constant to its case index for switch statements.
 */
final class SolveStatusSwitchMap {
    /**
     * Indexed by ordinal, and any slot left unset stays 0, which matches no case.
     */
    static final int[] $SwitchMap$ch$alnono$core$solver$SolveStatus = new int[SolveStatus.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time only leaves its own
        // slot at 0.
        try {
            $SwitchMap$ch$alnono$core$solver$SolveStatus[SolveStatus.Correct.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ch$alnono$core$solver$SolveStatus[SolveStatus.Cooked.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ch$alnono$core$solver$SolveStatus[SolveStatus.NoSolution.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ch$alnono$core$solver$SolveStatus[SolveStatus.Exception.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$ch$alnono$core$solver$SolveStatus[SolveStatus.Aborted.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
