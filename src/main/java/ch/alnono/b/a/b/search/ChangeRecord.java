/*
 * Describes one change to a PssHistory as a type code together with a piece and an amount, side or
 * long value; the set methods choose the code and undo applies it. Codes 1 to 9 each map to one
 * set method and one case of undo, while 0, left by clear, has no case. FrameStack.runSearch
 * applies the records in order after ChangeUndo has copied each history, and ChangeUndo.undoRecord
 * reverses them.
 */
package ch.alnono.b.a.b.search;

import ch.alnono.trellis.Position;
import ch.alnono.pss.state.PssHistory;

public final class ChangeRecord {
    public int type;
    public PssHistory piece;
    private long value;
    protected int amount;
    protected int side;

    /**
     * side is kept; only codes 3, 4, 5 and 9 read it, and each of their setters sets it.
     */
    public final void clear() {
        this.piece = null;
        this.value = 0L;
        this.amount = 0;
        this.type = 0;
    }

    public final void setMarkSingle(PssHistory piece, int amount) {
        this.piece = piece;
        this.type = 1;
        this.amount = amount;
    }

    public final void setMarkDouble(PssHistory piece, int amount) {
        this.piece = piece;
        this.type = 2;
        this.amount = amount;
    }

    public final void setMove(PssHistory piece, int side, int amount) {
        this.piece = piece;
        this.side = side;
        this.amount = amount;
        this.type = 3;
    }

    public final void setAddValue(PssHistory piece, long value) {
        this.piece = piece;
        this.value = value;
        this.type = 6;
    }

    public final void setSubtractValue(PssHistory piece, long value) {
        this.piece = piece;
        this.value = value;
        this.type = 7;
    }

    public final void setAssign(PssHistory piece, long value) {
        this.piece = piece;
        this.value = value;
        this.type = 8;
    }

    public final void setRemove(PssHistory piece, int side, int amount) {
        this.piece = piece;
        this.side = side;
        this.amount = amount;
        this.type = 4;
    }

    /**
     * amount is fixed at 1, which case 9 of undo writes as the new lastMove.
     */
    public final void setReplace(PssHistory piece, int side, int index) {
        this.piece = piece;
        this.side = side;
        this.amount = 1;
        this.type = 9;
    }

    public final void setAddRemove(PssHistory piece, int side, int amount) {
        this.piece = piece;
        this.side = side;
        this.type = 5;
        this.amount = amount;
    }

    // Applies the recorded change to its history and adjusts the counts of the given position.
    public final void undo(Position position) {
        switch (this.type) {
            case 1:
                this.piece.flags |= 1;
                this.piece.count = this.amount;
                break;
            case 2:
                // 3 sets bits 1 and 2, so a double mark also carries the single mark bit.
                this.piece.flags |= 3;
                this.piece.count = this.amount;
                break;
            case 3:
                this.piece.extend(this.amount);
                // Bit 32 is what FrameStack.runSearch tests on an anchor's history, or on the next
                // node's, to choose its insertion case.
                this.piece.flags |= 32;
                position.counts[this.side] -= this.amount;
                break;
            case 4:
                this.piece.extend(this.amount);
                position.counts[this.side] -= this.amount;
                break;
            case 5: {
                PssHistory history = this.piece;
                int amt = this.amount;
                PssHistory alias = history;
                history.lastMove += amt;
                alias.zeros += amt;
                // 12 sets bits 4 and 8.
                alias.flags |= 12;
                position.counts[this.side] -= this.amount;
                break;
            }
            case 6:
                this.piece.setSumBits(this.value);
                break;
            case 7:
                this.piece.setPriorBits(this.value);
                break;
            case 8:
                this.piece.tailBits.bits = this.value;
                break;
            case 9: {
                int old = this.piece.lastMove;
                PssHistory history = this.piece;
                int amt = this.amount;
                PssHistory alias = history;
                history.lastMove = amt;
                alias.run = 0;
                // -21 is ~20, so bits 4 and 16 are cleared and the rest are kept.
                alias.flags &= -21;
                // counts[side] grows by what lastMove lost: an old lastMove of 5 becomes 1 and
                // adds 4.
                int diff = old - this.amount;
                position.counts[this.side] += diff;
                break;
            }
            default:
                // A record left at type 0 by clear ends here.
                throw new RuntimeException("Unknown: " + this.type);
        }
    }
}
