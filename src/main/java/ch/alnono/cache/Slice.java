package ch.alnono.cache;

import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.scoring.Score;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The Boards of one side by piece kind (1 king to 6 pawn) for the footprints of the side's
 * moves: apply sorts the footprints into one set per kind 1 to 4 and takes the Board of each
 * from the cache, or builds it.
 */
public final class Slice {

	private final ChessStateSet position;

	private final int color;

	/** Board by kind, 1 to 6; 0 stays null and 1 to 4 are null until apply has run. */
	public final Board[] boards;
	/** Other names of boards. */
	public final Board[] byType;
	public final Board[] cells;
	public final Board[] tables;

	private final ForbiddenPawnSet kingPieces;
	private final ForbiddenPawnSet queenPieces;
	private final ForbiddenPawnSet rookPieces;
	private final ForbiddenPawnSet bishopPieces;

	/** The footprints of the last apply. */
	public final List assignments;

	private final PieceCache cache;

	private final MdrcState pool;

	private final MmrcState sorter;

	/** The problem (context) is not needed by the Boards. */
	public Slice(ChessStateSet handler, PieceCache cache, Score context) {
		this.position = handler;
		this.color = handler.color;
		this.sorter = new MmrcState();
		this.pool = new MdrcState();
		boards = new Board[7];
		byType = boards;
		cells = boards;
		tables = boards;
		// The knight and the pawn get their Boards once, on no footprints; apply sets 1 to 4 only.
		boards[5] = new Board(handler.matrices[5], new ForbiddenPawnSet(), pool, sorter);
		boards[6] = new Board(handler.matrices[6], new ForbiddenPawnSet(), pool, sorter);
		kingPieces = new ForbiddenPawnSet();
		queenPieces = new ForbiddenPawnSet();
		rookPieces = new ForbiddenPawnSet();
		bishopPieces = new ForbiddenPawnSet();
		assignments = new ArrayList();
		this.cache = cache;
	}

	/**
	 * Sorts the footprints of moveSet into the sets of the king, queen, rook and bishop and sets
	 * boards[1] to boards[4] to the Boards of those sets.
	 */
	public final void apply(ForbiddenPawnSet moveSet) {
		kingPieces.clear();
		queenPieces.clear();
		rookPieces.clear();
		bishopPieces.clear();
		assignments.clear();
		// Each set takes the forbidden squares of moveSet, so a cache lookup also matches them.
		kingPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
		queenPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
		rookPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
		bishopPieces.forbiddenSquares.bits = moveSet.forbiddenSquares.bits;
		IndexedSet list = moveSet.getPawns();
		for (int n = 0; n < list.size(); n++) {
			Assignment item = (Assignment) list.get(n);
			assignments.add(item);
			boolean own = item.piece == color;
			// A footprint with flag 8 and without flag 0x100 counts as kind 0 for the own-side
			// tests, so none of the kinds 1 to 4 excludes it.
			int ownType = (item.flags & 8) != 0 && (item.flags & 0x100) == 0 ? 0 : item.sideIndex;
			// The opponent's kind is packed into bits 24 to 26 of the flags.
			int opponentType = (item.flags & 0x7000000) >> 24;
			// A piece's own footprints do not constrain it; with flag 0x40 only the king set gets
			// the footprint.
			if ((!own || ownType != 1 || (item.flags & 0x40) != 0) && (own || opponentType != 1)) {
				kingPieces.addPawn(item);
			}
			if ((item.flags & 0x40) == 0) {
				if ((!own || ownType != 2) && (own || opponentType != 2)) {
					queenPieces.addPawn(item);
				}
				int line = item.getKind();
				// The rook set needs flag 1 or a line of kind 4, 0 or 1, the bishop set flag 1 or
				// a line of kind 4, 3 or 2.
				if ((!own || ownType != 3) && ((item.flags & 1) != 0 || line == 4 || line == 0 || line == 1)
						&& (own || opponentType != 3)) {
					rookPieces.addPawn(item);
				}
				if ((!own || ownType != 4) && ((item.flags & 1) != 0 || line == 4 || line == 3 || line == 2)
						&& (own || opponentType != 4)) {
					bishopPieces.addPawn(item);
				}
			}
		}
		boards[1] = lookup(kingPieces, 1);
		boards[2] = lookup(queenPieces, 2);
		boards[3] = lookup(rookPieces, 3);
		boards[4] = lookup(bishopPieces, 4);
	}

	/**
	 * The cached Board of the kind for the set, or a new one, stored under a copy of the set (the
	 * live set is cleared by the next apply).
	 */
	private Board lookup(ForbiddenPawnSet pieces, int type) {
		Board analyzer = cache.find(pieces, type);
		if (analyzer == null) {
			analyzer = new Board(position.matrices[type], pieces.copy(), pool, sorter);
			cache.store(analyzer);
		}
		return analyzer;
	}
}
