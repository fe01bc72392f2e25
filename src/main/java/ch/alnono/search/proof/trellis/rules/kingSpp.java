package ch.alnono.search.proof.trellis.rules;

import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.graph.Spp;

/**
 * The king's flight squares next to a rook or queen in the corner (003
 * baseline/collision/search/SwapPlanner): when the pawns in front of a corner never move and the
 * king must reach the corner, the pieces in the corner have to make room for it. The cases that
 * apply are fixed by the constructor from the fixed squares and the final position; check() then
 * returns 0 when nothing applies, -1 when the strategy fails, and -2 after recording in the frame
 * the moves the side has to spend.
 */
public final class kingSpp {

    private static final long[] LOW_MASKS = {565157600297472L, 18085043209519104L};
    private static final long[] HIGH_MASKS = {1099511693312L, 140737496743936L};

    private final ch.alnono.trellis.Position state;
    private final Frame frame;
    /** Bits 0x1 to 0x8 and 0x100 concern white, 0x10 to 0x80 and 0x200 black. */
    private int flags;

    public kingSpp(ch.alnono.trellis.Position state, Frame frame) {
        this.state = state;
        this.frame = frame;
        Position board = state.context.context.board;
        long fixed = state.context.mask;
        if ((fixed & LOW_MASKS[0]) == LOW_MASKS[0]) {
            if ((fixed & HIGH_MASKS[0]) == HIGH_MASKS[0]) {
                flags = 2;
            } else if (board.kindAt[16] == 4 || board.kindAt[40] == 4) {
                if ((fixed & 65536L) != 0L) {
                    if ((board.kindAt[40] == 3 || board.kindAt[40] == 2) && board.sideAt[40] == 1) {
                        int king = board.kingSquares[0];
                        if (king == 32) {
                            flags = 4;
                        } else if (king == 24 && (board.occupancy & 4294967296L) == 0L && (board.kindAt[26] != 5 || board.sideAt[26] != 1)
                                && (board.kindAt[42] != 5 || board.sideAt[42] != 1)) {
                            flags = 4;
                        }
                    }
                    if (flags != 4) {
                        flags = 256;
                    }
                } else if ((fixed & 1099511627776L) != 0L && (board.kindAt[16] == 3 || board.kindAt[16] == 2) && board.sideAt[16] == 1) {
                    int king = board.kingSquares[0];
                    if (king == 24) {
                        flags = 8;
                    } else if (king == 32 && (board.occupancy & 16777216L) == 0L && (board.kindAt[18] != 5 || board.sideAt[18] != 1)
                            && (board.kindAt[34] != 5 || board.sideAt[34] != 1)) {
                        flags = 8;
                    }
                }
            } else {
                flags = 1;
            }
        }
        if ((fixed & LOW_MASKS[1]) == LOW_MASKS[1]) {
            if ((fixed & HIGH_MASKS[1]) == HIGH_MASKS[1]) {
                flags |= 32;
            } else if (board.kindAt[23] == 4 || board.kindAt[47] == 4) {
                if ((fixed & 8388608L) != 0L) {
                    if ((board.kindAt[47] == 3 || board.kindAt[47] == 2) && board.sideAt[47] == 0) {
                        int king = board.kingSquares[1];
                        if (king == 39) {
                            flags |= 64;
                        } else if (king == 31 && (board.occupancy & 549755813888L) == 0L && (board.kindAt[29] != 5 || board.sideAt[29] != 0)
                                && (board.kindAt[45] != 5 || board.sideAt[45] != 0)) {
                            flags |= 64;
                        }
                    }
                    if ((flags & 64) == 0) {
                        flags = 512;
                    }
                } else if ((fixed & 140737488355328L) != 0L && (board.kindAt[23] == 3 || board.kindAt[23] == 2) && board.sideAt[23] == 0) {
                    int king = board.kingSquares[1];
                    if (king == 31) {
                        flags |= 128;
                    } else if (king == 39 && (board.occupancy & 2147483648L) == 0L && (board.kindAt[21] != 5 || board.sideAt[21] != 0)
                            && (board.kindAt[37] != 5 || board.sideAt[37] != 0)) {
                        flags |= 128;
                    }
                }
            } else {
                flags |= 16;
            }
        }
    }

