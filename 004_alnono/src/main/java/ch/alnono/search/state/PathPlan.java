package ch.alnono.search.state;

import ch.alnono.game.state.Searcher;
import ch.alnono.board.distance.PatternMap;
import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.a.a.plan.AbstractPlan;
import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.solver.strategy.StrategyKey;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.format.Tables;
import ch.alnono.commons.pieces.ManTypeLookup;
import ch.alnono.commons.util.log.LogLevel;
import ch.alnono.commons.bitset.SearchUtils;
import ch.alnono.engine.state.Castling;
import ch.alnono.engine.state.MoveContext;
import ch.alnono.engine.state.PositionState;
import ch.alnono.ppm.condition.PpmConditionSet;
import ch.alnono.cache.paging.PassCache;
import ch.alnono.cache.paging.SearchNode;
import ch.alnono.search.proof.engine.tables.Context;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plan of passes whose spare moves and captures are reserved from a shared
 * position budget.
 */
public abstract class PathPlan extends AbstractPlan {

	private static final Logger logger =
			LoggerFactory.getLogger(PathPlan.class);

	/**
	 * Trace logging is only done when assertions are enabled.
	 */
	private static final boolean TRACE = PathPlan.class.desiredAssertionStatus();

	protected transient PassCache fastPassAssignmentCache;

	public PathPlan(final int variant, final int slotIdx,
			final int[] slotEntries,
			final Candidate[] pathElements,
			final PatternMap distanceMaps,
			final PieceAttacks attacks,
			final boolean condition,
			final int spareMw, final int spareC, final PositionState info,
			final Searcher searcher) {
		super(variant, slotIdx, slotEntries, pathElements, distanceMaps, attacks);
		this.isConditionPieceInPath = condition;
		this.spareMw = spareMw;
		this.spareC = spareC;
		this.budget = info;
		// Only slot 0 gets castling data; every other slot keeps it null, so code reading it must
		// check the slot first.
		if (slotIdx == 0) {
			this.castlingData = new Castling(variant, budget.context);
		} else {
			this.castlingData = null;
		}
        this.fastPassAssignmentCache =
        		new PassCache(variant, searcher);
		this.tables = info.tableEntry;
		// The used masks of all passes are ORed together, and every pass is given this plan as its
		// owner before any cost is computed from it.
		int p = 0;
		for (final Candidate path : pathElements) {
			path.setOwner(this);
			p |= path.usedPSS;
		}
		this.usedPSSMask = p;
		this.usedPSS = SymbolInfo.setBitPositions(p);
		this.fastDynMtxt = new int[16][];
	}

	/**
	 * The used ps.
	 */
	protected final int[] usedPSS;
	/**
	 * The used ps as bit mask.
	 */
	protected final int usedPSSMask;

	/**
	 * The spare moves.
	 */
	public int spareMw;

	/**
	 * The spare captures.
	 */
	public int spareC;

	/**
	 * The is condition piece in path.
	 */
	private boolean isConditionPieceInPath;

	/**
	 * The shared move and capture budget.
	 */
	protected final PositionState budget;

	/**
	 * The assignments.
	 */
	public int[] assignments;

	// Caching fields
	/**
	 * The fast dyn mtxt.
	 */
	public final int[][] fastDynMtxt;

	// Castling
	/**
	 * The castling data, only present for slot 0.
	 */
	protected final Castling castlingData;

	/**
	 * The table.
	 */
	protected final Context tables;

	protected abstract void prepare(MoveContext context);

	public abstract boolean isFeasible(int remaining);

	public abstract boolean isCompatible(int rank, int target);

	public abstract long costOf(StrategyKey key, MoveContext ctx);

	public abstract void applyAssignment(SearchNode[] slotChanges);

	public abstract long costOfAll(SearchNode[] changedSlots, MoveContext context);

	public abstract long costFor(MoveContext context);

	public abstract long costWithLimit(PpmConditionSet condition, long maxMoveCost);

	public abstract long costOfIndex(int i, MoveContext nodes);

	public abstract long deltaOf(SearchNode[] changedSlots, MoveContext context);

	public abstract long deltaOfIndex(int index, MoveContext nodes);

	public abstract long deltaOfItem(SearchNode sn, MoveContext context);

	public abstract long costOfItem(SearchNode pss, MoveContext ctx);

	public abstract long penaltyOf(SearchNode[] changedSlots, MoveContext context);

	public abstract long costWithFlag(MoveContext context, boolean emit);

	public abstract int countOf(int mp);

	public abstract Collection collectRange(
			SearchNode[] nodes, int index, int range);

