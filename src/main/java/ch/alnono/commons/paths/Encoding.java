package ch.alnono.commons.paths;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;

/**
 * The piece codes (rule indices 0 to 393) and their tables.
 * <ul>
 * <li>0 to 15: the pieces on their start squares, by slot (0 king, 1 queen, 2 and 3 rooks a/h,
 * 4 and 5 bishops c/f, 6 and 7 knights b/g, 8 to 15 pawns a to h);</li>
 * <li>16 to 23: pawns 8 to 15 that may promote;</li>
 * <li>24 to 29: the king castled queenside (24), kingside (25), or with the choice open (26 to
 * 29); 30 to 33: the rooks of castling (30 d-file, 31 f-file, 32 and 33 with the choice open);</li>
 * <li>34 to 289: pawn p promoting on file c to kind k (34 + (p - 8) + 8c + 64(k - 2));</li>
 * <li>290 to 329: pawn p promoting to kind 2 to 5 on an open file;</li>
 * <li>330 to 393: pawn p promoting on file c to an open kind.</li>
 * </ul>
 * An instance is the entry of one code for one side (NameTable).
 */
public final class Encoding {

    public static final int CODES = 394;

    /** Kind of each slot: 1 king, 2 queen, 3 rook, 4 bishop, 5 knight, 6 pawn. */
    private static final int[] SLOT_KIND = {1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
    /** File of each officer slot's start square. */
    private static final int[] SLOT_FILE = {4, 3, 0, 7, 2, 5, 1, 6};

    /** Slot (0 to 15) a code belongs to. */
    public static final int[] level = new int[CODES];
    /** Kind a code stands for at the end (a promoted pawn: its new kind; 7 when still open). */
    public static final int[] kinds = new int[CODES];
    /** Start square of each code, [side][code]. */
    public static final int[][] squares = new int[2][CODES];
    /** Promotion square of each code, -1 if none or open, [side][code]. */
    public static final int[][] targetSquares = new int[2][CODES];

    static {
        // Each code gets its slot and kind from its range. Example: 141 = 34 + 3 + 8*5 + 64*1
        // gives slot 11, file 5 and kind 3.
        for (int r = 0; r < CODES; r++) {
            int slot;
            int kind;
            if (r < 16) {
                slot = r;
                kind = SLOT_KIND[r];
            } else if (r < 24) {
                // Codes 16 to 23 are the promotable pawns, so code 16 is pawn slot 8.
                slot = r - 8;
                kind = 6;
            } else if (r < 30) {
                slot = 0;
                kind = 1;
            } else if (r < 34) {
                // Even codes 30 and 32 are the a rook (slot 2), and odd codes 31 and 33 the h rook
                // (slot 3).
                slot = (r & 1) == 0 ? 2 : 3;
                kind = 3;
            } else if (r < 290) {
                // The low three bits of r - 34 pick the pawn and each block of 64 picks the kind,
                // so 34 to 97 are queens and 226 to 289 knights.
                slot = 8 + (r - 34) % 8;
                kind = 2 + (r - 34) / 64;
            } else if (r < 330) {
                // There are five codes per pawn, and kind 4 appears twice in the table. Example:
                // 297 gives slot 9 and table index 2, so kind 4.
                slot = 8 + (r - 290) / 5;
                kind = new int[] {2, 3, 4, 4, 5}[(r - 290) % 5];
            } else {
                // There are eight codes per pawn, one per promotion file, with kind 7 because the
                // promoted kind is still open.
                slot = 8 + (r - 330) / 8;
                kind = 7;
            }
            level[r] = slot;
            kinds[r] = kind;
            for (int side = 0; side <= 1; side++) {
                int back = side == 0 ? 0 : 7;
                // A square is file * 8 + rank. Officers start on rank 0 or 7, pawns on rank 1 or
                // 6. Example: slot 0 (file 4) for side 0 is square 32, and slot 8 for side 1 is
                // square 6.
                int start = slot < 8 ? SLOT_FILE[slot] * 8 + back : (slot - 8) * 8 + (side == 0 ? 1 : 6);
                if (r >= 24 && r < 34) {
                    // This overrides the start square for codes 24 to 33, indexed by r - 24: 24 on
                    // file 2, 25 on file 6, 26, 27 and 29 on file 4, 28 on file 2, 30 on file 3,
                    // 31 on file 5, 32 on file 0 and 33 on file 7.
                    int file = new int[] {2, 6, 4, 4, 2, 4, 3, 5, 0, 7}[r - 24];
                    start = file * 8 + back;
                }
                squares[side][r] = start;
                int promotionRank = side == 0 ? 7 : 0;
                int target = -1;
                if (r >= 34 && r < 290) {
                    // (r - 34) % 64 / 8 is the promotion file. For code 141 that is file 5, so the
                    // target is square 47 for side 0 and 40 for side 1.
                    target = ((r - 34) % 64 / 8) * 8 + promotionRank;
                } else if (r >= 330) {
                    // Codes 290 to 329 keep target -1 because their file is open.
                    target = ((r - 330) % 8) * 8 + promotionRank;
                }
                targetSquares[side][r] = target;
            }
        }
    }

    // codes -> kind
    public static final int[] pieceKinds = kinds;
    /**
     * Every name below that is assigned kinds refers to that one array, so a write through any of
     * them changes all of them.
     */
    public static final int[] pieceKind = kinds;
    public static final int[] pieceType = kinds;
    public static final int[] pieceTypes = kinds;
    public static final int[] typeKind = kinds;
    public static final int[] typeOfCode = kinds;
    public static final int[] kindOf = kinds;
    public static final int[] captureKind = kinds;
    public static final int[] moveKind = kinds;
    public static final int[] kindClass = kinds;
    public static final int[] captureType = kinds;
    public static final int[] specialTypes = kinds;
    /** Kind a code moves as before its promotion (Symbol.lengthsA; ExchangeEvaluator and ChannelRouter read it for a node not yet promoted, as 003 MoveGenerator). */
    public static final int[] defaultTypes = Symbol.lengthsA;
    public static final int[] classes = kinds;
    public static final int[] categories = kinds;
    public static final int[] promotionPiece = kinds;
    public static final int[] promotionCodes = kinds;
    public static final int[] pieceLevel = kinds;
    /** Kind a code moves as before its promotion (Symbol.lengthsA; ConflictResolver, as 003 ConflictChecker reads baseTypes). */
    public static final int[] pieceRoles = Symbol.lengthsA;
    /** Castling kind of a king code (Symbol.stepB; trellis/ThreatDetector, as 003 ThreatChecker). */
    public static final int[] types = java.util.Arrays.copyOf(Symbol.stepB, CODES);
    public static final int[] typeByCode = kinds;
    public static final int[] baseKinds = kinds;
    public static final int[] matrixIndexes = kinds;
    /** Castling kind of the king line's code (Symbol.stepB: 1 none, 4 queen side, 2 king side); RateOptimizer, as 003 PathEvaluator. */
    public static final int[] kindByFirst = java.util.Arrays.copyOf(Symbol.stepB, CODES);
    public static final int[] lineIndex = kinds;
    public static final int[] pieceIndex = kinds;
    /**
     * Both sides share the same kinds row.
     */
    public static final int[][] sideKinds = {kinds, kinds};

    // slot -> kind
    public static final int[] slotTypes = SLOT_KIND;
    /**
     * These public names refer to the private SLOT_KIND, so a write through them also changes what
     * symbol() prints.
     */
    public static final int[] typeOfIndex = SLOT_KIND;
    public static final int[] manTypes = SLOT_KIND;
    public static final int[] tableIndex = SLOT_KIND;
    /** Kind a code starts as (Symbol.lengthsA, = SLOT_KIND for the slots 0 to 15); RateOptimizer indexes it by slot and by a line's code, as 003 PathEvaluator reads lengthsA. */
    public static final int[] slotOrder = Symbol.lengthsA;
    public static final int[] pieceCodes = SLOT_KIND;

    // codes -> slot
    public static final int[] MAN = level;
    /**
     * Every name assigned level here refers to the one level array.
     */
    public static final int[] homeSlot = level;
    public static final int[] kindTable = level;
    /** Castling kind of a king code: 1 for the king at home (0), 4 castled queen side (24), 2 king side (25); 0 otherwise (Symbol.stepB). */
    public static final int[] kindSlots = java.util.Arrays.copyOf(Symbol.stepB, CODES);
    /**
     * kindSlots above is a separate copy of Symbol.stepB, cut or zero-padded to CODES entries. The
     * same holds for types and kindByFirst, so a write to one copy does not reach the others or
     * Symbol.stepB.
     */
    public static final int[] baseRules = level;
    public static final int[] pawnPart = level;
    public static final int[] slots = level;
    public static final int[] pieceSquares = level;

    // identities
    private static final int[] IDENTITY = new int[CODES];
    static {
        // Entry i holds i, so ruleIndexes maps every code to itself.
        for (int i = 0; i < CODES; i++) {
            IDENTITY[i] = i;
        }
    }
    public static final int[] ruleIndexes = IDENTITY;
    /** Kind a man moves as (Symbol.lengthsA): Node.lookup, as 003 AbstractPath.limit; FinalSquareTask picks the Matrix of the men 0 to 7 by it, as 003 FinalSquareAction. */
    public static final int[] lookups = Symbol.lengthsA;
    /** Kind a code moves as at the end of its path (Symbol.lengthsB; trellis/TrellisSearch picks the Board of a Slice by it, as 003 PathSearcher). */
    public static final int[] pieceSlots = Symbol.lengthsB;
    /**
     * Kind a line's code moves as, before its promotion and (for a node of sign 2 or 3) after it:
     * Scheduler picks the Board of a Slice by it, BundleFiller what it plays (6, a pawn: a landmark
     * request; 5, a knight: two moves), as 003 PathRewriter and MoveGenerator read lengthsA/B.
     */
    public static final int[] primaryIndex = Symbol.lengthsA;
    public static final int[] alternateIndex = Symbol.lengthsB;
    /** King code of a castling kind: 1 not castled (0), 2 king side (25), 4 queen side (24) (PathPatternCondition). */
    public static final int[] pieceIndexes = {-1, 0, 25, -1, 24};
    public static final int[] PIECE_INDEX = level;
    /** Rook slot castling in each castling kind (= Symbol.deltaA; PatternFinder, as 003 MoveGenerator). */
    public static final int[] wingForPhase = Symbol.deltaA;
    /** Rook slot castling in each castling kind (Symbol.deltaA: 2 -> 3, 4 -> 2). */
    public static final int[] altSlots = Symbol.deltaA;
    /** Pawn slot of each file (= Symbol.group8; PatternFinder, as 003 MoveGenerator). */
    public static final int[] twinEdges = Symbol.group8;
    public static final int[] squareIndex = level;
    public static final int[] squareCodes = Symbol.lengthsA;
    /**
     * Castlings a combined castling code leaves open, as bits 1 (none), 2 (short), 4 (long): king
     * 26 {0, 24}, 27 {0, 25}, 28 {24, 25}, 29 all three; rooks 32 {2, 30}, 33 {3, 31}; 0 for the
     * other codes (CastlingMover applies each castling of the code of a queued piece).
     */
    public static final int[] cache = new int[CODES];
    /** Castling class of a king code (Symbol.stepB): 1 not castled (0), 2 short (25), 4 long (24); 0 otherwise. */
    public static final int[] ruleClass = new int[CODES];
    static {
        // The bits are 1 home, 2 kingside and 4 queenside. Example: king code 26 = 1 | 4 = 5
        // leaves home and queenside castling open.
        cache[26] = 1 | 4;
        cache[27] = 1 | 2;
        cache[28] = 4 | 2;
        cache[29] = 1 | 2 | 4;
        cache[32] = 1 | 4;
        cache[33] = 1 | 2;
        // Every code except 0, 24 and 25 keeps class 0.
        ruleClass[0] = 1;
        ruleClass[25] = 2;
        ruleClass[24] = 4;
    }

    // file -> slot
    /** Slot of the officer starting on each file. */
    public static final int[] pieceOnFile = {2, 6, 4, 1, 0, 5, 7, 3};
    /**
     * slotForRank is the same array as pieceOnFile.
     */
    public static final int[] slotForRank = pieceOnFile;
    /** Kind of the officer starting on each file. */
    public static final int[] fileKind = {3, 5, 4, 2, 1, 4, 5, 3};
    /** Slot of the pawn of each file. */
    public static final int[] pawnIndexByFile = {8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * These four names share pawnIndexByFile.
     */
    public static final int[] fileOrder = pawnIndexByFile;
    public static final int[] indexByColumn = pawnIndexByFile;
    public static final int[] pieceOrder = pawnIndexByFile;
    public static final int[] baseIndex = pawnIndexByFile;

    // square -> ...
    public static final int[] columns = BoardTables.fileOf;
    /** Slot of a code (= level; PatternGroup's bit positions, as 003 PassTable reads Symbol.levels). */
    public static final int[] position = level;
    /** Slot of the piece starting on a square (either side), the pawn slot of its file elsewhere. */
    public static final int[] slotOf = new int[64];
    /**
     * The distance table (kind) a code moves by before its promotion (orderA, read by slot 0 to 15)
     * and after it (orderB): TorrentEngine.computeCounts, as 003 engine/solver/search/Solver reads
     * Symbol.lengthsA[slot] and Symbol.lengthsB[kind code].
     */
    public static final int[] orderA = Symbol.lengthsA;
    public static final int[] orderB = Symbol.lengthsB;
    static {
        // First every square gets the pawn slot of its file (sq >> 3 is the file). Example: square
        // 32 gives 12.
        for (int sq = 0; sq < 64; sq++) {
            slotOf[sq] = 8 + (sq >> 3);
        }
        // Start squares then overwrite the default, so this loop must run after the one above.
        // Example: square 32 becomes slot 0 (the king) again.
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot < 16; slot++) {
                slotOf[squares[side][slot]] = slot;
            }
        }
    }

