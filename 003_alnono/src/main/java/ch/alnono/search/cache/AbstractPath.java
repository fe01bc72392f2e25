/*
 * Keeps a mutable path as a chain of PssNode cells, starting from a head cell, with two running
 * totals, costA and costB, and a set of flags. The step methods link or release cells through
 * Chain, adjust the totals by the amounts the caller passes, and set stamp back to 1. Subclasses
 * supply computeCostA and computeHeight so that extendTo and resetRank can rebuild the totals from
 * the chain itself. markDone and finish work as a pair, as do setState and reset: the first call
 * of each pair stores a count in a cell's countE and adds it to costA, and the second reads that
 * count back to subtract the same amount. toString renders the chain through piece and square
 * tables.
 */
package ch.alnono.search.cache;

import ch.alnono.engine.strategy.state.path.Chain;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.board.Board;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves2.Masks;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

/**
 * Common base for mutable path entries. Holds the chain of moves,
 * accumulated costs and the state flags.
 */
public abstract class AbstractPath implements PathState {

    public final int kind;
    public boolean finished;
    public final int depth;
    public final int limit;
    public int rank;
    public final Chain chain;
    public boolean complete;
    public int tag;
    public boolean flipped;
    /**
     * Running total, changed by deltas in the step methods and returned by getMaxLength; extendTo,
     * setFirst and resetRank overwrite it instead of adding to it.
     */
    public int costA;
    /**
     * Second running total, returned by getLength; resetRank recomputes it from computeHeight.
     */
    public int costB;

    /**
     * Set to 1 by each chain mutator; transient, so Java serialization skips it; countLeft and
     * countRight read it with some bits masked off.
     */
    protected transient long stamp;

    /**
     * Starts a chain of one cell on the StartPosition square for this kind and depth, with vMt -1.
     * depthIn indexes the Symbol tables, so it must lie within their range; the assert caps it at
     * 15, or at 7 for a plain AbstractPath. tag starts at -1 for depth 0 and at -3 otherwise.
     */
    protected AbstractPath(int kindIn, int depthIn) {
        assert depthIn <= 15 && !(getClass() == AbstractPath.class && depthIn >= 8);
        depth = depthIn;
        kind = kindIn;
        complete = false;
        finished = false;
        limit = Symbol.lengthsA[depthIn];
        rank = Symbol.ordered16[depthIn];
        chain = new Chain(17);
        PssNode n = (PssNode) chain.allocate().value;
        n.square = StartPosition.squareTable[kindIn][depthIn];
        n.vMt = -1;
        n.sign = 0;
        tag = depthIn == 0 ? -1 : -3;
        stamp = 1;
    }

    /**
     * Takes chainIn as given rather than adding a start cell; SimplePath uses it for copy and
     * createRoot, and limit is still derived from depthIn.
     */
    protected AbstractPath(int kindIn, int depthIn, int rankIn, int tagIn,
            boolean finishedIn, boolean completeIn, Chain chainIn, int a, int h) {
        assert !(getClass() == AbstractPath.class && depthIn >= 8);
        kind = kindIn;
        depth = depthIn;
        limit = Symbol.lengthsA[depthIn];
        rank = rankIn;
        tag = tagIn;
        finished = finishedIn;
        complete = completeIn;
        chain = chainIn;
        costA = a;
        costB = h;
        stamp = 1;
    }

    public abstract int computeHeight();

    public abstract int computeCost(int r);

    public abstract int computeCostA();

    public abstract int computeCostFor(int symbol);

    public abstract AbstractPath copy();

    /**
     * Clears sign and both per-cell cost values and adds cost to costA; unlike advance and
     * retreat, status is not added to costB.
     */
    public final Node pushStep(Node n, int sqToEnter, int expectedPiece, int cost, int status) {
        Node added = chain.push(n);
        PssNode pn = (PssNode) added.value;
        pn.square = sqToEnter;
        pn.vMt = expectedPiece;
        pn.sign = 0;
        pn.state.primaryCost.value = 0;
        pn.state.secondaryCost.value = 0;
        costA += cost;
        // status does not change costB here
        costB = costB;
        stamp = 1;
        return added;
    }

