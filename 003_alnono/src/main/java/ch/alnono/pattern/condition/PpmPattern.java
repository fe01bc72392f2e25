/*
 * Holds up to sixteen template paths, one per slot, plus an optional condition, and tests them
 * against a protection pattern's codes. A static block builds four fixed patterns in PATTERNS, two
 * per side, from root paths. create returns a pattern with no paths and, when text is given, a
 * SimplePpmCondition parsed from that text. matches checks the condition first and then each
 * filled slot from 8 to 15.
 */
package ch.alnono.pattern.condition;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.geometry.Geometry;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.search.cache.SimplePath;

/**
 * Describes which paths a pattern places on the squares, optionally
 * restricted by a condition on the protection pattern.
 */
public final class PpmPattern
{
    /**
     * Indexed by side and then entry; only entries 2 and 4 of each side are filled, and the rest
     * stay null.
     */
    public static final PpmPattern[][] PATTERNS = new PpmPattern[2][5];

    static
    {
        SimplePath t1 = SimplePath.createRoot(0, 0, new AnalysisFrame(0, true));
        SimplePath t2 = SimplePath.createRoot(0, 2, new AnalysisFrame(0, true));
        SimplePath t3 = SimplePath.createRoot(0, 3, new AnalysisFrame(0, true));

        SimplePath t4 = SimplePath.createRoot(1, 0, new AnalysisFrame(1, true));
        SimplePath t5 = SimplePath.createRoot(1, 2, new AnalysisFrame(1, true));
        SimplePath t6 = SimplePath.createRoot(1, 3, new AnalysisFrame(1, true));

        // The root t1 (and t4 for side 1) is the same object in both patterns of its side, so a
        // change to it shows in both.
        PpmPattern pp1w = new PpmPattern(0, null);
        pp1w.addSquare(t1);
        pp1w.addSquare(t3);

        PpmPattern pp2w = new PpmPattern(0, null);
        pp2w.addSquare(t1);
        pp2w.addSquare(t2);

        PATTERNS[0][2] = pp1w;
        PATTERNS[0][4] = pp2w;

        PpmPattern pp1b = new PpmPattern(1, null);
        pp1b.addSquare(t4);
        pp1b.addSquare(t6);

        PpmPattern pp2b = new PpmPattern(1, null);
        pp2b.addSquare(t4);
        pp2b.addSquare(t5);

        PATTERNS[1][2] = pp1b;
        PATTERNS[1][4] = pp2b;
    }

    /**
     * The returned pattern has all sixteen slots empty; addSquare is private, so only the static
     * block fills slots.
     */
    public static PpmPattern create(int side, String conditionText)
    {
        if (conditionText != null)
            return new PpmPattern(side, new SimplePpmCondition(conditionText));
        return new PpmPattern(side, null);
    }

    private PpmPattern(int aSide, PpmCondition aCondition)
    {
        side = aSide;
        condition = aCondition;
        squares = new AbstractPath[16];
    }

    /**
     * Returns true when ChessUtils.count gives a positive result for the slot array.
     */
    public final boolean hasCaptures()
    {
        if (ChessUtils.count(squares) > 0)
            return true;

        return false;
    }

    public final boolean matches(ProtectionPattern protectionPattern)
    {
        if ((condition != null) && (!condition.matches(protectionPattern)))
            return false;

        // Only slots 8 to 15 are compared, so paths stored in slots 0 to 7 never affect the
        // result.
        for (int depth = 8; depth <= 15; depth++)
        {
            AbstractPath path;
            if ((path = squares[depth]) != null)
            {
                int where = protectionPattern.codes[depth];

                // A path tagged -2 or >= 0 needs code -1 in its slot, and a path tagged -1 needs
                // any other code; other tags pass this step.
                if (((path.tag == -2) || (path.tag >= 0)) && (where != -1))
                    return false;

                if ((path.tag == -1) && (where == -1))
                    return false;

                if ((path.depth >= 8) && (path.depth <= 15))
                {
                    // For ranks 34 and up, the rank maps through Symbol.lengthsB to a group that a
                    // non-negative code must share through Geometry.groups. Group 4 also compares
                    // the colour of the rank's piece table square against codes 2 and 3.
                    if (path.rank >= 34)
                    {
                        int abstractMt = Symbol.lengthsB[path.rank];

                        if ((where >= 0) && (Geometry.groups[where] != abstractMt))
                            return false;

                        if (abstractMt == 4)
                        {
                            Symbol symbol = PieceTable.pieces[side][path.rank];
                            if (symbol.suffix != -1)
                            {
                                int color = Squares.colors[symbol.suffix];
                                if (((where == 2) && (color == 1))
                                        || ((where == 3) && (color == 0)))
                                    return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    private PpmPattern addSquare(SimplePath aPath)
    {
        // A later path with the same depth replaces the earlier one.
        squares[aPath.depth] = aPath;
        return this;
    }

    private final PpmCondition condition;

    public final AbstractPath[] squares; // Paths indexed by their depth
    private final int side;
}
