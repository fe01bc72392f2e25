package ch.alnono.search.state;

import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.bidding.model.pass.PassTable;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.geometry.Geometry;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.solver.tree.buffer.SearchFrame;
import ch.alnono.pattern.condition.PpmPattern;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.pending.StateCheckpoint;
import ch.alnono.chess.engine.search.promotion.PromotionKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Search state that tracks, as bit sets, which passes of a color are still possible.
 */
public class ColorSearchState extends SearchNode
{

    /**
     * Per slot index: the passes that assign a card to that slot
     */
    private LongBitSet[] slotBits;

    /**
     * The passes that are still possible
     */
    private LongBitSet validBits;

    /**
     * Per slot index and color value: the passes that assign that value to the slot
     */
    private LongBitSet[][] valueBits;

    /**
     * The passes that put card 0, 24 or 25 into slot 0, indexed by card
     */
    private LongBitSet[] passBits;

    /**
     * Create a new search state from a table of passes. All passes start out valid.
     *
     * @param passTable The table of color passes
     * @param board The strategy analysis
     * @param node The search frame
     */
    public ColorSearchState(PassTable passTable, StrategyAnalysis board, SearchFrame node)
    {
        // Passes become PathState entries; the code later casts this.passes to PathState[]
        // throughout.
        super(passTable.color, passTable.side, passTable.retractDarkColor, PathState.fromPaths(passTable.passes), passTable.solverContext,
            true,  passTable.minMainCount, passTable.minSideCount, node, board);

        int passes = passTable.passes.length;

        // 16 slots by 64 color values; each row is filled only for slots this side uses, so other
        // rows stay null.
        valueBits = new LongBitSet[16][64];
        // Bit k stands for pass k of the table; all start valid.
        validBits = LongBitSet.filled((long) passes);

        // Slots 8 to 15 are used for every side, the others depend on the side
        slotBits = new LongBitSet[16];
        slotBits[ 8] = LongBitSet.empty((long) passes);
        slotBits[ 9] = LongBitSet.empty((long) passes);
        slotBits[10] = LongBitSet.empty((long) passes);
        slotBits[11] = LongBitSet.empty((long) passes);
        slotBits[12] = LongBitSet.empty((long) passes);
        slotBits[13] = LongBitSet.empty((long) passes);
        slotBits[14] = LongBitSet.empty((long) passes);
        slotBits[15] = LongBitSet.empty((long) passes);
        for (int i = 8; i <= 15; ++i)
            fillValueBits(passes, i);
        // Besides slots 8 to 15, each side owns further slots: side 0 slots 0, 2 and 3, side 1
        // slot 1, sides 2 and 3 slot 4 or 5 depending on color, side 4 slots 6 and 7; any other
        // side owns none.
        switch (side)
        {
            case 0:
                slotBits[2] = LongBitSet.empty((long) passes);
                slotBits[3] = LongBitSet.empty((long) passes);
                // Slot 0 starts filled, unlike the others, so every pass counts as using it even
                // before the loop.
                slotBits[0] = LongBitSet.filled((long) passes);
                fillValueBits(passes, 2);
                fillValueBits(passes, 3);
                fillValueBits(passes, 0);
                break;
            case 1:
                slotBits[1] = LongBitSet.empty((long) passes);
                fillValueBits(passes, 1);
                break;
            case 2: {
                int opp = (this.color == 0) ? 5 : 4;
                slotBits[opp] = LongBitSet.empty((long) passes);
                fillValueBits(passes, opp);
                break;
            }
            case 3: {
                int opp = (this.color == 0) ? 4 : 5;
                slotBits[opp] = LongBitSet.empty((long) passes);
                fillValueBits(passes, opp);
                break;
            }
            case 4:
                slotBits[6] = LongBitSet.empty((long) passes);
                slotBits[7] = LongBitSet.empty((long) passes);
                fillValueBits(passes, 6);
                fillValueBits(passes, 7);
                break;
            default:
                break;
        }

        // Passes holding card 0, 24 or 25 in slot 0
        passBits = new LongBitSet[26];
        passBits[0] = LongBitSet.empty((long) passes);
        passBits[25] = LongBitSet.empty((long) passes);
        passBits[24] = LongBitSet.empty((long) passes);
        // Collect the distinct color values per capture slot
        Map<Integer, IntList> listMap = new HashMap<>();
        // Every capture slot gets a list; a slot a pass uses but that is not in captureMasks makes
        // listMap.get return null there.
        for (int i : captureMasks) listMap.put(i, new IntList(retractDarkColor.length));

        // Now fill the collections up
        for (int i = 0; i < ((PathState[]) this.passes).length; ++i)
        {
            Pass pass = ((PathState[]) this.passes)[i];
            for (short card : pass.cardIndices)
            {
                // Symbol.levels maps a card to its slot.
                int j = Symbol.levels[card];
                // A negative position gives value -1, which would index valueBits at -1; the
                // lookup relies on positions being set for cards a pass holds.
                int color = (pass.positions[j] < 0) ? -1 : retractDarkColor[pass.positions[j]];
                listMap.get(j).addUnique(color);
                valueBits[j][color].set(i);
                slotBits[j].set(i);
                if (j == 0 && (card == 24 || card == 25 || card == 0))
                    passBits[card].set(i);
            }
        }
        // Dump the collected values into the array
        for (Map.Entry<Integer, IntList> e : listMap.entrySet()) scratch[e.getKey()] = e.getValue().toArray();
    }

