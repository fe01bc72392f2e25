package ch.alnono.baseline.collision.segment;

import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.movegen.PathSegment;

/**
 * Records a switchback that collides with a path segment, keyed by side and man-type index.
 */
public final class BaselineSwitchbackCollision {

    public PathSegment segment;
    public int colorIndex;
    public int manTypeIndex;
    public boolean switchbackAtStart;
    public boolean immobile = false;

    /**
     * The end parameter is stored directly as switchbackAtStart.
     */
    public BaselineSwitchbackCollision(int color, PathSegment segment, int manType, boolean end) {
        this.colorIndex = color;
        this.manTypeIndex = manType;
        this.segment = segment;
        this.switchbackAtStart = end;
    }

    /**
     * This form always sets switchbackAtStart false and immobile true; its end and immobile
     * arguments are not read.
     */
    public BaselineSwitchbackCollision(int colorIndex, PathSegment segment, int manType, boolean end, boolean immobile) {
        this.colorIndex = colorIndex;
        this.manTypeIndex = manType;
        this.segment = segment;
        this.switchbackAtStart = false;
        this.immobile = true;
    }

    /**
     * Looks up the piece key through the man-type table, so both indices must be in range for
     * those tables.
     */
    @Override
    public String toString() {
        return "BaselineSwitchbackCollision{" +
            "segment=" + segment +
            ", immobile mt: " + PieceTable.pieces[colorIndex][StartPosition.Index.manTypes[manTypeIndex]].key() +
            '}';
    }
}
