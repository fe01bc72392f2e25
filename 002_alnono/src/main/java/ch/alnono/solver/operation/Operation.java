/*
 * Describes a paired move of two pieces of one side, each to its own target square, and decides
 * whether the pair may be used in a search step. The constructor looks up each piece's pattern
 * once through Patterns.index. canApply then reads the shared SearchState in order and stops at
 * the first failed check: locked pieces, the piece's PatternGroup, the distance tables and the
 * blocked squares. Equality and hashing cover side, pieces, targets and typeMask but not the limit
 * arrays.
 */
package ch.alnono.solver.operation;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.game.start.StartPositions;
import ch.alnono.commons.ops.Engine;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.patterns.Patterns;
import ch.alnono.engine.solver.SearchState;
import ch.alnono.solver.model.pattern.PatternGroup;

public final class Operation {
    private final int side;
    protected final int firstTarget;
    protected final int firstPiece;
    private int[] firstLimits;
    private int firstPattern;
    protected final int secondTarget;
    protected final int secondPiece;
    private int[] secondLimits;
    private int secondPattern;
    protected final int typeMask;

    protected Operation(int side, int firstTarget, int firstPiece, int[] firstLimits, int secondTarget, int secondPiece, int[] secondLimits, int typeMask) {
        this.side = side;
        this.firstTarget = firstTarget;
        this.firstPiece = firstPiece;
        this.firstLimits = firstLimits;
        this.secondTarget = secondTarget;
        this.secondPiece = secondPiece;
        this.secondLimits = secondLimits;
        this.typeMask = typeMask;
        this.firstPattern = Patterns.index[side][firstPiece];
        this.secondPattern = Patterns.index[side][secondPiece];
    }

    protected final boolean isExchange() {
        // Returns false only when both targets lie on the line Geometry.offset07 gives for this
        // side; one target off that line makes it true.
        if (Geometry.offset07[side] == BoardTables.line[firstTarget] && Geometry.offset07[side] == BoardTables.line[secondTarget]) return false;
        return true;
    }

    protected final boolean canApply(SearchState s, int seq) {
        // seq is tested as a bit against typeMask and is also used as an index into the limit
        // arrays, so each limits array needs more than seq elements.
        if ((typeMask & seq) == 0) return false;

        // Piece numbers are bit positions in lockedPieces; either piece being locked rejects the
        // pair.
        if ((s.lockedPieces & (1 << firstPiece)) != 0 || (s.lockedPieces & (1 << secondPiece)) != 0) return false;

        // each piece must already be fixed on its target in its pattern and not be pending a change
        PatternGroup p = s.patterns[firstPattern];
        byte c = p.entries[0].slots[firstPiece];
        // A negative slot gives -1, which matches no target square, so the fixed-on-target test
        // fails.
        int o = c < 0 ? -1 : p.segments[c];
        // Both the piece bit and the piece+16 bit of assigned must be set; piece 0 skips this test
        // but still must have a zero change count.
        if (!(firstPiece == 0 || (firstTarget == o && (p.assigned & (1L << firstPiece)) != 0 && (p.assigned & (1L << (firstPiece + 16))) != 0)))
            return false;
        if (p.changeCounts[firstPiece] > 0) return false;

        PatternGroup p2 = s.patterns[secondPattern];
        c = p2.entries[0].slots[secondPiece];
        o = c < 0 ? -1 : p2.segments[c];
        if (!(secondPiece == 0 || (secondTarget == o && (p2.assigned & (1L << secondPiece)) != 0 && (p2.assigned & (1L << (secondPiece + 16))) != 0)))
            return false;
        if (p2.changeCounts[secondPiece] > 0) return false;

        // Distance normally starts at the piece's start square for s.color, but for seq 2 with
        // pieces 3 or 0, and for seq 4 with pieces 2 or 0, it starts at Encoding.seqStart instead.
        int firstStart = StartPositions.square[s.color][firstPiece];
        int i = firstStart;
        if ((seq == 2 && (firstPiece == 3 || firstPiece == 0)) || (seq == 4 && (firstPiece == 2 || firstPiece == 0)))
            i = Encoding.seqStart[side][firstPiece][seq];
        // A cost equal to the limit passes, e.g. cost 3 against limit 3 is accepted and cost 4 is
        // rejected.
        if (s.distances.tables[Encoding.tableIndex[firstPiece]].costs[i][firstTarget] > firstLimits[seq])
            return false;

        int secondStart = StartPositions.square[s.color][secondPiece];
        i = secondStart;
        if ((seq == 2 && (secondPiece == 3 || secondPiece == 0)) || (seq == 4 && (secondPiece == 2 || secondPiece == 0)))
            i = Encoding.seqStart[side][secondPiece][seq];
        if (s.distances.tables[Encoding.tableIndex[secondPiece]].costs[i][secondTarget] > secondLimits[seq])
            return false;

        // Only a target that is both blocked and equal to the piece's own start square rejects the
        // pair; a seqStart substitution does not change this comparison.
        if (s.blockedSquares != 0) {
            if ((s.blockedSquares & (1L << firstTarget)) != 0 && firstTarget == firstStart)
                return false;
            if ((s.blockedSquares & (1L << secondTarget)) != 0 && secondTarget == secondStart)
                return false;
            return true;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int i = 31 + typeMask;
        i = 31 * i + side;
        i = 31 * i + firstTarget;
        i = 31 * i + firstPiece;
        i = 31 * i + secondTarget;
        i = 31 * i + secondPiece;
        return i;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        final Operation other = (Operation) o;
        if (typeMask != other.typeMask) return false;
        if (side != other.side) return false;
        if (firstTarget != other.firstTarget) return false;
        if (firstPiece != other.firstPiece) return false;
        if (secondTarget != other.secondTarget) return false;
        if (secondPiece != other.secondPiece) return false;
        return true;
    }

    @Override
    public final String toString() {
        return (isExchange() ? "Ex" : "") + "OP(" + Engine.typeNames[typeMask] + "): " + NameTable.labels[side][firstPiece] + "-" + BoardTables.squareName(firstTarget) + ". " + NameTable.labels[side][secondPiece] + "-" + BoardTables.squareName(secondTarget);
    }
}
