/*
 * Hands out reusable search task objects for one slot of a SeekController. Most task types sit in
 * a fixed-size array, with one entry of counters acting as its stack top. Each getter raises that
 * counter, builds a task only if the array entry is still empty, and returns it; release lowers
 * the counter again. The three castling tasks are built once on first request, and the
 * PromotionVariantSearch is built once in the constructor.
 */
package ch.alnono.engine.core.search.task;

import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.chess.Position;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.engine.search.attack.AssassinationSquare;
import ch.alnono.chess.puzzle.castling.CastlingMove;
import ch.alnono.b.c.b.b.castling.CastlingObstruction;
import ch.alnono.b.c.b.b.castling.PerformCastling;
import ch.alnono.game.task.distance.DistanceTableTask;
import ch.alnono.chess.puzzle.move.AssassinMoveGenerator;
import ch.alnono.chess.puzzle.move.ForcedMove;
import ch.alnono.game.task.officer.OfficerFateTask;
import ch.alnono.game.task.officer.OfficerTrappedTask;
import ch.alnono.b.c.b.b.pawnopposition.PawnOppositionSearch;
import ch.alnono.b.c.b.b.promotion.PromotionSearch;
import ch.alnono.b.c.b.b.promotion.PromotionVariantSearch;
import ch.alnono.game.task.square.FinalSquareTask;
import ch.alnono.engine.core.search.task.support.SupportSearch;
import ch.alnono.victimsearch.AssignVictimSearch;
import ch.alnono.victimsearch.PawnCaptureSearch;
import ch.alnono.victimsearch.VictimSearch;

import java.util.Arrays;

public final class ObjectPool
{
    private final PromotionVariantSearch model;
    private PerformCastling primaryCoder;
    private CastlingMove secondaryCoder;
    private CastlingObstruction tertiaryCoder;
    private final AssignVictimSearch[] huffmanTables;
    private final ForcedMove[] frames;
    private final AssassinMoveGenerator[] blockCoders;
    private final VictimSearch[] channelCoders;
    private final PawnOppositionSearch[] scaleCoders;
    private final PawnCaptureSearch[] spectrumCoders;
    private final AssassinationSquare[] stereoCoders;
    private final OfficerFateTask[] residualCoders;
    private final DistanceTableTask[] tailCoders;
    private final OfficerTrappedTask[] bitCoders;
    private final SupportSearch[] padCoders;
    private final PromotionSearch[] noiseCoders;
    private final FinalSquareTask[] quantCoders;
    // Index of the last handed-out instance per pool, -1 when none is in use
    private final int[] counters;
    private final int slot;
    private final SeekController header;

    public ObjectPool(final int slot, final SeekController header)
    {
        this.slot = slot;
        this.header = header;
        // There are twenty-one counters, but getters use only indices 2 to 8, 12 to 15, 19 and 20.
        // All start at -1, so the first get raises a counter to 0.
        this.counters = new int[21];
        Arrays.fill(this.counters, -1);
        this.model = new PromotionVariantSearch(header, slot);
        int size = 0;
        // The AssignVictimSearch capacity is the total number of pieceSquares entries across the
        // keys of the side at Indexes.slots[slot].
        for (final PositionKey positionKey : header.sides[Indexes.slots[slot]].keys)
        {
            size += positionKey.pieceSquares.length;
        }
        this.huffmanTables = new AssignVictimSearch[size];
        this.frames = new ForcedMove[4];
        final Position positionTable = header.data.position.table;
        // ownCount and opponentCount are 16 minus each side's sizes entry. For example,
        // sizes[slot] of 12 gives ownCount 4, so 14 VictimSearch and 4 AssassinationSquare objects
        // may be out at once.
        final int ownCount = 16 - positionTable.sizes[slot];
        final int opponentCount = 16 - positionTable.sizes[Indexes.slots[slot]];
        this.blockCoders = new AssassinMoveGenerator[opponentCount];
        this.channelCoders = new VictimSearch[ownCount + 10];
        this.spectrumCoders = new PawnCaptureSearch[opponentCount + 10];
        this.scaleCoders = new PawnOppositionSearch[18];
        this.stereoCoders = new AssassinationSquare[ownCount];
        this.residualCoders = new OfficerFateTask[7];
        this.quantCoders = new FinalSquareTask[15];
        // The PromotionSearch capacity is 8 minus limits[slot][6]; the other capacities are fixed
        // counts.
        this.noiseCoders = new PromotionSearch[8 - positionTable.limits[slot][6]];
        this.bitCoders = new OfficerTrappedTask[4];
        this.padCoders = new SupportSearch[10];
        this.tailCoders = new DistanceTableTask[16];
    }

