/*
 * Move is an immutable value of piece type, from and to squares, capture, en passant, promotion
 * and check count, with field-wise equality and a short notation string. Beside it sit static
 * helpers over a Position. isChainableCell and isChainableLine check that a last link's entry
 * leads, hop by hop through entries of the mirrored color, to an end marked by a negative offset
 * or high index; each hop must match the one before it, and the walk gives up after eleven hops.
 * The find methods walk Link lists for a Spp or PssState and throw IllegalStateException when none
 * fits, and several public names only delegate to them.
 */
package ch.alnono.trellis;

import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.moves.Movements;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.Indexes;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.graph.Spp;

/**
 * A move describes in an abstracted way what changes to the board occur during
 * the move.
 */

public class Move {
    private final int pieceType;
    private final int fromSquare;
    private final int toSquare;
    private final boolean enPassant;
    private final int checks;
    private final boolean capture;
    private final int promotion;

    /**
     * Returns false unless link is the last in its list and true at once when the cell has no
     * linked index; otherwise the linked cell must match, and the chain is followed from it.
     */
    public static boolean isChainableCell(final Link link, final Cell oCell, final Position position) {
        if (link.next() != null) {
            return false;
        } else {
            final int color = oCell.color();
            final int target = oCell.index();
            final int linkedIndex = oCell.offset();
            if (linkedIndex < 0) {
                return true;
            } else {
                // The linked cell is looked up under the mirrored color, and chainsFromCell
                // mirrors again on each hop.
                final int activeColor = Indexes.mirror(color);
                final Cell linked = position.state.condition.cellAt(activeColor, linkedIndex);
                // The linked cell's final state must take this cell's man (its slot).
                if (((PssState) linked.tail().value).vMt != target) {
                    return false;
                } else {
                    return chainsFromCell(linked, position, 0);
                }
            }
        }
    }

    /**
     * Works like isChainableCell but over Lines: a negative high index ends the chain, otherwise
     * the linked line in position.slots under the mirrored level must match.
     */
    public static boolean isChainableLine(final Link link, final Line oAddress, final Position position) {
        if (link.next() != null) {
            return false;
        } else {
            final Spp spp = (Spp) link.value;
            if (oAddress.getHigh() < 0) {
                return true;
            } else {
                final int activeColor = Indexes.mirror(spp.level);
                final Line linked = position.slots[activeColor][oAddress.getHigh()];
                // The match rule is that the linked line's second Spp must have an hIndex equal to
                // this link's fIndex.
                if (((Spp) linked.getSecond().value).hIndex != ((Spp) link.value).fIndex) {
                    return false;
                } else {
                    return chainsFromLine(linked, position, 0);
                }
            }
        }
    }

    /**
     * With counter starting at 0, the loop runs at most eleven hops; hitting the bound, for
     * example on a cycle, yields false instead of looping forever.
     */
    private static boolean chainsFromCell(Cell oAddress, Position position, int counter) {
        while (counter <= 10) {
            final int color = oAddress.color();
            final int target = oAddress.index();
            final int linkedIndex;
            // A color with a count of 2 or more rejects any cell whose index is below 8 or whose
            // square differs from its index. Example: with count 2, index 5 fails at once, while
            // index 9 on square 9 passes this test.
            if (position.counts[color] >= 2 && (target < 8 || oAddress.square() != target)) {
                return false;
            } else if ((linkedIndex = oAddress.offset()) < 0) {
                return true;
            } else {
                final int opponent = Indexes.mirror(color);
                final Cell linked = position.state.condition.cellAt(opponent, linkedIndex);
                if (((PssState) linked.tail().value).vMt != target) {
                    return false;
                }

                oAddress = linked;
                ++counter;
            }
        }

        return false;
    }

