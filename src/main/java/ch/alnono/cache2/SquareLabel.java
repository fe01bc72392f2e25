/*
 * Renders a label as "G_" followed by a FlagSet built from Tables.SIZES[index].
 */
package ch.alnono.cache2;

import ch.alnono.search.model.FlagSet;
import ch.alnono.search.graph.Tables;

public final class SquareLabel {

	public int index;

	@Override
	public final String toString() {
		return "G_" + new FlagSet(Tables.SIZES[index]);
	}
}
