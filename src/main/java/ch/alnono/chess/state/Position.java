/*
 * Holds the per-side search state: the non-null fixed pieces of the side's Pafc, its castling
 * flags, five pooled pending lists and some scalar markers. The constructor fills everything from
 * the PositionAnalyzer and sets ready last. The alias fields point at the same objects, so a write
 * through any name is shared. CastlingMover and PositionSnapshot write pendingCs and the other
 * scalars directly and later write them back. equals, hashCode and toString read only the primary
 * fields.
 */
package ch.alnono.chess.state;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.chess.tactics.pawncapture.Move;
import ch.alnono.chess.tactics.pawnopposition.OppositionKey;
import ch.alnono.pending.VmtInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Zustand einer Seite samt ihren ausstehenden Eintraegen (Pending-Listen).
 */
public final class Position implements Serializable{
    /**
     * Stored so that equals, hashCode and toString can tell sides apart; toString also uses it as
     * the first index into NameTable.names.
     */
    private int side;

    public boolean pendingAP;
    /**
     * A compact array with the null slots of fixedPieces dropped. The array is new, but its
     * PositionKey objects are the same ones the analyzer holds.
     */
    public final PositionKey[] pieces;
    /**
     * Stays at its default 0 when pieces is non-empty and becomes -1 when it is empty; toString
     * prints pieces from this index on.
     */
    public int pendingFpcpIndex;
    public int phase;
    public int pendingDepth;
    public boolean pendingFlag;
    public final CastlingRights castling;
    public final Bucket pendingVmtl;
    public final IntStack pendingVmtUsl;
    public final Bucket pendingPmtWicpl;
    public final Bucket pendingPcpl;
    public final Bucket pendingPol;
    /**
     * Starts at -1. CastlingMover.applyCastlingMask holds it at -1 during its calls, and
     * PositionSnapshot saves it and writes it back.
     */
    public int pendingCs;
    /**
     * Built in the constructor, where only bits 0 to 7 can be set, and saved and written back by
     * PositionSnapshot.
     */
    public int pieceMask;
    public boolean ready;
    /** Other names of pieces, castling and the pending lists, as the seek controller reads them. */
    public final PositionKey[] victims;
    /** Other name of pieces, as the task pool reads it. */
    public final PositionKey[] keys;
    /**
     * Each of these aliases is an existing field: linkPool and spectrum are the same Bucket as
     * pendingVmtl, and quant and squareStack the same IntStack as pendingVmtUsl.
     */
    public final CastlingRights castlingRights;
    public final Bucket spectrum;
    public final Bucket scales;
    public final Bucket noise;
    public final Bucket stereo;
    public final IntStack quant;
    public final Bucket linkPool;
    public final IntStack squareStack;

