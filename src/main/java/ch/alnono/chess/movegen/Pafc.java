/*
 * Splits one side's men into six partitions and tracks how many moves and captures that side has
 * left after each partition claims its minimum. The constructor derives free moves from pawns
 * sharing files, prepares the piece graph's matrices, distance maps and entries, builds candidate
 * code tables, and then creates the partitions in a fixed order: pawns, king with rooks, queens,
 * the two bishop groups, knights. Each partition is built with the budgets as they stand and then
 * has its mm and mc subtracted, so the order shapes every later partition. Later calls
 * (initialize, propagate, recompute, checkGroups) prune partitions until nothing changes, return
 * gained moves to the budget and mark squares on a Bitboard node. prepare builds per-man lookup
 * tables and enumerates StrategyPattern mappings, and collect drains the Assignment results;
 * several public fields share one array, so a write under one name shows under all of them.
 */
package ch.alnono.chess.movegen;

import ch.alnono.attacks.PawnStructure;
import ch.alnono.chess.movegen.attacks.PieceLocator;
import ch.alnono.pattern.SquareGroup;
import ch.alnono.chess.movegen.attacks.FixedSquareAnalyzer;
import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.chess.movegen.entries.FixedEntry;
import ch.alnono.chess.movegen.entries.LinkedEntry;
import ch.alnono.chess.movegen.entries.MultiEntry;
import ch.alnono.pawns.tables.maps.DistanceMap;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.chess.movegen.forbidden.ResultBuilder;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.pawns.combined.CombinedForbiddenSet;
import ch.alnono.pawns.combined.Matrix;
import ch.alnono.a.a.pattern.ChannelPattern;
import ch.alnono.a.a.pattern.PatternTable;
import ch.alnono.solver.model.AbstractPattern;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.chess.movegen.sides.state.SideStates;
import ch.alnono.cmo.Result;
import ch.alnono.cmo.Mboa;
import ch.alnono.cmo.CandidateBuilder;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.game.GameStateException;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.game.UnsolvableException;
import ch.alnono.commons.game.setup.StartPosition;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.paths.Rays;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.routes.RouteTables;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.commons.util.support.LongMask;
import ch.alnono.path.condition.PositionMask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.scout.rt.platform.util.Assertions;
import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.ObjectUtility;

/**
 * Partition analysis of one colour: move and capture budgets and the partitions of its men.
 */
public final class Pafc {

    /**
     * Source of the position (notation: squares, counts, totals, pieces, colors, kings) and of the
     * per-colour move totals in parts.
     */
    private final Score board;
    /**
     * Side index into every per-colour table; the other side is found through Indexes.OPPONENT.
     */
    public final int color;
    public final PieceLocator pieceTable;

    /**
     * Castling options set flag bits 0x10 and 0x20 in the constructor, and reservedCaptures is
     * taken off both the pawn partition's capture count and the capture budget.
     */
    public final PawnStructure options;

    /**
     * Its fileMask decides which target files collectCandidates accepts.
     */
    public final PositionMask mobility;

    // set by updatePhase from the king codes still open in the king partition
    public int phaseFlags;
    /**
     * Five slots shared with counts, masks and pieceMasks; updatePhase ORs bits into slots 2 and
     * 4.
     */
    public final int[] specialFlags;
    /**
     * Set by release when refresh reports a change, and reset to false at the start of recompute.
     */
    public boolean changed;

    /**
     * Moves the side has left once every partition's minimum (mm) is taken; pruning and releases
     * add back what they gain, and resolvePending can force it to -62.
     */
    public int remainingMoves;
    /**
     * Captures left after the partitions' mc counts; reduce and resolvePending add back what
     * pruning frees.
     */
    public int remainingCaptures;

    /**
     * One mask per file covering the squares each own pawn has passed from the pawn start rank,
     * including both ends.
     */
    public final long[] attackMasks;
    /** Other name of attackMasks (by file), as the older engine's PawnCrossCaptures reads it. */
    public final long[] fileMasks;

    /**
     * Its entries[man] lists, per man 0..7, the ChannelPattern squares read by releaseMen and
     * resolvePending.
     */
    public final PatternTable pieceAttacks;
    /** Other name of pieceAttacks. */
    public final PatternTable escapeTable;
    /**
     * Built on pieceAttacks; checkGroups uses its squares, size-indexed groups, exhausted bits and
     * commonMan, and indexOf tells whether a square belongs to it.
     */
    private SquareGroup pieceMoves;

    /**
     * Indexed [start position 8..15][partition 0..5]; rows 0..7 stay null, and permutationsFor
     * reads only rows 8..15.
     */
    private int[][][] candidateSets;

    /**
     * Indexed by partition, it becomes the required cost in permutationsFor; outside partial mode
     * every slot stays 0.
     */
    private int[] targetCounts; // only filled in partial mode

    /**
     * totalMoves minus the shared-file deductions worked out in the constructor; it caps candidate
     * codes and entry costs.
     */
    public final int freeMoves;
    /**
     * Indexed by partition type: 0 king and rooks, 1 queens, 2 and 3 bishops by square colour, 4
     * knights, 5 pawns.
     */
    public final PatternGroup[] partitions;
    /**
     * Maps a man to the partition type it is fixed to; fixManTypes fills it and throws if a man is
     * fixed to two partitions.
     */
    public final int[] manTypes;
    /** Other name of manTypes (-1: man not assigned), as the victim search reads it. */
    public final int[] blocked;
    /**
     * The colour's solver taken from the FixedSquareAnalyzer; its matrices, lookups and entries
     * are filled here and read by prepare and build.
     */
    public final ChessStateSet pieceGraph;
    /** Other names of partitions and pieceGraph. */
    public final PatternGroup[] pieceSets;
    public final ChessStateSet pieceStates;
    /** Other names of pieceGraph, as chess/notation/SanParser and the 003 cmo classes read it. */
    public final ChessStateSet table, tables;
    /** Other name of specialFlags. */
    public final int[] counts;
    /** Other names of specialFlags, as the older engine's castling tasks read it (by castling kind 1, 2, 4). */
    public final int[] masks, pieceMasks;

    private final AlnonoParameters parameters;
    /**
     * Writes the progress lines printed when parameters.printPartitionAnalysisInfo is set.
     */
    private final BoardHelper logger;
    /**
     * Created at the end of initialize, so collect needs initialize to have run first.
     */
    private ResultBuilder resultBuilder;
    /**
     * Assignments added by checkGroups and drained by collect.
     */
    private List pendingEntries;

    /**
     * Chooses the candidate tables in the constructor and turns on the extra pairing and
     * completeness checks in permute.
     */
    private final boolean partialMode;
    /**
     * Move count of the side's own SideStates; it is the cost budget for permute and the capture
     * starting value in recompute.
     */
    private int totalMoves;

    /**
     * Per code, the single path the man must take when exactly one path leads from its origin to
     * its square; refreshed by fixManTypes.
     */
    public final PositionKey[] fixedPieces;
    /**
     * Built by CandidateBuilder in the constructor; acceptedMt, rejectedMt and minEM decide
     * whether movesFor and movesForPartition subtract the minimum extra moves.
     */
    private Mboa moveState;
    /**
     * Bits 0..7 mark men whose blocking release was deferred by releaseMen; bits 16..23 (man + 16)
     * mark men handed to resolvePending by checkGroups.
     */
    private int pendingFlags;
    /**
     * Squares already released; checkGroups skips groups that touch them and does not probe them
     * again.
     */
    public long usedMask;

    /**
     * Starts from the colour's mask in the analyzer; bit n for n in 8..15 marks a man excluded
     * from candidates, the castling options add 0x10 and 0x20, and collect ORs its results in.
     */
    public int flags;
    /**
     * Number of entries per partition, filled at the end of prepare.
     */
    private int[] partitionSizes;
    /**
     * Sorted squares that fixManTypes found to have a unique path in every pawn entry; a change
     * makes fixManTypes report instability.
     */
    private int[] uniqueSquares;
    /**
     * For each man 8..15, the partitions whose entries contain a code of that man; assign walks
     * these.
     */
    private PatternGroup[][] partitionsByMan;
    /**
     * Indexed [man][level]: codes 34..289 whose level is at most that index, so each list contains
     * the lists of lower levels.
     */
    public int[][][] entriesByMan;
    /**
     * Same layout as entriesByMan, built from codes 330..393.
     */
    public int[][][] specialEntriesByMan;
    /** Other names of entriesByMan and specialEntriesByMan, as the assassin task reads them; set with them. */
    public int[][][] ruleSets, specialRules, pathTable;
    /**
     * StrategyPattern mappings found by assign in prepare; prepare throws when none is found.
     */
    public List patterns;
    /**
     * Own pawn squares found from square 2 + 3 * color upwards in steps of 8.
     */
    public final int[] filePawns;
    /** Other name of filePawns. */
    public final int[] ownSquares;