    /**
     * Identical to retreat except that the new cell's sign is set to smA; both add cost to costA
     * and status to costB.
     */
    public final Node advance(Node n, int sqToEnter, int expectedPiece, int cost, int status, int smA) {
        Node added = chain.insert(n);
        PssNode pn = (PssNode) added.value;
        pn.square = sqToEnter;
        pn.vMt = expectedPiece;
        pn.sign = smA;
        pn.state.primaryCost.value = 0;
        pn.state.secondaryCost.value = 0;
        costA += cost;
        costB += status;
        stamp = 1;
        return added;
    }

    @Override
    public final void markDone() {
        // Pushes a cell on the head's square with vMt -1 and cost 2, and records 2 in the head
        // cell's countE so that finish subtracts that same amount.
        pushStep(chain.head, ((PssNode) chain.head.value).square, -1, 2, 0);
        ((PssNode) chain.head.value).state.startPhase(2);
        ((PssNode) chain.head.value).state.countE = 2;
    }

    @Override
    public final void finish() {
        // Reads the count that markDone stored and zeros it before releasing the head cell,
        // subtracting the count from costA.
        int count = ((PssNode) chain.head.value).state.countE;
        ((PssNode) chain.head.value).state.countE = 0;
        pop(chain.head, count, 0);
    }

    @Override
    public final void setState(int phase) {
        // Phases above 2 set the counters directly, so phase 5 gives countA 5 and countC 3; lower
        // phases go through startPhase(2).
        if (phase > 2) {
            PssCounters state = ((PssNode) chain.tail.value).state;
            state.countA = phase;
            state.countC = phase - 2;
            state.flags |= 0x14;
        }
        else {
            ((PssNode) chain.tail.value).state.startPhase(2);
        }
        ((PssNode) chain.tail.value).state.countE = phase;
        // Adds a cell on the tail's square with vMt -1 and adds phase to costA; reset later
        // subtracts this using the countE stored just above.
        enterPlain(((PssNode) chain.tail.value).square, -1, phase, 0);
    }

    @Override
    public final void reset() {
        // Takes the phase from the cell before the tail, then releases from the tail, subtracting
        // that phase from costA, and clears the counters of the cell that is tail afterwards.
        int phase = ((PssNode) chain.tail.getPrevious().value).state.countE;
        removeCell(chain.tail, phase, 0);
        ((PssNode) chain.tail.value).state.countA = 0;
        ((PssNode) chain.tail.value).state.countC = 0;
        ((PssNode) chain.tail.value).state.countE = 0;
    }

    public final Node retreat(Node n, int sqToEnter, int expectedPiece, int cost, int status) {
        Node added = chain.insert(n);
        PssNode pn = (PssNode) added.value;
        pn.square = sqToEnter;
        pn.vMt = expectedPiece;
        pn.sign = 0;
        pn.state.primaryCost.value = 0;
        pn.state.secondaryCost.value = 0;
        costA += cost;
        costB += status;
        stamp = 1;
        return added;
    }

    /**
     * Resets all counters on the inserted cell, then recomputes costA over the whole chain instead
     * of adding a delta; costB is left unchanged.
     */
    @Override
    public final Node extendTo(Node n, int sqToEnter, int status) {
        Node added = chain.insert(n);
        PssNode pn = (PssNode) added.value;
        pn.square = sqToEnter;
        pn.vMt = -1;
        pn.sign = 0;
        pn.state.reset();
        stamp = 1;
        // Must follow the insert so that the new square is included in the sum.
        costA = computeCostA();
        return added;
    }

    @Override
    public final void setFirst(Node n, int symbol) {
        costA = symbol;
        chain.release(n);
        stamp = 1;
    }

    /**
     * Allocates a fresh cell instead of linking relative to an existing node, and stores distance
     * in sign; enterPlain does the same with sign 0.
     */
    public final Node enter(int position, int symbol, int cost, int h, int distance) {
        Node added = chain.allocate();
        PssNode pn = (PssNode) added.value;
        pn.square = position;
        pn.vMt = symbol;
        pn.sign = distance;
        pn.state.primaryCost.value = 0;
        pn.state.secondaryCost.value = 0;
        costA += cost;
        costB += h;
        stamp = 1;
        return added;
    }

    public final Node enterPlain(int position, int symbol, int cost, int h) {
        Node added = chain.allocate();
        PssNode pn = (PssNode) added.value;
        pn.square = position;
        pn.vMt = symbol;
        pn.sign = 0;
        pn.state.primaryCost.value = 0;
        pn.state.secondaryCost.value = 0;
        costA += cost;
        costB += h;
        stamp = 1;
        return added;
    }

