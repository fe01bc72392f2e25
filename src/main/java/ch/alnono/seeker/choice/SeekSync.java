/*
 * Coordinates strategy sync steps under one lock: advanceIfNewer accepts each part number once and
 * in sequence, and setNodeCount checks that every caller reports the same node count. In unit-test
 * context it also keeps the highest pawn-matching index pair seen and logs it at the configured
 * level.
 */
package ch.alnono.seeker.choice;

import ch.alnono.chess.engine.search.pawn.PpmIndexPair;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.b.c.b.b.pawnmatching.PawnMatchingSearch;
import ch.alnono.chess.castling.SeekController;

import java.util.Date;

import org.eclipse.scout.rt.platform.util.date.DateUtility;

public final class SeekSync {
    private final BoardHelper log;

    /**
     * Pattern counts per side, read once at construction and used only in the progress text.
     */
    private final int whiteCount;
    private final int blackCount;

    private final Object lock;
    /**
     * Last accepted part; it starts at 0, so the first accepted part is 1.
     */
    private long _lastSync;
    private final AlnonoParameters parameters;
    private long nodeCount;
    private final PpmIndexPair progress;

    public SeekSync(AlnonoParameters parameters, PositionAnalyzer board) {
        this.parameters = parameters;
        log = new BoardHelper(parameters);
        lock = new Object();
        whiteCount = board.sides[0].patterns.size();
        blackCount = board.sides[1].patterns.size();
        this.progress = new PpmIndexPair(board);
    }

    /**
     * Parts must arrive in order: with _lastSync at 3, part 5 throws, part 3 or lower returns
     * false, and part 4 is stored and returns true.
     */
    public final boolean advanceIfNewer(long part, SeekController seeker) {
        synchronized (lock){
            if(part>_lastSync+1L){
                throw new IllegalStateException("Strategy sync error");
            }
            if(_lastSync>=part){
                return false;
            }
            if(parameters.unitTestContext){
                int whiteIndex = ((PawnMatchingSearch) seeker.searches[0]).index;
                int blackIndex = ((PawnMatchingSearch) seeker.searches[1]).index;
                boolean advanced;
                //Only a newer index pair counts as progress
                if(whiteIndex<=progress.whiteIndex && (whiteIndex!=progress.whiteIndex || blackIndex<=progress.blackIndex)){
                    advanced = false;
                }else{
                    progress.blackIndex = blackIndex;
                    progress.whiteIndex = whiteIndex;
                    advanced = true;
                }
                if(advanced){
                    // Level 1 logs only when the stored black index is 0, level 2 logs every
                    // advance, and any other level logs nothing.
                    if(parameters.printPpmIndexPairLevel>0){
                        if(parameters.printPpmIndexPairLevel==1){
                            if(progress.blackIndex==0){
                                log.log(DateUtility.format(new Date(), "dd.MM  hh:mm:ss")+". Seeker take: "+describeProgress());
                            }
                        }else if(parameters.printPpmIndexPairLevel==2){
                            log.log(DateUtility.format(new Date(), "dd.MM  hh:mm:ss")+". Seeker take: "+describeProgress());
                        }
                    }
                }
            }
            _lastSync=part;
            return true;
        }
    }

    public final void setNodeCount(long c){
        synchronized (lock){
            // Zero means not yet set: the first non-zero count is stored, and any later different
            // count, 0 included, throws.
            if(nodeCount==0){
                nodeCount=c;
            }
            else if(nodeCount!=c){
                throw new IllegalStateException("Strategy sync error, wrong node count, got "+nodeCount+", but received: "+c);
            }
        }
    }


    private String describeProgress() {
        // Indexes are shown one-based, against the side's pattern count.
        return "w: (" + (progress.whiteIndex + 1) + "/" + whiteCount + "), b: (" + (progress.blackIndex + 1) + "/" + blackCount + ")";
    }


}