    private void fillValueBits(int passes, int i)
    {
        // Covers color values 0 to 63, the second dimension of valueBits.
        for (int j = 0; j <= 63; ++j)
            valueBits[i][j] = LongBitSet.empty((long) passes);
    }

    @Override
    public final void saveTo(BackFilters f)
    {
        super.saveTo(f);
        long[] passFilters = f.getPassFilters();
        // Copies the length of the filter array, so it must not exceed validBits.words.
        System.arraycopy(validBits.words, 0, passFilters, 0, passFilters.length);
    }

    @Override
    public final void restoreFrom(BackFilters f)
    {
        super.restoreFrom(f);
        long[] otherFilters = f.peekPassFilters();

        // With no saved filters, validBits is left as it is.
        if (otherFilters != null)
            System.arraycopy(otherFilters, 0, validBits.words, 0, validBits.words.length);
    }

    @Override
    public final void copyFrom(BackFilters f)
    {
        super.copyFrom(f);
        long[] otherFilters = f.peekPassFilters();
        // Unlike restoreFrom, saved filters are required here.
        System.arraycopy(otherFilters, 0, validBits.words, 0, validBits.words.length);
    }

    /**
     * Restrict the valid passes to the given pattern and order, and propagate the
     * change into the capture slots.
     *
     * @param pattern The pattern found, may be null
     * @param order Bit mask of the slot indices named by the order
     * @return 2 if no pass remains or a slot cannot be resolved, else 0
     */
    @Override
    public final long scoreChoice(PpmPattern pattern, int order)
    {
        // Copy of the set before the change, compared after the loop to detect shrinkage.
        LongBitSet saveBits = new LongBitSet(validBits);
        for (int i : captureMasks)
        {
            if (pattern == null || pattern.squares[i] == null)
            {
                // Passes using a slot named by the order are dropped
                if ((order & (1 << i)) != 0)
                    validBits.andNot(slotBits[i]);
                continue;
            }
            AbstractPath path = budget.board.paths[color][i];
            LongBitSet slotBit = slotBits[i];
            // Tag -2, any tag of 0 or more, or a slot named by the order on a path that is not
            // alive, rules out every pass that uses the slot.
            if (path.tag == -2 || path.tag >= 0 || ((order & (1 << i)) != 0 && path.tag != -1))
            {
                validBits.andNot(slotBit);
                continue;
            }
            if (path.tag == -1)
            {
                // A slot named by the order means a capture, which cannot hold for a path tagged
                // alive.
                if ((order & (1 << i)) != 0)
                    throw new IllegalStateException("ManType both captured and alive: " + i + ". color: " + color);
                // Slots below 8 that are alive must be used by every remaining pass.
                if (i < 8)
                {
                    validBits.and(slotBit);
                    // For slots 0, 2 and 3, a pass is also dropped if its card here is marked -3
                    // in adjacency against the path's rank.
                    if (i == 0 || i == 2 || i == 3)
                    {
                        for (int k = 0; k < ((PathState[]) passes).length; ++k)
                        {
                            if (!validBits.get(k)) continue;
                            int cardIndex = path.rank;
                            Pass pas = ((PathState[]) passes)[k];
                            // The pass's slot i is assumed used, which the preceding and()
                            // guarantees.
                            if (Symbol.adjacency[cardIndex][pas.cardIndices[pas.positions[i]]] == -3)
                                validBits.clear(k);
                        }
                    }
                }
                else
                {
                    // From slot 8 up, the side is decided from the geometry table; -1 means
                    // undecided.
                    int intervalColor = Geometry.table[color][path.rank];
                    if (intervalColor == side)
                    {
                        validBits.and(slotBit);
                    }
                    else if (intervalColor == -1)
                    {
                        // Find the single slot whose flags hold this index
                        int orderColor = -1;
                        // Checks slots 0 to 5 for one whose combinedFlags hold bit i; a second
                        // match sets -1000 so that no side claims it.
                        for (int times = 0; times <= 5; ++times)
                        {
                            SearchNode slot = budget.slots[times];
                            if ((slot.combinedFlags & (1 << i)) != 0)
                            {
                                if (orderColor != -1)
                                {
                                    orderColor = -1000;
                                    break;
                                }
                                orderColor = times;
                            }
                        }
                        // No slot holds the index, so the state cannot be resolved.
                        if (orderColor == -1)
                            return 2L;
                        // When two slots matched (-1000), nothing is restricted.
                        if (orderColor == side)
                            validBits.and(slotBit);
                    }
                    else
                        validBits.andNot(slotBit);
                }
            }
            else
            {
                // Path neither released nor alive: only passes using the slot are checked, and
                // those whose card is marked -3 against the rank are dropped.
                for (int k = 0; k < ((PathState[]) passes).length; ++k)
                {
                    if (!slotBit.get(k))
                        continue;
                    Pass pas = ((PathState[]) passes)[k];
                    short cardIndex = pas.cardIndices[pas.positions[i]];
                    if (Symbol.adjacency[cardIndex][path.rank] == -3)
                        validBits.clear(k);
                }
            }
            // A complete path keeps only the passes with its square's value in this slot
            if (path.complete)
            {
                // The square of the path's last node picks the value; passes using the slot with
                // any other value are dropped.
                LongBitSet pair = valueBits[i][((PssNode) path.chain.tail.node).square];
                LongBitSet unpaired = new LongBitSet(slotBits[i]);
                unpaired.andNot(pair);
                validBits.andNot(unpaired);
            }
        }
        if (validBits.isEmpty())
            // No pass is left
            return 2;
        // Propagation runs only when the set shrank; an unchanged set cannot have released or
        // fixed any slot.
        if (!saveBits.equals(validBits))
        {
            long flags = 0;
            ColorSearchState state = this;
            for (int idx : captureMasks)
            {
                if (idx == 0)
                {
                    // Slot 0 is checked through its key cards 24, 25 and 0 rather than through
                    // slotBits.
                    int ret = state.colorToRemove(saveBits);
                    if (ret != -1)
                        state.pendingRemovals.record(ret);
                }
                else
                {
                    LongBitSet idxBits = state.slotBits[idx];
                    // A slot below 8 that some earlier pass used and no remaining pass uses: an
                    // open path (tag -3) becomes released (-2), while a path already fixed as
                    // alive (-1) contradicts the passes.
                    if (idx < 8 && idxBits.intersects(saveBits) && !idxBits.intersects(state.validBits))
                    {
                        AbstractPath wPath = state.budget.board.paths[state.color][idx];
                        if (wPath.tag == -3)
                        {
                            wPath.tag = -2;
                            state.moveHistory.releasedSlots.mark(idx);
                        }
                        else if (wPath.tag == -1)
                        {
                            flags = 2;
                            break;
                        }
                    }
                    else if (state.validBits.isSubsetOf(idxBits))
                    {
                        AbstractPath path = state.budget.board.paths[state.color][idx];
                        if (path.tag != -3 && path.tag != -1)
                        {
                            flags = 2;
                            break;
                        }
                        // Any valid pass gives the slot's value here; it counts as fixed only once
                        // every valid pass holds valueBits[idx][col].
                        PathState sp = ((PathState[]) state.passes)[state.validBits.firstSetBit()];
                        int col = (sp.positions[idx] < 0) ? -1 : state.retractDarkColor[sp.positions[idx]];
                        LongBitSet valueBit = state.valueBits[idx][col];
                        // The slot became required by this change: a value shared by all passes is
                        // tracked, otherwise the path is only marked alive.
                        if (!saveBits.isSubsetOf(idxBits))
                        {
                            // Ranks 16 to 23 are swapped for the per-slot, per-side rank unless
                            // the side is 5.
                            if (state.side != 5 && (path.rank >= 16 && path.rank <= 23))
                                path.rank = Symbol.sparse16x6[idx][state.side];
                            if (state.validBits.isSubsetOf(valueBit))
                                state.evaluator.track(path, col, state.side, new StateCheckpoint(state.moveHistory));
                            else
                                path.tag = -1;
                        }
                        else if (state.validBits.isSubsetOf(valueBit) && !saveBits.isSubsetOf(valueBit))
                            state.evaluator.track(path, col, state.side, new StateCheckpoint(state.moveHistory));
                    }
                }
            }
            if (flags == 2)
                return 2;
            return 0;
        }
        return 0L;
    }

