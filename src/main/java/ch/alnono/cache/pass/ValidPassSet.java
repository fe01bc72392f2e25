/*
 * Tracks which precomputed placements of one color and variant still fit the search, as a bitmask
 * over a placement array, and pushes each narrowing out to the board's nodes. The constructor
 * indexes every placement into per-piece masks and per-piece-and-source masks. The event methods
 * shrink validMask by intersecting it with those masks, then call propagateIndices, either through
 * finishChange or directly; propagateIndices binds or marks a piece once every survivor agrees on
 * it. Before the first change in an event, snapshotCounts stores the mask and budgets in the
 * buffer's ready BackTracker, so restoreState and applyState can later write them back. Events
 * return 2L whenever the surviving set empties or a node's hint conflicts with it, and add 0x10
 * when propagation ran.
 */
package ch.alnono.cache.pass;

import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.tables.VariantTables;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.node.Node;
import ch.alnono.search.engine.tree.result.key.PromotionKey;
import ch.alnono.chess.state.PositionSnapshot;
import ch.alnono.chess.castling.PositionState;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.search.strategy.StrategyPattern;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Search node backed by a {@link Placement} array. Maintains a
 * {@link LongBitSet} bitmask ({@code validMask}) over all placements to track
 * which are still viable. Each event eliminates placements from the bitmask
 * and, via {@link #propagateIndices}, updates the pieces whose placement is
 * decided by the surviving set.
 *
 * <p>Per-piece bitmasks ({@code pairMasks}, {@code typeMasks}) are built at
 * construction time for fast intersection checks against the validMask.</p>
 */
public final class ValidPassSet extends SearchNode<Placement> {

    /**
     * Indexed by piece: bit k is set when placement k places that piece. Only the rows created in
     * the constructor exist; the others stay null.
     */
    private LongBitSet[] typeMasks;
    /**
     * Indexed by piece, then by mapped source: bit k is set when placement k takes that piece from
     * that source. Rows exist only for the pieces passed to fillMasks.
     */
    private LongBitSet[][] pairMasks;
    /**
     * Only slots 0, 24 and 25 are created. Bit k is set when placement k puts piece 0 on that
     * square.
     */
    private LongBitSet[] cornerMasks;
    /**
     * One bit per entry of placements. Every narrowing in this class clears bits here in place, so
     * saved copies come from snapshotCounts or new LongBitSet copies.
     */
    public final LongBitSet validMask;

    public ValidPassSet(PatternGroup ppm, PositionAnalyzer scan, PositionState castling) {
        // A null filter makes the private constructor build a placement for every entry of the
        // pattern group.
        this(ppm, scan, castling, null);
    }

    private ValidPassSet(PatternGroup ppm, PositionAnalyzer scan, PositionState castling, LongBitSet passfilters) {
        // With a filter, only the entries selected by its bits become placements. Kind and variant
        // are read from the pattern group.
        this(ppm.kind, ppm.variant, ppm.squareMap, passfilters == null ? Placement.createAll(ppm.entries) : Placement.createFromBits(ppm.entries, passfilters), ppm.ruleSet,
                ppm.mm, ppm.mc,
                castling, scan);
    }

    public ValidPassSet(ValidPassSet parent, PositionAnalyzer scan, PositionState castling, LongBitSet passfilters) {
        // A child node starts from the parent's surviving placements only, or from their union
        // with the filter bits. It inherits the parent's pathCount and pathBudget as its starting
        // budgets.
        this(parent.kind, parent.variant, parent.squareMap, passfilters == null ? Placement.createFromBits(parent.placements, parent.validMask) : Placement.createFromBitsUnion(parent.placements, parent.validMask, passfilters), parent.ruleSet,
                parent.pathCount, parent.pathBudget,
                castling, scan);
    }

    private ValidPassSet(int color, int variant, int[] squareMap, Placement[] entries, ChessStateSet ruleSet, int pathCount, int pathBudget, PositionState castling, PositionAnalyzer scan) {
        super(color, variant, squareMap, entries, ruleSet, true, pathCount, pathBudget, castling, scan);

        // The super call fills placements first, so every mask below is sized to it.
        final int length = placements.length;
        pairMasks = new LongBitSet[16][64];
        validMask = LongBitSet.prefix(length, length);
        typeMasks = new LongBitSet[16];
        // Pieces 8 to 15 get empty type masks and source rows in every variant. The variant switch
        // then adds the rows for that variant's own pieces.
        typeMasks[8] = LongBitSet.empty(length);
        typeMasks[9] = LongBitSet.empty(length);
        typeMasks[10] = LongBitSet.empty(length);
        typeMasks[11] = LongBitSet.empty(length);
        typeMasks[12] = LongBitSet.empty(length);
        typeMasks[13] = LongBitSet.empty(length);
        typeMasks[14] = LongBitSet.empty(length);
        typeMasks[15] = LongBitSet.empty(length);
        for (int i = 8; i <= 15; i++) {
            fillMasks(length, i);
        }
        switch (variant) {
            case 0:
                typeMasks[2] = LongBitSet.empty(length);
                typeMasks[3] = LongBitSet.empty(length);
                // For piece 0 the type mask starts full rather than empty. Every placement
                // therefore counts as using piece 0 even before the indexing loop below.
                typeMasks[0] = LongBitSet.full(length);
                fillMasks(length, 2);
                fillMasks(length, 3);
                fillMasks(length, 0);
                break;
            case 1:
                typeMasks[1] = LongBitSet.empty(length);
                fillMasks(length, 1);
                break;
            case 2:
                // Variants 2 and 3 pick pieces 4 and 5 in opposite orders depending on color. For
                // example, color 0 in variant 2 gets piece 5, and color 0 in variant 3 gets piece
                // 4.
                final int i = (color == 0) ? 5 : 4;
                typeMasks[i] = LongBitSet.empty(length);
                fillMasks(length, i);
                break;
            case 3:
                final int j = (color == 0) ? 4 : 5;
                typeMasks[j] = LongBitSet.empty(length);
                fillMasks(length, j);
                break;
            case 4:
                typeMasks[6] = LongBitSet.empty(length);
                typeMasks[7] = LongBitSet.empty(length);
                fillMasks(length, 6);
                fillMasks(length, 7);
                break;
            default:
                break;
        }
        cornerMasks = new LongBitSet[26];
        cornerMasks[0] = LongBitSet.empty(length);
        cornerMasks[25] = LongBitSet.empty(length);
        cornerMasks[24] = LongBitSet.empty(length);
        // For each tracked piece, collects the distinct sources seen across all placements. The
        // result ends up in pathsCache.
        Map<Integer, IntStack> hooks = new HashMap<>();
        for (final int square : maskBits) {
            hooks.put(square, new IntStack(squareMap.length));
        }
        Pass ppm;
        int sourceSquare, source;
        short[] squares;
        // Indexing pass. For each square of each placement, the source index becomes the row, and
        // the placement's variant for that row, mapped through squareMap, becomes the column. Both
        // typeMasks and hooks must already have an entry for every such row.
        for (int k = 0; k < placements.length; k++) {
            ppm = placements[k];
            for (final short sq : (squares = ppm.squares)) {
                sourceSquare = Encoding.squareIndex[sq];
                // A negative variant entry gives source -1. Otherwise the variant is looked up in
                // squareMap.
                source = (ppm.variants[sourceSquare] < 0) ? -1 : squareMap[ppm.variants[sourceSquare]];
                hooks.get(sourceSquare).addIfAbsent(source);
                pairMasks[sourceSquare][source].set(k);
                typeMasks[sourceSquare].set(k);
                // Corner bits are recorded only for piece 0 sitting on square 0, 24 or 25,
                // matching the three cornerMasks slots.
                if (sourceSquare == 0 && (sq == 24 || sq == 25 || sq == 0)) {
                    cornerMasks[sq].set(k);
                }
            }
        }
        for (final Map.Entry<Integer, IntStack> entry : hooks.entrySet()) {
            // Each tracked piece's distinct sources become its pathsCache entry.
            pathsCache[entry.getKey()] = entry.getValue().toArray();
        }
    }

    private void fillMasks(final int length, final int i) {
        // Allocates all 64 source columns for one piece row, each empty and sized to the placement
        // count.
        for (int j = 0; j <= 63; j++) {
            pairMasks[i][j] = LongBitSet.empty(length);
        }
    }

    @Override
    public final void saveState(BackTracker anchor) {
        super.saveState(anchor);
        // passArray is sized from the placement count, and all of its length is copied, so the
        // mask words are saved in full.
        final long[] dest = anchor.passArray(placements.length);
        System.arraycopy(validMask.words, 0, dest, 0, dest.length);
    }

    @Override
    public final void restoreState(BackTracker anchor) {
        super.restoreState(anchor);
        final long[] src = anchor.getPassFilters();
        // If no filter words were saved, the current mask is kept unchanged.
        if (src != null) {
            System.arraycopy(src, 0, validMask.words, 0, validMask.wordCount);
        }
    }

    @Override
    public final void applyState(BackTracker anchor) {
        super.applyState(anchor);
        final long[] src = anchor.getPassFilters();
        // Unlike restoreState, this path expects saved filter words to be present and copies them
        // without a null check.
        System.arraycopy(src, 0, validMask.words, 0, validMask.wordCount);
    }

    @Override
    public final long bidForSlot(PpmContext truth, int occupied) {
        // The copy lets the second phase compare before and after for each piece, once this
        // method's narrowing is done.
        final LongBitSet oldMask = new LongBitSet(validMask);
        Node rn;
        LongBitSet otherMask;
        for (final int piece : maskBits) {
            // Pieces listed in the truth context are filtered by their node's hint. Pieces not
            // listed are dropped only if they are in the occupied bit set.
            if (truth != null && truth.slots[piece] != null) {
                rn = context.board.tables[color][piece];
                otherMask = typeMasks[piece];
                // Enters only for negative hints other than -2, and only when the piece is not
                // occupied or the hint is -1. Every other case drops all placements that use the
                // piece, at the outer else.
                if (rn.hint != -2 && rn.hint < 0 && ((occupied & (1 << piece)) == 0 || rn.hint == -1)) {
                    if (rn.hint == -1) {
                        if ((occupied & (1 << piece)) != 0) {
                            throw new IllegalStateException("ManType both captured and alive: " + piece + ". color: " + color);
                        }
                        if (piece >= 8) {
                            // For pieces 8 and up, the node's rule determines a home variant. If
                            // it matches, the piece is required. If it is -1, ownership is
                            // resolved from the slots' combined flags. Any other value forbids the
                            // piece here.
                            final int homeVariant = VariantTables.variantOfRule[color][rn.ruleIndex];
                            if (homeVariant == variant) {
                                validMask.and(otherMask);
                            } else if (homeVariant == -1) {
                                // Find the single search node tracking this piece; -1000 marks more than one
                                int owner = -1;
                                // Scans slots 0 to 5. For example, if only slot 3 has the piece's
                                // flag, owner is 3. If slots 1 and 4 both have it, owner is -1000,
                                // and the mask is left unchanged because -1000 never equals
                                // variant.
                                for (int v = 0; v <= 5; v++) {
                                    if ((context.slots[v].combinedFlags & (1 << piece)) != 0) {
                                        if (owner != -1) {
                                            owner = -1000;
                                            break;
                                        }
                                        owner = v;
                                    }
                                }
                                if (owner == -1) {
                                    // No slot tracks the piece, so the method stops with 2L before
                                    // running the propagation phase.
                                    return 2L;
                                }
                                if (owner == variant) {
                                    validMask.and(otherMask);
                                }
                            } else {
                                validMask.andNot(otherMask);
                            }
                        } else {
                            validMask.and(otherMask);
                            if (piece == 0 || piece == 2 || piece == 3) {
                                // For pieces 0, 2 and 3, it also drops each surviving placement
                                // whose square for the piece has relation -3 with the node's rule
                                // index.
                                for (int i = 0; i < placements.length; i++) {
                                    if (validMask.get(i)) {
                                        final int ruleIndex = rn.ruleIndex;
                                        final Pass pmpcPPM = placements[i];
                                        if (Encoding.relation[ruleIndex][pmpcPPM.squares[pmpcPPM.variants[piece]]] == -3) {
                                            validMask.clear(i);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Other negative hints do not require the piece. Instead, each placement
                        // in the piece's type mask whose square has relation -3 with the node's
                        // rule is dropped.
                        for (int i = 0; i < placements.length; i++) {
                            if (otherMask.get(i)) {
                                final Pass pmpcPPM = placements[i];
                                final short square = pmpcPPM.squares[pmpcPPM.variants[piece]];
                                if (Encoding.relation[square][rn.ruleIndex] == -3) {
                                    validMask.clear(i);
                                }
                            }
                        }
                    }
                    // For a flagged node, any placement that uses the piece from a source other
                    // than the node's chain sequence is dropped. Placements that do not use the
                    // piece are kept.
                    if (rn.flagged) {
                        final LongBitSet familyMask = pairMasks[piece][((PssState) rn.chain.link.state).sequence];
                        LongBitSet nonFamily = new LongBitSet(typeMasks[piece]);
                        nonFamily.andNot(familyMask);
                        validMask.andNot(nonFamily);
                    }
                } else {
                    validMask.andNot(otherMask);
                }
            } else if ((occupied & (1 << piece)) != 0) {
                otherMask = typeMasks[piece];
                validMask.andNot(otherMask);
            }
        }
        // An empty set here returns 2L straight away, with no propagation.
        if (validMask.isEmpty()) return 2L;
        if (!oldMask.equals(validMask)) {
            long status = 0L;
            // Follows the same per-piece rules as propagateIndices. It applies castling and
            // updates nodes directly through memo.updateNode, with no journal, so no undo records
            // are written.
            for (final int piece : maskBits) {
                if (piece == 0) {
                    final int pathKey;
                    if ((pathKey = findCornerIndex(oldMask)) != -1) {
                        hashTable.applyCastling(pathKey);
                    }
                } else {
                    final LongBitSet otherMask2 = typeMasks[piece];
                    // The piece was possible before this call and no survivor uses it now. A hint
                    // of -3 becomes -2 and the piece is queued as pending. A hint of -1 gives
                    // status 2 and stops the loop.
                    if (piece < 8 && otherMask2.intersects(oldMask) && !otherMask2.intersects(validMask)) {
                        rn = context.board.tables[color][piece];
                        if (rn.hint == -3) {
                            rn.hint = -2;
                            searchOptions.pendingVmtUsl.add(piece);
                        } else if (rn.hint == -1) {
                            status = 2L;
                            break;
                        }
                    } else if (validMask.isSubsetOf(otherMask2)) {
                        rn = context.board.tables[color][piece];
                        if (rn.hint != -3 && rn.hint != -1) {
                            status = 2L;
                            break;
                        }
                        Placement ppm = placements[validMask.first()];
                        final int source, sourceSquare = ppm.variants[piece];
                        source = (sourceSquare < 0) ? -1 : squareMap[sourceSquare];
                        final LongBitSet oMask = pairMasks[piece][source];
                        if (!oldMask.isSubsetOf(otherMask2)) {
                            // Only when the piece has just become required, the variant is not 5
                            // and the rule index is between 16 and 23, the rule is replaced with
                            // the variant's rule for that piece.
                            if (variant != 5 && rn.ruleIndex >= 16 && rn.ruleIndex <= 23)
                                rn.ruleIndex = Encoding.variantRules[piece][variant];
                            // The node is updated only when all survivors share the first
                            // survivor's source. Otherwise the hint becomes -1.
                            if (validMask.isSubsetOf(oMask)) {
                                memo.updateNode(rn, source, variant, new PositionSnapshot(searchOptions));
                            } else {
                                rn.hint = -1;
                            }
                        } else if (validMask.isSubsetOf(oMask) && !oldMask.isSubsetOf(oMask)) {
                            memo.updateNode(rn, source, variant, new PositionSnapshot(searchOptions));
                        }
                    }
                }
            }
            return status;
        }
        return 0L;
    }

    @Override
    public final long scoreCandidate(StrategyPattern moves, SearchBuffer journal) {
        if (placements.length == 0) return 0;
        long deathDenali = 0;
        // Collects bits 8 to 15 for pieces whose entry in moves equals this variant. For example,
        // if only moves.moves[9] equals variant, bit 9 is set.
        for (int i = 8; i <= 15; i++) if (moves.moves[i] == variant) deathDenali |= 1L << i;
        LongBitSet impossibleMask = LongBitSet.empty(placements.length);
        final LongBitSet requiredMask = LongBitSet.full(placements.length);
        // Pieces in that set must be used, so their type masks are ANDed into requiredMask. Every
        // other piece from 8 to 15 is ORed into impossibleMask, so placements using any of them
        // are dropped.
        for (int i = 8; i <= 15; i++) {
            if ((deathDenali & (1 << i)) != 0) {
                requiredMask.and(typeMasks[i]);
            } else {
                final LongBitSet oMask = typeMasks[i];
                // This is the same object as impossibleMask, so the OR updates it in place word by
                // word.
                final LongBitSet oMaskCopy = impossibleMask;
                for (int k = 0; k < oMaskCopy.wordCount; k++) oMaskCopy.words[k] |= oMask.words[k];
            }
        }
        // If nothing would change, it returns before snapshotCounts runs, so no snapshot is taken.
        // No propagation follows either way.
        if (!validMask.intersects(impossibleMask) && requiredMask.containsAll(validMask)) return 0;
        snapshotCounts(journal);
        validMask.andNot(impossibleMask);
        validMask.and(requiredMask);
        return validMask.isEmpty() ? 2L : 0;
    }

    @Override
    public final long costOfPieces(Node[] magnets, SearchBuffer journal) {
        LongBitSet oldMask = validMask;

        // Piece 0's square must equal the first magnet's rule index. Every survivor that puts
        // piece 0 elsewhere is cleared.
        final int affix = magnets[0].ruleIndex;

        boolean noChanges = true;
        long[] passCopy = null;
        Pass unit;
        for (int i = 0; i < placements.length; i++) {
            if (!validMask.get(i)) continue;
            unit = placements[i];
            if (affix != unit.squares[unit.variants[0]]) {
                if (noChanges) {
                    passCopy = snapshotCounts(journal);
                    noChanges = false;
                }
                // keep a copy of the mask as it was before the first change
                if (oldMask == validMask)
                    oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);
                validMask.clear(i);
            }
        }
        if (oldMask == validMask) return 0;
        return finishChange(oldMask, journal);
    }

    @Override
    public final long costOfSquare(final int head, SearchBuffer journal) {
        LongBitSet oldMask = validMask;
        // The source row is chosen by Encoding.squares for this color and head. Survivors that
        // take the head piece from that source are removed.
        final LongBitSet emp = pairMasks[head][Encoding.squares[color][head]];
        if (validMask.intersects(emp)) {
            final long[] passCopy = snapshotCounts(journal);
            if (oldMask == validMask)
                oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);

            validMask.andNot(emp);
        }
        if (oldMask == validMask) return 0;
        return finishChange(oldMask, journal);
    }

    // Checks the mask after a change and propagates it if it differs from the old one.
    private long finishChange(LongBitSet oldMask, SearchBuffer journal) {
        // Non-empty and changed gives the propagation result with 0x10 added. For example, a
        // propagation result of 0 gives 0x10, and 2 gives 0x12. Non-empty and unchanged gives 0.
        // Empty gives 2L.
        return !validMask.isEmpty() ?
                (oldMask.equals(validMask) ? 0 : propagateIndices(targetSquares, oldMask, journal) | 0x10)
                : 2L;
    }

    @Override
    public final long pieceCost(Node magnet, SearchBuffer record) {
        // The magnet's label picks the piece. A hint of -2 removes every survivor that uses the
        // piece; any other hint keeps only survivors that use it.
        final LongBitSet intermediate = typeMasks[magnet.label];
        LongBitSet oldMask = validMask;
        if (magnet.hint == -2) {
            if (validMask.intersects(intermediate)) {
                long[] passCopy = snapshotCounts(record);
                if (oldMask == validMask)
                    oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);
                validMask.andNot(intermediate);
            }
        } else if (!validMask.isSubsetOf(intermediate)) {
            long[] passCopy = snapshotCounts(record);
            if (oldMask == validMask)
                oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);
            validMask.and(intermediate);
        }
        if (oldMask == validMask) return 0;
        return finishChange(oldMask, record);
    }

    @Override
    public final long pieceRisk(Node magnet, SearchBuffer journal) {
        LongBitSet oldMask = validMask;
        // Keeps only survivors that take the magnet's piece from the source given by its chain
        // state's sequence.
        final LongBitSet emp = pairMasks[magnet.label][((PssState) magnet.chain.link.state).sequence];

        if (!validMask.isSubsetOf(emp)) {
            final long[] passCopy = snapshotCounts(journal);
            if (oldMask == validMask)
                oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);

            validMask.and(emp);
        }
        if (oldMask == validMask) return 0;
        return finishChange(oldMask, journal);
    }

    @Override
    public final long groupCost(Node[] path, SearchBuffer journal) {
        if (placements.length == 0) return 0;
        LongBitSet oldMask = validMask;
        // Unlike the other events, the snapshot is taken before knowing whether anything will
        // change.
        final long[] passCopy = snapshotCounts(journal);
        for (int i = 0; i < placements.length; i++) {
            if (!validMask.get(i)) continue;
            final Pass unit = placements[i];
            // A survivor is cleared when any path node's rule index differs from the square it
            // assigns to that node's piece. Pieces with variant -1, and squares of -1, are
            // skipped.
            for (final Node node : path) {
                if (unit.variants[node.label] == -1) continue;
                if (node.ruleIndex != unit.squares[unit.variants[node.label]] && unit.squares[unit.variants[node.label]] != -1) {
                    if (oldMask == validMask)
                        oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);
                    validMask.clear(i);
                }
            }
        }
        if (oldMask == validMask) return 0;
        return finishChange(oldMask, journal);
    }

    @Override
    public final void refreshPieces(Node[] magnets) {
        // Resets to 62 and 16, then lowers them to the least cost and least weight over surviving
        // placements, each minimum taken separately. With no survivors, they stay at 62 and 16.
        pathCount = 62;
        pathBudget = 16;
        for (int i = 0; i < placements.length; i++) {
            if (!validMask.get(i)) continue;
            final Placement pmpcPPM = placements[i];
            pmpcPPM.evaluate(magnets, this, null);
            if (pmpcPPM.cost < pathCount) pathCount = pmpcPPM.cost;
            if (pmpcPPM.weight < pathBudget) pathBudget = pmpcPPM.weight;
        }
    }

    @Override
    public final long spendQuota(SearchBuffer banner) {
        if (placements.length > 0) {
            // Takes the least cost and the least weight over survivors, starting from 62 and 16.
            int actualMwp = 62;
            int actualCwp = 16;
            for (int i = 0; i < placements.length; i++) {
                if (!validMask.get(i)) continue;
                final Placement unit = placements[i];
                if (unit.cost < actualMwp)
                    actualMwp = unit.cost;
                if (unit.weight < actualCwp)
                    actualCwp = unit.weight;
            }
            // Charges only if either minimum exceeds the current budget. Both differences are
            // passed, even a negative one. For example, pathCount 5 with a minimum cost of 7, and
            // pathBudget 3 with a minimum weight of 2, gives chargeBudget(2, -1, ...).
            if (actualMwp > pathCount || actualCwp > pathBudget) {
                return chargeBudget(actualMwp - pathCount, actualCwp - pathBudget, banner, 0);
            }
        }
        return 0;
    }

    @Override
    public final long pieceMoveCost(Node[] magnets, SearchBuffer banner) {
        int actualMwp = 0;
        int actualCwp = 0;
        int lodged = 0;
        switch (placements.length) {
            case 0:
                // With no placements, the required cost is the sum of the cost and extra cost of
                // each target square's magnet node.
                for (int i = 0; i < targetSquares.length; i++) {
                    final Node node = magnets[targetSquares[i]];
                    actualMwp += node.cost;
                    actualCwp += node.extraCost;
                }
                break;
            default:
                actualMwp = 62;
                actualCwp = 16;
                LongBitSet oldMask = validMask;
                long[] passCopy = null;
                boolean noChanges = true;
                boolean hasMoveable = false;
                // Clearing bit i does not affect the next search, because it starts at i + 1.
                for (int i = validMask.nextSetBit(0); i != -1; i = validMask.nextSetBit(i + 1)) {
                    final Placement pmpcPPM = placements[i];
                    pmpcPPM.evaluate(magnets, this, banner);
                    // A placement is dropped when its freshly evaluated cost exceeds pathCount
                    // plus freeMoves, or its weight exceeds pathBudget plus freeCaptures.
                    if (pmpcPPM.cost > pathCount + context.freeMoves || pmpcPPM.weight > pathBudget + context.freeCaptures) {
                        if (noChanges) {
                            passCopy = snapshotCounts(banner);
                            noChanges = false;
                        }
                        if (oldMask == validMask)
                            oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);
                        validMask.clear(i);
                    } else {
                        hasMoveable = true;
                        if (pmpcPPM.cost < actualMwp)
                            actualMwp = pmpcPPM.cost;
                        if (pmpcPPM.weight < actualCwp)
                            actualCwp = pmpcPPM.weight;
                    }
                }
                if (!hasMoveable) return 2L;
                if (oldMask != validMask)
                    lodged = propagateIndices(targetSquares, oldMask, banner) | 0x10;
                break;
        }
        if (actualMwp <= pathCount && actualCwp <= pathBudget) {
            // When within budget, only bit 2 of the propagation result is kept, so 0x10 becomes 0
            // and 0x12 becomes 2.
            return lodged & 2;
        }
        return chargeBudget(actualMwp - pathCount, actualCwp - pathBudget, banner, lodged);
    }

    @Override
    public final long evaluateSquare(int tty, SearchBuffer journal) {
        final LongBitSet oldMask = validMask;
        final LongBitSet bit = typeMasks[tty];
        if (oldMask.intersects(bit)) {
            // Every survivor uses the piece, so removing it would leave nothing, and 2L is
            // returned.
            if (bit.containsAll(oldMask)) return 2L;
            snapshotCounts(journal);
            final LongBitSet previous = new LongBitSet(validMask);
            validMask.andNot(bit);
            // The mask passed here is a copy taken before the change, as in the other paths.
            return propagateIndices(targetSquares, previous, journal) | 0x10;
        }
        return 0;
    }

    @Override
    protected final long[] snapshotCounts(SearchBuffer banner) {
        // Without a ready BackTracker for this variant, it records nothing and returns null.
        // Callers then build their old-mask copy from the live mask.
        final BackTracker anchor = banner.peekReady(variant);
        if (anchor != null) {
            anchor.allocatedMWP = pathCount;
            anchor.allocatedCWP = pathBudget;
            anchor.passArray(placements.length);
            // Saves the budgets and mask words in the anchor. The returned array is what the event
            // methods wrap as their pre-change mask.
            System.arraycopy(validMask.words, 0, anchor.passArray(placements.length), 0, validMask.wordCount);
            return anchor.getPassFilters();
        }
        return null;
    }

    @Override
    public final long flushPending(SearchBuffer banner, boolean sortNodes) {
        // The limits are the current budgets plus the context's free moves and captures.
        // Placements beyond either limit are removed.
        final int headroom = context.freeMoves + pathCount;
        final int headroomW = context.freeCaptures + pathBudget;
        int mwpPPM = pathCount;
        int cwpPPM = pathBudget;
        LongBitSet oldMask = validMask;
        long[] passCopy = null;
        // without a buffer no snapshot is taken
        boolean noChanges = banner != null;
        boolean hasMoveable = false;
        Placement pmpcPPM;
        for (int i = 0; i < placements.length; i++) {
            if (!validMask.get(i)) {
                continue;
            }
            pmpcPPM = placements[i];
            if (pmpcPPM.cost > headroom || pmpcPPM.weight > headroomW) {
                if (noChanges) {
                    passCopy = snapshotCounts(banner);
                    noChanges = false;
                }
                if (oldMask == validMask)
                    oldMask = passCopy != null ? new LongBitSet(validMask.size, passCopy) : new LongBitSet(validMask);
                validMask.clear(i);
            } else {
                hasMoveable = true;
                if (pmpcPPM.cost < mwpPPM)
                    mwpPPM = pmpcPPM.cost;
                if (pmpcPPM.weight < cwpPPM)
                    cwpPPM = pmpcPPM.weight;
            }
        }
        if (oldMask == validMask) return 0;
        if (hasMoveable) {
            // The minimums start from pathCount and pathBudget, so they can only go lower than the
            // current budgets before being passed to consumeBudget.
            return propagateIndices(targetSquares, oldMask, banner)
                    | consumeBudget(true, mwpPPM, cwpPPM);
        } else {
            return 2L;
        }
    }

    /**
     * For each target piece it compares oldMask with validMask. Piece 0 goes to corner handling. A
     * piece that has just become impossible updates its node's hint. A piece used by every
     * survivor is bound once all survivors agree on its source. It returns 2 as soon as a node's
     * hint contradicts the set, otherwise 0.
     */
    private int propagateIndices(int[] targetSquares, LongBitSet oldMask, SearchBuffer journal) {
        int boundMask = 0;
        Node rn;
        LongBitSet otherMask;
        for (final int piece : targetSquares) {
            if (piece == 0) {
                recordCorner(oldMask, journal);
            } else {
                otherMask = typeMasks[piece];
                if (piece < 8 && otherMask.intersects(oldMask) && !otherMask.intersects(validMask)) {
                    rn = context.board.tables[color][piece];
                    // The old hint is recorded in the journal before it is overwritten, so the
                    // change can be undone.
                    if (rn.hint == -3) {
                        journal.recordBound(piece, rn.hint);
                        rn.hint = -2;
                    } else if (rn.hint == -1) {
                        return 2;
                    }
                } else if (validMask.isSubsetOf(otherMask)) {
                    rn = context.board.tables[color][piece];
                    // Only hints -3 and -1 can accept a piece that every survivor uses. Any other
                    // hint ends propagation with 2.
                    if (rn.hint != -3 && rn.hint != -1) {
                        return 2;
                    }
                    // The first survivor's source is only a candidate. The subset tests against
                    // its pair mask check whether every survivor agrees on it.
                    Placement ppm = placements[validMask.first()];
                    final int sourceSquare = ppm.variants[piece];
                    final int k = (sourceSquare < 0) ? -1 : squareMap[sourceSquare];
                    final LongBitSet nodeSlot = pairMasks[piece][k];
                    // The piece has just become required. A flagged node skips both expansion and
                    // binding in this branch.
                    if (!oldMask.isSubsetOf(otherMask)) {
                        if (validMask.isSubsetOf(nodeSlot)) {
                            if (!rn.flagged) {
                                if (memo.expandNode(rn, k, variant, journal, context.board, context.freeMoves, context.parent.freeMoves)) {
                                    commitBinding(rn, journal);
                                }
                                if (piece >= 8) {
                                    boundMask |= 1 << piece;
                                    bindMajor(rn, journal);
                                } else if (minorBinding) {
                                    bindMinor(rn, journal);
                                }
                            }
                        } else {
                            // The survivors disagree on the source, so the hint becomes -1, and
                            // the old hint is recorded only if the journal has none for this label
                            // yet.
                            journal.recordBoundIfUnset(rn.label, rn.hint);
                            rn.hint = -1;
                        }
                    } else if (validMask.isSubsetOf(nodeSlot) && !oldMask.isSubsetOf(nodeSlot)) {
                        // Here a flagged node skips only the expansion, and the binding below
                        // still runs.
                        if (!rn.flagged && memo.expandNode(rn, k, variant, journal, context.board, context.freeMoves, context.parent.freeMoves)) {
                            commitBinding(rn, journal);
                        }
                        if (piece >= 8) {
                            boundMask |= 1 << piece;
                            bindMajor(rn, journal);
                        } else if (minorBinding) {
                            bindMinor(rn, journal);
                        }
                    }
                }
            }
        }
        // Pieces 8 and up that were bound in this pass are expanded together in one call, using
        // the collected bit set.
        if (boundMask != 0)
            memo.expandSquare(boundMask, color, journal, context.board, context.freeMoves, context.parent.freeMoves);
        return 0;
    }

    private void recordCorner(LongBitSet oldMask, SearchBuffer journal) {
        final int corner;
        if ((corner = findCornerIndex(oldMask)) != -1) {
            // A detected corner is only recorded as pending in the journal's trail.
            journal.trail.setPendingCs(corner);
        }
    }

    private int findCornerIndex(LongBitSet oldMask) {
        int index = -1;
        // Checks corners 24, 25 and 0 in that order and reports the first one that all survivors
        // now use but not all old survivors did, as 4, 2 or 1. It returns -1 when none has just
        // become fixed.
        if (!cornerMasks[24].containsAll(oldMask) && cornerMasks[24].containsAll(validMask)) {
            index = 4;
        } else if (!cornerMasks[25].containsAll(oldMask) && cornerMasks[25].containsAll(validMask)) {
            index = 2;
        } else if (!cornerMasks[0].containsAll(oldMask) && cornerMasks[0].containsAll(validMask)) {
            index = 1;
        }
        return index;
    }

    @Override
    public final boolean isOccupied(int square) {
        LongBitSet otherMask = typeMasks[square];
        // Returns true when at least one survivor does not use the piece.
        if (!validMask.isSubsetOf(otherMask)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean canReach(final int square, int sequence) {
        // True when at least one survivor takes the piece from this source.
        final LongBitSet emp = pairMasks[square][sequence];
        return validMask.intersects(emp);
    }

    @Override
    public final Collection<MoveSummary> listMoves(Node[] nodes,
                                         final int wPpmc, final int wMpc) {
        final Map<PromotionKey, MoveSummary> movements = new HashMap<>();
        // Only survivors within pathCount plus wPpmc and pathBudget plus wMpc are listed.
        final int mpc = pathCount + wPpmc, cpc = pathBudget + wMpc;
        for (int i = 0; i < placements.length; i++) {
            if (!validMask.get(i)) continue;
            final Placement pmpcPPM = placements[i];
            if (pmpcPPM.cost > mpc || pmpcPPM.weight > cpc) continue;
            final PromotionKey promotions = new PromotionKey(color);
            for (final short square : pmpcPPM.squares) {
                // Only squares from 34 up are recorded. The node's rule is preferred when it lies
                // between 34 and 289, otherwise the square itself is used.
                if (square >= 34) {
                    final int sourceSquare = Encoding.squareIndex[square];
                    if (nodes[sourceSquare].ruleIndex >= 34 && nodes[sourceSquare].ruleIndex <= 289) {
                        promotions.rules[sourceSquare] = nodes[sourceSquare].ruleIndex;
                    } else {
                        promotions.rules[sourceSquare] = square;
                    }
                }
            }
            MoveSummary summary;
            // A fresh key with the same rules is stored. Each placement starts from a new key,
            // so rules from earlier placements do not carry over.
            if ((summary = movements.get(promotions)) == null) {
                movements.put(new PromotionKey(color, promotions.rules), new MoveSummary(color, promotions.rules, pmpcPPM.cost, pmpcPPM.weight));
            } else {
                // For placements with an equal key, cost and weight are each lowered on their own,
                // so one summary can combine minimums from different placements.
                if (pmpcPPM.cost < summary.cost) {
                    summary.cost = pmpcPPM.cost;
                }
                if (pmpcPPM.weight < summary.weight) {
                    summary.weight = pmpcPPM.weight;
                }
            }
        }
        return movements.values();
    }

    @Override
    protected final boolean isAttackable(int square) {
        LongBitSet otherMask = typeMasks[square];
        return validMask.isSubsetOf(otherMask);
    }

    @Override
    protected final boolean isGuarded(int square, int s) {
        final LongBitSet emp = pairMasks[square][s];
        return validMask.isSubsetOf(emp);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Equality and hashing use the parent's fields, the type masks compared element by
        // element, and the current surviving mask.
        result = prime * result + Arrays.hashCode(typeMasks);
        result = prime * result + ((validMask == null) ? 0 : validMask.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ValidPassSet other = (ValidPassSet) obj;
        if (!Arrays.equals(typeMasks, other.typeMasks))
            return false;
        if (validMask == null) {
            if (other.validMask != null)
                return false;
        } else if (!validMask.equals(other.validMask))
            return false;
        return true;
    }

    @Override
    public final String toString() {
        if (placements.length == 0) return super.toString();
        final StringBuilder builder = new StringBuilder(super.toString());
        // Counts the survivors, then prints the index and placement of each one.
        int PassNodes = 0;
        for (int i = 0; i < placements.length; i++) {
            if (validMask.get(i)) PassNodes++;
        }
        builder.append("Still valid PASS: ").append(PassNodes).append("/").append(placements.length).append(":\n");
        for (int i = 0; i < placements.length; i++) {
            if (validMask.get(i)) builder.append("  ").append(i).append(": ").append(placements[i]);
        }
        return builder.toString();
    }
}
