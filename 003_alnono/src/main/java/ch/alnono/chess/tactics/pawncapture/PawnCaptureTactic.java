/*
 * Takes one capture target from the shared queue and finds the step of the pawn's route that
 * starts on the from-square and ends on the target, or one square past it when a blocker is given.
 * From that step it tries each square the pawn could capture on, rank by rank, in each file
 * direction towards the target. For each candidate it works out the extra moves and promotions the
 * detour costs compared with the plain step. When those fit the spare budget it reroutes the pawn,
 * evaluates or records the capture and calls position.generate(), then puts the route back using
 * board.accept/reject around the shared history. The route node's direction flags mark which sides
 * are already tried, and the queue entry is released on every path.
 */
package ch.alnono.chess.tactics.pawncapture;

import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.chess.engine.search.routes.PawnRoute;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.chess.engine.search.AbstractPieceSearch;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.core.tables.distances.BoardTable;

public class PawnCaptureTactic extends AbstractPieceSearch
{
	private int pawnIndex; // Index of the pawn.
	private Node pawnNode; // Node of the pawn's route at fromSquare.
	private int fromSquare; // Square from which the pawn's route step starts.
	private int toSquare; // Square to which the pawn should end up.
	private int blockerSquare; // Square with a blocker; pawn should end up
	// behind that square.

	private PawnRoute pawn; // Route of the capturing pawn.
	private Node capturedNode; // Node following pawnNode on the route.
	/**
	 * State of capturedNode when the step was found; it is written back after each trial that
	 * changes it.
	 */
	private int captureState;
	private int captureSquare; // Square on which the pawn captures.
	/**
	 * Index of the current candidate, reset to -1 before the loop, so getProgressType shows how
	 * many candidates have been tried.
	 */
	private int moveCount;
	/**
	 * Estimated number of candidates, used as the denominator of the progress text.
	 */
	private int totalMoves;
	
	public PawnCaptureTactic (PieceScheduler schedule, int colour)
	{
		super (7, schedule, colour);
	}