    /**
     * Order matters throughout: free moves are needed before the graph entries and candidates, the
     * candidate tables before any permutation, and each partition is built with the budgets left
     * by the ones before it. Throws GameStateException when the moves or captures run out.
     */
    public Pafc(Score board, int color,
                FixedSquareAnalyzer pointOfView,
                SideStates pieceSet_mine, SideStates pieceSet_theirs,
                PawnStructure structureOptions,
                AlnonoParameters parameters,
                boolean partial) {
        this.board = board;
        this.color = color;
        this.options = structureOptions;
        this.parameters = parameters;
        logger = new BoardHelper(parameters);
        this.partialMode = partial;
        // One five-slot array shared under four names, so a bit set by updatePhase is visible
        // through counts, masks and pieceMasks.
        this.specialFlags = new int[5];
        this.counts = this.specialFlags;
        this.masks = this.specialFlags;
        this.pieceMasks = this.specialFlags;
        this.pendingEntries = new ArrayList<>();

        // Bits already set here for men 8..15 remove those men from every candidate table built
        // below.
        flags = pointOfView.coloredMask[color];

        pieceAttacks = new PatternTable(board, color, pointOfView.fixedSquares);
        escapeTable = pieceAttacks;

        // pieceMoves depends on pieceAttacks, so it has to be created after it.
        pieceMoves = new SquareGroup(board, color, pieceAttacks);

        this.pieceTable = new PieceLocator(board, color);
        // Six slots each, one per partition type.
        targetCounts = new int[6];
        partitionSizes = new int[6];

        // These bits lie below bit 8, so they do not collide with the man bits 8..15 tested by the
        // candidate code.
        if (structureOptions.castleKingSide) {
            flags |= 0x10;
        }
        if (structureOptions.castleQueenSide) {
            flags |= 0x20;
        }

        this.mobility = new PositionMask(color, pointOfView.fixedSquares);

        {
            // Each own pawn file holding k pawns takes a fixed number of moves off the total: 1,
            // 2, 4, 6 or 9 for k = 2..6, nothing otherwise. Example: 20 moves with one doubled and
            // one tripled file gives 20 - 1 - 2 = 17 free moves.
            totalMoves = pieceSet_mine.moveCount();
            final int freeMoves;
            {
                // pawns sharing a file reduce the free moves
                int pawnMovesRequired = totalMoves;

                final int[] pawns = board.notation.squares[color][6];
                final int[] c = new int[8];
                for (int x : pawns) {
                    final int file = BoardTables.FILE[x];
                    c[file]++;
                }

                for (int x : c) {
                    switch (x) {
                        case 2:
                            pawnMovesRequired -= 1;
                            break;
                        case 3:
                            pawnMovesRequired -= 2;
                            break;
                        case 4:
                            pawnMovesRequired -= 4;
                            break;
                        case 5:
                            pawnMovesRequired -= 6;
                            break;
                        case 6:
                            pawnMovesRequired -= 9;
                            break;
                        default:
                            break;
                    }
                }
                freeMoves = pawnMovesRequired;
            }
            this.freeMoves = freeMoves;

            // The same object becomes pieceGraph and its four other names, so all later edits go
            // into the analyzer's solver.
            final ChessStateSet graph = (this.pieceGraph = pointOfView.solvers[color]);
            {
                // Lines of both sides are merged; matrices 1..6 are initialised with the total
                // move count and those lines, matrix 0 is left as it is, and matrix 7 is sealed as
                // a CombinedForbiddenSet.
                final List lines = CollectionUtility.combine(pieceSet_mine.lines(), pieceSet_theirs.lines());
                for (int a = 0; a <= 6; a++) {
                    if (a != 0) {
                        graph.matrices[a].initialize(totalMoves, lines);
                    }
                }
                ((CombinedForbiddenSet) (graph.matrices[7])).seal();
            }
            // moveState needs the initialised matrices, so it is built last in this block.
            this.moveState = new CandidateBuilder(color, board, graph, pointOfView.fixedSquares).build();
        }

        // Fixed squares of the own side; partial mode asserts there are none, while full mode uses
        // them to skip start positions.
        int squares3 = pieceSet_mine.fixedMask;

        // Partial mode asks for extra file changes equal to the surplus over a baseline count,
        // floored at 0; for example a count of 7 at index 2 gives targetCounts[1] = 7 - 5 = 2.
        if (this.partialMode) {
            Assertions.assertEqual(0, squares3);
            this.targetCounts[1] = Math.max(0, board.notation.counts[color][2] - 5);
            this.targetCounts[0] = Math.max(0, board.notation.counts[color][3] - 6);
            this.targetCounts[4] = Math.max(0, board.notation.counts[color][5] - 6);
            // Partition 5 and start positions whose man bit is set in flags get no candidates;
            // otherwise a count equal to a set value also empties the list, and the rest come from
            // SpecialPositions or, for both bishop partitions, from collectCandidates.
            int[][][] fixedCandidates = new int[16][6][];
            for (int r = 0; r <= 5; r++) {
                for (int startPosition = 8; startPosition <= 15; startPosition++) {

                    if ((r != 5) && ((this.flags & (1 << startPosition)) == 0)) {
                        if (r == 1) {
                            if (board.notation.counts[color][2] == 1) {
                                fixedCandidates[startPosition][r] = IntArrays.EMPTY;
                            } else {
                                fixedCandidates[startPosition][r] = SpecialPositions.table[startPosition][r];
                            }
                        } else if (r == 0) {
                            if (board.notation.counts[color][3] == 2) {
                                fixedCandidates[startPosition][r] = IntArrays.EMPTY;
                            } else {
                                fixedCandidates[startPosition][r] = SpecialPositions.table[startPosition][r];
                            }
                        } else if (r == 4) {
                            if (board.notation.counts[color][5] == 2) {
                                fixedCandidates[startPosition][r] = IntArrays.EMPTY;
                            } else {
                                fixedCandidates[startPosition][r] = SpecialPositions.table[startPosition][r];
                            }
                        } else if ((r == 2) || (r == 3)) {
                            if (board.notation.counts[color][4] == 2) {
                                fixedCandidates[startPosition][r] = IntArrays.EMPTY;
                            } else {
                                fixedCandidates[startPosition][r] = collectCandidates(startPosition, r).toArray();
                            }
                        }
                    } else {
                        fixedCandidates[startPosition][r] = IntArrays.EMPTY;
                    }
                }
            }

            this.candidateSets = fixedCandidates;
        } else {
            // Full mode builds every list with collectCandidates, leaving partition 5, flagged men
            // and fixed squares empty.
            int[][][] movesPerSquare = new int[16][6][];

            for (int startPosition = 8; startPosition <= 15; startPosition++) {
                for (int r = 0; r <= 5; r++) {
                    if ((r != 5) && ((this.flags & (1 << startPosition)) == 0) && ((squares3 & (1 << startPosition)) == 0)) {
                        IntStack xtable = collectCandidates(startPosition, r);
                        movesPerSquare[startPosition][r] = xtable.toArray();
                    } else {
                        movesPerSquare[startPosition][r] = IntArrays.EMPTY;
                    }
                }
            }
            this.candidateSets = movesPerSquare;
        }

        // Partitions are filled below by type index, and pieceSets, pieceStates, table and tables
        // are other names for these fields.
        this.partitions = new PatternGroup[6];
        this.pieceSets = this.partitions;
        this.pieceStates = this.pieceGraph;
        this.table = this.pieceGraph;
        this.tables = this.pieceGraph;
        // -1 marks a man not yet fixed to a partition; blocked shares the array.
        this.manTypes = new int[16];
        Arrays.fill(manTypes, -1);
        this.blocked = manTypes;

        this.fixedPieces = new PositionKey[16];

        {
            final ChessStateSet graph = this.pieceGraph;
            // For partition matrices 2..5 and the combined matrix 7, one DistanceMap per start
            // position 0..7 combines that matrix with the pawn matrix 6.
            final Matrix pawns = graph.matrices[6];

            for (int a = 2; a <= 5; a++) {
                final Matrix currentImpact = graph.matrices[a];
                for (int startposition = 0; startposition <= 7; startposition++) {
                    graph.lookups[a][startposition] = new DistanceMap(currentImpact, pawns, startposition);
                }
            }
            final Matrix currentImpact = graph.matrices[7];
            for (int startposition = 0; startposition <= 7; startposition++) {
                graph.lookups[7][startposition] = new DistanceMap(currentImpact, pawns, startposition);
            }
        }

        // Must follow the distance maps and precede the entry loop below, which compares against
        // the same freeMoves.
        this.pieceGraph.applyFreeMoves(this.freeMoves);

        {
            final ChessStateSet graph = this.pieceGraph;
            final int rowMask = this.flags;
            final int requiredMoves = this.freeMoves;
            // Codes 330..393 that need more moves than are free become FixedEntry. The rest become
            // MultiEntry: with no children when the code's man is set in flags, otherwise with the
            // entries of its targets taken from graph.entries as they stand now, so those must
            // already exist.
            for (int n = 330; n <= 393; n++) {
                final int r = Encoding.REQUIRED_MOVES[n];
                if (r > requiredMoves) {
                    graph.entries[n] = new FixedEntry(NameTable.encodings[graph.color][n]);
                } else {
                    final Entry entry;
                    if ((rowMask & (1 << Encoding.MAN[n])) != 0) {
                        entry = new MultiEntry(NameTable.encodings[graph.color][n], new Entry[0]);
                    } else {
                        final int[] targets = Encoding.TARGETS[graph.color][n];

                        final List l = new ArrayList();
                        for (int i = 0; i < targets.length; i++) {
                            l.add(graph.entries[targets[i]]);
                        }

                        entry = new MultiEntry(NameTable.encodings[graph.color][n], (Entry[]) l.toArray(new Entry[0]));
                    }

                    graph.entries[n] = entry;
                }
            }

            // LINKED codes are replaced by a LinkedEntry that keeps the target indexes and the
            // whole entries array instead of copied children.
            for (int n : Encoding.LINKED) {
                final int[] targets = Encoding.TARGETS[graph.color][n];
                final Entry entry = new LinkedEntry(NameTable.encodings[graph.color][n], targets, graph.entries);
                graph.entries[n] = entry;
            }
        }

        // For each own pawn off the start rank, its file mask gets the start-rank square on that
        // file, every square between, and the pawn's own square; pawns sharing a file add to the
        // same mask.
        long[] attackMasks = new long[8];

        {
            int index = Geometry.PAWN_RANK[this.color];
            for (int n : this.board.notation.squares[this.color][6]) {
                int file = BoardTables.FILE[n];
                if (BoardTables.RANK[n] != index) {
                    int kleiner = BoardTables.SQUARE[index][file];
                    attackMasks[file] |= 1L << kleiner | BetweenMasks.BETWEEN[kleiner][n] | 1L << n;
                }
            }
        }

        this.attackMasks = attackMasks;
        this.fileMasks = attackMasks;

        {
            final boolean[] fixedSquares = pointOfView.fixedSquares;
            final SideStates myPieces = pieceSet_mine;
            final Pafc pafc = this;
            final int[][][] positions = board.notation.squares;
            final int opponent = Indexes.OPPONENT[pafc.color];

            {// Partition for pawns
                // Captures the pawns may use: 16 minus the opponent's men minus reserved captures;
                // 12 opponent men and 1 reserved give 3.
                final int pawnforcols = 16 - board.notation.totals[Indexes.OPPONENT[pafc.color]] - pafc.options.reservedCaptures;
                final PatternGroup aPawnPartition;
                // Without pawns the partition gets an empty permutation list.
                if (myPieces.pawnSquares().length == 0) {
                    aPawnPartition = new PatternGroup(pafc.color, 5, myPieces.pawnSquares(),
                            List.of(),
                            pafc.pieceGraph, board.parts[pafc.color], pawnforcols);
                } else {
                    aPawnPartition = new PatternGroup(pafc.color, 5, myPieces.pawnSquares(),
                            myPieces.permutations,
                            pafc.pieceGraph, board.parts[pafc.color], pawnforcols);
                }

                if (parameters.printPartitionAnalysisInfo) {
                    logger.log("Created PAP for color " + pafc.color + " partition: " + "P");
                }
                pafc.partitions[5] = aPawnPartition;
            }
            {// budgets left after the pawns
                // Whatever the pawn partition's minimum leaves of the capture and move totals
                // becomes the starting budget for the other partitions.
                pafc.remainingCaptures = 16 - board.notation.totals[opponent] - pafc.partitions[5].mc - pafc.options.reservedCaptures;
                pafc.remainingMoves = board.parts[pafc.color] - pafc.partitions[5].mm;
            }
            {// Partition for king and rooks
                // The king's square (first square at index 1) is placed before the rook squares,
                // matching slot 0 of every king-and-rook permutation built below.
                int[] towerSquares = positions[pafc.color][3];
                int[] towerSquares2 = IntArrays.concat(new int[]{positions[pafc.color][1][0]}, towerSquares);

                // A castling side counts as open when the from-square of encoding 4 or 5 is not
                // fixed; castles ends up 0, 1 or 2.
                final boolean canCastleLeft = !fixedSquares[NameTable.encodings[pafc.color][4].from];
                final boolean canCastleRight = !fixedSquares[NameTable.encodings[pafc.color][5].from];
                int castles = 0;
                if (canCastleLeft) {
                    castles++;
                }
                if (canCastleRight) {
                    castles++;
                }

                final PatternGroup aPartition;
                if (towerSquares.length > 0) {
                    // Rook permutations use fixed codes 2 and 3; each becomes one entry with king
                    // code 0 plus one per open castling side, so 6 permutations with both sides
                    // open give capacity 18.
                    List<short[]> permutations = pafc.permutationsFor(towerSquares.length, 0, new int[]{2, 3});

                    int besetzungszahl = permutations.size();
                    if (canCastleLeft) {
                        besetzungszahl += permutations.size();
                    }
                    if (canCastleRight) {
                        besetzungszahl += permutations.size();
                    }

                    final List<short[]> largePermutations = new ArrayList<>(besetzungszahl);

                    for (int o = 0; o < permutations.size(); o++) {
                        short[] a = permutations.get(o);
                        // The source slot is nulled as it is copied, so the list of short arrays
                        // does not stay referenced twice.
                        permutations.set(o, null);

                        short[] aPermutation_plus_kingp = new short[a.length + 1];
                        aPermutation_plus_kingp[0] = 0;
                        System.arraycopy(a, 0, aPermutation_plus_kingp, 1, a.length);
                        largePermutations.add(aPermutation_plus_kingp);
                        // Right castling uses king code 25 and rewrites the first rook code 3 to
                        // 31; slot 0 already holds 25, so the search only hits rook slots.
                        if (canCastleRight) {
                            short[] aPermutation_plus_kingp_plus_cs = new short[a.length + 1];
                            aPermutation_plus_kingp_plus_cs[0] = 25;
                            System.arraycopy(a, 0, aPermutation_plus_kingp_plus_cs, 1, a.length);
                            for (int j = 0; j < aPermutation_plus_kingp_plus_cs.length; j++) {
                                if (aPermutation_plus_kingp_plus_cs[j] == 3) {
                                    aPermutation_plus_kingp_plus_cs[j] = 31;
                                    break;
                                }
                            }
                            largePermutations.add(aPermutation_plus_kingp_plus_cs);
                        }
                        // Left castling uses king code 24 and rewrites the first rook code 2 to
                        // 30, added after the right-castling variant.
                        if (canCastleLeft) {
                            short[] aPermutation_plus_kingp_plus_ls = new short[a.length + 1];
                            aPermutation_plus_kingp_plus_ls[0] = 24;
                            System.arraycopy(a, 0, aPermutation_plus_kingp_plus_ls, 1, a.length);
                            for (int j = 0; j < aPermutation_plus_kingp_plus_ls.length; j++) {
                                if (aPermutation_plus_kingp_plus_ls[j] == 2) {
                                    aPermutation_plus_kingp_plus_ls[j] = 30;
                                    break;
                                }
                            }
                            largePermutations.add(aPermutation_plus_kingp_plus_ls);
                        }
                    }

                    aPartition = new PatternGroup(pafc.color, 0, towerSquares2,
                            largePermutations,
                            pafc.pieceGraph, pafc.remainingMoves, pafc.remainingCaptures, castles);
                } else {
                    // Without rooks the king alone gets three one-slot permutations, codes 0, 24
                    // and 25, whatever castles is.
                    aPartition = new PatternGroup(pafc.color, 0, towerSquares2,
                            List.of(new short[]{0}, new short[]{24}, new short[]{25}),
                            pafc.pieceGraph, pafc.remainingMoves, pafc.remainingCaptures, castles);
                }
                if (parameters.printPartitionAnalysisInfo) {
                    logger.log("Created PAP for color " + pafc.color + " partition: " + "KR");
                }

                // Each partition is built against the current budgets and then charges its own mm
                // and mc, so later partitions see less.
                pafc.partitions[0] = aPartition;
                pafc.remainingCaptures -= aPartition.mc;
                pafc.remainingMoves -= aPartition.mm;
            }

            final int[] queenlocs = positions[pafc.color][2];
            {    // Partition for queens
                // Queens use fixed code 1.
                final PatternGroup aQueenPartition = pafc.createPartition(1, queenlocs, new int[]{1});

                if (parameters.printPartitionAnalysisInfo) {
                    logger.log("Created PAP for color " + pafc.color + " partition: " + "Q");
                }
                pafc.partitions[1] = aQueenPartition;
                pafc.remainingCaptures -= aQueenPartition.mc;
                pafc.remainingMoves -= aQueenPartition.mm;
            }

            // Partitions for bishops, split by square colour
            int[][] bishopstemp = BoardTables.split(positions[pafc.color][4]);

            final int wsrowpartition = pafc.color == 0 ? 5 : 4;
            final PatternGroup wsPartition = pafc.createPartition(2, bishopstemp[0], new int[]{wsrowpartition});

            if (parameters.printPartitionAnalysisInfo) {
                logger.log("Created PAP for color " + pafc.color + " partition: " + "WSB");
            }

            pafc.partitions[2] = wsPartition;
            pafc.remainingCaptures -= wsPartition.mc;
            pafc.remainingMoves -= wsPartition.mm;

            final int bsrowpartition = pafc.color == 0 ? 4 : 5;
            final PatternGroup bsPartition = pafc.createPartition(3, bishopstemp[1], new int[]{bsrowpartition});

            if (parameters.printPartitionAnalysisInfo) {
                logger.log("Created PAP for color " + pafc.color + " partition: " + "BSB");
            }
            pafc.partitions[3] = bsPartition;
            pafc.remainingCaptures -= bsPartition.mc;
            pafc.remainingMoves -= bsPartition.mm;

            { // Partition for knights
                // Knights use fixed codes 6 and 7.
                final PatternGroup aPartition = pafc.createPartition(4, positions[pafc.color][5], new int[]{6, 7});

                if (parameters.printPartitionAnalysisInfo) {
                    logger.log("Created PAP for color " + pafc.color + " partition: " + "S");
                }
                pafc.partitions[4] = aPartition;
                pafc.remainingCaptures -= aPartition.mc;
                pafc.remainingMoves -= aPartition.mm;
            }

            // A negative budget after all six partitions means the position cannot be reached for
            // this side.
            if (pafc.remainingMoves < 0) {
                throw new GameStateException("Not enough moves for color: " + pafc.color);
            }
            if (pafc.remainingCaptures < 0) {
                throw new GameStateException("Not enough captures for color: " + pafc.color);
            }
        }

        // Both read the partitions just built: fixManTypes fills manTypes and fixedPieces,
        // updatePhase sets phaseFlags from the king partition.
        fixManTypes();
        updatePhase();

        IntStack pawnStack = new IntStack(8);
        // Steps through one square in each group of 8, keeping those holding an own piece of kind
        // 6.
        for (int square = 2 + color * 3; square <= 63; square += 8) {
            if (board.notation.pieces[square] == 6 && board.notation.colors[square] == color) {
                pawnStack.push(square);
            }
        }
        filePawns = pawnStack.toArray();
        ownSquares = filePawns;
        if (parameters.printPartitionAnalysisInfo) {
            logger.log("Finished initializing PAFC for color " + color);
        }
    }

