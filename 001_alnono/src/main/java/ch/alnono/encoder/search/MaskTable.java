/*
 * Builds, once per side, bit masks over that side's search nodes at indices 8 to 15 from a
 * SearchContext. computeMasks runs its loop only while masks[side] still holds the -1 set by the
 * constructor. Every result array is only OR-ed and never cleared, so the values last until
 * masks[side] is set back to -1.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.Sides;
import ch.alnono.commons.list.ListNode;
import ch.alnono.commons.piece.Piece;
import ch.alnono.commons.board.Ranks;
import ch.alnono.commons.square.Squares;
import ch.alnono.engine.analysis.model.path.PathStep;
import ch.alnono.engine.analysis.solver.SearchContext;

public final class MaskTable {

    /**
     * With these values, `1 << type + lowShift` parses as 1 << (type + 8), so a type of 2 sets bit
     * 10. Flags for pieces of Piece.types 4 land in bits 8–15 and those for Piece.types 2 in bits
     * 16–23, above the plain file bits 0–7.
     */
    public static int lowShift = 8;
    public static int highShift = 16;
    private final SearchContext owner;

    public final int[] masks;
    public final int[][] maskPerValue;
    public final int[] exclusions;
    public boolean[] hasThree;
    public boolean[] hasFive;

    public MaskTable(SearchContext growStack) {
        owner = growStack;
        masks = new int[2];
        masks[0] = -1;
        masks[1] = -1;
        hasThree = new boolean[2];
        hasFive = new boolean[2];
        maskPerValue = new int[2][8];
        exclusions = new int[2];
    }

    public final void computeMasks(int side) {
        if(masks[side] == -1) {
            masks[side] = 0;
            for(int index = 8; index <= 15; index++) {
                SearchNode node = owner.nodes[side][index];
                int pos = node.getPos();
                if(pos != index) {
                    int disc = Piece.origins[side][pos];
                    int type = Squares.file[disc];
                    // Takes the fifth step of the path (the head plus four). If that step's square
                    // is not on the opponent's home rank, the sixth step is used instead.
                    ListNode link = node.getHead().next().next().next().next();
                    int value = ((PathStep)link.value).square;
                    if(Squares.rank[value] != Ranks.home[Sides.opponent[side]]) {
                        link = link.next();
                        value = ((PathStep)link.value).square;
                    }
                    if(type == Squares.file[value]) {
                        masks[side] |= 1 << type;
                        maskPerValue[side][type] |= 1 << index;
                        if(Piece.types[pos] == 4) {
                            // The extra bit is skipped only when the chosen step is followed by at
                            // most one more step and the node's dist is not negative.
                            boolean allMoved = link.next().next() == null && node.getDist() >= 0;
                            if(!allMoved) {
                                masks[side] |= 1 << type + lowShift;
                            }
                        } else if(Piece.types[pos] == 2) {
                            boolean allMoved = link.next().next() == null && node.getDist() >= 0;
                            if(!allMoved) {
                                masks[side] |= 1 << type + highShift;
                            }
                        }
                    } else if(Squares.file[value] == 4 && Piece.types[node.getPos()] <= 3) {
                        exclusions[side] |= 1 << index;
                    }
                    if(Squares.file[value] == 3) hasThree[side] = true;
                    if(Squares.file[value] == 5) hasFive[side] = true;
                }
            }
        }
    }
}
