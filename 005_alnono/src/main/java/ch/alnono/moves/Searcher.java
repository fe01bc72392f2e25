/*
 * Plans one side's moves between two consecutive nodes of a node list, using a pattern table's
 * links between tile indices. search first tries cheap exits: tryShortcut, the per-side queued
 * allowance, or filling masks from the single link between the two tiles. Otherwise it prepares
 * the shared state with setupSearch and runs explore, a depth-first enumeration. Each round
 * without a path raises the depth and spends one unit of the side's budget. The paths found are
 * then cut into chains of nodes inserted into the side's NodeList, with link masks, sizes, budgets
 * and group data; searchForced and buildChain fill nodes the same way. One Searcher reuses its
 * pool, paths, state and pathTable for every call, and setPosition must run before any method that
 * reads the board.
 */
package ch.alnono.moves;

import ch.alnono.commons.Opponents;
import ch.alnono.commons.geometry.Geometry;
import ch.alnono.commons.geometry.PieceKind;
import ch.alnono.commons.links.Link;
import ch.alnono.commons.links.Lookup;
import ch.alnono.commons.tables.Tables;
import ch.alnono.commons.util.IntList;
import ch.alnono.commons.util.ListNode;
import ch.alnono.engine.game.state.board.Board;
import ch.alnono.engine.game.state.cells.Cell;
import ch.alnono.engine.game.state.cells.CellData;
import ch.alnono.engine.game.state.cells.Slot;
import ch.alnono.engine.solver.model.nodes.Node;
import ch.alnono.engine.solver.model.nodes.NodeList;
import ch.alnono.engine.solver.model.nodes.Request;
import ch.alnono.engine.solver.model.tables.BoardMasks;
import ch.alnono.engine.solver.model.tables.PatternTable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Calls are not reentrant: explore records its choices in the shared pathTable and paths, which
 * the caller then reads, so one search must finish before the next begins.
 */
public class Searcher {

    // Pattern tables of all the subgroups
    private final BoardMasks subgroups[];
    // Node lists of both sides
    private final NodeList nodeLists[];

    // Remaining extra depth of both sides
    private final int budgets[];

    // Solver context
    private final Context context;
    /**
     * Board read by search, rootMask, edgeMaskFor, isShortcutEligible and tryFill; it is null
     * until setPosition is called.
     */
    private Board position;

    // Memory
    private final Pool pool;
    /**
     * Paths of exactly state.depth moves found by the latest explore run; setupSearch clears it,
     * and its fixed mask marks tiles excluded from segment cuts.
     */
    private final PathList paths;
    /**
     * Per-search parameters written by setupSearch and searchForced and read by explore, ownMask
     * and collectMask.
     */
    private final SearchState state;
    /**
     * Scratch stack of intermediate targets, one entry per recursion level of explore, so a search
     * needs state.depth - 1 to stay within its 30 entries.
     */
    private final int pathTable[];
    /**
     * Per-side count of searches that may be answered with their hit count instead of a real
     * search; set by computeLimits and decremented by search.
     */
    private final int queued[];

    //--------------------------------------------------------------------------------------------------

    // Creates a new searcher
    public Searcher(final Context context) {

        // Context
        this.context = context;
        // These are array references, so budget decrements made here are seen through
        // context.budgets as well.
        this.subgroups = context.subgroups;
        this.nodeLists = context.nodeLists;
        this.budgets = context.budgets;
        // Path2 objects come from this pool during explore and are recycled when setupSearch
        // resets it.
        pool = new Pool();
        state = new SearchState();
        paths = new PathList();

        // Buffer
        pathTable = new int[30];

        // Queued table
        queued = new int[2];

    }

    //--------------------------------------------------------------------------------------------------

    // Sets the current board
    public final void setPosition(final Board board) {

        // Only the reference is kept, so later changes to the board are visible to the next
        // search.
        position = board;

    }

    //--------------------------------------------------------------------------------------------------

    // Finds the maximum number of moves search can cheat in order to define the search entry point
    public final void computeLimits(final Board board) {
        // One limit per side, index 0 and 1, matching the indices used for queued and budgets.
        int positions[] = {0, 0};

        // Records whether the cell at position 0 of each side holds a nonzero kind, which lowers
        // that side's threshold by one.
        boolean boardstate[] = {
                board.cell(0, 0).kind() != 0,
                board.cell(1, 0).kind() != 0
        };

        // Sizes come from context.solver.board, while the argument only supplies the two cell
        // kinds. For example, a size of 50 with an empty cell gives 50 - 48 = 2, and with a filled
        // cell gives 3. Any size at or below the threshold yields 0 through Math.max.
        positions[0] = Math.max(0, context.solver.board.sizes[0] - (47 + (boardstate[0] ? 0 : 1)));
        positions[1] = Math.max(0, context.solver.board.sizes[1] - (47 + (boardstate[1] ? 0 : 1)));

        // These limits are consumed one per call by search when it has more than one hit and no
        // shortcut applies.
        queued[0] = positions[0];
        queued[1] = positions[1];

    }

    //--------------------------------------------------------------------------------------------------

