/*
 * Abstract base for a search pattern that counts the paths it has used (pathCount) and its path
 * budget, and draws both from the shared PositionState counters freeMoves and freeCaptures.
 * Subclasses supply the scoring, cost and move-listing methods. This class does the budget
 * accounting and records forced captures as Assignment entries in context.history, always calling
 * finish on the SearchBuffer with that list first. It also saves, restores and applies the
 * counters and each entry's cost and weight through a BackTracker. Equality and hashing combine
 * the superclass content with the flag union, its bits, the target squares and both counters.
 */
package ch.alnono.cache.pass;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.patterns.Patterns;
import ch.alnono.chess.castling.CastlingApplier;
import ch.alnono.chess.castling.PositionState;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.chess.state.Position;
import ch.alnono.search.node.MoveExpander;
import ch.alnono.search.node.Node;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.solver.model.AbstractPattern;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Base of the search patterns, keeping the path count and path budget spent by the pattern.
 */
public abstract class SearchNode<T extends Placement> extends AbstractPattern {
    static {
        // Obtains a logger once when the class loads; the returned logger is not stored anywhere.
        LoggerFactory.getLogger(SearchNode.class);
    }

    /**
     * Paths used so far; raised by consumeBudget, increased by chargeBudget, and overwritten from
     * a BackTracker by restoreState or applyState.
     */
    public int pathCount;
    /**
     * Counterpart of pathCount that is spent against context.freeCaptures instead of
     * context.freeMoves.
     */
    public int pathBudget;
    private boolean isEnabled;

    /**
     * Shared position state: its freeMoves and freeCaptures fall as this pattern spends, and its
     * history list receives the Assignment records.
     */
    protected final PositionState context;
    public int[] targetSquares;

    /** @see Encoding#bits(int) */
    protected final int[] maskBits;
    /**
     * Computed once in the constructor as the bitwise OR of every placement's flags; for example,
     * flags 0b0011 and 0b0100 give 0b0111.
     */
    protected final int combinedFlags;// all flags of the entries

    /**
     * Sixteen slots, each starting null; nothing in this class fills them.
     */
    public final int[][] pathsCache;

    /** The entries of the pattern as placements. */
    public final T[] placements;

    /**
     * The supplier reads context.tables.byRule[6] each time it is called, so the expander sees the
     * table present at that moment, not the one present at construction.
     */
    protected transient MoveExpander memo;

    /** null unless polv is 0 */
    protected final CastlingApplier hashTable;

    protected final Position searchOptions;

    protected boolean verbose;
    /** verbose, under the name ValidPassSet reads it. */
    protected final boolean minorBinding;
    protected final boolean detectCaptures;
    /**
     * Copied from the analyzer parameters: at level 1 recordCapture marks captures in the buffer,
     * and at level 2 recordDefense does.
     */
    private int crossCaptureLevel;

    /**
     * grade is stored as T[] with an unchecked cast, so callers must pass an array whose elements
     * are all T.
     */
    public SearchNode(final int length, final int polv, final int[] targetSquares, final Placement[] grade,
                      final ChessStateSet tbl, final boolean isEnabled, final int pathCount, final int pathBudget,
                      final PositionState state, final PositionAnalyzer proservices) {
        super(length, polv, targetSquares, grade, tbl);
        this.placements = (T[]) grade;
        this.isEnabled = isEnabled;

        this.pathCount = pathCount;
        this.pathBudget = pathBudget;

        this.context = state;
        this.hashTable = (polv == 0) ? new CastlingApplier(length, context.board) : null;

        this.memo = new MoveExpander(length, proservices, () -> SearchNode.this.context.tables.byRule[6]);
        this.searchOptions = state.position;

        // An empty grade leaves hashMix at 0, so combinedFlags is 0 and maskBits is
        // Encoding.bits(0).
        int hashMix = 0;
        for (final Placement entry : grade) {
            hashMix |= entry.flags;
        }
        combinedFlags = hashMix;
        maskBits = Encoding.bits(hashMix);

        pathsCache = new int[16][];
        this.verbose = proservices.distanceTableEnabled;
        this.minorBinding = verbose;
        detectCaptures = proservices.distanceTableForAll;
        crossCaptureLevel = proservices.parameters.crossCaptureDetectionLevel;
    }

