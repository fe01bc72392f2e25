/*
 * Tries every promotion variant for the colour's current strategy pattern within its seeker's free
 * move and capture budget. collectVariants builds the variant list by recursing over entries 8 to
 * 15, giving each pattern piece one pair from its slot, and variantCache keeps the list per key.
 * For each variant, run rewrites the check-cage paths, applies them together and drains on
 * success, then restores every path. stats.pendingAP stays false for the whole loop.
 */
package ch.alnono.chess.engine.search.promotion;

import ch.alnono.chess.castling.SeekController;
import ch.alnono.search.node.Node;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.cache.pass.SearchNode;
import ch.alnono.cache.pass.MoveSummary;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.PieceTable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PromotionVariant extends BaseEncoder
{
	/**
	 * Maps a VariantKey to its list of PromotionKey; entries are never removed.
	 */
	private final Map variantCache = new HashMap();
	
	private PromotionKey currentKey;
	private int variantIndex;
	private int variantCount;
	
	
	public PromotionVariant(SeekController position, int colour) {
		super(1, position, colour);
	}
	
	
	@Override
	public final void run()
	{
		stats.pendingAP = false;
		assert(copyBoard());
		
		StrategyPattern pattern = position.frames[colour];
		
		int cageMoves = position.seekers[colour].freeMoves;
		int cageCaptures = position.seekers[colour].freeCaptures;

		/*
		 * The variants are cached per pattern and free move/capture budget.
		 */
		VariantKey key = new VariantKey(pattern, cageMoves, cageCaptures);
		List variants = (List) variantCache.get(key);
		
		if (variants == null)
		{
			variants = new ArrayList();
			// Scratch buffer for the recursion; each PromotionKey takes a copy of it.
			int[] ranks = new int[16];
				
			collectVariants(8, pattern, 0, cageMoves, cageCaptures, ranks, variants);
			
			variantCache.put(key, variants);
		}
		
		variantCount = variants.size();
		
		// Per path label, the promoted tail link and its predecessor, used to splice promoted
		// paths back; both stay null when only the tail's sign was flipped.
		Link[] promoted = (Link[]) Array.newInstance(Link.class, 16);
		Link[] blocker = (Link[]) Array.newInstance(Link.class, 16);
		// Original rule indices per label, restored after each variant.
		int[] ranks = new int[16];
		
		List routes = new ArrayList(pattern.checkCages.length);
				
		for (variantIndex = 0; variantIndex < variantCount; variantIndex++)
		{
			currentKey = (PromotionKey) variants.get(variantIndex);
			history.save();
			
			for (int i = 0; i < pattern.checkCages.length; i++)
			{
				int ro = pattern.checkCages[i];
				Node path = pieceList.paths[colour][ro];
				
				// Only paths whose rule index lies outside 34 to 289 are rewritten and applied.
				if (path.ruleIndex < 34 || path.ruleIndex > 289)
				{
					routes.add(path);
					
					int route = currentKey.pieces[ro];
					
					ranks[ro] = path.ruleIndex;
					
					// If the tail already stands on the piece's suffix square, the path is
					// promoted in place by switching the tail sign from 1 to 2; its vMt must be -3
					// or -1.
					if (((PssState) path.chain.tail.value).sequence == PieceTable.pieces[colour][route].suffix)
					{
						if (((PssState) path.chain.tail.value).vMt != -3 && ((PssState) path.chain.tail.value).vMt != -1) {
							throw new IllegalStateException();
						}
						assert(((PssState) path.chain.tail.value).sign == 1);
						
						((PssState) path.chain.tail.value).sign = 2;
						
						path.ruleIndex = route;

						promoted[ro] = null;
						blocker[ro] = null;
						
						path.cost = path.computeCostA();
						path.extraCost = path.computeHeight();
					}
					else
					{
						// Otherwise resetRank yields a new tail, which the evaluator binds to its
						// predecessor; the link pair is kept so the path can be demoted later.
						Link pTail = path.resetRank(route);
						evaluator.prepare(ro, colour, history, pieceList, board.freeMoves, board.parent.freeMoves);
						
						promoted[ro] = pTail;
						blocker[ro] = pTail.getPrev();
						
						evaluator.bind(path, pTail.getPrev(), (PssState) pTail.value, history.costs, -1);
						
						path.cost = path.computeCostA();
						path.extraCost = path.computeHeight();
					}
				}
			}
			
			if (board.applyMoves(history, (Node[]) routes.toArray(new Node[0]), 128))
			{
				// Records which variant is active before draining.
				position.pieceCache.promotionVariants.variants[colour] = variantIndex;

				// The controller checks the sync with the other searchers itself (SeekController.seekNext).
				position.drain();
			}
			
			// The board rolls back before the paths are restored and commits only afterwards;
			// routes is then emptied so the next variant collects afresh.
			board.rollback(history);
			
			/*
			 * Restore the paths to how they were.
			 */
			for (Node path : (List<Node>) routes)
			{
				if (promoted[path.label] != null)
				{
					/*
					 * Demote again promoted paths.
					 */
					path.splice(blocker[path.label].getNext(), promoted[path.label], 0, 0);
				}
				else
				{
					/*
					 * Return the Piece Node to its original state.
					 */
					((PssState) path.chain.tail.value).sign = 1;
				}
				
				path.ruleIndex = ranks[path.label];
				
				// Costs are set back to 0 for every restored path.
				path.cost = 0;
				path.extraCost = 0;
			}
			
			board.commit(history);
			routes.clear();
		}
		
		stats.pendingAP = true;
		assert(isUnchanged());
	}
	
	
	private void collectVariants(int ro, StrategyPattern pattern, int placed, int moves, int captures, int[] ranks, List list)
	{
		int piece;
		
		// An entry is skipped when its code is -1 or 5, or when its piece bit is already in
		// placed. For example, once piece 2 is placed, bit 4 is set and later entries with code 2
		// pass through.
		if ((piece = pattern.codes[ro]) == -1 || piece == 5 || (placed & (1 << piece)) != 0)
		{
			// At entry 15 the recursion ends by storing a copy of ranks.
			if (ro < 15) {
				collectVariants(1+ro, pattern, placed, moves, captures, ranks, list);
			} else {
				list.add(new PromotionKey(colour, ranks));
			}
			
			return;
		}
		
		SearchNode cageNode = position.seekers[colour].slots[piece];
		
		// Each pair spends moves and captures beyond the slot's own counts, and that surplus is
		// taken from the budget passed to deeper entries. A slot with no pairs ends the branch
		// without adding any key.
		Collection pairs = cageNode.collectPairs(pieceList.paths[colour], moves, captures);
		
		/*
		 * Iterate through all retrieved pairs
		 */
		for (Iterator it = pairs.iterator(); it.hasNext();)
		{
			MoveSummary equip = (MoveSummary) it.next();
			
			int costFromMoves = equip.cost-cageNode.pathCount;
			int costFromCaptures = equip.weight-cageNode.pathBudget;
			
			assert(costFromMoves <= moves);
			assert(costFromCaptures <= captures);
			
			/*
			 * Find out which tail assignments needs to be updated.
			 */
			for (int i = 8; i <= 15; i++) {
				
				// Rules of 34 or more overwrite ranks, and the loop after the recursion clears
				// exactly those back to 0 before the next pair.
				int t;
				if ((t = equip.rules[i]) >= 34) {
					ranks[i] = t;
				}
			}
			
			if (ro < 15) {
				collectVariants(1+ro, pattern, placed | (1 << piece), moves-costFromMoves, captures-costFromCaptures, ranks, list);
			} else {
				list.add(new PromotionKey(colour, ranks));
			}
			
			for (int i = 8; i <= 15; i++) {
				int t;
				
				if ((t = equip.rules[i]) >= 34) {
					ranks[i] = 0;
				}
			}
		}
	}
	
	
	@Override
	public String toString() {
		
		// Shows "-" until run has picked a variant.
		if (currentKey == null) {
			return "-";
		} else {
			return currentKey+" ("+(1+variantIndex)+"/"+variantCount+")";
		}
	}
	
	
	@Override
	public final String getName() {
		return "Promotion variant";
	}
	
	
	@Override
	public final String getChoiceType() {
		return currentKey.toString();
	}
	
	
	@Override
	public final String getProgressType() {
		
		// Returns "UNUSED" when there is only one variant.
		if (variantCount == 1) {
			return "UNUSED";
		} else {
			return "(" + (1+variantIndex) + "/" + variantCount + ")";
		}
	}
}