    /**
     * Must run before collect, because the ResultBuilder it creates last is used there. It ORs
     * every partition's assigned bits; in a non-pawn group, a man 8..15 with both bit man and bit
     * man + 32 set marks on node the target square of the code the first entry gives that man.
     */
    public final void initialize(Bitboard node, List list) {
        int moves = this.remainingMoves;
        long state = 0L;
        for (PatternGroup group : this.partitions) {
            state |= group.assigned;
            if (group.type != 5 && (group.assigned & 0xffff00000000L) != 0L) {
                for (int man = 8; man <= 15; man++) {
                    if ((group.assigned & 1L << man) != 0L && (group.assigned & 1L << (man + 32)) != 0L) {
                        Pass unit = group.entries[0];
                        short code = unit.codes[unit.slots[man]];
                        node.bits |= 1L << Encoding.TARGET_SQUARE[color][code];
                    }
                }
            }
        }
        // Clearing bits 8..15 leaves the man bits 0..7 and the king bit 32 for releaseMen; any
        // moves gained are added before propagate prunes further.
        long released = state & ~0xff00L;
        this.remainingMoves = moves + (released != 0L ? releaseMen(released) : 0);
        propagate(node);
        resultBuilder = new ResultBuilder(color, this.pieceGraph, this.partitions, flags, list);
    }

