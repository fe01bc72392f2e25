/*
 * Builds a weighted constraint graph over the vertices of both sides' cell chains, then asks a
 * Searcher for a legality verdict on it. solve() resets indexMap, derives the ply mask and rank
 * from the two side limits, and wires cells 0–15 of side 0 and then side 1 link by link. Chains of
 * cells 0–7, and of cells whose index is above 15, have their remaining links wired by
 * propagate(). After both sides are wired, solve() adds cross-side edges through the scorer and
 * runs the Searcher, which shares indexMap and the ply mask, once per side. probe() forwards to
 * the same Searcher call.
 */
package ch.alnono.endgame;

import ch.alnono.pss.events.source.PssProvider;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.lookup.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.flow.network.Vertex;
import ch.alnono.search.Position;
import ch.alnono.search.ConstraintSet;
import ch.alnono.search.memo.SapFactory;
import ch.alnono.search.memo.SapTable;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.LevelTable;
import ch.alnono.search.model.LookupTable;
import ch.alnono.search.model.ModeTable;
import ch.alnono.core.search.base.model.SearchNode;
import ch.alnono.search.moves.ReachabilityInfo;
import ch.alnono.solver.SolutionFormatter;

import java.util.Arrays;

public class EndgameSolver {

    private final SolutionFormatter formatter;
    private final SapFactory[] factories;
    private final Position position;
    /**
     * Maps a candidate column (0–63) to the cell index b that owns it, meaning a cell whose count
     * is -1; -1 where no cell claims the column. The same array is handed to the Searcher.
     */
    private final int[] indexMap;
    public PssProvider result;
    /**
     * Mode mask taken from MODE_MASKS by the two clamped side limits; every edge added in solve()
     * is masked with it, and the Searcher gets it as allowedMask.
     */
    private int ply;
    /**
     * Mode rank from ModeTable.lookup of both side limits, passed to every updateEdge call.
     */
    private int rank;
    /**
     * Receives the cross-side edges; a -1 from its addEdge makes solve() return -1.
     */
    private final TemporalConstraintPropagator scorer;
    private final ModeTable metrics;
    private final LevelTable bounds;
    private final Searcher searcher;

    public EndgameSolver(SolutionFormatter formatter, Position position,
            TemporalConstraintPropagator scorer, ModeTable metrics, AlnonoParameters parameters,
            LevelTable bounds, ConstraintSet constraints, ReachabilityInfo reachability) {
        this.formatter = formatter;
        this.position = position;
        this.factories = position.layers;
        // Sized for 64 columns and filled with -1 at the start of every solve().
        this.indexMap = new int[64];
        this.scorer = scorer;
        this.metrics = metrics;
        this.bounds = bounds;
        this.searcher = new Searcher(formatter, position, metrics, scorer,
                parameters, indexMap, constraints, reachability);
    }