    public Position(final int side, final PositionAnalyzer pafc) {
        this.side = side;
        Pafc fpc;
        // fpc is assigned inline and reused below for phase and pieceAttacks.
        PositionKey[] temp = (fpc = pafc.sides[side]).fixedPieces; //NO CLONE here!
        List<PositionKey> fixed = new ArrayList<>();

        // Null slots are skipped; for example, a fixedPieces array of [a, null, b] gives pieces of
        // length 2.
        for (PositionKey fallPieceCond : temp) {
            if (fallPieceCond != null) {
                fixed.add(fallPieceCond);
            }
        }
        pieces = fixed.toArray(new PositionKey[0]);
        // Only the empty case sets -1; otherwise pendingFpcpIndex keeps 0, so toString lists every
        // piece.
        if(pieces.length == 0){
            pendingFpcpIndex = -1;
        }
        phase = fpc.pieceTable.phase;

        // Passed the raw side; CastlingRights maps it through Indexes.toIndex before reading
        // pafc.sides.
        castling = new CastlingRights(side, pafc);
        // Serialisierbare Supplier, da die Buckets mit der Position serialisiert werden.
        pendingVmtl = new Bucket(16, (Supplier<VmtInfo> & Serializable) VmtInfo::new);
        // Capacities are 16 for the VMT bucket and stack and 18 for the other three buckets. Each
        // supplier matches the type that PositionSnapshot casts an acquired link's value to.
        pendingVmtUsl = new IntStack(16);
        pendingPmtWicpl = new Bucket(18, (Supplier<Move> & Serializable) Move::new);
        pendingPcpl = new Bucket(18, (Supplier<PositionKey> & Serializable) PositionKey::new);
        pendingPol = new Bucket(18, (Supplier<OppositionKey> & Serializable) OppositionKey::new);
        pendingAP = true;
        pendingCs = -1;

        // pieceMask: Bit i gesetzt, wenn die Richtungs-Tabelle i nicht leer ist.
        for (int i = 0; i < 8; i++) {
            if (fpc.pieceAttacks.directions[i].length > 0) {
                // Example: if only directions[0] and directions[3] are non-empty, pieceMask
                // becomes 1 | 8 = 9.
                pieceMask |= (1 << i);
            }
        }

        // The aliases are assigned after all primary fields exist. They share those objects and
        // are left out of equals and hashCode.
        victims = pieces;
        keys = pieces;
        castlingRights = castling;
        spectrum = pendingVmtl;
        scales = pendingPcpl;
        noise = pendingPol;
        stereo = pendingPmtWicpl;
        quant = pendingVmtUsl;
        linkPool = pendingVmtl;
        squareStack = pendingVmtUsl;

        // Set last, after every final field has been assigned.
        ready = true;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Position that)) return false;
        // Compares only the primary fields: the buckets and the stack through their own equals,
        // and pieces element by element through Arrays.equals.
        return side == that.side
            && pendingAP == that.pendingAP
            && pendingFpcpIndex == that.pendingFpcpIndex
            && phase == that.phase
            && pendingDepth == that.pendingDepth
            && pendingFlag == that.pendingFlag
            && pendingCs == that.pendingCs
            && pieceMask == that.pieceMask
            && ready == that.ready
            && Arrays.equals(pieces, that.pieces)
            && castling.equals(that.castling)
            && pendingVmtl.equals(that.pendingVmtl)
            && pendingVmtUsl.equals(that.pendingVmtUsl)
            && pendingPmtWicpl.equals(that.pendingPmtWicpl)
            && pendingPcpl.equals(that.pendingPcpl)
            && pendingPol.equals(that.pendingPol);
    }

    @Override
    public final int hashCode() {
        // Uses the same fields as equals, folded in with a multiply-by-31 step.
        int hash = side;
        hash = 31 * hash + Boolean.hashCode(pendingAP);
        hash = 31 * hash + pendingFpcpIndex;
        hash = 31 * hash + phase;
        hash = 31 * hash + pendingDepth;
        hash = 31 * hash + Boolean.hashCode(pendingFlag);
        hash = 31 * hash + Arrays.hashCode(pieces);
        hash = 31 * hash + castling.hashCode();
        hash = 31 * hash + pendingVmtl.hashCode();
        hash = 31 * hash + pendingVmtUsl.hashCode();
        hash = 31 * hash + pendingPmtWicpl.hashCode();
        hash = 31 * hash + pendingPcpl.hashCode();
        hash = 31 * hash + pendingPol.hashCode();
        hash = 31 * hash + pendingCs;
        hash = 31 * hash + pieceMask;
        hash = 31 * hash + Boolean.hashCode(ready);
        return hash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Indexes.squareName(side)).append("PQ")
          .append(" pendingAPSmtPS=").append(pendingAP)
          .append(", pendingFPCPI=").append(pendingFpcpIndex)
          .append(", pendingCS=").append(pendingCs);
        // The bounds check means that -1, or an index at or past the end, prints no pieces
        // section.
        if (pendingFpcpIndex != -1 && pendingFpcpIndex < pieces.length) {
            sb.append("\n  pendingFPCP: ");
            for (int i = pendingFpcpIndex; i < pieces.length; i++) {
                if (i > pendingFpcpIndex) sb.append(", ");
                sb.append(pieces[i]);
            }
        }
        // Each section from here on appears only when its list or the castling flags are
        // non-empty.
        if (!castling.isEmpty()) {
            sb.append("\n").append(castling);
        }
        if (pendingVmtl.size() > 0) {
            sb.append("\nPendingVMTL: ").append(pendingVmtl);
        }
        if (pendingPcpl.size() > 0) {
            sb.append("\nPendingPCPL: ");
            for (int i = 0; i < pendingPcpl.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(pendingPcpl.get(i).toString());
            }
        }
        if (pendingPol.size() > 0) {
            sb.append("\nPendingPOL: ");
            for (int i = 0; i < pendingPol.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(pendingPol.get(i).toString());
            }
        }
        if (pendingPmtWicpl.size() > 0) {
            sb.append("\nPendingPmtWICPL: ");
            for (int i = 0; i < pendingPmtWicpl.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(pendingPmtWicpl.get(i).toString());
            }
        }
        if (pendingVmtUsl.size() > 0) {
            sb.append("\nPendingVmtUSL: ");
            for (int i = 0; i < pendingVmtUsl.size(); i++) {
                if (i > 0) sb.append(", ");
                // Stack entries are ints printed as the names found under this side in
                // NameTable.names, so each value must be a valid index there.
                sb.append(NameTable.names[side][pendingVmtUsl.get(i)].toString());
            }
        }
        sb.append("\n]");
        return sb.toString();
    }
}
