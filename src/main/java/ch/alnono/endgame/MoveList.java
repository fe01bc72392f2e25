/*
 * Raw-typed ArrayList created with initial capacity for 20 entries.
 */
package ch.alnono.endgame;

import java.util.ArrayList;

public final class MoveList extends ArrayList {

	public MoveList() {
		super(20);
	}

}
