/*
 * Enumerates promotion choices for the node picked by selectPiece, which must be called before
 * run. For a pawn rule index (16 to 23), it first drains the unpromoted variant and then, if the
 * promotion square is reachable, tries each group of Groups.all whose detour fits the free moves.
 * For an already promoted index, it reprices the chain back to its block node with each candidate
 * group's distance matrix. Every attempt is undone by restoring ruleIndex and cost and by a
 * rollback followed by a commit.
 */
package ch.alnono.chess.engine.search.promotion;

import ch.alnono.chess.castling.SeekController;
import ch.alnono.search.node.Node;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.pss.state.PssState;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.groups.GroupTable;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.pieces.Groups;
import ch.alnono.commons.pieces.Piece;

/**
 * Tries the possible promotion pieces for a pawn path.
 */
public class PromotionMove extends BaseEncoder
{
	private Node pawnPair;
	
	/**
	 * Current and total choice, shown by getProgressType.
	 */
	private int pieceIndex;
	private int pieceCount;
	
	
	public PromotionMove(SeekController position, int colour) {
		super(14, position, colour);
	}
	
	
	public final void selectPiece(int depth) {
		pawnPair = (Node) position.layout.nodes[colour][depth];
	}


	@Override
	public final void run()
	{
		assert(copyBoard());
		assert(pawnPair.flagged && ((pawnPair.ruleIndex >= 256+34 && pawnPair.ruleIndex <= 256+137) || (pawnPair.ruleIndex >= 16 && pawnPair.ruleIndex <= 23)));
		
		// Restored after every attempt.
		int savedRank = pawnPair.ruleIndex;
		
		if (pawnPair.ruleIndex >= 16 && pawnPair.ruleIndex <= 23)
		{
			/*
			 * The pawn itself: either it stays a pawn or it walks to its promotion square.
			 */
			assert(pawnPair.hint >= 0);
			
			int headSquare = ((PssState) pawnPair.chain.tail.value).sequence;
			int file = Squares.fileOf[headSquare];
			int promotionSquare = Squares.bySide[colour][file];
			
			PieceAttacks pawnAttacks = getBoardTable();
			int pawnDistance = pawnAttacks.distance[headSquare][promotionSquare];
			// Needs strictly fewer moves than are free and a zero path cost. For example, distance
			// 3 with 4 free moves qualifies, but with 3 it does not.
			boolean canPromote = pawnDistance < board.freeMoves && pawnAttacks.pathCost[headSquare][promotionSquare] == 0;
			
			// One for the unpromoted variant, plus every group if promotion is possible.
			pieceCount = 1 + (canPromote ? Groups.all.length : 0);
			pieceIndex = 0;
			
			/*
			 * First the unpromoted variant.
			 */
			pawnPair.ruleIndex = Symbol.levels[pawnPair.ruleIndex];
			position.drain();
			pawnPair.ruleIndex = savedRank;
			
			if (canPromote)
			{
				for (int group : Groups.all)
				{
					// Counted for skipped groups too, so the progress still reaches pieceCount.
					pieceIndex++;
					
					int cost;
					// The total is the walk to the promotion square plus the group's distance back
					// to the head square. For example, 3 + 2 = 5 is accepted with 5 free moves.
					if ((cost = pawnDistance + board.tables.matrices[group].distance[promotionSquare][headSquare]) <= board.freeMoves)
					{
						pawnPair.ruleIndex = Symbol.matrix16x8x6[pawnPair.label][file][group];

						assert(pawnPair.extraCost == pawnPair.computeHeight());
						
						pawnPair.cost += cost;
						history.save();
						
						// Two links are appended: one to the promotion square carrying the whole
						// cost, then one back to the head square; removeCell below takes them out
						// again.
						Link promotionLink = pawnPair.advance(pawnPair.chain.tail, promotionSquare, -1, cost, 0, 2);
						pawnPair.advance(promotionLink, headSquare, -1, 0, 0, 0);
						
						evaluator.prepare(pawnPair.label, colour, history, pieceList, board.freeMoves, board.parent.freeMoves);

						if (board.applyMove(history, pawnPair, 128, false))
						{
							position.drain();
						}
						
						/*
						 * Reset the Pawn Pair.
						 */
						pawnPair.ruleIndex = savedRank;
						pawnPair.cost -= cost;
						pawnPair.removeCell(promotionLink, cost, 0);
						
						// Rollback then commit returns the history to the state saved before the
						// attempt.
						board.rollback(history);
						board.commit(history);
					}
				}
			}
		}
		else
		{
			int[] group;
			
			// A hint of -1 fixes the single piece through the group table; any other hint tries
			// every group.
			if (pawnPair.hint == -1) {
				int groupIndex = position.groupIndex[colour][pawnPair.label];
				group = new int[] {GroupTable.pieceOf[groupIndex]};
			}
			else
			{
				assert(pawnPair.hint != -3);
				group = Groups.all;
			}
			
			pieceCount = group.length;
			// Matrix 7 supplies the reference distances that the existing cost is based on.
			PieceAttacks solo = board.tables.matrices[7];
			
			for (pieceIndex = 0; pieceIndex < pieceCount; pieceIndex++)
			{
				int gdp = group[pieceIndex];
				
				Link a = pawnPair.chain.tail;
				PieceAttacks cageAttacks = board.tables.matrices[gdp];
				
				int baseCost = 0;
				int newCageCost = 0;
				
				/*
				 * Sum the costs along the chain back to the block node.
				 */
				for (; ((PssState) a.value).sign != 2; a = a.getPrev()) {
					// Walking back from the tail, each step adds the distance from the
					// predecessor's square to the link's square in both matrices. The walk stops
					// at the first link whose sign is 2, and that link's file selects the new rule
					// index.
					baseCost += solo.distance[((PssState) a.getPrev().value).sequence][((PssState) a.value).sequence];
					newCageCost += cageAttacks.distance[((PssState) a.getPrev().value).sequence][((PssState) a.value).sequence];
				}
				
				int startSquare = ((PssState) a.value).sequence;
				int newRank = Symbol.matrix16x8x6[pawnPair.label][Squares.fileOf[startSquare]][gdp];

				// Groups whose summed distance is 62 or more are skipped.
				if (newCageCost < 62)
				{
					pawnPair.ruleIndex = newRank;
					
					assert(pawnPair.extraCost == pawnPair.computeHeight());

					// Only the difference is added and later subtracted; for example, a base of 4
					// and a group sum of 6 raise the cost by 2.
					int evadedCosts = newCageCost-baseCost;
					pawnPair.cost += evadedCosts;

					if (board.applyMove(history, pawnPair, 128, true))
					{
						position.drain();
					}
					
					/*
					 * Revert the promotion stuff
					 */
					pawnPair.ruleIndex = savedRank;
					pawnPair.cost -= evadedCosts;
					
					board.rollback(history);
					board.commit(history);
				}
			}
		}
		
		assert(isUnchanged());
	}
	
	
	@Override
	public String toString() {
		return "APSmtFPSP [pP="+pawnPair+"]";
	}
	
	
	@Override
	public final String getName() {
		return "Promotion";
	}
	
	
	@Override
	public final String getChoiceType()
	{
		StringBuilder b = new StringBuilder();
		b.append(PieceTable.pieces[colour][pawnPair.label].plain());
		
		// The promoted symbol is appended only when the rule index differs from the label.
		if (pawnPair.ruleIndex != pawnPair.label) {
			b.append("=").append(Piece.symbols[Symbol.lengthsB[pawnPair.ruleIndex]]);
		}
		
		return b.toString();
	}
	
	
	@Override
	public final String getProgressType() {
		return "(" + (1+pieceIndex) + "/" + pieceCount + ")";
	}
}