    public abstract long scoreCandidate(final StrategyPattern guards, final SearchBuffer buffer);

    public abstract void refreshPieces(final Node[] pieces);

    public abstract long pieceMoveCost(final Node[] pieces, final SearchBuffer buffer);

    public abstract long spendQuota(final SearchBuffer buffer);

    public abstract long bidForSlot(final PpmContext request, final int depth);

    public abstract long evaluateSquare(final int pStake, final SearchBuffer buffer);

    public abstract long costOfSquare(final int pStake, final SearchBuffer buffer);

    public abstract long pieceCost(final Node piece, final SearchBuffer buffer);

    public abstract long pieceRisk(final Node piece, final SearchBuffer buffer);

    public abstract long costOfPieces(final Node[] pieces, final SearchBuffer buffer);

    public abstract long groupCost(final Node[] pieces, final SearchBuffer buffer);

    /**
     * Raises the path count and path budget to the given values, spending the difference from the context.
     *
     * @return 2 if a budget is exhausted, else the bits 4 and 8 for the raised values
     */
    protected final long consumeBudget(final boolean bidForDestructBPS, final int pathCount, final int pathBudget) {
        long mask = 0;
        // Only a raise spends: the gap between the requested and current count comes off
        // freeMoves. For example, a request of 5 over a current 3 takes 2. A lower or equal
        // request changes nothing.
        if (pathCount > this.pathCount) {
            context.freeMoves -= (pathCount - this.pathCount);
            // On overdraft, 2 is returned at once with freeMoves already lowered and
            // this.pathCount not updated; nothing here rolls the reduction back.
            if (context.freeMoves < 0) {
                return 2L;
            }
            this.pathCount = pathCount;
            mask = 4L;
        }

        // The budget works the same way against freeCaptures, and raising both gives mask 12. A 2
        // returned from this block leaves any pathCount raise from the first block in place.
        if (pathBudget > this.pathBudget) {
            context.freeCaptures -= (pathBudget - this.pathBudget);
            if (context.freeCaptures < 0) {
                return 2L;
            }
            this.pathBudget = pathBudget;
            mask |= 8L;
        }
        return mask;
    }

    /**
     * Adds the given path count and path budget, spending them from the context.
     *
     * @return 2 if a budget is exhausted, else the given mask with the bits 4 and 8 for the spent values
     */
    protected final long chargeBudget(final int pathCount, final int pathBudget, final SearchBuffer r, int mask) {
        snapshotCounts(r);// for undo
        // Unlike consumeBudget, the amounts are added, and this.pathCount grows before the
        // overdraft check. A return of 2 therefore leaves both the context and the counter already
        // changed.
        if (pathCount > 0) {
            // The bit is set before the check but is lost if 2 is returned; for example, mask 1
            // with pathCount 2 and pathBudget 0 yields 5 while freeMoves stays at or above 0.
            mask |= (1 << 2);
            context.freeMoves -= pathCount;
            this.pathCount += pathCount;
            if (context.freeMoves < 0) {
                return 2L;
            }
        }

        if (pathBudget > 0) {
            mask |= (1 << 3);
            context.freeCaptures -= pathBudget;
            this.pathBudget += pathBudget;
            if (context.freeCaptures < 0) {
                return 2L;
            }
        }
        return mask;
    }

    public abstract boolean isOccupied(final int pStake);

    public abstract boolean canReach(final int pStake, final int level);

    public abstract Collection listMoves(final Node[] moves, final int pStake, final int pathCount);

    /** Other name of listMoves, as the older engine's PromotionVariant calls it. */
    public final Collection collectPairs(final Node[] moves, final int pStake, final int pathCount) {
        return listMoves(moves, pStake, pathCount);
    }

    public abstract long flushPending(final SearchBuffer r, final boolean w_0);

