/*
 * Builds a constraint graph over the Spp node chains that blockGrid holds for both sides, then
 * scores it. evaluate first links every pair of consecutive nodes in slots 0 to 15 through their
 * backward and forward Arc2 objects. Each arc gets a count, a start/end step pair and an
 * earliest/latest window, with linkBlocks handling the general tail of a chain. It then adds
 * cross-line edges through costEstimator.addEdge and runs PathValidator, ExchangeEvaluator and
 * ChannelRouter in that order. A -1 or -2 status is returned at once; otherwise the summed costs
 * become 1 or 0.
 */
package ch.alnono.encoder.search;

import ch.alnono.chess.movegen.SquareIndex;
import ch.alnono.solver.StrategyState;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.AttackTables;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.Tables;
import ch.alnono.search.graph.Walker;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.checkprotection.CheckProtectionArtifact;
import ch.alnono.checkprotection.CheckProtectionSearch;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.b.a.b.search.Frame;

import java.util.Arrays;

public final class RateOptimizer
{
    private final StrategyState imageInfo;
    private final PieceAnalyzer[] subbands;
    private final Position blockGrid;
    /**
     * Indexed by square (64 entries), holding the slot whose line ends on that square and has
     * getHigh() == -1, or -1 for none. The same array is passed to the ChannelRouter, which
     * therefore sees the values evaluate writes into it.
     */
    private final int[] blockIndexMap;
    public Graph encodingStats;
    /**
     * Its col and row values are the masks handed to nearly every connect and addEdge call below.
     */
    private final ch.alnono.encoder.search.Position bandConfig;
    private final EdgeConstraintPropagator costEstimator;
    private final Classifier quantizer;
    private final ArcSet coderState;
    private final CheckProtectionSearch passList;
    private final ChannelRouter rateEstimator;
    private final ExchangeEvaluator distortionEstimator;
    private final PathValidator validator;

    public RateOptimizer(StrategyState imageInfo, Position blockGrid, EdgeConstraintPropagator costEstimator, Classifier quantizer,
                         AlnonoParameters parameters, ArcSet coderState, Frame frame,
                         ConflictMasks conflictMasks,
                         CheckProtectionSearch passList,
                         ch.alnono.encoder.search.Position bandConfig) {
        this.imageInfo = imageInfo;
        this.blockGrid = blockGrid;
        this.subbands = blockGrid.generators;
        // Allocated once and refilled on every evaluate, so the router built below keeps pointing
        // at current data.
        blockIndexMap = new int[64];
        this.bandConfig = bandConfig;
        this.passList = passList;
        this.costEstimator = costEstimator;
        this.quantizer = quantizer;
        this.coderState = coderState;
        // The router and the exchange evaluator share quantizer, costEstimator and bandConfig with
        // this class, and so see the same edges that evaluate adds.
        rateEstimator = new ChannelRouter(imageInfo, blockGrid, quantizer, costEstimator, parameters,
                                              blockIndexMap,
                                              frame, conflictMasks,
                                              bandConfig);
        distortionEstimator = new ExchangeEvaluator(blockGrid.generators, blockGrid, quantizer, costEstimator, frame, bandConfig);
        validator = new PathValidator(blockGrid, quantizer, costEstimator, bandConfig);
    }