    /**
     * Subtracts the given amounts before releasing the cell; callers must pass the amounts they
     * added, or the totals no longer match the chain.
     */
    public final void pop(Node n, int a, int b) {
        costA -= a;
        costB -= b;
        chain.release(n);
        stamp = 1;
    }

    /**
     * Same as pop except that costB is left unchanged.
     */
    public final void unlink(Node n, int a) {
        costA -= a;
        chain.release(n);
        stamp = 1;
    }

    /**
     * Makes one adjustment of a and b for the whole releaseFrom call.
     */
    public final void removeCell(Node startAt, int a, int b) {
        costA -= a;
        costB -= b;
        chain.releaseFrom(startAt);
        stamp = 1;
    }

    public final void splice(Node n, Node to, int a, int h) {
        costA -= a;
        costB -= h;
        chain.splice(n, to);
        stamp = 1;
    }

    /**
     * Changes both totals without touching the chain and, unlike the other mutators, leaves stamp
     * as it is.
     */
    public final void addCost(int a, int h) {
        costA += a;
        costB += h;
    }

    @Override
    public final int getMaxLength() {
        return costA;
    }

    @Override
    public final int getLength() {
        return costB;
    }

    /**
     * Walks every cell from the head and turns vMt -3 into -1; SimplePath.copy runs this on each
     * copy.
     */
    public final void clearTemporary() {
        for (Node n = chain.head; n != null; n = n.getNext()) {
            if (((PssNode) n.value).vMt == -3) {
                ((PssNode) n.value).vMt = -1;
            }
        }
    }

    /**
     * The assert requires Symbol.levels of the new rank to equal this path's depth; both totals
     * are then recomputed from the chain, and the method returns null.
     */
    public Node resetRank(int r) {
        assert (Symbol.levels[r] == depth);
        rank = r;
        costA = computeCostA();
        costB = computeHeight();
        return null;
    }

    public long peek(boolean forward) {
        return -1;
    }

    /**
     * Kind 0 counts the low part of the masked stamp and any other kind counts the high part;
     * countRight swaps the two.
     */
    public final int countLeft() {
        long value = stamp & ~0x10101010101L;
        if (kind == 0) {
            return Squares.countLow(value);
        }
        else {
            return Squares.countHigh(value);
        }
    }

    public final int countRight() {
        long value = stamp & ~0x10101010101L;
        if (kind == 0) {
            return Squares.countHigh(value);
        }
        else {
            return Squares.countLow(value);
        }
    }

    /**
     * Throws IllegalStateException unless a subclass overrides it.
     */
    public int evaluate(Board b, int flags, int guard) {
        throw new IllegalStateException();
    }

    /**
     * The interface getters read fields under other names: getSquare returns kind, getVMt returns
     * rank, getSign returns depth and getDepth returns tag.
     */
    @Override
    public final int getSquare() {
        return kind;
    }

    @Override
    public final int getVMt() {
        return rank;
    }

    @Override
    public final int getSign() {
        return depth;
    }

    @Override
    public final int getDepth() {
        return tag;
    }

    @Override
    public final boolean isMarked() {
        return flipped;
    }

    /**
     * isOpen returns complete and isReady returns finished.
     */
    @Override
    public final boolean isOpen() {
        return complete;
    }

    @Override
    public final boolean isReady() {
        return finished;
    }

    @Override
    public final Node getFirst() {
        return chain.head;
    }

    @Override
    public final Node getLast() {
        return chain.tail;
    }

    public final void resetStamp() {
        stamp = 1;
    }

    /**
     * Returns the current stamp and sets it back to 1.
     */
    public final long takeStamp() {
        long res = stamp;
        stamp = 1;
        return res;
    }

    public final void cycleStamp() {
        // Only the exact value 0x100 wraps back to 1; any other value is kept.
        if (stamp == 0x100) {
            stamp = 1;
        }
    }

    public final void setStamp(long aStamp) {
        stamp = aStamp;
    }