    /**
     * Restrict the valid passes to those that hold every slot from 8 to 15 that the
     * filters give to this side, and none of the other slots from 8 to 15.
     *
     * @param filters The side per slot index
     * @param buffer The search buffer
     * @return 2 if no pass remains, else 0
     */
    @Override
    public final long evaluateFor(ProtectionPattern filters, SearchBuffer buffer)
    {
        // With no passes there is nothing to restrict.
        if (((PathState[]) passes).length == 0)
            return 0L;
        long flags = 0;
        // Bit i is set for each slot 8 to 15 that the filters give to this side.
        for (int i = 8; i <= 15; ++i)
            if (filters.parameters[i] == side)
                flags |= 1L << i;
        // allValid collects the passes using any slot not given to this side; allInvalid keeps
        // those using every slot given to it.
        LongBitSet allValid = LongBitSet.empty((long) ((PathState[]) passes).length);
        LongBitSet allInvalid = LongBitSet.filled((long) ((PathState[]) passes).length);
        for (int i = 8; i <= 15; ++i)
        {
            if ((flags & (1 << i)) != 0)
                allInvalid.and(slotBits[i]);
            else
            {
                LongBitSet slotBit = slotBits[i];
                for (int w = 0; w < allValid.words.length; ++w)
                    allValid.words[w] |= slotBit.words[w];
            }
        }
        // Nothing would change, so no budget update is recorded.
        if (!validBits.intersects(allValid) && allInvalid.containsAll(validBits))
            return 0L;
        updateBudget(buffer);
        validBits.andNot(allValid);
        validBits.and(allInvalid);
        if (validBits.isEmpty())
            // No valid pass remaining
            return 2L;
        return 0L;
    }