    /**
     * Returns -1 when an edge cannot be added or validation fails, and -2 when an estimator
     * reports it. Otherwise it returns 1 if the exchange cost plus the costs of both sides is
     * positive, else 0. Example: costs 2, -1 and 0 sum to 1 and return 1.
     */
    public final int evaluate() {
        // Clears mappings from a previous call before the slot loops record new ones.
        Arrays.fill(blockIndexMap, -1);
        // build graph of SPP nodes
        for (int side = 0; side <= 1; side++) {
            int sideBase = side;
            // Upper bound for the latest windows, keeping the side's parity. Example: side 1 with
            // size 10 gives 2*9+1 = 19, and a four-node chain then has latest 19-6 = 13 on its
            // first arc.
            int sideCode = 2 * (imageInfo.context.sideSizes[side] - 1) + side;
            int nSPPs = blockGrid.counts[side];
            // True when slot 0's kind is 1; in that case slot 0 skips the special first hop below
            // and goes straight to linkBlocks.
            boolean flag5 = Encoding.kindByFirst[blockGrid.slots[side][0].getLow()] == 1;
            for (int slot = 0; slot < 8; slot++) {
                Walker walker = blockGrid.slots[side][slot];
                AttackPosition board = subbands[side].boards[Encoding.slotOrder[slot]];
                Link link = walker.getFirst();
                // Only lines with getHigh() == -1 are recorded, keyed by the square of their last
                // node.
                if (walker.getHigh() == -1) blockIndexMap[((Spp) walker.getSecond().item).gIndex] = slot;
                // Default first earliest value for slots 0 to 5; the special branches below
                // replace it.
                int offset = (slot < 6) ? 2 : 0;
                ((Spp) link.item).forwardArcs.earliest = -1000;
                ((Spp) link.item).forwardArcs.latest = 1000;
                ((Spp) link.item).forwardArcs.count = 2000;
                ((Spp) link.item).forwardArcs.start = 3000;
                ((Spp) link.item).forwardArcs.end = 3000;
                // n counts the nodes still to be linked. depth keeps the full length, so
                // linkBlocks can derive how many steps were already used.
                int depth, n;
                n = depth = walker.getDepth();
                // For slot 0 the first hop is wired by hand, and the partner slots depend on the
                // slot 0 kind: kind 4 uses slots 2, 6, 4 and 1, any other kind uses 3, 7 and 5.
                if (slot == 0 && !flag5) {
                    Walker walkerB;
                    int dist;
                    Walker walker1;
                    Walker walker2;
                    Walker walker3;
                    if (Encoding.kindByFirst[blockGrid.slots[side][0].getLow()] == 4) {
                        walkerB = blockGrid.slots[side][2];
                        dist = walkerB.getDepth();
                        walker1 = blockGrid.slots[side][6];
                        walker2 = blockGrid.slots[side][4];
                        walker3 = blockGrid.slots[side][1];
                        offset = 8;
                    }
                    else {
                        walkerB = blockGrid.slots[side][3];
                        dist = walkerB.getDepth();
                        walker1 = blockGrid.slots[side][7];
                        walker2 = blockGrid.slots[side][5];
                        walker3 = null;
                        offset = 6;
                    }
                    Spp spp1 = (Spp) walker1.getFirst().item;
                    Spp spp2 = (Spp) walker2.getFirst().item;
                    Link link2 = walkerB.getFirst();
                    // end is the earliest value and start the latest value given to both arcs of
                    // the first hop.
                    int end = sideBase + offset;
                    // start subtracts the length of the partner line as well. Example: sideCode
                    // 18, n 3 and dist 2 give 18 - 2*4 = 10.
                    int start = sideCode - 2 * (n + dist - 1);
                    Arc2 arc3 = ((Spp) link.item).backwardArcs;
                    Arc2 arc4 = ((Spp) link.next().item).forwardArcs;
                    // The twin link pairs the two directions of this first hop.
                    arc3.twin = arc4;
                    arc4.twin = arc3;
                    Arc2 arc6 = ((Spp) link2.item).backwardArcs;
                    Arc2 arc7 = ((Spp) link2.next().item).forwardArcs;
                    // Offset-0 edges in both directions tie this hop to the partner line's first
                    // hop.
                    arc3.connect(arc4, 0, bandConfig.col);
                    arc3.connect(arc6, 0, bandConfig.col);
                    arc3.connect(arc7, 0, bandConfig.col);
                    arc4.connect(arc3, 0, bandConfig.col);
                    arc6.connect(arc3, 0, bandConfig.col);
                    arc7.connect(arc3, 0, bandConfig.col);
                    arc3.earliest = end;
                    arc3.latest = start;
                    // n is decremented here, so linkBlocks receives the remaining count. Example:
                    // depth 5 gives count 4, end 1 and start 0, and linkBlocks later computes d =
                    // 5 - 4 = 1.
                    arc3.count = --n;
                    arc3.end = depth - arc3.count;
                    arc3.start = arc3.end - 1;
                    arc4.earliest = end;
                    arc4.latest = start;
                    arc4.count = n;
                    arc4.start = arc3.start;
                    arc4.end = arc3.end;
                    Arc2 arc1b = spp1.backwardArcs;
                    Arc2 arc2b = spp2.backwardArcs;
                    // A partner's first backward arc connects only when that partner line has
                    // getHigh() == -1.
                    if (walker1.getHigh() == -1) arc1b.connect(arc3, 2, bandConfig.col,
                                                               bandConfig.row, 8, coderState, null);
                    if (walker2.getHigh() == -1) arc2b.connect(arc3, 2, bandConfig.col,
                                                               bandConfig.row, 8, coderState, null);
                    if (walker3 != null && walker3.getHigh() == -1) {
                        Arc2 arc3b = ((Spp) walker3.getFirst().item).backwardArcs;
                        arc3b.connect(arc3, 2, bandConfig.col,
                                      bandConfig.row, 8, coderState, null);
                    }
                    // The first hop is already wired, so linkBlocks starts one node later, with
                    // its earliest value moved on by 2 (to 10 for kind 4, or 8 otherwise).
                    link = link.next();
                    offset += 2;
                }
                else if (slot == 2 && Encoding.kindByFirst[blockGrid.slots[side][0].getLow()] == 4) {
                    Line lineA = blockGrid.slots[side][0];
                    int lineDepth = lineA.depth;
                    int end = sideBase + 8;
                    // The window is sized with slot 0's line depth instead of a partner walker's
                    // depth.
                    int start = sideCode - 2 * (n + lineDepth - 1);
                    Spp spp1 = (Spp) blockGrid.slots[side][6].getFirst().item;
                    Spp spp2 = (Spp) blockGrid.slots[side][4].getFirst().item;
                    Spp spp3 = (Spp) blockGrid.slots[side][1].getFirst().item;
                    Arc2 arc3 = ((Spp) link.item).backwardArcs;
                    Arc2 arc4 = ((Spp) link.next().item).forwardArcs;
                    arc3.twin = arc4;
                    arc4.twin = arc3;
                    arc3.connect(arc4, 0, bandConfig.col);
                    arc3.earliest = end;
                    arc3.latest = start;
                    arc3.count = n;
                    arc3.start = 0;
                    arc3.end = 0;
                    arc4.earliest = end;
                    arc4.latest = start;
                    arc4.count = n;
                    arc4.start = 0;
                    arc4.end = 0;
                    Arc2 arc1b = spp1.backwardArcs;
                    Arc2 arc2b = spp2.backwardArcs;
                    Arc2 arc3b = spp3.backwardArcs;
                    if (blockGrid.slots[side][6].getHigh() == -1) arc1b.connect(arc3, 2, bandConfig.col,
                                                                               bandConfig.row, 8, coderState, null);
                    if (blockGrid.slots[side][4].getHigh() == -1) arc2b.connect(arc3, 2, bandConfig.col,
                                                                               bandConfig.row, 8, coderState, null);
                    if (blockGrid.slots[side][1].getHigh() == -1) arc3b.connect(arc3, 2, bandConfig.col,
                                                                               bandConfig.row, 8, coderState, null);
                    link = link.next();
                    // Unlike slot 0, no further 2 is added, so this line's first linkBlocks
                    // earliest is 10 + sideBase.
                    offset = 10;
                }
                else if (slot == 3 && Encoding.kindByFirst[blockGrid.slots[side][0].getLow()] == 2) {
                    Line lineA = blockGrid.slots[side][0];
                    int lineDepth = lineA.depth;
                    int end = sideBase + 6;
                    Spp spp1 = (Spp) blockGrid.slots[side][7].getFirst().item;
                    Spp spp2 = (Spp) blockGrid.slots[side][5].getFirst().item;
                    int start = sideCode - 2 * (n + lineDepth - 1);
                    Arc2 arc3 = ((Spp) link.item).backwardArcs;
                    Arc2 arc4 = ((Spp) link.next().item).forwardArcs;
                    arc3.twin = arc4;
                    arc4.twin = arc3;
                    arc3.connect(arc4, 0, bandConfig.col);
                    arc3.earliest = end;
                    arc3.latest = start;
                    arc3.count = n;
                    arc3.start = 0;
                    arc3.end = 0;
                    arc4.earliest = end;
                    arc4.latest = start;
                    arc4.count = n;
                    arc4.start = 0;
                    arc4.end = 0;
                    Arc2 arc1b = spp1.backwardArcs;
                    Arc2 arc2b = spp2.backwardArcs;
                    if (blockGrid.slots[side][7].getHigh() == -1) arc1b.connect(arc3, 2, bandConfig.col,
                                                                               bandConfig.row, 8, coderState, null);
                    if (blockGrid.slots[side][5].getHigh() == -1) arc2b.connect(arc3, 2, bandConfig.col,
                                                                               bandConfig.row, 8, coderState, null);
                    link = link.next();
                    offset = 8;
                }
                // The argument order passes n into the depth parameter and depth into count. The
                // offset is shifted by sideBase here, which preserves the side's parity.
                linkBlocks(link, side, offset += sideBase, sideCode, nSPPs, n, depth, board);
            }
            // Slots 8 to 15 are linked inline while getLow() is at most 15. Otherwise only the
            // prefix up to the first kind-2 node is linked inline, and linkBlocks handles the
            // rest.
            for (int slot = 8; slot <= 15; slot++) {
                Walker walker = blockGrid.slots[side][slot];
                if (walker.getHigh() == -1) blockIndexMap[((Spp) walker.getSecond().item).gIndex] = slot;
                int depth, n;
                n = depth = walker.getDepth();
                Link link = walker.getFirst();
                ((Spp) link.item).forwardArcs.earliest = -1000;
                ((Spp) link.item).forwardArcs.latest = 1000;
                ((Spp) link.item).forwardArcs.count = 2000;
                ((Spp) link.item).forwardArcs.start = 3000;
                ((Spp) link.item).forwardArcs.end = 3000;
                if (walker.getLow() <= 15) {
                    Link link3;
                    int offset = sideBase;
                    int d = 0;
                    // high is the latest value of the first arc. Like earliest it advances by
                    // offset1 + 2 per hop, so the window slides with the chain.
                    int high = sideCode - 2 * (n - 1);
                    int joined = 0;
                    // Stops on the last node, whose own backward arc is left with wide values
                    // after the loop.
                    for (link3 = walker.getFirst(); link3.next() != null; link3 = link3.next()) {
                        Spp spp = (Spp) link3.item;
                        // A node that stands for several steps widens the hop. Example: sppCount 3
                        // gives offset1 4, and the window then advances by 6.
                        int offset1 = 2 * (spp.sppCount - 1);
                        Arc2 arc3 = spp.backwardArcs;
                        Arc2 arc4 = ((Spp) link3.next().item).forwardArcs;
                        // arc3 receives steps d..d+1 and arc4 receives d+sppCount-1..d+sppCount.
                        arc3.connect(arc4, offset1, bandConfig.col);
                        arc3.count = n - 1;
                        arc3.start = d;
                        arc3.end = arc3.start + 1;
                        arc3.earliest = offset;
                        arc3.latest = high;
                        n -= spp.sppCount;
                        d += spp.sppCount;
                        arc4.count = n;
                        arc4.start = d - 1;
                        arc4.end = d;
                        arc4.earliest = offset + offset1;
                        arc4.latest = high + offset1;
                        // A reverse edge is added only for single-step hops whose node lacks flag
                        // bit 2. The first such hop, when nSPPs is non-zero and the owner's rank
                        // is neither 2 nor 5, gets a mask narrowed by TABLE_LOW[side][0] and no
                        // twin. Every other such hop becomes a twin pair under the full col mask.
                        if (offset1 == 0 && (spp.flags & 2) == 0) {
                            int mask = bandConfig.col;
                            if (joined++ == 0 && nSPPs != 0 && BoardTables.rankOf[arc4.owner.gIndex] != 2
                                    && BoardTables.rankOf[arc4.owner.gIndex] != 5) {
                                mask &= Tables.TABLE_LOW[side][0];
                            }
                            else {
                                arc3.twin = arc4;
                                arc4.twin = arc3;
                            }
                            arc4.connect(arc3, 0, mask);
                        }
                        offset += offset1 + 2;
                        high += offset1 + 2;
                    }
                    ((Spp) link3.item).backwardArcs.earliest = -1000;
                    ((Spp) link3.item).backwardArcs.latest = 1000;
                    ((Spp) link3.item).backwardArcs.count = 2000;
                    ((Spp) link3.item).backwardArcs.start = 3000;
                    ((Spp) link3.item).backwardArcs.end = 3000;
                }
                else {
                    // Board for the kind recorded at getLow(), passed on for linkBlocks'
                    // restriction test.
                    AttackPosition board = subbands[side].boards[Encoding.kindClass[walker.getLow()]];
                    int offset = sideBase;
                    int d = 0;
                    int high = sideCode - 2 * (n - 1);
                    Link link3 = walker.getFirst();
                    int joined = 0;
                    // Stops at the first node of kind 2 and hands it to linkBlocks, together with
                    // the running offset and remaining count.
                    for (; ((Spp) link3.item).kind != 2; link3 = link3.next()) {
                        Spp spp = (Spp) link3.item;
                        int offset1 = 2 * (spp.sppCount - 1);
                        Arc2 arc3 = spp.backwardArcs;
                        Arc2 arc4 = ((Spp) link3.next().item).forwardArcs;
                        arc3.connect(arc4, offset1, bandConfig.col);
                        arc3.count = n - 1;
                        arc3.start = d;
                        arc3.end = arc3.start + 1;
                        arc3.earliest = offset;
                        arc3.latest = high;
                        n -= spp.sppCount;
                        d += spp.sppCount;
                        arc4.count = n;
                        arc4.start = d - 1;
                        arc4.end = d;
                        arc4.earliest = offset + offset1;
                        arc4.latest = high + offset1;
                        if (offset1 == 0 && (spp.flags & 2) == 0) {
                            int mask = bandConfig.col;
                            if (joined++ == 0 && nSPPs != 0 && BoardTables.rankOf[arc4.owner.gIndex] != 2
                                    && BoardTables.rankOf[arc4.owner.gIndex] != 5) {
                                mask &= Tables.TABLE_LOW[side][0];
                            }
                            else {
                                arc3.twin = arc4;
                                arc4.twin = arc3;
                            }
                            arc4.connect(arc3, 0, mask);
                        }
                        offset += offset1 + 2;
                        high += offset1 + 2;
                    }
                    // Here depth receives n, so inside linkBlocks count minus depth equals the
                    // number of steps already consumed by the prefix.
                    linkBlocks(link3, side, offset, sideCode, nSPPs, n, depth, board);
                }
            }
        }
        // Joins each line with getHigh() >= 0 to the opponent line at that index. The opponent
        // node whose hIndex equals this slot is searched for from that line's second node onward,
        // and the scan relies on such a node being there.
        for (int side = 0; side <= 1; side++) {
            int opp = Indexes.opponents[side];
            for (int slot = 0; slot <= 15; slot++) {
                Walker walker = blockGrid.slots[side][slot];
                if (walker.getHigh() < 0) continue;
                Line opponentLine = blockGrid.slots[opp][walker.getHigh()];
                Link link = opponentLine.getFirst().next();
                while (((Spp) link.item).hIndex != slot) link = link.next();
                Spp spp = (Spp) walker.getSecond().item;
                // The first edge is skipped when the line's last node is also its first node.
                if ((spp != walker.getFirst().item) &&
                        (costEstimator.addEdge(spp.forwardArcs,
                                                 ((Spp) link.item).forwardArcs, 1, bandConfig.col, 2, null) == -1))
                    return -1;
                // For active lines, the opponent node just before the match must precede this
                // line's first backward arc.
                if (walker.isActive() && (costEstimator.addEdge(((Spp) link.prev().item).forwardArcs,
                                                                  ((Spp) walker.getFirst().item).backwardArcs,
                                                                  1, bandConfig.col, 2, null) == -1))
                    return -1;
            }
        }
        // Adds edges for opponent nodes that the slot 0 line's first square (from) or last square
        // (to) attacks. Only nodes with the unbounded iffMax are considered.
        for (int side = 0; side <= 1; side++) {
            int opp = Indexes.opponents[side];
            Line promoted = blockGrid.slots[side][0];
            Link link = promoted.getFirst();
            // A slot 0 line of one node has no from/to pair and adds nothing here.
            if (link.next() != null) {
                Link last = promoted.getSecond();
                int from = ((Spp) link.item).gIndex;
                int to = ((Spp) last.item).gIndex;
                for (int slot = 0; slot <= 15; slot++) {
                    Line line = blockGrid.slots[opp][slot];
                    Link link2 = line.getFirst().next();
                    // The attack table index starts from slotOrder and switches to kindClass once
                    // a kind-2 node has been passed; that switch happens at the bottom of the
                    // loop.
                    int kIndex = Encoding.slotOrder[line.getLow()];
                    while ((link2 != null) && (link2.next() != null)) {
                        Spp spp = (Spp) link2.item;
                        // 2147483547 and above marks a node without an upper bound
                        if (spp.iffMax >= 2147483547) {
                            if (AttackTables.attacks[from][opp][kIndex][spp.gIndex]) {
                                // getLow() selects whether the opponent node's forward or backward
                                // arc is the target.
                                if (promoted.getLow() != 0) {
                                    if (costEstimator.addEdge(((Spp) link.item).backwardArcs,
                                                                spp.forwardArcs,
                                                                1, bandConfig.col, 32, null) == -1)
                                        return -1;
                                }
                                else {
                                    if (costEstimator.addEdge(((Spp) link.item).backwardArcs,
                                                                spp.backwardArcs,
                                                                1, bandConfig.col, 32, null) == -1)
                                        return -1;
                                }
                            }
                            // The edge into the last node is added only when counts[side] is below
                            // 2 and the node before the last lacks flag bit 2.
                            if (AttackTables.attacks[to][opp][kIndex][spp.gIndex]
                                    && blockGrid.counts[side] < 2
                                    && (((Spp) last.prev().item).flags & 2) == 0
                                    && costEstimator.addEdge(spp.backwardArcs,
                                                               ((Spp) last.item).forwardArcs, 1,
                                                               bandConfig.col, 32, null) == -1)
                                return -1;
                        }
                        link2 = link2.next();
                        if (((Spp) link2.item).kind == 2)
                            kIndex = Encoding.kindClass[line.getLow()];
                    }
                }
                // Extra edges for one exact three-node shape of slot 0 when getLow() is 0. The end
                // square must be on rank offset07[side] and file 3 or 5, with the middle node on
                // rank offset16[side].
                if (promoted.getLow() == 0) {
                    Spp middle = (Spp) link.next().item;
                    if ((promoted.depth == 2) && ((((Spp) link.item).flags & 2) == 0) &&
                            ((middle.flags & 2) == 0) &&
                            (link.next().next() == last) &&
                            (BoardTables.rankOf[to] == Geometry.offset07[side]) &&
                            ((BoardTables.fileOf[to] == 3) || (BoardTables.fileOf[to] == 5)) &&
                            (BoardTables.rankOf[middle.gIndex] == Geometry.offset16[side])) {
                        // A middle file of 4 makes the end square's own file the file to match. A
                        // middle file of 3 or 5 makes file 4 the file to match, and any other
                        // middle file adds nothing.
                        if ((BoardTables.fileOf[middle.gIndex] != 3) && (BoardTables.fileOf[middle.gIndex] != 5)) {
                            if (BoardTables.fileOf[middle.gIndex] == 4) {
                                int file = BoardTables.fileOf[to];
                                for (int slot = 8; slot <= 15; slot++) {
                                    Line line = blockGrid.slots[opp][slot];
                                    if (line.marker == null) continue;
                                    if (BoardTables.fileOf[((Spp) line.marker.item).gIndex] != file) continue;
                                    Spp target = Move.findNextSpp(line, (Spp) line.marker.item, blockGrid.state.context);
                                    if (BoardTables.fileOf[target.gIndex] != file) continue;
                                    if (Math.abs(BoardTables.rankOf[target.gIndex] - Geometry.offset70[opp]) < 2) continue;
                                    // The added edge puts that earlier opponent node ahead of the
                                    // slot 0 line's first backward arc.
                                    Spp before = (Spp) line.marker.prev().item;
                                    if ((BoardTables.rankOf[before.gIndex] == Geometry.offset16[side]) &&
                                            (BoardTables.fileOf[before.gIndex] == file) &&
                                            (costEstimator.addEdge(before.forwardArcs, ((Spp) link.item).backwardArcs,
                                                                     1, (Tables.TABLE_LOW[side][0] & bandConfig.col), 32,
                                                                     null) == -1))
                                        return -1;
                                }
                            }
                        }
                        else {
                            // Same check as above with the file fixed at 4.
                            for (int slot = 8; slot <= 15; slot++) {
                                Line line = blockGrid.slots[opp][slot];
                                if (line.marker == null) continue;
                                if (BoardTables.fileOf[((Spp) line.marker.item).gIndex] != 4) continue;
                                Spp target = Move.findNextSpp(line, (Spp) line.marker.item, blockGrid.state.context);
                                if (BoardTables.fileOf[target.gIndex] != 4) continue;
                                if (Math.abs(BoardTables.rankOf[target.gIndex] - Geometry.offset70[opp]) < 2) continue;
                                Spp before = (Spp) line.marker.prev().item;
                                if ((BoardTables.rankOf[before.gIndex] == Geometry.offset16[side]) &&
                                        (BoardTables.fileOf[before.gIndex] == 4) &&
                                        (costEstimator.addEdge(before.forwardArcs, ((Spp) link.item).backwardArcs,
                                                                 1, (Tables.TABLE_LOW[side][0] & bandConfig.col), 32,
                                                                 null) == -1))
                                    return -1;
                            }
                        }
                    }
                }
            }
        }
        // Walks the slot 0 line from its third node to its last. A node linked to an opponent line
        // whose previous square lies in its lineMasks may add an edge to that opponent line's last
        // node.
        for (int side = 0; side <= 1; side++) {
            int opp = Indexes.opponents[side];
            Link link = blockGrid.slots[side][0].getFirst().next();
            while ((link != null) && (link.next() != null)) {
                link = link.next();
                Spp spp = (Spp) link.item;
                if ((spp.hIndex != -1) &&
                        ((BoardTables.lineMasks[spp.gIndex] & 1L << ((Spp) link.prev().item).gIndex) != 0L)) {
                    Spp prev = (Spp) link.prev().item;
                    int fileDiff = BoardTables.fileOf[spp.gIndex] - BoardTables.fileOf[prev.gIndex];
                    int rankDiff = BoardTables.rankOf[spp.gIndex] - BoardTables.rankOf[prev.gIndex];
                    // A move counts as diagonal when both the rank and the file change.
                    boolean diagonal = rankDiff != 0 && fileDiff != 0;
                    Line target = blockGrid.slots[opp][spp.hIndex];
                    int kind;
                    // kind is assigned inside the condition, so it is set whenever the target line
                    // has more than one node. Kind 2 always qualifies, kind 4 needs a diagonal
                    // move, kind 3 a straight one, and kind 6 a diagonal one step of
                    // forwardStep[side].
                    if ((target.getFirst() != target.getSecond()) &&
                            (((kind = Encoding.kindClass[target.getLow()]) == 2) ||
                                    ((kind == 4) && diagonal) ||
                                    ((kind == 3) && !diagonal) ||
                                    ((kind == 6) && diagonal && (rankDiff == Geometry.forwardStep[side])))) {
                        // Kind 6 narrows by the opponent's TABLE_LOW entry 2, and every other kind
                        // by entry 1.
                        int mask = Tables.TABLE_LOW[side][0] & Tables.TABLE_LOW[opp][kind == 6 ? 2 : 1] & bandConfig.col;
                        if (costEstimator.addEdge(prev.forwardArcs, ((Spp) target.getSecond().item).forwardArcs,
                                                    1, mask, 32, null) == -1)
                            return -1;
                    }
                }
            }
        }
        // Orders the nodes named by each flagged check-protection artifact, with the interceptor
        // node placed between the two start nodes.
        for (int index = 0; index < passList.artifacts.size(); index++) {
            CheckProtectionArtifact ps = (CheckProtectionArtifact) passList.artifacts.get(index);
            if (!ps.flag) continue;
            Spp spp1 = Move.findSpp(ps.interceptorRow, ps.interceptorColumn, ps.position, blockGrid);
            Spp spp2 = Move.findSpp(ps.request.color, 0, ps.request.kingStartPss, blockGrid);
            Spp spp3 = Move.findSpp(ps.request.color, 0, ps.request.otherStartPss, blockGrid);
            int flag = 1;
            // Flag 2 is passed when the interceptor node and the first start node share a level,
            // otherwise 1.
            if (spp1.level == spp2.level) flag = 2;
            // An edge is added only when both arcs have a node other than -1.
            if (spp2.forwardArcs.node != -1) {
                if (spp1.backwardArcs.node != -1) {
                    if (costEstimator.addEdge(spp2.forwardArcs, spp1.backwardArcs, flag, bandConfig.col,
                                                32, null) == -1)
                        return -1;
                }
            }
            if (spp3.backwardArcs.node != -1) {
                if (spp1.forwardArcs.node != -1) {
                    if (costEstimator.addEdge(spp1.forwardArcs, spp3.backwardArcs, flag, bandConfig.col,
                                                32, null) == -1)
                        return -1;
                }
            }
        }
        // For each bit set in activeBits, finds the line that owns fromSquare and the line that
        // ends on toSquare, then orders the two last nodes.
        if (imageInfo.rules.activeBits > 0) {
            nextBit:
            for (int index = 0; index < SquareIndex.bits.length; index++) {
                int bit = SquareIndex.bits[index];
                if ((imageInfo.rules.activeBits & bit) == 0) continue;
                int toSquare = SquareIndex.toSquare[bit];
                int fromSquare = SquareIndex.fromSquare[bit];
                // side and opp come from the sides of the pieces on the two squares, so they can
                // be equal.
                int side = imageInfo.context.board.sideAt[fromSquare];
                int opp = imageInfo.context.board.sideAt[toSquare];
                int kIndex = 0;
                // Slots 6 and 7 are checked first. Otherwise the first kind-5 line in slots 8 to
                // 15 ending on fromSquare is used, and the whole bit is skipped if that line's
                // last node has kind 2.
                if (((Spp) blockGrid.slots[side][6].getSecond().item).gIndex == fromSquare) {
                    kIndex = 6;
                }
                else if (((Spp) blockGrid.slots[side][7].getSecond().item).gIndex != fromSquare) {
                    for (int slot = 8; slot <= 15; slot++) {
                        Line candidate = blockGrid.slots[side][slot];
                        if (((Spp) candidate.getSecond().item).gIndex == fromSquare
                                && Encoding.kindClass[candidate.getLow()] == 5) {
                            if (((Spp) candidate.getSecond().item).kind == 2) continue nextBit;
                            kIndex = slot;
                            break;
                        }
                    }
                }
                else {
                    kIndex = 7;
                }
                // kIndex stays 0 when no line matches, so slot 0's line is used.
                Line capturingLine = blockGrid.slots[side][kIndex];
                // flag is 0 when fromSquare is on rank 0 and 1 otherwise, and it is compared with
                // opp below to choose the search.
                int flag = BoardTables.rankOf[fromSquare] == 0 ? 0 : 1;
                Line capturedLine = null;
                // Looks for a kind-6 line in slots 8 to 15 that ends on toSquare and has getHigh()
                // < 0.
                if (flag != opp) {
                    for (int slot = 8; slot <= 15; slot++) {
                        Line candidate = blockGrid.slots[opp][slot];
                        if ((((Spp) candidate.getSecond().item).gIndex == toSquare) &&
                                (Encoding.kindClass[candidate.getLow()] == 6) && (candidate.getHigh() < 0)) {
                            capturedLine = candidate;
                            break;
                        }
                    }
                }
                else {
                    // Tries the slot pieceOrder gives for fromSquare's file, then falls back to
                    // the slot for toSquare's file without checking where it ends.
                    int pieceIndex = Encoding.pieceOrder[BoardTables.fileOf[fromSquare]];
                    Line candidate = blockGrid.slots[opp][pieceIndex];
                    if ((((Spp) candidate.getSecond().item).gIndex == toSquare) && (candidate.getHigh() < 0)) {
                        capturedLine = candidate;
                    }
                    else {
                        pieceIndex = Encoding.pieceOrder[BoardTables.fileOf[toSquare]];
                        capturedLine = blockGrid.slots[opp][pieceIndex];
                    }
                }
                // Flag 2 is passed when both squares belong to the same side, 1 otherwise.
                if (costEstimator.addEdge(((Spp) capturingLine.getSecond().item).forwardArcs,
                                            ((Spp) capturedLine.getSecond().item).forwardArcs,
                                            (side == opp) ? 2 : 1, (bandConfig.col), 4, null)
                        == -1)
                    return -1;
            }
        }
        // All edges are in place before validation, and the estimators run only on a graph that
        // passes it.
        if (!validator.validate())
            return -1;
        int exchange;
        // -1 and -2 are passed through unchanged. Any other value, negative ones included, is
        // added to the sum.
        if ((exchange = distortionEstimator.evaluate()) == -1) return exchange;
        if (exchange == -2) return exchange;
        // initialize runs before both computeNetCost calls, which use the full 0xFFFF mask for
        // side 0 and then side 1.
        rateEstimator.initialize();
        int first;
        if ((first = rateEstimator.computeNetCost(0, 0xFFFF)) == -1) return first;
        if (first == -2) return first;
        int second;
        if ((second = rateEstimator.computeNetCost(1, 0xFFFF)) == -1) return second;
        if (second == -2) return second;
        // Example: exchange 0, first 3 and second -3 sum to 0, so the result is 0.
        if (exchange + first + second > 0) return 1;
        return 0;
    }

