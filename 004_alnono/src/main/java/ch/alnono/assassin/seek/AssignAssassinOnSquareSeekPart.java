/*
 * Searches, for one capture square taken from the piece context's square queue, the assassin
 * color's paths that could bring a piece onto that square or the square in front of it. run takes
 * a CaptureInfo from the queue, calls setAssassinSquare, calls seekAssassins and gives the queue
 * node back. seekAssassins computes blockedSquares, then walks path slots 0..15 and hands each
 * node to a try method. Each try method inserts nodes into the path, calls template.accept and, if
 * it accepts, context.proceed. It then reverts the template and takes back the nodes and victim
 * path flags it changed, so the calls nest as a depth-first backtracking search.
 */
package ch.alnono.assassin.seek;

import ch.alnono.board.distance.DistanceMap;
import ch.alnono.board.pieces.moves.MoveInfo;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.board.Offsets;
import ch.alnono.commons.board.Tables;
import ch.alnono.commons.symbols.Candidates;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.util.logging.LogLevel;
import ch.alnono.commons.bitset.SearchUtils;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.engine.search.pss.context.CaptureInfo;
import ch.alnono.engine.search.pss.context.Context;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.engine.state.Position;
import ch.alnono.pss.tasks.AbstractPssTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignAssassinOnSquareSeekPart extends AbstractPssTask {

	/**
	 * Picks the assassin's rows in pssSource.paths and the tables. Values 0 and 1 pick opposite
	 * rank directions: for 0 a lower rank lies before the assassination rank, for 1 a higher one.
	 */
	private int assassinColor;
	
	/**
	 * Row of pssSource.paths that holds the victim paths, derived from assassinColor in the
	 * constructor. It also picks the piece context and the rank direction in
	 * computeBlockedSquares.
	 */
	protected final int side;
	/**
	 * Set by setAssassinSquare for each queue entry. Every try method routes or places the path
	 * through this square.
	 */
	protected int assassinationSquare;
	/**
	 * Cached rank and file of assassinationSquare, so the node loops need no table lookups.
	 */
	private int assassinRank;
	private int assassinFile;
	private int victimSquare;
	/**
	 * When true, each candidate is also tried with target assassinationSquare +
	 * Offsets.forward[index] (isForward = true), and the victim path's done flag records which
	 * target was used.
	 */
	private boolean hasSideEntry;
	
	/**
	 * Victim path selected by the queue entry's victimIndex. Its tag, closed and done fields are
	 * overwritten while a candidate is proceeded and restored afterwards.
	 */
	private SearchNode victimPath;
	protected final SearchNode startPath;
	/**
	 * True when the assassination square lies on the assassin color's home rank. This switches the
	 * open-path case from tryMoveAlongRank to tryPromotionMoves.
	 */
	private boolean onHomeRank;
	/**
	 * Depth flags passed to template.accept. Some calls OR extra bits into it (8 in
	 * tryBlockedPlacement, the caller's flags elsewhere).
	 */
	protected int searchDepth;
	
	/**
	 * Piece context of the victim side. Only its squareQueue is used here.
	 */
	private final Context searchContext;
	/**
	 * Reused for every hand-over to a context handler. Its path and node fields are overwritten
	 * just before each visit.
	 */
	private final AssassinVisitor assassinVisitor;
	/**
	 * Bit mask from computeBlockedSquares. A candidate whose path kind has its bit set runs a
	 * cursor scan before context.proceed. A value of 0 means no scans.
	 */
	private int blockedSquares;
	
	private final static Logger logger = LoggerFactory
			.getLogger(AssignAssassinOnSquareSeekPart.class);

	// Trace output is only written while assertions are enabled for this class.
	private static final boolean LOGGING_ENABLED = AssignAssassinOnSquareSeekPart.class.desiredAssertionStatus();

	/**
	 * Uses a task size of 4. Subclasses may pass another size through the protected constructor.
	 */
	public AssignAssassinOnSquareSeekPart(Position pos, int assassinColor) {
		this(4, pos, assassinColor);
	}
	
	/**
	 * side must be set before searchContext, because pos.pieces is indexed by side. startPath
	 * reads pssSource, which comes from the superclass, so super must run first.
	 */
	protected AssignAssassinOnSquareSeekPart(final int size, Position pos, int assassinColor) {
		super(size, pos, assassinColor);
		this.assassinColor = assassinColor;
		this.side = RowMap.sideOf[assassinColor];
		searchContext = pos.pieces[side];
		assassinVisitor = new AssassinVisitor(this);
		searchDepth = 2;
		this.startPath = pssSource.paths[assassinColor][0];
	}
	
	/**
	 * Must run before seekAssassins, since every try method reads these derived fields.
	 * hasSideEntry needs four things: victimSquare of at least 8, a victim path with countB 0, an
	 * assassination square on the promotion rank of side, and a victim path graph whose head is
	 * followed directly by its tail.
	 */
	public final void setAssassinSquare(int assassinationSquare, int victimSquare) {
		this.assassinationSquare = assassinationSquare;
		assassinRank = Tables.rankOf[this.assassinationSquare];
		assassinFile = Tables.fileOf[this.assassinationSquare];
		onHomeRank = assassinRank == Offsets.homeRank[assassinColor]; 
		this.victimSquare = victimSquare;
		this.victimPath = pssSource.paths[this.side][this.victimSquare];
		this.hasSideEntry = this.victimSquare >= 8 
				&& victimPath.countB == 0 
				&& Tables.rankOf[this.assassinationSquare] == Offsets.promotionRank[side]
				&& victimPath.graph.head.getNext() == victimPath.graph.tail;
	}

	/**
	 * Pops one CaptureInfo, searches it fully, then returns the same queue node. The release and
	 * giveBack therefore bracket the whole search.
	 */
	@Override
	public void run() {
		assert isValid();

		// Choose assassin square to seek assassin for (from within the square list)
		Node sqN = searchContext.squareQueue.release();
		setAssassinSquare(((CaptureInfo)sqN.item).square, ((CaptureInfo)sqN.item).victimIndex);

		if(LOGGING_ENABLED) {
			SearchUtils.logAt(logger, LogLevel.TRACE,
					"Seeking assassin, square " + Tables.squareName(assassinationSquare) + ". VictimPath: " + victimPath);
		}
		
		// Try to find any reachable assassins.
		seekAssassins();
		if(LOGGING_ENABLED) {
			SearchUtils.logAt(logger, LogLevel.TRACE,
					"Finished seeking assassin, square " + Tables.squareName(assassinationSquare) + ". VictimPath: " + victimPath);
		}
		
		searchContext.squareQueue.giveBack(sqN);
		
		assert isConsistent();
	}
	
	protected final void seekAssassins() {
		// Computed once per square, before any try method reads it.
		blockedSquares = computeBlockedSquares();
		
		// Slots 0..7 go node by node to dispatchNode or a context handler. Slots 8..15 go through
		// the rank-aware loop below.
		for(int s = 0; s <= 15; s++) {
			if((entry.excludedMask & 1 << s) != 0) continue;
			// Paths 4 and 5 are skipped depending on the color of the assassination square.
			if (Tables.squareColor[assassinationSquare] == 0 && (s == 4 && assassinColor == 0 || s == 5 && assassinColor == 1))
				continue;
			if (Tables.squareColor[assassinationSquare] == 1 && (s == 5 && assassinColor == 0 || s == 4 && assassinColor == 1))
				continue;

			SearchNode assassinPath = pssSource.paths[assassinColor][s];
			// A path already tagged with this victim square is not tried again as its assassin.
			if(assassinPath.tag == victimSquare) continue;

			if(LOGGING_ENABLED) {
				//@formatter:off
				SearchUtils.logAt(logger, LogLevel.TRACE, 
						"Trying assassin for square {}. AssassinPath: {}. VictimPath: {}", 
						Tables.squareName(assassinationSquare), assassinPath, victimPath);
				//@formatter:on
			}
			
			Node aN = assassinPath.graph.head;
			
			// Low slots dispatch every node independently. A path whose index bit is in the mask
			// is handed to the context handler once, and its remaining nodes are not dispatched.
			if(s < 8) {
				do {
					// paths with an index in this mask are handed over to the context handler
					if((0x33c000000L & 1L << assassinPath.index) != 0L)
					{
						assassinVisitor.path = assassinPath;
						assassinVisitor.node = aN;
						
						context.handlers[index].visit(assassinVisitor, assassinPath.index);

						break;
					}

					dispatchNode(assassinPath, aN, 0);

				} while ((aN = aN.getNext()) != null);
				continue;
			}

			// Paths marked done or dirty are not searched for this square.
			if(assassinPath.done || assassinPath.dirty) {
				continue;
			}

			//@formatter:off				
			while (true) {
			//@formatter:on
				PssData data = (PssData)aN.item;
				// Original vmt is kept, so the temporary victim marking below can be undone after
				// finishSlot.
				int vmt = data.vmt;

				// Walks nodes until it reaches one with polarity 2. Breaking this block lands on
				// the polarity-2 handling below, while breaking the enclosing loop ends the path.
				PSTATS: {
					// A node already on the assassination square with a predecessor is finished
					// directly (vmt -2) or re-costed through updateVictimPath (vmt -3). For vmt
					// -2, the node and the victim tag hold victimSquare and slot s only for the
					// duration of finishSlot.
					if(data.sq == assassinationSquare) {
						if(aN.getPrev() != null) {
							if(data.vmt == -2) {
								data.vmt = victimSquare;

								int tag = victimPath.tag;
								victimPath.tag = s;

								finishSlot(assassinPath.kind);

								data.vmt = vmt;
								victimPath.tag = tag;
							}
							else
								if(data.vmt == -3 && !onHomeRank) {
									updateVictimPath(aN, assassinPath, false);
								}
						}
					}
					else
						if(hasSideEntry && data.sq == assassinationSquare + Offsets.forward[index]) {
							if(data.vmt == -2) {
								data.vmt = victimSquare;
								boolean done = victimPath.done;
								int tag = victimPath.tag;
								victimPath.tag = s;

								finishSlot(assassinPath.kind);

								data.vmt = vmt;
								victimPath.done = done;
								victimPath.tag = tag;
							}
							else
								if(data.vmt == -3) {
									updateVictimPath(aN, assassinPath, true);
								}
						}
						else {
							Node nA = aN.getNext();

							// Path indices 34..289 and 330..393 must keep a successor node after
							// this one; the exceptions below enforce it.
							if(assassinPath.index >= 34 && assassinPath.index <= 289 || assassinPath.index >= 330 && assassinPath.index <= 393) {
								if(!onHomeRank) {
									int rank = Tables.rankOf[data.sq];
									// Node already past the assassination rank in the assassin's
									// direction. Example: color 0 with assassinRank 5: a node on
									// rank 6 skips ahead, a node on rank 3 reaches the routing
									// branch below, and a node on rank 5 is handled by neither
									// branch.
									if((assassinColor != 0 || rank > assassinRank) && (assassinColor != 1 || rank < assassinRank)) {
										// skip ahead to the next node of polarity 2
										while ((aN = aN.getNext()) != null && ((PssData)aN.item).polarity != 2) {
										}
										if(aN == null)
											break;
										break PSTATS;
									}
									// Routing is skipped when the next node already is the
									// assassination square with vmt -3 or -2, since that stop is
									// handled when the loop reaches it.
									if((assassinColor == 0 && rank < assassinRank) || (assassinColor == 1 && rank > assassinRank)) {
										if(nA == null)
											throw new IllegalStateException("Should have promotion square on the path: " + assassinPath);
										if(((PssData)nA.item).sq != assassinationSquare || ((PssData)nA.item).vmt != -3 && ((PssData)nA.item).vmt != -2)
											tryRouteAlong(aN, assassinPath, false);
									}
									if(hasSideEntry) {
										if(nA == null)
											throw new IllegalStateException("Should have promotion square on the path: " + assassinPath);
										if(((PssData)nA.item).sq != assassinationSquare + Offsets.forward[index])
											tryRouteAlong(aN, assassinPath, true);
									}
								}
							}
							else {
								// Remaining slot-8..15 paths have indices 8..23. A node with a
								// successor may be routed through the square; a last node is
								// extended from its tail.
								assert assassinPath.index >= 8 && assassinPath.index <= 23;
								if(nA != null) {
									int rank = Tables.rankOf[data.sq];
									if(!onHomeRank) {
										if((assassinColor == 0 && rank < assassinRank || assassinColor == 1 && rank > assassinRank)
												&& (((PssData)nA.item).sq != assassinationSquare || ((PssData)nA.item).vmt != -3 && ((PssData)nA.item).vmt != -2))
											tryRouteAlong(aN, assassinPath, false);
										if(hasSideEntry && ((PssData)nA.item).sq != assassinationSquare + Offsets.forward[index])
											tryRouteAlong(aN, assassinPath, true);
									}
								}
								// now nA is null, so there is no next node.
								else if(!assassinPath.closed) {
									// Open path ending here: the target must lie under both fixed
									// thresholds. On the home rank, only indices above 15 try
									// promotion, and only if the node is on a candidate square or
									// within both thresholds of one. The break limits this to one
									// call per node.
									if(aux.pathDistances[data.sq][assassinationSquare] < 2222 && aux.upperBounds[data.sq][assassinationSquare] < 3333) {
										if(onHomeRank) {
											if(assassinPath.index > 15)
												for(int candidate : Candidates.lists[assassinColor][assassinationSquare])
													if(data.sq == candidate
															|| aux.distances[data.sq][candidate] < 2222
															&& aux.lowerBounds[data.sq][candidate] < 3333) {
														tryPromotionMoves(aN, assassinPath);
														break;
													}
										}
										else {
											tryMoveAlongRank(assassinPath, false);
										}
									}
									if(hasSideEntry) {
										int forwardSquare = assassinationSquare + Offsets.forward[index];
										if(aux.pathDistances[data.sq][forwardSquare] < 2222 && aux.upperBounds[data.sq][forwardSquare] < 3333) {
											tryMoveAlongRank(assassinPath, true);
										}
									}
									if(assassinPath.index > 15) {
										tryCaptureMoves(aN, assassinPath);
									}
								}
								else {
									Node head = assassinPath.graph.head;
									if(head == assassinPath.graph.tail && assassinPath.index > 15) {
										if(aux.pathDistances[data.sq][assassinationSquare] < template.maxDistance
												&& aux.upperBounds[data.sq][assassinationSquare] < template.maxUpper) {
											if(onHomeRank) {
												for(int candidate : Candidates.lists[assassinColor][assassinationSquare])
													if(data.sq == candidate
															|| aux.distances[data.sq][candidate] < 2222
															&& aux.lowerBounds[data.sq][candidate] < 3333) {
														tryPromotionMoves(aN, assassinPath);
														break;
													}
											}
											else {
												tryAssassin(assassinPath, false);
												if(hasSideEntry)
													tryAssassin(assassinPath, true);
											}
										}
										tryCaptureMoves(aN, assassinPath);
									}
								}
							}
						}
				
					// Advances to the next node. The walk continues inside the block until a
					// polarity-2 node appears.
					aN = aN.getNext();
					
					if(aN == null) {
						break;
					}
					
					if(((PssData)aN.item).polarity != 2) {
						continue;
					}
				}
				
				// Only reached by breaking out of PSTATS or the loop with aN on a polarity-2 node;
				// a null aN leaves the loop before this point.
				assert ((PssData)aN.item).polarity == 2;

				// A polarity-2 node sitting on the assassination square with vmt -2 or -3 is
				// re-costed like the stops in the walk above.
				PisStat3: {
					PssData xAn;
					
					if((xAn = (PssData)aN.item).sq != assassinationSquare || (xAn.vmt != -2 && xAn.vmt != -3)) {
						break PisStat3;
					}

					updateVictimPath(aN, assassinPath, false);
				}
				// Link moves are skipped when the next node is the assassination square with a
				// negative vmt other than -1. That node is extended by extendChain instead.
				if(aN.getNext() == null || ((PssData)aN.getNext().item).sq != assassinationSquare || ((PssData)aN.getNext().item).vmt == -1 || ((PssData)aN.getNext().item).vmt >= 0) {
					tryLinkMoves(aN, assassinPath);
				}
				// Every node after the polarity-2 node is either extended as an existing stop or
				// tried for link moves, using the same next-node test.
				if((aN = aN.getNext()) != null)
					do {
						if(((PssData)aN.item).sq == assassinationSquare && (((PssData)aN.item).vmt == -3 || ((PssData)aN.item).vmt == -2)) {
							extendChain(aN, assassinPath, 0);
						}
						else
							if(aN.getNext() == null || ((PssData)aN.getNext().item).sq != assassinationSquare || ((PssData)aN.getNext().item).vmt == -1 || ((PssData)aN.getNext().item).vmt >= 0) {
								tryLinkMoves(aN, assassinPath);
							}
					} while ((aN = aN.getNext()) != null);
				// Each path goes through the loop once. This break ends it after the tail has been
				// processed.
				break;
			}
		}
	}
	
	/**
	 * Tries each symbol index j listed in entry.observer[kind][template.maxUpper] for a
	 * single-node closed path. rr adds the distance to the target and the return distance from map
	 * j; ss adds the upper bound to the target and the lower bound from the target to j's partner
	 * square. Example: dr 3 and r 2 give rr 5, tried only if template.maxDistance is at least 5.
	 */
	private void tryAssassin(SearchNode assassinPath, boolean isForward) {
		Node aN = assassinPath.graph.head;
		assert assassinPath.closed && aN == assassinPath.graph.tail &&
				assassinPath.index > 15;
		int asqxy = (!isForward) ? assassinationSquare : assassinationSquare + Offsets.forward[index];
		int dr = aux.distances[((PssData)aN.item).sq][asqxy];
		int ur = aux.upperBounds[((PssData)aN.item).sq][asqxy];

		int[] x;
		if((x = entry.observer[assassinPath.kind][template.maxUpper]) != null) {
			int i = assassinPath.index;
			int y = victimPath.tag;
			boolean done = victimPath.done;
			boolean closed = victimPath.closed;
			for(int j : x) {
				DistanceMap z;
				int r = (z = entry.hashes.maps[j]).distance[asqxy][((PssData)aN.item).sq];
				int s = aux.lowerBounds[asqxy][z.symbol.partner];
				int rr = dr + r, ss = ur + s;

				if(rr <= template.maxDistance && ss <= template.maxUpper) {
					helper.clear();

					// Three nodes are placed after aN: the target carrying victimSquare, j's
					// partner square with vmt -3, then aN's own square again. discardNode later
					// removes them with the same rr and ss.
					Node placed = assassinPath.placeNode(aN, asqxy, victimSquare, rr, ss, 0);
					assassinPath.placeNode(assassinPath.placeNode(placed, z.symbol.partner, -3, 0, 0, 2), ((PssData)aN.item).sq, -3, 0, 0, 0);

					cursor.attach(assassinPath, aN, (PssData)placed.item, buffer, -1);
					// The path temporarily takes index j, so the template judges it as that
					// symbol. template.revert runs before the saved index i is restored.
					assassinPath.index = j;
					assert assassinPath.countB == assassinPath.countPlaced();
					if(template.accept(helper, assassinPath, searchDepth, false)) {
						victimPath.tag = assassinPath.kind;
						victimPath.closed = true;
						victimPath.done = isForward;

						if((blockedSquares & (1 << assassinPath.kind)) != 0)
							cursor.scanKind(assassinPath.kind, index, helper, pssSource, 
									template.maxDistance, template.state.bound);
						context.proceed();
						victimPath.tag = y;
						victimPath.closed = closed;
						victimPath.done = done;
					}
					template.revert(helper);
					assassinPath.index = i;
					template.reset(helper);
					assassinPath.discardNode(aN.getNext(), rr, ss);
					assert assassinPath.countB == assassinPath.countPlaced();
				}
			}
		}
	}
	
	// Returns a bit per assassin path (8..15) whose scan is needed, or 0xffff for all of them.
	private int computeBlockedSquares() {
		// nMin starts at -100 for side 0 and at 100 for side 1, so any real rank replaces it. It
		// ends as the highest (side 0) or lowest (side 1) tail rank among qualifying paths on
		// assassinFile. Example: side 0 tails on ranks 2 and then 4 give nMin -100, then 2, then
		// 4.
		int file, nMin;

		nMin = side == 0 ? -100 : 100;
		boolean push = false;
		for(file = 8; file <= 15; ++file) {
			SearchNode xPath;
			xPath = pssSource.paths[side][file];

			// The victim's own path counts when its tail's predecessor is on assassinFile. It also
			// sets push, which turns any later match into a full mask.
			if(file == victimSquare) {
				if((xPath.graph.tail.getPrev() != null
						&& (Tables.fileOf[((PssData)xPath.graph.tail.getPrev().item).sq] == assassinFile)
						&& (side == 0 && nMin < Tables.rankOf[((PssData)xPath.graph.tail.item).sq] || side == 1 &&
						nMin > Tables.rankOf[((PssData)xPath.graph.tail.item).sq]))) {
					nMin = Tables.rankOf[((PssData)xPath.graph.tail.item).sq];
					push = true;
				}
			}
			else
				if(!xPath.marked && xPath.closed && (xPath.tag != -3 && xPath.tag != -2) &&
						(Tables.fileOf[((PssData)xPath.graph.tail.item).sq] == assassinFile) &&
						xPath.graph.tail.getPrev() != null && (Tables.fileOf[((PssData)xPath.graph.tail.getPrev().item).sq] == assassinFile) &&
						(side == 0 && nMin < Tables.rankOf[((PssData)xPath.graph.tail.item).sq] ||
						side == 1 && nMin > Tables.rankOf[((PssData)xPath.graph.tail.item).sq])) {
					nMin = Tables.rankOf[((PssData)xPath.graph.tail.item).sq];
				}
		}
		
 		// No qualifying path leaves nMin at its start value, and the method returns 0, so no scans
 		// run.
 		if(nMin != 100 && nMin != -100) {
			SearchNode xy;
			int x;
			int retval = 0;

			for(x = 8; x <= 15; ++x) {
				xy = pssSource.paths[assassinColor][x];
				if(xy.marked)
					continue;

				// An assassin path whose closed tail lies beyond nMin on assassinFile marks its
				// slot. With push set it returns 0xffff at once.
				if(xy.closed && (xy.tag != -3 && xy.tag != -2) &&
						(Tables.fileOf[((PssData)xy.graph.tail.item).sq] == assassinFile) &&
						(assassinColor == 0 && nMin < Tables.rankOf[((PssData)xy.graph.tail.item).sq] ||
						assassinColor == 1 && nMin > Tables.rankOf[((PssData)xy.graph.tail.item).sq])) {
					if(push)
						return 0xffff;
					retval = retval | (1 << x);
					continue;
				}

				// Indices below 34 and 290..329 have no partner square checked. The others mark
				// their slot when the partner square is on assassinFile.
				if(xy.index < 34 || xy.index <= 329 && xy.index >= 290)
					continue;

				if(Tables.fileOf[SymbolInfo.partnerTable[assassinColor][xy.index]] == assassinFile) {
					retval = retval | (1 << x);
					continue;
				}
			}
			return retval;
		}
		return 0;
	}
	
	/**
	 * Temporarily turns a -2 or -3 stop into the victim's capture square. aN must have a
	 * predecessor, because xq is that node's square. A -2 stop is finished directly. A -3 stop
	 * with no extra cost is finished as well; otherwise the extra cost is added to the counts and
	 * checked by the template.
	 */
	private void updateVictimPath(Node aN, SearchNode assassinPath, boolean isForward) {
		int vmt, xq;
		long snapshot = 0;
		Node nA = aN;
		vmt = ((PssData)nA.item).vmt;
		assert (vmt == -2) || (vmt == -3);
		xq = ((PssData)nA.getPrev().item).sq;

		// The stamp is taken before countA and countB change. resetStamp at the end restores the
		// path after the nested search.
		if(vmt == -3)
			snapshot = assassinPath.takeStamp();
		((PssData)nA.item).vmt = victimSquare;
		int z = victimPath.tag;
		boolean done = victimPath.done;
		victimPath.done = isForward;
		victimPath.tag = assassinPath.kind;
		if(vmt == -3) {
			// Extra cost is the gap between path and plain bounds from the previous square.
			// Example: upper 5 and lower 3 give qq 2, so even with rr 0 the template must accept
			// the raised counts.
			int qq = aux.upperBounds[xq][((PssData)nA.item).sq] - aux.lowerBounds[xq][((PssData)nA.item).sq];
			int rr = aux.pathDistances[xq][((PssData)nA.item).sq] - aux.distances[xq][((PssData)nA.item).sq];

			if(qq <= 0 && rr <= 0) {
				finishSlot(assassinPath.kind);
			}
			else {
				assassinPath.countA += rr;
				assassinPath.countB += qq;
				helper.clear();

				//@formatter:off
				if(template.accept(helper, assassinPath, searchDepth, false)) {
					if((blockedSquares & (1 << assassinPath.kind)) != 0) {
						cursor.scanKind(assassinPath.kind, index, helper, pssSource, template.maxDistance, template.state.bound);
					}
					context.proceed();
				}
				template.revert(helper);
				template.reset(helper);
				//@formatter:on

				assassinPath.countA -= rr;
				assassinPath.countB -= qq;
			}
		}
		else {
			finishSlot(assassinPath.kind);
		}
		((PssData)nA.item).vmt = vmt;
		victimPath.tag = z;
		victimPath.done = done;
		if(vmt == -3)
			assassinPath.resetStamp(snapshot);
	}

	/**
	 * Proceeds without template.accept, for stops that already cost nothing extra. template.reset
	 * runs only when the scan reported true.
	 */
	private void finishSlot(int kind) {
		boolean recheck = false;

		helper.clear();
		if((blockedSquares & (1 << kind)) != 0) {
			recheck = cursor.scanKind(kind, index, helper, pssSource, 
					template.maxDistance, template.state.bound);
		}
		context.proceed();
		if(recheck)
			template.reset(helper);
	}
	
	/**
	 * Chooses the move kind for one node of a low-slot path. A node followed by an unmarked stop
	 * gets direct moves. A node followed by a -2 or -3 stop on the assassination square is left to
	 * that stop. A last node either continues an existing stop, moves directly when the path is
	 * open, or gets a placement on a closed path.
	 */
	private void dispatchNode(SearchNode assassinPath, Node aN, int extraBits) {
		
		if(aN.getNext() != null) {
			if(((PssData)aN.getNext().item).sq != assassinationSquare ||
					((PssData)aN.getNext().item).vmt == -1 || ((PssData)aN.getNext().item).vmt >= 0) {
				tryDirectMoves(aN, assassinPath, extraBits);
				return;
			}
		}
		else {
			if(assassinationSquare == ((PssData)aN.item).sq) {
				if(((PssData)aN.item).vmt >= 0 || ((PssData)aN.item).vmt == -1) {
					tryDirectMoves(aN, assassinPath, extraBits);
					return;
				}
				if(aN.getPrev() != null) {
					extendChain(aN, assassinPath, extraBits);
					return;
				}
			}
			else {

				if(!assassinPath.closed) {
					tryDirectMoves(aN, assassinPath, extraBits);
					return;
				}

				// Placement happens for a single node, for a node whose vmt is -2 or at least 0,
				// or for the second node of paths indexed 24, 25, 30 or 31.
				if(aN.getPrev() == null || ((PssData)aN.item).vmt >= 0 || ((PssData)aN.item).vmt == -2
						|| aN.getPrev().getPrev() == null &&
						(assassinPath.index == 25
						|| assassinPath.index == 24
						|| assassinPath.index == 30
						|| assassinPath.index == 31)) {
					tryPlacement(aN, assassinPath, extraBits);
				}
			}
		}
	
	}
	
	/**
	 * Adds a round trip from the last node: the assassination square, then back to the start
	 * square. nr is the there-and-back distance in the path's own map, so 3 there and 3 back give
	 * 6. The return node gets vmt -1 when entry.moveIndex is 0 and -3 otherwise. Both nodes are
	 * released in reverse order after the search.
	 */
	protected final void tryPlacement(Node aN, SearchNode assassinPath, int flags) {
		assert aN.getNext() == null && assassinPath.closed;

		DistanceMap z;
		int nr;
		if((nr = (z = entry.hashes.maps[assassinPath.index]).distance[((PssData)aN.item).sq][assassinationSquare] +
				z.distance[assassinationSquare][((PssData)aN.item).sq]) <= template.maxDistance) {
			Node qN = assassinPath.insertNode(aN, assassinationSquare, victimSquare, nr, 1);
			Node rN = assassinPath.insertNode(qN, ((PssData)aN.item).sq, (entry.moveIndex == 0 ? -1 : -3), 0, 0);
			int n = victimPath.tag;
			victimPath.tag = assassinPath.kind;
			helper.clear();
			//@formatter:off
			if(template.accept(helper, assassinPath, searchDepth | flags, false)) {
				
				if((blockedSquares & (1 << assassinPath.kind)) != 0)
					cursor.scanMask(0xff00, index, helper, pssSource, template.maxDistance, template.state.bound);
				context.proceed();
			}
			template.revert(helper);
			template.reset(helper);
			//@formatter:on
			assassinPath.releaseNode(qN, nr, 1);
			assassinPath.releaseOne(rN, 0);
			victimPath.tag = n;
		}
	}
	
	/**
	 * aN must already sit on the assassination square as a plain stop (vmt -1). Only the capture
	 * node is added, costed with the occupied self-distance, and depth flag 8 is ORed in.
	 */
	protected final void tryBlockedPlacement(Node aN, SearchNode assassinPath, int flags) {

		assert aN.getNext() == null &&
				((PssData)aN.item).sq == assassinationSquare &&
				((PssData)aN.item).vmt == -1;

		int k = assassinPath.kind;
		int i = assassinPath.index;

		DistanceMap z;
		int nr;
		if((nr = (z = entry.hashes.maps[i]).distanceOccupied[assassinationSquare][assassinationSquare]) <= template.maxDistance) {
			Node qN = assassinPath.insertNode(aN, assassinationSquare, victimSquare, nr, 1);
			int n = victimPath.tag;
			victimPath.tag = k;
			helper.clear();
			//@formatter:off
			if(template.accept(helper, assassinPath, searchDepth | 8, false)) {

				if((blockedSquares & (1 << assassinPath.kind)) != 0)
					cursor.scanMask(0xff00, index, helper, pssSource, template.maxDistance, template.state.bound);
				context.proceed();
			}
			template.revert(helper);
			//@formatter:on
			assassinPath.releaseNode(qN, nr, 1);
			template.reset(helper);
			victimPath.tag = n;
		}
	}
	
	/**
	 * Tries the promotion moves of a path whose last node has no successor while on the home rank.
	 * @param aNd
	 * @param assassinPath
	 */
	private void tryPromotionMoves(Node aNd, SearchNode assassinPath) {
		int[] stalefoul;
		// A value of 7 accepts stones of every size. For indices 290..329 only stones of the
		// path's block size match, and candidates come from the tracker table instead of the
		// observer table.
		int rr = 7;
		assert aNd.getNext() == null && 
				onHomeRank &&
				(assassinPath.index <= 34 || assassinPath.index >= 289);

		if(assassinPath.index >= 290 && assassinPath.index <= 329) {
			rr = SymbolInfo.blockSize[assassinPath.index];
			stalefoul = entry.tracker[assassinPath.kind][15];
		}
		else {
			stalefoul = entry.observer[assassinPath.kind][15];
		}

		if(stalefoul != null) {
			int i = assassinPath.index;
			int k = victimPath.tag;
			boolean n = victimPath.closed;
			for(int s : stalefoul) {
				SymbolInfo stone;
				// A candidate must have the assassination square as its partner square.
				if((stone = DirectionTable.entries[assassinColor][s]).partner != assassinationSquare)
					continue;
				if(!(rr == 7 || rr == stone.size))
					continue;

				int nr = aux.pathDistances[((PssData)aNd.item).sq][assassinationSquare];
				int ss = aux.upperBounds[((PssData)aNd.item).sq][stone.partner];
				helper.clear();

				Node sN;
				Node rN;
				sN = rN = assassinPath.placeNode(aNd, assassinationSquare, victimSquare, nr, ss, 2);
				// A closed path that is a single node away from the square also needs the move
				// back to its start. Its move-table distance is added to nr, so exchangeNodes
				// removes both placed nodes with the combined count.
				if(aNd.getPrev() == null && assassinPath.closed && assassinationSquare != ((PssData)aNd.item).sq) {
					MoveInfo z;
					int r;
					nr = nr + (r = (z = entry.moveTables.infos[stone.size]).distance[assassinationSquare][((PssData)aNd.item).sq]);
					sN = assassinPath.placeNode(rN, ((PssData)aNd.item).sq, -3, r, 0, 0);
				}
				cursor.attach(assassinPath, aNd, (PssData)rN.item, buffer, -1);
				assassinPath.index = s;
				assert assassinPath.countB == assassinPath.countPlaced();
				//@formatter:off
				if(template.accept(helper, assassinPath, searchDepth, false)) {

					victimPath.tag = assassinPath.kind;
					victimPath.closed = true;
					if((blockedSquares & (1 << assassinPath.kind)) != 0)
						cursor.scanKind(assassinPath.kind, index, helper, pssSource, template.maxDistance, template.state.bound);
					context.proceed();
					victimPath.tag = k;
					victimPath.closed = n;
				}

				template.revert(helper);
				assassinPath.index = i;
				template.reset(helper);
				assassinPath.exchangeNodes(aNd.getNext(), sN, nr, ss);
				assert assassinPath.countB == assassinPath.countPlaced();
				//@formatter:on
			}
		}
	}
	
	/**
	 * Tries capture moves from the last node of a path below index 34.
	 * @param aN
	 * @param assassinPath
	 */
	private void tryCaptureMoves(Node aN, SearchNode assassinPath) {
		assert aN.getNext() == null &&
				assassinPath.index < 34;

		Node nd = aN.getNext();
		
		int[] stalefoul;
		if((stalefoul = entry.observer[assassinPath.kind][15]) != null) {

			for(int s : stalefoul) {
				DistanceMap z;
				// For each observer symbol s, nr is the distance to the square in s's map, plus
				// the size-7 self-distance when s's partner square is the assassination square
				// itself.
				SymbolInfo gg = (z = registry.entries[assassinColor].hashes.maps[s]).symbol;
				MoveInfo moves = registry.entries[assassinColor].moveTables.infos[7];
				int nr, ss;

				nr = z.distance[((PssData)aN.item).sq][assassinationSquare];
				if(gg.partner == assassinationSquare) {
					nr = nr + moves.distance[assassinationSquare][assassinationSquare];
				}

				ss = aux.lowerBounds[((PssData)aN.item).sq][gg.partner];

				// Only candidates under both fixed thresholds are placed: partner square first,
				// then the capture node, and for a lone start node a return move.
				if(nr < 2222 && ss < 3333) {

					helper.clear();

					Node rN = assassinPath.placeNode(aN, gg.partner, -3, nr, ss, 2);
					cursor.attach(assassinPath, aN, (PssData)rN.item, buffer, -1);
					int i = assassinPath.index;
					assassinPath.index = s;
					Node qN = assassinPath.insertNode(rN, assassinationSquare, victimSquare, 0, 1);
					if(aN.getPrev() == null && assassinPath.closed && ((PssData)aN.item).sq != assassinationSquare) {
						int r = moves.distance[assassinationSquare][((PssData)aN.item).sq];
						nr = nr + r;
						assassinPath.placeNode(qN, ((PssData)aN.item).sq, -3, r, 0, 0);
					}
					assert assassinPath.countB == assassinPath.countPlaced();
					//@formatter:off
					if(template.accept(helper, assassinPath, searchDepth, false)) {

						int k = victimPath.tag;
						boolean n = victimPath.closed;
						
						victimPath.tag = assassinPath.kind;
						victimPath.closed = true;
						if((blockedSquares & (1 << assassinPath.kind)) != 0)
							cursor.scanMask(0xff00, index, helper, pssSource, template.maxDistance, template.state.bound);
						context.proceed();
						
						victimPath.tag = k;
						victimPath.closed = n;
					}
					
					template.revert(helper);
					assassinPath.index = i;
					template.reset(helper);
					if(nd != null)
						assassinPath.exchangeNodes(aN.getNext(), nd.getPrev(),
							nr, ss + 1);
					else
						assassinPath.discardNode(aN.getNext(),
							nr, ss + 1);
					
					assert assassinPath.countB == assassinPath.countPlaced();
					//@formatter:on
				}
			}
		}
	}
	
	/**
	 * Routes the path from aN through the assassination square (or the square in front of it)
	 * before continuing to the following node.
	 * @param aN
	 * @param assassinPath
	 * @param isForward
	 */
	private void tryRouteAlong(Node aN, SearchNode assassinPath, boolean isForward) {
		if(((PssData)aN.item).direction == 3)
			return;

		Node qN;
		PssData next;
		// qN is aN's successor, so the caller must make sure one exists.
		int nsq = (next = (PssData)(qN = aN.getNext()).item).sq;

		// Direction 1 refuses targets on a lower file and direction 2 on a higher file. Direction
		// 3 was already refused above.
		int nFileDiff = assassinFile - Tables.fileOf[((PssData)aN.item).sq];
		if(nFileDiff < 0 && ((PssData)aN.item).direction == 1 ||
				nFileDiff > 0 && ((PssData)aN.item).direction == 2)
			return;

		int pr = Tables.rankOf[nsq];
		
		// The next node must lie beyond the target rank in the assassin's direction. Example:
		// color 0 with assassinRank 5 needs pr above 5, or above 6 for the forward square.
		if((isForward && (this.assassinColor == 0 && assassinRank + 1 < pr ||
				(this.assassinColor == 1 && assassinRank - 1 > pr))) ||
				(!isForward && (this.assassinColor == 0 && assassinRank < pr ||
				(this.assassinColor == 1 && assassinRank > pr)))) {

			int i = isForward ? assassinationSquare + Offsets.forward[index] : assassinationSquare;
			// n is 1 when the next node has vmt -2 or a victim square. The occupied tables are
			// used then.
			int n = (next.vmt != -2 && next.vmt < 0) ? 0 : 1;
			int s = ((PssData)aN.item).sq;
			DistanceMap z = entry.hashes.maps[assassinPath.index];

			int upperDirect, upperDetour;
			if(n != 0) {
				upperDirect = z.upperBoundOccupied[s][nsq];
				upperDetour = aux.upperBounds[s][i] + z.upperBoundOccupied[i][nsq];
			}
			else {
				upperDirect = z.upperBound[s][nsq];
				upperDetour = aux.upperBounds[s][i] + z.upperBound[i][nsq];
			}
			// Extra cost of the detour compared with the direct step. Example: direct 4 and detour
			// 2 + 3 give 1. With maxDistance 0, only detours that add no distance are tried.
			int ss = upperDetour - upperDirect;
			if(template.maxUpper >= ss) {
				int maxDistance = template.maxDistance;
				int distDirect, distDetour;
				if(n != 0) {
					distDirect = z.distanceOccupied[s][nsq];
					distDetour = aux.pathDistances[s][i] + z.distanceOccupied[i][nsq];
				}
				else {
					distDirect = z.distance[s][nsq];
					distDetour = aux.pathDistances[s][i] + z.distance[i][nsq];
				}
				int nr = distDetour - distDirect;
				if(maxDistance > 0 || distDetour == distDirect) {
					int k = assassinPath.kind;
					Node rN = assassinPath.placeNode(aN, i, victimSquare, nr, ss, 0);
					int tag = victimPath.tag;
					boolean done = victimPath.done;
					victimPath.done = isForward;
					victimPath.tag = k;
					if(template.accept(helper, assassinPath, searchDepth, true)) {
						// The cursor is attached to the new leg only when that leg's upper bound
						// exceeds 1. The next node's vmt is saved around the attach and restored
						// after proceed.
						if(aux.upperBounds[s][i] > 1) {
							cursor.attach(assassinPath, aN, (PssData)rN.item, buffer, -1);
						}
						int vmt = next.vmt;
						cursor.attach(assassinPath, rN, next, buffer, -1);
						if((blockedSquares & (1 << assassinPath.kind)) != 0)
							cursor.scanKind(assassinPath.kind, index, helper, pssSource,
								template.maxDistance, template.state.bound);
						context.proceed();
						next.vmt = vmt;
					}
					template.revert(helper);
					template.reset(helper);
					assassinPath.exchangeNodes(aN.getNext(), qN.getPrev(), nr, ss);
					victimPath.tag = tag;
					victimPath.done = done;
				}
			}
		}
	}

	private void tryLinkMoves(Node aN, SearchNode assassinPath) {
		// Costs come from the move table of the path's block size, not from its distance map.
		int size = SymbolInfo.blockSize[assassinPath.index];
		MoveInfo moves = entry.moveTables.infos[size];
		if(aN.getNext() == null && assassinPath.closed) {
			if(((PssData)aN.item).polarity == 2) {
				// A closed path ending on a polarity-2 node at the assassination square gets a
				// capture node of fixed cost 2. Other polarity-2 last nodes get a round trip to
				// the square and back. A last node of a closed path without polarity 2 gets
				// nothing.
				if(((PssData)aN.item).sq == assassinationSquare) {
					if(2 <= template.maxDistance) {
						Node qN = assassinPath.insertNode(aN, assassinationSquare, victimSquare, 2, 1);
						int tag = victimPath.tag;
						victimPath.tag = assassinPath.kind;
						if(template.accept(helper, assassinPath, searchDepth, true)) {
							if((blockedSquares & (1 << assassinPath.kind)) != 0)
								cursor.scanMask(0xff00, index, helper, pssSource, template.maxDistance, template.state.bound);
							context.proceed();
						}
						template.revert(helper);
						template.reset(helper);
						assassinPath.releaseNode(qN, 2, 1);
						victimPath.tag = tag;
					}
					return;
				}
				int nr;
				if((nr = moves.distance[((PssData)aN.item).sq][assassinationSquare]
						+ moves.distance[assassinationSquare][((PssData)aN.item).sq]) <= template.maxDistance) {
					Node qN = assassinPath.insertNode(aN, assassinationSquare, victimSquare, nr, 1);
					Node rN = assassinPath.insertNode(qN, ((PssData)aN.item).sq, (entry.moveIndex == 0 ? -1 : -3), 0, 0);
					int tag = victimPath.tag;
					victimPath.tag = assassinPath.kind;
					if(template.accept(helper, assassinPath, searchDepth, true)) {
						if((blockedSquares & (1 << assassinPath.kind)) != 0)
							cursor.scanMask(1 << assassinPath.kind & blockedSquares, index, helper, pssSource,
									template.maxDistance, template.state.bound);
						context.proceed();
					}
					template.revert(helper);
					template.reset(helper);
					assassinPath.releaseNode(qN, nr, 1);
					assassinPath.releaseOne(rN, 0);
					victimPath.tag = tag;
				}
				return;
			}
		}
		else {
			int sq = ((PssData)aN.item).sq;
			int maxDistance = template.maxDistance;
			int needed;
			int nr;
			// A node with a successor pays the detour minus the direct move; for example 2 + 3
			// against 4 needs 1. The last node of an open path pays the plain distance, and needed
			// stays 0 unless that distance reaches the 2222 threshold.
			if(aN.getNext() != null) {
				int nextSq = ((PssData)aN.getNext().item).sq;
				int direct = moves.distance[sq][nextSq];
				int detour = moves.distance[sq][assassinationSquare] + moves.distance[assassinationSquare][nextSq];
				needed = detour - direct;
				nr = needed;
			}
			else {
				nr = moves.distance[sq][assassinationSquare];
				needed = nr < 2222 ? 0 : 2222;
			}
			if(maxDistance >= needed) {
				Node qN = assassinPath.insertNode(aN, assassinationSquare, victimSquare, nr, 1);
				if(template.accept(helper, assassinPath, searchDepth, true)) {
					int tag = victimPath.tag;
					boolean closed = victimPath.closed;
					// Here the victim tag takes SymbolInfo.kindOf of the path index rather than
					// assassinPath.kind.
					victimPath.tag = SymbolInfo.kindOf[assassinPath.index];
					victimPath.closed = true;
					if((blockedSquares & (1 << assassinPath.kind)) != 0)
						cursor.scanMask(1 << assassinPath.kind & blockedSquares, index, helper, pssSource,
								template.maxDistance, template.state.bound);
					context.proceed();
					victimPath.tag = tag;
					victimPath.closed = closed;
				}
				template.revert(helper);
				template.reset(helper);
				assassinPath.releaseNode(qN, nr, 1);
			}
		}
	}

	protected final void tryDirectMoves(Node aN, SearchNode assassinPath, int flags) {
		int kind = assassinPath.kind;
		int pathIndex = assassinPath.index;
		// these paths cannot start with a move through the assassination square
		if(aN.getPrev() == null && (kind == 0 && (pathIndex == 24 || pathIndex == 25) || kind == 2 && pathIndex == 30 || kind == 3 && pathIndex == 31)) {
			return;
		}
		int sq = ((PssData)aN.item).sq;
		int maxDistance = template.maxDistance;
		DistanceMap z;
		int toSquare = (z = entry.hashes.maps[pathIndex]).distance[sq][assassinationSquare];
		int savedCountA = assassinPath.countA;
		int nr;
		int needed;
		if(aN.getNext() != null) {
			int nextSq = ((PssData)aN.getNext().item).sq;
			// A pinned path adds no detour cost. It only needs the square to be reachable, and
			// countA is recomputed after the insertion and restored from savedCountA afterwards.
			if(assassinPath.pinned) {
				nr = 0;
				needed = toSquare < 2222 ? 0 : 2222;
			}
			else {
				int direct = z.distance[sq][nextSq];
				int detour;
				needed = nr = (detour = toSquare + z.distance[assassinationSquare][nextSq]) - direct;
			}
		}
		else {
			nr = toSquare;
			needed = toSquare < 2222 ? 0 : 2222;
		}
		if(maxDistance >= needed) {
			Node qN = assassinPath.insertNode(aN, assassinationSquare, victimSquare, nr, 1);
			if(assassinPath.pinned) {
				assassinPath.countA = assassinPath.computeCountA();
			}
			if(template.accept(helper, assassinPath, searchDepth | flags, true)) {
				int tag = victimPath.tag;
				boolean closed = victimPath.closed;
				victimPath.tag = kind;
				victimPath.closed = true;
				if((blockedSquares & (1 << assassinPath.kind)) != 0)
					cursor.scanMask(0xff00, index, helper, pssSource, template.maxDistance, template.state.bound);
				context.proceed();
				victimPath.tag = tag;
				victimPath.closed = closed;
			}
			template.revert(helper);
			template.reset(helper);
			assassinPath.releaseNode(qN, nr, 1);
			assassinPath.countA = savedCountA;
		}
	}

	/**
	 * Uses an existing -3 stop, or a -2 stop on a low-kind path, on the assassination square as
	 * the capture. A -3 stop also raises countB by one for the duration of the search.
	 */
	final void extendChain(Node aN, SearchNode assassinPath, int flags) {
		assert ((PssData)aN.item).sq == assassinationSquare && aN.getPrev() != null;
		int vmt = ((PssData)aN.item).vmt;
		assert vmt == -3 || (vmt == -2 && assassinPath.kind < 8);
		((PssData)aN.item).vmt = victimSquare;
		int tag = victimPath.tag;
		victimPath.tag = assassinPath.kind;
		if(vmt == -3) {
			assassinPath.countB++;
		}
		if(template.accept(helper, assassinPath, searchDepth | flags, true)) {
			if((blockedSquares & (1 << assassinPath.kind)) != 0)
				cursor.scanMask(0xff00, index, helper, pssSource, template.maxDistance, template.state.bound);
			context.proceed();
		}
		template.revert(helper);
		template.reset(helper);
		if(vmt == -3) {
			assassinPath.countB--;
		}
		((PssData)aN.item).vmt = vmt;
		victimPath.tag = tag;
	}

	/**
	 * Extends the tail of an open path to the target square, using path distances and upper bounds
	 * from aux. The cursor is attached only when the upper bound exceeds 1, and discardNode
	 * removes the node with the same nr and ss.
	 */
	private void tryMoveAlongRank(SearchNode assassinPath, boolean isForward) {
		Node aN = assassinPath.graph.tail;
		int target = isForward ? assassinationSquare + Offsets.forward[index] : assassinationSquare;
		int nr = aux.pathDistances[((PssData)aN.item).sq][target];
		int ss = aux.upperBounds[((PssData)aN.item).sq][target];
		int kind = assassinPath.kind;
		boolean done = victimPath.done;
		victimPath.done = isForward;
		helper.clear();
		Node qN = assassinPath.placeNode(aN, target, victimSquare, nr, ss, 0);
		if(ss > 1) {
			cursor.attach(assassinPath, aN, (PssData)qN.item, buffer, -1);
		}
		int tag = victimPath.tag;
		victimPath.tag = kind;
		if(template.accept(helper, assassinPath, searchDepth, false)) {
			if((blockedSquares & (1 << assassinPath.kind)) != 0)
				cursor.scanKind(assassinPath.kind, index, helper, pssSource, template.maxDistance, template.state.bound);
			context.proceed();
		}
		template.revert(helper);
		template.reset(helper);
		assassinPath.discardNode(aN.getNext(), nr, ss);
		victimPath.tag = tag;
		victimPath.done = done;
	}

	@Override
	public String toString() {
		return "AssignAssassinOnSquareSeekPart [assassinColor=" + assassinColor + ", assassinationSquare="
				+ Tables.squareName(assassinationSquare) + ", victimPath=" + victimPath + "]";
	}
}