    @Override
    public final long scoreMovesWithBudget(AbstractPath[] paths, SearchBuffer buffer)
    {
        // Only side 0 owns slot 0.
        assert side == 0;
        LongBitSet saveBits;
        saveBits = new LongBitSet(validBits);
        int newDefender = paths[0].rank;
        for (int k = 0; k < ((PathState[]) passes).length; ++k)
            // Drop the passes whose card in slot 0 differs from the new one
            if (validBits.get(k))
            {
                Pass pass = ((PathState[]) passes)[k];
                // Slot 0 is taken as used by every pass here; slot 0 bits start filled.
                if (newDefender != pass.cardIndices[pass.positions[0]])
                {
                    // The filters are saved before the first clear so the pre-change set can be
                    // restored.
                    updateBudget(buffer);
                    validBits.clear(k);
                }
            }
        return scoreChange(saveBits, buffer);
    }

    /**
     * Drop the passes that assign the start-position value to the given slot.
     *
     * @param index The slot index
     * @param buffer The search buffer
     * @return The score flags
     */
    @Override
    public final long scoreIndexWithBudget(int index, SearchBuffer buffer)
    {
        LongBitSet saveBits;
        saveBits = new LongBitSet(validBits);
        // The start-position value of this color's slot picks the passes to drop.
        LongBitSet pieceBit = valueBits[index][StartPosition.squareTable[color][index]];

        boolean disjoint = true;
        // Same test as intersects, done word by word.
        for (int w = 0; w < validBits.words.length; ++w)
        {
            if ((validBits.words[w] & pieceBit.words[w]) != 0L)
            {
                disjoint = false;
                break;
            }
        }
        if (!disjoint)
        {
            // Saved only if something is dropped, so an unchanged state records no undo.
            updateBudget(buffer);
            validBits.andNot(pieceBit);
        }
        return scoreChange(saveBits, buffer);
    }

