/*
 * Keeps the candidate passes for one layout and narrows them as limits and assignments arrive. The
 * constructor builds the passes, sorts them by counts, and derives unionMask, the minimum counts
 * and assignedMask. filterPasses, removeMatching and removeUnusable null out rejected entries and
 * hand their number to dropPasses, which compacts the array and recomputes forced bits, then
 * minimums. addAssignment and removeAssignment set or clear match bits on passes and refresh the
 * minimums. The long returned by the pruning methods carries the newly forced bits, plus bit 60
 * whenever dropPasses ran.
 */
package ch.alnono.bidding.model.pass;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.bidding.model.Layout;
import ch.alnono.bidding.model.PassComparator;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.BoardException;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.geometry.Geometry;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;

public class PassTable extends Layout {
    /**
     * Bits L, L+16 and L+32 per card level L, from computeForcedBits; toString lists bit L+16
     * entries under DefA and bit L entries under AddAlwAss.
     */
    public long assignedMask;
    /**
     * OR of usedMask over the current passes, rebuilt each time the array is compacted.
     */
    public int unionMask;
    /**
     * Smallest mainCount and sideCount among live passes: 62 and 16 when no pass is live, 0 when
     * there are no symbols.
     */
    public int minMainCount;
    public int minSideCount;
    /**
     * Allocated only when bidType is 0; slots 1, 2 and 4 hold the smallest mainCount among passes
     * whose level-0 card is 0, 25 and 24.
     */
    public final int[] defaults;

    private static boolean assertionsDisabled = !PassTable.class.desiredAssertionStatus();

    public PassTable(int rank, int api, int[] squaresToPass, List pathElements, AnalysisFrame analysis, int maxMI, int maxCI) {
        super(rank, api, squaresToPass, analysis);

        // Null results from Pass.create are skipped, so passes can end up shorter than
        // pathElements.
        List<Pass> passes = new ArrayList(pathElements.size());

        for (int i = 0; i < pathElements.size(); i++) {
            Pass pass = Pass.create(rank, (short[]) pathElements.get(i), this, maxMI, maxCI);
            if (pass != null) {
                passes.add(pass);
            }
        }
        // Must be set before updateMinimums below, which writes into it; when it is null,
        // updateMinimums skips the per-card defaults.
        this.defaults = api == 0 ? new int[5] : null;
        passes.sort(PassComparator.INSTANCE);
        this.passes = passes.toArray(new Pass[0]);

        for (Pass pass : this.passes) {
            this.unionMask |= pass.usedMask;
        }
        updateMinimums();
        // Called to seed assignedMask; the returned new bits are not needed at construction.
        computeForcedBits();
    }

    /**
     * Rescores each pass against this table and drops those whose counts reach 62 or 16, the same
     * values updateMinimums uses for none. Returns 0 only when no count changed and nothing was
     * dropped; otherwise dropPasses runs, even with zero removals, so forced bits and minimums
     * follow the new counts.
     */
    public final long filterPasses() {
        boolean changed = false;
        int removedCount = 0;
        for (int i = 0; i < this.passes.length; i++) {
            Pass pass = this.passes[i];
            changed |= pass.update(this);
            if (pass.mainCount >= 62 || pass.sideCount >= 16) {
                this.passes[i] = null;
                removedCount++;
            }
        }
        return changed || removedCount > 0 ? dropPasses(removedCount) : 0L;
    }

