/*
 * Records StepInfo objects together with their moves value at save time; restore writes the saved
 * values back from newest to oldest, so a step saved twice ends with its earliest value.
 */
package ch.alnono.search;

import ch.alnono.solver.graph.model.path.StepInfo;

// Remembers step values so that they can be put back later
public final class MoveStack {
    private final StepInfo[] entries = new StepInfo[64];
    private final int[] savedValues = new int[64];
    private int top;

    protected final void clear() {
        top = -1;
    }

    protected final void save(StepInfo step) {
        entries[++top] = step;
        savedValues[top] = step.moves;
    }

    protected final void restore() {
        for (int i = top; i >= 0; i--) {
            entries[i].moves = savedValues[i];
        }
    }
}