    /**
     * Score a change of the valid passes, propagating it into the slots when
     * the set has changed.
     *
     * @param saveBits The valid passes before the change
     * @param buffer The search buffer
     * @return 2 if no pass remains, else the propagation flags
     */
    private long scoreChange(LongBitSet saveBits, SearchBuffer buffer)
    {
        if (validBits.isEmpty())
            return 2L;
        if (!saveBits.equals(validBits))
            return 0x10 | propagateList(assignedIndices, saveBits, buffer);
        return 0L;
    }

    @Override
    public final long scoreMove(AbstractPath path, SearchBuffer buffer)
    {
        LongBitSet idxBits = slotBits[path.depth];
        LongBitSet saveBits = new LongBitSet(validBits);
        // Released path: drop every pass using the slot. Otherwise the path must be alive and
        // every pass must use it.
        if (path.tag == -2)
        {
            if (validBits.intersects(idxBits))
            {
                updateBudget(buffer);
                validBits.andNot(idxBits);
            }
        }
        else
        {
            assert path.tag == -1;
            if (!validBits.isSubsetOf(idxBits))
            {
                updateBudget(buffer);
                validBits.and(idxBits);
            }
        }
        return scoreChange(saveBits, buffer);
    }

    /**
     * Keep only the passes that assign the path's square value to its slot.
     *
     * @param path The path moved
     */
    @Override
    public final long scoreMoveWithBudget(AbstractPath path, SearchBuffer buffer)
    {
        LongBitSet saveBits = new LongBitSet(validBits);
        LongBitSet pairBit = valueBits[path.depth][((PssNode) path.chain.tail.node).square];
        // Passes keep only the value at the square of the path's last node in its slot.
        if (!validBits.isSubsetOf(pairBit))
        {
            updateBudget(buffer);
            validBits.and(pairBit);
        }
        return scoreChange(saveBits, buffer);
    }


    @Override
    public final long scoreMoveSet(AbstractPath[] paths, SearchBuffer buffer)
    {
        if (((PathState[]) passes).length == 0)
            return 0;
        LongBitSet saveBits = new LongBitSet(validBits);
        // (Always generate a cost here)
        updateBudget(buffer);
        for (int k = 0; k < ((PathState[]) passes).length; ++k)
        {
            if (!validBits.get(k)) continue;
            Pass pas = ((PathState[]) passes)[k];
            for (AbstractPath path : paths)
            {
                // A slot this pass does not use cannot conflict.
                if (pas.positions[path.depth] == -1)
                    continue;
                int cardIndex = path.rank;
                // Drop the pass if it holds another card in this slot
                if (cardIndex != pas.cardIndices[pas.positions[path.depth]]
                    && pas.cardIndices[pas.positions[path.depth]] != -1)
                    validBits.clear(k);
            }
        }
        return scoreChange(saveBits, buffer);
    }

    /**
     * Update the path costs of the valid passes for the given paths, and take
     * the lowest costs as the allocated moves and captures.
     *
     * @param paths The paths per slot
     */
    @Override
    public final void applyMoves(AbstractPath[] paths)
    {
        // 62 moves and 16 captures are the starting ceilings; the minimum over valid passes
        // replaces them, and with none valid they stay.
        allocatedMoves = 62;
        allocatedCaptures = 16;
        for (int k = 0; k < ((PathState[]) passes).length; ++k)
        {
            if (!validBits.get(k))
                continue;
            PathState sp = ((PathState[]) passes)[k];
            // A null buffer: costs are updated without recording.
            sp.updateCosts(paths, null);
            if (sp.moveCost < allocatedMoves)
                allocatedMoves = sp.moveCost;
            if (sp.captureCost < allocatedCaptures)
                allocatedCaptures = sp.captureCost;
        }
    }

    /**
     * Score a state, but no budget check
     *
     * @param buffer The search buffer
     * @return The score flags
     */
    @Override
    public final long scoreState(SearchBuffer buffer)
    {
        if (((PathState[]) passes).length > 0)
        {
            // Same ceilings as applyMoves; only the costs already stored are read.
            int gt = 62;
            int ga = 16;
            for (int k = 0; k < ((PathState[]) passes).length; ++k)
            {
                if (!validBits.get(k))
                    continue;
                if (((PathState[]) passes)[k].moveCost < gt)
                    gt = ((PathState[]) passes)[k].moveCost;
                if (((PathState[]) passes)[k].captureCost < ga)
                    ga = ((PathState[]) passes)[k].captureCost;
            }
            // Only a rise over the allocation is scored; for 60 against 58 the move delta is 2.
            if (gt > allocatedMoves || ga > allocatedCaptures)
                return scoreCostIncrease(gt - allocatedMoves, ga - allocatedCaptures, buffer, 0);
        }
        return 0L;
    }