    // squares of codes
    public static final int[][] originSquares = squares;
    public static final int[][] targets = targetSquares;
    public static final int[][] TARGET_SQUARE = targetSquares;

    // castling
    /** Wing of a castled king code: 0 queenside (24), 1 kingside (25); -1 otherwise. */
    public static final int[] wingOf = new int[CODES];
    public static final int[] castling = wingOf;
    /** Castling kind of a king code (= kindSlots, Symbol.stepB; PatternFinder's phase, as 003 MoveGenerator). */
    public static final int[] phaseOf = kindSlots;
    /** File of the king for each king code. */
    public static final int[] kingFileOf = new int[CODES];
    /**
     * Rook slot castling with the king, by castling kind (phaseOf: 2 king side, the h rook, slot 3;
     * 4 queen side, the a rook, slot 2): cache2/SlaveSearch reads it by its kind (MoveTables.promoRanks).
     */
    public static final int[] rookSlots = MoveTables.promoRanks;
    /** The two rook slots that can castle (a rook, h rook). */
    public static final int[] castlePieces = {2, 3};
    /** Slot of a code (= level, Symbol.levels; trellis/ThreatScanner, as 003 search/MoveChecker). */
    public static final int[] partnerOf = level;
    static {
        // Every code other than 24 and 25 keeps wing -1.
        java.util.Arrays.fill(wingOf, -1);
        wingOf[24] = 0;
        wingOf[25] = 1;
        for (int r = 0; r < CODES; r++) {
            // Side 0 is enough because the two sides' start squares differ only in rank. Example:
            // code 0 is square 32, so file 4.
            kingFileOf[r] = squares[0][r] >> 3;
        }
    }

