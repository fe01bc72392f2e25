package ch.alnono.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ch.alnono.search.graph.HurdlePool;
import ch.alnono.search.graph.SppList;
import ch.alnono.search.graph.SppPool;

/**
 * A segment lies on the layer of its man's side (003 PathSegment.getStartLayer reads SppNode.level):
 * CollisionSolver indexes the board's counts and generators, one a side, with it.
 */
class PathSegmentInfoTest {

	@Test
	void aSegmentLiesOnTheLayerOfItsMansSide() {
		SppPool pool = new SppPool(1, new HurdlePool());
		SppList line = new SppList(8);
		PathSegmentInfo segment = new PathSegmentInfo();
		segment.mode = 1;
		// the black a rook (code 30) goes d8-d5, where it takes man 4
		segment.cursor = pool.newSpp(30, 3 * 8 + 7, -3, 0, line);
		pool.newSpp(30, 3 * 8 + 4, 4, 0, line);
		// The layer is 1, black's, on the rook's first node and again on its capturing node.
		assertEquals(1, segment.getLayer());
		segment.cursor = segment.cursor.next();
		assertEquals(1, segment.getLayer());
	}
}