    public final PromotionVariantSearch getModel()
    {
        return this.model;
    }

    /**
     * Built lazily once and shared by every caller; release does not apply to it.
     */
    public final PerformCastling getPrimaryCoder()
    {
        if (this.primaryCoder == null)
        {
            this.primaryCoder = new PerformCastling(this.header, this.slot);
        }
        return this.primaryCoder;
    }

    public final CastlingMove getSecondaryCoder()
    {
        if (this.secondaryCoder == null)
        {
            this.secondaryCoder = new CastlingMove(this.header, this.slot);
        }
        return this.secondaryCoder;
    }

    public final CastlingObstruction getTertiaryCoder()
    {
        if (this.tertiaryCoder == null)
        {
            this.tertiaryCoder = new CastlingObstruction(this.header, this.slot);
        }
        return this.tertiaryCoder;
    }

    /**
     * Draws from huffmanTables with counters[2]. When every entry is already out, one more get
     * without a release indexes past the array and throws ArrayIndexOutOfBoundsException.
     */
    public final AssignVictimSearch getChannelCoder()
    {
        AssignVictimSearch assignVictimSearch;
        if ((assignVictimSearch = this.huffmanTables[++this.counters[2]]) == null)
        {
            assignVictimSearch = new AssignVictimSearch(this.header, this.slot);
            this.huffmanTables[this.counters[2]] = assignVictimSearch;
        }
        return assignVictimSearch;
    }

    /**
     * Uses frames and counters[3], with up to 4 instances.
     */
    public final ForcedMove getBlockCoder()
    {
        ForcedMove forcedMove;
        if ((forcedMove = this.frames[++this.counters[3]]) == null)
        {
            forcedMove = new ForcedMove(this.header, this.slot);
            this.frames[this.counters[3]] = forcedMove;
        }
        return forcedMove;
    }

    /**
     * Uses blockCoders and counters[4], sized by opponentCount.
     */
    public final AssassinMoveGenerator getSpectrumCoder()
    {
        AssassinMoveGenerator assassinMoveGenerator;
        if ((assassinMoveGenerator = this.blockCoders[++this.counters[4]]) == null)
        {
            assassinMoveGenerator = new AssassinMoveGenerator(this.header, this.slot);
            this.blockCoders[this.counters[4]] = assassinMoveGenerator;
        }
        return assassinMoveGenerator;
    }

    /**
     * Uses channelCoders and counters[5]. Starting from -1, two gets return entries 0 and 1.
     * release(5) drops the counter to 0, and the next get returns the same entry-1 object without
     * rebuilding it.
     */
    public final VictimSearch getScaleCoder()
    {
        VictimSearch victimSearch;
        if ((victimSearch = this.channelCoders[++this.counters[5]]) == null)
        {
            victimSearch = new VictimSearch(this.header, this.slot);
            this.channelCoders[this.counters[5]] = victimSearch;
        }
        return victimSearch;
    }

    /**
     * Uses spectrumCoders with counters[7], not counters[6], which belongs to getNoiseCoder.
     */
    public final PawnCaptureSearch getStereoCoder()
    {
        PawnCaptureSearch victimSearchPawn;
        if ((victimSearchPawn = this.spectrumCoders[++this.counters[7]]) == null)
        {
            victimSearchPawn = new PawnCaptureSearch(this.header, this.slot);
            this.spectrumCoders[this.counters[7]] = victimSearchPawn;
        }
        return victimSearchPawn;
    }

