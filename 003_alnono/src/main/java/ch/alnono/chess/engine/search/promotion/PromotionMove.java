package ch.alnono.chess.engine.search.promotion;

import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.search.cache.AbstractPath;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.commons.geometry.Rows;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.groups.GroupTable;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.pieces.Groups;
import ch.alnono.commons.pieces.Notation;

/**
 * Tries the possible promotion pieces for a pawn path.
 */
public class PromotionMove extends AbstractPieceSearch
{
	private AbstractPath pawnPair;
	
	private int pieceIndex;
	private int pieceCount;
	
	
	public PromotionMove(PieceScheduler position, int colour) {
		super(14, position, colour);
	}
	
	
	/**
	 * Selects which node of this colour the next generate call works on; it must be called before
	 * generate.
	 */
	public final void selectPiece(int depth) {
		pawnPair = (AbstractPath) position.layout.nodes[colour][depth];
	}


	@Override
	public final void generate()
	{
		assert(copyBoard());
		// Ranks 16 to 23 are the pawn itself; the other allowed range is handled as an already
		// promoted path.
		assert(pawnPair.complete && ((pawnPair.rank >= 256+34 && pawnPair.rank <= 256+137) || (pawnPair.rank >= 16 && pawnPair.rank <= 23)));
		
		int savedRank = pawnPair.rank;
		
		if (pawnPair.rank >= 16 && pawnPair.rank <= 23)
		{
			/*
			 * The pawn itself: either it stays a pawn or it walks to its promotion square.
			 */
			assert(pawnPair.tag >= 0);
			
			int headSquare = ((PssNode) pawnPair.chain.next.value).square;
			int file = Squares.fileOf[headSquare];
			int promotionSquare = Squares.squareAt[Rows.promotion[colour]][file];
			
			PieceAttacks pawnAttacks = getBoardTable();
			int pawnDistance = pawnAttacks.distance[headSquare][promotionSquare];
			// Promotion is offered only if the pawn reaches the square with at least one free move
			// left and no blockers lie between.
			boolean canPromote = pawnDistance < board.freeMoves && pawnAttacks.blockers[headSquare][promotionSquare] == 0;
			
			// One variant for staying a pawn plus one per piece group, e.g. 1 + 4 = 5 when
			// promotion is possible.
			pieceCount = 1 + (canPromote ? Groups.all.length : 0);
			pieceIndex = 0;
			
			/*
			 * First the unpromoted variant.
			 */
			pawnPair.rank = Symbol.unpromoted[pawnPair.rank];
			// The unpromoted rank is drained first; the saved rank is put back before trying
			// promotions.
			position.drain();
			pawnPair.rank = savedRank;
			
			if (canPromote)
			{
				for (int group : Groups.all)
				{
					pieceIndex++;
					
					int cost;
					// Cost covers the walk to the promotion square plus the promoted piece
					// returning to the head square.
					if ((cost = pawnDistance + board.counters.attacks[group].distance[promotionSquare][headSquare]) <= board.freeMoves)
					{
						pawnPair.rank = Symbol.lengthsA[pawnPair.depth][file][group];

						assert(pawnPair.costB == pawnPair.computeHeight());
						
						pawnPair.costA += cost;
						history.save();
						
						// Inserts the promotion square and then the head square into the chain;
						// removeCell later undoes this using the same cost.
						Link promotionLink = pawnPair.advance(pawnPair.chain.next, promotionSquare, -1, cost, 0, 2);
						pawnPair.advance(promotionLink, headSquare, -1, 0, 0, 0);
						
						evaluator.prepare(pawnPair.depth, colour, history, pieceList, board.freeMoves, board.parent.freeMoves);

						if (board.applyMove(history, pawnPair, 128, false))
						{
							position.drain();
						}
						
						/*
						 * Reset the Pawn Pair.
						 */
						pawnPair.rank = savedRank;
						// Every change made for this group is undone before the next group, so
						// each group starts from savedRank and the original costs.
						pawnPair.costA -= cost;
						pawnPair.removeCell(promotionLink, cost, 0);
						
						board.rollback(history);
						board.restore(history);
					}
				}
			}
		}
		else
		{
			int[] group;
			
			// Tag -1 fixes the piece to the recorded group; otherwise all groups are tried.
			if (pawnPair.tag == -1) {
				int groupIndex = position.groupIndex[colour][pawnPair.depth];
				group = new int[] {GroupTable.pieceOf[groupIndex]};
			}
			else
			{
				assert(pawnPair.tag != -3);
				group = Groups.all;
			}
			
			pieceCount = group.length;
			PieceAttacks solo = board.counters.attacks[7];
			
			for (pieceIndex = 0; pieceIndex < pieceCount; pieceIndex++)
			{
				int gdp = group[pieceIndex];
				
				Link a = pawnPair.chain.next;
				PieceAttacks cageAttacks = board.counters.attacks[gdp];
				
				int baseCost = 0;
				int newCageCost = 0;
				
				/*
				 * Sum the costs along the chain back to the block node.
				 */
				for (; ((PssNode) a.value).sign != 2; a = a.getPrev()) {
					baseCost += solo.distance[((PssNode) a.getPrev().value).square][((PssNode) a.value).square];
					newCageCost += cageAttacks.distance[((PssNode) a.getPrev().value).square][((PssNode) a.value).square];
				}
				
				int startSquare = ((PssNode) a.value).square;
				int newRank = Symbol.lengthsA[pawnPair.depth][Squares.fileOf[startSquare]][gdp];

				// Totals of 62 or more mean the candidate cannot follow the chain, and it is
				// skipped.
				if (newCageCost < 62)
				{
					pawnPair.rank = newRank;
					
					assert(pawnPair.costB == pawnPair.computeHeight());

					// Only the extra distance over the solo route is added to costA and later
					// subtracted again.
					int evadedCosts = newCageCost-baseCost;
					pawnPair.costA += evadedCosts;

					if (board.applyMove(history, pawnPair, 128, true))
					{
						position.drain();
					}
					
					/*
					 * Revert the promotion stuff
					 */
					pawnPair.rank = savedRank;
					pawnPair.costA -= evadedCosts;
					
					board.rollback(history);
					board.restore(history);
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
		b.append(PieceTable.pieces[colour][pawnPair.depth].plain());
		
		if (pawnPair.rank != pawnPair.depth) {
			b.append("=").append(Notation.symbols[Symbol.lengthsB[pawnPair.rank]]);
		}
		
		return b.toString();
	}
	
	
	@Override
	public final String getProgressType() {
		return "(" + (1+pieceIndex) + "/" + pieceCount + ")";
	}
}
