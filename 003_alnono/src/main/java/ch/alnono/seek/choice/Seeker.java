/*
 * Decides, across threads, which PieceScheduler may claim a set of choices at the highest index
 * pair seen so far. take and restore both hold the same lock. savedPair holds the highest pair
 * accepted, and taken maps copies of the choices accepted at that pair to their schedulers. A
 * lower pair is refused and a higher pair empties the map and becomes the saved pair. An equal
 * pair is accepted unless another scheduler already holds those choices.
 */
package ch.alnono.seek.choice;

import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.engine.search.pawn.PpmIndexPair;

import java.util.HashMap;
import java.util.Map;

public final class Seeker {

    private final Object lock;

    /**
     * Keys are copies of SeekPartChoices, so later changes to a caller's choices leave stored keys
     * and their hashes unchanged.
     */
    private final Map taken;
    
    /**
     * Starts as the pair built from the strategy analysis and changes only when take sees a higher
     * pair.
     */
    private final PpmIndexPair savedPair;

    private final AlnonoParameters params;
    
    private final ChessUtils logger;

    public Seeker(AlnonoParameters params, StrategyAnalysis strategyAnalysis) {
        this.params = params;
        this.logger = new ChessUtils(params);
        lock = new Object();
        taken = new HashMap();   
        savedPair = new PpmIndexPair(strategyAnalysis);
    }

    public final boolean take(PpmIndexPair pair, SeekPartChoices choices, PieceScheduler allocatedScheduler) {
        synchronized (lock) {
            int compare = pair.compareIndex(savedPair);
            if (compare < 0) {
                return false;
            }
            if (compare > 0) {
                taken.clear();
                taken.put(choices.copy(), allocatedScheduler);
                // Only the two indices are copied; compareIndex alone decides what counts as
                // higher.
                savedPair.whiteIndex = pair.whiteIndex;
                savedPair.blackIndex = pair.blackIndex;
                logTake(pair, choices);
                return true;
            }
            /*
             * Previously taken PieceScheduler for the given index.
             */
            PieceScheduler scheduler = (PieceScheduler) taken.get(choices);
            // Identity, not equals, decides here, so the same scheduler may take the same choices
            // again.
            if (scheduler == allocatedScheduler) {
                logTake(pair, choices);
                return true;
            }
            if (scheduler == null) {
                taken.put(choices.copy(), allocatedScheduler);
                logTake(pair, choices);
                return true;
            }
            return false;
        }
    }

    private void logTake(PpmIndexPair pair, SeekPartChoices choices) {
        // Level 0 or below logs nothing; 1 logs only takes with blackIndex 0 and both variants 0;
        // 2 drops the blackIndex test; 3 needs only variant 1 to be 0; 4 logs every take; higher
        // levels log nothing.
        if (params.printPpmIndexPairLevel <= 0) {
            return;
        }
        if (params.printPpmIndexPairLevel == 1) {
            if (pair.blackIndex == 0 && choices.promotionVariants.variants[0] == 0 && choices.promotionVariants.variants[1] == 0) {
                logger.println("Seeker take: " + pair + ", choices: " + choices);
            }
        } else if (params.printPpmIndexPairLevel == 2) {
            if (choices.promotionVariants.variants[0] == 0 && choices.promotionVariants.variants[1] == 0) {
                logger.println("Seeker take: " + pair + ", choices: " + choices);
            }
        } else if (params.printPpmIndexPairLevel == 3) {
            if (choices.promotionVariants.variants[1] == 0) {
                logger.println("Seeker take: " + pair + ", choices: " + choices);
            }
        } else if (params.printPpmIndexPairLevel == 4) {
            logger.println("Seeker take: " + pair + ", choices: " + choices);
        }
    }

    public final void restore(PpmIndexPair pair) {
        synchronized (lock) {
            pair.whiteIndex = savedPair.whiteIndex;
            pair.blackIndex = savedPair.blackIndex;
        }
    }
}