    @Override
    public final long scoreMoves(AbstractPath[] paths, SearchBuffer buffer)
    {
        int gt = 0;
        int ga = 0;
        int flags = 0;
        if (((PathState[]) passes).length == 0)
            // Without passes, the costs are the sums over the assigned paths
            for (int k = 0; k < assignedIndices.length; ++k)
            {
                AbstractPath path = paths[assignedIndices[k]];
                assert path.costA == path.computeCostA();
                assert path.costB == path.computeHeight();
                gt += path.costA;
                ga += path.costB;
            }
        else
        {
            gt = 62;
            ga = 16;
            // saveBits keeps a copy of the set before passes are dropped
            LongBitSet saveBits = new LongBitSet(validBits);
            for (int k = 0; k < ((PathState[]) passes).length; ++k)
            {
                if (!validBits.get(k))
                    continue;
                PathState sp = ((PathState[]) passes)[k];
                sp.updateCosts(paths, buffer);
                // Drop the passes that exceed the budget
                if (sp.moveCost > allocatedMoves + budget.freeMoves || sp.captureCost > allocatedCaptures + budget.freeCaptures)
                {
                    updateBudget(buffer);
                    validBits.clear(k);
                }
                // Dropped passes still lower gt and ga, so the minimum may come from a pass no
                // longer valid.
                if (sp.moveCost < gt)
                    gt = sp.moveCost;
                if (sp.captureCost < ga)
                    ga = sp.captureCost;
            }
            if (validBits.isEmpty())
                return 2;
            if (!saveBits.equals(validBits))
            {
                // propagateList compares the earlier set with the passes left now.
                final int M = propagateList(assignedIndices, saveBits, buffer);
                flags |= 0x10 | M;
            }
        }
        if (gt <= allocatedMoves && ga <= allocatedCaptures)
            return flags;
        return scoreCostIncrease(gt - allocatedMoves, ga - allocatedCaptures, buffer, flags);
    }

    @Override
    public final long scoreIndex(int index, SearchBuffer buffer)
    {
        LongBitSet idxBits = slotBits[index];
        if (validBits.intersects(idxBits))
        {
            // Every remaining pass would be eliminated
            if (idxBits.containsAll(validBits))
                return 2;
            LongBitSet saveBits = new LongBitSet(validBits);
            updateBudget(buffer);
            validBits.andNot(idxBits);
            // saveBits goes in as the earlier set, so slots are judged against the change.
            return 0x10L | propagateList(assignedIndices, saveBits, buffer);
        }
        return 0L;
    }

    @Override
    protected final void updateBudget(SearchBuffer buffer)
    {
        BackFilters f = buffer.backFiltersFor(side);
        if (f != null)
        {
            f.savedMoves = allocatedMoves;
            f.savedCaptures = allocatedCaptures;
            // Called once for its effect on the filters before the copy into them.
            f.getPassFilters();
            System.arraycopy(validBits.words, 0, f.getPassFilters(), 0, validBits.words.length);
        }
    }

    /**
     * Drop the passes whose costs exceed the budget. Fails if none would remain.
     *
     * @return 0 if nothing changed, 2 if no pass stays within the budget, else the score flags
     */
    @Override
    public final long scoreStateFlag(SearchBuffer buffer, boolean strict)
    {
        int gt = allocatedMoves;
        int ga = allocatedCaptures;
        // A pass fits when both costs stay within allocation plus free margin.
        final int limitG = gt + budget.freeMoves;
        final int limitA = ga + budget.freeCaptures;
        LongBitSet removed = null;
        boolean foundValid = false;
        for (int k = 0; k < ((PathState[]) passes).length; ++k)
        {
            if (!validBits.get(k)) continue;
            if (((PathState[]) passes)[k].moveCost > limitG || ((PathState[]) passes)[k].captureCost > limitA)
            {
                // removed is copied lazily on the first pass over budget, so null means nothing
                // fails.
                if (removed == null) removed = new LongBitSet(validBits);
                removed.clear(k);
            }
            else
            {
                foundValid = true;
                if (((PathState[]) passes)[k].moveCost < gt) gt = ((PathState[]) passes)[k].moveCost;
                if (((PathState[]) passes)[k].captureCost < ga) ga = ((PathState[]) passes)[k].captureCost;
            }
        }
        if (removed == null)
            return 0L;      // Every valid pass is inside the budget
        else if (!foundValid)
            return 2L;      // No pass stays inside the budget
        else
        {
            // A null buffer skips saving the filters.
            if (buffer != null) updateBudget(buffer);
            LongBitSet saveBits = new LongBitSet(validBits);
            // validBits takes the in-budget set; saveBits keeps the earlier one for propagation.
            System.arraycopy(removed.words, 0, validBits.words, 0, validBits.words.length);
            long score = propagateList(assignedIndices, saveBits, buffer);
            score |= scoreFlag(true, gt, ga);
            return score;
        }
    }

