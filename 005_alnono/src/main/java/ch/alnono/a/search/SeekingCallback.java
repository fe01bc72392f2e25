/*
 * Sets found when the last solve produced a play, and counts and records that play;
 * SeekingListener reads found after each solve and clears it. A null play changes nothing.
 */
package ch.alnono.a.search;

import ch.alnono.game.play.result.PlayListener;
import ch.alnono.game.play.result.PlayResult;

public final class SeekingCallback implements PlayListener {
    public boolean found;
    private SeekingSolver owner;
    
    protected SeekingCallback(final SeekingSolver owner) {
        this.owner = owner;
    }
    
    @Override
    public final void onPlayed(final PlayResult play) {
        if (play != null) {
            found = true;
            owner.result.stats.metrics.analysed += 1L;
            owner.result.stats.counters.record(owner.parameters.printStrategies ?
                    play.describe() : null, play.forSide(0), play.forSide(1));
        }
    }
}