    /**
     * Re-evaluates the move state and reports whether anything changed. For each man 0..7 with a
     * positive minimum cost that differs from its partition's target: if the man still stands on
     * its start square, every entry marks it assigned and the square goes into usedMask; otherwise
     * the target is updated. Throws when the budget is smaller than minEM.
     */
    public final boolean updateMoveState() {
        Result delta = moveState.evaluate(this);
        boolean stateChanged = false;
        if (moveState.acceptedMt != delta.blockingMt) {
            moveState.acceptedMt = delta.blockingMt;
            stateChanged = true;
        }
        if (moveState.rejectedMt != delta.flags) {
            moveState.rejectedMt = delta.flags;
            stateChanged = true;
        }
        if (moveState.minEM != delta.minCost) {
            moveState.minEM = delta.minCost;
            stateChanged = true;
        }
        for (int man = 0; man < 8; man++) {
            if (delta.minCostByMt[man] > 0) {
                AbstractPattern pattern = partitions[PieceTypes.PARTITION_OF_MAN[color][man]];
                int[] targets = pattern.targets;
                if (targets[man] != delta.minCostByMt[man]) {
                    byte slot = pattern.entries[0].slots[man];
                    int square = slot < 0 ? -1 : pattern.squares[slot];
                    if (square == StartPosition.SQUARE_OF_MAN[color][man]) {
                        for (Pass unit : pattern.entries) {
                            unit.assignedBits |= 1 << unit.slots[man];
                            usedMask |= 1L << square;
                        }
                    } else {
                        targets[man] = delta.minCostByMt[man];
                    }
                    stateChanged = true;
                }
            }
        }
        if (remainingMoves - moveState.minEM < 0) {
            throw new GameStateException("Not enough moves for color " + Indexes.name(color));
        }
        return stateChanged;
    }

