/*
 * Keeps a path as a Chain of PssState links, starting from a head state built from label and
 * direction, together with running totals cost and extraCost and a mask. The link methods add or
 * cut states and change the totals by amounts the caller passes, and most of them put mask back to
 * 1. Many public methods only forward to these under other names. Subclasses supply minCost,
 * maxCost, costOf, countMarkedFor and copy; appendLink and prepare use them to recompute the
 * totals instead of adding deltas. toString renders the path as text through NameTable and
 * Squares.
 */
package ch.alnono.search.node;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.Ranks;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.Movement;
import ch.alnono.commons.moves.Movements;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.tables.sequence.Sequences;
import ch.alnono.commons.text.StateNames;
import ch.alnono.pss.state.Chain;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.pss.solver.visit.PssVisitor;

public abstract class Node implements ch.alnono.search.pss.model.state.Element {
	public final int direction;
	public boolean closed;
	public final int label;
	/** Other name of label. */
	public final int id;
	/**
	 * Set from Encoding.lookups[label] in both constructors and never changed afterwards.
	 */
	public final int lookup;
	/**
	 * toString treats values 290 to 329 specially and adds a move symbol at the path's end.
	 */
	public int ruleIndex;
	public final Chain chain;
	/** Other name of chain. */
	public final Chain context;
	public boolean flagged;
	/**
	 * Either an index into NameTable for the opposite direction (0 or more), or -1, -2 or -3, each
	 * of which toString prints with its own suffix.
	 */
	public int hint;
	public boolean marked;
	/**
	 * The totals are not recomputed from the chain by the remove methods, so each removal must
	 * pass the same amounts that were added for the links it drops.
	 */
	public int cost;
	public int extraCost;
	/**
	 * Most chain edits put this back to 1, and equals treats 1 as matching any mask.
	 */
	protected long mask;

	/**
	 * Builds a chain with Chain(25) whose single head link holds label and
	 * Sequences.initial[direction][label], with vMt -1 and sign 0. Label 0 gets hint -1 and every
	 * other label gets -3. cost and extraCost start at 0.
	 */
	protected Node(final int direction, final int label) {
		// copy values
		this.label = label;
		this.id = label;
		this.direction = direction;
		// set defaults
		flagged = false;
		closed = false;
		lookup = Encoding.lookups[label];
		ruleIndex = Encoding.ruleIndexes[label];
		// init chain
		chain = new Chain(25);
		context = chain;
		// copy label and sequence into head
		final PssState state = (PssState) chain.add().state;
		state.mt = label;
		state.sequence = Sequences.initial[direction][label];
		state.vMt = -1;
		state.sign = 0;
		// set hint symbol
		hint = (label == 0) ? -1 : -3;
		// set default masks
		mask = 1L;
	}

	/**
	 * The given chain is stored as passed, not copied, so this node and the caller hold the same
	 * Chain object.
	 */
	protected Node(final int direction, final int label, final int ruleIndex, final int hint, final boolean closed, final boolean flagged, final Chain chain,
					final int cost, final int extraCost) {
		// copy values
		this.direction = direction;
		this.label = label;
		this.id = label;
		lookup = Encoding.lookups[label];
		this.ruleIndex = ruleIndex;
		this.hint = hint;
		this.closed = closed;
		this.flagged = flagged;
		this.chain = chain;
		this.context = chain;
		// copy cost
		this.cost = cost;
		this.extraCost = extraCost;
		// set default masks
		mask = 1L;
	}

	/**
	 * Inserts before pre rather than after it and always writes sign 0.
	 */
	public final Link addLink(final Link pre, final int sequence, final int node, final int cost, final int weight) {
		final Link link = chain.insertBefore(pre);
		final PssState state = (PssState) link.state;
		state.mt = label;
		state.sequence = sequence;
		state.vMt = node;
		state.sign = 0;
		// reset history bits
		state.history.setSumBits(0L);
		state.history.setPriorBits(0L);
		// add cost; the weight is not applied here
		this.cost += cost;
		extraCost = extraCost;
		// set default masks
		mask = 1L;
		// return link
		return link;
	}
	
	/**
	 * Same as addLinkAtEnd except that position goes into sign. toString prints a move type for
	 * sign 2, and a star for sign 1 on the last rank of a flagged rule-290-to-329 path.
	 */
	public final Link addLinkWithValue(final Link pre, final int sequence, final int node, final int cost, final int weight, final int position) {
		final Link link = chain.insertAfter(pre);
		final PssState state = (PssState) link.state;
		state.mt = label;
		state.sequence = sequence;
		state.vMt = node;
		// copy position
		state.sign = position;
		// reset history bits
		state.history.setSumBits(0L);
		state.history.setPriorBits(0L);
		// add cost
		this.cost += cost;
		extraCost += weight;
		// set default masks
		mask = 1L;
		// return link
		return link;
	}