    private static boolean chainsFromLine(Line oAddress, Position position, int counter) {
        while (counter <= 10) {
            // Level and fIndex come from the line's first Spp, and the low square takes the place
            // the cell's square has in chainsFromCell.
            final int level = ((Spp) oAddress.getFirst().value).level;
            final int promotionSq = ((Spp) oAddress.getFirst().value).fIndex;
            final int linkedIndex;
            if (position.counts[level] >= 2 && (promotionSq < 8 || oAddress.getLow() != promotionSq)) {
                return false;
            } else if ((linkedIndex = oAddress.getHigh()) < 0) {
                return true;
            } else {
                final int opponent = Indexes.mirror(level);
                final Line linked = position.slots[opponent][linkedIndex];
                // Each hop needs the next line's second Spp to have an hIndex equal to the current
                // fIndex.
                if (((Spp) linked.getSecond().value).hIndex != promotionSq) {
                    return false;
                }

                oAddress = linked;
                ++counter;
            }
        }

        return false;
    }

    /**
     * Compares chain by identity, not equals. The do-while reads the first link before any null
     * check, so the slot's list must not be empty.
     */
    public static Spp findSpp(final int level, final int fIndex, final PssState pss, final Position position) {
        Link link = position.slots[level][fIndex].getFirst();
        do {
            if (((Spp) link.value).chain == pss) {
                return (Spp) link.value;
            }
        } while ((link = link.next()) != null);
        throw new IllegalStateException("Could not find spp: " + pss + ". strategy: " + position.state.condition);
    }

    /**
     * Walks backward from the second link. Once spp has been passed, it returns the chain of the
     * first earlier link whose chain is set. The found test runs before the identity test, so
     * spp's own chain is never returned. Example: links reached in the order C, B, A, with spp at
     * C and B's chain null, return A's chain.
     */
    public static PssState findNextPss(final Line address, final Spp spp, final Graph strategy) {
        boolean found = false;

        for (Link link = address.getSecond(); link != null; link = link.previous()) {
            if (found && ((Spp) link.value).chain != null) {
                return ((Spp) link.value).chain;
            }

            if (link.value == spp) {
                found = true;
            }
        }

        throw new IllegalStateException("Did not find spp: " + spp + " in path: " + address + ". strategy: " + strategy);
    }

    /** The names other stages call findNextPss by: the state a request on the line is anchored at. */
    public static PssState createPssState(final Line address, final Spp spp, final Graph strategy) {
        return findNextPss(address, spp, strategy);
    }

    /**
     * Gives the same result and throws the same exception as findNextPss, as startState below
     * does.
     */
    public static PssState createCapturePss(final Line address, final Spp spp, final Graph strategy) {
        return findNextPss(address, spp, strategy);
    }

    public static PssState startState(final Line address, final Spp spp, final Graph strategy) {
        return findNextPss(address, spp, strategy);
    }

    /** The names TrellisSearch2 and MaskPropagator call isChainableCell and isChainableLine by. */
    public static boolean isLast(final Link link, final Cell oCell, final Position position) {
        return isChainableCell(link, oCell, position);
    }

    public static boolean isPassable(final Link link, final Line oAddress, final Position position) {
        return isChainableLine(link, oAddress, position);
    }

    /**
     * Makes the same walk as findNextPss but returns the Spp itself, so for equal arguments its
     * chain is exactly what findNextPss returns.
     */
    public static Spp findNextSpp(final Line address, final Spp spp, final Graph strategy) {
        boolean found = false;

        for (Link link = address.getSecond(); link != null; link = link.previous()) {
            if (found && ((Spp) link.value).chain != null) {
                return (Spp) link.value;
            }

            if (link.value == spp) {
                found = true;
            }
        }

        throw new IllegalStateException("Did not find spp: " + spp + " in path: " + address + ". strategy: " + strategy);
    }

    /**
     * Scans the cell's links forward for the one holding request.anchor by identity and returns
     * the value of the link after it; the anchor must not sit on the last link, whose next is
     * null.
     */
    public static PssState findAddPss(final AdditionalLandmarkSquareRequest request, final Graph strategy) {
        final Cell path = strategy.cellAt(request.color, request.cellIndex);
        for (Link link = path.links(); link != null; link = link.next()) {
            if (request.anchor == link.value) {
                return (PssState) link.next().value;
            }
        }

        throw new IllegalStateException("Did not find add pss for request: " + request + " in path: " + path + ". strategy: " + strategy);
    }

