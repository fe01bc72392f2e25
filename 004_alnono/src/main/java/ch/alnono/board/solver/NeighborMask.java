/*
 * Summarizes one rank as 8-bit file masks: rank 6 for side 0 and rank 1 otherwise. A bit is set in
 * occupied when its square is marked true, and in flanked when both neighboring files are marked
 * true or lie off the board. open is the complement of the squares that are both occupied and
 * flanked. Example: marks on files 0 to 2 give occupied 0x07, flanked 0x03 and open 0xFC.
 */
package ch.alnono.board.solver;

import ch.alnono.commons.geometry.Tables;

public final class NeighborMask {

	private int side;

	public final int occupied;
	public final int flanked;
	public final int open;

	public NeighborMask(int side, boolean[] bits) {
		this.side = side;
		occupied = calculateOccupancy(bits);
		flanked = calculateFlanks(bits);
		open = ~(flanked & occupied) & 0xff;
	}

	private int calculateOccupancy(boolean[] bits) {
		int line = side == 0 ? 6 : 1;
		int fill = 0;
		for (int bit = 0; bit <= 7; bit++) {
			if (bits[Tables.lines[line][bit]]) {
				fill |= (1 << bit);
			}
		}
		return fill;
	}

	private int calculateFlanks(boolean alive[]) {
		int line = side == 0 ? 6 : 1;
		int fill = 0;
		for (int bit = 0; bit <= 7; bit++) {
			boolean leftFlank = bit == 0 || alive[Tables.lines[line][bit - 1]];
			boolean rightFlank = bit == 7 || alive[Tables.lines[line][bit + 1]];
			if (leftFlank && rightFlank) {
				fill |= (1 << bit);
			}
		}
		return fill;
	}

}