	/**
	 * Reserves the growth of the spare moves and captures from the shared budget.
	 *
	 * @param currentTime unused
	 * @param newSpareM the new spare moves
	 * @param newSpareC the new spare captures
	 * @return 2 if the budget went negative, else flag 4 for reserved moves and
	 *         flag 8 for reserved captures
	 */
	protected final long reserveFreePieces(
			final boolean currentTime, final int newSpareM, final int newSpareC) {
		// The budget is decreased before the local spare count is checked, so on a return of 2 the
		// shared budget is already reduced while this plan still holds its old spare value; the
		// caller has to undo or discard it.
		long result = 0;

		// Only growth is reserved; a smaller or equal new value leaves both the budget and the
		// local count untouched. With spareMw 3, newSpareM 5 and a budget of 1, the budget becomes
		// -1 and 2 is returned.
		if(newSpareM > spareMw){
			if (TRACE) {
				SearchUtils.logAt(logger,LogLevel.DEBUG,
						"Setting freeMoves: ({} -> {})", budget.spareMw,
						(budget.spareMw - (newSpareM - spareMw)));
			}
			// allocating
			budget.spareMw -= (newSpareM - spareMw);

			// Returning here skips the capture part, so captures are never reserved once moves ran
			// out.
			if (budget.spareMw < 0){
				return 2L;
			}
			// applying
			spareMw = newSpareM;
			// Flags combine: 4 for moves, 8 for captures, 12 for both; 2 on its own means failure.
			result = 4L;
		}
		if(newSpareC > spareC){
			if (TRACE) {
				SearchUtils.logAt(logger,LogLevel.DEBUG,
						"Setting freeCaptures: ({} -> {})", budget.availableCapturePoints,
						(budget.availableCapturePoints - (newSpareC - spareC)));
			}
			// allocating
			budget.availableCapturePoints -= (newSpareC - spareC);
			if (budget.availableCapturePoints < 0){
				return 2L;
			}
			// applying
			spareC = newSpareC;
			result |= 8L;
		}
		return result;
	}

	/**
	 * Prepares the context and takes the given moves and captures from the shared budget.
	 *
	 * @param mc the moves to take
	 * @param cc the captures to take
	 * @param info the context
	 * @param result the flags to extend
	 * @return 2 if the budget went negative, else the flags with 4 and 8 added for taken moves and captures
	 */
	protected final long commitAllocation(
			final int mc, final int cc, final MoveContext info,
			final int result) {
		// The context is prepared before any budget change, and this happens even when both counts
		// are zero.
		prepare(info);
		long r = result;
		if (mc > 0){
			r |= 4;
			budget.spareMw -= mc;
			if (TRACE) {
				SearchUtils.logAt(logger,LogLevel.DEBUG,
						"Modified freeM: {}->{}", (budget.spareMw + mc),
						budget.spareMw);
			}
			// Unlike reserveFreePieces, the local spare count is raised before the budget check,
			// so on a return of 2 both sides have already changed.
			spareMw += mc;
			if (budget.spareMw < 0){
				return 2L;
			}
		}

		// A return of 2 from the moves step skips this part, leaving captures untaken.
		if (cc > 0){
			r |= 8;
			budget.availableCapturePoints -= cc;
			if (TRACE) {
				SearchUtils.logAt(logger,LogLevel.DEBUG,
						"Modified freeC: {}->{}", (budget.availableCapturePoints + cc),
						budget.availableCapturePoints);
			}
			spareC += cc;
			if (budget.availableCapturePoints < 0){
				return 2L;
			}
		}

		return r;
	}

	/**
	 * Stores the spare counts and the costs of every pass in the given backup.
	 *
	 * @param pa The backup to fill.
	 */
	public void saveState(final PassBackup pa) {
		// Move and capture costs are stored per pass index, so the backup must hold at least
		// passes.length entries.
		pa.allocatedMoves = spareMw;
		pa.allocatedCaptures = spareC;
		int[] localAllocatedMoveCapacity = pa.getMoveValues();
		int[] localAllocatedCaptureCapacity = pa.getCaptureValues();
		for (int cnt = 0; cnt < passes.length; cnt++) {
			Candidate candidate = ((Candidate[]) passes)[cnt];
			localAllocatedMoveCapacity[cnt] = candidate.moveCost;
			localAllocatedCaptureCapacity[cnt] = candidate.captureCost;
		}
	}