    /**
     * Propagate a change of the valid passes, from saveBits to validBits, into the
     * paths of the listed slots: releases slots no pass uses any more, and tracks
     * slots whose value is now fixed by all remaining passes.
     *
     * @param list The slot indices to check
     * @param saveBits The valid passes before the change
     * @param buffer The search buffer
     * @return 2 if a slot cannot be resolved, else 0
     */
    private int propagateList(int[] list, LongBitSet saveBits, SearchBuffer buffer)
    {
        // Callers return 2 before calling when no pass remains; firstSetBit below relies on it.
        assert !validBits.isEmpty();
        int flags = 0;
        for (int idx : list)
        {
            if (idx == 0)
                markRemoved(saveBits, buffer);
            else
            {
                LongBitSet idxBits = slotBits[idx];
                if (idx < 8 && idxBits.intersects(saveBits) && !idxBits.intersects(validBits))
                {
                    AbstractPath path = budget.board.paths[color][idx];
                    if (path.tag == -3)
                    { buffer.recordTag(idx, path.tag); path.tag = -2; }
                    else if (path.tag == -1)
                        return 2;
                }
                else if (validBits.isSubsetOf(idxBits))
                {
                    AbstractPath path = budget.board.paths[color][idx];
                    if (path.tag != -3 && path.tag != -1)
                        return 2;
                    PathState sp = ((PathState[]) passes)[validBits.firstSetBit()];
                    int col = (sp.positions[idx] < 0) ? -1 : retractDarkColor[sp.positions[idx]];
                    LongBitSet pieceBit = valueBits[idx][col];
                    if (!saveBits.isSubsetOf(idxBits))
                    {
                        int oldTag = path.tag;
                        if (validBits.isSubsetOf(pieceBit))
                        {
                            if (!path.complete)
                            {
                                if (evaluator.trackAndCheck(path, col, side, buffer, budget.board, budget.freeMoves,
                                    budget.parent.limit))
                                    applyEvaluation(path, buffer);
                                // Slots from 8 up collect as flags for one trackCaptures call at
                                // the end; lower slots are recorded as move candidates in strict
                                // mode.
                                if (idx >= 8)
                                {
                                    flags |= 1 << idx;
                                    trackCapture(path, buffer);
                                }
                                else if (strict)
                                    recordMoveCandidate(path, buffer);
                            }
                        }
                        else
                        {
                            // Value not shared by all passes: the path is only marked alive, and
                            // the old tag is recorded for undo.
                            buffer.recordLostTag(path.depth, oldTag);
                            path.tag = -1;
                        }
                    }
                    else if (validBits.isSubsetOf(pieceBit) && !saveBits.isSubsetOf(pieceBit))
                    {
                        if (!path.complete && evaluator.trackAndCheck(path, col, side, buffer, budget.board,
                            budget.freeMoves, budget.parent.limit))
                            applyEvaluation(path, buffer);
                        if (idx >= 8)
                        {
                            flags |= 1 << idx;
                            trackCapture(path, buffer);
                        }
                        else if (strict)
                            recordMoveCandidate(path, buffer);
                    }
                }
            }
        }
        if (flags != 0)
            evaluator.trackCaptures(flags, color, buffer, budget.board, budget.freeMoves, budget.parent.limit);
        return 0;
    }

    /**
     * Record the key card that every remaining pass now holds in slot 0, if any.
     */
    private void markRemoved(LongBitSet saveBits, SearchBuffer buffer)
    {
        int ret = colorToRemove(saveBits);
        if (ret != -1)
            buffer.removals.push(ret);
    }

