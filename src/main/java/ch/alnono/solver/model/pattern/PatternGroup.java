/*
 * Holds the candidate placements (Pass entries) of one pattern and keeps summary data on them
 * current as the search narrows them. The constructors build and sort the entries, then derive the
 * bounds mm and mc and the assigned mask. The pruning methods null out rejected entries and pass
 * the count to dropAndRefresh. That method compacts the array, recomputes assigned and the bounds,
 * and returns the newly set assigned bits plus a change flag. applyAssignment and
 * retractAssignment mark or unmark the entries whose slot lands on a target square.
 */
package ch.alnono.solver.model.pattern;

import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.game.GameStateException;
import ch.alnono.commons.game.start.StartPositions;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.patterns.Patterns;
import ch.alnono.solver.model.AbstractPattern;
import ch.alnono.bidding.model.PassComparator;
import ch.alnono.pawns.combined.ChessStateSet;

import java.util.ArrayList;
import java.util.List;

public final class PatternGroup extends AbstractPattern {
    public long assigned;
    public final byte[] tableMinMoves;
    public int combinedFlags;
    public int mm;
    public int mc;
    /** Other names of segments and variant, as the 003 chess/feature/MoveGenerator reads them. */
    public final int[] symbols;
    public final int fpOnly;

    public PatternGroup(int kind, int variant, int[] segments, List entries, ChessStateSet rules, int mm, int mc) {
        super(kind, variant, segments, rules);
        this.symbols = this.segments;
        this.fpOnly = this.variant;

        List liste = new ArrayList<Pass>(entries.size());
        short[] t;
        Pass e;
        for (int i2 = 0; i2 < entries.size(); i2++) {
            t = (short[]) entries.get(i2);
            // Pass.create may return null, and such rows are dropped; tableMinMoves stays null
            // here, so recomputeBounds skips the per-code minima.
            e = Pass.create(kind, t, this, mm, mc, null);
            if (e != null) liste.add(e);
        }
        tableMinMoves = null;
        // Sorting comes before computeAssigned and toString read entries[0] as the reference
        // entry.
        liste.sort(PassComparator.INSTANCE);
        this.entries = (Pass[]) liste.toArray(new Pass[0]);
        for (Pass o : this.entries) {
            combinedFlags |= o.flags;
        }

        recomputeBounds();
        computeAssigned();
    }

    public PatternGroup(int kind, int variant, int[] epSegments, List entries, ChessStateSet rules, int mm, int mc, int pvcount) {
        // Variant is always 0 in this form, so fpOnly is 0, and applyAssignment uses slot 0 for
        // targets off rows 0 and 7.
        super(kind, 0, epSegments, rules);
        this.symbols = this.segments;
        this.fpOnly = this.variant;

        int countSubVar = pvcount;
        List liste = new ArrayList<Pass>(entries.size());
        short[] t;
        Pass e;
        byte[] prev = null;
        for (int i2 = 0; i2 < entries.size(); i2++) {
            t = (short[]) entries.get(i2);
            // Rows come in groups of pvcount + 1, e.g. with pvcount 2, rows 0, 3 and 6 start
            // groups. A null group leader clears prev, while a null follower leaves prev as it
            // was.
            if (i2 % (countSubVar + 1) == 0) {
                e = Pass.create(kind, t, this, mm, mc, null);
                if (e != null) {
                    prev = e.slots;
                    liste.add(e);
                } else prev = null;
            } else {
                e = Pass.create(kind, t, this, mm, mc, prev);
                if (e != null) {
                    prev = e.slots;
                    liste.add(e);
                }
            }
        }

        // recomputeBounds uses cells 1, 2 and 4 of these five.
        tableMinMoves = new byte[5];
        liste.sort(PassComparator.INSTANCE);
        this.entries = (Pass[]) liste.toArray(new Pass[0]);
        for (Pass o : this.entries) {
            combinedFlags |= o.flags;
        }
        recomputeBounds();
        computeAssigned();
    }

    public final long prune() {
        boolean refresh = false;
        int del = 0;
        for (int i = 0; i < entries.length; i++) {
            final Pass e = entries[i];
            refresh |= e.update(this);
            // The 62-move and 16-capture ceilings match the starting values of recomputeBounds.
            if (e.moveCount >= 62 || e.captureCount >= 16) {
                entries[i] = null;
                del++;
            }
        }

        // Returns 0 unless some update reported a change.
        if (refresh) {
            return dropAndRefresh(del);
        }
        return 0;
    }