	/**
	 * Restores the values of the given backup that were recorded; -1 means not recorded.
	 *
	 * @param snapshot The backup.
	 */
	public void restoreState(final PassBackup snapshot) {
        // A value of -1 means it was never recorded, so the current value is kept.
        if(snapshot.allocatedMoves != -1){
            spareMw = snapshot.allocatedMoves;
        }
		if(snapshot.allocatedCaptures != -1){
            spareC = snapshot.allocatedCaptures;
        }
		int[] localAllocatedMoveCapacity = snapshot.rawMoveValues();
		int[] localAllocatedCaptureCapacity = snapshot.rawCaptureValues();
        // Each array is null until it has been requested on the backup, so only the halves that
        // were requested are restored.
        if(localAllocatedMoveCapacity != null && localAllocatedCaptureCapacity  != null){
        	for (int cnt = 0; cnt < passes.length; cnt++) {
        		if(localAllocatedMoveCapacity[cnt] != -1){
        			((Candidate[]) passes)[cnt].moveCost = localAllocatedMoveCapacity[cnt];
        		}
        		if(localAllocatedCaptureCapacity[cnt] != -1){
        			((Candidate[]) passes)[cnt].captureCost = localAllocatedCaptureCapacity[cnt];
        		}
        	}
        } else if(localAllocatedMoveCapacity != null){
        	for (int cnt = 0; cnt < passes.length; cnt++) {
        		if(localAllocatedMoveCapacity[cnt] != -1){
        			((Candidate[]) passes)[cnt].moveCost = localAllocatedMoveCapacity[cnt];
        		}
        	}
        } else if(localAllocatedCaptureCapacity  != null){
            for (int cnt = 0; cnt < passes.length; cnt++) {
            	if(localAllocatedCaptureCapacity[cnt] != -1){
            		((Candidate[]) passes)[cnt].captureCost = localAllocatedCaptureCapacity[cnt];
            	}
            }
        }
	}

	/**
	 * Restores all values of the given backup unconditionally.
	 *
	 * @param snapshot The backup.
	 */
	public void forceState(final PassBackup snapshot) {
        // Unlike restoreState, -1 markers are copied as they are, and both arrays must have been
        // requested, or this fails on null.
        spareMw = snapshot.allocatedMoves;
        spareC = snapshot.allocatedCaptures;
		int[] localAllocatedMoveCapacity = snapshot.rawMoveValues();
		int[] localAllocatedCaptureCapacity = snapshot.rawCaptureValues();
		for (int cnt = 0; cnt < passes.length; cnt++) {
			((Candidate[]) passes)[cnt].moveCost = localAllocatedMoveCapacity[cnt];
			((Candidate[]) passes)[cnt].captureCost = localAllocatedCaptureCapacity[cnt];
		}
	}
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("P [" + ManTypeLookup.names[variant] + "]\n");
		if(entries.length == 0){
			sb.append("  E\n");
			return sb.toString();
		}
		sb.append("EPS: {" + Tables.toText(entries) + "}\n");
		// The lowest minimum over all passes gives the slack shown after "+".
		int minCalcM = Integer.MAX_VALUE, minCalcC = Integer.MAX_VALUE;
		for (final Pass e : passes){
			if(minCalcM > e.minMoves)minCalcM = e.minMoves;
			if(minCalcC > e.minCount)minCalcC = e.minCount;
		}
		sb.append("allMCWPaths: {" +
				spareMw + ", " + spareC +
				"}.  +{" + (spareMw
						- minCalcM) + ", " + (spareC - minCalcC) + "}\n");
		if(assignments!=null){
			sb.append("Allass mt: {");
			for(int i = 0; i< assignments.length; i++){
				if (i > 0){
					sb.append(", ");
				}
				sb.append(DirectionTable.entries
						[tableIndex][assignments[i]].getName(true));
			}
			sb.append("}\np:\n");
			for(final int e: assignments){
				sb.append("  " + budget.context.labels[tableIndex][e] + "\n");
			}
		}

		return sb.toString();
	}


	@Override
	public int hashCode() {
		// Uses the same fields as equals, including the mutable spare counts and assignments, so
		// the hash changes whenever a plan reserves or is reassigned.
		int prime = 31;
		int result = super.hashCode();
		result = prime * result + usedPSSMask;
		result = prime * result + Arrays.hashCode(usedPSS);
		result = prime * result + Arrays.hashCode(assignments);
		result = prime * result + spareC;
		result = prime * result + spareMw;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)return true;
		if (obj == null)return false;
		if (getClass() != obj.getClass())return false;
		if (!super.equalsPlan(obj))return false;
		PathPlan other = (PathPlan) obj;
		if (usedPSSMask != other.usedPSSMask)return false;
		if (!Arrays.equals(usedPSS, other.usedPSS))return false;
		if (!Arrays.equals(assignments, other.assignments))return false;
		if (spareC != other.spareC)return false;
		if (spareMw != other.spareMw)return false;
		return true;
	}
}
