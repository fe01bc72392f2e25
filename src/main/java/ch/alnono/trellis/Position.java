/*
 * Bundles the per-side search state of one strategy and exposes it through the Condition
 * interface. It holds 2 by 16 Line slots, per-side counts, two PieceAnalyzer instances, bitboards,
 * bounds and a SearchState2. Many public fields are aliases that hold the very same array or
 * StrategyState object, so a write through any one name is seen through all the others. Equality
 * and hashing look only at counts and slots, compared element by element.
 */
package ch.alnono.trellis;

import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.graph.BlockingTable;
import ch.alnono.search.graph.SppPool;
import ch.alnono.search.graph.Walker;
import ch.alnono.engine.proof.model.graph.bounds.Bound;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.solver.StrategyState;

import java.util.Arrays;

public final class Position implements Condition {

	/**
	 * Indexed [side][0..15]. The constructor fills every cell with a fresh Line, so no entry
	 * starts out null.
	 */
	public final Line[][] slots;
	public final Bitboard[] bitboards;

	/**
	 * One count per side; MaskChecker returns -1 when the count for its side is below 2.
	 */
	public final int[] counts;

	public final StrategyState context;
	/** The same object as context (pathing reads it so). */
	public final StrategyState pieces;
	public final PieceAnalyzer[] generators;

	public final Bound stats;
	public final BlockingTable limits;
	
	/**
	 * This field is not final and may be replaced. getInput reads state.root, which stays null
	 * until setRoot is called on the current state.
	 */
	public SearchState2 state;

	public SppPool[] moves;
	public ArcSet lastMove;
	
	public boolean flag;

	/** Other names of slots (ThreatScanner, checkprotection/MoveSearch, BoardLinkChecker), counts, generators and context. */
	public final Line[][] lines;
	public final int[] spareMoves;
	public final PieceAnalyzer[] planners;
	public final PieceAnalyzer[] attackers;
	public final StrategyState position;
	/** The names of slots and context in 003 baseline/collision/search's stages (SwapPlanner ...). */
	public final Line[][] squares;
	public final StrategyState config;
	/** context under the name encoder/search/ChannelRouter reads it by. */
	public final StrategyState status;
	
	public Position(StrategyState context, PieceCache cache, PieceCache cache2) {
		this.context = context;
		this.pieces = context;
		this.state = new SearchState2();
		this.slots = new Line[2][16];
		counts = new int[2];
		for (int i = 0; i <= 1; i++)
			for (int k = 0; k <= 15; k++)
				slots[i][k] = new Line();
		generators = new PieceAnalyzer[2];
		// Each side's analyzer gets its own cache (cache for side 0, cache2 for side 1), but both
		// share context.context.
		this.generators[0] = new PieceAnalyzer(context.handlers[0], cache, context.context);
		this.generators[1] = new PieceAnalyzer(context.handlers[1], cache2, context.context);
		// Both the bound and the blocking table start with Integer.MAX_VALUE for both arguments.
		this.stats = new Bound(Integer.MAX_VALUE, Integer.MAX_VALUE);
		this.limits = new BlockingTable(Integer.MAX_VALUE, Integer.MAX_VALUE);

		// These assignments share references rather than copying. For example, lines, squares and
		// slots are one array, and spareMoves is counts itself.
		this.lines = slots;
		this.spareMoves = counts;
		this.planners = generators;
		this.attackers = generators;
		this.position = context;
		this.squares = slots;
		this.config = context;
		this.status = context;
		this.bitboards = new Bitboard[2];
		bitboards[0] = new Bitboard(0L);
		bitboards[1] = new Bitboard(0L);
	}
	
	@Override
	public Bound getRoot() {
		return stats;
	}

	@Override
	public BlockingTable getTarget() {
		return limits;
	}

	@Override
	public Graph getInput() {
		return state.root;
	}

	@Override
	public PieceAnalyzer[] getNodes() {
		return generators;
	}

	@Override
	public Score getMetadata() {
		return context.context;
	}
	
	@Override
	public Walker getCell(int index, int i) {
		return slots[index][i];
	}

	@Override
	public Walker[][] getCells() {
		return slots;
	}

	@Override
	public int getCount(int index) {
		return counts[index];
	}

	@Override
	public int[] getIndexes() {
		return counts;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Covers only counts and the deep contents of slots, matching what equals compares; each
		// Line contributes through its own hashCode.
		result = prime * result + Arrays.hashCode(counts);
		result = prime * result + Arrays.deepHashCode(slots);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Position other = (Position) obj;
		if (!Arrays.equals(counts, other.counts))
			return false;
		if (!Arrays.deepEquals(slots, other.slots))
			return false;
		return true;
	}
	
	
}
