/*
 * A mutable holder that CheckProtectionSearch passes to MoveSearch.searchMoves and then reads to
 * build a request; toString prints type through TYPE_NAMES.
 */
package ch.alnono.checkprotection;

import ch.alnono.search.graph.Spp;
import ch.alnono.pss.state.PssState;

final public class CheckProtectionPreRequest {

	public int type;
	public int cage;
	public Spp kingSpp;
	public Spp otherSpp;
	public Spp checkingSpp;
	public int manType;
	public Spp spp;
	public PssState pss;

	public String toString() {
		return "CheckProtectionPreRequest{" +
		"type=" + CheckProtectionRequest.TYPE_NAMES[type] +
		", cage=" + cage +
		", kingSpp=" + kingSpp +
		", checkingSpp=" + checkingSpp +
		'}';
	}
}
