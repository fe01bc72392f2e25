/*
 * Tests strategy patterns against up to sixteen expected nodes indexed by label, plus an optional
 * condition parsed from text. A class initializer fills tables[0][2], tables[0][4], tables[1][2]
 * and tables[1][4] with two root nodes each for one side; the other entries stay null. accepts
 * applies the condition first and then checks moves 8 to 15 against the hints and rule indexes of
 * the nodes present.
 */
package ch.alnono.search.state.condition;

import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.pieces.Abbreviations;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.search.node.Node;
import ch.alnono.search.node.SearchNode;

import java.util.List;

public final class PpmContext {

	public final Node[] slots;
	private final int side;
	private final Condition condition;

	public static final PpmContext[][] tables = new PpmContext[2][5];

	static {
		SearchNode w11a = SearchNode.createRoot(0, 0, new ChessStateSet(0,true,List.of()));
		SearchNode w11b = SearchNode.createRoot(0, 2, new ChessStateSet(0,true,List.of()));
		SearchNode w11c = SearchNode.createRoot(0, 3, new ChessStateSet(0,true,List.of()));
		SearchNode b11a = SearchNode.createRoot(1, 0, new ChessStateSet(1,true,List.of()));
		SearchNode b11b = SearchNode.createRoot(1, 2, new ChessStateSet(1,true,List.of()));
		SearchNode b11c = SearchNode.createRoot(1, 3, new ChessStateSet(1,true,List.of()));
		PpmContext e = new PpmContext(0, null);
		e.addSlot(w11a);
		e.addSlot(w11c);
		PpmContext e3 = new PpmContext(0, null);
		e3.addSlot(w11a);
		e3.addSlot(w11b);
		tables[0][2] = e;
		tables[0][4] = e3;
		PpmContext b2 = new PpmContext(1, null);
		b2.addSlot(b11a);
		b2.addSlot(b11c);
		PpmContext b3 = new PpmContext(1, null);
		b3.addSlot(b11a);
		b3.addSlot(b11b);
		tables[1][2] = b2;
		tables[1][4] = b3;
	}

	private PpmContext(int side, Condition condition) {
		this.side = side;
		this.condition = condition;
		this.slots = new Node[16];
	}

	/**
	 * A null pattern gives a context with no condition, so only the slot checks apply.
	 */
	public static PpmContext create(int U, String pattern) {
		if(pattern != null)
			return new PpmContext(U, new SimplePpmCondition(pattern));
		else
			return new PpmContext(U, null);
	}
	
	/**
	 * True when at least one slot holds a node.
	 */
	public final boolean hasEntries() {
		return !(BoardHelper.countNonNull(slots) <= 0);
	}

	public final boolean accepts(StrategyPattern p) {
		if(condition != null)
			if(!condition.matches(p)) return false;

		for(int k = 8; k <= 15; ++k) {
			Node n;
			if((n = this.slots[k]) != null) {
				int actual;
				// A hint of -2 or 0 and above demands an empty move (-1) at that index; a hint of
				// -1 demands a non-empty one.
				if(((n.hint == -2
						|| n.hint >= 0)) && (actual = p.moves[k]) != -1)
					return false;
				if(n.hint == -1 && ((actual = p.moves[k]) == -1))
					return false;
				// From rule index 34 up, the pattern's piece kind must match the kind the encoding
				// expects; an empty move passes this check.
				if(n.label >= 8 && n.label <= 15 && n.ruleIndex >= 34) {
					int expectedP = Encoding.kinds[n.ruleIndex];
					if(((actual = p.moves[k]) >= 0) && (actual = Abbreviations.pieceKinds[actual])
							!= expectedP) return false;
					// For expected kind 4, the pool entry of the side's encoding rules out move 2
					// when it is 1, and move 3 when it is 0.
					if(expectedP == 4) {
						Encoding d;
						if((d = NameTable.table[side][n.ruleIndex]).index != -1) {
							int r = BoardTables.pool[d.index];
							if(p.moves[k] == 2 && r == 1
									|| p.moves[k] == 3 && r == 0)
								return false;
						}
					}
					
				}
			}
		}
		return true;
	}

	/**
	 * Places the node at its own label, so a second node with the same label replaces the first.
	 */
	private PpmContext addSlot(SearchNode node) {
		this.slots[node.label] = node;
		return this;
	}
}