    /**
     * Uses scaleCoders and counters[6], with up to 18 instances.
     */
    public final PawnOppositionSearch getNoiseCoder()
    {
        PawnOppositionSearch pawnOppositionSearchFirst;
        if ((pawnOppositionSearchFirst = this.scaleCoders[++this.counters[6]]) == null)
        {
            pawnOppositionSearchFirst = new PawnOppositionSearch(this.header, this.slot);
            this.scaleCoders[this.counters[6]] = pawnOppositionSearchFirst;
        }
        return pawnOppositionSearchFirst;
    }

    /**
     * Uses stereoCoders and counters[8], sized by ownCount.
     */
    public final AssassinationSquare getQuantCoder()
    {
        AssassinationSquare assassinationSquare;
        if ((assassinationSquare = this.stereoCoders[++this.counters[8]]) == null)
        {
            assassinationSquare = new AssassinationSquare(this.header, this.slot);
            this.stereoCoders[this.counters[8]] = assassinationSquare;
        }
        return assassinationSquare;
    }

    /**
     * Uses residualCoders and counters[12], with up to 7 instances.
     */
    public final OfficerFateTask getResidualCoder()
    {
        OfficerFateTask assignVictimSearchPawnOpposition;
        if ((assignVictimSearchPawnOpposition = this.residualCoders[++this.counters[12]]) == null)
        {
            assignVictimSearchPawnOpposition = new OfficerFateTask(this.header, this.slot);
            this.residualCoders[this.counters[12]] = assignVictimSearchPawnOpposition;
        }
        return assignVictimSearchPawnOpposition;
    }

    /**
     * Uses bitCoders and counters[15], with up to 4 instances.
     */
    public final OfficerTrappedTask getBitCoder()
    {
        OfficerTrappedTask officerEscapeCheckSearch;
        if ((officerEscapeCheckSearch = this.bitCoders[++this.counters[15]]) == null)
        {
            officerEscapeCheckSearch = new OfficerTrappedTask(this.header, this.slot);
            this.bitCoders[this.counters[15]] = officerEscapeCheckSearch;
        }
        return officerEscapeCheckSearch;
    }

    /**
     * Uses quantCoders and counters[13], with up to 15 instances.
     */
    public final FinalSquareTask getPadCoder()
    {
        FinalSquareTask finalSquareSearch;
        if ((finalSquareSearch = this.quantCoders[++this.counters[13]]) == null)
        {
            finalSquareSearch = new FinalSquareTask(this.header, this.slot);
            this.quantCoders[this.counters[13]] = finalSquareSearch;
        }
        return finalSquareSearch;
    }

    /**
     * Uses noiseCoders and counters[14], sized in the constructor from limits[slot][6].
     */
    public final PromotionSearch getTailCoder()
    {
        PromotionSearch promotionSearch;
        if ((promotionSearch = this.noiseCoders[++this.counters[14]]) == null)
        {
            promotionSearch = new PromotionSearch(this.header, this.slot);
            this.noiseCoders[this.counters[14]] = promotionSearch;
        }
        return promotionSearch;
    }

    /**
     * Uses padCoders and counters[19], with up to 10 instances.
     */
    public final SupportSearch getFrameCoder()
    {
        SupportSearch supportSearch;
        if ((supportSearch = this.padCoders[++this.counters[19]]) == null)
        {
            supportSearch = new SupportSearch(this.header, this.slot);
            this.padCoders[this.counters[19]] = supportSearch;
        }
        return supportSearch;
    }

    /**
     * Uses tailCoders and counters[20], with up to 16 instances.
     */
    public final DistanceTableTask getFooterCoder()
    {
        DistanceTableTask checkMateSearch;
        if ((checkMateSearch = this.tailCoders[++this.counters[20]]) == null)
        {
            checkMateSearch = new DistanceTableTask(this.header, this.slot);
            this.tailCoders[this.counters[20]] = checkMateSearch;
        }
        return checkMateSearch;
    }

    /**
     * Only lowers the counter, which frees the most recently handed-out entry of that pool and
     * resets nothing. Releases must therefore come in reverse order of gets and use the same
     * counter index as the getter. Releasing a pool with nothing out drops its counter below -1,
     * and the next get then fails on a negative index.
     */
    public final void release(final int index)
    {
        --this.counters[index];
    }
}