    /** The kind a promoted pawn attacks as, the index of its distance table (Symbol.lengthsB, as kinds). */
    public static final int[] riderRule = kinds;
    /** Code of pawn slot p promoting on a file with an open kind, [slot][file]. */
    public static final int[][] combinedPawnRule = new int[16][8];
    static {
        // Rows 0 to 7 (the officers) stay 0. Example: pawn 10 on file 3 gives 330 + 16 + 3 = 349.
        for (int p = 8; p < 16; p++) {
            for (int f = 0; f < 8; f++) {
                combinedPawnRule[p][f] = 330 + 8 * (p - 8) + f;
            }
        }
    }

    /** Code of pawn slot p for each promotion kind (slots 0 to 4 as in Symbol.sparse16x6). */
    public static final int[][] VARIANT_RULE = Symbol.sparse16x6;
    public static final int[][] variantRules = Symbol.sparse16x6;
    /** Codes per [side][pawn slot][variant] (Symbol.indexLists). */
    public static final int[][][][] CANDIDATES = Symbol.indexLists;
    /** Ranks a promoted pawn must walk at least (Symbol.diffs). */
    public static final int[] REQUIRED_MOVES = Symbol.diffs;
    /** How two codes of one piece merge into one; -3 when they cannot (Symbol.mergeTable). */
    public static final int[][] table = Symbol.mergeTable;