	/**
	 * Inserts directly after pre, which is the chain's tail only when pre is the tail.
	 */
	public final Link addLinkAtEnd(final Link pre, final int sequence, final int node, final int cost, final int weight) {
		final Link link = chain.insertAfter(pre);
		final PssState state = (PssState) link.state;
		state.mt = label;
		state.sequence = sequence;
		state.vMt = node;
		state.sign = 0;
		// reset history bits
		state.history.setSumBits(0L);
		state.history.setPriorBits(0L);
		// add cost
		this.cost += cost;
		extraCost += weight;
		// set default masks
		mask = 1L;
		// return link
		return link;
	}

	@Override
	public final void addFrontStep() {
		// Adds a link carrying the head's sequence, no node (-1), cost 2 and weight 0.
		// removeFrontStep later takes back as cost whatever lastMove the head's history then
		// holds.
		addLink(chain.head, ((PssState) chain.head.state).sequence, -1, 2, 0);
		((PssState) chain.head.state).history.setSteps(2);
	}

	@Override
	public final void removeFrontStep() {
		final int steps = ((PssState) chain.head.state).history.lastMove;
		removeFront(chain.head, steps, 0);
	}

	@Override
	public final void addBackStep(final int steps) {
		// With more than 2 steps the tail history records lastMove = steps, run = steps - 2 and
		// the flag bits 0x14. For example, 5 steps gives lastMove 5 and run 3, then a new link is
		// appended at cost 5. After the append the old tail is tail.previous(), where
		// removeBackStep reads lastMove.
		if (steps > 2) {
			final PssHistory history = ((PssState) chain.tail.state).history;
			history.lastMove = steps;
			history.run = steps - 2;
			history.flags |= 0x14;
		} else {
			((PssState) chain.tail.state).history.setSteps(2);
		}
		newLinkDefault(((PssState) chain.tail.state).sequence, -1, steps, 0);
	}

	@Override
	public final void removeBackStep() {
		// Takes back as cost the lastMove of the link before the tail, cuts at the tail, then
		// clears lastMove, run and flags on the tail that remains.
		final int steps = ((PssState) chain.tail.previous().state).history.lastMove;
		removeBack(chain.tail, steps, 0);
		((PssState) chain.tail.state).history.lastMove = 0;
		((PssState) chain.tail.state).history.run = 0;
		((PssState) chain.tail.state).history.flags = 0;
	}

	@Override
	public final Link appendLink(final Link pre, final int sequence, final int cost) {
		// create new link slot
		final Link link = chain.insertAfter(pre);
		final PssState state = (PssState) link.state;
		state.mt = label;
		state.sequence = sequence;
		state.vMt = -1;
		state.sign = 0;
		// The history is cleared completely here, whereas the other link methods reset only its
		// sum and prior bits.
		state.history.clear();
		// set default masks
		mask = 1L;
		// compute min cost
		this.cost = minCost();
		// return link
		return link;
	}

	@Override
	public final void relink(final Link link, final int cost) {
		// cost is set to the given value as an absolute total, not subtracted as a delta.
		this.cost = cost;
		chain.remove(link);
		// set default masks
		mask = 1L;
	}

	public final Link newLinkAt(final int sequence, final int node, final int cost, final int weight, final int position) {
		// Appends through chain.add() instead of inserting relative to a given link.
		final Link link = chain.add();
		final PssState state = (PssState) link.state;
		state.mt = label;
		state.sequence = sequence;
		state.vMt = node;
		// copy position
		state.sign = position;
		// reset history bits
		state.history.setSumBits(0L);
		state.history.setPriorBits(0L);
		// add cost
		this.cost += cost;
		extraCost += weight;
		// set default masks
		mask = 1L;
		// return link
		return link;
	}
	
	/** Other names under which the castling code calls addLinkAtEnd, newLinkDefault and removeFrontCost. */
	public final Link insert(final Link pre, final int sequence, final int node, final int cost, final int weight) {
		return addLinkAtEnd(pre, sequence, node, cost, weight);
	}

	public final Link addLink(final int sequence, final int node, final int cost, final int weight) {
		return newLinkDefault(sequence, node, cost, weight);
	}

	public final void attach(final Link link, final int cost) {
		removeFrontCost(link, cost);
	}

