/*
 * Walks one colour through a range of entries of tables.cookedColor. For each entry that
 * position.canAccept admits, it requests that pattern and keeps filling the six slots while they
 * report progress. If the request is still not done afterwards, it drains the position, and in
 * every admitted case it then undoes all changes. White advances pairIndex.whiteIndex and resets
 * pairIndex.blackIndex to 0 on each step, while black resumes from pairIndex.blackIndex. Just
 * before draining, white records each seeker's history length in reservedCount, and black runs
 * trim the histories back to those lengths.
 */
package ch.alnono.chess.engine.search.pawn;

import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.chess.engine.slots.ConExNode;
import ch.alnono.protection.plan.ProtectionPattern;

import java.util.Arrays;
import java.util.List;

public final class PawnMatching extends AbstractPieceSearch
{
	/**
	 * Shared between both colours' searches: white writes whiteIndex and resets blackIndex, and
	 * black writes blackIndex.
	 */
	private final PpmIndexPair pairIndex;
	private final int startIndex;
	private final int endIndex;
	/**
	 * Allocated only for black. An entry turns false once the fill loop ends with bit 2 set, and
	 * later black runs skip it. White never reads it because of the colour check in
	 * matchPartition.
	 */
	private boolean[] pending;
	
	
	public PawnMatching(PieceScheduler position, int colour, PpmIndexPair pairIndex)
	{
		super(0, position, colour);
		this.pairIndex = pairIndex;
		
		for (int t = 0; t < 6; t++) {
			position.seekers[colour].slots[t].setLimit(history.limitFor(t));
		}

		int count = tables.cookedColor.size();
		
		
		// The configured numbers are 1-based: a start of 1 or less means index 0, and
		// Integer.MAX_VALUE means the last entry. For example, start 3 and end 10 with 5 entries
		// give startIndex 2 and endIndex min(4, 9) = 4.
		if (colour == 0)
		{
			if (position.params.startAtWhitePawnPartitionMatchingNr > 1) {
				startIndex = position.params.startAtWhitePawnPartitionMatchingNr-1;
			} else {
				startIndex = 0;
			}
			
			if (position.params.endAtWhitePawnPartitionMatchingNr < Integer.MAX_VALUE) {
				endIndex = Math.min(count-1, position.params.endAtWhitePawnPartitionMatchingNr-1);
			} else {
				endIndex = count-1;
			}
		}
		else
		{
			if (position.params.startAtBlackPawnPartitionMatchingNr > 1) {
				startIndex = position.params.startAtBlackPawnPartitionMatchingNr-1;
			} else {
				startIndex = 0;
			}
			
			if (position.params.endAtBlackPawnPartitionMatchingNr < Integer.MAX_VALUE) {
				endIndex = Math.min(count-1, position.params.endAtBlackPawnPartitionMatchingNr-1);
			} else {
				endIndex = count-1;
			}
			
			pending = new boolean[count];
			Arrays.fill(pending, true);
		}
	}
	
	
	@Override
	public final void generate()
	{
		if (colour == 0)
		{
			// i begins one below startIndex. If whiteIndex is already ahead, the first pass jumps
			// i to it and keeps the current blackIndex. For example, with startIndex 0 and
			// whiteIndex 0, i+1 = 0 is not above 0, so entry 0 is matched once without resetting
			// black; the next pass steps to 1 and resets black to 0. The do-while matches at least
			// once even for an empty range.
			int i = startIndex-1;
			do
			{
				position.rateModel.update(pairIndex);
				
				/*
				 * Lets the white GroupVector step to the next vector
				 */
				if (i+1 > pairIndex.whiteIndex) {
					i++;
					pairIndex.whiteIndex = i;
					
					/*
					 * If white has stepped to the next vector, then black must start from the beginning
					 * s.t. all possible combinations will be tested.
					 */
					pairIndex.blackIndex = 0;
				} else {
					i = pairIndex.whiteIndex;
				}
				
				matchPartition();
			}
			while (i < endIndex);
		}
		else
		{
			// Resumes from blackIndex when it is already past startIndex; white sets it back to 0
			// whenever it steps.
			for (int i = Math.max(startIndex, pairIndex.blackIndex); i <= endIndex; i++) {
				pairIndex.blackIndex = i;
				matchPartition();
			}
		}
	}
	
	
	private void matchPartition()
	{
		int idx = colour == 0 ? pairIndex.whiteIndex : pairIndex.blackIndex;

		/*
		 * Trim the seekers' histories back to their base length.
		 */
		if (colour == 0)
		{
			// White trims to the base cell count. Black trims only to the lengths white reserved
			// at its last drain, so it keeps what that white match added.
			List whiteHistory = position.seekers[0].history;
			whiteHistory.subList(settings.combinedCells.size(), whiteHistory.size()).clear();
			List blackHistory = position.seekers[1].history;
			blackHistory.subList(settings.combinedCells.size(), blackHistory.size()).clear();
		}
		else
		{
			position.seekers[0].history.subList(position.seekers[0].reservedCount, position.seekers[0].history.size()).clear();
			position.seekers[1].history.subList(position.seekers[1].reservedCount, position.seekers[1].history.size()).clear();
		}
		
		// Black skips entries already cleared in pending.
		if (colour == 0 || pending[idx])
		{
			ProtectionPattern p = (ProtectionPattern) tables.cookedColor.get(idx);

			if (position.canAccept(colour, p))
			{
				square.active = false;
	
				// Baseline free counts, restored at the end and compared against by the fill loop.
				int savedMoves = board.freeMoves;
				int savedCaptures = board.freeCaptures;
				
				long activeFlags = position.requestPiece(colour, p, history);
				
				/*
				 * Requested Piece is not done...
				 */
				if ((activeFlags & 2L) == 0)
				{
					/*
					 * Fill with all other available Pieces.
					 * Loop while progress is made.
					 */
					int activationBaseline = board.freeMoves;
					
					// Each pass ORs the flags of slots 0 to 5 and stops early once bit 2 is set.
					// Passes repeat while bit 4 or 8 is set and the free counts still differ from
					// the baseline taken before requestPiece.
					do
					{
						activeFlags = 0;
						for (int i = 0; i <= 5; i++) {
							if ((activeFlags |= board.slots[i].scoreStateFlag(history, false)) == 0) continue;
							if ((activeFlags & 2L) != 0L) break;
						}
					}
					while ((activeFlags & 0xcL) != 0
						&& (board.freeMoves != savedMoves || board.freeCaptures != savedCaptures));
					
					// Runs only when the fill loop consumed free moves and fewer than 2 remain.
					if (activationBaseline != board.freeMoves && board.freeMoves < 2) {
						evaluator.applyPath(history, pieceList, board.freeMoves, board.parent.freeMoves);
					}
					
					if ((activeFlags & 2L) == 0)
					{
						/*
						 * For Black the cross capture mask depends on the configured detection level.
						 */
						if (colour == 1)
						{
							// Levels other than 1 and 2 leave both masks unchanged.
							if (settings.params.crossCaptureDetectionLevel == 2) {
								position.side[0].mask = 12;
								position.side[1].mask = 12;
							} else if (settings.params.crossCaptureDetectionLevel == 1) {
								position.side[0].mask = 65280;
								position.side[1].mask = 65280;
							}
						}
						
						if (colour == 0)
						{
							// These are the lengths the black matching trims back to.
							position.seekers[0].reservedCount = position.seekers[0].history.size();
							position.seekers[1].reservedCount = position.seekers[1].history.size();
						}
						
						/*
						 * Commit this Pawn match.
						 */
						position.drain();
					}
					else if (colour != 0)
					{
						/*
						 * Exclude this black pattern from further runs.
						 */
						pending[idx] = false;
					}
				}
				
				
				/*
				 * Restore the slots from the history snapshot.
				 */
				for (int i = 0; i <= 5; i++)
				{
					// Slots are restored from the snapshot before the board rolls back and the
					// history is restored. Moves are then regenerated and the free counts reset,
					// so the next entry starts from the same baseline.
					ConExNode slot = board.slots[i];
					slot.copyFrom(history.snapshot()[i]);
				}
				
				board.rollback(history);

				history.restore();
				moves.generate();
	
				/*
				 * Restore the baseline moves and captures.
				 */
				board.freeMoves = savedMoves;
				board.freeCaptures = savedCaptures;
	
				square.active = true;
			}
		}
	}
	
	
	@Override
	public final String getName() {
		return "Pawn matching";
	}
	
	
	@Override
	public final String getProgressType() {
		// The numerator is the 1-based absolute index and the denominator the size of the
		// configured range. For example, startIndex 0 and endIndex 4 at index 2 give (3/5).
		int i = colour == 0 ? pairIndex.whiteIndex+1 : pairIndex.blackIndex+1;
		return "(" + i + "/" + (endIndex-startIndex+1) + ")";
	}
	
	
	@Override
	public final String getChoiceType() {
		return position.frames[colour].describe();
	}
}
