/*
 * An immutable record of one check-protection result: the request it came from, the interceptor as
 * a row and column (used to look up its name in NameTable), the state it reaches, a flag and a
 * square mask.
 */
package ch.alnono.checkprotection;

import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.pss.state.PssState;

final public class CheckProtectionArtifact {

	public final CheckProtectionRequest request;
	public final int interceptorRow;
	public final int interceptorColumn;
	public final PssState position;
	public final boolean flag;
	public final Bitboard timeStamp;

	public CheckProtectionArtifact(CheckProtectionRequest request, int row, int column, PssState position, boolean flag, long timeStamp) {
		this.request = request;
		this.interceptorRow = row;
		this.interceptorColumn = column;
		this.position = position;
		this.flag = flag;
		// The long is wrapped in a Bitboard, and CheckProtectionSearch.getTimeStamp reads its bits
		// back. The expander ORs that value into the next artifact, so masks build up down the
		// stack.
		this.timeStamp = new Bitboard(timeStamp);
	}

	public String toString() {
		return "CheckProtectionArtifact{" +
			" request: " + request + ". Interceptor: "
			+ NameTable.entries[interceptorRow][interceptorColumn].name()
			+ " at : " + " " + position +
			" }";
	}
}
