package ch.alnono.cache.position;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.cache.impl.BitBoard;
import ch.alnono.cache.impl.PositionCache;
import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.scoring.Score;
import ch.alnono.engine.proof.model.graph.bounds.Bound;
import ch.alnono.nep.paths.Trellis;
import ch.alnono.path.PathStack;
import ch.alnono.search.graph.BlockingTable;
import ch.alnono.search.graph.HurdlePool;
import ch.alnono.search.graph.SppList;
import ch.alnono.search.graph.SppPool;
import ch.alnono.search.graph.Walker;

/**
 * The board of a SlaveSearch pair: when a move reaches the strategy's target, and when it reaches
 * a board of the last strategy found.
 */
class SearchNodeTest {

	private static int sq(String name) {
		// Same numbering as the engine: file * 8 + rank - 1, so a1 is 0, a8 7, b1 8, h8 63.
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	/** A cache that takes every position. */
	private static final PositionCache ALL = new PositionCache() {
		public void store(long signature, Condition slave) {
		}

		public boolean probe(int gameTag, BitBoard simple) {
			return true;
		}

		public long size() {
			return 0;
		}

		public long capacity() {
			return 0;
		}

		public long evictions() {
			return 0;
		}
	};

	/** A man of code that ends on square, not captured. */
	private static Walker man(int code, int square) {
		// The walker's first and second links are the same single end point. getLow returns the
		// code.
		Link last = new SppPool(0, new HurdlePool()).newSpp(code, square, -3, 0, new SppList(1));
		return new Walker() {
			public void setRange(int low, int high, boolean active) {
			}

			public boolean isActive() {
				return false;
			}

			public int getDepth() {
				return 0;
			}

			public void setDepth(int depth) {
			}

			public int getLow() {
				return code;
			}

			public int getHigh() {
				return -1;
			}

			public Link getFirst() {
				return last;
			}

			public Link getSecond() {
				return last;
			}

			public SppList getSpp() {
				return null;
			}

			public void appendTo(StringBuilder result) {
			}
		};
	}

	/**
	 * A strategy of a problem of halves half-moves with the given free moves: every man ends on
	 * its start square but those of moved, {side, slot, square} each.
	 */
	private static Condition strategy(int halves, int whiteFree, int blackFree, int[]... moved) {
		// 16 slots a side. Each man first stands on Encoding.squares for its slot; the moved ones
		// then replace theirs, using the slot as the code.
		Walker[][] cells = new Walker[2][16];
		for (int side = 0; side <= 1; side++) {
			for (int slot = 0; slot <= 15; slot++) {
				cells[side][slot] = man(slot, Encoding.squares[side][slot]);
			}
		}
		for (int[] m : moved) {
			cells[m[0]][m[1]] = man(m[1], m[2]);
		}
		Score problem = new Score("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", halves);
		int[] free = {whiteFree, blackFree};
		return new Condition() {
			public Score getMetadata() {
				return problem;
			}

			public BlockingTable getTarget() {
				return null;
			}

			public Graph getInput() {
				return null;
			}

			public int getCount(int ix) {
				return free[ix];
			}

			public int[] getIndexes() {
				return free;
			}

			public Walker getCell(int side, int idx) {
				return cells[side][idx];
			}

			public Walker[][] getCells() {
				return cells;
			}

			public PieceAnalyzer[] getNodes() {
				return null;
			}

			public Bound getRoot() {
				return null;
			}
		};
	}

	/** Plays the moves {slot, from, to}, white first, each answered 1; pawns (slots 8 to 15) by moveTyped. */
	private static void play(SearchNode node, int[][] moves) {
		for (int i = 0; i < moves.length; i++) {
			int[] m = moves[i];
			// i % 2 alternates the side, white first. Every move here must answer 1, meaning the
			// target is not reached and the board is not a recorded one.
			assertEquals(1, m[0] < 8 ? node.move(i % 2, m[0], m[1], m[2]) : node.moveTyped(i % 2, m[0], m[1], m[2]));
		}
	}

	@Test
	void reachesTheTargetOnlyAtTheLastHalfMove() {
		// 1.Nf3 Nf6 reaches the target of a problem of two half-moves, not of one of four
		SearchNode node = new SearchNode(ALL);
		node.init(strategy(2, 0, 0, new int[] {0, 7, sq("f3")}, new int[] {1, 7, sq("f6")}), null);
		assertEquals(1, node.move(0, 7, sq("g1"), sq("f3")));
		// 4 means the target is reached, and this happens only on the last of the problem's
		// half-moves.
		assertEquals(4, node.move(1, 7, sq("g8"), sq("f6")));
		node = new SearchNode(ALL);
		node.init(strategy(4, 1, 1, new int[] {0, 7, sq("f3")}, new int[] {1, 7, sq("f6")}), null);
		assertEquals(1, node.move(0, 7, sq("g1"), sq("f3")));
		// The same board with two half-moves still to come is not yet the target.
		assertEquals(1, node.move(1, 7, sq("g8"), sq("f6")));
	}

	@Test
	void theTargetIsTheMenOfTheStrategyOnTheirSquares() {
		// 1.e4 e5 2.d4 d5 3.Nc3 Nc6 4.Nf3 Nf6
		int[][] men = {{0, 12, sq("e4")}, {0, 11, sq("d4")}, {0, 6, sq("c3")}, {0, 7, sq("f3")}, {1, 12, sq("e5")},
				{1, 11, sq("d5")}, {1, 6, sq("c6")}, {1, 7, sq("f6")}};
		SearchNode node = new SearchNode(ALL);
		node.init(strategy(8, 0, 0, men), null);
		int[][] direct = {{12, sq("e2"), sq("e4")}, {12, sq("e7"), sq("e5")}, {11, sq("d2"), sq("d4")},
				{11, sq("d7"), sq("d5")}, {6, sq("b1"), sq("c3")}, {6, sq("b8"), sq("c6")}, {7, sq("g1"), sq("f3")}};
		play(node, direct);
		// The eighth half-move puts the last man on its square, so the target is reached.
		assertEquals(4, node.move(1, 7, sq("g8"), sq("f6")));
		// 1.e4 e5 2.d4 d5 3.Nd2 Nd7 4.Nf3 Nf6 5.Ne2 Ne7 6.Nc3 Nc6, with two free moves a side
		node = new SearchNode(ALL);
		node.init(strategy(12, 2, 2, men), null);
		int[][] game = {{12, sq("e2"), sq("e4")}, {12, sq("e7"), sq("e5")}, {11, sq("d2"), sq("d4")},
				{11, sq("d7"), sq("d5")}, {6, sq("b1"), sq("d2")}, {6, sq("b8"), sq("d7")}, {6, sq("d2"), sq("f3")},
				{6, sq("d7"), sq("f6")}, {7, sq("g1"), sq("e2")}, {7, sq("g8"), sq("e7")}, {7, sq("e2"), sq("c3")}};
		play(node, game);
		// the knights stand on c3, c6, f3 and f6, each on the other's square: not this strategy's target
		assertEquals(1, node.move(1, 7, sq("e7"), sq("c6")));
	}

	@Test
	void takesABoardOfTheLastStrategyAtItsOwnHalfMove() {
		// the last game found: 1.Nc3 Nc6 2.Nb1 Nb8 3.Nf3 Nf6
		Condition knights = strategy(6, 2, 2, new int[] {0, 7, sq("f3")}, new int[] {1, 7, sq("f6")});
		SearchNode node = new SearchNode(ALL);
		node.init(knights, null);
		PathStack found = new PathStack();
		int[][] game = {{6, sq("c3")}, {6, sq("c6")}, {6, sq("b1")}, {6, sq("b8")}, {7, sq("f3")}, {7, sq("f6")}};
		for (int[] m : game) {
			found.push(m[0], m[1]);
		}
		// The found game is recorded with the plain slot types for both sides. Boards are then
		// compared half-move by half-move.
		node.record(Trellis.fromSequence(found, new int[][] {Encoding.slotTypes, Encoding.slotTypes}));
		// 1.Nh3 Nh6 2.Ng1 Ng8 is back on its board after four half-moves
		assertEquals(1, node.move(0, 7, sq("g1"), sq("h3")));
		assertEquals(1, node.move(1, 7, sq("g8"), sq("h6")));
		assertEquals(1, node.move(0, 7, sq("h3"), sq("g1")));
		// 3 means the board equals the recorded game's board at the same half-move: here, after
		// four half-moves, both stand at the start position. The first three half-moves give 1
		// because those boards differ.
		assertEquals(3, node.move(1, 7, sq("h6"), sq("g8")));
	}
}
