package ch.alnono.solver;

/**
 * Status of the solving process
 */
public enum Status {

	NoSolution(10),
	Correct(20),
	Cooked(30),
	Exception(40),
	Aborted(50);

	/** @return Clone of all entries */
	public static Status[] getAll() {
		// The clone keeps callers from altering the array that values() hands out.
		return values().clone();
	}

	/** Integer code of the enum value */
	private int code;

	Status(int code) {
		this.code = code;
	}

}