    private long computeAssigned() {
        if (segments.length <= 0 || entries.length <= 0) return 0;

        // entries[0] is the reference: each of its positions pos starts with bits pos, pos+16 and
        // pos+32 set, and the other entries can only clear them.
        Pass p = entries[0];
        long old = assigned;
        long mask = 0, pos;
        for (short t : p.pieceCodes) {
            pos = Encoding.position[t];
            mask |= 1L << (pos + 32) | 1L << (pos + 16) | 1L << pos;
        }

        long r;
        r = 0;
        // r keeps the stateMask bits common to all entries and ends up at bit 48 and above.
        r |= p.stateMask();
        for (Pass e : entries) {
            r &= e.stateMask();
            for (int i = 0; i < e.pieceCodes.length; i++) {
                int posHost = Encoding.position[p.pieceCodes[i]];
                // Only indices whose low bit is still set are compared, and an equal code at the
                // same index clears nothing.
                if ((mask & (1L << posHost)) != 0 && p != e) {
                    short rec = p.pieceCodes[i];
                    int rolPos = Encoding.position[e.pieceCodes[i]];
                    if (rec != e.pieceCodes[i]) {
                        // A different code at a different position clears pos+16. The scan then
                        // clears pos and pos+32 if neither the code nor the position occurs in the
                        // entry, or only pos+32 if the position is met before the code.
                        if (rolPos != posHost) {
                            mask &= ~(1L << (posHost + 16));
                            boolean found = false;
                            boolean foundst = false;
                            for (int i2 = 0; i2 < e.pieceCodes.length; i2++) {
                                if (e.pieceCodes[i2] == rec) {
                                    found = true;
                                    foundst = true;
                                    break;
                                }
                                if (Encoding.position[e.pieceCodes[i2]] == posHost) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                mask &= ~(1L << (posHost + 32) | 1L << posHost);
                            } else if (!foundst) {
                                mask &= ~(1L << (posHost + 32));
                            }
                        } else {
                            // Same position under a different code keeps pos+16 but clears pos+32.
                            mask &= ~(1L << (posHost + 32));
                        }
                    }
                }
            }
        }

        // Only bits absent from the previous assigned value are returned; e.g. with old bit 3 and
        // mask bits 3 and 19, bit 19 is returned.
        long result = (r << 48 | mask) & ~old;
        assigned = mask;
        return result;
    }

    private void recomputeBounds() {
        if (segments.length == 0) {
            this.mm = 0;
            mc = 0;
            return;
        }

        // If every entry is null, the bounds stay at 62 and 16.
        int dm = 62;
        int cm = 16;
        if (tableMinMoves != null) {
            tableMinMoves[1] = (byte) dm;
            tableMinMoves[2] = (byte) dm;
            tableMinMoves[4] = (byte) dm;
        }
        Pass i;
        for (int j = 0; j < entries.length; j++) {
            i = entries[j];
            if (i == null) continue;
            if (dm > i.moveCount) dm = i.moveCount;
            if (cm > i.captureCount) cm = i.captureCount;
            // minimum moves per code of the first slot
            if (tableMinMoves != null) {
                // The code in the first slot picks the cell: 24 goes to 4, 25 to 2, 0 to 1; e.g.
                // moveCounts 12 and 9 under code 24 leave cell 4 at 9.
                if (i.pieceCodes[i.slots[0]] == 24 && i.moveCount < tableMinMoves[4]) {
                    tableMinMoves[4] = (byte) i.moveCount;
                } else if (i.pieceCodes[i.slots[0]] == 25 && i.moveCount < tableMinMoves[2]) {
                    tableMinMoves[2] = (byte) i.moveCount;
                } else if (i.pieceCodes[i.slots[0]] == 0 && i.moveCount < tableMinMoves[1]) {
                    tableMinMoves[1] = (byte) i.moveCount;
                }
            }
        }

        this.mm = dm;
        mc = cm;
    }

    public final long pruneFor(int buddyMoveAllow, int buddyCapAllow, int[] bandpass) {
        if (segments.length == 0 || entries.length == 0) return 0;
        int del = 0;
        for (int i = 0; i < entries.length; i++) {
            Pass e = entries[i];
            boolean remove = false;
            // The limit uses the current mm: with mm 20 and buddyMoveAllow 3, an entry of 24 moves
            // is removed and one of 23 stays.
            if (e.moveCount > mm + buddyMoveAllow) remove = true;
            else {
                if (e.captureCount > mc + buddyCapAllow) remove = true;
                if (!remove) {
                    int pos;
                    for (short p : e.pieceCodes) {
                        pos = Encoding.position[p];
                        // A bandpass value of -1 allows any pattern at that position, and any
                        // other value must equal variant; a null bandpass skips the check.
                        if (bandpass != null && bandpass[pos] != -1 && bandpass[pos] != variant) {
                            remove = true;
                            break;
                        }
                    }
                }
            }
            if (remove) {
                del++;
                entries[i] = null;
            }
        }
        if (del > 0) return dropAndRefresh(del);
        return 0;
    }

    private long dropAndRefresh(int del) {
        // Removing every entry throws, so pruning never leaves entries empty.
        if (entries.length == del) throw new GameStateException("No assignments possible for: " + Patterns.names[variant]);
        // del must equal the number of nulls, because compactEntries sizes the new array from it.
        entries = compactEntries(del);
        // computeAssigned needs the compacted array, because it reads every element without a null
        // check.
        long ga = computeAssigned();
        recomputeBounds();
        // high flag bit marks that the entry list has changed
        return ga | 0x1000000000000000L;
    }