    protected abstract long[] snapshotCounts(final SearchBuffer r);

    protected abstract boolean isAttackable(final int pStake);

    protected abstract boolean isGuarded(final int pStake, final int mode);

    /**
     * Records a forced capture threat of the moved piece.
     */
    /** recordDefense, recordCapture and recordPromotion under the names ValidPassSet calls them. */
    protected final void commitBinding(final Node pie, final SearchBuffer pac) {
        // Acts only when crossCaptureLevel is 2; see recordDefense.
        recordDefense(pie, pac);
    }

    protected final void bindMajor(final Node pie, final SearchBuffer pac) {
        recordCapture(pie, pac);
    }

    protected final void bindMinor(final Node pie, final SearchBuffer pac) {
        recordPromotion(pie, pac);
    }

    protected final void recordCapture(final Node pie, final SearchBuffer pac) {
        // Set only when the extra-cost-free branch adds an Assignment; the marks-based recording
        // at the end is then skipped.
        boolean entersCapt = false;
        // Only pieces whose label equals their ruleIndex are examined; px and py are the squares
        // held by the first and last links of the piece's chain.
        if (verbose && pie.label == pie.ruleIndex) {
            final int px = ((PssState) pie.chain.first.data).sequence;
            final int py = ((PssState) pie.chain.last.data).sequence;
            final int pdx = Math.abs(Squares.file[px] - Squares.file[py]);
            boolean threat = false;
            // With no extra cost, a threat needs at most one free capture left or a rank change of
            // exactly one. With extra cost, it needs equal file and rank distances, such as 3 and
            // 3, and entersCapt stays false.
            if (pie.extraCost == 0) {
                if (context.freeCaptures <= 1 || Math.abs(Squares.rank[px] - Squares.rank[py]) == 1) {
                    threat = true;
                    entersCapt = true;
                }
            } else {
                final int pdy = Math.abs(Squares.rank[px] - Squares.rank[py]);
                if (pdy == pdx) {
                    threat = true;
                }
            }

            if (threat) {
                // The fifth Assignment argument is 1 when the files differ by one, or when they
                // differ by two and no free moves remain; otherwise it is 4. For example, pdx 2
                // gives 1 with freeMoves 0 and 4 with freeMoves 3.
                final int alternativePIEInside = (pdx != 1 && !(context.freeMoves == 0 && pdx == 2)) ? 4 : 1;
                pac.finish(context.history);
                context.history.add(new Assignment(kind, pie.label, px, py, alternativePIEInside, 0L, 6));
            }
        }

        // Also reached when verbose is false; at level 1 it marks the capture for extra-cost-free
        // pieces whose label matches their rule index.
        if (!entersCapt) {
            if (crossCaptureLevel == 1) {
                if (pie.extraCost == 0 && pie.ruleIndex == pie.label) {
                    pac.marks.recordCapture(pie.label);
                }
            }
        }
    }

    protected final void recordPromotion(final Node pie, final SearchBuffer pac) {
        if (verbose && pie.label == pie.ruleIndex) {
            final int px = ((PssState) pie.chain.first.data).sequence;
            final int py = ((PssState) pie.chain.last.data).sequence;

            // Cost 1 records only when no free moves remain, then returns; cost 0 records when at
            // most one free move remains; any other cost records nothing.
            if (pie.cost == 1 && context.freeMoves == 0) {
                pac.finish(context.history);
                context.history.add(new Assignment(kind, pie.label, px, py, 1, 0L, Encoding.captureType[pie.label]));
                return;
            }
            if (pie.cost == 0 && context.freeMoves <= 1) {
                pac.finish(context.history);
                context.history.add(new Assignment(kind, pie.label, px, py, 1, 0L, Encoding.captureType[pie.label]));
            }
        }
    }