    /**
     * Builds the lookup tables used during search and enumerates man-to-partition mappings;
     * fixManTypes and updatePhase must already have run, since manTypes and phaseFlags are read
     * here.
     */
    public final void prepare() {
        PatternGroup[][] byMan = new PatternGroup[16][];
        LongMask[] masks = new LongMask[16];
        for (int man = 8; man <= 15; man++) {
            masks[man] = LongMask.create();
        }
        // A man 8..15 is linked to partition p when any entry of p contains one of its codes; the
        // lists keep partition order.
        for (int p = 0; p < partitions.length; p++) {
            for (Pass unit : partitions[p].entries) {
                for (short code : unit.codes) {
                    int man = Encoding.MAN[code];
                    if (man >= 8) {
                        masks[man].bits |= 1L << p;
                    }
                }
            }
        }
        List list = new ArrayList<>(6);
        for (int man = 8; man <= 15; man++) {
            list.clear();
            LongMask mask = masks[man];
            for (int p = 0; p < partitions.length; p++) {
                if ((mask.bits & 1L << p) != 0L) {
                    list.add(partitions[p]);
                }
            }
            byMan[man] = (PatternGroup[]) list.toArray(new PatternGroup[0]);
        }
        partitionsByMan = byMan;

        int[][][] entries = new int[16][16][];
        IntStack[][] stacks = new IntStack[16][16];
        // Reachable codes (distance below 62) are pushed into every level list from their own
        // level up to 15; a code at level 3 appears in lists 3..15. Stacks are created only when
        // needed, and only rows 8..15 are copied out.
        for (int n = 34; n <= 289; n++) {
            Entry entry = pieceGraph.entries[n];
            if (entry.distances[entry.encoding.from][entry.encoding.to] < 62) {
                byte level = entry.levels[entry.encoding.from][entry.encoding.to];
                int man = Encoding.MAN[n];
                for (int l = level; l <= 15; l++) {
                    IntStack stack = stacks[man][l];
                    if (stack == null) {
                        stack = new IntStack(32);
                        stacks[man][l] = stack;
                    }
                    stack.push(n);
                }
            }
        }
        for (int man = 8; man <= 15; man++) {
            IntStack[] row = stacks[man];
            for (int l = 0; l < row.length; l++) {
                IntStack stack = row[l];
                entries[man][l] = stack == null ? IntArrays.EMPTY : stack.toArray();
            }
        }
        this.entriesByMan = entries;
        this.ruleSets = entries;
        this.pathTable = entries;

        int[][][] specialEntries = new int[16][16][];
        IntStack[][] specialStacks = new IntStack[16][16];
        // Same layout for codes 330..393, with smaller stacks.
        for (int n = 330; n <= 393; n++) {
            Entry entry = pieceGraph.entries[n];
            if (entry.distances[entry.encoding.from][entry.encoding.to] < 62) {
                byte level = entry.levels[entry.encoding.from][entry.encoding.to];
                int man = Encoding.MAN[n];
                for (int l = level; l <= 15; l++) {
                    IntStack stack = specialStacks[man][l];
                    if (stack == null) {
                        stack = new IntStack(8);
                        specialStacks[man][l] = stack;
                    }
                    stack.push(n);
                }
            }
        }
        for (int man = 8; man <= 15; man++) {
            IntStack[] row = specialStacks[man];
            for (int l = 0; l < row.length; l++) {
                IntStack stack = row[l];
                specialEntries[man][l] = stack == null ? IntArrays.EMPTY : stack.toArray();
            }
        }
        specialEntriesByMan = specialEntries;
        specialRules = specialEntries;

        // The spare move estimate is parts[color] minus the king's distance to its phase entry,
        // the assigned officers' distances to theirs, and the pawn advance. A pawn n ranks from
        // its start costs n when n is at most 1 and n - 1 otherwise, so 4 ranks count 3.
        int kingEntry = Encoding.PHASE_ENTRIES[0][phaseFlags];
        int kingDistance = pieceGraph.entries[kingEntry].distanceFrom(board.notation.kings[color]);
        int officerDistance = 0;
        for (int man = 1; man < 8; man++) {
            PatternGroup group = partitions[PieceTypes.PARTITION_OF_MAN[color][man]];
            // Only officers whose bit man + 16 is set in their partition's assigned mask add a
            // distance.
            if ((group.assigned & 1 << (man + 16)) != 0L) {
                byte slot = group.entries[0].slots[man];
                int square = slot < 0 ? -1 : group.squares[slot];
                int entry = Encoding.PHASE_ENTRIES[man][phaseFlags];
                officerDistance += pieceGraph.entries[entry].distanceFrom(square);
            }
        }
        int pawnDistance = 0;
        for (int pawn : board.notation.squares[color][6]) {
            int abs = Math.abs(BoardTables.RANK[pawn] - Geometry.PAWN_RANK[color]);
            pawnDistance += abs <= 1 ? abs : abs - 1;
        }
        int spare = board.parts[color] - kingDistance - pawnDistance - officerDistance;
        ArrayList mappings = new ArrayList<>();
        int[] minMen = new int[6];
        int[] maxMen = new int[6];
        // minMen and maxMen hold the smallest and largest manCount over each partition's entries,
        // both 0 for an empty partition.
        for (int p = 0; p < partitions.length; p++) {
            AbstractPattern pattern = partitions[p];
            int min;
            if (pattern.entries.length == 0) {
                min = 0;
            } else {
                min = Integer.MAX_VALUE;
                for (Pass unit : pattern.entries) {
                    if (unit.manCount() < min) {
                        min = unit.manCount();
                    }
                }
            }
            minMen[p] = min;
            int max;
            if (pattern.entries.length == 0) {
                max = 0;
            } else {
                max = 0;
                for (Pass unit : pattern.entries) {
                    if (unit.manCount() > max) {
                        max = unit.manCount();
                    }
                }
            }
            maxMen[p] = max;
        }
        // Starting at man 8, spare / 5 bounds how many men may go to a non-pawn partition; spare
        // 12 allows 2.
        assign(8, minMen, maxMen, new int[16], new int[6], spare / 5, mappings);
        patterns = mappings;
        if (patterns.isEmpty()) {
            throw new UnsolvableException("No valid PPM");
        }

        ChessStateSet graph = this.pieceGraph;
        // Matrices 1..6 get working copied from base with a zero diagonal, missing move rows
        // replaced by Edge.EMPTY, every edge indexed by its from and to squares, and null edges
        // removed from the rows that have them.
        for (int type = 1; type <= 6; type++) {
            Matrix matrix = graph.matrices[type];
            for (int from = 0; from <= 63; from++) {
                System.arraycopy(matrix.base[from], 0, matrix.working[from], 0, 64);
            }
            for (int from = 0; from <= 63; from++) {
                matrix.working[from][from] = 0;
                if (matrix.moves[from] == null) {
                    matrix.moves[from] = Edge.EMPTY;
                } else {
                    int nulls = 0;
                    for (Edge edge : matrix.moves[from]) {
                        if (edge != null) {
                            matrix.edgeIndex[edge.from][edge.to] = edge;
                        } else {
                            nulls++;
                        }
                    }
                    if (nulls > 0) {
                        CollectionUtility.arrayListWithoutNullElements(Arrays.asList(matrix.moves[from]))
                                .toArray(Edge.EMPTY);
                        Edge[][] edges = matrix.moves;
                        edges[from] = (Edge[]) CollectionUtility.arrayListWithoutNullElements(Arrays.asList(edges[from]))
                                .toArray(Edge.EMPTY);
                    }
                }
            }
        }
        // partitionSizes records how many entries each partition kept after this preparation.
        for (int p = 0; p <= 5; p++) {
            partitionSizes[p] = partitions[p].entries.length;
        }
    }

    /**
     * Returns the moves gained by releasing men. For each man 0..7 in mask, each pattern square is
     * released, but a blocking pattern is deferred in pendingFlags while more than one capture
     * remains. Bit 32 releases the castling route squares of whichever castling code the king
     * partition's first entry holds.
     */
    private int releaseMen(long mask) {
        int released = 0;
        for (int man = 0; man < 8; man++) {
            if ((mask & 1 << man) != 0L) {
                ChannelPattern[] entries = pieceAttacks.entries[man];
                if (entries != null && entries.length > 0) {
                    for (ChannelPattern entry : entries) {
                        if (this.remainingCaptures > 1 && entry.blocking) {
                            pendingFlags |= 1 << man;
                        } else {
                            released += release(entry.square, entry.man, false);
                        }
                    }
                }
            }
        }
        if ((mask & 0x100000000L) != 0L) {
            Pass unit = partitions[0].entries[0];
            short code = unit.codes[unit.slots[0]];
            // Code 24 releases only route squares that pieceMoves knows; code 25 releases its
            // route squares without that check.
            if (code == 24) {
                for (int square : RouteTables.SQUARES[color][4]) {
                    if (pieceMoves.indexOf[square] >= 0) {
                        released += release(square, StartPosition.MAN_AT[square], false);
                    }
                }
            } else if (code == 25) {
                for (int square : RouteTables.SQUARES[color][2]) {
                    released += release(square, StartPosition.MAN_AT[square], false);
                }
            }
        }
        return released;
    }

    /**
     * Releases each square of this side that is set in node and known to pieceMoves, adding the
     * gain to the move budget.
     */
    public final void releaseSquares(Bitboard node) {
        int released = 0;
        for (int square : BoardTables.SIDE_SQUARES[color]) {
            if ((node.bits & 1L << square) != 0L && pieceMoves.indexOf[square] >= 0) {
                released += release(square, StartPosition.MAN_AT[square], false);
            }
        }
        remainingMoves += released;
    }

