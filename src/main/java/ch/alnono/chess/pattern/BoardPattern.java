/*
 * Works out, for one side of a board, rows of table piece values for the squares stored in slot 6
 * of that side's square table, then condenses them. Each square gets a candidate list, trimmed to
 * the free slots when they are scarce and sorted by length, and ChessUtils.enumerate fills the raw
 * rows. These rows are mapped back to the original square order. The constructor then marks which
 * slots agree across all rows and packs the agreeing values into fixedMask. It records files
 * holding two squares on the pawn ranks in lockedMask, and turns agreeing assignments that are a
 * short hop away into FeaturePoint segments. All state is built in the constructor; the getters
 * and isCovered only read it.
 */
package ch.alnono.chess.pattern;

import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.moves.MoveTables;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.RayTables;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.chess.feature.FeaturePoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 public class BoardPattern {

    private final int[] squares;
    public final List<short[]> variants;
    private final int freeSlots;
    private final int[] flags;
    public final int fixedMask;
    private int[] fromSquares;
    private int[] toSquares;
    private List features;
    public final int lockedMask;

    public BoardPattern(final Board board, final int pieceType, final int collidingPieces) {
        // Both the opponent's side count and collidingPieces reduce 16; e.g. 10 opponent pieces
        // and 2 collisions leave 4 free slots, which allows the trimming below.
        this.freeSlots = 16 - board.pieces.sideCounts[BoardConstants.opponent[pieceType]] - collidingPieces;
        // The board's array is stored by reference, and getSquares hands out that same array.
        this.squares = board.pieces.squares[pieceType][6];

        if (this.squares.length == 0) {
            this.variants = List.of();
        } else {
            final List<int[]> distances = new ArrayList<>(this.squares.length);
            final List<int[]> rayMasks = new ArrayList<>(this.squares.length);
            // int[] keys hash by identity, so lookup finds only the exact array objects that were
            // also added to distances.
            final Map<int[], Integer> lookup = new HashMap<>(this.squares.length);

            for (int index = 0; index < this.squares.length; ++index) {
                final int square = this.squares[index];
                final int[] dist = RayTables.ascendingRays[pieceType][square];
                final int[] masks = RayTables.descendingRays[pieceType][square];
                boolean simplify = false;

                // Trimming is considered only with fewer than five free slots, and only if some
                // mask value exceeds them.
                if (this.freeSlots < 5) {
                    for (final int mask : masks) {
                        if (mask > this.freeSlots) {
                            simplify = true;
                            break;
                        }
                    }
                }

                if (simplify) {
                    // keep only the entries that fit into the free slots
                    final IntList masked = new IntList(dist.length);
                    final IntList reduced = new IntList(dist.length);
                    for (int jndex = 0; jndex < dist.length; ++jndex) {
                        if (masks[jndex] <= this.freeSlots) {
                            masked.add(dist[jndex]);
                            reduced.add(masks[jndex]);
                        }
                    }
                    final int[] key = masked.toArray();
                    lookup.put(key, index);
                    distances.add(key);
                    rayMasks.add(reduced.toArray());
                } else {
                    lookup.put(dist, index);
                    distances.add(dist);
                    rayMasks.add(masks);
                }
            }

            // List.sort is stable, so both lists get the same permutation as long as each masks
            // array is as long as its dist array.
            distances.sort(Comparator.comparingInt(value -> value.length));
            rayMasks.sort(Comparator.comparingInt(value -> value.length));

            // maps the sorted order back to the original square order
            final int[] indices = new int[distances.size()];
            for (int index = 0; index < distances.size(); ++index) {
                indices[index] = lookup.get(distances.get(index));
            }

            final boolean[] used = new boolean[16];
            final int[] current = new int[this.squares.length];
            final List<int[]> results = new ArrayList<>(16);

            ChessUtils.enumerate(distances, rayMasks, this.freeSlots, 0, used, current, 0, results);

            this.variants = new ArrayList<>(results.size());
            for (int index = 0; index < results.size(); ++index) {
                final int[] sourceRow = results.get(index);
                final short[] reordered = new short[sourceRow.length];
                for (int jndex = 0; jndex < sourceRow.length; ++jndex) {
                    // A value at sorted position j belongs to square indices[j]; e.g. if the
                    // square at original index 2 had the shortest list, indices[0] is 2 and the
                    // row's first value lands in slot 2.
                    reordered[indices[jndex]] = (short) sourceRow[jndex];
                }
                this.variants.add(reordered);
            }
        }

        // bit 2 stays set only where every variant agrees with the first one;
        // a slot becomes 0 when a variant lacks the first variant's value entirely
        if (this.variants.size() == 0) {
            this.flags = IntArrays.EMPTY;
        } else {
            final int[] resolved = new int[((short[]) this.variants.get(0)).length];
            Arrays.fill(resolved, 7);
            final short[] baseline = this.variants.get(0);
            for (final short[] candidate : this.variants) {
                for (int jndex = 0; jndex < candidate.length; ++jndex) {
                    // The baseline row is skipped by reference, and a slot already at 0 is never
                    // changed again. E.g. baseline {3,5} against {5,3} leaves both slots at 5,
                    // while against {5,4} slot 0 drops to 0 because 3 is missing and slot 1 stays
                    // 5.
                    if ((resolved[jndex] != (short) 0) && (baseline != candidate)) {
                        final short expected = baseline[jndex];
                        final short provided = candidate[jndex];
                        if (provided != expected) {
                            resolved[jndex] &= ~2;
                            boolean consonant = false;
                            for (int kndex = 0; kndex < candidate.length; ++kndex) {
                                if (candidate[kndex] == expected) {
                                    consonant = true;
                                    break;
                                }
                            }
                            if (!consonant) {
                                resolved[jndex] = 0;
                            }
                        }
                    }
                }
            }
            this.flags = resolved;
        }

        int mask = 0;
        if (this.variants.size() > 0) {
            final short[] baseline = this.variants.get(0);
            for (int index = 0; index < this.flags.length; ++index) {
                if ((this.flags[index] & 2) != 0) {
                    // Each agreeing slot sets the bit of its baseline value; e.g. agreeing values
                    // 3 and 5 give 0b101000, which is 40.
                    mask |= 1 << baseline[index];
                }
            }
        }
        this.fixedMask = mask;

        // columns that hold at least two squares on either of the side's pawn ranks
        int lockA = 0;
        int lockB = 0;
        final int pawnRank = Layout.pawnRanks[pieceType];
        final int pawnLine = Layout.pawnLines[pieceType];

        for (int index = 0; index < this.squares.length; ++index) {
            final int square = this.squares[index];
            if (Squares.ranks[square] == pawnRank || Squares.ranks[square] == pawnLine) {
                final int column = Squares.files[square];
                // The first square seen in a file only sets lockA; a second one moves the file
                // into lockB.
                if ((lockA & (1 << column)) != 0) {
                    lockB |= 1 << column;
                } else {
                    lockA |= 1 << column;
                }
            }
        }
        this.lockedMask = lockB;

        final IntList pawnStarts = new IntList(64);
        final IntList pawnEnds = new IntList(64);
        final IntList pawnPieces = new IntList(64);

        // Only slots whose value agrees across all variants are considered, and the value is read
        // from the first variant.
        for (int index = 0; index < this.flags.length; ++index) {
            if ((this.flags[index] & 2) != 0) {
                final int square = this.squares[index];
                final short piece = ((short[]) this.variants.get(0))[index];
                final Symbol symbol = PieceTable.pieces[pieceType][piece];
                // The test groups as (same file and (one rank apart or at most one free slot)) or
                // a MoveTables path of length 1 from the table square. E.g. a table square two
                // ranks away on the same file qualifies only with freeSlots of 0 or 1, unless its
                // path has length 1.
                if ((Squares.files[symbol.square] == Squares.files[square]) && ((Math.abs(Squares.ranks[symbol.square] - Squares.ranks[square]) == 1) || (this.freeSlots <= 1)) || MoveTables.paths[symbol.square][square].length == 1) {
                    pawnStarts.add(symbol.square);
                    pawnEnds.add(square);
                    pawnPieces.add(piece);
                }
            }
        }

        // fromSquares and toSquares stay index-aligned; isCovered reads every pair kept here.
        this.fromSquares = pawnStarts.toArray();
        this.toSquares = pawnEnds.toArray();

        this.features = new ArrayList<>(this.toSquares.length);
        for (int pin = 0; pin < this.fromSquares.length; ++pin) {
            // A pair whose piece already stands on its target square stays in the arrays for
            // isCovered but produces no feature.
            if (this.fromSquares[pin] != this.toSquares[pin]) {
                this.features.add(FeaturePoint.create(pieceType, pawnPieces.get(pin), this.fromSquares[pin], this.toSquares[pin]));
            }
        }
    }

    public final int[] getSquares() {
        return this.squares;
    }

    /**
     * Returns true as soon as any stored pair, including a zero-length one, matches start and end
     * in ThreatPatterns.quads.
     */
    public final boolean isCovered(final int start, final int end) {
        for (int index = 0; index < this.fromSquares.length; ++index) {
            final int startSquare = this.fromSquares[index];
            final int endSquare = this.toSquares[index];
            if (ThreatPatterns.quads[start][end][startSquare][endSquare]) {
                return true;
            }
        }
        return false;
    }

    public final int getFreeSlots() {
        return this.freeSlots;
    }

    /**
     * The internal list itself is returned, so changes made through it change this pattern's
     * features.
     */
    public final List getFeatures() {
        return this.features;
    }
}
