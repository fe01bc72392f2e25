/*
 * Builds per-side Assignment entries for pieces whose cell hint is 0 or more, using the head and
 * tail states of each piece's cell path, and serves those entries on lookup. collectLegal must run
 * first to fill legalSquares with those piece indexes. computeSwitchbacks then stores an
 * Assignment in moves for each qualifying piece and sets the piece's bit in counts. getEntry
 * returns a stored entry only while the position still meets its conditions.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;

public final class SwitchbackGenerator {
    private final Position state;
    public final int[][] legalSquares;
    /**
     * computeSwitchbacks only overwrites the entries it builds; it never sets one back to null.
     */
    private final Assignment[][] moves = new Assignment[2][16];
    /**
     * Bit mask per side of the piece indexes given an entry by the last computeSwitchbacks, e.g.
     * pieces 3 and 9 give 0x208.
     */
    public final int[] counts;
    /** Other names (TrellisSearch): bitTable = legalSquares, blockedMasks = counts, get = getEntry. */
    public final int[][] bitTable;
    public final int[] blockedMasks;

    public SwitchbackGenerator(Position state) {
        this.state = state;
        this.legalSquares = new int[2][];
        // Each side's array holds one slot per captured piece (16 less the pieces on the board), so
        // collectLegal fills it exactly.
        this.legalSquares[0] = new int[16 - state.context.context.board.sideCounts[0]];
        this.legalSquares[1] = new int[16 - state.context.context.board.sideCounts[1]];
        this.counts = new int[2];
        this.bitTable = this.legalSquares;
        this.blockedMasks = this.counts;
    }

    /**
     * Lists, per side, the piece indexes whose cell names a capturer (hint 0 or more), i.e. the
     * captured pieces (as 003 search/InterceptorTable.collectIndices reads getDepth, the tag).
     */
    public final void collectLegal() {
        for (int side = 0; side <= 1; side++) {
            int count = 0;

            for (int piece = 0; piece <= 15; piece++) {
                Cell cell = this.state.state.board.getCell(side, piece);
                if (cell.getHint() >= 0) {
                    this.legalSquares[side][count++] = piece;
                }
            }
        }

    }

    public final void computeSwitchbacks() {
        for (int side = 0; side <= 1; side++) {
            this.counts[side] = 0;
            int opponent = Indexes.opposite[side];
            int[] pieces = this.legalSquares[side];

            for (int index = 0; index < pieces.length; index++) {
                int piece = pieces[index];
                Cell cell = this.state.state.board.getCell(side, piece);
                int square = cell.getHint();
                // Skips a piece whose hint is 8 or more when the opponent's cell at that index
                // names the same index as its partner.
                if (square >= 8 && this.state.state.board.getCell(opponent, square).getPartner() == square) {
                    continue;
                }

                if (piece < 8) {
                    // Pieces below 8 qualify only with a two-node path and while the side's count
                    // in the position is zero; their entry uses fixed code 132 and the piece's own
                    // code.
                    if (cell.getHead().next() == cell.getTail() && this.state.counts[side] == 0) {
                        int from = ((PssState) cell.getHead().value).sequence;
                        int to = ((PssState) cell.getTail().value).sequence;
                        this.moves[side][piece] = new Assignment(side, piece, from, to, 132, 0L, Encoding.pieceCodes[piece]);
                        this.counts[side] |= 1 << piece;
                    }
                } else if (cell.getPartner() == piece) {
                    int from = ((PssState) cell.getHead().value).sequence;
                    int to = ((PssState) cell.getTail().value).sequence;
                    if (cell.getFlagBits() != 0 && (LineMasks.diagonalMasks[from] & 1L << to) == 0L) {
                        continue;
                    }

                    // neighbouring files give kind 1, anything else kind 4
                    int kind = Math.abs(BoardTables.fileOf[from] - BoardTables.fileOf[to]) == 1 ? 1 : 4;
                    // The code is 128 or'd with the kind, so 129 for neighbouring files and 132
                    // otherwise.
                    this.moves[side][piece] = new Assignment(side, piece, from, to, 128 | kind, 0L, 6);
                    this.counts[side] |= 1 << piece;
                }
            }
        }

    }

    public final Assignment get(int side, int piece) {
        return getEntry(side, piece);
    }

    /**
     * An entry is returned when its index is 8 or more and that slot line's low code still equals
     * the index. It is also returned when the side's count is zero and the head state's history
     * flags share no bit with 39. Otherwise the result is null.
     */
    public final Assignment getEntry(int side, int piece) {
        Assignment entry = this.moves[side][piece];
        if (entry != null && (piece >= 8 && this.state.slots[side][piece].getLow() == piece || this.state.counts[side] == 0
                && (((PssState) this.state.state.board.getCell(side, piece).getHead().value).history.flags
                & 39) == 0)) {
            return entry;
        } else {
            return null;
        }
    }
}
