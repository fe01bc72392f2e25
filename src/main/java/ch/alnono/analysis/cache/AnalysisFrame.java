/*
 * Holds one side's analysis state: eight piece analyzers, a 394-slot node table and an 8×8 grid of
 * distance maps. With template true, analyzers 0–6 are Matrix tables built from that color's
 * pieces, and analyzer 7 combines them. applyMoves, allMatch and fillAll each loop over analyzers
 * 1 to 6. buildNodesMasked reads the entries that buildNodes made, and resetLinks refreshes the
 * composite entries that buildNodesMasked made.
 */
package ch.alnono.analysis.cache;

import ch.alnono.chess.pattern.BoardPattern;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.chess.movegen.entries.FixedEntry;
import ch.alnono.chess.movegen.entries.LinkedEntry;
import ch.alnono.pawns.tables.maps.DistanceMap;
import ch.alnono.chess.movegen.entries.MultiEntry;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.pawns.combined.CombinedForbiddenSet;
import ch.alnono.pawns.combined.Matrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AnalysisFrame implements Serializable
{
    public final int color;
    public final PieceAttacks[] analyzers;
    /** Other name of analyzers, as the 003 chess/feature/MoveGenerator reads it. */
    public final PieceAttacks[] attacksByType;
    public final Entry[] nodes;
    public final DistanceMap[][] squareGrid;


    public AnalysisFrame(int color, boolean template)
    {
        this.color = color;

        // The array's runtime type is Matrix[], so every element stored in it, index 7 included,
        // must be a Matrix; the cast below depends on that too.
        analyzers = new Matrix[8];
        attacksByType = analyzers;

        // With template false every analyzer slot stays null until assigned, and the methods below
        // read their slots without null checks.
        if (template)
        {
            for (int i=0; i<=6; i++)
            {
                analyzers[i] = new Matrix(PieceTables.pieces[color][i]);
            }

            Piece union = PieceTables.pieces[color][7];
            analyzers[7] = new CombinedForbiddenSet(union, (Matrix[]) analyzers);
        }

        squareGrid = new DistanceMap[8][8];
        nodes = new Entry[394];
    }


    public final void applyMoves(int[][] blackMoved, BoardPattern white, BoardPattern black)
    {
        PieceAttacks analyzer;

        for (int i=0; i<=6; i++)
        {
            if (i != 0)
            {
                analyzer = analyzers[i];
                analyzer.filterMoves(blackMoved, white, black);
            }
        }
    }


    public final boolean allMatch(int[] hints)
    {
        boolean invalid = true;
        PieceAttacks analyzer;

        for (int i=0; i<=6; i++)
        {
            if (i != 0)
            {
                analyzer = analyzers[i];
                // &= does not short-circuit, so prune runs on all six analyzers, and the result is
                // true only when every call returns true.
                invalid &= analyzer.prune(hints);
            }
        }

        return invalid;
    }


    public final void fillAll(boolean fixed, int free, List attackers, long[] attacks, int attackCountPins)
    {
        PieceAttacks analyzer;

        for (int i=0; i<=6; i++)
        {
            if (i != 0)
            {
                analyzer = analyzers[i];
                // With attacks null every analyzer gets mask 0; otherwise analyzer i takes
                // attacks[i], so the array needs at least seven entries.
                long mask = (attacks != null) ? attacks[i] : 0;
                analyzer.addAttacks(attackers, fixed, free, mask, attackCountPins);
            }
        }

        ((CombinedForbiddenSet) analyzers[7]).copy();
    }


    public final void linkSquares()
    {
        PieceAttacks analyzer = analyzers[6];

        // Rows 2–5 and row 7 are recomputed against analyzer 6; rows 0, 1 and 6 are left as they
        // are.
        for (int i=2; i<=5; i++)
        {
            for (int j=0; j<=7; j++)
            {
                squareGrid[i][j].recompute(analyzer);
            }
        }

        for (int i=0; i<=7; i++)
        {
            squareGrid[7][i].recompute(analyzer);
        }
    }


    public final void buildNodes(int maxDiff)
    {
        PieceAttacks kinglyPieces = analyzers[6];

        for (int i=0; i<=289; i++)
        {
            // This test comes first, so a symbol above maxDiff gets a FixedEntry even when it is
            // one of the skipped symbols.
            if (Symbol.diffs[i] > maxDiff)
            {
                nodes[i] = new FixedEntry(NameTable.encodings[color][i]);
            }
            else if (i == 26 || i == 29 || i == 28 || i == 27 ||
                i == 32 || i == 33)
            {
                // these symbols get no node
            }
            else
            {
                int index = Symbol.lengthsA[i];

                // From symbol 34 on, each entry uses analyzer 6; below that, lengthsA picks the
                // analyzer, so a lengthsA value of 3 selects analyzers[3].
                if (i >= 34)
                {
                    nodes[i] = new Entry(NameTable.encodings[color][i], kinglyPieces, this);
                }
                else
                {
                    nodes[i] = new Entry(NameTable.encodings[color][i], analyzers[index], this);
                }
            }
        }
    }


    public final void buildNodesMasked(int bitmask, int maxDiff)
    {
        Entry[] nodeArray;
        Entry node;

        for (int i=330; i<=393;i++)
        {
            if (Symbol.diffs[i] > maxDiff)
            {
                node = new FixedEntry(NameTable.encodings[color][i]);
                nodes[i] = node;
            }
            else
            {
                int dimensions = Symbol.levels[i];

                // Example: levels[i] = 2 with bitmask 4 sets bit 2, which gives an empty
                // MultiEntry; with bitmask 3 that bit is clear and the children are gathered.
                if ((bitmask & (1<<dimensions)) != 0)
                {
                    nodeArray = new Entry[0];
                    nodes[i] = new MultiEntry(NameTable.encodings[color][i], nodeArray);
                }
                else
                {
                    int[] graph = Symbol.partLists[color][i];

                    List subNodes = new ArrayList();

                    for (int j=0; j<graph.length; j++)
                    {
                        int key = graph[j];
                        assert (dimensions == Symbol.levels[key]);
                        // Each child is whatever nodes[key] holds at this moment, so entries from
                        // buildNodes or from a lower index of this loop are picked up, and an
                        // unfilled slot adds null.
                        subNodes.add(this.nodes[key]);
                    }

                    node = new MultiEntry(NameTable.encodings[color][i], (Entry[])subNodes.toArray(new Entry[0]));
                    nodes[i] = node;
                }
            }
        }

        // The subset6 symbols are then replaced by LinkedEntry objects that receive the whole
        // nodes array, overwriting any entry the loop above made for them.
        for (int i: Symbol.subset6)
        {
            int[] graph = Symbol.partLists[color][i];
            node = new LinkedEntry(NameTable.encodings[color][i], graph, nodes);
            nodes[i] = node;
        }
    }


    public final void resetLinks()
    {
        Entry node;

        // FixedEntry and null slots fail the instanceof test and are skipped; all composites in
        // 330–393 are refreshed before those in subset6.
        for (int i=330; i<=393; i++)
        {
            node = nodes[i];

            if (node instanceof MultiEntry)
            {
                ((MultiEntry)node).updateDistances();
            }
        }

        for (int i: Symbol.subset6)
        {
            node = nodes[i];

            if (node instanceof LinkedEntry)
            {
                ((LinkedEntry)node).updateDistances();
            }
        }
    }
}
