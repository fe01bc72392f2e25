package ch.alnono.b.a.b.splitter;

import ch.alnono.pss.state.PssState;

/**
 * A class to save a position to be able to undo it later.
 */
final class Snapshot
{
	/**
	 * The side to be played speculatively.
	 */
	int savedK;
	
	/**
	 * The sequence index to be played speculatively.
	 */
	int savedL = -1;
	
	/**
	 * The square index to be played speculatively.
	 */
	int savedM;
	
	/**
	 * The previously selected node in the PSS.
	 */
	PssState node;
}
