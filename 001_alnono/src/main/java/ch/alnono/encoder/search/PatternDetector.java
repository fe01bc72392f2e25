/*
 * Works out at construction which board conditions hold for each side, then checks the search
 * paths against them and may charge a side's budget. The constructor turns state.game.bits and the
 * board position into flags: 1, 2, 4 and 8 for side 0, and 0x10 to 0x80 for the mirrored tests on
 * side 1. findPattern reads the steps of state.nodes. It returns 0 when nothing applies and -1
 * when a required condition fails or the budget is too small. It returns -2 after a cost has been
 * taken from state.budget and added to a cell group.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.list.ListNode;
import ch.alnono.commons.piece.Piece;
import ch.alnono.commons.position.BoardState;
import ch.alnono.commons.square.Squares;
import ch.alnono.engine.analysis.model.path.PathStep;
import ch.alnono.engine.analysis.solver.SearchContext;
import ch.alnono.engine.board.grid.cell.Cell;

public final class PatternDetector {

    private final SearchContext state;
    private static final long[] maskSetA = {565157600297472L, 18085043209519104L};
    private static final long[] maskSetB = {1099511693312L, 140737496743936L};

    /**
     * Each side's tests form one else-if chain, so at most one of 1, 2, 4 and 8 is set, and at
     * most one of 0x10, 0x20, 0x40 and 0x80.
     */
    private int flags;

    public PatternDetector(SearchContext state) {
        this.state = state;
        BoardState dictionary = state.game.board.position;
        // Every bit of maskSetA[0] must be set in game.bits before any side-0 flag is considered.
        // If all of maskSetB[0] is also set, that alone gives flag 2.
        if((state.game.bits & maskSetA[0]) == maskSetA[0]) {
            if((state.game.bits & maskSetB[0]) == maskSetB[0]) {
                flags = 2;
            } else if(dictionary.types[16] != 4 && dictionary.types[40] != 4) {
                flags = 1;
            } else if((state.game.bits & 0x10000L) != 0L) {
                if((dictionary.types[40] == 3 || dictionary.types[40] == 2) &&
                        dictionary.owners[40] == 1 && (dictionary.targets[0] == 32 ||
                                dictionary.targets[0] == 24 && (dictionary.marks & 0x100000000L) == 0L &&
                                (dictionary.types[26] != 5 || dictionary.owners[26] != 1) &&
                                (dictionary.types[42] != 5 || dictionary.owners[42] != 1))) flags = 4;
            } else if((state.game.bits & 0x10000000000L) != 0L &&
                    (dictionary.types[16] == 3 || dictionary.types[16] == 2) &&
                    dictionary.owners[16] == 1 && (dictionary.targets[0] == 24 ||
                            dictionary.targets[0] == 32 && (dictionary.marks & 0x1000000L) == 0L &&
                            (dictionary.types[18] != 5 || dictionary.owners[18] != 1) &&
                            (dictionary.types[34] != 5 || dictionary.owners[34] != 1))) {
                flags = 8;
            }
        }
        // The side-1 block mirrors the one above, using the masks at index 1, other squares and
        // owner 0. It ORs its flag in, so the side-0 result is kept.
        if((state.game.bits & maskSetA[1]) == maskSetA[1]) {
            if((state.game.bits & maskSetB[1]) == maskSetB[1]) flags |= 0x20;
            else if(dictionary.types[23] != 4 && dictionary.types[47] != 4) flags |= 0x10;
            else if((state.game.bits & 0x800000L) != 0L) {
                if((dictionary.types[47] == 3 || dictionary.types[47] == 2) &&
                        dictionary.owners[47] == 0 && (dictionary.targets[1] == 39 ||
                                dictionary.targets[1] == 31 && (dictionary.marks & 0x8000000000L) == 0L &&
                                (dictionary.types[29] != 5 || dictionary.owners[29] != 0) &&
                                (dictionary.types[45] != 5 || dictionary.owners[45] != 0))) flags |= 0x40;
            } else if((state.game.bits & 0x800000000000L) != 0L &&
                    (dictionary.types[23] == 3 || dictionary.types[23] == 2) &&
                    dictionary.owners[23] == 0 && (dictionary.targets[1] == 31 ||
                            dictionary.targets[1] == 39 && (dictionary.marks & 0x80000000L) == 0L &&
                            (dictionary.types[21] != 5 || dictionary.owners[21] != 0) &&
                            (dictionary.types[37] != 5 || dictionary.owners[37] != 0))) {
                flags |= 0x80;
            }
        }
    }

    public final int findPattern() {
        if(flags != 0) {
            // hasThreat becomes 1 for flag 2. For flag 4 it becomes 1 when the tail of side-1 node
            // 1, 2, 3 or any of 8 to 15 records a capture of type 5; flag 8 does the same with
            // type 4. The loop over 8 to 15 runs only when nodes 1 to 3 had no such capture.
            int hasThreat = 0;
            if((flags & 2) != 0) {
                hasThreat = 1;
            } else if((flags & 4) != 0) {
                if(((PathStep)state.nodes[1][2].getTail().value).captured != 5 &&
                        ((PathStep)state.nodes[1][3].getTail().value).captured != 5 &&
                        ((PathStep)state.nodes[1][1].getTail().value).captured != 5) {
                    for(int i = 8; i <= 15; i++) {
                        if(((PathStep)state.nodes[1][i].getTail().value).captured != 5) continue;
                        hasThreat = 1;
                        break;
                    }
                } else hasThreat = 1;
            } else if((flags & 8) != 0) {
                if(((PathStep)state.nodes[1][2].getTail().value).captured != 4 &&
                        ((PathStep)state.nodes[1][3].getTail().value).captured != 4 &&
                        ((PathStep)state.nodes[1][1].getTail().value).captured != 4) {
                    for(int i = 8; i <= 15; i++) {
                        if(((PathStep)state.nodes[1][i].getTail().value).captured != 4) continue;
                        hasThreat = 1;
                        break;
                    }
                } else hasThreat = 1;
            }
            // A threat requires the tail of side-0 node 1 to be on square 24; otherwise the whole
            // check fails with -1.
            if(hasThreat != 0 && ((PathStep)state.nodes[0][1].getTail().value).square != 24) return -1;
            if((flags & 1) != 0) {
                SearchNode search = state.nodes[0][1];
                int dist = search.getDist();
                // Flag 1 goes ahead when side-0 node 1 has a dist other than 6 or 7, or a path of
                // more than one step, and when side-0 nodes 4 and 5 share a dist. That shared dist
                // then serves as the index of the side-1 node to inspect.
                if((dist != 6 && dist != 7 || search.getHead() != search.getTail()) &&
                        state.nodes[0][4].getDist() == state.nodes[0][5].getDist()) {
                    search = state.nodes[1][state.nodes[0][4].getDist()];
                    int type = Piece.types[search.getPos()];
                    if(type == 3 || type == 2) {
                        ListNode iter;
                        // Walks the inspected path to its first step that captured type 4. A
                        // capture of type 5 met before that step ends the call with -1.
                        for(iter = search.getHead(); iter != null && ((PathStep)iter.value).captured != 4; iter = iter.next()) {
                            if(((PathStep)iter.value).captured == 5) return -1;
                        }
                        Cell chipset = ((PathStep)iter.value).cell;
                        PathStep adjacent;
                        if(chipset.group.size == 1 && (adjacent = (PathStep)iter.next().value).cell != null &&
                                Squares.rank[adjacent.square] == 0) {
                            // On squares 40 or 56 the cost is 3, and on 48 it is 4. Any other
                            // square from 40 up costs 0 and still returns -2. The budget is
                            // checked before it is reduced, so it cannot drop below zero here. For
                            // example, a budget of 5 and square 48 leave a budget of 1 and extend
                            // the group by 4.
                            if(adjacent.square >= 40) {
                                int cost = 0;
                                if(adjacent.square == 40 || adjacent.square == 56) {
                                    cost = 3;
                                } else if(adjacent.square == 48) {
                                    cost = 4;
                                }
                                if(state.budget[0] < cost) return -1;
                                state.budget[0] -= cost;
                                chipset.group.extend(cost);
                                return -2;
                            }
                            if(adjacent.square == 24 || adjacent.square == 32) {
                                if(state.budget[0] < 3) return -1;
                                state.budget[0] -= 3;
                                chipset.group.extend(3);
                                return -2;
                            }
                            // When the step after the capture lands elsewhere on rank 0, the step
                            // two beyond the capture is tested instead. Its weight must be at
                            // least 2147483547, which is Integer.MAX_VALUE minus 100, and its
                            // square must be 40, 48 or 56.
                            PathStep item = (PathStep)iter.next().next().value;
                            if(adjacent.cell.group.size == 1 && item.weight >= 2147483547 &&
                                    (item.square == 40 || item.square == 48 ||
                                            item.square == 56)) {
                                // The base cost is 2 when the adjacent step is on square 0 and 3
                                // otherwise, plus 1 when the later step is on 48. From square 8 to
                                // 48 this costs 4, and it is charged to the adjacent step's group
                                // rather than the capture's.
                                int cost = adjacent.square == 0 ? 2 : 3;
                                if(item.square == 48) cost++;
                                if(state.budget[0] < cost) return -1;
                                state.budget[0] -= cost;
                                adjacent.cell.group.extend(cost);
                                return -2;
                            }
                        }
                    }
                }
            }
            // The side-1 checks are reached only if the side-0 part did not return. With flag
            // 0x20, the tail of side-1 node 1 must be on square 31, whether or not a threat was
            // found.
            if((flags & 0x20) != 0) {
                if(((PathStep)state.nodes[1][1].getTail().value).square != 31) return -1;
            } else if((flags & 0xC0) != 0) {
                // Flag 0x40 looks for captures of type 5 in side-0 tails, and flag 0x80 for type
                // 4. When one is found, side-1 node 1 must end on square 31.
                int captured = (flags & 0x40) != 0 ? 5 : 4;
                hasThreat = 0;
                if(((PathStep)state.nodes[0][2].getTail().value).captured != captured &&
                        ((PathStep)state.nodes[0][3].getTail().value).captured != captured &&
                        ((PathStep)state.nodes[0][1].getTail().value).captured != captured) {
                    for(int i = 8; i <= 15; i++) {
                        if(((PathStep)state.nodes[0][i].getTail().value).captured != captured) continue;
                        hasThreat = 1;
                        break;
                    }
                } else hasThreat = 1;
                if(hasThreat != 0 && ((PathStep)state.nodes[1][1].getTail().value).square != 31) return -1;
            } else if((flags & 0x10) != 0) {
                SearchNode search = state.nodes[1][1];
                int dist = search.getDist();
                if((dist != 6 && dist != 7 || search.getHead() != search.getTail()) &&
                        state.nodes[1][4].getDist() == state.nodes[1][5].getDist()) {
                    search = state.nodes[0][state.nodes[1][4].getDist()];
                    int type = Piece.types[search.getPos()];
                    if(type == 3 || type == 2) {
                        ListNode iter;
                        for(iter = search.getHead(); iter != null && ((PathStep)iter.value).captured != 4; iter = iter.next()) {
                            if(((PathStep)iter.value).captured == 5) return -1;
                        }
                        Cell chipset = ((PathStep)iter.value).cell;
                        PathStep adjacent;
                        if(chipset.group.size == 1 && (adjacent = (PathStep)iter.next().value).cell != null &&
                                Squares.rank[adjacent.square] == 7) {
                            if(adjacent.square >= 47) {
                                int cost = 0;
                                if(adjacent.square == 47 || adjacent.square == 63) {
                                    cost = 3;
                                } else if(adjacent.square == 55) {
                                    cost = 4;
                                }
                                if(state.budget[1] < cost) return -1;
                                state.budget[1] -= cost;
                                chipset.group.extend(cost);
                                return -2;
                            }
                            if(adjacent.square == 31 || adjacent.square == 39) {
                                if(state.budget[1] < 3) return -1;
                                state.budget[1] -= 3;
                                chipset.group.extend(3);
                                return -2;
                            }
                            PathStep item = (PathStep)iter.next().next().value;
                            if(adjacent.cell.group.size == 1 && item.weight >= 2147483547 &&
                                    (item.square == 47 || item.square == 55 ||
                                            item.square == 63)) {
                                int cost = adjacent.square == 7 ? 2 : 3;
                                if(item.square == 55) cost++;
                                if(state.budget[1] < cost) return -1;
                                state.budget[1] -= cost;
                                adjacent.cell.group.extend(cost);
                                return -2;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }
}
