/*
 * Builds a table that merges four child tables: the constructor starts every distance at 62, and
 * mergeTables lowers each entry to the smallest child value and pools the children's moves for
 * each square.
 */
package ch.alnono.analysis.cache;

import ch.alnono.analysis.tables.BoardTables;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.pieces.Piece;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class UnionTable extends PieceAttacks
{
    private static int[] childIndices = new int[]
    {
        2, 3, 4, 5
    };
    private final PieceAttacks[] children;


    public UnionTable(Piece piece, PieceAttacks[] children)
    {
        super(piece);
        moves = new SquarePair[64][];
        // pathCost and pathCostAlt both point at the one static BoardTables.squareTable, so a
        // write through either is seen by every holder of that array.
        pathCost = BoardTables.squareTable;
        pathCostAlt = BoardTables.squareTable;

        for (int i=0; i<=63; i++)
        {
            Arrays.fill(distance[i], (byte)62);
        }

        this.children = children;
    }


    // minimum distance and union of moves over the child tables
    public final void mergeTables()
    {
        Set attacks = new HashSet(64);

        for (int i=0; i<=63; i++)
        {
            attacks.clear();

            // Only children 2 to 5 are read, so the array needs at least six entries, and each
            // read child needs a non-null moves row for every square.
            for (int index: childIndices)
            {
                PieceAttacks child = children[index];

                for (int j=0; j<=63; j++)
                {
                    if (child.distance[i][j] < distance[i][j])
                    {
                        distance[i][j] = child.distance[i][j];
                    }
                }

                attacks.addAll(Arrays.asList(child.moves[i]));
            }

            moves[i] = (SquarePair[])attacks.toArray(SquarePair.EMPTY);
        }

        pawnDistance = distance;
    }
}