    @Override
    public int hashCode() {
        // Hashes depth, costB, costA, limit and rank, all of which equals also compares, so equal
        // paths get equal hashes. For example, depth 0 with every other field 0 gives 31 times 31
        // to the fourth, which is 28629151.
        final int prime = 31;
        int hc = 31 + depth;
        hc = prime * hc + costB;
        hc = prime * hc + costA;
        hc = prime * hc + limit;
        hc = prime * hc + rank;
        return hc;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so instances of different subclasses are never equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractPath other = (AbstractPath) obj;
        if (tag == other.tag && kind == other.kind && complete == other.complete && finished == other.finished
            && depth == other.depth && costB == other.costB && costA == other.costA && limit == other.limit
            && (chain == null ? other.chain == null : chain.equals(other.chain)) && rank == other.rank
            && flipped == other.flipped) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        {
            // The symbol is looked up by rank, or by depth when rank is negative.
            int symbol = rank >= 0 ? rank : depth;
            Symbol s = PieceTable.pieces[kind][symbol];
            sb.append(s.plain());
        }
        // A second cell on the same square as the head is marked with _??.
        if (chain.head.getNext() != null
            && ((PssNode) chain.head.getNext().value).square == ((PssNode) chain.head.value).square) {
            sb.append("_??");
        }
        boolean bn = false;
        Node n = chain.head.getNext();
        // Ranks 290 to 329 inclusive get the extra handling below, using a piece chosen through
        // Symbol.lengthsB.
        boolean pepCandidate = rank >= 290 && rank <= 329;
        while (n != null) {
            Piece borrowed = null;
            int sq = ((PssNode) n.value).square;
            // Applies only to the last cell of a complete path. If that cell's row mask equals
            // Layout.firstRow for kind and its sign is 1, the borrowed piece is printed in
            // parentheses after the cell; otherwise _??= and its symbol are printed before the
            // cell.
            if (n.getNext() == null && complete) {
                if (pepCandidate) {
                    borrowed = PieceTables.pieces[kind][Symbol.lengthsB[rank]];
                    if (Squares.rowMask[sq] == Layout.firstRow[kind] && ((PssNode) n.value).sign == 1) {
                        bn = true;
                    }
                    else {
                        sb.append("_??=").append(borrowed.baseSymbol);
                    }
                }
            }
            int vMt = ((PssNode) n.value).vMt;
            int sign = ((PssNode) n.value).sign;
            appendSymbol(sb, sq, vMt);
            // A cell with sign 2 is followed by = and the base symbol for s.rank, or by X when
            // s.rank is -1.
            if (sign == 2) {
                Symbol s;
                {
                    int symbol = rank >= 0 ? rank : depth;
                    s = PieceTable.pieces[kind][symbol];
                }
                char sym = s.rank == -1 ? 'X' : PieceTables.pieces[0][s.rank].baseSymbol;
                sb.append("=").append(sym);
            }
            if (bn) {
                sb.append("(").append(borrowed.baseSymbol).append(")");
            }
            else if (n.getNext() != null && ((PssNode) n.getNext().value).square == sq
                && (n.getNext().getNext() != null || !pepCandidate)) {
                sb.append("_??");
            }
            n = n.getNext();
        }
        // An incomplete path with a rank in that range gets the borrowed symbol at the end
        // instead.
        if (!complete && pepCandidate) {
            Piece borrowed = PieceTables.pieces[kind][Symbol.lengthsB[rank]];
            sb.append("_??=").append(borrowed.baseSymbol);
        }
        if (finished) {
            sb.append("*");
        }
        else if (complete) {
            sb.append("<");
        }
        // A non-negative tag prints a symbol from the table row at BoardConstants.padding[kind].
        // -1 prints .a only when the path is unfinished and depth is nonzero, -2 prints .d and -3
        // prints .u.
        if (tag >= 0) {
            Symbol highlight = PieceTable.pieces[BoardConstants.padding[kind]][tag];
            sb.append(".").append(highlight.plain()).append(":");
        }
        else if (tag == -1) {
            if (!finished) {
                if (depth != 0) {
                    sb.append(".a");
                }
            }
        }
        else if (tag == -2) {
            sb.append(".d");
        }
        else if (tag == -3) {
            sb.append(".u");
        }
        return sb.toString();
    }

    /**
     * Prints Masks.codeFor(vMt), then the display symbol in brackets when vMt is at least 0 or
     * [??] when vMt is -2, then the square label.
     */
    private void appendSymbol(StringBuilder sb, int sq, int vMt) {
        sb.append(Masks.codeFor(vMt));
        if (vMt >= 0) {
            Symbol s = PieceTable.pieces[BoardConstants.padding[kind]][vMt];
            sb.append("[").append(s.display()).append("]");
        }
        else if (vMt == -2) {
            sb.append("[??]");
        }
        sb.append(Squares.label(sq));
    }
}
