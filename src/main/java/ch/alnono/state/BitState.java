/*
 * Keeps two per-side int bit masks, fed through pending IntList queues, plus six per-side masks
 * keyed by an even value from 4 to 14. noteRightFirst and recordMask queue a bit index and raise
 * dirty from the add result. flush ORs each queued index into its mask, empties the queues and
 * clears dirty, while reset zeroes everything. Because the masks are ints, Java uses only the low
 * five bits of each shift count.
 */
package ch.alnono.state;

import ch.alnono.commons.indexed.IntList;

public final class BitState {
	private final int[] leftMasks;
	private final int[] rightMasks;
	/**
	 * Pending entries per side, folded into the masks by flush().
	 */
	private IntList[] leftSlots;
	private IntList[] rightSlots;
	public final int[] bitsAt4;
	public final int[] bitsAt6;
	public final int[] bitsAt8;
	public final int[] bitsAt10;
	public final int[] bitsAt12;
	public final int[] bitsAt14;
	public boolean dirty = false;

	public BitState() {
		leftSlots = new IntList[2];
		rightSlots = new IntList[2];

		leftMasks = new int[2];
		leftSlots[0] = new IntList(16);
		leftSlots[1] = new IntList(16);

		rightMasks = new int[2];
		rightSlots[0] = new IntList(16);
		rightSlots[1] = new IntList(16);

		this.bitsAt4 = new int[2];
		this.bitsAt6 = new int[2];
		this.bitsAt8 = new int[2];
		this.bitsAt10 = new int[2];
		this.bitsAt12 = new int[2];
		this.bitsAt14 = new int[2];
	}

	public final void reset() {
		leftSlots[0].clear();
		leftSlots[1].clear();

		leftMasks[0] = 0;
		leftMasks[1] = 0;

		rightSlots[0].clear();
		rightSlots[1].clear();
		rightMasks[0] = 0;
		rightMasks[1] = 0;

		bitsAt4[0] = 0;
		bitsAt4[1] = 0;

		bitsAt6[0] = 0;
		bitsAt6[1] = 0;
		
		bitsAt8[0] = 0;
		bitsAt8[1] = 0;

		bitsAt10[0] = 0;
		bitsAt10[1] = 0;

		bitsAt12[0] = 0;
		bitsAt12[1] = 0;

		bitsAt14[0] = 0;
		bitsAt14[1] = 0;

		dirty = false;
	}

	/**
	 * Each side's mask receives only its own queue, so the order of the four loops does not change
	 * the result.
	 */
	public final void flush() {
		for (int i = 0; i < rightSlots[0].size(); i++) {
			rightMasks[0] |= 1 << rightSlots[0].get(i);
		}

		for (int i = 0; i < rightSlots[1].size(); i++) {
			rightMasks[1] |= 1 << rightSlots[1].get(i);
		}

		rightSlots[0].clear();
		rightSlots[1].clear();

		for (int i = 0; i < leftSlots[0].size(); i++) {
			leftMasks[0] |= 1 << leftSlots[0].get(i);
		}

		for (int i = 0; i < leftSlots[1].size(); i++) {
			leftMasks[1] |= 1 << leftSlots[1].get(i);
		}

		leftSlots[0].clear();
		leftSlots[1].clear();
		dirty = false;
	}

	/**
	 * Returns the live array, so callers see later flushes and can write into it.
	 */
	public final int[] getRightMasks() {
		return rightMasks;
	}

	public final int[] getLeftMasks() {
		return leftMasks;
	}

	/**
	 * Queues first for the side's right mask, as recordMask queues it for the left mask.
	 */
	public final void noteRightFirst(final int side, final int first) {
		// Once any add reports true, dirty stays set until flush or reset.
		dirty |= (rightSlots[side].add(first));
	}

	public final void recordMask(final int side, final int first, final int third) {
		dirty |= (leftSlots[side].add(first));
		// Only the values 4, 6, 8, 10, 12 and 14 set an immediate bit. For example, third 8 with
		// first 3 ORs 8 into bitsAt8[side]; any other value only queues first.
		if (third > 2) {
			if (third == 4) {
				bitsAt4[side] |= 1 << first;
				
			} else if (third == 6) {
				bitsAt6[side] |= 1 << first;
				
			} else if (third == 8) {
				bitsAt8[side] |= 1 << first;
				
			} else if (third == 10) {
				bitsAt10[side] |= 1 << first;
				
			} else if (third == 12) {
				bitsAt12[side] |= 1 << first;
				
			} else if (third == 14) {
				bitsAt14[side] |= 1 << first;
			}
		}
	}

	public final IntList getRightSlots(final int side) {
		return rightSlots[side];
	}

	public final IntList getLeftSlots(final int side) {
		return leftSlots[side];
	}

}
