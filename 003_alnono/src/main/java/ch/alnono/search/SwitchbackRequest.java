/*
 * Mutable holder for one switchback query; set overwrites all four public fields at once.
 */
package ch.alnono.search;

import ch.alnono.commons.moves.PieceTable;

public final class SwitchbackRequest
{

    public int row;

    public int column;

    public boolean atStart;

    public int length;

    public final void set(int row, int column, boolean atStart, int length)
    {
        this.row = row;
        this.column = column;
        this.atStart = atStart;
        this.length = length;
    }


    @Override
    public final String toString()
    {
        // Column -3 marks an unset request; any other row and column must index PieceTable.pieces.
        if (column == -3)
        {
            return "SwitchbackRequest{ unset }";
        }
        return "SwitchbackRequest{"+PieceTable.pieces[row][column].plain()+ ", atStart=" + atStart +
                ", length=" + length +
                '}';
    }
}