    /**
     * Returns -1 when a cross-side edge is rejected, and -1 or -2 when passed through from a
     * legality check. Otherwise it returns 1 if the two check results sum above zero, else 0.
     */
    public final int solve() {
        // Clears column owners from any earlier call before the cell loop records new ones.
        Arrays.fill(indexMap, -1);
        int ea = ModeTable.clamp(position.limits[0]);
        int eb = ModeTable.clamp(position.limits[1]);
        ply = LookupTable.MODE_MASKS[ea][eb];
        rank = ModeTable.lookup(position.limits[0], position.limits[1]);
        searcher.allowedMask = ply;
        for (int v = 0; v <= 1; v++) {
            // Time budget for side v: with arrivals 5, side 0 gets t = 2*4 + 0 = 8 and side 1 gets
            // 9. Vertex limits below are t minus a slack that shrinks toward the end of the chain.
            int t = 2 * (formatter.source.arrivals[v] - 1) + v;
            int cap = position.limits[v];
            // The group kind of the cell at position 0 selects the pairing. Kind 1 gives no
            // pairing. Kind 4 pairs cell 0 with cell 2, fed by cells 6, 4 and 1. Any other kind
            // pairs cell 0 with cell 3, fed by cells 7 and 5, and only kind 2 also gives cell 3
            // its own paired setup.
            int rt = SymbolInfo.groupKind[position.cells[v][0].getIndex()];

            for (int b = 0; b < 8; b++) {
                SearchNode sn = position.cells[v][b];
                // The SAP table is picked by the cell's stateCount entry; propagate reads its
                // board type for the cap-1 back-edge rule.
                SapTable sap = factories[v].tables[SymbolInfo.stateCount[b]];
                Node node = sn.getPrimary();
                // A count of -1 makes this cell the owner of its secondary candidate's column and
                // lets it feed updateEdge links. A count of 0 or more instead names a cell on the
                // other side, which the cross-link pass handles.
                if (sn.getCount() == -1) {
                    indexMap[((Candidate) sn.getSecondary().item).column] = b;
                }
                // Arc offset base: cells 0–5 start at 2 and cells 6 and 7 at 0; the paired cases
                // below override it so arc numbering continues past the shared link.
                int o = b < 6 ? 2 : 0;
                // the first forward vertex starts out unconstrained
                ((Candidate) node.item).forward.arcCount = -1000;
                ((Candidate) node.item).forward.limit = 1000;
                ((Candidate) node.item).forward.order = 2000;
                ((Candidate) node.item).forward.level = 3000;
                ((Candidate) node.item).forward.position = 3000;
                int lt;
                int n = lt = sn.getDepth();
                // Cell 0 under a pairing kind: its first link is joined both ways with the partner
                // cell's first link, so both chains start together.
                if (b == 0 && rt != 1) {
                    SearchNode partner;
                    int a;
                    SearchNode outerCell;
                    SearchNode innerCell;
                    SearchNode extraCell;
                    if (rt == 4) {
                        a = (partner = position.cells[v][2]).getDepth();
                        outerCell = position.cells[v][6];
                        innerCell = position.cells[v][4];
                        extraCell = position.cells[v][1];
                        // The shared link takes arc offset 8, and after the o += 2 below the rest
                        // of the chain continues from 10, matching the o = 10 set for cell 2.
                        o = 8;
                    } else {
                        a = (partner = position.cells[v][3]).getDepth();
                        outerCell = position.cells[v][7];
                        innerCell = position.cells[v][5];
                        extraCell = null;
                        // Offset 6 becomes 8 after the shared link, matching the o = 8 set for
                        // cell 3 under kind 2.
                        o = 6;
                    }
                    Candidate outerItem = (Candidate) outerCell.getPrimary().item;
                    Candidate innerItem = (Candidate) innerCell.getPrimary().item;
                    Node srcNode = node;
                    Node destNode = partner.getPrimary();
                    int arc = v + o;
                    // The limit shrinks with the combined depth of both chains: t = 8, n = 2 and a
                    // = 1 give 8 - 2*2 = 4.
                    int lim = t - 2 * (n + a - 1);
                    Vertex sv = ((Candidate) srcNode.item).backward;
                    Vertex dv = ((Candidate) srcNode.getNext().item).forward;
                    Vertex si = ((Candidate) destNode.item).backward;
                    Vertex di = ((Candidate) destNode.getNext().item).forward;
                    // Six zero-weight edges tie this cell's first backward vertex, both ways, to
                    // its own next forward vertex and to both vertices of the partner's first
                    // link.
                    sv.connect(dv, 0, ply);
                    sv.connect(si, 0, ply);
                    sv.connect(di, 0, ply);
                    dv.connect(sv, 0, ply);
                    si.connect(sv, 0, ply);
                    di.connect(sv, 0, ply);
                    sv.arcCount = arc;
                    sv.limit = lim;
                    // order is pre-decremented, so n reaches propagate one lower; with lt = 3 this
                    // gives order 2, position 1 and level 0.
                    sv.order = --n;
                    sv.position = lt - sv.order;
                    sv.level = sv.position - 1;
                    dv.arcCount = arc;
                    dv.limit = lim;
                    dv.order = n;
                    dv.level = sv.level;
                    dv.position = sv.position;

                    Vertex outerVertex = outerItem.backward;
                    Vertex innerVertex = innerItem.backward;

                    // Only paired cells with count -1 feed a weight-2 edge into the shared vertex;
                    // the others are linked in the cross-link pass.
                    if (outerCell.getCount() == -1) {
                        outerVertex.updateEdge(sv, 2, ply, rank, 3, bounds, null);
                    }
                    if (innerCell.getCount() == -1) {
                        innerVertex.updateEdge(sv, 2, ply, rank, 3, bounds, null);
                    }
                    if (extraCell != null && extraCell.getCount() == -1) {
                        Vertex srcX = ((Candidate) extraCell.getPrimary().item).backward;
                        srcX.updateEdge(sv, 2, ply, rank, 3, bounds, null);
                    }
                    // Steps past the link wired here, so propagate starts at the second node.
                    node = node.getNext();
                    o += 2;
                } else if (b == 2 && rt == 4) {
                    int a = position.cells[v][0].depth;
                    int baseArc = v + 8;
                    int lim = t - 2 * (n + a - 1);
                    Candidate p6 = (Candidate) position.cells[v][6].getPrimary().item;
                    Candidate p4 = (Candidate) position.cells[v][4].getPrimary().item;
                    Candidate p1 = (Candidate) position.cells[v][1].getPrimary().item;
                    Node nextNode = node.getNext();
                    Vertex ve = ((Candidate) node.item).backward;
                    Vertex vf = ((Candidate) nextNode.item).forward;
                    ve.connect(vf, 0, ply);
                    ve.arcCount = baseArc;
                    ve.limit = lim;
                    ve.order = n;
                    ve.level = 0;
                    ve.position = 0;
                    vf.arcCount = baseArc;
                    vf.limit = lim;
                    vf.order = n;
                    vf.level = 0;
                    vf.position = 0;
                    Vertex v6 = p6.backward;
                    Vertex v4 = p4.backward;
                    Vertex v1 = p1.backward;
                    if (position.cells[v][6].getCount() == -1) {
                        v6.updateEdge(ve, 2, ply, rank, 3, bounds, null);
                    }
                    if (position.cells[v][4].getCount() == -1) {
                        v4.updateEdge(ve, 2, ply, rank, 3, bounds, null);
                    }
                    if (position.cells[v][1].getCount() == -1) {
                        v1.updateEdge(ve, 2, ply, rank, 3, bounds, null);
                    }
                    node = node.getNext();
                    o = 10;
                } else if (b == 3 && rt == 2) {
                    int a = position.cells[v][0].depth;
                    int baseArc = v + 6;
                    Candidate p7 = (Candidate) position.cells[v][7].getPrimary().item;
                    Candidate p5 = (Candidate) position.cells[v][5].getPrimary().item;
                    int lim = t - 2 * (n + a - 1);
                    Node nextNode = node.getNext();
                    Vertex ve = ((Candidate) node.item).backward;
                    Vertex vf = ((Candidate) nextNode.item).forward;
                    ve.connect(vf, 0, ply);
                    ve.arcCount = baseArc;
                    ve.limit = lim;
                    ve.order = n;
                    ve.level = 0;
                    ve.position = 0;
                    vf.arcCount = baseArc;
                    vf.limit = lim;
                    vf.order = n;
                    vf.level = 0;
                    vf.position = 0;
                    Vertex v7 = p7.backward;
                    Vertex v5 = p5.backward;
                    if (position.cells[v][7].getCount() == -1) {
                        v7.updateEdge(ve, 2, ply, rank, 3, bounds, null);
                    }
                    if (position.cells[v][5].getCount() == -1) {
                        v5.updateEdge(ve, 2, ply, rank, 3, bounds, null);
                    }
                    node = node.getNext();
                    o = 8;
                }
                // Wires the rest of the chain; start = v + o is the arc number of its first
                // remaining link.
                propagate(node, v, v + o, t, cap, n, lt, sap);
            }
            // Cells 8–15 get a plain chain walk with no pairing; only cells whose index is above
            // 15 hand the tail of the chain to propagate.
            for (int b = 8; b <= 15; b++) {
                SearchNode sn = position.cells[v][b];
                if (sn.getCount() == -1) {
                    indexMap[((Candidate) sn.getSecondary().item).column] = b;
                }
                int lt;
                int n = lt = sn.getDepth();
                ((Candidate) sn.getPrimary().item).forward.arcCount = -1000;
                ((Candidate) sn.getPrimary().item).forward.limit = 1000;
                ((Candidate) sn.getPrimary().item).forward.order = 2000;
                ((Candidate) sn.getPrimary().item).forward.level = 3000;
                ((Candidate) sn.getPrimary().item).forward.position = 3000;
                // For an index up to 15, every link of the chain is wired here, with no thresholds
                // or detours.
                if (sn.getIndex() <= 15) {
                    int o = 0;
                    // Slack starts at 2*(n-1) and drops by 2 per link: n = 3 gives limits t-4 then
                    // t-2, orders 2 then 1, and positions 1 then 2.
                    int slack = 2 * (n - 1);
                    Node prevNode = sn.getPrimary();
                    int seen = 0;
                    while (prevNode.getNext() != null) {
                        Node nextNode = prevNode.getNext();
                        Vertex sv = ((Candidate) prevNode.item).backward;
                        Vertex dv = ((Candidate) nextNode.item).forward;
                        sv.connect(dv, 0, ply);
                        sv.arcCount = v + o;
                        sv.limit = t - slack;
                        sv.order = --n;
                        sv.position = lt - n;
                        sv.level = sv.position - 1;
                        dv.arcCount = sv.arcCount;
                        dv.limit = sv.limit;
                        dv.order = n;
                        dv.level = sv.level;
                        dv.position = sv.position;
                        // The reverse edge is left out only on the first link, and even there it
                        // is added when the side limit is 0 or the target's row class is 2 or 5.
                        if (seen++ > 0 || position.limits[v] == 0 || Tables.rowClasses[dv.parent.column] == 2
                                || Tables.rowClasses[dv.parent.column] == 5) {
                            dv.connect(sv, 0, ply);
                        }
                        o += 2;
                        slack -= 2;
                        prevNode = nextNode;
                    }
                    ((Candidate) prevNode.item).backward.arcCount = -1000;
                    ((Candidate) prevNode.item).backward.limit = 1000;
                    ((Candidate) prevNode.item).backward.order = 2000;
                    ((Candidate) prevNode.item).backward.level = 3000;
                    ((Candidate) prevNode.item).backward.position = 3000;
                } else {
                    // Above index 15 the table is picked by blockSize instead of stateCount.
                    SapTable blockTable = factories[v].tables[SymbolInfo.blockSize[sn.getIndex()]];
                    int o = 0;
                    int slack = 2 * (n - 1);
                    Node prevNode = sn.getPrimary();
                    int seen = 0;
                    // Walks links until it reaches a candidate of kind 2; nextNode is dereferenced
                    // without a null check, so the chain must contain one.
                    while (((Candidate) prevNode.item).kind != 2) {
                        Node nextNode = prevNode.getNext();
                        Vertex sv = ((Candidate) prevNode.item).backward;
                        Vertex dv = ((Candidate) nextNode.item).forward;
                        sv.connect(dv, 0, ply);
                        sv.arcCount = v + o;
                        sv.order = --n;
                        sv.position = lt - n;
                        sv.level = sv.position - 1;
                        sv.limit = t - slack;
                        dv.arcCount = sv.arcCount;
                        dv.limit = sv.limit;
                        dv.order = n;
                        dv.level = sv.level;
                        dv.position = sv.position;
                        if (seen++ > 0 || position.limits[v] == 0 || Tables.rowClasses[dv.parent.column] == 2
                                || Tables.rowClasses[dv.parent.column] == 5) {
                            dv.connect(sv, 0, ply);
                        }
                        o += 2;
                        slack -= 2;
                        prevNode = nextNode;
                    }
                    // Hands the links from the kind-2 candidate on to propagate, with the arc
                    // offset and depth reached here.
                    propagate(prevNode, v, v + o, t, cap, n, lt, blockTable);
                }
            }
        }
        int phase = 0;
        int returnValue;
        boolean failed = false;

        // The cross-link pass runs only after both sides are wired, because its edges join
        // vertices of both sides.
        while (phase <= 1) {
            int opp = RowMap.opposite[phase];
            int cell = 0;

            while (cell <= 15) {
                SearchNode u = position.cells[phase][cell];
                if (u.getCount() >= 0) {
                    // A non-negative count is the index of the matching cell on the opposite side,
                    // with the side taken from RowMap.opposite.
                    SearchNode op = position.cells[opp][u.getCount()];
                    Node p = op.getPrimary().getNext();

                    // Finds the node in the opposite chain whose slot equals this cell. The walk
                    // starts after the primary node and has no end check, so such a node must
                    // exist.
                    while (((Candidate) p.item).slot != cell) {
                        p = p.getNext();
                    }

                    Candidate secondary = (Candidate) u.getSecondary().item;
                    // When the secondary differs from the primary, its forward vertex is tied to
                    // the matched node's forward vertex with weight 1.
                    if (secondary != u.getPrimary().item) {
                        Vertex hu = secondary.forward;
                        Vertex hp = ((Candidate) p.item).forward;
                        returnValue = scorer.addEdge(hu, hp, 1, ply, 1, null);
                        if (returnValue == -1) {
                            failed = true;
                            break;
                        }
                    }

                    // For a full cell, the node before the match is tied to this cell's first
                    // backward vertex.
                    if (u.isFull()) {
                        Vertex hp2 = ((Candidate) p.getPrev().item).forward;
                        Vertex hd = ((Candidate) u.getPrimary().item).backward;
                        returnValue = scorer.addEdge(hp2, hd, 1, ply, 1, null);
                        if (returnValue == -1) {
                            failed = true;
                            break;
                        }
                    }
                }
                cell++;
            }
            // The break above leaves only the cell loop; this check also leaves the phase loop.
            if (failed) {
                break;
            }
            phase++;
        }
        if (failed) {
            return -1;
        }
        // Legality runs only once the whole graph is built and the Searcher prepared. A -1 or -2
        // from side 0 returns before side 1 is checked.
        searcher.prepareSearch();
        int v1 = searcher.checkLegality(0, 65535);
        if (v1 == -1 || v1 == -2) {
            return v1;
        }
        int v2 = searcher.checkLegality(1, 65535);
        if (v2 == -1 || v2 == -2) {
            return v2;
        }
        // For example, v1 = 0 and v2 = 3 give 1; both 0 give 0.
        return v1 + v2 > 0 ? 1 : 0;
    }

