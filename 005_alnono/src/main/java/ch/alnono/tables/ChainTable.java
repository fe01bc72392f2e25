package ch.alnono.tables;

import ch.alnono.engine.core.graph.nodes.NodeList;
import ch.alnono.moves.Context;

import java.util.ArrayList;
import java.util.List;

public final class ChainTable {
	/**
	 * The reference to the game state
	 */
	private final Context context;

	/**
	 * The chain slots.
	 */
	private final NodeList[] entries;

	/**
	 * The slot table, cleared to -1 on reset.
	 */
	private int[] slots;

	/**
	 * Pending entries, cleared on reset.
	 */
	private List pending;

	/**
	 * Creates a new table and clears it.
	 * 
	 * @param context
	 *            the game state
	 * @param entries
	 *            the chain slots
	 */
	public ChainTable(final Context context, final NodeList[] entries) {
		this.context = context;
		this.entries = entries;

		// Sized for 256 entries; reset() fills every one with -1, so a slot holding -1 has not
		// been assigned since the last reset.
		this.slots = new int[256];
		this.pending = new ArrayList();

		// Without this call every slot would start at 0 instead of -1.
		reset();
	}

	/**
	 * Clears the table
	 */
	public final void reset() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}

		pending.clear();
	}

}
