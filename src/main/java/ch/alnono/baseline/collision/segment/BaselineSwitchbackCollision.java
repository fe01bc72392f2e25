/*
 * Holds a path segment that collides with a switchback of the man identified by colorIndex and
 * manTypeIndex. toString turns that pair into a piece key through StartPosition.START.knightTable
 * and PieceTable.
 */
package ch.alnono.baseline.collision.segment;

import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.pathing.PathSegmentInfo;

public final class BaselineSwitchbackCollision {

    public PathSegmentInfo segment;
    public int colorIndex;
    public int manTypeIndex;
    public boolean switchbackAtStart;
    /**
     * Set to true only by the five-argument constructor.
     */
    public boolean immobile = false;

    /**
     * The end argument is stored as switchbackAtStart, and immobile stays false.
     */
    public BaselineSwitchbackCollision(int color, PathSegmentInfo segment, int manType, boolean end) {
        this.colorIndex = color;
        this.manTypeIndex = manType;
        this.segment = segment;
        this.switchbackAtStart = end;
    }

    public BaselineSwitchbackCollision(int colorIndex, PathSegmentInfo segment, int manType, boolean end, boolean immobile) {
        this.colorIndex = colorIndex;
        this.manTypeIndex = manType;
        this.segment = segment;
        this.switchbackAtStart = false;
        this.immobile = true;
    }

    /**
     * Looks up the key of the man that starts on square manTypeIndex, so it must be a start square
     * of a man.
     */
    @Override
    public String toString() {
        return "BaselineSwitchbackCollision{" +
            "segment=" + segment +
            ", immobile mt: " + PieceTable.pieces[colorIndex][StartPosition.START.knightTable[manTypeIndex]].key() +
            '}';
    }
}