	@Override
	public final void generate ()
	{
		assert isUnchanged();

		// Retrieve the pawn and its capture target from the queue.
		Node node = queues.captureTargets.take();
		blockerSquare = ((CaptureTarget) node.value).viaSquare;
		
		pawnIndex = ((CaptureTarget) node.value).square;
		fromSquare = ((CaptureTarget) node.value).fromSquare;
		this.pawn = (PawnRoute) pieceList.square[colour][pawnIndex];

		// Find the node of the pawn's route that starts at fromSquare and
		// leads to the target square (or one step beyond it when there is
		// a blocker).
		Node other = this.pawn.chain.prev;
		this.pawnNode = null;
		// The loop stops on the last node because a step needs a following node; if no step
		// matches, pawnNode stays null.
		while (other.getNext() != null)
		{
			// With a blocker, a step also matches when its end minus one rank in the pawn's
			// direction is the target, that is, the route goes one square past it.
			if ((((PssNode) other.value).square == fromSquare)
					&& ((((PssNode) other.getNext().value).square == ((CaptureTarget) node.value).targetSquare) || ((blockerSquare >= 0) &&
							(((PssNode) other.getNext().value).square - Layout.direction[colour] == ((CaptureTarget) node.value).targetSquare)))) {
				this.pawnNode = other;
				capturedNode = this.pawnNode.getNext();
				captureState = ((PssNode) capturedNode.value).state;
				toSquare = ((PssNode) capturedNode.value).square;
				break;
			}
			other = other.getNext();
		}
		
		if (pawnNode != null) {
			// Nothing to try when both capture directions are already marked.
			if (((PssNode) pawnNode.value).flags != 3)
			{
				int xf = Squares.file[fromSquare];
				int xt = Squares.file[toSquare];
				int yf = Squares.rank[fromSquare];
				int yt = Squares.rank[toSquare];
				int dx = xt - xf;
				
				// Flags on entry; each direction resets to this value so the other direction's
				// mark doesn't carry over, and it is restored when all directions are done.
				int depth = ((PssNode) pawnNode.value).flags;
				
				int ydelta;
				moveCount = -1;
				// Example: straight from rank 1 to rank 5 gives |5-1|-1 = 3, doubled to 6 when no
				// direction is marked; a diagonal from rank 1 to rank 5 with dx = 2 gives 4-2+1 =
				// 3.
				if (dx == 0) // move straight up the board
				{
					totalMoves = Math.abs(yt - yf) - 1;
					if (((PssNode) pawnNode.value).flags == 0) 
					{
						totalMoves <<= 1; 
					}
				}
				else
				{
					totalMoves = Math.abs(yt - yf) - Math.abs(dx) + 1;
				}
				for (int dir = -1; dir<=1; dir += 2)
				{
					// Only directions towards the target file apply.
					if (dx == 0 || (dx > 0) == (dir > 0))
					{
						((PssNode) pawnNode.value).flags = depth;
						
						// Bit 0x01 stands for the left direction (dir -1) and 0x02 for the right;
						// a direction is skipped only when the flags equal exactly its bit.
						int clockwise = (dir < 0) ? 0x01 : 0x02;
						// Skip the direction if it is the one already marked.
						if (((PssNode) pawnNode.value).flags == clockwise) {
							continue;
						}
						
						// Mark this direction as tried now.
						((PssNode) pawnNode.value).flags |= clockwise;
						int xdelta = xf + dir;
						// Captures off the a- or h-file would leave the board.
						if (xdelta < 0 || xdelta > 7) continue;
						// File distance still to cover from the capture file to the target file.
						int xd = Math.abs(xdelta - xt);

						BoardTable table = getBoardTable();
						for (ydelta = 1; true; ydelta++)
						{
							// Rank ydelta steps ahead of the start in the pawn's moving direction.
							int y = yf + ydelta * Layout.direction[colour];
							int xd2 = Math.abs(y - yt);
							// xd2 is the number of ranks left to the target; if it is smaller than
							// the file distance still to cover, the target can't be reached from
							// here or any later rank.
							if (y < 0 || y > 7 || xd2 < xd)
								break; // no more possible captures on this line

							// On the target's file, only squares beyond the
							// blocker can be used.
							if (blockerSquare >= 0)
							{
								// A candidate on the target's file at or behind the blocker's rank
								// (white rank <= blocker rank, black rank >= it) is skipped, while
								// later ranks are still tried.
								boolean block = xdelta == Squares.file[toSquare];
								block = block && ((colour == 0 && y <= Squares.rank[blockerSquare]) || (colour == 1 && y >= Squares.rank[blockerSquare]));
								if (block) continue;
							}
							moveCount++;

							// Square on which the pawn makes its capture.
							captureSquare = Squares.square[y][xdelta];

							// Costs of the route step without (base) and with
							// the detour over the capture square.
							byte baseMoves;
							byte basePromotions;
							int extraMoves;
							int extraPromotions;
							// For a negative state other than -2, the plain step uses
							// distance/pathCost while the detour pays pawnDistance/pathCostAlt to
							// the capture square. A capture on the target itself goes on only for
							// state -3; otherwise the rank loop ends.
							if (captureState != -2 && captureState < 0)
							{
								if (captureSquare != toSquare)
								{
									basePromotions = table.pathCost [fromSquare] [toSquare];
									baseMoves = table.distance [fromSquare] [toSquare];
									extraMoves =
										 table.pawnDistance [fromSquare] [captureSquare]    +
										 table.distance     [captureSquare] [toSquare];
									 
									extraPromotions =
										 table.pathCostAlt [fromSquare] [captureSquare] +
										 table.pathCost    [captureSquare] [toSquare];
								}
								else if (captureState == -3)
								{
									basePromotions = table.pathCost [fromSquare] [toSquare];
									baseMoves = table.distance [fromSquare] [toSquare];
									extraMoves =
										 table.pawnDistance [fromSquare] [toSquare];
									 
									extraPromotions =
										 table.pathCostAlt [fromSquare] [toSquare];
								}
								else
								{
									break;
								}
							}
							else
							{
								// For state -2 or a non-negative state, both the plain step and
								// the detour are costed with pawnDistance/pathCostAlt.
								basePromotions = table.pathCostAlt [fromSquare] [toSquare];
								baseMoves = table.pawnDistance [fromSquare] [toSquare];
								extraMoves =
									 table.pawnDistance [fromSquare] [captureSquare];

								extraPromotions =
									 table.pathCostAlt [fromSquare] [captureSquare];
								if (captureSquare != toSquare)
								{
									extraMoves += table.pawnDistance [captureSquare] [toSquare];
									extraPromotions += table.pathCostAlt [captureSquare] [toSquare];
								}
							}
							// Candidates with 62 or more moves or 16 or more promotions are
							// skipped.
							if (extraMoves >= 62 || extraPromotions >= 16) continue;

							int moveDelta = extraMoves - baseMoves;
							int promotionDelta = extraPromotions - basePromotions;
							// A detour of equal cost is tried without checking the spare budget.
							if (moveDelta == 0 && promotionDelta == 0)
							{
								// The detour costs nothing extra.
								if (captureSquare == toSquare)
								{
									// The captured node is switched to -2 only when it isn't
									// already -2 and its state is at most 0.
									if (((PssNode) capturedNode.value).state != -2
											&& ((PssNode) capturedNode.value).state <= 0)
									{
										this.history.clear ();
										// The stamp is taken before the change and set back
										// afterwards, so the pawn returns to its earlier stamp.
										long stamp = this.pawn.takeStamp ();
										((PssNode) capturedNode.value).state = -2;
										this.evaluator.evaluate(this.pawn, this.pawnNode,
												(PssNode) this.capturedNode.value, this.moves, -1);
										this.position.generate();
										this.board.accept(this.history);
										// The splice runs only when the node after pawnNode and
										// the node before capturedNode are on the same square.
										if (((PssNode) pawnNode.getNext().value).square
												== ((PssNode) capturedNode.getPrev().value).square)
										{
											this.pawn.splice(pawnNode.getNext(),
													capturedNode.getPrev(), 0, 0);
										}
										this.board.reject(this.history);
										this.pawn.setStamp (stamp);
									}
								}
								else
								{
									this.history.clear ();
									// retreat reroutes through captureSquare with state -2 and no
									// added cost; the node it returns is what the evaluator gets.
									Node otherNode = this.pawn.retreat(
											pawnNode, captureSquare, -2, 0, 0);

									this.evaluator.evaluate(this.pawn, otherNode,
											(PssNode) this.capturedNode.value, this.moves, -1);

									// A capture onto the target's file also updates the
									// evaluator's constraints.
									if (Squares.file[captureSquare] == Squares.file[toSquare])
									{
										this.evaluator.adjust (pawnIndex, colour,
												this.history, pieceList, board.spareMoves,
												board.limits.current);
									}

									this.moves.record (this.pawn.sign, new int [] { captureSquare });
									position.generate();
									
									this.board.accept(this.history);

									// Undo the detour.
									this.pawn.splice(pawnNode.getNext(), capturedNode.getPrev(),
													 0, 0);
									this.board.reject(this.history);
								}
								((PssNode) capturedNode.value).state = captureState;
							}
							else if (moveDelta <= board.spareMoves && promotionDelta <= board.sparePromotions)
							{
								// A costlier detour is tried only when both deltas fit within the
								// board's spare moves and spare promotions.
								this.history.clear ();
								if (captureSquare == toSquare)
								{
									long stamp = this.pawn.takeStamp ();
									((PssNode) capturedNode.value).state = -2;
									// Costs are added before admit and taken off again afterwards,
									// so the pawn's totals come back unchanged.
									this.pawn.addCosts(moveDelta, promotionDelta);
									// The capture is recorded and generation continues only when
									// admit accepts the costlier route.
									if (this.board.admit(this.history, this.pawn, 256, false))
									{
										this.moves.record (this.pawn.sign, new int [] { captureSquare });
										this.position.generate();
									}
									this.board.accept(this.history);
									this.pawn.addCosts(-moveDelta, -promotionDelta);
									((PssNode) capturedNode.value).state = captureState;
									this.board.reject(this.history);
									this.pawn.setStamp (stamp);
								}
								else
								{
									// Here retreat carries the move and promotion deltas, and the
									// splice afterwards takes the same deltas to undo the detour.
									Node otherNode = this.pawn.retreat(
											pawnNode, captureSquare, -2, moveDelta, promotionDelta);
									if (this.board.admit(this.history, this.pawn, 256, false))
									{
										this.evaluator.evaluate(this.pawn, otherNode,
												(PssNode) this.capturedNode.value, this.moves, -1);
										if (Squares.file[captureSquare] == Squares.file[toSquare])
										{
											this.evaluator.adjust (pawnIndex, colour,
													this.history, pieceList, board.spareMoves,
													board.limits.current);
										}
										this.moves.record (this.pawn.sign, new int [] { captureSquare });
										position.generate();
									}
									this.board.accept(this.history);
									this.pawn.splice(pawnNode.getNext(), capturedNode.getPrev(),
													 moveDelta, promotionDelta);
									((PssNode) capturedNode.value).state = captureState;
									this.board.reject(this.history);
								}
							}
						}
					}
				}
				// Restore the direction marks of the pawn's node.
				((PssNode) pawnNode.value).flags = depth;
			}
		}
		else
		{
			// With no matching step, the pawn is cleared so that getProgressType reports UNUSED,
			// and generation still continues.
			this.pawn = null;
			position.generate();
		}
		
		// The queue entry is released whether or not a step was found.
		queues.captureTargets.release(node);
		assert isUnchanged2();
	}
	
	@Override
	public final String getName ()
	{
		return "Pawn capture square";
	}


	@Override
	public final String getProgressType ()
	{
		if (this.pawn == null)
		{
			return "UNUSED";
		}
		// Example: after the third candidate with totalMoves 6 this reads "(3/6)".
		return "("+(moveCount+1)+"/"+this.totalMoves+")";
	}

	
	@Override
	public final String getChoiceType ()
	{
		StringBuilder text;
		
		text = new StringBuilder ();

		Symbol p0 = PieceTable.pieces [this.colour] [this.pawnIndex];
		text.append(p0.plain());
		text.append(" -> ");
		text.append(p0.plain());
		text.append("x[??]");
		text.append(Squares.name(this.captureSquare));
		
		
		return text.toString ();
	}


	
	@Override
	public String toString ()
	{
		return "PMtWithICPSP [pP=" + this.pawn + "]";
	}
}
