package ch.alnono.seeker.choice;

/**
 * The latest pawn matching index pair a seeker took (white and black index, zero-based).
 */
final class Progress {
	int whiteIndex;
	int blackIndex;
}
