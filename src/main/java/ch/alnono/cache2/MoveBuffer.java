package ch.alnono.cache2;

/**
 * The slots of a SlaveSearch (one bit per slot 0 to 15) that made a move off their planned path
 * and were anchored again on the square they reached.
 */
final class MoveBuffer {

	/**
	 * Callers save and restore bits as one int around each recursion.
	 */
	static final class Marks {
		int bits;
	}

	final Marks marks = new Marks();
}
