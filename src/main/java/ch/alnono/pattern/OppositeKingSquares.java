package ch.alnono.pattern;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.attack.AttackTable;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;

/**
 * By castle type, extra king moves and piece type: squares on which a piece
 * does not cover the paths of the opposite king to its castling square.
 */
public class OppositeKingSquares {
	/**
	 * King squares handled, by side.
	 */
	public static final long[] bitPatterns = new long[2];

	static {
		bitPatterns[0] = 4674983669660663808L;
		bitPatterns[1] = 146093239676895744L;
	} // static

	private final int pieceType;
	private final int square;
	public final long[][][] reach;

	/**
	 * toString for box view.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OppositeKS: " + Squares.squareName(square));
		for (int cType : MoveTables.bitFlags) {
			sb.append("\ncType: " + MoveTables.castleNames[cType]);
			for (int fMobCount = 0; fMobCount <= 3; fMobCount++) {
				sb.append("\n  fM: " + fMobCount);
				int piece;
				piece = 1;
				while (piece <= 6) {
					if (reach[cType][fMobCount][piece] != 0)
						sb.append("\n    " + Piece.symbolTable[pieceType][piece]
								+ ":" + Squares.maskToString(reach[cType][fMobCount][piece]));
					piece++;
				}
			}
		}
		return sb.toString();
	} // toString()

	/**
	 * King lines of attack.
	 * 
	 * @param pieceType
	 *            Side, 0 or 1.
	 * @param square
	 *            Square of the king.
	 */
	public OppositeKingSquares(final int pieceType, final int square) {
		this.pieceType = pieceType;
		this.square = square;
		// Sized 8 castle types by 4 extra move counts by 7 kinds; all zero when the square is not
		// in bitPatterns.
		long[][][] tArray = new long[8][4][7]; // cType, extra moves, pType
		if ((bitPatterns[this.pieceType] & 1L << this.square) != 0) {
			int side = BoardConstants.sideOf[this.pieceType];
			int oppK = side == 0 ? 32 : 39;
			for (int bf : MoveTables.bitFlags) { // cType
				int opp = Squares.squareAt[Layout.homeRow[side]][Squares.castleOffset[bf]];
				long sKingBB = 1L << oppK | 1L << opp;
				// fewest king moves between square and opp
				int minMoves = Math.max(Math.abs(Squares.fileOf[this.square] - Squares.fileOf[opp]),
						Math.abs(Squares.rankOf[this.square] - Squares.rankOf[opp]));
				for (int fMobility = 0; fMobility <= 3; fMobility++) {
					// Up to 3 detour moves beyond the minimum are allowed, giving path unions for
					// 0 to 3 extra moves.
					long kMovesBB = reachableSquares(sKingBB, opp, fMobility + minMoves);
					for (int pType = 1; pType <= 6; pType++) {
						// Kind 6 starts from the intersection of both pawn square masks; all other
						// kinds start from every square.
						long allowed = pType == 6 ? Squares.pawnSquareMasks[0] & Squares.pawnSquareMasks[1] : -1L;
						for (int from = 0; from <= 63; from++) {
							if ((kMovesBB & 1L << from) != 0) {
								for (int to = 0; to <= 63; to++) {
									// A target square stays allowed only if the piece attacks it
									// from every path square; each path square strips the
									// unattacked targets.
									if ((allowed & 1L << to) != 0 && from != to
											&& !AttackTable.attacks[from][this.pieceType][pType][to]) {
										allowed &= ~(1L << to);
									}
								}
							}
						}
						tArray[bf][fMobility][pType] = allowed;
					} // foreach pType
				} // foreach fMobCount
			} // foreach cType
			// Combined castle types are bit unions of types 1, 2 and 4, so their entries are the
			// intersection of the single-type masks.
			for (int fMobility = 0; fMobility <= 3; fMobility++) {
				for (int pType = 1; pType <= 6; pType++) {
					tArray[3][fMobility][pType] = tArray[1][fMobility][pType]
							& tArray[2][fMobility][pType];
					tArray[5][fMobility][pType] = tArray[1][fMobility][pType]
							& tArray[4][fMobility][pType];
					tArray[6][fMobility][pType] = tArray[2][fMobility][pType]
							& tArray[4][fMobility][pType];
					tArray[7][fMobility][pType] = tArray[1][fMobility][pType]
							& tArray[2][fMobility][pType]
							& tArray[4][fMobility][pType];
				} // foreach pType
			} // foreach fMobCount
		}
		this.reach = tArray;
	}

	/**
	 * Union of the king paths from 'from' to the own square in exactly n moves
	 * that do not visit a square twice.
	 * 
	 * @param squares
	 *            Squares already on the path.
	 * @param from
	 *            From square.
	 * @param n
	 *            Number of remaining king moves.
	 * @return Bitfield of path squares.
	 */
	private long reachableSquares(long squares, final int from, int n) {
		// With no moves left, the squares gathered so far are the result.
		if (n == 0)
			return squares;
		int fx = Squares.fileOf[square];
		int fy = Squares.rankOf[square];
		int tx = Squares.fileOf[from];
		int ty = Squares.rankOf[from];
		// The last move must land on the king's own square, which the asserts require to be
		// adjacent.
		if (n == 1) {
			assert Math.abs(fy - ty) <= 1;
			assert Math.abs(fx - tx) <= 1;
			return squares | 1L << square;
		}
		long bb = 0;
		for (int ordinal = -1; ordinal <= +1; ordinal++) {
			int kx = tx + ordinal;
			// clip if to is out of range
			if (kx < 0 || kx > 7)
				continue; // out of range x
			// Prunes neighbours from which the target can no longer be reached in the remaining n
			// - 1 moves.
			if (Math.abs(fx - kx) > (n - 1))
				continue;
			for (int ordinal2 = -1; ordinal2 <= +1; ordinal2++) {
				int ky = ty + ordinal2;
				if (ky < 0 || ky > 7)
					continue; // out of range y
				if (Math.abs(fy - ky) > (n - 1))
					continue;
				int idx = Squares.squareAt[ky][kx];
				// Squares already on the path are skipped, so every path counted visits each
				// square at most once.
				if ((squares & 1L << idx) != 0)
					continue;
				bb |= reachableSquares(squares | 1L << idx, idx, n - 1);
			}
		}
		return bb;
	} // reachableSquares()
}