    protected final void recordDefense(final Node pie, final SearchBuffer pac) {
        // Uses the link before the chain's last one as px and the last link as py.
        if (crossCaptureLevel == 2 && (pie.label == 2 || pie.label == 3)) {
            final Matrix mat = ruleSet.byRule[3];
            final int px = ((PssState) pie.chain.last.previous().data).sequence;
            final int py = ((PssState) pie.chain.last.data).sequence;

            final int defensiveSquareFill = mat.distance[px][py];

            // Marks only when rule table 3 gives a distance of at most 2 and the squares differ;
            // for example, distance 1 marks, while distance 3 or px equal to py returns.
            if (defensiveSquareFill > 2 || px == py) {
                return;
            }

            pac.marks.recordCapture(pie.label);
        }
    }

    /**
     * Records the forced captures of the pieces on the target squares.
     */
    public final void recordTargetCaptures(final SearchBuffer pac, final int rammingTargetLevel) {
        if (!verbose) {
            return;
        }

        for (int ml = 0; ml < targetSquares.length; ml++) {
            final int tStake = targetSquares[ml];
            // Only target squares below 8 that the subclass reports as attackable are examined.
            if (tStake >= 8) {
                continue;
            }
            if (!isAttackable(tStake)) {
                continue;
            }

            final Node target = context.board.parameters[kind][tStake];

            // The move condition holds when no free moves remain, unless the variant is 4 with
            // rammingTargetLevel at most 1, or when variant 4 has exactly one left. For example,
            // variant 4 with level 0 and freeMoves 1 qualifies, but variant 4 with level 1 and
            // freeMoves 0 does not. The piece must also match its rule index and have hint -1,
            // cost 1 and the flag set.
            if ((((context.freeMoves == 0 && !(variant == 4 && rammingTargetLevel <= 1)) || (variant == 4 && context.freeMoves == 1)))
                    && (target.label == target.ruleIndex && target.hint == -1 && target.cost == 1 && target.flagged)) {
                pac.finish(context.history);
                final List captures = context.history;
                captures.add(new Assignment(kind, tStake, ((PssState) target.chain.first.data).sequence,
                        ((PssState) target.chain.last.data).sequence, 1, 0L, Encoding.captureType[tStake]));
            }

            // Checked separately from level 2 upward for guarded targets. It requires cost 0 where
            // the first rule requires cost 1, so one square adds at most one entry.
            if (rammingTargetLevel >= 2 && isGuarded(tStake, Encoding.squares[kind][tStake])
                    && target.label == target.ruleIndex && target.hint == -1 && target.cost == 0) {
                pac.finish(context.history);
                final List captures = context.history;
                captures.add(new Assignment(kind, tStake, ((PssState) target.chain.first.data).sequence,
                        ((PssState) target.chain.last.data).sequence, 1, 0L, Encoding.captureType[tStake]));
            }
        }
    }

    /**
     * Saves the path count, the path budget and the entry values.
     */
    public void saveState(final BackTracker t) {
        // Per-entry cost and weight go, index for index, into arrays the tracker provides for the
        // entry count.
        t.allocatedMWP = pathCount;
        t.allocatedCWP = pathBudget;
        final int[] lastInfo = t.lastFor(((Placement[]) entries).length);
        final int[] dc13Info = t.dutiesFor(((Placement[]) entries).length);
        for (int i = 0; i < ((Placement[]) entries).length; i++) {
            final Placement entry = ((Placement[]) entries)[i];
            lastInfo[i] = entry.cost;
            dc13Info[i] = entry.weight;
        }
    }

    /**
     * Restores the saved values; -1 marks a value that is left unchanged.
     */
    public void restoreState(final BackTracker t) {
        // A saved -1 leaves that counter as it is, so a tracker can restore just one of the two.
        if (t.allocatedMWP != -1) {
            pathCount = t.allocatedMWP;
        }
        if (t.allocatedCWP != -1) {
            pathBudget = t.allocatedCWP;
        }
        final int[] lastInfo = t.lastInfo();
        final int[] dc13Info = t.dutyInfo();
        // Either array may be null, and then only the other is applied; with both null no entry
        // changes. Inside an array, -1 skips that entry.
        if (lastInfo == null || dc13Info == null) {
            if (lastInfo != null) {
                for (int i = 0; i < ((Placement[]) entries).length; i++) {
                    if (lastInfo[i] != -1) {
                        ((Placement[]) entries)[i].cost = lastInfo[i];
                    }
                }
            } else if (dc13Info != null) {
                for (int i = 0; i < ((Placement[]) entries).length; i++) {
                    if (dc13Info[i] != -1) {
                        ((Placement[]) entries)[i].weight = dc13Info[i];
                    }
                }
            }
        } else {
            for (int i = 0; i < ((Placement[]) entries).length; i++) {
                if (lastInfo[i] != -1) {
                    ((Placement[]) entries)[i].cost = lastInfo[i];
                }
                if (dc13Info[i] != -1) {
                    ((Placement[]) entries)[i].weight = dc13Info[i];
                }
            }
        }
    }

