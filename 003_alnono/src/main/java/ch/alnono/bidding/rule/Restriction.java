/*
 * Describes a pattern for one side: every square in cardIndices must hold that side's kind 6,
 * keyCard must hold the kind derived from suitLevel, and no square in mask may hold the kind
 * derived from strengthLevel. matches tests a Position against these checks after an optional gate
 * check on kingSyms. The constructor also derives bits from consecutive cards whose square colour
 * differs from the side's.
 */
package ch.alnono.bidding.rule;

import ch.alnono.analysis.tables.BoardTables;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.pieces.PieceTables;

import java.util.Arrays;

import org.eclipse.scout.rt.platform.util.Assertions;

public class Restriction {
    private final int suit;
    private final int[] cardIndices;
    public final int keyCard;
    private int keyRank;
    public final int level;
    private int strength;
    private int gate;
    public final boolean needsFcSmaller;
    public final long mask;
    public final int bits;

    public Restriction(int side, int strengthLevel, int[] cards, int suitLevel, boolean needsFcSmall, long occupancy) {
        // Passes -1 as the gate, which turns off the kingSyms check in matches.
        this(side, strengthLevel, cards, suitLevel, -1, needsFcSmall, occupancy);
    }

    public Restriction(int side, int strengthLevel, int[] cards, int suitLevel, int kingSymbol, boolean needsFcSmall, long occupancy) {
        needsFcSmaller = needsFcSmall;
        gate = kingSymbol;
        suit = side;
        strength = strengthLevel;
        cardIndices = cards;
        // Rejects suitLevel above 15 through the Scout assertion, which returns the value so it
        // can be stored.
        level = Assertions.assertLessOrEqual(suitLevel, 15);
        mask = occupancy;
        // The key square is the start square of suitLevel for this side, and keyRank is the kind
        // Symbol.lengthsA gives that level.
        keyCard = StartPosition.START.squareTable[side][suitLevel];
        keyRank = Symbol.lengthsA[suitLevel];
        int holes = 0;
        // prevGreen starts true, so the first card never pairs with a predecessor.
        boolean prevGreen = true;
        int prevIdx = -1;

        for (int cardIndex : cards) {
            boolean pieceGreen = Squares.colorOf[cardIndex] == Layout.sides[side];
            // Two consecutive cards both off the side's colour set bit levelOf[lower square] + 8:
            // cards on squares 10 then 18, both off colour, with levelOf[10] = L set bit L+8.
            if (!prevGreen && !pieceGreen) {
                int min = Math.min(cardIndex, prevIdx);
                int just = Squares.levelOf[min];
                holes |= 1 << (just + 8);
            }
            prevIdx = cardIndex;
            prevGreen = pieceGreen;
        }

        bits = holes;
    }

    public final boolean matches(Position pos, boolean[] kingSyms) {
        // A negative gate skips this check; otherwise the gate symbol must be marked in kingSyms.
        if (gate >= 0 && !kingSyms[gate]) {
            return false;
        } else {
            int kind = Symbol.lengthsA[strength];

            // A mask square fails the match only when it holds this side's piece of the kind
            // Symbol.lengthsA gives for strength.
            for(int i = 0; i <= 63; ++i) {
                //check if blocked squares are set
                if ((mask & 1L << i) != 0L && pos.sideAt[i] == suit && pos.kindAt[i] == kind) {
                    return false;
                }
            }

            for(int c = 0; c < cardIndices.length; ++c) {
                //check if cards occupy the squares in course
                int card = cardIndices[c];
                if (pos.sideAt[card] != suit || pos.kindAt[card] != 6) {
                    return false;
                }
            }

            // The key square is tested only after the mask and card checks have passed.
            return pos.sideAt[keyCard] == suit && pos.kindAt[keyCard] == keyRank;
        }
    }

    @Override
    public final String toString() {
        String[] lines = new String[64];
        Arrays.fill(lines, "-");

        for(int c = 0; c < cardIndices.length; ++c) {
            lines[cardIndices[c]] = String.valueOf(PieceTables.pieces[suit][6].label);
        }

        lines[keyCard] = String.valueOf(PieceTables.pieces[suit][keyRank].label);
        Symbol pp = PieceTable.pieces[suit][strength];
        // The square at pp.text is drawn with the label of pp's family piece.
        lines[pp.text] = String.valueOf(PieceTables.pieces[suit][pp.family.piece].label);
        if (gate >= 0) {
            lines[gate] = "X";
        }

        // Mask squares are blanked last, so they overwrite any card, key or gate mark on the same
        // square.
        for(int i = 0; i <= 63; ++i) {
            if ((mask & 1L << i) != 0L) {
                lines[i] = " ";
            }
        }

        return "\nneedsFCSmallerTT: " +
            needsFcSmaller +
            "\n" +
            BoardTables.formatBoard(lines);
    }
}
