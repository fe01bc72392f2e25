/*
 * Couples two SlaveSearch strategies that share one set of collaborators: the link arrays, cache
 * wrapper, bit mask, label, classifier, search tables, solution set and sync counter. Each
 * strategy is the other's master. playMove starts both on the same condition, and reset clears the
 * stop flag before finishing the search.
 */
package ch.alnono.cache2;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.util.sync.Holder;
import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.commons.indexed.bits.BitMask;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.ArcMask;
import ch.alnono.cache.impl.AbstractHashCache;
import ch.alnono.cache.position.SearchNode;
import ch.alnono.cache.impl.PositionCache;
import ch.alnono.path.BranchLists;
import ch.alnono.path.PathStack;
import ch.alnono.solver.SolutionReport;

import java.lang.reflect.Array;

public final class StrategyPair {

	private SolutionReport partner;
	private SlaveSearch strategyA;
	private SlaveSearch strategyB;
	private SolutionSet solutionSet;
	private AlnonoParameters parameters;
	private Weight[] weights;
	private PathStack gameRules;
	private SyncCounter syncCounter;
	private BitMask bitMask;
	private SearchTables searchTables;

	private SearchNode cacheFactory;
	private ArcMask cache;

	private SquareLabel squareLabel;
	private Classifier classifier;

	private Link[] linksA;
	private Link[] linksB;
	private boolean enabled;

	public StrategyPair(SolutionReport partner, SolutionSet solutionSet, SearchTables searchTables, AlnonoParameters parameters,
			Weight[] weights, PathStack gameRules, AbstractHashCache cache, SyncCounter syncCounter, boolean hasPartner) {

		this.partner = partner;
		this.solutionSet = solutionSet;
		this.searchTables = searchTables;
		this.parameters = parameters;
		this.weights = weights;
		this.gameRules = gameRules;
		this.syncCounter = syncCounter;
		this.enabled = hasPartner;

		this.cacheFactory = new SearchNode(cache);
		this.cache = new ArcMask();
		this.bitMask = new BitMask(0);

		this.squareLabel = new SquareLabel();
		this.classifier = new Classifier();

		// Both arrays start with 16 null slots and are handed to both strategies.
		linksA = (Link[]) Array.newInstance(Link.class, 16);
		linksB = (Link[]) Array.newInstance(Link.class, 16);

		// All shared fields must be assigned before this point, because createStrategy reads them.
		// The index selects weights[0] or weights[1], so weights needs at least two elements.
		strategyA = createStrategy(partner, 0);
		strategyB = createStrategy(partner, 1);

		strategyA.master = strategyB;
		strategyB.master = strategyA;
	}

	private SlaveSearch createStrategy(SolutionReport partner, int other) {
		return new SlaveSearch(partner, other, linksA, linksB, cacheFactory, cache, bitMask, gameRules, solutionSet,
				squareLabel,classifier, searchTables, parameters, weights[other], syncCounter, enabled);
	}

	/**
	 * Counters are advanced once through strategyA only, then both strategies begin on the same
	 * condition. The holder's value must be a Condition, or the cast throws ClassCastException.
	 */
	public final void playMove(Holder rsp, BranchLists moveTrainList) {
		strategyA.advanceCounters();
		strategyA.beginSearch((Condition) rsp.value, moveTrainList);
		strategyB.beginSearch((Condition) rsp.value, moveTrainList);
	}

	public final void reset() {
		// The shared stop flag is cleared before finishing, so a later search does not start out
		// stopped.
		this.searchTables.stopped = false;
		strategyA.finishSearch();
	}

	public final PathStack getGameRules() {
		return gameRules;
	}

	public final PositionCache getCache() {
		return cacheFactory.getCache();
	}

}
