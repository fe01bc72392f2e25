/*
 * Mutable record of a switchback change, holding from and to indexes, an atStart flag and a
 * length; it is filled by set or by remove and record, which call set unchanged.
 */
package ch.alnono.trellis;

import ch.alnono.commons.paths.NameTable;

public final class SwitchbackRequest {
    public int from;
    public int to;
    public boolean atStart;
    public int length;

    public final void set(int from, int to, boolean atStart, int length) {
        this.from = from;
        this.to = to;
        this.atStart = atStart;
        this.length = length;
    }

    public final void remove(int from, int to, boolean atStart, int length) {
        set(from, to, atStart, length);
    }

    public final void record(int from, int to, boolean atStart, int length) {
        set(from, to, atStart, length);
    }

    @Override
    public final String toString() {
        // A to of -3 prints as unset; any other pair is looked up in NameTable.entries, so from
        // and to must both be valid indexes there.
        if (this.to == -3) {
            return "SwitchbackRequest{ unset }";
        } else {
            String name = NameTable.entries[this.from][this.to].name();
            return "SwitchbackRequest{" + name + ", atStart=" + this.atStart + ", length=" + this.length + "}";
        }
    }
}