    // Computes homotopy paths for the given table from the given node list
    protected final int search(int i, int k, ListNode start, int depth, boolean free) {

        // Get pattern information
        final PatternTable table = subgroups[i].tables[Tables.patternIndex[k]];
        // The slot's count is the number of moves already known for this segment and serves as the
        // starting depth.
        final Slot header = ((Node) start.value).data.slot;
        final int hits = header.count;
        // The segment runs from start to the following list node, so start.next() must not be null
        // here.
        ListNode end = start.next();

        // Get terminal kinds and fills
        int first = ((Node) start.value).index;
        // Tile indices of the two segment ends; they index the pattern table's distance and links
        // arrays.
        int last = ((Node) end.value).index;

        // Check shortcut path searches
        if (hits > 1) {
            // tryShortcut returns the hit count when the distance is far below it, 3 for a filled
            // shortcut, or -1 when no shortcut applies.
            int shortcut = tryShortcut(i, k, start, last, hits, table);
            if (shortcut != -1) return shortcut;
            // When a queued allowance is left, the segment is sized to its hit count without
            // searching.
            if (queued[i] > 0) {
                queued[i]--;
                ((Node) start.value).size = hits;
                return hits;
            }
        }

        // Search condition
        boolean neighbor = k == 1 && (start.previous() == null && position.cell(i, 0).kind() == 24);
        // A full search runs when there is more than one hit, the border case applies, the slot
        // already blocks tiles, or a free start has diagonal bits at the last tile. The free case
        // is skipped for a first node with kind 24 to 31. Otherwise a single direct link fills the
        // masks.
        if (hits > 1 || neighbor || header.bits.value != 0L || (free && table.masks.diagonals()[last] != 0L && !(start.previous() == null && (k >= 24 && k <= 31)))) {
            // setupSearch sets state.depth to header.count, which equals hits, so the first
            // explore looks for paths of exactly that many moves.
            setupSearch(table, k, start, free, header.count);
            state.forced = false;
            long rows = state.rows[first];
            long diagonal = state.columns[first];
            long claimsColumns = ownMask(k, first);
            // Start masks come from the entry tile's rows and columns and from ownMask, which
            // needs state.edges and state.blocks that setupSearch has just set.
            explore(first, 0, rows, diagonal, claimsColumns);
            // Each failed round costs one budget unit and widens the slot, until the budget runs
            // out (result 2222) or the depth passes hits + 3. With hits 2 and enough budget,
            // depths 3, 4 and 5 are explored, and at depth 6 the result is 6, which is hits + 4.
            while (paths.isEmpty()) {
                if (budgets[i] <= 0) return 2222;
                state.depth++;
                budgets[i]--;
                header.count++;
                header.added++;
                header.flags |= (Slot.EXTENDED | Slot.ADJUSTED);
                if (state.depth > hits + 3) {
                    ((Node) start.value).size = hits + 4;
                    return hits + 4;
                } else
                    explore(first, 0, rows, diagonal, claimsColumns);
            }
        } else {
            ((Node) start.value).size = hits;
            // Single-move case: the one link's value becomes start's low and full masks and end's
            // high mask.
            final Link link = table.links[first][last];
            ((Node) start.value).lowMask.values[0].value = link.value;
            ((Node) start.value).fullMask.values[0].value = link.value;
            ((Node) end.value).highMask.values[0].value = link.value;
            return ((Node) start.value).size;
        }

        // Initialize runtime variables.
        boolean hasPrefix = free;
        PatternTable tab = table;
        ListNode stop = end;
        ListNode list = start;
        int side = i;
        Searcher runtime = this;
        // Number of moves in every found path, so each path array holds action + 1 tiles from
        // entry to stop.
        int action = state.depth;
        // Tiles blocked for this search, combined with the slot bits below as obstacles for the
        // budget estimates.
        long obstacles = runtime.state.known;
        final NodeList plist = runtime.nodeLists[side];
        final int entry = ((Node) list.value).index;
        // Slot bits of the first node, also passed as obstacles to tab.search.
        final long edges = ((Node) list.value).data.slot.bits.value;

        // Short Path
        if (paths.size() == 1) {
            // With one path there is no ambiguity, and its tiles are cut into nodes directly.
            final Path2 path = (Path2) paths.get(0);

            // Head of the current segment
            Node head = (Node) list.value;
            ((Node) list.value).size = 1;

            // Set when the previous step was absorbed into head, so head then spans several moves
            // and has no single link to the next node.
            int v1 = 0;
            // Walks the intermediate tiles only: index 0 is entry and index action is stop.
            for (int j = 1; j < action; j++) {
                // A tile opens a new node when the table says it cannot be reached before step j
                // and it is not repeated in the path. Otherwise head.size grows by one.
                int index = path.path[j];

                // Tiles reached late enough and not repeated start a new segment
                if ((tab.reachDepth[entry][index] >= j) && ((path.mask & (1L << index)) == 0)) {

                    // Add new node
                    list = plist.get(k, index, -1, depth, list);
                    // plist.get inserts or fetches a node for this tile after list, and list now
                    // points to it.
                    final Node child = (Node) list.value;

                    // Add first move
                    child.size = 1;

                    // Link head and child nodes
                    if (v1 != 0) {
                        // Head covered more than one move, so no single link describes it and its
                        // masks are zeroed.
                        v1 = 0;
                        head.lowMask.values[0].value = 0L;
                        head.fullMask.values[0].value = 0L;
                        child.highMask.values[0].value = 0L;
                    } else {
                        // Head covered one move, so the one link from head to child gives all
                        // three masks.
                        final Link link = tab.links[head.index][child.index];
                        head.lowMask.values[0].value = link.value;
                        head.fullMask.values[0].value = link.value;
                        child.highMask.values[0].value = link.value;
                    }

                    // Evaluate the number of depth forced to move a piece out of this slide path.
                    if (runtime.budgets[side] > 0) {
                        // Extra moves needed beyond action when child's tile is passed to
                        // tab.search, with slot bits and known tiles as obstacles.
                        int try1 = tab.search(entry, ((Node) stop.value).index, edges | obstacles, hasPrefix, 1L << child.index, action + 1) - action;
                        boolean legal = true;
                        // With at most one budget unit to spare, the estimate is redone with the
                        // side's context mask added as obstacles.
                        if (runtime.budgets[side] - try1 <= 1) {
                            try1 = tab.search(entry, ((Node) stop.value).index, edges | obstacles | runtime.context.masks[side].bits, hasPrefix, 1L << child.index, action + 1) - action;
                        } else if (runtime.budgets[side] - try1 <= 3) {
                            // With two or three spare units, obstacles are first widened with the
                            // context mask bits in ring 1 around entry. Only if that search
                            // reaches 2222 is ring 2 tried, and failing both marks the path
                            // illegal. For example, a budget of 4 with try1 of 2 leaves 2 spare
                            // and takes this branch.
                            long near = runtime.context.masks[side].bits & PieceKind.rings[entry][1];
                            if (tab.search(entry, ((Node) stop.value).index, edges | obstacles | near, hasPrefix, 1L << child.index, action + 1) >= 2222) {
                                long far = runtime.context.masks[side].bits & PieceKind.rings[entry][2];

                                // Illegal forced path
                                if (tab.search(entry, ((Node) stop.value).index, edges | obstacles | far, hasPrefix, 1L << child.index, action + 1) >= 2222) {
                                    legal = false;
                                }
                            }
                        }

                        // Legal forced path
                        if (legal && try1 <= runtime.budgets[side]) {
                            // Child keeps one less than the extra moves; nodes whose estimate
                            // exceeds the budget keep their previous budget value.
                            child.budget = try1 - 1;
                        }
                    }
                    // Child becomes the head that absorbs any following non-cut steps.
                    head = child;
                } else {
                    // The step stays inside head's segment, and v1 makes the next cut zero its
                    // link masks.
                    head.size++;
                    v1 = 1;
                }
            }

            // Finish the path
            final Link linfr = tab.links[head.index][((Node) stop.value).index];
            // The closing link may be null, and then all three end masks are cleared.
            if (linfr != null) {
                head.lowMask.values[0].value = linfr.value;
                head.fullMask.values[0].value = linfr.value;
                ((Node) stop.value).highMask.values[0].value = linfr.value;
            } else {
                head.lowMask.values[0].value = 0L;
                head.fullMask.values[0].value = 0L;
                ((Node) stop.value).highMask.values[0].value = 0L;
            }
        } else {

            // Tiles shared by all the paths, except the repeated ones
            long mask = -1L;
            // Intersecting every path's tile set leaves the tiles common to all paths; fixed tiles
            // are removed so they never become cut points.
            for (int j = 0; j < paths.size(); j++) {
                mask &= ((Path2) paths.get(j)).bits;
            }
            mask &= ~paths.fixed;

            // Without shared tiles, the whole segment stays one node (the else branch below).
            if (mask != 0) {
                final Path2 path = (Path2) paths.get(0);

                list = start;
                // v1 collects group flags over all cuts; last_line is the path index of the
                // previous cut, starting at entry.
                int v1 = 0;
                int last_line = 0;
                for (int j = 1; j < action; j++) {
                    int index = path.path[j];
                    // Test if the path goes through a shared tile
                    if ((mask & (1L << path.path[j])) != 0) {
                        int v2 = 0;
                        // Any other path that holds a different tile at position j makes this cut
                        // ambiguous, and the new node becomes a group member and head.
                        boolean has_ambigous = false;
                        int max_ambigous = j;
                        for (int index2 = 1; index2 < paths.size(); index2++) {
                            if (((Path2) paths.get(index2)).path[j] != index) {
                                has_ambigous = true;
                                v2 = Node.GROUP_MEMBER | Node.GROUP_HEAD;
                                break;
                            }
                        }

                        // Has ambigous paths ? Compute the longest safe depth
                        if (has_ambigous && (tab.distance[entry][index] < max_ambigous)) {
                            // For ambiguous cuts, max_ambigous drops to the earliest position at
                            // which any other path reaches this tile.
                            for (int index2 = 1; index2 < paths.size(); index2++) {
                                final int[] path2 = ((Path2) paths.get(index2)).path;
                                for (int l = 1; l < action; l++) {
                                    if (path2[l] == index) {
                                        if (max_ambigous > l) {
                                            max_ambigous = l;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // The depth must be safe for all ambigous paths
                        if (tab.distance[entry][index] < max_ambigous) continue;
                        // The cut is kept only when the table distance to this tile is at least
                        // every path's position of it. Otherwise the loop moves to the next j
                        // before any flag is merged.
                        v1 |= v2;

                        // Child is the node ending the previous segment, and grandson is the new
                        // node inserted after it for this tile.
                        final Node child = (Node) list.value;
                        list = plist.get(k, index, -1, depth, list);
                        final Node grandson = (Node) list.value;

                        // Add first move
                        final int size = (j - last_line);
                        // Moves since the previous cut; a cut at j = 3 after last_line = 0 gives
                        // child a size of 3.
                        child.size = size;

                        // Add full masks to nodes
                        final long cmask = runtime.lowerMask(tab, last_line, size);
                        // Low mask of the segment leaving child and high mask of the segment
                        // entering grandson, both built from the paths in lowerMask and upperMask.
                        final long gmask = runtime.upperMask(tab, j, size);
                        child.lowMask.values[0].value = cmask;
                        grandson.highMask.values[0].value = gmask;
                        child.fullMask.values[0].value = cmask | gmask;

                        // Group flags for nodes not reached the same way by all paths
                        grandson.flags = v2;

                        // Evaluate the number of depth forced to move a piece out of this slide path.
                        int try1;
                        // Same estimate as in the single-path case but without the ring checks:
                        // grandson's budget is set only when the extra moves fit the side's
                        // budget.
                        if ((runtime.budgets[side] > 0) && (try1 = tab.search(entry, ((Node) stop.value).index, edges | obstacles, hasPrefix, 1L << grandson.index, action + 1) - action) <= runtime.budgets[side]) {
                            grandson.budget = try1 - 1;
                        }

                        // Next segment
                        last_line = j;
                    }
                }

                // Finish the path
                final Node child = (Node) stop.previous().value;
                // The node before stop owns the rest of the path; for example, action 7 with the
                // last cut at 5 gives size 2.
                final int size = action - last_line;
                child.size = size;

                // Add full ends masks to nodes
                final long cmask = runtime.lowerMask(tab, action - child.size, child.size);
                // Masks for the final segment are built with the same lowerMask and upperMask
                // rules at the end of the path.
                final long gmask = runtime.upperMask(tab, action, child.size);
                child.lowMask.values[0].value = cmask;
                ((Node) stop.value).highMask.values[0].value = gmask;
                child.fullMask.values[0].value = cmask | gmask;

                // Add group flags if required
                if (v1 != 0) {

                    // Segment lengths of every path
                    final Set<IntList> clones = new LinkedHashSet<IntList>(runtime.paths.size());
                    // Records the segment sizes of the node chain built from path 0. As a
                    // LinkedHashSet, clones drops identical size lists from other paths and keeps
                    // this model first, which the group sums below rely on.
                    IntList model = new IntList(action + 1);
                    list = start;
                    while (list != stop) {
                        model.add(((Node) list.value).size);
                        list = list.next();
                    }
                    clones.add(model);
                    // For each other path, counts the steps from one node tile to the next along
                    // that path, for the same nodes, giving its own split of the segment.
                    for (int i1 = 1; i1 < runtime.paths.size(); i1++) {
                        IntList clone = new IntList(action + 1);
                        final int[] path2 = ((Path2) runtime.paths.get(i1)).path;
                        list = start.next();
                        int length = 0;
                        while (list != stop) {
                            // Length of the pointed path
                            int len = 1;
                            // Steps forward until this path reaches the node's tile. With path [e,
                            // a, b, c] and nodes at b then stop, the first length is 2.
                            while (path2[length + len] != ((Node) list.value).index) {
                                len++;
                            }
                            // Store the length information
                            clone.add(len);
                            length += len;
                            list = list.next();
                        }
                        // Last segment
                        clone.add(action - length);
                        // The remainder up to action becomes the last segment length of this path.
                        clones.add(clone);
                    }

                    // For all the cases with homogenous groups
                    final IntList[] clone = clones.toArray(new IntList[0]);
                    // Walks the nodes after start while groups tracks each node's position in the
                    // size lists. A run of group members is sized, together with the node before
                    // it, by the smallest size any path gives at that position.
                    list = start.next();
                    int groups = 0;
                    int index = 0;
                    while (list != stop) {
                        if ((((Node) list.value).flags & Node.GROUP_MEMBER) != 0) {
                            final Node father = (Node) list.previous().value;
                            int start3 = groups;
                            // Father is the node just before the first member; index adds up the
                            // sizes assigned so far across all groups.
                            father.size = minCount(clone, groups);
                            index += father.size;
                            do {
                                groups++;
                                ((Node) list.value).size = minCount(clone, groups);
                                ((Node) list.value).lowMask.values[0].value = 0L;
                                ((Node) list.value).highMask.values[0].value = 0L;
                                ((Node) list.value).fullMask.values[0].value = 0L;
                                index += ((Node) list.value).size;
                                list = list.next();
                            } while ((((Node) list.value).flags & Node.GROUP_MEMBER) != 0);
                            // Group nodes span moves that differ by path, so their single-link
                            // masks are all cleared.
                            father.flags |= Node.GROUP_HEAD;
                            father.lowMask.values[0].value = 0L;
                            father.fullMask.values[0].value = 0L;
                            ((Node) list.value).highMask.values[0].value = 0L;
                            // Compute the exploration intervals for all the tiles belonging to an
                            // ambigous group
                            int sum = 0;
                            // groupSum adds path 0's sizes over the father and its members, from
                            // start3 through groups inclusive.
                            for (int l = start3; l <= groups; l++) {
                                sum += clone[0].get(l);
                            }
                            father.groupSum = sum;
                            // groupRest is groupSum minus the running index, so it depends on
                            // sizes assigned in earlier groups as well.
                            father.groupRest = father.groupSum - index;
                        } else {
                            // Nodes outside a group are passed over but still advance the position
                            // counter.
                            list = list.next();
                            groups++;
                        }
                    }
                }
            } else {

                // A single segment
                ((Node) start.value).size = action;

                // Add full ends masks to nodes
                final long path = runtime.lowerMask(tab, 0, action);
                // One node covers all action moves: its low mask uses the whole path from index 0,
                // and stop's high mask uses index action with size action.
                final long grandsonmask = runtime.upperMask(tab, action, action);
                ((Node) start.value).lowMask.values[0].value = path;
                ((Node) stop.value).highMask.values[0].value = grandsonmask;
                ((Node) start.value).fullMask.values[0].value = path | grandsonmask;
            }
        }

        // Returns the new search depth
        return state.depth;
    }

    //--------------------------------------------------------------------------------------------------

    // Returns the mask of the tiles that may not be claimed for the given kind
    private long ownMask(int kind, int entry) {
        // Starts from the entry tile's edge mask; kinds 24 and 30 add block group 4, kinds 25 and
        // 31 add block group 2, and other kinds add nothing.
        long mask = state.edges[entry];
        if ((kind == 30) || (kind == 24)) {
            mask |= state.blocks[4];
        } else if ((kind == 31) || (kind == 25)) {
            mask |= state.blocks[2];
        }
        return mask;
    }

    //--------------------------------------------------------------------------------------------------

    // Prepares the searcher to run the given request
    private void setupSearch(PatternTable table, int kind, ListNode start, boolean free, int hits) {

        // Setup memory pools
        pool.reset();
        // Both must be reset before explore, since leftover paths would count as found at the new
        // depth.
        paths.clear();

        // Search state
        final int i = table.info.side;
        final Slot header = ((Node) start.value).data.slot;
        ListNode end = start.next();
        // Starts from the slot's blocked tiles. When the side has fewer than two budget units,
        // kinds 24 and 25 also block the opposite edge bit and kinds 30 and 31 the root bit, each
        // only if that cell is empty.
        state.known = header.bits.value;
        if (budgets[i] < 2) {
            if ((kind == 24) || (kind == 25)) {
                state.known |= edgeMaskFor(i, kind);
            } else if ((kind == 30) || (kind == 31)) {
                state.known |= rootMask(i);
            }
        }
        // Masks are cached from the table so that explore reads arrays instead of calling
        // table.masks at every step.
        state.table = table;
        state.diagonals = table.masks.diagonals();
        state.rows = table.masks.rows();
        state.columns = table.masks.columns();
        state.edges = table.masks.edges();
        // Only the block masks of the table's own side are kept.
        state.blocks = table.masks.blocks()[i];
        state.fixed = table.masks.fixed();
        state.start = ((Node) start.value).index;
        state.end = ((Node) end.value).index;
        // Search depth starts at the caller's move count, and search and searchForced raise it
        // from there.
        state.depth = hits;
        state.hasSide = free;
        // Limits the first move from the entry; explore checks it only while index is 0.
        state.atBorder = kind == 1 && (start.previous() == null && position.cell(i, 0).kind() == 24);

    }

    //--------------------------------------------------------------------------------------------------

    // Computes the masks of the forced paths for the given node
    protected final void searchForced(int i, int k, ListNode start, boolean free) {

        // Get pattern information
        final PatternTable table = subgroups[i].tables[Tables.patternIndex[k]];
        // Forced search fills only start's full masks, with no new nodes inserted.
        final Slot header = ((Node) start.value).data.slot;
        ListNode end = start.next();
        int last = ((Node) end.value).index;
        ((Node) start.value).flags |= Node.GROUP_HEAD;

        // Get terminal kinds and fills
        int empty = (header.count - header.hits);

        // Filter trivial solutions if possible
        if (tryShortcut(i, k, start, last, empty, table) != -1) return;

        // Setups the search
        setupSearch(table, k, start, free, empty);
        // In forced mode explore stops after the first path, so paths holds at most one entry.
        state.forced = true;

        // Get pattern information
        int first = ((Node) start.value).index;

        // Allocate memory for runtime variables
        long reached = state.rows[first];
        // Starting masks and claims are built exactly as in search.
        long diagonal = state.columns[first];
        long claimsColumns = ownMask(k, first);

        // Search for valid paths in increasing order.
        do {
            // Each round without a path raises the depth by one, and the first path found ends the
            // method.
            explore(first, 0, reached, diagonal, claimsColumns);
            if (paths.isEmpty()) {
                state.depth++;
                continue;
            }
            long path = 0L;
            // With at least two moves, the first step and the last step of the path may each add
            // blocking tiles, unless the tile is repeated in the path.
            if (state.depth > 1) {
                final Path2 p = (Path2) paths.get(0);
                final int second = p.path[1];
                // A blocked tile counts only when the detour is longer than the side's budget plus
                // the slot's count.
                final int penalty = budgets[i] + ((Node) start.value).data.slot.count;
                if ((p.mask & (1L << second)) == 0) {
                    path |= collectMask(start, second, last, table, free, penalty, true);
                }
                if (state.depth > 2) {
                    final int grandchild = p.path[state.depth - 1];
                    if ((p.mask & (1L << grandchild)) == 0) {
                        path |= collectMask(start, grandchild, last, table, free, penalty, false);
                    }
                }
            }
            ((Node) start.value).fullMask.values[0].value = path;
            // Higher mask levels get the same mask only while the budget allows one or two more
            // levels; otherwise they are left as they were.
            if (budgets[i] > 0) {
                ((Node) start.value).fullMask.values[1].value = path;
                if (budgets[i] > 1) ((Node) start.value).fullMask.values[2].value = path;
            }
            return;
        } while (state.depth <= header.count);
    }

    //--------------------------------------------------------------------------------------------------

    // Cheats exhaustive search and try shortcuts
    private int tryShortcut(int i, int k, ListNode start, int end, int hits, final PatternTable table) {

        // The first two cases size the node to hits and return it when hits exceed the distance by
        // more than 2 (tables of size 2) or by more than 3 (other sizes). For example, a size-2
        // table with distance 3 and hits 6 returns 6.
        final Node node = (Node) start.value;
        if ((table.info.size == 2) && (hits > (table.distance[node.index][end] + 2))) {
            node.size = hits;
            return hits;
        } else if ((table.info.size != 2) && (hits > (table.distance[node.index][end] + 3))) {
            node.size = hits;
            return hits;
        } else if ((table.info.size == 3) && (k < 34) && (node.data.slot.count == 2) && ((node.data.slot.flags & Slot.EXTENDED) == 0) && (table.distance[node.index][end] == 2) && isShortcutEligible(start, k)) {
            node.data.slot.consume(1);
            budgets[i]--;
            return 3;
        }
        return -1;
    }

    //--------------------------------------------------------------------------------------------------

    // Returns the root bit of the given side if its root cell is empty
    private long rootMask(int i) {

        // A cell counts as empty when its head links straight to its tail.
        final Cell root = position.cell(i, 0);
        final boolean isEmpty = (root.head().next() == root.tail());
        if (isEmpty) {
            // The root bit is looked up by side and by the kind index of the root cell's kind.
            int kind1 = Tables.kindIndex[root.kind()];
            return (1L << Lookup.rootBit[i][kind1]);
        }
        return 0L;
    }

    //--------------------------------------------------------------------------------------------------

    // Returns the edge bit of the opposite cell if it is empty
    private long edgeMaskFor(int i, int kind) {

        // Gets edge and cell
        int edge1, edge2;
        // The kind maps to an edge index, and the opposite edge names the cell that is checked.
        edge1 = Tables.kindIndex[kind];
        edge2 = Tables.opposite[edge1];

        final Cell cell1 = position.cell(i, edge2);
        // The opposite edge's bit is added only when that cell is empty.
        if (cell1.head().next() == cell1.tail()) return 1L << Lookup.edgeBit[i][edge2];

        return 0L;
    }

    //--------------------------------------------------------------------------------------------------

    // Collects the tiles of a link whose blocking makes the path longer than the penalty
    @SuppressWarnings("UnusedAssignment")
    private long collectMask(ListNode start, int index, int end, PatternTable table, boolean free, int penalty, boolean start1) {

        // Handling particular cases
        final Link massacre = start1 ? table.links[((Node) start.value).index][index] : table.links[index][end];
        // A missing link or one with step 0 has no intermediate tiles to test.
        if ((massacre == null) || (massacre.step == 0)) return 0L;
        long total = 0L;
        int entry = ((Node) start.value).index;
        long obstacles = ((Node) start.value).data.slot.bits.value;

        // Exhaustive search
        int length = 0;
        // Walks the tiles strictly between the link's start and target in steps of massacre.step.
        // A start of 3, step 8 and target 27 tests tiles 11 and 19.
        int i = massacre.start + massacre.step;
        while (i != massacre.target) {
            // Each tile is blocked alone on top of the slot's bits, and the path length at the
            // current depth is compared with the penalty.
            length = table.search(entry, end, obstacles | 1L << i, free, 0L, state.depth);
            if (length > penalty) {
                total |= (1L << i);
            }
            i += massacre.step;
        }

        // Returns the total mask
        return total;
    }

    //--------------------------------------------------------------------------------------------------

    // Collects all the paths of the current depth starting from the given entry
    private void explore(int entry, int index, long rows, long columns, long claims) {

        // If we already found a path for this, stop exploration
        if (state.forced && (paths.size() > 0)) return;

        // Reach end condition
        if (state.depth - index == 1) {

            // Gets the link
            final Link link = state.table.links[entry][state.end];

            // Test line validity
            if ((state.table.rowsFree[entry] & (1 << link.index)) != 0) {

                // Test free tiles
                if ((state.known & (link.bits)) == 0) {

                    // Test for the borders
                    if ((index == 0) && state.atBorder) {
                        // On the first move at the border, side 0 rejects links touching bits 0 or
                        // 32, and side 1 rejects bits 7 or 39.
                        if (state.table.info.side == 0) {
                            if ((link.bits & (0x1L | 0x1L << 32)) != 0) return;
                        } else {
                            if ((link.bits & (0x1L << 7 | 0x1L << 39)) != 0) return;
                        }
                    }

                    // Use cache search for the reached index
                    if (state.table.cache[link.index] == -1) {
                        // A cache entry of -1 means the link's reach mask is not computed yet, so
                        // fill computes it once and later searches reuse it.
                        state.table.fill(link);
                    }
                    // The final link must not reach any column already crossed on the way.
                    long reachable = state.table.cache[link.index] & columns;

                    if (reachable == 0) {
                        long cols = state.table.edges[link.index];
                        // The link's edges must avoid the rows reached so far, and its block mask
                        // must avoid the claimed tiles.
                        long cols1 = rows & cols;
                        long cols2 = claims & state.table.block[link.index];
                        // Line test
                        if ((cols1 == 0) && (cols2 == 0)) {
                            if (state.hasSide) {
                                // With a free side, the target's diagonals must not touch any
                                // non-fixed tile crossed by this link or earlier.
                                long freeCells = (cols | columns) & ~state.fixed;
                                if ((state.diagonals[link.target] & freeCells) != 0) return;
                            }
                            // A path of index intermediates holds index + 2 tiles, so index + 3
                            // entries leave one spare.
                            final Path2 path2 = pool.get(index + 3);
                            path2.path[0] = state.start;
                            path2.bits |= 1L << state.start;
                            // Copies the choices from pathTable, since deeper levels overwrite
                            // them. A tile seen twice gets its bit in mask, which marks repeated
                            // tiles.
                            for (int i = 0; i < index; i++) {
                                int index2 = pathTable[i];
                                path2.path[i + 1] = index2;

                                if ((path2.bits & (1L << index2)) != 0)
                                    path2.mask |= (1L << index2);
                                path2.bits |= (1L << index2);

                            }
                            path2.path[index + 1] = state.end;
                            path2.bits |= 1L << state.end;
                            if ((path2.bits & (1L << state.end)) != 0)
                                path2.mask |= (1L << state.end);
                            // Every valid path at this depth is kept, and search later merges
                            // them.
                            paths.addPath(path2);
                        }
                    }
                }
            }
            // Leaves always return here, so recursion depth never passes state.depth - 1.
            return;
        }

        // Get rows and columns masks
        final Link[] lines = state.table.lines[entry];
        // Bit n of rowsFree allows links whose index is n.
        int pattern = state.table.rowsFree[entry];

        // For each available rows
        for (int i = 0; i < lines.length; i++) {
            final Link link = lines[i];

            // Test line validity
            if ((pattern & (1 << link.index)) != 0) {
                // Links crossing a known blocked tile are skipped.
                if ((state.known & (link.bits)) != 0) continue;

                // Border moves filtrations
                if ((index == 0) && state.atBorder) {
                    if (state.table.info.side == 0) {
                        if ((link.bits & (0x1L | 0x1L << 32)) != 0) continue;
                    } else {
                        if ((link.bits & (0x1L << 7 | 0x1L << 39)) != 0) continue;
                    }
                }

                // Unreachable Target
                if (state.table.distance[link.target][state.end] >= state.depth - index) continue;
                // A link is skipped when the distance from its target to the end does not fit the
                // moves left; for example, with depth 5 at index 1 it must be at most 3.
                if (state.table.cache[link.index] == -1) {
                    state.table.fill(link);
                }

                // Masks intersect ?
                final long reachable = state.table.cache[link.index];
                // A link that reaches a crossed column, whose edges meet reached rows, or whose
                // block mask meets claims is pruned, as at the leaf.
                if ((columns & reachable) != 0) continue;
                final long edges = state.table.edges[link.index];
                if ((rows & edges) != 0) continue;
                if ((claims & state.table.block[link.index]) != 0) continue;

                // Masks of the next depth
                long reached = reachable | (state.diagonals[link.target] & rows);
                // The next level inherits this link's reach and edges plus the target's diagonals,
                // limited to the rows and columns reached so far.
                long crossed = edges | (state.diagonals[link.target] & columns);
                long claimed = claims | state.table.extra[link.index];

                // Stores the choice for this level; sibling links overwrite it, so a leaf copies
                // the whole prefix at once.
                pathTable[index] = link.target;

                // Explore next depth
                explore(link.target, index + 1, reached, crossed, claimed);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------

    // Mask of the links entering the segment ending at the given path index
    private long upperMask(final PatternTable table, int index, int size) {

        // Single path handling
        int entry;
        // Starts from all bits so that the loop below can AND in each path's mask.
        long take = ~0L;
        entry = ((Path2) paths.get(0)).path[index];
        // For a one-move segment, path 0's single link into the tile gives the mask, or 0 when
        // that link is null.
        if (size == 1) {
            final int source = ((Path2) paths.get(0)).path[index - 1];
            Link link;
            if ((link = table.links[source][entry]) == null)
                take = 0L;
            else
                take = link.value;
        }
        // Multiple path handling
        else {
            Link link;
            for (int i = 0; i < paths.size(); i++) {
                // Otherwise each path's link from its previous tile adds its lowMask by AND; null
                // links are skipped, and if all are null the result stays all bits.
                if ((link = table.links[((Path2) paths.get(i)).path[index - 1]][entry]) != null) {
                    take &= link.lowMask;
                }
            }
        }
        return take;
    }

    //--------------------------------------------------------------------------------------------------

    // Mask of the links leaving the segment starting at the given path index
    private long lowerMask(final PatternTable table, int index, int length) {

        long mask = 0L;
        // Tables of size 5 and 1 always give 0.
        if ((table.info.size != 5) && (table.info.size != 1)) {
            int source = ((Path2) paths.get(0)).path[index];
            // Single path handling
            if (length == 1) {
                // A one-move segment uses path 0's link value, or 0 if it is null.
                int entry = ((Path2) paths.get(0)).path[index + 1];
                final Link link = table.links[source][entry];
                if (link == null)
                    mask = 0L;
                else mask = link.value;
            }
            // Multiple path handling
            else {
                // Longer segments AND the highMask of the link from the shared source to each
                // path's next tile, skipping null links.
                mask = -1L;
                for (int i = 0; i < paths.size(); i++) {
                    final Link link = table.links[source][((Path2) paths.get(i)).path[index + 1]];
                    if (link != null) mask &= link.highMask;
                }
            }
        }

        return mask;
    }

    //--------------------------------------------------------------------------------------------------

    private static int minCount(IntList[] prefixLists, int index) {
        // Returns Integer.MAX_VALUE for an empty array; search always passes at least the model
        // list.
        int c = Integer.MAX_VALUE;
        for (int n = 0; n < prefixLists.length; n++) {
            if (prefixLists[n].get(index) < c) c = prefixLists[n].get(index);
        }
        return c;
    }

    //--------------------------------------------------------------------------------------------------

    // Reports if a node is elligible to do shortcut search
    private boolean isShortcutEligible(ListNode start, int kind) {

        // The end node must be the last one
        if (start.next().next() != null) return false;

        // The enemy cell is looked up on the node's own side, using the enemy index that belongs
        // to the kind.
        int enemy1 = Tables.enemyCell[kind];
        int owner1 = ((Node) start.value).side;

        // A first node of kind 15 or below qualifies when enemy cell 2 holds 8 pieces or cell 3
        // holds 15, and the tail piece's column matches. tryFill then decides.
        if ((start.previous() == null) && (kind <= 15)) {

            final Cell enemy = position.cell(owner1, enemy1);
            final int ecount = enemy.size();

            if ((enemy1 == 2) && (ecount == 8)) {
                int enemy2 = ((CellData) enemy.tail().value).kind;
                if (PieceKind.column[enemy2] == 1) {
                    return tryFill(start, enemy2, 8, 9);
                }
            } else if (enemy1 == 3 && (ecount == 15)) {
                int enemy2 = ((CellData) enemy.tail().value).kind;
                if (PieceKind.column[enemy2] == 6) {
                    return tryFill(start, enemy2, 15, 14);
                }
            }
        } else if ((kind == 30) || (kind == 31)) {
            // Kinds 30 and 31 qualify only on the second node of the list, with enemy counts of 11
            // or 13 and a matching tail column.
            if (start.previous() != null && (start.previous().previous() == null)) {
                final Cell enemy = position.cell(owner1, enemy1);
                final int ecount = enemy.size();
                if (kind == 30 && (ecount == 11)) {
                    int enemy2 = ((CellData) enemy.tail().value).kind;
                    if (PieceKind.column[enemy2] == 2) {
                        return tryFill(start, enemy2, 11, 10);
                    } else if (PieceKind.column[enemy2] == 4) {
                        return tryFill(start, enemy2, 11, 12);
                    }
                } else if (kind == 31 && (ecount == 13)) {
                    int enemy2 = ((CellData) enemy.tail().value).kind;
                    if (PieceKind.column[enemy2] == 4) {
                        return tryFill(start, enemy2, 13, 12);
                    } else if (PieceKind.column[enemy2] == 6) {
                        return tryFill(start, enemy2, 13, 14);
                    }
                }
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------------------------------

    // Compute fill paths for the given starting node and piece
    private boolean tryFill(ListNode start, int kind, int fill1, int fill2) {

        final Node owner = (Node) start.value;
        final int color = owner.color;
        final int side1 = owner.side;
        final Cell enemy = position.cell(side1, fill2);
        final int size = enemy.size();

        // Requires a negative size and no flags on the checked cell, a kind of 15 or below, and a
        // tail piece on the right row side of the given kind: at or below it for side 0, at or
        // above it for side 1.
        if ((size < 0) && (enemy.kind() <= 15) && (enemy.flags() == 0)
                && (((side1 == 0) && (PieceKind.row[((CellData) enemy.tail().value).kind] <= PieceKind.row[kind])) || ((side1 == 1) && (PieceKind.row[((CellData) enemy.tail().value).kind] >= PieceKind.row[kind])))) {
            final Cell closest = position.cell(Opponents.opposite[side1], fill1);
            // Skips entries with a negative count to find the first counted entry of the opposite
            // side's cell.
            ListNode root = closest.head();
            while (((CellData) root.value).count < 0) {
                root = root.next();
            }

            final Cell limit;
            // Continues only when that entry's count equals the node's color and the own cell at
            // fill1 also has a negative size.
            if (((CellData) root.value).count == color && (limit = position.cell(side1, fill1)).size() < 0) {
                ListNode cursor = limit.head();
                // Stops at the first entry with a non-negative count or rank 2, or runs off the
                // end of the list.
                while (cursor != null && ((CellData) cursor.value).count < 0 && ((CellData) cursor.value).rank != 2) {
                    cursor = cursor.next();
                }

                // Success fixes the segment at 3 moves with cleared link masks, as if no single
                // link described it.
                if (cursor == null || PieceKind.row[((CellData) cursor.value).kind] == Geometry.lastRow[side1]) {
                    owner.size = 3;
                    owner.lowMask.values[0].value = 0L;
                    owner.fullMask.values[0].value = 0L;
                    ((Node) start.next().value).highMask.values[0].value = 0L;
                    return true;
                }
            }
        }

        return false;
    }

    //--------------------------------------------------------------------------------------------------

    // Adds the chain of nodes between the given cell and the next one, returns the number of added moves
    protected final int buildChain(final int part, final int count, final ListNode start, final Request request) {
        // Requires at least 8 as count and a request whose start node sits on the cell's kind.
        assert count >= 8 && ((Node) request.start.value).index == ((CellData) start.value).kind;

        int total = 0;
        final int origin = ((CellData) start.value).kind;
        final int goal = ((CellData) start.next().value).kind;
        int entry = origin;
        int last = goal;
        // Row distance between the two cells; each row becomes one node, except that a double step
        // takes two rows in one node.
        int jump = Math.abs(PieceKind.row[origin] - PieceKind.row[goal]);

        // Rank dedicated link index
        int offset = Geometry.direction[part];

        // Construction of the complex piece links
        final NodeList list = nodeLists[part];
        ListNode pointer;
        // From the start row, a jump of more than one row in the same column, or more than two
        // rows, opens with a double step. That node is FIXED, tied to the start cell's data, and
        // its high mask holds the skipped middle tile.
        if (PieceKind.row[entry] == Geometry.startRow[part]
                && ((jump > 1 && PieceKind.column[entry] == PieceKind.column[last]) || jump > 2)) {
            entry += 2 * offset;
            jump -= 2;
            pointer = list.add(count, entry, -1, 0, request);
            ((Node) pointer.value).highMask.values[0].value = 1L << (entry - offset);
            ((Node) pointer.value).size = 1;
            ((Node) pointer.value).flags |= Node.FIXED;
            ((Node) pointer.value).data = (CellData) start.value;
            total++;
        }

        // Construction of all intermediary links
        total += jump;
        // Intermediate nodes advance one offset per row, and the last one lands on the goal cell
        // with its count and rank and is FIXED. A jump of 4 in one column gives a double step,
        // then one intermediate node, then the goal: 3 in total.
        for (int j = 0; j < jump; j++) {
            // Update node properties
            if (j < jump - 1) {
                entry += offset;
                pointer = list.add(count, entry, -1, 0, request);
            } else {
                entry = last;
                pointer = list.add(count, entry, ((CellData) start.next().value).count, ((CellData) start.next().value).rank, request);
                ((Node) pointer.value).flags |= Node.FIXED;
                ((Node) pointer.value).data = (CellData) start.next().value;
            }

            // Fill length sub-field
            ((Node) pointer.value).size = 1;
        }

        return total;
    }

    //--------------------------------------------------------------------------------------------------

}