    /** -3 where a code cannot stand on a square ([code][square], and [square][code]). */
    public static final int[][] relation = new int[CODES][CODES];
    public static final int[][] TYPE_RELATION = relation;
    static {
        // A code gets -3 on a square only when it is a pawn kind (6) on rank 0 or 7; otherwise the
        // entry holds the code itself.
        for (int r = 0; r < CODES; r++) {
            for (int sq = 0; sq < 64; sq++) {
                int rank = sq & 7;
                int v = kinds[r] == 6 && (rank == 0 || rank == 7) ? -3 : r;
                relation[r][sq] = v;
                // The mirror is written only for codes from 64 up. For lower codes it would land
                // in [square][code] cells that belong to rows 0 to 63 as code-by-square entries.
                if (r >= 64) {
                    relation[sq][r] = v;
                }
            }
        }
    }

    /**
     * Codes a combined code stands for ([side][code], Symbol.partLists): 26 to 29 the king codes
     * 0, 24, 25 open, 32 and 33 the rook codes 2/30 and 3/31, 330 to 393 the codes of a pawn
     * promoting on the file to kind 5 down to 2.
     */
    public static final int[][][] TARGETS = Symbol.partLists;
    /** The combined codes of the castling pieces (Symbol.subset6). */
    public static final int[] LINKED = Symbol.subset6;
    /**
     * Code of a man for the castlings still open ([man][phase flags]: 1 not castled (code 0), 2
     * castled kingside (25), 4 castled queenside (24)).
     */
    public static final int[][] PHASE_ENTRIES = new int[16][8];
    /** Combined codes whose entries a new distance table takes over from the current one (Symbol.subset6). */
    public static final int[] sharedEntries = Symbol.subset6;
    /** First code of each piece per move sequence, [side][slot][sequence]. */
    public static final int[][][] seqStart = new int[2][16][6];
    /** Offset of each slot kind key. */
    /** Rook slot of a castling kind (Symbol.deltaA; only trellis/ThreatDetector reads it). */
    public static final int[] slotOffsets = Symbol.deltaA;
    /** Order in which the slots are scanned. */
    public static final int[] scanOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    static {
        // Officers start their sequences at their own slot, and pawns at
        // Symbol.sparse16x6[slot][sequence].
        for (int side = 0; side <= 1; side++) {
            for (int p = 0; p < 16; p++) {
                for (int v = 0; v < 6; v++) {
                    seqStart[side][p][v] = p < 8 ? p : Symbol.sparse16x6[p][Math.min(v, 5)];
                }
            }
        }
        // Every man first maps to its own slot for all flag sets. The king and rook rows are
        // overwritten afterwards, so this order must stay.
        for (int p = 0; p < 16; p++) {
            for (int f = 0; f < 8; f++) {
                PHASE_ENTRIES[p][f] = p;
            }
        }
        // king: 0 alone, 25, 24, or the combined codes 27 {0, 25}, 26 {0, 24}, 28 {24, 25}, 29 {0, 24, 25}
        int[] king = {0, 0, 25, 27, 24, 26, 28, 29};
        // Flags 3 (1 | 2) give 27, flags 5 (1 | 4) give 26, flags 6 give 28, flags 7 give 29, and
        // flags 0 and 1 give 0.
        for (int f = 0; f < 8; f++) {
            PHASE_ENTRIES[0][f] = king[f];
            // rook a castles with the king on code 24 (to 30), rook h with code 25 (to 31)
            PHASE_ENTRIES[2][f] = (f & 4) == 0 ? 2 : f == 4 ? 30 : 32;
            // The h rook keeps slot 3 without bit 2, gets 31 when 2 is the only bit, and gets 33
            // for flags 3, 6 and 7.
            PHASE_ENTRIES[3][f] = (f & 2) == 0 ? 3 : f == 2 ? 31 : 33;
        }
    }