    // Narrows the per-level masks to what all passes agree on and returns the bits not set before.
    private long computeForcedBits() {
        // No symbols or no passes leaves assignedMask untouched and reports no new bits.
        if (symbols.length <= 0 || this.passes.length <= 0) {
            return 0L;
        }
        Pass prototype = this.passes[0];
        // Start with all three bits set for every prototype level, then clear bits wherever
        // another pass disagrees in a slot.
        long mask = 0L;
        for (short card : prototype.cardIndices) {
            int level = Symbol.levels[card];
            mask |= 1L << level | 1L << (level + 32) | 1L << (level + 16);
        }
        // getLowCount values are ANDed across all passes, the prototype included, and the result
        // lands in bits 48 and up.
        long reachable = 0L | prototype.getLowCount();
        for (Pass candidate : this.passes) {
            reachable &= candidate.getLowCount();
            for (int slot = 0; slot < candidate.cardIndices.length; slot++) {
                int prototypeLevel = Symbol.levels[prototype.cardIndices[slot]];
                // Once a level's base bit is cleared, later candidates skip that slot; comparing
                // the prototype with itself is skipped as well.
                if ((mask & 1L << prototypeLevel) != 0 && prototype != candidate) {
                    short prototypeCard = prototype.cardIndices[slot];
                    int candidateLevel = Symbol.levels[candidate.cardIndices[slot]];
                    if (prototypeCard != candidate.cardIndices[slot]) {
                        // Same level but a different card keeps the level shared, so only bit L+32
                        // is cleared.
                        if (candidateLevel == prototypeLevel) {
                            mask &= ~(1L << (prototypeLevel + 32));
                        } else {
                            // A different level clears bit L+16; the scan below then looks for the
                            // prototype card or any card of level L in the candidate and stops at
                            // the first hit.
                            mask &= ~(1L << (prototypeLevel + 16));
                            boolean matchedLevel = false;
                            boolean matchedCard = false;
                            for (int idx = 0; idx < candidate.cardIndices.length; idx++) {
                                if (candidate.cardIndices[idx] == prototypeCard) {
                                    matchedCard = true;
                                    matchedLevel = true;
                                    break;
                                }
                                if (Symbol.levels[candidate.cardIndices[idx]] == prototypeLevel) {
                                    matchedLevel = true;
                                    break;
                                }
                            }
                            // Finding neither clears bits L and L+32; finding the level without
                            // the exact card clears L+32 only. Example with L = 3: an earlier slot
                            // holds another level-3 card, so bit 3 stays while bits 19 and 35 go.
                            if (!matchedLevel) {
                                mask &= ~((1L << prototypeLevel) | (1L << (prototypeLevel + 32)));
                            } else if (!matchedCard) {
                                mask &= ~(1L << (prototypeLevel + 32));
                            }
                        }
                    }
                }
            }
        }
        long high = reachable << 48;
        // Only bits absent from the previous assignedMask are returned; assignedMask then takes
        // the new mask without the high reachable part.
        long result = (high | mask) & ~assignedMask;
        assignedMask = mask;
        return result;
    }

    /**
     * The scan skips null entries, so it also works while removed slots are still in the array.
     */
    private void updateMinimums() {
        if (symbols.length == 0) {
            minMainCount = 0;
            minSideCount = 0;
            return;
        }

        // 62 serves as no value for the main count and for the defaults.
        final int NONE = 62;

        int mainCandidate = NONE;
        int sideCandidate = 16;

        if (defaults != null) {
            defaults[1] = NONE;
            defaults[2] = NONE;
            defaults[4] = NONE;
        }

        // Main and side minimums are taken independently: passes with counts (5, 2) and (7, 1)
        // give minMainCount 5 and minSideCount 1.
        for (int i = 0; i < passes.length; i++) {
            Pass pass = passes[i];
            if (pass == null) {
                continue;
            }

            if (mainCandidate > pass.mainCount) {
                mainCandidate = pass.mainCount;
            }
            if (sideCandidate > pass.sideCount) {
                sideCandidate = pass.sideCount;
            }

            if (defaults == null) {
                continue;
            }

            // Uses the card at level 0, found through positions[0]; only cards 24, 25 and 0 feed
            // defaults.
            final short primaryCard = pass.cardIndices[pass.positions[0]];

            if (primaryCard == 24 && pass.mainCount < defaults[4]) {
                defaults[4] = pass.mainCount;
            } else if (primaryCard == 25 && pass.mainCount < defaults[2]) {
                defaults[2] = pass.mainCount;
            } else if (primaryCard == 0 && pass.mainCount < defaults[1]) {
                defaults[1] = pass.mainCount;
            }
        }

        minMainCount = mainCandidate;
        minSideCount = sideCandidate;
    }

