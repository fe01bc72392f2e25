/*
 * Saved state for undoing one landmark insertion in FrameStack: inserted links, old histories,
 * cell score and which case applied.
 */
package ch.alnono.b.a.b.search;

import ch.alnono.pss.state.PssHistory;

import java.util.ArrayList;
import java.util.List;

public final class MoveVariation {
    public final PssHistory forward = new PssHistory(null);
    public int weight;
    public int score;
    public int kind;
    public final List edges = new ArrayList(5);
    public final PssHistory backward = new PssHistory(null);
}