    public final long pruneUnsupported(int freePieceMask) {
        int del = 0;
        Pass entry;
        outer: for (int i = 0; i < entries.length; i++) {
            entry = entries[i];
            if (entry.captureCount != 0) {
                // Prüfen ob es einen Stein gibt, der auf einer tieferen Zeile steht und dieser Feld frei ist
                for (int p = 0; p < segments.length; p++) {
                    int currentRow = BoardTables.row[segments[p]];
                    int fromPos = Encoding.position[entry.pieceCodes[p]];
                    int from = BoardTables.row[StartPositions.square[kind][fromPos]];
                    // Support means a free piece that starts exactly one row below the segment
                    // square, e.g. a segment on row 5 with the piece starting on row 4.
                    if (from == currentRow - 1 && (freePieceMask & (1 << fromPos)) != 0) break outer;
                }
            }
            entries[i] = null;
            del++;
        }
        if (del > 0) return dropAndRefresh(del);
        return 0;
    }

    public final boolean applyAssignment(int targetPosition, boolean grandAssigned) {
        boolean dirt = false;
        boolean refresh = false;
        int p = 0;
        Pass ent;
        int p2;

        // p stays 0 for variant 0 with a target off rows 0 and 7; otherwise it is StartPositions'
        // piece index for the target.
        if (!(variant == 0 && BoardTables.row[targetPosition] != 0 && BoardTables.row[targetPosition] != 7))
            p = StartPositions.pieceIndex[targetPosition];
        for (Pass e : entries) {
            ent = e;
            p2 = ent.slots[p] < 0 ? -1 : segments[ent.slots[p]];
            if (p2 != targetPosition) continue;
            ent.assignedBits |= (1 << ent.slots[p]);
            // For example, with mm 10 an entry of 13 moves triggers the refresh and one of 14 does
            // not.
            if (ent.moveCount - 3 <= mm) refresh = true;
            if (grandAssigned) {
                // grandAssigned adds a second bit 16 above the slot bit, and retractAssignment
                // clears both.
                ent.assignedBits |= 1 << (ent.slots[p] + 16);
            }
            dirt = true;
            ent.update(this);
        }

        if (refresh) this.recomputeBounds();

        return dirt;
    }

    public final void retractAssignment(int targetPosition) {
        int p = 0;
        Pass ent;
        int p2;

        // The slot choice is the same as in applyAssignment, so a retract reaches the entries an
        // apply with that target marked.
        if (!(variant == 0 && BoardTables.row[targetPosition] != 0 && BoardTables.row[targetPosition] != 7))
            p = StartPositions.pieceIndex[targetPosition];
        for (Pass e : entries) {
            ent = e;
            p2 = ent.slots[p] < 0 ? -1 : segments[ent.slots[p]];
            if (p2 != targetPosition) continue;
            // Clears both the low assignment bit and the bit at slot+16.
            ent.assignedBits &= ~(1 << ent.slots[p] | 1 << (ent.slots[p] + 16));
            ent.update(this);
        }

        // Unlike applyAssignment, this always recomputes the bounds.
        this.recomputeBounds();
    }

    private Pass[] compactEntries(int del) {
        int i = 0;
        // combinedFlags is rebuilt from the surviving entries only, so the flags of removed
        // entries drop out.
        combinedFlags = 0;
        Pass[] c2 = new Pass[entries.length - del];
        for (Pass is : entries) {
            if (is != null) {
                c2[i++] = is;
                combinedFlags |= is.flags;
            }
        }
        return c2;
    }

    @Override
    public final String toString() {
        StringBuilder sb;
        (sb = new StringBuilder()).append("P [").append(Patterns.names[variant]).append("]\n");
        if (segments.length == 0) {
            sb.append("  Empty");
            return sb.toString();
        }
        sb.append("  MMOverAll: ").append(mm).append(", MCOverAll: ").append(mc);
        sb.append("\n  EPS: {").append(BoardTables.squareNames(segments)).append("}\n");
        sb.append("  DefA: {");
        int i;
        boolean first = true;
        if (entries != null && entries.length > 0) {
            Pass ent2 = entries[0];
            for (i = 0; i < segments.length; ++i) {
                final int k;
                // DefA lists pieces whose pos+16 bit is set and AddAlwAss those with the low bit,
                // both read through entries[0]'s codes.
                if ((assigned & 1L << ((k = Encoding.position[ent2.pieceCodes[i]]) + 16)) != 0x0L) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(NameTable.labels[kind][k].toString()).append("->").append(BoardTables.squareName(segments[i]));
                }
            }
        }
        sb.append("}\n  AddAlwAss: {");
        first = true;
        for (i = 0; entries != null && entries.length > 0 && i < segments.length; ++i) {
            Pass ent2 = entries[0];
            final int k;
            if ((assigned & 1L << (k = Encoding.position[ent2.pieceCodes[i]])) != 0x0L) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(NameTable.labels[kind][k].toString());
            }
        }
        sb.append("}\n  PASS count: ").append(entries.length).append("\n");
        return sb.toString();
    }
}