    // returns the moves gained; with restore set the partition is reset afterwards
    private int release(int square, int man, boolean restore) {
        // The gain is the drop in the group's mm. With restore the assignment is undone at once,
        // which lets checkGroups probe a release; otherwise a successful release marks the square
        // used and refreshes every partition.
        boolean blocked = isBlocked(man);
        int partition = PieceTypes.PARTITION_OF_MAN[color][man];
        PatternGroup group = partitions[partition];
        int before = group.mm;
        boolean released = group.applyAssignment(square, blocked);
        int gained = before - group.mm;
        if (restore) {
            group.retractAssignment(square);
        } else if (released) {
            usedMask |= 1L << square;
            changed |= refresh();
        }
        return gained;
    }

    /**
     * consumeChanges and every takeChanged are always evaluated, because |= does not
     * short-circuit, so each change flag is consumed once.
     */
    protected final boolean refresh() {
        boolean refreshed = moveState.consumeChanges();
        for (PatternGroup group : this.partitions) {
            refreshed |= group.takeChanged();
        }
        return refreshed;
    }

    /**
     * Man 0 is blocked when flag bits 0x800, 0x1000 and 0x2000 are all set, man 24 with 0x200,
     * 0x400 and 0x800, and man 25 with 0x2000, 0x4000 and 0x8000; && binds tighter than ||, so
     * these are three separate cases.
     */
    private boolean isBlocked(int man) {
        if (man == 0 && (flags & 0x800) != 0 && (flags & 0x1000) != 0 && (flags & 0x2000) != 0
                || man == 24 && (flags & 0x200) != 0 && (flags & 0x400) != 0 && (flags & 0x800) != 0
                || man == 25 && (flags & 0x2000) != 0 && (flags & 0x4000) != 0 && (flags & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drains pendingEntries: an Assignment whose from equals to only marks the man at that square
     * as fixed, the others go into list. The ResultBuilder then checks the king with movesFor(0),
     * men 1..7 and the budgets, and the combined bits are ORed into flags and returned.
     */
    public final int collect(ArrayList list) {
        int fixedMen = 0;
        for (Assignment entry : (List<Assignment>) pendingEntries) {
            if (entry.from == entry.to) {
                fixedMen |= 1 << StartPosition.MAN_AT[entry.from];
                continue;
            }
            list.add(entry);
        }
        pendingEntries.clear();
        int result = fixedMen | resultBuilder.checkKing(movesFor(0), usedMask, list);
        for (int man = 1; man < 8; man++) {
            result |= resultBuilder.checkMan(man, movesFor(man), usedMask, list);
        }
        resultBuilder.checkBudget(remainingMoves, remainingCaptures, list);
        flags |= result;
        return result;
    }

    /**
     * The man argument is a start position 8..15. A code is kept when its man is not set in flags,
     * its target file is in the mobility mask, and both its required moves and the pawn path cost
     * fit within freeMoves.
     */
    private IntStack collectCandidates(int man, int partition) {
        IntStack candidates = new IntStack(8);
        Matrix pawns = this.pieceGraph.matrices[6];
        for (int n : Encoding.CANDIDATES[color][man][partition]) {
            Encoding encoding = NameTable.encodings[color][n];
            if ((flags & 1 << Encoding.MAN[n]) == 0 && (mobility.fileMask & 1 << BoardTables.FILE[encoding.to]) != 0
                    && Encoding.REQUIRED_MOVES[n] <= freeMoves && pawns.pathCost[encoding.from][encoding.to] <= freeMoves) {
                candidates.push(n);
            }
        }
        return candidates;
    }

    /**
     * While a man's bit is not in acceptedMt the minimum extra moves are held back; remainingMoves
     * 10 and minEM 3 give 7.
     */
    public final int movesFor(int man) {
        if ((moveState.acceptedMt & 1 << man) == 0) {
            return remainingMoves - moveState.minEM;
        }
        return remainingMoves;
    }

    /**
     * Same rule per partition, using rejectedMt.
     */
    private int movesForPartition(int partition) {
        if ((moveState.rejectedMt & 1 << partition) == 0) {
            return remainingMoves - moveState.minEM;
        }
        return remainingMoves;
    }

    /**
     * An empty square list gives a partition with no permutations; otherwise permutations are
     * enumerated first, and both paths use the current budgets.
     */
    private PatternGroup createPartition(int partition, int[] squares, int[] fixedCodes) {
        if (squares.length == 0) {
            return new PatternGroup(color, partition, squares, List.of(), this.pieceGraph, remainingMoves, remainingCaptures);
        }
        List<short[]> list = permutationsFor(squares.length, partition, fixedCodes);
        return new PatternGroup(color, partition, squares, list, this.pieceGraph, remainingMoves, remainingCaptures);
    }

    /**
     * Codes are the fixed codes followed by the candidates of every unflagged man for this
     * partition. Codes below 8 cost 0; others cost the file distance between from and to, so a
     * move from file 1 to file 3 costs 2.
     */
    private List<short[]> permutationsFor(int size, int partition, int[] fixedCodes) {
        List<short[]> list = new ArrayList<>();
        IntStack candidates = new IntStack(64);
        for (int man = 8; man <= 15; man++) {
            if ((flags & 1 << man) == 0) {
                candidates.pushAll(candidateSets[man][partition]);
            }
        }
        int[] codes = IntArrays.concat(fixedCodes, candidates.toArray());
        int[] costs = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            if (code < 8) {
                costs[i] = 0;
            } else {
                Encoding encoding = NameTable.encodings[color][code];
                costs[i] = Math.abs(BoardTables.FILE[encoding.from] - BoardTables.FILE[encoding.to]);
            }
        }
        int required = targetCounts[partition];
        permute(codes, costs, new boolean[codes.length], 0, new short[size], 0, required, totalMoves, 0, list);
        if (parameters.printPartitionAnalysisInfo) {
            logger.log("Found " + list.size() + " permutations for pType " + PieceTypes.NAMES[partition]);
        }
        return list;
    }

    /**
     * Depth-first fill of permutation, one slot per depth; a code is usable when its cost fits the
     * budget, it is unused and its man is not yet chosen. Order counts, so codes a and b give both
     * [a, b] and [b, a]. used[i] is reset in finally, including when a check returns early.
     */
    private void permute(int[] codes, int[] costs, boolean[] used, int menMask, short[] permutation, int depth,
            int required, int budget, int costlyMask, List<short[]> list) {
        for (int i = 0; i < codes.length; i++) {
            int cost = costs[i];
            if (cost <= budget) {
                int code = codes[i];
                int man = Encoding.MAN[code];
                // in partial mode two neighbouring men may not both change file
                if ((!partialMode || cost <= 0 || costlyMask == 0
                        || ((costlyMask | 1 << man) & 0x300) != 768 && ((costlyMask | 1 << man) & 0xc00) != 3072
                        && ((costlyMask | 1 << man) & 0x3000) != 12288 && ((costlyMask | 1 << man) & 0xc000) != 49152)
                        && !used[i] && (menMask & 1 << man) == 0) {
                    try {
                        permutation[depth] = (short) code;
                        used[i] = true;
                        if (depth == permutation.length - 1) {
                            // In partial mode a full permutation must contain man 1 when the first
                            // code is 1, men 2 and 3 when it is 2, and men 6 and 7 when it is 6; a
                            // failed check returns from this call.
                            if (partialMode) {
                                if (codes[0] == 1) {
                                    if (man != 1 && (menMask & 2) == 0) {
                                        return;
                                    }
                                } else if (codes[0] == 2) {
                                    if (((menMask | 1 << man) & 0xc) != 12) {
                                        return;
                                    }
                                } else if (codes[0] == 6 && ((menMask | 1 << man) & 0xc0) != 192) {
                                    return;
                                }
                            }
                            // required still excludes the last code's cost, so a permutation is
                            // kept when the target is already met, or when exactly 1 is missing
                            // and the last code supplies it.
                            if (required <= 0 || required == 1 && cost == 1) {
                                list.add(Arrays.copyOf(permutation, permutation.length));
                            }
                        } else {
                            permute(codes, costs, used, menMask | 1 << man, permutation, depth + 1, required - cost,
                                    budget - cost, costlyMask | (cost > 0 ? 1 << man : 0), list);
                        }
                    } finally {
                        used[i] = false;
                    }
                }
            }
        }
    }

    /**
     * Assigns men 8..15 in order to partitions, recording a copy of each complete mapping that
     * satisfies the partitions' bounds. A man not yet fixed may also stay unmapped (-1). A
     * non-pawn partition takes a man only while costly is positive, and each such choice lowers
     * costly by one; counts is restored after each branch.
     */
    private void assign(int man, int[] minMen, int[] maxMen, int[] mapping, int[] counts, int costly, List list) {
        if (manTypes[man] == -1) {
            mapping[man] = -1;
            if (man == 15) {
                if (withinBounds(minMen, maxMen, counts)) {
                    list.add(new StrategyPattern(Arrays.copyOf(mapping, mapping.length)));
                }
            } else {
                assign(man + 1, minMen, maxMen, mapping, counts, costly, list);
            }
        }
        for (PatternGroup group : partitionsByMan[man]) {
            boolean expensive = group.type != -1 && group.type != 5;
            if (counts[group.type] < maxMen[group.type] && (costly > 0 || !expensive)) {
                counts[group.type]++;
                mapping[man] = group.type;
                if (man == 15) {
                    if (withinBounds(minMen, maxMen, counts)) {
                        list.add(new StrategyPattern(Arrays.copyOf(mapping, mapping.length)));
                    }
                } else {
                    assign(man + 1, minMen, maxMen, mapping, counts, costly - (expensive ? 1 : 0), list);
                }
                counts[group.type]--;
            }
        }
    }

    /**
     * Every partition's count must lie within its min and max manCount.
     */
    private static boolean withinBounds(int[] minMen, int[] maxMen, int[] counts) {
        for (int i = 5; i >= 0; i--) {
            if (counts[i] < minMen[i] || counts[i] > maxMen[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Repeats reduce until fixManTypes reports stable or reduce reports no partition change;
     * returns whether any square was marked on node.
     */
    public final boolean propagate(Bitboard node) {
        boolean squaresAdded = false;
        int stable;
        do {
            stable = 1;
            long result = reduce(node);
            if ((result & 0x2000000000000000L) != 0L) {
                squaresAdded = true;
            }
            if ((result & 0x1000000000000000L) != 0L) {
                stable = fixManTypes();
            }
        } while (stable == 0);
        return squaresAdded;
    }

    // returns 1 when nothing changed, 0 otherwise
    private int fixManTypes() {
        // For the pawn partition, a slot whose code is assigned (bit code + 16) and has a single
        // path from its origin gets a PositionKey; an unassigned slot's square is listed when its
        // path is single and no other entry's code there has more than one path. Each partition
        // then fixes every assigned man's type.
        int stable = 1;
        PositionKey[] keys = new PositionKey[16];
        ArrayList list = new ArrayList<>();
        for (int p = 0; p <= 5; p++) {
            PatternGroup group = partitions[p];
            if (group.entries.length != 0) {
                Pass first = group.entries[0];
                if (group.type == 5) {
                    long state = group.assigned;
                    for (int i = 0; i < group.squares.length; i++) {
                        int square = group.squares[i];
                        short code = first.codes[i];
                        if ((state & 1L << (code + 16)) != 0L) {
                            Encoding encoding = NameTable.encodings[color][code];
                            int[][] paths = Rays.allPaths[encoding.from][square];
                            if (paths.length == 1) {
                                keys[code] = new PositionKey(code, paths[0]);
                            }
                        } else {
                            Encoding encoding = NameTable.encodings[color][code];
                            int[][] paths = Rays.allPaths[encoding.from][square];
                            if (paths.length == 1) {
                                boolean unique = true;
                                for (Pass unit : group.entries) {
                                    short other = unit.codes[i];
                                    if (other != code) {
                                        Encoding otherEncoding = NameTable.encodings[color][other];
                                        if (Rays.allPaths[otherEncoding.from][square].length > 1) {
                                            unique = false;
                                            break;
                                        }
                                    }
                                }
                                if (unique) {
                                    list.add(Integer.valueOf(square));
                                }
                            }
                        }
                        if ((state & 1L << code) != 0L) {
                            if (manTypes[code] == -1) {
                                manTypes[code] = group.type;
                                stable = 0;
                            } else if (manTypes[code] != group.type) {
                                throw new GameStateException("ManType always assigned in multiple partitions "
                                        + NameTable.encodings[color][code] + ", partitions: "
                                        + PieceTypes.PARTITION_NAMES[manTypes[code]] + ", " + PieceTypes.PARTITION_NAMES[group.type]);
                            }
                        }
                    }
                } else {
                    long state = group.assigned;
                    for (int i = 0; i < group.squares.length; i++) {
                        int man = Encoding.MAN[first.codes[i]];
                        if ((state & 1L << man) != 0L) {
                            if (manTypes[man] == -1) {
                                manTypes[man] = group.type;
                                stable = 0;
                            } else if (manTypes[man] != group.type) {
                                throw new GameStateException("ManType always assigned in multiple partitions "
                                        + NameTable.encodings[color][man] + ", partitions: "
                                        + PieceTypes.PARTITION_NAMES[manTypes[man]] + ", " + PieceTypes.PARTITION_NAMES[group.type]);
                            }
                        }
                    }
                }
            }
        }
        // Both results are compared with the stored ones, and any difference is copied in and
        // reported as unstable.
        Collections.sort(list);
        if (ObjectUtility.notEquals(keys, fixedPieces)) {
            System.arraycopy(keys, 0, fixedPieces, 0, 16);
            stable = 0;
        }
        int[] squares = IntArrays.toArray(list);
        if (ObjectUtility.notEquals(squares, uniqueSquares)) {
            uniqueSquares = squares;
            stable = 0;
        }
        return stable;
    }

    // bit 60 of the result: a partition changed, bit 61: new squares were marked
    private long reduce(Bitboard node) {
        // Prunes every partition against its move share, the captures left and manTypes until a
        // round changes nothing; more than 1000 rounds throws.
        int rounds = 0;
        long result = 0L;
        long round;
        do {
            round = 0L;
            if (rounds++ == 1000) {
                throw new IllegalStateException("Loop detection");
            }
            for (PatternGroup group : this.partitions) {
                int moves = group.mm;
                int captures = group.mc;
                long reduced = group.pruneFor(movesForPartition(group.type), this.remainingCaptures, manTypes);
                if (reduced != 0L) {
                    round = 0x1000000000000000L;
                    result |= 0x1000000000000000L;
                    int gainedMoves = moves - group.mm;
                    int gainedCaptures = captures - group.mc;
                    // The mask keeps bits 0..7 and 32..63 except 60; after clearing 8..15,
                    // releaseMen reads the man bits and bit 32. Example: reduced
                    // 0x1000000000000005 leaves 0x5, which releases men 0 and 2.
                    long masked = reduced & 0xefffffff000000ffL;
                    if (group.type != 5 && markSquares(reduced, node)) {
                        round = 0x3000000000000000L;
                        result |= 0x2000000000000000L;
                    }
                    long released = masked & ~0xff00L;
                    if (released != 0L) {
                        gainedMoves += releaseMen(released);
                    }
                    remainingMoves += gainedMoves;
                    this.remainingCaptures += gainedCaptures;
                    // Only a king-partition change can alter phaseFlags, and the update is skipped
                    // once a single king code (bit 1, 2 or 4) is left.
                    if (group.type == 0 && phaseFlags != 1 && phaseFlags != 2 && phaseFlags != 4) {
                        updatePhase();
                    }
                }
            }
            checkGroups();
            // Deferred men are retried after any partition changed in this round, since the
            // captures left may now allow their release.
            if ((round & 0x1000000000000000L) != 0L && pendingFlags > 0) {
                remainingMoves += releaseMen((long) pendingFlags);
            }
            // Bits above 15 come from checkGroups and are settled by resolvePending, followed by a
            // phase update and another group check.
            if ((pendingFlags & ~0xffff) != 0) {
                long pending = resolvePending();
                round |= pending;
                result |= pending;
                updatePhase();
                checkGroups();
            }
        } while (round != 0L);
        return result;
    }

    /**
     * Bits 48..55 of the prune result stand for files 0..7 on this colour's base rank; returns
     * true only when a square was newly set on node.
     */
    private boolean markSquares(long state, Bitboard node) {
        boolean added = false;
        if ((state & 0xff000000000000L) != 0L) {
            for (int file = 0; file <= 7; file++) {
                if ((state & 1L << (file + 48)) != 0L) {
                    int square = BoardTables.SQUARE[Geometry.BASE_RANK[color]][file];
                    if ((node.bits & 1L << square) == 0L) {
                        node.bits |= 1L << square;
                        added = true;
                    }
                }
            }
        }
        return added;
    }

    /**
     * Runs only while the budget is below twice the group squares plus 2; 3 squares give a limit
     * of 8. Each unused square's release gain is probed with restore and floored at -2.
     */
    private void checkGroups() {
        if (remainingMoves < 2 * pieceMoves.squares.length + 2) {
            int[] gains = new int[pieceMoves.squares.length];
            for (int i = 0; i < pieceMoves.squares.length; i++) {
                int square = pieceMoves.squares[i];
                if ((usedMask & 1L << square) == 0L) {
                    gains[i] = Math.max(-2, release(square, StartPosition.MAN_AT[square], true));
                }
            }
            int singles = 0;
            // Group sizes start at half the budget, at least 1. A group is marked exhausted and
            // skipped when a member was singled out, its square is used or its man is flagged.
            for (int size = Math.max(remainingMoves / 2, 1); size <= pieceMoves.squares.length; size++) {
                int[][] groups = pieceMoves.groups[size];
                int done = pieceMoves.exhausted[size];
                nextGroup: for (int g = 0; g < groups.length; g++) {
                    if ((done & 1 << g) == 0) {
                        int[] members = groups[g];
                        for (int member : members) {
                            int square = pieceMoves.squares[member];
                            if ((singles & 1 << member) != 0 || (usedMask & 1L << square) != 0L
                                    || (flags & 1 << StartPosition.MAN_AT[square]) != 0) {
                                pieceMoves.exhausted[size] |= 1 << g;
                                continue nextGroup;
                            }
                        }
                        int gain = 0;
                        for (int m = 0; m < members.length; m++) {
                            gain += gains[members[m]];
                        }
                        // When the members' summed gain would drive the budget negative, the group
                        // is exhausted, an Assignment from its first to its last member square is
                        // recorded, and a shared assigned man has its pending bit moved from man
                        // to man + 16. Example: budget 3 with gains -2 and -2 gives -1.
                        if (remainingMoves + gain < 0) {
                            pieceMoves.exhausted[size] |= 1 << g;
                            if (members.length == 1) {
                                singles |= 1 << members[0];
                            }
                            pendingEntries.add(Assignment.of(pieceMoves.squares[members[0]],
                                    pieceMoves.squares[members[members.length - 1]]));
                            int man = pieceMoves.commonMan(members, usedMask);
                            if (man >= 0
                                    && (partitions[PieceTypes.PARTITION_OF_PIECE[color][man]].assigned & 1L << man) != 0L) {
                                pendingFlags &= ~(1 << man);
                                pendingFlags |= 1 << (man + 16);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For each man with bit man + 16, the classBits of its blocking patterns prune the pawn
     * partition, and the freed moves and captures are added. With no blocking pattern,
     * remainingMoves is forced to -62. Bit 60 is returned when something changed, and the pending
     * bit is cleared in both cases.
     */
    private long resolvePending() {
        long result = 0L;
        for (int man = 0; man < 8; man++) {
            if ((pendingFlags & 1 << (man + 16)) != 0) {
                ChannelPattern[] entries = pieceAttacks.entries[man];
                int mask = 0;
                for (ChannelPattern entry : entries) {
                    if (entry.blocking) {
                        mask |= entry.classBits;
                    }
                }
                if (mask != 0) {
                    PatternGroup pawns = partitions[5];
                    int moves = pawns.mm;
                    int captures = pawns.mc;
                    long applied = pawns.pruneUnsupported(mask);
                    remainingMoves += moves - pawns.mm;
                    this.remainingCaptures += captures - pawns.mc;
                    if ((applied & 0x1000000000000000L) != 0L) {
                        result = 0x1000000000000000L;
                    }
                    pendingFlags &= ~(1 << (man + 16));
                } else {
                    result = 0x1000000000000000L;
                    remainingMoves = -62;
                    pendingFlags &= ~(1 << (man + 16));
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds both budgets from scratch: moves from parts[color], captures from totalMoves, each
     * minus every pruned group's mm and mc. Base-rank squares are marked on node, men and the king
     * bit are released, and checkGroups runs last.
     */
    public final boolean recompute(Bitboard node) {
        changed = false;
        boolean squaresAdded = false;
        int moves = board.parts[color];
        int captures = totalMoves;
        long state = 0L;
        for (PatternGroup group : this.partitions) {
            long result = group.prune();
            if (group.type != 5 && markSquares(result, node)) {
                squaresAdded = true;
            }
            if (group.type == 0 && (result & 0x1000000000000000L) != 0L) {
                updatePhase();
            }
            state |= result;
            moves -= group.mm;
            captures -= group.mc;
        }
        remainingMoves = moves;
        this.remainingCaptures = captures;
        long masked = state & 0xefffffff000000ffL;
        long released = masked & ~0xff00L;
        if (released != 0L) {
            remainingMoves += releaseMen(released);
        }
        checkGroups();
        return squaresAdded;
    }

    /**
     * pieceGraph.build, complete and compact are called in this order.
     */
    public final void build(boolean exact, ArrayList list, long[] masks, int limit) {
        this.pieceGraph.build(exact, totalMoves, list, masks, limit);
        this.pieceGraph.complete();
        this.pieceGraph.compact();
    }

    /**
     * Rebuilds phaseFlags from every king-partition entry's king code: 0 sets bit 1, 24 sets 4, 25
     * sets 2. Codes 24 and 25 also OR bits into specialFlags[4] or [2] when an own piece of a
     * given kind stands on given squares, which differ by colour; these bits are only set here,
     * not cleared.
     */
    private void updatePhase() {
        phaseFlags = 0;
        Pass[] units = partitions[0].entries;
        for (int i = 0; i < units.length; i++) {
            Pass unit = units[i];
            switch (unit.codes[unit.slots[0]]) {
                case 0:
                    phaseFlags |= 1;
                    break;
                case 24: {
                    phaseFlags |= 4;
                    Position position = board.notation;
                    if (color == 0) {
                        if (position.pieces[8] == 5 && position.colors[8] == color) {
                            specialFlags[4] |= 0x40;
                        }
                        if (position.pieces[16] == 4 && position.colors[16] == color) {
                            specialFlags[4] |= 0x10;
                        }
                        if (position.pieces[24] == 2 && position.colors[24] == color) {
                            specialFlags[4] |= 2;
                        }
                        break;
                    }
                    if (position.pieces[15] == 5 && position.colors[15] == color) {
                        specialFlags[4] |= 0x40;
                    }
                    if (position.pieces[23] == 4 && position.colors[23] == color) {
                        specialFlags[4] |= 0x10;
                    }
                    if (position.pieces[31] == 2 && position.colors[31] == color) {
                        specialFlags[4] |= 2;
                    }
                    break;
                }
                case 25: {
                    phaseFlags |= 2;
                    Position position = board.notation;
                    if (color == 0) {
                        if (position.pieces[48] == 5 && position.colors[48] == color) {
                            specialFlags[2] |= 0x80;
                        }
                        if (position.pieces[40] == 4 && position.colors[40] == color) {
                            specialFlags[2] |= 0x20;
                        }
                        break;
                    }
                    if (position.pieces[55] == 5 && position.colors[55] == color) {
                        specialFlags[2] |= 0x80;
                    }
                    if (position.pieces[47] == 4 && position.colors[47] == color) {
                        specialFlags[2] |= 0x20;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Other names under which the position analysis calls the steps above. */
    public final void applyState(Bitboard node, List list) {
        initialize(node, list);
    }

    public final void addCaptureMoves(Bitboard node) {
        // Releases the node's own-side squares; see releaseSquares.
        releaseSquares(node);
    }

    public final boolean updateState() {
        return updateMoveState();
    }

    public final int flushResults(List list) {
        // The list must be an ArrayList, because it is cast before being handed to collect.
        return collect((ArrayList) list);
    }

    public final boolean updateAllPartitions() {
        return refresh();
    }

    public final void updateWith(boolean exact, List list, long[] masks, int limit) {
        // The list must be an ArrayList for the cast to build.
        build(exact, (ArrayList) list, masks, limit);
    }

    public final boolean updateFromState(Bitboard node) {
        return recompute(node);
    }

    public final boolean applyUntilStable(Bitboard node) {
        return propagate(node);
    }

    public final void computePartitions() {
        prepare();
    }

    @Override
    public final String toString() {
        // fM and fC are the move and capture budgets left.
        return "PAFC [color=" + Indexes.name(color) + ", fM=" + remainingMoves + ", fC=" + remainingCaptures + "]";
    }
}