    /**
     * Drops a pass when its mainCount exceeds minMainCount + mainM, else when its sideCount
     * exceeds minSideCount + mainC, else when any of its card levels is held in scoreLane by
     * another bid type. The minimums are those from before this call: with minMainCount 4 and
     * mainM 2, a pass at 7 goes and one at 6 stays.
     */
    public final long removeMatching(int mainM, int mainC, int[] scoreLane) {
        if (symbols.length == 0 || passes.length == 0) {
            return 0L;
        }

        final int OPEN_SQUARE = -1;

        int removed = 0;
        for (int i = 0; i < passes.length; i++) {
            Pass pass = passes[i];
            boolean exceedsMain = pass.mainCount > minMainCount + mainM;
            boolean exceedsSide = !exceedsMain && pass.sideCount > minSideCount + mainC;

            boolean blockedByLane = false;
            if (!exceedsMain && !exceedsSide) {
                for (short card : pass.cardIndices) {
                    int level = Symbol.levels[card];
                    // -1 marks an open level and a value equal to bidType is this table's own; any
                    // other value blocks the pass. A null scoreLane turns the check off.
                    if (scoreLane != null && scoreLane[level] != OPEN_SQUARE && scoreLane[level] != bidType) {
                        blockedByLane = true;
                        break;
                    }
                }
            }

            if (exceedsMain || exceedsSide || blockedByLane) {
                passes[i] = null;
                removed++;
            }
        }
        return removed > 0 ? dropPasses(removed) : 0L;
    }

    /**
     * Throws BoardException when every pass would go, leaving no assignment. Forced bits are
     * recomputed before the minimums, and bit 60 is always set so a caller sees a change even when
     * no new bit is forced.
     */
    private long dropPasses(int droppedCount) {
        if (passes.length == droppedCount) {
            throw new BoardException("No assignments possible for: " + Geometry.names[bidType]);
        }
        passes = copyPassesWithout(droppedCount);
        long forcedMask = computeForcedBits();
        updateMinimums();
        return forcedMask | 0x1000000000000000L;
    }

    public final long removeUnusable(int blocked) {
        // Only meant for bidType 5; checked only when assertions are on.
        if (!assertionsDisabled && bidType != 5) {
            throw new AssertionError();
        }
        int removed = 0;
        outer:
        for (int i = 0; i < passes.length; i++) {
            Pass pass = passes[i];
            if (pass.sideCount != 0) {
                for (int k = 0; k < symbols.length; k++) {
                    int targetLevel = Squares.levelOf[symbols[k]];
                    int cardLevel = Symbol.levels[pass.cardIndices[k]];
                    // Level of the start-position square that squareTable gives for this id and
                    // card level, compared with the level just below the target symbol.
                    int bornLevel = Squares.levelOf[StartPosition.START.squareTable[id][cardLevel]];
                    if (bornLevel == targetLevel - 1 && (blocked & 1 << cardLevel) != 0) {
                        break outer;
                    }
                }
            }
            passes[i] = null;
            removed++;
        }
        return removed > 0 ? dropPasses(removed) : 0L;
    }