    /** The bit positions of a mask, lowest first. */
    public static int[] bits(int mask) {
        return Symbol.bitsOf(mask);
    }

    /**
     * Indexed by kind, with 7 shown as X for an open kind and 0 as '?'.
     */
    private static final char[] LETTERS = {'?', 'K', 'Q', 'R', 'B', 'S', 'P', 'X'};

    // the entry of one code for one side
    public final int index;
    public final int side;
    public final int startSquare;
    /** Where the code's man ends, as to (AssassinMoveGenerator reads it as the promotion square, 003 Symbol.suffix). */
    public final int square;
    public final int from;
    public final int to;
    /** The same square as to: where the code's man ends (its promotion square, its castled square). */
    public final int lastSquare;
    /** Kind a promoted pawn becomes (2 to 5), -1 when the code is not a promotion with a known kind. */
    public final int moveIndex;

    public Encoding(int index, int side) {
        this.index = index;
        this.side = side;
        this.startSquare = squares[side][index];
        // A code without a fixed target square ends on its start square. This covers all codes
        // below 34 and 290 to 329.
        this.square = targetSquares[side][index] >= 0 ? targetSquares[side][index] : startSquare;
        this.from = startSquare;
        this.to = targetSquares[side][index] >= 0 ? targetSquares[side][index] : startSquare;
        this.lastSquare = to;
        // Only codes 34 to 329 pass, because codes 330 up have kind 7.
        this.moveIndex = index >= 34 && kinds[index] <= 5 ? kinds[index] : -1;
    }

    /** Letter of the piece the code starts as. */
    public final char symbol() {
        // This uses the slot's kind, so a promotion code still prints the pawn letter.
        return LETTERS[SLOT_KIND[level[index]]];
    }

    /** Letter and start square, like "Ke1". */
    public final String shortName() {
        return symbol() + BoardTables.squareName(startSquare);
    }

    public final String getShortName() {
        return shortName();
    }

    /** Full name: letter, start square and the promotion, like "Pa2=a8Q". */
    public final String name() {
        String s = shortName();
        if (index >= 34) {
            int t = targetSquares[side][index];
            // Codes 290 to 329 add no square after "=", and codes 330 up end in X.
            s += "=" + (t >= 0 ? BoardTables.squareName(t) : "") + LETTERS[kinds[index]];
        }
        return s;
    }

    public final String getName() {
        return name();
    }

    public final String text() {
        return name();
    }

    @Override
    public final String toString() {
        return name();
    }
}