    /**
     * Applies all saved values.
     */
    public void applyState(final BackTracker t) {
        // Unlike restoreState, copies every saved value without checking for -1 or null, so both
        // arrays must be present and at least as long as the entries.
        pathCount = t.allocatedMWP;
        pathBudget = t.allocatedCWP;
        final int[] lastInfo = t.lastInfo();
        final int[] dc13Info = t.dutyInfo();
        for (int i = 0; i < ((Placement[]) entries).length; i++) {
            ((Placement[]) entries)[i].cost = lastInfo[i];
            ((Placement[]) entries)[i].weight = dc13Info[i];
        }
    }

    @Override
    public String toString() {
        final StringBuilder msg = new StringBuilder();

        msg.append("P [").append(Patterns.names[variant]).append("]\n");
        // A pattern with no mapped squares prints only the header and an E line.
        if (squareMap.length == 0) {
            msg.append("  E\n");
            return msg.toString();
        }

        msg.append("EPS: {").append(Squares.names(squareMap));

        msg.append("}\n");

        // Despite their names, these hold the smallest cost and weight over the entries. The
        // +{...} pair is the counters minus these minima; for example, pathCount 5 with entry
        // costs 2 and 4 shows +3.
        int maxPC = Integer.MAX_VALUE;
        int maxMCW = Integer.MAX_VALUE;
        for (final Placement aPotentialEntry : (Placement[]) entries) {
            if (maxPC > aPotentialEntry.cost) {
                maxPC = aPotentialEntry.cost;
            }
            if (maxMCW > aPotentialEntry.weight) {
                maxMCW = aPotentialEntry.weight;
            }
        }
        msg.append("allMCWPaths: {").append(pathCount).append(", ").append(pathBudget).append("}.  +{")
                .append(pathCount - maxPC).append(", ").append(pathBudget - maxMCW).append("}\n");

        // Prints each target's short name followed by $, then the board piece on each target
        // square.
        if (targetSquares != null) {
            msg.append("Allass mt: {");
            for (int i = 0; i < targetSquares.length; i++) {
                if (i > 0) {
                    msg.append(", ");
                }
                msg.append(NameTable.names[kind][targetSquares[i]].shortName()).append('$');
            }

            msg.append("}\n");
            msg.append("p:\n");
            for (final int square : targetSquares) {
                final Node piece = context.board.parameters[kind][square];
                msg.append("  ").append(piece).append("\n");

            }
        }
        return msg.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same fields that equals compares, in the same order.
        int result = super.hashCode();
        result = prime * result + combinedFlags;
        result = prime * result + Arrays.hashCode(maskBits);
        result = prime * result + Arrays.hashCode(targetSquares);
        result = prime * result + pathBudget;
        result = prime * result + pathCount;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class must match, so instances of different subclasses never compare equal,
        // even with identical content.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.contentEquals(obj)) {
            return false;
        }
        final SearchNode other = (SearchNode) obj;
        if (combinedFlags != other.combinedFlags) {
            return false;
        }
        if (!Arrays.equals(maskBits, other.maskBits)) {
            return false;
        }
        if (!Arrays.equals(targetSquares, other.targetSquares)) {
            return false;
        }
        if (pathBudget != other.pathBudget) {
            return false;
        }
        return pathCount == other.pathCount;
    }
}