    /**
     * When bidType is 0 and the target's level is neither 0 nor 7, the level-0 card is matched;
     * otherwise knightTable picks the level. Each pass whose card at that level sits on target
     * gets its slot bit in matchFlags, plus bit slot+16 when asDefault, and is rescored. Returns
     * true when any pass matched.
     */
    public final boolean addAssignment(int target, boolean asDefault) {
        int cascadeMask = 0;
        boolean primary = bidType == 0 && Squares.levelOf[target] != 0 && Squares.levelOf[target] != 7;
        int wantedLevel = primary ? 0 : StartPosition.START.knightTable[target];

        for (Pass pass : passes) {
            byte slot = pass.positions[wantedLevel];
            // A negative slot means the pass has no card at that level, so -1 stands in for the
            // symbol instead of indexing symbols.
            int symbol = slot < 0 ? -1 : symbols[slot];
            if (symbol != target) {
                continue;
            }
            pass.matchFlags |= 1 << pass.positions[wantedLevel];
            // Checked before update, so it uses the old count: with minMainCount 5, a pass at 8
            // triggers a refresh of the minimums and one at 9 does not.
            if (pass.mainCount - 3 <= minMainCount) {
                cascadeMask |= 4;
            }
            if (asDefault) {
                pass.matchFlags |= 1 << (pass.positions[wantedLevel] + 16);
            }
            cascadeMask |= 2;
            pass.update(this);
        }

        if ((cascadeMask & 4) != 0) {
            updateMinimums();
        }
        return cascadeMask != 0;
    }

    /**
     * Uses the same level choice as addAssignment, clears both the match bit and the default bit
     * on each matching pass, rescores it, then always recomputes the minimums.
     */
    public final void removeAssignment(int target) {
        boolean primary = bidType == 0 && Squares.levelOf[target] != 0 && Squares.levelOf[target] != 7;
        int wantedLevel = primary ? 0 : StartPosition.START.knightTable[target];

        for (Pass pass : passes) {
            byte slot = pass.positions[wantedLevel];
            int symbol = slot < 0 ? -1 : symbols[slot];
            if (symbol != target) {
                continue;
            }
            slot = pass.positions[wantedLevel];
            pass.matchFlags &= ~(1 << slot | 1 << (slot + 16));
            pass.update(this);
        }
        updateMinimums();
    }

    /**
     * With assertions on, checks that exactly removedCount entries are null. Survivors keep their
     * order, and unionMask is rebuilt from them.
     */
    private Pass[] copyPassesWithout(int removedCount) {
        if (!assertionsDisabled && CollectionUtility.arrayListWithoutNullElements(Arrays.asList(passes)).size() != passes.length - removedCount) {
            throw new AssertionError();
        }
        unionMask = 0;
        Pass[] newPasses = new Pass[passes.length - removedCount];
        int out = 0;
        for (Pass pass : passes) {
            if (pass != null) {
                newPasses[out++] = pass;
                unionMask |= pass.usedMask;
            }
        }
        return newPasses;
    }

    @Override
    public String toString() {
        StringBuilder sb;
        (sb = new StringBuilder()).append("P [").append(Geometry.names[bidType]).append("]\n");
        if (symbols.length == 0) {
            sb.append("  Empty");
            return sb.toString();
        } else {
            sb.append("  MMOverAll: ").append(minMainCount).append(", MCOverAll: ").append(minSideCount);
            sb.append("\n  EPS: {").append(Squares.formatSymbols(symbols)).append("}\n");
            sb.append("  DefA: {");
            if (passes != null && passes.length > 0) {
                boolean isFirst = true;

                // Both lists take each slot's level from passes[0], so they show the first pass's
                // cards.
                for (int i = 0; i < symbols.length; ++i) {
                    Pass aPass = passes[0];
                    int lvl = Symbol.levels[aPass.cardIndices[i]];
                    if ((assignedMask & 1L << (lvl + 16)) != 0L) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            sb.append(", ");
                        }

                        sb.append(PieceTable.pieces[id][lvl].toString()).append("->").append(Squares.symbolName(symbols[i]));
                    }
                }
            }

            sb.append("}\n  AddAlwAss: {");
            boolean isFirst = true;

            for (int i = 0; passes != null && passes.length > 0 && i < symbols.length; ++i) {
                Pass aPass = passes[0];
                int lvl = Symbol.levels[aPass.cardIndices[i]];
                if ((assignedMask & 1L << lvl) != 0L) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append(", ");
                    }

                    sb.append(PieceTable.pieces[id][lvl].toString());
                }
            }

            sb.append("}\n  PASS count: ").append(passes.length).append("\n");
        }

        return sb.toString();
    }
}