	/** Other names under which the older engine's tasks (003) call addLinkWithValue, removeBack and maxCost. */
	public final Link advance(final Link pre, final int sequence, final int node, final int cost, final int weight, final int position) {
		return addLinkWithValue(pre, sequence, node, cost, weight, position);
	}

	public final void removeCell(final Link link, final int cost, final int weight) {
		removeBack(link, cost, weight);
	}

	public final int computeHeight() {
		return maxCost();
	}

	/** Other names under which the assassin task calls addLinkAtEnd, addLinkWithValue, removeBack, removeFrontCost, takeMask and setMask. */
	public final Link insertStep(final Link pre, final int sequence, final int node, final int cost, final int weight) {
		return addLinkAtEnd(pre, sequence, node, cost, weight);
	}

	public final Link insert(final Link pre, final int sequence, final int node, final int cost, final int weight, final int position) {
		return addLinkWithValue(pre, sequence, node, cost, weight, position);
	}

	public final void truncate(final Link link, final int cost, final int weight) {
		removeBack(link, cost, weight);
	}

	public final void removeEntry(final Link link, final int cost) {
		removeFrontCost(link, cost);
	}

	public final long snapshot() {
		return takeMask();
	}

	public final void restore(final long mask) {
		setMask(mask);
	}

	/** Other name of moveLink, as the pawn capture search calls it. */
	public final void applyLink(final Link from, final Link to, final int cost, final int weight) {
		moveLink(from, to, cost, weight);
	}

	/** Other names of newLinkAt, removeFront and setMask, as the victim search calls them. */
	public final Link addLink(final int sequence, final int node, final int cost, final int weight, final int position) {
		return newLinkAt(sequence, node, cost, weight, position);
	}

	public final void updateLink(final Link link, final int cost, final int weight) {
		removeFront(link, cost, weight);
	}

	public final void removeLink(final Link link, final int cost, final int weight) {
		removeFront(link, cost, weight);
	}

	public void restoreMask(final long mask) {
		setMask(mask);
	}

	/** The older engine's getter names (003 AbstractPath), as its PawnCrossCaptures calls them. */
	public final int getSquare() {
		return getDirection();
	}

	public final int getDepth() {
		return getHint();
	}

	public final boolean isOpen() {
		return isFlagged();
	}

	public final Link getLast() {
		return getTail();
	}

	/** Other names of newLinkAt and removeFront, as the older engine's CastlingObstruction calls them. */
	public final Link enter(final int sequence, final int node, final int cost, final int weight, final int position) {
		return newLinkAt(sequence, node, cost, weight, position);
	}

	/** Other name of newLinkDefault, as the older engine's strategy board (003 board/Board) calls it. */
	public final Link enterPlain(final int sequence, final int node, final int cost, final int weight) {
		return newLinkDefault(sequence, node, cost, weight);
	}

	public final void pop(final Link link, final int cost, final int weight) {
		removeFront(link, cost, weight);
	}

	/** Other names, as the older engine's PromotionVariant calls them: minCost, prepare, moveLink. */
	public final int computeCostA() {
		return minCost();
	}

	public final Link resetRank(final int newRule) {
		return prepare(newRule);
	}

	public final void splice(final Link from, final Link to, final int cost, final int weight) {
		moveLink(from, to, cost, weight);
	}

	/** Other names under which the attack tasks call newLinkDefault, newLinkAt and removeFrontCost. */
	public final Link moveTo(final int sequence, final int node, final int cost, final int weight) {
		return newLinkDefault(sequence, node, cost, weight);
	}

	public final Link moveTo(final int sequence, final int node, final int cost, final int weight, final int position) {
		return newLinkAt(sequence, node, cost, weight, position);
	}

	public final Link addMove(final int sequence, final int node, final int cost, final int weight) {
		return newLinkDefault(sequence, node, cost, weight);
	}

	public final void undoMove(final Link link, final int cost) {
		removeFrontCost(link, cost);
	}

	/** Other name of removeFrontCost, as FinalSquareTask calls it. */
	public final void removeMove(final Link link, final int cost) {
		removeFrontCost(link, cost);
	}

	/** Cuts the path at link (and all after it) and takes back the costs (removeBack). */
	public final void restore(final Link link, final int cost, final int weight) {
		removeBack(link, cost, weight);
	}

	/** Other names of newLinkAt and removeFront (officer trap steps). */
	public final Link addStep(final int sequence, final int node, final int cost, final int weight, final int position) {
		return newLinkAt(sequence, node, cost, weight, position);
	}

	public final void removeStep(final Link link, final int cost, final int weight) {
		removeFront(link, cost, weight);
	}

