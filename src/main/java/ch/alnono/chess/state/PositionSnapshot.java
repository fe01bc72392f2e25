package ch.alnono.chess.state;

import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.commons.lists.Link;
import ch.alnono.chess.tactics.pawncapture.Move;
import ch.alnono.chess.tactics.pawnopposition.OppositionKey;
import ch.alnono.pending.VmtInfo;

/**
 * Undo-Journal fuer eine {@link Position}: {@link #save()} merkt die Groesse
 * von {@code pendingVmtUsl} und die Skalare; danach wird pro Liste der erste
 * neu belegte {@link Link} gemerkt. {@link #restore()} reicht diese Links an
 * {@code truncate} der jeweiligen Liste weiter und setzt die Skalare zurueck.
 */
public final class PositionSnapshot {

    private final Position position;

    /**
     * A size, not a link: pendingVmtUsl is rolled back by truncating the stack.
     */
    private int savedVmtUsl;
    /**
     * Each saved link is the first one acquired since save(), or null when nothing was pushed;
     * restore releases from that link onward.
     */
    private Link savedPmtWicpl;
    private Link savedPol;
    private Link savedVmtl;
    private Link savedPcpl;

    private int savedPendingCs;
    private int savedPieceMask;
    /**
     * Despite its name, this holds pendingDepth, which addPieceMask modifies.
     */
    private int savedMask;
    /**
     * Holds pendingFlag, which setReady sets.
     */
    private boolean savedReady;

    /**
     * Captures pendingCs and pieceMask so a restore() before the first save() still has values to
     * restore; the links stay null.
     */
    public PositionSnapshot(final Position position) {
        this.position = position;
        this.savedPendingCs = position.pendingCs;
        this.savedPieceMask = position.pieceMask;
    }

    /**
     * Merkt die aktuelle Groesse von {@code pendingVmtUsl} und die Skalare;
     * die gemerkten Links werden geleert.
     */
    public final void save() {
        // Clearing the links here makes the next push of each kind become that kind's release
        // point.
        savedVmtUsl = position.pendingVmtUsl.size();
        savedPmtWicpl = null;
        savedPol = null;
        savedVmtl = null;
        savedPcpl = null;
        savedPendingCs = position.pendingCs;
        savedPieceMask = position.pieceMask;
        savedMask = position.pendingDepth;
        savedReady = position.pendingFlag;
    }

    /**
     * Gibt die seit {@link #save()} gemerkten Links frei und stellt die
     * Skalare wieder her.
     */
    public final void restore() {
        // Truncating first drops everything pushed through removeVmtUsl since save().
        position.pendingVmtUsl.setSize(savedVmtUsl);
        // Each link is nulled after release, so a second restore() without a new save() releases
        // nothing more.
        if (savedPmtWicpl != null) {
            position.pendingPmtWicpl.truncate(savedPmtWicpl);
            savedPmtWicpl = null;
        }
        if (savedPol != null) {
            position.pendingPol.truncate(savedPol);
            savedPol = null;
        }
        if (savedVmtl != null) {
            position.pendingVmtl.truncate(savedVmtl);
            savedVmtl = null;
        }
        if (savedPcpl != null) {
            position.pendingPcpl.truncate(savedPcpl);
            savedPcpl = null;
        }
        // Restores the scalars after the lists, covering changes made by setPendingCs,
        // addPieceMask and setReady.
        position.pendingCs = savedPendingCs;
        position.pieceMask = savedPieceMask;
        position.pendingDepth = savedMask;
        position.pendingFlag = savedReady;
    }

    /**
     * Push + Savepoint-Capture in einem Schritt. Wenn dies der erste Push
     * dieses Modus seit {@link #save()} ist, landet der neue Link in der
     * saved-Variable und markiert damit den Release-Boden fuer diesen Modus.
     */
    public final Link pushVmtl(final int dist, final int backLink) {
        Link l = position.pendingVmtl.acquire(); ((VmtInfo) l.value).mtIndex = dist; ((VmtInfo) l.value).stateCode = backLink;
        // Only the first push after save() is recorded; later links lie beyond it and are released
        // with it.
        if (savedVmtl == null) savedVmtl = l;
        return l;
    }

    /**
     * Legt {@code entry} auf {@code pendingVmtUsl}; zurueckgesetzt wird ueber
     * die in {@link #save()} gemerkte Groesse.
     */
    public final void removeVmtUsl(final int entry) {
        position.pendingVmtUsl.push(entry);
    }

    public final void pushPmtWicpl(final int movedPiece,
                                   final int flags,
                                   final int square) {
        Link l = position.pendingPmtWicpl.acquire(); ((Move) l.value).square = movedPiece; ((Move) l.value).fromSquare = flags; ((Move) l.value).toSquare = square; ((Move) l.value).viaSquare = -1;
        if (savedPmtWicpl == null) savedPmtWicpl = l;
    }

    /** Other name of pushPcpl, as the pawn capture search calls it. */
    public final void record(final int fallIndex, final int[] deps) {
        pushPcpl(fallIndex, deps);
    }

    /** Other name of pushPmtWicpl, as the victim search calls it. */
    public final void record(final int movedPiece, final int flags, final int square) {
        pushPmtWicpl(movedPiece, flags, square);
    }

    public final void pushPol(final int piece,
                              final int type,
                              final int rot,
                              final int xx,
                              final int from,
                              final int to) {
        // Linear scan from the head: an entry with all six values already present is not added
        // again, and no release point is recorded for it.
        for (Link cur = position.pendingPol.head; cur != null; cur = cur.next()) {
            OppositionKey e = (OppositionKey) cur.value;
            if (e.side == piece && e.pawnSquare == type && e.rivalSquare == rot
                && e.rank == xx && e.oppSquare == from && e.kingSquare == to) {
                return;
            }
        }
        // The type parameter is stored in pawnSquare and rot in rivalSquare; the duplicate check above
        // compares the same fields.
        Link l = position.pendingPol.acquire(); ((OppositionKey) l.value).side = piece; ((OppositionKey) l.value).pawnSquare = type; ((OppositionKey) l.value).rivalSquare = rot; ((OppositionKey) l.value).rank = xx; ((OppositionKey) l.value).oppSquare = from; ((OppositionKey) l.value).kingSquare = to;
        if (savedPol == null) savedPol = l;
    }

    public final void pushPcpl(final int fallIndex, final int[] deps) {
        // The deps array is stored as given, not copied, so later changes by the caller are
        // visible through the entry.
        Link l = position.pendingPcpl.acquire(); ((PositionKey) l.value).entryIndex = fallIndex; ((PositionKey) l.value).pieceSquares = deps;
        if (savedPcpl == null) savedPcpl = l;
    }

    public final void setPendingCs(final int v) {
        position.pendingCs = v;
    }

    /**
     * Sets bit idx of pendingDepth; idx must be between 0 and 31 for the shift to make sense.
     */
    public final void addPieceMask(final int idx) {
        position.pendingDepth |= (1 << idx);
    }

    public final void setReady() {
        position.pendingFlag = true;
    }

    /** Other name of pushVmtl. */
    public final Link move(final int slot, final int square) {
        return pushVmtl(slot, square);
    }

    /** Takes the current state as the one to return to (save). */
    public final void validate() {
        save();
    }

    /** Marks a cross capture of the path with the given label (addPieceMask). */
    public final void recordCapture(final int label) {
        addPieceMask(label);
    }
}
