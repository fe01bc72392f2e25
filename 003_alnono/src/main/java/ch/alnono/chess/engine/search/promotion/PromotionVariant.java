package ch.alnono.chess.engine.search.promotion;

import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.engine.slots.ConExNode;
import ch.alnono.search.state.EquivalenceClass;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.PieceTable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Enumerates combinations of promotion ranks for the check cages of the current pattern and tries
 * each one on the board.
 */
public class PromotionVariant extends AbstractPieceSearch
{
	private final Map variantCache = new HashMap();
	
	private PromotionKey currentKey;
	private int variantIndex;
	private int variantCount;
	
	
	public PromotionVariant(PieceScheduler position, int colour) {
		super(1, position, colour);
	}
	
	
	@Override
	public final void generate()
	{
		square.busy = false;
		assert(copyBoard());
		
		ProtectionPattern pattern = position.frames[colour];
		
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
			int[] ranks = new int[16];
				
			// Recursion starts at index 8; only indices 8 to 15 carry promotion ranks.
			collectVariants(8, pattern, 0, cageMoves, cageCaptures, ranks, variants);
			
			variantCache.put(key, variants);
		}
		
		variantCount = variants.size();
		
		Link[] promoted = (Link[]) Array.newInstance(Link.class, 16);
		Link[] blocker = (Link[]) Array.newInstance(Link.class, 16);
		int[] ranks = new int[16];
		
		List routes = new ArrayList(pattern.checkCages.length);
				
		for (variantIndex = 0; variantIndex < variantCount; variantIndex++)
		{
			currentKey = (PromotionKey) variants.get(variantIndex);
			history.save();
			
			for (int i = 0; i < pattern.checkCages.length; i++)
			{
				int ro = pattern.checkCages[i];
				AbstractPath path = pieceList.paths[colour][ro];
				
				// Only paths with ranks outside 34 to 289 are changed and later restored.
				if (path.rank < 34 || path.rank > 289)
				{
					routes.add(path);
					
					int route = currentKey.pieces[ro];
					
					ranks[ro] = path.rank;
					
					// If the path already starts on the target suffix square, its head node is
					// only re-signed instead of being reset.
					if (((PssNode) path.chain.next.value).square == PieceTable.pieces[colour][route].suffix)
					{
						if (((PssNode) path.chain.next.value).state != -3 && ((PssNode) path.chain.next.value).state != -1) {
							// Only head states -3 or -1 are allowed here; any other state is an
							// error.
							throw new IllegalStateException();
						}
						assert(((PssNode) path.chain.next.value).sign == 1);
						
						((PssNode) path.chain.next.value).sign = 2;
						
						path.rank = route;

						promoted[ro] = null;
						blocker[ro] = null;
						
						path.costA = path.computeCostA();
						path.costB = path.computeHeight();
					}
					else
					{
						Link pTail = path.resetRank(route);
						evaluator.prepare(ro, colour, history, pieceList, board.freeMoves, board.parent.freeMoves);
						
						// Keeps the new tail and its predecessor so the splice can demote the path
						// after the attempt.
						promoted[ro] = pTail;
						blocker[ro] = pTail.getPrev();
						
						evaluator.bind(path, pTail.getPrev(), (PssNode) pTail.value, history.costs, -1);
						
						path.costA = path.computeCostA();
						path.costB = path.computeHeight();
					}
				}
			}
			
			if (board.applyMoves(history, (AbstractPath[]) routes.toArray(new AbstractPath[0]), 128))
			{
				position.scoreModel.stats.indices[colour] = variantIndex;

				// Black variants are drained only if the rate model accepts them; white ones
				// always are.
				if (colour == 0 || position.rateModel.accept(position.availability, position.scoreModel, position)) {
					position.drain();
				}
			}
			
			board.rollback(history);
			
			/*
			 * Restore the paths to how they were.
			 */
			for (AbstractPath path : (List<AbstractPath>) routes)
			{
				if (promoted[path.depth] != null)
				{
					/*
					 * Demote again promoted paths.
					 */
					path.splice(blocker[path.depth].getNext(), promoted[path.depth], 0, 0);
				}
				else
				{
					/*
					 * Return the Piece Node to its original state.
					 */
					((PssNode) path.chain.next.value).sign = 1;
				}
				
				path.rank = ranks[path.depth];
				
				// Costs are zeroed instead of recomputed, because the paths go back to their saved
				// ranks.
				path.costA = 0;
				path.costB = 0;
			}
			
			board.restore(history);
			routes.clear();
		}
		
		square.busy = true;
		assert(isUnchanged());
	}
	
	
	/**
	 * Depth-first over indices ro to 15; every full walk adds one key holding a copy of the
	 * current ranks.
	 */
	private void collectVariants(int ro, ProtectionPattern pattern, int placed, int moves, int captures, int[] ranks, List list)
	{
		int piece;
		
		// Empty codes, code 5, or a piece already placed via the bitmask are skipped without
		// branching.
		if ((piece = pattern.codes[ro]) == -1 || piece == 5 || (placed & (1 << piece)) != 0)
		{
			if (ro < 15) {
				collectVariants(1+ro, pattern, placed, moves, captures, ranks, list);
			} else {
				list.add(new PromotionKey(colour, ranks));
			}
			
			return;
		}
		
		ConExNode cageNode = position.seekers[colour].slots[piece];
		
		Collection pairs = cageNode.collectPairs(pieceList.paths[colour], moves, captures);
		
		/*
		 * Iterate through all retrieved pairs
		 */
		for (Iterator it = pairs.iterator(); it.hasNext();)
		{
			EquivalenceClass equip = (EquivalenceClass) it.next();
			
			// Only the moves and captures beyond those already allocated are charged against the
			// remaining budget.
			int costFromMoves = equip.moveCount-cageNode.allocatedMoves;
			int costFromCaptures = equip.captureCount-cageNode.allocatedCaptures;
			
			assert(costFromMoves <= moves);
			assert(costFromCaptures <= captures);
			
			/*
			 * Find out which tail assignments needs to be updated.
			 */
			for (int i = 8; i <= 15; i++) {
				
				int t;
				if ((t = equip.cells[i]) >= 34) {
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
				
				if ((t = equip.cells[i]) >= 34) {
					// Undoes this class's ranks so that sibling branches start from zero.
					ranks[i] = 0;
				}
			}
		}
	}
	
	
	@Override
	public String toString() {
		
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
		
		if (variantCount == 1) {
			// A single variant is reported as UNUSED instead of "(1/1)".
			return "UNUSED";
		} else {
			return "(" + (1+variantIndex) + "/" + variantCount + ")";
		}
	}
}