    private int colorToRemove(LongBitSet saveBits)
    {
        int ret = -1;
        LongBitSet keyBits;
        // Checked in order: card 24, card 25, card 0
        if (!((keyBits = passBits[24]).containsAll(saveBits)) && keyBits.containsAll(validBits))
            ret = 4;
        else if (!((keyBits = passBits[25]).containsAll(saveBits)) && keyBits.containsAll(validBits))
            ret = 2;
        else if (!((keyBits = passBits[0]).containsAll(saveBits)) && keyBits.containsAll(validBits))
            ret = 1;
        return ret;
    }

    /**
     * Check whether some remaining pass leaves the given slot unused.
     *
     * @param index The slot index
     * @return true unless every valid pass uses the slot
     */
    @Override
    public final boolean isValidIndex(int index)
    {
        if (validBits.isSubsetOf(slotBits[index]))
            return false;
        return true;
    }

    /**
     * Check whether some remaining pass assigns the given value to the given slot.
     *
     * @param index The slot index
     * @param value The color value
     * @return true if a valid pass assigns that value
     */
    @Override
    public final boolean isValidPair(int index, int value)
    {
        return validBits.intersects(valueBits[index][value]);
    }

    @Override
    public final Collection collectPairs(AbstractPath[] paths, int deltaG, int deltaA)
    {
        Map<PromotionKey, EquivalenceClass> collection = new HashMap<>();
        int gt = allocatedMoves + deltaG;
        int ga = allocatedCaptures + deltaA;
        for (int k = 0; k < ((PathState[]) passes).length; ++k)
        {
            // No longer a valid pass
            if (!validBits.get(k)) continue;
            PathState sp = ((PathState[]) passes)[k];
            // The path is too costly
            if (sp.moveCost > gt || sp.captureCost > ga) continue;
            PromotionKey key = new PromotionKey(color);
            // Only cards from 34 up enter the key; the path rank replaces the card when it lies in
            // 34 to 289.
            for (short card : sp.cardIndices)
                if (card >= 34)
                {
                    int j = Symbol.levels[card];
                    if (paths[j].rank >= 34 && paths[j].rank <= 289)
                        key.pieces[j] = paths[j].rank;
                    else
                        key.pieces[j] = card;
                }
            // Create the equivalence class, or lower the costs of the known one
            EquivalenceClass pqp = collection.get(key);
            // The key is copied on insert; each pass starts from a new key, so entries set by
            // earlier passes do not carry over.
            if (pqp == null)
                collection.put(new PromotionKey(color, key.pieces), new EquivalenceClass(color, key.pieces, sp.moveCost,
                    sp.captureCost));
            else
            {
                if (sp.moveCost < pqp.moveCount)
                    pqp.moveCount = sp.moveCost;
                if (sp.captureCost < pqp.captureCount)
                    pqp.captureCount = sp.captureCost;
            }
        }
        return collection.values();
    }

    @Override
    protected final boolean isCapturing(int index)
    {
        return validBits.isSubsetOf(slotBits[index]);
    }

    @Override
    protected final boolean isCapturingPair(int index, int value)
    {
        return validBits.isSubsetOf(valueBits[index][value]);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // validBits is hashed too, so changing it changes the hash of a stored state.
        result = prime * result + Arrays.hashCode(slotBits);
        result = prime * result + ((validBits == null) ? 0 : validBits.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        ColorSearchState other = (ColorSearchState) obj;
        if (!Arrays.equals(slotBits, other.slotBits)) return false;
        if (validBits == null)
        {
            if (other.validBits != null) return false;
        }
        else if (!validBits.equals(other.validBits)) return false;
        return true;
    }


    @Override
    public String toString()
    {
        if (((PathState[]) passes).length == 0)
            return super.toString();
        StringBuilder builder = new StringBuilder(super.toString());
        int i = 0;
        for (int k = 0; k < ((PathState[]) passes).length; ++k)
            if (validBits.get(k))
                ++i;
        builder.append("Still valid PASS: " + i + "/" + ((PathState[]) passes).length + ":\n");
        for (int k = 0; k < ((PathState[]) passes).length; ++k)
            if (validBits.get(k))
                builder.append("  " + k + ": " + ((PathState[]) passes)[k]);
        return builder.toString();
    }
}