	/**
	 * Like newLinkAt but always writes sign 0.
	 */
	public final Link newLinkDefault(final int sequence, final int node, final int cost, final int weight) {
		final Link link = chain.add();
		final PssState state = (PssState) link.state;
		state.mt = label;
		state.sequence = sequence;
		state.vMt = node;
		state.sign = 0;
		// reset history bits
		state.history.setSumBits(0L);
		state.history.setPriorBits(0L);
		// add cost
		this.cost += cost;
		extraCost += weight;
		// set default masks
		mask = 1L;
		// return link
		return link;
	}

	public final void removeFront(final Link link, final int cost, final int weight) {
		this.cost -= cost;
		extraCost -= weight;
		// Removes only this one link.
		chain.remove(link);
		// set default masks
		mask = 1L;
	}

	public final void removeBack(final Link link, final int cost, final int weight) {
		this.cost -= cost;
		extraCost -= weight;
		// Cut through detach rather than remove, so the costs passed must cover every link that
		// detach drops.
		chain.detach(link);
		// set default masks
		mask = 1L;
	}
	
	public final void moveLink(final Link from, final Link to, final int cost, final int weight) {
		this.cost -= cost;
		extraCost -= weight;
		// The range from..to goes through removeRange, and cost and weight must add up to what all
		// of its links contributed.
		chain.removeRange(from, to);
		// set default masks
		mask = 1L;
	}

	/**
	 * Only cost is reduced; extraCost is left as it was.
	 */
	public final void removeFrontCost(final Link link, final int cost) {
		this.cost -= cost;
		chain.remove(link);
		// set default masks
		mask = 1L;
	}

	public final void addCounts(final int cost, final int weight) {
		this.cost += cost;
		extraCost += weight;
	}

	/**
	 * Returns the current mask and resets it to 1, so setMask can later put the saved value back.
	 */
	public final long takeMask() {
		final long mask = this.mask;
		this.mask = 1L;
		return mask;
	}

	public final void resetMask() {
		mask = 1L;
	}

	/**
	 * Only the exact value 256 reverts to 1; a mask with 256 and other bits set stays as it is.
	 */
	public final void clearMaskFlag() {
		if (mask == 256L)
			mask = 1L;
	}	
	
	public final void setMask(final long mask) {
		this.mask = mask;
	}

	public final long getMask() {
		return mask;
	}
	
	public abstract int maxCost();

	public abstract int countMarkedFor(final int tarGroup);

	public abstract int minCost();

	public abstract int costOf(int cGroup);

	public abstract Node copy();
	
	@Override
	public final int getCost() {
		return cost;
	}
	
	@Override
	public final int getExtraCost() {
		return extraCost;
	}

	/**
	 * Walks the whole chain, head included, and turns every vMt of -3 into -1.
	 */
	public final void clearMarks() {
		for (Link link = chain.head; link != null; link = link.next())
			if (((PssState) link.state).vMt == -3)
				((PssState) link.state).vMt = -1;
	}

	public Link prepare(final int newRule) {
		// ruleIndex is set before minCost and maxCost run, so both totals are computed for the new
		// rule. The method always returns null.
		ruleIndex = newRule;
		// compute min cost
		cost = minCost();
		// compute max marks
		extraCost = maxCost();
		return null;
	}

	public long maskFor(final boolean starEnd) {
		// The default has all bits set for either argument, and subclasses may override it.
		return -1L;
	}

	public final int countLeft() {
		// The bits of the constant are cleared before counting. Direction 0 counts left, any other
		// direction counts right, and countRight mirrors this.
		final long nbrMask = mask & ~0x10101010101L;
		return (direction == 0 ? Squares.countLeft(nbrMask) : Squares.countRight(nbrMask));
	}

	public final int countRight() {
		final long nbrMask = mask & ~0x10101010101L;
		return (direction == 0 ? Squares.countRight(nbrMask) : Squares.countLeft(nbrMask));
	}

	public int visit(final PssVisitor pssVisitor, final int x, final int y) {
		// Fails unless a subclass overrides it.
		throw new IllegalStateException();
	}

	@Override
	public final int getDirection() {
		return direction;
	}

	@Override
	public final int getRuleIndex() {
		return ruleIndex;
	}

	@Override
	public final int getLabel() {
		return label;
	}

	@Override
	public final int getHint() {
		return hint;
	}

	@Override
	public final boolean isMarked() {
		return marked;
	}

	@Override
	public final boolean isFlagged() {
		return flagged;
	}

	@Override
	public final boolean isClosed() {
		return closed;
	}

	@Override
	public final Link getHead() {
		return chain.head;
	}