    public final int check() {
        if (flags == 0) {
            return 0;
        }
        // white
        boolean pending = (flags & 2) != 0
                || (flags & 4) != 0 && endsCapturing(1, 5)
                || (flags & 8) != 0 && endsCapturing(1, 4);
        if (pending && state.slots[0][1].getFirst() != state.slots[0][1].getSecond()) {
            return -1;
        }
        if ((flags & 256) != 0) {
            Line route = state.slots[1][state.slots[0][5].getHigh()];
            int kind = Symbol.lengthsB[route.getLow()];
            if ((kind == 3 || kind == 2) && (((Spp) route.getSecond().value).hIndex != 5 || route.getHigh() < 0)) {
                Line queen = state.slots[0][1];
                if (queen.getFirst() != queen.getSecond() || queen.getHigh() < 0) {
                    return -1;
                }
                if (Symbol.lengthsB[state.slots[1][queen.getHigh()].getLow()] != 5) {
                    return -1;
                }
            }
        }
        if ((flags & 1) != 0) {
            int result = corner(0, 0, 40, 56, 48, 24, 32);
            if (result != 0) {
                return result;
            }
        }
        // black
        pending = (flags & 32) != 0
                || (flags & 64) != 0 && endsCapturing(0, 5)
                || (flags & 128) != 0 && endsCapturing(0, 4);
        if (pending && state.slots[1][1].getFirst() != state.slots[1][1].getSecond()) {
            return -1;
        }
        if ((flags & 512) != 0) {
            Line route = state.slots[0][state.slots[1][5].getHigh()];
            int kind = Symbol.lengthsB[route.getLow()];
            if ((kind == 3 || kind == 2) && (((Spp) route.getSecond().value).hIndex != 5 || route.getHigh() < 0)) {
                Line queen = state.slots[1][1];
                if (queen.getFirst() != queen.getSecond() || queen.getHigh() < 0
                        || Symbol.lengthsB[state.slots[0][queen.getHigh()].getLow()] != 5) {
                    return -1;
                }
            }
        }
        if ((flags & 16) != 0) {
            return corner(1, 7, 47, 63, 55, 31, 39);
        }
        return 0;
    }

    /** True when one of the opponent's lines 1, 2, 3 or 8 to 15 ends capturing the given piece. */
    private boolean endsCapturing(int opponent, int piece) {
        if (((Spp) state.slots[opponent][2].getSecond().value).hIndex == piece
                || ((Spp) state.slots[opponent][3].getSecond().value).hIndex == piece
                || ((Spp) state.slots[opponent][1].getSecond().value).hIndex == piece) {
            return true;
        }
        for (int slot = 8; slot <= 15; slot++) {
            if (((Spp) state.slots[opponent][slot].getSecond().value).hIndex == piece) {
                return true;
            }
        }
        return false;
    }

    /**
     * The corner case of a side: rank is the side's back rank (0 or 7, also the square a1 or a8),
     * near, mid and far its squares on the f, g and h files, low and high those on the d and e
     * files. The opponent pays for the moves its piece needs.
     */
    private int corner(int side, int rank, int near, int far, int mid, int low, int high) {
        int opponent = 1 - side;
        Line queen = state.slots[side][1];
        if (!((queen.getHigh() != 6 && queen.getHigh() != 7
                && (queen.getHigh() < 8 || Symbol.lengthsB[state.slots[opponent][queen.getHigh()].getLow()] != 5))
                || queen.getFirst() != queen.getSecond())) {
            return 0;
        }
        int target = state.slots[side][4].getHigh();
        if (target != state.slots[side][5].getHigh() || target < 0) {
            return 0;
        }
        Line route = state.slots[opponent][target];
        int kind = Symbol.lengthsB[route.getLow()];
        if (kind != 3 && kind != 2) {
            return 0;
        }
        ch.alnono.commons.lists.Link node;
        for (node = route.getFirst(); node != null && ((Spp) node.value).hIndex != 4; node = node.next()) {
            if (((Spp) node.value).hIndex == 5) {
                return -1;
            }
        }
        if (node == null) {
            return 0;
        }
        Line knight = state.slots[side][6];
        if (knight.getHigh() == target && knight.getFirst() == knight.getSecond()) {
            for (ch.alnono.commons.lists.Link scan = node.next(); scan != null; scan = scan.next()) {
                if (((Spp) scan.value).hIndex == 6) {
                    if (state.counts[side] < 2) {
                        return -1;
                    }
                    frame.current.newChange().set(side, 6, true, 2);
                    return -2;
                }
            }
        }
        PssState mover = ((Spp) node.value).chain;
        if (mover == null || mover.history.count != 1 || node.next() == null) {
            return 0;
        }
        Spp next = (Spp) node.next().value;
        if (next.chain == null || BoardTables.rankOf[next.gIndex] != rank) {
            return 0;
        }
        if (next.gIndex >= near) {
            int cost = next.gIndex != near && next.gIndex != far ? (next.gIndex == mid ? 4 : 0) : 3;
            return charge(opponent, mover, cost);
        }
        if (next.gIndex == low || next.gIndex == high) {
            return charge(opponent, mover, 3);
        }
        if (node.next().next() == null) {
            return 0;
        }
        Spp after = (Spp) node.next().next().value;
        if (next.chain.history.count == 1 && after.iffMax >= 2147483547) {
            if (after.gIndex == mid || after.gIndex == far) {
                int cost = next.gIndex == rank ? 2 : 3;
                if (after.gIndex == mid) {
                    cost++;
                }
                return charge(opponent, next.chain, cost);
            }
            if (after.gIndex == near && after.hIndex == 5) {
                if (state.counts[side] < 2) {
                    return -1;
                }
                // the two steps are taken as one, and the next one is lengthened
                frame.current.nextChangeRecord().setMarkDouble(mover.history, 4);
                frame.current.nextChangeRecord().setMove(next.chain.history, side, 0);
                return -2;
            }
        }
        return 0;
    }

    /** The opponent spends cost moves on the step of the given state, if it has them. */
    private int charge(int payer, PssState step, int cost) {
        if (state.counts[payer] < cost) {
            return -1;
        }
        frame.current.nextChangeRecord().setRemove(step.history, payer, cost);
        return -2;
    }
}