    /**
     * Wires each link from source to the chain's end, tracking arc number, limit, order and level
     * per vertex. It adds detour edges from candidates with detourSpan > 0 to a later node not
     * flagged NO_DETOUR. When cap > 0 it also adds edges from the last anchor nodes. Vertices
     * whose parent threshold is below cap get an out-of-range arcCount and limit. The last node's
     * backward vertex gets the out-of-range set even when source has no successor.
     */
    private void propagate(Node source, int side, int start, int base, int cap, int depth, int total, SapTable sap) {
        assert ((Candidate) source.item).flags > 0;
        Node src = source;
        if (source.getNext() != null) {
            int x = start;
            // level starts at the depth already used before source: total 5 and depth 3 give 2.
            int level = total - depth;
            int depthCount = depth;
            int slack = 2 * (depthCount - 1);
            int shortDepth = 0;
            int longDepth = 0;
            Node anchorA = src;
            Node anchorB = src;
            // Candidate whose detour edge is still waiting for its end node.
            Candidate previousContestant = null;

            while (src.getNext() != null) {
                Node dest = src.getNext();
                Candidate source2 = (Candidate) src.item;
                Candidate dest2 = (Candidate) dest.item;
                Vertex sv = source2.backward;
                Vertex dv = ((Candidate) dest.item).forward;
                int o = 0;

                // a pending detour from an earlier node ends at this node
                if (previousContestant != null && (dest2.flags & Candidate.NO_DETOUR) == 0) {
                    int index = metrics.index(side, previousContestant.threshold, dest2.threshold);
                    int mask = LookupTable.SIDE_MASKS[side][index] & ply;
                    // Detour weight is 2*(detourSpan-1), masked by the side mask for the two
                    // thresholds; its shift is then added to the current dest's level.
                    previousContestant.backward.connect(dv, 2 * (previousContestant.detourSpan - 1), mask);
                    o = previousContestant.detourShift;
                    previousContestant = null;
                }

                if (source2.detourSpan > 0) {
                    previousContestant = source2;
                }
                int t = source2.span;
                longDepth += t;
                shortDepth += t;
                // Link weight comes from the span: span 1 gives 0 and span 3 gives 4. x and slack
                // then advance by u + 2, so the next link's numbers start past this one.
                int u = 2 * (t - 1);
                int basePc = metrics.index(side, sv.parent.threshold, dv.parent.threshold);
                sv.connect(dv, u, LookupTable.SIDE_MASKS[side][basePc] & ply);
                sv.order = depthCount - 1;
                sv.level = level;
                sv.position = sv.level + 1;
                // Only vertices whose parent threshold reaches cap carry real arc and limit
                // values; the others get the out-of-range pair.
                if (sv.parent.threshold >= cap) {
                    sv.arcCount = x;
                    sv.limit = base - slack;
                } else {
                    sv.arcCount = -1000;
                    sv.limit = 1000;
                }
                depthCount -= source2.span;
                int nextLevel = level + source2.span;
                int shift = 0;
                // When this source has just opened a detour, the shift is charged here. depthCount
                // drops by detourShift and slack by twice that, and the dest limit adds the shift
                // back.
                if (previousContestant == source2) {
                    shift = source2.detourShift << 1;
                    depthCount -= previousContestant.detourShift;
                    slack -= shift;
                }
                level = nextLevel + o;
                dv.order = depthCount;
                dv.level = level - 1;
                dv.position = level;
                if (dv.parent.threshold >= cap) {
                    dv.arcCount = x + u;
                    dv.limit = base - slack + u + shift;
                } else {
                    dv.arcCount = -1000;
                    dv.limit = 1000;
                }
                // A reverse zero-weight edge is added only for span-1 links not flagged
                // NO_BACK_EDGE, and only when cap is 0, or cap is 1 on a board of type 5.
                if (u == 0 && (source2.flags & Candidate.NO_BACK_EDGE) == 0 && (cap == 0 || cap == 1 && sap.board.type == 5)) {
                    dv.connect(sv, 0, ply);
                }
                // anchorA is the last node reaching cap and anchorB the last node with any
                // positive threshold. A qualifying dest gets an edge from the anchor spanning the
                // depth since it; spans 1 and 2 give weight 2*(3-1) = 4.
                if (cap > 0) {
                    if (src != anchorA && dest2.threshold >= cap) {
                        Vertex va = ((Candidate) anchorA.item).backward;
                        va.connect(dv, 2 * (longDepth - 1), ply);
                    }
                    if (src != anchorB && dest2.threshold > 0 && dest2.threshold < cap) {
                        Vertex vb = ((Candidate) anchorB.item).backward;
                        vb.connect(dv, 2 * (shortDepth - 1), LookupTable.SIDE_MASKS[side][1] & ply);
                    }
                }
                x += u + 2;
                slack -= u + 2;
                src = dest;
                // Anchors move to dest only after its edges are added, and their depth counters
                // restart at 0.
                if (cap > 0 && dest2.threshold > 0) {
                    anchorB = src;
                    shortDepth = 0;
                    if (dest2.threshold >= cap) {
                        anchorA = src;
                        longDepth = 0;
                    }
                }
            }
        }
        ((Candidate) src.item).backward.arcCount = -1000;
        ((Candidate) src.item).backward.limit = 1000;
        ((Candidate) src.item).backward.order = 2000;
        ((Candidate) src.item).backward.level = 3000;
        ((Candidate) src.item).backward.position = 3000;
    }

    /**
     * Forwards to the Searcher's legality check, the same call solve() makes with w = 65535.
     */
    public final int probe(int r, int w) {
        return searcher.checkLegality(r, w);
    }

}