    /**
     * Matching starts only after the anchor link, so the anchor itself is never returned; every
     * later link's value is cast to PssState.
     */
    public static PssState findAddPssAt(final AdditionalLandmarkSquareRequest request, final Graph strategy, final int sequence) {
        final Cell path = strategy.cellAt(request.color, request.cellIndex);
        boolean found = false;

        for (Link link = path.links(); link != null; link = link.next()) {
            if (found && ((PssState) link.value).sequence == sequence) {
                return (PssState) link.value;
            }

            if (request.anchor == link.value) {
                found = true;
            }
        }

        throw new IllegalStateException("Did not find add pss for request: " + request + " in path: " + path + ". strategy: " + strategy);
    }

    /**
     * The argument order is capture, enPassant, promotion, checks, which differs from the field
     * order.
     */
    public Move(final int pieceType, final int fromIndex, final int toIndex, final boolean capture, final boolean enPassant, final int promotion, final int checks) {
        this.pieceType = pieceType;
        this.fromSquare = fromIndex;
        this.toSquare = toIndex;
        this.capture = capture;
        this.enPassant = enPassant;
        this.promotion = promotion;
        this.checks = checks;
    }

    public int getPromotion() {
        return this.promotion;
    }

    public int getChecks() {
        return this.checks;
    }

    public int getPieceType() {
        return this.pieceType;
    }

    public int getFromSquare() {
        return this.fromSquare;
    }

    public int getToSquare() {
        return this.toSquare;
    }

    public boolean isCapture() {
        return this.capture;
    }

    public boolean isEnPassant() {
        return this.enPassant;
    }

    @Override
    public int hashCode() {
        // Uses 1231 and 1237 for true and false, as Boolean.hashCode does, over the same seven
        // fields that equals compares.
        int result = 31 + (this.capture ? 1231 : 1237);
        result = 31 * result + this.checks;
        result = 31 * result + (this.enPassant ? 1231 : 1237);
        result = 31 * result + this.fromSquare;
        result = 31 * result + this.pieceType;
        result = 31 * result + this.promotion;
        result = 31 * result + this.toSquare;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            Move other = (Move) obj;
            if (this.capture != other.capture) {
                return false;
            } else if (this.checks != other.checks) {
                return false;
            } else if (this.enPassant != other.enPassant) {
                return false;
            } else if (this.fromSquare != other.fromSquare) {
                return false;
            } else if (this.pieceType != other.pieceType) {
                return false;
            } else if (this.promotion != other.promotion) {
                return false;
            } else {
                return this.toSquare == other.toSquare;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        boolean castling = false;
        // A piece of type 1 moving exactly 16 squares is printed as castling: from 48 to 32 gives
        // O-O-O, and from 32 to 48 gives O-O. No piece or square names follow, but check marks
        // still do.
        if (this.pieceType == 1) {
            if (this.fromSquare - this.toSquare == 16) {
                castling = true;
                buffer.append("O-O-O");
            } else if (this.toSquare - this.fromSquare == 16) {
                castling = true;
                buffer.append("O-O");
            }
        }

        if (!castling) {
            buffer.append(Movements.table[0][this.pieceType].symbol);
            buffer.append(BoardTables.squareName(this.fromSquare));
            buffer.append(this.capture ? "x" : "-");
            buffer.append(BoardTables.squareName(this.toSquare));
            // En passant takes precedence, so a move marked both en passant and promoting prints
            // only ep.
            if (this.enPassant) {
                buffer.append("ep");
            } else if (this.promotion > 0) {
                buffer.append("=");
                buffer.append(Movements.table[0][this.promotion].symbol);
            }
        }

        // Prints one plus sign for a single check and two for any count above 1.
        if (this.checks > 0) {
            buffer.append("+");
            if (this.checks > 1) {
                buffer.append("+");
            }
        }

        return buffer.toString();
    }

}