    /**
     * Wires the chain from first to its last node. depth is the number of nodes left, and count
     * minus depth is the step index of the first arc. Arcs whose owner has iffMax below nSPPs get
     * the -1000/1000 window. The last node's backward arc always gets wide values, including when
     * first is the only node.
     */
    private void linkBlocks(Link first, int side, int offset,
                            int sideCode, int nSPPs, int depth, int count, AttackPosition board) {
        Link link = first;
        if (first.next() != null) {
            int low = offset;
            int d = count - depth;
            int remaining = depth;
            // span is twice the remaining hops, so latest = sideCode - span. Example: sideCode 18
            // and 4 nodes give span 6 and latest 12. After one single-step hop span is 4, and the
            // next arc gets latest 14.
            int span = 2 * (remaining - 1);
            // iR and iNR count steps since the anchors iRLink and iNRLink. The anchors move to
            // nodes with positive iffMax, and iNRLink only to nodes whose iffMax is at least
            // nSPPs.
            int iR = 0;
            int iNR = 0;
            Link iNRLink = link;
            Link iRLink = link;
            // A node with nCount > 0 waits here until a later node without flag bit 4 appears. Its
            // backward arc then connects straight to that node's forward arc, and its skipCount
            // pushes later step indices forward.
            Spp pending = null;
            while (link.next() != null) {
                Link next = link.next();
                Spp spp1 = (Spp) link.item;
                Spp spp2 = (Spp) next.item;
                Arc2 arc1b = spp1.backwardArcs;
                Arc2 arc2b = spp2.forwardArcs;
                int extra = 0;
                // This runs before pending is replaced by spp1, so a node is never matched with
                // its immediate successor.
                if ((pending != null) && ((spp2.flags & 4) == 0)) {
                    int idx = quantizer.lookupMin(side, pending.iffMax, spp2.iffMax);
                    int mask = (Tables.TABLE_LOW[side][idx] & bandConfig.col);
                    pending.backwardArcs.connect(arc2b, 2 * (pending.nCount - 1), mask);
                    extra = pending.skipCount;
                    pending = null;
                }
                if (spp1.nCount > 0) pending = spp1;
                int size = spp1.sppCount;
                iNR += size;
                iR += size;
                // Example: sppCount 2 gives offset1 2, and low then advances by 4.
                int offset1 = 2 * (size - 1);
                // The mask comes from TABLE_LOW, at the index lookupMin chooses from the two
                // owners' iffMax values.
                int idx = quantizer.lookupMin(side, arc1b.owner.iffMax, arc2b.owner.iffMax);
                int mask = (Tables.TABLE_LOW[side][idx] & bandConfig.col);
                arc1b.connect(arc2b, offset1, mask);
                arc1b.count = remaining - 1;
                arc1b.start = d;
                arc1b.end = arc1b.start + 1;
                if (arc1b.owner.iffMax >= nSPPs) {
                    arc1b.earliest = low;
                    arc1b.latest = sideCode - span;
                }
                else {
                    arc1b.earliest = -1000;
                    arc1b.latest = 1000;
                }
                remaining -= spp1.sppCount;
                int advanced = d + spp1.sppCount;
                // When spp1 has just become pending, its skipCount takes steps off remaining and
                // 2*skipCount off span. shift adds that amount back onto arc2b's latest.
                int shift = 0;
                if (pending == spp1) {
                    shift = spp1.skipCount << 1;
                    remaining -= pending.skipCount;
                    span -= shift;
                }
                // extra, the skipCount of a pending node resolved earlier in this iteration, moves
                // the step index past the skipped steps.
                d = advanced + extra;
                arc2b.count = remaining;
                arc2b.start = d - 1;
                arc2b.end = d;
                if (arc2b.owner.iffMax >= nSPPs) {
                    arc2b.earliest = low + offset1;
                    arc2b.latest = sideCode - span + offset1 + shift;
                }
                else {
                    arc2b.earliest = -1000;
                    arc2b.latest = 1000;
                }
                // Because a non-zero restricted implies nSPPs == 1, the narrowing branch runs
                // exactly when nSPPs != 0 and the hop is not restricted. That branch always uses
                // TABLE_LOW[side][0], while restricted hops and the nSPPs == 0 case become twin
                // pairs.
                if ((offset1 == 0) && ((spp1.flags & 2) == 0)) {
                    int b0 = bandConfig.col;
                    int restricted = nSPPs == 1 && isRestricted(board, link) ? 1 : 0;
                    if (nSPPs != 0 && (restricted == 0 || nSPPs != 1)) {
                        b0 &= Tables.TABLE_LOW[side][restricted != 0 ? 1 : 0];
                    }
                    else {
                        arc1b.twin = arc2b;
                        arc2b.twin = arc1b;
                    }
                    arc2b.connect(arc1b, 0, b0);
                }
                if (nSPPs > 0) {
                    // The link != anchor test skips the case where the anchor edge would repeat
                    // the direct edge with the same offset.
                    if ((link != iNRLink) && (spp2.iffMax >= nSPPs)) {
                        Arc2 arc1 = ((Spp) iNRLink.item).backwardArcs;
                        arc1.connect(arc2b, 2 * (iNR - 1), bandConfig.col);
                    }
                    // Nodes with iffMax between 1 and nSPPs - 1 are reached from the iR anchor
                    // under TABLE_LOW[side][1].
                    if ((link != iRLink) && (spp2.iffMax > 0) && (spp2.iffMax < nSPPs)) {
                        Arc2 arc1 = ((Spp) iRLink.item).backwardArcs;
                        arc1.connect(arc2b, 2 * (iR - 1), Tables.TABLE_LOW[side][1] & bandConfig.col);
                    }
                }
                low += offset1 + 2;
                span -= offset1 + 2;
                link = next;
                // Both counters restart at the new anchor, so later anchor edges span only the
                // steps taken since it.
                if ((nSPPs > 0) && (spp2.iffMax > 0)) {
                    iRLink = link;
                    iR = 0;
                    if (spp2.iffMax >= nSPPs) {
                        iNRLink = link;
                        iNR = 0;
                    }
                }
            }
        }
        ((Spp) link.item).backwardArcs.earliest = -1000;
        ((Spp) link.item).backwardArcs.latest = 1000;
        ((Spp) link.item).backwardArcs.count = 2000;
        ((Spp) link.item).backwardArcs.start = 3000;
        ((Spp) link.item).backwardArcs.end = 3000;
    }

    /**
     * True when the piece level is 5. When both nodes have the unbounded iffMax, it is true unless
     * an allowed edge from the first square reaches the second square through a different,
     * intermediate target; every other case gives false.
     */
    private static boolean isRestricted(AttackPosition board, Link link) {
        if (board.piece.level == 5) {
            return true;
        }
        if (((Spp) link.item).iffMax >= 2147483547 && ((Spp) link.next().item).iffMax >= 2147483547) {
            int fromIndex = ((Spp) link.item).gIndex;
            int toIndex = ((Spp) link.next().item).gIndex;
            Edge[] edges = board.edgesByColor[fromIndex];
            for (int index = 0; index < edges.length; index++) {
                Edge edge = edges[index];
                // An edge counts only if its direction bit is set in edgeMasks for the source
                // square and reach from its target to toIndex is 1.
                if (edge.target != toIndex && (board.edgeMasks[fromIndex] & 1 << edge.direction) != 0
                        && board.reach[edge.target][toIndex] == 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Passes from to the router with the full 0xFFFF mask; to is not used.
     */
    public final int estimateRate(int from, int to) {
        return rateEstimator.computeNetCost(from, 0xFFFF);
    }
}