	@Override
	public final Link getTail() {
		return chain.tail;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + label;
		result = prime * result + extraCost;
		result = prime * result + cost;
		result = prime * result + lookup;
		result = prime * result + ruleIndex;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Node other = (Node) obj;
		final Node node = this;
		if (node.hint != other.hint) return false;
		if (node.direction != other.direction) return false;
		if (node.flagged != other.flagged) return false;
		if (node.closed != other.closed) return false;
		if (node.label != other.label) return false;
		if (node.extraCost != other.extraCost) return false;
		if (node.cost != other.cost) return false;
		if (node.lookup != other.lookup) return false;
		if (node.chain == null) {
			if (other.chain != null) return false;
		} 
		else if (!node.chain.equals(other.chain)) return false;
		// check last rule index
		if (node.ruleIndex != other.ruleIndex) return false;
		// check mask, the default mask matches any other
		if ((node.mask != other.mask) && ((node.mask != 1L) && (other.mask != 1L)))
			return false;
		// check marks
		if (node.marked != other.marked) return false;
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		// Starts with the name for ruleIndex when it is 0 or more, otherwise the name for label.
		buffer.append(NameTable.entries[direction][ruleIndex >= 0 ? ruleIndex : label].getName());
		// check for head marks
		boolean first = true;
		// "_??" follows the name when the first link after the head repeats the head's sequence.
		if (chain.head.next() != null && ((PssState) chain.head.next().state).sequence == ((PssState) chain.head.state).sequence)
			first = false;
		if (!first) buffer.append("_??");
		Link link = chain.head.next();
		boolean pMove = false;
		// check for proto
		if (ruleIndex >= 290 && ruleIndex <= 329) pMove = true;
		// loop over links
		boolean star = false;
		while (link != null) {
			final int seq = ((PssState) link.state).sequence;
			Movement move = null;
			// On a flagged path with rule 290 to 329, the last link gets a star suffix if it lies
			// on the direction's last rank with sign 1, and "_??=" plus the move symbol otherwise.
			if (link.next() == null && flagged && pMove) {
				// special move flag
				final int pForward = Encoding.categories[ruleIndex];
				move = Movements.table[direction][pForward];
				if ((Squares.rankOf[seq] == Ranks.last[direction]) && ((PssState) link.state).sign == 1) {
					// draw a star
					star = true;
				} else buffer.append("_??=").append(move.symbol);
			}
			if (((PssState) link.state).sign == 2) {
				final Encoding entry = NameTable.entries[direction][ruleIndex >= 0 ? ruleIndex : label];
				final char type = entry.moveIndex == -1 ? 'X' : Movements.table[0][entry.moveIndex].symbol;
				appendCell(buffer, seq, ((PssState) link.state).vMt);
				buffer.append("=").append(type);
			} else appendCell(buffer, seq, ((PssState) link.state).vMt);
			if (star) buffer.append("(").append(move.symbol).append(")");
			else if (link.next() != null && ((PssState) link.next().state).sequence == seq && (link.next().next() != null || !pMove)) buffer.append("_??");
			link = link.next();
		}
		// An unflagged path with rule 290 to 329 gets its move symbol after all the links instead.
		if (!flagged && pMove) {
			final int pForward = Encoding.categories[ruleIndex];
			final Movement move = Movements.table[direction][pForward];
			buffer.append("_??=").append(move.symbol);
		}
		if (closed) buffer.append("*");
		else if (flagged) buffer.append("<");
		// generate hint symbol
		if (hint >= 0) {
			// A hint of 0 or more names an entry of the opposite direction. -1 prints ".a" only
			// for an open node with a label other than 0, -2 prints ".d" and -3 prints ".u".
			final Encoding hsym = NameTable.entries[Indexes.opposite[direction]][hint];
			buffer.append(".").append(hsym.getName()).append(":");
		} else if (hint == -1 && !closed) {
			if (label != 0) buffer.append(".a");
		} else if (hint == -2) buffer.append(".d");
		else if (hint == -3) buffer.append(".u");
		return buffer.toString();
	}

	/**
	 * Writes the state name for move, then the short name of the opposite side's entry in brackets
	 * when move is 0 or more, or "[??]" when it is -2, and finally the square name.
	 */
	private void appendCell(final StringBuilder buffer, final int seq, final int move) {
		buffer.append(StateNames.of(move));
		if (move >= 0)
			buffer.append("[").append(NameTable.entries[Indexes.opposite[direction]][move].getShortName()).append("]");
		else if (move == -2) buffer.append("[??]");
		buffer.append(Squares.name(seq));
	}
}
